/*
 * Grants and revokes the Azure Command chestplate's flight on the server, and adjusts how much
 * harm its wearer takes. Each end-of-tick pass registers the chestplate's FlightSource with
 * FlightSourceManager while the chest slot holds the chestplate, and removes it otherwise. The
 * same pass then adds or removes an armor penalty, found again each tick by its fixed modifier
 * UUID. reconcileFlight repeats the registration step on demand and then asks the manager to
 * reconcile. The hurt handler scales damage to wearers unless the source is CELESTIAL_JUDGMENT.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class AerialCommandEffectHandler {

    /**
     * A fixed UUID lets the tick handler find the same modifier on every tick, skip adding it
     * again, and later remove it.
     */
    private static final UUID ARMOR_REDUCTION_MODIFIER_UUID = UUID.fromString("d6d9e2fa-4cbd-4c09-a79e-3b2a38c3d1d7");

    /**
     * Stays valid only while the chest slot still holds the chestplate, so the manager can drop
     * the source if the item leaves between ticks.
     */
    private static final FlightSource AZURE_COMMAND_FLIGHT = new FlightSource() {
        @Override
        public String id() { return FlightSourceIds.AZURE_COMMAND; }
        @Override
        public boolean grantsMayfly() { return true; }
        @Override
        public boolean isStillValid(ServerPlayer player) {
            return player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
        }
    };

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Client-side players are skipped; flight sources and attributes are handled on the server
        // only.
        if (!(event.player instanceof ServerPlayer player)) return;
        boolean isWearing = player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
        if (isWearing) {
            FlightSourceManager.register(player, AZURE_COMMAND_FLIGHT);
        } else {
            FlightSourceManager.remove(player, FlightSourceIds.AZURE_COMMAND);
        }
        GameType gameMode = player.f_8941_.m_9290_();
        boolean isGodified = GodformHandler.isGodified(player);
        // The penalty applies only when the chestplate is worn, the mode is neither creative nor
        // spectator, the abilities flag f_35935_ is set and the player is not godified; any other
        // combination falls through to the removal branch.
        if (isWearing && gameMode != GameType.CREATIVE && gameMode != GameType.SPECTATOR && player.m_150110_().f_35935_ && !isGodified) {
            AttributeInstance armorAttr = player.m_21051_(Attributes.f_22284_);
            // The lookup guard keeps the modifier at a single copy instead of adding it again on
            // every tick.
            if (armorAttr != null && armorAttr.m_22111_(ARMOR_REDUCTION_MODIFIER_UUID) == null) {
                // A flat -8 is added to the armor value, so 20 armor becomes 12 while the penalty
                // holds.
                AttributeModifier modifier = new AttributeModifier(ARMOR_REDUCTION_MODIFIER_UUID, "Flying Armor Reduction", -8.0, AttributeModifier.Operation.ADDITION);
                player.m_21051_(Attributes.f_22284_).m_22118_(modifier);
            }
        } else {
            AttributeInstance armorAttr = player.m_21051_(Attributes.f_22284_);
            // Removal runs only when the modifier is actually present.
            if (armorAttr != null && armorAttr.m_22111_(ARMOR_REDUCTION_MODIFIER_UUID) != null) {
                player.m_21051_(Attributes.f_22284_).m_22120_(ARMOR_REDUCTION_MODIFIER_UUID);
            }
        }
    }

    /**
     * Re-derive this player's chestplate-based flight registration and reconcile
     * mayfly.
     */
    public static void reconcileFlight(ServerPlayer player) {
        // Uses the same chest-slot check as the tick handler, so callers can refresh flight at
        // once instead of waiting for the next tick.
        boolean isWearing = player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
        if (isWearing) FlightSourceManager.register(player, AZURE_COMMAND_FLIGHT);
        else FlightSourceManager.remove(player, FlightSourceIds.AZURE_COMMAND);
        // Reconcile runs after the register or remove step, so mayfly reflects the updated set of
        // sources.
        FlightSourceManager.reconcile(player);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // Damage of the CELESTIAL_JUDGMENT type bypasses the reduction entirely.
        if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;
        Player player = (Player) event.getEntity();
        // Armor index 2 is the chest slot in the inventory's armor list.
        ItemStack chestplate = player.m_150109_().m_36052_(2);
        if (chestplate.m_41619_() || chestplate.m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get()) return;
        if (!player.m_150110_().f_35935_) {
            // Damage is scaled only while the f_35935_ flag is clear; for example, a 10-point hit
            // becomes 9.
            DamageMitigation.scale(event, 0.9F);
        }
    }
}
