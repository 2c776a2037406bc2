package com.example.mymod.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.kingarmor.boss.EmberArenaAccess;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceService {
    /**
     * Entry id that stands for every appearance entry at once. handle only accepts OPEN and TOP_UP
     * for it and ignores all other actions.
     */
    public static final String ALL_ENTRY_ID = "fantasyweapons:all_appearance_entries";
    /**
     * Reforge price indexed by the number of locked slots. costForLocks clamps the index, so any
     * lock count of four or more costs the last entry.
     */
    private static final int[] LOCK_COSTS = {1, 2, 3, 5, 7};
    /**
     * All-zero UUID that topUp compares against to mean no particular stack. In that case it needs
     * only some eligible weapon and answers with the selection list instead of one stack's state.
     */
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    private WeaponAppearanceService() {
    }

    /**
     * Convenience overload for every action except DEV_UNLOCK, which is the only action that reads
     * the code argument.
     */
    public static void handle(ServerPlayer player,
                              String entryId,
                              Action action,
                              UUID stackId,
                              int subjectSlot) {
        handle(player, entryId, action, stackId, subjectSlot, "");
    }

    public static void handle(ServerPlayer player,
                              String entryId,
                              Action action,
                              UUID stackId,
                              int subjectSlot,
                              String code) {
        // ALL_ENTRY_ID is handled before the registry lookup because no single definition carries
        // it.
        if (ALL_ENTRY_ID.equals(entryId)) {
            if (action == Action.OPEN) {
                sendSelectionAll(player);
            } else if (action == Action.TOP_UP) {
                topUpAll(player);
            }
            return;
        }
        // An unknown entry id, or one the player may not use, is dropped silently with no reply
        // packet. Both cases look the same to the client.
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(entryId).orElse(null);
        if (definition == null || !hasAccess(player, entryId)) {
            return;
        }
        // subjectSlot means different things per action: a slot index for TOGGLE_LOCK and a
        // devPack value for DEV_SET. All other actions ignore it.
        switch (action) {
            case OPEN -> sendSelection(player, definition);
            case SELECT -> sendSelectedState(player, definition, stackId, true, false, 0, -1, "");
            case TOGGLE_LOCK -> toggleLock(player, definition, stackId, subjectSlot);
            case REFORGE -> reforge(player, definition, stackId, false);
            case REFORGE_CONFIRMED -> reforge(player, definition, stackId, true);
            case REFRESH -> sendSelectedState(player, definition, stackId, false, false, 0, -1, "");
            case TOP_UP -> topUp(player, definition, stackId);
            case DEV_SET -> devSet(player, definition, stackId, subjectSlot);
            case DEV_UNLOCK -> devUnlock(player, definition, stackId, code);
        }
    }

    private static void sendSelection(ServerPlayer player, WeaponAppearanceDefinition definition) {
        sendSelection(player, definition, "");
    }

    private static void sendSelection(ServerPlayer player,
                                      WeaponAppearanceDefinition definition,
                                      String messageKey) {
        sendSelection(player, List.of(definition), messageKey);
    }

    /**
     * Builds the list of definitions that hasAccess allows, in registry order. The order matters
     * because sendSelection gives each stack to the first definition that accepts it.
     */
    private static void sendSelectionAll(ServerPlayer player) {
        List<WeaponAppearanceDefinition> visible = new ArrayList<>();
        for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
            if (hasAccess(player, definition.entryId())) {
                visible.add(definition);
            }
        }
        sendSelection(player, visible, "");
    }

    /**
     * Scans the whole inventory and returns one candidate per stack that some given definition
     * accepts. Along the way it writes appearance data to every matched stack, creating,
     * de-duplicating or repairing it as needed. It then sends a mode-0 snapshot, or only an
     * action-bar style message when no stack matched.
     */
    private static void sendSelection(ServerPlayer player,
                                      List<WeaponAppearanceDefinition> definitions,
                                      String messageKey) {
        List<WeaponAppearanceSnapshotPacket.Candidate> candidates = new ArrayList<>();
        Set<UUID> seenInstanceIds = new HashSet<>();
        Inventory inventory = player.m_150109_();
        boolean inventoryChanged = false;
        // A stack accepted by several definitions is listed once, under the first match in the
        // list.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            WeaponAppearanceDefinition definition = null;
            for (WeaponAppearanceDefinition candidate : definitions) {
                if (candidate.accepts(stack)) {
                    definition = candidate;
                    break;
                }
            }
            if (definition == null) {
                continue;
            }
            WeaponAppearanceDefinition eligibleDefinition = definition;
            // Stacks without stored data get fresh data here, so opening the selection initializes
            // new weapons. find, by contrast, skips stacks without data.
            WeaponAppearanceData data = WeaponAppearanceData.read(stack, eligibleDefinition)
                    .orElseGet(() -> WeaponAppearanceData.create(eligibleDefinition, player.m_217043_()));
            // Duplicated instance ids (e.g. from copied stacks) get a fresh id
            if (!seenInstanceIds.add(data.instanceId())) {
                // Only the second and later stacks with a repeated id are renumbered. The first
                // one seen keeps its id, so a client still holding that id finds the same stack.
                data.regenerateInstanceId();
                seenInstanceIds.add(data.instanceId());
                inventoryChanged = true;
            }
            inventoryChanged |= data.repair(eligibleDefinition, player.m_217043_());
            // Saved unconditionally, even when nothing was created or repaired, which is why a
            // non-empty candidate list also counts as a change below.
            data.save(stack);
            candidates.add(new WeaponAppearanceSnapshotPacket.Candidate(
                    eligibleDefinition.entryId(), data.instanceId(), slot, stack.m_41777_()));
        }
        // The sync runs when data was added, renumbered or repaired, and also whenever any stack
        // was rewritten by save. Without it the client could hold stale ids.
        if (inventoryChanged || !candidates.isEmpty()) {
            inventory.m_6596_();
            player.f_36095_.m_38946_();
        }
        if (candidates.isEmpty()) {
            player.m_5661_(
                    Component.m_237115_("message.fantasyweapons.appearance.no_weapon"), true);
            return;
        }
        // Mode 0 is the selection packet. It carries no subject stack, so the stack id is the
        // all-zero UUID and the stack is the empty constant, and the reforge flags, changed mask
        // and unlocked slot stay neutral. The entry id is the single definition's own, or
        // ALL_ENTRY_ID when several are shown.
        ModMessages.sendToPlayer(new WeaponAppearanceSnapshotPacket(
                (byte) 0,
                true,
                definitions.size() == 1 ? definitions.get(0).entryId() : ALL_ENTRY_ID,
                candidates,
                new UUID(0L, 0L),
                ItemStack.f_41583_,
                currencyCount(player),
                lootTokenCount(player),
                false,
                false,
                0,
                -1,
                messageKey), player);
    }

    /**
     * Trades one loot token for two currency stones, then reopens the all-entries selection with
     * the outcome message. The reply is sent even when the trade fails, so the client always gets
     * fresh counts.
     */
    private static void topUpAll(ServerPlayer player) {
        String messageKey;
        if (lootTokenCount(player) <= 0) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else if (!canStoreCurrency(player, 2)) {
            messageKey = "message.fantasyweapons.appearance.inventory_full";
        } else if (!consumeLootToken(player, 1)) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else {
            player.m_150109_().m_150079_(new ItemStack(MyMod.MYRIAD_STONE.get(), 2));
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            messageKey = "message.fantasyweapons.appearance.top_up_complete";
        }
        List<WeaponAppearanceDefinition> visible = new ArrayList<>();
        for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
            if (hasAccess(player, definition.entryId())) {
                visible.add(definition);
            }
        }
        sendSelection(player, visible, messageKey);
    }

    /**
     * Same trade as topUpAll, but tied to one definition. The reply goes either to its selection
     * list or, when stackId names a stack, to that stack's state view.
     */
    private static void topUp(ServerPlayer player,
                              WeaponAppearanceDefinition definition,
                              UUID stackId) {
        if (EMPTY_ID.equals(stackId)) {
            if (!hasEligibleWeapon(player, definition)) {
                player.m_5661_(
                        Component.m_237115_("message.fantasyweapons.appearance.no_weapon"), true);
                return;
            }
        } else if (find(player, definition, stackId).isEmpty()) {
            sendSelection(player, definition, "message.fantasyweapons.appearance.weapon_moved");
            return;
        }
        String messageKey;
        if (lootTokenCount(player) <= 0) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else if (!canStoreCurrency(player, 2)) {
            messageKey = "message.fantasyweapons.appearance.inventory_full";
        } else if (!consumeLootToken(player, 1)) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else {
            player.m_150109_().m_150079_(new ItemStack(MyMod.MYRIAD_STONE.get(), 2));
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            messageKey = "message.fantasyweapons.appearance.top_up_complete";
        }
        if (EMPTY_ID.equals(stackId)) {
            sendSelection(player, definition, messageKey);
        } else {
            sendSelectedState(player, definition, stackId, false, false, 0, -1, messageKey);
        }
    }

    /**
     * Flips the lock on one unlocked, reforgeable slot of the located stack. Out-of-range or
     * non-reforgeable slots are ignored without any reply.
     */
    private static void toggleLock(ServerPlayer player,
                                   WeaponAppearanceDefinition definition,
                                   UUID stackId,
                                   int slot) {
        LocatedAppearance located = find(player, definition, stackId).orElse(null);
        if (located == null) {
            sendSelection(player, definition);
            return;
        }
        WeaponAppearanceData data = located.data();
        if (slot < 0 || slot >= data.unlockedCount()) {
            return;
        }
        if (!definition.slot(slot).reforgeable()) {
            return;
        }
        // Unlocking is always allowed. Locking is refused when it would leave no reforgeable,
        // unlocked slot. For example, with three reforgeable unlocked slots and one already
        // locked, two remain free, so one more lock is allowed and a third is refused.
        boolean nextLock = !data.isLocked(slot);
        // At least one slot must stay free for reforging
        if (nextLock && availableReforgeSlots(data, definition) <= 1) {
            sendSelectedState(player, definition, stackId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.need_unlocked_slot");
            return;
        }
        data.setLocked(slot, nextLock);
        data.save(located.stack());
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // Same sound for both directions. The lower pitch (0.78) marks locking and the higher one
        // (1.18) marks unlocking.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.get(),
                SoundSource.PLAYERS, 0.45F, nextLock ? 0.78F : 1.18F);
        sendSelectedState(player, definition, stackId, false, false, 0, -1, "");
    }

    /**
     * Developer-only override of a slot's option. packed comes from devPack. Every locked slot of
     * the stack is unlocked through unlockNext before the chosen option is written.
     */
    private static void devSet(ServerPlayer player,
                               WeaponAppearanceDefinition definition,
                               UUID stackId,
                               int packed) {
        if (!developer(player)) {
            return;
        }
        LocatedAppearance located = find(player, definition, stackId).orElse(null);
        if (located == null) {
            sendSelection(player, definition);
            return;
        }
        int slot = devSlot(packed);
        int optionIdx = devOption(packed);
        WeaponAppearanceData data = located.data();
        while (!data.allSlotsUnlocked()) {
            data.unlockNext(definition, player.m_217043_());
        }
        int highlight = 0;
        // DEV_ALL picks an option by its index in slot 0's list. It then writes, into every slot,
        // each option whose AppearanceDevCommand.key matches that option's key. highlight collects
        // one bit per written slot; for example, matches in slots 0 and 2 give 0b101 = 5.
        if (slot == DEV_ALL) {
            List<AppearanceOption> first = definition.slot(0).options();
            if (optionIdx < 0 || optionIdx >= first.size()) {
                return;
            }
            String key = AppearanceDevCommand.key(first.get(optionIdx));
            for (int s = 0; s < definition.slotCount(); s++) {
                for (AppearanceOption option : definition.slot(s).options()) {
                    if (AppearanceDevCommand.key(option).equals(key)) {
                        data.setOption(s, option);
                        highlight |= 1 << s;
                    }
                }
            }
        } else {
            if (slot < 0 || slot >= definition.slotCount()) {
                return;
            }
            List<AppearanceOption> options = definition.slot(slot).options();
            if (optionIdx < 0 || optionIdx >= options.size()) {
                return;
            }
            data.setOption(slot, options.get(optionIdx));
            // Single-slot case: the highlight mask has only that slot's bit, e.g. slot 3 gives 8.
            highlight = 1 << slot;
        }
        data.save(located.stack());
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.get(),
                SoundSource.PLAYERS, 0.4F, 1.3F);
        sendSelectedState(player, definition, stackId, false, false, highlight, -1, "");
    }

    /**
     * Tries to open developer access with the given code, then answers with the current stack
     * state and a message for the outcome.
     */
    private static void devUnlock(ServerPlayer player,
                                  WeaponAppearanceDefinition definition,
                                  UUID stackId,
                                  String code) {
        String messageKey;
        if (EmberArenaAccess.locked(player)) {
            messageKey = "message.fantasyweapons.appearance.dev_locked";
        } else if (EmberArenaAccess.tryUnlock(player, code)) {
            player.f_8924_.m_129892_().m_82095_(player);
            messageKey = "message.fantasyweapons.appearance.dev_unlocked";
        } else {
            // locked is queried again after the failed attempt, so the message reflects the state
            // that attempt left behind.
            messageKey = EmberArenaAccess.locked(player)
                    ? "message.fantasyweapons.appearance.dev_locked"
                    : "message.fantasyweapons.appearance.dev_wrong";
        }
        sendSelectedState(player, definition, stackId, false, false, 0, -1, messageKey);
    }

    /**
     * Developer checks (devSet) depend only on EmberArenaAccess.allowed.
     */
    public static boolean developer(ServerPlayer player) {
        return EmberArenaAccess.allowed(player);
    }

    /**
     * Slot value in a devPack result that means apply to every slot. It is the largest value the
     * eight-bit slot field can hold.
     */
    public static final int DEV_ALL = 0xFF;

    // Slot index in the low byte, option index in the next byte
    public static int devPack(int slot, int option) {
        return (slot & 0xFF) | ((option & 0xFF) << 8);
    }

    private static int devSlot(int packed) {
        return packed & 0xFF;
    }

    private static int devOption(int packed) {
        return (packed >> 8) & 0xFF;
    }

    /**
     * Rerolls every unlocked, unlocked-for-reforge slot, in order: locate the stack, require a
     * free slot, ask for confirmation when a JI result could be lost, check the price, roll, then
     * charge and save. All rolls go into a copy, so the stack stays untouched if charging fails.
     */
    private static void reforge(ServerPlayer player,
                                WeaponAppearanceDefinition definition,
                                UUID stackId,
                                boolean confirmed) {
        LocatedAppearance located = find(player, definition, stackId).orElse(null);
        if (located == null) {
            sendSelection(player, definition);
            return;
        }
        WeaponAppearanceData data = located.data();
        if (availableReforgeSlots(data, definition) <= 0) {
            sendSelectedState(player, definition, stackId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.need_unlocked_slot");
            return;
        }
        // The confirmation round trip is only needed when an unconfirmed request would reroll a JI
        // slot that can turn into something else. REFORGE_CONFIRMED skips this check.
        if (!confirmed && hasUnlockedJiSlot(data, definition)) {
            sendSelectedState(player, definition, stackId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.confirm_extreme_reforge", true);
            return;
        }
        // The price depends on how many slots are locked, e.g. two locked slots cost LOCK_COSTS[2]
        // = 3 stones.
        int cost = costForLocks(data.lockedCount());
        if (currencyCount(player) < cost) {
            sendSelectedState(player, definition, stackId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.missing_currency");
            return;
        }
        var random = player.m_217043_();
        WeaponAppearanceData preview = data.copy();
        int changed = 0;
        boolean jiDrawn = false;
        for (int slot = 0; slot < data.unlockedCount(); slot++) {
            if (data.isLocked(slot) || !definition.slot(slot).reforgeable()) {
                continue;
            }
            // The current option and that slot's JI miss counter are passed in along with the
            // configured pity threshold, chance, step and cap. The counter is reset when JI is
            // drawn and incremented otherwise, so misses build up across reforges.
            AppearanceOption drawn = definition.slot(slot).drawWithJiPity(
                    random,
                    data.optionId(slot),
                    data.jiMisses(slot),
                    AppearanceConfig.JI_PITY_THRESHOLD.get(),
                    AppearanceConfig.JI_PITY_CHANCE_AT_THRESHOLD.get().floatValue(),
                    AppearanceConfig.JI_PITY_CHANCE_STEP.get().floatValue(),
                    AppearanceConfig.JI_PITY_CHANCE_CAP.get().floatValue());
            preview.setOption(slot, drawn);
            if (drawn.rarity() == AppearanceRarity.JI) {
                preview.resetJiMisses(slot);
                jiDrawn = true;
            } else {
                preview.incrementJiMisses(slot);
            }
            // changed is a bitmask of rerolled slots. Rerolling slots 0 and 1 gives 3.
            changed |= 1 << slot;
        }
        // A critical reforge is only possible while some slot is still locked away. When it
        // happens it unlocks the next slot at once instead of adding progress.
        boolean critical = !preview.allSlotsUnlocked()
                && random.m_188500_() < AppearanceConfig.REFORGE_CRITICAL_CHANCE.get();
        int unlockedSlot = -1;
        if (critical) {
            unlockedSlot = preview.unlockNext(definition, random);
            changed |= 1 << unlockedSlot;
            jiDrawn |= preview.rarity(unlockedSlot) == AppearanceRarity.JI;
        } else if (!preview.allSlotsUnlocked()) {
            // Each reforge that is not critical adds 4 progress while slots remain locked.
            // Starting from 0, the 25th such reforge reaches 100 and unlocks the next slot.
            preview.setProgress(preview.progress() + 4);
            if (preview.progress() >= 100) {
                unlockedSlot = preview.unlockNext(definition, random);
                changed |= 1 << unlockedSlot;
            }
        }
        // The price is taken only after all rolls succeed. A failure here discards the preview and
        // reports missing currency, leaving the stack as it was.
        if (!consumeCurrency(player, cost)) {
            sendSelectedState(player, definition, stackId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.missing_currency");
            return;
        }
        preview.save(located.stack());
        // Called after the new data is saved to the stack, so it sees the rerolled appearance.
        YingJieAscensionManager.refreshAppearanceAfterReforge(player, located.stack());
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        playReforgeFeedback(player, jiDrawn, unlockedSlot >= 0);
        sendSelectedState(player, definition, stackId, false, critical, changed, unlockedSlot,
                unlockedSlot >= 0 ? "message.fantasyweapons.appearance.slot_unlocked" : "");
    }

    public enum Action {
        OPEN,
        SELECT,
        TOGGLE_LOCK,
        REFORGE,
        REFORGE_CONFIRMED,
        REFRESH,
        TOP_UP,
        DEV_SET,
        DEV_UNLOCK;
    }

    private static void sendSelectedState(ServerPlayer player,
                                          WeaponAppearanceDefinition definition,
                                          UUID stackId,
                                          boolean openSelection,
                                          boolean criticalReforge,
                                          int changedSlots,
                                          int unlockedSlot,
                                          String messageKey) {
        sendSelectedState(player, definition, stackId, openSelection, criticalReforge,
                changedSlots, unlockedSlot, messageKey, false);
    }

    /**
     * Sends a mode-1 packet describing one located stack, with current currency and token counts
     * and the reforge outcome fields. If the stack is gone it only shows weapon_moved, and falls
     * back to the selection list only when openSelection was asked for.
     */
    private static void sendSelectedState(ServerPlayer player,
                                          WeaponAppearanceDefinition definition,
                                          UUID stackId,
                                          boolean openSelection,
                                          boolean criticalReforge,
                                          int changedSlots,
                                          int unlockedSlot,
                                          String messageKey,
                                          boolean extremeConfirmRequired) {
        LocatedAppearance located = find(player, definition, stackId).orElse(null);
        if (located == null) {
            player.m_5661_(
                    Component.m_237115_("message.fantasyweapons.appearance.weapon_moved"), true);
            if (openSelection) {
                sendSelection(player, definition);
            }
            return;
        }
        // Mode 1 carries no candidate list. The client is expected to use the stack id and stack
        // carried here.
        ModMessages.sendToPlayer(new WeaponAppearanceSnapshotPacket(
                (byte) 1,
                openSelection,
                definition.entryId(),
                List.of(),
                stackId,
                located.stack().m_41777_(),
                currencyCount(player),
                lootTokenCount(player),
                criticalReforge,
                extremeConfirmRequired,
                changedSlots,
                unlockedSlot,
                messageKey), player);
    }

    /**
     * True when some reforgeable, unlocked slot currently holds a JI option and its pool also has
     * non-JI options, meaning a reroll could lose the JI result. A slot whose pool is only JI
     * never triggers the confirmation.
     */
    private static boolean hasUnlockedJiSlot(WeaponAppearanceData data,
                                             WeaponAppearanceDefinition definition) {
        for (int slot = 0; slot < data.unlockedCount(); slot++) {
            if (!definition.slot(slot).reforgeable() || data.isLocked(slot)) {
                continue;
            }
            if (data.rarity(slot) == AppearanceRarity.JI
                    && definition.slot(slot).options().stream()
                    .anyMatch(option -> option.rarity() != AppearanceRarity.JI)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the unlocked slots a reforge would reroll: reforgeable and not locked. toggleLock
     * keeps this at one or more, and reforge requires it.
     */
    private static int availableReforgeSlots(WeaponAppearanceData data,
                                             WeaponAppearanceDefinition definition) {
        int count = 0;
        for (int slot = 0; slot < data.unlockedCount(); slot++) {
            if (definition.slot(slot).reforgeable() && !data.isLocked(slot)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first accepted stack whose stored instance id equals stackId. Stacks without
     * appearance data are skipped, not initialized. A matching stack is repaired and saved before
     * it is returned, so callers always work with repaired data.
     */
    private static Optional<LocatedAppearance> find(ServerPlayer player,
                                                    WeaponAppearanceDefinition definition,
                                                    UUID stackId) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!definition.accepts(stack)) {
                continue;
            }
            Optional<WeaponAppearanceData> data = WeaponAppearanceData.read(stack, definition);
            if (data.isPresent() && data.get().instanceId().equals(stackId)) {
                WeaponAppearanceData located = data.get();
                if (located.repair(definition, player.m_217043_())) {
                    located.save(stack);
                    inventory.m_6596_();
                }
                return Optional.of(new LocatedAppearance(slot, stack, located));
            }
        }
        return Optional.empty();
    }

    private static boolean hasEligibleWeapon(ServerPlayer player,
                                             WeaponAppearanceDefinition definition) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (definition.accepts(inventory.m_8020_(slot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the counts of every currency stone stack in all inventory slots.
     */
    public static int currencyCount(ServerPlayer player) {
        int total = 0;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(MyMod.MYRIAD_STONE.get())) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    public static int lootTokenCount(ServerPlayer player) {
        return player.m_150109_().m_18947_(MyMod.LOOT_TOKEN.get());
    }

    /**
     * Negative inputs are treated as zero and inputs above the table as its last index, so
     * costForLocks(-1) is 1 and costForLocks(9) is 7.
     */
    public static int costForLocks(int locked) {
        return LOCK_COSTS[Math.max(0, Math.min(LOCK_COSTS.length - 1, locked))];
    }

    /**
     * Checks the total first, so nothing is removed unless the full amount exists. It then drains
     * stacks in slot order; for example, a cost of 3 over stacks of 1 and 5 takes 1 and then 2.
     */
    private static boolean consumeCurrency(ServerPlayer player, int amount) {
        if (currencyCount(player) < amount) {
            return false;
        }
        int remaining = amount;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_150930_(MyMod.MYRIAD_STONE.get())) {
                continue;
            }
            int removed = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(removed);
            remaining -= removed;
        }
        inventory.m_6596_();
        return remaining == 0;
    }

    /**
     * Same all-or-nothing drain as consumeCurrency, applied to loot tokens.
     */
    private static boolean consumeLootToken(ServerPlayer player, int amount) {
        if (lootTokenCount(player) < amount) {
            return false;
        }
        int remaining = amount;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_150930_(MyMod.LOOT_TOKEN.get())) {
                continue;
            }
            int removed = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(removed);
            remaining -= removed;
        }
        inventory.m_6596_();
        return remaining == 0;
    }

    /**
     * Adds up the free room in existing stone stacks, plus one full stone stack's capacity for
     * each empty slot below f_35974_'s size. It returns as soon as the running total covers
     * amount. For example, a stone stack holding 63 of 64 gives 1, so two stones still need
     * another stack or an empty slot.
     */
    private static boolean canStoreCurrency(ServerPlayer player, int amount) {
        int capacity = 0;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(MyMod.MYRIAD_STONE.get())) {
                capacity += Math.max(0, stack.m_41741_() - stack.m_41613_());
            } else if (stack.m_41619_() && slot < inventory.f_35974_.size()) {
                capacity += MyMod.MYRIAD_STONE.get().m_7968_().m_41741_();
            }
            if (capacity >= amount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Access needs two things: a codex item somewhere on the player, and a recorded codex
     * discovery for this entry id. A player without player data is refused.
     */
    private static boolean hasAccess(ServerPlayer player, String entryId) {
        if (!hasCodex(player)) {
            return false;
        }
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasCodexDiscovery(entryId))
                .orElse(false);
    }

    /**
     * Any CodexItem instance in the stacks returned by m_21205_ or m_21206_ counts. The inventory
     * scan, however, matches only the MyMod.CODEX item itself.
     */
    private static boolean hasCodex(ServerPlayer player) {
        if (player.m_21205_().m_41720_() instanceof CodexItem
                || player.m_21206_().m_41720_() instanceof CodexItem) {
            return true;
        }
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_150930_(MyMod.CODEX.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A JI draw gets its own sound, higher volume and pitch, and 32 particles instead of 12.
     * Otherwise the pitch is 1.08 when a slot was unlocked and 0.92 when not.
     */
    private static void playReforgeFeedback(ServerPlayer player, boolean jiDrawn, boolean unlocked) {
        player.m_9236_().m_5594_(null, player.m_20183_(),
                jiDrawn ? SoundEvents.f_11859_ : SoundEvents.f_11887_,
                SoundSource.PLAYERS,
                jiDrawn ? 1.15F : 0.75F,
                jiDrawn ? 1.3F : unlocked ? 1.08F : 0.92F);
        // Particles are only sent when the player's level is a ServerLevel.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(jiDrawn ? ParticleTypes.f_123810_ : ParticleTypes.f_123809_,
                    player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    jiDrawn ? 32 : 12, 0.55D, 0.8D, 0.55D, jiDrawn ? 0.08D : 0.04D);
        }
    }

    /**
     * The result of find: the inventory slot index, the stack itself, and its already repaired
     * appearance data. Writing to the stack changes the player's real item.
     */
    private record LocatedAppearance(int inventorySlot, ItemStack stack, WeaponAppearanceData data) {
    }
}
