/*
 * Three handlers share one per-player skill timer that holds the level time until which a Steady
 * Step window stays open. Being hurt by another living entity while the leg slot holds
 * MyMod.STEADY_STEP_LEGGINGS sets the window to now plus 60 ticks and adds a +2 ADDITION modifier
 * on Attributes.f_22278_. While the window is open, hurt events whose source is
 * DamageTypes.f_268671_ are passed to DamageMitigation.scale with 0.4. Each END-phase tick
 * re-checks the window and the item, keeps the modifier in step, and clears the timer once the
 * window has closed.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SteadyStepLeggingsHandler {
    /**
     * The stored value is an absolute level time, not a remaining duration.
     */
    private static final String ACTIVE_TIMER = "steady_step_active_until";
    private static final int EFFECT_DURATION_TICKS = 60;
    private static final UUID KNOCKBACK_RESISTANCE_ID = UUID.fromString("5da4d44f-ffad-4b5a-befb-c42dd7cc79cb");

    private SteadyStepLeggingsHandler() {}

    /**
     * HIGH priority runs this before normal-priority listeners, and before onFallDamage in this
     * class.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof LivingEntity owner) || owner == player) {
            return;
        }
        if (!player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.STEADY_STEP_LEGGINGS.get())) {
            return;
        }

        // Each qualifying hit resets the expiry rather than adding to it, e.g. a hit at 500 gives
        // 560, and a later hit at 540 moves it to 600.
        long expiresAt = player.m_9236_().m_46467_() + EFFECT_DURATION_TICKS;
        PlayerDataAccess.update(player, data -> data.setSkillTimer(ACTIVE_TIMER, expiresAt), false);
        // The modifier is applied at once instead of waiting for the next tick.
        updateKnockbackModifier(player, true);
    }

    /**
     * LOWEST priority means this runs after every higher-priority listener on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFallDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        // Only this damage type is handled, and no attacker is required here.
        if (!event.getSource().m_276093_(DamageTypes.f_268671_)) {
            return;
        }
        // The window test reads only the stored expiry; whether the modifier is present is not
        // consulted.
        if (!player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.STEADY_STEP_LEGGINGS.get()) || !isActive(player)) {
            return;
        }
        DamageMitigation.scale(event, 0.4F);
    }

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        Player player = event.player;
        long expiresAt = getExpiresAt(player);
        // The comparison is strictly greater, so at exactly time 560 a window that expires at 560
        // is already closed.
        boolean active = player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.STEADY_STEP_LEGGINGS.get())
            && expiresAt > player.m_9236_().m_46467_();

        updateKnockbackModifier(player, active);
        // Clearing only when a positive expiry is stored avoids a data write on every tick. Taking
        // the leggings off also clears the timer, even if time remained.
        if (!active && expiresAt > 0L) {
            PlayerDataAccess.update(player, data -> data.clearSkillTimer(ACTIVE_TIMER), false);
        }
    }

    private static boolean isActive(Player player) {
        // Uses the same strict comparison as the tick handler, so both agree on when the window
        // ends.
        return getExpiresAt(player) > player.m_9236_().m_46467_();
    }

    private static long getExpiresAt(Player player) {
        // Missing player data reads as 0, so the window counts as closed whenever the level time
        // is not negative.
        return PlayerDataAccess.get(player)
            .map(data -> data.getSkillTimer(ACTIVE_TIMER))
            .orElse(0L);
    }

    private static void updateKnockbackModifier(Player player, boolean active) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22278_);
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.m_22111_(KNOCKBACK_RESISTANCE_ID);
        // The existence check keeps the modifier single: it is added only when absent and removed
        // only when present.
        if (active && existing == null) {
            instance.m_22118_(new AttributeModifier(
                KNOCKBACK_RESISTANCE_ID,
                "Steady Step knockback resistance",
                2D,
                AttributeModifier.Operation.ADDITION
            ));
        } else if (!active && existing != null) {
            instance.m_22120_(KNOCKBACK_RESISTANCE_ID);
        }
    }
}
