/*
 * Defines a thin, full-height block with a DoriaSanctuaryCoreBlockEntity that players cannot mine
 * and that no entity may destroy. The block hands its two server-side events to
 * DoriaSanctuaryService. Removing the block, or replacing it with a different block, reports the
 * core gone at that position. A right-click by a server player opens recall for this position.
 * Client-side clicks are answered with success without contacting the service.
 */
package com.example.mymod.doria.block;

import com.example.mymod.doria.DoriaSanctuaryService;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DoriaSanctuaryCoreBlock extends BaseEntityBlock {
    /**
     * Box coordinates are in sixteenths of a block. This is therefore a 9-by-9 column centred on
     * the block, from 3.5 to 12.5 on X and Z, spanning the full height, and the shape getter below
     * returns it for every state.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3.5D, 0.0D, 3.5D, 12.5D, 16.0D, 12.5D);

    public DoriaSanctuaryCoreBlock() {
        // A hardness of -1 makes the block unmineable, and the 3,600,000 resistance lets it
        // withstand explosions.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283869_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_60918_(SoundType.f_154654_)
                .m_60955_()
                .m_222994_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new DoriaSanctuaryCoreBlockEntity(pos, state); }
    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) { return SHAPE; }
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter getter, BlockPos pos, Entity entity) { return false; }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The service is told only when the block itself changes type, not when it merely switches
        // between its own states. For example, replacing the core with air calls coreGone, while a
        // state update of the same block does not. Clients skip the call, but the super call still
        // runs in every case so the block entity is removed as usual.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) DoriaSanctuaryService.coreGone(serverLevel, pos);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // The client side reports success at once and the real handling happens on the server. Any
        // player that is not a server player gets PASS.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        return DoriaSanctuaryService.openRecall(serverPlayer, pos);
    }
}
