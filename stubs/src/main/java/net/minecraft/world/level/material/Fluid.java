// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (plain replacement; the real game can't be had here).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid: empty, water or lava, flowing or still. */
public class Fluid {
    private final boolean source;
    private final FluidState defaultState;

    Fluid(boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this, source ? 8 : 7);
    }

    /** defaultFluidState */
    public final FluidState m_76145_() {
        return defaultState;
    }

    /** isSame */
    public boolean m_6212_(Fluid other) {
        return other == this || Fluids.same(this, other);
    }

    boolean isSource() {
        return source && this != Fluids.f_76191_;
    }

    /** The block a still fluid of this kind stands as. */
    BlockState legacyBlock() {
        // Always the block's default state; the game sets the liquid block's level from the
        // fluid's amount.
        Block block = this == Fluids.f_76191_ ? Blocks.f_50016_
                : Fluids.same(this, Fluids.f_76193_) ? Blocks.f_49990_ : Blocks.f_49991_;
        return block.m_49966_();
    }
}
