/*
 * Lets a client change or query one world rule. The packet carries a rule index and a value. The
 * server handler applies WorldRules.set when the index is non-negative, then always replies with a
 * WorldRulesStatePacket holding WorldRules.bits and whether the player may edit. ask builds the
 * query-only form with index -1.
 */
package com.example.mymod.networking;

import com.example.mymod.rules.WorldRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorldRulesPacket(int index, boolean value) {
    public WorldRulesPacket(FriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.readBoolean());
    }

    public static WorldRulesPacket ask() {
        return new WorldRulesPacket(-1, false);
    }

    public void encode(FriendlyByteBuf buffer) {
        // The index travels as one byte and is read back signed, so it must stay within -128..127;
        // the -1 from ask arrives as -1.
        buffer.writeByte(this.index);
        buffer.writeBoolean(this.value);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) {
                return;
            }

            // A negative index only requests the current state.
            if (this.index >= 0) {
                WorldRules.set(player, this.index, this.value);
            }
            ModMessages.sendToPlayer(new WorldRulesStatePacket(
                    WorldRules.bits(player.m_20194_()),
                    WorldRules.canEdit(player)
            ), player);
        });
        context.setPacketHandled(true);
    }
}
