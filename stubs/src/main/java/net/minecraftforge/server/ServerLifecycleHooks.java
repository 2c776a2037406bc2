// Stand-in for Forge 47's net.minecraftforge.server.ServerLifecycleHooks (plain replacement; the real Forge can't be had here).
package net.minecraftforge.server;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    @Nullable
    private static MinecraftServer currentServer;

    /** The running server, or null; the start sets it when it starts the server and clears it when it stops. */
    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Forge sets this in its own server start and stop hooks; here the starting code must call it.
     */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }
}
