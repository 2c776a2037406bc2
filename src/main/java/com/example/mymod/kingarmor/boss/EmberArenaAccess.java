/*
 * Keeps one shared record of arena access and presets in the server's saved data, reached only
 * through static methods that each fetch it with get. load rebuilds the set, map and slots from a
 * tag, and m_7176_ writes them back under the same keys, so the two must change together. Every
 * mutating method calls m_77762_ after its change. tryUnlock only ever adds to the failure count,
 * which nothing here lowers, and the developer list can only shrink, through revoke.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Ember Arena's access gate, stored as SavedData on the server's main world: the players with
 * developer access, the failed unlock attempts per player, and the three roster presets.
 *
 * <p>The gate stays in force. No unlock code and no author are configured here, so
 * {@link #tryUnlock} admits nobody and {@link #isAuthor} is true for nobody; only players already on
 * the saved list are allowed. Invited and present players get in through EmberArena's own checks.
 */
public final class EmberArenaAccess extends SavedData {
    /** The key the gate is saved under. */
    private static final String DATA_NAME = "fantasyweapons_ember_arena_access";
    /** Failed unlock attempts after which a player is locked out. */
    private static final int MAX_ATTEMPTS = 3;
    /** Preset slots 0..2, as EmberArena's savePreset accepts them. */
    private static final int PRESET_SLOTS = 3;

    /**
     * Insertion order is kept, written out by m_7176_ in that order and read back in the same
     * order by load, so developers() keeps its order across restarts.
     */
    private final Set<UUID> developers = new LinkedHashSet<>();
    /**
     * Failure counts by player; a player missing from the map has made zero attempts.
     */
    private final Map<UUID, Integer> failures = new HashMap<>();
    /**
     * Exactly three slots, null while a slot is empty; only non-null slots are saved or counted in
     * presetMask.
     */
    private final CompoundTag[] presets = new CompoundTag[PRESET_SLOTS];

    /**
     * No instance is cached in this class; every call goes through m_164861_, passing load, the
     * no-argument constructor and DATA_NAME.
     */
    private static EmberArenaAccess get(MinecraftServer server) {
        // Like the hall, the gate lives on the main world so every dimension reads the same list.
        return server.m_129783_().m_8895_().m_164861_(EmberArenaAccess::load,
                EmberArenaAccess::new, DATA_NAME);
    }

    private static EmberArenaAccess load(CompoundTag tag) {
        EmberArenaAccess access = new EmberArenaAccess();
        // List type 10 is the NBT compound type; entries without an id are skipped rather than
        // failing the load.
        for (Tag t : tag.m_128437_("developers", 10)) {
            CompoundTag e = (CompoundTag) t;
            if (e.m_128403_("id")) access.developers.add(e.m_128342_("id"));
        }
        for (Tag t : tag.m_128437_("failures", 10)) {
            CompoundTag e = (CompoundTag) t;
            if (e.m_128403_("id")) access.failures.put(e.m_128342_("id"), e.m_128451_("count"));
        }
        // Slots missing from the tag stay null, so a save holding only preset0 loads with slots 1
        // and 2 empty.
        for (int slot = 0; slot < PRESET_SLOTS; slot++) {
            String key = "preset" + slot;
            if (tag.m_128441_(key)) access.presets[slot] = tag.m_128469_(key).m_6426_();
        }
        return access;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each developer is written as a compound entry with an id, matching the type-10 lists
        // that load reads.
        ListTag list = new ListTag();
        for (UUID id : developers) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", id);
            list.add(e);
        }
        tag.m_128365_("developers", list);
        ListTag tries = new ListTag();
        for (Map.Entry<UUID, Integer> entry : failures.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", entry.getKey());
            e.m_128405_("count", entry.getValue());
            tries.add(e);
        }
        tag.m_128365_("failures", tries);
        for (int slot = 0; slot < PRESET_SLOTS; slot++) {
            // Empty slots write no key at all, which load reads back as null.
            if (presets[slot] != null) tag.m_128365_("preset" + slot, presets[slot].m_6426_());
        }
        return tag;
    }

    /** A player on the saved developer list. */
    public static boolean allowed(ServerPlayer player) {
        return get(player.f_8924_).developers.contains(player.m_20148_());
    }

    /** A player who used up the unlock attempts. */
    public static boolean locked(ServerPlayer player) {
        // The lock comes at three failures: after the first two failed tryUnlock calls this is
        // false, and after the third it is true.
        return get(player.f_8924_).failures.getOrDefault(player.m_20148_(), 0) >= MAX_ATTEMPTS;
    }

    /**
     * Tries an unlock code. No code is configured, so every attempt fails and counts towards the
     * lock; the caller checks {@link #locked} again afterwards to pick its message.
     */
    public static boolean tryUnlock(ServerPlayer player, String code) {
        EmberArenaAccess access = get(player.f_8924_);
        // merge starts an absent player at 1 and adds 1 otherwise; the count has no upper bound
        // here.
        access.failures.merge(player.m_20148_(), 1, Integer::sum);
        access.m_77762_();
        return false;
    }

    /** The author controls developer access. No author is named, so this holds for nobody. */
    public static boolean isAuthor(ServerPlayer player) {
        return false;
    }

    /** The players who currently hold developer access, in the order they got it. */
    public static List<UUID> developers(MinecraftServer server) {
        return List.copyOf(get(server).developers);
    }

    /** Removes a player's developer access; false if the player held none. */
    public static boolean revoke(MinecraftServer server, UUID id) {
        EmberArenaAccess access = get(server);
        // Revoking an id that is not on the list skips m_77762_, since nothing changed.
        if (!access.developers.remove(id)) return false;
        access.m_77762_();
        return true;
    }

    /** A copy of the preset in a slot, or null when the slot is empty or out of range. */
    public static CompoundTag preset(MinecraftServer server, int slot) {
        // Slots outside 0..2 answer null, like an empty slot, instead of throwing.
        if (slot < 0 || slot >= PRESET_SLOTS) return null;
        CompoundTag tag = get(server).presets[slot];
        return tag == null ? null : tag.m_6426_();
    }

    /**
     * Stores a tag in one of the three slots; an out-of-range slot is ignored without notice. tag
     * must be non-null, since m_6426_ is called on it.
     */
    public static void savePreset(MinecraftServer server, int slot, CompoundTag tag) {
        if (slot < 0 || slot >= PRESET_SLOTS) return;
        EmberArenaAccess access = get(server);
        access.presets[slot] = tag.m_6426_();
        access.m_77762_();
    }

    /** One bit per filled slot: bit i is set when slot i holds a preset. */
    public static int presetMask(MinecraftServer server) {
        EmberArenaAccess access = get(server);
        int mask = 0;
        for (int slot = 0; slot < PRESET_SLOTS; slot++) {
            // Example: presets in slots 0 and 2 give 1 | 4 = 5; no presets give 0.
            if (access.presets[slot] != null) mask |= 1 << slot;
        }
        return mask;
    }
}
