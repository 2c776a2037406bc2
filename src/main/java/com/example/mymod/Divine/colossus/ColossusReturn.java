package com.example.mymod.Divine.colossus;

import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.networking.ModMessages;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Held deaths of slain non-boss mobs: clients are told which flower belongs
 * to the body, and once the death has run its course the body is removed
 * and the flower is planted where it fell, if the spot allows it.
 */
public final class ColossusReturn {
    /** Death ticks before the body is removed. */
    private static final int DEATH = 70;
    /**
     * Weak keys let bodies that are otherwise gone drop out without a tickDeath.
     */
    private static final Map<LivingEntity, Held> HELD = new WeakHashMap<>();

    private record Held(BlockPos at, BlockState flower,
                        boolean planted) { }

    private ColossusReturn() { }

    /**
     * Holds the death of a non-player, non-boss entity and finds the ground
     * below it for its flower.
     */
    public static void begin(ServerLevel level, LivingEntity entity, int tier) {
        // A held entity is never re-rolled; a second call keeps its first flower and spot.
        if (entity instanceof Player || BossTargetRules.isBoss(entity) || HELD.containsKey(entity)) {
            return;
        }
        BlockPos.MutableBlockPos down = entity.m_20183_().m_122032_();
        // Steps down at most 64 blocks, stopping at the first block whose shape check is not
        // empty, or at m_141937_.
        for (int fall = 0; fall < 64 && down.m_123342_() > level.m_141937_(); fall++) {
            down.m_122184_(0, -1, 0);
            if (!level.m_8055_(down).m_60812_(level, down).m_83281_()) break;
        }
        // The flower goes one above the block where the scan stopped.
        BlockPos at = down.m_7494_().m_7949_();
        // The draw must stay below 4, the belt length.
        var flower = flower(tier, level.f_46441_.m_188503_(4));
        // Dungeons get no flower planted.
        boolean plant = !DungeonDimensions.isDungeon(level)
                && level.m_8055_(at).m_60795_() && flower.m_60710_(level, at);
        // Whether to plant is decided now and checked again when the death ends.
        HELD.put(entity, new Held(at, flower, plant));
        // Clients get the flower's m_49956_ id, x, y, z and the plant flag, with no numbers.
        ModMessages.sendToTrackingEntity(new ColossusPacket(entity.m_19879_(), ColossusPacket.RETURN,
                0, new int[] { Block.m_49956_(flower),
                        at.m_123341_(), at.m_123342_(), at.m_123343_(), plant ? 1 : 0 }, new double[0]),
                entity);
    }

    /** One of four flowers for the tier. */
    private static BlockState flower(int tier, int draw) {
        // Only tier 1 has its own belt; every other tier, 0 or negative included, takes the
        // default.
        var belt = switch (tier) {
            case 1 -> new Block[] {
                Blocks.f_50115_, Blocks.f_50121_, Blocks.f_50071_, Blocks.f_50113_ };
            default -> new Block[] {
                Blocks.f_50120_, Blocks.f_50071_, Blocks.f_50118_, Blocks.f_50115_ };
        };
        return belt[draw].m_49966_();
    }

    /**
     * Runs a held death on the server: after {@link #DEATH} ticks the flower
     * is planted, if it still can be, and the body is removed.
     * {@code true} while the entity is held.
     */
    public static boolean tickDeath(LivingEntity entity) {
        // Clients never hold deaths here, so they never count or remove.
        if (entity.m_9236_().f_46443_) return false;
        Held held = HELD.get(entity);
        if (held == null) return false;
        // f_20919_ advances once per call; after DEATH calls the body goes.
        entity.f_20919_++;
        if (entity.f_20919_ >= DEATH && !entity.m_213877_()) {
            HELD.remove(entity);
            // The spot can change during the 70 ticks, so air and survival are checked again.
            if (held.planted && entity.m_9236_().m_8055_(held.at).m_60795_()
                    && held.flower.m_60710_(entity.m_9236_(), held.at)) {
                entity.m_9236_().m_7731_(held.at, held.flower, 3);
            }
            entity.m_142687_(Entity.RemovalReason.KILLED);
        }
        // Still true on the removal tick.
        return true;
    }
}
