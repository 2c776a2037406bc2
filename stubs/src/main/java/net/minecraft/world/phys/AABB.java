// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.AABB (plain replacement; the real game can't be had here).
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
    private static final double EPSILON = 1.0E-7D;

    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(BlockPos from, BlockPos to) {
        this(from.m_123341_(), from.m_123342_(), from.m_123343_(), to.m_123341_(), to.m_123342_(), to.m_123343_());
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_);
    }

    /** getXsize / getZsize */
    public double m_82362_() {
        return f_82291_ - f_82288_;
    }

    public double m_82385_() {
        return f_82293_ - f_82290_;
    }

    /** expandTowards */
    public AABB m_82363_(double x, double y, double z) {
        double minX = f_82288_;
        double minY = f_82289_;
        double minZ = f_82290_;
        double maxX = f_82291_;
        double maxY = f_82292_;
        double maxZ = f_82293_;
        if (x < 0.0D) minX += x; else if (x > 0.0D) maxX += x;
        if (y < 0.0D) minY += y; else if (y > 0.0D) maxY += y;
        if (z < 0.0D) minZ += z; else if (z > 0.0D) maxZ += z;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public AABB m_82369_(Vec3 vec) {
        return m_82363_(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /** inflate */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82400_(double value) {
        return m_82377_(value, value, value);
    }

    /** deflate */
    public AABB m_82406_(double value) {
        return m_82400_(-value);
    }

    /** minmax: the smallest box holding both */
    public AABB m_82367_(AABB other) {
        return new AABB(Math.min(f_82288_, other.f_82288_), Math.min(f_82289_, other.f_82289_),
                Math.min(f_82290_, other.f_82290_), Math.max(f_82291_, other.f_82291_),
                Math.max(f_82292_, other.f_82292_), Math.max(f_82293_, other.f_82293_));
    }

    /** move */
    public AABB m_82386_(double x, double y, double z) {
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82338_(BlockPos pos) {
        return m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public AABB m_82383_(Vec3 vec) {
        return m_82386_(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /** intersects */
    public boolean m_82381_(AABB other) {
        return f_82288_ < other.f_82291_ && f_82291_ > other.f_82288_ && f_82289_ < other.f_82292_
                && f_82292_ > other.f_82289_ && f_82290_ < other.f_82293_ && f_82293_ > other.f_82290_;
    }

    /** contains */
    public boolean m_82390_(Vec3 vec) {
        return m_82393_(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }

    /** distanceToSqr: from the point to the nearest point of the box */
    public double m_272282_(Vec3 vec) {
        double dx = Math.max(Math.max(f_82288_ - vec.f_82479_, vec.f_82479_ - f_82291_), 0.0D);
        double dy = Math.max(Math.max(f_82289_ - vec.f_82480_, vec.f_82480_ - f_82292_), 0.0D);
        double dz = Math.max(Math.max(f_82290_ - vec.f_82481_, vec.f_82481_ - f_82293_), 0.0D);
        return dx * dx + dy * dy + dz * dz;
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) * 0.5D, (f_82289_ + f_82292_) * 0.5D, (f_82290_ + f_82293_) * 0.5D);
    }

    /** clip: where the segment from -> to first enters this box, if it does. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        // The stub takes the box as closed at both ends and keeps a crossing at step 0 or 1.
        // Minecraft counts an entry face only at a step strictly between 0 and 1, with a 1.0E-7
        // margin on the other two axes. Worked case: for the unit box, the segment from (-1, 0.5,
        // 0.5) to (0, 0.5, 0.5) gives (0, 0.5, 0.5) here but no hit in the game.
        double[] t = {0.0D, 1.0D};
        if (!slab(f_82288_, f_82291_, from.f_82479_, dx, t) || !slab(f_82289_, f_82292_, from.f_82480_, dy, t)
                || !slab(f_82290_, f_82293_, from.f_82481_, dz, t)) {
            return Optional.empty();
        }
        if (m_82393_(from.f_82479_, from.f_82480_, from.f_82481_) && t[0] <= 0.0D) {
            return Optional.empty();
        }
        double hit = t[0];
        return Optional.of(from.m_82520_(dx * hit, dy * hit, dz * hit));
    }

    private static boolean slab(double min, double max, double start, double delta, double[] t) {
        if (Math.abs(delta) < EPSILON) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        if (t1 > t2) {
            double swap = t1;
            t1 = t2;
            t2 = swap;
        }
        t[0] = Math.max(t[0], t1);
        t[1] = Math.min(t[1], t2);
        return t[0] <= t[1];
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AABB box && Double.compare(box.f_82288_, f_82288_) == 0
                && Double.compare(box.f_82289_, f_82289_) == 0 && Double.compare(box.f_82290_, f_82290_) == 0
                && Double.compare(box.f_82291_, f_82291_) == 0 && Double.compare(box.f_82292_, f_82292_) == 0
                && Double.compare(box.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        // Objects.hash starts from 1, while Minecraft folds the six coordinate hashes starting
        // from the first. So a box's hash here is the game's value plus 31^6 (887503681), wrapping
        // in int, though equal boxes still hash alike.
        return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", "
                + f_82293_ + "]";
    }
}
