/*
 * Separates the lobby UI from whichever screen holds it, so the same UI runs live or as a preview.
 */
package com.example.mymod.gentleman.client.lobby;

import com.example.mymod.gentleman.GentlemanActionPacket;

import java.util.UUID;
import javax.annotation.Nullable;

/**
 * What the Gentleman lobby UI needs from the screen that holds it: the live lobby screen sends its
 * actions to the server and closes itself, the preview keeps both inert.
 */
public interface GentlemanLobbyHost {
    /**
     * target is nullable, so implementations must accept a call without one.
     */
    void send(GentlemanActionPacket.Action action, @Nullable UUID target);

    UUID viewerId();

    void close();

    /** Whether the UI stays silent; the live screen plays its click sounds. */
    default boolean muted() {
        return false;
    }
}
