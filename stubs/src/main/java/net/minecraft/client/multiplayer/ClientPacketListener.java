// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The client's side of the connection: the tab list, the advancements the server sent, and the way out for
 * server-bound vanilla packets (handed to the sink the stand-in server gives; else to the integrated server of this
 * process, whose player's connection handles them as the local channel would hand them over).
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final ClientAdvancements advancements;
    private boolean closed;
    private Consumer<Packet<?>> sink = ClientPacketListener::toLocalServer;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.advancements = new ClientAdvancements(minecraft);
    }

    public void setSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    public void m_104955_(Packet<?> packet) {
        if (!closed) {
            sink.accept(packet);
        }
    }

    @SuppressWarnings("unchecked")
    private static void toLocalServer(Packet<?> packet) {
        ServerPlayer player = NetworkRegistry.localPlayer();
        if (player != null && player.f_8906_ != null) {
            ((Packet<ServerGamePacketListener>) packet).m_5797_(player.f_8906_);
        }
    }

    /** The connection closed: nothing more is sent. */
    public void m_7026_(Component reason) {
        closed = true;
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }

    public PlayerInfo m_104949_(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.m_105312_().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    public Collection<PlayerInfo> m_105142_() {
        return playerInfoMap.values();
    }

    public PlayerInfo addPlayer(GameProfile profile) {
        return playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }
}
