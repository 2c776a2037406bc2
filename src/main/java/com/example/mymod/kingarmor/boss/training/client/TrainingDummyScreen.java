/*
 * Draws and drives a two-page screen for one training dummy: a settings page that edits a local
 * mirror of a TrainingConfig, and a result page that reports the snapshot's totals, per-second
 * timeline, damage-kind mix and a per-source ledger. Every render lays out a fixed 640×360 core
 * inside the WarpCanvas, rebuilds the Hit regions while drawing, then resolves a delayed hint
 * tooltip. Mouse, wheel and key handlers act on the regions recorded by the latest render, topmost
 * first. Numeric Fields hold typed text until commitFocus clamps it into a value. Starting,
 * retesting and closing send TrainingDummyActionPacket actions built from currentConfig or from
 * the snapshot's config.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyActionPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Training dummy screen: the settings page for a test and the report of its
 * result.
 *
 * <p>Layout is authored inside a fixed 640×360 "core" that is {@linkplain
 * WarpCanvas fitted} to the window.
 */
public final class TrainingDummyScreen extends Screen {

    // ---- space ----------------------------------------------------------

    /** The authored resolution; everything is laid out inside it. */
    private static final float CORE_W = 640f;
    /**
     * Together with CORE_W, this is the size render centres inside the canvas: a canvas 700 units
     * wide gives ox = (700 - 640) / 2 = 30.
     */
    private static final float CORE_H = 360f;

    // ---- palette (gold-lacquered instrument) ----------------------------

    private static final int LACQUER = 0x141012;
    /**
     * Colours are six-digit RGB without alpha; every draw supplies alpha separately, either
     * through argb or as its own painter argument.
     */
    private static final int PANEL = 0x1E181A;
    private static final int PANEL_HI = 0x2A2123;
    private static final int GOLD = 0xD9A94E;
    private static final int GOLD_HI = 0xF2CB78;
    private static final int GOLD_DIM = 0x7A5B2C;
    private static final int PAPER = 0xEEE3CE;
    private static final int MUTED = 0xA69886;
    private static final int WEAK = 0x6E6358;
    private static final int EMBER = 0xE0643A;
    private static final int GOOD = 0x86C88F;
    private static final int BAD = 0xE0735F;
    /** Source bands; the last one is the residual "other" band. */
    private static final int[] BANDS = {0xE2B458, 0xD4553F, 0x6FA3E0, 0x69B98B, 0x8A8076};
    // ---- geometry / behaviour -------------------------------------------

    private static final int[] KIND_COLOURS = {0xE8D2A4, 0x8EB4F4, 0xF4F0F4, 0xF08A4A, 0xE6E27A};
    /**
     * Shares its index with KIND_COLOURS: an entry's kind, clamped to 0..4, picks both the colour
     * and the translation key kindBar uses for the kind's name.
     */
    private static final String[] KIND_KEYS = {"physical", "magic", "true", "fire", "lightning"};
    /**
     * Height of one ledger row in core units. The ledger body from 236 to 312 fits (312 - 236) /
     * 17 = 4 whole rows, and table draws a fifth, clipped row for partial scrolling.
     */
    private static final float ROW = 17f;

    // ---- state ----------------------------------------------------------

    private final WarpCanvas canvas = new WarpCanvas();
    /**
     * The packet the screen opened with; both pages read their numbers from it, and only the
     * constructor assigns it.
     */
    private TrainingDummySnapshotPacket snapshot;
    /**
     * Selects which page render draws. Only the constructor sets it to true, and the configure
     * button clears it.
     */
    private boolean resultView;
    /**
     * Set by start so that m_7861_ sends neither the save nor the finish message after action 0
     * has gone out.
     */
    private boolean starting;
    /**
     * The now() time, in seconds, at which the current page appeared; intro() and the result
     * roll-up both measure from it.
     */
    private double openedAt;
    /** Offset of the core inside the canvas. */
    private float ox, oy;
    /** GUI-scale compensation for text that must stay readable on big canvases. */
    private float text = 1f;
    /** Current mouse, in core coordinates. */
    private float mouseX, mouseY;

    // configuration (mirrors of TrainingConfig, edited in place)
    private TrainingConfig.Mode mode;
    private TrainingConfig.TargetType targetType;
    /**
     * Mirrors filled by load and read back by currentConfig. Armor and toughness come from sliders
     * that snap to whole units.
     */
    private float armor, toughness;
    private int resistance, protection;
    /**
     * Each flag is flipped by its own toggleRow or chip and copied back into the config as it is.
     */
    private boolean undead, flying, aquatic, lightCurse, logosAdventSix, simulatedAttacks, retainDebuffs;
    private boolean liveDps, damageNumbers;
    /**
     * Duration in whole seconds, clamped to 5..600; the 30/60/90/180 preset chips set it directly.
     */
    private final Field duration = new Field(5, 600, false);
    /**
     * Reference health, clamped to 1..10,000,000; it is the only field whose typed text may
     * contain a decimal point.
     */
    private final Field health = new Field(1, 10_000_000, true);
    /** Which numeric field has keyboard focus, if any. */
    private Field focus;

    /** First visible ledger row. */
    private int scroll;
    /** Parent sources whose child rows are shown. */
    private final Set<String> expanded = new HashSet<>();
    /** Timeline second under the cursor, or -1. */
    private int hoverSecond = -1;

    /** Interactive regions, rebuilt each frame: bounds → action. */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * The slider region grabbed on mouse-down; drag events feed it until the button is released,
     * and slider matches its hint to draw the knob enlarged.
     */
    private Hit dragging;
    /**
     * Hint key chosen by resolveHint after the rest delay, drawn as a translated tooltip unless
     * tooltipLiteral is also set.
     */
    private String tooltip;
    /**
     * Ready-made tooltip text from the kind bar or a hovered ledger row; when both are set in one
     * frame it takes precedence over tooltip.
     */
    private String tooltipLiteral;

    /**
     * A clickable rectangle recorded while drawing. click runs on press, drag receives a
     * horizontal fraction, hint names the delayed tooltip, and field marks text boxes so that
     * pressing one does not commit the focused text first.
     */
    private record Hit(float x0, float y0, float x1, float y1, Runnable click,
                       DoubleConsumer drag, String hint,
                       boolean field) {
        /**
         * Shorthand used by every region that is not a text field.
         */
        Hit(float x0, float y0, float x1, float y1, Runnable click,
            DoubleConsumer drag, String hint) {
            this(x0, y0, x1, y1, click, drag, hint, false);
        }

        /**
         * Bounds are half-open, so a point exactly on x1 or y1 belongs to the neighbouring region
         * and two adjacent segments never both claim one press.
         */
        boolean inside(float px, float py) {
            return px >= x0 && px < x1 && py >= y0 && py < y1;
        }
    }

    public TrainingDummyScreen(TrainingDummySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.training.title"));
        this.snapshot = snapshot;
        // View 2 is the result report.
        this.resultView = snapshot.view() == 2;
        // Copies the packet's config into the editable mirrors before the first frame reads them.
        load(snapshot.config());
        // Starts the intro fade from construction.
        openedAt = now();
    }

    /**
     * Copies every config value into the mirrors. Field.set clamps and rounds duration and health
     * here, so a stored duration of 1000 shows as 600.
     */
    private void load(TrainingConfig config) {
        mode = config.mode();
        targetType = config.targetType();
        armor = config.armor();
        toughness = config.toughness();
        resistance = config.resistanceLevel();
        protection = config.protectionLevel();
        undead = config.undead();
        flying = config.flying();
        aquatic = config.aquatic();
        lightCurse = config.lightBlessingCurse();
        logosAdventSix = config.logosAdventSix();
        simulatedAttacks = config.simulatedAttacks();
        retainDebuffs = config.retainWeaponDebuffs();
        liveDps = config.showLiveDps();
        damageNumbers = config.showDamageNumbers();
        duration.set(config.durationSeconds());
        health.set(config.referenceHealth());
    }

    private TrainingConfig currentConfig() {
        // Builds a fresh config from the mirrors. Duration's value is already whole, so the int
        // cast drops nothing. Callers commit focus first so that text still being typed is
        // included.
        return new TrainingConfig(
                (int) duration.value(), health.value(), armor, toughness,
                resistance, protection, mode, targetType, undead, flying, aquatic,
                lightCurse, logosAdventSix, simulatedAttacks, retainDebuffs, liveDps, damageNumbers).sanitized();
    }

    private void start() {
        // Without this commit, a value still being edited would be sent as its previous number.
        commitFocus();
        // Action 0: start a test.
        ModMessages.sendToServer(new TrainingDummyActionPacket(
                0, snapshot.entityId(), currentConfig()));
        // Set before m_7379_ so that m_7861_, whenever it runs, already sees that action 0 was
        // sent.
        starting = true;
        // A higher pitch than the other clicks marks the start.
        click(1.2f);
        m_7379_();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // A started test already carries the same config in action 0, so nothing further is sent.
        if (starting) {
            return;
        }
        // The result page edits nothing, so only the settings page saves.
        if (!resultView) {
            // Action 2: save the edited settings without starting.
            commitFocus();
            ModMessages.sendToServer(new TrainingDummyActionPacket(
                    2, snapshot.entityId(), currentConfig()));
        }
        // Phase 3 is a finished test; closing it sends action 1.
        if (snapshot.phase() == 3) {
            // Sends the snapshot's own config, not the mirrors, so edits made on this screen do
            // not travel with action 1.
            ModMessages.sendToServer(new TrainingDummyActionPacket(
                    1, snapshot.entityId(), snapshot.config()));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ---- rendering ------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseXs, int mouseYs, float partialTick) {
        // Fits the canvas to the window first. Every coordinate below, including ox, oy and the
        // mouse mapping, depends on this frame's layout.
        canvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
        // Smaller text once each core unit spans many physical pixels.
        text = canvas.scale * f_96541_.m_91268_().m_85449_() >= 2.45 ? 0.8f : 1f;
        // Centres the 640×360 core in the canvas. The pose is then translated by ox and oy so that
        // all later drawing uses core coordinates.
        ox = (canvas.width - CORE_W) * 0.5f;
        oy = (canvas.height - CORE_H) * 0.5f;
        // A cursor pinned by previewMouse is kept in place of the real one.
        if (!previewMouse) {
            this.mouseX = canvas.x(mouseXs) - ox;
            this.mouseY = canvas.y(mouseYs) - oy;
        }
        // Regions and tooltips are rebuilt from scratch every frame. The input handlers test
        // against whatever this pass records, so the last drawn frame defines what can be clicked.
        hits.clear();
        tooltip = null;
        tooltipLiteral = null;

        // m_280273_, m_280262_ and the RenderSystem.clear call run before canvas.push, outside the
        // core transform.
        m_280273_(g);
        g.m_280262_();
        RenderSystem.clear(256, Minecraft.f_91002_);
        canvas.push(g);
        // This translation lets every helper draw in core coordinates; table's scissor is the one
        // place that adds the offset back by hand.
        g.m_280168_().m_252880_(ox, oy, 0.0f);

        // Both pages are drawn over the same frame, so they share the plate, title and spine.
        frame(g);
        if (resultView) {
            renderResult(g);
        } else {
            renderSettings(g, partialTick);
        }

        // Hints are resolved only after the page has registered all its regions, so the topmost
        // region of the finished frame wins.
        resolveHint();
        // Literal text from the kind bar or a ledger row takes precedence over a delayed hint.
        if (tooltipLiteral != null) {
            renderTooltip(g, Component.m_237113_(tooltipLiteral));
        } else if (tooltip != null) {
            renderTooltip(g, Component.m_237115_(tooltip));
        }
        // Pops the canvas transform pushed above; each push needs this matching pop.
        canvas.pop(g);
    }

    private float intro() {
        // Eases from 0 to 1 over the first 0.35 s after openedAt. At 0.175 s the clamped input is
        // 0.5, which WarpDraw.easeOut then shapes.
        return WarpDraw.easeOut((float) Mth.m_14008_((now() - openedAt) / 0.35, 0.0, 1.0));
    }

    // ---- the ticket frame ------------------------------------------------

    /** Lacquer plate, double gold rule, title and the binder spine of the page. */
    private void frame(GuiGraphics g) {
        // Intro progress scales every alpha on the frame, so the plate fades in with the page.
        float a = intro();
        // Insets of 12 and 10 units from the core edges, written against the 640 and 360 of CORE_W
        // and CORE_H.
        float left = 12f, top = 10f, right = 640f - 12f, bottom = 360f - 10f;

        // Normal blending for the plate, rules and spine; only the faint title glow below uses the
        // additive painter.
        HudPainter p = painter(g, false);
        WarpDraw.shadow(p, left, top, right, bottom, 10, 10, 0.5f * a);
        WarpDraw.roundedRect(p, left, top, right, bottom, 8, 8, 8, 8, 0x1A1416, 0.97f * a, LACQUER, 0.97f * a);
        WarpDraw.roundedOutline(p, left, top, right, bottom, 8, 1.0f, GOLD_DIM, 0.8f * a);
        WarpDraw.roundedOutline(p, left + 3.5f, top + 3.5f, right - 3.5f, bottom - 3.5f, 6, 0.6f, GOLD_DIM, 0.3f * a);

        // The ledger's binder spine.
        p.rect(left + 16, top + 37, right - 16, top + 37.6f, GOLD, 0.5f * a);
        p.diamond(left + 16, top + 37.3f, 2.2f, EMBER, 0.9f * a);
        p.diamond(right - 16, top + 37.3f, 2.2f, EMBER, 0.9f * a);
        end(p);

        HudPainter eg = painter(g, true);
        eg.glow(120, top + 18, 140, 30, GOLD, 0.05f * a, 0);
        end(eg);

        // The heading is bold at 1.5 × text, and the subtitle and page tag below switch their keys
        // with resultView.
        WarpDraw.bold(g, f_96547_, f_96539_, left + 18, top + 8, 1.5f * text, argb(GOLD_HI, a), false, 0);
        MutableComponent ident = Component.m_237115_(resultView
                ? "gui.fantasyweapons.training.result.subtitle"
                : "gui.fantasyweapons.training.subtitle");
        WarpDraw.text(g, f_96547_, ident, left + 18, top + 24, 0.8f * text, argb(MUTED, a), false, 0);

        MutableComponent page = Component.m_237115_(resultView
                ? "gui.fantasyweapons.training.page.report"
                : "gui.fantasyweapons.training.page.ledger");
        WarpDraw.right(g, f_96547_, page, right - 16, top + 12, 1.0f * text, argb(GOLD, a), false, 0);
    }

    // ---- settings view ---------------------------------------------------

    private void renderSettings(GuiGraphics g, float partialTick) {
        // Column origins: ax and aw describe the middle settings column, and bx the left edge
        // shared by the puppet and the footer. The right column's dx and dw follow below.
        final float ax = 200f, aw = 204f;
        final float bx = 24f;

        // The puppet is drawn first, so its chips are registered before the settings widgets.
        puppet(g, partialTick);

        // ---- Test and mechanism states ----------------------------------
        section(g, ax, 56, ax + aw, "gui.fantasyweapons.training.section.test");
        label(g, "gui.fantasyweapons.training.mode", ax + 4, 74);
        // The selected index is mode.ordinal(), and the lambda maps it back through Mode.values(),
        // so the two keys must stay in enum order.
        segmented(g, ax + 62, 70, ax + aw, 84, new String[]{
                "gui.fantasyweapons.training.mode.dps.short",
                "gui.fantasyweapons.training.mode.kill.short"}, mode.ordinal(),
                i -> mode = TrainingConfig.Mode.values()[i], "gui.fantasyweapons.training.mode.hint");

        label(g, "gui.fantasyweapons.training.duration", ax + 4, 100);
        field(g, duration, ax + 62, 96, ax + 104, 110, "s");
        // Preset chips are 22 units wide on a 24.5 pitch, leaving a 2.5-unit gap. A chip shows as
        // selected only when the duration equals its preset exactly.
        int[] presets = {30, 60, 90, 180};
        for (int i = 0; i < presets.length; i++) {
            // Copied to a local so that each lambda captures its own number instead of the loop
            // index.
            int preset = presets[i];
            chip(g, ax + 108 + i * 24.5f, 96, ax + 130 + i * 24.5f, 110,
                    Component.m_237113_(Integer.toString(preset)), duration.value() == preset,
                    () -> duration.set(preset), null);
        }

        label(g, "gui.fantasyweapons.training.health", ax + 4, 126);
        field(g, health, ax + 62, 122, ax + 118, 136, "");
        // Health chips are 19 wide on a 20.5 pitch. Labels of 1000 and above are shortened, so
        // 5000 reads as 5k.
        int[] healthPresets = {100, 500, 1000, 5000};
        for (int index = 0; index < healthPresets.length; index++) {
            int preset = healthPresets[index];
            chip(g, ax + 122 + index * 20.5f, 122, ax + 141 + index * 20.5f, 136,
                    Component.m_237113_(preset >= 1000 ? (preset / 1000) + "k" : Integer.toString(preset)),
                    health.value() == preset, () -> health.set(preset), null);
        }
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.health.hint"),
                ax + 4, 142, 0.7f * text, argb(WEAK, 1.0f), false, 0);

        section(g, ax, 164, ax + aw, "gui.fantasyweapons.training.section.states");
        // Each toggle's hint key is its label key with .hint appended.
        toggleRow(g, ax, 180, ax + aw, "gui.fantasyweapons.training.light_curse", lightCurse, value -> lightCurse = value);
        toggleRow(g, ax, 200, ax + aw, "gui.fantasyweapons.training.logos_advent_six", logosAdventSix, value -> logosAdventSix = value);
        toggleRow(g, ax, 220, ax + aw, "gui.fantasyweapons.training.retain_debuffs", retainDebuffs, value -> retainDebuffs = value);
        toggleRow(g, ax, 240, ax + aw, "gui.fantasyweapons.training.simulated_attacks", simulatedAttacks, value -> simulatedAttacks = value);

        // ---- Defences + observation -------------------------------------
        final float dx = 414f, dw = 202f;
        section(g, dx, 56, dx + dw, "gui.fantasyweapons.training.section.defence");
        label(g, "gui.fantasyweapons.training.armor", dx + 4, 74);
        // Armor runs from 0 to 30 and toughness from 0 to 20. The wheel handler clamps to the same
        // bounds and tells the two sliders apart by these hint keys.
        slider(g, dx + 56, 74, dx + 174, armor, 30, v -> armor = v, "gui.fantasyweapons.training.armor.hint");
        label(g, "gui.fantasyweapons.training.toughness", dx + 4, 94);
        slider(g, dx + 56, 94, dx + 174, toughness, 20, v -> toughness = v, "gui.fantasyweapons.training.toughness.hint");
        label(g, "gui.fantasyweapons.training.resistance.short", dx + 4, 114);
        // Resistance and protection store the selected segment index, so the level equals the
        // index: "-" is 0 and "III" is 3.
        segmented(g, dx + 56, 110, dx + dw, 124, new String[]{"-", "I", "II", "III"}, resistance,
                v -> resistance = v, "gui.fantasyweapons.training.resistance.hint");
        label(g, "gui.fantasyweapons.training.protection.short", dx + 4, 134);
        segmented(g, dx + 56, 130, dx + dw, 144, new String[]{"-", "I", "II", "III", "IV"}, protection,
                v -> protection = v, "gui.fantasyweapons.training.protection.hint");
        // The preview is recomputed from the mirrors every frame, so it follows the sliders while
        // they are dragged.
        mitigation(g, dx, 152, dx + dw, 202);

        section(g, dx, 216, dx + dw, "gui.fantasyweapons.training.section.display");
        toggleRow(g, dx, 232, dx + dw, "gui.fantasyweapons.training.live_dps", liveDps, value -> liveDps = value);
        toggleRow(g, dx, 252, dx + dw, "gui.fantasyweapons.training.damage_numbers", damageNumbers, value -> damageNumbers = value);

        // ---- Footer: availability and the start button. ------------------
        HudPainter p = painter(g, false);
        p.rect(bx + 4, 316, 640 - 28, 316.6f, GOLD_DIM, 0.45f);
        end(p);
        // When the dummy is occupied, the footer names snapshot.occupiedBy() in BAD, and the start
        // button below is drawn disabled with no region.
        MutableComponent commitment = snapshot.available()
                ? Component.m_237115_("gui.fantasyweapons.training.countdown_hint")
                : Component.m_237110_("gui.fantasyweapons.training.occupied", snapshot.occupiedBy());
        WarpDraw.text(g, f_96547_, commitment, bx + 6, 327, 0.8f * text,
                argb(snapshot.available() ? MUTED : BAD, 1), false, 0);
        // The Enter key applies the same availability check before it starts.
        button(g, 496, 321, 612, 341, Component.m_237115_("gui.fantasyweapons.training.start"),
                true, snapshot.available(), this::start);
    }

    /**
     * The dummy on its pedestal, drawn with the inventory entity renderer and
     * slowly spinning, followed by its class and tag chips.
     */
    private void puppet(GuiGraphics g, float partialTick) {
        float left = 24, top = 56, right = 190, bottom = 312;

        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, left, top, right, bottom, 5, 5, 5, 5, 0x231B1C, 0.9f, 0x120E0F, 0.95f);
        WarpDraw.roundedOutline(p, left, top, right, bottom, 5, 0.8f, GOLD_DIM, 0.55f);
        p.glow((left + right) * 0.5f, 214, 70, 20, EMBER, 0.10f, 0);
        end(p);

        HudPainter eg = painter(g, true);
        eg.glow((left + right) * 0.5f, 150, 90, 110, 0xFF9A50, 0.07f, 0);
        end(eg);

        // The specimen itself — the real entity.
        Minecraft mc = Minecraft.m_91087_();
        // With no level, or no entity under that id, the pedestal stays empty; only a
        // TrainingDummyEntity is drawn.
        Entity raw = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(snapshot.entityId());
        if (raw instanceof TrainingDummyEntity dummy) {
            // Both the current and previous body rotations are saved, because both are overwritten
            // for the pose below.
            float savedBody = dummy.f_20883_;
            float savedBodyPrev = dummy.f_20884_;
            // Body rotation is pinned while drawing and restored afterwards.
            dummy.f_20884_ = 180f;
            dummy.f_20883_ = 180f;
            // Spins at 0.35 radians per second of now(), with the modulo keeping the angle within
            // a single turn.
            float spin = (float) (now() * 0.35) % 6.2831855f;
            // Flip the model upright, tilt it slightly and spin it about the vertical.
            Quaternionf model = new Quaternionf()
                    .rotateZ((float) Math.PI)
                    .rotateX(-0.17453292f)
                    .rotateY(spin + (float) Math.PI);
            // The camera uses the same small x tilt as the model.
            Quaternionf camera = new Quaternionf().rotateX(-0.17453292f);
            // A static switch on TrainingDummyRenderer, set only for this draw. The finally block
            // clears it and restores the body rotations, so nothing set here outlasts the call.
            TrainingDummyRenderer.hideNameTag = true;
            try {
                g.m_280168_().m_85836_();
                // Places the model at the pedestal centre, at y 212, scaled to a quarter.
                g.m_280168_().m_252880_((left + right) * 0.5f, 212, 0);
                g.m_280168_().m_85841_(0.25f, 0.25f, 0.25f);
                InventoryScreen.m_280432_(g, 0, 0, 228, model, camera, dummy);
                g.m_280168_().m_85849_();
            } finally {
                TrainingDummyRenderer.hideNameTag = false;
                dummy.f_20883_ = savedBody;
                dummy.f_20884_ = savedBodyPrev;
            }
        }

        WarpDraw.centered(g, f_96547_, Component.m_237115_("entity.fantasyweapons.training_dummy"),
                (left + right) * 0.5f, 226, 0.9f * text, argb(GOLD_HI, 1), false, 0);
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.section.identity"),
                left + 8, 244, 0.8f * text, argb(GOLD, 1), false, 0);

        String[] kinds = {"normal", "elite", "boss"};
        // Three equal columns across the panel minus 8 units of padding on each side: (190 - 24 -
        // 16) / 3 = 50 units. Each chip is 3 units narrower, which leaves a gap.
        float classWidth = (right - left - 16) / 3.0f;
        for (int i = 0; i < kinds.length; i++) {
            // Copied so that each lambda captures its own index. The kinds array must follow the
            // ordinal order of TargetType.
            int index = i;
            chip(g, left + 8 + i * classWidth, 256, left + 8 + (i + 1) * classWidth - 3, 271,
                    Component.m_237115_("gui.fantasyweapons.training.target." + kinds[i] + ".short"),
                    targetType.ordinal() == i, () -> targetType = TrainingConfig.TargetType.values()[index],
                    "gui.fantasyweapons.training.target." + kinds[i] + ".hint");
        }
        // The three tag chips reuse the class columns on the row below, and each one toggles its
        // own flag.
        chip(g, left + 8, 276, left + 8 + classWidth - 3, 291,
                Component.m_237115_("gui.fantasyweapons.training.tag.undead.short"), undead, () -> undead = !undead,
                "gui.fantasyweapons.training.tag.undead.hint");
        chip(g, left + 8 + classWidth, 276, left + 8 + 2 * classWidth - 3, 291,
                Component.m_237115_("gui.fantasyweapons.training.tag.flying.short"), flying, () -> flying = !flying,
                "gui.fantasyweapons.training.tag.flying.hint");
        chip(g, left + 8 + 2 * classWidth, 276, left + 8 + 3 * classWidth - 3, 291,
                Component.m_237115_("gui.fantasyweapons.training.tag.aquatic.short"), aquatic, () -> aquatic = !aquatic,
                "gui.fantasyweapons.training.tag.aquatic.hint");
    }

    /** Stacked bar: how much of a 10-unit hit the current defences remove. */
    private void mitigation(GuiGraphics g, float x0, float y0, float x1, float y1) {
        // A reference hit of 10 passes through armor, then resistance, then protection, and the
        // bar shows what each stage removes.
        float raw = 10f;
        float afterArmor = CombatRules.m_19272_(raw, armor, toughness);
        // Each resistance level removes a fifth of what armor left. With the segment limited to
        // 0..3, the factor stays between 1 and 0.4.
        float afterResistance = afterArmor * (1f - 0.2f * resistance);
        // Four points per protection level, capped at 20, out of a divisor of 25. Level II gives 8
        // points and a factor of 1 - 8/25 = 0.68.
        int protectionPoints = Math.min(20, protection * 4);
        float afterProtection = afterResistance * (1f - protectionPoints / 25.0f);
        float cut = 1f - afterProtection / raw;

        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4, PANEL_HI, 0.85f, PANEL, 0.85f);
        float bx = x0 + 8, bw = x1 - 8;
        float barY = y1 - 13;
        p.rect(bx, barY, bw, barY + 5, 0x0D0A0B, 0.9f);
        // Shares of the original 10, so the three segments add up to the cut: 0.2 + 0.16 + 0.2048
        // in the example above. fTough holds the resistance stage.
        float fArmor = (raw - afterArmor) / raw;
        float fTough = (afterArmor - afterResistance) / raw;
        float fProt = (afterResistance - afterProtection) / raw;
        float cursor = bx;
        // Segments are laid end to end from bx, with the cursor advancing by each segment's width.
        p.rect(cursor, barY, cursor + (bw - bx) * fArmor, barY + 5, 0x9C8A6E, 0.95f);
        cursor += (bw - bx) * fArmor;
        p.rect(cursor, barY, cursor + (bw - bx) * fTough, barY + 5, 0x6FA3E0, 0.95f);
        cursor += (bw - bx) * fTough;
        p.rect(cursor, barY, cursor + (bw - bx) * fProt, barY + 5, 0xB488D8, 0.95f);
        end(p);

        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.mitigation"),
                x0 + 8, y0 + 7, 0.8f * text, argb(MUTED, 1), false, 0);
        // The sign here is a typographic minus; pct itself prints no sign.
        MutableComponent value = Component.m_237113_(String.format(Locale.ROOT, "−%.1f%%", cut * 100f));
        // The value turns WEAK when the cut is under 0.1%, meaning the current defences remove
        // practically nothing.
        WarpDraw.right(g, f_96547_, value, x1 - 8, y0 + 5, 1.3f * text,
                argb(cut > 0.001f ? GOLD_HI : WEAK, 1), false, 0);
        MutableComponent parts = Component.m_237110_("gui.fantasyweapons.training.mitigation.parts",
                pct(fArmor), pct(fTough), pct(fProt));
        WarpDraw.text(g, f_96547_, parts, x0 + 8, y0 + 20, 0.7f * text, argb(WEAK, 1), false, 0);
    }

    // ---- result view -----------------------------------------------------

    private void renderResult(GuiGraphics g) {
        TrainingConfig config = snapshot.config();
        // elapsedTicks / 20 gives seconds, so 600 ticks read as 30 s. The 0.05 floor keeps dps
        // finite when no ticks elapsed.
        float elapsed = Math.max(0.05f, snapshot.elapsedTicks() / 20f);
        float dps = snapshot.totalDamage() / elapsed;
        boolean kill = config.mode() == TrainingConfig.Mode.KILL;
        // A kill counts only in KILL mode, and only when virtual health has reached zero or below.
        boolean dead = kill && snapshot.virtualHealth() <= 0f;

        float raw = 0f;
        int crits = 0;
        float[] kinds = new float[5];
        // Raw damage and crits are summed over top-level entries only, skipping every entry whose
        // id is nested under another entry's id.
        for (TrainingDummySnapshotPacket.Entry e : topLevel()) {
            raw += e.raw();
            crits += e.crits();
        }
        // Uses the same top-level filter, bucketed by kind. A kind outside 0..4 is clamped to the
        // nearest end rather than dropped.
        for (TrainingDummySnapshotPacket.Entry e : snapshot.entries()) {
            if (isChild(e)) {
                continue;
            }
            kinds[Mth.m_14045_(e.kind(), 0, 4)] += e.damage();
        }

        // Numbers roll up with an ease-out.
        float roll = WarpDraw.easeOut((float) Mth.m_14008_((now() - openedAt) / 0.7, 0.0, 1.0));

        Component summary = summary(config);
        WarpDraw.right(g, f_96547_, summary, 612, 34, 0.75f * text, argb(WEAK, 1), false, 0);

        float mw = 142f;
        // The total rolls up with roll. The sub-line appears only when raw damage exceeds the
        // dealt total by more than 0.05, and shows the mitigated share: raw 1000 against 750 dealt
        // reads 25.0%.
        metric(g, 24, "gui.fantasyweapons.training.total", TrainingNumbers.format(snapshot.totalDamage() * roll),
                raw > snapshot.totalDamage() + 0.05f
                        ? Component.m_237110_("gui.fantasyweapons.training.raw_line", TrainingNumbers.format(raw),
                        pct(1f - snapshot.totalDamage() / raw)) : null, 0, mw);
        // A NaN previous value means there is no earlier run, so no delta is shown and the colour
        // stays neutral.
        Component dpsDelta = Float.isNaN(snapshot.previousDps())
                ? null : delta(dps, snapshot.previousDps(), true);
        // The delta is green when dps is at least the previous value: 120 against 100 reads ▲
        // +20.0%.
        metric(g, 24 + (mw + 8), "gui.fantasyweapons.training.average_dps",
                String.format(Locale.ROOT, "%.1f", dps * roll), dpsDelta,
                Float.isNaN(snapshot.previousDps()) ? 0 : dps >= snapshot.previousDps() ? 1 : -1, mw);
        metric(g, 24 + (mw + 8) * 2, "gui.fantasyweapons.training.highest",
                TrainingNumbers.format(snapshot.highestHit() * roll),
                crits > 0 ? Component.m_237110_("gui.fantasyweapons.training.crits", crits) : null, 0, mw);
        // Time to kill is compared only after a kill that has a previous time. Lower is better, so
        // 8 s against 10 s reads ▲ -20.0%.
        Component ttkDelta = dead && !Float.isNaN(snapshot.previousTtk())
                ? delta(elapsed, snapshot.previousTtk(), false) : null;
        String fastKey = kill
                ? (dead ? "gui.fantasyweapons.training.ttk" : "gui.fantasyweapons.training.ttk_failed")
                : "gui.fantasyweapons.training.elapsed";
        // Without a time comparison, including when delta found no usable baseline, the fourth
        // card shows the best five-second burst. It shows nothing when the test was shorter than
        // five seconds.
        Component fast = ttkDelta == null ? burstOrNull() : ttkDelta;
        metric(g, 24 + (mw + 8) * 3, fastKey,
                String.format(Locale.ROOT, "%.2fs", elapsed * roll),
                fast, ttkDelta == null ? 0 : elapsed <= snapshot.previousTtk() ? 1 : -1, mw);

        // The timeline, kind bar and ledger stack vertically in the band between y 112 and y 312.
        timeline(g, 24f, 112f, 616f, 196f, roll);
        kindBar(g, 24f, 204f, 616f, kinds);
        table(g, 24f, 222f, 616f, 312f);

        HudPainter p = painter(g, false);
        p.rect(28, 316, 640 - 28, 316.6f, GOLD_DIM, 0.45f);
        end(p);
        // Switches to the settings page in place and restarts the intro clock. The mirrors keep
        // the values loaded from the snapshot.
        button(g, 380, 321, 494, 341, Component.m_237115_("gui.fantasyweapons.training.configure"),
                false, true, () -> {
                    resultView = false;
                    openedAt = now();
                    click(1.0f);
                });
        // Retest sends the mirrored config, either as loaded or as last edited on the settings
        // page.
        button(g, 500, 321, 612, 341, Component.m_237115_("gui.fantasyweapons.training.retest"),
                true, true, this::start);
    }

    /** Best average damage per second over any {@code window} consecutive seconds. */
    private float burst(int window) {
        // The longest series sets the length; shorter series contribute nothing for the seconds
        // they lack.
        List<TrainingDummySnapshotPacket.Series> series = snapshot.timeline();
        int seconds = 0;
        for (var s : series) {
            seconds = Math.max(seconds, s.perSecond().length);
        }
        // With fewer seconds than the window, no full window exists, and the result is 0.
        if (seconds < window) {
            return 0f;
        }
        float[] total = new float[seconds];
        for (var s : series) {
            for (int i = 0; i < s.perSecond().length; i++) {
                total[i] += s.perSecond()[i];
            }
        }
        float best = 0f;
        float rolling = 0f;
        // Sliding sum: add second i, and drop second i - window once the window is full. With
        // totals 10, 20, 30, 40, 50, 60 and window 5, the sum is 150 at i = 4 and 200 at i = 5, so
        // the result is 200 / 5 = 40.
        for (int i = 0; i < seconds; i++) {
            rolling += total[i];
            if (i >= window) {
                rolling -= total[i - window];
            }
            if (i >= window - 1) {
                best = Math.max(best, rolling);
            }
        }
        return best / window;
    }

    private Component summary(TrainingConfig config) {
        // The mode name is lowercased into the key, so every Mode constant needs a matching .short
        // translation.
        return Component.m_237110_("gui.fantasyweapons.training.summary",
                Component.m_237115_("gui.fantasyweapons.training.mode."
                        + config.mode().name().toLowerCase(Locale.ROOT) + ".short"),
                config.durationSeconds(), trim(config.referenceHealth()), trim(config.armor()),
                trim(config.toughness()));
    }

    private Component burstOrNull() {
        float burst = burst(5);
        // A zero burst, which includes the too-short case, produces no sub-line.
        return burst > 0f
                ? Component.m_237110_("gui.fantasyweapons.training.burst", 5, TrainingNumbers.format(burst)) : null;
    }

    private void metric(GuiGraphics g, float x, String labelKey, String value, Component sub,
                        int direction, float width) {
        // All four cards share the band from y 56 to y 104. Callers place them on a 150-unit
        // pitch: 142 wide plus 8.
        float y0 = 56, y1 = 104;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x, y0, x + width, y1, 4, 4, 4, 4, PANEL_HI, 0.9f, PANEL, 0.9f);
        // A rubric on the left edge — the cell is a ledger entry, not a box.
        p.rect(x, y0 + 6, x + 1.6f, y1 - 6, GOLD, 0.8f);
        end(p);

        WarpDraw.text(g, f_96547_, Component.m_237115_(labelKey), x + 9, y0 + 7, 0.8f * text,
                argb(MUTED, 1), false, 0);
        WarpDraw.bold(g, f_96547_, Component.m_237113_(value), x + 9, y0 + 19, 1.55f * text,
                argb(GOLD_HI, 1), false, 0);
        if (sub != null) {
            // Direction only picks the colour: positive gives GOOD, negative gives BAD, and zero
            // gives WEAK.
            int colour = direction > 0 ? GOOD : direction < 0 ? BAD : WEAK;
            WarpDraw.text(g, f_96547_, sub, x + 9, y0 + 36, 0.72f * text, argb(colour, 1), false, 0);
        }
    }

    /** "vs previous" — signed, marked by whether it is an improvement. */
    private Component delta(float now, float before, boolean higherMeansBetter) {
        // A baseline of zero or below gives no comparison rather than a division by zero.
        if (before <= 0f) {
            return null;
        }
        // Percent change relative to the earlier value: 120 against 100 gives +20.
        float change = (now - before) / before * 100f;
        // A change below the display precision is shown as "=".
        String sign = Math.abs(change) < 0.05f ? "="
                : (change > 0) == higherMeansBetter ? "▲" : "▼";
        // The arrow is ▲ whenever the change goes the better way, so a faster kill time shows ▲
        // even though its number is negative.
        return Component.m_237110_("gui.fantasyweapons.training.versus",
                sign + String.format(Locale.ROOT, " %+.1f%%", change));
    }

    // ---- the timeline ----------------------------------------------------

    private void timeline(GuiGraphics g, float x0, float y0, float x1, float y1, float roll) {
        // As in burst, the longest series sets the number of seconds.
        List<TrainingDummySnapshotPacket.Series> series = snapshot.timeline();
        int seconds = 0;
        for (var s : series) {
            seconds = Math.max(seconds, s.perSecond().length);
        }

        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4, PANEL, 0.75f, 0x100C0D, 0.85f);

        // Plot area inside the panel: 34 units on the left for the axis values, 18 on top for the
        // caption and legend, and 14 below for the time labels.
        float px0 = x0 + 34, px1 = x1 - 10, py0 = y0 + 18, py1 = y1 - 14;
        // Shared y-scale across bands: one axis means the bands compare.
        float max = 1f;
        // The scale is the tallest stacked second. Starting max at 1 keeps an all-zero timeline
        // from dividing by zero.
        for (int s = 0; s < seconds; s++) {
            float sum = 0f;
            for (var ser : series) {
                if (s < ser.perSecond().length) {
                    sum += ser.perSecond()[s];
                }
            }
            max = Math.max(max, sum);
        }
        // Quiet y gridlines.
        for (int i = 1; i <= 3; i++) {
            // Three gridlines at thirds of the plot height; the third one lies on py0.
            float gy = py1 - (py1 - py0) * i / 3f;
            p.rect(px0, gy, px1, gy + 0.5f, GOLD_DIM, 0.18f);
        }
        p.rect(px0, py1, px1, py1 + 0.7f, GOLD_DIM, 0.6f);

        // Cleared each frame and set only while the cursor is over the plot, which also dims every
        // other bar.
        hoverSecond = -1;
        if (seconds > 0) {
            // Each second gets an equal slot of the 548-unit plot. With 10 seconds a slot is 54.8
            // units and a bar is 78% of that, 42.7 units, never thinner than 0.6.
            float slot = (px1 - px0) / seconds;
            float barWidth = Math.max(0.6f, slot * 0.78f);
            // Hover reaches 4 units below the baseline. A cursor at x 200 with 10 seconds gives
            // (200 - 58) / 54.8 = 2.59, which is index 2 and appears as second 3 in the tip.
            if (mouseX >= px0 && mouseX < px1 && mouseY >= py0 && mouseY < py1 + 4) {
                hoverSecond = Mth.m_14045_((int) ((mouseX - px0) / slot), 0, seconds - 1);
            }
            // During the roll-in, each bar's height is scaled by a sweep that lags with position.
            // At roll 0.5 the first of ten bars is at 0.8 and the last at 0.8 - 0.54 = 0.26; at
            // roll 1 every bar reaches 1.
            for (int s = 0; s < seconds; s++) {
                float bx = px0 + s * slot + (slot - barWidth) * 0.5f;
                float top = py1;
                // The chart is drawn, not flashed in: a left-to-right sweep.
                float sweep = Mth.m_14036_(roll * 1.6f - s / (float) seconds * 0.6f, 0f, 1f);
                // Stack the bands upward from the baseline in series order.
                for (int i = 0; i < series.size(); i++) {
                    float[] ps = series.get(i).perSecond();
                    // A second the series lacks, or one with nothing dealt, adds nothing to the
                    // stack.
                    if (s >= ps.length || ps[s] <= 0f) {
                        continue;
                    }
                    // All stacks share max, so only the tallest second reaches the top once the
                    // sweep has finished.
                    float h = ps[s] / max * (py1 - py0) * sweep;
                    p.rect(bx, top - h, bx + barWidth, top, BANDS[bandIndex(series.get(i), i)],
                            hoverSecond >= 0 && hoverSecond != s ? 0.5f : 0.92f);
                    top -= h;
                }
            }
            if (hoverSecond >= 0) {
                // The ruler sits at the centre of the hovered slot.
                float rulerX = px0 + (hoverSecond + 0.5f) * slot;
                p.rect(rulerX - 0.3f, py0, rulerX + 0.3f, py1, PAPER, 0.5f);
            }
        }
        end(p);

        // Axis captions and the band legend (top right).
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.timeline"),
                x0 + 8, y0 + 6, 0.8f * text, argb(GOLD, 1), false, 0);
        // The top axis label prints max, which reads 1 when nothing was dealt.
        WarpDraw.right(g, f_96547_, Component.m_237113_(TrainingNumbers.format(max)), px0 - 4, py0 - 3,
                0.7f * text, argb(WEAK, 1), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237113_("0"), px0 - 4, py1 - 3, 0.7f * text,
                argb(WEAK, 1), false, 0);
        WarpDraw.text(g, f_96547_, Component.m_237113_("0s"), px0, py1 + 3, 0.7f * text,
                argb(WEAK, 1), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237113_(seconds + "s"), px1, py1 + 3, 0.7f * text,
                argb(WEAK, 1), false, 0);
        // The legend runs right to left from the last series, with each entry placed left of the
        // one before it.
        float lx = x1 - 10;
        for (int i = series.size() - 1; i >= 0; i--) {
            var s = series.get(i);
            Component name = WarpDraw.fit(f_96547_, nameOf(s.sourceId()), 90f, 0.72f * text);
            float nameWidth = WarpDraw.width(f_96547_, name, 0.72f * text);
            WarpDraw.text(g, f_96547_, name, lx - nameWidth, y0 + 6, 0.72f * text,
                    argb(MUTED, 1), false, 0);
            float swatchRight = lx - (nameWidth + 10);
            HudPainter b = painter(g, false);
            b.rect(swatchRight, y0 + 7, swatchRight + 6, y0 + 12, BANDS[bandIndex(s, i)], 0.95f);
            end(b);
            lx = swatchRight - 8;
            // Stops once the next entry would start left of x0 + 120, keeping clear of the
            // caption; the entry that crossed that line has already been drawn.
            if (lx < x0 + 120) {
                break;
            }
        }

        if (hoverSecond >= 0) {
            // Sums all series for the hovered second, which matches the stacked bar's height.
            float all = 0f;
            for (var ser : series) {
                if (hoverSecond < ser.perSecond().length) {
                    all += ser.perSecond()[hoverSecond];
                }
            }
            MutableComponent tip = Component.m_237110_("gui.fantasyweapons.training.timeline.tip",
                    hoverSecond + 1, TrainingNumbers.format(all));
            float tipWidth = WarpDraw.width(f_96547_, tip, 0.8f * text) + 10;
            // The tip follows the cursor but is clamped to stay within the panel's width.
            float tx = Mth.m_14036_(mouseX + 8, x0, x1 - tipWidth);
            float ty = y0 + 20;
            HudPainter t = painter(g, false);
            WarpDraw.roundedRect(t, tx, ty, tx + tipWidth, ty + 13, 3, 3, 3, 3, 0x0B0809, 0.95f, 0x0B0809, 0.95f);
            WarpDraw.roundedOutline(t, tx, ty, tx + tipWidth, ty + 13, 3, 0.6f, GOLD_DIM, 0.8f);
            end(t);
            WarpDraw.text(g, f_96547_, tip, tx + 5, ty + 3, 0.8f * text, argb(PAPER, 1), false, 10);
        }
    }

    /**
     * Series at index 0..3 take bands 0..3, while a fifth named series and any beyond it share
     * band 3. An empty id takes band 4 wherever it sits.
     */
    private int bandIndex(TrainingDummySnapshotPacket.Series series, int index) {
        // An empty source id is the residual "other" band; the rest take the
        // leading bands in order.
        return series.sourceId().isEmpty() ? BANDS.length - 1 : Math.min(index, BANDS.length - 2);
    }

    // ---- composition by damage kind ---------------------------------------

    private void kindBar(GuiGraphics g, float x0, float y0, float x1, float[] kinds) {
        float sum = 0f;
        for (float k : kinds) {
            sum += k;
        }
        // When the kinds sum to zero or less, nothing is drawn, not even the caption.
        if (sum <= 0f) {
            return;
        }
        // The bar starts 64 units in, leaving room for the caption, and ends 4 units short of the
        // right edge.
        float bx = x0 + 64, bw = x1 - 4;
        HudPainter p = painter(g, false);
        p.rect(bx, y0 + 2, bw, y0 + 7, 0x0D0A0B, 0.9f);
        float cursor = bx;
        for (int i = 0; i < kinds.length; i++) {
            // Width is proportional to the kind's share: 30 out of 120 fills a quarter of the bar.
            float w = (bw - bx) * kinds[i] / sum;
            if (w <= 0f) {
                continue;
            }
            p.rect(cursor, y0 + 2, cursor + w, y0 + 7, KIND_COLOURS[i], 0.9f);
            cursor += w;
        }
        end(p);

        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.kinds"),
                x0 + 4, y0 + 1, 0.75f * text, argb(MUTED, 1), false, 0);
        // The tooltip is where the numbers become words; the bar is the shape.
        if (mouseY >= y0 && mouseY < y0 + 9 && mouseX >= bx && mouseX < bw) {
            // Builds one line of localized kind names with their shares, skipping empty kinds and
            // separating entries with a wide space.
            StringBuilder detail = new StringBuilder();
            for (int i = 0; i < kinds.length; i++) {
                if (kinds[i] <= 0f) {
                    continue;
                }
                if (detail.length() > 0) {
                    detail.append("　");
                }
                detail.append(Component.m_237115_("gui.fantasyweapons.training.kind." + KIND_KEYS[i]).getString())
                        .append(' ').append(pct(kinds[i] / sum));
            }
            // Set as literal text, so render shows it at once with no delay and no translation.
            tooltipLiteral = detail.toString();
        }
    }

    // ---- the ledger ------------------------------------------------------

    private void table(GuiGraphics g, float x0, float y0, float x1, float y1) {
        // Rows are recomputed every frame from the entries and the expanded set.
        List<Row> rows = rows();
        float headY = y0 + 2;
        float bodyY = y0 + 14;
        // At least one row always counts as visible.
        int visible = Math.max(1, (int) ((y1 - bodyY) / ROW));
        // Clamped here every frame, which supplies the upper bound that the wheel handler leaves
        // out: 10 rows with 4 visible allow a scroll of 0..6.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, rows.size() - visible));
        // Column anchors. Source and share text are left-aligned to their anchors; the other
        // columns are right-aligned, and the mitigated column's text ends 30 units past its
        // anchor.
        float cSource = x0 + 8;
        float cCasts = x0 + 300;
        float cHits = x0 + 340;
        float cDamage = x0 + 400;
        float cShare = x0 + 412;
        float cMitigated = x0 + 540;
        float cCrits = x1 - 8;

        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.source"), cSource, headY,
                0.75f * text, argb(WEAK, 1), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.casts"), cCasts, headY,
                0.75f * text, argb(WEAK, 1), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.hits"), cHits, headY,
                0.75f * text, argb(WEAK, 1), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.damage"), cDamage, headY,
                0.75f * text, argb(WEAK, 1), false, 0);
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.share"), cShare, headY,
                0.75f * text, argb(WEAK, 1), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.mitigated"),
                cMitigated + 30, headY, 0.75f * text, argb(WEAK, 1), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.crits"), cCrits, headY,
                0.75f * text, argb(WEAK, 1), false, 0);
        if (rows.isEmpty()) {
            WarpDraw.centered(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.empty"),
                    (x0 + x1) / 2, bodyY + 22, 0.9f * text, argb(WEAK, 1), false, 0);
            return;
        }

        // The clip rectangle adds ox and oy back by hand, unlike the drawing calls made under the
        // translated pose. It trims the partly visible extra row.
        canvas.scissor(g, ox + x0, oy + bodyY, ox + x1, oy + y1);
        List<TrainingDummySnapshotPacket.Series> series = snapshot.timeline();
        // Share divides by a total floored at 0.001, so a test with no damage shows 0% rather than
        // NaN.
        float total = Math.max(0.001f, snapshot.totalDamage());
        // Draws one row past the visible count, so a partial row shows at the bottom edge.
        for (int r = scroll; r < rows.size() && r < scroll + visible + 1; r++) {
            Row row = rows.get(r);
            TrainingDummySnapshotPacket.Entry e = row.entry();
            float ry = bodyY + (r - scroll) * ROW;
            // Hover also requires the cursor to be above y1, so the clipped extra row cannot be
            // hovered.
            boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= ry && mouseY < ry + ROW - 1 && mouseY < y1;
            HudPainter p = painter(g, false);
            // Stripes follow the absolute row index, so each stripe stays with its row while
            // scrolling.
            p.rect(x0, ry, x1, ry + ROW - 1, hover ? PANEL_HI : (r & 1) == 0 ? PANEL : 0x191415,
                    hover ? 0.95f : 0.7f);
            // The row's rubric takes the colour of its timeline band.
            int band = -1;
            // Looks for a series with the same source id. Without a break the last match wins, and
            // no match leaves the rubric in GOLD_DIM.
            for (int i = 0; i < series.size(); i++) {
                if (series.get(i).sourceId().equals(e.sourceId())) {
                    band = bandIndex(series.get(i), i);
                }
            }
            // Only top-level rows carry the coloured rubric.
            if (row.depth() == 0) {
                p.rect(x0, ry, x0 + 2, ry + ROW - 1, band >= 0 ? BANDS[band] : GOLD_DIM, 0.95f);
            }
            float share = e.damage() / total;
            p.rect(cShare, ry + 6, cShare + 80, ry + 10, 0x0D0A0B, 0.9f);
            // The share bar is 80 units long at 100% and is coloured by the entry's clamped kind.
            p.rect(cShare, ry + 6, cShare + 80 * share, ry + 10,
                    KIND_COLOURS[Mth.m_14045_(e.kind(), 0, 4)], 0.85f);
            // A downward triangle marks an expanded parent and a right-pointing one a collapsed
            // parent.
            if (row.expandable()) {
                float ax = cSource + 3;
                float ay = ry + ROW / 2 - 0.5f;
                if (expanded.contains(e.sourceId())) {
                    p.tri(ax - 2.5f, ay - 1.5f, GOLD, 1.0f, ax + 2.5f, ay - 1.5f, GOLD, 1.0f, ax,
                            ay + 2.0f, GOLD, 1.0f);
                } else {
                    p.tri(ax - 1.5f, ay - 2.5f, GOLD, 1.0f, ax - 1.5f, ay + 2.5f, GOLD, 1.0f,
                            ax + 2.0f, ay, GOLD, 1.0f);
                }
            }
            end(p);

            // Nested rows indent 10 units per depth level, up to depth 3.
            float nameX = cSource + 9 + row.depth() * 10;
            // The name is fitted to end 40 units short of the casts column.
            Component name = WarpDraw.fit(f_96547_, e.name(), cCasts - 40 - nameX, 0.85f * text);
            WarpDraw.text(g, f_96547_, name, nameX, ry + 4, 0.85f * text,
                    argb(row.depth() == 0 ? PAPER : MUTED, 1), false, 0);
            // Zero or negative casts show as "-".
            WarpDraw.right(g, f_96547_,
                    Component.m_237113_(e.casts() <= 0 ? "-" : Integer.toString(e.casts())), cCasts, ry + 4,
                    0.85f * text, argb(MUTED, 1), false, 0);
            WarpDraw.right(g, f_96547_, Component.m_237113_(Integer.toString(e.hits())), cHits, ry + 4,
                    0.85f * text, argb(MUTED, 1), false, 0);
            WarpDraw.right(g, f_96547_, Component.m_237113_(TrainingNumbers.format(e.damage())), cDamage,
                    ry + 4, 0.85f * text, argb(GOLD_HI, 1), false, 0);
            WarpDraw.text(g, f_96547_, Component.m_237113_(pct(share)), cShare + 86, ry + 4, 0.75f * text,
                    argb(MUTED, 1), false, 0);
            // Mitigated is 1 - dealt / raw. Raw 100 with 80 dealt shows −20.0%; 120 dealt shows
            // +20.0% in GOOD. Zero raw, or a change under 0.05%, shows "-".
            float mitigated = e.raw() <= 0f ? 0f : 1f - e.damage() / e.raw();
            String mitigatedText = Math.abs(mitigated) < 0.0005f ? "-"
                    : mitigated > 0f ? "\u2212" + pct(mitigated) : "+" + pct(-mitigated);
            WarpDraw.right(g, f_96547_, Component.m_237113_(mitigatedText), cMitigated + 30, ry + 4, 0.8f * text,
                    argb(mitigated > 0.0005f ? 0x9CB6D8 : mitigated < -0.0005f ? GOOD : WEAK, 1), false, 0);
            WarpDraw.right(g, f_96547_,
                    Component.m_237113_(e.crits() <= 0 ? "-" : Integer.toString(e.crits())), cCrits, ry + 4,
                    0.8f * text, argb(e.crits() > 0 ? EMBER : WEAK, 1), false, 0);

            if (hover) {
                // The detail shows the highest hit, the average per hit (0 when there were no
                // hits) and the raw damage.
                tooltipLiteral = Component.m_237110_("gui.fantasyweapons.training.row_detail",
                        TrainingNumbers.format(e.highestHit()),
                        TrainingNumbers.format(e.hits() == 0 ? 0f : e.damage() / e.hits()),
                        TrainingNumbers.format(e.raw())).getString();
                // Only the row under the cursor registers a region, so only that row can be
                // toggled by the next press.
                if (row.expandable()) {
                    String sourceId = e.sourceId();
                    hits.add(new Hit(x0, ry, x1, ry + ROW - 1, () -> {
                        // Set.remove reports whether the id was present, so one call both
                        // collapses the row and detects when it should expand instead.
                        if (!expanded.remove(sourceId)) {
                            expanded.add(sourceId);
                        }
                        click(1.3f);
                    }, null, null));
                }
            }
        }
        g.m_280618_();

        // The scrollbar appears only when rows overflow. The thumb is proportional to the visible
        // fraction, at least 10: 76 × 4 / 10 = 30.4, travelling over the remaining 45.6 units as
        // scroll runs from 0 to 6.
        if (rows.size() > visible) {
            float thumb = Math.max(10f, (y1 - bodyY) * visible / rows.size());
            float thumbY = bodyY + (y1 - bodyY - thumb) * scroll / Math.max(1, rows.size() - visible);
            HudPainter p = painter(g, false);
            p.rect(x1 + 3, bodyY, x1 + 4.2f, y1, GOLD_DIM, 0.3f);
            p.rect(x1 + 2.4f, thumbY, x1 + 4.8f, thumbY + thumb, GOLD, 0.85f);
            end(p);
        }
    }

    /** A ledger row, flattened for display and scrolling. */
    private record Row(TrainingDummySnapshotPacket.Entry entry, int depth, boolean expandable) {}

    /**
     * A parent is any entry whose id plus "." prefixes another entry's id. With sword,
     * sword.slash, sword.slash.fire and bow, the parents are sword and sword.slash.
     */
    private List<Row> rows() {
        List<TrainingDummySnapshotPacket.Entry> entries = snapshot.entries();
        Set<String> parents = new HashSet<>();
        for (var e : entries) {
            for (var other : entries) {
                if (other.sourceId().startsWith(e.sourceId() + ".")) {
                    parents.add(e.sourceId());
                    break;
                }
            }
        }
        List<Row> out = new ArrayList<>();
        // Rows keep the order of the entries. A nested entry appears only while its outermost
        // parent is expanded, wherever it sits in the list.
        for (var e : entries) {
            // The outermost parent: sword.slash.fire resolves to sword, the shortest matching
            // parent.
            String root = rootParent(e.sourceId(), parents);
            if (root == null) {
                // Only top-level rows can be expandable. A nested parent such as sword.slash shows
                // its children through the root's expansion.
                out.add(new Row(e, 0, parents.contains(e.sourceId())));
                continue;
            }
            if (expanded.contains(root)) {
                // Depth counts the dots after the root. sword.slash.fire has one dot after
                // "sword.", which gives depth 2; anything deeper is shown at 3.
                int depth = 1;
                for (int i = root.length() + 1; i < e.sourceId().length(); i++) {
                    if (e.sourceId().charAt(i) == '.') {
                        depth++;
                    }
                }
                out.add(new Row(e, Math.min(depth, 3), false));
            }
        }
        return out;
    }

    private List<TrainingDummySnapshotPacket.Entry> topLevel() {
        List<TrainingDummySnapshotPacket.Entry> out = new ArrayList<>();
        for (var e : snapshot.entries()) {
            if (!isChild(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * An entry is a child when another entry's id plus "." prefixes it, so an id whose prefix has
     * no entry of its own stays top-level. The identity check keeps an entry from matching itself.
     */
    private boolean isChild(TrainingDummySnapshotPacket.Entry e) {
        for (var other : snapshot.entries()) {
            if (other != e && e.sourceId().startsWith(other.sourceId() + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shortest matching parent wins, which yields the outermost ancestor present among the
     * entries.
     */
    private static String rootParent(String sourceId, Set<String> parents) {
        String best = null;
        for (String parent : parents) {
            if (sourceId.startsWith(parent + ".") && (best == null || parent.length() < best.length())) {
                best = parent;
            }
        }
        return best;
    }

    /**
     * Maps a source id to its display name; filled from the entries on first use.
     */
    private final Map<String, Component> names = new HashMap<>();
    /** Hint under the cursor and since when it has rested there — the tooltip delay's clock. */
    private String hintKey;
    /**
     * The now() time at which the current hintKey started resting; previewMouse backdates it.
     */
    private double hintSince;
    /**
     * Once previewMouse sets this, render stops reading the real cursor, and new hints keep the
     * backdated start.
     */
    private boolean previewMouse;

    private Component nameOf(String sourceId) {
        // An empty source id is the residual "other" damage.
        if (sourceId.isEmpty()) {
            return Component.m_237115_("gui.fantasyweapons.training.other");
        }
        // Filled once, on first need. When there are no entries the map stays empty, so each call
        // just falls back to the literal id.
        if (names.isEmpty()) {
            for (var e : snapshot.entries()) {
                names.put(e.sourceId(), e.name());
            }
        }
        // An id without a matching entry is shown as the literal id.
        return names.getOrDefault(sourceId, Component.m_237113_(sourceId));
    }

    // ---- atoms -------------------------------------------------------------

    private void section(GuiGraphics g, float x, float y, float right, String key) {
        // The rule starts 14 units past the measured title width and runs to the right edge, after
        // the ember diamond and the title.
        MutableComponent title = Component.m_237115_(key);
        float titleWidth = WarpDraw.width(f_96547_, title, 0.85f * text);
        HudPainter p = painter(g, false);
        p.diamond(x + 3, y + 3.5f, 1.8f, EMBER, 0.9f);
        p.rect(x + titleWidth + 14, y + 3.2f, right, y + 3.8f, GOLD_DIM, 0.45f);
        end(p);
        WarpDraw.text(g, f_96547_, title, x + 9, y, 0.85f * text, argb(GOLD, 1), false, 0);
    }

    private void label(GuiGraphics g, String key, float x, float y) {
        WarpDraw.text(g, f_96547_, Component.m_237115_(key), x, y, 0.85f * text, argb(PAPER, 1), false, 0);
    }

    /**
     * For fill, outline and label colour, the selected state outranks hover.
     */
    private void chip(GuiGraphics g, float x0, float y0, float x1, float y1, Component label,
                      boolean selected, Runnable action, String hint) {
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 3, 3, 3, 3,
                selected ? 0x3A2B19 : hover ? PANEL_HI : PANEL, 0.95f,
                selected ? 0x2C2014 : hover ? PANEL_HI : 0x181314, 0.95f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 3, selected ? 0.9f : 0.6f,
                selected ? GOLD : hover ? GOLD_DIM : 0x3E332B, selected ? 0.95f : 0.9f);
        end(p);
        float scale = 0.8f * text;
        // The label is fitted to 4 units less than the chip's width.
        Component fit = WarpDraw.fit(f_96547_, label, x1 - x0 - 4, scale);
        WarpDraw.centered(g, f_96547_, fit, (x0 + x1) * 0.5f, (y0 + y1) * 0.5f - scale * 4,
                scale, argb(selected ? GOLD_HI : hover ? PAPER : MUTED, 1), false, 0);
        // Runs the action, then plays a lower pitch if the chip was already selected.
        hits.add(new Hit(x0, y0, x1, y1, () -> {
            action.run();
            click(selected ? 0.9f : 1.1f);
        }, null, hint));
    }

    private void segmented(GuiGraphics g, float x0, float y0, float x1, float y1, String[] options,
                           int selected, IntConsumer action, String hint) {
        // Cells have equal widths: resistance's 146-unit strip, from 470 to 616, gives four cells
        // of 36.5.
        float w = (x1 - x0) / options.length;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 3, 3, 3, 3, 0x120E0F, 0.95f, 0x120E0F, 0.95f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 3, 0.6f, 0x3E332B, 0.9f);
        // Selection is a filled field, not a brighter letter.
        float sx = x0 + selected * w;
        // The highlight is inset 1 unit inside the selected cell.
        WarpDraw.roundedRect(p, sx + 1, y0 + 1, sx + w - 1, y1 - 1, 2.5f, 2.5f, 2.5f, 2.5f,
                0x4A361D, 0.95f, 0x33251A, 0.95f);
        WarpDraw.roundedOutline(p, sx + 1, y0 + 1, sx + w - 1, y1 - 1, 2.5f, 0.7f, GOLD, 0.9f);
        for (int i = 1; i < options.length; i++) {
            // Dividers are skipped on both edges of the selected cell: with four options and index
            // 1 selected, only the divider at 3 is drawn.
            if (i != selected && i != selected + 1) {
                p.rect(x0 + i * w - 0.3f, y0 + 3, x0 + i * w + 0.3f, y1 - 3, GOLD_DIM, 0.4f);
            }
        }
        end(p);
        for (int i = 0; i < options.length; i++) {
            float cx = x0 + (i + 0.5f) * w;
            boolean hover = mouseX >= x0 + i * w && mouseX < x0 + (i + 1) * w && mouseY >= y0 && mouseY < y1;
            // Dotted keys denote translated words; bare symbols remain literal.
            MutableComponent option = options[i].contains(".")
                    ? Component.m_237115_(options[i]) : Component.m_237113_(options[i]);
            WarpDraw.centered(g, f_96547_, WarpDraw.fit(f_96547_, option, w - 4f, 0.8f * text),
                    cx, (y0 + y1) * 0.5f - 3.2f * text, 0.8f * text,
                    argb(i == selected ? GOLD_HI : hover ? PAPER : MUTED, 1), false, 0);
            final int choice = i;
            hits.add(new Hit(x0 + i * w, y0, x0 + (i + 1) * w, y1, () -> {
                action.accept(choice);
                click(1.1f);
            }, null, hint));
        }
    }

    private void slider(GuiGraphics g, float x0, float y0, float x1, float value, float max,
                        Consumer<Float> action, String hint) {
        // The knob's fraction is clamped, so an out-of-range mirror still draws on the track.
        float t = Mth.m_14036_(value / max, 0f, 1f);
        float knob = x0 + (x1 - x0) * t;
        boolean hover = mouseX >= x0 - 4 && mouseX < x1 + 4 && mouseY >= y0 - 2 && mouseY < y0 + 10;
        // Active when the dragged region carries this slider's hint, so the hint string doubles as
        // the slider's identity.
        boolean active = dragging != null && dragging.hint != null && dragging.hint.equals(hint);

        HudPainter p = painter(g, false);
        p.rect(x0, y0 + 3.2f, x1, y0 + 4.8f, 0x0D0A0B, 0.95f);
        p.rect(x0, y0 + 3.2f, knob, y0 + 4.8f, GOLD, 0.85f);
        // Landmark ticks at every fifth of the bar.
        for (int i = 0; i <= 5; i++) {
            float tx = x0 + (x1 - x0) * i / 5f;
            p.rect(tx - 0.25f, y0 + 6, tx + 0.25f, y0 + 8, GOLD_DIM, 0.5f);
        }
        // The knob is largest while dragged and slightly larger while hovered.
        p.disc(knob, y0 + 4, active ? 4.2f : hover ? 3.8f : 3.3f, GOLD_HI, 1.0f);
        p.disc(knob, y0 + 4, 1.6f, 0x2A1E12, 1.0f);
        end(p);

        WarpDraw.right(g, f_96547_, Component.m_237113_(trim(value)), x1 + 26, y0, 0.85f * text,
                argb(GOLD_HI, 1), false, 0);
        // The region reaches 4 units past each end, and the mouse handlers subtract those 4 back,
        // so fraction 0 lands on x0 and 1 on x1. Values snap to whole units: armor at 0.5 becomes
        // 15.
        hits.add(new Hit(x0 - 4, y0 - 3, x1 + 4, y0 + 11, null,
                fraction -> action.accept((float) Math.round(Mth.m_14036_((float) fraction, 0f, 1f) * max)), hint));
    }

    private void field(GuiGraphics g, Field field, float x0, float y0, float x1, float y1, String suffix) {
        // The focused field shows the raw typed text; the others show the committed value,
        // trimmed.
        boolean editing = focus == field;
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 3, 3, 3, 3, 0x0C0A0A, 0.97f, 0x0C0A0A, 0.97f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 3, editing ? 0.9f : 0.6f,
                editing ? GOLD : hover ? GOLD_DIM : 0x4A3E33, 0.95f);
        end(p);

        String shown = editing ? field.text : trim(field.value());
        // Blinking caret while editing.
        boolean caret = editing && (Util.m_137550_() / 500 % 2 == 0);
        // While the blink phase is on, an appended underscore serves as the caret.
        MutableComponent label = Component.m_237113_(shown + (caret ? "_" : ""));
        WarpDraw.text(g, f_96547_, label, x0 + 5, (y0 + y1) * 0.5f - 3.4f, 0.85f * this.text,
                argb(PAPER, 1), false, 0);
        if (!suffix.isEmpty()) {
            WarpDraw.right(g, f_96547_, Component.m_237113_(suffix), x1 - 4,
                    (y0 + y1) * 0.5f - 3.4f, 0.8f * text, argb(WEAK, 1), false, 0);
        }
        // Focusing commits any other field first, then seeds the typed text from the current
        // value; pressing the focused field again changes nothing. Because the region is marked as
        // a field, the press itself does not commit.
        hits.add(new Hit(x0, y0, x1, y1, () -> {
            if (focus != field) {
                commitFocus();
                focus = field;
                field.text = trim(field.value());
            }
        }, null, null, true));
    }

    private void toggleRow(GuiGraphics g, float x0, float y0, float x1, String labelKey, boolean on,
                           Consumer<Boolean> action) {
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y0 + 17;
        HudPainter p = painter(g, false);
        if (hover) {
            WarpDraw.roundedRect(p, x0, y0, x1, y0 + 17, 3, 3, 3, 3, PANEL_HI, 0.7f, PANEL_HI, 0.7f);
        }
        float swx = x1 - 24, swy = y0 + 4.5f, sww = 20, swh = 9;
        WarpDraw.roundedRect(p, swx, swy, swx + sww, swy + swh, 4.5f, 4.5f, 4.5f, 4.5f,
                on ? 0x5A4020 : 0x120E0F, 0.95f, on ? 0x46321A : 0x120E0F, 0.95f);
        WarpDraw.roundedOutline(p, swx, swy, swx + sww, swy + swh, 4.5f, 0.6f, on ? GOLD : 0x4A3E33, 0.9f);
        p.disc(on ? swx + sww - 4.5f : swx + 4.5f, swy + 4.5f, 3.3f, on ? GOLD_HI : WEAK, 1.0f);
        end(p);
        WarpDraw.text(g, f_96547_, Component.m_237115_(labelKey), x0 + 4, y0 + 5, 0.85f * text,
                argb(on ? PAPER : MUTED, 1), false, 0);
        // Passes the inverted state to the setter; the hint key is the label key with .hint
        // appended.
        hits.add(new Hit(x0, y0, x1, y0 + 17, () -> {
            action.accept(!on);
            click(on ? 0.9f : 1.2f);
        }, null, labelKey + ".hint"));
    }

    private void button(GuiGraphics g, float x0, float y0, float x1, float y1, Component label,
                        boolean primary, boolean enabled, Runnable action) {
        // A disabled button never hovers and registers no region, so it cannot be pressed.
        boolean hover = enabled && mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
        HudPainter p = painter(g, false);
        if (primary && enabled) {
            WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4,
                    hover ? 0x7A5422 : 0x5E401C, 0.97f, hover ? 0x5A3B18 : 0x422C15, 0.97f);
            WarpDraw.roundedOutline(p, x0, y0, x1, y1, 4, 0.9f, hover ? GOLD_HI : GOLD, 1.0f);
        } else {
            WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4,
                    hover ? PANEL_HI : PANEL, 0.95f, hover ? PANEL_HI : PANEL, 0.95f);
            WarpDraw.roundedOutline(p, x0, y0, x1, y1, 4, 0.7f, hover ? GOLD : GOLD_DIM, enabled ? 0.9f : 0.4f);
        }
        end(p);
        if (primary && enabled && hover) {
            HudPainter eg = painter(g, true);
            eg.glow((x0 + x1) * 0.5f, (y0 + y1) * 0.5f, (x1 - x0) * 0.6f, 14, GOLD, 0.14f, 0);
            end(eg);
        }
        WarpDraw.centered(g, f_96547_, label, (x0 + x1) * 0.5f, (y0 + y1) * 0.5f - 3.8f * text,
                0.95f * text, argb(!enabled ? WEAK : primary ? 0xFFF0CC : hover ? GOLD_HI : PAPER, 1),
                false, 0);
        if (enabled) {
            hits.add(new Hit(x0, y0, x1, y1, action, null, null));
        }
    }

    // ---- tooltips ---------------------------------------------------------

    private void renderTooltip(GuiGraphics g, Component text) {
        // Wraps at 220 / scale font units, so the scaled lines come out about 220 core units wide.
        float scale = 0.8f * this.text;
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, (int) (220 / scale));
        float width = 0;
        for (var line : lines) {
            width = Math.max(width, f_96547_.m_92724_(line) * scale);
        }
        float height = lines.size() * 10 * scale + 6;
        // Placed below and to the right of the cursor, then pulled back so the box stays inside
        // the core.
        float tx = Math.min(mouseX + 10, CORE_W - width - 18);
        float ty = Math.min(mouseY + 12, CORE_H - height - 8);
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, tx, ty, tx + width + 10, ty + height, 3, 3, 3, 3, 0x0B0809, 0.96f, 0x0B0809, 0.96f);
        WarpDraw.roundedOutline(p, tx, ty, tx + width + 10, ty + height, 3, 0.6f, GOLD_DIM, 0.9f);
        end(p);
        for (int i = 0; i < lines.size(); i++) {
            WarpDraw.text(g, f_96547_, lines.get(i), tx + 5, ty + 3 + i * 10 * scale, scale,
                    argb(PAPER, 1), false, 20);
        }
    }

    // ---- input ------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Maps the press into core coordinates the same way render mapped the cursor.
        float x = canvas.x(mx) - ox;
        float y = canvas.y(my) - oy;
        // Only the primary button uses the recorded regions.
        if (button != 0) {
            return super.m_6375_(mx, my, button);
        }
        // Topmost wins: iterate in reverse build order.
        for (int i = hits.size() - 1; i >= 0; i--) {
            // Walking in reverse build order means the region drawn last, which is on top, is
            // tested first.
            Hit hit = hits.get(i);
            if (!hit.inside(x, y)) {
                continue;
            }
            // A press on anything other than a field commits pending text; a field's own click
            // handler switches focus itself.
            if (!hit.field) {
                commitFocus();
            }
            // A drag region starts tracking and applies its first fraction at once, so a single
            // press already moves the slider.
            if (hit.drag != null) {
                dragging = hit;
                hit.drag.accept((x - (hit.x0 + 4)) / (hit.x1 - hit.x0 - 8));
                return true;
            }
            if (hit.click != null) {
                hit.click.run();
                return true;
            }
        }
        // A press on empty space also drops focus.
        commitFocus();
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Only x is used. The fraction is measured against the grabbed region even after the
        // cursor leaves it, and the slider's own clamp keeps it within 0..1.
        if (dragging != null && dragging.drag != null) {
            float x = canvas.x(mx) - ox;
            dragging.drag.accept((x - (dragging.x0 + 4)) / (dragging.x1 - dragging.x0 - 8));
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Any release ends the drag.
        dragging = null;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // On the report, each notch scrolls the ledger one row, with a negative delta moving
        // further down. Only the floor is applied here; table clamps the upper end.
        if (resultView) {
            scroll += delta < 0 ? 1 : -1;
            scroll = Math.max(0, scroll);
            return true;
        }
        // Scrolling over a slider steps it by one.
        float mouse = canvas.x(mx) - ox;
        float mouseY = canvas.y(my) - oy;
        // Tests the last frame's regions. The only drag regions are the two sliders, so any region
        // without the armor hint is toughness.
        for (Hit hit : hits) {
            if (hit.drag == null || !hit.inside(mouse, mouseY)) {
                continue;
            }
            // One unit per notch, clamped to the same 0..30 and 0..20 ranges the sliders use.
            float step = delta > 0 ? 1f : -1f;
            if ("gui.fantasyweapons.training.armor.hint".equals(hit.hint)) {
                armor = Mth.m_14036_(armor + step, 0f, 30f);
            } else {
                toughness = Mth.m_14036_(toughness + step, 0f, 20f);
            }
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typing goes to the superclass only while no field has focus.
        if (focus == null) {
            return super.m_5534_(codePoint, modifiers);
        }
        // Accepts digits, plus a single "." in decimal fields only. Text is capped at 9
        // characters, and every other character is swallowed while a field is focused.
        if (Character.isDigit(codePoint) || codePoint == '.' && focus.decimal && !focus.text.contains(".")) {
            if (focus.text.length() < 9) {
                focus.text += codePoint;
            }
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Backspace on empty text falls through to the final return and is swallowed like any
        // other key.
        if (focus != null) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !focus.text.isEmpty()) {
                focus.text = focus.text.substring(0, focus.text.length() - 1);
                return true;
            }
            // Enter, Tab and Escape all commit and drop focus. Escape is consumed here, so it
            // never reaches the superclass while a field is focused.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                    || keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_ESCAPE) {
                commitFocus();
                return true;
            }
            return true; // a focused field owns the keyboard
        }
        // Enter starts the test only from the settings page and only when the dummy is available,
        // matching the start button's enabled state.
        if (!resultView && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && snapshot.available()) {
            start();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void commitFocus() {
        if (focus == null) {
            return;
        }
        focus.commit();
        focus = null;
    }

    // ---- hints -------------------------------------------------------------

    /** Shows the element's hint after it has rested — topmost region wins. */
    private void resolveHint() {
        String key = null;
        // Uses the same reverse order as presses, so the region drawn last decides the hint.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.hint != null && hit.inside(mouseX, mouseY)) {
                key = hit.hint;
                break;
            }
        }
        // No hint under the cursor, or a drag in progress, resets the key, so the next hint waits
        // the full delay.
        if (key == null || dragging != null) {
            hintKey = null;
            return;
        }
        // A new key restarts the delay; a pinned preview keeps its backdated start.
        if (!key.equals(hintKey)) {
            hintKey = key;
            if (!previewMouse) {
                hintSince = now();
            }
        }
        // A hint shows once the cursor has rested on it for more than 0.45 s.
        if (now() - hintSince > 0.45) {
            tooltip = key;
        }
    }

    // ---- widgets -----------------------------------------------------------

    /** A clamped numeric field edited by keyboard. */
    private static final class Field {
        private final float min, max;
        private final boolean decimal;
        private float value;
        /**
         * Holds the typed text while the field is focused; otherwise it matches the trimmed value.
         */
        private String text = "";

        Field(float min, float max, boolean decimal) {
            this.min = min;
            this.max = max;
            this.decimal = decimal;
        }

        float value() {
            return value;
        }

        void set(float value) {
            // Clamped first, then rounded in non-decimal fields: duration 1000 becomes 600, and
            // 2.6 becomes 3.
            this.value = Mth.m_14036_(value, min, max);
            if (!decimal) {
                this.value = Math.round(this.value);
            }
            this.text = trim(this.value);
        }

        /**
         * Text that fails to parse, such as "" or ".", reverts to the last good value; valid text
         * is clamped through set.
         */
        void commit() {
            try {
                set(Float.parseFloat(text));
            } catch (NumberFormatException ignored) {
                text = trim(value);
            }
        }
    }

    // ---- GL scaffolding ---------------------------------------------------

    private HudPainter painter(GuiGraphics g, boolean additive) {
        // Depth testing stays off while the painter is in use, and only end turns it back on, so
        // every painter must close through end.
        HudPainter p = HudPainter.begin(g, additive, canvas.scale);
        RenderSystem.disableDepthTest();
        return p;
    }

    private static void end(HudPainter p) {
        p.end();
        RenderSystem.enableDepthTest();
    }

    private static int argb(int rgb, float alpha) {
        return WarpDraw.argb(rgb, alpha);
    }

    /**
     * Always one decimal in the root locale: 0.256 becomes 25.6%.
     */
    private static String pct(float fraction) {
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100f);
    }

    /**
     * Whole numbers print without decimals, others with one: 15.0 becomes 15, and 2.75 becomes
     * 2.8.
     */
    private static String trim(float value) {
        return value == Math.rint(value)
                ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    private void click(float pitch) {
        // Plays the same click sound each time; callers vary only the pitch.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.m_203334_(), pitch, 0.35f));
    }

    private static double now() {
        // Seconds from Util's clock; field reads the same clock undivided for its 500-unit caret
        // blink.
        return Util.m_137550_() / 1000.0;
    }

    /** Pins the cursor for a preview; hints then show without delay. */
    void previewMouse(float x, float y) {
        // Backdating hintSince by ten seconds makes any hint appear at once, and resolveHint
        // leaves it untouched while previewMouse is set.
        previewMouse = true;
        mouseX = x;
        mouseY = y;
        hintSince = -10.0;
    }

    void previewOpened(double seconds) {
        // Backdates openedAt so the intro and the roll-up render as if that much time had passed;
        // 0.7 or more gives a fully settled page.
        openedAt = now() - seconds;
    }

    void previewExpand(String sourceId) {
        // Expands a parent id directly, as pressing its row would.
        expanded.add(sourceId);
    }
}
