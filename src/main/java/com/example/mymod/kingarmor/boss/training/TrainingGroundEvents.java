/*
 * Forge listeners at the lowest priority that pass damage and critical hits on training dummies to
 * TrainingGroundManager. Events for any other entity return at once.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.combat.ExecutionDamageTraits;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrainingGroundEvents {
    private TrainingGroundEvents() { }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof TrainingDummyEntity dummy)) return;
        if (ExecutionDamageTraits.isExecution(event)) {
            float maximum = dummy.m_21223_();
            // A positive execution is raised to at least m_21223_() but recorded capped at that
            // value. Against 20 reported health, a 3-damage execution deals 20 and records 20, and
            // a 50-damage one deals 50 and still records 20.
            if (event.getAmount() > 0.0F) event.setAmount(Math.max(event.getAmount(), maximum));
            // Only conditional executions get the "execution" label.
            String detail = ExecutionDamageTraits.isConditionalExecution(event) ? "execution" : null;
            TrainingGroundManager.recordDamage(dummy, event.getSource(), Math.min(event.getAmount(), maximum), detail, true);
            return;
        }
        // Other damage is first reshaped by applyProtectionSimulation, and the adjusted amount is
        // the one recorded.
        event.setAmount(TrainingGroundManager.applyProtectionSimulation(dummy, event.getSource(), event.getAmount()));
        TrainingGroundManager.recordDamage(dummy, event.getSource(), event.getAmount(), null);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCritical(CriticalHitEvent event) {
        if (!(event.getTarget() instanceof TrainingDummyEntity dummy)) return;
        // ALLOW always counts as critical, DEFAULT counts only when the hit is a vanilla critical,
        // and DENY never counts.
        boolean crit = event.getResult() == Event.Result.ALLOW || (event.getResult() == Event.Result.DEFAULT && event.isVanillaCritical());
        if (crit) TrainingGroundManager.critical(dummy, event.getEntity());
    }
}
