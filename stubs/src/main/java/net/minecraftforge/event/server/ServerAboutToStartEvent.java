// Stand-in for Forge 47's net.minecraftforge.event.server.ServerAboutToStartEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
