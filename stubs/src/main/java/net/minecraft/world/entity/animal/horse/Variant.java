// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.Variant (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal.horse;

public enum Variant {
    WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN;
}
