/*
 * Sends one of five Ying Jie ascension inputs from a client to the server as a single byte id. The
 * server handler dispatches it to the matching YingJieAscensionManager call for the sending player
 * on the work queue.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ascension.YingJieAscensionManager;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record YingJieAscensionActionPacket(Action action) {
    public YingJieAscensionActionPacket(FriendlyByteBuf buffer) {
        // Unknown ids are rejected: byId throws DecoderException rather than picking a default, so
        // a bad byte fails decoding instead of triggering an action.
        this(Action.byId(buffer.readUnsignedByte()));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // Ids 0..4 fit in one byte and are read back with readUnsignedByte, so they round-trip
        // unchanged.
        buffer.writeByte(this.action.id);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets without a sending player are ignored but still marked handled.
            if (player == null) return;
            switch (this.action) {
                case BEGIN_XUAN_DU -> YingJieAscensionManager.beginXuanDuCharge(player);
                case RELEASE_XUAN_DU -> YingJieAscensionManager.releaseXuanDuCharge(player);
                case CANCEL_XUAN_DU -> YingJieAscensionManager.cancelXuanDuCharge(player);
                case CAST_DALUO -> YingJieAscensionManager.tryActivateDaluo(player);
                case END_DALUO -> YingJieAscensionManager.requestDaluoEnd(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }

    public enum Action {
        BEGIN_XUAN_DU(0),
        RELEASE_XUAN_DU(1),
        CANCEL_XUAN_DU(2),
        CAST_DALUO(3),
        END_DALUO(4);

        private final int id;

        Action(int id) {
            this.id = id;
        }

        private static Action byId(int id) {
            for (Action action : values()) {
                if (action.id == id) return action;
            }
            throw new DecoderException("Unknown Ying Jie ascension action: " + id);
        }
    }
}
