/*
 * Orders a room's four states; because only PREPARING accepts members, a room stops taking joiners
 * once it starts moving into the arena.
 */
package com.example.mymod.kingarmor.boss;

/**
 * The life of an Ember Throne room: gathering in the lobby, moving into the arena, fighting, and the
 * result shown before the room closes.
 */
public enum EmberThroneRoomState {
    PREPARING,
    TRANSFERRING,
    IN_PROGRESS,
    FINISHING;

    /** Only a room still gathering in the lobby takes new members. */
    public boolean acceptsMembers() {
        return this == PREPARING;
    }
}
