/*
 * Drains ClientPacketHandler's pending player-data buffer at the END phase of each client tick. It
 * also clears that buffer when the local player logs out, so nothing buffered carries into the
 * next connection.
 */
package com.example.mymod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 在客户端tick中处理缓冲的玩家数据同步封包
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerDataClientSyncHandler {

    private PlayerDataClientSyncHandler() {
    }

    /**
     * 监听客户端tick结束事件，刷新待处理的玩家数据
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END is handled; the tick event fires for both phases, and this keeps the flush to
        // once per tick.
        if (event.phase == TickEvent.Phase.END) {
            ClientPacketHandler.flushPendingPlayerData();
        }
    }

    /**
     * 登出事件会直接清空缓冲区，避免数据残留
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {

        ClientPacketHandler.clearPendingPlayerData();
    }
}
