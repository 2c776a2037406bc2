// Stand-in for Minecraft 1.20.1's net.minecraft.core.Vec3i (plain replacement; the real game can't be had here).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    protected Vec3i m_142451_(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i m_142448_(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i m_142443_(int z) {
        this.z = z;
        return this;
    }

    /** distSqr */
    public double m_123331_(Vec3i other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Vec3i vec && x == vec.x && y == vec.y && z == vec.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (this.y != other.y) return Integer.compare(this.y, other.y);
        if (this.z != other.z) return Integer.compare(this.z, other.z);
        return Integer.compare(this.x, other.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
