/*
 * Plays the usurper's stagger. Hand keyframes in poses() knock the body back, reel, brace, hold
 * open and rise, while root() slides the body backward along the cast's yaw over the first 8
 * ticks. tick() adds sounds and sparks at fixed ticks, and open() reports the window from reel to
 * rise.
 */
package com.example.mymod.prototype.usurper;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Stagger: struck and knocked back, reels, braces, holds open, then rises.
 */
public final class ArtStagger implements UsurperScript {
    public static final ArtStagger INSTANCE = new ArtStagger();

    /**
     * BRACE and HOLD carry nearly identical poses, so the body stays braced from tick 16 to 34.
     */
    public static final int STRUCK = 3;
    public static final int REEL = 10;
    public static final int BRACE = 16;
    public static final int HOLD = 34;
    public static final int RISE = 44;
    public static final int LENGTH = 52;

    /**
     * Total backward slide, in blocks.
     */
    static final double BACK = 0.9;

    private ArtStagger() {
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
        key(STRUCK, 7, 1, -1, 50, 0, 25, -16, -20, -14, 9, -16, 2),
        key(REEL, 5, -5, 6, 15, -75, 5, 6, 12, 18, 10, 14, 2),
        key(BRACE, 3, -1, 8, 0, -88, 0, 4, 22, 26, 12, 22, 0),
        key(HOLD, 3, -1.4, 8, 0, -88, 0, 3, 21, 26, 12, 20, 0),
        key(RISE, 4, -6, 6, 10, -62, 6, 0, 6, 10, 6, 4, 1),
        key(LENGTH, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2),
    };

    @Override public double[][] poses() {
        return POSES;
    }

    @Override public Vec3 root(UsurperChoreo.Cast cast, double time) {
        // back is an ease-out of time / 8. At time 4 it is 1 - 0.5² = 0.75, putting the body 0.675
        // back, and from time 8 on it is 1, so the full 0.9 holds.
        double back = Math.min(1.0, time / 8.0);
        back = 1.0 - (1.0 - back) * (1.0 - back);
        return cast.origin().m_82546_(UsurperChoreo.forward(cast.yaw()).m_82490_(BACK * back));
    }

    @Override public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int time, UsurperFrame now) {
        if (time == 1) {
            self.sound(SoundEvents.f_11668_, 1.4F, 0.55F);
            self.sound(SoundEvents.f_12058_, 1.6F, 0.6F);
            // The sparks are placed 0.6 above the blade hand in the current frame.
            Vec3 hand = now.blade().hand();
            self.sparks(hand.m_82520_(0.0, 0.6, 0.0), 24);
        }
        if (time == BRACE) {
            self.sound(SoundEvents.f_11679_, 1.8F, 0.5F);
            self.sparks(now.blade().tip(), 10);
        }
        if (time == RISE) {
            self.sound(SoundEvents.f_11676_, 1.6F, 0.6F);
        }
    }

    /**
     * True for 10 ≤ time < 44, from REEL through the hold, and false once RISE begins.
     */
    public static boolean open(double time) {
        return time >= REEL && time < RISE;
    }
}
