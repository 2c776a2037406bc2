/*
 * Empty client-to-server request that toggles whether the sender's Lone King aura is shown, on the
 * main thread, and only when the aura is unlocked in the player's data. After the flip it sends
 * the player a message key for shown or hidden and resyncs the data.
 */
package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class LoneKingAuraTogglePacket {
    public LoneKingAuraTogglePacket() {
    }

    public LoneKingAuraTogglePacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player == null) return;
            PlayerDataAccess.get(player).ifPresent(data -> {
                // A locked aura gets no change, no message and no sync.
                if (!data.isLoneKingAuraUnlocked()) return;
                data.setLoneKingAuraShown(!data.isLoneKingAuraShown());
                // The flag is read after the set, so the message describes the state just written.
                player.m_5661_(Component.m_237115_(data.isLoneKingAuraShown()
                        ? "message.fantasyweapons.lone_king_aura.shown"
                        : "message.fantasyweapons.lone_king_aura.hidden"), true);
                PlayerDataAccess.sync(player);
            });
        });
        return true;
    }
}
