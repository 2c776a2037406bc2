/*
 * Server-side handling for the Doria relic menu covers opening it from a held consecration item,
 * checking it again later, and applying the consecrate or clear actions the client sends. openMenu
 * checks the item and sends sanctuary owners to the resonance screen. Otherwise it opens the menu
 * with the slot, source id, cancellation flag and a fresh session id. handleMenuAction throttles
 * each player through LAST_ACTION, checks the menu with isMenuValid and checks the cooldown, then
 * dispatches the action. Consecrate and clear change the saved records and the blessing tags on
 * items, then call finishMutation to refresh the player. Two public helpers remove blessings or
 * records that have passed to another player.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.doria.menu.DoriaRelicMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class DoriaRelicService {
    /**
     * Game time of each player's last menu action, keyed by player UUID and shared by every
     * handleMenuAction call. Entries are only ever overwritten, and the whole map is emptied by
     * clearRuntimeState.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();

    private DoriaRelicService() { }

    public static void openMenu(ServerPlayer player, InteractionHand hand) {
        // 40 is the offhand slot index
        int slot = hand == InteractionHand.MAIN_HAND
                ? player.m_150109_().f_35977_
                : 40;
        // The slot is checked once before reconcileInventory and again afterwards, so the menu
        // opens only if the slot still holds the consecration item after reconciliation.
        if (!player.m_150109_().m_8020_(slot).m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            return;
        }
        DoriaPersistenceService.reconcileInventory(player);
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (!stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            return;
        }
        // This source id is sent to the client and stored in the menu, and isMenuValid and
        // consecrate later require the stack to still carry it.
        UUID sourceId = DoriaItemIdentity.ensureSourceId(stack);
        DoriaConsecrationRecord active = DoriaConsecrationSavedData.get(player.f_8924_)
                .findByOwner(player.m_20148_()).orElse(null);
        // A sanctuary owner goes straight to the resonance screen, and this happens before the
        // cooldown check, so a cooldown never blocks that path.
        if (active != null && active.mode() == DoriaConsecrationMode.SANCTUARY) {
            DoriaSanctuaryService.openResonance(player);
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        if (DoriaSanctuaryService.cooldownUntil(player) > now) {
            feedback(player, "message.fantasyweapons.doria.cooldown");
            return;
        }
        // The flag is true only when the player's active record is a relic. It reaches the menu on
        // both sides through the constructor and the extra data.
        boolean cancellation = active != null && active.mode() == DoriaConsecrationMode.RELIC;
        UUID sessionId = UUID.randomUUID();
        // The extra buffer writes the slot, source id, cancellation flag and session id in this
        // order, and whatever reads it on the client must use the same order.
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                        (windowId, inventory, ignored) ->
                                new DoriaRelicMenu(windowId, inventory, slot, sourceId,
                                        cancellation, sessionId),
                        Component.m_237115_("gui.fantasyweapons.doria.relic.title")),
                extra -> {
                    extra.m_130130_(slot);
                    extra.m_130077_(sourceId);
                    extra.writeBoolean(cancellation);
                    extra.m_130077_(sessionId);
                });
        player.f_36095_.m_38946_();
    }

    /**
     * A menu stays valid only while its slot is in range and holds a consecration item with the
     * same source id, and while the player has either no record or a relic record. A sanctuary
     * record makes it invalid.
     */
    public static boolean isMenuValid(ServerPlayer player, DoriaRelicMenu menu) {
        if (menu.sourceInventorySlot() < 0
                || menu.sourceInventorySlot() >= player.m_150109_().m_6643_()) {
            return false;
        }
        ItemStack stack = player.m_150109_().m_8020_(menu.sourceInventorySlot());
        if (!stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())) return false;
        // If the source id is missing or differs from the one the menu was opened with, the filter
        // leaves the Optional empty and the menu is invalid.
        if (DoriaItemIdentity.readSourceId(stack).filter(menu.sourceId()::equals).isEmpty()) return false;
        DoriaConsecrationRecord active = DoriaConsecrationSavedData.get(player.f_8924_)
                .findByOwner(player.m_20148_()).orElse(null);
        return active == null || active.mode() == DoriaConsecrationMode.RELIC;
    }

    public static void handleMenuAction(ServerPlayer player, DoriaRelicMenu menu,
                                        DoriaMenuActionPacket packet) {
        long now = player.f_8924_.m_129783_().m_46467_();
        // put stores the new time before the throttle check, so dropped packets also push the
        // window forward. Example: packets at ticks 100, 101 and 102 are all dropped after an
        // action at tick 99, because each is only 1 tick after the one before it.
        Long previous = LAST_ACTION.put(player.m_20148_(), now);
        if (previous != null && now - previous < 2L) return;
        // An invalid menu is closed instead of left open.
        if (!isMenuValid(player, menu)) {
            player.m_6915_();
            return;
        }
        if (DoriaSanctuaryService.cooldownUntil(player) > now) {
            feedback(player, "message.fantasyweapons.doria.cooldown");
            player.m_6915_();
            return;
        }
        // Any action other than these two is ignored after passing all the checks.
        if (packet.action() == DoriaMenuActionPacket.Action.CONSECRATE_SLOT) {
            consecrate(player, menu, packet.value());
        } else if (packet.action() == DoriaMenuActionPacket.Action.CLEAR_RELIC) {
            clear(player, menu);
        }
    }

    private static void consecrate(ServerPlayer player, DoriaRelicMenu menu, int target) {
        Inventory inventory = player.m_150109_();
        // The target must be a real slot and must not be the source slot itself.
        if (target < 0 || target >= inventory.m_6643_()
                || target == menu.sourceInventorySlot()) {
            feedback(player, "message.fantasyweapons.doria.invalid_relic");
            return;
        }
        DoriaPersistenceService.reconcileInventory(player);
        ItemStack source = inventory.m_8020_(menu.sourceInventorySlot());
        ItemStack targetStack = inventory.m_8020_(target);
        // The source must still be the consecration item, and the target must be exactly one item
        // that is not itself a consecration item.
        if (!source.m_150930_(MyMod.DORIAS_CONSECRATION.get()) || targetStack.m_41619_()
                || targetStack.m_41613_() != 1
                || targetStack.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            feedback(player, "message.fantasyweapons.doria.invalid_relic");
            return;
        }
        Optional<UUID> source_id = DoriaItemIdentity.readSourceId(source);
        if (source_id.isEmpty() || !source_id.get().equals(menu.sourceId())) {
            feedback(player, "message.fantasyweapons.doria.invalid_source");
            return;
        }
        // DENIED gets its own message, and any other ineligible type falls through to the generic
        // invalid-relic message.
        DoriaRelicType type = DoriaRelicClassifier.classify(targetStack);
        if (type == DoriaRelicType.DENIED) {
            feedback(player, "message.fantasyweapons.doria.no_response");
            return;
        }
        if (!type.eligible()) {
            feedback(player, "message.fantasyweapons.doria.invalid_relic");
            return;
        }
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(player.f_8924_);
        DoriaConsecrationRecord source_record = data.findBySource(source_id.get()).orElse(null);
        // A record for this source that belongs to another player blocks consecration, so one
        // player cannot take over another player's source.
        if (source_record != null && !source_record.ownerId().equals(player.m_20148_())) {
            feedback(player, "message.fantasyweapons.doria.invalid_source");
            return;
        }
        // The player's current record, if there is one, is the one being replaced, and a sanctuary
        // record cannot be replaced from this menu.
        DoriaConsecrationRecord replaced = data.findByOwner(player.m_20148_()).orElse(null);
        if (replaced != null && replaced.mode() == DoriaConsecrationMode.SANCTUARY) {
            feedback(player, "message.fantasyweapons.doria.already_active");
            return;
        }

        DoriaBlessingIdentity target_identity =
                DoriaItemIdentity.readBlessing(targetStack).orElse(null);
        // When the target already carries a blessing from the same source that the current record
        // accepts, nothing changes and the player is told it is already the relic.
        if (replaced != null && target_identity != null
                && replaced.blessingIdentity().accepts(target_identity)
                && replaced.sourceRelicId().equals(source_id.get())) {
            feedback(player, "message.fantasyweapons.doria.already_relic");
            return;
        }

        // This copy is taken before any tag is changed, and it is written back on the failure path
        // below so the target's blessing and Unbreakable flag are undone.
        ItemStack displaced = targetStack.m_41777_();
        if (replaced != null) {
            // The old record is removed before activate, and it is activated again if the new
            // record fails.
            data.remove(replaced.recordId());
        }
        if (DoriaItemIdentity.hasBlessingMarker(targetStack)) {
            DoriaItemIdentity.stripBlessing(targetStack);
        }
        // The next revision is read here but is saved on the source only after activation
        // succeeds, so a failure leaves the source's counter as it was.
        long revision = DoriaItemIdentity.nextRevision(source);
        UUID nonce = UUID.randomUUID();
        DoriaConsecrationRecord record = DoriaConsecrationRecord.relic(UUID.randomUUID(),
                player.m_20148_(), player.m_36316_().getName(), source_id.get(), revision,
                player.f_8924_.m_129783_().m_46467_(), nonce);
        DoriaItemIdentity.writeBlessing(targetStack, record.blessingIdentity());
        targetStack.m_41784_().m_128379_("Unbreakable", true);
        // On failure the inventory slot is reset to the earlier copy, and the old record is
        // activated again so the player keeps their previous relic.
        if (!data.activate(record)) {
            // Activation failed: restore the untouched target stack and the
            // previously active record.
            inventory.m_6836_(target, displaced);
            if (replaced != null) {
                data.activate(replaced);
            }
            feedback(player, "message.fantasyweapons.doria.relic_failed");
            return;
        }
        DoriaItemIdentity.setRevisionCounter(source, revision);
        // Every other stack with a blessing marker whose tag is missing or not accepted by the new
        // identity loses its blessing. The target slot is skipped.
        stripOtherInventoryBlessings(player, target, record.blessingIdentity());
        finishMutation(player);
        feedback(player, "message.fantasyweapons.doria.relic_established");
        player.m_6915_();
    }

    /**
     * Only a relic record is cleared. Its record is removed first, then every inventory stack
     * whose blessing that identity accepts is stripped.
     */
    private static void clear(ServerPlayer player, DoriaRelicMenu menu) {
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(player.f_8924_);
        DoriaConsecrationRecord record = data.findByOwner(player.m_20148_()).orElse(null);
        if (record == null || record.mode() != DoriaConsecrationMode.RELIC) {
            feedback(player, "message.fantasyweapons.doria.no_active_relic");
            return;
        }
        data.remove(record.recordId());
        stripBlessingIdentity(player, record.blessingIdentity());
        finishMutation(player);
        feedback(player, "message.fantasyweapons.doria.relic_cleared");
        player.m_6915_();
    }

    /**
     * Handles a stack that carries another player's blessing. The owner's relic record for that
     * source is removed only if the blessing is canonical and the owner holds no accepted copy.
     * The stack itself loses its blessing whenever this method gets past the early return, even if
     * the record is kept.
     */
    public static void revokeTransferredBlessing(ServerPlayer player, ItemStack stack) {
        DoriaBlessingIdentity tag = DoriaItemIdentity.readBlessing(stack).orElse(null);
        if (tag == null || tag.ownerId().equals(player.m_20148_())) return;
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(player.f_8924_);
        // ownerStillHasCanonicalCopy returns false when the owner is offline, so an offline
        // owner's record is removed whenever the tag is canonical.
        if (data.isCanonical(tag) && !ownerStillHasCanonicalCopy(player, tag)) {
            data.findBySource(tag.sourceRelicId())
                    .filter(record -> record.mode() == DoriaConsecrationMode.RELIC)
                    .filter(record -> record.blessingIdentity().accepts(tag))
                    .ifPresent(record -> data.remove(record.recordId()));
            ServerPlayer owner = player.f_8924_.m_6846_().m_11259_(tag.ownerId());
            if (owner != null) {
                DoriaPersistenceService.repairPlayerSummary(owner);
                DoriaRelicEffectService.refreshAttributes(owner);
                DoriaSanctuaryService.syncState(owner);
            }
        }
        DoriaItemIdentity.stripBlessing(stack);
    }

    /**
     * Removes the relic record for the given source when it belongs to a
     * different player, and strips the matching blessing from that player's
     * inventory if they are online.
     */
    public static boolean releaseTransferredSource(ServerPlayer player, UUID sourceId) {
        // The method returns true only when a relic record owned by someone else was found and
        // remove actually returned it. If the previous owner is offline, the record is gone but
        // their items keep their blessing tags.
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(player.f_8924_);
        DoriaConsecrationRecord record = data.findBySource(sourceId).orElse(null);
        if (record == null || record.ownerId().equals(player.m_20148_())
                || record.mode() != DoriaConsecrationMode.RELIC) {
            return false;
        }
        if (data.remove(record.recordId()).isEmpty()) return false;
        ServerPlayer previousOwner = player.f_8924_.m_6846_().m_11259_(record.ownerId());
        if (previousOwner != null) {
            stripBlessingIdentity(previousOwner, record.blessingIdentity());
            DoriaPersistenceService.repairPlayerSummary(previousOwner);
            DoriaRelicEffectService.refreshAttributes(previousOwner);
            // Both of the previous owner's menus are broadcast, in the same order as
            // finishMutation, so their open screens show the stripped stacks.
            previousOwner.f_36096_.m_38946_();
            previousOwner.f_36095_.m_38946_();
            DoriaSanctuaryService.syncState(previousOwner);
        }
        return true;
    }

    private static boolean ownerStillHasCanonicalCopy(ServerPlayer player,
                                                      DoriaBlessingIdentity identity) {
        ServerPlayer owner = player.f_8924_.m_6846_().m_11259_(identity.ownerId());
        if (owner == null) return false;
        // Every slot of the owner's inventory is scanned, and the first blessing the identity
        // accepts counts as a copy.
        for (int i = 0; i < owner.m_150109_().m_6643_(); i++) {
            if (DoriaItemIdentity.readBlessing(owner.m_150109_().m_8020_(i))
                    .filter(identity::accepts).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static void stripOtherInventoryBlessings(ServerPlayer player, int keep,
                                                     DoriaBlessingIdentity identity) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (i == keep) continue;
            ItemStack stack = player.m_150109_().m_8020_(i);
            // Stacks without a marker are skipped. Stacks with a marker but an unreadable tag are
            // stripped as well.
            if (!DoriaItemIdentity.hasBlessingMarker(stack)) continue;
            Optional<DoriaBlessingIdentity> tag = DoriaItemIdentity.readBlessing(stack);
            if (tag.isEmpty() || !identity.accepts(tag.get())) {
                DoriaItemIdentity.stripBlessing(stack);
            }
        }
    }

    private static void stripBlessingIdentity(ServerPlayer player, DoriaBlessingIdentity id) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (DoriaItemIdentity.readBlessing(stack).filter(id::accepts).isPresent()) {
                DoriaItemIdentity.stripBlessing(stack);
            }
        }
    }

    /**
     * This runs after each successful mutation: the summary is repaired, attributes refreshed,
     * both menus broadcast and sanctuary state synced, in that order.
     */
    private static void finishMutation(ServerPlayer player) {
        DoriaPersistenceService.repairPlayerSummary(player);
        DoriaRelicEffectService.refreshAttributes(player);
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        DoriaSanctuaryService.syncState(player);
    }

    private static void feedback(ServerPlayer player, String key) {
        // The key is sent as a translatable component, so the text comes from the language files.
        player.m_240418_(Component.m_237115_(key), true);
    }

    /**
     * Package-private reset of the throttle map, which otherwise keeps one entry per player who
     * has used the menu.
     */
    static void clearRuntimeState() {
        LAST_ACTION.clear();
    }
}
