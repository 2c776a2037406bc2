/*
 * Inclusive X/Z rectangle built around a center from a sanctuary size and tested for containment
 * and overlap. The constructor rejects inverted ranges.
 */
package com.example.mymod.doria;

import java.util.Objects;

/** Immutable two-dimensional bounds around a sanctuary center. */
public record DoriaBounds(int minX, int maxX, int minZ, int maxZ) {

    public DoriaBounds {
        if (minX > maxX) {
            throw new IllegalArgumentException("minX must not exceed maxX");
        }
        if (minZ > maxZ) {
            throw new IllegalArgumentException("minZ must not exceed maxZ");
        }
    }

    /**
     * Extents may differ per side: center 0 with negative extent 2 and positive extent 3 gives
     * -2..3, width 6.
     */
    public static DoriaBounds centeredAt(int centerX, int centerZ, DoriaSanctuarySize size) {
        Objects.requireNonNull(size, "size");
        return new DoriaBounds(
                centerX - size.negativeExtent(),
                centerX + size.positiveExtent(),
                centerZ - size.negativeExtent(),
                centerZ + size.positiveExtent()
        );
    }

    /**
     * Computed in long, so the full int range gives 4294967296 without overflow.
     */
    public long width() {
        return (long) maxX - minX + 1L;
    }

    public long depth() {
        return (long) maxZ - minZ + 1L;
    }

    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * The test is inclusive, so boxes touching only at an edge overlap, e.g. maxX 5 and other.minX
     * 5.
     */
    public boolean overlaps(DoriaBounds other) {
        Objects.requireNonNull(other, "other");
        return minX <= other.maxX
                && maxX >= other.minX
                && minZ <= other.maxZ
                && maxZ >= other.minZ;
    }
}
