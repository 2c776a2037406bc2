/*
 * Tracks one lobby party's members, ready flags, pending invitations and two access flags, with a
 * six-player cap and an owner who is a member from construction. Joining goes through canJoin, and
 * invitations and the invite-only toggle are owner-only. lock freezes the party once every member
 * is ready and loaded; while locked, joins, invites, access toggles and ready toggles are refused
 * until unlock clears the ready set.
 */
package com.example.mymod.gentleman;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Lobby party: members, ready flags, invitations and access flags. */
public final class GentlemanParty {
    /**
     * Random per instance and distinct from the owner's UUID.
     */
    public final UUID id = UUID.randomUUID();
    public final UUID owner;
    /**
     * Insertion-ordered, so members() lists players in join order, the owner having been added
     * first at construction.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> ready = new HashSet<>();
    private final Set<UUID> invited = new HashSet<>();
    private boolean inviteOnly;
    private boolean locked;

    public GentlemanParty(UUID owner) {
        this.owner = Objects.requireNonNull(owner);
        members.add(owner);
    }

    public Set<UUID> members() { return Collections.unmodifiableSet(members); }
    public boolean ready(UUID player) { return ready.contains(player); }
    public boolean inviteOnly() { return inviteOnly; }
    public boolean locked() { return locked; }
    public boolean invited(UUID player) { return invited.contains(player); }
    /**
     * Example: an unlocked, open party with 5 members admits a sixth player, but at 6 it refuses;
     * in invite-only mode the player also needs a pending invitation.
     */
    public boolean canJoin(UUID player) {
        return !locked && members.size() < 6
                && !members.contains(player)
                && (!inviteOnly || invited.contains(player));
    }

    public boolean join(UUID player) {
        if (!canJoin(player)) return false;
        members.add(player);
        // The invitation is consumed on join, so a player who leaves must be invited again to
        // rejoin an invite-only party.
        invited.remove(player);
        return true;
    }

    public boolean invite(UUID actor, UUID player) {
        // Because invited.add returns false for an existing entry, a repeat invite reports false.
        return owner.equals(actor) && !locked && !members.contains(player)
                && invited.add(player);
    }

    public void toggleAccess(UUID actor) {
        if (owner.equals(actor) && !locked) inviteOnly = !inviteOnly;
    }

    public void toggleReady(UUID player) {
        // If remove returns false the player was not ready, so they become ready; otherwise the
        // flag is just cleared.
        if (!locked && members.contains(player) && !ready.remove(player)) ready.add(player);
    }

    /**
     * Not gated by lock, so a member can leave a locked party; returns whether the player was a
     * member.
     */
    public boolean remove(UUID player) {
        ready.remove(player);
        invited.remove(player);
        return members.remove(player);
    }

    /**
     * Lock the party only when the owner asks, every current member is ready, and the supplied
     * participant set covers every member.
     */
    public boolean lock(UUID owner, Set<UUID> loadedParticipants) {
        if (locked || !this.owner.equals(owner) || !ready.containsAll(members)
                || !loadedParticipants.containsAll(members)) return false;
        locked = true;
        return true;
    }

    /** Return the party to filling state; members remain, ready flags are cleared. */
    public void unlock() {
        locked = false;
        ready.clear();
    }
}
