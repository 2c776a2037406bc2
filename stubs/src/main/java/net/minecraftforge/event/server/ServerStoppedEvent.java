// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStoppedEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
