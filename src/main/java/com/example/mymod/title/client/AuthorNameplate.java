/*
 * Replaces a player's nametag when its content carries the author title, and draws a custom title
 * plate in its place. onNameTag strips the title from the vanilla tag and draws the manuscript
 * ring under its own range check. It records in SEEN when the player came into view, and render
 * asks AuthorRevision for the animation frame at that age. render lays out the title once, draws
 * the glyphs through drawTitle, then the ink quads through quad, flushing the shared OWN buffer
 * between layers. Leaving view removes the SEEN entry, so the reveal replays when the player is
 * seen again.
 */
package com.example.mymod.title.client;

import com.example.mymod.title.AuthorRevision;
import com.example.mymod.title.AuthorTitleStyle;
import com.example.mymod.title.AuthorTitleText;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The author's nametag: the title drawn letter by letter over a backplate, with an ink
 * underline, strike-through and nib animated from the moment the player comes into view.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AuthorNameplate {

    private static final int UNDERLINE = 0xD9A94E;
    private static final int STRIKE = 0xC4503A;
    private static final int GLINT = 0xFFF3D6;
    /**
     * Vertical offset added on top of the player-derived height, so the plate sits above the
     * entity.
     */
    private static final float LIFT = 0.27F;
    /**
     * Time (in now() units) each player was first seen visible; weak keys let entries go once the
     * entity is no longer referenced elsewhere.
     */
    private static final Map<Entity, Double> SEEN = new WeakHashMap<>();
    /**
     * Private buffer source shared by every draw in this class; render flushes it between layers,
     * so calls into it must stay on one thread in order.
     */
    private static final MultiBufferSource.BufferSource OWN =
            MultiBufferSource.m_109898_(new BufferBuilder(256));

    private AuthorNameplate() {
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Component content = event.getContent();
        if (!AuthorTitleText.carriesTitle(content)) {
            return;
        }
        MutableComponent stripped = AuthorTitleText.strip(content);
        // A null strip result becomes an empty component, so the event never carries the title
        // marker on.
        event.setContent(stripped == null ? Component.m_237119_() : stripped);

        // Offsets the clock by (value % 7) * 2.3, so players whose value differs mod 7 animate out
        // of step; e.g. a remainder of 3 adds 6.9.
        double phase = now() + (player.m_19879_() % 7) * 2.3;
        if (ringVisible(player)) {
            AuthorManuscript.render(player, event.getPoseStack(), event.getMultiBufferSource(),
                    phase, event.getPartialTick());
        }
        // Resetting SEEN here means the age restarts at zero next time the player is visible.
        if (!visible(player)) {
            SEEN.remove(player);
            return;
        }
        double now = now();
        // The first visible frame stores now, giving age 0; later frames keep that start, so age
        // grows by the seconds elapsed.
        double seen = SEEN.computeIfAbsent(player, p -> now);
        render(player, event.getPoseStack(), event.getPackedLight(), now - seen, phase);
    }

    /**
     * A ring for every non-spectator player not invisible to the local player and within 48 blocks;
     * the local player only outside first person.
     */
    private static boolean ringVisible(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || player.m_20177_(mc.f_91074_) || player.m_5833_()) {
            return false;
        }
        if (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
            return false;
        }
        // The threshold is 48 squared, i.e. 2304.
        return mc.m_91290_().m_114471_(player) < 48.0 * 48.0;
    }

    /** Culled like the vanilla tag: not the camera entity, not invisible, no passengers, in range. */
    private static boolean visible(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (!Minecraft.m_91404_() || mc.f_91074_ == null || player == mc.m_91288_()) {
            return false;
        }
        if (player.m_20177_(mc.f_91074_) || player.m_20160_()) {
            return false;
        }
        double distance = mc.m_91290_().m_114471_(player);
        // The code marks this call as sneaking; the squared limit is 1024 then, otherwise 4096.
        float limit = player.m_20163_() ? 32.0F : 64.0F;
        return distance < limit * limit;
    }

    private static void render(Player player, PoseStack stack, int packedLight, double age,
                               double phase) {
        // Only below 1 during the first 0.9 of each 5-unit period of phase, e.g. phase 5.45 gives
        // 0.5, phase 7.3 gives about 2.56 (no sweep).
        float cycle = (float) ((phase % 5.0) / 0.9);
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        int[] letters = Component.m_237115_("title.fantasyweapons.author.name")
                .getString().codePoints().toArray();
        AuthorRevision.Frame frame = AuthorRevision.at(age, phase);
        boolean scoped = player.m_20163_(); // sneaking
        MutableComponent nib = AuthorTitleStyle.nib();
        float nibWidth = font.m_92852_(nib);
        float gap = font.m_92895_(" ");
        float[] advances = new float[letters.length];
        float letterWidth = 0.0F;
        for (int i = 0; i < letters.length; i++) {
            advances[i] = font.m_92852_(Component.m_237113_(new String(letters, i, 1))
                    .m_130948_(Style.f_131099_.m_131136_(true)));
            letterWidth += advances[i];
        }
        // Centred layout: with nib 8, gap 4 and letters 60, width is 72, left -36 and the letters
        // start at -24.
        float width = nibWidth + gap + letterWidth;
        float left = -width / 2.0F;
        float textStart = left + nibWidth + gap;

        stack.m_85836_();
        stack.m_85837_(0.0, player.m_278726_() + LIFT, 0.0);
        stack.m_252781_(mc.m_91290_().m_253208_());
        // Negating x and y flips the view-facing plane so text reads forwards with y growing
        // downward; one unit is 1/40 block.
        stack.m_85841_(-0.025F, -0.025F, 0.025F);
        Matrix4f pose = stack.m_85850_().m_252922_();
        // Opacity lands in the top byte here and is read back with >>> 24; a value of 0.25 gives
        // 63.
        int backdrop = (int) (mc.f_91066_.m_92141_(0.25F) * 255.0F) << 24;
        float fade = scoped ? 0.5F : 1.0F;
        RenderType panelType = scoped ? RenderType.m_269058_() : RenderType.m_269508_();
        int sky = 0x00F000F0;

        // Pass 1 — backplate and title.
        quad(OWN.m_6299_(panelType), pose,
                left - 1.0F, -1.0F, left + width + 1.0F, 11.0F, backdrop >>> 24, 0, packedLight);
        // Sneaking: one normal pass at half strength. Otherwise a faint see-through pass at 0.32
        // and then a normal pass at full strength.
        drawTitle(font, pose, letters, advances, left, textStart, width, frame, cycle,
                scoped ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH,
                fade * (scoped ? 1.0F : 0.32F), packedLight, nib);
        if (!scoped) {
            // A second, fully lit pass over the title when not sneaking.
            drawTitle(font, pose, letters, advances, left, textStart, width, frame, cycle,
                    Font.DisplayMode.NORMAL, 1.0F, sky, nib);
        }

        // Pass 2 — the ink quads, on top of the text.
        OWN.m_109911_();
        VertexConsumer vc = OWN.m_6299_(panelType);
        float baseline = 9.4F;
        // Underline, growing with the frame's progress.
        quad(vc, pose, left, baseline, left + width * frame.underline(), baseline + 0.6F,
                Math.round(170 * fade), UNDERLINE, sky);
        // The strike covers the letter run between the rewrite and strikeTo fractions, and only
        // when the span is non-empty.
        if (frame.strikeTo() > 0.0F) {
            float from = textStart + letterWidth * frame.rewrite();
            float to = textStart + letterWidth * frame.strikeTo();
            if (to > from) {
                quad(vc, pose, from, 3.4F, to, 4.4F, Math.round(235 * fade), STRIKE, sky);
            }
        }
        float sweep = (float) ((phase % 5.0) / 0.9);
        // The glint sweeps the underline during the same window that drives the letter pulse, and
        // only when no strike is in progress.
        if (sweep < 1.0F && frame.strikeTo() <= 0.0F) {
            float xs = left + width * sweep;
            quad(vc, pose, xs - 4.0F, baseline - 0.4F, xs + 4.0F, baseline + 1.0F,
                    Math.round(90 * fade), GLINT, sky);
        }

        // The plume: halo, core, ember trail.
        if (frame.nib() >= 0.0F) {
            float nx = frame.strikeTo() > 0.0F
                    ? textStart + letterWidth * frame.nib() : left + width * frame.nib();
            float ny = frame.strikeTo() > 0.0F ? 3.9F : baseline + 0.3F;
            quad(vc, pose, nx - 2.2F, ny - 2.2F, nx + 2.2F, ny + 2.2F,
                    Math.round(60 * fade), GLINT, sky);
            quad(vc, pose, nx - 0.6F, ny - 0.6F, nx + 0.6F, ny + 0.6F,
                    Math.round(230 * fade), GLINT, sky);
            for (int e = 0; e < 3; e++) {
                // Each ember's rise is a fractional part offset by a third, so the three stay
                // evenly staggered; they drift 6 units down and fade to zero alpha as rise nears
                // 1.
                float rise = (float) ((phase * 2.2 + e / 3.0) % 1.0);
                float ex = nx - (e + 1) * 2.4F;
                quad(vc, pose, ex - 0.5F, ny + 1.0F + rise * 6.0F,
                        ex + 0.5F, ny + 2.0F + rise * 6.0F,
                        Math.round(200 * fade * (1.0F - rise)), 0xA87A34, sky);
            }
        }

        OWN.m_109911_(); // flush the quads before any glyph goes down on top of them

        // The nib glyph at the plume's position.
        if (frame.nib() >= 0.0F) {
            // Same position rule as the plume, so the glyph lands on it.
            float nx = frame.strikeTo() > 0.0F
                    ? textStart + letterWidth * frame.nib() : left + width * frame.nib();
            float ny = frame.strikeTo() > 0.0F ? 3.9F : baseline + 0.3F;
            Font.DisplayMode nibMode = scoped ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH;
            font.m_272077_(AuthorTitleStyle.nib(), nx - 0.5F, ny - 8.2F,
                    argb(0xFFFFFF, fade), false, pose, OWN, nibMode, 0, sky);
            OWN.m_109911_();
        }

        stack.m_85849_();
    }

    /** The title as live text, one glyph at a time, so the reveal can be written in ink. */
    private static void drawTitle(Font font, Matrix4f pose, int[] letters, float[] advances,
                                  float left, float textStart, float width,
                                  AuthorRevision.Frame frame, float cycle, Font.DisplayMode mode,
                                  float bodyFade, int packedLight, Component nib) {
        // The nib glyph, ahead of the letters.
        font.m_272077_(nib, left, 0.0F,
                argb(0xFFFFFF, bodyFade), false, pose, OWN, mode, 0, packedLight);
        float drawn = textStart;
        float letterWidth = 0.0F;
        for (float w : advances) {
            letterWidth += w;
        }
        for (int i = 0; i < letters.length; i++) {
            // Reveal progress is sampled at each letter's centre as a fraction of the letter run;
            // Math.max(1, ...) avoids dividing by zero for an empty title.
            float reached = frame.letter(
                    (drawn - textStart + advances[i] / 2.0F) / Math.max(1.0F, letterWidth));
            int ink = AuthorTitleStyle.inkAt(i, letters.length);
            float along = (drawn + advances[i] / 2.0F - left) / Math.max(1.0F, width);
            // Pulse is 1 at the sweep position and falls to 0 at 0.2 away; it whitens the ink by
            // up to 80%.
            float pulse = cycle < 1.0F && frame.strikeTo() <= 0.0F
                    ? Math.max(0.0F, 1.0F - Math.abs(along - cycle) * 5.0F) : 0.0F;
            ink = shade(lerpRgb(ink, 0xFFFFFF, pulse * 0.8F), reached);
            // Unrevealed letters stay at 55% of bodyFade rather than vanishing.
            float alpha = bodyFade * (0.55F + 0.45F * reached);
            font.m_272077_(Component.m_237113_(new String(letters, i, 1))
                            .m_130948_(Style.f_131099_.m_131136_(true)
                                    .m_131148_(TextColor.m_131266_(ink))),
                    drawn, 0.0F, argb(ink, alpha), false, pose, OWN, mode, 0, packedLight);
            drawn += advances[i];
        }
    }

    /**
     * Emits four vertices in winding order x0y0, x0y1, x1y1, x1y0 at z -0.01; alpha is 0 to 255.
     */
    private static void quad(VertexConsumer vc, Matrix4f pose, float x0, float y0, float x1,
                             float y1, int alpha, int rgb, int light) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        float z = -0.01F;
        vc.m_252986_(pose, x0, y0, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        vc.m_252986_(pose, x0, y1, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        vc.m_252986_(pose, x1, y1, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        vc.m_252986_(pose, x1, y0, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
    }

    /**
     * Per-channel linear blend; t 0 returns from, t 1 returns to, e.g. black to white at 0.8 gives
     * 204 per channel.
     */
    private static int lerpRgb(int from, int to, float t) {
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return r << 16 | g << 8 | b;
    }

    private static int shade(int rgb, float reach) {
        // Scales brightness from 45% at reach 0 to full at reach 1; white at reach 0 becomes 115
        // per channel.
        float k = 0.45F + 0.55F * reach;
        return Math.round(((rgb >> 16) & 0xFF) * k) << 16
                | Math.round(((rgb >> 8) & 0xFF) * k) << 8
                | Math.round((rgb & 0xFF) * k);
    }

    private static int argb(int rgb, float alpha) {
        // Alpha 0.32 rounds to 82 before the bounds 4 and 255 are applied through Mth and the
        // result is placed in the top byte.
        return Mth.m_14045_(Math.round(alpha * 255.0F), 4, 255) << 24 | (rgb & 0xFFFFFF);
    }

    private static double now() {
        Minecraft mc = Minecraft.m_91087_();
        // Divided by 20, the tick rate; 0 while the field is null, so ages and phases stay finite.
        return mc.f_91073_ == null ? 0.0 : ((double) mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0;
    }
}
