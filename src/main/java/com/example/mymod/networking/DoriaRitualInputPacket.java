/*
 * Sends a ritual start or cancel request with a target block position from client to server.
 * handle runs it on the main thread for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaRitualManager;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DoriaRitualInputPacket(Action action, BlockPos target) {
    /**
     * Both fields are required even for CANCEL, whose handling never reads the target.
     */
    public DoriaRitualInputPacket {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(target, "target");
    }

    public DoriaRitualInputPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Action.class), buffer.m_130135_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130064_(target);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Every action other than START cancels input, so a constant added to Action would
            // also cancel unless this branch changes.
            if (action == Action.START) DoriaRitualManager.start(player, target);
            else DoriaRitualManager.cancelInput(player);
        });
        context.setPacketHandled(true);
    }

    public enum Action {
        START,
        CANCEL
    }
}
