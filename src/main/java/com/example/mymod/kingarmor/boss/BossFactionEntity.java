/*
 * Lets any entity type carry the id of its encounter, read and set through these two methods.
 */
package com.example.mymod.kingarmor.boss;

import java.util.UUID;

/**
 * A body fighting on the boss side of an encounter, tagged with the id of that encounter.
 */
public interface BossFactionEntity {
    UUID getEncounterId();

    void setEncounterId(UUID id);
}
