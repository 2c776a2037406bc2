/*
 * Builds the void shader's parameters for one frame from the casts in RebirthClient.CASTS. The
 * shader clock comes from clock, which slows world time through the freeze window and subtracts a
 * pause after each rain tick; params then picks one showing cast by distance and derives every
 * envelope from that cast's age, its rains and its return time. Rain cuts fill slots 0 to 2 and
 * the return cut fills slot 3. The screen method projects the caster's chest into 0..1 screen
 * space for the lens centre.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Turns the live visual casts into the void shader's parameters each frame.
 */
final class RebirthShow {

    /**
     * Offsets and lengths in cast-age ticks: the entry seal starts at age 3 and runs 9 ticks, and
     * the void amount starts at 4 and runs 12.
     */
    static final double ENTRY_FROM = 3, ENTRY_TICKS = 9;
    static final double VOID_FROM = 4, VOID_TICKS = 12;
    /** Freeze-to-slam curve. */
    static final double FREEZE_FROM = 46, FREEZE_TICKS = 6, STILL = 0.03;
    /**
     * Ticks after the return time before the back flag sets and the jump begins, and the length of
     * the jump's ease.
     */
    static final double BACK_DELAY = 2, BACK_TICKS = 14;

    /** Cut angles of the three rain lines. */
    static final float[] RAIN_ANGLES = {0.62f, -0.62f, 1.5707964f};
    /**
     * Most ticks each rain tick can subtract from the shader clock.
     */
    static final double HOLD = 1.5;
    /**
     * Windows after a rain tick or the return during which the hold parameter is 1.
     */
    static final double IMPACT_RAIN = 1.2;
    static final double IMPACT_RETURN = 2.0;

    private RebirthShow() {}

    /** Eases from 0 to 1 over the freeze window; 0 before it and from tick 58 on. */
    static float stillness(double clock) {
        // The cutoff 58 is FREEZE_FROM plus the 12 locked ticks used in flowing.
        if (clock < FREEZE_FROM || clock >= 58.0) return 0;
        return (float) RebirthChoreo.smooth((clock - FREEZE_FROM) / FREEZE_TICKS);
    }

    /** The shader clock: world time slowed through the freeze, minus a hold
     *  of up to {@link #HOLD} ticks after each rain tick. */
    static double clock(double world) {
        double rain = 0;
        for (int at : RebirthRules.RAIN) rain += Mth.m_14008_(world - at, 0, HOLD);
        // Each entry in RebirthRules.RAIN adds its own term, so the pauses from several rains
        // accumulate.
        return flowing(world) - rain;
    }

    private static double flowing(double world) {
        if (world < FREEZE_FROM) return world;
        // Past 58 the freeze stops growing and only the remaining term at the end adds real time.
        double d = Math.min(world, 58.0) - FREEZE_FROM;
        double contraction = Math.min(d, FREEZE_TICKS);
        // Integral of a rate falling from 1 toward STILL across the freeze.
        final double lockedTicks = 12;
        // The slope of this expression is 1 - 0.97c/6, which reaches exactly STILL at c = 6, so
        // the rate never jumps; at c = 6 the value is 6 - 2.91 = 3.09.
        double value = contraction - 0.97 * contraction * contraction / lockedTicks;
        // From world 52 to 58 time runs at 0.03, adding 0.18, so world 58 maps to 46 + 3.09 + 0.18
        // = 49.27.
        if (d > FREEZE_TICKS) value += STILL * (d - FREEZE_TICKS);
        return FREEZE_FROM + value + Math.max(0, world - 58.0);
    }

    /** Line envelope: ramp up over 0.6 ticks, hold, then fade out over
     *  {@code ticks}. */
    static float lineLight(double elapsed, double hold, double ticks) {
        if (elapsed < 0) return 0;
        // Example: elapsed 0.3 gives 0.5.
        if (elapsed < 0.6) return (float) (elapsed / 0.6);
        if (elapsed < 0.6 + hold) return 1;
        // Example: with hold 1.4 and ticks 7, elapsed 5.5 gives 1 - 3.5/7 = 0.5.
        return (float) Math.max(0, 1 - (elapsed - 0.6 - hold) / ticks);
    }

    static float returnAngle(RebirthClient.Cast cast) {
        // Seed bits 7 to 10 give 0..15, centred by 7.5 and scaled to about ±0.045.
        return (float) (((cast.seed >>> 7) & 0xFL) - 7.5) * 0.006f;
    }

    static float returnOffset(RebirthClient.Cast cast) {
        // Seed bits 13 to 15 give 0..7, so the result spans -0.054 to -0.026.
        return -0.04f + ((float) ((cast.seed >>> 13) & 7L) - 3.5f) * 0.004f;
    }

    /** This frame's state for one view. The nearest showing cast in range
     *  drives the shader; with none, neutral parameters are returned. */
    static RebirthVoid.Params params(Vec3 eye, double clock, Matrix4f proj, Matrix4f view, float partial) {
        RebirthClient.Cast cast = null;
        float elevation = 0;
        double limit = 24.0;
        for (RebirthClient.Cast candidate : RebirthClient.CASTS.values()) {
            if (!candidate.showing(clock)) continue;
            // The expression is 1 when the m_82554_ value from origin to eye is 24 and 0 at 28,
            // fading between.
            float value = (float) Mth.m_14008_((limit + 4.0 - candidate.origin.m_82554_(eye)) / 4.0, 0, 1);
            // The strict comparison skips candidates whose value is 0 and keeps the first on ties.
            if (value > elevation) {
                elevation = value;
                cast = candidate;
            }
        }
        RebirthVoid.Cut[] cuts = {RebirthVoid.Cut.NONE, RebirthVoid.Cut.NONE,
                RebirthVoid.Cut.NONE, RebirthVoid.Cut.NONE};
        if (cast == null) {
            // A seal of 9 matches the value a finished entry phase gives.
            return new RebirthVoid.Params(0, 0, 0.5f, 0.5f, 9, 0, 0, 0, 0, false, cuts, 0, 0);
        }
        double age = cast.age(clock);
        // An aborted cast fades out over 16 ticks.
        float strength = elevation;
        if (!Double.isNaN(cast.abortedAt)) {
            // Example: 8 ticks after the abort, strength is halved.
            strength *= (float) Math.max(0, 1 - (clock - cast.abortedAt) / 16.0);
        }
        float[] lens = screen(cast, eye, proj, view, partial);

        double entry = (age - ENTRY_FROM) / ENTRY_TICKS;
        float seal;
        if (entry >= 1) seal = 9.0f;
        else {
            // The seal ramps up to 2.4 during entry, then steps to 9 once entry reaches 1.
            seal = (float) (Math.pow(RebirthChoreo.smooth(Math.max(0, entry)), 1.4) * 2.4);
        }
        // Fade stays at 1 until entry is 0.6, then falls linearly; entry 0.8 gives 0.5.
        float fade = entry >= 1 || entry < 0 ? 0 : (float) Math.min(1, (1 - entry) * 2.5);
        if (age < ENTRY_FROM) seal = 0;

        float voidAmount = (float) RebirthChoreo.smooth((age - VOID_FROM) / VOID_TICKS) * elevation;
        float hold = 0, grain = 0;
        for (RebirthClient.Rain rain : cast.rains) {
            // Only three rain angles exist, and slot 3 is kept for the return cut.
            if (rain.index() < 0 || rain.index() > 2) continue;
            double rainAge = clock - rain.at();
            float death = lineLight(rainAge, 1.4, 7.0);
            float life = rainAge < 0 ? 0
                    : (float) (14.0 * Math.pow(Math.max(0, 1 - rainAge / 4.0), 1.5));
            if (rainAge >= 0 && rainAge < IMPACT_RAIN) hold = Math.max(hold, 1);
            // Seed bits 9 to 13 give 0..31, centred to a jolt of about ±0.093.
            float jolt = (float) ((((rain.seed() >>> 9) & 0x1FL) - 15.5) * 0.006);
            cuts[rain.index()] = new RebirthVoid.Cut(RAIN_ANGLES[rain.index()], jolt,
                    death * elevation, life * elevation);
        }
        boolean back = false;
        float jump = 0;
        if (!Double.isNaN(cast.returnAt)) {
            double returnAge = clock - cast.returnAt;
            float death = lineLight(returnAge, 4.0, 14.0);
            float life = returnAge < 0 ? 0
                    : (float) (30.0 * Math.pow(Math.max(0, 1 - returnAge / 9.0), 1.3));
            if (returnAge >= 0 && returnAge < IMPACT_RETURN) hold = 1;
            if (returnAge >= 0 && returnAge < BACK_DELAY + 7.0) {
                // Grain ramps to 0.05 over 1.5 ticks, then falls quadratically to 0 at 9 ticks,
                // where the window closes.
                grain = returnAge < 1.5 ? (float) (0.05 * returnAge / 1.5)
                        : (float) (0.05 * Math.pow(1 - (returnAge - 1.5) / 7.5, 2));
            }
            cuts[3] = new RebirthVoid.Cut(returnAngle(cast), returnOffset(cast),
                    death * elevation, life * elevation);
            if (returnAge >= BACK_DELAY) {
                back = true;
                // The jump eases toward 1.3 over BACK_TICKS.
                jump = (float) (Math.pow(RebirthChoreo.smooth(
                        (returnAge - BACK_DELAY) / BACK_TICKS), 1.2)
                        * 1.3);
            }
        }
        // Only strength carries the abort fade; the other amounts are scaled by elevation alone.
        return new RebirthVoid.Params(strength, voidAmount, lens[0], lens[1], seal, fade * elevation,
                returnOffset(cast), returnAngle(cast), jump, back, cuts, hold * elevation,
                grain * elevation);
    }

    /** Screen position of the caster's chest, interpolated for this frame. */
    private static float[] screen(RebirthClient.Cast cast, Vec3 eye, Matrix4f proj, Matrix4f view, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Entity caster = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(cast.caster);
        Vec3 chest = caster == null ? cast.origin.m_82520_(0, 1.2, 0)
                : new Vec3(Mth.m_14139_(partial, caster.f_19790_, caster.m_20185_()),
                Mth.m_14139_(partial, caster.f_19791_, caster.m_20186_()) + 1.1,
                Mth.m_14139_(partial, caster.f_19792_, caster.m_20189_()));
        // The caster in first person gets a fixed screen point.
        if (caster == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return new float[]{0.5f, 0.4f};
        // The offset from the eye is used, so the view matrix needs no camera translation.
        Vector4f clip = new Vector4f((float) (chest.f_82479_ - eye.f_82479_),
                (float) (chest.f_82480_ - eye.f_82480_),
                (float) (chest.f_82481_ - eye.f_82481_), 1);
        view.transform(clip);
        proj.transform(clip);
        // Points behind or too near the camera get a fixed point instead of dividing by a tiny w.
        if (clip.w <= 0.05f) return new float[]{0.5f, 0.45f};
        // Maps clip space -1..1 to 0..1 and keeps the result within -0.3 to 1.3.
        return new float[]{Mth.m_14036_(clip.x / clip.w * 0.5f + 0.5f, -0.3f, 1.3f),
                Mth.m_14036_(clip.y / clip.w * 0.5f + 0.5f, -0.3f, 1.3f)};
    }
}
