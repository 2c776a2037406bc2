/*
 * Hooks two points of LivingEntity, on the client side only. When swing() first writes swingTime,
 * HeavyBlows.swingStarted is told about the swing along with its duration from the shadowed
 * m_21304_(). After getAttackAnim computes its progress, HeavyBlows.attackAnim may substitute
 * another value. Both hooks return early on server-side levels.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.client.feel.HeavyBlows;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link HeavyBlows} track client-side swings and reshape the attack animation.
 */
@Mixin(LivingEntity.class)
abstract class HeavyBlowSwingMixin {

    @Shadow
    private int m_21304_() {
        // This body is not used once the shadow binds to the target's own method.
        throw new AssertionError(); // the swing duration
    }

    /** Reports a client-side swing as it starts. */
    @Inject(method = "swing(Lnet/minecraft/world/InteractionHand;Z)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;swingTime:I",
                    opcode = Opcodes.PUTFIELD, ordinal = 0))
    private void fantasyweapons$heavySwingStarted(InteractionHand hand, boolean sendToClient,
                                                  CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!self.m_9236_().m_5776_()) {
            return;
        }
        // The ordinal-0 injection point puts this call just before the first write to swingTime
        // inside swing().
        HeavyBlows.swingStarted(self, this.m_21304_());
    }

    /** Replaces the client-side attack animation progress when {@link HeavyBlows} changes it. */
    @Inject(method = "getAttackAnim", at = @At("RETURN"), cancellable = true)
    private void fantasyweapons$heavySwingHeld(float partialTicks, CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!self.m_9236_().m_5776_()) {
            return;
        }
        float vanilla = cir.getReturnValueF();
        float held = HeavyBlows.attackAnim(self, partialTicks, vanilla);
        // Only a changed value is written back, so when HeavyBlows returns vanilla's progress
        // unchanged, the original return stands.
        if (held != vanilla) {
            cir.setReturnValue(held);
        }
    }
}
