/*
 * Hooks the end of entity serialization so that a motion vector kept by AuthorityFreeze reaches
 * saved data instead of the live one.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.Divine.authority.AuthorityFreeze;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Writes the motion saved by {@link AuthorityFreeze} to the tag being serialized, replacing the
 * entity's current motion.
 */
@Mixin(Entity.class)
public abstract class AuthorityFreezeSaveMixin {
    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void authority$saveMotion(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        Vec3 motion = AuthorityFreeze.savedMotion((Entity) (Object) this);
        // A null result means no motion is held for this entity, so the tag keeps the motion that
        // the vanilla save wrote.
        if (motion == null) {
            return;
        }
        // Builds a three-element list of doubles, one per vector component in order, which is the
        // shape stored under the Motion key.
        ListTag values = new ListTag();
        values.add(DoubleTag.m_128500_(motion.f_82479_));
        values.add(DoubleTag.m_128500_(motion.f_82480_));
        values.add(DoubleTag.m_128500_(motion.f_82481_));
        // The injection point is RETURN, so this put runs after vanilla has written its own Motion
        // entry and overwrites it in the returned tag.
        cir.getReturnValue().m_128365_("Motion", values);
    }
}
