/*
 * Plays the usurper's turn. Hand keyframes in poses() stagger back, drop into a kneel held from
 * tick 30 to 60, rise into a roar at 90 and settle by 104. root() combines a backward step along
 * the cast's yaw with an upward lift. divinity() and wings() ramp up from the crack and the rise,
 * and tick() plays sounds at the marker ticks.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * The turn: staggers back, kneels, cracks, rises with divinity and wings growing, and roars.
 */
public final class ArtTurn implements UsurperScript {
    public static final ArtTurn INSTANCE = new ArtTurn();

    /**
     * RISEN (88) has no pose keyframe; it only sets where the lift and the wings finish.
     */
    public static final int STAGGER = 14;
    public static final int KNEEL = 30;
    public static final int CRACK = 40;
    public static final int RISE_FROM = 60;
    public static final int RISEN = 88;
    public static final int ROAR = 90;
    public static final int LENGTH = 104;

    private ArtTurn() {
    }

    private static double[] key(double time, double rightX, double rightY, double rightZ,
                                double rightYaw, double rightRoll, double rightPitch,
                                double leftX, double leftY, double leftZ, double leftYaw,
                                double leftRoll, int ease) {
        return UsurperChoreo.key(time, rightX, rightY, rightZ, rightYaw, rightRoll, rightPitch,
                leftX, leftY, leftZ, leftYaw, leftRoll, ease);
    }

    private static final double[][] POSES = {
        UsurperChoreo.rest(),
        key(5, 7, 2, -2, 60, 10, 30, -20, -26, -16, 10, -18, 2),
        key(STAGGER, 6, -4, 3, 30, -30, 10, -10, -10, -24, 12, -8, 2),
        key(KNEEL, 4, -9, 6, 10, -80, 0, 0, 34, -36, 14, 34, 2),
        key(RISE_FROM, 4, -9.5, 6, 10, -82, 0, 0, 38, -36, 14, 38, 0),
        key(78, 3, 4, 4, 40, 40, 20, -8, -20, 0, 4, -24, 1),
        key(ROAR, 2, 8, 2, 50, 70, 30, -10, -30, 0, 4, -34, 2),
        key(LENGTH, 5, -6, 5, 15, -40, 10, 0, 0, 0, 4, 0, 2),
    };

    @Override public double[][] poses() {
        return POSES;
    }

    @Override public Vec3 root(UsurperChoreo.Cast cast, double time) {
        // The step's smooth argument runs from 0 to 1 over ticks 0 to 14 and scales 1.2 blocks.
        // The lift's argument runs from 0 to 1 over ticks 60 to 88 and scales 1.1. The step is
        // subtracted along the yaw and the lift is added on y, so the two run independently.
        double step = 1.2 * ProtoChoreo.smooth(time / STAGGER);
        double rise = 1.1 * ProtoChoreo.smooth((time - RISE_FROM) / (double) (RISEN - RISE_FROM));
        return cast.origin()
                .m_82546_(UsurperChoreo.forward(cast.yaw()).m_82490_(step))
                .m_82520_(0.0, rise, 0.0);
    }

    @Override public float divinity(double time, float base) {
        // Blends from base toward 1. The argument is 0 at CRACK (40) and 1 at tick 85, so at tick
        // 62.5 smooth(0.5) sets how far the value has moved from base.
        return (float) (base + (1.0f - base) * ProtoChoreo.smooth((time - CRACK) / 45.0));
    }

    @Override public float wings(double time) {
        // The argument is (time - 70) / 18: 0 at tick 70, ten ticks into the rise, and 1 at RISEN
        // (88).
        return (float) ProtoChoreo.smooth((time - (RISE_FROM + 10)) / (double) (RISEN - RISE_FROM - 10));
    }

    @Override public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int time, UsurperFrame now) {
        // ROAR plays two sounds together; every other marker plays one.
        if (time == 2) {
            self.sound(SoundEvents.f_11668_, 1.6F, 0.5F);
        }
        if (time == KNEEL) {
            self.sound(SoundEvents.f_11679_, 2.0F, 0.4F);
        }
        if (time == CRACK) {
            self.sound(SoundEvents.f_11739_, 2.0F, 0.5F);
        }
        if (time == RISE_FROM) {
            self.sound(SoundEvents.f_11736_, 2.4F, 0.4F);
        }
        if (time == ROAR) {
            self.sound(SoundEvents.f_11894_, 2.4F, 0.6F);
            self.sound(SoundEvents.f_12521_, 1.6F, 0.6F);
        }
    }
}
