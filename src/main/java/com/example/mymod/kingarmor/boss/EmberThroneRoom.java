/*
 * Holds the mutable state of one Ember Throne party room. This covers the owner, the members in
 * join order, the invite list and the access mode. It also covers the banner and hardcore choices,
 * the lifecycle state, the linked encounter and a close time. The constructor seats the owner as
 * an online member who is not yet ready.
 */
package com.example.mymod.kingarmor.boss;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class EmberThroneRoom {
    static final int MAX_MEMBERS = 6;

    final UUID id;
    final UUID ownerId;
    final String ownerName;
    final long createdAt;
    final Map<UUID, Member> members = new LinkedHashMap<>();
    final Set<UUID> invitedPlayers = new LinkedHashSet<>();
    EmberThroneRoomAccess access = EmberThroneRoomAccess.PUBLIC;
    String selectedBanner = "";
    boolean royalBannerPreview;
    boolean hardcoreChosen;
    EmberThroneRoomState state = EmberThroneRoomState.PREPARING;
    UUID encounterId;
    /**
     * Long.MAX_VALUE means no close time has been set.
     */
    long closeAt = Long.MAX_VALUE;

    EmberThroneRoom(UUID id, UUID ownerId, String ownerName, long createdAt) {
        this.id = id;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        members.put(ownerId, new Member(ownerId, ownerName, false, true));
    }

    boolean isOwner(UUID player) {
        return ownerId.equals(player);
    }

    /**
     * Refuses when the state does not accept members, the room already has 6 members, or the
     * player is already in. After that, a public room admits anyone and an invite-only room admits
     * only invited players. Any other access value refuses.
     */
    boolean canJoin(UUID player) {
        if (!state.acceptsMembers() || members.size() >= MAX_MEMBERS
                || members.containsKey(player)) {
            return false;
        }
        return access == EmberThroneRoomAccess.PUBLIC
                || access == EmberThroneRoomAccess.INVITE_ONLY
                && invitedPlayers.contains(player);
    }

    /**
     * An empty room is never ready; otherwise every member must be both ready and online.
     */
    boolean allReady() {
        return !members.isEmpty() && members.values().stream()
                .allMatch(member -> member.ready && member.online);
    }

    Set<UUID> memberIds() {
        // Returns an immutable copy, so callers can keep it while the members change.
        return Set.copyOf(members.keySet());
    }

    static final class Member {
        final UUID playerId;
        String name;
        boolean ready;
        boolean online;
        /**
         * Stays -1 until a disconnect time is recorded.
         */
        long disconnectedAt = -1L;

        Member(UUID playerId, String name, boolean ready, boolean online) {
            this.playerId = playerId;
            this.name = name;
            this.ready = ready;
            this.online = online;
        }
    }
}
