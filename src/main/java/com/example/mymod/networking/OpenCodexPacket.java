/*
 * Record sent to the client with the total number of codex entries and the player's discoveries,
 * which handle passes to ClientPacketHandler.openCodexScreen on the main thread. toBytes writes
 * the total, then the list size, then six fields per discovery. readDiscoveries reads back that
 * size and the same six fields in the same order.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record OpenCodexPacket(int totalEntries, List<CodexDiscovery> discoveries) {
    /**
     * Upper bound on the initial list capacity a single decode will allocate.
     */
    private static final int MAX_PACKET_DISCOVERIES = 256;

    /**
     * Left-to-right evaluation makes the total come off the buffer before readDiscoveries reads
     * the count and the entries.
     */
    public OpenCodexPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), readDiscoveries(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.totalEntries);
        buffer.m_130130_(this.discoveries.size());
        // Per-entry order is item id, day, dimension id, biome id, source, revealed;
        // readDiscoveries depends on exactly this order.
        for (CodexDiscovery discovery : this.discoveries) {
            buffer.m_130070_(discovery.itemId());
            buffer.m_130103_(discovery.day());
            buffer.m_130070_(discovery.dimensionId());
            buffer.m_130070_(discovery.biomeId());
            buffer.m_130068_(discovery.source());
            buffer.writeBoolean(discovery.revealed());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openCodexScreen(this.totalEntries, this.discoveries));
        context.setPacketHandled(true);
    }

    private static List<CodexDiscovery> readDiscoveries(FriendlyByteBuf buffer) {
        // Every entry the writer sent is read; only the initial list allocation is bounded by
        // MAX_PACKET_DISCOVERIES.
        int count = buffer.m_130242_();
        // A count of 1000 starts the list at capacity 256 and it grows as entries are added; a
        // count of 0 gives an empty list and skips the loop.
        List<CodexDiscovery> discoveries = new ArrayList<>(Math.min(count, MAX_PACKET_DISCOVERIES));
        for (int i = 0; i < count; i++) {
            discoveries.add(new CodexDiscovery(
                    buffer.m_130277_(),
                    buffer.m_130258_(),
                    buffer.m_130277_(),
                    buffer.m_130277_(),
                    buffer.m_130066_(CodexDiscoverySource.class),
                    buffer.readBoolean()));
        }
        // The result is an unmodifiable copy, so code holding the packet cannot change its
        // discoveries.
        return List.copyOf(discoveries);
    }
}
