// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityType (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.entity;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** A kind of block entity: how to make one and which blocks hold it. */
public class BlockEntityType<T extends BlockEntity> {
    /**
     * Only the six blocks listed may hold a banner entity here. Minecraft's banner type lists
     * every banner and wall banner colour.
     */
    public static final BlockEntityType<BannerBlockEntity> f_58935_ = register("banner",
            Builder.m_155273_(BannerBlockEntity::new, Blocks.f_50429_, Blocks.f_50392_, Blocks.f_50431_, Blocks.f_50432_,
                    Blocks.f_50433_, Blocks.f_50434_));
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = register("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));

    private final BlockEntitySupplier<? extends T> factory;
    /**
     * Stored, but this stub has no isValid, which Minecraft uses to check a state's block against
     * this set.
     */
    private final Set<Block> validBlocks;

    /** The data-fixer type argument of the game is not kept (the stand-in has no data fixers). */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Object dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Builder<T> builder) {
        return Registry.m_122965_(ForgeRegistry.of(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES), new ResourceLocation(name),
                builder.m_58966_(null));
    }

    /** create */
    @Nullable
    public T m_155264_(BlockPos pos, BlockState state) {
        return factory.m_155267_(pos, state);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** of */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws IllegalArgumentException for a block given twice, where Minecraft's
            // ImmutableSet.copyOf keeps one copy.
            return new Builder<>(factory, Set.of(blocks));
        }

        /** build */
        public BlockEntityType<T> m_58966_(@Nullable Object dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}
