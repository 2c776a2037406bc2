/*
 * Sends one player's view of the virtue trial. encode and the buffer constructor mirror each other
 * field by field, and state picks a virtue's holder byte. handle passes the packet to GentlemanHud
 * on the client's main thread. INACTIVE is the ready-made packet for when no trial runs.
 */
package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The trial as one viewer sees it: whether it runs, its end tick, one holder byte per virtue
 * (0 no holder, 1 the viewer, 2 another player, 3 nobody), the viewer's shield and its maximum,
 * and the knight's shield.
 */
public record GentlemanTrialPacket(boolean active, long end, byte oath, byte valor, byte constancy,
                                   float shield, float shieldMax, float knightShield) {
    /**
     * Sent when no trial is going.
     */
    public static final GentlemanTrialPacket INACTIVE =
            new GentlemanTrialPacket(false, 0L, (byte) 0, (byte) 0, (byte) 0, 0.0F, 0.0F, 0.0F);

    public GentlemanTrialPacket(FriendlyByteBuf buf) {
        // Fields must be read in exactly the order encode writes them.
        this(buf.readBoolean(), buf.m_130258_(), buf.readByte(), buf.readByte(), buf.readByte(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        // end goes out through m_130103_ and comes back through m_130258_, so the two calls must
        // stay paired.
        buf.m_130103_(end);
        buf.writeByte(oath);
        buf.writeByte(valor);
        buf.writeByte(constancy);
        buf.writeFloat(shield);
        buf.writeFloat(shieldMax);
        buf.writeFloat(knightShield);
    }

    /** The holder byte of one virtue. */
    public byte state(GentlemanTrial.Virtue virtue) {
        // The switch has no default, so adding a Virtue constant without a case here stops
        // compilation.
        return switch (virtue) {
            case OATH -> oath;
            case VALOR -> valor;
            case CONSTANCY -> constancy;
        };
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Only the client runs GentlemanHud.receiveTrial; a dedicated server skips it.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GentlemanHud.receiveTrial(this)));
        context.setPacketHandled(true);
    }
}
