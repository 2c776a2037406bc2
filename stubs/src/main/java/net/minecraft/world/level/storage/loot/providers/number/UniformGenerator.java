// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.providers.number.UniformGenerator (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

/** A number drawn evenly between a minimum and a maximum. */
public class UniformGenerator implements NumberProvider {
    private final float min;
    private final float max;

    UniformGenerator(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** between */
    public static UniformGenerator m_165780_(float min, float max) {
        return new UniformGenerator(min, max);
    }

    @Override
    public float m_142688_(LootContext context) {
        return min >= max ? min : min + context.m_230907_().m_188501_() * (max - min);
    }

    @Override
    public int m_142683_(LootContext context) {
        int low = Math.round(min);
        int high = Math.round(max);
        return low >= high ? low : low + context.m_230907_().m_188503_(high - low + 1);
    }
}
