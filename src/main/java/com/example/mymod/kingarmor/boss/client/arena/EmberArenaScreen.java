/*
 * Draws the ember arena control panel as a fixed 460 by 316 layout scaled into the window, and
 * turns clicks into action packets sent through EmberArenaClient. rebuild reads
 * EmberArenaClient.state and the client-side picks (side, unit, placing, format) and fills the
 * buttons and labels lists, and the rendering override paints them under a translate-and-scale
 * transform and shows the hovered button's tooltip. The mouse override maps clicks back into panel
 * space and runs the first enabled button under the cursor. Each action sends a packet, changes
 * client state and rebuilds, or closes the panel. The roster and guest rows are laid out twice,
 * once for their buttons and once for their text, and both passes must step identically.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberTournament;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Control panel for the ember arena. Every action is sent to the server as an
 * {@link EmberArenaActionPacket}; the panel is laid out from {@link EmberArenaClient#state}.
 */
public final class EmberArenaScreen extends Screen {

    /**
     * Panel width and height in panel units; rebuild scales them down to fit the window, and every
     * button and label coordinate is relative to the panel's top-left corner.
     */
    private static final int VW = 460;
    private static final int VH = 316;
    /**
     * Colours are ARGB; BG's alpha below full lets the dimmed world show through the panel body.
     */
    private static final int BG = 0xE6130E0C;
    private static final int RIM = 0xFF4A3830;
    private static final int GOLD = 0xFFE3B65E;
    private static final int TEXT = 0xFFEDE3D2;
    private static final int MUTED = 0xFF9C8E80;
    private static final int DIM = 0xFF5E544C;

    /**
     * Rebuilt from scratch on each layout; the click handler and draw only read these lists.
     */
    private final List<Button> buttons = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();

    /** Panel scale, shrunk below 1 so the panel fits small windows. */
    private float scale = 1f;
    /**
     * Window-space position of the panel's top-left corner, set in rebuild to centre the scaled
     * panel and used to map mouse positions into panel space.
     */
    private float ox;
    private float oy;

    /**
     * Clear needs two presses: the first only arms it, and after {@link #CONFIRM_MS} it
     * disarms again.
     */
    private long clearArmedAt;
    /**
     * Compared against the difference between two reads of Util's clock, so a value of 0 in
     * clearArmedAt counts as disarmed once that difference passes this limit.
     */
    private static final long CONFIRM_MS = 2500L;

    public EmberArenaScreen() {
        super(Component.m_237115_("gui.fantasyweapons.ember_arena.title"));
    }

    /** Opening the panel does not pause the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Re-lays the panel from new state; it does nothing while the framework field it checks is
     * still null, and the first layout then comes from the override below.
     */
    void refresh() {
        if (f_96541_ != null) {
            rebuild();
        }
    }

    /**
     * Delegates to rebuild so scale, origin and controls are recomputed from the current width and
     * height whenever the framework calls this override.
     */
    @Override
    protected void m_7856_() {
        rebuild();
    }

    /** Recompute every control from the current server state and lay the panel out. */
    private void rebuild() {
        // Both lists are cleared first because every control closure is recreated; stale buttons
        // would otherwise still receive clicks.
        buttons.clear();
        labels.clear();
        EmberArenaStatePacket state = EmberArenaClient.state;
        // Leaves a 4-unit margin on each side and never scales above 1. For a 400 by 600 window:
        // (400-8)/460 is about 0.852, (600-8)/316 is about 1.87, so scale is 0.852.
        scale = Math.min(1f, Math.min((float) (f_96543_ - 8) / VW, (float) (f_96544_ - 8) / VH));
        ox = (f_96543_ - VW * scale) / 2f;
        oy = (f_96544_ - VH * scale) / 2f;
        // With no state yet, scale and origin are still set so render and clicks stay consistent,
        // but the panel has no controls.
        if (state == null) {
            return;
        }

        // Directors and hosts get the edit controls; any other role sees only the viewing row and
        // roster, plus the note drawn in draw.
        boolean directing = state.role().directs();
        boolean editable = state.state() == EmberArenaKinds.State.EDIT;

        // Left panel: side and unit picks, placement, rules, session buttons and presets.
        int leftX = 10;
        int leftW = 268;
        int y = 30;
        if (directing) {
            labels.add(new Label(leftX, y, t("step.side")));
            // Two equal halves with a 4-unit gap: (268-4)/2 = 132, so the button at ordinal 1
            // starts at 10 + 132 + 4 = 146.
            int sideW = (leftW - 4) / 2;
            for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
                button(leftX + side.ordinal() * (sideW + 4), y + 10, sideW, 20,
                        Component.m_237119_().m_7220_(t("side." + lower(side))).m_7220_(Component.m_237113_("  "))
                                .m_7220_(t("look." + lower(side))),
                        true, EmberArenaClient.side == side, side.color, t("tip.look." + lower(side)),
                        () -> {
                            // Only the client-side pick changes here; the server learns the side
                            // later, through the place action.
                            EmberArenaClient.side = side;
                            rebuild();
                        });
            }
            labels.add(new Label(leftX, y + 36, t("step.unit")));
            // Four buttons with three 3-unit gaps: (268-9)/4 = 64, giving 4 × 64 + 9 = 265 of the
            // 268 width.
            int third = (leftW - 9) / 4;
            EmberArenaKinds.Unit[] first = {
                    EmberArenaKinds.Unit.KING, EmberArenaKinds.Unit.YUESHEN,
                    EmberArenaKinds.Unit.HUGUAN, EmberArenaKinds.Unit.JINJUN
            };
            for (int i = 0; i < first.length; i++) {
                unitButton(first[i], leftX + i * (third + 3), y + 46, third);
            }
            // Five buttons with four gaps: (268-12)/5 = 51, so 5 × 51 + 12 = 267 units are used.
            int fifth = (leftW - 12) / 5;
            EmberArenaKinds.Unit[] rest = {
                    EmberArenaKinds.Unit.YUESHEN_SOLDIER, EmberArenaKinds.Unit.HUGUAN_SOLDIER,
                    EmberArenaKinds.Unit.JINJUN_SOLDIER, EmberArenaKinds.Unit.KNIGHT,
                    EmberArenaKinds.Unit.GODFORGER
            };
            for (int i = 0; i < rest.length; i++) {
                unitButton(rest[i], leftX + i * (fifth + 3), y + 65, fifth);
            }
            // The place button toggles placement mode and is usable only while the arena is in
            // EDIT; its label names the chosen side and unit until placing is on.
            button(leftX, y + 86, leftW, 20,
                    EmberArenaClient.placing
                            ? t("placing")
                            : t("place", t("side." + lower(EmberArenaClient.side)),
                                    Component.m_237115_(EmberArenaClient.unit.key())),
                    editable, EmberArenaClient.placing, EmberArenaClient.side.color,
                    editable ? t("tip.place") : t("tip.not_editing"),
                    () -> {
                        EmberArenaClient.placing = !EmberArenaClient.placing;
                        if (EmberArenaClient.placing) {
                            // Closing hands input back to the world so the next click there can
                            // place the unit; the closed panel needs no rebuild.
                            m_7379_(); // let the player click in the world
                        } else {
                            rebuild();
                        }
                    });

            // Rules: the series format picker, then the option grid.
            labels.add(new Label(leftX, y + 114, t("step.rules")));
            {
                // Only the host may change the format, and not while a series runs or a delayed
                // send is pending.
                boolean chooseable =
                        state.role() == EmberArenaKinds.Role.HOST
                                && !ArenaSeries.active()
                                && !EmberArenaClient.sending();
                // floorMod keeps the stored index in range even when it is negative or past the
                // end; with three formats, 4 maps to 1 and -1 maps to 2.
                String key = EmberTournament.FORMATS
                        .get(Math.floorMod(EmberArenaClient.format, EmberTournament.FORMATS.size()));
                Component fl = t("series.format_pick", t("series.format." + key));
                // Sized to its text plus 12 units of padding but capped at half the panel width,
                // then right-aligned against the rules label's row.
                int rw = Math.min(leftW / 2, f_96547_.m_92852_(fl) + 12);
                button(leftX + leftW - rw, y + 111, rw, 12, fl, chooseable, false, 0xE8664E,
                        t("tip.series_format"),
                        () -> {
                            // Cycles to the next format locally only; the chosen index is sent
                            // later, with the series start.
                            EmberArenaClient.format = Math.floorMod(EmberArenaClient.format + 1,
                                    EmberTournament.FORMATS.size());
                            rebuild();
                        });
            }
            // colW is computed here but the option grid uses thirdW: (268-8)/3 = 86, so three
            // 86-wide buttons with 4-unit gaps fill 266 units.
            int colW = (leftW - 4) / 2;
            int thirdW = (leftW - 8) / 3;
            hardcore(state, leftX, y + 124, thirdW);
            toggle(state, EmberArenaKinds.Option.LOCK_HEALTH, leftX + thirdW + 4, y + 124, thirdW,
                    t("option.lock_health", onOff(state.option(EmberArenaKinds.Option.LOCK_HEALTH))),
                    t("tip.lock_health"));

            // Intensity steps through EmberArenaKinds.INTENSITY on each press.
            int intensity = state.intensity();
            // The raw state value may be any int; floorMod picks a table entry, and the button is
            // lit whenever that entry differs from 1.
            int level = EmberArenaKinds.INTENSITY[Math.floorMod(intensity, EmberArenaKinds.INTENSITY.length)];
            // Each press sends the current raw value plus one; any wrapping of that value happens
            // outside this class.
            button(leftX + (thirdW + 4) * 2, y + 124, thirdW, 16,
                    t("intensity", level), true, level != 1, 0xC04A36, t("tip.intensity"),
                    () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY,
                            intensity + 1, 0)));

            toggle(state, EmberArenaKinds.Option.LEFT_LONE_KING, leftX, y + 142, thirdW,
                    t("option.left_king", kingWay(state.option(EmberArenaKinds.Option.LEFT_LONE_KING))),
                    t("tip.king_way"));
            toggle(state, EmberArenaKinds.Option.RIGHT_LONE_KING, leftX + thirdW + 4, y + 142, thirdW,
                    t("option.right_king", kingWay(state.option(EmberArenaKinds.Option.RIGHT_LONE_KING))),
                    t("tip.king_way"));
            toggle(state, EmberArenaKinds.Option.HAZARDS, leftX + (thirdW + 4) * 2, y + 142, thirdW,
                    t("option.hazards", onOff(state.option(EmberArenaKinds.Option.HAZARDS))),
                    t("tip.hazards"));
            toggle(state, EmberArenaKinds.Option.INTRO, leftX, y + 160, thirdW,
                    t("option.intro", onOff(state.option(EmberArenaKinds.Option.INTRO))), t("tip.intro"));
            toggle(state, EmberArenaKinds.Option.SLOW_MOTION, leftX + thirdW + 4, y + 160, thirdW,
                    t("option.slow_motion", onOff(state.option(EmberArenaKinds.Option.SLOW_MOTION))),
                    t("tip.slow_motion"));
            toggle(state, EmberArenaKinds.Option.REPLAY, leftX + (thirdW + 4) * 2, y + 160, thirdW,
                    t("option.replay", onOff(state.option(EmberArenaKinds.Option.REPLAY))),
                    t("tip.replay"));

            // Session bar.
            int presetW = (leftW - 8) / 3;
            // Four session buttons: (268-12)/4 = 64 wide, at x 10, 78, 146 and 214.
            int bw = (leftW - 12) / 4;
            // A series is treated as running either when ArenaSeries reports it active or while a
            // delayed send is still pending.
            boolean sequencing = ArenaSeries.active() || EmberArenaClient.sending();
            // Start needs at least one unit on side 0 and one on side 1; the tooltip then explains
            // the first reason in order: series busy, not editing, missing a side.
            boolean ready = state.units().stream().anyMatch(u -> u.side() == 0)
                    && state.units().stream().anyMatch(u -> u.side() == 1);
            button(leftX, 214, bw, 22, t("start"),
                    editable && ready && !sequencing, false, 0xE3B65E,
                    sequencing ? t("tip.series_busy")
                            : !editable ? t("tip.not_editing")
                            : !ready ? t("tip.need_both") : t("tip.start"),
                    () -> act(EmberArenaActionPacket.Action.START));
            // Only the host can start or stop a series; the button is lit while one is running.
            boolean hosting = state.role() == EmberArenaKinds.Role.HOST;
            button(leftX + bw + 4, 214, bw, 22,
                    sequencing ? t("series.stop") : t("series.start"),
                    hosting, sequencing, 0xE8664E,
                    !hosting ? t("tip.series_host")
                            : sequencing ? t("tip.series_stop") : t("tip.series_start"),
                    () -> {
                        // A pending delayed start is cancelled on the client only; a series
                        // already reported active is stopped with a SERIES packet whose second
                        // value is 0.
                        if (sequencing) {
                            if (EmberArenaClient.sending()) {
                                EmberArenaClient.cancelLater();
                            } else {
                                act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SERIES,
                                        0, 0));
                            }
                        } else {
                            // Send the series start after a short delay and close the panel.
                            EmberArenaClient.sendLater(
                                    EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SERIES,
                                            EmberArenaClient.format, 1),
                                    26L * 50L);
                            m_7379_();
                        }
                    });
            // While a series round can be skipped, the reset slot offers the skip instead.
            if (ArenaSeries.skippable()) {
                // Skipping is handled by ArenaSeries on the client and closes the panel; no packet
                // is sent from here.
                button(leftX + (bw + 4) * 2, 214, bw, 22, t("series.skip"), true, false, 0xE8664E,
                        t("tip.series_skip"),
                        () -> {
                            ArenaSeries.skip();
                            m_7379_();
                        });
            } else {
                button(leftX + (bw + 4) * 2, 214, bw, 22, t("reset"), !sequencing, false, 0xC8B8A0,
                        sequencing ? t("tip.series_busy") : t("tip.reset"),
                        () -> act(EmberArenaActionPacket.Action.RESET));
            }
            // Computed once per layout, so the label can go stale; render rebuilds when the window
            // passes, and the click handler below rechecks the clock itself.
            boolean armed = Util.m_137550_() - clearArmedAt < CONFIRM_MS;
            // Clear is blocked during countdown, fight or a running series; it is lit while armed.
            button(leftX + (bw + 4) * 3, 214, bw, 22,
                    armed ? t("clear_confirm") : t("clear"),
                    !busy(state) && !sequencing, armed, 0xB05040,
                    busy(state) ? t("tip.not_editing") : t("tip.clear"),
                    () -> {
                        // Second press inside the window: disarm and send CLEAR. Otherwise this
                        // press only records the time, so a single click never clears.
                        if (Util.m_137550_() - clearArmedAt < CONFIRM_MS) {
                            clearArmedAt = 0L;
                            act(EmberArenaActionPacket.Action.CLEAR);
                        } else {
                            clearArmedAt = Util.m_137550_();
                        }
                        // Rebuild so the label switches between its armed and plain text at once.
                        rebuild();
                    });

            // Presets
            labels.add(new Label(leftX, y + 212, t("step.presets")));
            // Three preset slots, each split into a load button 60 units wide (presetW 86 minus
            // 26) and a 24-unit save button, with a 2-unit gap between them.
            for (int i = 0; i < 3; i++) {
                int px = leftX + i * (presetW + 4);
                int pw = presetW;
                final int slot = i;
                boolean filled = state.preset(slot);
                // Load is offered only for filled slots and not during countdown or fight; save is
                // always enabled and overwrites the slot.
                button(px, y + 222, pw - 26, 16, t("preset.load", i + 1),
                        !busy(state) && filled, false, 0x9AAAC0, filled ? t("tip.load") : t("tip.empty_slot"),
                        () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LOAD, slot, 0)));
                button(px + pw - 24, y + 222, 24, 16, t("preset.save"), true, false, 0xE3B65E,
                        t("tip.save", i + 1),
                        () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SAVE, slot, 0)));
            }
        }

        // Viewing controls, shown to every role.
        int row = 214 + 72;
        int nav = 18;
        // Six buttons: (268-20)/6 = 41 wide with 4-unit gaps, ending at 10 + 6 × 41 + 20 = 276.
        int nw = (leftW - 20) / 6;
        button(leftX, row, nw, nav, t("marks", onOff(EmberArenaClient.marks)), true,
                EmberArenaClient.marks, 0x9AAAC0, t("tip.marks"),
                () -> {
                    EmberArenaClient.marks = !EmberArenaClient.marks;
                    rebuild();
                });
        button(leftX + nw + 4, row, nw, nav, t("broadcast", onOff(ArenaBroadcast.shown)), true,
                ArenaBroadcast.shown, 0xE3B65E, t("tip.broadcast"),
                () -> {
                    ArenaBroadcast.shown = !ArenaBroadcast.shown;
                    rebuild();
                });
        button(leftX + (nw + 4) * 2, row, nw, nav, t("director", onOff(ArenaDirector.active())),
                true, ArenaDirector.active(), 0xE3B65E, t("tip.director"),
                () -> {
                    // The director mode is toggled on the client and the panel closes instead of
                    // rebuilding.
                    ArenaDirector.toggle();
                    m_7379_();
                });
        button(leftX + (nw + 4) * 3, row, nw, nav,
                t("captions", onOff(ArenaCommentary.captions)), true,
                ArenaCommentary.captions, 0xE3B65E, t("tip.captions"),
                () -> {
                    ArenaCommentary.captions = !ArenaCommentary.captions;
                    rebuild();
                });
        button(leftX + (nw + 4) * 4, row, nw, nav, t("spectate"), true, false, 0x9AAAC0,
                t("tip.spectate"),
                () -> act(EmberArenaActionPacket.Action.SPECTATE));
        button(leftX + (nw + 4) * 5, row, nw, nav, t("leave"), true, false, 0xB05040,
                t("tip.leave"),
                () -> {
                    // The leave packet is sent before the panel closes.
                    act(EmberArenaActionPacket.Action.LEAVE);
                    m_7379_();
                });

        // Right panel: roster and, for the host, the guest list.
        int rx = leftW + 26;
        int rw = VW - rx - 10;
        // This stepping (12 per side header, 11 for an empty side, 11 per unit kind, 6 between
        // sides) mirrors draw exactly, so each remove button sits on its roster line; change both
        // together.
        int ly = 42;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            Map<EmberArenaKinds.Unit, List<Integer>> units = roll(state, side);
            ly += 12;
            if (units.isEmpty()) {
                ly += 11;
            }
            for (Map.Entry<EmberArenaKinds.Unit, List<Integer>> entry : units.entrySet()) {
                List<Integer> ids = entry.getValue();
                // The minus button removes the last listed entity of that kind; roll appends ids
                // in state order, so this is the one that came last in the unit list.
                final int eid = ids.get(ids.size() - 1);
                // Removal needs edit rights, the EDIT state and a non-negative entity id.
                if (directing && editable && eid >= 0) {
                    button(rx + rw - 14, ly - 1, 14, 11, Component.m_237113_("\u2212"), true, false, 0xB05040,
                            t("tip.remove_one", Component.m_237115_(entry.getKey().key())),
                            () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REMOVE, eid, 0)));
                }
                ly += 11;
            }
            ly += 6;
        }
        if (state.role() == EmberArenaKinds.Role.HOST) {
            // Matches the guest heading position in draw (at least 178) plus the 12-unit heading,
            // so the revoke buttons line up with the guest names.
            int gy = Math.max(ly + 10, 178) + 12;
            for (EmberArenaStatePacket.GuestView guest : state.guests()) {
                // Rows stop before the panel's lower edge, using the same limits (VH-40 for
                // guests, VH-30 for online players) that draw uses, so buttons and names are cut
                // off at the same row.
                if (gy > VH - 40) {
                    break;
                }
                button(rx + rw - 30, gy - 1, 30, 11, t("revoke"), true, false, 0xB05040,
                        t("tip.revoke"),
                        () -> act(EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.REVOKE,
                                guest.id(), 0)));
                gy += 12;
            }
            gy += 4;
            for (EmberArenaStatePacket.PersonView person : state.online()) {
                if (gy > VH - 30) {
                    break;
                }
                // Each online player gets two invite buttons; the role is sent as its ordinal in
                // the third packet value.
                button(rx + rw - 62, gy - 1, 30, 11, t("invite_watch"), true, false, 0x9AAAC0,
                        t("tip.invite_watch"),
                        () -> act(EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.INVITE,
                                person.id(), EmberArenaKinds.Role.WATCHER.ordinal())));
                button(rx + rw - 30, gy - 1, 30, 11, t("invite_direct"), true, false, 0xE3B65E,
                        t("tip.invite_direct"),
                        () -> act(EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.INVITE,
                                person.id(), EmberArenaKinds.Role.DIRECTOR.ordinal())));
                gy += 12;
            }
        }
    }

    private void unitButton(EmberArenaKinds.Unit unit, int x, int y, int w) {
        // The count is for the currently picked side, so the labels change when the side is
        // switched; a zero count shows the bare unit name.
        int count = EmberArenaClient.count(EmberArenaClient.side, unit);
        Component label = count > 0
                ? Component.m_237119_().m_7220_(Component.m_237115_(unit.key())).m_130946_(" \u00d7" + count)
                : Component.m_237115_(unit.key());
        button(x, y, w, 16, label, true, EmberArenaClient.unit == unit,
                EmberArenaClient.side.color, t("tip.unit." + lower(unit)),
                () -> {
                    EmberArenaClient.unit = unit;
                    rebuild();
                });
    }

    /**
     * Hardcore and its malice level share one button: off, then on at malice 0, 1, 2 and 3,
     * then off again.
     */
    private void hardcore(EmberArenaStatePacket state, int x, int y, int w) {
        // Malice is read from two option bits: low adds 1 and high adds 2, giving a level 0 to 3.
        boolean on = state.option(EmberArenaKinds.Option.HARDCORE);
        int malice = (state.option(EmberArenaKinds.Option.MALICE_LOW) ? 1 : 0)
                + (state.option(EmberArenaKinds.Option.MALICE_HIGH) ? 2 : 0);
        button(x, y, w, 16,
                on ? t("option.hardcore_malice", malice) : t("option.hardcore", onOff(false)),
                true, on, 0xE3B65E, t("tip.hardcore"),
                () -> {
                    // Traces: off goes to on at malice 0; on at malice 1 gives next 2, sending low
                    // off and high on; on at malice 3 gives next 4, which turns hardcore off and
                    // resets next to 0, clearing both bits.
                    int next = !on ? 0 : malice + 1;
                    boolean turnOn = !on || next <= 3;
                    if (next > 3) {
                        next = 0;
                    }
                    // Send only the options that change.
                    if (turnOn != on) {
                        act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                                EmberArenaKinds.Option.HARDCORE.ordinal(), turnOn ? 1 : 0));
                    }
                    boolean wantLow = (next & 1) != 0;
                    boolean wantHigh = (next & 2) != 0;
                    if (wantLow != state.option(EmberArenaKinds.Option.MALICE_LOW)) {
                        act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                                EmberArenaKinds.Option.MALICE_LOW.ordinal(), wantLow ? 1 : 0));
                    }
                    if (wantHigh != state.option(EmberArenaKinds.Option.MALICE_HIGH)) {
                        act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                                EmberArenaKinds.Option.MALICE_HIGH.ordinal(), wantHigh ? 1 : 0));
                    }
                });
    }

    /**
     * Generic on/off option button: lit when the option is on, and a press sends the opposite
     * value as 0 or 1.
     */
    private void toggle(EmberArenaStatePacket state, EmberArenaKinds.Option option,
                        int x, int y, int w, Component label, Component tip) {
        boolean on = state.option(option);
        button(x, y, w, 16, label, true, on, 0xE3B65E, tip,
                () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION, option.ordinal(),
                        on ? 0 : 1)));
    }

    private static Component onOff(boolean on) {
        return t(on ? "on" : "off");
    }

    private static Component kingWay(boolean lone) {
        return t(lone ? "lone" : "throne");
    }

    /** Entity ids of one side's units, grouped by unit kind. */
    private static Map<EmberArenaKinds.Unit, List<Integer>> roll(EmberArenaStatePacket state,
                                                                EmberArenaKinds.Side side) {
        // EnumMap iterates in unit enum order, so rebuild and draw walk the kinds in the same
        // order; unit indexes outside the enum range are dropped rather than thrown on.
        Map<EmberArenaKinds.Unit, List<Integer>> units = new EnumMap<>(EmberArenaKinds.Unit.class);
        for (EmberArenaStatePacket.UnitView view : state.units()) {
            if (view.side() == side.ordinal() && view.unit() >= 0
                    && view.unit() < EmberArenaKinds.Unit.values().length) {
                units.computeIfAbsent(EmberArenaKinds.Unit.values()[view.unit()], unit -> new ArrayList<>())
                        .add(view.entityId());
            }
        }
        return units;
    }

    // ---------------------------------------------------------------------

    private void act(EmberArenaActionPacket.Action action) {
        // Wraps a bare action in a packet with no extra values.
        act(EmberArenaActionPacket.of(action));
    }

    private void act(EmberArenaActionPacket packet) {
        EmberArenaClient.send(packet);
    }

    /**
     * Countdown and fight both count as busy; EDIT and ENDED do not.
     */
    private static boolean busy(EmberArenaStatePacket state) {
        return state.state() == EmberArenaKinds.State.COUNTDOWN
                || state.state() == EmberArenaKinds.State.FIGHT;
    }

    /**
     * All keys share one prefix; extra arguments become the translation's format arguments.
     */
    private static Component t(String key, Object... args) {
        return Component.m_237110_("gui.fantasyweapons.ember_arena." + key, args);
    }

    /**
     * Locale.ROOT keeps the lowercase key independent of the player's locale, so enum names always
     * form the same translation keys.
     */
    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------
    // Rendering

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Losing the state closes the panel rather than drawing an empty one.
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (state == null) {
            m_7379_();
            return;
        }
        // Expire an armed clear so the label reverts.
        if (clearArmedAt != 0L && Util.m_137550_() - clearArmedAt >= CONFIRM_MS) {
            clearArmedAt = 0L;
            rebuild();
        }

        // Dim the world behind the panel.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x40000000);

        // Mouse position is mapped into panel space by undoing the translate and scale applied
        // just below; e.g. at scale 0.5 and ox 100, mouseX 150 becomes 100.
        int smx = Math.round((mouseX - ox) / scale);
        int smy = Math.round((mouseY - oy) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(ox, oy, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        Button tooltipOwner = draw(graphics, state, smx, smy);
        graphics.m_280168_().m_85849_();
        // The tooltip is drawn after the pose is popped, so it uses window coordinates and is not
        // shrunk with the panel; lines wrap at 200 wide.
        if (tooltipOwner != null && tooltipOwner.tip != null) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(tooltipOwner.tip, 200);
            graphics.m_280245_(f_96547_, lines, mouseX, mouseY);
        }
    }

    private Button draw(GuiGraphics graphics, EmberArenaStatePacket state, int mx, int my) {
        // Everything in draw is in panel coordinates, inside the transform pushed by the caller.
        graphics.m_280509_(0, 0, VW, VH, BG);
        rim(graphics, 0, 0, VW, VH, RIM);
        // Thin highlight along the top edge.
        graphics.m_280509_(1, 1, VW - 1, 2, 0x60E3B65E);

        graphics.m_280614_(f_96547_, f_96539_, 10, 10, GOLD, false);
        small(graphics, t("subtitle"), 12 + f_96547_.m_92852_(f_96539_), 11, MUTED);

        // State line at far right; the countdown reads in whole seconds.
        Component tail = switch (state.state()) {
            case EDIT -> t("state.edit");
            case COUNTDOWN -> t("state.countdown", Mth.m_14167_(state.countdown() / 20f));
            case FIGHT -> t("state.fight");
            // Winner 0 is the left side, 1 the right, and any other value reads as a draw.
            case ENDED -> t(state.winner() == 0 ? "won.left"
                    : state.winner() == 1 ? "won.right" : "won.draw");
        };
        int tailColor = state.state() == EmberArenaKinds.State.FIGHT ? 0xFFC04A36
                : state.state() == EmberArenaKinds.State.ENDED ? GOLD : 0xFF7A6A5C;
        int tw = f_96547_.m_92852_(tail);
        // The box spans from tw+22 before the edge to 10 before it, and text starts 6 units
        // inside, so the label stays right-aligned for any width.
        graphics.m_280509_(VW - tw - 22, 7, VW - 10, 20, 0x80000000);
        rim(graphics, VW - tw - 22, 7, tw + 12, 13, tailColor);
        graphics.m_280614_(f_96547_, tail, VW - tw - 16, 10, TEXT, false);

        int leftX = 10;
        int leftW = 268;
        int y = 36;
        // Watchers get a wrapped note in the left panel; the labels list is empty for them because
        // rebuild adds no labels when not directing.
        if (!state.role().directs()) {
            // Watchers get a note in place of the edit controls.
            graphics.m_280554_(f_96547_, t("watch_only"), leftX, y, leftW, MUTED);
        }
        for (Label label : labels) {
            small(graphics, label.text, label.x, label.y, MUTED);
        }

        // Roster
        int rx = leftW + 26;
        int rw = VW - rx - 10;
        graphics.m_280509_(rx - 8, 28, rx - 7, VH - 10, 0x40E3B65E); // divider
        graphics.m_280614_(f_96547_, t("roster"), rx, 30, GOLD, false);
        // Same stepping as the roster loop in rebuild; see there.
        int ly = 42;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            Map<EmberArenaKinds.Unit, List<Integer>> units = roll(state, side);
            // Side and accent colours are stored as RGB, so the alpha is forced to opaque here, on
            // the side label below and for button accents.
            graphics.m_280509_(rx, ly + 3, rx + 3, ly + 6, 0xFF000000 | side.color);
            graphics.m_280614_(f_96547_, t("side." + lower(side)), rx + 6, ly, 0xFF000000 | side.color, false);
            small(graphics, t("look." + lower(side)),
                    rx + 8 + f_96547_.m_92852_(t("side." + lower(side))), ly + 1, MUTED);
            ly += 12;
            if (units.isEmpty()) {
                graphics.m_280614_(f_96547_, t("empty"), rx + 6, ly - 1, DIM, false);
                ly += 11;
            }
            for (Map.Entry<EmberArenaKinds.Unit, List<Integer>> entry : units.entrySet()) {
                Component name = Component.m_237115_(entry.getKey().key());
                int n = entry.getValue().size();
                // A count suffix appears only for two or more of a kind, unlike the unit picker,
                // which shows it from one.
                Component line = n > 1 ? Component.m_237119_().m_7220_(name).m_130946_(" \u00d7" + n) : name;
                graphics.m_280614_(f_96547_, line, rx + 6, ly, TEXT, false);
                ly += 11;
            }
            ly += 6;
        }

        if (state.role() == EmberArenaKinds.Role.HOST) {
            // Guests never start above 178, so a short roster still leaves the guest list at a
            // fixed place.
            int gy = Math.max(ly + 10, 178);
            graphics.m_280614_(f_96547_, t("guests"), rx, gy, GOLD, false);
            gy += 12;
            // The placeholder appears only when both the guest and online lists are empty.
            if (state.guests().isEmpty() && state.online().isEmpty()) {
                graphics.m_280614_(f_96547_, t("nobody"), rx + 6, gy, DIM, false);
            }
            for (EmberArenaStatePacket.GuestView guest : state.guests()) {
                if (gy > VH - 40) {
                    break;
                }
                Component role = t("role." + lower(guest.role()));
                // Names are clipped narrower than the row so they do not run under the buttons: 80
                // units are kept for the role text and revoke button, 70 for the two invite
                // buttons; absent guests are drawn muted.
                graphics.m_280056_(f_96547_, clip(guest.name(), rw - 80), rx + 6, gy,
                        guest.present() ? TEXT : MUTED, false);
                graphics.m_280614_(f_96547_, role, rx + rw - 36 - f_96547_.m_92852_(role), gy, MUTED, false);
                gy += 12;
            }
            gy += 4;
            for (EmberArenaStatePacket.PersonView person : state.online()) {
                if (gy > VH - 30) {
                    break;
                }
                graphics.m_280056_(f_96547_, clip(person.name(), rw - 70), rx + 6, gy, MUTED, false);
                gy += 12;
            }
        }

        // Buttons last, so their hover states read over everything.
        Button hovered = null;
        // The last button under the cursor wins the tooltip, while a click runs the first enabled
        // match.
        for (Button button : buttons) {
            boolean over = button.over(mx, my);
            if (over) {
                hovered = button;
            }
            // A disabled button never highlights on hover, but its tooltip still shows, which is
            // how disabled reasons reach the player.
            boolean active = button.enabled && over;
            int accent = 0xFF000000 | button.accent;
            // Lit buttons take their accent colour as fill at alpha 0x50; disabled ones get a
            // faint dark fill.
            int fill = !button.enabled ? 0x30000000
                    : button.lit ? 0x50000000 | button.accent
                    : active ? 0x26FFFFFF : 0x50000000;
            graphics.m_280509_(button.x, button.y, button.x + button.w, button.y + button.h, fill);
            rim(graphics, button.x, button.y, button.w, button.h,
                    !button.enabled ? 0xFF3A322C : button.lit || active ? accent : 0xFF5A4A40);
            if (button.lit) {
                graphics.m_280509_(button.x + 1, button.y + button.h - 2,
                        button.x + button.w - 1, button.y + button.h - 1, accent);
            }
            int color = !button.enabled ? DIM : button.lit ? 0xFFFFFFFF : TEXT;
            int textW = f_96547_.m_92852_(button.label);
            // Scale a too-wide label down rather than letting it overflow into the buttons
            // beside it.
            if (textW > button.w - 6) {
                float s = (button.w - 6f) / textW;
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(button.x + 3, button.y + (button.h - 8f * s) / 2f, 0);
                graphics.m_280168_().m_85841_(s, s, 1f);
                graphics.m_280614_(f_96547_, button.label, 0, 0, color, false);
                graphics.m_280168_().m_85849_();
            } else {
                // Labels that fit are centred horizontally and vertically, using an 8-unit text
                // height.
                int tx = button.x + (button.w - textW) / 2;
                graphics.m_280614_(f_96547_, button.label, tx, button.y + (button.h - 8) / 2, color, false);
            }
        }

        // Footer hint.
        small(graphics, t("footer"), leftX, VH - 9, DIM);
        return hovered;
    }

    /**
     * Draws text at three-quarter size with its top-left at x, y.
     */
    private void small(GuiGraphics graphics, Component text, int x, int y, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        graphics.m_280614_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private String clip(String name, int maxW) {
        // Never clips to less than 20 units, even when the row is narrower.
        return f_96547_.m_92834_(name, Math.max(20, maxW));
    }

    /**
     * Four one-unit strips along the edges of the rectangle; the interior is left untouched.
     */
    private static void rim(GuiGraphics graphics, int x, int y, int w, int h, int argb) {
        graphics.m_280509_(x, y, x + w, y + 1, argb);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, argb);
        graphics.m_280509_(x, y, x + 1, y + h, argb);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, argb);
    }

    // ---------------------------------------------------------------------
    // Input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Same inverse transform as in render, kept as doubles so edge clicks are tested exactly
        // against the button bounds.
        double mx = (mouseX - ox) / scale;
        double my = (mouseY - oy) / scale;
        if (button == 0) {
            // A copy is iterated because an action may call rebuild, which clears and refills the
            // buttons list during the loop.
            for (Button b : List.copyOf(buttons)) {
                if (b.enabled && b.over(mx, my)) {
                    // The click sound plays only when that field is present; the action runs
                    // either way.
                    if (f_96541_ != null) {
                        f_96541_.m_91106_().m_120367_(
                                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
                    }
                    b.action.run();
                    return true;
                }
            }
        }
        // Clicks on no enabled button, or with any button other than the left one, fall through to
        // the default handling.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // F7 closes the panel and consumes the key; other keys keep the default handling.
        if (keyCode == 296) { // GLFW_KEY_F7
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** A clickable area in panel coordinates. */
    private record Button(int x, int y, int w, int h, Component label, boolean enabled,
                          boolean lit, int accent, Component tip, Runnable action) {

        boolean over(double mx, double my) {
            // Half-open bounds: a 20-wide button at x 10 covers 10 up to but not including 30, so
            // neighbouring buttons never share a point.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record Label(int x, int y, Component text) {
    }

    /**
     * Appends in layout order, which sets both click priority and draw order.
     */
    private void button(int x, int y, int w, int h, Component label, boolean enabled,
                        boolean lit, int accent, Component tip, Runnable action) {
        buttons.add(new Button(x, y, w, h, label, enabled, lit, accent, tip, action));
    }
}
