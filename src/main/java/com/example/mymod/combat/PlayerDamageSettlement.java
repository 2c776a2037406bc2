/*
 * Runs the last steps of a LivingDamageEvent and returns the damage that remains, or 0 when the
 * event is canceled. For a ServerPlayer taking positive damage, LanceCombat.answer runs first, and
 * then saveLife runs a fixed chain of handlers, any of which may cancel the event or cut its
 * amount. TimeShieldHandler.recordDamage sees only events that are still uncanceled after this.
 */
package com.example.mymod.combat;

import com.example.mymod.Divine.DivineBoots.DivineBootsEventHandler;
import com.example.mymod.EffectHandler.UnyieldingChestplateEffectHandler;
import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.VoidWalker.VoidWalkerAutoActivationHandler;
import com.example.mymod.YingJie.BingJieHandler;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.shield.TimeShieldHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/** Final settlement steps for a damage event, including a player's life-saving effects. */
public final class PlayerDamageSettlement {
    private PlayerDamageSettlement() {
    }

    public static float finish(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return 0.0F;
        }

        // Any target that is not a ServerPlayer, and any event with zero damage, goes straight to
        // the final record step.
        if (event.getEntity() instanceof ServerPlayer && event.getAmount() > 0.0F) {
            LanceCombat.answer(event);
            // answer may reduce the amount to zero, in which case the life-saving handlers are not
            // run.
            if (event.getAmount() > 0.0F) {
                saveLife(event);
            }
        }

        // Checked again because saveLife may have canceled the event.
        if (event.isCanceled()) {
            return 0.0F;
        }
        TimeShieldHandler.recordDamage(event);
        return event.getAmount();
    }

    /**
     * Each handler runs only when the earlier ones left the event uncanceled. After
     * DivineBootsEventHandler the test is on the amount being at or below zero, not on
     * cancellation. PaladinHandler, TimeShieldHandler and VoidWalkerAutoActivationHandler then run
     * one after another with no checks between them.
     */
    private static void saveLife(LivingDamageEvent event) {
        GuardianCharmHandler.preventSixthAttunementDeath(event);
        if (event.isCanceled()) {
            return;
        }
        BingJieHandler.onPlayerTakingFatalDamageInBingJie(event);
        if (event.isCanceled()) {
            return;
        }
        GuardianCharmHandler.onLivingDamage(event);
        if (event.isCanceled()) {
            return;
        }
        DivineBootsEventHandler.onLivingDamage(event);
        if (event.getAmount() <= 0.0F) {
            return;
        }
        UnyieldingChestplateEffectHandler.onLivingDamage(event);
        if (event.isCanceled()) {
            return;
        }
        PaladinHandler.onDamage(event);
        TimeShieldHandler.onDamage(event);
        VoidWalkerAutoActivationHandler.onLivingDamage(event);
    }
}
