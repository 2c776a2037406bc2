/*
 * Stops client-side gem state from outliving a connection or a departed player. On both login and
 * logout it clears the synced and progress packet caches and resets both HUD renderers and the
 * body visuals. When another player leaves a client level, only that player's synced state is
 * dropped.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiProgressPacket;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiClientLifecycle {

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // f_46443_ limits this to client levels. The local player is excluded here; login and
        // logout clear its state.
        if (event.getLevel().f_46443_
                && event.getEntity() instanceof Player other
                && other != Minecraft.m_91087_().f_91074_) {
            BaoshiSyncPacket.forgetClient(other.m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        BaoshiSyncPacket.clearClient();
        BaoshiProgressPacket.clearClient();
        BaoshiHudRenderer.reset();
        BaoshiProgressHudRenderer.reset();
        BaoshiBodyVisuals.reset();
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        // Repeats the logout clearing, so each session starts from empty stores.
        BaoshiSyncPacket.clearClient();
        BaoshiProgressPacket.clearClient();
        BaoshiHudRenderer.reset();
        BaoshiProgressHudRenderer.reset();
        BaoshiBodyVisuals.reset();
    }
}
