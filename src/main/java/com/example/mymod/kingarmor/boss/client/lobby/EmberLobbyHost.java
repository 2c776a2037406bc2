/*
 * Lets one lobby UI run against either the live screen or the preview: the UI only calls send and
 * reads the viewer's id and name.
 */
package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;

import java.util.UUID;
import javax.annotation.Nullable;

/**
 * What the Ember lobby UI needs from the screen that holds it: the live lobby screen sends its
 * actions to the server, the preview keeps them local.
 */
public interface EmberLobbyHost {
    void send(EmberThroneRoomAction action, @Nullable UUID target);

    UUID viewerId();

    String viewerName();

    /** Whether the UI stays silent; the live screen plays its click sounds. */
    default boolean muted() {
        // Hosts that do not override muted are not silent.
        return false;
    }
}
