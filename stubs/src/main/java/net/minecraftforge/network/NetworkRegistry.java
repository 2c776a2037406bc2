// Stand-in for Forge 47's net.minecraftforge.network.NetworkRegistry (plain replacement; the real Forge can't be had here).
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();
    @Nullable
    private static Supplier<ServerPlayer> localPlayer;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name);
        synchronized (CHANNELS) {
            if (CHANNELS.putIfAbsent(name, channel) != null) {
                throw new IllegalArgumentException("Network Channel {" + name + "} already registered.");
            }
        }
        String version = networkProtocolVersion.get();
        // Tests the predicates only against this side's own version, at creation, unlike Forge,
        // which tests the other side's version during the login handshake.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + version);
        }
        return channel;
    }

    /** The channel of that name, which a custom payload packet is handed to. */
    public static Optional<SimpleChannel> findTarget(ResourceLocation name) {
        synchronized (CHANNELS) {
            return Optional.ofNullable(CHANNELS.get(name));
        }
    }

    /** Names the server-side player of this process's client: the sender of what the client sends to the server. */
    public static void setLocalPlayer(@Nullable Supplier<ServerPlayer> player) {
        localPlayer = player;
    }

    /** The server-side player of this process's client: as set, else the first player of the running server. */
    @Nullable
    public static ServerPlayer localPlayer() {
        if (localPlayer != null) {
            return localPlayer.get();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        return players.isEmpty() ? null : players.get(0);
    }

    public static class ChannelBuilder {
        private ResourceLocation channelName;
        private Supplier<String> networkProtocolVersion;
        private Predicate<String> clientAcceptedVersions;
        private Predicate<String> serverAcceptedVersions;

        public static ChannelBuilder named(ResourceLocation channelName) {
            ChannelBuilder builder = new ChannelBuilder();
            builder.channelName = channelName;
            return builder;
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> networkProtocolVersion) {
            this.networkProtocolVersion = networkProtocolVersion;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> clientAcceptedVersions) {
            this.clientAcceptedVersions = clientAcceptedVersions;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> serverAcceptedVersions) {
            this.serverAcceptedVersions = serverAcceptedVersions;
            return this;
        }

        public SimpleChannel simpleChannel() {
            return newSimpleChannel(channelName, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        }
    }
}
