/*
 * Turns the client-side state of an old-kingdom legion champion into a KingChoreo.Pose for the
 * current frame. sampleAt dispatches a LegionArts performance object to a per-art sampler, and
 * each sampler picks a phase from the art's age and blends fixed keyframe poses with
 * ChampionArtTimeline curves; samplers return null where they have no pose to give. base and dying
 * cover the idle stance and the death or witness kneel, and keep per-entity state in two weak
 * maps. snapshot copies an art's timing fields into a fresh object, so KingTrailSampling can
 * replay that motion through sampleAt.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.boss.LegionEntrance;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.WaningMoonMotion;
import com.example.mymod.kingarmor.boss.court.client.CourtPoses;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;
import com.example.mymod.prototype.usurper.client.UsurperRewind;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds only static members; every pose is built from the constants below, and the constants are
 * initialised in textual order.
 */
final class LegionArtPoses {
    private LegionArtPoses() {
    }

    /**
     * Clamps x to 0..1 and squares it, so the pose accelerates into the target: 0.5 gives 0.25,
     * and 1.4 clamps to 1. ram uses it for the stamp and rain uses it for the drop to the ground.
     */
    private static double easeIn(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x;
    }

    /** Accelerating approach into a contact pose. */
    private static double contactIn(double x) {
        // The clamp lets callers pass unclamped ratios: hook and waningEcho hand it values that
        // can start below 0, and -0.5 yields 0.
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x;
    }

    /**
     * Neutral pose that most non-guard arts start from and settle back into; strike swaps it for
     * GUARD_REST when the wind-up is exactly 10.
     */
    private static final KingChoreo.Pose REST = KingChoreo.p(6f, -9f, 3f, 165f, -35f, 0f)
            .body(-6f, 2f).legs(8f, 9f);
    private static final KingChoreo.Pose MOON_HOLD = KingChoreo.p(4f, 9f, 3f, 0f, 82f, 0f)
            .left(-4f, 9f, 3f).body(0f, -10f).legs(4f, 4f).nod(-22f);
    private static final KingChoreo.Pose MOON_LOOSE = KingChoreo.p(3f, 3f, 10f, 0f, -15f, 90f)
            .left(-3f, 3f, 10f).body(0f, 14f).legs(10f, 6f).nod(4f);
    private static final KingChoreo.Pose MOON_FALLEN = KingChoreo.p(6f, -15f, 6f, 10f, -75f, 0f)
            .left(-6f, -15f, 7f).body(-8f, 38f).legs(36f, 42f).nod(16f);
    private static final KingChoreo.Pose MOON_LANDED = KingChoreo.p(7f, -14f, 7f, 5f, -80f, 0f)
            .left(-5f, -10f, 6f).body(-12f, 30f).legs(40f, 30f).nod(22f);
    private static final KingChoreo.Pose VEIL_RAISE = KingChoreo.p(7f, -10f, 2f, 170f, -40f, 0f)
            .left(-3f, 14f, 2f).body(6f, -6f).legs(10f, 12f).nod(-24f);
    private static final KingChoreo.Pose VEIL_HOLD = KingChoreo.p(7f, -10f, 2f, 170f, -40f, 0f)
            .left(-3f, 13f, 4f).body(4f, -2f).legs(12f, 14f).nod(-6f);
    private static final KingChoreo.Pose CURSE = KingChoreo.p(7f, -8f, -2f, 175f, -30f, 0f)
            .left(-3f, -2f, 11f).body(-14f, 10f).legs(16f, 12f).nod(6f);
    private static final KingChoreo.Pose GUARD = KingChoreo.p(1f, -5f, 8f, -35f, 42f, 60f)
            .left(-7f, -9f, 3f).body(10f, 16f).legs(26f, 20f);
    private static final KingChoreo.Pose PARRIED = KingChoreo.p(-1f, -1f, 9f, -55f, 55f, 70f)
            .left(-7f, -7f, 2f).body(18f, 12f).legs(26f, 20f);
    private static final KingChoreo.Pose COIL = KingChoreo.p(-6f, -6f, -5f, -150f, -12f, 70f)
            .left(-8f, -15f, 7f).body(30f, 22f).legs(30f, 30f).nod(-10f);
    private static final KingChoreo.Pose CROUCH = KingChoreo.p(13f, -8f, 0f, 100f, -34f, 60f)
            .left(-10f, -17f, 4f).body(4f, 16f).legs(24f, 50f).nod(-20f);
    private static final KingChoreo.Pose SHADOW_READY_POSE = KingChoreo.p(8f, -9f, -6f, 160f, -22f, 0f)
            .left(-4f, -3f, 10f).body(-22f, 24f).legs(32f, 16f);
    /**
     * Reuses SHADOW_READY_POSE and overrides only its body and legs settings, so it must stay
     * declared after that constant.
     */
    private static final KingChoreo.Pose SHADOW_SET = SHADOW_READY_POSE.body(-28f, 30f).legs(36f, 18f);
    private static final KingChoreo.Pose SHADOW_DONE = KingChoreo.p(9f, -2f, 10f, 50f, -8f, 90f)
            .left(-6f, -10f, 2f).body(26f, 12f).legs(30f, 18f);
    /**
     * Guard-style resting pose used as start and end by hook, sweep, intercept, taunt, charge,
     * heave, brace, barrage and ram.
     */
    private static final KingChoreo.Pose GUARD_REST = KingChoreo.p(6f, -8f, 4f, 10f, 40f, 0f)
            .body(-4f, 2f).legs(10f, 10f);
    private static final KingChoreo.Pose STRIKE_HIGH = KingChoreo.p(5f, 10f, -3f, 160f, 70f, 0f)
            .left(-3f, -2f, 7f).body(-24f, -6f).legs(18f, 14f);
    private static final KingChoreo.Pose STRIKE_DOWN = KingChoreo.p(3f, -10f, 11f, 0f, -48f, 0f)
            .left(-5f, -5f, 5f).body(20f, 24f).legs(26f, 18f);
    private static final KingChoreo.Pose STRIKE_SIDE = KingChoreo.p(8f, -3f, -5f, 130f, 10f, 65f)
            .left(-4f, -2f, 7f).body(-36f, 8f).legs(20f, 16f);
    private static final KingChoreo.Pose STRIKE_ACROSS = KingChoreo.p(-4f, -5f, 10f, -70f, -8f, 65f)
            .left(-6f, -5f, 3f).body(32f, 18f).legs(26f, 18f);
    private static final KingChoreo.Pose DRAW_RAISED = KingChoreo.p(2f, 3f, 13f, 0f, 80f, 0f)
            .left(2f, 4f, 10f).body(-12f, 6f).legs(14f, 12f);
    /**
     * DRAW_HELD is derived from DRAW_RAISED and DRAW_LOOSED from DRAW_HELD, so an edit to
     * DRAW_RAISED moves all three; the declarations must keep this order for static
     * initialisation.
     */
    private static final KingChoreo.Pose DRAW_HELD = DRAW_RAISED.left(2f, 4f, 3f).body(-20f, 6f);
    private static final KingChoreo.Pose DRAW_LOOSED = DRAW_HELD.left(-3f, 5f, -1f).body(-16f, 8f);
    private static final KingChoreo.Pose BANNER_LIFT = KingChoreo.p(6f, -7f, 5f, 15f, 45f, 0f)
            .left(-6f, 11f, 5f).body(12f, -6f).legs(12f, 12f).nod(-12f);
    private static final KingChoreo.Pose BANNER_DRIVE = KingChoreo.p(6f, -9f, 6f, 15f, 30f, 0f)
            .left(-7f, -9f, 9f).body(16f, 24f).legs(26f, 22f).nod(10f);
    private static final KingChoreo.Pose COMMAND = KingChoreo.p(6f, 5f, 7f, 0f, 62f, 0f)
            .left(-7f, -1f, 8f).body(-6f, -4f).legs(16f, 14f).nod(-8f);
    private static final KingChoreo.Pose POINT = KingChoreo.p(6f, 2f, 12f, 0f, 22f, 0f)
            .left(-7f, -1f, 8f).body(-12f, 8f).legs(22f, 14f).nod(-4f);
    private static final KingChoreo.Pose STEP_GATHER = KingChoreo.p(5f, -8f, 3f, 170f, -35f, 0f)
            .left(-2f, 0f, 7f).body(8f, 16f).legs(18f, 12f).nod(10f);
    private static final KingChoreo.Pose STEP_LAND = KingChoreo.p(7f, -12f, 5f, 10f, -70f, 0f)
            .left(-7f, -13f, 5f).body(-6f, 24f).legs(30f, 28f).nod(10f);
    private static final KingChoreo.Pose MIRROR_RAISED = KingChoreo.p(7f, -10f, 1f, 170f, -40f, 0f)
            .left(-1f, 3f, 11f).body(-8f, -4f).legs(12f, 16f).nod(-4f);
    private static final KingChoreo.Pose MIRROR_TURN = KingChoreo.p(7f, -9f, 0f, 170f, -35f, 0f)
            .left(-1f, 6f, 10f).body(-14f, -12f).legs(16f, 18f).nod(-10f);
    private static final KingChoreo.Pose BRACE_SET = KingChoreo.p(6f, -4f, -4f, 150f, 20f, 0f)
            .left(2f, -1f, 7f).body(-10f, 16f).legs(26f, 30f).nod(6f);
    private static final KingChoreo.Pose BRACE_JOLT = KingChoreo.p(6f, -3f, -5f, 150f, 24f, 0f)
            .left(2f, 0f, 5f).body(-10f, 10f).legs(26f, 30f).nod(2f);
    private static final KingChoreo.Pose BASH = KingChoreo.p(6f, -2f, -6f, 150f, 28f, 0f)
            .left(1f, 1f, 11f).body(-16f, 26f).legs(36f, 22f).nod(8f);
    /**
     * Number of ticks hook spends accelerating from HOOK_HAUL into BASH_CONTACT_HOOK before the
     * bash contact tick.
     */
    private static final double BASH_LEAD = 2.0;
    private static final KingChoreo.Pose CHARGE_SET = KingChoreo.p(6f, -8f, -3f, 160f, -10f, 0f)
            .left(-3f, -3f, 8f).body(-8f, 32f).legs(30f, 18f).nod(18f);
    private static final KingChoreo.Pose CHARGE_SLAM = KingChoreo.p(6f, -3f, -5f, 150f, 20f, 0f)
            .left(-1f, 0f, 12f).body(-14f, 22f).legs(34f, 20f).nod(6f);
    private static final KingChoreo.Pose REEL = KingChoreo.p(11f, -3f, 1f, 140f, -50f, 0f)
            .left(-11f, -1f, 0f).body(8f, -26f).legs(26f, 30f).nod(-26f);
    private static final KingChoreo.Pose VAULT_RUN_POSE = KingChoreo.p(7f, -9f, 4f, 170f, -40f, 0f)
            .left(-6f, -7f, -2f).body(0f, 26f).legs(30f, 14f).nod(10f);
    private static final KingChoreo.Pose VAULT_SPRING = KingChoreo.p(7f, -7f, 5f, 170f, -35f, 0f)
            .left(-6f, -9f, 1f).body(0f, 32f).legs(46f, 6f).nod(14f);
    private static final KingChoreo.Pose VAULT_AIR = KingChoreo.p(5f, -2f, 8f, 10f, -20f, 0f)
            .left(-6f, 0f, 7f).body(-10f, 8f).legs(52f, 26f).nod(-10f);
    private static final KingChoreo.Pose VAULT_DRAW = KingChoreo.p(3f, 0f, 12f, 0f, 38f, 0f)
            .left(3f, 2f, 4f).body(-24f, 24f).legs(42f, 30f).nod(22f);
    /**
     * Same as VAULT_DRAW apart from the left-hand setting, so the loose phase of vault moves only
     * that hand.
     */
    private static final KingChoreo.Pose VAULT_LOOSED = VAULT_DRAW.left(-3f, 2f, 7f);
    private static final KingChoreo.Pose VAULT_DOWN = KingChoreo.p(9f, -10f, 4f, 150f, -40f, 0f)
            .left(-8f, -16f, 6f).body(0f, 30f).legs(40f, 46f).nod(-8f);
    private static final KingChoreo.Pose KNEEL_STEP = KingChoreo.p(6f, -10f, 2f, 160f, -20f, 0f)
            .left(1f, -6f, 9f).body(0f, 20f).legs(70f, 6f).nod(-14f);
    private static final KingChoreo.Pose HEAVE = KingChoreo.p(6f, -6f, 2f, 160f, -10f, 0f)
            .left(1f, 13f, 6f).body(0f, -8f).legs(20f, 10f).nod(-30f);

    /**
     * Timeline measured from art.start and anchored on art.wind, the contact tick. With wind 10
     * the phases are: hold to high over 0..7, a cubic run from high into the contact pose over
     * 7..10, easeOut into low over 10..12, and a smooth return to hold over 12..18; after that the
     * method returns null. At tick 8.5 the cubic weight is 0.5³ = 0.125, so most of the swing
     * happens in the last tick before contact.
     */
    private static KingChoreo.Pose strike(LegionArts.Basic art, double age) {
        double age2 = age - art.start;
        // The resting pose is GUARD_REST only when wind equals exactly 10; any other wind uses
        // REST.
        KingChoreo.Pose hold = art.wind == 10 ? GUARD_REST : REST;
        // variant 0 selects the overhead pair STRIKE_HIGH and STRIKE_DOWN; any other variant
        // selects the sideways pair STRIKE_SIDE and STRIKE_ACROSS.
        KingChoreo.Pose high = art.variant == 0 ? STRIKE_HIGH : STRIKE_SIDE;
        KingChoreo.Pose low = art.variant == 0 ? STRIKE_DOWN : STRIKE_ACROSS;
        // Contact frame placed 62% of the way from high to low. The cubic phase ends on it exactly
        // at art.wind and the easeOut phase starts from it, so the two phases join without a jump.
        KingChoreo.Pose wind = high.lerp(low, 0.62f);
        double windAt = art.wind - 3;
        double strikeAt = art.wind;
        double recoverAt = art.wind + 2;
        double endAt = art.wind + 8;
        // With a wind below 3, windAt is zero or negative and this first phase never runs.
        if (age2 < windAt) {
            return hold.lerp(high, (float) ChampionArtTimeline.smooth(age2 / windAt));
        }
        if (age2 < strikeAt) {
            double t = (age2 - windAt) / 3.0;
            return high.lerp(wind, (float) (t * t * t));
        }
        if (age2 < recoverAt) {
            return wind.lerp(low, (float) ChampionArtTimeline.easeOut((age2 - strikeAt) / 2.0));
        }
        if (age2 <= endAt) {
            return low.lerp(hold, (float) ChampionArtTimeline.smooth((age2 - recoverAt) / 6.0));
        }
        return null;
    }

    /**
     * Follows the same timing as strike, with the bow raised first. With wind 12: raise over 0..3,
     * pull from DRAW_RAISED to DRAW_HELD over 3..9, a cubic run to the 62% release frame over
     * 9..12, easeOut to DRAW_LOOSED over 12..14, and a return to REST over 14..20; after that it
     * returns null.
     */
    private static KingChoreo.Pose draw(LegionArts.Basic art, double age) {
        double age2 = age - art.start;
        if (age2 < 3.0) {
            return REST.lerp(DRAW_RAISED, (float) ChampionArtTimeline.smooth(age2 / 3.0));
        }
        double drawAt = art.wind - 3;
        double recoverAt = art.wind + 2;
        double endAt = art.wind + 8;
        // When wind is 6 or less, drawAt is 3 or less, so this branch cannot run and the divisor
        // drawAt - 3 is never used.
        if (age2 < drawAt) {
            return DRAW_RAISED.lerp(DRAW_HELD, (float) ChampionArtTimeline.smooth((age2 - 3.0) / (drawAt - 3.0)));
        }
        KingChoreo.Pose mid = DRAW_HELD.lerp(DRAW_LOOSED, 0.62f);
        if (age2 < art.wind) {
            double t = (age2 - drawAt) / 3.0;
            return DRAW_HELD.lerp(mid, (float) (t * t * t));
        }
        if (age2 < recoverAt) {
            return mid.lerp(DRAW_LOOSED, (float) ChampionArtTimeline.easeOut((age2 - art.wind) / 2.0));
        }
        if (age2 <= endAt) {
            return DRAW_LOOSED.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - recoverAt) / 6.0));
        }
        return null;
    }

    private static final KingChoreo.Pose WHEEL_DRAW = KingChoreo.p(9f, -3f, 6f, 90f, -10f, 90f)
            .left(-9f, -3f, 6f).body(0f, 8f).legs(14f, 16f).nod(-4f);
    private static final KingChoreo.Pose WHEEL_SPIN = KingChoreo.p(10f, 0f, 2f, 90f, 0f, 90f)
            .left(-10f, 0f, 2f).body(0f, 4f).legs(20f, 20f);

    /**
     * The first phase runs to tick 6, but its easeOut argument reaches 1 at tick 4. The spin
     * blend's argument reaches 1 at tick 9, and the return to REST starts at tick 22 (6 + 16) and
     * reaches 1 at tick 30. There is no null return, so this sampler keeps supplying a pose for as
     * long as it is called.
     */
    private static KingChoreo.Pose wheel(LegionArts.Wheel art, double age) {
        double age2 = age - art.start;
        if (age2 < 6.0) {
            return REST.lerp(WHEEL_DRAW, (float) ChampionArtTimeline.easeOut(age2 / 4.0));
        }
        if (age2 < 22.0) {
            return WHEEL_DRAW.lerp(WHEEL_SPIN, (float) ChampionArtTimeline.easeOut((age2 - 6.0) / 3.0));
        }
        return WHEEL_SPIN.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - 6.0 - 16.0) / 8.0));
    }

    /**
     * Gathers toward STEP_GATHER for 12 ticks (the easeOut argument reaches 1 at 5), holds
     * STEP_LAND over 12..15, then returns to REST. The return weight is 0 at tick 15 and its
     * argument reaches 1 at 21; from tick 24 the method returns null.
     */
    private static KingChoreo.Pose swap(LegionArts.Swap art, double age) {
        double age2 = age - art.start;
        if (age2 < 12.0) {
            return REST.lerp(STEP_GATHER, (float) ChampionArtTimeline.easeOut(age2 / 5.0));
        }
        if (age2 < 15.0) {
            return STEP_LAND;
        }
        if (age2 < 24.0) {
            return STEP_LAND.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - 12.0 - 3.0) / 6.0));
        }
        return null;
    }

    private static final KingChoreo.Pose SWEEP_DRAWN = KingChoreo.p(9f, -8f, -6f, 200f, -20f, 0f)
            .left(-4f, -4f, 6f).body(-30f, 20f).legs(30f, 28f).nod(6f);
    private static final KingChoreo.Pose SWEEP_OUT = KingChoreo.p(11f, -2f, 4f, 90f, -5f, 0f)
            .left(-3f, -2f, 8f).body(10f, 10f).legs(26f, 24f);

    /**
     * Draws back from GUARD_REST over ticks 0..8 (argument 1 at 5). rest then counts from tick 8:
     * the swing out takes 2 ticks, SWEEP_OUT is held until rest 10, and the return to GUARD_REST
     * runs from age 18 to 26. There is no null return.
     */
    private static KingChoreo.Pose sweep(LegionArts.Sweep art, double age) {
        double age2 = age - art.start;
        if (age2 < 8.0) {
            return GUARD_REST.lerp(SWEEP_DRAWN, (float) ChampionArtTimeline.easeOut(age2 / 5.0));
        }
        double rest = age2 - 8.0;
        if (rest < 10.0) {
            return SWEEP_DRAWN.lerp(SWEEP_OUT, (float) ChampionArtTimeline.easeOut(rest / 2.0));
        }
        return SWEEP_OUT.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((rest - 10.0) / 8.0));
    }

    private static final KingChoreo.Pose HOOK_BACK = KingChoreo.p(8f, 4f, -6f, 180f, 40f, 0f)
            .left(-4f, -2f, 8f).body(-20f, -4f).legs(20f, 16f);
    private static final KingChoreo.Pose HOOK_FLUNG = KingChoreo.p(6f, 2f, 12f, 0f, 10f, 0f)
            .left(-4f, -2f, 6f).body(14f, 10f).legs(28f, 16f);
    private static final KingChoreo.Pose HOOK_HAUL = KingChoreo.p(8f, -2f, -2f, 170f, 0f, 0f)
            .left(-2f, 0f, 9f).body(-16f, -6f).legs(26f, 20f).nod(-4f);
    /** Midway from the haul into the bash, where the arm meets the contact tick. */
    private static final KingChoreo.Pose BASH_CONTACT_HOOK = HOOK_HAUL.lerp(BASH, 0.73f);
    /**
     * Ticks brace takes to drive from BRACE_SET into BASH after bashAt. BASH is then held until
     * 7.6 (BRACE_DRIVE + 4), and the return is timed from there.
     */
    private static final double BRACE_DRIVE = 3.6;

    /**
     * The wind-up counts from art.start, but every phase after the result counts from art.resultAt
     * on the same clock as age. With result 1: haul over 3 ticks, an accelerating approach that
     * reaches the contact pose 8 ticks after resultAt, easeOut into BASH over 1 tick, BASH held
     * for 4 ticks, then a return to GUARD_REST over 8 ticks, finished 21 ticks after resultAt. Any
     * other result drops back from HOOK_FLUNG over 8 ticks. There is no null return.
     */
    private static KingChoreo.Pose hook(LegionArts.Hook art, double age) {
        double age2 = age - art.start;
        if (age2 < 8.0) {
            return GUARD_REST.lerp(HOOK_BACK, (float) ChampionArtTimeline.easeOut(age2 / 5.0));
        }
        // A NaN resultAt marks that no outcome has been recorded yet, so the fling pose keeps
        // playing until one arrives.
        if (Double.isNaN(art.resultAt)) {
            return HOOK_BACK.lerp(HOOK_FLUNG, (float) ChampionArtTimeline.easeOut((age2 - 8.0) / 2.0));
        }
        double since = age - art.resultAt;
        if (art.result != 1) {
            return HOOK_FLUNG.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth(since / 8.0));
        }
        if (since < 6.0) {
            return HOOK_FLUNG.lerp(HOOK_HAUL, (float) ChampionArtTimeline.easeOut(since / 3.0));
        }
        // ticks relative to the bash contact
        double contact = since - 6.0 - BASH_LEAD;
        if (contact < -BASH_LEAD) {
            return HOOK_HAUL;
        }
        // Example: one tick after the haul ends, contact is -1 and the contactIn argument is 0.5,
        // giving a weight of 0.25 toward the contact pose.
        if (contact < 0.0) {
            return HOOK_HAUL.lerp(BASH_CONTACT_HOOK, (float) contactIn((contact + BASH_LEAD) / BASH_LEAD));
        }
        if (contact < 1.0) {
            return BASH_CONTACT_HOOK.lerp(BASH, (float) ChampionArtTimeline.easeOut(contact));
        }
        // Holds BASH for 4 ticks after the contact tick. The next line subtracts 1 and 4 so that
        // its weight starts at 0 at contact 5 and reaches 1 at contact 13.
        if (contact < 5.0) {
            return BASH;
        }
        return BASH.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((contact - 1.0 - 4.0) / 8.0));
    }

    private static final KingChoreo.Pose ZIG_AIR = KingChoreo.p(4f, 0f, 10f, 0f, 75f, 0f)
            .left(-2f, 2f, 4f).body(-10f, 10f).legs(40f, 30f);
    private static final KingChoreo.Pose ZIG_LOOSE = KingChoreo.p(4f, 1f, 12f, 0f, 80f, 0f)
            .left(4f, 3f, 3f).body(-14f, 18f).legs(30f, 40f).nod(4f);

    /**
     * Timed from art.hopAt rather than start. Once endAt is set, the pose returns from ZIG_LOOSE
     * to REST over 6 ticks, whatever phase was showing. Otherwise the first 3 ticks of the hop
     * move to ZIG_AIR, then it moves back to ZIG_LOOSE: that weight is 0 at hop 3 and its argument
     * reaches 1 at hop 4.5.
     */
    private static KingChoreo.Pose zig(LegionArts.Zig art, double age) {
        double hop = age - art.hopAt;
        if (!Double.isNaN(art.endAt)) {
            return ZIG_LOOSE.lerp(REST, (float) ChampionArtTimeline.smooth((age - art.endAt) / 6.0));
        }
        if (hop < 3.0) {
            return ZIG_LOOSE.lerp(ZIG_AIR, (float) ChampionArtTimeline.easeOut(hop / 2.0));
        }
        return ZIG_AIR.lerp(ZIG_LOOSE, (float) ChampionArtTimeline.easeOut((hop - 4.0 + 1.0) / 1.5));
    }

    /**
     * The charge-in lasts 4 ticks. The legs call overrides the blended legs with a first value of
     * 30 ± 26, swinging between 4 and 56 with a period of about 2.9 ticks. The slam then runs from
     * tick 4 to 7, and the return to GUARD_REST takes 8 ticks after that; there is no null return.
     */
    private static KingChoreo.Pose intercept(LegionArts.Intercept art, double age) {
        double age2 = age - art.start;
        if (age2 < 4.0) {
            float run = (float) Math.sin(age2 * 2.2) * 26f;
            return GUARD_REST.lerp(CHARGE_SET, (float) ChampionArtTimeline.easeOut(age2 / 2.0)).legs(30f + run, 18f);
        }
        double slam = age2 - 4.0;
        if (slam < 3.0) {
            return CHARGE_SET.lerp(CHARGE_SLAM, (float) ChampionArtTimeline.easeOut(slam / 2.0));
        }
        return CHARGE_SLAM.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((slam - 3.0) / 8.0));
    }

    private static final KingChoreo.Pose TAUNT_RAISE = KingChoreo.p(6f, 13f, 3f, 0f, 75f, 0f)
            .left(1f, 0f, 9f).body(0f, -8f).legs(20f, 24f).nod(-14f);
    private static final KingChoreo.Pose TAUNT_ROAR = KingChoreo.p(6f, 11f, 6f, 0f, 55f, 0f)
            .left(1f, 1f, 10f).body(0f, 10f).legs(26f, 26f).nod(8f);

    /**
     * Raise over ticks 0..8, roar over 8..11, shake over 11..18, then return to GUARD_REST over
     * ticks 18..26.
     */
    private static KingChoreo.Pose taunt(LegionArts.Taunt art, double age) {
        double age2 = age - art.start;
        if (age2 < 8.0) {
            return GUARD_REST.lerp(TAUNT_RAISE, (float) ChampionArtTimeline.easeOut(age2 / 6.0));
        }
        double roar = age2 - 8.0;
        if (roar < 3.0) {
            return TAUNT_RAISE.lerp(TAUNT_ROAR, (float) ChampionArtTimeline.easeOut(roar / 2.0));
        }
        if (roar < 10.0) {
            // The shake phase comes from the absolute age rather than age2, so it follows the
            // shared clock. It moves only the grip's y value, by up to ±0.5, and keeps x and z.
            float shake = (float) Math.sin(age * 1.6) * 0.5f;
            return TAUNT_ROAR.grip(TAUNT_ROAR.x(), TAUNT_ROAR.y() + shake, TAUNT_ROAR.z());
        }
        return TAUNT_ROAR.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((roar - 10.0) / 8.0));
    }

    private static final KingChoreo.Pose SNIPE_KNEEL = KingChoreo.p(2f, 3f, 13f, 0f, 88f, 0f)
            .left(2f, 4f, 10f).body(-12f, 10f).legs(62f, 6f).nod(2f);
    private static final KingChoreo.Pose SNIPE_DRAWN = SNIPE_KNEEL.left(2f, 4f, 2f);

    /**
     * Has no start of its own: the stance is timed from stanceAt and the draw from aimAt. Once
     * endAt is set, the kneel returns to REST over 6 ticks and the method then returns null. While
     * aimAt is set, the recoil branch is skipped even if looseAt is also set.
     */
    private static KingChoreo.Pose snipe(LegionArts.Snipe art, double age) {
        if (!Double.isNaN(art.endAt)) {
            double since = age - art.endAt;
            return since < 6.0 ? SNIPE_KNEEL.lerp(REST, (float) ChampionArtTimeline.smooth(since / 6.0)) : null;
        }
        KingChoreo.Pose pose = REST.lerp(SNIPE_KNEEL,
                (float) ChampionArtTimeline.easeOut((age - art.stanceAt) / 6.0));
        if (!Double.isNaN(art.aimAt)) {
            // The draw lasts draw - 4 ticks, with a floor of 1: a draw of 20 pulls over 16 ticks,
            // and a draw of 3 pulls over a single tick.
            float drawn = (float) ChampionArtTimeline.smooth((age - art.aimAt) / Math.max(1.0, art.draw - 4.0));
            pose = pose.lerp(SNIPE_DRAWN, drawn);
        } else if (!Double.isNaN(art.looseAt) && age - art.looseAt < 6.0) {
            // string hand recoils after the shot, then returns
            float kick = 1.0f - (float) ChampionArtTimeline.smooth((age - art.looseAt) / 6.0);
            // The left-hand offsets scale with kick, so lz falls by up to 2.0, lx by up to 1.5 and
            // ly rises by up to 0.5, fading out over the 6 ticks after looseAt.
            pose = pose.left(pose.lx() - 1.5f * kick, pose.ly() + 0.5f * kick, pose.lz() - 2.0f * kick);
        }
        return pose;
    }

    private static final KingChoreo.Pose TRIUMPH_POSE = KingChoreo.p(4f, 14f, 2f, 0f, 85f, 0f)
            .left(-8f, 4f, 2f).body(0f, -10f).legs(10f, 14f).nod(-20f);

    /**
     * Raise over ticks 0..6 (the argument reaches 1 at 5). The pose then sways the grip's y by
     * ±0.4 until tick 20, from the absolute age. The return to REST has weight 0 at tick 20 and
     * argument 1 at 26; there is no null return.
     */
    private static KingChoreo.Pose triumph(LegionArts.Triumph art, double age) {
        double age2 = age - art.start;
        if (age2 < 6.0) {
            return REST.lerp(TRIUMPH_POSE, (float) ChampionArtTimeline.easeOut(age2 / 5.0));
        }
        if (age2 < 20.0) {
            float sway = (float) Math.sin(age * 0.8) * 0.4f;
            return TRIUMPH_POSE.grip(TRIUMPH_POSE.x(), TRIUMPH_POSE.y() + sway, TRIUMPH_POSE.z());
        }
        return TRIUMPH_POSE.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - 26.0 + 6.0) / 6.0));
    }

    /**
     * Relaxed idle poses, indexed by the slot that base and dying derive from the legion kind: 0
     * JINJUN, 1 YUESHEN, 2 HUGUAN. dying also falls back to these. The array length and order must
     * match those switches.
     */
    private static final KingChoreo.Pose[] EASE = {
            KingChoreo.p(7f, -7f, 3f, 0f, 88f, 0f).left(-6.5f, -11f, 2f).legs(8f, 9f),
            KingChoreo.p(6f, -9f, 3f, 165f, -35f, 0f).left(-6.5f, -11f, 2f).legs(8f, 9f),
            KingChoreo.p(6f, -8f, 2f, 10f, 82f, 0f).left(-6.5f, -11f, 2f).legs(8f, 9f)
    };
    /**
     * Engaged counterparts of EASE, in the same slot order; base blends EASE[slot] toward
     * SET[slot] by the engagement level.
     */
    private static final KingChoreo.Pose[] SET = {
            KingChoreo.p(5f, -3f, 7f, 15f, 25f, 0f).left(-5f, -7f, 5f).body(-14f, 8f).legs(16f, 14f).nod(4f),
            KingChoreo.p(5f, -5f, 8f, 5f, -12f, 55f).left(-5f, -8f, 4f).body(-16f, 8f).legs(16f, 12f).nod(4f),
            KingChoreo.p(3f, -1f, 10f, 0f, 78f, 0f).left(2f, 0f, 6f).body(-12f, 4f).legs(14f, 12f).nod(2f)
    };
    /**
     * Per-entity state for base: index 0 holds the engagement level from 0 to 1, and index 1 holds
     * the clock time it was last updated. Keys are held weakly, so an entry can go once nothing
     * else references the entity.
     */
    private static final Map<LivingEntity, double[]> ENGAGED = new WeakHashMap<>();
    /**
     * Ticks for engagement to climb from 0 to 1 while legion.m_5912_() is true; DISENGAGE is the
     * number of ticks for it to fall back from 1 to 0.
     */
    private static final double ENGAGE = 6.0;
    private static final double DISENGAGE = 14.0;

    /**
     * Idle champion stance: eases between the relaxed and the engaged pose as aggression
     * comes and goes, with walk bob and idle breathing on top.
     */
    static KingChoreo.Pose base(OldKingdomLegionEntity legion, float partial) {
        // Kinds other than these three get -1, and base then returns null for them.
        int slot = switch (legion.getLegionKind()) {
            case JINJUN -> 0;
            case YUESHEN -> 1;
            case HUGUAN -> 2;
            default -> -1;
        };
        // No idle pose is given when the kind has no slot, the legion is not a champion,
        // m_20159_() is true, dissolve progress is above zero, or CourtPoses is active for it.
        if (slot < 0 || !legion.isChampion() || legion.m_20159_()
                || legion.getDissolveProgress(partial) > 0.0F || CourtPoses.active(legion)) {
            return null;
        }
        double now = LegionArts.now(partial);
        // On first sight the level is seeded at 1 or 0 to match m_5912_(), so a champion first
        // seen engaged starts fully set instead of easing in.
        double[] state = ENGAGED.computeIfAbsent(legion, ignored -> new double[]{legion.m_5912_() ? 1.0 : 0.0, now});
        // Clamping the elapsed time to 0..5 bounds each jump. A 40-tick gap counts as 5, which
        // moves the level by at most 5/6 ≈ 0.83 toward SET or 5/14 ≈ 0.36 toward EASE. A repeat
        // call in the same frame, or a clock that went backwards, counts as 0.
        double dt = Math.max(0.0, Math.min(5.0, now - state[1]));
        state[1] = now;
        // Example: at one tick per call, an engaged champion rises from 0 to 1 in 6 ticks, and a
        // disengaged one falls from 1 to 0 in 14 ticks.
        state[0] = legion.m_5912_()
                ? Math.min(1.0, state[0] + dt / ENGAGE)
                : Math.max(0.0, state[0] - dt / DISENGAGE);
        KingChoreo.Pose pose = EASE[slot].lerp(SET[slot], (float) ChampionArtTimeline.smooth(state[0]));
        // walkAmount is the entity's own walk amount scaled by 1.4 and capped at 1: 0.5 gives 0.7,
        // and 0.8 or more gives 1.
        float walk = legion.f_267362_.m_267590_(partial) * 0.6662F;
        float walkAmount = Math.min(1.0F, legion.f_267362_.m_267711_(partial) * 1.4F);
        float sally = LegionEntrance.progress(legion, partial);
        // A non-negative entrance progress means the entrance is playing. Its limb phase and
        // amount then replace the entity's own walk values, so the bob follows the entrance rather
        // than the entity's own walk.
        if (sally >= 0.0F) {
            walk = LegionEntrance.limb(legion, sally) * 0.6662F;
            walkAmount = Math.min(1.0F, LegionEntrance.amount(legion, sally) * 1.4F);
        }
        // bob is never positive, and its size grows with walkAmount up to 0.8.
        float bob = -Math.abs(Mth.m_14089_(walk)) * 0.8F * walkAmount;
        // The breathing term fades out as walking takes over: at walkAmount 1 it is 0, and at rest
        // it has a peak of 0.35.
        float idle = Mth.m_14031_((float) now * 0.09F) * 0.35F * (1.0F - walkAmount);
        // Rebuilds the pose with the full constructor. y gets bob + idle, ly gets 70% of bob +
        // idle, twist gets a walk term of up to 7 × walkAmount, lean gets +6 and nod gets -2 at
        // full walk; every other value passes through unchanged.
        return new KingChoreo.Pose(
                pose.x(), pose.y() + bob + idle, pose.z(),
                pose.yaw(), pose.pitch(), pose.roll(),
                pose.slide(), pose.off(),
                pose.lx(), pose.ly() + bob * 0.7F + idle, pose.lz(),
                pose.twist() + Mth.m_14031_(walk) * 7.0F * walkAmount,
                pose.lean() + 6.0F * walkAmount, pose.stride(), pose.spread(), pose.nod() - 2.0F * walkAmount);
    }

    /**
     * Kneel targets per slot. Witnesses kneel through KingChoreo.kneeling of these, and dying
     * champions fall toward them.
     */
    private static final KingChoreo.Pose[] PLANTED = {
            // jinjun
            KingChoreo.p(7f, -6f, 4f, 0f, 88f, 0f).left(-2f, -9f, 6f),
            // yueshen
            KingChoreo.p(3f, -7f, 7f, 0f, -84f, 0f).left(-4f, -9f, 5f),
            // huguan
            KingChoreo.p(7f, -9f, 4f, 20f, 70f, 0f).left(-5f, -9f, 6f)
    };
    /**
     * The pose each dying champion started its fall from. It is captured on the first dying frame,
     * so later frames keep the same start even when base changes, and it is removed only on the
     * non-dying path of dying.
     */
    private static final Map<LivingEntity, KingChoreo.Pose> DYING_FROM = new WeakHashMap<>();

    /**
     * Witnesses kneel with a slow breath during the usurper sequence; otherwise a dying champion
     * falls from its last pose into the planted kneel.
     */
    static KingChoreo.Pose dying(OldKingdomLegionEntity legion, KingChoreo.Pose base, float partial) {
        // Must map kinds exactly as base does, since both index EASE and PLANTED by the slot.
        int slot = switch (legion.getLegionKind()) {
            case JINJUN -> 0;
            case YUESHEN -> 1;
            case HUGUAN -> 2;
            default -> -1;
        };
        // The witness branch is checked first, so a witness champion never reaches the dying fall
        // below.
        if (slot >= 0 && legion.isChampion() && legion.isWitness()) {
            // witness is 1 while UsurperRewind runs. During the prelude it rises from prelude age
            // 84 over 18 ticks, with the smooth argument at 0.5 at age 93, and it is 0 otherwise.
            double witness = UsurperRewind.running()
                    ? 1.0
                    : (UsurperPrelude.running()
                    ? ChampionArtTimeline.smooth((UsurperPrelude.age(partial) - 84.0) / 18.0)
                    : 0.0);
            // The per-entity int m_19879_() offsets the phase, so witnesses do not breathe in
            // step. The swing is ±0.3.
            float breath = Mth.m_14031_((float) (LegionArts.now(partial) * 0.07 + legion.m_19879_())) * 0.3F;
            KingChoreo.Pose kneeling = KingChoreo.kneeling(PLANTED[slot]);
            // At witness 0 the kneel is bowed, with lean 28 and nod 32; at witness 1 it is raised,
            // with lean 12 and nod -12.
            KingChoreo.Pose sworn = kneeling.body(0f, 28f).nod(32f)
                    .lerp(kneeling.body(0f, 12f).nod(-12f), (float) witness);
            // breath is added to both y values and twice over to lean; the rest of the sworn pose
            // passes through.
            return new KingChoreo.Pose(sworn.x(), sworn.y() + breath, sworn.z(),
                    sworn.yaw(), sworn.pitch(), sworn.roll(), sworn.slide(), sworn.off(),
                    sworn.lx(), sworn.ly() + breath, sworn.lz(), sworn.twist(),
                    sworn.lean() + breath * 2.0F, sworn.stride(), sworn.spread(), sworn.nod());
        }
        // Clearing the entry here means the next death captures a fresh starting pose.
        if (slot < 0 || !legion.isChampion() || legion.f_20919_ <= 0) {
            DYING_FROM.remove(legion);
            return null;
        }
        // The start pose is the base handed in on the first dying frame, or EASE[slot] if that
        // base was null. The fall time is f_20919_ plus the partial tick.
        return KingChoreo.dying(
                DYING_FROM.computeIfAbsent(legion, ignored -> base != null ? base : EASE[slot]),
                PLANTED[slot], legion.f_20919_ + partial);
    }

    /**
     * Looks up the current performance, returns null if there is none, and otherwise samples it at
     * the shared clock time, with the entity's m_19879_() as the actor for Rescue.
     */
    static KingChoreo.Pose sample(LivingEntity legion, float partial) {
        Object performance = LegionArts.performing(legion);
        if (performance == null) return null;
        return sampleAt(performance, legion.m_19879_(), LegionArts.now(partial));
    }

    /** Copies the performance's timing so the sampled motion no longer follows the live art. */
    static KingTrailSampling.Motion<KingChoreo.Pose> snapshot(Object performance, int actor) {
        // Each branch copies into a new object only the fields its sampler reads, and the lambda
        // captures that copy. A field newly read by a sampler must also be copied here, or the
        // snapshot samples whatever the fresh object holds. The live performance is passed as the
        // first Motion argument.
        if (performance instanceof LegionArts.Basic source) {
            LegionArts.Basic art = new LegionArts.Basic();
            art.start = source.start;
            art.wind = source.wind;
            art.variant = source.variant;
            art.bow = source.bow;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Moon source) {
            LegionArts.Moon art = new LegionArts.Moon();
            art.start = source.start;
            art.fallAt = source.fallAt;
            art.shatterAt = source.shatterAt;
            art.impactAt = source.impactAt;
            art.endAt = source.endAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Veil source) {
            LegionArts.Veil art = new LegionArts.Veil();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Curse source) {
            LegionArts.Curse art = new LegionArts.Curse();
            art.start = source.start;
            art.landAt = source.landAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Guard source) {
            LegionArts.Guard art = new LegionArts.Guard();
            art.start = source.start;
            art.counterAt = source.counterAt;
            art.parryAt = source.parryAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Shadow source) {
            LegionArts.Shadow art = new LegionArts.Shadow();
            art.start = source.start;
            art.dashAt = source.dashAt;
            art.lockedAt = source.lockedAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Barrage source) {
            LegionArts.Barrage art = new LegionArts.Barrage();
            art.start = source.start;
            art.endAt = source.endAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Rescue source) {
            LegionArts.Rescue art = new LegionArts.Rescue();
            art.start = source.start;
            art.channel = source.channel;
            art.cutAt = source.cutAt;
            art.target = source.target;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Step source) {
            LegionArts.Step art = new LegionArts.Step();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Mirror source) {
            LegionArts.Mirror art = new LegionArts.Mirror();
            art.start = source.start;
            art.endAt = source.endAt;
            art.turnedAt = source.turnedAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Brace source) {
            LegionArts.Brace art = new LegionArts.Brace();
            art.start = source.start;
            art.bashAt = source.bashAt;
            art.blockAt = source.blockAt;
            art.cover = source.cover;
            art.coverAt = source.coverAt;
            art.endAt = source.endAt;
            art.set = source.set;
            // A covering brace is drawn from coverAt, while running to cover, before its start.
            // The motion therefore begins at the earlier of coverAt and start.
            return new KingTrailSampling.Motion<>(performance, art.cover ? Math.min(art.coverAt, art.start) : art.start,
                    at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Charge source) {
            LegionArts.Charge art = new LegionArts.Charge();
            art.start = source.start;
            art.runAt = source.runAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Break source) {
            LegionArts.Break art = new LegionArts.Break();
            art.start = source.start;
            art.endAt = source.endAt;
            art.ticks = source.ticks;
            // reel looks up art.actor in the client level and reads art.dir, so both travel with
            // the copy. art.actor is separate from the actor parameter captured by the lambda.
            art.actor = source.actor;
            art.dir = source.dir;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Vault source) {
            LegionArts.Vault art = new LegionArts.Vault();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Heave source) {
            LegionArts.Heave art = new LegionArts.Heave();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Wheel source) {
            LegionArts.Wheel art = new LegionArts.Wheel();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Swap source) {
            LegionArts.Swap art = new LegionArts.Swap();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Sweep source) {
            LegionArts.Sweep art = new LegionArts.Sweep();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Hook source) {
            LegionArts.Hook art = new LegionArts.Hook();
            art.start = source.start;
            art.result = source.result;
            art.resultAt = source.resultAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Zig source) {
            LegionArts.Zig art = new LegionArts.Zig();
            art.start = source.start;
            art.hopAt = source.hopAt;
            art.endAt = source.endAt;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Triumph source) {
            LegionArts.Triumph art = new LegionArts.Triumph();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Intercept source) {
            LegionArts.Intercept art = new LegionArts.Intercept();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Taunt source) {
            LegionArts.Taunt art = new LegionArts.Taunt();
            art.start = source.start;
            return new KingTrailSampling.Motion<>(performance, art.start, at -> sampleAt(art, actor, at));
        }
        if (performance instanceof LegionArts.Snipe source) {
            LegionArts.Snipe art = new LegionArts.Snipe();
            art.stanceAt = source.stanceAt;
            art.aimAt = source.aimAt;
            art.draw = source.draw;
            art.endAt = source.endAt;
            art.looseAt = source.looseAt;
            // Snipe has no start field in use, so stanceAt serves as the motion's start.
            return new KingTrailSampling.Motion<>(performance, art.stanceAt, at -> sampleAt(art, actor, at));
        }
        // Any performance type not listed above gets no snapshot.
        return null;
    }

    /**
     * Until runAt is set, the pose sets into CHARGE_SET over 5 ticks from art.start. The run then
     * lasts 7 ticks from runAt, with the first legs value at 30 ± 26. The slam runs from 7 to 10
     * and the return to GUARD_REST takes the following 8 ticks.
     */
    private static KingChoreo.Pose charge(LegionArts.Charge art, double age) {
        double age2 = age - art.start;
        if (Double.isNaN(art.runAt)) {
            return GUARD_REST.lerp(CHARGE_SET, (float) ChampionArtTimeline.easeOut(age2 / 5.0));
        }
        double t = age - art.runAt;
        if (t < 7.0) {
            float wind = (float) Math.sin(t * 1.9) * 26f;
            return CHARGE_SET.legs(30f + wind, 18f);
        }
        double slam = t - 7.0;
        if (slam < 3.0) return CHARGE_SET.lerp(CHARGE_SLAM, (float) ChampionArtTimeline.easeOut(slam / 2.0));
        return CHARGE_SLAM.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((slam - 3.0) / 8.0));
    }

    private static final KingChoreo.Pose REEL_FORWARD = KingChoreo.p(9f, -6f, 8f, 20f, -30f, 0f)
            .left(-8f, -6f, 8f).body(0f, 28f).legs(34f, 18f).nod(18f);
    private static final KingChoreo.Pose REEL_LEFT = KingChoreo.p(11f, -3f, 1f, 140f, -50f, 0f)
            .left(-11f, -1f, 0f).body(34f, -10f).legs(18f, 30f).nod(-10f);
    private static final KingChoreo.Pose REEL_RIGHT = KingChoreo.p(11f, -3f, 1f, 140f, -50f, 0f)
            .left(-11f, -1f, 0f).body(-34f, -10f).legs(18f, 30f).nod(-10f);

    /**
     * Stagger along the knockback direction, taken relative to the body's facing: forward and
     * sideways shares blend the reel poses, then the body sways while it recovers.
     */
    private static KingChoreo.Pose reel(LegionArts.Break art, double age) {
        // tau counts from art.start and only scales the build-up. The sway terms below use the
        // absolute age.
        double tau = age - art.start;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // mark is null when there is no client instance or level, or when art.actor is not a
        // LivingEntity; the pose then stays the plain REEL shape.
        LivingEntity mark = (mc == null || mc.f_91073_ == null) ? null
                : (mc.f_91073_.m_6815_(art.actor) instanceof LivingEntity m ? m : null);
        KingChoreo.Pose shape = REEL;
        // A null dir, or one whose m_165925_() is at most 1e-6, skips the directional blend.
        if (mark != null && art.dir != null && art.dir.m_165925_() > 1.0e-6) {
            double bodyYaw = java.lang.Math.toRadians(mark.f_20883_);
            net.minecraft.world.phys.Vec3 flat = art.dir.m_82542_(1.0, 0.0, 1.0).m_82541_();
            // local basis: forward = (-sin yaw, cos yaw), right = (-cos yaw, -sin yaw)
            double fwd = -flat.f_82479_ * java.lang.Math.sin(bodyYaw)
                    + flat.f_82481_ * java.lang.Math.cos(bodyYaw);
            // Example: at body yaw 0, with f_82479_ 1 and f_82481_ 0, fwd is 0 and right is -1, so
            // REEL_LEFT is used at full weight, since 1 × 1.2 is capped to 1.
            double right = -flat.f_82479_ * java.lang.Math.cos(bodyYaw)
                    - flat.f_82481_ * java.lang.Math.sin(bodyYaw);
            // Only a forward share blends toward REEL_FORWARD, weighted by fwd; a backward push
            // keeps REEL. The sideways blend is applied on top with weight |right| × 1.2 capped at
            // 1, so a right share of 0.5 gives 0.6.
            if (fwd > 0.0) shape = shape.lerp(REEL_FORWARD, (float) fwd);
            shape = shape.lerp(right > 0.0 ? REEL_RIGHT : REEL_LEFT,
                    (float) java.lang.Math.min(1.0, java.lang.Math.abs(right) * 1.2));
        }
        // Applied after the directional blend, so a halberd or bow grip replaces the grip values
        // that blend produced while keeping its body values.
        shape = flung(shape, mark);
        // risen ramps the reel's twist and lean in over the first 3 ticks, so the stagger builds
        // instead of snapping.
        float risen = (float) ChampionArtTimeline.easeOut(java.lang.Math.min(1.0, tau / 3.0));
        // The twist quake of ±7 fades in over 4 ticks. The extra lean sway of ±3 is added unscaled
        // from the first tick.
        float quake = (float) java.lang.Math.sin(age * 0.35) * 7.0f
                * (float) ChampionArtTimeline.smooth(tau / 4.0);
        return shape.body(shape.twist() * risen + quake,
                shape.lean() * risen + (float) java.lang.Math.sin(age * 0.5 + 1.0) * 3.0f);
    }

    /** Halberds and bows take their own grip while staggered; other weapons keep the pose. */
    private static KingChoreo.Pose flung(KingChoreo.Pose shape, LivingEntity mark) {
        // The boss's weapon comes from KingChoreo.weapon and any other entity's from
        // CavalryRiders.held. A null mark leaves the shape unchanged.
        KingChoreo.Weapon dressing = mark == null ? null
                : (mark instanceof NewKingBossEntity boss ? KingChoreo.weapon(boss) : CavalryRiders.held(mark));
        if (dressing == KingChoreo.Weapon.HALBERD || dressing == KingChoreo.Weapon.RIDER_HALBERD) {
            // The first six values are replaced with a fixed halberd grip, and the remaining ten
            // are copied from shape.
            return new KingChoreo.Pose(9f, -7f, 5f, 30f, -28f, 0f, shape.slide(), shape.off(),
                    shape.lx(), shape.ly(), shape.lz(), shape.twist(), shape.lean(),
                    shape.stride(), shape.spread(), shape.nod());
        }
        if (dressing == KingChoreo.Weapon.BOW) {
            return new KingChoreo.Pose(10f, -2f, 2f, 40f, 72f, 0f, shape.slide(), shape.off(),
                    shape.lx(), shape.ly(), shape.lz(), shape.twist(), shape.lean(),
                    shape.stride(), shape.spread(), shape.nod());
        }
        return shape;
    }

    /**
     * Timeline in ticks from art.start: run 0..8 with the first legs value at 30 ± 30; spring
     * 8..12, whose weight is 0 at tick 8 because -10 + 2 = -8; air 12..17; draw 17..22; loose
     * 22..25; back to air 25..32; land 32..38; then REST over 38..44. Each phase's offset
     * arithmetic sums to the tick where that phase begins. There is no null return.
     */
    private static KingChoreo.Pose vault(LegionArts.Vault art, double age) {
        double age2 = age - art.start;
        if (age2 < 8.0) {
            float run = (float) Math.sin(age2 * 1.7) * 30f;
            return REST.lerp(VAULT_RUN_POSE, (float) ChampionArtTimeline.easeOut(age2 / 3.0)).legs(30f + run, 14f);
        }
        if (age2 < 12.0) return VAULT_RUN_POSE.lerp(VAULT_SPRING, (float) ChampionArtTimeline.easeOut((age2 - 10.0 + 2.0) / 3.0));
        if (age2 < 17.0) return VAULT_SPRING.lerp(VAULT_AIR, (float) ChampionArtTimeline.smooth((age2 - 10.0 - 2.0) / 5.0));
        if (age2 < 22.0) return VAULT_AIR.lerp(VAULT_DRAW, (float) ChampionArtTimeline.easeOut((age2 - 22.0 + 5.0) / 4.0));
        if (age2 < 25.0) return VAULT_DRAW.lerp(VAULT_LOOSED, (float) ChampionArtTimeline.easeOut((age2 - 22.0) / 1.5));
        if (age2 < 32.0) return VAULT_LOOSED.lerp(VAULT_AIR, (float) ChampionArtTimeline.smooth((age2 - 22.0 - 3.0) / 4.0));
        // landing
        if (age2 < 38.0) return VAULT_AIR.lerp(VAULT_DOWN, (float) ChampionArtTimeline.easeOut((age2 - 34.0 + 2.0) / 3.0));
        return VAULT_DOWN.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - 34.0 - 4.0) / 6.0));
    }

    /**
     * Over the first 10 ticks the pose steps into KNEEL_STEP over 3 ticks, while rise adds up to 6
     * lean. rise's argument is 0 at tick 7 and 1 at tick 10, so at 8.5 it is 0.5. After tick 10,
     * torque counts the heave: 4 ticks to HEAVE, held until torque 8, then a return to GUARD_REST
     * over 8 ticks.
     */
    private static KingChoreo.Pose heave(LegionArts.Heave art, double age) {
        double heave = age - art.start;
        if (heave < 10.0) {
            KingChoreo.Pose pose = GUARD_REST.lerp(KNEEL_STEP, (float) ChampionArtTimeline.easeOut(heave / 3.0));
            float rise = (float) ChampionArtTimeline.smooth((heave - 10.0 + 3.0) / 3.0);
            return pose.body(pose.twist(), pose.lean() + 6f * rise);
        }
        double torque = heave - 10.0;
        if (torque < 5.0) return KNEEL_STEP.lerp(HEAVE, (float) ChampionArtTimeline.easeOut(torque / 4.0));
        if (torque < 8.0) return HEAVE;
        return HEAVE.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((torque - 5.0 - 3.0) / 8.0));
    }

    /**
     * Gathers over 8 ticks (the argument reaches 1 at 3), holds STEP_LAND for 4 ticks, then
     * returns to REST over 8 ticks. There is no null return.
     */
    private static KingChoreo.Pose step(LegionArts.Step art, double age) {
        double age2 = age - art.start;
        if (age2 < 8.0) {
            return REST.lerp(STEP_GATHER, (float) ChampionArtTimeline.easeOut(age2 / 3.0));
        }
        double landed = age2 - 8.0;
        if (landed < 4.0) {
            return STEP_LAND;
        }
        return STEP_LAND.lerp(REST, (float) ChampionArtTimeline.smooth((landed - 4.0) / 8.0));
    }

    /**
     * turnedAt takes precedence: the turn takes 3 ticks from turnedAt, then the pose returns to
     * REST over 12. Without a turn, the raised pose holds until endAt is set or 24 ticks have
     * passed, with the left hand's y swaying by ±0.5. It then returns over 6 ticks from endAt, or
     * from start + 24 if endAt is NaN; for example at age2 30 without endAt the argument is 1.
     */
    private static KingChoreo.Pose mirror(LegionArts.Mirror art, double age) {
        double age2 = age - art.start;
        if (!Double.isNaN(art.turnedAt)) {
            double since = age - art.turnedAt;
            if (since < 3.0) {
                return MIRROR_RAISED.lerp(MIRROR_TURN, (float) ChampionArtTimeline.easeOut(since / 2.0));
            }
            return MIRROR_TURN.lerp(REST, (float) ChampionArtTimeline.smooth((since - 3.0) / 12.0));
        }
        if (Double.isNaN(art.endAt) && !(age2 > 24.0)) {
            KingChoreo.Pose pose = REST.lerp(MIRROR_RAISED, (float) ChampionArtTimeline.easeOut(age2 / 4.0));
            float sway = (float) Math.sin(age * 0.4) * 0.5f;
            return pose.left(pose.lx(), pose.ly() + sway, pose.lz());
        }
        double endedAt = Double.isNaN(art.endAt) ? art.start + 24.0 : art.endAt;
        return MIRROR_RAISED.lerp(REST, (float) ChampionArtTimeline.smooth((age - endedAt) / 6.0));
    }

    /**
     * Priority: the run to cover, then the bash, then the held brace, then the return. While cover
     * is true and the brace is not set, or age is still before start, the legs cycle as in charge,
     * with the phase timed from coverAt.
     */
    private static KingChoreo.Pose brace(LegionArts.Brace art, double age) {
        // running to cover before the brace is set
        if (art.cover && (!art.set || age < art.start)) {
            float run = (float) Math.sin((age - art.coverAt) * 1.9) * 26f;
            return CHARGE_SET.legs(30f + run, 18f);
        }
        double age2 = age - art.start;
        if (!Double.isNaN(art.bashAt)) {
            double since = age - art.bashAt;
            // BRACE_SET moves to BASH over 3.6 ticks, BASH holds until 7.6, and the return to
            // GUARD_REST takes 8 ticks from 7.6.
            if (since < BRACE_DRIVE) {
                return BRACE_SET.lerp(BASH, (float) ChampionArtTimeline.smooth(since / BRACE_DRIVE));
            }
            if (since < 7.6) {
                return BASH;
            }
            return BASH.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((since - BRACE_DRIVE - 4.0) / 8.0));
        }
        // The held brace lasts until endAt is set or 30 ticks have passed. A block within the last
        // 4 ticks pulls toward BRACE_JOLT with weight 1 - smooth((age - blockAt) / 4), fading out
        // over those ticks.
        if (Double.isNaN(art.endAt) && !(age2 > 30.0)) {
            KingChoreo.Pose pose = GUARD_REST.lerp(BRACE_SET, (float) ChampionArtTimeline.easeOut(age2 / 4.0));
            if (!Double.isNaN(art.blockAt) && age - art.blockAt < 4.0) {
                pose = pose.lerp(BRACE_JOLT, 1.0f - (float) ChampionArtTimeline.smooth((age - art.blockAt) / 4.0));
            }
            return pose;
        }
        // Without endAt, the return to GUARD_REST is timed from start + 30; it lasts 6 ticks.
        double endedAt = Double.isNaN(art.endAt) ? art.start + 30.0 : art.endAt;
        return BRACE_SET.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((age - endedAt) / 6.0));
    }

    private static final KingChoreo.Pose RESCUE_REACH = KingChoreo.p(7f, -10f, 2f, 170f, -40f, 0f)
            .left(-3f, 4f, 11f).body(10f, 2f).legs(12f, 12f).nod(-6f);

    /**
     * actor is the entity being posed: if it is the rescue's target it raises VEIL_RAISE, and
     * otherwise it reaches with RESCUE_REACH. After cutAt it returns to REST over 6 ticks and
     * never yields null. Otherwise the reach builds over 8 ticks, holds until channel, returns
     * over 12, and then gives null; with channel 40, null comes at age2 52.
     */
    private static KingChoreo.Pose rescue(LegionArts.Rescue art, int actor, double age) {
        double age2 = age - art.start;
        KingChoreo.Pose reach = art.target == actor ? VEIL_RAISE : RESCUE_REACH;
        if (!Double.isNaN(art.cutAt)) {
            return reach.lerp(REST, (float) ChampionArtTimeline.smooth((age - art.cutAt) / 6.0));
        }
        if (age2 < art.channel) {
            return REST.lerp(reach, (float) ChampionArtTimeline.smooth(age2 / 8.0));
        }
        if (age2 < art.channel + 12.0) {
            return reach.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - art.channel) / 12.0));
        }
        return null;
    }

    /**
     * Once endAt is set, the pose returns from COMMAND to GUARD_REST over 10 ticks, whichever
     * phase it was in. Otherwise: lift over 0..14, a quadratic drive over 14..20 (t² is 0.25 at
     * tick 17), then to COMMAND with weight 0 until tick 22 and argument 1 at tick 30.
     */
    private static KingChoreo.Pose barrage(LegionArts.Barrage art, double age) {
        double age2 = age - art.start;
        if (!Double.isNaN(art.endAt)) {
            return COMMAND.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((age - art.endAt) / 10.0));
        }
        if (age2 < 14.0) {
            return GUARD_REST.lerp(BANNER_LIFT, (float) ChampionArtTimeline.smooth(age2 / 14.0));
        }
        if (age2 < 20.0) {
            double t = (age2 - 14.0) / 6.0;
            return BANNER_LIFT.lerp(BANNER_DRIVE, (float) (t * t));
        }
        if (age2 < 30.0) {
            return BANNER_DRIVE.lerp(COMMAND, (float) ChampionArtTimeline.smooth((age2 - 20.0 - 2.0) / 8.0));
        }
        KingChoreo.Pose pose = COMMAND;
        // ticks at which the commander points out the next volley
        double[] points = {32.0, 50.0, 84.0, 96.0, 118.0, 130.0};
        // Each point's window is since -1 to 14: a 3-tick easeOut rise, then a 12-tick smooth
        // fall. Windows overlap, and a later entry overwrites an earlier one: at age2 96 both 84
        // and 96 are active, and 96 wins with since 0, weight easeOut(1/3). Outside every window
        // the pose is plain COMMAND.
        for (double pointAt : points) {
            double since = age2 - pointAt;
            if (since >= -1.0 && since < 14.0) {
                float amount = since < 2.0 ? (float) ChampionArtTimeline.easeOut((since + 1.0) / 3.0)
                        : 1.0f - (float) ChampionArtTimeline.smooth((since - 2.0) / 12.0);
                pose = COMMAND.lerp(POINT, amount);
            }
        }
        return pose;
    }

    /**
     * Ram, Rain and Waning convert the clock through art.age and hand plain numbers to the
     * package-visible samplers. Basic picks draw when bow is set, and only Rescue uses actor. An
     * unknown performance type gives null.
     */
    static KingChoreo.Pose sampleAt(Object performance, int actor, double age) {
        if (performance instanceof LegionArts.Ram art) {
            return ram(art.age(age), art.stopAge);
        }
        if (performance instanceof LegionArts.Rain art) {
            return rain(art.age(age));
        }
        if (performance instanceof LegionArts.Waning art) {
            return waning(art.age(age), art.result);
        }
        if (performance instanceof LegionArts.Basic art) {
            return art.bow ? draw(art, age) : strike(art, age);
        }
        if (performance instanceof LegionArts.Moon art) {
            return moon(art, age);
        }
        if (performance instanceof LegionArts.Veil art) {
            return veil(art, age);
        }
        if (performance instanceof LegionArts.Curse art) {
            return curse(art, age);
        }
        if (performance instanceof LegionArts.Guard art) {
            return guard(art, age);
        }
        if (performance instanceof LegionArts.Shadow art) {
            return shadow(art, age);
        }
        if (performance instanceof LegionArts.Barrage art) {
            return barrage(art, age);
        }
        if (performance instanceof LegionArts.Rescue art) {
            return rescue(art, actor, age);
        }
        if (performance instanceof LegionArts.Step art) {
            return step(art, age);
        }
        if (performance instanceof LegionArts.Mirror art) {
            return mirror(art, age);
        }
        if (performance instanceof LegionArts.Brace art) {
            return brace(art, age);
        }
        if (performance instanceof LegionArts.Charge art) {
            return charge(art, age);
        }
        if (performance instanceof LegionArts.Break art) {
            return reel(art, age);
        }
        if (performance instanceof LegionArts.Vault art) {
            return vault(art, age);
        }
        if (performance instanceof LegionArts.Heave art) {
            return heave(art, age);
        }
        if (performance instanceof LegionArts.Wheel art) {
            return wheel(art, age);
        }
        if (performance instanceof LegionArts.Swap art) {
            return swap(art, age);
        }
        if (performance instanceof LegionArts.Sweep art) {
            return sweep(art, age);
        }
        if (performance instanceof LegionArts.Hook art) {
            return hook(art, age);
        }
        if (performance instanceof LegionArts.Zig art) {
            return zig(art, age);
        }
        if (performance instanceof LegionArts.Triumph art) {
            return triumph(art, age);
        }
        if (performance instanceof LegionArts.Intercept art) {
            return intercept(art, age);
        }
        if (performance instanceof LegionArts.Taunt art) {
            return taunt(art, age);
        }
        if (performance instanceof LegionArts.Snipe art) {
            return snipe(art, age);
        }
        return null;
    }

    static final KingChoreo.Pose RAM_RISE = KingChoreo.p(7f, 2f, -8f, 170f, 30f, 0f)
            .left(0f, 4f, 10f).body(-6f, -6f).legs(10f, 10f).nod(-6f);
    static final KingChoreo.Pose RAM_STAMP = KingChoreo.p(7f, -6f, -7f, 170f, 22f, 0f)
            .left(-1f, 0f, 10f).body(-8f, 16f).legs(30f, 26f).nod(8f);
    static final KingChoreo.Pose RAM_SET = KingChoreo.p(7f, -5f, -7f, 170f, 20f, 0f)
            .left(-2f, 1f, 11f).body(-10f, 26f).legs(32f, 16f).nod(14f);
    /**
     * RAM_DRIVE builds on RAM_SET and RAM_JOLT on RAM_DRIVE, so edits to RAM_SET carry through to
     * both.
     */
    static final KingChoreo.Pose RAM_DRIVE = RAM_SET.left(-1f, 1f, 13f).body(-8f, 36f)
            .legs(44f, 10f).nod(18f);
    static final KingChoreo.Pose RAM_JOLT = RAM_DRIVE.left(-1f, 3f, 9f).body(-12f, 8f)
            .legs(30f, 20f).nod(-8f);
    static final KingChoreo.Pose RAM_SPENT = KingChoreo.p(7f, -13f, 5f, 15f, -35f, 0f)
            .left(-6f, -13f, 5f).body(-4f, 24f).legs(24f, 20f).nod(12f);
    static final KingChoreo.Pose RAIN_CROUCH = KingChoreo.p(7f, -9f, 4f, 170f, -40f, 0f)
            .left(-6f, -9f, 1f).body(0f, 30f).legs(40f, 10f).nod(12f);
    static final KingChoreo.Pose RAIN_TUCK = KingChoreo.p(5f, -2f, 8f, 10f, -20f, 0f)
            .left(-6f, 0f, 7f).body(-10f, -6f).legs(56f, 30f).nod(-14f);
    static final KingChoreo.Pose RAIN_AIR = KingChoreo.p(3f, 0f, 12f, 0f, 38f, 0f).left(3f, 2f, 4f)
            .body(-24f, 24f).legs(42f, 30f).nod(22f);
    static final KingChoreo.Pose RAIN_LOOSE_POSE = RAIN_AIR.left(-3f, 2f, 7f);
    static final KingChoreo.Pose RAIN_DOWN = KingChoreo.p(9f, -10f, 4f, 150f, -40f, 0f)
            .left(-8f, -16f, 6f).body(0f, 30f).legs(40f, 46f).nod(-8f);

    /**
     * A NaN stopAge means the drive runs until 34. Phases: rise 0..6, stamp 6..9 with accelerating
     * easeIn, set 9..14, drive 14..stop, jolt over 3 ticks, sag to RAM_SPENT over 5 ticks, a nod
     * bob until recoverAt, then the return to GUARD_REST.
     */
    static KingChoreo.Pose ram(double age, double stopAge) {
        double stop = Double.isNaN(stopAge) ? 34.0 : stopAge;
        if (age < 6.0) {
            return GUARD_REST.lerp(RAM_RISE, (float) ChampionArtTimeline.smooth(age / 6.0));
        }
        if (age < 9.0) {
            return RAM_RISE.lerp(RAM_STAMP, (float) easeIn((age - 6.0) / 3.0));
        }
        if (age < 14.0) {
            return RAM_STAMP.lerp(RAM_SET, (float) ChampionArtTimeline.smooth((age - 9.0) / 5.0));
        }
        if (age < stop) {
            // driving run: the lean pulses with each stride
            double pulse = Math.sin((age - 14.0) * Math.PI / 3.0);
            KingChoreo.Pose pose = RAM_SET.lerp(RAM_DRIVE, (float) ChampionArtTimeline.smooth((age - 14.0) / 3.0));
            return pose.lerp(pose.body(-8f, 30f).nod(14f), (float) (0.5 + 0.5 * pulse) * 0.5f);
        }
        if (age < stop + 3.0) {
            return RAM_DRIVE.lerp(RAM_JOLT, (float) ChampionArtTimeline.easeOut((age - stop) / 3.0));
        }
        if (age < stop + 8.0) {
            return RAM_JOLT.lerp(RAM_SPENT, (float) ChampionArtTimeline.smooth((age - stop - 3.0) / 5.0));
        }
        // With the default stop of 34, recoverAt is 42 and the return takes 54 - 42 = 12 ticks.
        // With stop 50, recoverAt is 58 and the divisor floors at 1, so the return finishes in a
        // single tick.
        double recoverAt = Math.max(stop + 8.0, 42.0);
        if (age < recoverAt) {
            return RAM_SPENT.nod((float) (12.0 + 4.0 * Math.sin(age * 0.7)));
        }
        return RAM_SPENT.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth((age - recoverAt) / Math.max(1.0, 54.0 - recoverAt)));
    }

    /**
     * Crouch 0..3, tuck 3..7, rise into the air 7..12. Over 12..22 the twist drifts from -24 to
     * -20 at 0.4 per tick. The volley runs 22..32, the drop 32..34 with easeIn, the landed pose
     * holds 34..40, and the return to REST takes ticks 40..56. There is no null return.
     */
    static KingChoreo.Pose rain(double age) {
        if (age < 3.0) {
            return REST.lerp(RAIN_CROUCH, (float) ChampionArtTimeline.smooth(age / 3.0));
        }
        if (age < 7.0) {
            return RAIN_CROUCH.lerp(RAIN_TUCK, (float) ChampionArtTimeline.easeOut((age - 3.0) / 4.0));
        }
        if (age < 12.0) {
            return RAIN_TUCK.lerp(RAIN_AIR, (float) ChampionArtTimeline.smooth((age - 7.0) / 5.0));
        }
        if (age < 22.0) {
            return RAIN_AIR.body(-24f + (float) (age - 12.0) * 0.4f, 24f);
        }
        double volleyEnd = 32.0;
        if (age < volleyEnd) {
            // sweeping volley, one loose per tick
            double sweep = (age - 22.0) / 10.0;
            // Within each tick, the fraction of the tick drives the left hand toward the loose
            // setting over the first 0.4 and back over the remaining 0.6. At age 25.2 the weight
            // is 0.5, and the twist has swept to -30 + 40 × 0.32 = -17.2.
            double tick = age - Math.floor(age);
            KingChoreo.Pose pose = RAIN_AIR.body((float) (-30.0 + 40.0 * sweep), 24f);
            return pose.lerp(pose.left(-3f, 2f, 7f), (float) (tick < 0.4 ? tick / 0.4 : 1.0 - (tick - 0.4) / 0.6));
        }
        if (age < 34.0) {
            return RAIN_LOOSE_POSE.body(10f, 20f).lerp(RAIN_DOWN, (float) easeIn((age - volleyEnd) / (34.0 - volleyEnd)));
        }
        if (age < 40.0) {
            return RAIN_DOWN;
        }
        return RAIN_DOWN.lerp(REST, (float) ChampionArtTimeline.smooth((age - 34.0 - 6.0) / 16.0));
    }

    /**
     * The waning poses extend KingChoreo's moon poses; WANING_CONTACT sits 62% of the way from
     * WANING_TENSE to the first moon cut.
     */
    static final KingChoreo.Pose WANING_DRAW = KingChoreo.MOON_DRAW.body(-45f, 18f).legs(30f, 18f);
    static final KingChoreo.Pose WANING_TENSE = KingChoreo.MOON_TENSE.body(-52f, 22f).legs(34f, 20f);
    static final KingChoreo.Pose WANING_RUN = WANING_TENSE.body(-40f, 32f).legs(44f, 12f);
    static final KingChoreo.Pose WANING_CONTACT = WANING_TENSE.lerp(KingChoreo.MOON_CUTS[0], 0.62f);
    static final KingChoreo.Pose WANING_SHEATHE = KingChoreo.p(-5f, -9f, 5f, -80f, -12f, 65f)
            .left(-5f, -10f, 3f).body(16f, 18f).legs(22f, 18f).nod(8f);
    static final KingChoreo.Pose WANING_CLOSED = KingChoreo.p(-5f, -10f, 2f, 165f, -35f, 0f)
            .left(-5f, -10f, 2f).body(4f, 6f).legs(12f, 12f).nod(4f);

    /**
     * Null outside 0..release(outcome). Draw 0..8, tense 8..24, run 24..28 (the argument works out
     * to (age - 24) / 4), and contact 28..30. From there a staggering outcome reels and sheathes;
     * otherwise the cut plays over 30..33 and the pose sheathes and closes by release.
     */
    static KingChoreo.Pose waning(double age, MoveTimeline.Outcome outcome) {
        if (age < 0.0 || age > WaningMoonMotion.release(outcome)) {
            return null;
        }
        if (age < 8.0) {
            return REST.lerp(WANING_DRAW, (float) ChampionArtTimeline.smooth(age / 8.0));
        }
        if (age < 24.0) {
            return WANING_DRAW.lerp(WANING_TENSE, (float) ChampionArtTimeline.smooth((age - 8.0) / 16.0));
        }
        if (age < 28.0) {
            return WANING_TENSE.lerp(WANING_RUN, (float) ChampionArtTimeline.smooth((age - 25.0 + 1.0) / 4.0));
        }
        if (age < 30.0) {
            return WANING_RUN.lerp(WANING_CONTACT, (float) contactIn((age - 28.0) / 2.0));
        }
        // Checked before the plain cut, so a staggering outcome never shows the cut. The reel runs
        // from tick 31 (weight 0 there), and the sheathe runs over 34..51.
        if (WaningMoonMotion.staggering(age, outcome)) {
            if (age < 34.0) {
                return WANING_CONTACT.lerp(REEL, (float) ChampionArtTimeline.easeOut((age - 31.0) / 3.0));
            }
            return REEL.lerp(WANING_SHEATHE, (float) ChampionArtTimeline.smooth((age - 31.0 - 3.0) / 17.0));
        }
        if (age < 33.0) {
            return WANING_CONTACT.lerp(KingChoreo.MOON_CUTS[0],
                    (float) ChampionArtTimeline.easeOut((age - 30.0) / 3.0));
        }
        // An unblocked outcome sheathes over 33..40 and then closes from tick 40 until release. A
        // blocked outcome skips the sheathe step, and its close is timed from tick 51, ending at
        // release.
        double closeFrom = outcome == MoveTimeline.Outcome.BLOCKED ? 51.0 : 33.0;
        double release = WaningMoonMotion.release(outcome);
        if (outcome != MoveTimeline.Outcome.BLOCKED && age < 40.0) {
            return KingChoreo.MOON_CUTS[0]
                    .lerp(WANING_SHEATHE, (float) ChampionArtTimeline.smooth((age - 33.0) / 7.0));
        }
        return WANING_SHEATHE.lerp(WANING_CLOSED, (float) ChampionArtTimeline.smooth(
                (age - Math.max(40.0, closeFrom)) / (release - Math.max(40.0, closeFrom))));
    }

    /**
     * Three coil poses, one per cut index 0..2. WANING_ECHO_CONTACT pairs each with its MOON_CUTS
     * entry through KingChoreo.strike, so both arrays and the cuts must keep the same order.
     */
    static final KingChoreo.Pose[] WANING_ECHO_COIL = {
            WANING_TENSE,
            KingChoreo.MOON_CUTS[0].body(50f, 22f).legs(34f, 20f).nod(6f),
            KingChoreo.MOON_CUTS[1].grip(8f, -9f, 3f).body(-40f, 26f).legs(34f, 20f).nod(6f)
    };
    static final KingChoreo.Pose[] WANING_ECHO_CONTACT = {
            KingChoreo.strike(WANING_ECHO_COIL[0], KingChoreo.MOON_CUTS[0]),
            KingChoreo.strike(WANING_ECHO_COIL[1], KingChoreo.MOON_CUTS[1]),
            KingChoreo.strike(WANING_ECHO_COIL[2], KingChoreo.MOON_CUTS[2])
    };

    /**
     * Holds WANING_DRAW until readyAt, coils over 4 ticks, then accelerates through the final tick
     * before hit into the contact pose and settles into the cut over 2 ticks. Example with readyAt
     * 10 and hit 18: draw until 10, coil complete by 14, contact weight 0.25 at 17.5, and the cut
     * reached at 20. A cut outside 0..2 fails at the array lookup.
     */
    static KingChoreo.Pose waningEcho(int cut, double age) {
        int hit = WaningMoonMotion.hit(cut);
        int readyAt = WaningMoonMotion.readyAt(cut);
        KingChoreo.Pose coil = WANING_ECHO_COIL[cut];
        KingChoreo.Pose contact = WANING_ECHO_CONTACT[cut];
        if (age < readyAt) {
            return WANING_DRAW;
        }
        if (age < hit - 1) {
            return WANING_DRAW.lerp(coil, (float) ChampionArtTimeline.smooth((age - readyAt) / 4.0));
        }
        if (age < hit) {
            return coil.lerp(contact, (float) contactIn(age - hit + 1.0));
        }
        return contact.lerp(KingChoreo.MOON_CUTS[cut], (float) ChampionArtTimeline.easeOut((age - hit) / 2.0));
    }

    /**
     * Shatter takes precedence: fall over 6 ticks, lie until 26, then rise over 8. Next, once
     * fallAt is set, the reference is LegionArts.moonReveal(art): MOON_LOOSE shows before it,
     * MOON_LANDED for 12 ticks after it, then the pose returns over 12. Otherwise the hold builds
     * over 14 ticks, with a slow twist sway of ±2 from the absolute age.
     */
    private static KingChoreo.Pose moon(LegionArts.Moon art, double age) {
        double age2 = age - art.start;
        if (!Double.isNaN(art.shatterAt)) {
            double since = age - art.shatterAt;
            if (since < 8.0) {
                return MOON_HOLD.lerp(MOON_FALLEN, (float) ChampionArtTimeline.easeOut(since / 6.0));
            }
            if (since < 26.0) {
                return MOON_FALLEN;
            }
            return MOON_FALLEN.lerp(REST, (float) ChampionArtTimeline.smooth((since - 26.0) / 8.0));
        }
        if (!Double.isNaN(art.fallAt)) {
            double since = age - LegionArts.moonReveal(art);
            if (since < 0.0) {
                return MOON_LOOSE;
            }
            if (since < 12.0) {
                return MOON_LANDED;
            }
            return MOON_LANDED.lerp(REST, (float) ChampionArtTimeline.smooth((since - 12.0) / 12.0));
        }
        KingChoreo.Pose pose = REST.lerp(MOON_HOLD, (float) ChampionArtTimeline.smooth(age2 / 14.0));
        float sway = (float) Math.sin(age * 0.08) * 2.0f;
        return pose.body(pose.twist() + sway, pose.lean());
    }

    /**
     * art.close() is measured from start. The raise completes at tick 10 and holds until 30. The
     * shift to VEIL_HOLD takes 10 ticks, and the return to REST takes 16 ticks after close. If
     * close() is under 30, the hold shift never plays.
     */
    private static KingChoreo.Pose veil(LegionArts.Veil art, double age) {
        double age2 = age - art.start;
        if (age2 < 30.0) {
            return REST.lerp(VEIL_RAISE, (float) ChampionArtTimeline.smooth(age2 / 10.0));
        }
        if (age2 < art.close()) {
            return VEIL_RAISE.lerp(VEIL_HOLD, (float) ChampionArtTimeline.smooth((age2 - 30.0) / 10.0));
        }
        return VEIL_HOLD.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - art.close()) / 16.0));
    }

    /**
     * Raises the curse over 8 ticks until landAt is set, then returns to REST over 6 ticks from
     * landAt; there is no null return.
     */
    private static KingChoreo.Pose curse(LegionArts.Curse art, double age) {
        double age2 = age - art.start;
        if (Double.isNaN(art.landAt)) {
            return REST.lerp(CURSE, (float) ChampionArtTimeline.smooth(age2 / 8.0));
        }
        return CURSE.lerp(REST, (float) ChampionArtTimeline.smooth((age - art.landAt) / 6.0));
    }

    /**
     * Priority: counter, then parry, then the 20-tick timeout. strikeAge is 0 twelve ticks after
     * counterAt. Before that the pose coils from PARRIED and trembles the grip x by up to ±0.25 as
     * it tightens. It then snaps to CROUCH within 1 tick, holds until strikeAge 11, and returns to
     * REST over 6 ticks. A parry alone reaches PARRIED within 1.5 ticks.
     */
    private static KingChoreo.Pose guard(LegionArts.Guard art, double age) {
        double age2 = age - art.start;
        if (!Double.isNaN(art.counterAt)) {
            double strikeAge = age - art.counterAt - 12.0;
            if (strikeAge < 0.0) {
                // coiling after the parry, trembling more as it tightens
                KingChoreo.Pose pose = PARRIED.lerp(COIL,
                        (float) ChampionArtTimeline.smooth((strikeAge + 12.0) / 12.0));
                float tremble = (float) Math.sin(age * 3.1) * 0.25f
                        * (float) ChampionArtTimeline.smooth((strikeAge + 12.0) / 12.0);
                return pose.grip(pose.x() + tremble, pose.y(), pose.z());
            }
            if (strikeAge < 3.0) {
                return COIL.lerp(CROUCH, (float) ChampionArtTimeline.easeOut(strikeAge / 1.0));
            }
            if (strikeAge < 11.0) {
                return CROUCH;
            }
            return CROUCH.lerp(REST, (float) ChampionArtTimeline.smooth((strikeAge - 3.0 - 8.0) / 6.0));
        }
        if (!Double.isNaN(art.parryAt)) {
            return GUARD.lerp(PARRIED, (float) ChampionArtTimeline.easeOut((age - art.parryAt) / 1.5));
        }
        // With no parry recorded, the guard drops after 20 ticks, returning to REST over 6 ticks.
        if (age2 > 20.0) {
            return GUARD.lerp(REST, (float) ChampionArtTimeline.smooth((age2 - 20.0) / 6.0));
        }
        KingChoreo.Pose pose = REST.lerp(GUARD, (float) ChampionArtTimeline.easeOut(age2 / 4.0));
        float sway = (float) Math.sin(age * 0.5) * 0.6f;
        return pose.grip(pose.x() + sway, pose.y(), pose.z());
    }

    /**
     * Before the dash, the ready pose builds over 5 ticks and, once lockedAt is set, deepens to
     * SHADOW_SET over 3 ticks. since is 0 six ticks after dashAt: SHADOW_SET holds until then,
     * DONE is reached 3 ticks later, and the return to REST is timed from since 6 and reaches 1 at
     * since 14.
     */
    private static KingChoreo.Pose shadow(LegionArts.Shadow art, double age) {
        double age2 = age - art.start;
        if (Double.isNaN(art.dashAt)) {
            KingChoreo.Pose pose = REST.lerp(SHADOW_READY_POSE, (float) ChampionArtTimeline.easeOut(age2 / 5.0));
            if (!Double.isNaN(art.lockedAt)) {
                pose = pose.lerp(SHADOW_SET, (float) ChampionArtTimeline.smooth((age - art.lockedAt) / 3.0));
            }
            return pose;
        }
        double since = age - art.dashAt - 6.0;
        if (since < 0.0) {
            return SHADOW_SET;
        }
        if (since < 3.0) {
            return SHADOW_SET.lerp(SHADOW_DONE, (float) ChampionArtTimeline.easeOut(since / 2.0));
        }
        return SHADOW_DONE.lerp(REST, (float) ChampionArtTimeline.smooth((since - 6.0) / 8.0));
    }
}
