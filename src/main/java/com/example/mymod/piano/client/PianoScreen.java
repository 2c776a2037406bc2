package com.example.mymod.piano.client;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.piano.PianoKeys;
import com.example.mymod.piano.PianoScore;
import com.example.mymod.piano.PianoSheets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import org.lwjgl.glfw.GLFW;

/**
 * The playing screen of a seated piano: three rows of seven round keys (ZXCVBNM, ASDFGHJ,
 * QWERTYU), struck by keyboard or mouse, with the degree number painted on each key and the
 * keyboard letter below it. Shift and ctrl play the sharp/flat, 1-5 pick the dynamic
 * (pp p mp mf f), the left/right arrows turn the tonic, up/down the octave, Space toggles
 * the pedal, Tab folds the keyboard away, Esc closes.
 *
 * Right-drag looks around from the seat; a right-click without moving faces the keys again.
 * A list of sheets sits beside the keys (or above them when there is no room): click a known
 * one to play it, right-click to make it the hymn piece, scroll over the list to page it.
 */
public final class PianoScreen extends Screen {
    /**
     * The code at [row][col] is labelled by LETTERS[row].charAt(col), so both tables change
     * together.
     */
    private static final int[][] ROWS = {{90, 88, 67, 86, 66, 78, 77},
                                         {65, 83, 68, 70, 71, 72, 74},
                                         {81, 87, 69, 82, 84, 89, 85}};
    private static final String[] LETTERS = {"ZXCVBNM", "ASDFGHJ", "QWERTYU"};
    private static final String[] DYNAMICS = {"pp", "p", "mp", "mf", "f"};
    /**
     * Indexed by dynamic alongside DYNAMICS; both need five entries since keys 1-5 set dynamic to
     * 0..4.
     */
    private static final float[] VELOCITY = {0.22f, 0.32f, 0.44f, 0.58f, 0.74f};

    private static final int INK = 0x0E1120, INK_EDGE = 0x1B2033, IVORY = 0xEDE3CA,
            GOLD = 0xF2C66D, EMBER = 0xE59A4B, DIM = 0x8C8A84, FAINT = 0x55534F;

    private float gap = 36, rowGap = 40, radius = 11.5f;

    /**
     * preview writes these without checks, yet DYNAMICS, VELOCITY and TONIC_NAMES are indexed by
     * them.
     */
    private static int tonic = 0;
    private static int octave = 0;
    private static int dynamic = 3;
    private final Map<Integer, Integer> held = new HashMap<>();
    private int clickedKey = -1;
    private static boolean folded;
    private boolean pedalByKey;
    private boolean spaceDown;

    static void foldForFilm() { folded = true; }

    static void preview(int newTonic, int newOctave, int newDynamic) {
        tonic = newTonic;
        octave = newOctave;
        dynamic = newDynamic;
    }

    public PianoScreen() { super(Component.m_237115_("gui.fantasyweapons.piano.title")); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Example: a 550px wide screen gives gap (550 - 150) / 8 = 50, radius 50 * 0.22 = 11 and
        // rowGap 2 * 11 + 13 = 35; from 678px wide gap stays at 66.
        gap = Math.max(40, Math.min(66, (f_96543_ - 150) / 8f));
        radius = Math.max(11, Math.min(13, gap * 0.22f));
        rowGap = radius * 2 + 13;
        // Paired with PianoClient.getUp in m_7861_.
        PianoClient.sitDown();
    }

    @Override public boolean m_7043_() { return false; }
    @Override public void m_280273_(GuiGraphics graphics) {}

    private float left() { return f_96543_ / 2f - gap * 3; }
    /** Height of the HUD bars at the bottom of the screen (39px at least); the keys sit above it. */
    private float hud = 39;
    private static final float ABOVE = 52;
    /** Most sheet rows shown at once; the rest are reached by scrolling. */
    private static final int SHEET_ROWS = 9;
    private static final float ROW_H = 12;
    private int sheetScroll;
    /** How far the seated player may turn their head: yaw either side of the seat, pitch up and down. */
    private static final float LOOK_YAW = 80, LOOK_UP = -60, LOOK_DOWN = 70;
    private boolean looking;
    private double lookMoved;

    /** Takes the taller of Forge's left and right HUD bar stacks while the HUD is shown. */
    private void readHud() {
        // With the HUD hidden, hud keeps its last value; it never drops below 39.
        if (this.f_96541_ != null && !this.f_96541_.f_91066_.f_92062_
                && this.f_96541_.f_91065_ instanceof ForgeGui gui) {
            hud = Math.max(39, Math.max(gui.leftHeight, gui.rightHeight));
        }
    }

    /** Row 0 (ZXCVBNM) sits lowest, clear of the HUD; each further row is one row gap higher. */
    private float rowY(int row) {
        // Keeps the bottom row at least 68px above the screen bottom, and above the HUD with room
        // for the letter drawn radius + 4 below it. Example: hud 39 and radius 11 give 69, so row
        // 0 sits 69px up.
        float firstRow = f_96544_ - Math.max(68, hud + 6 + 13 + radius);
        return firstRow - row * rowGap;
    }

    /** Centre of a key column; the seven columns are centred on the screen. */
    private float keyX(int col) { return left() + col * gap; }

    /** The sheet list goes right of the keys when it fits, otherwise it slides left above them. */
    private float sheetsX() {
        float name = 46;
        float need = f_96543_ / 2f + gap * 3 + name + sheetsWidth();
        if (need <= f_96543_ - 6) return f_96543_ / 2f + gap * 3 + name;
        // Tight fit: the list's right edge then ends at keyX(6) + 30, the same edge as arcR, and
        // sheetsY lifts it above the keys.
        return f_96543_ / 2f + gap * 3 + 30 - sheetsWidth(); // tight fit: slide left
    }
    /**
     * Must use the same test as sheetsX, or the list would sit beside the keys while being placed
     * and sized as if above them.
     */
    private boolean sheetsBeside() {
        float name = 46;
        return f_96543_ / 2f + gap * 3 + name + sheetsWidth() <= f_96543_ - 6;
    }
    /** Beside the keys the list starts just above the top row; otherwise it stands above
     * the heading band, tall enough for the rows it shows. */
    private float sheetsY() {
        float bottom = rowY(2) - radius - 18;
        if (sheetsBeside()) return bottom;
        return bottom - ABOVE - ROW_H * shownSheets();
    }

    /** Every sheet id, the known ones first. */
    private static List<String> sheets() {
        // Each group keeps the order of PianoScore.ids; a new list is built on every call.
        List<String> ids = PianoScore.ids();
        List<String> mine = new ArrayList<>(ids.size());
        for (String id : ids) if (PianoSheetsClient.known(id)) mine.add(id);
        for (String id : ids) if (!PianoSheetsClient.known(id)) mine.add(id);
        return mine;
    }

    /** Rows shown at once: up to SHEET_ROWS, and above the keys only as many as fit
     * below the top of the screen. */
    private int shownSheets() {
        int cap = SHEET_ROWS;
        if (!sheetsBeside()) {
            float shelf = rowY(2) - radius - 18;
            // At least one row even when the space above is too small. Example: a shelf at 200
            // gives (200 - 56) / 12 = 12 rows, capped at 9.
            cap = Math.max(1, Math.min(cap, (int) ((shelf - ABOVE - 4) / ROW_H)));
        }
        return Math.min(cap, sheets().size());
    }

    /** Wide enough for the header and every sheet name, capped at 150px. */
    private float sheetsWidth() {
        // Names are measured with the "■ " prefix; drawSheets fits each name into the same width
        // less that prefix.
        int w = this.f_96547_.m_92852_(Component.m_237115_("gui.fantasyweapons.piano.sheets"));
        for (String id : sheets()) {
            PianoScore score = PianoScore.get(id);
            if (score != null) w = Math.max(w, this.f_96547_.m_92895_("\u25A0 " + score.name().getString()));
        }
        return Math.min(w, 150);
    }

    /** Index in the sheet list of the row under the given point, or -1. */
    private int sheetAt(double mx, double my) {
        List<String> list = sheets();
        float x = sheetsX(), y0 = sheetsY();
        for (int row = 0; row < shownSheets(); row++) {
            int slot = sheetScroll + row;
            float top = y0 + 14 + row * ROW_H;
            if (slot >= list.size()) continue;
            // The hit box runs 10px past the name width so the hymn mark drawn at width + 3
            // belongs to the row.
            if (mx >= x - 2 && mx <= x + sheetsWidth() + 10 && my >= top - 2 && my < top + 10) return slot;
        }
        return -1;
    }

    /** The wheel over the sheet list scrolls it. */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        float x = sheetsX(), y = sheetsY();
        if (mx >= x - 4 && mx <= x + sheetsWidth() + 12
                && my >= y && my <= y + 16 + ROW_H * shownSheets()) {
            // Moves one row per wheel event whatever the delta's size; a positive delta moves
            // toward the top. Example: 14 sheets with 9 shown keep sheetScroll in 0..5.
            sheetScroll = Math.max(0, Math.min(Math.max(0, sheets().size() - shownSheets()),
                    sheetScroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        readHud();
        // Folded, only the label is drawn, but the letter keys and shortcuts still work; left
        // clicks on keys and sheets are ignored, while a right press still starts looking.
        if (folded) {
            small(graphics, Component.m_237115_("gui.fantasyweapons.piano.folded").getString(),
                    f_96543_ / 2f, f_96544_ - hud - 10, 0xCC8C8A84);
            return;
        }
        float topY = rowY(2) - radius - 24;  // above the top row
        float botY = rowY(0) + radius + 13;  // below the bottom row's letters
        float arcL = left() - 30;
        float arcR = keyX(6) + 30;
        // Light per key slot (row * 7 + col): 1 when just struck, fading exponentially after;
        // kept holds the accidental that lit note was played with.
        float[] lit = new float[21];
        int[] kept = new int[21];
        // Several recent notes can fall on one slot; the brightest wins and sets kept. The light
        // halves about every 0.19s (0.28 * ln 2) and drops below the 0.02 glow cut-off after about
        // 1.1s.
        PianoClient.forEachRecent((midi, secondsSince) -> {
            PianoKeys.Place key = PianoKeys.placeFolded(midi, tonic, octave);
            // Notes that placeFolded cannot put on the keys at the current tonic and octave light
            // nothing.
            if (key == null) return;
            int slot = key.row() * 7 + key.degree();
            float level = secondsSince <= 0f ? 1f : (float) Math.exp(-secondsSince / 0.28f);
            if (level > lit[slot]) { lit[slot] = level; kept[slot] = key.accidental(); }
        });
        // Shift wins over ctrl: with both held the sharp is used. Key and mouse presses use the
        // same rule.
        int accidental = m_96638_() ? 1 : m_96637_() ? -1 : 0;
        // This local shadows the float field hud for the rest of the method; the field is only
        // read above it, by the folded label and through rowY.
        HudPainter hud = HudPainter.begin(graphics, false);
        float midX = (arcL + arcR) / 2;
        // Dark backing ribbons and gold bands above and below the keys, fading out to the sides.
        hud.ribbon(arcL - 40, topY, midX, botY, 8.0f, INK, 0f, 0.42f);
        hud.ribbon(midX, topY, arcR + 40, botY, 8.0f, INK, 0.42f, 0f);
        hud.line(arcL - 30, topY, midX, topY, 0.8f, GOLD, 0f, GOLD, 0.55f);
        hud.line(midX, topY, arcR + 30, topY, 0.8f, GOLD, 0.55f, GOLD, 0f);
        hud.line(arcL - 30, botY, midX, botY, 0.8f, GOLD, 0f, GOLD, 0.35f);
        hud.line(midX, botY, arcR + 30, botY, 0.8f, GOLD, 0.35f, GOLD, 0f);
        // A faint line through each row of keys.
        for (int r = 0; r < 3; r++) {
            float y = rowY(r);
            hud.line(arcL, y, midX, y, 0.6f, IVORY, 0f, IVORY, 0.14f);
            hud.line(midX, y, arcR, y, 0.6f, IVORY, 0.14f, IVORY, 0f);
        }
        for (int r = 0; r < 3; r++) for (int c = 0; c < 7; c++) {
            float cx = keyX(c), cy = rowY(r);
            float illumination = lit[r * 7 + c];
            boolean ride = PianoKeys.midi(r, c, tonic, octave, 0) < 0;
            // Caps fill toward gold as a struck key lights up; keys out of range are dimmed.
            float struck = solid(illumination);
            int fill = HudPainter.blend(INK_EDGE, GOLD, struck);
            hud.disc(cx, cy, radius, fill, ride ? 0.30f : 0.72f + 0.2f * struck);
            int ring = HudPainter.blend(IVORY, GOLD, illumination);
            // The ring thickens as the light rises but thins again as the cap fills, so a fully
            // solid cap gets a 1.1px ring.
            hud.circle(cx, cy, radius, 1.1f + 1.3f * illumination * (1 - struck), ring, ride ? 0.15f : 0.5f + 0.45f * illumination);
        }
        hud.end();
        // Glow pass: halos around lit keys and an expanding ember ring as they fade.
        HudPainter studio = HudPainter.begin(graphics, true);
        for (int r = 0; r < 3; r++) for (int c = 0; c < 7; c++) {
            float illumination = lit[r * 7 + c];
            if (illumination < 0.02f) continue;
            float cx = keyX(c), cy = rowY(r);
            studio.glow(cx, cy, radius + 10, GOLD, 0.42f * illumination);
            float age = 1f - illumination;
            // The ember ring widens from radius + 3 toward radius + 18 as the light fades; its
            // alpha falls with the square of what remains, and it stops once age reaches 0.95.
            if (age > 0f && age < 0.95f) {
                studio.circle(cx, cy, radius + 3 + 16 * age, 0.9f, EMBER,
                        0.55f * (1 - age) * (1 - age));
            }
        }
        if (PianoClient.pedal()) studio.glow(arcR - 18, topY + 11, 10, GOLD, 0.35f);
        studio.end();
        hud = HudPainter.begin(graphics, false);
        for (int r = 0; r < 3; r++) for (int c = 0; c < 7; c++) {
            // Switches to dark once solid passes 0.5, i.e. a light level above about 0.69,
            // matching the number colour below.
            int whiteKey = solid(lit[r * 7 + c]) > 0.5f ? INK : IVORY;
            float cx = keyX(c), cy = rowY(r);
            if (r == 2) hud.disc(cx, cy - 8.4f, 1.05f, whiteKey, 0.95f); // dot above the top row
            if (r == 0) hud.disc(cx, cy + 7.6f, 1.05f, whiteKey, 0.95f); // dot below the bottom row
        }
        // Pedal bar: gold while the pedal is down, dim otherwise.
        boolean pressed = PianoClient.pedal();
        hud.rect(arcR - 28, topY + 10, arcR - 8, topY + 12.5f,
                pressed ? GOLD : DIM, pressed ? 0.95f : 0.5f);
        hud.end();

        Font font = this.f_96547_;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 7; c++) {
            float illumination = lit[r * 7 + c];
            int index = r * 7 + c;
            float cx = keyX(c), cy = rowY(r);
            String number = String.valueOf(c + 1);
            int numberColor = solid(illumination) > 0.5f ? 0xFF0E1120 : 0xFFEDE3CA; // contrasts with the cap under it
            graphics.m_280056_(font, number, Math.round(cx - font.m_92895_(number) / 2f), Math.round(cy - 3.5f), numberColor, false);
            // Accidental left of the key: the one a still-lit key was struck with,
            // otherwise the one shift/ctrl would play now.
            int shown = accidental;
            // The kept accidental shows only while the key is still lit above 0.05; after that the
            // live shift/ctrl state shows.
            if (illumination > 0.05f && kept[index] != 0) shown = kept[index];
            if (shown != 0)
                graphics.m_280056_(font, shown > 0 ? "\u266F" : "\u266D", Math.round(cx - radius - 8), Math.round(cy - 4),
                        0xFF000000 | (illumination > 0.05f ? GOLD : EMBER), false);
            small(graphics, String.valueOf(LETTERS[r].charAt(c)), cx, cy + radius + 4, 0x998C8A84);
        }
        graphics.m_280056_(font, "\u25C0 "
                        + Component.m_237110_("gui.fantasyweapons.piano.key", PianoKeys.TONIC_NAMES[tonic]).getString()
                        + " \u25B6" + (octave == 0 ? "" : "  "
                        + Component.m_237110_("gui.fantasyweapons.piano.octave",
                                (octave > 0 ? "+" : "") + octave).getString()),
                Math.round(arcL + 4), Math.round(topY + 7), 0xFFEDE3CA, false);
        MutableComponent dyn = Component.m_237113_(DYNAMICS[dynamic]).m_130944_(ChatFormatting.ITALIC, ChatFormatting.BOLD);
        graphics.m_280614_(font, dyn, Math.round(midX - font.m_92852_(dyn) / 2f),
                Math.round(topY + 7), 0xFFF2C66D, false);
        String pedalLabel = Component.m_237115_("gui.fantasyweapons.piano.pedal").getString();
        graphics.m_280056_(font, pedalLabel, Math.round(arcR - 32 - font.m_92895_(pedalLabel)),
                Math.round(topY + 7), 0xFF000000 | (pressed ? GOLD : DIM), false);
        // Wraps to a width divided by 0.7 because the lines are drawn at 0.7 scale, so on screen
        // they span arcR - arcL + 60. Lines stack upward from topY - 9, 7px apart, the last one
        // lowest.
        List<FormattedCharSequence> hint = font.m_92923_(Component.m_237115_("gui.fantasyweapons.piano.hint"), (int) ((arcR - arcL + 60) / 0.7f));
        for (int i = 0; i < hint.size(); i++) {
            FormattedCharSequence line = hint.get(i);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(midX, topY - 9 - 7 * (hint.size() - 1 - i), 0);
            graphics.m_280168_().m_85841_(0.7f, 0.7f, 1);
            graphics.m_280649_(font, line, -font.m_92724_(line) / 2, 0, 0xCC8C8A84, false);
            graphics.m_280168_().m_85849_();
        }

        drawSheets(graphics, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** How far a key cap is filled: a smoothstep of the light level from 0.5 to 0.88. */
    private static float solid(float level) {
        // Example: level 0.69 gives t = 0.5 and a fill of 0.5; at or below 0.5 the cap is empty,
        // from 0.88 it is full.
        float t = Math.max(0f, Math.min(1f, (level - 0.5f) / 0.38f));
        return t * t * (3f - 2f * t);
    }

    private void small(GuiGraphics graphics, String text, float cx, float y, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, y, 0);
        graphics.m_280168_().m_85841_(0.7f, 0.7f, 1);
        graphics.m_280056_(this.f_96547_, text, -this.f_96547_.m_92895_(text) / 2, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /** The sheet list: heading and known count, one row per sheet (the playing one marked,
     * the hymn piece flagged), a scroll bar when it overflows and a footer line below. */
    private void drawSheets(GuiGraphics graphics, int mouseX, int mouseY) {
        List<String> list = sheets();
        if (list.isEmpty()) return;
        // Clamped again on every draw because the list or the rows that fit can shrink between
        // scroll events; the list is non-empty here, so shownSheets is at least 1.
        sheetScroll = Math.max(0, Math.min(sheetScroll, list.size() - shownSheets()));
        float x = sheetsX(), y0 = sheetsY();
        PianoScore played = PianoClient.playing();
        String crowned = ClientPrefs.hymnPiece();
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.piano.sheets"), Math.round(x), Math.round(y0), 0xFFF2C66D, false);
        long known = list.stream().filter(PianoSheetsClient::known).count();
        String count = Component.m_237110_("gui.fantasyweapons.piano.count", known, list.size()).getString();
        graphics.m_280056_(this.f_96547_, count, Math.round(x + sheetsWidth() - this.f_96547_.m_92895_(count)), Math.round(y0), 0xFF8C8A84, false);
        int shown = shownSheets();
        String hint = null;
        for (int row = 0; row < shown; row++) {
            int slot = sheetScroll + row;
            PianoScore score = slot < list.size() ? PianoScore.get(list.get(slot)) : null;
            if (score == null) continue;
            float y = y0 + 14 + row * ROW_H;
            boolean now = played != null && played.id.equals(score.id);
            boolean pointed = sheetAt(mouseX, mouseY) == slot;
            if (!PianoSheetsClient.known(score.id)) {
                graphics.m_280056_(this.f_96547_, "\u00B7 " + Component.m_237115_("gui.fantasyweapons.piano.unknown").getString(),
                        Math.round(x), Math.round(y), 0xFF000000 | (pointed ? DIM : FAINT), false);
                // Hovering an unknown sheet swaps the footer for one of two hint strings, chosen
                // by PianoSheets.isGeneral.
                if (pointed) hint = PianoSheets.isGeneral(score.id)
                        ? "gui.fantasyweapons.piano.unknown.chest" : "gui.fantasyweapons.piano.unknown.special";
                continue;
            }
            String label = this.f_96547_.m_92834_(score.name().getString(),
                    Math.round(sheetsWidth()) - this.f_96547_.m_92895_("\u25A0 "));
            graphics.m_280056_(this.f_96547_, (now ? "\u25A0 " : "\u266A ") + label, Math.round(x), Math.round(y),
                    0xFF000000 | (now ? GOLD : pointed ? IVORY : DIM), false);
            if (score.id.equals(crowned)) {
                graphics.m_280056_(this.f_96547_, "\u25C6", Math.round(x + sheetsWidth() + 3), Math.round(y), 0xFFF2C66D, false);
            }
        }
        // Scroll bar: a track over the shown rows with a thumb for the visible window.
        if (list.size() > shown) {
            float top = y0 + 13, height = ROW_H * shown;
            // Example: 14 sheets with 9 shown give a 108px track, a 69px thumb and 39px of travel
            // spread over 5 scroll steps.
            float thumb = height * shown / list.size();
            float thumbY = top + (height - thumb) * sheetScroll / Math.max(1, list.size() - shown);
            graphics.m_280509_(Math.round(x - 5), Math.round(top), Math.round(x - 4), Math.round(top + height), 0x408C8A84);
            graphics.m_280509_(Math.round(x - 5), Math.round(thumbY), Math.round(x - 4), Math.round(thumbY + thumb), 0xFFF2C66D);
        }
        // Only a known hymn piece counts as locked; an empty or unknown one shows the shuffle
        // line.
        PianoScore locked = !crowned.isEmpty() && PianoSheetsClient.known(crowned) ? PianoScore.get(crowned) : null;
        String footer = hint != null ? Component.m_237115_(hint).getString()
                : locked == null ? Component.m_237115_("gui.fantasyweapons.piano.shuffle").getString()
                : Component.m_237110_("gui.fantasyweapons.piano.locked", locked.name()).getString();
        small(graphics, footer, x + sheetsWidth() / 2f, y0 + 16 + ROW_H * shown, 0xFF8C8A84);
    }

    private float velocity() {
        // Adds up to ±0.03 of random jitter, kept within 0.05..1. Example: mf gives 0.55 to 0.61.
        return Math.max(0.05f, Math.min(1f, VELOCITY[dynamic] + (float) (Math.random() - 0.5) * 0.06f));
    }

    /**
     * held maps the pressed key code, or a synthetic mouse code, to the note actually sounded, so
     * release stops that same note even if tonic or octave change while it is held. A note below 0
     * is not recorded and makes no sound.
     */
    private void press(int key, int row, int col, int accidental) {
        int note = PianoKeys.midi(row, col, tonic, octave, accidental);
        if (note < 0) return;
        held.put(key, note);
        PianoClient.local(0, note, velocity());
    }

    private void release(int key) {
        Integer note = held.remove(key);
        if (note != null) PianoClient.local(1, note, 0f);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) return super.m_7933_(keyCode, scanCode, modifiers);
        for (int row = 0; row < 3; row++) for (int col = 0; col < 7; col++) {
            if (ROWS[row][col] == keyCode) {
                // Ignores repeats while the key stays down, so holding a letter never restrikes
                // it.
                if (!held.containsKey(keyCode)) {
                    int accidental = m_96638_() ? 1 : m_96637_() ? -1 : 0;
                    press(keyCode, row, col, accidental);
                }
                return true;
            }
        }
        switch (keyCode) {
            // spaceDown stops key repeat from toggling the pedal again; only the Space release
            // clears it. The first argument to local picks the action: 0 with a velocity on press,
            // 1 on release, 2 and 3 as the pedal toggles on and off, 4 on close.
            case GLFW.GLFW_KEY_SPACE -> { if (!spaceDown) { spaceDown = true; pedalByKey = !pedalByKey;
                    PianoClient.local(pedalByKey ? 2 : 3, 0, 0f); } }
            case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5
                    -> dynamic = keyCode - GLFW.GLFW_KEY_1;
            // tonic wraps within 0..11; octave below stays within -1..1.
            case GLFW.GLFW_KEY_RIGHT -> tonic = Math.floorMod(tonic + 1, 12);
            case GLFW.GLFW_KEY_LEFT -> tonic = Math.floorMod(tonic - 1, 12);
            case GLFW.GLFW_KEY_UP -> octave = Math.min(1, octave + 1);
            case GLFW.GLFW_KEY_DOWN -> octave = Math.max(-1, octave - 1);
            // Tab folds the keyboard away.
            case GLFW.GLFW_KEY_TAB -> folded = !folded;
            // F5 still cycles the camera while the screen is open.
            case GLFW.GLFW_KEY_F5 -> f_96541_.f_91066_.m_92157_(f_96541_.f_91066_.m_92176_().m_90614_());
            default -> { return super.m_7933_(keyCode, scanCode, modifiers); }
        }
        return true;
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Always consumed, pedal or not.
        if (keyCode == GLFW.GLFW_KEY_SPACE) { spaceDown = false; return true; }
        // Only keys that sounded a note are in held; others fall through.
        if (held.containsKey(keyCode)) { release(keyCode); return true; }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && !folded) {
            for (int row = 0; row < 3; row++) for (int col = 0; col < 7; col++) {
                float dx = (float) mouseX - keyX(col), dy = (float) mouseY - rowY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    // Synthetic codes that can't collide with real keycodes.
                    clickedKey = -100 - (row * 7 + col);
                    int accidental = m_96638_() ? 1 : m_96637_() ? -1 : 0;
                    press(clickedKey, row, col, accidental);
                    return true;
                }
            }
            // The sheet list: only known sheets can be played.
            int slot = sheetAt(mouseX, mouseY);
            // A click on an unknown sheet is consumed and does nothing.
            if (slot >= 0 && !PianoSheetsClient.known(sheets().get(slot))) return true;
            if (slot >= 0) {
                PianoScore playing = PianoClient.playing();
                String id = sheets().get(slot);
                if (playing != null && playing.id.equals(id)) {
                    PianoClient.localAuto(""); // clicking the playing sheet stops it
                } else {
                    PianoScore score = PianoScore.get(id);
                    // The new tonic stays after the piece ends.
                    if (score != null) tonic = score.tonic;  // take on the piece's key
                    PianoClient.localAuto(id);
                }
                return true;
            }
        }
        // Right-click on a known sheet sets it as the hymn piece, or clears it if it already is.
        if (button == 1 && !folded) {
            int slot = sheetAt(mouseX, mouseY);
            if (slot >= 0 && PianoSheetsClient.known(sheets().get(slot))) {
                String id = sheets().get(slot);
                ClientPrefs.setHymnPiece(id.equals(ClientPrefs.hymnPiece()) ? "" : id);
                return true;
            }
        }
        // Any other right press starts looking around from the seat.
        if (button == 1) { looking = true; lookMoved = 0; return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // lookMoved sums the absolute drag in both axes; under 3 on release counts as a plain
        // click.
        if (button == 1 && looking) { look(dragX, dragY); lookMoved += Math.abs(dragX) + Math.abs(dragY); return true; }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** Turns the head like the normal mouse look, with yaw clamped around the seat's facing
     * and pitch between LOOK_UP and LOOK_DOWN. */
    private void look(double dx, double dy) {
        LocalPlayer player = f_96541_ == null ? null : f_96541_.f_91074_;
        if (player == null) return;
        // Example: an option of 0.5 gives 0.5 * 0.6 + 0.2 = 0.5, and 0.5³ * 8 = 1 before the last
        // factor.
        double sensitivity = f_96541_.f_91066_.m_231964_().m_231551_() * 0.6 + 0.2;
        double degrees = sensitivity * sensitivity * sensitivity * 8.0 * f_96541_.m_91268_().m_85449_();
        player.m_19884_(dx * degrees, dy * degrees * (f_96541_.f_91066_.m_231820_().m_231551_() ? -1 : 1));
        PianoClient.Seat seat = PianoClient.seatOf(player.m_19879_());
        if (seat != null) {
            // Keeps the yaw within LOOK_YAW either side of the seat's yaw; both yaw fields get the
            // clamped value.
            float turned = Mth.m_14036_(Mth.m_14177_(player.m_146908_() - seat.yaw()), -LOOK_YAW, LOOK_YAW);
            player.m_146922_(seat.yaw() + turned);
            player.f_19859_ = player.m_146908_();
        }
        // Pitch is clamped even without a seat; the negative bound is upward.
        player.m_146926_(Mth.m_14036_(player.m_146909_(), LOOK_UP, LOOK_DOWN));
        player.f_19860_ = player.m_146909_();
    }

    /** Faces the seat's direction again, looking down at the keys. */
    private void lookBack() {
        LocalPlayer player = f_96541_ == null ? null : f_96541_.f_91074_;
        PianoClient.Seat seat = player == null ? null : PianoClient.seatOf(player.m_19879_());
        if (seat == null) return;
        player.m_146922_(seat.yaw());
        player.f_19859_ = seat.yaw();
        // A downward pitch, inside LOOK_DOWN.
        player.m_146926_(28);
        player.f_19860_ = 28;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 1 && looking) {
            looking = false;
            // A right-click without moving looks back at the keys.
            if (lookMoved < 3) lookBack();
            return true;
        }
        if (button == 0 && clickedKey != -1) { release(clickedKey); clickedKey = -1; return true; }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_7861_() {
        // held is emptied without a release for each note; the local(4, ...) call below is the
        // only message sent for them. tonic, octave, dynamic and folded are static and carry over
        // to the next opening.
        held.clear();
        spaceDown = false;
        pedalByKey = false;
        PianoClient.local(4, 0, 0f);
        PianoClient.getUp();
        super.m_7861_();
    }
}
