/*
 * Picks the display colour for each appearance rarity and draws the small gem and badge marks in
 * that colour. Two rarities use fixed colours, and the third cycles through a colour ramp driven
 * by the tome clock. The gem and badge fetch their colour through ink, so the shimmer stays in
 * step wherever a rarity is shown. optionName removes a leading rank word from a translated option
 * label so the name does not repeat the rank.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Rarity colours and the small marks drawn with them. */
final class AppearanceInk {
    static final int MING = 0xB9C7DA;
    static final int YAO = 0xF0C25E;

    private AppearanceInk() { }

    static int ink(AppearanceRarity rarity, float time) {
        return switch (rarity) {
            case MING -> MING;
            case YAO -> YAO;
            case JI -> prism(time);
        };
    }

    static int prism(float time) {
        // One full trip through the ramp takes about 83 time units. Example: time 50 gives cycle
        // 0.6, scaled 2.4 and base 2, so the result blends ramp[2] toward ramp[3] by 0.4.
        float cycle = (time * 0.012F) % 1.0F;
        int[] ramp = {0xFFD27A, 0xFF8FA3, 0xC9A2FF, 0x8FD8FF, 0xFFD27A};
        float scaled = cycle * (ramp.length - 1);
        int base = Mth.m_14143_(scaled);
        // The Math.min keeps the upper index inside the ramp. The first and last entries are
        // equal, so the loop closes without a jump.
        return TomeDraw.mix(ramp[base], ramp[Math.min(ramp.length - 1, base + 1)],
                scaled - base);
    }

    static Component optionName(AppearanceOption option) {
        String label = I18n.m_118938_(option.nameKey());
        String rank = I18n.m_118938_(option.rarity().translationKey());
        // Separators are tried in this order, and the first one that matches wins. A label like
        // "Rank · Name" fails the bare "·" test because a space follows the rank, then matches " ·
        // "; trim removes any leftover spaces.
        for (String separator : new String[] {"·", " · ", "・", "．"}) {
            String prefix = rank + separator;
            // The length check leaves a label that is only the prefix unstripped, so the name is
            // never reduced to empty.
            if (label.startsWith(prefix) && label.length() > prefix.length()) {
                return Component.m_237113_(label.substring(prefix.length()).trim());
            }
        }
        return Component.m_237113_(label);
    }

    /** Small faceted gem. */
    static void gem(HudPainter painter, float centerX, float centerY, float size,
                    AppearanceRarity rarity, float time, float alpha) {
        // The gem is three diamonds stacked in order: a darkened full-size body, then a smaller
        // pure-ink face raised slightly, then a faint white highlight at the upper left.
        int ink = ink(rarity, time);
        painter.diamond(centerX, centerY, size * 0.72F, size, 0.0D,
                TomeDraw.mix(ink, 0, 0.45F), alpha);
        painter.diamond(centerX, centerY - size * 0.12F, size * 0.50F,
                size * 0.72F, 0.0D, ink, alpha);
        painter.diamond(centerX - size * 0.16F, centerY - size * 0.36F,
                size * 0.16F, size * 0.26F, 0.0D, 0xFFFFFF, alpha * 0.55F);
    }

    static void badge(HudPainter painter, float x1, float y1, float size,
                      AppearanceRarity rarity, float time) {
        int ink = ink(rarity, time);
        // The badge fill is the ink darkened by 0.65, under a thin full-ink outline.
        TomeDraw.roundedRect(painter, x1, y1, x1 + size, y1 + size, 2F,
                TomeDraw.mix(ink, 0, 0.65F), 1F);
        TomeDraw.roundedOutline(painter, x1, y1, x1 + size, y1 + size, 2F, 0.6F,
                ink, 1F);
    }
}
