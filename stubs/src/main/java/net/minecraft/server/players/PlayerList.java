// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (plain replacement; the real game can't be had here).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server, by join order and by UUID; operators by profile id. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> f_11197_ = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, CompoundTag> savedPlayers = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Joins the player: connection attached, his abilities and his level's weather sent, added to its level, then PlayerLoggedInEvent. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        player.f_8906_ = new ServerGamePacketListenerImpl(server, connection, player);
        player.m_6885_();
        m_11229_(player, player.m_284548_());
        players.add(player);
        f_11197_.put(player.m_20148_(), player);
        player.m_284548_().m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Takes the player off the server: PlayerLoggedOutEvent, then out of its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        this.m_6765_(player);
        player.m_284548_().m_143261_(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        f_11197_.remove(player.m_20148_(), player);
        player.markDisconnected();
    }

    /**
     * respawn: the player comes back as a new ServerPlayer of his profile in the overworld at its spawn, with what
     * m_9015_ carries over from the old one (everything only when he comes out of the End); the old one leaves his
     * level (his capabilities invalidated, as Forge does for a removed entity), the new one takes his id, tags, place
     * on the list and connection, his client is told and sent the new position, then Forge's PlayerRespawnEvent.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        int place = players.indexOf(old);
        old.m_284548_().m_143261_(old, Entity.RemovalReason.DISCARDED);
        old.invalidateCaps();
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.f_8906_ = old.f_8906_;
        player.m_9015_(old, keepEverything);
        player.m_20234_(old.m_19879_());
        old.m_19880_().forEach(player::m_20049_);
        if (player.f_8906_ != null) {
            player.f_8906_.f_9743_ = player;
            player.f_8906_.m_9829_(new ClientboundRespawnPacket(level.m_46472_()));
            player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            m_11229_(player, level);
        }
        level.m_8834_(player);
        if (place >= 0) {
            players.set(place, player);
        } else {
            players.add(player);
        }
        f_11197_.put(player.m_20148_(), player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    /** getPlayerAdvancements: a player of a profile that is on the server goes on with its progress; else his own. */
    public PlayerAdvancements m_11296_(ServerPlayer player) {
        ServerPlayer on = f_11197_.get(player.m_20148_());
        if (on == null) {
            return new PlayerAdvancements(player);
        }
        on.m_8960_().m_135979_(player);
        return on.m_8960_();
    }

    /** sendLevelInfo: a player entering the level is told of its rain (of the time, spawn and border the stand-in client reads the level itself). */
    public void m_11229_(ServerPlayer player, ServerLevel level) {
        if (level.m_46471_()) {
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132154_, 0.0F));
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, level.m_46722_(1.0F)));
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, level.m_46661_(1.0F)));
        }
    }

    /** broadcastAll: the packet to every player. */
    public void m_11268_(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.f_8906_.m_9829_(packet);
        }
    }

    /** broadcastAll: the packet to the players in that dimension. */
    public void m_11270_(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer player : players) {
            if (player.m_9236_().m_46472_() == dimension) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }

    /** save: writes the player's data where the world's player data is kept (in memory here), by UUID. */
    protected void m_6765_(ServerPlayer player) {
        savedPlayers.put(player.m_20148_(), player.m_20240_(new CompoundTag()));
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return f_11197_.get(id);
    }

    public int m_11312_() {
        return 10;
    }

    public void m_5749_(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer player : players) {
            player.m_5661_(message, overlay);
        }
    }

    /** Per-tick player bookkeeping; nothing to refresh in the stand-in. */
    public void m_11288_() {
    }
}
