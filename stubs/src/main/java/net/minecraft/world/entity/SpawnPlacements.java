// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SpawnPlacements (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

public class SpawnPlacements {
    public static Type m_21752_(EntityType<?> type) {
        // Picked from the mob category here, whereas the game looks the type up among its
        // registered placements and gives NO_RESTRICTIONS for a type with none.
        return type.m_20674_() == MobCategory.WATER_CREATURE ? Type.IN_WATER : Type.ON_GROUND;
    }

    public enum Type {
        ON_GROUND, IN_WATER, NO_RESTRICTIONS, IN_LAVA
    }
}
