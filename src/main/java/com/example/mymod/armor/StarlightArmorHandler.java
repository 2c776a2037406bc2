/*
 * Server-side logic for the four-piece Starlight set: it counts worn pieces and turns that count,
 * plus the attunements ConceptDeconstructionService reports as active, into attribute modifiers,
 * marked mob effects, a timed effect, damage dodges and effect denial. Equipment changes, login
 * and respawn all go through refresh, which rebuilds modifiers and effects from the current state,
 * so calling it again does not stack bonuses. The static ABSORPTION_PLAYERS set is the state that
 * refresh, the tick handler and logout share. The tick handler keeps the timed parts current
 * between refreshes, while the hurt and effect events count pieces live.
 */
package com.example.mymod.armor;

import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.StarlightDodgePacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarlightArmorHandler {

    /**
     * Fixed UUIDs let each modifier be found and replaced on every refresh instead of stacking, so
     * each must stay distinct from the others.
     */
    private static final UUID FULL_SET_HEALTH_ID = UUID.fromString("3700c160-31a7-4ad5-ae24-4cfed0c09891");
    private static final UUID PIECE_HEALTH_ID = UUID.fromString("3c181a40-e932-4c40-b90d-5a8d7038c8aa");
    private static final UUID PIECE_SPEED_ID = UUID.fromString("9b3de9cb-c93b-4e8f-b10a-64ec32d54908");
    private static final UUID ATTUNEMENT_HEALTH_ID = UUID.fromString("72221afc-b5cb-4cb0-b736-8bbbc3b153fd");
    private static final String ENTRY_ID = CodexEntries.STARLIGHT_SET.entryId();
    /**
     * Persistent-data keys recording that this handler granted the matching effect, so only
     * effects it added get removed later; the keys use two namespaces, and renaming one would
     * leave markers already saved under the old key unread.
     */
    private static final String NIGHT_VISION_MARKER = "mymod:starlight_night_vision";
    private static final String RESISTANCE_MARKER = "mymod:starlight_resistance";
    private static final String FIRE_RESISTANCE_MARKER = "mymod:starlight_fire_resistance";
    private static final String LUCK_MARKER = "fantasyweapons:starlight_luck";
    private static final String WATER_BREATHING_MARKER = "fantasyweapons:starlight_water_breathing";

    /**
     * UUIDs of players wearing two or more pieces, filled by refresh and read every tick; it lives
     * only in memory, so login and respawn rebuild it through refresh and logout drops the entry.
     */
    private static final Set<UUID> ABSORPTION_PLAYERS = new HashSet<>();

    private StarlightArmorHandler() {
    }

    /**
     * Adds one per armor slot whose item is the matching Starlight class, so the result is 0 to 4.
     */
    public static int countEquippedSetPieces(Player player) {
        int count = 0;
        if (player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof StarlightCrown) count++;
        if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof StarlightChestplate) count++;
        if (player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof StarlightLeggings) count++;
        if (player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof StarlightBoots) count++;
        return count;
    }

    /**
     * With all four pieces on a player, every slot gets the transparent texture; otherwise the leg
     * slot uses layer 2 and the rest layer 1, e.g. three pieces give starlight_layer_2.png for the
     * leggings.
     */
    public static String armorTexture(Entity entity, EquipmentSlot slot) {
        if (entity instanceof Player player && countEquippedSetPieces(player) == 4) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        return "fantasyweapons:textures/models/armor/starlight_layer_"
                + (slot == EquipmentSlot.LEGS ? "2" : "1") + ".png";
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Skips non-players, levels with f_46443_ set, and changes to slots whose type is not
        // ARMOR.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || event.getSlot().m_20743_() != EquipmentSlot.Type.ARMOR) {
            return;
        }
        refresh(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops only the in-memory entry; modifiers and markers stay on the player and are rebuilt
        // by refresh at the next login.
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || countEquippedSetPieces(player) != 4) {
            return;
        }

        // The dodge chance is 1/3 with the sixth attunement and 1/4 otherwise; the roll dodges
        // when the random float is below it, e.g. 0.30 dodges only with the sixth.
        boolean sixth = hasAttunement(player, 6);
        float chance = sixth ? (1.0F / 3.0F) : 0.25F;
        if (player.m_217043_().m_188501_() >= chance) {
            return;
        }

        // Cancelling discards the whole hit, then the player heals the full blocked amount with
        // the sixth attunement or a third of it otherwise, e.g. 9 damage heals 9 or 3.
        event.setCanceled(true);
        player.m_5634_(sixth ? event.getAmount() : event.getAmount() / 3.0F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 2.0F, 1.5F);
        // Sends the dodge packet with this entity's id to clients within 64 blocks in the same
        // dimension.
        ModMessages.sendToAllAround(new StarlightDodgePacket(player.m_19879_()),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0D);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }

        Player player = event.player;
        long gameTime = player.m_9236_().m_46467_();

        // The effect is granted on ticks where game time is a multiple of its duration, so each
        // grant starts as the previous one runs out: every 100 ticks with the fourth attunement,
        // otherwise every 200, with amplifier 1 when the fourth or first attunement is active.
        if (ABSORPTION_PLAYERS.contains(player.m_20148_())) {
            boolean fourth = hasAttunement(player, 4);
            int duration = fourth ? 100 : 200;
            int amplifier = fourth || hasAttunement(player, 1) ? 1 : 0;
            if (gameTime % duration == 0L) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, amplifier, false, false, true));
            }
        }

        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        int equipped = countEquippedSetPieces(player);
        // Every 20 ticks the attunement bonus is recomputed while the set is complete, and once
        // more after it breaks while the modifier is still present, so that call removes it.
        if (gameTime % 20L == 0L && (equipped == 4
                || (health != null && health.m_22111_(ATTUNEMENT_HEALTH_ID) != null))) {
            updateAttunementHealth(player, equipped, hasAttunement(player, 6));
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Denies f_19599_ outright for a player with three or more pieces and the fifth
        // attunement; refresh removes any instance already active.
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19599_
                && countEquippedSetPieces(player) >= 3
                && hasAttunement(player, 5)) {
            event.setResult(Event.Result.DENY);
        }
    }

    public static void clearRuntimeData(UUID playerId) {
        ABSORPTION_PLAYERS.remove(playerId);
    }

    /**
     * Re-applies the Starlight passive state for the player based on the
     * currently worn pieces and unlocked attunements.
     */
    public static void refreshAttunement(Player player) {
        refresh(player);
    }

    private static void refresh(Player player) {
        // Calls on a level with f_46443_ set do nothing; all of this state is changed on the
        // server side.
        if (player.m_9236_().f_46443_) {
            return;
        }

        int equipped = countEquippedSetPieces(player);
        boolean third = hasAttunement(player, 3);
        boolean fifth = hasAttunement(player, 5);
        boolean sixth = hasAttunement(player, 6);

        // A full set adds a flat 8 health; each piece adds 10% to total health and 10% to
        // f_22279_, or 11% with the third attunement, e.g. four pieces give +40% and +44%; an
        // amount of 0 removes the modifier.
        updateModifier(player.m_21051_(Attributes.f_22276_), FULL_SET_HEALTH_ID,
                "Starlight Health Boost", equipped == 4 ? 8.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        updateModifier(player.m_21051_(Attributes.f_22276_), PIECE_HEALTH_ID,
                "Starlight health bonus", equipped * 0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player.m_21051_(Attributes.f_22279_), PIECE_SPEED_ID,
                "Starlight speed bonus", equipped * (third ? 0.11D : 0.10D),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Must run after the piece modifiers, because it divides by their combined multiplier.
        updateAttunementHealth(player, equipped, sixth);

        // Two pieces enable the night-vision and luck markers (luck also needs attunement 2);
        // three pieces add resistance, fire resistance and, with attunement 5, water breathing.
        updateOwnedEffect(player, MobEffects.f_19611_, NIGHT_VISION_MARKER, equipped >= 2);
        updateOwnedEffect(player, MobEffects.f_19606_, RESISTANCE_MARKER, equipped >= 3);
        updateOwnedEffect(player, MobEffects.f_19607_, FIRE_RESISTANCE_MARKER, equipped >= 3);
        updateOwnedEffect(player, MobEffects.f_19621_, LUCK_MARKER, equipped >= 2 && hasAttunement(player, 2));
        updateOwnedEffect(player, MobEffects.f_19608_, WATER_BREATHING_MARKER,
                equipped >= 3 && fifth);

        if (equipped >= 3 && fifth) {
            player.m_21195_(MobEffects.f_19599_);
        }

        // Membership in this set is what drives the timed effect in onPlayerTick.
        if (equipped >= 2) {
            ABSORPTION_PLAYERS.add(player.m_20148_());
        } else {
            ABSORPTION_PLAYERS.remove(player.m_20148_());
        }

        // Once the modifiers above change, the value from m_21223_ is lowered to the cap from
        // m_21233_ if it exceeds it, e.g. after pieces come off.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Fires the advancement trigger on every server refresh, including ones where the
            // piece count did not change.
            StarlightArmorCountTrigger.INSTANCE.trigger(serverPlayer);
        }
    }

    /**
     * Checks whether attunement number index is active under the Starlight codex entry; this class
     * asks for indices 1 to 6.
     */
    private static boolean hasAttunement(Player player, int index) {
        return ConceptDeconstructionService.active(player, ENTRY_ID, index);
    }

    private static void updateAttunementHealth(Player player, int equipped, boolean sixth) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health == null) {
            return;
        }
        // The old bonus is always removed first, so the value read below excludes it, and a broken
        // set or a missing sixth attunement leaves no bonus at all.
        health.m_22120_(ATTUNEMENT_HEALTH_ID);
        if (equipped != 4 || !sixth) {
            return;
        }
        double currentValue = health.m_22135_();
        // The target is a total of 60, so no bonus is added once the value already reaches it.
        if (currentValue >= 60.0D) {
            return;
        }
        // Scale the flat bonus so it still reaches 60 after the multiplicative modifiers apply
        double multiplier = 1.0D;
        // Multiplies (1 + amount) over every MULTIPLY_TOTAL modifier: with only the four-piece 0.4
        // one that is 1.4, so a current value of 46 gives a flat bonus of (60 - 46) / 1.4 = 10.
        for (AttributeModifier modifier : health.m_22122_()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                multiplier *= 1.0D + modifier.m_22218_();
            }
        }
        // Guards the division below against a zero or negative product.
        if (multiplier <= 0.0D) {
            return;
        }
        health.m_22118_(new AttributeModifier(ATTUNEMENT_HEALTH_ID,
                "Starlight sixth attunement health", (60.0D - currentValue) / multiplier,
                AttributeModifier.Operation.ADDITION));
    }

    /**
     * When disabled, the effect is removed only if this handler's marker is set, so the same
     * effect from another source is left alone unless a marker from an earlier grant is still
     * present.
     */
    private static void updateOwnedEffect(Player player, MobEffect effect,
                                          String marker, boolean enabled) {
        if (enabled) {
            // Re-applied on every refresh while enabled, with duration -1, amplifier 0, ambient
            // true and particles off.
            player.m_7292_(new MobEffectInstance(effect, -1, 0, true, false));
            player.getPersistentData().m_128379_(marker, true);
        } else if (player.getPersistentData().m_128471_(marker)) {
            player.m_21195_(effect);
            player.getPersistentData().m_128473_(marker);
        }
    }

    private static void updateModifier(AttributeInstance attribute, UUID id, String name, double amount,
                                       AttributeModifier.Operation operation) {
        if (attribute == null) {
            return;
        }
        // Iterates a copy because modifiers are removed inside the loop; any modifier with this
        // name but another UUID is removed, clearing same-named leftovers.
        for (AttributeModifier modifier : new ArrayList<>(attribute.m_22122_())) {
            if (modifier.m_22214_().equals(name) && !modifier.m_22209_().equals(id)) {
                attribute.m_22130_(modifier);
            }
        }
        // Then replaces by id: remove, and add back only for a non-zero amount, so 0 means no
        // modifier.
        attribute.m_22120_(id);
        if (amount != 0.0D) {
            attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
        }
    }
}
