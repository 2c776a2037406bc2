/*
 * Asks clients to play an Avalon visual for an entity, named by network id, with an event code
 * from the constants below. Decoding checks nothing. handle discards event codes outside 1 to 5
 * and counts outside 0 to 1000, then passes the packet to AvalonFx on the client only.
 */
package com.example.mymod.networking;

import com.example.mymod.Avalon.client.AvalonFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AvalonPacket(int entity, int event, int count, int colour, int dir) {
    public static final int ACTIVATE = 1, PURIFY = 2, PARADISE = 3, PARADISE_END = 4, GUARD = 5;

    public static AvalonPacket decode(FriendlyByteBuf buffer) {
        // event is read as a signed byte, so codes written above 127 arrive negative and fail the
        // range check; dir is read unsigned, giving 0 to 255.
        return new AvalonPacket(buffer.m_130242_(), buffer.readByte(), buffer.m_130242_(),
                buffer.readInt(), buffer.readUnsignedByte());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entity);
        buffer.writeByte(event);
        buffer.m_130130_(count);
        buffer.writeInt(colour);
        buffer.writeByte(dir);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            if (event < ACTIVATE || event > GUARD || count < 0 || count > 1000) {
                return;
            }
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> AvalonFx.receive(this));
        });
        context.setPacketHandled(true);
    }
}
