// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Opens singleplayer worlds: the world's folder under saves/, loaded into the client's integrated server. */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /**
     * createFreshLevel: makes the world's folder; then, at the client's next tick (in the game the server starts and
     * the client connects over the following ticks), loads the new world (fresh levels, its difficulty and rules)
     * into the integrated server of the stand-in's start, and logs the player in anew with the world's game mode,
     * joining the client to it. The seed and dimensions are not used (the stand-in has no terrain generator).
     */
    public void m_233157_(String levelName, LevelSettings settings, WorldOptions options,
                          Function<RegistryAccess, WorldDimensions> dimensions) {
        try {
            // Opens and at once closes the level's storage; the game's keeps it open for the
            // server it starts.
            levelSource.m_78260_(levelName).close();
        } catch (IOException e) {
            // The game's logs this failure and shows a toast instead of throwing.
            throw new UncheckedIOException(e);
        }
        minecraft.m_6937_(() -> load(levelName, settings));
    }

    private void load(String levelName, LevelSettings settings) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            throw new IllegalStateException("The stand-in client has no integrated server to open " + levelName + " in");
        }
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            server.m_6846_().m_11286_(player);
        }
        server.loadStandInWorld(settings.m_46931_(), settings.m_46933_());
        GameProfile profile = minecraft.m_91094_().m_92548_();
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        player.m_143403_(settings.m_46929_());
        if (settings.m_46932_()) {
            server.m_6846_().m_5749_(profile);
        }
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        server.m_129919_().accept(connection);
        server.m_6846_().m_11261_(connection, player);
        minecraft.joinStandIn(server, profile, player, connection);
    }
}
