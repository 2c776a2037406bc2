package com.example.mymod.kingarmor.boss;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Entrance animation for legion units: a unit starts behind its position and closes in
 * while smoke rises around it.
 */
public final class LegionEntrance {

    /** Entrance toggle; setting FW_LEGION_ENTRANCE to "0" disables it. */
    public static final boolean ENABLED = !"0".equals(System.getenv("FW_LEGION_ENTRANCE"));

    /** How far behind its position a unit starts, in blocks. */
    static final float CHAMPION = 6.0f;
    static final float SOLDIER = 3.2f;

    /** Longest entrance duration seen per entity; 20 is assumed before one is recorded. */
    private static final Map<OldKingdomLegionEntity, Integer> TOTAL = new WeakHashMap<>();

    /** Entrance progress from 0 to 1, or -1 when no entrance is playing. */
    public static float progress(OldKingdomLegionEntity e, float partialTick) {
        int age = e.getEntranceTicks();
        // The entry is dropped once no entrance plays, so the next entrance records its own total.
        if (!ENABLED || age <= 0) { TOTAL.remove(e); return -1f; }
        // Entrance ticks count down, so the largest age seen is the starting length. Example:
        // total 20, age 10, partialTick 0.5 gives 1 - 9.5/20 = 0.525.
        int total = TOTAL.merge(e, age, Math::max);
        return Mth.m_14036_(1f - (age - partialTick) / total, 0f, 1f);
    }

    /** How far the unit still lies behind, shrinking to nothing by the end of the entrance. */
    public static float back(OldKingdomLegionEntity e, float progress) {
        float remaining = 1f - progress;
        // Quadratic ease: a champion at progress 0.5 is 6 × 0.25 = 1.5 blocks back.
        return (e.isChampion() ? CHAMPION : SOLDIER) * remaining * remaining;
    }

    /** Limb-swing amount for the distance already covered. */
    public static float limb(OldKingdomLegionEntity e, float progress) {
        // At the end a champion's swing reaches 6 × 4 = 24.
        return ((e.isChampion() ? CHAMPION : SOLDIER) - back(e, progress)) * 4;
    }

    /** Walk-animation strength for the remaining distance, capped at 1. */
    public static float amount(OldKingdomLegionEntity e, float progress) {
        // The floor of 1 prevents division by zero. Example: champion at progress 0.9 with total
        // 20 gives 6 × 2 × 0.1 / 20 × 4 = 0.24.
        int total = Math.max(1, TOTAL.getOrDefault(e, 20));
        float deep = e.isChampion() ? CHAMPION : SOLDIER;
        return Math.min(1f, deep * 2f * (1f - progress) / total * 4f);
    }

    /** Where the unit is drawn at the given progress. */
    public static Vec3 shown(OldKingdomLegionEntity e, float progress) {
        double yaw = Math.toRadians(e.f_20883_);
        double away = back(e, progress);
        // The offset points away from the yaw taken from f_20883_ in degrees; at yaw 0 the unit is
        // drawn at z minus the distance.
        return e.m_20182_().m_82520_(Math.sin(yaw) * away, 0.0, -Math.cos(yaw) * away);
    }

    /** Smoke around the arriving unit during the first part of the entrance. */
    static void smoke(OldKingdomLegionEntity e) {
        Level level = e.m_9236_();
        // Smoke runs on whole ticks, so no partial tick applies.
        float progress = progress(e, 0f);
        if (progress < 0f || progress > 0.80f) return;
        Vec3 at = shown(e, progress);
        // A champion emits 8 particles per tick before 40% progress, then 4; a soldier emits 4,
        // then 2.
        int count = (e.isChampion() ? 4 : 2) * (progress < 0.40f ? 2 : 1);
        float height = e.m_20206_();
        for (int i = 0; i < count; i++) {
            // Particles spread within ±0.45 blocks horizontally and over the unit's full height.
            double x = at.f_82479_ + (e.m_217043_().m_188500_() - 0.5) * 0.9;
            double y = at.f_82480_ + e.m_217043_().m_188500_() * height;
            double z = at.f_82481_ + (e.m_217043_().m_188500_() - 0.5) * 0.9;
            level.m_7106_(i % 2 == 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123777_,
                    x, y, z, 0.0, 0.02 + e.m_217043_().m_188500_() * 0.03, 0.0);
        }
    }

    private LegionEntrance() {}
}
