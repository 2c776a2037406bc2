// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.EntityCollisionContext (plain replacement; the real game can't be had here).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;

    protected EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }
}
