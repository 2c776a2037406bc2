/*
 * Shows timed subtitle-style lines sent by expedition dialogue packets, holding at most one
 * narration and one dialogue in two static slots. show turns the packet's tick-based fade-in, stay
 * and fade-out into a millisecond window on the Util clock. onRenderHud runs after the player
 * health overlay, drops expired entries and draws whatever remains. Narration is centred about 30%
 * down the screen, and dialogue about 66% down with an optional speaker line and flag marker above
 * it. Both wrap to at most two lines and share one alpha curve, which withAlpha applies to every
 * colour.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.ExpeditionDialoguePacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ExpeditionDialogueHud {
    private static final int BODY_COLOR = 0xFFF3EBD8;
    private static final int NARRATION_COLOR = 0xFFD8D0C0;
    private static final int CROWNLESS_COLOR = 0xFFAAA99F;
    private static final int CAPTAIN_COLOR = 0xFFC9C4AE;
    private static final int KING_COLOR = 0xFFB79468;
    private static final float BODY_SCALE = 1.15F;
    private static final float SPEAKER_SCALE = 0.78F;
    private static Display narration;
    private static Display dialogue;

    private ExpeditionDialogueHud() {}

    public static void show(ExpeditionDialoguePacket packet) {
        long now = Util.m_137550_();
        // Packet durations are in ticks at 50 ms each, with at least one tick. For example, 10 +
        // 40 + 20 = 70 ticks gives a 3500 ms window.
        long totalMillis = Math.max(1L, packet.fadeIn() + packet.stay() + packet.fadeOut()) * 50L;
        Display display = new Display(packet, now, now + totalMillis);
        // Any channel other than NARRATION goes to the dialogue slot. A new packet replaces the
        // one already in its slot.
        if (packet.channel() == ExpeditionDialoguePacket.Channel.NARRATION) {
            narration = display;
        } else {
            dialogue = display;
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, both slots are emptied, so lines never survive into the next
        // world.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            narration = null;
            dialogue = null;
            return;
        }
        // When f_92062_ is set, nothing is drawn, but entries keep aging because expiry is by
        // wall-clock time.
        if (minecraft.f_91066_.f_92062_) return;
        long now = Util.m_137550_();
        narration = keepActive(narration, now);
        dialogue = keepActive(dialogue, now);
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        GuiGraphics graphics = event.getGuiGraphics();
        if (narration != null) {
            renderNarration(graphics, minecraft.f_91062_, narration, screenWidth, screenHeight, now);
        }
        if (dialogue != null) {
            renderDialogue(graphics, minecraft.f_91062_, dialogue, screenWidth, screenHeight, now);
        }
    }

    private static Display keepActive(Display display, long now) {
        // An entry lives while now is before endMillis; at or after it, the slot becomes null.
        return display != null && now < display.endMillis ? display : null;
    }

    private static void renderNarration(
            GuiGraphics graphics,
            Font font,
            Display display,
            int screenWidth,
            int screenHeight,
            long now
    ) {
        int alpha = alpha(display, now);
        if (alpha <= 0) return;
        List<FormattedCharSequence> lines = limitedLines(
                font,
                display.packet.text(),
                maxTextWidth(screenWidth),
                2
        );
        int y = Math.max(42, Mth.m_14143_(screenHeight * 0.30F));
        for (FormattedCharSequence line : lines) {
            drawCentered(graphics, font, line, screenWidth / 2, y, withAlpha(NARRATION_COLOR, alpha), 1.0F);
            y += 11;
        }
    }

    private static void renderDialogue(
            GuiGraphics graphics,
            Font font,
            Display display,
            int screenWidth,
            int screenHeight,
            long now
    ) {
        int alpha = alpha(display, now);
        if (alpha <= 0) return;
        ExpeditionDialoguePacket.Speaker speaker = display.packet.speaker();
        int centerX = screenWidth / 2;
        // Starts at 66% of the height, raised to at least 84, then capped at height - 52. The cap
        // is applied last, so on very short screens it wins. Example: height 240 gives 158.
        int y = Math.min(screenHeight - 52, Math.max(84, Mth.m_14143_(screenHeight * 0.66F)));

        if (speaker != ExpeditionDialoguePacket.Speaker.NONE) {
            Component speakerName = speakerName(speaker);
            int nameWidth = Mth.m_14167_(font.m_92852_(speakerName) * SPEAKER_SCALE);
            // The king gets no flag marker; other speakers reserve 11 pixels for it, and the name
            // and marker are centred together.
            int markerWidth = speaker == ExpeditionDialoguePacket.Speaker.NEW_KING ? 0 : 11;
            int markerX = centerX - (nameWidth + markerWidth) / 2;
            if (markerWidth > 0) {
                renderFlagIcon(graphics, markerX, y - 17, withAlpha(speakerColor(speaker), alpha));
                markerX += markerWidth;
            }
            drawScaled(
                    graphics,
                    font,
                    speakerName,
                    markerX,
                    y - 16,
                    withAlpha(speakerColor(speaker), alpha),
                    SPEAKER_SCALE
            );
        }

        // Wrap width is divided by BODY_SCALE so the lines still fit maxTextWidth once scaled up
        // by 1.15.
        int wrapWidth = Mth.m_14143_(maxTextWidth(screenWidth) / BODY_SCALE);
        List<FormattedCharSequence> lines = limitedLines(font, display.packet.text(), wrapWidth, 2);
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            drawCentered(graphics, font, line, centerX, lineY, withAlpha(BODY_COLOR, alpha), BODY_SCALE);
            // Body lines are spaced 13 pixels apart, against 11 for unscaled narration.
            lineY += 13;
        }
    }

    private static List<FormattedCharSequence> limitedLines(
            Font font,
            Component text,
            int wrapWidth,
            int maxLines
    ) {
        List<FormattedCharSequence> lines = font.m_92923_(text, wrapWidth);
        // Text beyond maxLines is dropped with no ellipsis.
        return lines.size() <= maxLines ? lines : lines.subList(0, maxLines);
    }

    private static int maxTextWidth(int screenWidth) {
        // Takes 60% of the width, capped at width - 24, but never below 120. Example: 320 gives
        // 192, while 100 gives 120, wider than the cap.
        return Math.max(120, Math.min(screenWidth - 24, Mth.m_14143_(screenWidth * 0.60F)));
    }

    /**
     * Fades in linearly, holds, then fades out linearly, based on time elapsed since show. A zero
     * fade-in starts at full opacity, and a zero fade-out holds full opacity until the window
     * ends. Example: a fade-in of 10 ticks is 500 ms, so 250 ms elapsed gives 0.5 and alpha 127.
     */
    private static int alpha(Display display, long now) {
        ExpeditionDialoguePacket packet = display.packet;
        long elapsed = now - display.startMillis;
        long fadeIn = packet.fadeIn() * 50L;
        long stay = fadeIn + packet.stay() * 50L;
        long fadeOut = packet.fadeOut() * 50L;
        float opacity;
        if (fadeIn > 0L && elapsed < fadeIn) {
            opacity = (float) elapsed / fadeIn;
        } else if (elapsed < stay || fadeOut <= 0L) {
            opacity = 1.0F;
        } else {
            opacity = 1.0F - (float) (elapsed - stay) / fadeOut;
        }
        return Mth.m_14045_(Mth.m_14143_(opacity * 255.0F), 0, 255);
    }

    private static Component speakerName(ExpeditionDialoguePacket.Speaker speaker) {
        return Component.m_237115_(switch (speaker) {
            case CROWNLESS_EXPEDITION -> "message.fantasyweapons.expedition.speaker.crownless";
            case WHITE_BANNER_CAPTAIN -> "message.fantasyweapons.expedition.speaker.captain";
            case NEW_KING -> "message.fantasyweapons.expedition.speaker.king";
            // NONE maps to an empty key, though renderDialogue only asks for the names of other
            // speakers.
            case NONE -> "";
        });
    }

    private static int speakerColor(ExpeditionDialoguePacket.Speaker speaker) {
        return switch (speaker) {
            case CROWNLESS_EXPEDITION -> CROWNLESS_COLOR;
            case WHITE_BANNER_CAPTAIN -> CAPTAIN_COLOR;
            case NEW_KING -> KING_COLOR;
            // NONE falls back to the crownless colour.
            case NONE -> CROWNLESS_COLOR;
        };
    }

    private static void renderFlagIcon(GuiGraphics graphics, int x, int y, int color) {
        // The 1x9 pole and the small shadow use fixed colours, with alpha taken from the top byte
        // of the speaker colour. The flag body in between uses the speaker colour itself.
        graphics.m_280509_(x, y, x + 1, y + 9, withAlpha(0xFF6D6253, color >>> 24));
        graphics.m_280509_(x + 1, y, x + 8, y + 1, color);
        graphics.m_280509_(x + 1, y + 1, x + 7, y + 5, color);
        graphics.m_280509_(x + 1, y + 5, x + 5, y + 6, color);
        graphics.m_280509_(x + 7, y + 1, x + 8, y + 4, withAlpha(0xFF4A4540, color >>> 24));
    }

    private static void drawCentered(
            GuiGraphics graphics,
            Font font,
            FormattedCharSequence text,
            int centerX,
            int y,
            int color,
            float scale
    ) {
        // Width is measured unscaled and multiplied by scale, so translating by half of it centres
        // the scaled text. Push and pop leave the pose as it was for later drawing.
        float width = font.m_92724_(text) * scale;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX - width / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280649_(font, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private static void drawScaled(
            GuiGraphics graphics,
            Font font,
            Component text,
            int x,
            int y,
            int color,
            float scale
    ) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte of color with alpha, clamped to 0..255.
        return (color & 0x00FFFFFF) | (Mth.m_14045_(alpha, 0, 255) << 24);
    }

    /**
     * startMillis and endMillis are on the Util millisecond clock that show and onRenderHud use.
     */
    private record Display(
            ExpeditionDialoguePacket packet,
            long startMillis,
            long endMillis
    ) {}
}
