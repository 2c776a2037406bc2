package com.example.mymod.kingarmor.boss;

/**
 * Picks a spectated arena's winner from the two sides' standings.
 *
 * 中文：看台竞技场的胜负裁定——三级逐级收束平局：存活数 > 血量占比 > 仍平则判
 * 平局（level）。只做胜方识别，不碰任何战斗数值或状态，纯函数。
 */
public final class ArenaBell {
    /** Health closer than this still counts as tied — sub-percent noise is not a victor. */
    static final float LEVEL_SHARE = 0.005f;

    /** Which rung of the ladder broke the tie, for the announcement. */
    public enum Basis { COUNT, HEALTH, LEVEL }

    /** A resolved winner and the rung that picked it; {@code winner < 0} means a level result. */
    public record Call(int winner, Basis basis) {
        public boolean level() {
            return winner < 0;
        }
    }

    private ArenaBell() {}

    /**
     * Names the winner of a side pair: headcount first, then the surviving
     * {@code hp/max} share.
     *
     * 中文：先比存活头数，头数相等再比血量占比；两级都判平则返回平局。
     */
    public static Call call(int aliveLeft, int aliveRight, float shareLeft, float shareRight) {
        // Headcount alone decides when it differs, and health shares are not compared then. One
        // survivor beats none even at 5% health.
        if (aliveLeft != aliveRight) {
            return new Call(aliveLeft > aliveRight ? 0 : 1, Basis.COUNT);
        }
        // The difference must be strictly greater than 0.005, so 0.503 against 0.500 is level. A
        // NaN share fails this test and also gives level.
        if (Math.abs(shareLeft - shareRight) > LEVEL_SHARE) {
            return new Call(shareLeft > shareRight ? 0 : 1, Basis.HEALTH);
        }
        return new Call(-1, Basis.LEVEL);
    }

    /** One side's surviving/max share, zero-safe. */
    public static float share(float hpLeft, float maxSum) {
        // A max of zero or less gives 0, and negative hp counts as 0. Example: 120 of 400 gives
        // 0.3.
        return maxSum <= 0 ? 0 : Math.max(0, hpLeft) / maxSum;
    }
}
