package com.example.mymod.gentleman;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Boss lifecycle and lives, pure Java. Revives are a pool shared across the run;
 * a downed knight revives after a fixed delay; the run ends when nobody is left
 * standing or coming back (defeat) or the boss dies (victory).
 *
 * <p>Nothing here touches the game.</p>
 */
public final class GentlemanRun {
    /** Phases in the order the run passes them. */
    public enum Phase { STAGING, DEFENSE, RESPONSE, DUEL, FAILED, VICTORY }

    /** Revives shared by the whole party; also the largest party allowed. */
    public static final int REVIVES = 6;
    /** Ticks a downed knight waits before rising at the altar (≈10 seconds). */
    public static final long REVIVE_DELAY = 200;
    /**
     * Ticks to rejoin after a drop before the knight counts as gone for good (≈30s).
     * When every knight has fully lapsed, the run is defeat.
     */
    public static final long ABSENT_GRACE = 600;

    /**
     * Random per run and independent of the party, so two runs with the same knights still differ.
     */
    private final UUID id = UUID.randomUUID();
    private final Set<UUID> participants;
    /** Who is standing: in the fight, absent during a revive or a drop. */
    private final Set<UUID> alive;
    /** Revivers still waiting, and when they rise. */
    private final Map<UUID, Long> reviving = new HashMap<>();
    /** Knights who dropped mid-fight, and from when their grace clock runs. */
    private final Map<UUID, Long> absent = new HashMap<>();
    private Phase phase;
    private boolean duelCheckpoint;
    private int remaining = REVIVES;

    public GentlemanRun(Collection<UUID> party, boolean fromCheckpoint) {
        // Set.copyOf throws on a null member and collapses duplicates, which the size check below
        // then detects.
        participants = Set.copyOf(party);
        // Reject an empty party, one larger than the revive pool, or one with duplicates.
        if (participants.isEmpty() || participants.size() > REVIVES
                || participants.size() != party.size()) {
            throw new IllegalArgumentException("party");
        }
        // Built from the party rather than the copy so it stays mutable; duplicates are already
        // rejected above.
        alive = new HashSet<>(party);
        duelCheckpoint = fromCheckpoint;
        // Starting from the checkpoint goes straight to the duel, with the checkpoint already set.
        phase = fromCheckpoint ? Phase.DUEL : Phase.STAGING;
    }

    public UUID id() { return id; }
    public Phase phase() { return phase; }
    public int remaining() { return remaining; }
    public boolean duelCheckpoint() { return duelCheckpoint; }
    public Set<UUID> participants() { return participants; }
    public boolean alive(UUID player) { return alive.contains(player); }

    /** The boss fight is live: only then do knights die and revive. */
    public boolean combat() { return phase == Phase.DEFENSE || phase == Phase.DUEL; }

    public boolean ended() { return phase == Phase.FAILED || phase == Phase.VICTORY; }

    /** Max HP for this party size: 500 base, +40% per extra knight. */
    public double bossHealth() {
        // Example: three knights give 500 × 1.8 = 900; a full party of six gives 1500.
        return 500.0 * (1.0 + 0.4 * (participants.size() - 1));
    }

    /** Ticks before the player rises at the altar, or -1 if he is not waiting. */
    public long remainingReviveTicks(UUID player, long now) {
        Long at = reviving.get(player);
        // Clamped at zero: a knight whose delay has passed but who has not yet risen reads 0, not
        // a negative count.
        return at == null ? -1L : Math.max(0L, at - now);
    }

    /**
     * A knight goes down: out of the fight, and a revive is spent if any are left.
     * Only counts during combat. Returns whether anything happened.
     */
    public boolean down(UUID player, long now) {
        // A knight not standing (already down, reviving or dropped) cannot go down again, so no
        // revive is spent twice.
        if (!combat() || !alive.remove(player)) {
            return false;
        }
        // With the pool empty the knight gets no revive entry and stays out for the rest of the
        // run, so the seventh fall is permanent.
        if (remaining > 0) {
            remaining--;
            reviving.put(player, now + REVIVE_DELAY);
        }
        checkWipe(now);
        return true;
    }

    /** The altar takes the knight back after the delay. Returns whether anything rose. */
    public boolean revive(UUID player, long now) {
        Long at = reviving.get(player);
        // Rising is never automatic: the caller must ask once the delay has passed, and nobody
        // rises after the run ends.
        if (ended() || at == null || now < at) {
            return false;
        }
        reviving.remove(player);
        alive.add(player);
        return true;
    }

    /**
     * Clears every trace of the knight so he can no longer hold off a wipe.
     */
    public void abandon(UUID player, long now) {
        alive.remove(player);
        reviving.remove(player);
        absent.remove(player);
        checkWipe(now);
    }

    /** The run learning a beat has passed: with nobody left and the grace spent, it is a wipe. */
    public void tick(long now) {
        // Other changes are checked where they happen; only a drop's grace can lapse with time
        // alone.
        if (!absent.isEmpty()) {
            checkWipe(now);
        }
    }

    /**
     * A knight's connection dropped mid-fight. Unlike {@link #down} he did not die: he
     * is out of the fight, but gets {@link #ABSENT_GRACE} ticks to come back.
     */
    public void disconnect(UUID player, long now) {
        // Only a standing knight starts a grace clock; one waiting to revive keeps his revive
        // entry instead.
        if (alive.remove(player)) {
            absent.put(player, now);
        }
        checkWipe(now);
    }

    /** Returns the knight to the fight after a drop, unless the run has ended. */
    public boolean reconnect(UUID player) {
        // Refused once the run has ended, but the absent entry is still cleared.
        if (absent.remove(player) == null || ended()) {
            return false;
        }
        alive.add(player);
        return true;
    }

    /** Moves to the next phase. Entering the duel sets the checkpoint. */
    public boolean advance() {
        switch (phase) {
            case STAGING -> phase = Phase.DEFENSE;
            case DEFENSE -> phase = Phase.RESPONSE;
            case RESPONSE -> {
                phase = Phase.DUEL;
                duelCheckpoint = true;
            }
            // The duel and the two ended phases have no next phase.
            default -> { return false; }
        }
        return true;
    }

    public void fail() {
        // Victory is final; every other phase, staging included, can fail.
        if (phase != Phase.VICTORY) {
            phase = Phase.FAILED;
        }
    }

    /** Only from the duel. */
    public boolean victory() {
        if (phase != Phase.DUEL) {
            return false;
        }
        phase = Phase.VICTORY;
        return true;
    }

    private void checkWipe(long now) {
        // Defeat needs nobody standing, nobody waiting to revive, and every dropped knight past his grace.
        if (!ended() && alive.isEmpty() && reviving.isEmpty()
                && absent.values().stream().allMatch(since -> now - since >= ABSENT_GRACE)) {
            phase = Phase.FAILED;
        }
    }
}
