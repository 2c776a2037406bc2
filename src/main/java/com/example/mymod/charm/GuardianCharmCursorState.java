/*
 * Tracks, for each player UUID, a copy of the charm last seen on the cursor, so that
 * transientStack can return it for a short window afterwards. observe records the copy and keeps
 * the later cooldown end when the same instance reappears. report extends or closes the window.
 * setAuthoritativeCooldown writes the cooldown to the live stack and to the stored copy. Entries
 * stay until clear or clearAll removes them.
 */
package com.example.mymod.charm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a cursor-held charm visible to the server beyond the normal
 * container-click update.
 */
public final class GuardianCharmCursorState {
    /**
     * Keyed by player UUID, with one entry per player that each observe call replaces.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();
    public static ItemStack clientCarried = ItemStack.f_41583_;
    private GuardianCharmCursorState() {}

    /**
     * Stacks without an instance id are ignored. For the same id as before, the live stack
     * receives the later of the two cooldown ends; for example, 1200 on the cursor and 1500 in the
     * stored copy gives 1500.
     */
    public static void observe(ServerPlayer player, ItemStack carried) {
        UUID id = GuardianCharmIdentity.readInstanceId(carried).orElse(null);
        if (id == null) return;
        Entry previous = ENTRIES.get(player.m_20148_());
        if (previous != null && previous.id.equals(id)) {
            GuardianCharmIdentity.setCooldownUntil(carried, Math.max(
                    GuardianCharmIdentity.getCooldownUntil(carried),
                    GuardianCharmIdentity.getCooldownUntil(previous.stack)));
        }
        Entry entry = new Entry(id, carried.m_41777_(), player.f_19797_);
        // Carries the extended window across repeated observes of the same charm, while a new id
        // starts with until at 0.
        if (previous != null && previous.id.equals(id)) entry.until = previous.until;
        ENTRIES.put(player.m_20148_(), entry);
    }

    /**
     * A null id closes the window at once. A matching id extends it to 40 ticks past now, but only
     * when player.m_7500_() holds and the entry was either seen within 20 ticks or is still inside
     * its window.
     */
    public static void report(ServerPlayer player, UUID carriedId) {
        Entry entry = ENTRIES.get(player.m_20148_());
        if (entry == null) return;
        if (carriedId == null) entry.until = 0;
        else if (player.m_7500_() && carriedId.equals(entry.id)
                && (player.f_19797_ - entry.seen <= 20 || entry.until >= player.f_19797_)) {
            entry.until = player.f_19797_ + 40;
        }
    }

    /**
     * Returns the copy while the ids match and the entry was observed at most 10 ticks ago, or
     * while player.m_7500_() holds and until has not passed. For example, an entry seen at tick
     * 100 yields the empty stack at tick 111 unless until is at least 111.
     */
    public static ItemStack transientStack(ServerPlayer player, UUID id) {
        Entry entry = ENTRIES.get(player.m_20148_());
        return entry == null || !entry.id.equals(id) || (player.f_19797_ - entry.seen > 10
                && (!player.m_7500_() || entry.until < player.f_19797_))
                        ? ItemStack.f_41583_ : entry.stack;
    }

    public static void clear(UUID player) { ENTRIES.remove(player); }

    /**
     * Updates the stored copy only when it holds the same instance id, so a later observe merge
     * cannot bring back an older end time.
     */
    public static void setAuthoritativeCooldown(ServerPlayer player, ItemStack stack, long until) {
        GuardianCharmIdentity.setCooldownUntil(stack, until);
        UUID id = GuardianCharmIdentity.readInstanceId(stack).orElse(null);
        Entry entry = ENTRIES.get(player.m_20148_());
        if (entry != null && entry.id.equals(id)) GuardianCharmIdentity.setCooldownUntil(entry.stack, until);
    }

    public static void clearAll() { ENTRIES.clear(); clientCarried = ItemStack.f_41583_; }

    private static final class Entry {
        final UUID id; final ItemStack stack; final int seen; int until;
        Entry(UUID id, ItemStack stack, int seen) { this.id = id; this.stack = stack; this.seen = seen; }
    }
}
