// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.CollisionContext (plain replacement; the real game can't be had here).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** of(entity) */
    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
