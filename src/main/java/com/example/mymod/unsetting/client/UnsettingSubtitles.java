/*
 * Queues translated subtitle lines from UnsettingWordsPacket and shows them one at a time in a HUD
 * overlay that fades them in and out. accept builds a Line, drops text that is already shown or
 * queued, and keeps at most three waiting. tick promotes the next line, ages it and cuts it short
 * when others wait, while Overlay draws the current line from the shared age and endAt. Both pause
 * while callSpeaking is true, and state clears when the level disappears or on logout; line is
 * public and draws any speaker and text at a given progress.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.networking.UnsettingWordsPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side subtitle scheduler. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UnsettingSubtitles {

    private UnsettingSubtitles() {
    }

    /**
     * length is the display time in ticks, either sent in the packet or derived from the text.
     */
    private record Line(Component speaker, Component text, int colour, int length) {
    }

    private static final Deque<Line> WAITING = new ArrayDeque<>();
    /**
     * current, age and endAt describe the line on screen: age counts ticks since it was promoted
     * and endAt is the tick it ends, which can be pulled earlier.
     */
    private static Line current;
    private static int age;
    private static int endAt;

    /**
     * LEAST is the minimum number of ticks a line stays once others are waiting; FADE_IN and
     * FADE_OUT are the fade lengths in ticks.
     */
    private static final int LEAST = 34;
    private static final int FADE_IN = 6;
    private static final int FADE_OUT = 9;

    /**
     * True while ElsurunClient is active and its age is in [0, 520); subtitles then neither
     * advance nor draw.
     */
    private static boolean callSpeaking() {
        if (!ElsurunClient.active()) {
            return false;
        }
        double age = ElsurunClient.age(0.0F);
        return age >= 0.0D && age < 520.0D;
    }

    public static void accept(UnsettingWordsPacket packet) {
        MutableComponent body = Component.m_237110_(packet.key(), packet.args().toArray());
        if (packet.italic()) {
            body = body.m_130940_(ChatFormatting.ITALIC);
        }
        // An empty speaker key means no speaker header.
        MutableComponent speaker = packet.speaker().isEmpty() ? null : Component.m_237115_(packet.speaker());
        // Without a positive tick count, length is 52 plus 3 per code point, clamped to 52..150: a
        // 20-code-point line lasts 112 ticks, and 33 or more code points hit the 150 cap.
        int length = packet.ticks() > 0 ? packet.ticks()
                : Mth.m_14045_(52 + body.getString().codePointCount(0, body.getString().length()) * 3, 52, 150);
        Line line = new Line(speaker, body, packet.colour(), length);
        String text = body.getString();
        // Duplicates are matched on resolved text, so a repeated line is ignored while it is shown
        // or queued.
        if (current != null && current.text().getString().equals(text)) {
            return;
        }
        if (WAITING.stream().anyMatch(l -> l.text().getString().equals(text))) {
            return;
        }
        WAITING.addLast(line);
        // Only the newest three lines stay waiting; older ones are dropped first.
        while (WAITING.size() > 3) {
            WAITING.removeFirst();
        }
    }

    /**
     * Returns the displayed text, or null when nothing is shown.
     */
    public static Component showing() {
        return current == null ? null : current.text();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            clear();
            return;
        }
        // The current line's age freezes during the call, so it resumes where it left off.
        if (callSpeaking()) {
            return;
        }
        if (current == null) {
            if (WAITING.isEmpty()) {
                return;
            }
            current = WAITING.removeFirst();
            age = 0;
            endAt = current.length();
        }
        age++;
        // When lines are waiting, endAt is shortened to FADE_OUT ticks after the later of LEAST
        // and the current age: a 150-tick line at age 10 with a queue ends at 43 instead.
        if (!WAITING.isEmpty() && endAt > Math.max(LEAST, age) + FADE_OUT) {
            endAt = Math.max(LEAST, age) + FADE_OUT;
        }
        // The next line is promoted on the following tick.
        if (age >= endAt) {
            current = null;
        }
    }

    @SubscribeEvent
    public static void out(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        WAITING.clear();
        current = null;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        private Overlay() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Registered above all other overlays under the unsetting_words id.
            event.registerAboveAll("unsetting_words", (gui, graphics, partialTick, width, height) -> draw(graphics, partialTick, width, height));
        }

        private static void draw(GuiGraphics graphics, float partialTick, int width, int height) {
            Line line = current;
            if (line == null || callSpeaking()) {
                return;
            }
            // Hidden when the client option flag f_92062_ is set, unless the
            // FW_UNSETTING_WORDS_FILM environment variable exists.
            if (Minecraft.m_91087_().f_91066_.f_92062_ && System.getenv("FW_UNSETTING_WORDS_FILM") == null) {
                return;
            }
            float ratio = age + partialTick;
            // Alpha ramps up over the first 6 ticks and down over the last 9 before endAt: at age
            // 3 it is 0.5, and 4.5 ticks before endAt it is also 0.5.
            float alpha = Mth.m_14036_(ratio / FADE_IN, 0.0F, 1.0F) * Mth.m_14036_((endAt - ratio) / FADE_OUT, 0.0F, 1.0F);
            line(graphics, line.speaker(), line.text(), alpha, width, height, line.colour());
        }
    }

    /**
     * Smoothstep on the clamped input: 0.5 stays 0.5, while 0.25 becomes about 0.16.
     */
    private static float smooth(float f) {
        float t = Mth.m_14036_(f, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public static void line(GuiGraphics graphics, Component speaker, Component text, float progress, int width, int bottomY, int colour) {
        float alpha = smooth(progress);
        // Near-transparent text is skipped entirely.
        if (alpha <= 0.02F) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        // Screens 360 or more wide draw at 1.25 scale, and the wrap width is 72% of the screen
        // divided by the scale, capped at 300.
        float scale = width < 360 ? 1.0F : 1.25F;
        List<FormattedCharSequence> lines = font.m_92923_(text, (int) Math.min(width * 0.72F / scale, 300.0F));
        int step = 11;
        float blockHeight = lines.size() * step * scale;
        // The text block sits 76 units above bottomY and grows upward as more wrapped lines are
        // added.
        float baseY = bottomY - 76 - blockHeight;
        int textWidth = 0;
        for (FormattedCharSequence line : lines) {
            textWidth = Math.max(textWidth, font.m_92724_(line));
        }
        float fadeWidth = textWidth * scale / 2.0F + 12.0F;
        // Text alpha is clamped to 4..255 and shifted into the top byte so it can be combined with
        // the RGB colour.
        int alphaChannel = Mth.m_14045_((int) (alpha * 255.0F), 4, 255) << 24;
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(width / 2.0F, 0.0F, 0.0F);

        // Background alpha peaks at 102 of 255; the band extends 12 units beyond half the widest
        // line and gains 12 rows when there is a speaker.
        int background = (int) (alpha * 102.0F);
        int top = (int) (baseY - 4 - (speaker != null ? 12 : 0));
        int bottom = (int) (baseY + blockHeight + 3);
        int extent = Math.round(fadeWidth);
        int feather = 30;
        graphics.m_280509_(-extent, top, extent, bottom, background << 24);
        // Soft side edges: background alpha falls off quadratically over the feather width
        for (int i = 0; i < feather; i++) {
            // At i = 0 the edge factor is about 0.98; at i = 15 it is about 0.48, which leaves
            // about 0.23 of the background alpha.
            float edge = 1.0F - (i + 0.5F) / feather;
            int colour2 = (int) (background * edge * edge);
            if (colour2 <= 0) {
                continue;
            }
            graphics.m_280509_(-extent - i - 1, top, -extent - i, bottom, colour2 << 24);
            graphics.m_280509_(extent + i, top, extent + i + 1, bottom, colour2 << 24);
        }

        if (speaker != null) {
            int speakerWidth = font.m_92852_(speaker);
            int speakerY = top + 3;
            graphics.m_280614_(font, speaker, -speakerWidth / 2, speakerY, alphaChannel | colour, true);
            int rule = Mth.m_14045_((int) (alpha * 150.0F), 4, 150) << 24;
            // Short rules 16 units wide sit 6 units either side of the speaker name, with alpha up
            // to 150.
            graphics.m_280509_(-speakerWidth / 2 - 22, speakerY + 4, -speakerWidth / 2 - 6, speakerY + 5, rule | colour);
            graphics.m_280509_(speakerWidth / 2 + 6, speakerY + 4, speakerWidth / 2 + 22, speakerY + 5, rule | colour);
        }

        // Translating before scaling keeps baseY in unscaled units, while the line offsets i·11
        // get scaled.
        pose.m_252880_(0.0F, baseY, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            graphics.m_280649_(font, line, -font.m_92724_(line) / 2, i * step, alphaChannel | colour, true);
        }
        // Pops the push made before the background so the centring translation does not leak to
        // later drawing.
        pose.m_85849_();
    }
}
