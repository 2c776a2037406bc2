/*
 * Sends a Tianshu input from the client to the server as one of four Input values plus a client
 * sequence number. On the work queue, LEFT and RIGHT go with the sequence number to
 * TianshuCombatManager. FORMATION_GUARD_START and FORMATION_GUARD_END toggle guarding through
 * TianshuFormationManager.setGuarding, and the sequence number is ignored for them.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.TianshuCombatManager;
import com.example.mymod.tianshu.TianshuFormationManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TianshuInputPacket(Input input, long clientSequence) {
    public TianshuInputPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Input.class), buffer.m_130258_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(input);
        // A negative sequence is sent as 0; the decoder reads whatever arrives without clamping
        // it.
        buffer.m_130103_(Math.max(0L, clientSequence));
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // When there is no sending player, as happens on the receiving client, the input is
            // dropped.
            if (sender == null) {
                return;
            }
            switch (input) {
                case LEFT -> TianshuCombatManager.handleLeftInput(sender, clientSequence);
                case RIGHT -> TianshuCombatManager.handleRightInput(sender, clientSequence);
                case FORMATION_GUARD_START -> TianshuFormationManager.setGuarding(sender, true);
                case FORMATION_GUARD_END -> TianshuFormationManager.setGuarding(sender, false);
            }
        });
        context.setPacketHandled(true);
        return true;
    }

    public enum Input {
        LEFT,
        RIGHT,
        FORMATION_GUARD_START,
        FORMATION_GUARD_END
    }
}
