/*
 * Holds the set's tuning numbers and the formulas that turn a worn count into multipliers. power,
 * guard and cost first clamp the count to 0..4 through pieces, so higher counts act like 4 and
 * negative ones like 0.
 */
package com.example.mymod.dragontongue.remains;

/**
 * 遗物套装的数值规则。
 */
public final class RemainsRules {

    private RemainsRules() {}

    /** 龙语伤害 +20%/件，满套 +80%。 */
    public static final int PIECES = 4;
    public static final float POWER_PER_PIECE = 0.20F;

    public static float power(int worn) {
        // Example: 3 pieces give 1.6; a count of 7 is clamped to 4 and gives 1.8.
        return 1.0F + POWER_PER_PIECE * pieces(worn);
    }

    // ---- 减伤 2.5%/件 ----

    public static final float GUARD_PER_PIECE = 0.025F;

    public static float guard(int worn) {
        // A damage multiplier: 4 pieces give 0.9, which is 10 percent less damage.
        return 1.0F - GUARD_PER_PIECE * pieces(worn);
    }

    /** ≥3 件时代价 ×0.75；按刻数折算时至少 1 刻，非正数原样返回。 */
    public static final float COST_AT_THREE = 0.75F;

    public static float cost(int worn) {
        // Only two values: 0.75 from three pieces up, otherwise 1.
        return pieces(worn) >= 3 ? COST_AT_THREE : 1.0F;
    }

    public static int cost(int worn, int ticks) {
        // Example: 3 pieces and 10 ticks give round(7.5) = 8; 1 tick gives round(0.75) = 1, and
        // the max keeps any positive input at 1 or more.
        return ticks <= 0 ? ticks : Math.max(1, Math.round(ticks * cost(worn)));
    }

    public static final float SCALE = 0.85F;

    // ---- 头盔：恐惧半径内 Mob -40% 移速、不含首领 ----

    public static final double DREAD_RANGE = 8.0;
    public static final double DREAD_SLOW = 0.4;

    // ---- 龙之盾：最大生命的 50% ----

    public static final float WARD_SHARE = 0.5F;

    /** 龙之盾吸收量的上限。 */
    public static final float WARD_CAP = 10.0F;

    /** 破损后龙之盾锁 200 刻（10 秒）。 */
    public static final int WARD_LOCK = 200;

    public static final int ALOFT_BUDGET = 200;

    public static final double ALOFT_DRIFT = 0.93;

    private static int pieces(int worn) {
        return Math.max(0, Math.min(PIECES, worn));
    }

    public static float ward(float maxHealth) {
        // Example: 16 gives 8; 30 gives 15, capped to 10.
        return Math.min(WARD_CAP, maxHealth * WARD_SHARE);
    }

    public static boolean whole(int worn) {
        // Unlike the formulas above, the count is not clamped, so any value of 4 or more counts as
        // whole.
        return worn >= PIECES;
    }
}
