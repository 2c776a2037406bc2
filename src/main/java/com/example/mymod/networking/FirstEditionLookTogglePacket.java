/*
 * A client-to-server request that flips one FirstEditionLook setting for the sending player. The
 * look travels as its ordinal, and on the game thread the server maps it back with
 * FirstEditionLook.byWire, inverts the stored flag, shows a translated status message and resyncs
 * the player's data.
 */
package com.example.mymod.networking;

import com.example.mymod.playerdata.FirstEditionLook;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class FirstEditionLookTogglePacket {
    /**
     * The ordinal of the chosen look, kept as a raw int so that an unknown value survives decoding
     * and is dropped in handle instead.
     */
    private final int look;

    public FirstEditionLookTogglePacket(FirstEditionLook look) {
        this.look = look.ordinal();
    }

    public FirstEditionLookTogglePacket(FriendlyByteBuf buf) {
        look = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(look);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken before the work is queued; it is null unless the packet came from a
        // client to the server.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            FirstEditionLook selected = FirstEditionLook.byWire(look);
            // A missing sender, or an ordinal that byWire does not map to a look, ends the request
            // with no change.
            if (player == null || selected == null)
                return;

            PlayerDataAccess.get(player).ifPresent(data -> {
                // The new value is the inverse of the stored one. For example, a look that is
                // currently on is turned off, and the message key then ends in current.
                boolean enabled = !data.isFirstEditionLook(selected);
                data.setFirstEditionLook(selected, enabled);
                // Passing true as the second argument shows the message on the action bar rather
                // than in chat.
                player.m_5661_(Component.m_237115_("message.fantasyweapons.first_edition_look."
                        + (enabled ? "first" : "current")), true);
                // Syncs after the change so the client sees the new flag.
                PlayerDataAccess.sync(player);
            });
        });
        return true;
    }
}
