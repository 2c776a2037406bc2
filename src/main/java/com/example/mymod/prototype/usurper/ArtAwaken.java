package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Awakening cast: the sword is planted in the earth, held, then raised to
 * head height and drawn.
 */
public final class ArtAwaken implements UsurperScript {
    public static final ArtAwaken INSTANCE = new ArtAwaken();

    public static final int STRUCK = 6;
    public static final int PLANT = 16;
    public static final int BOW = 30;
    public static final int LIFT = 38;
    public static final int DRAW = 46;
    public static final int LENGTH = 58;

    private ArtAwaken() {}

    private static double[] key(double t, double tx, double ty, double tz,
            double bodyYaw, double pitch, double roll,
            double head, double headPitch, double headRoll,
            double armL, double armR, int ease) {
        return UsurperChoreo.key(t, tx, ty, tz, bodyYaw, pitch, roll,
                head, headPitch, headRoll, armL, armR, ease);
    }

    /**
     * Key times are literals that must match the tick constants above; the last key, 58, equals
     * LENGTH.
     */
    private static final double[][] POSES = {
        UsurperChoreo.rest(),
        // STRUCK
        key(6, 6, -3, 4, 30, -30, 10, -10, -14, -16, 8, -12, 2),
        // PLANT: point to the earth.
        key(16, .6, -1, 7, 0, -90, 0, 0, 10, 8, 8, 14, 2),
        // BOW: the plant held.
        key(30, .6, -1.3, 7, 0, -90, 0, 0, 12, 8, 8, 18, 0),
        // LIFT
        key(38, .6, -1, 7, 0, -90, 0, 0, 4, 8, 8, -10, 1),
        // DRAW: sword raised.
        key(46, 3, -2, 6, 0, 82, 0, 0, -4, 4, 7, -8, 2),
        // Settle.
        key(58, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2),
    };

    @Override public double[][] poses() { return POSES; }

    /** Eases the root back along the facing direction over the first six ticks. */
    @Override public Vec3 root(UsurperChoreo.Cast cast, double t) {
        // s clamps at 1 from tick 6, so the offset eases out to a fixed 0.6; at t=3, s=0.5 gives
        // 0.6*0.75 = 0.45.
        double s = Math.min(1.0, t / 6.0);
        return cast.origin().m_82546_(UsurperChoreo.forward(cast.yaw())
                .m_82490_(0.6 * (1 - (1 - s) * (1 - s))));
    }

    /** Divinity ramps up from PLANT over thirty ticks. */
    @Override public float divinity(double t, float maxS) {
        // The argument reaches 1 at tick 46, which is DRAW.
        return (float) (maxS * ProtoChoreo.smooth((t - PLANT) / 30.0));
    }

    /** Holy glow rising at LIFT and fading out again twelve ticks later. */
    @Override public float holy(double t) {
        // The first factor's argument runs from 0 to 1 over ticks 38 to 46, and the second's over
        // 50 to 58, which ends at LENGTH.
        return (float) (ProtoChoreo.smooth((t - LIFT) / 8.0)
                * (1 - ProtoChoreo.smooth((t - LIFT - 12) / 8.0)));
    }

    @Override public void tick(UsurperEntity self, UsurperChoreo.Cast cast,
            int kf, UsurperFrame f) {
        // Tick 2 has no named constant; this sound comes before STRUCK.
        if (kf == 2) {
            self.sound(SoundEvents.f_11668_, 1.2f, 0.6f);
        }
        if (kf == PLANT) {
            self.sound(SoundEvents.f_11668_, 1.8f, 0.45f);
            self.sparks(f.blade().tip(), 16);
        }
        if (kf == BOW) {
            self.sound(SoundEvents.f_11739_, 2.0f, 0.5f);
        }
        if (kf == LIFT) {
            self.sound(SoundEvents.f_11699_, 2.0f, 0.6f);
        }
        if (kf == DRAW) {
            self.sound(SoundEvents.f_11736_, 2.2f, 0.7f);
            self.sound(SoundEvents.f_12317_, 1.6f, 0.5f);
            self.sparks(f.blade().tip(), 30);
        }
    }
}
