/*
 * Record that sends six HUD values to the client, where handle passes them in order to
 * OchokochiClientState.applyLedger. cleared builds the all-zero instance used for a reset.
 */
package com.example.mymod.networking;

import com.example.mymod.Ochokochi.client.OchokochiClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Ochokochi blood ledger for the HUD: the real and the shown debt, rage and its shown ratio,
 * the HUD style and the settlement ticks left.
 */
public record SyncDotToClientPacket(float debt, float toll, int rage, float rageRatio, int hudStyle,
                                    int settleTicks) {
    /** An empty ledger, sent when the state is wiped. */
    public static SyncDotToClientPacket cleared() {
        // Every component is zero; the client receives the same field layout as any other update,
        // only with nothing in it.
        return new SyncDotToClientPacket(0f, 0f, 0, 0f, 0, 0);
    }

    public SyncDotToClientPacket(FriendlyByteBuf buf) {
        // Read order is float, float, int, float, int, int, mirroring toBytes. The rage and
        // hudStyle ints sit between floats, so any new field must be added at the same position on
        // both sides.
        this(buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.readFloat(), buf.m_130242_(),
                buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(this.debt);
        buf.writeFloat(this.toll);
        buf.m_130130_(this.rage);
        buf.writeFloat(this.rageRatio);
        buf.m_130130_(this.hudStyle);
        buf.m_130130_(this.settleTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                OchokochiClientState.applyLedger(this.debt, this.toll, this.rage, this.rageRatio,
                        this.hudStyle, this.settleTicks)));
        context.setPacketHandled(true);
    }
}
