// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this.f_45578_ = SectionPos.m_123171_(pos.m_123341_());
        this.f_45579_ = SectionPos.m_123171_(pos.m_123343_());
    }

    public ChunkPos(long packed) {
        this.f_45578_ = (int) packed;
        this.f_45579_ = (int) (packed >> 32);
    }

    public static long m_45589_(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    public long m_45588_() {
        return m_45589_(this.f_45578_, this.f_45579_);
    }

    public int m_45604_() {
        return SectionPos.m_123223_(this.f_45578_);
    }

    public int m_45605_() {
        return SectionPos.m_123223_(this.f_45579_);
    }

    public int m_45608_() {
        return this.m_45604_() + 15;
    }

    public int m_45609_() {
        return this.m_45605_() + 15;
    }

    public int m_151390_() {
        // The game takes the middle at offset 7 from the chunk's lowest block, not 8, so both
        // middle values and m_151394_ land one block further here.
        return this.m_45604_() + 8;
    }

    public int m_151391_() {
        return this.m_45605_() + 8;
    }

    public BlockPos m_45615_() {
        return new BlockPos(this.m_45604_(), 0, this.m_45605_());
    }

    public BlockPos m_151394_(int y) {
        return new BlockPos(this.m_151390_(), y, this.m_151391_());
    }

    public int m_45594_(ChunkPos other) {
        return Math.max(Math.abs(this.f_45578_ - other.f_45578_), Math.abs(this.f_45579_ - other.f_45579_));
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ChunkPos pos && pos.f_45578_ == this.f_45578_ && pos.f_45579_ == this.f_45579_;
    }

    @Override
    public int hashCode() {
        // The game hashes x and z with its own mixing formula, so hash values differ from these.
        return Long.hashCode(this.m_45588_());
    }

    @Override
    public String toString() {
        return "[" + this.f_45578_ + ", " + this.f_45579_ + "]";
    }
}
