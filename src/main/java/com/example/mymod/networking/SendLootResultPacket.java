/*
 * Carries loot results to the client: the item stacks, the pool id and two counters, pity and
 * tokenCount. toBytes writes the list size, then each stack, then the other fields, and the buffer
 * constructor reads that count to know how many stacks follow. handle passes everything to
 * LootTokenScreen.receiveLoot on the client.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SendLootResultPacket {
    private final List<ItemStack> items;
    private final ResourceLocation poolId;
    private final int pity;
    private final int tokenCount;

    public SendLootResultPacket(List<ItemStack> items, ResourceLocation poolId,
                                int pity, int tokenCount) {
        // List.copyOf takes a fixed snapshot and throws on null elements, so later changes to the
        // caller's list do not alter what is sent.
        this.items = List.copyOf(items);
        this.poolId = poolId;
        this.pity = pity;
        this.tokenCount = tokenCount;
    }

    public SendLootResultPacket(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        var itemList = new ArrayList<ItemStack>(count);
        for (int i = 0; i < count; i++) {
            itemList.add(buf.m_130267_());
        }
        this.items = List.copyOf(itemList);
        this.poolId = buf.m_130281_();
        this.pity = buf.m_130242_();
        this.tokenCount = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.items.size());
        this.items.forEach(buf::m_130055_);
        buf.m_130085_(poolId);
        buf.m_130130_(this.pity);
        buf.m_130130_(this.tokenCount);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The nested supplier keeps LootTokenScreen from being touched unless this runs on the
        // client distribution.
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> LootTokenScreen.receiveLoot(
                                this.items, this.poolId, this.pity, this.tokenCount)));
        context.setPacketHandled(true);
        return true;
    }
}
