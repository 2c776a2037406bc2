/*
 * Sends the client a snapshot of Guanlan state: waves, phase, combo, locked slot, remaining and
 * cooldown times and a circular-counter flag. The buffer constructor reads the seven fields in the
 * order toBytes chains them. handle queues GuanlanClient.accept.
 */
package com.example.mymod.networking;

import com.example.mymod.guanlan.client.GuanlanClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GuanlanStatePacket(int waves, int phase, int combo, int lockedSlot,
        long remaining, long cooldown, boolean circularCounter) {
    public GuanlanStatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130258_(), buffer.m_130258_(), buffer.readBoolean());
    }
    public void toBytes(FriendlyByteBuf buffer) { buffer.m_130130_(waves).m_130130_(phase)
            .m_130130_(combo).m_130130_(lockedSlot).m_130103_(remaining).m_130103_(cooldown)
            .writeBoolean(circularCounter); }
    public boolean handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        // The nested lambda keeps GuanlanClient referenced only inside the Dist.CLIENT branch, so
        // on a server the queued work does nothing.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                GuanlanClient.accept(this)));
        c.setPacketHandled(true);
        return true;
    }
}
