/*
 * Asks the server to roll loot for the sender from the given pool. handle accepts only counts of 1
 * or 10, and acts only while the player's f_36096_ is a LootTokenMenu.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.LootToken.LootTokenMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestLootPacket {
    private final int count;
    private final ResourceLocation poolId;

    public RequestLootPacket(int count, ResourceLocation poolId) {
        this.count = count;
        this.poolId = poolId;
    }

    public RequestLootPacket(FriendlyByteBuf buf) {
        this.count = buf.m_130242_();
        this.poolId = buf.m_130281_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.count);
        buf.m_130085_(poolId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Any other count, such as 5, is dropped with no reply; the pool id is passed on
            // without a check here.
            if (player == null || (this.count != 1 && this.count != 10)) {
                return;
            }
            if (player.f_36096_ instanceof LootTokenMenu) {
                LootTokenHandler.generateLootForPlayer(player, this.count, this.poolId);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
