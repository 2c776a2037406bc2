/*
 * Carries one army standard request from a client to the server. The buffer constructor reads the
 * three enums in the order toBytes writes them. handle then forwards them to ArmyStandardService
 * on the server thread once the sender has been checked.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.kingarmor.standard.ArmyStandardAction;
import com.example.mymod.kingarmor.standard.ArmyStandardService;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server packet for all army standard actions. */
public record ArmyStandardActionPacket(
    ArmyStandardAction action,
    LegionType legionType,
    ArmyStandardSummonMode summonMode
) {
    public ArmyStandardActionPacket(FriendlyByteBuf buffer) {
        this(
            buffer.m_130066_(ArmyStandardAction.class),
            buffer.m_130066_(LegionType.class),
            buffer.m_130066_(ArmyStandardSummonMode.class)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // Field order here must mirror the buffer constructor; swapping one side would decode
        // values into the wrong enum.
        buffer.m_130068_(action);
        buffer.m_130068_(legionType);
        buffer.m_130068_(summonMode);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // getSender is null when the packet is handled on the client side, leaving no player
            // to act for.
            if (player == null) {
                return;
            }
            if (YingJieAscensionManager.isDaluoActive(player)) {
                return; // Active Daluo ascension disables Army Standard control.
            }
            ArmyStandardService.handleAction(player, action, legionType, summonMode);
        });
        // Marked handled at once; the queued work runs later on the main thread.
        context.setPacketHandled(true);
    }
}
