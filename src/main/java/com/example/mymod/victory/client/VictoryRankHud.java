/*
 * Draws the Victory overlay, which is registered on the mod bus above all other overlays. Each
 * frame it first fades the orange edge glow that impactFlash() starts, then reads the local
 * player's cast from VictoryVisualRenderer. It draws a charge rail for the current rank and, for
 * ranks 1 to 4, a scaled and tilted letter with a halo and a bonus percentage. impactFlash() and
 * render() share the static flash state.
 */
package com.example.mymod.victory.client;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD overlay with the Victory charge rail and rank letter, plus a brief
 * orange edge glow on impact.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryRankHud {
    /**
     * Indexed by rank 0 to 4; rank 0 never draws a letter, so its entry is empty.
     */
    private static final String[] LETTERS =
        {"", "C", "B", "A", "S"};
    /**
     * A value of 0 means no glow; flashAt holds the Util.m_137550_ reading taken when the glow
     * started.
     */
    private static float flash;
    private static long flashAt;

    /** Starts a brief, edge-weighted orange glow of the given strength. */
    static void impactFlash(float strength) {
        flash = strength;
        flashAt = Util.m_137550_();
    }

    private VictoryRankHud() {
    }

    private static void edgeGlow(
        GuiGraphics graphics, int width, int height, float alpha) {
        // Opacity is alpha * 0.45 capped at 0.34, so alpha 1 gives 0.34 and a top byte of
        // (int)(255 * 0.34) = 86.
        float clamped = Math.min(0.34F, alpha * 0.45F);
        int strong = ((int) (255.0F * clamped)) << 24 | 0xE8A040;
        int clear = 0x00E8A040;
        // Top and bottom bands are max(12, height / 5) tall and side bands are max(12, width / 6)
        // wide; at 480x270 that is 54 and 80.
        int vertical = Math.max(12, height / 5);
        int horizontal = Math.max(12, width / 6);
        // Each band is opaque at the screen edge and fades to clear toward the center.
        graphics.m_280024_(0, 0, width, vertical, strong, clear);
        graphics.m_280024_(0, height - vertical, width, height, clear, strong);
        HudPainter painter = HudPainter.begin(graphics, false);
        painter.rectH(0, 0, horizontal, height, 0x00E8A040, clamped, 0x00E8A040, 0.0F);
        painter.rectH(width - horizontal, 0, width, height, 0x00E8A040, 0.0F, 0x00E8A040, clamped);
        painter.end();
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("victory_rank", VictoryRankHud::render);
    }

    private static void render(
        ForgeGui gui, GuiGraphics graphics, float partialTicks, int screenWidth,
        int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // flashAlpha = 1 - elapsed / 340 and the glow uses its square, so at 170 elapsed it draws
        // at 0.25 * flash; at 340 or more flash is reset to 0.
        if (flash > 0.0F) {
            float flashAlpha = 1.0F
                - (Util.m_137550_() - flashAt) / 340.0F;
            if (flashAlpha <= 0.0F) {
                flash = 0.0F;
            } else {
                edgeGlow(graphics, screenWidth, screenHeight,
                    flash * flashAlpha * flashAlpha);
            }
        }
        // The glow is drawn before this check, so it still shows when there is no player or
        // f_92062_ is set.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
            || minecraft.f_91066_.f_92062_) {
            return;
        }
        VictoryCast cast = VictoryVisualRenderer.cast(minecraft.f_91074_.m_19879_());
        // A NaN holdAt or a canceled cast draws nothing.
        if (cast == null || Double.isNaN(cast.holdAt) || cast.canceled()) {
            return;
        }
        double time = minecraft.f_91073_.m_46467_() + partialTicks;
        float alpha = 1.0F;
        // After the first hit, alpha drops by VictoryBrush.smooth of the span starting 12 after
        // firstAt with length 8; at 0 or below nothing is drawn.
        if (cast.hasFirst()) {
            alpha = 1.0F - VictoryBrush.smooth(
                VictoryBrush.span(time, cast.firstAt + 12.0, 8.0));
        }
        if (alpha <= 0.0F) {
            return;
        }
        int rank = cast.tierAt(time);
        float x = screenWidth / 2.0F + 64.0F;
        float y = screenHeight / 2.0F - 8.0F;
        // Counts 9-tick units since the hold. For example, 13.5 ticks gives progress 1.5, so at
        // rank 1 ready is 0.5 and the rail fills 24 of its 48 pixels.
        float progress = (float) ((time - cast.holdAt) / 9.0);
        float ready = cast.released() || rank >= 4 ? 1.0F
            : Mth.m_14036_(progress - rank, 0.0F, 1.0F);
        int color = VictoryCast.tierColor(rank);
        HudPainter rail = HudPainter.begin(graphics, false);
        rail.rect(x - 2, y + 22, x + 46, y + 25, 0x000000, 0.45F * alpha);
        rail.rect(x - 2, y + 22, x - 2 + 48 * ready, y + 25, color, 0.95F * alpha);
        rail.end();
        if (rank <= 0) {
            return;
        }
        // A NaN timestamp becomes 99, which leaves the pop decayed. At 0 ticks the scale is 1.9
        // and the letter is drawn at 6.08.
        double promoted = Double.isNaN(cast.tierAt[rank])
            ? 99.0 : time - cast.tierAt[rank];
        float scale = (float) (1.0 + 0.9 * Math.exp(-promoted * 0.55));
        float glow = (float) Math.exp(-promoted * 0.4);
        HudPainter halo = HudPainter.begin(graphics, true);
        halo.glow(x + 14, y + 8, 34.0F + 30.0F * glow, 12.0F + 8.0F * glow,
            color, (0.35F + 0.5F * glow) * alpha, 0.0F);
        halo.end();
        // The pose changes between m_85836_ and m_85849_ apply only to the letter; the bonus text
        // is drawn after them.
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x + 12.0F, y + 8.0F, 0.0F);
        pose.m_252781_(Axis.f_252403_.m_252977_(-8.0F));
        pose.m_85841_(3.2F * scale, 3.2F * scale, 1.0F);
        MutableComponent letter = Component.m_237113_(LETTERS[rank])
            .m_130938_(style -> style.m_131136_(true).m_131155_(true));
        int width = minecraft.f_91062_.m_92852_(letter);
        // The alpha byte is kept between 4 and 255.
        int glyphAlpha = Mth.m_14045_((int) (alpha * 255.0F), 4, 255) << 24;
        // Eight dark copies offset by one pixel form an outline, and the center copy is drawn last
        // in the tier color.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                if (ox != 0 || oy != 0) {
                    graphics.m_280614_(minecraft.f_91062_, letter,
                        -width / 2 + ox, -4 + oy, glyphAlpha | 0x1A0A04,
                        false);
                }
            }
        }
        graphics.m_280614_(minecraft.f_91062_, letter, -width / 2, -4,
            glyphAlpha | color, false);
        pose.m_85849_();
        // Gives 30 percent per rank, so rank 4 shows +120%.
        MutableComponent bonus = Component.m_237113_(
            "+" + Math.round(30.0F * rank) + "%");
        graphics.m_280614_(minecraft.f_91062_, bonus, (int) (x + 30.0F),
            (int) (y + 11.0F), glyphAlpha | 0xFFF1CC, true);
    }
}
