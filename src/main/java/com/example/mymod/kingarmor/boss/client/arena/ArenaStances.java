package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.gentleman.client.GentlemanKnightModel;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stages the arena units' entrance and result poses outside the fight:
 *
 *   COUNTDOWN / EDIT → knights play CHALLENGE from the tick they were first seen, then STAND;
 *                      other units play their entrance pose.
 *   FIGHT            → all staged poses are cleared.
 *   ENDED            → the winner's knights play ARENA_TRIUMPH then ARENA_PROUD, the loser's
 *                      FALLEN then ARENA_SPENT; other units play their result pose.
 *
 * All timing runs on the client's game time.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaStances {
    private ArenaStances() {}

    /** Entity id → the game time it was first seen this match. */
    private static final Map<Integer, Long> SEEN = new HashMap<>();
    /**
     * null means not staged. It is the trigger for the one-time cleanup when the arena stops being
     * live.
     */
    private static EmberArenaKinds.State last;
    private static long endedAt;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberArenaStatePacket su = EmberArenaClient.state;
        boolean live = su != null && mc.f_91073_ != null && EmberArenaClient.inArena();

        if (!live) {
            // The cleanup runs once, on the tick the arena stops being live, not on every idle
            // tick.
            if (last != null) {
                ArenaPoses.clearWorld();
                GentlemanKnightModel.unstageAll();
                SEEN.clear();
                last = null;
            }
            return;
        }
        long time = mc.f_91073_.m_46467_();
        EmberArenaKinds.State s = su.state();
        if (s != last) {
            // Staged poses are wiped when the fight starts and when editing resumes after a
            // result, so result poses don't linger.
            if (s == EmberArenaKinds.State.FIGHT
                    || (s == EmberArenaKinds.State.EDIT && last == EmberArenaKinds.State.ENDED)) {
                ArenaPoses.clearWorld();
                GentlemanKnightModel.unstageAll();
            }
            // The result poses time from the moment ENDED was first seen.
            if (s == EmberArenaKinds.State.ENDED) endedAt = time;
            // A countdown straight after a result restarts entrance timing.
            if (s == EmberArenaKinds.State.COUNTDOWN && last == EmberArenaKinds.State.ENDED) SEEN.clear(); // a new match
            last = s;
        }
        if (s == EmberArenaKinds.State.FIGHT) {
            // Cleared on every fight tick, so entrances after the fight time from when each unit
            // is seen again.
            SEEN.clear();
            return;
        }
        for (EmberArenaStatePacket.UnitView pu : su.units()) {
            if (!(mc.f_91073_.m_6815_(pu.entityId()) instanceof LivingEntity e) || !e.m_6084_()) continue;
            // This maps any side value to 0 or 1: -1 becomes 1.
            int so = Math.floorMod(pu.side(), 2);
            if (e instanceof ArenaKnightEntity ak) {
                if (s == EmberArenaKinds.State.ENDED) {
                    stageKnight(ak, time, endedAt, su.winner() == so ? 1 : 2);
                } else {
                    // computeIfAbsent keeps the first-seen time, so a knight's entrance carries on
                    // rather than restarting each tick.
                    stageKnight(ak, time, SEEN.computeIfAbsent(pu.entityId(), k -> time), 0);
                }
                continue;
            }
            ArenaPoses.Role r = ArenaFigure.role(e);
            if (s == EmberArenaKinds.State.ENDED) {
                ArenaPoses.stageResult(e, so, r, su.winner() == so, time - endedAt);
            } else {
                ArenaPoses.stageEntrance(e, so, r, time - SEEN.computeIfAbsent(pu.entityId(), k -> time));
            }
        }
    }

    /** Plays the knight's opening pose for its length from {@code since}, then holds the follow-up pose. */
    private static void stageKnight(ArenaKnightEntity ak, long now, long since, int defeatPose) {
        // `defeatPose`: 0 entrance, 1 winner, anything else loser.
        String hold;
        String fallback;
        int own;
        switch (defeatPose) {
            case 0 -> {
                hold = "challenge";
                own = 30;
                fallback = "stand";
            }
            case 1 -> {
                hold = "arena_triumph";
                own = 92;
                fallback = "arena_proud";
            }
            default -> {
                hold = "fallen";
                own = 52;
                fallback = "arena_spent";
            }
        }
        // own is in game ticks: 30, 92 and 52 are 1.5 s, 4.6 s and 2.6 s.
        if (now - since < own) {
            GentlemanKnightModel.stage(ak, hold, since);
        } else {
            // The follow-up pose starts where the opener ends. With since = 1000 and own = 30,
            // tick 1029 still shows the opener, and from tick 1030 the follow-up plays from 1030.
            GentlemanKnightModel.stage(ak, fallback, since + own);
        }
    }
}
