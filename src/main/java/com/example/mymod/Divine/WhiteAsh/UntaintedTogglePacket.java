/*
 * Server-side handler for a client request with no payload. The empty constructor, the buffer
 * constructor and toBytes only let the message be built, read and sent; handle does all the work.
 * On the main server thread it checks that the sender may switch, inverts the stored quench flag,
 * reports the new state on the action bar and syncs the player data back to the client.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S packet that flips the sender's untainted quench switch, if the
 * sender may toggle it, and reports the new state on the action bar.
 */
public class UntaintedTogglePacket {

    public UntaintedTogglePacket() {}

    public UntaintedTogglePacket(FriendlyByteBuf buf) {}

    public void toBytes(FriendlyByteBuf buf) {}

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer sender = context.getSender();
        // The work is queued to the server thread. A null sender, or a sender who is not godified,
        // is dropped silently.
        context.enqueueWork(() -> {
            if (sender == null || !Untainted.switchable(sender)) return;
            PlayerDataAccess.get(sender).ifPresent((PlayerData d) -> {
                d.setUntaintedQuench(!d.isUntaintedQuench());
                // The message key is read after the flip, so it reports the new value: off becomes
                // on and shows the on key. The final true puts the text on the action bar, not in
                // chat.
                sender.m_5661_(
                        Component.m_237115_(d.isUntaintedQuench()
                                ? "message.fantasyweapons.untainted_quench.on"
                                : "message.fantasyweapons.untainted_quench.off"),
                        true);
                PlayerDataAccess.sync(sender);
            });
        });
        return true;
    }
}
