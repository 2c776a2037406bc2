/*
 * Client-to-server request naming one warehouse action and an entry id. On the main thread the
 * server checks that the sender exists and that its open menu is a LootTokenMenu, then passes both
 * values to LootTokenHandler.handleWarehouseAction.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.LootToken.LootTokenMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class LootWarehouseActionPacket {
    private final Action action;
    private final long entryId;

    public LootWarehouseActionPacket(Action action) {
        // Actions that do not target a stored entry send 0 as the id.
        this(action, 0L);
    }

    public LootWarehouseActionPacket(Action action, long entryId) {
        this.action = action;
        this.entryId = entryId;
    }

    public LootWarehouseActionPacket(FriendlyByteBuf buffer) {
        // Read order mirrors toBytes: the action first, then the entry id.
        this.action = buffer.m_130066_(Action.class);
        this.entryId = buffer.m_130258_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130103_(entryId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // These checks run inside the queued work, so a packet arriving after the menu has
            // closed is ignored.
            if (player == null || !(player.f_36096_ instanceof LootTokenMenu)) {
                return;
            }
            LootTokenHandler.handleWarehouseAction(player, action, entryId);
        });
        context.setPacketHandled(true);
        return true;
    }

    public enum Action {
        DISSOLVE_CURRENT,
        CLAIM_CURRENT,
        STORE_CURRENT,
        REROLL_TEN,
        WITHDRAW_ENTRY,
        CLAIM_WAREHOUSE
    }
}
