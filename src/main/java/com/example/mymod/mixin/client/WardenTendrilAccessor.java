/*
 * Exposes Warden's tendrilAnimation for reading and writing, and tendrilAnimationO for writing, so
 * mod code can set the tendril values directly.
 */
package com.example.mymod.mixin.client;

import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Warden.class)
public interface WardenTendrilAccessor {

    @Accessor("tendrilAnimation")
    int fantasyweapons$getTendril();

    @Accessor("tendrilAnimation")
    void fantasyweapons$setTendril(int v);

    @Accessor("tendrilAnimationO")
    void fantasyweapons$setTendrilO(int v);
}
