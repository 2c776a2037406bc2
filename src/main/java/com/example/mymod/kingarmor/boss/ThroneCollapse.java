package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The throne's collapse: a rumble, then the throne blocks are removed one at a
 * time in a fixed order, a final burst, and a full clear.  The throne can be
 * rebuilt in reverse order from the arena builder's layout.
 */
public final class ThroneCollapse {
    private ThroneCollapse() {
    }

    static final int RUMBLE = 24;
    static final int FALL_FROM = 44;
    static final int FALL_TO = 82;
    public static final int GONE = 84;

    /** One collapse frame for the given age in ticks. */
    static void tick(ServerLevel level, BlockPos base, int age) {
        // The timeline runs rumble 24–43, falls 44–82, burst 84 and full clear 94. Later ages do
        // nothing.
        if (age < RUMBLE || age > GONE + 10) {
            return;
        }
        // The order is rebuilt every tick. The comparator is deterministic, so it matches across
        // ticks.
        List<BlockPos> order = blocks(base);
        double cx = base.m_123341_() + 0.5;
        double cy = base.m_123342_() + 1.0;
        double cz = base.m_123343_() + 0.5;
        if (age < FALL_FROM) {
            // RUMBLE: dust and smoke, two rounds of sound
            if (age % 3 == 0) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                                Blocks.f_50735_.m_49966_()),
                        cx, cy + 0.6, cz, 10, 1.6, 0.9, 1.6, 0.05);
                level.m_8767_(ParticleTypes.f_123762_, cx, cy + 1.6, cz,
                        3, 1.0, 0.4, 1.0, 0.01);
            }
            if (age == RUMBLE || age == RUMBLE + 10) {
                level.m_5594_(null, base, SoundEvents.f_144103_, SoundSource.HOSTILE, 1.6f, 0.5f);
                level.m_5594_(null, base, SoundEvents.f_11998_, SoundSource.HOSTILE, 1.2f, 0.45f);
            }
            return;
        }
        // COLLAPSE: blocks spread evenly over FALL_FROM..FALL_TO in fall order
        int count = order.size();
        for (int i = 0; i < count; i++) {
            // Block i falls at 44 + round(38·i/(count−1)). With 20 blocks, i=1 falls at 46 and the
            // last at 82. More than 39 blocks share ticks. `max` keeps a single block from
            // dividing by zero, and it falls at 44.
            int fallAt = FALL_FROM + (int) Math.round((FALL_TO - FALL_FROM) * ((double) i / Math.max(1, count - 1)));
            if (fallAt != age) {
                continue;
            }
            BlockPos pos = order.get(i);
            BlockState state = level.m_8055_(pos);
            // Blocks already gone, for example broken by players, are skipped without effects.
            if (state.m_60795_()) {
                continue;
            }
            level.m_46961_(pos, false);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    18, 0.35, 0.35, 0.35, 0.12);
            level.m_8767_(ParticleTypes.f_123777_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.3, pos.m_123343_() + 0.5,
                    1, 0.2, 0.1, 0.2, 0.01);
            if (state.m_60713_(Blocks.f_50074_)) {
                level.m_5594_(null, pos, SoundEvents.f_11668_, SoundSource.HOSTILE, 0.7f, 0.6f);
            }
        }
        if (age == GONE) {
            // the final burst at the throne's base
            level.m_8767_(ParticleTypes.f_123777_, cx, cy - 0.6, cz,
                    26, 2.2, 0.2, 2.2, 0.02);
            level.m_8767_(ParticleTypes.f_123759_, cx, cy - 0.5, cz,
                    40, 2.6, 0.3, 2.6, 0.08);
            level.m_8767_(ParticleTypes.f_123756_, cx, cy - 0.6, cz, 8, 1.5, 0.1, 1.5, 0.0);
            level.m_5594_(null, base, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2f, 0.5f);
            level.m_5594_(null, base, SoundEvents.f_144108_, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        // The final sweep removes anything left in the box that the fall order does not cover.
        if (age == GONE + 10) {
            clear(level, base);
        }
    }

    /** Sets every non-air block in the throne's box to air. */
    static void clear(ServerLevel level, BlockPos base) {
        // The box spans x −3..3, y 0..8 and z −4..2 around the base.
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-3, 0, -4), base.m_7918_(3, 8, 2))) {
            if (!level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 34);
            }
        }
    }

    /** Restores the given fraction of the throne, in reverse fall order,
     *  setting only blocks that differ from the layout. */
    static void rebuild(ServerLevel level, BlockPos base, float frac) {
        LinkedHashMap<BlockPos, BlockState> map = NewKingArenaBuilder.throne(base);
        List<BlockPos> order = blocks(base);
        // `frac` is clamped to 0..1. For example, 40 blocks at 0.5 restores the 20 that fall last,
        // so the base course comes back first.
        int count = Math.round(order.size() * Math.max(0.0f, Math.min(1.0f, frac)));
        for (int i = 0; i < count; i++) {
            BlockPos pos = order.get(order.size() - 1 - i);
            BlockState want = map.get(pos);
            // Only blocks that differ are written, so repeated calls with a rising fraction only
            // add what is missing.
            if (want != null && !level.m_8055_(pos).equals(want)) {
                level.m_7731_(pos, want, 34);
            }
        }
    }

    /** The fall order: highest first, wall banners before other blocks of a
     *  course, the base course from the centre outward, then a fixed
     *  scatter. */
    static List<BlockPos> blocks(BlockPos base) {
        LinkedHashMap<BlockPos, BlockState> map = NewKingArenaBuilder.throne(base);
        List<BlockPos> out = new ArrayList<>(map.keySet());
        // Sorting is by height descending, then banners before other blocks of the same course. On
        // the base course, blocks go by ring distance from the centre. Last comes a mod-7 scatter,
        // and `List.sort` is stable, so scatter ties keep the layout's insertion order.
        out.sort(Comparator
                .comparingInt((BlockPos pos) -> -pos.m_123342_())
                .thenComparingInt(pos -> map.get(pos).m_60734_() instanceof WallBannerBlock ? 0 : 1)
                .thenComparingInt(pos -> pos.m_123342_() == base.m_123342_()
                        ? Math.max(Math.abs(pos.m_123341_() - base.m_123341_()), Math.abs(pos.m_123343_() - base.m_123343_())) : 0)
                .thenComparingInt(pos -> Math.floorMod(pos.m_123341_() * 31 + pos.m_123343_() * 17, 7)));
        return out;
    }
}
