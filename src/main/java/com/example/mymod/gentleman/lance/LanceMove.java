package com.example.mymod.gentleman.lance;

/**
 * The lance's basic moves: the action each plays, the ticks it hits on, its
 * hit shape and strength, and the ticks in which it parries.
 */
public enum LanceMove {
    /**
     * Constructor order puts shape before reach and spread; spread is read per shape, as its field
     * notes.
     */
    FLICK(LanceAction.FLICK, new int[]{3}, Shape.ARC, 5.85, 75, 0.55, 0, 0, 0, -1, -1),
    RETURN(LanceAction.RETURN, new int[]{3}, Shape.ARC, 6.15, 85, 0.55, 0, 0, 0, -1, -1),
    TWIRL(LanceAction.TWIRL, new int[]{3, 8}, Shape.CIRCLE, 4.95, 180, 0.35, 0, 0, 0, 3, 9),
    /**
     * For this LINE the 1.10 spread is the strip's half-width in blocks.
     */
    THRUST(LanceAction.THRUST, new int[]{4}, Shape.LINE, 7.8, 1.10, 0.8, 0, 0, 0.45, -1, -1),
    GRAND_SPIN(LanceAction.GRAND_SPIN, new int[]{7}, Shape.CIRCLE, 6.75, 180, 0.9, 0.95, 0.12, 0.12, -1, -1),
    /**
     * This FRONT_CIRCLE is centred 2.7 blocks ahead, with a radius of 5.4.
     */
    PLANT(LanceAction.PLANT, new int[]{8}, Shape.FRONT_CIRCLE, 5.4, 2.7, 1.1, 0.7, 0.45, 0, 6, 11);

    /** A move's hit area, tested on the horizontal plane. */
    public enum Shape {
        ARC,          // within reach, and within the spread angle of the look
        CIRCLE,       // centred on the hero
        LINE,         // a strip down the look
        FRONT_CIRCLE  // a circle centred ahead — for strikes that should not fan
    }

    public final LanceAction action;
    /**
     * Ticks of the action on which the move strikes, matched exactly by hitsAt().
     */
    public final int[] hits;
    public final double reach;
    public final double spread;      // degrees for an ARC, blocks for a LINE's half-width or a FRONT_CIRCLE's offset
    public final double multiplier;
    public final double knockback;
    public final double lift;        // how far up the strike shoves (rises)
    public final double step;        // how far the hero presses in (charges)
    /** Ticks [parryFrom .. parryTo] in which the move parries; -1 means this move cannot parry. */
    public final int parryFrom, parryTo;
    public final Shape shape;

    LanceMove(LanceAction action, int[] hits, Shape shape, double reach, double spread,
              double multiplier, double knockback, double lift, double step, int parryFrom, int parryTo) {
        this.parryFrom = parryFrom; this.parryTo = parryTo; this.action = action; this.hits = hits; this.shape = shape; this.reach = reach; this.spread = spread;
        this.multiplier = multiplier; this.knockback = knockback; this.lift = lift; this.step = step;
    }

    public int length() { return action.length; }

    public boolean hitsAt(int tick) {
        for (int h : hits) if (h == tick) return true;
        return false;
    }

    /** Whether the move parries at this tick. */
    public boolean parriesAt(int tick) {
        // Both ends inclusive: TWIRL parries on ticks 3 through 9.
        return parryFrom >= 0 && tick >= parryFrom && tick <= parryTo;
    }

    /**
     * Wraps from the last move back to the first.
     */
    public LanceMove next() { LanceMove[] v = values(); return v[(ordinal() + 1) % v.length]; }

    /**
     * Whether the offset (dx, dz) from the hero lies in this move's shape
     * along the look (lx, lz); {@code eye} is a margin added to every distance.
     */
    public boolean inShape(double dx, double dz, double lx, double lz, double eye) {
        double radial = Math.sqrt(dx * dx + dz * dz);
        switch (shape) {
            case CIRCLE:
                return radial - eye <= reach;
            case ARC: {
                if (radial - eye > reach) return false;
                if (radial < 0.8) return true; // too close to judge the angle: always hit
                double cos = (dx * lx + dz * lz) / radial;
                // Widen the angle by the margin as seen from this distance.
                return cos >= Math.cos(Math.min(Math.PI, Math.toRadians(spread) + Math.atan2(eye, radial)));
            }
            case LINE: {
                double forward = dx * lx + dz * lz;
                double across = Math.abs(dx * lz - dz * lx);
                // Targets up to half a block behind the hero still count.
                return forward >= -0.5 && forward - eye <= reach && across - eye <= spread;
            }
            case FRONT_CIRCLE: {
                double px = dx - lx * spread, pz = dz - lz * spread; // centre the circle ahead
                return Math.sqrt(px * px + pz * pz) - eye <= reach;
            }
        }
        return false;
    }
}
