/*
 * Shows a 16x16 icon for 1500 ms, centred horizontally and 50 pixels above the bottom of the
 * screen, each time trigger is called for a player. trigger stores the current time under the
 * player's UUID in a static map shared by every call. The overlay's render looks up the local
 * player's entry on each frame, draws the icon while the entry is fresh, and removes it once it
 * has expired, so the map stops holding that player's time.
 */
package com.example.mymod.HUD;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MamasDryFoodBagHUD {
    private static final ResourceLocation HUD_TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/gui/mamas_dry_food.png");

    private static final int DISPLAY_DURATION = 1500; // 显示时长（毫秒）
    private static final int ICON_WIDTH = 16;
    private static final int ICON_HEIGHT = 16;

    // 使用玩家 UUID 记录触发时间（毫秒），支持多人环境准确判断
    private static final Map<UUID, Long> triggerTimes = new HashMap<>();

    /** 触发当前玩家的渲染 */
    public static void trigger(Player player) {
        // Calling this again before the window ends overwrites the stored time, which restarts the
        // full 1500 ms.
        triggerTimes.put(player.m_20148_(), System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent e) {
        e.registerAboveAll("mamas_dry_food", (gui, g, pt, sw, sh) -> render(g, sw, sh));
    }

    private static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null || mc.f_91066_.f_92062_) return;

        // Only the local player's UUID is looked up, so entries stored for other players are never
        // drawn here.
        Long last = triggerTimes.get(p.m_20148_());
        if (last == null) return;

        // The comparison is strict. With a trigger at 10000 ms, a frame at 11500 still draws,
        // while a frame at 11600 (1600 > 1500) removes the entry and draws nothing.
        if (System.currentTimeMillis() - last > DISPLAY_DURATION) {
            triggerTimes.remove(p.m_20148_());
            return;
        }

        // 居中显示（底部方块）
        int x = (sw - ICON_WIDTH) / 2;
        // Example: on a 320x240 screen, x is (320 - 16) / 2 = 152 and y is 190.
        int y = sh - 50;

        // Blending is switched on only around this one draw and switched off again, so the setting
        // does not carry over to the draws that follow.
        RenderSystem.enableBlend();
        g.m_280163_(HUD_TEXTURE, x, y, 0, 0, ICON_WIDTH, ICON_HEIGHT, ICON_WIDTH, ICON_HEIGHT);
        RenderSystem.disableBlend();
    }
}
