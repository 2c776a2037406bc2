// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** A container block entity whose contents may come from a loot table when first opened. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (f_59605_ != null) {
            tag.m_128359_("LootTable", f_59605_.toString());
            if (f_59606_ != 0L) {
                tag.m_128356_("LootTableSeed", f_59606_);
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.f_59605_ = tag.m_128425_("LootTable", 8) ? ResourceLocation.m_135820_(tag.m_128461_("LootTable")) : null;
        this.f_59606_ = tag.m_128454_("LootTableSeed");
    }
}
