/*
 * Adds item tooltip lines. It splits the resolved text of a key at newline characters into
 * separate lines, and it chooses between a short effect text followed by a shift hint and a
 * detailed text while Shift is held.
 */
package com.example.mymod.client;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class LegendaryTooltip {
    public static final String SHIFT_HINT = "tooltip.fantasyweapons.hint.shift_details";

    private LegendaryTooltip() {
    }

    public static void lines(List<Component> out, String key, Object... args) {
        String[] parts = Component.m_237110_(key, args).getString().split("\n");
        for (String part : parts) {
            out.add(Component.m_237113_(part));
        }
    }

    public static boolean summaryOrDetail(List<Component> out, String key) {
        boolean detail = ClientTooltipContext.hasShiftDown();
        // For example, key "x" reads "x.detail" while Shift is held, and "x.effect" plus the hint
        // line otherwise.
        lines(out, key + (detail ? ".detail" : ".effect"));
        if (!detail) {
            out.add(Component.m_237115_(SHIFT_HINT));
        }
        return detail;
    }
}
