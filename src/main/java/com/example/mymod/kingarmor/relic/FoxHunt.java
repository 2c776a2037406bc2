/*
 * Turns each Fox's Hunt step into a FoxHuntPacket cue and, for some steps, a world sound at the
 * caster or at the landing point. All packets go through send, which fills a fixed slot layout
 * whose two ints and two vectors mean different things for each cue.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.networking.FoxHuntPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side cues for the Fox's Hunt technique. Each method broadcasts one typed cue packet
 * to players within 96 blocks, some also playing a sound.
 */
public final class FoxHunt {
    private FoxHunt() {}

    /**
     * Does nothing unless m_9236_ is a ServerLevel; the packet is addressed around the caster's
     * m_20185_, m_20186_ and m_20189_ in that level's m_46472_.
     */
    private static void send(LivingEntity caster, FoxHuntPacket.Cue cue,
            int a, int b, Vec3 c, Vec3 d, int[] ids, List<Vec3> points) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        ModMessages.sendToAllAround(
                new FoxHuntPacket(caster.m_19879_(), cue, a, b, c, d, ids, points),
                level.m_46472_(), caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 96.0);
    }

    public static void aim(LivingEntity caster, List<? extends LivingEntity> targets,
            int dashStage, boolean rewritten) {
        // Target ids keep the list's order; an empty list sends an empty array.
        int[] ids = new int[targets.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = targets.get(i).m_19879_();
        send(caster, FoxHuntPacket.Cue.AIM, dashStage, rewritten ? 1 : 0,
                caster.m_20182_(), caster.m_20182_(), ids, List.of());
    }

    /**
     * lock plays only a sound and sends no packet.
     */
    public static void lock(LivingEntity caster) {
        caster.m_9236_().m_5594_(null, caster.m_20183_(), SoundEvents.f_11949_,
                SoundSource.HOSTILE, 1.1f, 1.35f);
    }

    public static void volley(LivingEntity caster, Vec3 from, int[] order,
            List<Vec3> targets) {
        // from fills both vector slots, order travels as the id array, and targets travel as the
        // point list.
        send(caster, FoxHuntPacket.Cue.VOLLEY, 0, 0, from, from, order, targets);
    }

    public static void vanish(LivingEntity caster) {
        send(caster, FoxHuntPacket.Cue.VANISH, 0, 0,
                caster.m_20182_(), caster.m_20182_(), new int[0], List.of());
        caster.m_9236_().m_5594_(null, caster.m_20183_(), SoundEvents.f_11953_,
                SoundSource.HOSTILE, 1.2f, 0.8f);
    }

    /** One blink dash; the landing sound plays only when plusOne is false. */
    public static void dash(LivingEntity caster, Vec3 from, Vec3 to, int slashStage,
            boolean plusOne) {
        // The first int is slashStage and the second is 1 or 0 for plusOne.
        send(caster, FoxHuntPacket.Cue.DASH, slashStage, plusOne ? 1 : 0,
                from, to, new int[0], List.of());
        if (!plusOne) {
            // Pitch rises from 1.3 by 0.3 times m_188501_ of the caster's random source.
            caster.m_9236_().m_5594_(null, BlockPos.m_274446_(to), SoundEvents.f_11953_,
                    SoundSource.HOSTILE, 0.8f,
                    1.3f + caster.m_217043_().m_188501_() * 0.3f);
        }
    }

    public static void cut(LivingEntity caster, LivingEntity victim, int slashStage, int total) {
        // Unlike dash, the first int is total and the second is slashStage; the victim's id and
        // position fill the remaining slots.
        send(caster, FoxHuntPacket.Cue.CUT, total, slashStage,
                victim.m_20182_(), victim.m_20182_(), new int[]{victim.m_19879_()},
                List.of());
    }

    public static void back(LivingEntity caster, Vec3 from, Vec3 to, int travelTicks) {
        send(caster, FoxHuntPacket.Cue.BACK, travelTicks, 0, from, to, new int[0],
                List.of());
    }

    public static void sheathe(LivingEntity caster, int zanshinTicks) {
        send(caster, FoxHuntPacket.Cue.SHEATHE, zanshinTicks, 0,
                caster.m_20182_(), caster.m_20182_(), new int[0], List.of());
    }
}
