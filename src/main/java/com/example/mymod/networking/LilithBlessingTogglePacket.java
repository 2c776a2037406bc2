/*
 * Empty client-to-server request that flips the sender's blessing flag on the main thread, but
 * only when the player's data says Lilith is freed. After the flip it sends the player a message
 * key chosen from the new state and resyncs the player data.
 */
package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class LilithBlessingTogglePacket {
    public LilithBlessingTogglePacket() {
    }

    public LilithBlessingTogglePacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken before queuing; if it is null the queued work returns without doing
        // anything.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player == null) return;
            PlayerDataAccess.get(player).ifPresent(data -> {
                if (!data.isLilithFreed()) return;
                // Each packet inverts the current value, so two packets in a row restore the
                // original state.
                data.setLilithBlessingOn(!data.isLilithBlessingOn());
                player.m_5661_(Component.m_237115_(data.isLilithBlessingOn()
                        ? "message.fantasyweapons.lilith_blessing.on"
                        : "message.fantasyweapons.lilith_blessing.off"), true);
                // The sync comes after the change so the client receives the new flag.
                PlayerDataAccess.sync(player);
            });
        });
        return true;
    }
}
