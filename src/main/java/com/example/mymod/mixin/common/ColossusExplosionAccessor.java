/*
 * Gives read access to the private radius field of Explosion, through a cast to this interface.
 */
package com.example.mymod.mixin.common;

import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Explosion.class)
public interface ColossusExplosionAccessor {
    @Accessor("radius")
    float colossus$radius();
}
