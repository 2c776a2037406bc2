// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerScoreboard (plain replacement; the real game can't be had here).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    /** The server's scoreboard (the server is the one that would broadcast its changes; nothing to send here). */
    public ServerScoreboard(MinecraftServer server) {
    }
}
