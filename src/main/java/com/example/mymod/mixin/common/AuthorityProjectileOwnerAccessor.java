/*
 * Exposes two private Projectile fields, the stored owner UUID and the cached owner entity, as
 * getters reached by casting a projectile to this interface.
 */
package com.example.mymod.mixin.common;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Projectile.class)
public interface AuthorityProjectileOwnerAccessor {
    @Accessor("ownerUUID")
    UUID authority$ownerUUID();

    @Accessor("cachedOwner")
    Entity authority$cachedOwner();
}
