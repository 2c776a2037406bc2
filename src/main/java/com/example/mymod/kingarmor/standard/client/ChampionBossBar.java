/*
 * Intercepts each client boss-bar render event and checks whether the bar's title is a
 * translatable key under the commander prefix with a known suffix. For those bars it cancels the
 * default drawing and draws an UnsettingBossBar in the matching style, with a fixed subtitle.
 * styleOf maps the suffix to one of three styles and returns null otherwise, so every other bar
 * keeps the default rendering. The handler then raises the row increment so the next bar clears
 * the taller bar and its subtitle.
 */
package com.example.mymod.kingarmor.standard.client;

import com.example.mymod.unsetting.client.UnsettingBossBar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the vanilla boss bar of the legion commanders (Jinjun, Yueshen,
 * Huguan) with an unsetting-style bar, with the champion mode title beneath.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ChampionBossBar {

    /**
     * The trailing dot matters, because styleOf strips exactly this prefix: a key ending
     * "legion_commander.jinjun" leaves "jinjun".
     */
    private static final String KEY = "entity.fantasyweapons.legion_commander.";

    /** Title drawn under each commander's bar. */
    private static final Component SUBTITLE =
            Component.m_237115_("gui.fantasyweapons.army_standard.mode.champion");

    private ChampionBossBar() {}

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bar = event.getBossEvent();
        UnsettingBossBar.Style style = styleOf(bar.m_18861_());
        // Returning before cancelling leaves unmatched bars to the default renderer.
        if (style == null) return;

        event.setCanceled(true);
        Minecraft mc = Minecraft.m_91087_();
        int x = event.getWindow().m_85445_();
        int y = event.getY();
        UnsettingBossBar.draw(event.getGuiGraphics(), mc.f_91062_, bar.m_18860_(), style,
                bar.m_18861_(), SUBTITLE, bar.m_142717_(), 1, 0, false, x, y - 6);
        // An increment of 19 becomes 40, while a larger one such as 50 is kept.
        event.setIncrement(Math.max(event.getIncrement(), 40));
    }

    /** Which face wears this name — null for anyone else, vanilla draws them. */
    private static UnsettingBossBar.Style styleOf(Component name) {
        // Plain-text or other non-translatable titles never match.
        if (!(name.m_214077_() instanceof TranslatableContents tc)) return null;
        String k = tc.m_237508_();
        if (!k.startsWith(KEY)) return null;
        return switch (k.substring(KEY.length())) {
            case "jinjun" -> UnsettingBossBar.GUARD;
            case "yueshen" -> UnsettingBossBar.MOON;
            case "huguan" -> UnsettingBossBar.FOX;
            default -> null;
        };
    }
}
