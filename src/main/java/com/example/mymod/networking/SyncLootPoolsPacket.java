/*
 * Carries a snapshot of loot-token state from one side to the client's LootTokenScreen: the pool
 * list, the pity and token counters, the warehouse entries, the latest results and the active pool
 * id. The field constructor stores unmodifiable lists and falls back to
 * LootTokenPools.NORMAL_POOL_ID when the pool id is null. toBytes writes the fields in a fixed
 * order, with each list prefixed by its size, and the buffer constructor reads them back in that
 * same order. handle defers the screen update to the work queue and runs it only on the client
 * dist.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.LootToken.LootTokenScreen;
import com.example.mymod.LootToken.LootWarehouseViewEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncLootPoolsPacket {

    private final List<LootTokenPoolInfo> pools;
    private final int pity;
    private final int tokenCount;
    private final List<LootWarehouseViewEntry> warehouseEntries;
    private final List<ItemStack> activeResults;
    private final ResourceLocation activePoolId;

    public SyncLootPoolsPacket(List<LootTokenPoolInfo> poolList,
                               int pity,
                               int tokenCount,
                               List<LootWarehouseViewEntry> entryList,
                               List<ItemStack> resultList,
                               ResourceLocation poolId) {
        // List.copyOf makes an unmodifiable list and throws NullPointerException on a null list or
        // null element, so later edits to the caller's lists do not reach this packet.
        this.pools = List.copyOf(poolList);
        this.pity = pity;
        this.tokenCount = tokenCount;
        this.warehouseEntries = List.copyOf(entryList);
        // Each result stack is mapped through m_41777_, and Stream.toList returns an unmodifiable
        // list.
        this.activeResults = resultList.stream().map(ItemStack::m_41777_).toList();
        // A null id falls back to the normal pool, so toBytes always has an id to write.
        this.activePoolId = poolId == null ? LootTokenPools.NORMAL_POOL_ID : poolId;
    }

    public SyncLootPoolsPacket(FriendlyByteBuf buf) {
        this.pools = readPools(buf);
        this.pity = buf.m_130242_();
        this.tokenCount = buf.m_130242_();

        // Each list arrives as a count followed by that many elements, in the same order toBytes
        // writes them; a count of 0 gives an empty list.
        int warehouseSize = buf.m_130242_();
        List<LootWarehouseViewEntry> entryList = new ArrayList<>(warehouseSize);
        for (int i = 0; i < warehouseSize; i++) {
            entryList.add(LootWarehouseViewEntry.read(buf));
        }
        this.warehouseEntries = List.copyOf(entryList);

        int resultSize = buf.m_130242_();
        List<ItemStack> resultList = new ArrayList<>(resultSize);
        for (int i = 0; i < resultSize; i++) {
            resultList.add(buf.m_130267_());
        }
        this.activeResults = List.copyOf(resultList);
        this.activePoolId = buf.m_130281_();
    }

    /**
     * This order must match the buffer constructor exactly, because the reader has no field
     * markers and simply consumes values in sequence.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(pools.size());
        pools.forEach(info -> info.write(buf));
        buf.m_130130_(pity);
        buf.m_130130_(tokenCount);
        buf.m_130130_(warehouseEntries.size());
        warehouseEntries.forEach(entry -> entry.write(buf));
        buf.m_130130_(activeResults.size());
        activeResults.forEach(buf::m_130055_);
        buf.m_130085_(activePoolId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context context = ctxSupplier.get();
        // The nested supplier lets DistExecutor run the screen call only when the current dist is
        // CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LootTokenScreen.receivePoolSync(pools, pity, tokenCount, warehouseEntries, activeResults, activePoolId)));
        context.setPacketHandled(true);
        return true;
    }

    /**
     * Reads the count that toBytes wrote first, then that many LootTokenPoolInfo records, and
     * returns them as an unmodifiable list.
     */
    private static List<LootTokenPoolInfo> readPools(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        List<LootTokenPoolInfo> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(LootTokenPoolInfo.read(buf));
        }
        return List.copyOf(list);
    }
}
