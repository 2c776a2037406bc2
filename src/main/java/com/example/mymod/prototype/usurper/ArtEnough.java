/*
 * Runs the "Enough" cast: POSES gives the keyframes for the body animation, and tick fires timed
 * effects by keyframe number. Every effect runs only on a ServerLevel. The shout plays at SHOUT.
 * At BLOW, blow hits the participants in range. Then an expanding particle ring plays for eight
 * ticks.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * "Enough" cast: a shout, the arms lifted high, then brought down into a
 * blast that drops nearby participants to one health point and knocks them
 * away.
 */
public final class ArtEnough implements UsurperScript {
    public static final ArtEnough INSTANCE = new ArtEnough();

    /**
     * These are tick numbers. LIFT, HIGH and DOWN equal the first argument of their keys in POSES.
     * BLOW has no pose of its own and fires one tick after DOWN lands. LENGTH matches the last key
     * at 56.
     */
    public static final int SHOUT = 3;
    public static final int LIFT = 14;
    public static final int HIGH = 24;
    public static final int DOWN = 29;
    public static final int BLOW = 30;
    public static final int LENGTH = 56;

    private ArtEnough() {}

    private static double[] key(double t, double tx, double ty, double tz,
            double bodyYaw, double pitch, double roll,
            double head, double headPitch, double headRoll,
            double armL, double armR, int ease) {
        return UsurperChoreo.key(t, tx, ty, tz, bodyYaw, pitch, roll,
                head, headPitch, headRoll, armL, armR, ease);
    }

    /**
     * The rows start at rest() and then run in ascending tick order. The last argument of each key
     * is its ease value.
     */
    private static final double[][] POSES = {
        UsurperChoreo.rest(),
        // SHOUT
        key(3, 5, -6, 5, 15, -50, 10, 0, -10, 0, 5, -16, 2),
        // LIFT
        key(14, 1, 5, 2, 0, 75, 0, 0, -12, -6, 9, -12, 1),
        // HIGH: held high.
        key(24, 0, 7, 1, 0, 86, 0, 0, -14, -6, 10, -14, 0),
        // DOWN: brought down two-handed.
        key(29, 2, -10, 9, 0, -84, 0, 0, 24, 20, 12, 18, 2),
        // Settle.
        key(44, 2, -10.5, 9, 0, -86, 0, 0, 22, 20, 12, 16, 0),
        key(56, 4, -4, 5, 10, -40, 6, 0, -6, 6, 6, -18, 1),
    };

    @Override public double[][] poses() { return POSES; }

    /** Radius of the blast around the Usurper. */
    static final double REACH = 64.0;

    @Override public void tick(UsurperEntity self, UsurperChoreo.Cast cast,
            int kf, UsurperFrame f) {
        // Because of this early return, the shout line and the sounds also never play on a
        // client-side level.
        if (!(self.m_9236_() instanceof ServerLevel level)) {
            return; // server side only
        }
        if (kf == SHOUT) {
            self.line("enough");
            self.sound(SoundEvents.f_12363_, 2.5f, 0.6f);
        }
        if (kf == LIFT) {
            self.sound(SoundEvents.f_11736_, 2.0f, 0.5f);
        }
        if (kf == BLOW) {
            blow(self, level, f.blade().tip());
        }
        // For eight ticks after the blow, spawn a particle ring around the
        // Usurper at a growing radius.
        if (kf >= BLOW && kf < BLOW + 8) {
            // The radius grows 7 blocks per tick, from 3 at kf 30 to 52 at kf 37.
            double r = 3 + (kf - BLOW) * 7;
            Vec3 c = self.m_20182_();
            // Forty points evenly spaced on the circle. Every fourth point, ten in all, also gets
            // a second particle placed slightly higher.
            for (int i = 0; i < 40; i++) {
                double a = 2 * Math.PI * i / 40;
                level.m_8767_(ParticleTypes.f_123796_,
                        c.f_82479_ + Math.cos(a) * r, c.f_82480_ + 0.3,
                        c.f_82481_ + Math.sin(a) * r, 1, 0, 0.05, 0, 0.02);
                if (i % 4 == 0) {
                    level.m_8767_(ParticleTypes.f_123810_,
                            c.f_82479_ + Math.cos(a) * r, c.f_82480_ + 0.6,
                            c.f_82481_ + Math.sin(a) * r, 1, 0, 0.1, 0, 0.01);
                }
            }
        }
    }

    /**
     * The burst particles sit at the blade tip's x and z but at a height set from the Usurper's
     * own position.
     */
    private static void blow(UsurperEntity self, ServerLevel level, Vec3 tip) {
        Vec3 c = self.m_20182_();
        level.m_8767_(ParticleTypes.f_123812_,
                tip.f_82479_, c.f_82480_ + 0.5, tip.f_82481_, 2, 0.6, 0.2, 0.6, 0);
        level.m_8767_(ParticleTypes.f_123747_,
                tip.f_82479_, c.f_82480_ + 1.5, tip.f_82481_, 3, 0.4, 0.4, 0.4, 0);
        self.sound(SoundEvents.f_215771_, 3.0f, 0.55f);
        self.sound(SoundEvents.f_11913_, 2.5f, 0.5f);
        self.sound(SoundEvents.f_11668_, 2.0f, 0.4f);
        for (Player p : self.participants()) {
            // A participant is skipped if it is not a ServerPlayer, fails any of the three flag
            // checks, or is in a different level from this one.
            if (!(p instanceof ServerPlayer sp) || !sp.m_6084_() || sp.m_5833_()
                    || sp.m_7500_() || sp.m_9236_() != level) {
                continue;
            }
            // The squared distance is compared to REACH squared, 4096, so no square root is
            // needed.
            if (sp.m_20280_(self) > REACH * REACH) {
                continue;
            }
            // Players protected by the Baoshi bridge keep their health.
            if (!BaoshiLifeBridge.active(sp)) {
                sp.m_7911_(0); // clear absorption
                if (sp.m_21223_() > 1.0f) sp.m_21153_(1.0f); // drop to one health point
            }
            // Knock each player away from the Usurper and lift them slightly.
            Vec3 push = sp.m_20182_().m_82546_(c).m_82542_(1, 0, 1);
            // The push vector has its vertical part zeroed. A player standing almost exactly on
            // the Usurper's column would give a near-zero direction, so it falls back to +z.
            if (push.m_82556_() < 1.0E-4) {
                push = new Vec3(0, 0, 1);
            }
            sp.m_147240_(1.4, -push.f_82479_, -push.f_82481_);
            sp.m_20256_(sp.m_20184_().m_82520_(0, 0.35, 0));
            sp.f_19864_ = true;
            // A hurt-animation packet for this player is sent through the level's chunk source.
            level.m_7726_().m_8394_(sp,
                    new ClientboundHurtAnimationPacket(sp));
        }
    }
}
