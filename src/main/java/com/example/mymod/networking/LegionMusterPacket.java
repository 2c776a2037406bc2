/*
 * Sends a legion muster effect, RISE or FADE and one of three types, for up to 64 entities. Each
 * entity has an id and a float position, packed three floats per entity into xyz. decode and
 * encode share one layout. handle passes only valid kinds and types to LegionMusterFx on the
 * client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.legion.client.LegionMusterFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LegionMusterPacket(int kind, int type, int[] ids, float[] xyz) {
    public static final int RISE = 0;
    public static final int FADE = 1;
    private static final int MAX = 64;

    public static LegionMusterPacket decode(FriendlyByteBuf buffer) {
        int kind = buffer.readByte();
        int type = buffer.readByte();
        // Capped at MAX, so one packet allocates at most 64 ids and 192 floats.
        int count = Math.min(MAX, buffer.m_130242_());
        int[] ids = new int[count];
        float[] xyz = new float[count * 3];
        for (int i = 0; i < count; i++) {
            ids[i] = buffer.m_130242_();
            xyz[i * 3] = buffer.readFloat();
            xyz[i * 3 + 1] = buffer.readFloat();
            xyz[i * 3 + 2] = buffer.readFloat();
        }
        return new LegionMusterPacket(kind, type, ids, xyz);
    }

    public void encode(FriendlyByteBuf buffer) {
        // xyz must hold at least three floats per written id (e.g. 5 ids need 15), or the loop
        // throws.
        int count = Math.min(MAX, ids.length);
        buffer.writeByte(kind);
        buffer.writeByte(type);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buffer.m_130130_(ids[i]);
            buffer.writeFloat(xyz[i * 3]);
            buffer.writeFloat(xyz[i * 3 + 1]);
            buffer.writeFloat(xyz[i * 3 + 2]);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Any other kind, or a type outside 0..2, is ignored; both arrive as signed bytes.
            if (kind >= RISE && kind <= FADE && type >= 0 && type <= 2)
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LegionMusterFx.receive(this));
        });
        ctx.setPacketHandled(true);
    }
}
