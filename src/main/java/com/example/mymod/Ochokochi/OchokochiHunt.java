package com.example.mymod.Ochokochi;

/**
 * 狩訶のチャージ・吸血・回収に関する定数と計算。
 */
public final class OchokochiHunt {

    // ── チャージ ─────────────────────────────────────────────────────

    public static final int GUARANTEED_CHARGE_TICKS = 240;

    /** 討滅 1 件あたりに期限を延ばす tick 数。 */
    public static final int KILL_BANK_TICKS = 60;

    /** 延長後の残り tick の上限。 */
    public static final int BANK_CAP_TICKS = 240;

    // ── 吸血 ──────────────────────────────────────────────────────────

    public static final int STOMP_TICKS = 80;

    public static final int BITE_INTERVAL_TICKS = 10;

    public static final int COOLDOWN_AFTER_TICKS = 200;

    // ── 外皮 ──────────────────────────────────────────────────────────

    public static final float MANTLE_HEALTH = 20.0F;

    // ── 沈降量は残 HP 比の関数 ─────────────────────────────────────────
    /** 残 HP 比が SETTLE_FROM 以下のときの沈降速度 /秒。 */
    public static final float SETTLE_LOW = 0.020F;
    /** 残 HP 比が SETTLE_TO 以上のときの沈降速度 /秒。 */
    public static final float SETTLE_HIGH = 0.240F;
    /** 沈降速度を立ち上げる残 HP 比の区間。 */
    public static final float SETTLE_FROM = 0.15F;
    /**
     * Must stay above SETTLE_FROM and HUNT_KNEE, because both curves divide by that gap.
     */
    public static final float SETTLE_TO = 0.75F;

    // ── 回収 ──────────────────────────────────────────────────────────
    /** 対象 1 体あたりの回収率。 */
    public static final float FEED_PER_TARGET = 0.006F;
    /** 回収で数える対象数の上限。 */
    public static final int FEED_TARGET_CAP = 16;
    /** 回収で数える負債の上限。 */
    public static final float FEED_DEBT_CAP = 40.0F;
    /** 回収の配分。 */
    public static final float FEED_HEAL_SHARE = 0.75F;
    /**
     * Together with FEED_HEAL_SHARE, the three shares sum to 1.0 (0.75 + 0.10 + 0.15).
     */
    public static final float FEED_ABSORB_SHARE = 0.10F;
    public static final float FEED_FOOD_SHARE = 0.15F;
    public static final float FEED_FOOD_RATE = 2.0F;
    public static final int HEAL_SPREAD_TICKS = 40;
    public static final float HEAL_POOL_CAP = 1.0F;
    /** 吸収量の上限。 */
    public static final float ABSORB_CAP = 4.0F;

    // ── 追い込み ─────────────────────────────────────────────────────
    /** この残 HP 比を境に追い込みの速度の傾きが変わる。 */
    public static final float HUNT_KNEE = 0.25F;
    /** 残 HP 比が HUNT_KNEE のときの追い込み速度 /秒。 */
    public static final float HUNT_KNEE_RATE = 0.180F;
    /** 残 HP 比が 0 のときの追い込み速度 /秒。 */
    public static final float HUNT_EMPTY_RATE = 0.030F;
    /** 対象 1 体あたりの基本回復量。 */
    public static final float FEED_BASE_PER_TARGET = 0.05F;

    public static final int AFTER_BITES = 12;

    private OchokochiHunt() {
    }

    /**
     * {@code ticksSinceHit} が {@code bankTicks} 未満なら期限を {@link #KILL_BANK_TICKS} 延ばす。
     * ただし {@code ticksSinceHit} からの残りは {@link #BANK_CAP_TICKS} まで。
     */
    public static int bank(int bankTicks, long ticksSinceHit) {
        // A negative time, or one at or past the deadline, leaves the deadline unchanged.
        if (ticksSinceHit < 0 || ticksSinceHit >= bankTicks) {
            return bankTicks;
        }
        // Adds the bonus to the remaining time and caps the result. With bankTicks 100 and
        // ticksSinceHit 40, 60 + 60 = 120 and the deadline becomes 160. With 300 and 10, the
        // capped 250 is below 300, so 300 stays and a kill never shortens the deadline.
        long added = Math.min((long) BANK_CAP_TICKS, bankTicks - ticksSinceHit + KILL_BANK_TICKS);
        // The upper bound 1073741823 keeps the result within int range.
        return (int) Math.max(bankTicks, Math.min(1073741823L, ticksSinceHit + added));
    }

    /**
     * 残 HP 比 (0..1) から沈降速度 /秒。SETTLE_FROM から SETTLE_TO の間で
     * SETTLE_LOW から SETTLE_HIGH へ滑らかに補間する。
     */
    public static float settlePerSecond(float healthRatio) {
        // Applies a smoothstep to x. A ratio of 0.45 gives x 0.5, smooth 0.5 and a rate of 0.02 +
        // 0.22 * 0.5 = 0.13.
        float x = clamp((healthRatio - SETTLE_FROM) / (SETTLE_TO - SETTLE_FROM), 0.0F, 1.0F);
        float smooth = x * x * (3.0F - 2.0F * x);
        return SETTLE_LOW + (SETTLE_HIGH - SETTLE_LOW) * smooth;
    }

    /**
     * 1 bite 分の沈降量。毎秒量の半分を返す。
     */
    public static float bite(float bp, float maxHp, float nemesisRatio) {
        // Guards the division by maxHp and makes a zero or negative ratio deal nothing.
        if (maxHp <= 0.0F || nemesisRatio <= 0.0F) {
            return 0.0F;
        }
        float healthRatio = clamp(bp / maxHp, 0.0F, 1.0F);
        return settlePerSecond(healthRatio) * nemesisRatio * 0.5F;
    }

    /**
     * 残 HP 比 (0..1) から追い込み速度 /秒。HUNT_KNEE 未満は HUNT_EMPTY_RATE から
     * HUNT_KNEE_RATE へ、それ以上は SETTLE_TO まで SETTLE_HIGH へ線形に補間する。
     */
    public static float huntPerSecond(float healthRatio) {
        // Both pieces meet at HUNT_KNEE_RATE, so the curve is continuous. A ratio of 0.125 gives
        // 0.03 + 0.15 * 0.5 = 0.105, and 0.75 or above gives 0.24.
        if (healthRatio >= HUNT_KNEE) {
            return HUNT_KNEE_RATE + (SETTLE_HIGH - HUNT_KNEE_RATE)
                * clamp((healthRatio - HUNT_KNEE) / (SETTLE_TO - HUNT_KNEE), 0.0F, 1.0F);
        }
        return HUNT_EMPTY_RATE + (HUNT_KNEE_RATE - HUNT_EMPTY_RATE) * clamp(healthRatio / HUNT_KNEE, 0.0F, 1.0F);
    }

    public static float huntBite(float bp, float maxHp, float nemesisRatio) {
        if (maxHp <= 0.0F || nemesisRatio <= 0.0F) {
            return 0.0F;
        }
        return huntPerSecond(clamp(bp / maxHp, 0.0F, 1.0F)) * nemesisRatio * 0.5F;
    }

    /**
     * 対象数 (FEED_TARGET_CAP まで) に比例する基本回復量。{@code halved} なら半分。
     */
    public static float baseHeal(int targets, boolean halved) {
        if (targets <= 0) {
            return 0.0F;
        }
        // 20 targets count as 16, giving 0.8, or 0.4 when halved.
        float heal = FEED_BASE_PER_TARGET * Math.min(targets, FEED_TARGET_CAP);
        return halved ? heal * 0.5F : heal;
    }

    /**
     * 負債 (FEED_DEBT_CAP まで) と対象数 (FEED_TARGET_CAP まで) から回収量を求める。
     * {@code halved} なら半分。
     */
    public static float feedBudget(float debt, int targets, boolean halved) {
        if (debt <= 0.0F || targets <= 0) {
            return 0.0F;
        }
        // A debt of 50 with 20 targets gives 40 * 0.006 * 16 = 3.84.
        float budget = Math.min(debt, FEED_DEBT_CAP) * FEED_PER_TARGET * Math.min(targets, FEED_TARGET_CAP);
        return halved ? budget * 0.5F : budget;
    }

    public static float fedStanding(float feedStanding, float debtCap) {
        // Clamps to 0..debtCap, and a negative debtCap yields 0.
        return Math.max(0.0F, Math.min(feedStanding, debtCap));
    }

    public static float absorbRoom(float absorbAmount) {
        return Math.max(0.0F, ABSORB_CAP - absorbAmount);
    }

    /**
     * 最大 {@code biteCap} 回の bite で {@code modeledFeedStanding} まで積み上げた合計を見積もる。
     * 残 HP が尽きた時点で止まる。
     */
    public static float projectedDrag(float bp, float maxHp,
                                      float modeledFeedStanding, int biteCap) {
        float standing = 0.0F;
        float mutable = Math.min(bp, maxHp);
        // Stops after biteCap bites, once within 0.0001 of the target, or when health runs out.
        // Each bite is cut to the remaining gap, so the total never exceeds modeledFeedStanding.
        for (int i = 0; i < biteCap && modeledFeedStanding - standing > 0.0001F && mutable > 0.0F; i++) {
            float dealt = Math.min(bite(mutable, maxHp, maxHp), modeledFeedStanding - standing);
            standing += dealt;
            mutable -= dealt;
        }
        return standing;
    }

    private static float clamp(float v, float lo, float hi) {
        // A NaN input comes back as NaN, since the comparison fails and Math.min passes NaN on.
        return v < lo ? lo : Math.min(hi, v);
    }
}
