/*
 * Keeps the latest arena stats packet on the client and draws it as an overlay card at the right
 * edge of the screen. receive stores the packet, cycle steps the mode OFF, SLIM, TABLE and back to
 * OFF, and forget clears both. render is the per-frame entry point and draws nothing while the
 * mode is OFF or the packet has no rows. The slim graph and the full table both split rows into
 * side 0 and side 1 and total their damage. Every bar is scaled to the single largest dealt value,
 * so bars compare across both sides, and each share is dealt damage over the sum for both sides.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatsPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Breakdown card for arena damage stats. Cycles between nothing / a slim
 * side-by-side bar graph / a full table.
 * Everything here is client-only presentation of the packet the server built.
 */
public final class EmberArenaStatsView {
    /**
     * cycle steps through the constants by ordinal, so reordering or adding constants changes the
     * toggle sequence.
     */
    enum Mode { OFF, SLIM, TABLE }

    /**
     * Static state shared by every method here; it is null until the first receive and again after
     * forget.
     */
    private static EmberArenaStatsPacket stats;
    static Mode mode = Mode.OFF;

    private EmberArenaStatsView() {
    }

    public static void receive(EmberArenaStatsPacket packet) {
        stats = packet;
    }

    /**
     * A packet with an empty row list counts as nothing to show, so render stays blank even when
     * mode is SLIM or TABLE.
     */
    static boolean has() {
        return stats != null && !stats.rows().isEmpty();
    }

    static void cycle() {
        // Wraps by modulo: from TABLE, ordinal 2 + 1 = 3, and 3 % 3 = 0, which is OFF.
        mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
    }

    /**
     * Mode is reset too, so a packet received later stays hidden until cycle is called again.
     */
    static void forget() {
        stats = null;
        mode = Mode.OFF;
    }

    static EmberArenaStatsPacket stats() {
        return stats;
    }

    /**
     * Index above 1 adds a " #n" suffix, and only otherwise does a member count above 1 add " ×n".
     * A row with index 2 and 3 members therefore shows only " #2".
     */
    static Component unitName(EmberArenaStatsPacket.RowView row) {
        MutableComponent name = Component.m_237115_(
                EmberArenaKinds.Unit.values()[Math.floorMod(row.unit(), EmberArenaKinds.Unit.values().length)].key());
        if (row.index() > 1) return Component.m_237119_().m_7220_(name).m_130946_(" #" + row.index());
        if (row.members() > 1) return Component.m_237119_().m_7220_(name).m_130946_(" ×" + row.members());
        return name;
    }

    static Component skillName(String key) {
        return Component.m_237115_("gui.fantasyweapons.ember_arena.skill." + key);
    }

    /**
     * Values of 10000 or more show in thousands with one decimal, so 12345 becomes "12.3k".
     * Smaller values are rounded, so 9999.6 prints as "10000".
     */
    private static String number(float value) {
        return value >= 10000f ? String.format("%.1fk", value / 1000f) : String.valueOf(Math.round(value));
    }

    static void render(GuiGraphics g, Font font, int screenWidth, int screenHeight) {
        if (!has() || mode == Mode.OFF) return;
        if (mode == Mode.SLIM) slim(g, font, screenWidth, screenHeight);
        else table(g, font, screenWidth, screenHeight);
    }

    private static void slim(GuiGraphics g, Font font, int screenWidth, int screenHeight) {
        float maxDealt = 0f;
        float[] sideDealt = new float[2];
        float totalDealt = 0f;
        List<List<EmberArenaStatsPacket.RowView>> rows = List.of(new ArrayList<>(), new ArrayList<>());
        for (EmberArenaStatsPacket.RowView row : stats.rows()) {
            // Rows whose side is not 0 or 1 are dropped from the lists and from every total, so
            // they never affect bar scale or percentages.
            if (row.side() < 0 || row.side() > 1) continue;
            rows.get(row.side()).add(row);
            maxDealt = Math.max(maxDealt, row.dealt());
            sideDealt[row.side()] += row.dealt();
            totalDealt += row.dealt();
        }
        int lineHeight = 8;
        int graphWidth = 84;
        // Each side gets at most a quarter of the screen height in lines. For height 480 that is
        // 240 / 8 / 2 = 15 rows, and never fewer than 1.
        int maxPerSide = Math.max(1, (screenHeight / 2) / lineHeight / 2);
        int totalLines = 0;
        // Each side counts one header line plus its visible rows. Rows beyond maxPerSide are not
        // drawn here, and no "more" line is added for them.
        for (List<EmberArenaStatsPacket.RowView> side : rows) totalLines += 1 + Math.min(side.size(), maxPerSide);
        int height = totalLines * lineHeight + 10;
        int x = screenWidth - graphWidth - 2;
        // Centred vertically, but the top never goes above y 30.
        int y = Math.max(30, screenHeight / 2 - height / 2);
        g.m_280509_(x, y, x + graphWidth, y + height, 0x60100A08);
        int cursor = y + 3;
        for (int side = 0; side < 2; side++) {
            EmberArenaKinds.Side sideKind = EmberArenaKinds.Side.values()[side];
            // The side colour is used as RGB only. Alpha is forced to full here and replaced with
            // a translucent value for the bars.
            int tint = 0xFF000000 | sideKind.color;
            g.m_280509_(x, cursor + 1, x + graphWidth, cursor + 2, tint);
            // The percentage is left out when nothing was dealt, which avoids dividing by zero.
            String share = number(sideDealt[side]) + (totalDealt > 0f
                    ? " " + Math.round(sideDealt[side] / totalDealt * 100f) + "%" : "");
            tiny(g, font, EmberArenaClient.sideName(sideKind), x + 2, cursor + 3, tint);
            tinyRight(g, font, Component.m_237113_(share), x + graphWidth - 2, cursor + 3, 0xFFEDE3D2);
            cursor += lineHeight + 1;
            List<EmberArenaStatsPacket.RowView> side1 = rows.get(side);
            for (int i = 0; i < side1.size() && i < maxPerSide; i++) {
                EmberArenaStatsPacket.RowView row = side1.get(i);
                // A standing value of zero or less draws the row greyed out, bar and text alike.
                boolean corpse = row.standing() <= 0;
                // The bar is relative to the top dealer on either side. For a row dealing 300
                // against a maximum of 600, the width is round(82 × 0.5) = 41 px.
                int barWidth = maxDealt <= 0f ? 0 : Math.round((graphWidth - 2) * row.dealt() / maxDealt);
                g.m_280509_(x + 1, cursor, x + 1 + barWidth, cursor + lineHeight - 1,
                        corpse ? 0x30807060 : (sideKind.color & 0xFFFFFF | 0x48000000));
                // Healing uses the same scale as damage but is clamped to the inner width, so a
                // heal larger than maxDealt cannot overflow the card.
                int healCap = maxDealt <= 0f ? 0 : Math.min(graphWidth - 2, Math.round((graphWidth - 2) * row.healed() / maxDealt));
                if (healCap > 0) g.m_280509_(x + 1, cursor + lineHeight - 3, x + 1 + healCap, cursor + lineHeight - 1, 0xC060D070);
                int textTint = corpse ? 0xFF7A6E64 : 0xFFE6DAC6;
                tiny(g, font, unitName(row), x + 3, cursor + 1, textTint);
                String value = number(row.dealt()) + (totalDealt > 0f
                        ? " " + Math.round(row.dealt() / totalDealt * 100f) + "%" : "");
                tinyRight(g, font, Component.m_237113_(value), x + graphWidth - 2, cursor + 1, textTint);
                cursor += lineHeight;
            }
            cursor += 2;
        }
    }

    /**
     * The position is applied before the 0.6 scale, so x and y stay in screen pixels while the
     * text is drawn at 60% size.
     */
    private static void tiny(GuiGraphics g, Font font, Component text, int x, int y, int tint) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
        g.m_280614_(font, text, 0, 0, tint, true);
        g.m_280168_().m_85849_();
    }

    private static void tinyRight(GuiGraphics g, Font font, Component text, int rightEdge, int y, int tint) {
        // The full-size width is scaled by 0.6 and rounded up, so the text ends at rightEdge or up
        // to a pixel inside it.
        tiny(g, font, text, rightEdge - (int) Math.ceil(font.m_92852_(text) * 0.6f), y, tint);
    }

    /**
     * Right edges of the four numeric columns as fixed offsets from the card's right edge. For x
     * 100 and w 236: kills 328, taken 302, share 264, dealt 232.
     */
    private record Columns(int x, int w, int kills, int taken, int share, int dealt) {
        Columns(int x, int w) {
            this(x, w, x + w - 8, x + w - 34, x + w - 72, x + w - 104);
        }
    }

    private static void table(GuiGraphics g, Font font, int screenWidth, int screenHeight) {
        // At most 236 wide and never more than half the screen minus 8; a screen width of 320
        // gives 152.
        int width = Math.min(236, screenWidth / 2 - 8);
        int left = screenWidth - width - 6;
        int top = 30;
        float maxDealt = 0f;
        float totalDealt = 0f;
        float[] sideDealt = new float[2];
        float[] sideTaken = new float[2];
        int[] sideKills = new int[2];
        List<List<EmberArenaStatsPacket.RowView>> rows = List.of(new ArrayList<>(), new ArrayList<>());
        for (EmberArenaStatsPacket.RowView row : stats.rows()) {
            if (row.side() < 0 || row.side() > 1) continue;
            rows.get(row.side()).add(row);
            maxDealt = Math.max(maxDealt, row.dealt());
            sideDealt[row.side()] += row.dealt();
            sideTaken[row.side()] += row.taken();
            sideKills[row.side()] += row.kills();
            totalDealt += row.dealt();
        }
        Columns cols = new Columns(left, width);
        int rowHeight = 24;
        int sideBar = 14;
        // Rows per side come from the height left under the header and both side bars. For height
        // 480: (480 − 30 − 40 − 28) / 24 = 15, then / 2 = 7.
        int maxPerSide = Math.max(1, (screenHeight - top - 40 - 2 * sideBar) / rowHeight / 2);
        // Title and column header take 30 px. Each side then adds its bar, a 2 px gap, its visible
        // rows and 10 px for the "more" line when rows are cut.
        int height = 24 + 2 + 4;
        for (List<EmberArenaStatsPacket.RowView> side : rows) {
            height += sideBar + 2 + Math.min(side.size(), maxPerSide) * rowHeight
                    + (side.size() > maxPerSide ? 10 : 0);
        }
        g.m_280509_(left, top, left + width, top + height, 0xC0100A08);
        g.m_280509_(left, top, left + width, top + 1, 0xFFE0A040);
        // The "live" title shows only while the client state is FIGHT. With no state yet it is
        // treated as EDIT, so the "last" title shows.
        g.m_280614_(font, Component.m_237115_(
                        (EmberArenaClient.state == null ? EmberArenaKinds.State.EDIT : EmberArenaClient.state.state()) == EmberArenaKinds.State.FIGHT
                                ? "gui.fantasyweapons.ember_arena.stats.live"
                                : "gui.fantasyweapons.ember_arena.stats.last"),
                left + 6, top + 4, 0xFFF1E3C8, false);
        Component close = Component.m_237115_("gui.fantasyweapons.ember_arena.stats.close");
        // Right-aligned 6 px from the edge, using the width as drawn at small's 0.75 scale.
        small(g, font, close, left + width - 6 - (int) (font.m_92852_(close) * 0.75f), top + 6, 0xFF8E8274);
        int headerY = top + 18;
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.dealt"), cols.dealt(), headerY, 0xFF9A8E7E);
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.share"), cols.share(), headerY, 0xFF9A8E7E);
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.taken"), cols.taken(), headerY, 0xFF9A8E7E);
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.kills"), cols.kills(), headerY, 0xFF9A8E7E);
        g.m_280509_(left + 4, top + 27, left + width - 4, top + 28, 0x40FFFFFF);
        int cursor = top + 30;
        for (int side = 0; side < 2; side++) {
            EmberArenaKinds.Side sideKind = EmberArenaKinds.Side.values()[side];
            int tint = 0xFF000000 | sideKind.color;
            g.m_280509_(left + 3, cursor, left + width - 3, cursor + sideBar, (sideKind.color & 0xFFFFFF) | 0x50000000);
            g.m_280509_(left + 3, cursor, left + 6, cursor + sideBar, tint);
            g.m_280614_(font, EmberArenaClient.sideName(sideKind), left + 10, cursor + 3, 0xFFFFFFFF, true);
            right(g, font, number(sideDealt[side]), cols.dealt(), cursor + 3, 0xFFFFFFFF);
            right(g, font, totalDealt > 0f ? Math.round(sideDealt[side] / totalDealt * 100f) + "%" : "-",
                    cols.share(), cursor + 3, 0xFFFFFFFF);
            right(g, font, number(sideTaken[side]), cols.taken(), cursor + 3, 0xFFE6DAC6);
            right(g, font, String.valueOf(sideKills[side]), cols.kills(), cursor + 3, 0xFFE6DAC6);
            cursor += sideBar + 2;
            List<EmberArenaStatsPacket.RowView> side1 = rows.get(side);
            for (int i = 0; i < side1.size() && i < maxPerSide; i++) {
                // The position index is passed so row backgrounds alternate shade.
                row(g, font, side1.get(i), cols, cursor, maxDealt, totalDealt, tint, i);
                cursor += rowHeight;
            }
            // Counts the hidden rows: 10 rows with maxPerSide 7 report 3 more.
            if (side1.size() > maxPerSide) {
                small(g, font, Component.m_237110_("gui.fantasyweapons.ember_arena.stats.more",
                        side1.size() - maxPerSide), left + 10, cursor, 0xFF8E8274);
                cursor += 10;
            }
        }
    }

    /**
     * Draws one 22 px entry in a 24 px slot. Its top 12 px hold the damage bar with a 2 px healing
     * strip along its bottom, and below that sits the skill line.
     */
    private static void row(GuiGraphics g, Font font, EmberArenaStatsPacket.RowView row, Columns cols,
                            int y, float maxDealt, float totalDealt, int tint, int index) {
        boolean corpse = row.standing() <= 0;
        int x = cols.x() + 5;
        int w = cols.w() - 10;
        g.m_280509_(x, y, x + w, y + 22, index % 2 == 0 ? 0x38FFFFFF : 0x24FFFFFF);
        // Uses the same maxDealt scale as the slim graph, but across the row's full inner width w.
        int barWidth = maxDealt <= 0f ? 0 : Math.round(w * row.dealt() / maxDealt);
        g.m_280509_(x, y, x + barWidth, y + 12, corpse ? 0x40908070 : (tint & 0xFFFFFF | 0x60000000));
        int healCap = maxDealt <= 0f ? 0 : Math.min(w, Math.round(w * row.healed() / maxDealt));
        if (healCap > 0) g.m_280509_(x, y + 10, x + healCap, y + 12, 0xD060D070);
        g.m_280509_(x, y, x + 2, y + 22, corpse ? 0xFF5A4E46 : tint);
        int name = corpse ? 0xFF8A7E72 : 0xFFF4EADA;
        g.m_280614_(font, unitName(row), x + 5, y + 2, name, true);
        // Heals under 1 get no "+" label.
        if (row.healed() >= 1f) {
            // The label starts 4 px past the end of the name, measured at full size.
            g.m_280056_(font, "+" + number(row.healed()), x + 9 + font.m_92852_(unitName(row)), y + 2, 0xFF7EDC8A, true);
        }
        right(g, font, number(row.dealt()), cols.dealt(), y + 2, name);
        right(g, font, totalDealt > 0f ? Math.round(row.dealt() / totalDealt * 100f) + "%" : "-",
                cols.share(), y + 2, name);
        right(g, font, number(row.taken()), cols.taken(), y + 2, corpse ? 0xFF8A7E72 : 0xFFC8BCAA);
        right(g, font, String.valueOf(row.kills()), cols.kills(), y + 2, row.kills() > 0 ? 0xFFF0C060 : 0xFF8A7E72);
        // Skill line: up to four damage sources with their share, clipped to the row width.
        Component line = Component.m_237119_();
        int emitted = 0;
        for (EmberArenaStatsPacket.SkillView skill : row.skills()) {
            // Stops after four skills. When the row dealt nothing it lists none, which also keeps
            // the percentage division off zero.
            if (emitted == 4 || row.dealt() <= 0f) break;
            MutableComponent candidate = Component.m_237119_().m_7220_(line)
                    .m_130946_(emitted > 0 ? "   " : "")
                    .m_7220_(skillName(skill.key()))
                    .m_130946_(" " + Math.round(skill.amount() / row.dealt() * 100f) + "%");
            // The pixel budget w − 10 is turned into unscaled text width because the line is drawn
            // at 0.75; for w 216, 206 / 0.75 = 274. Each candidate includes all earlier skills, so
            // the first one that does not fit ends the line and later skills are not tried.
            if (font.m_92852_(candidate) > (int) ((w - 10) / 0.75f)) break;
            line = candidate;
            emitted++;
        }
        small(g, font, line, x + 2 + 5, y + 13, corpse ? 0xFF7A6E64 : 0xFFB8AC9C);
    }

    private static void right(GuiGraphics g, Font font, String text, int rightEdge, int y, int color) {
        // Full-size text, measured and shifted so it ends exactly at rightEdge.
        g.m_280056_(font, text, rightEdge - font.m_92895_(text), y, color, true);
    }

    private static void smallRight(GuiGraphics g, Font font, Component text, int rightEdge, int y, int color) {
        // The measured width is scaled by 0.75 and truncated, matching how small draws it.
        small(g, font, text, rightEdge - (int) (font.m_92852_(text) * 0.75f), y, color);
    }

    private static void small(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        // Same placement as tiny, but at 75% size and with the final draw flag false where tiny
        // passes true.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(font, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }
}
