// Stand-in for Minecraft 1.20.1's net.minecraft.core.Rotations (plain replacement; the real game can't be had here).
package net.minecraft.core;

public class Rotations {
    protected final float f_123147_;
    protected final float f_123148_;
    protected final float f_123149_;

    public Rotations(float x, float y, float z) {
        this.f_123147_ = !Float.isInfinite(x) && !Float.isNaN(x) ? x % 360.0F : 0.0F;
        this.f_123148_ = !Float.isInfinite(y) && !Float.isNaN(y) ? y % 360.0F : 0.0F;
        this.f_123149_ = !Float.isInfinite(z) && !Float.isNaN(z) ? z % 360.0F : 0.0F;
    }

    /** getX / getY / getZ */
    public float m_123156_() {
        return f_123147_;
    }

    public float m_123157_() {
        return f_123148_;
    }

    public float m_123158_() {
        return f_123149_;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Rotations r && r.f_123147_ == f_123147_ && r.f_123148_ == f_123148_
                && r.f_123149_ == f_123149_;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(f_123147_, f_123148_, f_123149_);
    }
}
