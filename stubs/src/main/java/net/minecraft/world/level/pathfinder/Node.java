// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Node (plain replacement; the real game can't be had here).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** A block position on a path. */
public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    /** asBlockPos */
    public BlockPos m_77288_() {
        return new BlockPos(f_77271_, f_77272_, f_77273_);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node node && node.f_77271_ == f_77271_ && node.f_77272_ == f_77272_ && node.f_77273_ == f_77273_;
    }

    @Override
    public int hashCode() {
        // Omits the bits the game adds for negative x and z.
        return (f_77272_ & 255) | (f_77271_ & 32767) << 8 | (f_77273_ & 32767) << 24;
    }
}
