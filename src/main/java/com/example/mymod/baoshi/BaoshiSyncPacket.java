/*
 * Carries one player's form state from server to clients and keeps the latest accepted packet per
 * UUID in a client map that BaoshiRuntime and the life bridge read. The buffer constructor reads
 * the fields in the order `encode` writes them. `handle` queues `applyClient` on the main thread.
 * There, phase 0 removes the entry, and a phase inside the Phase range with finite health and a
 * finite positive maximum replaces it. Any other packet leaves the previous entry as it was.
 */
package com.example.mymod.baoshi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BaoshiSyncPacket(UUID player, int phase, int bao, float health, float maximum) {
    private static final Map<UUID, BaoshiSyncPacket> CLIENT = new ConcurrentHashMap<>();
    public BaoshiSyncPacket(FriendlyByteBuf buffer) { this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat(), buffer.readFloat()); }
    public void encode(FriendlyByteBuf buffer) { buffer.m_130077_(player); buffer.m_130130_(phase); buffer.m_130130_(bao); buffer.writeFloat(health); buffer.writeFloat(maximum); }
    public void handle(Supplier<NetworkEvent.Context> context) { context.get().enqueueWork(this::applyClient); context.get().setPacketHandled(true); }
    void applyClient() {
        if (phase == 0) CLIENT.remove(player);
        else if (phase > 0 && phase < BaoshiBodyState.Phase.values().length && Float.isFinite(health) && Float.isFinite(maximum) && maximum > 0f) CLIENT.put(player, this);
    }
    public static void forgetClient(UUID player) { CLIENT.remove(player); }
    public static boolean clientActive(UUID player) { return CLIENT.containsKey(player); }
    public static BaoshiSyncPacket clientState(UUID player) { return CLIENT.get(player); }
    /**
     * Requires an entry for the UUID, because reading maximum from a missing entry throws.
     */
    public static float clientMaximum(UUID player) { return CLIENT.get(player).maximum; }
    public static void clearClient() { CLIENT.clear(); }
}
