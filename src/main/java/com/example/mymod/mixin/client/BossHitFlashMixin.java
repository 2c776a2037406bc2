/*
 * Intercepts the overlay-coordinate lookup for living entities. For the mod's bosses during a hurt
 * flash, it returns coordinates with a computed whiteness instead of vanilla's. HitFlash decides
 * whether a hit flashes and how white it is at a given moment. The flash is skipped when HitFlash
 * is disabled, when the death timer has started, or when RebirthClient reports a recent cut on the
 * entity.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.RebirthSword.client.RebirthClient;
import com.example.mymod.client.anim.HitFlash;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Flashes bosses white when they are hit, through the renderer's overlay coordinates.
 * The flash is toned down inside the arena.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class BossHitFlashMixin {

    @Inject(method = "getOverlayCoords", at = @At("HEAD"), cancellable = true)
    private static void fantasyweapons$bossHitFlash(LivingEntity entity, float whiteOverlayProgress,
                                                    CallbackInfoReturnable<Integer> cir) {
        if (!HitFlash.ENABLED || entity.f_20916_ <= 0 || entity.f_20917_ <= 0
                || entity.f_20919_ > 0) {
            return; // not hurt, or the death animation owns the channel
        }
        // A legion entity counts only when isChampion() is true. Because && binds tighter than ||,
        // the pattern match and the champion test are grouped together.
        boolean boss = entity instanceof NewKingBossEntity
                || entity instanceof GentlemanKnightEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion();
        if (!boss || RebirthClient.cutRecently(entity.m_19879_())) {
            return;
        }
        // Ticks since the hit: for example, f_20917_ of 10 and f_20916_ of 7 give an age of 3. The
        // world time minus age is the tick the hit began, and that is what HitFlash.flashes
        // receives.
        int age = entity.f_20917_ - entity.f_20916_;
        boolean duel = EmberArenaClient.inArena();
        if (!HitFlash.flashes(entity.m_19879_(), entity.m_9236_().m_46467_() - age, duel)) {
            return;
        }
        float into = age + Minecraft.m_91087_().m_91296_();
        double white = HitFlash.whiteness(into);
        if (white < 0) {
            return;
        }
        if (duel) {
            // For example, a whiteness of 0.9 becomes 0.6 in the arena. The Math.max below still
            // keeps vanilla's own progress when that is larger.
            white *= 2.0 / 3.0;
        }
        cir.setReturnValue(OverlayTexture.m_118093_(
                OverlayTexture.m_118088_((float) Math.max(white, whiteOverlayProgress)),
                OverlayTexture.m_118096_(false)));
    }
}
