// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    /**
     * Stored but never read; Minecraft uses it to favour land positions.
     */
    protected final float f_25985_;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 0.001F);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        super(mob, speedModifier);
        this.f_25985_ = probability;
    }
}
