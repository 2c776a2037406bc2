/*
 * Applies the iron guard set bonuses on the server. Every tenth server tick, at the end phase,
 * refresh walks all online players. A player wearing two or more pieces gets a knockback
 * resistance modifier while crouching or using a shield. A player wearing four pieces who has
 * friendly living entities within 16 blocks gives both itself and those allies extra armor and
 * speed. RESONANCE_TARGETS records who currently holds those resonance modifiers, so refresh can
 * strip them from entities that drop out and server stop can strip them all. Hurt events on
 * players apply damage scaling tied to the same piece counts.
 */
package com.example.mymod.kingarmor.iron_guard;

import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingdomIronGuardHandler {
    /**
     * Fixed UUIDs let each modifier be found and removed by id on later ticks, and keep the three
     * bonuses from colliding with each other.
     */
    private static final UUID STANCE_KNOCKBACK_UUID = UUID.fromString("8504ef0b-e7d8-4ba3-bbfa-0eb099295910");
    private static final UUID RESONANCE_ARMOR_UUID = UUID.fromString("0e0c19f6-019d-4b2e-8212-a213d3c65d71");
    private static final UUID RESONANCE_SPEED_UUID = UUID.fromString("21ed0ace-bcac-4e60-a7c2-0f3249a52488");
    /**
     * Adds 1.0 to knockback resistance, whose vanilla range tops out at 1.0, so a player in stance
     * reaches the maximum of that attribute.
     */
    private static final AttributeModifier STANCE_KNOCKBACK = new AttributeModifier(
            STANCE_KNOCKBACK_UUID,
            "Kingdom iron guard stance",
            1.0D,
            AttributeModifier.Operation.ADDITION
    );
    private static final AttributeModifier RESONANCE_ARMOR = new AttributeModifier(
            RESONANCE_ARMOR_UUID,
            "Kingdom iron guard resonance armor",
            1.0D,
            AttributeModifier.Operation.ADDITION
    );
    /**
     * MULTIPLY_TOTAL scales the final speed by 1.05, so a base of 0.1 becomes 0.105.
     */
    private static final AttributeModifier RESONANCE_SPEED = new AttributeModifier(
            RESONANCE_SPEED_UUID,
            "Kingdom iron guard resonance speed",
            0.05D,
            AttributeModifier.Operation.MULTIPLY_TOTAL
    );
    /**
     * Keyed by entity UUID. It holds every entity that refresh last gave resonance modifiers to,
     * so they can be removed later.
     */
    private static final Map<UUID, LivingEntity> RESONANCE_TARGETS = new HashMap<>();

    private KingdomIronGuardHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Skipping ticks that are not multiples of 10 runs refresh twice a second at the normal 20
        // ticks per second.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) {
            return;
        }
        refresh(event.getServer());
    }

    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        int pieces = countPieces(player);
        // The two reductions are checked separately, so a four-piece wearer in stance hit by
        // damage in the tag gets both scale calls, 0.85 and then 0.3.
        if (pieces >= 2 && isHoldingLine(player)) {
            DamageMitigation.scale(event, 0.85F);
        }
        if (pieces == 4 && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            DamageMitigation.scale(event, 0.3F);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (LivingEntity target : RESONANCE_TARGETS.values()) {
            removeResonance(target);
        }
        // Clearing after removal keeps the static map from holding entities across a server
        // restart in the same process.
        RESONANCE_TARGETS.clear();
    }

    private static void refresh(MinecraftServer server) {
        Map<UUID, LivingEntity> active = new HashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            updateStance(player);
            if (countPieces(player) == 4) {
                AABB range = player.m_20191_().m_82400_(16.0D);
                Set<LivingEntity> allies = new HashSet<>(player.m_9236_().m_6443_(LivingEntity.class, range,
                        candidate -> isFriendly(player, candidate)));
                // A four-piece wearer with no allies in range gets nothing itself; the wearer is
                // added only when at least one ally is found.
                if (!allies.isEmpty()) {
                    active.put(player.m_20148_(), player);
                    for (LivingEntity ally : allies) {
                        active.put(ally.m_20148_(), ally);
                    }
                }
            }
        }
        // Iterates over a copy because entries are removed from RESONANCE_TARGETS inside the loop.
        for (Map.Entry<UUID, LivingEntity> entry : new HashMap<>(RESONANCE_TARGETS).entrySet()) {
            if (!active.containsKey(entry.getKey())) {
                removeResonance(entry.getValue());
                RESONANCE_TARGETS.remove(entry.getKey());
            }
        }
        for (Map.Entry<UUID, LivingEntity> entry : active.entrySet()) {
            // Re-applying every cycle does no harm, since applyResonance skips modifiers that are
            // already present.
            applyResonance(entry.getValue());
            RESONANCE_TARGETS.put(entry.getKey(), entry.getValue());
        }
    }

    private static void updateStance(ServerPlayer player) {
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback == null) {
            return;
        }
        boolean stance = countPieces(player) >= 2 && isHoldingLine(player);
        // Checking for the id first matters because adding a modifier whose UUID is already
        // applied throws.
        if (stance && knockback.m_22111_(STANCE_KNOCKBACK_UUID) == null) {
            knockback.m_22118_(STANCE_KNOCKBACK);
        } else if (!stance) {
            knockback.m_22120_(STANCE_KNOCKBACK_UUID);
        }
    }

    private static boolean isHoldingLine(ServerPlayer player) {
        return player.m_6047_() || (player.m_6117_() && player.m_21211_().m_41720_() instanceof ShieldItem);
    }

    private static int countPieces(ServerPlayer player) {
        int count = 0;
        for (ItemStack stack : player.m_6168_()) {
            if (stack.m_41720_() instanceof KingdomIronGuardArmorItem) {
                count++;
            }
        }
        return count;
    }

    private static boolean isFriendly(ServerPlayer player, LivingEntity candidate) {
        // Order matters here. Dead entities, the wearer and Enemy mobs are rejected first, and
        // tamed animals and iron golems return their own test without falling back to the team
        // check.
        if (!candidate.m_6084_() || candidate == player || candidate instanceof Enemy) {
            return false;
        }
        if (LegionRelations.isOwnedLegionMember(player, candidate)) {
            return true;
        }
        if (candidate instanceof TamableAnimal tamable) {
            return tamable.m_21830_(player);
        }
        if (candidate instanceof IronGolem golem) {
            // Any player-built golem counts, not only one built by this wearer.
            return golem.m_28876_();
        }
        return player.m_7307_(candidate);
    }

    private static void applyResonance(LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (armor != null && armor.m_22111_(RESONANCE_ARMOR_UUID) == null) {
            armor.m_22118_(RESONANCE_ARMOR);
        }
        if (speed != null && speed.m_22111_(RESONANCE_SPEED_UUID) == null) {
            speed.m_22118_(RESONANCE_SPEED);
        }
    }

    /**
     * Removes by UUID only, so nothing changes for an entity that never had the modifiers.
     */
    private static void removeResonance(LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (armor != null) {
            armor.m_22120_(RESONANCE_ARMOR_UUID);
        }
        if (speed != null) {
            speed.m_22120_(RESONANCE_SPEED_UUID);
        }
    }
}
