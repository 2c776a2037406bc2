// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeBlock (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** What Forge adds to Block (Block implements it). */
public interface IForgeBlock {
    /** Whether the entity may break this block: the dragon and the wither spare the blocks tagged immune to them. */
    default boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        if (entity instanceof EnderDragon) {
            return !state.m_204336_(BlockTags.f_13069_);
        }
        // Forge's default also gives WitherSkull this rule, but in this stub a wither skull may
        // break any block.
        if (entity instanceof WitherBoss) {
            return state.m_60795_() || !state.m_204336_(BlockTags.f_13070_);
        }
        return true;
    }
}
