// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.FallingBlockEntity (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_50016_.m_49966_();
    public int f_31942_;
    public boolean f_31943_ = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.f_20450_, level);
        this.blockState = state;
        this.m_6034_(x, y, z);
    }

    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, state);
        // Always leaves air, unlike Minecraft, which leaves the block's fluid (water for a
        // waterlogged block).
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    @Override
    public void m_8119_() {
        ++this.f_31942_;
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        this.m_6478_(net.minecraft.world.entity.MoverType.SELF, this.m_20184_());
        if (!this.m_9236_().f_46443_) {
            // Never drops the block as an item, which Minecraft does when it can't be placed or
            // times out.
            if (this.m_20096_()) {
                BlockPos pos = this.m_20183_();
                if (this.m_9236_().m_8055_(pos).m_60795_()) {
                    this.m_9236_().m_7731_(pos, this.blockState, 3);
                }
                this.m_146870_();
            } else if (this.f_31942_ > 600) {
                this.m_146870_();
            }
        }
        this.m_20256_(this.m_20184_().m_82490_(0.98D));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Time", this.f_31942_);
        tag.m_128379_("DropItem", this.f_31943_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_31942_ = tag.m_128451_("Time");
        if (tag.m_128425_("DropItem", 99)) {
            this.f_31943_ = tag.m_128471_("DropItem");
        }
    }
}
