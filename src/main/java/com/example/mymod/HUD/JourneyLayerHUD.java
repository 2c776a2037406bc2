/*
 * Draws a row of icons centred at the top of the screen, one for each point of the JourneyLayers
 * count stored on the player's traveler boots. register attaches an overlay lambda that forwards
 * only the graphics and screen width to render. render reads the player, the item at index 0 of
 * the m_36052_ list and its tag again on every frame, and keeps no state between frames.
 */
package com.example.mymod.HUD;

import com.example.mymod.MyMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class JourneyLayerHUD {
    private static final ResourceLocation JOURNEY_ICON = new ResourceLocation("fantasyweapons", "textures/gui/journey_layer.png");

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent e) {
        // The lambda drops the partial tick and the screen height because the row is always drawn
        // at y 0.
        e.registerAboveAll("journey_layers", (gui, g, pt, sw, sh) -> render(g, sw));
    }

    private static void render(GuiGraphics g, int sw) {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null || mc.f_91066_.f_92062_) return;

        ItemStack boots = p.m_150109_().m_36052_(0);
        if (boots.m_41619_() || boots.m_41720_() != MyMod.TRAVELER_BOOTS.get()) return;

        CompoundTag tag = boots.m_41783_();
        // A stack with no tag counts as zero layers, and zero or negative counts return before
        // anything is drawn.
        int layers = tag == null ? 0 : tag.m_128451_("JourneyLayers");
        if (layers <= 0) return;

        int iconSize = 16;
        int totalWidth = layers * iconSize;
        // Example: 3 layers give a totalWidth of 48, so on a 320-wide screen startX is 160 - 24 =
        // 136 and the icons sit at x 136, 152 and 168.
        int startX = sw / 2 - totalWidth / 2;
        int y = 0;

        for (int i = 0; i < layers; i++) {
            g.m_280163_(
                    JOURNEY_ICON,
                    startX + i * iconSize, y,
                    0, 0,
                    iconSize, iconSize,
                    iconSize, iconSize
            );
        }
    }
}
