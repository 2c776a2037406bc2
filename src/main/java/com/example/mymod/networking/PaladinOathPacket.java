/*
 * Record carrying a Paladin oath event to the client: an entity id, an event code from VOW to
 * FALL, a direction, a layer count and a shove flag. On the main thread, handle checks the ranges
 * and drops the packet if any value is out of range. Otherwise it hands the packet to
 * PaladinOathClient.receive on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.Paladin.client.PaladinOathClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PaladinOathPacket(int entity, int event, int dir, int layers, boolean shove) {
    public static final int VOW = 1;
    public static final int TRIGGER = 2;
    public static final int HIT = 3;
    public static final int TRAITOR = 4;
    public static final int END = 5;
    public static final int REARM = 6;
    public static final int FALL = 7;

    public PaladinOathPacket(FriendlyByteBuf buffer) {
        // dir travels shifted up by one, so -1 is written as 0 and reading subtracts 1 again; for
        // example, dir 3 goes out as 4. event and layers are read as unsigned bytes, from 0 to
        // 255.
        this(buffer.m_130242_(), buffer.readUnsignedByte(), buffer.m_130242_() - 1, buffer.readUnsignedByte(),
                buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entity);
        buffer.writeByte(event);
        buffer.m_130130_(dir + 1);
        buffer.writeByte(layers);
        buffer.writeBoolean(shove);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Accepts event 1 to 7, dir -1 to 255 and layers up to 64; anything else is discarded
            // without effect.
            if (event < VOW || event > FALL || dir < -1 || dir > 255 || layers > 64) {
                return;
            }
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PaladinOathClient.receive(this));
        });
        context.setPacketHandled(true);
    }
}
