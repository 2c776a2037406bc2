// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance (plain replacement; the real game can't be had here).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // The three time and moon arguments are ignored here, so this is just the difficulty id,
        // where the game scales the id by them.
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : (float) base.m_19028_();
    }

    public Difficulty m_19048_() {
        return this.base;
    }

    public float m_19056_() {
        return this.effectiveDifficulty;
    }
}
