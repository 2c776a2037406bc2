/*
 * Carries a conquest count and a crowned flag to the client HUD. This record serializes through
 * encode rather than toBytes. handle drops out-of-range counts before reaching KingConquestHud on
 * the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.client.KingConquestHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record KingConquestPacket(int count, boolean crowned) {
    public KingConquestPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(count);
        buffer.writeBoolean(crowned);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Counts below 0 or above 4096 are dropped without notice; e.g. 5000 updates nothing.
            if (count < 0 || count > 4096) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KingConquestHud.receive(this));
        });
        context.setPacketHandled(true);
    }
}
