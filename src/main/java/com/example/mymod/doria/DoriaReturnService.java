/*
 * Returns stacks to their owner. An online owner receives the stack directly, while an offline
 * owner or a failed delivery puts it in the saved data's pending queue. flushPending drains a
 * player's queue, tries each stack again and puts failures back, and it returns the number
 * drained, not the number delivered. deliverOnline treats a consecration item whose source id is
 * already in the inventory as delivered. Otherwise it adds a copy to the inventory and sends any
 * leftover to the player's loot warehouse, then syncs player data and the loot pool.
 */
package com.example.mymod.doria;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/** Delivers identity-bearing return copies without admitting duplicates. */
public final class DoriaReturnService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DoriaReturnService() { }

    public static void returnExactStack(MinecraftServer server, UUID ownerId, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        ServerPlayer online = server.m_6846_().m_11259_(ownerId);
        if (online == null) {
            DoriaConsecrationSavedData.get(server).queuePendingReturn(ownerId, stack);
            return;
        }
        if (!deliverOnline(online, stack)) {
            DoriaConsecrationSavedData.get(server).queuePendingReturn(ownerId, stack);
        }
    }

    public static int flushPending(ServerPlayer player) {
        DoriaConsecrationSavedData data =
                DoriaConsecrationSavedData.get(player.f_8924_);
        // The queue is drained before the loop, so stacks put back during the loop are not in this
        // list and are not retried in the same call.
        List<ItemStack> pending = data.drainPendingReturns(player.m_20148_());
        pending.forEach(stack -> {
            if (!deliverOnline(player, stack)) {
                data.queuePendingReturn(player.m_20148_(), stack);
            }
        });
        return pending.size();
    }

    private static boolean deliverOnline(ServerPlayer player, ItemStack stack) {
        if (stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            Optional<UUID> source = DoriaItemIdentity.readSourceId(stack);
            if (source.isPresent()) {
                for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                    ItemStack candidate = player.m_150109_().m_8020_(slot);
                    // Only a consecration item with the same source id counts as a match. Other
                    // consecration items in the inventory do not stop delivery.
                    if (candidate.m_150930_(MyMod.DORIAS_CONSECRATION.get())
                            && DoriaItemIdentity.readSourceId(candidate)
                                    .filter(source.get()::equals).isPresent()) {
                        // The exact relic already exists in the live inventory.
                        // Treat this old ledger row as satisfied and retire it.
                        return true;
                    }
                }
            }
        }
        // The copy keeps the caller's stack unchanged, and adding it to the inventory shrinks the
        // copy to whatever did not fit.
        ItemStack remainder = stack.m_41777_();
        player.m_150109_().m_36054_(remainder);
        if (remainder.m_41619_()) {
            player.f_36096_.m_38946_();
            return true;
        }
        // If player data is missing, the method returns false and the caller queues its stack
        // again.
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return false;
        }
        try {
            data.getLootWarehouse().addArchived(remainder);
        } catch (RuntimeException failure) {
            // The caller keeps the original pending return instead of
            // discarding the relic.
            LOGGER.error("Failed to place Doria return for {} into loot warehouse; retaining pending stack",
                    player.m_20148_(), failure);
            return false;
        }
        // Player data and the loot pool are synced only after the warehouse accepted the leftover.
        PlayerDataAccess.sync(player);
        LootTokenHandler.sendPoolSync(player);
        return true;
    }
}
