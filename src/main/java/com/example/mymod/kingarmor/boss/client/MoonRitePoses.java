/*
 * Tracks, on the client, when the nearest moon-rite wielder started charging and when each of up
 * to three slashes began, then turns those tick stamps into an arm pose. charge and slash write
 * the timestamps. Each finds the wielder near a point, ignores NewKingBossEntity, and updates that
 * entity's Clock in CLOCKS, keyed by entity id. charging, cuts and sample read a clock against the
 * world's game time plus the partial tick. ensure clears every clock when the client level object
 * changes, so stamps from one world are never measured against another world's time.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 月华武装姿态（客户端）：不做任何渲染，只记录持月刃者的蓄势与斩击时刻，
 * 并据此采样手臂姿态。首领实体不经过这里。
 */
public final class MoonRitePoses {

    private MoonRitePoses() {
    }

    // ======== 客户端本地时钟（切换世界时清空） ========

    private static ClientLevel level;

    private static ClientLevel ensure() {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        // A new level object drops every clock, because the stored stamps belong to the old
        // level's time.
        if (l != level) { level = l; CLOCKS.clear(); }
        return l;
    }

    /** 找出 center 附近 2.5 格内最近的持月刃者 */
    public static LivingEntity wielder(Vec3 center) {
        ClientLevel l = ensure();
        if (l == null) return null;
        LivingEntity best = null;
        // Distances are compared squared (6.25), so entities in the corners of the 5-block cube
        // but more than 2.5 away are excluded.
        double bd = 2.5 * 2.5;
        for (LivingEntity e : l.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(2.5),
                e -> e.m_21205_().m_150930_(MyMod.MOON_RITE.get()))) {
            double d = e.m_20182_().m_82557_(center);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** 蓄势开始：slots 为已蓄的段数，每段 10 刻 */
    public static void charge(Vec3 center, int slots) {
        LivingEntity e = wielder(center);
        if (e == null || e instanceof NewKingBossEntity) return;
        // level is read directly here because wielder has just called ensure and returned a
        // non-null entity from it.
        double now = level.m_46467_();
        MoonRitePoses.Clock c = CLOCKS.computeIfAbsent(e.m_19879_(), k -> new MoonRitePoses.Clock());
        // 推算的起点与旧起点相差太远，或旧蓄势已过期，则整钟重置
        double start = now - 10.0 * slots;
        boolean same = !Double.isNaN(c.chargeStart) && Math.abs(c.chargeStart - start) <= 6.0;
        // A start within 6 ticks of the stored one (for example 978 vs 980) keeps the clock and
        // its slashes. A NaN start, a larger gap, or an old start more than 40 ticks back resets
        // the start and clears all three slashes.
        if (!same || now - c.chargeStart > 40.0) { c.chargeStart = start; Arrays.fill(c.slashes, Double.NaN); }
        c.player = e instanceof Player;
    }

    /** 斩击：slot 为本轮第几刀，tier 为本轮刀数 */
    public static void slash(Vec3 center, int slot, int tier) {
        LivingEntity e = wielder(center);
        if (e == null || e instanceof NewKingBossEntity) return;
        double now = level.m_46467_();
        MoonRitePoses.Clock c = CLOCKS.computeIfAbsent(e.m_19879_(), k -> new MoonRitePoses.Clock());
        // slot 0 开启新一轮，清空旧刀
        if (slot == 0) Arrays.fill(c.slashes, Double.NaN);
        // slot is clamped to 0–2 and tier to 1–3, so slot 5 overwrites the third cut.
        c.slashes[Mth.m_14045_(slot, 0, 2)] = now;
        c.tier = Mth.m_14045_(tier, 1, 3);
        c.player = e instanceof Player;
    }

    // ============================================================

    /** 蓄势刻度（浮点已插值）：≥0 蓄势中，-1 无。 */
    public static float charging(LivingEntity e, float pt) {
        // A player currently using the moon rite is timed by its own use-tick count plus pt, not
        // by the clock.
        if (e instanceof Player p && p.m_6117_() && p.m_21211_().m_150930_(MyMod.MOON_RITE.get()))
            return p.m_21252_() + pt;  // 正在使用月刃的玩家直接用本地计时
        // A clock is only read when the entity is in the level the clocks were recorded for.
        Clock c = level == e.m_9236_() ? CLOCKS.get(e.m_19879_()) : null;
        // Charging counts only before the first slash of a round. The result is -1 below 0 or
        // beyond 36 ticks.
        if (c != null && !Double.isNaN(c.chargeStart) && Double.isNaN(c.slashes[0])) {
            double held = (double) e.m_9236_().m_46467_() + pt - c.chargeStart;
            return held >= 0.0 && held <= 36.0 ? (float) held : -1f;
        }
        return -1f;
    }

    /** 最近一轮的 {刻龄0,刻龄1,刻龄2(NaN=无),连斩刀数}；无斩击时为 null */
    static double[] cuts(LivingEntity e, float pt) {
        Clock c = level == e.m_9236_() ? CLOCKS.get(e.m_19879_()) : null;
        if (c == null || Double.isNaN(c.slashes[0])) return null;
        double t = e.m_9236_().m_46467_() + pt;
        // Unswung slots hold NaN, so their ages come out NaN too; tier is carried in the last slot
        // as a double.
        return new double[]{t - c.slashes[0], t - c.slashes[1], t - c.slashes[2], c.tier};
    }

    /** 当前姿态：蓄势中给蓄势姿，斩击后 30 刻内给连斩姿，否则 null。只读不写钟。 */
    static KingChoreo.Pose sample(LivingEntity e, float partialTick) {
        if (!e.m_21205_().m_150930_(MyMod.MOON_RITE.get())) return null;
        // ensure runs before CLOCKS is read, so clocks from a previous level are dropped first.
        ensure();
            double now = e.m_9236_().m_46467_() + partialTick;
            float charge = charging(e, partialTick);
            MoonRitePoses.Clock c = CLOCKS.get(e.m_19879_());
            // The charge pose wins unless a first slash happened within the last 20 ticks; slash
            // poses last up to 30 ticks.
            if (charge >= 0f && (c == null || Double.isNaN(c.slashes[0]) || now - c.slashes[0] > 20.0))
                return gather(charge, now);
            if (c != null && !Double.isNaN(c.slashes[0]) && now - c.slashes[0] <= 30.0)
                return sampleCuts(now, c.slashes, c.tier);
            return null;
    }

    static KingChoreo.Pose sampleCuts(double now, double[] slashes, int tier) {
        KingChoreo.Pose p = KingChoreo.MOON_TENSE;
        int last = 0;
        int i = 0;
        // The loop walks consecutive swung cuts and stops at the first NaN or at a stamp still in
        // the future.
        for (; i < 3 && !Double.isNaN(slashes[i]); i++) {
            double age = now - slashes[i];
            if (age < 0) break;
            KingChoreo.Pose from = i == 0 ? KingChoreo.MOON_TENSE : KingChoreo.MOON_CUTS[i - 1];
            // Each cut eases from the previous cut's pose, or from MOON_TENSE for the first; its
            // input reaches 1 after 2 ticks.
            p = from.lerp(KingChoreo.MOON_CUTS[i], KingChoreo.ease(KingChoreo.Ease.OUT, (float) (age / 2)));
            last = i;
        }
        // 连段回锁：本轮最后一刀挥出 3 刻后回收到静姿，14 刻后不再给姿态
        boolean allDone = last >= tier - 1;
        double cut = now - slashes[last];
        // Three ticks after the final cut the pose blends to READY over 6 ticks (3 to 9), and from
        // 14 ticks on no pose is given.
        if (allDone && cut > 3) {
            p = KingChoreo.MOON_CUTS[last].lerp(READY,
                    KingChoreo.ease(KingChoreo.Ease.SMOOTH, (float) ((cut - 3) / 6)));
            if (cut > 14) return null;
        }
        return p;
    }

    /** 蓄势姿态：前 12 刻由静姿拉到 MOON_DRAW，之后 15 刻过渡到 MOON_TENSE；30 刻起握姿轻微颤动。 */
    private static KingChoreo.Pose gather(float chargeTicks, double now) {
            // From 0 to 12 ticks the pose goes from READY to MOON_DRAW; from 12 to 27 it goes from
            // MOON_DRAW to MOON_TENSE.
            KingChoreo.Pose p = chargeTicks < 12f
                    ? READY.lerp(KingChoreo.MOON_DRAW, KingChoreo.ease(KingChoreo.Ease.SMOOTH, chargeTicks / 12f))
                    : KingChoreo.MOON_DRAW.lerp(KingChoreo.MOON_TENSE,
                    KingChoreo.ease(KingChoreo.Ease.SMOOTH, (chargeTicks - 12f) / 15f));
            if (chargeTicks >= 30f) {
                // The shake moves x by up to ±0.35 and y by half that, driven by world time.
                float shake = (float) Math.sin(now * 2.3) * 0.35f;
                p = p.grip(p.x() + shake, p.y() + shake * 0.5f, p.z());
            }
            return p;
    }

    private static final KingChoreo.Pose READY = KingChoreo.MOON_END;

    /**
     * Entries are added per entity id and removed only by ensure on a level change.
     */
    private static final Map<Integer, Clock> CLOCKS = new HashMap<>();

    private static final class Clock {
        /** 蓄势起始世界刻（NaN = 未蓄势） */
        double chargeStart = Double.NaN;
        /** 最近三刀起始刻（NaN = 该刀未挥，0/1/2 = 第几刀） */
        final double[] slashes = {Double.NaN, Double.NaN, Double.NaN};
        /** 连斩最大刀数 */
        int tier = 3;
        /**
         * Set to whether the writer's entity was a Player; it is not read anywhere in this file.
         */
        boolean player;
    }
}
