/*
 * Outlines players in a chosen colour while their stored red-name expiry lies ahead of the world's
 * current time, by rendering the player a second time into the outline buffers after the normal
 * render event.
 */
package com.example.mymod.doria.client;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws a red outline around players whose red-name status is still active. */
@Mod.EventBusSubscriber(modid = "fantasyweapons",
    value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaRedNameRenderer {
    // Guards against re-entering the handler while the outline pass renders the player again
    private static boolean renderingOutline;

    private DoriaRedNameRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        // Players without the data default to 0 and get no outline; the flag check stops the
        // nested m_7392_ call below from recursing.
        if (renderingOutline || !(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        long until = PlayerDataAccess.get(player).resolve()
            .map(PlayerData::getDoriaRedNameUntil).orElse(0L);
        if (until <= player.m_9236_().m_46467_()) return;

        OutlineBufferSource buffers = Minecraft.m_91087_().m_91269_().m_110109_();
        buffers.m_109929_(255, 28, 28, 255);
        renderingOutline = true;
        try {
            event.getRenderer().m_7392_(player, player.m_146908_(), event.getPartialTick(),
                event.getPoseStack(), buffers, event.getPackedLight());
        } finally {
            renderingOutline = false;
        }
    }
}
