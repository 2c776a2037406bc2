/*
 * Cycles a room's join rule through its three constants in declaration order, so reordering or
 * adding a constant changes the steps next() takes.
 */
package com.example.mymod.kingarmor.boss;

/**
 * Who may join an Ember Throne room.
 */
public enum EmberThroneRoomAccess {
    PUBLIC,
    INVITE_ONLY,
    LOCKED;

    /** The next access in the owner's cycle, wrapping from LOCKED back to PUBLIC. */
    public EmberThroneRoomAccess next() {
        EmberThroneRoomAccess[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
