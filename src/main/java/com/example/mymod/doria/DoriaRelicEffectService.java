/*
 * Decides on the server whether a stack's blessing counts, and turns blessed gear into fixed
 * attribute bonuses. A blessing is active only when its marker names the holding player as owner
 * and the world saved data calls it canonical; the other predicates each check part of that.
 * refreshAttributes adds or removes one modifier per attribute by a fixed id, so repeated calls do
 * not stack bonuses. clearAttributes removes all three.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Server-authoritative effects keyed by the exact canonical blessing carried by an ItemStack. */
public final class DoriaRelicEffectService {
    /**
     * These are flat additions, and armor and toughness are granted under the same condition.
     */
    public static final double ATTACK_DAMAGE_BONUS = 2.0D;
    public static final double ARMOR_BONUS = 2.0D;
    public static final double TOUGHNESS_BONUS = 2.0D;

    /**
     * Fixed ids let reconcileModifier find the modifier it added on an earlier call; a changed id
     * would no longer match modifiers already on players.
     */
    private static final UUID ATTACK_DAMAGE_ID = UUID.fromString("88e5b069-cf99-48f8-bb82-77dc99a16101");
    private static final UUID ARMOR_ID = UUID.fromString("88e5b069-cf99-48f8-bb82-77dc99a16102");
    private static final UUID TOUGHNESS_ID = UUID.fromString("88e5b069-cf99-48f8-bb82-77dc99a16103");

    private DoriaRelicEffectService() {}

    public static boolean isActiveFor(Player player, ItemStack stack) {
        // On the client this returns false, so effects are decided only on the server.
        if (player == null || stack == null || stack.m_41619_() || player.m_9236_().f_46443_) return false;
        var server = player.m_20194_();
        if (server == null) return false;
        var marker = DoriaItemIdentity.readBlessing(stack).orElse(null);
        return marker != null
                && marker.ownerId().equals(player.m_20148_())
                && DoriaConsecrationSavedData.get(server).isCanonical(marker);
    }

    /**
     * Unlike isActiveFor, this ignores the owner: any canonical marker passes.
     */
    public static boolean isCanonical(MinecraftServer server, ItemStack stack) {
        return server != null && stack != null && !stack.m_41619_()
                && DoriaItemIdentity.readBlessing(stack)
                .filter(DoriaConsecrationSavedData.get(server)::isCanonical).isPresent();
    }

    /**
     * This checks only the owner, not whether the marker is still canonical.
     */
    public static boolean isOwnedMarkerFor(Player player, ItemStack stack) {
        return player != null && stack != null && !stack.m_41619_() && DoriaItemIdentity.readBlessing(stack)
                .filter(marker -> marker.ownerId().equals(player.m_20148_())).isPresent();
    }

    public static boolean unlocksDivineBoots(Player player, ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_150930_(MyMod.DIVINE_BOOTS.get()) && isActiveFor(player, stack);
    }

    public static void refreshAttributes(ServerPlayer player) {
        // Only the main hand counts, so a blessed weapon held in the offhand grants nothing.
        boolean weapon = isActiveFor(player, player.m_21205_())
                && DoriaRelicClassifier.classify(player.m_21205_()) == DoriaRelicType.WEAPON;
        boolean armor = false;
        // One active armor piece in any of the four slots is enough, and extra pieces add nothing:
        // two blessed pieces still give +2 armor and +2 toughness.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.m_6844_(slot);
            if (isActiveFor(player, stack) && DoriaRelicClassifier.classify(stack) == DoriaRelicType.ARMOR) {
                armor = true;
                break;
            }
        }
        reconcileModifier(player, Attributes.f_22281_, ATTACK_DAMAGE_ID, "Doria relic attack damage", ATTACK_DAMAGE_BONUS, weapon);
        reconcileModifier(player, Attributes.f_22284_, ARMOR_ID, "Doria relic armor", ARMOR_BONUS, armor);
        reconcileModifier(player, Attributes.f_22285_, TOUGHNESS_ID, "Doria relic armor toughness", TOUGHNESS_BONUS, armor);
    }

    public static void clearAttributes(ServerPlayer player) {
        reconcileModifier(player, Attributes.f_22281_, ATTACK_DAMAGE_ID, "Doria relic attack damage", ATTACK_DAMAGE_BONUS, false);
        reconcileModifier(player, Attributes.f_22284_, ARMOR_ID, "Doria relic armor", ARMOR_BONUS, false);
        reconcileModifier(player, Attributes.f_22285_, TOUGHNESS_ID, "Doria relic armor toughness", TOUGHNESS_BONUS, false);
    }

    /**
     * Adds the modifier only when it is missing and removes it only when present. An existing
     * modifier with the id is kept as it is, even if its amount differs.
     */
    private static void reconcileModifier(ServerPlayer player, Attribute attribute, UUID id, String name,
                                          double amount, boolean active) {
        var instance = player.m_21051_(attribute);
        // An entity without this attribute is left unchanged.
        if (instance == null)
            return;
        var existing = instance.m_22111_(id);
        if (!active) {
            if (existing != null)
                instance.m_22130_(existing);
            return;
        }
        if (existing == null)
            instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }
}
