package com.example.mymod.victory.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** One actor's victory cast: a timetable of one-shot stages. */
final class VictoryCast {
    /**
     * Stage lengths in ticks. DISSOLVE_TICKS drives both the fade in dissolve() and the removal
     * delay in finished().
     */
    static final double CHARGE_TICKS = 30;
    static final double FOLLOW_TICKS = 10;
    static final double AFTERMATH_TICKS = 90;
    static final double DISSOLVE_TICKS = 10;

    final int actorId;
    final long seed;
    final double createdAt;

    /** Feet position and the blade's live direction. */
    Vec3 feet;
    Vec3 liveDir;
    /** The live direction before the last steer; direction() blends between the two by partial tick. */
    Vec3 previousLiveDir;

    // ---- self aspect ----
    String aspect = "";
    int coreColor = 0xFFFFFF;
    double selfStart = Double.NaN;
    float selfEnergy;

    // ---- raise and charge ----
    double raiseAt = Double.NaN;
    double raiseDuration = 1;
    boolean selfActive;
    double selfEndAt = Double.NaN;
    double chargeAt = Double.NaN;
    double chargeDuration = CHARGE_TICKS;
    float formedAtCharge;
    float aspectAtCharge;
    // ---- hold and release ----
    double holdAt = Double.NaN;
    /** 0..4: the locked refinement tier. */
    int tier;
    /** Tick each tier locked in. */
    final double[] tierAt = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    double releaseAt = Double.NaN;
    double releaseTicks = 4;
    double firstAt = Double.NaN;
    Vec3 firstDir;
    boolean followUp;
    double followAt = Double.NaN;
    double followDuration = FOLLOW_TICKS;
    double secondAt = Double.NaN;
    Vec3 secondDir;
    double endAt = Double.NaN;
    double cancelAt = Double.NaN;
    /**
     * One bit per one-shot flag. Java masks a long shift count to its low 6 bits, so flags must
     * stay in 0..63; flag 64 would share flag 0's bit.
     */
    long fired;

    VictoryCast(int actorId, long seed, double createdAt, Vec3 feet, Vec3 dir) {
        this.actorId = actorId;
        this.seed = seed;
        this.createdAt = createdAt;
        this.feet = feet;
        this.liveDir = dir;
        this.previousLiveDir = dir;
    }

    /**
     * True only the first time a flag is fired for this cast, so each one-shot stage triggers
     * once.
     */
    boolean fire(int flag) {
        long bit = 1L << flag;
        if ((fired & bit) != 0) return false;
        fired |= bit;
        return true;
    }

    boolean hasCharge() { return !Double.isNaN(chargeAt); }
    boolean hasFirst() { return !Double.isNaN(firstAt); }
    boolean hasFollow() { return !Double.isNaN(followAt); }
    boolean hasSecond() { return !Double.isNaN(secondAt); }
    boolean canceled() { return !Double.isNaN(cancelAt); }

    /** Whether the raise has started. */
    boolean raised() { return !Double.isNaN(raiseAt); }
    /** Hold started, and not yet released, cast or canceled. */
    boolean holding() {
        return !Double.isNaN(holdAt) && Double.isNaN(releaseAt) && !hasFirst() && !canceled();
    }
    boolean released() { return !Double.isNaN(releaseAt); }

    /** Refinement tier at {@code now}: the locked tier once released, otherwise the higher of
     *  the locked tier and one tier per 9 ticks of hold (0/9/18/27/36t), up to 4. */
    int tierAt(double now) {
        if (Double.isNaN(holdAt)) return 0;
        if (released()) return tier;
        // Before holdAt the difference is negative and clamps to 0. For example, 20 ticks of hold
        // gives 20 / 9 = 2.2, which is tier 2. Taking the max keeps a locked tier from dropping.
        int live = (int) Math.min(4, Math.max(0, (now - holdAt) / 9));
        return Math.max(tier, live);
    }

    /** A tier's light color, from cool to warm as the tier rises. */
    static int tierColor(int t) {
        return switch (t) {
            case 1 -> 0xCFE3FF;
            case 2 -> 0xFFE08A;
            case 3 -> 0xFFB040;
            case 4 -> 0xFF5A3C;
            default -> 0xFFF1CC;
        };
    }

    boolean ultimateActive(double now) {
        // The ultimate window is 300 ticks from the charge start, unless an end or cancel comes
        // first.
        return hasCharge() && Double.isNaN(endAt) && !canceled() && now < chargeAt + 100 * 3;
    }

    /** Fade factor: 1, falling to 0 over DISSOLVE_TICKS after a cancel or the end of a self cast. */
    float dissolve(double now) {
        if (canceled()) return 1 - VictoryBrush.span(now, cancelAt, DISSOLVE_TICKS);
        if (!hasCharge() && !Double.isNaN(selfEndAt)) {
            return 1 - VictoryBrush.span(now, selfEndAt, DISSOLVE_TICKS);
        }
        return 1;
    }

    boolean finished(double now) {
        // Any cast is removed 900 ticks after creation, whatever its stage.
        if (now > createdAt + 900) return true; // hard guard
        if (canceled()) return now > cancelAt + DISSOLVE_TICKS + 2;
        if (!hasCharge()) return !Double.isNaN(selfEndAt) && now > selfEndAt + DISSOLVE_TICKS + 2;
        // The aftermath counts from the latest strike cast; the second strike takes precedence
        // over the first.
        double last = hasSecond() ? secondAt : hasFirst() ? firstAt : Double.NaN;
        if (!Double.isNaN(last)) return now > last + AFTERMATH_TICKS;
        return !Double.isNaN(endAt) && now > endAt + DISSOLVE_TICKS + 2;
    }

    /** -1 until the raise starts; then 0..1 over raiseDuration. */
    float raiseProgress(double now) {
        if (!raised()) return -1;
        return VictoryBrush.span(now, raiseAt, raiseDuration);
    }

    /** -1 before the charge starts; then 0..1 over chargeDuration. */
    float chargeProgress(double now) {
        if (!hasCharge()) return -1;
        return VictoryBrush.span(now, chargeAt, chargeDuration);
    }

    Vec3 direction(double now, float partialTick) {
        // Once the first strike is cast, the direction stays fixed at firstDir.
        if (hasFirst() && now >= firstAt) return firstDir;
        Vec3 mixed = previousLiveDir.m_82490_(1 - partialTick).m_82549_(liveDir.m_82490_(partialTick));
        // Opposite old and live directions at partial tick 0.5 cancel out; liveDir stands in then.
        return mixed.m_82556_() < 1e-6 ? liveDir : mixed.m_82541_();
    }

    /** Turns the live direction toward the horizontal part of the input, blending 55% old and
     *  45% new; does nothing once the first strike is cast. */
    void steer(Vec3 inputWorldFrame) {
        // This is updated before the early returns, so after a tick with no steer both are equal
        // and direction() stops blending.
        previousLiveDir = liveDir;
        if (hasFirst()) return;
        // The vertical part of the input is dropped. Near-zero horizontal input leaves liveDir
        // unchanged.
        Vec3 horizontal = new Vec3(inputWorldFrame.f_82479_, 0, inputWorldFrame.f_82481_);
        if (horizontal.m_82556_() < 1e-6) return;
        horizontal = horizontal.m_82541_();
        Vec3 mixed = liveDir.m_82490_(0.55).m_82549_(horizontal.m_82490_(0.45));
        liveDir = mixed.m_82556_() < 1e-6 ? horizontal : mixed.m_82541_();
    }

    /** Signed angle, radians, from one direction to another, positive toward the first's right. */
    static double signedAngle(Vec3 from, Vec3 to) {
        return Math.atan2(to.m_82526_(VictoryBrush.right(from)), to.m_82526_(from));
    }

    static float clamp(float v, float lo, float hi) { return Mth.m_14036_(v, lo, hi); }
}
