/*
 * Maps each first-edition look to an entry id and checks whether a player chose it through the
 * player-data capability; byEntry and byWire turn an id or ordinal back into a constant.
 */
package com.example.mymod.playerdata;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public enum FirstEditionLook {
    STARLIGHT("fantasyweapons:starlight_set"),
    KINGS("fantasyweapons:kings_set");

    private final String entryId;

    FirstEditionLook(String entryId) {
        this.entryId = entryId;
    }

    public String entryId() {
        return this.entryId;
    }

    /**
     * Yields false when the player has no capability attached.
     */
    public boolean chosenBy(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(data -> data.isFirstEditionLook(this))
                .orElse(false);
    }

    /**
     * Gives each constant its own bit (STARLIGHT 1, KINGS 2), so an int mask fits at most 32
     * constants.
     */
    int bit() {
        return 1 << this.ordinal();
    }

    @Nullable
    public static FirstEditionLook byEntry(String entryId) {
        for (FirstEditionLook look : values()) {
            if (look.entryId.equals(entryId)) return look;
        }
        return null;
    }

    @Nullable
    public static FirstEditionLook byWire(int ordinal) {
        FirstEditionLook[] values = values();
        // An ordinal such as -1 or 2 returns null instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
