// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStartingEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
