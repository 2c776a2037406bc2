/*
 * Holds an optional sanctuary id: empty means outside any sanctuary, present means inside that
 * one. Null is rejected by the constructor and by both factories.
 */
package com.example.mymod.doria;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Explicit sanctuary-region membership. */
public record DoriaRegionMembership(Optional<UUID> sanctuaryId) {
    /**
     * A single shared instance serves as the outside value, because every outside value is equal.
     */
    private static final DoriaRegionMembership OUTSIDE = new DoriaRegionMembership(Optional.empty());

    public DoriaRegionMembership {
        Objects.requireNonNull(sanctuaryId, "sanctuaryId");
    }

    public static DoriaRegionMembership outside() {
        return OUTSIDE;
    }

    public static DoriaRegionMembership inside(UUID sanctuaryId) {
        return new DoriaRegionMembership(Optional.of(Objects.requireNonNull(sanctuaryId, "sanctuaryId")));
    }

    public boolean isInside() {
        return sanctuaryId.isPresent();
    }
}
