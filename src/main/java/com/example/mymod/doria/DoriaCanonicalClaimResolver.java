/*
 * Picks the value of the candidate owned by the canonical owner that has the lowest stableOrder.
 */
package com.example.mymod.doria;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class DoriaCanonicalClaimResolver {
    private DoriaCanonicalClaimResolver() {
    }

    /**
     * Unowned candidates are ignored, and an empty or all-unowned list yields Optional.empty().
     * For orders 4 owned, 1 unowned and 2 owned, the value with order 2 wins.
     */
    public static <T> Optional<T> chooseOwnerCopy(List<Candidate<T>> candidates) {
        return candidates.stream()
                .filter(Candidate::ownedByCanonicalOwner)
                .min((a, b) -> Integer.compare(a.stableOrder(), b.stableOrder()))
                .map(Candidate::value);
    }

    /**
     * value must be non-null and stableOrder must not be negative.
     */
    public record Candidate<T>(T value, boolean ownedByCanonicalOwner, int stableOrder) {
        public Candidate {
            Objects.requireNonNull(value, "value");
            if (stableOrder < 0) {
                throw new IllegalArgumentException("stableOrder must not be negative");
            }
        }
    }
}
