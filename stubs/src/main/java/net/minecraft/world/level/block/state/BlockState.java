// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with its property values; interned per block, so == compares states. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    /**
     * States are created lazily on first request, unlike Minecraft, which builds every combination
     * up front; the values are not checked against this definition's properties.
     */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState m_7160_() {
        return this;
    }

    @Override
    protected BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return f_61112_.m_49965_().state(values);
    }
}
