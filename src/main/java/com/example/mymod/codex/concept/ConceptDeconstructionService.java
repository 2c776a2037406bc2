/*
 * Manages concept attunement for codex entries: it reads each player's attunement level and
 * per-tier enabled flags from player data, and handles requests that fuse an ingredient to raise
 * the level or flip a tier on or off. handle first checks that the entry is registered, that the
 * player carries a codex and that the entry is discovered, then dispatches by Action. Fusing takes
 * one item from a chosen slot among the first 36, and only when at least two copies of that item
 * exist in the whole inventory. After a fuse or toggle, refreshEntryEffects calls the matching
 * per-entry handler so its effects follow the stored state.
 */
package com.example.mymod.codex.concept;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.GoldenRush.GoldenRushItem;
import com.example.mymod.LegacyChoice.LegacyChoices;
import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.Paladin.Paladin;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.tianshu.TianshuCombatManager;
import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.victory.VictoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ConceptDeconstructionService {
    private ConceptDeconstructionService() {}

    /**
     * Returns the stored level for the entry, or 0 when the player's data can't be resolved.
     */
    public static int level(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getConceptAttunementLevel(entryId)).orElse(0);
    }

    public static boolean enabled(Player player, String entryId, int tier) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.isConceptAttunementEnabled(entryId, tier)).orElse(false);
    }

    /**
     * Gives the same answer as enabled, so a tier counts as active from its flag alone, with no
     * check against the current level.
     */
    public static boolean active(Player player, String entryId, int tier) {
        return enabled(player, entryId, tier);
    }

    /**
     * Counts enabled tiers from 1 up to the smaller of upToTier and the current level, so flags
     * stored above the level are ignored; e.g. level 3, upToTier 5, tiers 1 and 3 enabled gives 2.
     */
    public static int activeCount(Player player, String entryId, int upToTier) {
        return PlayerDataAccess.get(player).resolve().map(data -> {
            int active = 0;
            int max = Math.min(upToTier, data.getConceptAttunementLevel(entryId));
            for (int tier = 1; tier <= max; tier++) if (data.isConceptAttunementEnabled(entryId, tier)) active++;
            return active;
        }).orElse(0);
    }

    /**
     * Counts how many ingredients could be fused: for each accepted item in the first 36 slots,
     * the held count is capped at the whole-inventory copy count minus one, so one copy is always
     * held back.
     */
    public static int ingredientCount(Player player, ConceptDeconstructionDefinition definition) {
        Map<Item, Integer> totals = new HashMap<>();
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (definition.accepts(stack)) totals.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        }
        int total = 0;
        // Example: 3 accepted copies in the main slots plus 1 more elsewhere in the inventory
        // gives min(3, 4 - 1) = 3; a lone copy gives min(1, 0) = 0.
        for (var entry : totals.entrySet()) total += Math.min(entry.getValue(), copiesOf(player, entry.getKey()) - 1);
        return Math.max(0, total);
    }

    /**
     * slot indexes the first 36 slots; spare is true when one copy can be fused without using the
     * item's last copy anywhere in the inventory.
     */
    public record Candidate(int slot, ItemStack stack, boolean spare) {}

    /**
     * Lists every eligible ingredient stack in the first 36 slots; the spare
     * flag marks stacks whose item has at least two copies.
     */
    public static List<Candidate> candidates(Player player,
                                             ConceptDeconstructionDefinition definition) {
        List<Candidate> result = new ArrayList<>();
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (definition.accepts(stack)) result.add(new Candidate(
                    slot, stack, copiesOf(player, stack.m_41720_()) >= 2));
        }
        return result;
    }

    /**
     * Counts the item across every inventory slot.
     */
    static int copiesOf(Player player, Item item) {
        Inventory inventory = player.m_150109_();
        int total = 0;
        // Unlike the ingredient scans, this walks every slot the inventory reports, not just the
        // first 36, so copies outside the main slots also count toward the copy that is kept back.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    /**
     * FUSE and TOGGLE apply to any registered entry; the other three act only for the specific
     * entry handle checks them against and do nothing otherwise.
     */
    public enum Action { FUSE, TOGGLE, TOGGLE_GUARDIAN, TOGGLE_SUPPRESSION, TOGGLE_GUANLAN_FORM }

    /**
     * value is a 1-based slot for FUSE and a tier number for TOGGLE; the other actions ignore it.
     */
    public static void handle(ServerPlayer player, String entryId, Action action, int value) {
        ConceptDeconstructionDefinition definition =
                ConceptDeconstructionRegistry.get(entryId).orElse(null);
        // Unknown entries, players without a codex and undiscovered entries are dropped silently,
        // with no message.
        if (definition == null || !hasCodex(player) || !hasDiscovery(player, entryId)) return;
        // Shifts the value to a 0-based slot; a value of 0 or less becomes negative, which
        // consumeIngredient treats as no slot chosen.
        if (action == Action.FUSE) fuse(player, definition, value - 1);
        else if (action == Action.TOGGLE) toggle(player, definition, value);
        else if (definition.entryId().equals("fantasyweapons:guanlan")
                && action == Action.TOGGLE_GUANLAN_FORM) GuanlanCombat.toggleCounterForm(player);
        else if (definition.entryId().equals("fantasyweapons:guardian_charm")
                && action == Action.TOGGLE_GUARDIAN) {
            // Reads the current setting and stores its negation; the suppression branch below
            // works the same way.
            GuardianCharmHandler.setGuardianEffectSetting(
                    player, !GuardianCharmHandler.guardianEffectSetting(player));
        } else if (definition.entryId().equals("fantasyweapons:guardian_charm")
                && action == Action.TOGGLE_SUPPRESSION) {
            GuardianCharmHandler.setSuppressionSetting(
                    player, !GuardianCharmHandler.suppressionSetting(player));
        }
    }

    private static void fuse(ServerPlayer player, ConceptDeconstructionDefinition definition,
                             int preferredSlot) {
        int current = level(player, definition.entryId());
        // Refuses at the maximum before any ingredient is touched, so a maxed entry never costs an
        // item.
        if (current >= definition.maxAttunement()) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.concept.maximum"), true);
            return;
        }
        // The ingredient is consumed before the level is written; a non-null result is a
        // translation key saying why nothing was consumed, and the level stays unchanged.
        String missingReason = consumeIngredient(player, definition, preferredSlot);
        if (missingReason != null) {
            player.m_5661_(Component.m_237115_(missingReason), true);
            return;
        }
        final int next = current + 1;
        // The new tier is stored and enabled in the same update, so a freshly fused tier starts
        // active.
        PlayerDataAccess.update(player, data -> {
            data.setConceptAttunementLevel(definition.entryId(), next);
            data.setConceptAttunementEnabled(definition.entryId(), next, true);
        }, true);
        // Runs after the data update so the refresh follows the new stored level.
        refreshEntryEffects(player, definition.entryId());
        PlayerTitleService.refresh(player, true);
        // Pitch rises with the new level: level 1 gives 1.07, level 5 gives 1.35.
        player.m_9236_().m_5594_(
                null, player.m_20183_(), SoundEvents.f_11887_,
                SoundSource.PLAYERS, 0.9F, 1.0F + next * 0.07F);
        // The particle burst needs a ServerLevel; in any other level it is skipped.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 36, 0.65, 0.8, 0.65, 0.12);
        }
        player.m_5661_(Component.m_237110_(
                "message.fantasyweapons.concept.fused", next), true);
    }

    private static void toggle(ServerPlayer player, ConceptDeconstructionDefinition definition,
                               int tier) {
        int current = level(player, definition.entryId());
        // Ignores tiers outside 1 to the lower of the current level and the maximum, so only tiers
        // already fused can be toggled.
        if (tier <= 0 || tier > current || tier > definition.maxAttunement()) return;
        // Flips the stored flag; the only feedback is a sound pitched at 1.15 for on and 0.80 for
        // off.
        final boolean newValue = !enabled(player, definition.entryId(), tier);
        PlayerDataAccess.update(player, data -> data.setConceptAttunementEnabled(
                definition.entryId(), tier, newValue), true);
        refreshEntryEffects(player, definition.entryId());
        player.m_9236_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12490_.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, newValue ? 1.15F : 0.80F);
    }

    @Nullable
    private static String consumeIngredient(ServerPlayer player,
                                            ConceptDeconstructionDefinition definition,
                                            int preferredSlot) {
        Inventory inventory = player.m_150109_();
        // No valid slot chosen: if anything is fusable the player is asked to pick one, otherwise
        // missingKey explains why nothing is.
        if (preferredSlot < 0 || preferredSlot >= 36) {
            return ingredientCount(player, definition) > 0
                    ? "message.fantasyweapons.concept.choose_ingredient"
                    : missingKey(player, definition);
        }
        ItemStack stack = inventory.m_8020_(preferredSlot);
        // A tag-matching legacy stack in the chosen slot gets its own message; any other rejected
        // stack falls back to missingKey.
        if (!definition.accepts(stack)) {
            return stack.m_204117_(definition.ingredientTag()) && LegacyChoices.isLegacy(stack)
                    ? "message.fantasyweapons.concept.legacy_ingredient"
                    : missingKey(player, definition);
        }
        // Needs two or more copies across the whole inventory; e.g. a single copy in the chosen
        // slot and none elsewhere is refused rather than consumed.
        if (copiesOf(player, stack.m_41720_()) < 2) {
            return "message.fantasyweapons.concept.last_copy";
        }
        // Removes one item and marks the inventory changed; returning null tells fuse the
        // ingredient was taken.
        stack.m_41774_(1);
        inventory.m_6596_();
        return null;
    }

    /**
     * Legacy wins first, then a missing key when no accepted stack exists; otherwise accepted
     * stacks are present and last_copy is returned.
     */
    private static String missingKey(ServerPlayer player,
                                     ConceptDeconstructionDefinition definition) {
        if (holdsOnlyLegacy(player, definition)) {
            return "message.fantasyweapons.concept.legacy_ingredient";
        }
        return candidates(player, definition).isEmpty()
                ? "message.fantasyweapons.concept.missing_ingredient"
                : "message.fantasyweapons.concept.last_copy";
    }

    /**
     * Becomes true on the first tag-matching legacy stack in the first 36 slots, even if accepted
     * stacks are also held, so the legacy message takes priority in missingKey.
     */
    private static boolean holdsOnlyLegacy(ServerPlayer player,
                                           ConceptDeconstructionDefinition definition) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_204117_(definition.ingredientTag()) && LegacyChoices.isLegacy(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either hand passes for any CodexItem; the first 36 slots are then searched only for the
     * registered codex item.
     */
    private static boolean hasCodex(Player player) {
        if (player.m_21205_().m_41720_() instanceof CodexItem
                || player.m_21206_().m_41720_() instanceof CodexItem) return true;
        for (int i = 0; i < 36; i++)
            if (player.m_150109_().m_8020_(i).m_150930_(MyMod.CODEX.get())) return true;
        return false;
    }

    private static boolean hasDiscovery(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasCodexDiscovery(entryId)).orElse(false);
    }

    /**
     * Dispatches on exact entry ids; an id with no branch here only changes stored data, so an
     * entry whose effects depend on attunement needs its own branch.
     */
    private static void refreshEntryEffects(ServerPlayer player, String entryId) {
        if (entryId.equals(CodexEntries.STARLIGHT_SET.entryId())) StarlightArmorHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:avalon_purification_matrix")) AvalonEffectHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:void_walker")) VoidWalkerStateHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:golden_rush")) GoldenRushItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:celestial_downfall_bow")) CelestialDownfallBowItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:ochokochi")) OchokochiHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:rebirth_sword")) RebirthHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:super_light_bow")) SuperLightBowItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:paladin")) Paladin.refreshAttunement(player);
        else if (entryId.equals(CodexEntries.STASIS_SET.entryId())) StasisArmorHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:ying_jie")) YingJieAscensionManager.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:victory")) VictoryItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:tianshu_edict_sword")) TianshuCombatManager.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:guardian_charm")) GuardianCharmHandler.refreshAttunement(player);
    }
}
