// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Keeps the block-breaking progress shown per breaker; draws nothing. There is no light engine: light is full. */
public class LevelRenderer {
    private final Map<Integer, BlockPos> destroyingBlocks = new HashMap<>();
    private final Map<Integer, Integer> destroyProgress = new HashMap<>();

    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }

    public void m_109774_(int breakerId, BlockPos pos, int progress) {
        if (progress >= 0 && progress < 10) {
            destroyingBlocks.put(breakerId, pos.m_7949_());
            destroyProgress.put(breakerId, progress);
        } else {
            destroyingBlocks.remove(breakerId);
            destroyProgress.remove(breakerId);
        }
    }
}
