// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec3 (plain replacement; the real game can't be had here).
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Immutable three-component double vector that does the game's arithmetic, each operation
 * returning a new instance; it keeps only part of the game's Vec3 methods, and the game's class
 * also has turns about the x and z axes, which are absent here.
 */
public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public Vec3(Vector3f vector) {
        this(vector.x(), vector.y(), vector.z());
    }

    /** atCenterOf */
    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    /** atBottomCenterOf */
    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    /** directionFromRotation(pitch, yaw) */
    public static Vec3 m_82498_(float xRot, float yRot) {
        float cy = Mth.m_14089_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float sy = Mth.m_14031_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float cx = -Mth.m_14089_(-xRot * ((float) Math.PI / 180F));
        float sx = Mth.m_14031_(-xRot * ((float) Math.PI / 180F));
        return new Vec3(sy * cx, sx, cy * cx);
    }

    /** vectorTo */
    public Vec3 m_82505_(Vec3 other) {
        return new Vec3(other.f_82479_ - f_82479_, other.f_82480_ - f_82480_, other.f_82481_ - f_82481_);
    }

    /** normalize */
    public Vec3 m_82541_() {
        double length = Math.sqrt(f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_);
        return length < 1.0E-4D ? f_82478_ : new Vec3(f_82479_ / length, f_82480_ / length, f_82481_ / length);
    }

    /** dot */
    public double m_82526_(Vec3 other) {
        return f_82479_ * other.f_82479_ + f_82480_ * other.f_82480_ + f_82481_ * other.f_82481_;
    }

    /** cross */
    public Vec3 m_82537_(Vec3 other) {
        return new Vec3(f_82480_ * other.f_82481_ - f_82481_ * other.f_82480_,
                f_82481_ * other.f_82479_ - f_82479_ * other.f_82481_,
                f_82479_ * other.f_82480_ - f_82480_ * other.f_82479_);
    }

    /** subtract */
    public Vec3 m_82546_(Vec3 other) {
        return m_82492_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    public Vec3 m_82492_(double x, double y, double z) {
        return m_82520_(-x, -y, -z);
    }

    /** add */
    public Vec3 m_82549_(Vec3 other) {
        return m_82520_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    public Vec3 m_82520_(double x, double y, double z) {
        return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z);
    }

    /** distanceTo */
    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }

    /** distanceToSqr */
    public double m_82557_(Vec3 other) {
        return m_82531_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    public double m_82531_(double x, double y, double z) {
        double dx = x - f_82479_;
        double dy = y - f_82480_;
        double dz = z - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** scale */
    public Vec3 m_82490_(double factor) {
        return m_82542_(factor, factor, factor);
    }

    /** reverse */
    public Vec3 m_82548_() {
        return m_82490_(-1.0D);
    }

    /** multiply */
    public Vec3 m_82542_(double x, double y, double z) {
        return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z);
    }

    /** length */
    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    /** lengthSqr */
    public double m_82556_() {
        return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_;
    }

    /** horizontalDistance */
    public double m_165924_() {
        return Math.sqrt(m_165925_());
    }

    /** horizontalDistanceSqr */
    public double m_165925_() {
        return f_82479_ * f_82479_ + f_82481_ * f_82481_;
    }

    /** lerp */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(Mth.m_14139_(delta, f_82479_, to.f_82479_), Mth.m_14139_(delta, f_82480_, to.f_82480_),
                Mth.m_14139_(delta, f_82481_, to.f_82481_));
    }

    /** yRot */
    public Vec3 m_82524_(float angle) {
        float cos = Mth.m_14089_(angle);
        float sin = Mth.m_14031_(angle);
        return new Vec3(f_82479_ * cos + f_82481_ * sin, f_82480_, f_82481_ * cos - f_82479_ * sin);
    }

    @Override
    public double m_7096_() {
        return f_82479_;
    }

    @Override
    public double m_7098_() {
        return f_82480_;
    }

    @Override
    public double m_7094_() {
        return f_82481_;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Vec3 vec)) return false;
        return Double.compare(vec.f_82479_, f_82479_) == 0 && Double.compare(vec.f_82480_, f_82480_) == 0
                && Double.compare(vec.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(f_82479_);
        int result = (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(f_82480_);
        result = 31 * result + (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(f_82481_);
        return 31 * result + (int) (bits ^ bits >>> 32);
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }
}
