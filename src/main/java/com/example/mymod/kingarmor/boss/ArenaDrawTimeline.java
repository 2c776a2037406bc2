/*
 * Lays out the spectator arena's draw broadcast as absolute tick offsets: an opening, the left
 * side's lots, an optional 260-tick sponsor segment, the same for the right side, then the spawn
 * and a 170-tick tail. Every position derives from sideStart, so the four constructor values fix
 * the whole schedule.
 */
package com.example.mymod.kingarmor.boss;

/** Shared broadcast timing for the spectator arena.
 *  中文：看台竞技场抽签、赞助与出场的时间线。 */
public final class ArenaDrawTimeline {
    public static final int OPEN = 150;
    public static final int BIRTH_STEP = 3;
    private static final int SPONSOR = 12 * 20 + 20;

    private final int left, right;
    private final boolean leftSponsor, rightSponsor;

    public ArenaDrawTimeline(int left, int right, boolean leftSponsor, boolean rightSponsor) {
        this.left = left;
        this.right = right;
        this.leftSponsor = leftSponsor;
        this.rightSponsor = rightSponsor;
    }

    /**
     * Lot spacing shrinks as a side grows: 70/count clamped to 12..30 ticks, e.g. 5 lots give 14,
     * 2 give 30, 10 give 12; a count of zero or less is treated as 1.
     */
    public static int step(int count) {
        return Math.max(12, Math.min(30, 70 / Math.max(1, count)));
    }

    public static int hold(int count) {
        return Math.max(4, Math.min(14, step(count) - 6));
    }

    /** Hold length for a side's lots; every lot of the side holds equally long. */
    public int hold(int side, int index) {
        return hold(count(side));
    }

    private static int turn(int count) {
        return 20 + count * step(count) + 120;
    }

    private int count(int side) { return side == 0 ? left : right; }

    private boolean sponsored(int side) { return side == 0 ? leftSponsor : rightSponsor; }

    public int sideStart(int side) {
        // The right side waits for the whole left turn plus any left sponsor segment; with 5 left
        // lots that is 150 + (20 + 5*14 + 120) = 360, or 620 when the left is sponsored.
        return side == 0 ? OPEN : OPEN + turn(left) + (leftSponsor ? SPONSOR : 0);
    }

    public int lot(int side, int index) {
        return sideStart(side) + 20 + index * step(count(side));
    }

    public int sponsor(int side) {
        return sideStart(side) + turn(count(side)) - 20;
    }

    public int spawn() {
        return sideStart(1) + turn(right) + (rightSponsor ? SPONSOR : 0) + 10;
    }

    public int length() {
        return spawn() + 170;
    }

    public boolean sponsoredBy(int side) {
        return sponsored(side);
    }
}
