// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources (plain replacement; the real game can't be had here).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Explosion;

public class DamageSources {
    @Nullable
    private final Registry<DamageType> damageTypes;
    private final DamageSource generic;
    private final DamageSource genericKill;
    private final DamageSource magic;
    private final DamageSource onFire;
    private final DamageSource lightningBolt;
    private final DamageSource fall;
    private final DamageSource fellOutOfWorld;

    /**
     * A null access or a failed registry lookup leaves no registry here, while the game takes the
     * damage-type registry with registryOrThrow and lets the failure propagate.
     */
    public DamageSources(@Nullable RegistryAccess registryAccess) {
        Registry<DamageType> registry = null;
        if (registryAccess != null) {
            try {
                registry = registryAccess.m_175515_(Registries.f_268580_);
            } catch (RuntimeException missing) {
                registry = null;
            }
        }
        this.damageTypes = registry;
        this.generic = this.m_269079_(DamageTypes.f_268433_);
        this.genericKill = this.m_269079_(DamageTypes.f_286979_);
        this.magic = this.m_269079_(DamageTypes.f_268515_);
        this.onFire = this.m_269079_(DamageTypes.f_268468_);
        this.lightningBolt = this.m_269079_(DamageTypes.f_268450_);
        this.fall = this.m_269079_(DamageTypes.f_268671_);
        this.fellOutOfWorld = this.m_269079_(DamageTypes.f_268724_);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        if (this.damageTypes != null) {
            try {
                return this.damageTypes.m_246971_(key);
            } catch (RuntimeException missing) {
                // not loaded from data: fall back to the built-in type below
            }
        }
        // A key the registry lacks gets a new detached holder here, whose type takes the key's
        // path as message id and 0.1 exhaustion; the game throws for a missing key.
        return new Holder.Reference<>(key, new DamageType(key.m_135782_().m_135815_(), 0.1F));
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) {
        return new DamageSource(this.holder(key));
    }

    public DamageSource m_268998_(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(this.holder(key), entity);
    }

    public DamageSource m_269036_(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(this.holder(key), direct, causing);
    }

    public DamageSource m_269264_() {
        return this.generic;
    }

    public DamageSource m_287172_() {
        return this.genericKill;
    }

    public DamageSource m_269425_() {
        return this.magic;
    }

    public DamageSource m_269387_() {
        return this.onFire;
    }

    public DamageSource m_269548_() {
        return this.lightningBolt;
    }

    public DamageSource m_268989_() {
        return this.fall;
    }

    /**
     * Builds a new source on each call, where the game hands out one cached wither source; starve
     * below does the same.
     */
    public DamageSource m_269251_() {
        return this.m_269079_(DamageTypes.f_268493_);
    }

    public DamageSource m_269064_() {
        return this.m_269079_(DamageTypes.f_268584_);
    }

    public DamageSource m_269341_() {
        return this.fellOutOfWorld;
    }

    public DamageSource m_269075_(Player player) {
        return this.m_268998_(DamageTypes.f_268464_, player);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return this.m_268998_(DamageTypes.f_268566_, mob);
    }

    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) {
        return this.m_269036_(DamageTypes.f_268530_, direct, causing);
    }

    public DamageSource m_269418_(Entity direct, @Nullable Entity causing) {
        return this.m_269036_(DamageTypes.f_268679_, direct, causing);
    }

    public DamageSource m_269390_(AbstractArrow arrow, @Nullable Entity owner) {
        return this.m_269036_(DamageTypes.f_268534_, arrow, owner);
    }

    public DamageSource m_269525_(Entity trident, @Nullable Entity owner) {
        return this.m_269036_(DamageTypes.f_268745_, trident, owner);
    }

    public DamageSource m_269564_(@Nullable Explosion explosion) {
        return explosion == null ? this.m_269093_(null, null) : this.m_269093_(explosion.m_253049_(), explosion.m_252906_());
    }

    public DamageSource m_269093_(@Nullable Entity direct, @Nullable Entity causing) {
        return this.m_269036_(causing != null && direct != null ? DamageTypes.f_268415_ : DamageTypes.f_268565_, direct, causing);
    }

}
