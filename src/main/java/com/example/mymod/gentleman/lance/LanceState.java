package com.example.mymod.gentleman.lance;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Per-player lance state. */
final class LanceState {
    long parriedBeat = Long.MIN_VALUE;
    /** Newest accepted intent packet sequence. */
    long lastSequence = -1L;

    boolean attackHeld;
    boolean queued;
    /** The beat in hand; null = guard. */
    LanceMove beat;
    long beatStart;
    LanceMove lastBeat;
    long comboExpires;
    double panel;
    /** Entities already struck by the current swing. */
    final Set<UUID> struck = new HashSet<>();
    LanceSkill skill;
    long fallSafeUntil;
    LancePackets.State lastSent = LancePackets.State.EMPTY;
    long lastSentAt;

    /** Accepts only non-negative sequence numbers newer than the last accepted one. */
    boolean accept(long sequence) {
        // lastSequence starts at -1, so sequence 0 is accepted first; duplicates and late, older
        // packets are rejected.
        if (sequence < 0 || sequence <= lastSequence) return false;
        lastSequence = sequence;
        return true;
    }
}
