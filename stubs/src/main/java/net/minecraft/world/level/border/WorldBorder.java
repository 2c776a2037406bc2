// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder (plain replacement; the real game can't be had here).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The world border: a square around a centre; plain and fixed unless the mod moves it. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public boolean m_61937_(BlockPos pos) {
        return (double) (pos.m_123341_() + 1) > this.m_61955_() && (double) pos.m_123341_() < this.m_61957_()
                && (double) (pos.m_123343_() + 1) > this.m_61956_() && (double) pos.m_123343_() < this.m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > this.m_61955_() && box.f_82288_ < this.m_61957_() && box.f_82293_ > this.m_61956_() && box.f_82290_ < this.m_61958_();
    }

    public boolean m_156093_(double x, double z) {
        return x >= this.m_61955_() && x < this.m_61957_() && z >= this.m_61956_() && z < this.m_61958_();
    }

    public double m_61955_() {
        // Minecraft clamps each edge to its absolute maximum border extent; nothing is clamped
        // here.
        return this.centerX - this.size / 2.0D;
    }

    public double m_61956_() {
        return this.centerZ - this.size / 2.0D;
    }

    public double m_61957_() {
        return this.centerX + this.size / 2.0D;
    }

    public double m_61958_() {
        return this.centerZ + this.size / 2.0D;
    }

    public double m_6347_() {
        return this.centerX;
    }

    public double m_6345_() {
        return this.centerZ;
    }

    public void m_61949_(double x, double z) {
        // Minecraft also notifies its border listeners; none are kept here.
        this.centerX = x;
        this.centerZ = z;
    }

    public double m_61959_() {
        return this.size;
    }

    public void m_61917_(double size) {
        this.size = size;
    }

    public void m_61969_() {
    }
}
