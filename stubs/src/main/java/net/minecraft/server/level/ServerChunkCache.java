// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache (plain replacement; the real game can't be had here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;

/** A server level's chunks: their flat generator and the region tickets held on them; every chunk counts as loaded. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();
    private final ChunkGenerator generator = new FlatLevelSource();
    private final RandomState randomState = new RandomState();

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T key) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel m_7653_() {
        return level;
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public RandomState m_214994_() {
        return randomState;
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.add(new Ticket<>(type, pos, distance, key));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && Objects.equals(t.key(), key));
    }

    /** Sends the packet to the players tracking the entity and to the entity if it is a player. */
    public void m_8394_(Entity entity, Packet<?> packet) {
        // Every connected player of the level gets the packet here, at any distance, unlike the
        // game, which sends it only to those tracking the entity and to the entity itself.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.f_8906_ != null) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }
}
