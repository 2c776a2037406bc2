package com.example.mymod.client.party;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.party.PartyInsignia;
import com.example.mymod.party.PartyPlate;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Party member nameplates: a slate card, or the displayed insignia's styled frame, with the player's face,
 * name, clear count, accolades and further insignia sigils, plus a gold rim for VIP members.
 */
public final class PartyNameplate {

    /** One member's presentation, assembled from the board's profiles. */
    public record Spec(UUID id, String name, Component title, PartyPlate plate, boolean online) {}

    /** The lacquered-slate fallback's palette. */
    public static final int SLATE_TOP = 0x282224, SLATE_BOTTOM = 0x1B1718, SLATE_RIM = 0x4A4042;
    /** Shared nameplate text colors. */
    public static final int TEXT = 0xE6DDD0, MUTED = 0x9C9284, DIFFICULTY = 0xC0453A, SILVER = 0xBFC6D2;
    /** The VIP outer stroke's two golds - body, then highlight. */
    public static final int VIP_GOLD = 0xE9B94A, VIP_LIGHT = 0xFFF0B8;

    private PartyNameplate() {}

    // ---- the plate --------------------------------------------------------------------------------------

    /**
     * Draws one nameplate within the given canvas-space bounds; {@code intensity} brightens the plate.
     */
    public static void draw(GuiGraphics gfx, Font font, WarpCanvas canvas, Spec member,
                            float left, float top, float right, float bottom, float intensity) {
        InsigniaStyle frame = null;
        int frameRank = 0;
        // The displayed insignia styles the frame; the others show as small sigils.
        var best = member.online() ? member.plate().displayed() : null;
        if (best != null) {
            frame = InsigniaStyles.get(best.source());
            frameRank = best.rank();
        }
        // A displayed insignia with rank zero or below gets no styled frame, so the plate falls
        // back to the slate card even when a style exists.
        if (frameRank <= 0) frame = null;

        float t = time();
        // The id's hash is stable across frames, so each member's animation offsets stay fixed.
        int plateHash = member.id().hashCode();
        float height = bottom - top;
        // Tall plates get a title line and put the info row below the name.
        boolean big = height >= 42;
        float notch = frame == null ? 0 : frame.chamfer(frameRank, height);
        float taper = frame == null ? 0 : frame.point(frameRank, height);
        // The body sits inside the tapered points.
        float bodyLeft = left + taper, bodyRight = right - taper;

        // The portrait is square, at most 32, with less padding on short plates.
        float portrait = Math.min(32, big ? height - 18 : height - 8);
        float portraitX = bodyLeft + (big ? 8 : 5), portraitY = top + (height - portrait) * .5f;
        float glyphSize = frame == null ? 0 : (big ? Math.min(12, height * .24f) : height * .32f);
        float glyphWidth = frame == null ? 0 : glyphSize * frame.sigilAspect(frameRank);
        float glyphCx = bodyRight - (big ? 12 : 6) - glyphWidth * .5f;
        float midY = (top + bottom) * .5f;
        float textX = portraitX + portrait + (big ? 8 : 6);
        // The name stops before the sigil.
        float usableRight = (frame == null ? bodyRight - 6 : glyphCx - glyphWidth * .5f - 5);
        float nameScale = big ? 1.1f : 1.0f;
        float nameY = big ? top + 8 : midY - 4;

        // Clear count chip, followed by the difficulty and solo accolades.
        var dispBest = member.online() ? member.plate().displayed() : null;
        boolean clears = dispBest != null && dispBest.clears() > 0;
        Component clearsLabel = clears ? Component.m_237110_(
                "gui.fantasyweapons.party_plate.clears", dispBest.clears()) : Component.m_237119_();
        float clearsScale = 0.75f;
        float clearsW = clears ? font.m_92852_(clearsLabel) * clearsScale + 7.0f : 0.0f;
        float clearsH = 8.5f;
        // Sigils for every further insignia that has a style and a rank.
        List<PartyInsignia> glyphs = new ArrayList<>();
        if (member.online()) {
            // Starting at index 1 means the first insignia entry never becomes an info-row sigil.
            // Entries with no rank or no registered style are dropped here, so the loops below can
            // call sigil without a null check.
            for (int i = 1; i < member.plate().insignias().size(); i++) {
                var glyph = member.plate().insignias().get(i);
                if (glyph.rank() > 0 && InsigniaStyles.get(glyph.source()) != null) glyphs.add(glyph);
            }
        }
        // The accolade strip is counted only when there is a clear count, as in the drawing below.
        // For example, a 20 px label gives 20 × .75 + 7 = 22. Difficulty 2 with solo adds 2 × 3.4
        // + 2 + 6 = 14.8, plus the 3 px gap. Two sigils add 18, for a total of 57.8.
        float infoW = clearsW + (clears ? accoladeWidth(dispBest) + 3.0f : 0.0f)
            + glyphs.size() * 9.0f;
        // Tall plates put the info row under the name; short ones end it before the sigil and shorten the name.
        float infoX = big ? textX : usableRight - infoW;
        float infoY = big ? bottom - 10 : (top + bottom) * .5f;
        // On short plates the name must end 4 units before the right-aligned info row.
        if (!big && infoW > 0) usableRight = infoX - 4;

        float[][] path = framePath(left, top, right, bottom, notch, taper);
        // Base pass - slate card or the style's body and frame.
        HudPainter p = WarpDraw.paint(gfx, canvas, false);
        if (frame == null) {
            float rad = 2.5f;
            WarpDraw.roundedRect(p, left, top, right, bottom, rad, rad, rad, rad,
                WarpDraw.mix(member.online() ? SLATE_TOP : 0x201C1D, 0x4A3E3A, intensity * .3f), .96f,
                SLATE_BOTTOM, .96f);
            WarpDraw.roundedOutline(p, left, top, right, bottom, rad, .8f, SLATE_RIM, 1);
        } else {
            frame.body(p, frameRank, path, left, top, right, bottom, intensity);
            frame.frame(p, frameRank, path, left, top, right, bottom, notch, taper, t, plateHash);
        }
        int trim = frame == null ? SLATE_RIM : frame.accent(frameRank);

        // The portrait slot frames the face.
        p.rect(portraitX, portraitY, portraitX + portrait, portraitY + portrait, 0x0C0909, 1);
        WarpDraw.closedStroke(p, new float[] {portraitX, portraitX + portrait, portraitX + portrait, portraitX},
            new float[] {portraitY, portraitY, portraitY + portrait, portraitY + portrait}, 4, .8f,
            member.online() ? trim : 0x3A3334, 1);

        // The info row, left to right.
        float walk = big ? textX : infoX;
        if (clears) {
            float chipH = clearsH;
            float chipY = infoY - chipH * .5f;
            WarpDraw.roundedRect(p, walk, chipY, walk + clearsW, chipY + chipH, 1.5f,
                WarpDraw.mix(0x221B1C, trim, .18f), .95f);
            WarpDraw.roundedOutline(p, walk, chipY, walk + clearsW, chipY + chipH, 1.5f, .6f, trim, .8f);
            accolades(p, dispBest, walk + clearsW + 3.0f, infoY);
            walk += clearsW + accoladeWidth(dispBest) + 3.0f;
        }
        // Sigils take either a base painter or a light painter, with the other passed as null.
        // Each sigil is called once per pass.
        if (frame != null) frame.sigil(p, null, frameRank, glyphCx, midY, glyphSize, t, plateHash, 1);
        for (var glyph : glyphs) {
            InsigniaStyles.get(glyph.source()).sigil(p, null, glyph.rank(), walk + 4.5f, infoY,
                3.8f, t, plateHash, 1);
            walk += 9.0f;
        }
        WarpDraw.end(p);

        // Foreground pass - the catch strip and every glyph's warp light.
        HudPainter warp = WarpDraw.paint(gfx, canvas, true);
        // The catch strip appears only when the plate is brightened.
        if (intensity > 0) {
            float my = bottom - 2.5f;
            warp.ribbon(bodyLeft + 4, my, bodyRight - 4, bottom - 1.2f, 2.5f, frame == null ? 0x8C7A70 : trim,
                .10f * intensity, .10f * intensity);
        }
        if (frame != null) {
            frame.light(warp, frameRank, path, left, top, right, bottom, t, plateHash);
            frame.sigil(null, warp, frameRank, glyphCx, midY, glyphSize, t, plateHash, 1);
        }
        // The info row's sigils again, dimmer, in the light pass.
        float gx = infoX + (clears ? clearsW + accoladeWidth(dispBest) + 3.0f : 0.0f);
        for (var glyph : glyphs) {
            InsigniaStyles.get(glyph.source()).sigil(null, warp, glyph.rank(), gx + 4.5f, infoY,
                3.8f, t, plateHash, .6f);
            gx += 9.0f;
        }
        WarpDraw.end(warp);

        // VIP sits above the frame's glow and below the portrait.
        int vip = member.online() ? member.plate().vip() : 0;
        // The rim is drawn after both plate passes and before the face and text, so it covers the
        // frame's glow but not the portrait.
        if (vip > 0) vipRim(gfx, font, canvas, left, top, right, bottom, vip, t, plateHash);

        // The portrait.
        face(gfx, member.id(), portraitX + 1, portraitY + 1, portrait - 2, member.online() ? 1 : .4f);

        // The name, shrunk to fit the space before the sigil.
        Component name = WarpDraw.fit(font, Component.m_237113_(member.name()), usableRight - textX, nameScale);
        int nameTint = !member.online() ? MUTED : frame == null ? TEXT : frame.nameColor(frameRank);
        // Burnished frames give their names a light that sweeps across the letterforms.
        float glintCycle = frame != null && member.online() ? frame.nameGlintPeriod(frameRank) : 0.0f;
        if (glintCycle > 0.0f) {
            glintName(gfx, font, name.getString(), textX, nameY, nameScale, nameTint,
                frame.nameGlintColor(frameRank), frame.boldName(frameRank), t, glintCycle, plateHash);
        } else if (frame != null && frame.boldName(frameRank)) {
            WarpDraw.bold(gfx, font, name, textX, nameY, nameScale,
                WarpDraw.argb(nameTint, 1), false, 0);
        } else {
            WarpDraw.text(gfx, font, name, textX, nameY, nameScale,
                WarpDraw.argb(nameTint, 1), false, 0);
        }
        if (big && !member.title().getString().isBlank()) {
            WarpDraw.text(gfx, font, WarpDraw.fit(font, member.title(), usableRight - textX, .75f),
                textX, top + 21, .75f, 0xFFFFFFFF, false, 0);
        }
        // The clear count on its chip.
        if (clears) {
            WarpDraw.text(gfx, font, clearsLabel, infoX + 3.5f,
                infoY - clearsH * .5f + 1.8f, clearsScale, WarpDraw.argb(WarpDraw.mix(TEXT, trim, .25f), 1), false, 0);
        }
    }

    /** A thin highlight sweeping across a burnished name's letterforms. */
    private static void glintName(GuiGraphics gfx, Font font, String name, float textX, float y,
                                  float scale, int baseTint, int glintTint, boolean bold,
                                  float t, float period, int plateHash) {
        float width = font.m_92895_(name) * scale;
        // Seeding the phase from the member's id hash puts each plate's sweep at its own offset.
        float phase = frac(t / period + WarpDraw.hash(plateHash * 5) * .8f);
        // The phase runs over [0, 1), but the glint moves only while the phase is below .4. It
        // sweeps from 12 px left of the name to 12 px past its end, then rests for the remaining
        // 60% of the period. With a 5 s period, that is a 2 s sweep and a 3 s rest.
        float glintX = textX - 12 + phase / .4f * (width + 24);
        float cx = textX;
        // Stepping by code point keeps surrogate pairs together as one drawn glyph, each advanced
        // by its own measured width.
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            String glyph = new String(Character.toChars(cp));
            float gw = font.m_92895_(glyph) * scale;
            // The distance is measured in 9 px units from the glint centre. A letter centred 4.5
            // px away gets (1 - .25) × .75 ≈ .56 of the glint colour, and letters 9 px or more
            // away get none.
            float d = (cx + gw * .5f - glintX) / 9.0f;
            float lit = phase < .4f ? Math.max(0, 1 - d * d) * .75f : 0.0f;
            int col = WarpDraw.argb(WarpDraw.mix(baseTint, glintTint, lit), 1);
            if (bold) WarpDraw.bold(gfx, font, Component.m_237113_(glyph), cx, y, scale, col, false, 0);
            else WarpDraw.text(gfx, font, Component.m_237113_(glyph), cx, y, scale, col, false, 0);
            cx += gw;
            i += Character.charCount(cp);
        }
    }

    /** The plate's hover tooltip. */
    public static List<Component> tooltip(Spec member) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(member.name()).m_130940_(ChatFormatting.WHITE));
        // Offline members show only their name and the offline line, with no VIP or insignia
        // lines.
        if (!member.online()) {
            lines.add(Component.m_237115_("gui.fantasyweapons.party_plate.offline")
                .m_130940_(ChatFormatting.DARK_GRAY));
            return lines;
        }
        if (member.plate().vip() > 0) {
            lines.add(Component.m_237110_("gui.fantasyweapons.party_plate.vip",
                member.plate().vip()).m_130940_(ChatFormatting.GOLD));
        }
        for (var insignia : member.plate().insignias()) {
            var style = InsigniaStyles.get(insignia.source());
            if (style != null) lines.addAll(style.describe(insignia));
        }
        return lines;
    }

    // -------------------------------------------------------------------------------------------
    // VIP - a gold outer rim with corner studs, a VIP tag, and one glint running around the rim.
    // -------------------------------------------------------------------------------------------

    private static void vipRim(GuiGraphics gfx, Font font, WarpCanvas canvas, float left, float top,
                               float right, float bottom, int vip, float t, int plateHash) {
        float pad = 1.6f;
        // The rim sits 1.6 units outside the plate bounds. The tag starts 5.2 above the top, so it
        // overhangs the rim.
        float x0 = left - pad, y0 = top - pad, x1 = right + pad, y1 = bottom + pad;
        MutableComponent text = Component.m_237113_("VIP " + vip);
        float scale = .7f;
        float tagW = font.m_92852_(text) * scale + 8;
        float tagX = left + 5, tagY = top - 5.2f;
        // Base pass - two gold rim strokes, corner studs, and the badge.
        HudPainter p = WarpDraw.paint(gfx, canvas, false);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 3.5f, 1.3f, VIP_GOLD, 1);
        WarpDraw.roundedOutline(p, x0 + .9f, y0 + .9f, x1 - .9f, y1 - .9f, 2.8f, .4f, VIP_LIGHT, .55f);
        for (float[] c : new float[][] {{x0, y0}, {x1, y0}, {x0, y1}, {x1, y1}}) {
            p.diamond(c[0], c[1], 2.2f, VIP_GOLD, 1);
            p.diamond(c[0], c[1], .9f, VIP_LIGHT, 1);
        }
        WarpDraw.roundedRect(p, tagX, tagY, tagX + tagW, tagY + 8, 2, 2, 2, 2, VIP_LIGHT, 1,
            VIP_GOLD, 1);
        WarpDraw.roundedOutline(p, tagX, tagY, tagX + tagW, tagY + 8, 2, .5f, 0x8A5A12, 1);
        WarpDraw.end(p);
        // Warp light - one glint racing the rim, the tag catching it.
        HudPainter warp = WarpDraw.paint(gfx, canvas, true);
        float perim = 2 * (x1 - x0 + (y1 - y0));
        // One lap of the rim takes 4 s. Multiplying the fraction by the perimeter turns it into a
        // distance along the rim.
        float phase = frac(t / 4f + WarpDraw.hash(plateHash * 7) * .5f) * perim;
        float[] g = rimPoint(x0, y0, x1, y1, phase);
        warp.glow(g[0], g[1], 7.0f, VIP_LIGHT, .55f);
        warp.glow(g[0], g[1], 2.2f, 0xFFFFFF, .8f);
        warp.glow(tagX + tagW * .5f, tagY + 4, tagW * .7f, 6, VIP_GOLD, .18f, 0);
        WarpDraw.end(warp);
        // The tag text.
        WarpDraw.bold(gfx, font, text, tagX + 4, tagY + 1.3f, scale,
            WarpDraw.argb(0x4A2E06, 1), false, 0);
    }

    /** The point a distance around the rim polyline, starting at the top edge's left corner. */
    private static float[] rimPoint(float x0, float y0, float x1, float y1, float dist) {
        float w = x1 - x0, h = y1 - y0;
        if (dist < w) return new float[] {x0 + dist, y0};
        dist -= w;
        if (dist < h) return new float[] {x1, y0 + dist};
        dist -= h;
        if (dist < w) return new float[] {x1 - dist, y1};
        // The clamp pins any distance at or past the full perimeter to the starting corner.
        return new float[] {x0, y1 - Math.min(h, dist - w)};
    }

    // ---- insignia accolades -------------------------------------------------------------------------

    /** Width of an insignia's accolade strip. */
    public static float accoladeWidth(PartyInsignia insignia) {
        float width = 0;
        // The strip is 3.4 per chevron, capped at three, plus a 2 px margin, and 6 for the solo
        // mark. Difficulty 5 gives 3 × 3.4 + 2 = 12.2. The spacing must match accolades().
        if (insignia.bestDifficulty() > 0) width += Math.min(3, insignia.bestDifficulty()) * 3.4f + 2;
        if (insignia.solo()) width += 6.0f;
        return width;
    }

    /** Paints the accolade strip walking right from {@code x}: one red chevron per
     *  difficulty (capped at three), then a silver solo mark. */
    public static void accolades(HudPainter p, PartyInsignia insignia, float x, float cy) {
        int chevrons = Math.min(3, insignia.bestDifficulty());
        for (int i = 0; i < chevrons; i++) {
            float cx = x + 1.4f + i * 3.4f;
            p.tri(cx, cy - 2.4f, 0xD8826E, 1, cx + 1.2f, cy + .3f, DIFFICULTY, 1, cx - 1.2f, cy + .3f, DIFFICULTY, 1);
            p.disc(cx, cy + .5f, 1.2f, DIFFICULTY, 1);
        }
        if (insignia.solo()) {
            // The solo mark is centred 2.5 into its 6 px slot, right after the chevrons' share of
            // the width.
            float cx = x + (chevrons > 0 ? chevrons * 3.4f + 2 : 0) + 2.5f;
            p.line(cx, cy - 3.0f, cx, cy + 2.2f, .7f, SILVER, 1);
            p.line(cx - 1.5f, cy + .9f, cx + 1.5f, cy + .9f, .6f, SILVER, 1);
            p.disc(cx, cy + 2.8f, .55f, SILVER, 1);
        }
    }

    // ---- shared plumbing ----------------------------------------------------------------------------

    /** A player's face - the real skin for anyone on the server, the default skin otherwise. */
    public static void face(GuiGraphics gfx, UUID id, float x, float y, float size, float alpha) {
        ResourceLocation skin = skin(id);
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0);
        // The face is drawn 8 units wide, so scaling by size/8 makes it fill the slot.
        gfx.m_280168_().m_85841_(size / 8, size / 8, 1);
        RenderSystem.enableBlend();
        // Alpha scales only RGB, so offline faces are darkened rather than made translucent.
        RenderSystem.setShaderColor(alpha, alpha, alpha, 1);
        PlayerFaceRenderer.m_280354_(gfx, skin, 0, 0, 8);
        // The shader colour is reset to white before the pose is popped so later draws are not
        // tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        gfx.m_280168_().m_85849_();
    }

    private static ResourceLocation skin(UUID id) {
        var mc = Minecraft.m_91087_();
        // With no connection, or a player missing from the tab list, the default skin is derived
        // from the UUID.
        if (mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) return info.m_105337_();
        }
        return DefaultPlayerSkin.m_118627_(id);
    }

    public static float time() {
        // Wrapping at one hour keeps the seconds value below 3600, where a float still resolves
        // well under a millisecond. Animations restart from zero at each wrap.
        return Util.m_137550_() % 3_600_000L / 1000.0f;
    }

    public static float frac(float v) {
        // Flooring keeps the result in [0, 1) for negative inputs too.
        return v - Mth.m_14143_(v);
    }

    // -------------------------------------------------------------------------------------------
    // Frame geometry.
    // -------------------------------------------------------------------------------------------

    /** The plate's outline as x and y arrays, starting at the bottom centre: a hexagon with pointed
     *  flanks when it tapers, otherwise a rectangle with clipped corners. */
    public static float[][] framePath(float left, float top, float right, float bottom, float cut, float taper) {
        float l = left + taper, r = right - taper, midX = (left + right) * .5f, midY = (top + bottom) * .5f;
        // The corner cut is clamped to 45% of the smaller of the body width and the height, so
        // opposite cuts never cross. For example, height 20 with a cut of 12 gives 9.
        cut = Math.min(cut, Math.min(r - l, bottom - top) * .45f);
        if (taper > 0) {
            // Eleven points start at the bottom centre. The flank points stick out by the taper at
            // mid-height.
            return new float[][] {
                {midX, l + cut, l, left, l, l + cut, r - cut, r, right, r, r - cut},
                {bottom, bottom, bottom - cut, midY, top + cut, top, top, top + cut, midY, bottom - cut, bottom}};
        }
        return new float[][] {
            {midX, l + cut, l, l, l + cut, r - cut, r, r, r - cut},
            {bottom, bottom, bottom - cut, top + cut, top, top, top + cut, bottom - cut, bottom}};
    }

    /** Resamples a closed polygon into {@code segments + 1} evenly spaced points.
     *  Returns {xs, ys, u, totalLength}. */
    public static float[][] resample(float[] xs, float[] ys, int segments) {
        int n = xs.length;
        float[] lengths = new float[n + 1];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float dx = xs[j] - xs[i], dy = ys[j] - ys[i];
            lengths[i + 1] = lengths[i] + Mth.m_14116_(dx * dx + dy * dy);
        }
        // The floor on the total avoids dividing by zero for degenerate polygons. Segments must be
        // positive, or the targets and u become NaN.
        float total = Math.max(.001f, lengths[n]);
        float[] rx = new float[segments + 1], ry = new float[segments + 1], u = new float[segments + 1];
        int edge = 0;
        for (int s = 0; s <= segments; s++) {
            float target = total * s / segments;
            while (edge < n - 1 && lengths[edge + 1] < target) edge++;
            float span = lengths[edge + 1] - lengths[edge];
            // Zero-length edges, such as repeated points, resolve to their start point.
            float f = span < .0001f ? 0 : (target - lengths[edge]) / span;
            int j = (edge + 1) % n;
            rx[s] = Mth.m_14179_(f, xs[edge], xs[j]);
            ry[s] = Mth.m_14179_(f, ys[edge], ys[j]);
            u[s] = (float) s / segments;
        }
        return new float[][] {rx, ry, u, {total}};
    }
}
