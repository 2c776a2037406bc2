/*
 * Draws the lobby screen from the latest GentlemanLobbyPacket snapshot and turns clicks and wheel
 * turns into GentlemanActionPacket actions sent through the host. Each render lays out the canvas,
 * rebuilds the WarpButtons region list from scratch, eases the scroll and drawer values, and then
 * draws one of two pages: the salon room list when the viewer has no room of their own, or the
 * round table of seats when they do. Mouse handlers run between frames and use the regions and
 * list geometry that the last render recorded, so render must have run at least once before input
 * can hit anything. Per-member time maps, kept by remember() across snapshots, let arrivals, ready
 * candles and sent invites animate once instead of on every frame. A two-press arm window guards
 * leaving or disbanding.
 */
package com.example.mymod.gentleman.client.lobby;

import com.example.mymod.LootToken.client.WarpButtons;
import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * The lobby page: the salon (room browser), the round table (own
 * room) and the invite drawer.
 *
 * Everything is driven by {@link GentlemanLobbyPacket} snapshots: the
 * lobby is server state, the UI only a view.
 *
 * Every rectangle is registered with {@link #buttons} each frame at
 * its current scroll-adjusted, animated position, clipped by
 * {@code block()} regions so a card scrolled behind another element
 * never stacks a second button over it.
 */
public final class GentlemanLobbyUi {
    /**
     * Layout constants, in canvas units. One card pitch, CARD_H + CARD_GAP = 52, is also how far
     * one wheel notch moves the salon list.
     */
    private static final float MARGIN = 14f;
    private static final float SIDE_W = 186f;
    private static final float CONTENT_TOP = 62f;
    private static final float FOOTER_H = 40f;
    private static final float CARD_H = 46f;
    private static final float CARD_GAP = 6f;
    private static final float INVITE_ROW = 26f;
    /**
     * Window in which a second press on an armed button fires it. It is compared against
     * differences of Util.m_137550_() readings.
     */
    private static final long CONFIRM_MS = 3000L;
    /**
     * Seat count used three ways: the pip strip on room cards, the full-room check in joinDenied,
     * and the table layout. The table splits seats into two columns of SEATS / 2 rows, so the
     * layout code assumes an even count.
     */
    private static final int SEATS = 6;

    // Palette.
    static final int NIGHT_TOP = 0x10132A, NIGHT_BOTTOM = 0x07060D;
    /**
     * Colours are plain RGB. Opacity is always supplied separately, through WarpDraw.argb or the
     * painter calls' alpha arguments.
     */
    static final int PANEL = 0x15172B, INK = 0x0A0A14, PANEL_RIM = 0x3A3756;
    static final int TEXT = 0xECE6D8, MUTED = 0x9C96AE, DIM = 0x686380;
    static final int GOLD = 0xE0BE6A, PALE_GOLD = 0xF2E3BA, ROSE = 0xC0384E;
    static final int ROSE_SOFT = 0xE27A88, CANDLE = 0xFFC870, LEAF = 0x6F8F4A;

    private final Minecraft minecraft;
    private final Font font;
    private final GentlemanLobbyHost host;
    /**
     * Converts raw window mouse coordinates into layout coordinates through x() and y(), and holds
     * the layout width and height plus the true screen edges.
     */
    private final WarpCanvas canvas = new WarpCanvas();
    /**
     * Hit-region registry. begin() starts a new list each frame, every add() and block() during
     * drawing fills it, and click, hover and tooltip queries read it.
     */
    private final WarpButtons buttons = new WarpButtons();

    // Snapshot + change tracking: arrivals fade/slide in once,
    // ready-flames ignite once, and a room change rebuilds the stage.
    private GentlemanLobbyPacket snapshot;
    /**
     * Member id mapped to the clock reading when that member first appeared in the viewer's room.
     * A value of 0 marks a silent baseline, so that member's slide-in counts as long finished.
     */
    private final Map<UUID, Long> joinedAt = new HashMap<>();
    /**
     * Clock reading of a member's most recent not-ready to ready flip that was seen live. It
     * drives the candle flare on the table and the glow on the seat's status strip.
     */
    private final Map<UUID, Long> readyAt = new HashMap<>();
    /**
     * Ready flag from the previous snapshot for each member. remember() compares against it to
     * detect flips.
     */
    private final Map<UUID, Boolean> lastReady = new HashMap<>();
    /**
     * Candidate id mapped to the time an invite was clicked. remember() never prunes it, so the
     * sent state survives room snapshots.
     */
    private final Map<UUID, Long> invitedAt = new HashMap<>();
    /**
     * Zero point for the staggered appear() curve. It is reset on every room change so the new
     * page plays its entrance.
     */
    private long pageOpenedAt = Util.m_137550_();

    // Drawer and scroll animation state.
    private boolean inviting;
    /**
     * Eased drawer openness from 0 to 1. render() moves it toward 1 while inviting is true and
     * toward 0 otherwise.
     */
    private float drawer;
    private boolean joinableOnly;
    /**
     * Each scroll pair works the same way: input changes only the target, render() eases the
     * current value toward it, and the drawing code clamps both to the real content range.
     */
    private float roomScroll;
    private float roomScrollTarget;
    private float inviteScroll;
    private float inviteScrollTarget;

    // Two-click confirm: destructive actions arm for 3 s, a second
    // press fires.
    private String armedId;
    /**
     * Clock reading taken when armedId was armed. armedId null means nothing is armed.
     */
    private long armedAt;

    // Geometry computed each frame for wheel dispatch.
    private float listTop, listBottom, listRight;
    private float inviteLeft, inviteTop, inviteBottom;

    public GentlemanLobbyUi(Minecraft minecraft, GentlemanLobbyHost host, GentlemanLobbyPacket snapshot) {
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
        this.host = host;
        this.snapshot = snapshot;
        // A first snapshot is recorded as a baseline with enter false, so people already seated do
        // not parade in when the screen opens.
        remember(snapshot, false);
    }

    /** Open the invite drawer fully, without the slide-in. */
    public void openInvites() {
        inviting = true;
        // Setting drawer to 1 directly skips the easing. roundTable() still closes the drawer on
        // the next frame if the viewer does not own a forming room.
        drawer = 1f;
    }

    public void applySnapshot(GentlemanLobbyPacket packet) {
        // Null-safe room comparison. No room before and none now counts as unchanged, no room to a
        // room id counts as changed, and a room id to null also counts as changed because
        // equals(null) is false.
        boolean roomChanged = snapshot.ownRoom() == null
                ? packet.ownRoom() != null
                : !snapshot.ownRoom().equals(packet.ownRoom());
        if (roomChanged) {
            // Room changed: reset the stage so the incoming layout
            // plays, and disarm anything armed.
            pageOpenedAt = Util.m_137550_();
            // Both scroll pairs are zeroed so the new room or list starts at the top without
            // easing back from an old offset.
            roomScrollTarget = roomScroll = 0f;
            inviteScrollTarget = inviteScroll = 0f;
            // Disarming here stops a Leave press armed in one room from carrying over as a second
            // press in another.
            armedId = null;
            inviting = false;
        }
        this.snapshot = packet;
        // enter is !roomChanged. Inside the same room, newcomers and ready flips animate; after a
        // room change the whole new membership is recorded silently. Example: joining a room that
        // already holds A and B gives both a joinedAt of 0, and a C who arrives in a later
        // snapshot gets the current time.
        remember(packet, !roomChanged);
    }

    /**
     * Track arrivals and ready transitions so they can animate once.
     * {@code enter} false records a silent baseline (entering a room
     * already occupied on arrival) instead of a parade.
     */
    private void remember(GentlemanLobbyPacket packet, boolean enter) {
        GentlemanLobbyPacket.Room room = own(packet);
        // Without an own room, no member-based animation state is kept. This also ensures that
        // re-entering a room later starts from a clean baseline.
        if (room == null) {
            joinedAt.clear();
            readyAt.clear();
            lastReady.clear();
            return;
        }
        long now = Util.m_137550_();
        List<UUID> present = new ArrayList<>();
        for (GentlemanLobbyPacket.Member member : room.members()) {
            present.add(member.id());
            if (!joinedAt.containsKey(member.id())) {
                // Only the first sighting records a join time, so later snapshots do not restart a
                // member's slide.
                joinedAt.put(member.id(), enter ? now : 0L);
            }
            // put returns the flag from the previous snapshot, or null for a member seen for the
            // first time.
            Boolean previous = lastReady.put(member.id(), member.ready());
            // A flare is recorded only for a live flip from not-ready (or unseen) to ready.
            // Baseline members who were already ready have no readyAt entry, read as 0 downstream,
            // and so show no flare.
            if (enter && member.ready() && (previous == null || !previous)) {
                readyAt.put(member.id(), now);
            }
        }
        // Departed members are dropped from all three maps, so someone who leaves and rejoins gets
        // a fresh entrance and flare.
        joinedAt.keySet().retainAll(present);
        lastReady.keySet().retainAll(present);
        readyAt.keySet().retainAll(present);
    }

    /**
     * Resolves ownRoom by a linear search over rooms. It returns null both when the viewer has no
     * room and when that id does not appear in the list, and either case shows the salon.
     */
    private static GentlemanLobbyPacket.Room own(GentlemanLobbyPacket packet) {
        if (packet.ownRoom() == null) {
            return null;
        }
        for (GentlemanLobbyPacket.Room room : packet.rooms()) {
            if (room.id().equals(packet.ownRoom())) {
                return room;
            }
        }
        return null;
    }

    private GentlemanLobbyPacket.Room own() {
        return own(snapshot);
    }

    // ----- input ---------------------------------------------------------------

    /** @return true when a button consumed the click. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary mouse button is handled. Anything else is reported unconsumed.
        if (button != 0) {
            return false;
        }
        // The press is hit-tested in canvas space against the regions registered by the last
        // render.
        return buttons.click(canvas.x(mouseX), canvas.y(mouseY));
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        float sx = canvas.x(mouseX), sy = canvas.y(mouseY);
        // Salon page. The wheel scrolls the room list only inside the band recorded by the last
        // salon() call. Anything left of listRight counts, because the left edge is not checked.
        if (own() == null) {
            // Salon: a wheel over the party list scrolls the list.
            if (sx >= listRight || sy < listTop || sy > listBottom) {
                return false;
            }
            // A positive delta lowers the target by whole card pitches (52 per notch). It is not
            // clamped here, because salon() clamps it on the next frame.
            roomScrollTarget -= (float) delta * (CARD_H + CARD_GAP);
            return true;
        }
        // Round-table page. The wheel scrolls the invite list only while the drawer is more than
        // half open and the pointer is within the list's recorded bounds. The right edge is not
        // checked.
        if (drawer > 0.5f && sx >= inviteLeft && sy >= inviteTop && sy <= inviteBottom) {
            inviteScrollTarget -= (float) delta * INVITE_ROW;
            return true;
        }
        return false;
    }

    private void act(GentlemanActionPacket.Action action, UUID target) {
        if (!host.muted()) {
            // Feedback sound for a fired action, played unless the host reports muted. The 1.0f
            // argument differs from the 0.7f used by the arming cue in confirm().
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
        }
        // Any action disarms, so an armed Leave resets after, for example, a Ready press.
        armedId = null;
        host.send(action, target);
    }

    /** First press arms + warns, the second within 3 s fires. */
    private void confirm(String key, GentlemanActionPacket.Action action) {
        long now = Util.m_137550_();
        // The same key pressed again inside the window fires. act() then clears the arm. Example:
        // pressed at 0 then at 2500 fires; pressed at 0 then at 3200 re-arms instead.
        if (key.equals(armedId) && now - armedAt < CONFIRM_MS) {
            act(action, null);
            return;
        }
        if (!host.muted()) {
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.7f));
        }
        // Only one key can be armed at a time. Arming another key replaces it.
        armedId = key;
        armedAt = now;
    }

    private boolean armed(String key) {
        // The arm expires by time alone, with no event, so labels drawn with this check revert to
        // their normal text once the window passes.
        return key.equals(armedId) && Util.m_137550_() - armedAt < CONFIRM_MS;
    }

    // ----- frame ---------------------------------------------------------------

    public void render(GuiGraphics graphics, int rawX, int rawY) {
        // Layout is recomputed from the window every frame, so resizing takes effect at once.
        canvas.layout(minecraft.m_91268_(), minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
        // Starts a new region list with the pointer converted to canvas space, for hover tracking.
        buttons.begin(canvas.x(rawX), canvas.y(rawY));

        // Ease scrolls and the drawer toward their targets.
        roomScroll += (roomScrollTarget - roomScroll) * 0.3f;
        inviteScroll += (inviteScrollTarget - inviteScroll) * 0.3f;
        // The drawer closes or opens by 25% of the remaining distance each frame.
        drawer += ((inviting ? 1f : 0f) - drawer) * 0.25f;

        canvas.push(graphics);
        backdrop(graphics);
        header(graphics);
        // The page is chosen per frame from the snapshot, so a snapshot that removes the viewer's
        // room switches straight to the salon.
        GentlemanLobbyPacket.Room room = own();
        if (room == null) {
            salon(graphics);
        } else {
            roundTable(graphics, room);
        }
        canvas.pop(graphics);

        // Regions are finalised before the tooltip so it reflects this frame's hover.
        buttons.end();
        // The tooltip is drawn after canvas.pop using raw window coordinates, so it follows the
        // pointer rather than the scaled layout.
        tooltip(graphics, rawX, rawY);
    }

    private void tooltip(GuiGraphics graphics, int rawX, int rawY) {
        WarpButtons.Region hovered = buttons.hovered();
        if (hovered == null || hovered.tooltip().isEmpty()) {
            return;
        }
        graphics.m_280168_().m_85836_();
        // The large z translate lifts the tooltip above everything else, including the drawer's
        // 450 layer.
        graphics.m_280168_().m_252880_(0f, 0f, 3000f);
        graphics.m_280666_(font, hovered.tooltip(), rawX, rawY);
        graphics.m_280168_().m_85849_();
    }

    private float width() {
        return canvas.width;
    }

    private float height() {
        return canvas.height;
    }

    private float contentBottom() {
        // Content ends 6 units above the footer band.
        return height() - FOOTER_H - 6f;
    }

    private float sideX() {
        // Left edge of the right-hand guest panel in the salon.
        return width() - MARGIN - SIDE_W;
    }

    /** Staggered entrance curve for element {@code index}. */
    private float appear(int index) {
        // Seconds since the page opened. Each element is delayed 0.05 s by its index and then
        // ramps over 0.34 s. Example: index 3 begins at 0.15 s and the ramp input reaches 1 at
        // 0.49 s.
        float t = (Util.m_137550_() - pageOpenedAt) / 1000f;
        return WarpDraw.easeOut((t - index * 0.05f) / 0.34f);
    }

    // ----- background ----------------------------------------------------------

    /**
     * Fullscreen night backdrop: gradient, orrery rings, twinkling
     * stars and drifting motes.
     */
    private void backdrop(GuiGraphics graphics) {
        // Screen edges rather than layout width are used, so the backdrop covers the whole window
        // whatever the canvas scaling.
        float sl = canvas.screenLeft, sr = canvas.screenRight;
        float st = canvas.screenTop, sb = canvas.screenBottom;
        float time = PartyNameplate.time();

        HudPainter bg = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(bg, sl, st, sr, sb, 0f, 0f, 0f, 0f, NIGHT_TOP, 0.95f, NIGHT_BOTTOM, 0.97f);

        // The orrery: concentric rings, set low on the screen.
        float ox = width() * 0.5f;
        float oy = height() * 0.58f;
        // Ring radii all derive from one orbit value of 62% of layout height, so the orrery keeps
        // its proportions across sizes.
        float orbit = height() * 0.62f;
        bg.circle(ox, oy, orbit, 0.8f, GOLD, 0.06f);
        bg.circle(ox, oy, orbit * 0.93f, 0.5f, GOLD, 0.05f);
        bg.circle(ox, oy, orbit * 0.42f, 0.6f, GOLD, 0.05f);
        bg.circle(ox, oy, orbit * 0.18f, 0.6f, GOLD, 0.06f);
        // Slowly turning spokes with rings along them.
        int spokes = 16;
        for (int i = 0; i < spokes; i++) {
            // Sixteen spokes evenly spaced, with the whole set rotating by 0.004 radians per unit
            // of PartyNameplate.time().
            double angle = i * Math.PI * 2 / spokes + time * 0.004;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            bg.line(ox + cos * orbit * 0.18f, oy + sin * orbit * 0.18f,
                    ox + cos * orbit * 0.93f, oy + sin * orbit * 0.93f, 0.5f, GOLD, 0.04f);
            bg.circle(ox + cos * orbit * 0.68f, oy + sin * orbit * 0.68f, orbit * 0.13f, 0.5f, GOLD, 0.045f);
            // Rose-tinted ring on the inner orbit.
            bg.circle(ox + cos * orbit * 0.3f, oy + sin * orbit * 0.3f, orbit * 0.07f, 0.5f, ROSE, 0.06f);
        }
        WarpDraw.end(bg);

        // Stars in the upper third, placed deterministically.
        HudPainter stars = WarpDraw.paint(graphics, canvas, true);
        stars.glow(ox, st - 20f, (sr - sl) * 0.55f, 120f, 0x5060B0, 0.10f, 0f);
        for (int i = 0; i < 40; i++) {
            // Positions come from WarpDraw.hash of the index, so every star stays in place from
            // frame to frame and only its brightness changes.
            float sx = WarpDraw.hash(i * 13 + 5);
            float sy = WarpDraw.hash(i * 31 + 17);
            // Vertical placement is limited to the top 35% of the screen height.
            float y = st + (sb - st) * 0.35f * sy;
            float radius = 0.9f + sx * 0.6f;
            // For a wave term w from -1 to 1, tw = 0.35 + 0.65(0.5 + 0.5w), so w = -1 gives 0.35
            // and w = 1 gives 1. The i offset keeps stars out of step.
            float tw = 0.35f + 0.65f * (0.5f + 0.5f * Mth.m_14031_(time * (0.8f + sy) + i));
            stars.softDisc(sl + (sr - sl) * sx, y, 0.25f, radius, 0xDDE4FF, 0.18f * tw);
        }
        WarpDraw.end(stars);

        // Drifting motes — diamond sparkles falling gently.
        HudPainter dust = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < 16; i++) {
            float seedA = WarpDraw.hash(i * 19 + 3);
            float seedB = WarpDraw.hash(i * 23 + 9);
            // Each mote loops its fall on its own period of 16 to 26 time units, offset by seedA
            // so they do not fall in unison.
            float falling = PartyNameplate.frac(time / (16f + seedB * 10f) + seedA);
            float x = sl + (sr - sl) * PartyNameplate.frac(seedB * 5.3f)
                    + Mth.m_14031_(time * 0.6f + i) * 8f;
            // The fall runs from 10 units above the top edge to 10 below the bottom, so motes
            // enter and leave off-screen.
            float y = st + (-10f) + falling * (sb - st + 20f);
            // The fade is driven by the fall fraction times π, which ties brightness to the
            // position within each fall.
            float fade = Mth.m_14031_(falling * (float) Math.PI) * 0.35f;
            dust.diamond(x, y, 2.4f, 1.3f, time * (0.8f + seedA) + i,
                    i % 4 == 0 ? ROSE_SOFT : ROSE, fade);
        }
        WarpDraw.end(dust);
    }

    // ----- header --------------------------------------------------------------

    private void header(GuiGraphics graphics) {
        float time = PartyNameplate.time();

        // House seal: dark disc, gold rim, rose.
        HudPainter seal = WarpDraw.paint(graphics, canvas, false);
        // House crest in the top-left, beside the title.
        sigil(seal, 28f, 29f, 13f, time);
        // Gilt rule under the header.
        float rule = 52f;
        // The rule is split into two halves that brighten toward the centre, leaving a 16-unit gap
        // for the ornament.
        seal.line(MARGIN, rule, width() * 0.5f - 8f, rule, 0.6f, GOLD, 0.05f, GOLD, 0.7f);
        seal.line(width() * 0.5f + 8f, rule, width() - MARGIN, rule, 0.6f, GOLD, 0.7f, GOLD, 0.05f);
        // Quiet centre ornament.
        seal.diamond(width() * 0.5f, rule, 2.6f, 3.4f, 0, ROSE, 1f);
        seal.diamond(width() * 0.5f - 5.5f, rule, 1.2f, 1.2f, 0, GOLD, 0.9f);
        seal.diamond(width() * 0.5f + 5.5f, rule, 1.2f, 1.2f, 0, GOLD, 0.9f);
        WarpDraw.end(seal);

        WarpDraw.bold(graphics, font, text("title"), 48f, 15f, 1.5f, WarpDraw.argb(PALE_GOLD, 1f), true, 0f);
        WarpDraw.text(graphics, font, text("lobby.subtitle"), 48f, 33f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0f);

        GentlemanLobbyPacket.Room room = own();
        Component info;
        if (room == null) {
            // Salon: counts unlocked rooms as open and locked ones as secured. Example: three open
            // and one locked gives 3 and 1.
            int open = 0, secured = 0;
            for (GentlemanLobbyPacket.Room other : snapshot.rooms()) {
                if (other.locked()) {
                    secured++;
                } else {
                    open++;
                }
            }
            info = Component.m_237110_("gui.fantasyweapons.gentleman.lobby.rooms_info", open, secured);
        } else {
            GentlemanLobbyPacket.Member host = owner(room);
            // In a room, the header names the owner. owner() falls back to the first member, and
            // "?" shows only for a room with no members.
            info = Component.m_237110_("gui.fantasyweapons.gentleman.lobby.host_info", host == null ? "?" : host.name());
        }
        WarpDraw.right(graphics, font, info, width() - MARGIN - 20f, 31f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0f);

        // Close: a ringed cross.
        float cx = width() - MARGIN - 5f, cy = 18f;
        // The region is registered before hover is read, so the hover value reflects this frame.
        buttons.add("close", cx - 7f, cy - 7f, cx + 7f, cy + 7f, host::close, List.of(text("close")));
        float h = buttons.hover("close");
        HudPainter close = WarpDraw.paint(graphics, canvas, false);
        close.circle(cx, cy, 6f, 0.7f, WarpDraw.mix(PANEL_RIM, GOLD, h), 1f);
        WarpDraw.cross(close, cx, cy, 2.4f, 0.9f, WarpDraw.mix(MUTED, PALE_GOLD, h), 1f);
        WarpDraw.end(close);
    }

    /** Crest: rose over a dark disc with a gold ring. */
    private static void sigil(HudPainter painter, float cx, float cy, float radius, float time) {
        // Drawn back to front: outer rose glow, dark disc, two gold rings, eight studs, then the
        // rose.
        painter.softDisc(cx, cy, 0f, radius * 1.6f, ROSE, 0.10f);
        painter.disc(cx, cy, radius, INK, 0.9f);
        painter.circle(cx, cy, radius, 0.9f, GOLD, 0.95f);
        painter.circle(cx, cy, radius - 2.2f, 0.5f, GOLD, 0.5f);
        // Eight gold diamonds around the ring.
        for (int i = 0; i < 8; i++) {
            // Offsetting by π/8 places the eight studs between the axes rather than on them.
            double angle = i * Math.PI / 4 + Math.PI / 8;
            painter.diamond(cx + (float) Math.cos(angle) * (radius - 1.1f),
                    cy + (float) Math.sin(angle) * (radius - 1.1f), 0.9f, 0.9f, angle, GOLD, 0.8f);
        }
        rose(painter, cx, cy + 0.5f, radius * 0.52f, 1f);
    }

    /** A rose: five overlapping petals, a darker heart, two leaves. */
    static void rose(HudPainter painter, float cx, float cy, float size, float alpha) {
        // Leaves are drawn before the petals, so the petals cover their inner ends.
        painter.tri(cx - size * 0.30f, cy + size * 0.60f, LEAF, alpha,
                cx - size * 1.35f, cy + size * 1.05f, LEAF, alpha, cx - size * 0.50f, cy + size * 1.20f, LEAF, alpha);
        painter.tri(cx + size * 0.30f, cy + size * 0.60f, LEAF, alpha,
                cx + size * 1.35f, cy + size * 1.05f, LEAF, alpha, cx + size * 0.50f, cy + size * 1.20f, LEAF, alpha);
        for (int i = 0; i < 5; i++) {
            // Starting at -π/2 puts the first petal straight above the centre.
            double angle = Math.PI * 2 * i / 5 - Math.PI / 2;
            painter.disc(cx + (float) Math.cos(angle) * size * 0.45f,
                    cy + (float) Math.sin(angle) * size * 0.45f, size * 0.6f, ROSE, alpha);
        }
        painter.disc(cx, cy, size * 0.5f, 0xE06070, alpha);
        painter.circle(cx, cy, size * 0.3f, size * 0.18f, 0x6A1422, 0.8f * alpha);
    }

    // ----- salon ---------------------------------------------------------------

    private void salon(GuiGraphics graphics) {
        float left = MARGIN;
        // The list column runs from the margin to 10 units short of the guest panel.
        float right = sideX() - 10f;
        float top = CONTENT_TOP;
        float bottom = contentBottom();
        // Stored for mouseScrolled, which treats everything left of this as the list.
        listRight = right;

        List<GentlemanLobbyPacket.Room> rooms = new ArrayList<>();
        for (GentlemanLobbyPacket.Room room : snapshot.rooms()) {
            // With the filter off every room is listed. With it on, only rooms the server marks as
            // joinable are listed.
            if (!joinableOnly || room.joinable()) {
                rooms.add(room);
            }
        }

        // Party list panel.
        Component partiesTitle = text("lobby.parties");
        sectionLabel(graphics, partiesTitle, left + 2f, top + 1f);
        // The count pill shows all rooms in the snapshot, not just the filtered ones.
        pill(graphics, Component.m_237113_(String.valueOf(snapshot.rooms().size())),
                left + 16f + WarpDraw.width(font, partiesTitle, 0.9f), top - 0.5f, 0x1E1F36, PANEL_RIM, MUTED);
        filterToggle(graphics, right, top + 4.5f);

        listTop = top + 16f;
        listBottom = bottom;
        if (rooms.isEmpty()) {
            emptyBoard(graphics, (left + right) * 0.5f, (listTop + listBottom) * 0.5f);
        } else {
            float viewport = listBottom - listTop;
            // n cards take n pitches minus the trailing gap. Example: 5 cards take 5 × 52 − 6 =
            // 254, so a viewport of 200 allows a maxScroll of 54.
            float contentHeight = rooms.size() * (CARD_H + CARD_GAP) - CARD_GAP;
            float maxScroll = Math.max(0f, contentHeight - viewport);
            // Both the target and the current value are clamped, so a shorter list after a filter
            // change or a snapshot cannot leave the view scrolled past the end.
            roomScrollTarget = Mth.m_14036_(roomScrollTarget, 0f, maxScroll);
            roomScroll = Mth.m_14036_(roomScroll, 0f, maxScroll);

            // When the list can scroll, cards narrow by 7 units to leave room for the scrollbar.
            float cardRight = maxScroll > 0f ? right - 7f : right;
            // The clip rectangle has 2 units of slack so card outlines and shadows at the edges
            // are not cut.
            canvas.scissor(graphics, left - 2f, listTop - 2f, right + 2f, listBottom + 2f);
            for (int i = 0; i < rooms.size(); i++) {
                // Card tops follow the eased scroll, so the list glides toward the target.
                float ct = listTop - roomScroll + i * (CARD_H + CARD_GAP);
                float cb = ct + CARD_H;
                // Cards entirely outside the clip, using the same 2-unit slack, are skipped, so
                // they register no regions at all.
                if (cb < listTop - 2f || ct > listBottom + 2f) {
                    continue; // offscreen
                }
                // The stagger index is the position in the filtered list, so visible order sets
                // the entrance order.
                float grow = appear(i);
                float slide = (1f - grow) * 12f;
                // The card slides in 12 units from the left as grow rises. The clipped top and
                // bottom are passed separately so hit regions cover only the visible part.
                roomCard(graphics, rooms.get(i), left + slide, ct, cardRight + slide, cb,
                        Math.max(ct, listTop), Math.min(cb, listBottom), grow);
            }
            graphics.m_280618_();
            if (maxScroll > 0f) {
                scrollbar(graphics, right - 3f, listTop, listBottom, roomScroll, maxScroll, viewport);
            }
        }

        // Guest panel: your plate, the programme, the code of conduct.
        guestPanel(graphics, sideX(), top, width() - MARGIN, bottom);

        salonFooter(graphics);
    }

    private void filterToggle(GuiGraphics graphics, float right, float y) {
        Component label = text("lobby.joinable_only");
        // Toggle width follows the label: checkbox plus spacing adds 18 units.
        float width = WarpDraw.width(font, label, 0.8f) + 18f;
        float left = right - width;
        buttons.add("filter", left, y - 6f, right, y + 6f, () -> {
            joinableOnly = !joinableOnly;
            // Changing the filter sends the list back to the top. salon() then clamps the range.
            roomScrollTarget = 0f;
        });
        float h = buttons.hover("filter");
        // Checkbox: gold-filled when on.
        HudPainter box = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(box, left + 2f, y - 3.5f, left + 9f, y + 3.5f, 1.5f,
                joinableOnly ? GOLD : INK, 1f);
        WarpDraw.roundedOutline(box, left + 2f, y - 3.5f, left + 9f, y + 3.5f, 1.5f, 0.7f,
                WarpDraw.mix(PANEL_RIM, GOLD, Math.max(h, joinableOnly ? 1f : 0f)), 1f);
        if (joinableOnly) {
            box.line(left + 3.8f, y, left + 5.2f, y + 1.6f, 1f, INK, 1f);
            box.line(left + 5.2f, y + 1.6f, left + 7.6f, y - 1.8f, 1f, INK, 1f);
        }
        WarpDraw.end(box);
        WarpDraw.text(graphics, font, label, left + 13f, y - 3.2f, 0.8f, WarpDraw.argb(WarpDraw.mix(MUTED, TEXT, h), 1f), false, 0f);
    }

    /** No rooms to show: an empty board with a rose. */
    private void emptyBoard(GuiGraphics graphics, float cx, float cy) {
        float time = PartyNameplate.time();
        HudPainter crest = WarpDraw.paint(graphics, canvas, false);
        crest.circle(cx, cy - 18f, 20f, 0.6f, GOLD, 0.35f);
        crest.circle(cx, cy - 18f, 16f, 0.4f, GOLD, 0.2f);
        rose(crest, cx, cy - 17f + Mth.m_14031_(time * 1.2f) * 0.6f, 8f, 0.55f);
        WarpDraw.end(crest);
        // A distinct message appears only when the filter hides existing rooms. With no rooms at
        // all, the plain empty message shows even with the filter on.
        boolean filtered = joinableOnly && !snapshot.rooms().isEmpty();
        WarpDraw.centered(graphics, font, text(filtered ? "lobby.empty.filtered" : "lobby.empty.title"),
                cx, cy + 10f, 1f, WarpDraw.argb(TEXT, 0.9f), false, 0f);
        if (!filtered) {
            WarpDraw.centered(graphics, font, text("lobby.empty.hint"), cx, cy + 23f, 0.8f, WarpDraw.argb(MUTED, 1f), false, 0f);
        }
    }

    private void roomCard(GuiGraphics graphics, GentlemanLobbyPacket.Room room,
                          float left, float top, float right, float bottom,
                          float clipTop, float clipBottom, float alpha) {
        String key = "room:" + room.id();
        // The card's visible slice is registered as a blocking region under a per-room key. Its
        // hover value tints the card and the plate.
        buttons.block(key, left, clipTop, right, clipBottom);
        float hover = buttons.hover(key);
        // Accent: gold for a room still forming, rose once locked, dim when locked in the failed
        // phase.
        int accent = room.locked() ? (room.phase().equals("failed") ? DIM : ROSE) : GOLD;
        HudPainter card = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(card, left, top, right, bottom, 4f, 3f, 0.25f * alpha);
        WarpDraw.roundedRect(card, left, top, right, bottom, 4f, 4f, 4f, 4f, WarpDraw.mix(PANEL, 0x20223E, hover * 0.6f), 0.92f * alpha,
                INK, 0.94f * alpha);
        WarpDraw.roundedOutline(card, left, top, right, bottom, 4f, 0.7f, WarpDraw.mix(PANEL_RIM, GOLD, hover * 0.5f), alpha);
        // Accent strand down the left — the room's mood at a glance.
        card.rect(left + 1f, top + 6f, left + 2.6f, bottom - 6f, accent, 0.9f * alpha);
        WarpDraw.end(card);

        GentlemanLobbyPacket.Member owner = owner(room);
        // Host identity: their plate, compact. The plate's right edge is
        // fixed so the person column and the phase/access tags below
        // start on one line.
        float plateRight = left + (right - left) * 0.47f;
        if (owner != null) {
            PartyNameplate.Spec spec = spec(owner);
            // The plate tooltip region uses the clipped bounds, while the plate itself is drawn at
            // full size.
            plateRegion("room-plate:" + room.id(), spec, left + 8f, clipTop, plateRight, clipBottom);
            PartyNameplate.draw(graphics, font, canvas, spec, left + 8f, top + 5f, plateRight, bottom - 5f, hover * 0.4f);
        }

        // Person column: a strip of pips + count, then the phase and
        // access tags.
        float colLeft = plateRight + 14f;
        float pipY = top + 15f;
        HudPainter pips = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < SEATS; i++) {
            float px = colLeft + i * 10f;
            // A rose is drawn for each member up to SEATS and an empty ring for each free seat.
            // Members beyond SEATS get no pip, but still appear in the numeric count.
            if (i < room.members().size()) {
                rose(pips, px, pipY, 2.6f, alpha);
            } else {
                pips.circle(px, pipY, 2.6f, 0.6f, DIM, 0.8f * alpha);
            }
        }
        WarpDraw.end(pips);
        WarpDraw.text(graphics, font, Component.m_237113_(room.members().size() + " / " + SEATS),
                colLeft + SEATS * 10f - 1f, pipY - 3.4f, 0.8f, WarpDraw.argb(TEXT, alpha), false, 0f);
        float tagX = colLeft - 3f;
        // pill() returns its width, so the access tag starts 4 units after the phase tag.
        tagX += pill(graphics, phaseName(room.phase()), tagX, bottom - 16f, 0x1E1F36, accent,
                room.locked() ? ROSE_SOFT : PALE_GOLD) + 4f;
        pill(graphics, text(room.inviteOnly() ? "lobby.access.private" : "lobby.access.public"), tagX, bottom - 16f, 0x1A1A2C, PANEL_RIM, MUTED);

        // Join. A disabled button explains why in its own tooltip.
        float bw = 70f;
        float br = right - 8f;
        float bx = br - bw;
        // The Join button is 18 units tall and centred vertically on the card.
        float by = (top + bottom) * 0.5f - 9f;
        // A joinable room shows the usual hint. Otherwise the tooltip names the first reason
        // joinDenied finds.
        List<Component> joinTip = room.joinable() ? List.of(text("lobby.join.tooltip")) : List.of(joinDenied(room));
        // The clickable range is the button clipped to the visible card slice, while it is drawn
        // over its full 18-unit span.
        button(graphics, "join:" + room.id(), bx, Math.max(by, clipTop), br, Math.min(by + 18f, clipBottom), by, by + 18f,
                Component.m_237110_("gui.fantasyweapons.gentleman.join", room.members().size()),
                Kind.PRIMARY, room.joinable(), () -> act(GentlemanActionPacket.Action.JOIN, room.id()), joinTip);
    }

    private Component joinDenied(GentlemanLobbyPacket.Room room) {
        // Reasons are checked in a fixed order: locked, then full, then invite-only, with busy as
        // the fallback. Example: a locked and full room reports locked.
        if (room.locked()) {
            return text("lobby.join.locked");
        }
        if (room.members().size() >= SEATS) {
            return text("lobby.join.full");
        }
        if (room.inviteOnly()) {
            return text("lobby.join.private");
        }
        return text("lobby.join.busy");
    }

    private void guestPanel(GuiGraphics graphics, float left, float top, float right, float bottom) {
        panel(graphics, left, top, right, bottom);
        float x = left + 10f;
        float y = top + 9f;
        sectionLabel(graphics, text("lobby.your_plate"), x, y);
        y += 13f;
        PartyNameplate.Spec me = spec(snapshot.viewer());
        // The viewer's own plate gets a hover/tooltip region like the others.
        plateRegion("self-plate", me, left + 8f, y, right - 8f, y + 30f);
        PartyNameplate.draw(graphics, font, canvas, me, left + 8f, y, right - 8f, y + 30f, 0f);
        y += 40f;

        sectionLabel(graphics, text("lobby.programme"), x, y);
        y += 14f;
        String[] numerals = {"I", "II", "III"};
        // Three programme steps on a numbered track. Each step is 25 units tall, a connector links
        // each one to the next, and the third is marked in rose.
        for (int i = 0; i < 3; i++) {
            float ky = y;
            HudPainter seal = WarpDraw.paint(graphics, canvas, false);
            seal.disc(x + 8f, ky + 5f, 6.5f, INK, 1f);
            seal.circle(x + 8f, ky + 5f, 6.5f, 0.7f, i == 2 ? ROSE_SOFT : GOLD, 0.9f);
            if (i < 2) {
                seal.line(x + 8f, ky + 12f, x + 8f, ky + 22f, 0.5f, GOLD, 0.35f);
            }
            WarpDraw.end(seal);
            WarpDraw.centered(graphics, font, Component.m_237113_(numerals[i]), x + 8f, ky + 2.4f, 0.7f,
                    WarpDraw.argb(i == 2 ? ROSE_SOFT : GOLD, 1f), false, 0f);
            WarpDraw.bold(graphics, font, text("lobby.act." + (i + 1)), x + 20f, ky - 0.5f, 0.85f, WarpDraw.argb(TEXT, 1f), false, 0f);
            WarpDraw.paragraph(graphics, font, text("lobby.act." + (i + 1) + ".desc"), x + 20f, ky + 8.5f,
                    right - left - 38f, 0.7f, 8f, WarpDraw.argb(MUTED, 1f), 2, false, 0f);
            y += 25f;
        }

        // Code of conduct: up to four house rules, while space allows.
        HudPainter rule = WarpDraw.paint(graphics, canvas, false);
        rule.line(x, y + 3f, right - 10f, y + 3f, 0.5f, PANEL_RIM, 1f);
        WarpDraw.end(rule);
        y += 9f;
        // Up to four rules are drawn, stopping as soon as the cursor passes 10 units above the
        // panel bottom. paragraph() returns the height used, so wrapped rules push the next one
        // down.
        for (int i = 1; i <= 4 && y < bottom - 10f; i++) {
            HudPainter diamond = WarpDraw.paint(graphics, canvas, false);
            diamond.diamond(x + 3f, y + 3.2f, 1.5f, 1.5f, 0, i == 2 ? ROSE : GOLD, 0.9f);
            WarpDraw.end(diamond);
            y += WarpDraw.paragraph(graphics, font, text("lobby.rule." + i), x + 9f, y,
                    right - left - 28f, 0.72f, 8.5f, WarpDraw.argb(0xC9C2D4, 1f), 2, false, 0f) + 2f;
        }
    }

    private void salonFooter(GuiGraphics graphics) {
        // The footer band starts 34 units above the layout bottom and is 22 units tall. The rule
        // sits 7 units above it.
        float top = height() - FOOTER_H + 6f;
        float bottom = top + 22f;
        footerRule(graphics, top - 7f);

        // Refresh asks the server for a new snapshot. Results arrive through applySnapshot.
        button(graphics, "refresh", MARGIN, top, MARGIN + 80f, bottom, text("lobby.refresh"),
                Kind.SECONDARY, true, () -> act(GentlemanActionPacket.Action.REFRESH, null), List.of());

        float cx = MARGIN + 90f;

        // When the server refuses creation, the note turns rose and carries the refusal text.
        WarpDraw.text(graphics, font, text(snapshot.canCreate() ? "lobby.create.note" : "lobby.create.denied"),
                cx, (top + bottom) * 0.5f - 3.3f, 0.78f, WarpDraw.argb(snapshot.canCreate() ? MUTED : ROSE_SOFT, 1f), false, 0f);

        float cw = 140f;
        // When creation is not allowed, the Create button is disabled, and its tooltip repeats the
        // refusal.
        button(graphics, "create", width() - MARGIN - cw, top, width() - MARGIN, bottom, text("create"),
                Kind.PRIMARY, snapshot.canCreate(), () -> act(GentlemanActionPacket.Action.CREATE, null),
                List.of(text(snapshot.canCreate() ? "lobby.create.tooltip" : "lobby.create.denied")));
    }

    // ----- round table ---------------------------------------------------------

    private void roundTable(GuiGraphics graphics, GentlemanLobbyPacket.Room room) {
        UUID viewer = host.viewerId();
        // Ownership is judged against the host's viewer id, not the snapshot's viewer record.
        boolean owned = room.owner().equals(viewer);
        boolean forming = !room.locked();
        // The invite drawer is forced shut for guests and once the room locks, even if
        // openInvites() opened it.
        if (!owned || !forming) {
            inviting = false;
        }
        float left = MARGIN;
        float right = width() - MARGIN;
        float top = CONTENT_TOP;
        float bottom = contentBottom();

        statusStrip(graphics, room, left, top, right, top + 22f);

        float tableTop = top + 30f;
        float discW = 140f;
        float pad = 8f, gap = 6f;
        // Two seat columns share the width left after the margins, the disc and its padding.
        // Example: a width of 640 gives (640 − 28 − 140 − 16) / 2 = 228.
        float seatW = (width() - MARGIN * 2f - discW - 2f * pad) / 2f;
        float columnX = right - seatW;
        float rows = 3f;
        // Three rows per column fill the height below the status strip, separated by two gaps.
        float seatH = (bottom - tableTop - gap * (rows - 1f)) / rows;

        // The disc, centred between the two seat columns.
        float discCx = width() * 0.5f;
        float discCy = (tableTop + bottom) * 0.5f;
        // The disc radius is limited both by the 140-unit column and by the table height.
        float discR = Math.min(discW * 0.5f - 4f, (bottom - tableTop) * 0.5f - 6f);

        // Compute seat rectangles + disc anchors for 6 seats.
        float[][] nodes = new float[SEATS][], spokes = new float[SEATS][];
        for (int i = 0; i < SEATS; i++) {
            // Seats 0–2 fill the left column top to bottom, and seats 3–5 fill the right.
            boolean leftColumn = i < SEATS / 2;
            int row = i % (SEATS / 2);
            float x = leftColumn ? left : columnX;
            float y = tableTop + row * (seatH + gap);
            // Node angles fan across each side: on the left row 0 is at π + 0.55, row 1 at π and
            // row 2 at π − 0.55; on the right they are −0.55, 0 and 0.55. With y pointing down,
            // row 0 sits above the centre line on both sides. Nodes sit 10 units inside the rim.
            double angle = leftColumn ? Math.PI + (1 - row) * 0.55 : (row - 1) * 0.55;
            nodes[i] = new float[]{discCx + (float) Math.cos(angle) * (discR - 10f),
                    discCy + (float) Math.sin(angle) * (discR - 10f)};
            // Spoke anchors are the inner edge of each seat card at its vertical midpoint, so
            // rails meet the card facing the disc.
            spokes[i] = new float[]{leftColumn ? x + seatW : x, y + seatH * 0.5f};
        }

        table(graphics, room, discCx, discCy, discR, nodes, spokes);

        for (int i = 0; i < SEATS; i++) {
            boolean leftColumn = i < SEATS / 2;
            int row = i % (SEATS / 2);
            float x = leftColumn ? left : columnX;
            float y = tableTop + row * (seatH + gap);
            // Seat i shows the i-th member in list order, so the seating follows the server's
            // member order.
            GentlemanLobbyPacket.Member member = i < room.members().size() ? room.members().get(i) : null;
            float grow = appear(i);
            if (member == null) {
                // Only the owner of a forming room gets clickable empty seats that open the
                // drawer.
                emptySeat(graphics, x, y, x + seatW, y + seatH, owned && forming, leftColumn, grow);
            } else {
                seat(graphics, room, member, x, y, x + seatW, y + seatH, owned, grow);
            }
        }

        // The invite drawer overlays the right column on an upper
        // layer so it draws over the seats beneath it.
        if (drawer > 0.01f) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0f, 0f, 450f);
            // The drawer covers the right seat column, widened by 4 units and raised by 2.
            invitePanel(graphics, columnX - 4f, tableTop - 2f, width() - MARGIN, bottom);
            graphics.m_280168_().m_85849_();
        }

        courtFooter(graphics, room, owned);
    }

    private void statusStrip(GuiGraphics graphics, GentlemanLobbyPacket.Room room, float left, float top, float right, float bottom) {
        panel(graphics, left, top, right, bottom);
        float cy = (top + bottom) * 0.5f;
        boolean failed = room.phase().equals("failed");
        int accent = room.locked() ? (failed ? DIM : ROSE_SOFT) : CANDLE;
        // The status dot pulses except in the failed phase.
        statusDot(graphics, left + 11f, cy, accent, !failed);
        Component phase = phaseName(room.phase());
        WarpDraw.bold(graphics, font, phase, left + 18f, cy - 4f, 1f, WarpDraw.argb(accent, 1f), false, 0f);
        float x = left + 26f + WarpDraw.width(font, phase, 1f);
        x += pill(graphics, text(room.inviteOnly() ? "lobby.access.private" : "lobby.access.public"), x, cy - 5f, 0x1A1A2C, PANEL_RIM, TEXT) + 4f;
        pill(graphics, Component.m_237110_("gui.fantasyweapons.gentleman.lobby.revives", room.revives()), x, cy - 5f, 0x1A1A2C, PANEL_RIM, PALE_GOLD);

        if (room.locked()) {
            return;
        }
        // Only members who are both ready and online count. An empty member list counts as all
        // ready here.
        int ready = 0;
        for (GentlemanLobbyPacket.Member member : room.members()) {
            if (member.ready() && member.online()) {
                ready++;
            }
        }
        boolean all = ready == room.members().size();
        Component count = Component.m_237110_("gui.fantasyweapons.gentleman.lobby.ready_count", ready, room.members().size());
        float countRight = right - 10f;
        WarpDraw.right(graphics, font, count, countRight, cy - 3.5f, 0.85f, WarpDraw.argb(all ? CANDLE : MUTED, 1f), false, 0f);
        // One flame per member, dark or alight, at the count's left.
        float flameX = countRight - (WarpDraw.width(font, count, 0.85f) + 8f);
        HudPainter flames = WarpDraw.paint(graphics, canvas, false);
        // Iterating in reverse puts the last member's flame nearest the count.
        for (int i = room.members().size() - 1; i >= 0; i--) {
            GentlemanLobbyPacket.Member member = room.members().get(i);
            flameX -= 6f;
            flame(flames, flameX + 1.5f, cy, 0.8f, member.ready() && member.online() ? 1f : 0f, PartyNameplate.time() + i);
        }
        WarpDraw.end(flames);
    }

    private void table(GuiGraphics graphics, GentlemanLobbyPacket.Room room,
                       float cx, float cy, float r, float[][] nodes, float[][] spokes) {
        float time = PartyNameplate.time();
        // Ready-gated lines first so everything else sits on top.
        HudPainter lines = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < SEATS; i++) {
            GentlemanLobbyPacket.Member member = i < room.members().size() ? room.members().get(i) : null;
            // Rail opacity: faint for an empty seat, stronger for a seated member, strongest once
            // they are ready.
            float strength = member == null ? 0.08f : (member.ready() ? 0.45f : 0.2f);
            // Elbow rails from each disc node to its seat card.
            float mx = (nodes[i][0] + spokes[i][0]) * 0.5f;
            lines.line(nodes[i][0], nodes[i][1], mx, spokes[i][1], 0.5f, GOLD, strength);
            lines.line(mx, spokes[i][1], spokes[i][0], spokes[i][1], 0.5f, GOLD, strength);
        }
        // The disc: shadow, dark field, gold rings and spokes.
        lines.softDisc(cx, cy + 3f, r * 0.8f, r * 1.15f, 0x000000, 0.35f);
        lines.disc(cx, cy, r, 0x17131F, 1f);
        lines.softDisc(cx, cy, 0f, r, 0x2A2140, 0.6f);
        lines.circle(cx, cy, r, 1.1f, GOLD, 0.85f);
        lines.circle(cx, cy, r - 3f, 0.5f, GOLD, 0.45f);
        lines.circle(cx, cy, r * 0.46f, 0.5f, GOLD, 0.3f);
        // Twelve spokes at π / 6 intervals, twice the seat count.
        for (int i = 0; i < SEATS * 2; i++) {
            double angle = i * Math.PI / SEATS;
            float ax = (float) Math.cos(angle), ay = (float) Math.sin(angle);
            lines.line(cx + ax * r * 0.46f, cy + ay * r * 0.46f, cx + ax * (r - 3f), cy + ay * (r - 3f), 0.45f, GOLD, 0.18f);
            lines.circle(cx + ax * r * 0.7f, cy + ay * r * 0.7f, r * 0.12f, 0.45f, GOLD, 0.16f);
        }
        // Centre medallion with the rose.
        float gemCy = cy - 6f;
        lines.disc(cx, gemCy, 13f, 0x5A1622, 1f);
        lines.circle(cx, gemCy, 13f, 0.8f, 0x8A2A38, 1f);
        lines.circle(cx, gemCy, 10.5f, 0.5f, 0xA83A4A, 0.7f);
        rose(lines, cx, gemCy, 6f, 1f);
        WarpDraw.end(lines);

        // A chair at every node; occupied chairs get a candle.
        HudPainter chairs = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < SEATS; i++) {
            GentlemanLobbyPacket.Member member = i < room.members().size() ? room.members().get(i) : null;
            float seatCx = nodes[i][0], seatCy = nodes[i][1];
            chairs.disc(seatCx, seatCy + 3.5f, 3.2f, 0x3A3046, 1f);
            chairs.circle(seatCx, seatCy + 3.5f, 3.2f, 0.5f, GOLD, 0.5f);
            if (member == null) {
                continue;
            }
            // Offline members get a grey tassel instead of a pale one.
            int tasselColor = member.online() ? 0xEDE2C8 : 0x77708A;
            chairs.rect(seatCx - 1.5f, seatCy - 4f, seatCx + 1.5f, seatCy + 3.5f, tasselColor, 1f);
            chairs.rect(seatCx - 1.5f, seatCy - 4f, seatCx - 0.6f, seatCy + 3.5f, 0xFFFFFF, 0.25f);
            chairs.line(seatCx, seatCy - 4f, seatCx, seatCy - 5.6f, 0.5f, 0x2A2020, 1f);
        }
        WarpDraw.end(chairs);

        // Candle flames above ready guests — one bloom, one flare.
        HudPainter flames = WarpDraw.paint(graphics, canvas, true);
        for (int i = 0; i < SEATS; i++) {
            GentlemanLobbyPacket.Member member = i < room.members().size() ? room.members().get(i) : null;
            if (member == null || !member.ready() || !member.online()) {
                continue;
            }
            float px = nodes[i][0], py = nodes[i][1];
            // A missing readyAt entry reads as 0, so the flare is long over. Example: 300 after
            // the flip, flare = 1 − 300 / 600 = 0.5, which gives a bloom radius of 14 at alpha
            // 0.5.
            long since = readyAt.getOrDefault(member.id(), 0L);
            float flare = 1f - Mth.m_14036_((Util.m_137550_() - since) / 600f, 0f, 1f);
            flames.softDisc(px, py - 7f, 0f, 10f + 8f * flare, CANDLE, 0.3f + 0.4f * flare);
            flame(flames, px, py - 7.5f, 1f, 1f, time + i * 1.3f);
        }
        WarpDraw.end(flames);

        int ready = 0;
        for (GentlemanLobbyPacket.Member member : room.members()) {
            if (member.ready() && member.online()) {
                ready++;
            }
        }
        // Unlike the status strip, the table's all-ready colour also requires at least one member.
        boolean all = ready == room.members().size() && !room.members().isEmpty();
        Component count = Component.m_237113_(ready + " / " + room.members().size());
        WarpDraw.bold(graphics, font, count, cx - WarpDraw.width(font, count, 1.2f) * 0.5f, cy + 12f, 1.2f,
                WarpDraw.argb(all ? CANDLE : PALE_GOLD, 1f), true, 0f);
        WarpDraw.centered(graphics, font, text("lobby.table.caption"), cx, cy + 25f, 0.7f, WarpDraw.argb(MUTED, 1f), false, 0f);
    }

    /** A candle: a flickering flame when {@code lit} is positive, otherwise a dark stub. */
    private static void flame(HudPainter painter, float x, float y, float scale, float lit, float phase) {
        // Any non-positive lit value draws an unlit stub and skips the flame.
        if (lit <= 0f) {
            painter.rect(x - 1.2f * scale, y - 1f * scale, x + 1.2f * scale, y + 3.5f * scale, DIM, 0.8f);
            return;
        }
        // The flame tip sways sideways and stretches vertically. The two terms use different rates
        // (5 and 7.3), so the motion does not repeat quickly.
        float flick = Mth.m_14031_(phase * 5f) * 0.6f * scale;
        painter.tri(x - 1.6f * scale, y + 1f * scale, CANDLE, lit, x + 1.6f * scale, y + 1f * scale, CANDLE, lit,
                x + flick, y - (4.4f + Mth.m_14031_(phase * 7.3f) * 0.5f) * scale, 0xFFF2C8, lit);
        painter.disc(x, y + 1f * scale, 1.6f * scale, CANDLE, lit);
        painter.disc(x, y + 1.2f * scale, 0.8f * scale, 0xFFFFFF, lit * 0.8f);
    }

    private void seat(GuiGraphics graphics, GentlemanLobbyPacket.Room room, GentlemanLobbyPacket.Member member,
                      float left, float top, float right, float bottom, boolean host, float grow) {
        long now = Util.m_137550_();
        // Arrival slide over 450 from joinedAt. Baseline members (joinedAt 0) get a huge elapsed
        // time and are fully settled.
        float slide = WarpDraw.easeOut((now - joinedAt.getOrDefault(member.id(), 0L)) / 450f);
        // A seat shows whichever is less far along, the page stagger or the member's own arrival,
        // so both entrances play.
        float enter = Math.min(grow, slide);
        // Entering seats start 10 units low and settle up.
        top += (1f - enter) * 10f;
        bottom += (1f - enter) * 10f;

        // The host parameter is a flag for "viewer owns the room" and shadows the field, so
        // this.host is needed to reach the viewer id.
        boolean self = member.id().equals(this.host.viewerId());
        boolean guestHost = member.id().equals(room.owner());
        // The plate leaves 17 units at the bottom: a 15-unit status strip plus a 2-unit gap.
        float plateBottom = bottom - 15f - 2f;
        PartyNameplate.Spec spec = spec(member);
        String key = "seat:" + member.id();
        plateRegion(key, spec, left, top, right, plateBottom);
        PartyNameplate.draw(graphics, font, canvas, spec, left, top, right, plateBottom, buttons.hover(key) * 0.6f);

        boolean forming = !room.locked();
        int accent;
        Component status;
        // Status precedence: offline first, then the failed phase, then any other locked phase,
        // then ready, else waiting.
        if (!member.online()) {
            accent = DIM;
            status = text("lobby.seat.offline");
        } else if (!forming && room.phase().equals("failed")) {
            accent = MUTED;
            status = text("lobby.seat.standby");
        } else if (!forming) {
            accent = ROSE_SOFT;
            status = text("lobby.seat.away");
        } else if (member.ready()) {
            accent = CANDLE;
            status = text("lobby.seat.ready");
        } else {
            accent = MUTED;
            status = text("lobby.seat.waiting");
        }

        float statusTop = plateBottom + 2f;
        float statusBottom = bottom;
        float midY = (statusTop + statusBottom) * 0.5f;
        // Kick is offered only to the owner, never against the owner's own seat, and only while
        // the room is forming.
        boolean kickable = host && !guestHost && forming;
        long readyAgo = now - readyAt.getOrDefault(member.id(), 0L);
        // The strip glow fades over 700 after the ready flip and disappears once the member is not
        // ready.
        float flare = member.ready() ? (1f - Mth.m_14036_(readyAgo / 700f, 0f, 1f)) : 0f;

        HudPainter card = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(card, left, statusTop, right, statusBottom, 2f, 0x101122, 0.95f * enter);
        card.rect(left, statusTop, left + 2f, statusBottom, accent, enter);
        if (guestHost) {
            crown(card, left + 10f, midY, GOLD);
        }
        // Flame column before the status text.
        float flameX = right - 10f - WarpDraw.width(font, status, 0.8f) - 9f - (kickable ? 14f : 0f);
        if (member.online() && forming) {
            flame(card, flameX + 2f, midY, 0.75f, member.ready() ? 1f : 0f, PartyNameplate.time());
        }
        WarpDraw.end(card);
        if (flare > 0f) {
            HudPainter bloom = WarpDraw.paint(graphics, canvas, true);
            bloom.ribbon(left, statusTop, right, statusBottom, 2f, CANDLE, 0.22f * flare, 0f);
            WarpDraw.end(bloom);
        }

        float x = left + 8f;
        if (guestHost) {
            float labelX = x + 10f;
            Component hostLabel = text("lobby.host");
            WarpDraw.text(graphics, font, hostLabel, labelX, midY - 3.2f, 0.8f, WarpDraw.argb(GOLD, enter), false, 0f);
            x = labelX + (WarpDraw.width(font, hostLabel, 0.8f) + 5f);
        }
        if (self) {
            pill(graphics, text("lobby.you"), x, midY - 5f, 0x1E2440, 0x6A7AB0, 0xD8E0F2);
        }
        WarpDraw.right(graphics, font, status, right - 8f - (kickable ? 14f : 0f), midY - 3.2f, 0.8f, WarpDraw.argb(accent, enter), false, 0f);

        if (kickable) {
            String kickKey = "kick:" + member.id();
            float kx = right - 10f;
            buttons.add(kickKey, kx - 6f, statusTop, kx + 6f, statusBottom, () -> act(GentlemanActionPacket.Action.KICK, member.id()),
                    List.of(Component.m_237110_("gui.fantasyweapons.gentleman.lobby.kick", member.name())));
            float h = buttons.hover(kickKey);
            HudPainter mark = WarpDraw.paint(graphics, canvas, false);
            mark.disc(kx, midY, 4.5f, WarpDraw.mix(0x1E1A2A, 0x4A1A24, h), 1f);
            WarpDraw.cross(mark, kx, midY, 2f, 0.9f, WarpDraw.mix(0xB05A68, 0xFF8A9A, h), 1f);
            WarpDraw.end(mark);
        }
    }

    private void emptySeat(GuiGraphics graphics, float left, float top, float right, float bottom,
                           boolean canInvite, boolean leftColumn, float grow) {
        // Empty seats have no member id, so the key is built from their rounded position.
        String key = "empty:" + (int) left + ":" + (int) top;
        if (canInvite) {
            buttons.add(key, left, top, right, bottom, () -> {
                inviting = true;
                // Opening from a seat also resets the invite list to the top.
                inviteScrollTarget = 0f;
            }, List.of(text("lobby.empty_seat.tooltip")));
        }
        float hover = canInvite ? buttons.hover(key) : 0f;
        float time = PartyNameplate.time();
        HudPainter frame = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(frame, left, top, right, bottom, 3f, WarpDraw.mix(0x0E0F1E, 0x161836, hover), 0.55f * grow);
        // Dashed border; the top and bottom dashes march.
        float dash = 4f, gap = 3f, phase = (time * 5f) % (dash + gap);
        int antColor = WarpDraw.mix(0x34324C, GOLD, hover * 0.6f);
        for (float t = left + 3f - phase; t < right - 3f; t += dash + gap) {
            // Each dash is cut to a 3-unit inset so none runs into the corners.
            float a = Math.max(t, left + 3f), b = Math.min(t + dash, right - 3f);
            if (b > a) {
                frame.line(a, top, b, top, 0.7f, antColor, grow);
                frame.line(a, bottom, b, bottom, 0.7f, antColor, grow);
            }
        }
        // The side dashes do not move.
        for (float t = top + 3f; t < bottom - 3f; t += dash + gap) {
            float b = Math.min(t + dash, bottom - 3f);
            frame.line(left, t, left, b, 0.7f, antColor, grow);
            frame.line(right, t, right, b, 0.7f, antColor, grow);
        }

        float crestX = left + 22f, crestY = (top + bottom) * 0.5f;
        int crestColor = WarpDraw.mix(0x4A4662, GOLD, hover * 0.7f);
        if (canInvite) {
            WarpDraw.plus(frame, crestX, crestY, 4.5f, 1.1f, crestColor, grow);
        } else {
            frame.diamondOutline(crestX, crestY, 4f, 0, 0.8f, crestColor, grow);
        }
        frame.circle(crestX, crestY, 11f, 0.6f, crestColor, 0.7f * grow);
        WarpDraw.end(frame);

        WarpDraw.text(graphics, font, text("lobby.empty_seat"), left + 40f, crestY - (canInvite ? 8f : 4f), 0.9f,
                WarpDraw.argb(WarpDraw.mix(DIM, TEXT, hover), grow), false, 0f);
        if (canInvite) {
            WarpDraw.text(graphics, font, text("lobby.empty_seat.hint"), left + 40f, crestY + 3f, 0.75f,
                    WarpDraw.argb(WarpDraw.mix(0x5E5A76, GOLD, hover), grow), false, 0f);
        }
    }

    // ----- invite drawer ---------------------------------------------------------

    private void invitePanel(GuiGraphics graphics, float left, float top, float right, float bottom) {
        // Slide-over: eases in from the right edge.
        float width = right - left;
        // At drawer 0 the panel is pushed width + 20 units to the right, fully off its column. At
        // 1 it sits in place.
        float slide = (1f - WarpDraw.easeOut(drawer)) * (width + 20f);
        left += slide;
        right += slide;
        // The whole drawer is registered as a blocking region so the seat controls beneath it do
        // not share its area.
        buttons.block("drawer", left, top, right, bottom);

        HudPainter drawerPaint = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(drawerPaint, left, top, right, bottom, 4f, 6f, 0.45f);
        WarpDraw.roundedRect(drawerPaint, left, top, right, bottom, 4f, 4f, 4f, 4f, 0x1A1C34, 0.98f, INK, 0.98f);
        WarpDraw.roundedOutline(drawerPaint, left, top, right, bottom, 4f, 0.8f, GOLD, 0.55f);
        WarpDraw.end(drawerPaint);

        // The list of people who can be invited comes straight from the snapshot.
        List<GentlemanLobbyPacket.Member> invitable = snapshot.candidates();
        Component title = text("lobby.invite.title");
        sectionLabel(graphics, title, left + 10f, top + 8f);
        pill(graphics, Component.m_237113_(String.valueOf(invitable.size())),
                left + 24f + WarpDraw.width(font, title, 0.9f), top + 6.5f, 0x1E1F36, PANEL_RIM, MUTED);

        // Close ×.
        float cx = right - 12f, cy = top + 12f;
        buttons.add("drawer-close", cx - 6f, cy - 6f, cx + 6f, cy + 6f, () -> inviting = false, List.of());
        float hover = buttons.hover("drawer-close");
        HudPainter close = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.cross(close, cx, cy, 2.6f, 0.9f, WarpDraw.mix(MUTED, PALE_GOLD, hover), 1f);
        WarpDraw.end(close);

        // Stored for mouseScrolled, which only scrolls the list inside these bounds.
        inviteLeft = left;
        inviteTop = top + 24f;
        inviteBottom = bottom - 6f;

        if (invitable.isEmpty()) {
            WarpDraw.paragraph(graphics, font, text("lobby.invite.none"), left + 10f, inviteTop + 4f,
                    right - left - 20f, 0.8f, 9f, WarpDraw.argb(DIM, 1f), 4, false, 0f);
            return;
        }

        float viewport = inviteBottom - inviteTop;
        // Each row takes 26 units, including a 4-unit gap, so the last gap is removed from the
        // total height.
        float contentHeight = invitable.size() * INVITE_ROW - 4f;
        float maxScroll = Math.max(0f, contentHeight - viewport);
        inviteScrollTarget = Mth.m_14036_(inviteScrollTarget, 0f, maxScroll);
        inviteScroll = Mth.m_14036_(inviteScroll, 0f, maxScroll);
        // When the list scrolls, buttons move 4 units further in to clear the scrollbar.
        float buttonRight = right - (maxScroll > 0f ? 14f : 10f);
        canvas.scissor(graphics, left + 1f, inviteTop - 2f, right - 1f, inviteBottom);
        long now = Util.m_137550_();
        for (int i = 0; i < invitable.size(); i++) {
            float ry = inviteTop - inviteScroll + i * INVITE_ROW;
            float rb = ry + INVITE_ROW - 4f;
            if (rb < inviteTop - 2f || ry > inviteBottom) {
                continue;
            }
            GentlemanLobbyPacket.Member candidate = invitable.get(i);
            PartyNameplate.Spec spec = spec(candidate);
            float buttonLeft = buttonRight - 44f;
            float barLeft = left + 8f, barRight = buttonLeft - 4f;
            // Visible slice of the row, with the same 2-unit slack above the list as the clip
            // rectangle.
            float visibleTop = Math.max(ry, inviteTop - 2f);
            float visibleBottom = Math.min(rb, inviteBottom);
            // Regions are registered only when some of the row is visible, avoiding zero-height
            // regions for rows that lie only in the slack.
            if (visibleBottom > visibleTop) {
                plateRegion("invite-plate:" + candidate.id(), spec, barLeft, visibleTop, barRight, visibleBottom);
            }
            PartyNameplate.draw(graphics, font, canvas, spec, barLeft, ry, barRight, rb, 0f);
            // "Sent" shows for 4 s after an invite.
            boolean sent = now - invitedAt.getOrDefault(candidate.id(), Long.MIN_VALUE / 2) < 4000L;
            if (visibleBottom > visibleTop) {
                button(graphics, "invite:" + candidate.id(), buttonLeft, visibleTop + 1f,
                        buttonRight, visibleBottom - 1f, ry + 2f, rb - 2f,
                        text(sent ? "lobby.invite.sent" : "invite"),
                        sent ? Kind.CANDLE : Kind.SMALL, !sent,
                        () -> {
                            // The time is stored before the action is sent, so the next frame
                            // already shows the sent state.
                            invitedAt.put(candidate.id(), Util.m_137550_());
                            act(GentlemanActionPacket.Action.INVITE, candidate.id());
                        },
                        List.of(text("lobby.invite.tooltip")));
            }
        }
        graphics.m_280618_();
        if (maxScroll > 0f) {
            scrollbar(graphics, right - 7f, inviteTop, inviteBottom, inviteScroll, maxScroll, viewport);
        }
    }

    // ----- court footer ----------------------------------------------------------

    private void courtFooter(GuiGraphics graphics, GentlemanLobbyPacket.Room room, boolean owned) {
        float top = height() - FOOTER_H + 6f;
        float bottom = top + 22f;
        footerRule(graphics, top - 7f);

        GentlemanLobbyPacket.Member self = null;
        // Finds the viewer's own entry to label the Ready button. If there is none, the button
        // offers Ready.
        for (GentlemanLobbyPacket.Member m : room.members()) {
            if (m.id().equals(host.viewerId())) {
                self = m;
            }
        }

        float x = MARGIN;
        String leaveKey = owned ? "lobby.disband" : "lobby.leave";
        if (!room.locked()) {
            boolean isReady = self != null && self.ready();
            // The same READY action is sent whether the label says Ready or Unready, and the next
            // snapshot shows the result.
            button(graphics, "ready", x, top, x + 104f, bottom, text(isReady ? "lobby.unready" : "lobby.ready"),
                    isReady ? Kind.CANDLE : Kind.PRIMARY, true, () -> act(GentlemanActionPacket.Action.READY, null),
                    List.of(text("lobby.ready.tooltip")));
            x += 110f;
            if (owned) {
                button(graphics, "access", x, top, x + 88f, bottom,
                        text(room.inviteOnly() ? "lobby.access.button.private" : "lobby.access.button.public"),
                        Kind.SECONDARY, true, () -> act(GentlemanActionPacket.Action.ACCESS, null),
                        List.of(text("lobby.access.tooltip")));
                x += 94f;
                button(graphics, "invite-toggle", x, top, x + 72f, bottom, text("invite"),
                        inviting ? Kind.CANDLE : Kind.SECONDARY, true,
                        () -> {
                            inviting = !inviting;
                            inviteScrollTarget = 0f;
                        }, List.of(text("lobby.invite.toggle")));
                x += 78f;
            }
            // Leave goes through confirm(): the first press arms it and changes the label, and a
            // second press within the window sends LEAVE. The owner's wording is disband.
            button(graphics, "leave", x, top, x + 84f, bottom, text(armed("leave") ? "lobby.confirm" : leaveKey),
                    Kind.DANGER, true, () -> confirm("leave", GentlemanActionPacket.Action.LEAVE),
                    List.of(text(leaveKey + ".tooltip")));

            // Right side: the host's start button, or a waiting note for guests.
            int absent = 0;
            for (GentlemanLobbyPacket.Member m : room.members()) {
                if (!(m.ready() && m.online())) {
                    absent++;
                }
            }
            if (owned) {
                // Start is enabled only when nobody is absent. Otherwise its label reports the
                // absent count.
                boolean enterable = absent == 0;
                float ew = 132f;
                button(graphics, "start", width() - MARGIN - ew, top, width() - MARGIN, bottom,
                        enterable ? text("start")
                                : Component.m_237110_("gui.fantasyweapons.gentleman.lobby.waiting", absent),
                        Kind.PRIMARY, enterable, () -> act(GentlemanActionPacket.Action.START, null),
                        List.of(text(enterable ? "lobby.start.tooltip" : "lobby.start.waiting")));
            } else {
                // Guests see who they are waiting on: the host when everyone is ready, otherwise
                // the other guests.
                Component waiting = text(absent == 0 ? "lobby.awaiting.host" : "lobby.awaiting.ready");
                WarpDraw.right(graphics, font, waiting, width() - MARGIN - 4f, (top + bottom) * 0.5f - 3.5f,
                        0.9f, WarpDraw.argb(MUTED, 1f), false, 0f);
            }
            return;
        }

        // Locked: leaving remains, and the host may retry after a failure.
        boolean failed = room.phase().equals("failed");
        // The locked Leave shares the "leave" key with the forming one, so a press armed just
        // before the room locks still counts.
        button(graphics, "leave", x, top, x + 96f, bottom, text(armed("leave") ? "lobby.confirm" : leaveKey),
                Kind.DANGER, true, () -> confirm("leave", GentlemanActionPacket.Action.LEAVE),
                List.of(text(leaveKey + ".tooltip")));
        if (failed && owned) {
            float rw = 132f;
            button(graphics, "retry", width() - MARGIN - rw, top, width() - MARGIN, bottom, text("retry"),
                    Kind.PRIMARY, true, () -> act(GentlemanActionPacket.Action.RETRY, null),
                    List.of(text("lobby.retry.tooltip")));
        } else {
            // Status note: a transferring message, a wait-for-retry message after a failure, or
            // the in-battle text naming the phase.
            Component status = room.phase().equals("transferring") ? text("lobby.transferring")
                    : (failed ? text("lobby.awaiting.retry")
                            : Component.m_237110_("gui.fantasyweapons.gentleman.lobby.in_battle", phaseName(room.phase())));
            WarpDraw.right(graphics, font, status, width() - MARGIN - 4f, (top + bottom) * 0.5f - 3.5f,
                    0.9f, WarpDraw.argb(failed ? MUTED : ROSE_SOFT, 1f), false, 0f);
        }
    }

    // ----- button renderer --------------------------------------------------------

    enum Kind { PRIMARY, SECONDARY, DANGER, CANDLE, SMALL }

    private void button(GuiGraphics graphics, String key, float left, float top, float right, float bottom,
                        Component label, Kind kind, boolean enabled, Runnable action, List<Component> tooltip) {
        // The clickable and drawn ranges are the same here.
        button(graphics, key, left, top, right, bottom, top, bottom, label, kind, enabled, action, tooltip);
    }

    /**
     * Registers the clickable rectangle [top, bottom] and draws the
     * button over [viewTop, viewBottom], so a button inside a clipped
     * container keeps its full look while only its visible part is
     * clickable.
     */
    private void button(GuiGraphics graphics, String key, float left, float top, float right, float bottom,
                        float viewTop, float viewBottom, Component label, Kind kind, boolean enabled,
                        Runnable action, List<Component> tooltip) {
        // Disabled buttons still register a region, with a no-op action, so hovering them still
        // shows the tooltip explaining why.
        buttons.add(key, left, top, right, bottom, enabled ? action : () -> {}, tooltip);
        float hover = buttons.hover(key);
        // Disabled buttons ignore hover. armed(key) only changes the look of DANGER buttons, plus
        // the warning pulse for any armed button.
        drawButton(graphics, left, viewTop, right, viewBottom, label, kind, enabled, enabled ? hover : 0f, armed(key));
    }

    private void drawButton(GuiGraphics graphics, float left, float top, float right, float bottom,
                            Component label, Kind kind, boolean enabled, float hover, boolean armed) {
        float time = PartyNameplate.time();
        // The bevel is at most 4 units, and at most 30% of the height for short buttons.
        float notch = Math.min(4f, (bottom - top) * 0.3f);
        // Bevelled outline, shared by the fill and the rim.
        float[][] frame = PartyNameplate.framePath(left, top, right, bottom, notch, 0f);
        int fillTop, fillBottom, rim, ink;
        switch (kind) {
            case PRIMARY -> {
                fillTop = 0x6A2A3A;
                fillBottom = 0x3E1422;
                rim = 0xC8A45E;
                ink = 0xF6ECD8;
            }
            case DANGER -> {
                fillTop = armed ? 0x7E2230 : 0x2E1520;
                fillBottom = armed ? 0x4E1018 : 0x1E0E16;
                rim = armed ? 0xE07080 : 0x7A3A48;
                ink = armed ? 0xFFFFFF : 0xE6B8C0;
            }
            case CANDLE -> {
                fillTop = 0x5A4420;
                fillBottom = 0x352612;
                rim = CANDLE;
                ink = 0xFFF2D4;
            }
            default -> {
                fillTop = 0x23253F;
                fillBottom = 0x17182C;
                rim = 0x4E4A6E;
                ink = TEXT;
            }
        }
        // CANDLE buttons fade much less when disabled, so the disabled sent-invite button keeps
        // its warm look.
        if (!enabled) {
            // Disabled: fade toward grey, keeping its place.
            fillTop = WarpDraw.mix(fillTop, 0x1C1C2A, kind == Kind.CANDLE ? 0.3f : 0.75f);
            fillBottom = WarpDraw.mix(fillBottom, 0x141420, kind == Kind.CANDLE ? 0.3f : 0.75f);
            rim = WarpDraw.mix(rim, 0x34324A, kind == Kind.CANDLE ? 0.3f : 0.7f);
            ink = WarpDraw.mix(ink, 0x6A6680, kind == Kind.CANDLE ? 0.25f : 0.6f);
        }
        // Hover lifts the fill and brightens the rim.
        int lift = WarpDraw.mix(fillTop, 0xFFFFFF, hover * 0.06f);
        // Secondary and small buttons brighten toward lilac on hover, and the others toward pale
        // gold.
        int flash = WarpDraw.mix(rim, kind != Kind.SECONDARY && kind != Kind.SMALL ? PALE_GOLD : 0xA898C8, hover * 0.6f);

        HudPainter painter = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.fillPath(painter, frame[0], frame[1], frame[0].length, top, bottom, lift, 1f, fillBottom, 1f);
        WarpDraw.closedStroke(painter, frame[0], frame[1], frame[0].length, 0.9f, flash, 1f);
        // Top sheen.
        painter.rectH(left + notch + 1f, top + 1.2f, right - notch - 1f, top + 1.8f, 0xFFFFFF, 0f, 0xFFFFFF,
                kind == Kind.PRIMARY && enabled ? 0.1f : 0.05f);
        WarpDraw.end(painter);
        // The pulsing rose outline appears only on an enabled armed button.
        if (enabled && armed) {
            HudPainter warn = WarpDraw.paint(graphics, canvas, true);
            float pulse = 0.5f + 0.5f * Mth.m_14031_(time * 6f);
            WarpDraw.closedStroke(warn, frame[0], frame[1], frame[0].length, 1.4f, ROSE, 0.2f + 0.2f * pulse);
            WarpDraw.end(warn);
        }
        // Small buttons and any button under 18 units tall use 0.8 text scale.
        float scale = (kind == Kind.SMALL || bottom - top < 18f) ? 0.8f : 1f;
        // The label is fitted to the inner width, leaving 4 units per side.
        Component fitted = WarpDraw.fit(font, label, right - left - 8f, scale);
        float ty = (top + bottom) * 0.5f - 3.8f * scale;
        // Primary buttons and armed danger buttons use bold, manually centred text.
        if (kind == Kind.PRIMARY || (kind == Kind.DANGER && armed)) {
            WarpDraw.bold(graphics, font, fitted, (left + right) * 0.5f - WarpDraw.width(font, fitted, scale) * 0.5f,
                    ty, scale, WarpDraw.argb(ink, 1f), false, 0f);
        } else {
            WarpDraw.centered(graphics, font, fitted, (left + right) * 0.5f, ty, scale, WarpDraw.argb(ink, 1f), false, 0f);
        }
    }

    private void panel(GuiGraphics graphics, float left, float top, float right, float bottom) {
        HudPainter painter = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(painter, left, top, right, bottom, 4f, 4f, 0.25f);
        WarpDraw.roundedRect(painter, left, top, right, bottom, 4f, 4f, 4f, 4f, PANEL, 0.9f, INK, 0.92f);
        WarpDraw.roundedOutline(painter, left, top, right, bottom, 4f, 0.8f, PANEL_RIM, 1f);
        painter.rectH(left + 6f, top + 0.8f, right - 6f, top + 1.4f, GOLD, 0f, GOLD, 0.12f);
        WarpDraw.end(painter);
    }

    private void sectionLabel(GuiGraphics graphics, Component title, float x, float y) {
        HudPainter diamond = WarpDraw.paint(graphics, canvas, false);
        diamond.diamond(x + 2.5f, y + 3.6f, 2f, 2.6f, 0, ROSE, 1f);
        WarpDraw.end(diamond);
        WarpDraw.bold(graphics, font, title, x + 8f, y, 0.9f, WarpDraw.argb(0xEADFC4, 1f), false, 0f);
    }

    /** A little pennant of status text; returns its width. */
    private float pill(GuiGraphics graphics, Component label, float x, float y, int fill, int rim, int ink) {
        // The pill is 10 units tall, with 4 units of padding on each side of the label.
        float width = WarpDraw.width(font, label, 0.75f) + 8f;
        HudPainter painter = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(painter, x, y, x + width, y + 10f, 2f, fill, 1f);
        WarpDraw.roundedOutline(painter, x, y, x + width, y + 10f, 2f, 0.6f, rim, 1f);
        WarpDraw.end(painter);
        WarpDraw.text(graphics, font, label, x + 4f, y + 2.2f, 0.75f, WarpDraw.argb(ink, 1f), false, 0f);
        return width;
    }

    private void statusDot(GuiGraphics graphics, float cx, float cy, int color, boolean pulse) {
        float time = PartyNameplate.time();
        HudPainter painter = WarpDraw.paint(graphics, canvas, false);
        painter.disc(cx, cy, 2.2f, color, 1f);
        WarpDraw.end(painter);
        if (pulse) {
            HudPainter ring = WarpDraw.paint(graphics, canvas, true);
            // The ring grows by 4 units and fades out over each 1.6 units of
            // PartyNameplate.time().
            float phase = PartyNameplate.frac(time / 1.6f);
            ring.circle(cx, cy, 2.2f + phase * 4f, 0.7f, color, 0.6f * (1f - phase));
            WarpDraw.end(ring);
        }
    }

    private void scrollbar(GuiGraphics graphics, float x, float top, float bottom, float scroll, float max, float viewport) {
        float track = bottom - top;
        // The thumb size follows the visible share of the content, with a minimum of 14. Example:
        // a track of 200 with viewport 200 and max 54 gives 200 × 200 / 254 ≈ 157.5.
        float thumb = Math.max(14f, track * viewport / (viewport + max));
        // Callers only draw the scrollbar when max > 0, so the division is defined. Example:
        // scroll 27 of 54 puts the thumb 21.25 below the top.
        float thumbY = top + (track - thumb) * (scroll / max);
        HudPainter painter = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(painter, x, top, x + 3f, bottom, 1.5f, INK, 1f);
        WarpDraw.roundedRect(painter, x, thumbY, x + 3f, thumbY + thumb, 1.5f, 0x5A5480, 1f);
        WarpDraw.end(painter);
    }

    private void footerRule(GuiGraphics graphics, float y) {
        HudPainter painter = WarpDraw.paint(graphics, canvas, false);
        painter.rectH(MARGIN, y, width() * 0.5f, y + 0.6f, GOLD, 0f, GOLD, 0.35f);
        painter.rectH(width() * 0.5f, y, width() - MARGIN, y + 0.6f, GOLD, 0.35f, GOLD, 0f);
        WarpDraw.end(painter);
    }

    /** A tiny crown: three points over a band. */
    private static void crown(HudPainter painter, float x, float y, int color) {
        // The crown outline is filled as a fan of triangles from the centre of its base.
        float[] cx = {x - 4f, x - 4f, x - 2f, x, x + 2f, x + 4f, x + 4f};
        float[] cy = {y + 2.8f, y - 2.0f, y, y - 3.2f, y, y - 2.0f, y + 2.8f};
        for (int i = 0; i < cx.length - 1; i++) {
            painter.tri(x, y + 2.8f, color, 1f, cx[i], cy[i], color, 1f, cx[i + 1], cy[i + 1], color, 1f);
        }
    }

    /** Registers a clipped hover/tooltip region for a nameplate. */
    private void plateRegion(String key, PartyNameplate.Spec spec, float left, float top, float right, float bottom) {
        // The action does nothing: the region exists only for hover and the nameplate tooltip.
        buttons.add(key, left, top, right, bottom, () -> {}, PartyNameplate.tooltip(spec));
    }

    private static PartyNameplate.Spec spec(GentlemanLobbyPacket.Member member) {
        return new PartyNameplate.Spec(member.id(), member.name(), member.title(), member.plate(), member.online());
    }

    private static GentlemanLobbyPacket.Member owner(GentlemanLobbyPacket.Room room) {
        for (GentlemanLobbyPacket.Member member : room.members()) {
            if (member.id().equals(room.owner())) {
                return member;
            }
        }
        // A member matching the owner id wins. Otherwise the first member stands in, and an empty
        // room gives null.
        return room.members().isEmpty() ? null : room.members().get(0);
    }

    private static Component phaseName(String phase) {
        // Phase strings map directly onto translation keys, so any phase name the server sends
        // needs a matching key.
        return Component.m_237115_("gui.fantasyweapons.gentleman.phase." + phase);
    }

    private static Component text(String key) {
        return Component.m_237115_("gui.fantasyweapons.gentleman." + key);
    }
}
