/*
 * Text helpers for the item sheet. They translate keys and warn once per missing key, add an
 * optional skill tag, and render a skill's input sequence joined by arrows. fit trims a string to
 * a pixel width with an ellipsis.
 */
package com.example.mymod.client.itemsheet;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;

public final class SheetText {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keys already warned about, so each missing translation is logged only once for the life of
     * the class.
     */
    private static final Set<String> MISSING = new HashSet<>();

    private SheetText() {
    }

    /**
     * Still returns the translatable component when the key is missing, so the raw key is what
     * renders.
     */
    public static Component translated(String key, Object... args) {
        if (!I18n.m_118936_(key) && MISSING.add(key)) LOGGER.warn("Missing item sheet translation: {}", key);
        return Component.m_237110_(key, args);
    }

    /**
     * Falls back to an empty component so a skill without a tag translation shows nothing instead
     * of its raw key.
     */
    public static Component tag(ItemSheet sheet, ItemSheet.Skill skill) {
        String key = sheet.skillKey(skill, "tag");
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237119_();
    }

    public static Component inputs(ItemSheet.Skill skill) {
        MutableComponent result = Component.m_237119_();
        for (int index = 0; index < skill.input().size(); index++) {
            // Separators go only between steps, so ["A", "B"] renders "A → B".
            if (index > 0) result.m_130946_(" \u2192 ");
            result.m_7220_(operation(skill.input().get(index)));
        }
        return result;
    }

    /**
     * KEY uses the bound key's display name and COMBO joins its literal steps. Any other kind is
     * translated from its enum name in lower case.
     */
    private static Component operation(SheetInput input) {
        return switch (input.kind()) {
            case KEY -> KeyMapping.m_90842_(input.key()).get();
            case COMBO -> Component.m_237113_(String.join(" \u2192 ", input.steps()));
            default -> translated("tooltip.fantasyweapons.sheet.input." + input.kind().name().toLowerCase(Locale.ROOT));
        };
    }

    /**
     * Returns the whole string if it fits, and "" if even the ellipsis alone does not fit.
     * Otherwise it cuts the text to the width left after the ellipsis and appends it, so the
     * result stays within width.
     */
    static String fit(Font font, Component text, int width) {
        String value = text.getString();
        if (font.m_92895_(value) <= width) return value;
        if (width <= font.m_92895_("\u2026")) return "";
        return font.m_92834_(value, width - font.m_92895_("\u2026")) + "\u2026";
    }
}
