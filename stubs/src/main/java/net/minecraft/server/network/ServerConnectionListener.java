// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerConnectionListener (plain replacement; the real game can't be had here).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.Connection;

/**
 * The connections the server accepted: the game's come in through its network or local channel, and only these are
 * ticked. A connection a caller makes itself and hands to the player list is never ticked by the server.
 */
public class ServerConnectionListener {
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());

    /** What the game's channel initializer does with a channel the server accepted (the stand-in's start hands its own). */
    public void accept(Connection connection) {
        connections.add(connection);
    }

    /** Whether the server accepted this connection: the start's own, whose client the stand-in plays. */
    public boolean accepted(Connection connection) {
        return connections.contains(connection);
    }

    /** tick: every accepted connection ticks its listener; one whose player has left is dropped. */
    public void m_9721_() {
        for (Connection connection : List.copyOf(connections)) {
            // The game drops a connection once it is no longer connected, but here only once its
            // player has left.
            if (connection.m_129538_() instanceof ServerGamePacketListenerImpl game && game.f_9743_.m_9232_()) {
                connections.remove(connection);
            } else {
                connection.m_129483_();
            }
        }
    }
}
