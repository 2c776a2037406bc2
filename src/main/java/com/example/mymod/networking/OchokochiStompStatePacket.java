/*
 * Pushes an entity's stomp state to the client: a phase, elapsed, charge and stomp tick counts, a
 * beast-god aspect flag and a seed. handle forwards these on the main thread to
 * OchokochiClientState.applyStompState, on the client dist only. The ended factory builds the same
 * packet with every value zeroed, so the end of a stomp travels as an ordinary state update.
 */
package com.example.mymod.networking;

import com.example.mymod.Ochokochi.client.OchokochiClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class OchokochiStompStatePacket {
    private final int ownerId;
    /**
     * phase goes out through writeByte and comes back through readByte, which is signed. Only
     * values from -128 to 127 round-trip unchanged; for example, 200 would arrive as -56.
     */
    private final int phase;
    private final int elapsedTicks;
    private final int chargeTicks;
    private final int stompTicks;
    private final boolean beastGodAspect;
    private final long seed;

    public OchokochiStompStatePacket(int ownerId, int phase, int elapsedTicks, int chargeTicks, int stompTicks, boolean beastGodAspect, long seed) {
        this.ownerId = ownerId;
        this.phase = phase;
        this.elapsedTicks = elapsedTicks;
        this.chargeTicks = chargeTicks;
        this.stompTicks = stompTicks;
        this.beastGodAspect = beastGodAspect;
        this.seed = seed;
    }

    public OchokochiStompStatePacket(FriendlyByteBuf buffer) {
        // Read order is owner, phase, elapsed, charge, stomp, aspect, seed, exactly as toBytes
        // writes it.
        this.ownerId = buffer.m_130242_();
        this.phase = buffer.readByte();
        this.elapsedTicks = buffer.m_130242_();
        this.chargeTicks = buffer.m_130242_();
        this.stompTicks = buffer.m_130242_();
        this.beastGodAspect = buffer.readBoolean();
        this.seed = buffer.readLong();
    }

    public static OchokochiStompStatePacket ended(int ownerId) {
        // Every number is zero and the flag is false; only ownerId carries information.
        return new OchokochiStompStatePacket(ownerId, 0, 0, 0, 0, false, 0L);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(ownerId);
        buffer.writeByte(phase);
        buffer.m_130130_(elapsedTicks);
        buffer.m_130130_(chargeTicks);
        buffer.m_130130_(stompTicks);
        buffer.writeBoolean(beastGodAspect);
        buffer.writeLong(seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                OchokochiClientState.applyStompState(ownerId, phase, elapsedTicks, chargeTicks, stompTicks, beastGodAspect, seed)));
        context.setPacketHandled(true);
        return true;
    }
}
