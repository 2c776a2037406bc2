// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape (plain replacement; the real game can't be had here).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** max along an axis (0 for an empty shape) */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> box.f_82291_;
                case Y -> box.f_82292_;
                case Z -> box.f_82293_;
            });
        }
        // An empty shape gives 0 here, unlike the game, where the max of an empty shape is
        // negative infinity.
        return boxes.isEmpty() ? 0.0D : max;
    }

    /** move */
    public VoxelShape m_83216_(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.m_82386_(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /** bounds */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) {
            bounds = new AABB(Math.min(bounds.f_82288_, box.f_82288_), Math.min(bounds.f_82289_, box.f_82289_),
                    Math.min(bounds.f_82290_, box.f_82290_), Math.max(bounds.f_82291_, box.f_82291_),
                    Math.max(bounds.f_82292_, box.f_82292_), Math.max(bounds.f_82293_, box.f_82293_));
        }
        return bounds;
    }

    /** toAabbs */
    public List<AABB> m_83299_() {
        // Hands out the shape's own unmodifiable list, unlike the game, which builds a new mutable
        // list on each call.
        return boxes;
    }
}
