// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.GameProfileCache (plain replacement; the real game can't be had here).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Profiles known to the server: those of the players on it. */
public class GameProfileCache {
    private final MinecraftServer server;

    public GameProfileCache(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Finds only players who are online now, whereas the game's cache also keeps the profiles of
     * players who have left.
     */
    public Optional<GameProfile> m_11002_(UUID id) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        return player == null ? Optional.empty() : Optional.of(player.m_36316_());
    }
}
