// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.Shapes (plain replacement; the real game can't be had here).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

    private Shapes() {
    }

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** box, in block units */
    public static VoxelShape m_83048_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Unlike the game's box, which throws IllegalArgumentException when any min exceeds its
        // max, this stub does no such check.
        return m_83064_(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** create */
    public static VoxelShape m_83064_(AABB box) {
        return new VoxelShape(List.of(box));
    }
}
