package com.example.mymod.mixin.client;

import com.example.mymod.kingarmor.boss.court.client.CourtFinale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Court Finale's fires burn without their smoke: campfire particles are skipped on the
 * client for the fires {@link CourtFinale} marks as quiet.
 */
@Mixin(CampfireBlock.class)
abstract class CourtFinaleSmokeMixin {

    @Inject(method = "makeParticles", at = @At("HEAD"), cancellable = true)
    private static void fw$noSmokeInTheFinale(Level level, BlockPos pos, boolean isSignal,
            boolean lotsOfSmoke, CallbackInfo ci) {
        // The f_46443_ check comes first, so quietFire is consulted only when it is true. A cancel
        // drops this call's particles for that campfire alone.
        if (level.f_46443_ && CourtFinale.quietFire(pos)) {
            ci.cancel();
        }
    }
}
