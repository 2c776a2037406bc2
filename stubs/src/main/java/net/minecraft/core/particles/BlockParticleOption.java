// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.BlockParticleOption (plain replacement; the real game can't be had here).
package net.minecraft.core.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;
    private BlockPos pos;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** Forge's setPos: the position the particle takes its block's look from */
    public BlockParticleOption setPos(BlockPos pos) {
        this.pos = pos;
        return this;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }
}
