// Stand-in for Forge 47's net.minecraftforge.network.NetworkEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /**
     * What a message handler learns about the message: which way it travelled and, for a message
     * to the server, the player who sent it.
     */
    public static class Context {
        private final NetworkDirection direction;
        @Nullable
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a message to the server; null for a message to a client. */
        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the receiving side's main thread: here the message is handled on it already. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            // Always runs at once on the calling thread, unlike Forge, which submits the work to
            // the receiving side's main thread when called from another thread.
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
