/*
 * Gives each sanctuary size its side length and splits that length into the blocks covered on each
 * side of the core.
 */
package com.example.mymod.doria;

/**
 * The square a sanctuary covers around its core. Saved and sent by name and ordinal, so the order
 * is fixed. An even side puts one block more on the positive side of the core than on the negative.
 */
public enum DoriaSanctuarySize {
    SMALL(32),
    MEDIUM(64),
    LARGE(128);

    private final int sideLength;

    DoriaSanctuarySize(int sideLength) {
        this.sideLength = sideLength;
    }

    public int sideLength() {
        return sideLength;
    }

    /** Blocks covered below the core's x and z. */
    public int negativeExtent() {
        // Example: MEDIUM's 64 gives (64 - 1) / 2 = 31 below and 64 - 1 - 31 = 32 above; SMALL's
        // 32 gives 15 and 16.
        return (sideLength - 1) / 2;
    }

    /** Blocks covered above the core's x and z; negative + positive + 1 is the side length. */
    public int positiveExtent() {
        return sideLength - 1 - negativeExtent();
    }
}
