/*
 * Immutable identity of a blessed item, made of the owner, source relic, item id and a revision.
 * Construction rejects null ids and revisions below 1.
 */
package com.example.mymod.doria;

import java.util.Objects;
import java.util.UUID;

public record DoriaBlessingIdentity(
        UUID ownerId,
        UUID sourceRelicId,
        UUID blessedItemId,
        long revision
) {

    public DoriaBlessingIdentity {
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(sourceRelicId, "sourceRelicId");
        Objects.requireNonNull(blessedItemId, "blessedItemId");
        if (revision < 1L) {
            throw new IllegalArgumentException("revision must be positive");
        }
    }

    /**
     * This is full record equality, so a revision-2 copy does not accept revision 3.
     */
    public boolean accepts(DoriaBlessingIdentity other) {
        return equals(other);
    }
}
