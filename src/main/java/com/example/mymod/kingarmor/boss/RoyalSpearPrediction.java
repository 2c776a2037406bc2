/*
 * Steers a locked aim point for the spear toward where the player is heading. Each call moves it
 * horizontally from its previous spot by a bounded step. The lead is the player's horizontal
 * velocity scaled by MAX_LEAD and capped at that length. The correction toward the led position is
 * capped at MAX_CORRECTION. The final direction seen from the boss may rotate by at most MAX_TURN
 * per call. Callers feed each result back in as previous.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.world.phys.Vec3;

public final class RoyalSpearPrediction {
    public static final double MAX_LEAD = 6.0;
    public static final double MAX_CORRECTION = 18.0;
    public static final double MAX_TURN = Math.toRadians(35.0);

    private RoyalSpearPrediction() {}

    public static Vec3 lock(Vec3 boss, Vec3 previous, Vec3 player, Vec3 playerVelocity) {
        Vec3 lead = playerVelocity.m_82542_(1.0, 0.0, 1.0).m_82490_(MAX_LEAD);
        if (lead.m_82553_() > MAX_LEAD) lead = lead.m_82541_().m_82490_(MAX_LEAD);
        Vec3 ideal = player.m_82549_(lead).m_82546_(previous).m_82542_(1.0, 0.0, 1.0);
        if (ideal.m_82553_() > MAX_CORRECTION) ideal = ideal.m_82541_().m_82490_(MAX_CORRECTION);
        Vec3 idealTarget = previous.m_82549_(ideal);

        Vec3 oldOffset = previous.m_82546_(boss).m_82542_(1.0, 0.0, 1.0);
        Vec3 newOffset = idealTarget.m_82546_(boss).m_82542_(1.0, 0.0, 1.0);
        // When either offset is nearly zero, its angle from atan2 is meaningless, so the point is
        // left unchanged.
        if (oldOffset.m_82556_() < 0.01D || newOffset.m_82556_() < 0.01D) {
            return previous;
        }

        double oldAngle = Math.atan2(oldOffset.f_82481_, oldOffset.f_82479_);
        double delta = Math.atan2(newOffset.f_82481_, newOffset.f_82479_) - oldAngle;
        // Wraps the difference into -π..π, so turning from 170° to -170° gives +20° rather than
        // -340°.
        delta = Math.atan2(Math.sin(delta), Math.cos(delta));
        // A wanted turn of 60° is clamped to 35°.
        delta = Math.max(-MAX_TURN, Math.min(MAX_TURN, delta));
        double angle = oldAngle + delta;
        // Keeps the previous height and uses the new offset's length as the radius around the
        // boss.
        return new Vec3(boss.f_82479_ + Math.cos(angle) * newOffset.m_82553_(),
                previous.f_82480_,
                boss.f_82481_ + Math.sin(angle) * newOffset.m_82553_());
    }
}
