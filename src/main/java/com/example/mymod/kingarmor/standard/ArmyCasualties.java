package com.example.mymod.kingarmor.standard;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Tracks surviving members; reports when the last one is confirmed dead. */
final class ArmyCasualties {
    private final Set<UUID> survivors;

    ArmyCasualties(Collection<UUID> survivors) {
        // The set is copied, so later changes to the caller's collection have no effect.
        this.survivors = new HashSet<>(survivors);
    }

    /**
     * True only for the call whose removal empties the set. Duplicate or unknown members return
     * false, and an initially empty set never reports true.
     */
    boolean confirm(UUID member) {
        return survivors.remove(member) && survivors.isEmpty();
    }
}
