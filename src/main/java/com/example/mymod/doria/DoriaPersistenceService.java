/*
 * Brings each player's saved summary and inventory back in line with the world-level consecration
 * saved data, which the code treats as the authority. repairPlayerSummary copies the record id
 * that the world holds for the player into their player data. reconcileInventory walks every
 * inventory slot. It fixes consecration items whose source id is missing, duplicated or recorded
 * under another owner, and it strips, revokes or completes blessing markers. It then refreshes
 * relic attributes. repairOnlinePlayers runs both steps, summary first, for each online player.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Repairs and reconciles Doria's saved state and player inventories. */
public final class DoriaPersistenceService {
    private DoriaPersistenceService() {}

    /**
     * A null record id means the world holds no record owned by this player, so any stale id in
     * player data is cleared; the write happens only when the stored value differs.
     */
    public static void repairPlayerSummary(ServerPlayer player) {
        UUID canonicalRecord = DoriaConsecrationSavedData.get(player.f_8924_).findByOwner(player.m_20148_())
                .map(DoriaConsecrationRecord::recordId).orElse(null);
        PlayerDataAccess.update(player, data -> {
            if (!Objects.equals(data.getDoriaActiveRecordId(), canonicalRecord))
                data.setDoriaActiveRecordId(canonicalRecord);
        }, true);
    }

    public static void reconcileInventory(ServerPlayer player) {
        DoriaConsecrationSavedData world = DoriaConsecrationSavedData.get(player.f_8924_);
        Set<UUID> seenSources = new HashSet<>();
        Set<DoriaBlessingIdentity> seenBlessings = new HashSet<>();
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
                var source = DoriaItemIdentity.readSourceId(stack);
                // readSourceId runs before ensureSourceId, so an empty result shows that
                // ensureSourceId had to assign an id, and that counts as a change.
                UUID sourceId = DoriaItemIdentity.ensureSourceId(stack);
                changed |= source.isEmpty();
                var existing = world.findBySource(sourceId).orElse(null);
                if (existing != null) {
                    // The owner's own sanctuary source must not remain in the inventory
                    if (existing.mode() == DoriaConsecrationMode.SANCTUARY && existing.ownerId().equals(player.m_20148_())) {
                        // The slot is emptied and the loop moves on, so this stack is neither
                        // counted in seenSources nor checked for a blessing marker.
                        player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                        changed = true;
                        continue;
                    }
                    if (!existing.ownerId().equals(player.m_20148_())) {
                        // The source belongs to someone else: if releasing it to this player
                        // fails, the stack gets a replaced id so it no longer points at that
                        // owner's record.
                        if (!DoriaRelicService.releaseTransferredSource(player, sourceId)) sourceId = DoriaItemIdentity.replaceSourceId(stack);
                        changed = true;
                    }
                }
                // Within one inventory the first stack seen keeps its id and later copies get
                // replaced ones; seenSources lives only for this call, so copies held by different
                // players are not caught here.
                if (!seenSources.add(sourceId)) {
                    DoriaItemIdentity.replaceSourceId(stack);
                    changed = true;
                }
            }
            // Consecration items fall through to this check as well.
            if (DoriaItemIdentity.hasBlessingMarker(stack)) {
                var marker = DoriaItemIdentity.readBlessing(stack).orElse(null);
                // A marker owned by someone else is revoked; an unreadable, non-canonical or
                // repeated marker is stripped; only a sound marker owned by this player stays and
                // gets the Unbreakable tag.
                if (marker != null && !marker.ownerId().equals(player.m_20148_())) {
                    DoriaRelicService.revokeTransferredBlessing(player, stack);
                    changed = true;
                } else if (marker == null || !world.isCanonical(marker) || !seenBlessings.add(marker)) {
                    DoriaItemIdentity.stripBlessing(stack);
                    changed = true;
                } else if (!stack.m_41784_().m_128471_("Unbreakable")) {
                    stack.m_41784_().m_128379_("Unbreakable", true);
                    changed = true;
                }
            }
        }
        // The container is broadcast only when something changed, but attributes are refreshed on
        // every call so that bonuses follow the blessings just repaired.
        if (changed) player.f_36096_.m_38946_();
        DoriaRelicEffectService.refreshAttributes(player);
    }

    /**
     * Handles a single stack and only re-homes a source id recorded under another owner; a stack
     * without an id is left alone, and no id is assigned, deduplicated or removed here.
     */
    public static void reconcileTransferredSource(ServerPlayer player, ItemStack stack) {
        if (stack == null || !stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())) return;
        UUID sourceId = DoriaItemIdentity.readSourceId(stack).orElse(null);
        if (sourceId == null) return;
        var existing = DoriaConsecrationSavedData.get(player.f_8924_).findBySource(sourceId).orElse(null);
        if (existing != null && !existing.ownerId().equals(player.m_20148_())
                && !DoriaRelicService.releaseTransferredSource(player, sourceId)) DoriaItemIdentity.replaceSourceId(stack);
    }

    /**
     * The summary is repaired before the inventory for each player, so the record id is set before
     * the inventory pass and the attribute refresh.
     */
    public static void repairOnlinePlayers(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            repairPlayerSummary(player);
            reconcileInventory(player);
        }
    }
}
