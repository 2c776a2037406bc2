/*
 * Indexes skeletons whose persistent data marks them as king guards, keyed by entity UUID.
 * Alongside the registry it keeps sets for leaders, royal patrols and summoned guards, plus
 * owner-to-guard, legion-to-guard, legion-to-leader and owner-to-legion maps. Server-side join and
 * leave events call track and untrack. Because track always untracks first, re-tracking rebuilds a
 * guard's entries from its current tags. Lookups return only guards that pass isValid and prune
 * any that fail, so reads can shrink the indexes. Every map is cleared when the server stops.
 */
package com.example.mymod.kingarmor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingGuardTracker {

    /**
     * Persistent-data keys; the boolean under IS_KING_GUARD_KEY decides whether a joining or
     * refreshed skeleton is tracked.
     */
    public static final String IS_KING_GUARD_KEY = "IsKingGuard";
    public static final String OWNER_UUID_KEY = "OwnerUUID";
    public static final String SUMMONED_SPAWN_TICK_KEY = "mymod:summoned_guard_spawn_tick";

    /**
     * Entity UUID to the registered instance; every other index holds only UUIDs, which are
     * resolved through this map.
     */
    private static final Map<UUID, Skeleton> GUARDS = new HashMap<>();
    private static final Set<UUID> LEADERS = new HashSet<>();
    private static final Set<UUID> ROYAL_PATROLS = new HashSet<>();
    private static final Set<UUID> SUMMONED_GUARDS = new HashSet<>();
    private static final Map<UUID, Set<UUID>> GUARDS_BY_OWNER = new HashMap<>();
    private static final Map<UUID, Set<UUID>> GUARDS_BY_LEGION = new HashMap<>();
    /**
     * Legion id to the UUID of its leader; a leader tracked later for the same legion replaces the
     * earlier one.
     */
    private static final Map<UUID, UUID> LEADER_BY_LEGION = new HashMap<>();
    /**
     * Filled only for guards whose tags carry both an owner and a legion id.
     */
    private static final Map<UUID, Set<UUID>> LEGIONS_BY_OWNER = new HashMap<>();

    private KingGuardTracker() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Skeleton guard)) return;
        if (guard.getPersistentData().m_128471_(IS_KING_GUARD_KEY)) track(guard);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Every leaving server-side skeleton goes through untrack, which also tolerates skeletons
        // that were never tracked.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Skeleton guard)) return;
        untrack(guard);
    }

    public static List<Skeleton> leaders() {
        return resolve(LEADERS);
    }

    public static List<Skeleton> royalPatrols() {
        return resolve(ROYAL_PATROLS);
    }

    public static List<Skeleton> summonedGuards() {
        return resolve(SUMMONED_GUARDS);
    }

    public static List<Skeleton> guards() {
        List<Skeleton> result = new ArrayList<>();
        // Walks a snapshot, because untrack edits GUARDS during the loop.
        for (Skeleton guard : List.copyOf(GUARDS.values())) {
            if (isValid(guard)) result.add(guard);
            else if (guard != null) untrack(guard);
        }
        return result;
    }

    /**
     * Leaders here are owned guards whose IsGuardLeader flag is set, not the members of LEADERS.
     */
    public static List<Skeleton> ownedLeaders(UUID ownerUuid) {
        Set<UUID> owned = GUARDS_BY_OWNER.get(ownerUuid);
        if (owned == null || owned.isEmpty()) return List.of();

        List<Skeleton> result = new ArrayList<>();
        for (Skeleton guard : resolve(owned)) {
            if (guard.getPersistentData().m_128471_("IsGuardLeader")) result.add(guard);
        }
        return result;
    }

    public static List<Skeleton> ownedGuards(UUID ownerUuid) {
        Set<UUID> owned = GUARDS_BY_OWNER.get(ownerUuid);
        // resolve may prune invalid ids from the owner's live set while reading it.
        return owned == null ? List.of() : resolve(owned);
    }

    public static Set<UUID> ownerIds() {
        // Returns an unmodifiable snapshot, so later tracking does not change what the caller
        // holds.
        return Set.copyOf(GUARDS_BY_OWNER.keySet());
    }

    public static List<Skeleton> ownedSummonedGuards(UUID ownerUuid) {
        return ownedGuards(ownerUuid).stream()
                .filter(guard -> guard.getPersistentData()
                        .m_128471_("IsSummonedKingGuard"))
                .toList();
    }

    public static Set<UUID> legionIds() {
        return Set.copyOf(GUARDS_BY_LEGION.keySet());
    }

    public static Set<UUID> ownedLegionIds(UUID ownerUuid) {
        Set<UUID> legions = LEGIONS_BY_OWNER.get(ownerUuid);
        return legions == null ? Set.of() : Set.copyOf(legions);
    }

    /**
     * A missing or empty member set triggers a scan of all registered guards for this legion id
     * before the empty result is returned.
     */
    public static List<Skeleton> legionMembers(UUID legionId) {
        Set<UUID> members = GUARDS_BY_LEGION.get(legionId);
        if (members == null || members.isEmpty()) {
            rebuildLegionIndex(legionId);
            members = GUARDS_BY_LEGION.get(legionId);
        }
        return members == null ? List.of() : resolve(members);
    }

    public static Optional<Skeleton> legionLeader(UUID legionId) {
        UUID leaderId = LEADER_BY_LEGION.get(legionId);
        // find re-validates the leader and returns empty if it is no longer valid.
        return leaderId == null ? Optional.empty() : find(leaderId);
    }

    public static Optional<Skeleton> find(UUID uuid) {
        Skeleton guard = GUARDS.get(uuid);
        if (isValid(guard)) return Optional.of(guard);
        if (guard != null) untrack(guard);
        return Optional.empty();
    }

    /**
     * Re-indexes a guard after its tags change; a skeleton without the flag is left as it is, not
     * untracked.
     */
    public static void refresh(Skeleton guard) {
        if (guard != null && guard.getPersistentData().m_128471_(IS_KING_GUARD_KEY)) track(guard);
    }

    private static void track(Skeleton guard) {
        // Clears old entries first, so a guard whose flags, owner or legion changed is indexed
        // only under its current tags.
        untrack(guard);

        UUID uuid = guard.m_20148_();
        CompoundTag tag = guard.getPersistentData();
        GUARDS.put(uuid, guard);

        if (tag.m_128471_("IsGuardLeader")) {
            guard.m_6593_(null);
            guard.m_20340_(false);
            LEADERS.add(uuid);
        }
        if (tag.m_128471_("IsRoyalPatrol")) {
            ROYAL_PATROLS.add(uuid);
        }
        if (tag.m_128471_("IsSummonedKingGuard")) {
            SUMMONED_GUARDS.add(uuid);
        }
        if (tag.m_128403_(OWNER_UUID_KEY)) {
            UUID owner = tag.m_128342_(OWNER_UUID_KEY);
            GUARDS_BY_OWNER.computeIfAbsent(owner, ignored -> new HashSet<>()).add(uuid);
            // The legion is linked to the owner only when both tags are present.
            if (tag.m_128403_("fantasyweapons:legion_id")) {
                LEGIONS_BY_OWNER.computeIfAbsent(owner, ignored -> new HashSet<>())
                        .add(tag.m_128342_("fantasyweapons:legion_id"));
            }
        }
        if (tag.m_128403_("fantasyweapons:legion_id")) {
            UUID legionId = tag.m_128342_("fantasyweapons:legion_id");
            GUARDS_BY_LEGION.computeIfAbsent(legionId, ignored -> new HashSet<>()).add(uuid);
            if (tag.m_128471_("IsGuardLeader")) LEADER_BY_LEGION.put(legionId, uuid);
        }
    }

    /**
     * Re-tracks each valid registered guard whose tag holds this legion id. It loops over a copy
     * because track removes and re-puts entries in GUARDS.
     */
    private static void rebuildLegionIndex(UUID legionId) {
        for (Skeleton guard : List.copyOf(GUARDS.values())) {
            CompoundTag tag = guard.getPersistentData();
            if (isValid(guard) && tag.m_128403_("fantasyweapons:legion_id")
                    && legionId.equals(tag.m_128342_("fantasyweapons:legion_id"))) {
                track(guard);
            }
        }
    }

    /**
     * Removes a UUID from every index. If a legion loses its last member, its leader entry goes
     * too and it is removed from every owner's legion set.
     */
    private static void untrack(Skeleton guard) {
        UUID uuid = guard.m_20148_();
        Skeleton existing = GUARDS.get(uuid);
        // If a different instance is registered under the same UUID, its entries are left
        // untouched.
        if (existing != null && existing != guard) return;

        GUARDS.remove(uuid);
        LEADERS.remove(uuid);
        ROYAL_PATROLS.remove(uuid);
        SUMMONED_GUARDS.remove(uuid);
        GUARDS_BY_OWNER.values().removeIf(set -> {
            set.remove(uuid);
            return set.isEmpty();
        });
        GUARDS_BY_LEGION.entrySet().removeIf(entry -> {
            entry.getValue().remove(uuid);
            if (!entry.getValue().isEmpty()) return false;
            UUID legionId = entry.getKey();
            LEADER_BY_LEGION.remove(legionId);
            LEGIONS_BY_OWNER.values().removeIf(set -> {
                set.remove(legionId);
                return set.isEmpty();
            });
            return true;
        });
        // Drops any leader mapping that points at this guard, even when its legion still has
        // members.
        LEADER_BY_LEGION.values().removeIf(uuid::equals);
    }

    /**
     * Returns the valid guards for the given ids and removes the rest from that set, which callers
     * pass as a live index; e.g. ids {a, b} with b invalid return [a] and leave the set as {a}.
     */
    private static List<Skeleton> resolve(Set<UUID> ids) {
        List<Skeleton> result = new ArrayList<>(ids.size());
        // Iterates a copy because both ids.remove and untrack can change the set being read.
        for (UUID uuid : List.copyOf(ids)) {
            Skeleton guard = GUARDS.get(uuid);
            if (isValid(guard)) {
                result.add(guard);
            } else {
                // Removed here directly, since an id with no GUARDS entry never reaches untrack.
                ids.remove(uuid);
                if (guard != null) untrack(guard);
            }
        }
        return result;
    }

    private static boolean isValid(Skeleton guard) {
        // Valid means present, not removed and alive.
        return guard != null && !guard.m_213877_() && guard.m_6084_();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GUARDS.clear();
        LEADERS.clear();
        ROYAL_PATROLS.clear();
        SUMMONED_GUARDS.clear();
        GUARDS_BY_OWNER.clear();
        GUARDS_BY_LEGION.clear();
        LEADER_BY_LEGION.clear();
        LEGIONS_BY_OWNER.clear();
    }
}
