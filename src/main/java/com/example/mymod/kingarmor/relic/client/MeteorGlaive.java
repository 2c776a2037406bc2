/*
 * Turns the glaive timeline into held-weapon poses. beat derives the shared raise, swing, sweep,
 * chop, heat and scale from the tick counts. sample and first then add an idle sway and the
 * rearing lift, for the third-person arm and the first-person camera offset. Both views call beat
 * afresh, so they agree at any instant without shared state.
 */
package com.example.mymod.kingarmor.relic.client;

import net.minecraft.util.Mth;

/**
 * The glaive a meteor rider holds in the right hand while the spear is thrown from the left.
 * Both views read the same timeline from {@link MeteorVfxRenderer#glaive}: ticks since the
 * summon, the release, the pull, the ascent, the dive and the impact, each -1 until reached.
 * The glaive appears with the summon, swings across at the pull, is raised through the ascent and
 * the dive, chops down at the impact, and fades out after it. Heat builds from the ascent and
 * cools after the impact. A rearing horse lifts the arm.
 */
final class MeteorGlaive {
    private MeteorGlaive() {
    }

    /**
     * The third-person pose: the right arm's rotations in radians, then the glaive's tilt, yaw and
     * roll in degrees, its heat 0..1, its scale, and the swept and chopped arcs in degrees.
     */
    record Pose(float armX, float armY, float armZ, float tilt, float yaw, float roll,
                float heat, float scale, float sweep, float chop) {
    }

    /** The first-person pose: the glaive's offset from the camera, its angles, heat, scale and arcs. */
    record First(float x, float y, float z, float yaw, float tilt, float roll,
                 float heat, float scale, float sweep, float chop) {
    }

    /** The shared parts of both poses at one instant of the timeline. */
    private record Beat(float raise, float swing, float sweep, float chop, float heat, float scale) {
    }

    private static Beat beat(float[] glaive) {
        // Index 0 counts ticks since the summon, and indices 2 to 5 count the later beats; a value
        // below 0 means not reached.
        float pulled = glaive[2];
        float ascent = glaive[3];
        float dive = glaive[4];
        float impact = glaive[5];
        // Drawn over the first 6 ticks; after the impact it fades from 20 to 30 ticks.
        float scale = smooth(glaive[0] / 6f) * (impact >= 0f ? 1f - smooth((impact - 20f) / 10f) : 1f);
        // The pull swings the glaive 160 degrees across over 6 ticks; the arc fades by tick 12.
        float swing = pulled >= 0f ? easeOut(pulled / 6f) : 0f;
        // Three ticks after the pull, swing is 0.75 and the sweep is 120 degrees. At tick 9 swing
        // is 1 and the fade halves the sweep to 80. From tick 12 the sweep is 0.
        float sweep = pulled >= 0f && pulled < 12f ? 160f * swing * (1f - smooth((pulled - 6f) / 6f)) : 0f;
        // Raised overhead through the ascent, held through the dive, brought down at the impact.
        float raise = ascent >= 0f ? smooth(ascent / 10f) : 0f;
        float down = impact >= 0f ? easeOut(impact / 4f) : 0f;
        // Once the impact starts, down eases the raise away, fully by impact tick 4, so the glaive
        // comes down from overhead.
        raise *= 1f - down;
        // At impact tick 2, down is 0.75 and the chop is 105 degrees; the chop fades out over
        // ticks 4 to 10.
        float chop = impact >= 0f && impact < 10f ? 140f * down * (1f - smooth((impact - 4f) / 6f)) : 0f;
        float heat = ascent >= 0f ? smooth(ascent / 20f) : 0f;
        // The dive lifts heat to at least 0.6, reaching 1 after 8 ticks. The impact then cools it,
        // halving it by tick 20 and reaching 0 at tick 40.
        if (dive >= 0f) heat = Math.max(heat, 0.6f + 0.4f * smooth(dive / 8f));
        if (impact >= 0f) heat *= 1f - smooth(impact / 40f);
        return new Beat(raise, swing, sweep, chop, heat, scale);
    }

    static Pose sample(float[] glaive, float time, float rearing) {
        Beat beat = beat(glaive);
        // A slow idle sway, so the held glaive is never frozen.
        float sway = Mth.m_14031_(time * 0.09f) * 0.04f;
        float armX = -0.55f + sway - 2.0f * beat.raise() - 0.4f * rearing;
        // The arm turns across only while a sweep arc shows, so it swings back once the arc fades,
        // even though swing stays at 1.
        float armY = 0.10f - 0.5f * beat.swing() * (beat.sweep() > 0f ? 1f : 0f);
        float armZ = 0.08f;
        // A full raise tilts the glaive from 20 to -120 degrees; rearing of 1 takes 25 degrees
        // more.
        float tilt = 20f - 140f * beat.raise() - 25f * rearing;
        float yaw = -beat.sweep() * 0.5f;
        float roll = 6f * Mth.m_14031_(time * 0.05f);
        return new Pose(armX, armY, armZ, tilt, yaw, roll, beat.heat(), beat.scale(), beat.sweep(), beat.chop());
    }

    static First first(float[] glaive, float time, float rearing) {
        Beat beat = beat(glaive);
        float bob = Mth.m_14031_(time * 0.09f) * 0.015f;
        float x = 0.56f - 0.20f * beat.swing() * (beat.sweep() > 0f ? 1f : 0f);
        float y = -0.52f + bob + 0.55f * beat.raise() + 0.10f * rearing;
        float z = -0.72f;
        float yaw = -beat.sweep() * 0.5f;
        float tilt = 20f - 140f * beat.raise() - 25f * rearing;
        float roll = 6f * Mth.m_14031_(time * 0.05f);
        return new First(x, y, z, yaw, tilt, roll, beat.heat(), beat.scale(), beat.sweep(), beat.chop());
    }

    /**
     * Clamped smoothstep: inputs below 0 give 0, inputs above 1 give 1, and 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        float c = Mth.m_14036_(t, 0f, 1f);
        return c * c * (3f - 2f * c);
    }

    /**
     * Clamped quadratic ease-out that moves fastest at first: 0.5 gives 0.75.
     */
    private static float easeOut(float t) {
        float c = Mth.m_14036_(t, 0f, 1f);
        return 1f - (1f - c) * (1f - c);
    }
}
