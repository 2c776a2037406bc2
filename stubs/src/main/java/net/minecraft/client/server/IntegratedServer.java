// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedServer (plain replacement; the real game can't be had here).
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The server running in the same process as the client. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer() {
        super();
    }
}
