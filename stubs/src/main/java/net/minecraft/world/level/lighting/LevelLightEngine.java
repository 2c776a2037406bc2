// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.lighting.LevelLightEngine (plain replacement; the real game can't be had here).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

/** Light from the sky (open to the sky: 15) and from blocks (their emission, falling off by one a block). */
public class LevelLightEngine {
    private final BlockAndTintGetter level;

    public LevelLightEngine(BlockAndTintGetter level) {
        this.level = level;
    }

    public LayerLightEventListener m_75814_(LightLayer layer) {
        return layer == LightLayer.SKY ? this::sky : this::block;
    }

    /**
     * Only 15 or 0; the game also spreads sky light sideways.
     */
    private int sky(BlockPos pos) {
        return this.level.m_45527_(pos) ? 15 : 0;
    }

    /**
     * Looks one block out only; the game's block light spreads up to fifteen blocks.
     */
    private int block(BlockPos pos) {
        int light = this.level.m_7146_(pos);
        for (Direction direction : Direction.values()) {
            light = Math.max(light, this.level.m_7146_(pos.m_121945_(direction)) - 1);
        }
        return Math.max(0, light);
    }

    public int m_75831_(BlockPos pos, int skyDarken) {
        return Math.max(this.sky(pos) - skyDarken, this.block(pos));
    }

    @FunctionalInterface
    public interface LayerLightEventListener {
        int m_7768_(BlockPos pos);
    }
}
