// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource (plain replacement; the real game can't be had here).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Always false here; in the game this follows the damage type's scaling setting and, for the
 * default setting, whether the causing entity is a living non-player.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    @Nullable
    public Entity m_7640_() {
        return this.directEntity;
    }

    @Nullable
    public Entity m_7639_() {
        return this.causingEntity;
    }

    @Nullable
    public Vec3 m_7270_() {
        if (this.damageSourcePosition != null) {
            return this.damageSourcePosition;
        }
        return this.directEntity != null ? this.directEntity.m_20182_() : null;
    }

    public String m_19385_() {
        return this.type.m_203334_().f_268677_();
    }

    public Holder<DamageType> m_269150_() {
        return this.type;
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return this.type.m_203656_(tag);
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return this.type.m_203565_(key);
    }

    public boolean m_7986_() {
        return false;
    }

    /** isIndirect: the causing entity is not the one that struck (an arrow's shooter, say). */
    public boolean m_269014_() {
        return this.causingEntity != this.directEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.m_19385_() + ")";
    }
}
