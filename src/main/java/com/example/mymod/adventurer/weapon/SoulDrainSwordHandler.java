/*
 * Tracks the soul drain sword's charge through server damage events. onLivingHurt doubles a hit
 * made with a fully charged sword and records it. onLivingDamage then spends the souls and heals
 * the attacker if the same player and stack still deal positive damage. onLivingDeath adds a soul
 * when a player kills a Monster while holding the sword. The two static collections link these
 * events within one tick and are emptied at the end of each server tick and when the server stops,
 * and they keep a target killed by the spending strike from giving a soul back.
 */
package com.example.mymod.adventurer.weapon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulDrainSwordHandler {
    // Empowered strikes awaiting their damage event, keyed by target id; cleared every tick
    private static final Map<UUID, PendingSoulStrike> PENDING_STRIKES = new HashMap<>();
    // Targets hit by a soul-consuming strike this tick, so their death grants no new soul
    private static final Set<UUID> CONSUMED_STRIKE_TARGETS = new HashSet<>();

    private SoulDrainSwordHandler() {
    }

    /**
     * HIGH priority doubles the damage before lower-priority hurt handlers run, such as the armor
     * breaker's LOW one, which then adds its bonus to the doubled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player) {
            return;
        }

        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof SoulDrainSword)
                || SoulDrainSword.getSouls(stack) < SoulDrainSword.MAX_SOULS) {
            return;
        }

        event.setAmount(event.getAmount() * 2.0F);
        // A second charged hit on the same target in the same tick overwrites this entry.
        PENDING_STRIKES.put(event.getEntity().m_20148_(), new PendingSoulStrike(player.m_20148_(), stack));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        PendingSoulStrike pending = PENDING_STRIKES.remove(target.m_20148_());
        // The entry is removed before any check, so each record is examined once. The stack check
        // is by identity, so swapping to another stack between the two events, or a zero-damage
        // result, keeps the souls.
        if (pending == null
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player
                || !player.m_20148_().equals(pending.attackerId())
                || player.m_21205_() != pending.weapon()
                || event.getAmount() <= 0.0F) {
            return;
        }

        SoulDrainSword.setSouls(pending.weapon(), 0);
        CONSUMED_STRIKE_TARGETS.add(target.m_20148_());
        // Heals half the damage, capped at the target's m_21223_ value. For example, 30 damage
        // against 12 heals 6.0.
        player.m_5634_(Math.min(event.getAmount(), target.m_21223_()) * 0.5F);
        player.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Both entries are dropped on every death before any filter, so a dead target's id never
        // lingers until the tick ends.
        PENDING_STRIKES.remove(event.getEntity().m_20148_());
        boolean consumedByStrike = CONSUMED_STRIKE_TARGETS.remove(event.getEntity().m_20148_());
        if (!(event.getEntity() instanceof Monster)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player
                || consumedByStrike) {
            return;
        }

        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof SoulDrainSword)) {
            return;
        }

        // A kill made by the spending strike is skipped above, so the sword ends at 0 rather than
        // 1 after it.
        SoulDrainSword.addSoul(stack);
        player.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Clearing at END limits both collections to one tick's hits; a record whose damage
            // event never came is dropped here.
            PENDING_STRIKES.clear();
            CONSUMED_STRIKE_TARGETS.clear();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing here keeps entries from carrying over to a later server started in the same
        // process.
        PENDING_STRIKES.clear();
        CONSUMED_STRIKE_TARGETS.clear();
    }

    /**
     * Holds the exact stack instance, which onLivingDamage compares by reference to what the
     * player holds.
     */
    private record PendingSoulStrike(UUID attackerId, ItemStack weapon) {
    }
}
