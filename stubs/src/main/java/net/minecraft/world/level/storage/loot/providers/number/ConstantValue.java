// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.providers.number.ConstantValue (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public class ConstantValue implements NumberProvider {
    private final float value;

    ConstantValue(float value) {
        this.value = value;
    }

    /** exactly */
    public static ConstantValue m_165692_(float value) {
        return new ConstantValue(value);
    }

    @Override
    public float m_142688_(LootContext context) {
        return value;
    }
}
