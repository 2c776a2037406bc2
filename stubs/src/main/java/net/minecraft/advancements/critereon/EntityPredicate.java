// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.critereon.EntityPredicate (plain replacement; the real game can't be had here).
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A test on an entity; the stand-in keeps the NBT condition, the one the mod builds. */
public class EntityPredicate {
    public static final EntityPredicate f_36550_ = new EntityPredicate(NbtPredicate.f_57471_);

    private final NbtPredicate nbt;

    private EntityPredicate(NbtPredicate nbt) {
        this.nbt = nbt;
    }

    public boolean m_36611_(ServerLevel level, Vec3 position, Entity entity) {
        // A null entity fails even for f_36550_, which in the game passes any entity, null
        // included.
        return entity != null && nbt.m_57483_(entity);
    }

    public static class Builder {
        private NbtPredicate nbt = NbtPredicate.f_57471_;

        public static Builder m_36633_() {
            return new Builder();
        }

        public Builder m_36654_(NbtPredicate nbt) {
            this.nbt = nbt;
            return this;
        }

        public EntityPredicate m_36662_() {
            return new EntityPredicate(nbt);
        }
    }
}
