/*
 * Draws a choice screen where the offered items hang as beads from a sagging thread. The player
 * picks one with the mouse or the A/D and arrow keys, then holds a confirm press that fills a bar
 * and seals the pick after 1.1 seconds. Each frame advances a clamped clock, maps the mouse into a
 * 640 by 360 view centred on the canvas, runs update for hover, easing and the hold bar, then
 * draws layered shapes, items and text. Once sealed, a fixed timeline measured from sealedAt
 * drives the rise, the cut thread and the flash, sends PlayerChoseLegacyPacket at 2.05 seconds and
 * closes at 2.85. The premium tier skips choosing and seals by itself, and package-private preview
 * hooks can pin the clock, mouse, hold and seal time so the scene draws with no sound or packets.
 */
package com.example.mymod.LegacyChoice;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.ClientPrefs;
import com.example.mymod.client.Comfort;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * The Legacy choice screen: the offered items hang as pendants on a thread.
 * The player picks one and holds the confirm button (or key) to seal it; the
 * sealed pendant rises, flashes, and the choice is sent to the server.
 */
public class LegacyChoiceScreen extends Screen {
    /**
     * Colours are packed as 0xRRGGBB with no alpha byte; alpha is passed separately to each
     * HudPainter call or folded in through HudPainter.argb.
     */
    private static final int INK = 0x07060C;
    private static final int INK_LOW = 0x020203;
    private static final int RED_THREAD = 0xB02430;
    private static final int RED_GLOW = 0xFF5446;
    private static final int GOLD_THREAD = 0xC9962E;
    private static final int GOLD_GLOW = 0xFFD27A;
    private static final int GOLD = 0xE4C27A;
    private static final int TITLE = 0xF0E2BC;
    private static final int PAPER = 0xE8E2D4;
    private static final int MUTED = 0x9892A4;
    private static final int COST = 0xE66A5A;
    private static final int NEUTRAL_TINT = 0x3C4A78;

    /**
     * The view is a fixed 640 by 360 core centred in the canvas; every layout constant below is in
     * these units and is shifted by ox and oy at draw time.
     */
    private static final float CORE_W = 640f;
    private static final float CORE_H = 360f;
    /**
     * ANCHOR_Y is the thread's base height and SAG how far its middle droops below it, so the
     * thread centre sits near y 104. STEP spaces the slots: with six choices they run from x 90 to
     * 550.
     */
    private static final float ANCHOR_Y = 84f;
    private static final float SAG = 20f;
    private static final float STEP = 92f;
    /** staggered strand lengths, so the beads hang unevenly. */
    private static final float[] STRAND = {15f, 22f, 18f, 18f, 22f, 15f};
    /**
     * RADIUS is the bead radius at scale 1; hit tests pad it by 6, so a resting bead reacts within
     * 26 units of its centre.
     */
    private static final float RADIUS = 20f;

    /**
     * The detail panel spans x 80 to 560 and is centred vertically inside the region y 191 to 318;
     * a panel taller than that region starts at its top and runs past it.
     */
    private static final float PANEL_X0 = 80f;
    private static final float PANEL_X1 = 560f;
    private static final float REGION_Y0 = 191f;
    private static final float REGION_Y1 = 318f;
    /**
     * The confirm button is a 168 by 20 capsule centred on x 320. A continuous press fills the
     * hold bar in HOLD_SECONDS, and after release it empties in DRAIN_SECONDS, so a half-full bar
     * drains in about 0.18 s.
     */
    private static final float BUTTON_W = 168f;
    private static final float BUTTON_H = 20f;
    private static final float BUTTON_Y = 326f;
    private static final float CENTER_X = 320f;
    private static final float RISE_Y = 160f;
    private static final float HOLD_SECONDS = 1.1f;
    private static final float DRAIN_SECONDS = 0.35f;

    /**
     * Seal timeline in seconds after sealedAt: the UI fades over the first 0.35 s and the chosen
     * bead rises from 0.30 to 1.30. It then shrinks from 1.95 to the flash peak at 2.12, the
     * choice is sent at 2.05, and the backdrop fades from 2.20 until the screen closes at 2.85.
     */
    private static final float T_UI_OUT = 0.35f;
    private static final float T_RISE0 = 0.30f;
    private static final float T_RISE1 = 1.30f;
    private static final float T_COLLAPSE = 1.95f;
    private static final float T_FLASH = 2.12f;
    private static final float T_SEND = 2.05f;
    private static final float T_FADE0 = 2.20f;
    private static final float T_END = 2.85f;

    /**
     * The premium screen seals itself when the clock, which starts at 0 on its first frame,
     * reaches 1.9 s.
     */
    private static final float PREMIUM_SEAL_AT = 1.9f;

    /**
     * The premium chip sits at the top right of the view; update and the click handler test the
     * mouse against this same rectangle.
     */
    private static final float CHIP_W = 74f;
    private static final float CHIP_H = 16f;
    private static final float CHIP_X = 548f;
    private static final float CHIP_Y = 12f;

    /**
     * Splits one line of effect text into a formatting code, a row name up to the next §7 code,
     * optional ASCII or ideographic spaces, and the description. For example "§cThorns§7 reflects
     * damage" gives code c, name Thorns and text "reflects damage"; code 4 marks the row as a
     * cost.
     */
    private static final Pattern ROW = Pattern.compile("^§([0-9a-fk-or])(.+?)§7[\\s　]*(.*)$");

    /**
     * choices, stacks, rows, lift and the pendant arrays all share the same slot index, from 0 to
     * count - 1.
     */
    private final List<LegacyChoices.Choice> choices;
    private final int count;
    private final boolean premium;
    private final boolean preview;
    private final ItemStack[] stacks;
    /**
     * Holds one list of parsed rows per choice, built once in the constructor so tooltips are not
     * re-read each frame.
     */
    private final List<List<Row>> rows = new ArrayList<>();

    /**
     * Set only through premium(...) and carried in the packet.
     */
    private boolean insured;
    /**
     * Gold on the premium tier and red otherwise, fixed at construction.
     */
    private final int threadColor;
    private final int threadGlow;

    /**
     * The canvas maps GUI coordinates onto a scaled drawing surface; its layout is recomputed from
     * the window each frame before any coordinate is converted.
     */
    private final WarpCanvas canvas = new WarpCanvas();
    private final RandomSource random = RandomSource.m_216327_();

    /**
     * Drifting motes are seeded once per layout, and after that the clock alone moves them, so no
     * per-mote state changes after seeding.
     */
    private static final int MOTES = 72;
    private final float[] moteX = new float[MOTES];
    private final float[] moteY = new float[MOTES];
    private final float[] moteSpeed = new float[MOTES];
    private final float[] motePhase = new float[MOTES];
    private final float[] moteSize = new float[MOTES];
    private boolean motesSeeded;

    /**
     * clock is scene time in seconds. drawnClock is the clock at the previous draw, so dt can be
     * derived even when a preview sets the clock, and -1 marks that no frame has been drawn yet.
     */
    private double clock;
    private double drawnClock = -1;
    private long lastMillis = -1;
    /**
     * When true, previewClock owns the clock and wall time is ignored.
     */
    private boolean externalClock;
    private float dt;

    /**
     * selected is the chosen slot or -1, and hovered is recomputed on every update. shown is
     * whichever of the two the panel displays, and shownAge counts the seconds since it last
     * changed, which drives the panel fade-in.
     */
    private int selected = -1;
    private int hovered = -1;
    private int shown = -1;
    private float shownAge = 10f;

    /**
     * lift eases toward 1 for the selected bead and 0.7 for a hovered one; it raises the bead,
     * tents the thread, brightens the colour and widens the glow. The pendant arrays hold the
     * positions and sizes from this frame's layoutPendants, which hit tests and draws read.
     */
    private final float[] lift;
    private final float[] pendantX;
    private final float[] pendantY;
    private final float[] pendantScale;
    private boolean chipHover;
    /**
     * Background tint channels in 0..1, eased toward the target colour in update and packed back
     * by tint().
     */
    private float tintR = 0.20f, tintG = 0.25f, tintB = 0.45f;

    /**
     * mouseHold and keyHold record a held confirm press, and hold is the bar fill in 0..1.
     * sealedAt is the clock value at sealing or -1, and sealX and sealY keep where the chosen bead
     * hung so the rise can start from there.
     */
    private boolean mouseHold;
    private boolean keyHold;
    private boolean buttonHover;
    private float hold;
    private double sealedAt = -1;
    private float sealX, sealY;
    /**
     * sent and closing make the packet and the close each happen on a single frame only.
     */
    private boolean sent;
    private boolean closing;

    /**
     * Mouse position in view units; -1000 lies outside every hit area, which is how "no hover" is
     * expressed.
     */
    private float mouseX = -1000f;
    private float mouseY = -1000f;
    /**
     * Preview overrides. previewMouse stops the real mouse from being read, and previewSealAt
     * seals at a set clock. pinnedHold fixes the bar fill when it is non-negative, and previewChip
     * draws the chip where chipVisible is false.
     */
    private boolean previewMouse;
    private double previewSealAt = -1;
    private float pinnedHold = -1f;
    private boolean previewChip;

    /**
     * Text scale and line height, recomputed every frame from the effective GUI scale.
     */
    private float scale = 0.8f;
    private float line = 9.5f;
    private float panelY0 = REGION_Y0;
    private float panelY1 = REGION_Y1;

    /**
     * ox and oy shift the 640 by 360 core to the centre of the canvas; subtracting them turns
     * canvas coordinates into view coordinates.
     */
    private float ox;
    private float oy;

    /** Builds the screen from the offered ids; ids not in the pool are skipped. */
    public static LegacyChoiceScreen forOffer(List<ResourceLocation> drawn) {
        // Unknown ids are dropped silently, so the screen may show fewer beads than were offered.
        List<LegacyChoices.Choice> found = new ArrayList<>();
        for (ResourceLocation id : drawn) {
            LegacyChoices.inPool(id).ifPresent(found::add);
        }
        if (found.isEmpty()) { // an all-unknown offer falls back to the start of the pool
            // The fallback needs POOL to hold at least six choices; subList throws otherwise.
            found.addAll(LegacyChoices.POOL.subList(0, 6));
        }
        return new LegacyChoiceScreen(found, false, false);
    }

    /** The premium tier: a single, already selected choice on a gold thread. */
    public static LegacyChoiceScreen premium(Item item, boolean insured) {
        // The premium screen holds exactly one choice, described straight from the item rather
        // than looked up in the pool.
        LegacyChoiceScreen screen =
            new LegacyChoiceScreen(List.of(LegacyChoices.describe(item)), true, false);
        screen.insured = insured;
        return screen;
    }

    LegacyChoiceScreen(List<LegacyChoices.Choice> choices, boolean premium, boolean preview) {
        super(Component.m_237115_("legacy.fantasyweapons.title"));
        // Copying fixes the slot order before the arrays are sized from count.
        this.choices = List.copyOf(choices);
        this.count = this.choices.size();
        this.premium = premium;
        this.preview = preview;
        this.threadColor = premium ? GOLD_THREAD : RED_THREAD;
        this.threadGlow = premium ? GOLD_GLOW : RED_GLOW;
        this.stacks = new ItemStack[count];
        this.lift = new float[count];
        this.pendantX = new float[count];
        this.pendantY = new float[count];
        this.pendantScale = new float[count];
        for (int i = 0; i < count; i++) {
            LegacyChoices.Choice choice = this.choices.get(i);
            // Each choice's item supplier is resolved once here; the stack is drawn on the bead
            // and supplies its display name and tooltip.
            stacks[i] = new ItemStack(choice.item().get());
            rows.add(rowsFor(choice, stacks[i]));
            pendantScale[i] = 1f;
        }
        if (premium) {
            selected = 0; // one choice, already selected
        }
    }

    /**
     * Clears motesSeeded so the motes are scattered again across the current canvas bounds on the
     * next draw, because their view positions depend on the window size.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        motesSeeded = false;
    }

    /** Advances the clock by wall time, at most 0.1s per frame, unless a preview drives it. */
    private void advanceClock() {
        // When a preview drives the clock, only dt is derived below.
        long now = Util.m_137550_();
        if (!externalClock) {
            if (lastMillis >= 0) { // the first frame has no past to measure a span from
                clock += Math.min(0.1, (now - lastMillis) / 1000.0);
            }
            lastMillis = now;
        }
        // dt is clamped to 0..0.1, so it is 0 on the first drawn frame and when a preview moves
        // the clock backwards, never a negative step.
        dt = drawnClock < 0 ? 0f : (float) Mth.m_14008_(clock - drawnClock, 0.0, 0.1);
        drawnClock = clock;
    }

    /**
     * Order matters here. The clock advances first, then the canvas layout, text scale and view
     * offset, then the mouse conversion, so hit tests and update see this frame's geometry.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        advanceClock();
        canvas.layout(this.f_96541_.m_91268_(), this.f_96543_, this.f_96544_);
        // For example, a canvas scale of 1.25 at GUI scale 2 gives 2.5, which picks the smaller
        // 0.8 text and a 9.5 line height.
        scale = canvas.scale * this.f_96541_.m_91268_().m_85449_() >= 2.45 ? 0.8f : 1f;
        line = scale * 11.875f;
        ox = (canvas.width - CORE_W) * 0.5f;
        oy = (canvas.height - CORE_H) * 0.5f;
        if (!previewMouse) {
            this.mouseX = canvas.x(mouseX) - ox;
            this.mouseY = canvas.y(mouseY) - oy;
        }

        // seedMotes reads left(), right() and the screen edges, so it runs only after ox and oy
        // are set.
        if (!motesSeeded) {
            seedMotes();
        }
        // The first layout gives update current bead positions for hover; the second picks up the
        // lift that update just eased.
        layoutPendants();
        update(this.mouseX, this.mouseY);
        layoutPendants(); // the thread sags toward any freshly raised bead

        // uiFade removes the header, panel, labels and button over the first 0.35 s of the seal;
        // chromeFade removes the backdrop and atmosphere between 2.20 and 2.85 s.
        float sealTime = sealTime();
        float uiFade = sealed() ? 1f - WarpDraw.ease(sealTime / T_UI_OUT) : 1f;
        float chromeFade = sealed() ? 1f - WarpDraw.ease((sealTime - T_FADE0) / (T_END - T_FADE0)) : 1f;
        int tint = tint();

        // Layers are drawn in this order: a plain backdrop, an additive atmosphere, plain bodies,
        // additive glows, then items and text, with an additive flash on top after sealing. Each
        // painter is closed by end before the next one begins.
        canvas.push(graphics);
        graphics.m_280168_().m_252880_(ox, oy, 0);
        // layoutPanel runs before any panel drawing so shapes and text share this frame's panelY0
        // and panelY1.
        layoutPanel();
        HudPainter under = painter(graphics, false);
        drawBackdrop(under, chromeFade);
        end(under);
        HudPainter air = painter(graphics, true);
        drawAtmosphere(air, tint, chromeFade);
        end(air);
        HudPainter body = painter(graphics, false);
        drawThread(body, false);
        drawPendantBodies(body);
        drawHeaderShapes(body, uiFade);
        drawPanelShapes(body, uiFade);
        drawButtonShapes(body, uiFade);
        drawChipShapes(body, uiFade);
        end(body);
        HudPainter halo = painter(graphics, true);
        drawThread(halo, true);
        drawPendantGlows(halo);
        drawButtonGlow(halo, uiFade);
        drawRiseHalo(halo);
        end(halo);
        drawItems(graphics);
        drawHeaderText(graphics, uiFade);
        drawPendantLabels(graphics, uiFade);
        drawPanelText(graphics, uiFade);
        drawButtonText(graphics, uiFade);
        drawChipText(graphics, uiFade);
        drawBoundText(graphics);
        if (sealed()) {
            HudPainter flash = painter(graphics, true);
            drawFlash(flash);
            end(flash);
        }
        canvas.pop(graphics);
    }

    /** Renders the scene as a backdrop with no hover, then restores the mouse state. */
    void renderBehind(GuiGraphics graphics, float partialTick) {
        // Saves the caller's mouse state, because the draw below overwrites it.
        boolean previewMouse = this.previewMouse;
        float px = mouseX, py = mouseY;
        this.previewMouse = true; // off-screen == no hover, in every layout
        mouseX = -1000f;
        mouseY = -1000f;
        m_88315_(graphics, -1000, -1000, partialTick);
        this.previewMouse = previewMouse;
        this.mouseX = px;
        this.mouseY = py;
        graphics.m_280262_();
        // clear depth so whatever is drawn over this backdrop is not occluded
        RenderSystem.clear(256, Minecraft.f_91002_);
    }

    /**
     * Every painter must be paired with end, which turns depth testing back on after the batch.
     */
    private HudPainter painter(GuiGraphics graphics, boolean additive) {
        HudPainter p = HudPainter.begin(graphics, additive, canvas.scale);
        RenderSystem.disableDepthTest();
        return p;
    }

    private static void end(HudPainter painter) {
        painter.end();
        RenderSystem.enableDepthTest();
    }

    /**
     * sealedAt stays -1 until seal runs and nothing resets it, so sealing is one-way.
     */
    private boolean sealed() {
        return sealedAt >= 0;
    }

    private float sealTime() {
        return sealed() ? (float) (clock - sealedAt) : 0f;
    }

    /**
     * Runs once per frame with view-space mouse coordinates. It fires any due automatic seal,
     * recomputes hover, and eases lift and tint. It then advances the hold bar, and after sealing
     * it fires the send and close steps at their points on the timeline.
     */
    private void update(float mx, float my) {
        // A preview seal only takes effect if a choice is selected, because seal returns without
        // one.
        if (previewSealAt >= 0 && !sealed() && clock >= previewSealAt) {
            seal();
        }
        if (premium && !sealed() && clock >= PREMIUM_SEAL_AT) {
            seal(); // nothing to choose: seal on its own after a short pause
        }
        // When hit circles overlap, the highest index wins, since later matches overwrite earlier
        // ones.
        hovered = -1;
        if (!sealed()) {
            for (int i = 0; i < count; i++) {
                float dx = mx - pendantX[i];
                float dy = my - pendantY[i];
                float radius = RADIUS * pendantScale[i] + 6f;
                if (dx * dx + dy * dy <= radius * radius) {
                    hovered = i;
                }
            }
        }
        chipHover = chipVisible() && mx >= CHIP_X && mx <= CHIP_X + CHIP_W
            && my >= CHIP_Y && my <= CHIP_Y + CHIP_H;
        buttonHover = !sealed() && !premium && mx >= CENTER_X - BUTTON_W * 0.5f && mx <= CENTER_X + BUTTON_W * 0.5f
            && my >= BUTTON_Y && my <= BUTTON_Y + BUTTON_H;

        // The easing does not depend on frame rate: at dt 0.016 the factor is about 0.134, so lift
        // covers about 13% of its remaining gap each frame.
        float easing = 1f - (float) Math.exp(-dt * 9f);
        for (int i = 0; i < count; i++) {
            float target = i == selected ? 1f : i == hovered ? 0.7f : 0f;
            lift[i] += (target - lift[i]) * easing;
        }

        // Hovering another bead shows its details for the moment; when the hover ends the panel
        // returns to the selection. Every change resets shownAge, so the panel fades in again.
        int shownNow = hovered >= 0 ? hovered : selected;
        if (shownNow != shown) {
            shown = shownNow;
            shownAge = 0f;
        } else {
            shownAge += dt;
        }

        // The selected colour wins. With nothing selected, a hover tints 55% of the way from
        // NEUTRAL_TINT toward the bead colour, and the slower rate of 2.6 makes the tint trail the
        // lift.
        int targetTint = selected >= 0 ? choices.get(selected).color()
            : hovered >= 0 ? HudPainter.blend(NEUTRAL_TINT, choices.get(hovered).color(), 0.55f)
                : NEUTRAL_TINT;
        float tintEase = 1f - (float) Math.exp(-dt * 2.6f);
        tintR += ((targetTint >> 16 & 0xff) / 255f - tintR) * tintEase;
        tintG += ((targetTint >> 8 & 0xff) / 255f - tintG) * tintEase;
        tintB += ((targetTint & 0xff) / 255f - tintB) * tintEase;

        // A pinned preview hold overrides input entirely and never seals by itself.
        if (pinnedHold >= 0f && !sealed()) {
            hold = pinnedHold;
        } else if (!sealed()) {
            boolean dwell = (mouseHold && buttonHover) || keyHold;
            if (dwell && selected >= 0) {
                // with nothing chosen there is nothing to seal: the bar waits at
                // empty rather than charging against nowhere
                hold = Math.min(1f, hold + dt / HOLD_SECONDS);
                // A full bar seals on this same frame, and seal then sets hold to exactly 1.
                if (hold >= 1f) {
                    seal();
                }
            } else {
                hold = Math.max(0f, hold - dt / DRAIN_SECONDS);
            }
        } else {
            // After sealing, hover stays -1 and input no longer matters; only the timeline steps
            // below act.
            float sealTime = sealTime();
            // sent makes the packet and the last-legacy preference be written once, at 2.05 s; a
            // preview also plays no sound, because sound() returns early for it.
            if (!sent && sealTime >= T_SEND) {
                sent = true;
                sound(SoundEvents.f_12496_, 1.0f, 0.6f);
                sound(SoundEvents.f_11736_, 1.4f, 0.7f);
                if (!preview) {
                    ModMessages.sendToServer(new PlayerChoseLegacyPacket(
                        choices.get(selected).item().getId(), premium, insured));
                    ClientPrefs.setLastLegacy(choices.get(selected).item().getId().toString());
                }
            }
            // A preview screen stays open past T_END.
            if (!closing && sealTime >= T_END && !preview) {
                closing = true;
                f_96541_.m_91152_(null);
            }
        }
    }

    /**
     * Picking the current slot again does nothing, so re-clicking a chosen bead neither resets the
     * bar nor replays the sound. Choosing a different bead empties the hold bar, and the pitch
     * climbs with the slot: 0.8 for slot 0, 1.25 for slot 5.
     */
    private void select(int index) {
        if (sealed() || index < 0 || index >= count || index == selected) {
            return;
        }
        selected = index;
        hold = 0f;
        sound(SoundEvents.f_144243_, 0.8f + index * 0.09f, 1.0f);
        sound(SoundEvents.f_12211_.m_203334_(), 0.6f + index * 0.07f, 0.25f);
    }

    /**
     * Records the bead's current position as the start of the rise; without a selection it does
     * nothing.
     */
    private void seal() {
        if (sealed() || selected < 0) {
            return;
        }
        sealedAt = clock;
        hold = 1f;
        sealX = pendantX[selected];
        sealY = pendantY[selected];
        sound(SoundEvents.f_12344_, 1.25f, 0.55f);
        sound(SoundEvents.f_11699_, 0.55f, 0.45f);
    }

    private void sound(SoundEvent event, float pitch, float volume) {
        // Previews are silent, and a screen with no client reference skips sound.
        if (preview || this.f_96541_ == null) {
            return;
        }
        this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
    }

    /**
     * Each channel is rounded and clamped to 0..255 before being packed into 0xRRGGBB.
     */
    private int tint() {
        return Mth.m_14045_(Math.round(tintR * 255f), 0, 255) << 16
            | Mth.m_14045_(Math.round(tintG * 255f), 0, 255) << 8
            | Mth.m_14045_(Math.round(tintB * 255f), 0, 255);
    }

    /**
     * left() and right() give the canvas's visible edges in view units, which can lie outside
     * 0..640 on wide or narrow windows.
     */
    private float left() {
        return canvas.screenLeft - ox;
    }

    private float right() {
        return canvas.screenRight - ox;
    }

    /**
     * Centres the row of slots on x 320: with three choices they sit at 228, 320 and 412.
     */
    private float slotX(int index) {
        return CENTER_X + (index - (count - 1) * 0.5f) * STEP;
    }

    /**
     * A lone bead hangs on the sag length; otherwise strand lengths repeat every six slots.
     */
    private float strand(int index) {
        return count == 1 ? SAG : STRAND[index % STRAND.length];
    }

    /** The contour the thread follows, drawn view y: sag belly, gentle loose sway,
     *  and a raised bead tenting the thread. */
    private float threadY(float x) {
        // t runs from -1 at the left end to 1 at the right, so the parabola adds the full 20 of
        // sag at the middle and none at the ends. Each bead pulls the thread up by 5.5 times its
        // lift, spread as a Gaussian of width 34, so a fully lifted bead raises the thread 5.5
        // units above its slot.
        float x0 = left() - 12f;
        float x1 = right() + 12f;
        float t = (x - (x0 + x1) * 0.5f) / ((x1 - x0) * 0.5f);
        float y = ANCHOR_Y + SAG * (1f - t * t) + (float) Math.sin(clock * 0.9 + x * 0.013f) * 0.7f;
        for (int i = 0; i < count; i++) {
            float u = (x - slotX(i)) / 34f;
            y -= 5.5f * lift[i] * (float) Math.exp(-u * u);
        }
        return y;
    }

    private void layoutPendants() {
        // Each bead hangs as a small pendulum from the thread at its slot. Lift damps the swing
        // from 0.05 rad to about 0.0175 rad, shortens the strand by up to 20% and grows the bead
        // by up to 10%. With a 22-unit strand at full lift, the bead centre sits 17.6 + 20 = 37.6
        // below the anchor.
        float t = sealTime();
        for (int i = 0; i < count; i++) {
            float ax = slotX(i);
            float anchor = threadY(ax);
            double swing = 0.05 * (1.0 - 0.65 * lift[i]) * Math.sin(clock * 1.25 + i * 1.7);
            float length = strand(i) * (1f - 0.20f * lift[i]) + RADIUS;
            float px = ax + (float) Math.sin(swing) * length;
            float py = anchor + (float) Math.cos(swing) * length;
            float size = 1f + 0.1f * lift[i];

            // After sealing, the chosen bead leaves the pendulum. Between 0.30 and 1.30 s it eases
            // to (320, 160) along an arc that peaks 10 units above the straight path and grows to
            // 2.3 times. It then bobs by 1.5 units and shrinks to nothing by 2.12 s.
            if (sealed()) {
                if (i == selected) {
                    float rise = WarpDraw.ease((t - T_RISE0) / (T_RISE1 - T_RISE0));
                    px = Mth.m_14179_(rise, sealX, CENTER_X);
                    py = Mth.m_14179_(rise, sealY, RISE_Y)
                        - (float) Math.sin(rise * Math.PI) * 10f;
                    size = Mth.m_14179_(WarpDraw.easeOut(rise), size, 2.3f);
                    if (t > T_RISE1) {
                        py += (float) Math.sin((t - T_RISE1) * 3f) * 1.5f;
                    }
                    if (t > T_COLLAPSE) {
                        float out = Mth.m_14036_((t - T_COLLAPSE) / (T_FLASH - T_COLLAPSE), 0f, 1f);
                        size *= 1f - out * out;
                    }
                } else {
                    // The other beads drop with a quadratic fall, 137.5 units after half a second.
                    // They drift outward away from the chosen bead and shrink to 45% over 0.75 s.
                    float fall = fallTime(i);
                    py += fall * fall * 550f;
                    px += (i < selected ? -1f : 1f) * fall * 30f;
                    size *= 1f - 0.55f * WarpDraw.ease(fall / 0.75f);
                }
            }
            pendantX[i] = px;
            pendantY[i] = py;
            pendantScale[i] = size;
        }
    }

    /**
     * Beads farther from the chosen one start falling later, 0.05 s per slot of distance, so the
     * drop ripples outward.
     */
    private float fallTime(int index) {
        return Math.max(0f, sealTime() - 0.05f * Math.abs(index - selected));
    }

    /**
     * Fills the whole visible canvas, not just the core: a vertical gradient down to 55% of the
     * height, a flat lower part, and 70-unit shading bands that fade in from each side edge.
     */
    private void drawBackdrop(HudPainter p, float fade) {
        float l = left(), r = right();
        float top = canvas.screenTop - oy, bottom = canvas.screenBottom - oy;
        float split = top + (bottom - top) * 0.55f;
        p.quad(l, top, INK, fade, r, top, INK, fade, r, split, INK_LOW, fade, l, split, INK_LOW, fade);
        p.rect(l, split, r, bottom, INK_LOW, fade);
        float depth = 70f;
        p.rectH(l, top, l + depth, bottom, 0, 0.55f * fade, 0, 0f);
        p.rectH(r - depth, top, r, bottom, 0, 0f, 0, 0.55f * fade);
    }

    private void drawAtmosphere(HudPainter p, int tint, float fade) {
        // Two broad glows carry the current tint. Each mote rises at its own speed and wraps
        // within a range 20 units taller than the screen, so it re-enters from below the bottom
        // edge.
        p.glow(CENTER_X, 120f, 420f, 190f, tint, 0.16f * fade, 0f);
        p.glow(CENTER_X, 250f, 360f, 120f, tint, 0.05f * fade, 0f);
        float top = canvas.screenTop - oy, bottom = canvas.screenBottom - oy + 20f;
        float range = bottom - top;
        for (int i = 0; i < MOTES; i++) {
            float y = moteY[i] - (float) (clock * moteSpeed[i] % range);
            if (y < top - 10f) {
                y += range;
            }
            float x = moteX[i] + (float) Math.sin(clock * 0.4 + motePhase[i]) * 6f;
            // twinkle stays within 0.1..1, so mote alpha runs from about 0.13 to 0.38 before fade;
            // three colour mixes cycle by index.
            float twinkle = 0.55f + 0.45f * (float) Math.sin(
                clock * (0.8 + (i % 5) * 0.23) + motePhase[i] * 3);
            float alpha = (0.10f + 0.28f * twinkle) * fade;
            int color = HudPainter.blend(0xFFE8C8, tint, 0.35f + (i % 3) * 0.15f);
            p.glow(x, y, moteSize[i] * 3.2f, color, alpha * 0.35f);
            p.disc(x, y, moteSize[i] * 0.55f, color, alpha);
        }
    }

    private void seedMotes() {
        // Positions are random within the visible bounds at seeding time; speeds run from 2.5 to
        // 9.5 units per second and sizes from 0.5 to 1.4.
        motesSeeded = true;
        float l = left(), r = right();
        float top = canvas.screenTop - oy, bottom = canvas.screenBottom - oy;
        for (int i = 0; i < MOTES; i++) {
            moteX[i] = l + random.m_188501_() * (r - l);
            moteY[i] = top + random.m_188501_() * (bottom - top + 20f);
            moteSpeed[i] = 2.5f + random.m_188501_() * 7f;
            motePhase[i] = random.m_188501_() * (float) (Math.PI * 2);
            moteSize[i] = 0.5f + random.m_188501_() * 0.9f;
        }
    }

    private void drawThread(HudPainter p, boolean glow) {
        // Before sealing, the whole thread is one span. After sealing it is cut 16 units either
        // side of the chosen slot: the two outer pieces recoil, the middle piece follows the bead,
        // and the glow pass adds a flare at each cut.
        float t = sealTime();
        float x0 = left() - 12f;
        float x1 = right() + 12f;
        if (!sealed()) {
            threadSpan(p, x0, x1, glow);
            return;
        }
        float ix = slotX(selected);
        float ix0 = ix - 16f;
        float ix1 = ix + 16f;

        // 1) the outer spans recoil toward the cut points with a few jolts,
        //    and are gone by 0.8s
        snapSpan(p, x0, ix0, t, glow);
        snapSpan(p, x1, ix1, t, glow);

        // 2) the cut piece rides along with the rising bead and fades
        float cut = 1f - WarpDraw.ease((t - T_RISE0) / 0.55f);
        // The cut piece fades over 0.55 s from 0.30 s on, drawn along its original curve plus the
        // bead's movement since sealing.
        if (cut > 0f) {
            float offX = pendantX[selected] - sealX;
            float offY = pendantY[selected] - sealY;
            int n = 10;
            float[] path1X = new float[n];
            float[] path1Y = new float[n];
            for (int i = 0; i < n; i++) {
                float x = ix0 + (ix1 - ix0) * i / (n - 1);
                path1X[i] = x + offX;
                path1Y[i] = threadY(x) + offY;
            }
            strokeThread(p, path1X, path1Y, n, cut, glow);
        }

        // 3) the cut points flare briefly
        if (glow && t < 0.5f) {
            // env falls from 1 to 0 over the first half second, shrinking the star while the glow
            // radius widens from 10 to 25.
            float env = 1f - t / 0.5f;
            for (float x : new float[] {ix0, ix1}) {
                float y = threadY(x);
                p.glow(x, y, 10f + t * 30f, threadGlow, 0.5f * env);
                p.star(x, y, 4, 2f + 7f * env, 1f, clock * 2.0, 0xFFE0C0, 0.8f * env);
            }
        }
    }

    private void snapSpan(HudPainter p, float fromX, float toX, float t, boolean glow) {
        // The free end retracts from the cut toward the far anchor over 0.75 s. Meanwhile the span
        // bows down by up to 26 at its tip, weighted by k squared, and ripples with a travelling
        // jolt that dies out as u reaches 1. Points are spaced about every 5 units, with at least
        // 8.
        float fade = 1f - WarpDraw.ease(t / 0.8f);
        if (fade <= 0.01f) {
            return;
        }
        float u = WarpDraw.easeOut(t / 0.75f);
        float tipX = Mth.m_14179_(u, toX, fromX);
        // Skips a span that has already retracted to within 2 units of its anchor.
        if (Math.abs(tipX - fromX) < 2f) {
            return;
        }
        float bow = 26f * (float) Math.sin(Math.min(1f, t / 0.75f) * Math.PI);
        int n = Math.max(8, (int) (Math.abs(tipX - fromX) / 5f));
        float[] ptX = new float[n];
        float[] ptY = new float[n];
        for (int i = 0; i < n; i++) {
            float k = (float) i / (n - 1);
            float x = Mth.m_14179_(k, fromX, tipX);
            float jolt = 5f * (float) Math.sin(k * Math.PI * 3 - t * 18f) * k * (1f - u);
            ptX[i] = x;
            ptY[i] = threadY(x) + bow * k * k + jolt;
        }
        strokeThread(p, ptX, ptY, n, fade, glow);
    }

    private void threadSpan(HudPainter p, float fromX, float toX, boolean glow) {
        // Samples the thread about every 6 units, with never fewer than 8 points; a span from -12
        // to 652 gives 110 points.
        int n = Math.max(8, (int) (Math.abs(toX - fromX) / 6f));
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            float x = fromX + (toX - fromX) * i / (n - 1);
            xs[i] = x;
            ys[i] = threadY(x);
        }
        strokeThread(p, xs, ys, n, 1f, glow);
    }

    private void strokeThread(HudPainter p, float[] xs, float[] ys, int n, float fade, boolean glow) {
        // The same path is drawn twice per frame: a thin solid stroke in the body pass and a wider
        // faint one in the additive pass, both scaled by fade.
        if (glow) {
            p.stroke(xs, ys, HudPainter.fill(n, 2.4f), HudPainter.fill(n, threadGlow),
                HudPainter.fill(n, 0.16f * fade), n);
        } else {
            p.stroke(xs, ys, HudPainter.fill(n, 0.75f), HudPainter.fill(n, threadColor),
                HudPainter.fill(n, 0.95f * fade), n);
        }
    }

    private float pendantAlpha(int i) {
        // After sealing, only the unchosen beads fade, over 0.7 s of their own fall time.
        if (sealed() && i != selected) {
            return 1f - WarpDraw.ease(fallTime(i) / 0.7f);
        }
        return 1f;
    }

    private void drawPendantBodies(HudPainter p) {
        float t = sealTime();
        for (int i = 0; i < count; i++) {
            float opacity = pendantAlpha(i);
            if (opacity <= 0.01f || pendantScale[i] <= 0.02f) {
                continue;
            }
            LegacyChoices.Choice choice = choices.get(i);
            float px = pendantX[i];
            float py = pendantY[i];
            float r = RADIUS * pendantScale[i];
            // The chosen bead's strand fades out over 0.40 s from the start of its rise; the other
            // beads use their fall opacity.
            float loop = i == selected && sealed() ? 1f - WarpDraw.ease((t - T_RISE0) / 0.40f) : opacity;
            if (loop > 0.01f) {
                // strand from the thread to the bead; once sealed it travels with the bead
                float tx = ((i == selected && sealed())) ? px : slotX(i);
                float ty = ((i == selected && sealed())) ? py - r - strand(i) : threadY(slotX(i));
                if (sealed() && i != selected) {
                    tx = px;
                    ty = py - r - strand(i) * 0.8f;
                }
                p.line(tx, ty, px, py - r - 2f, 0.7f, threadColor, 0.85f * loop);
                p.disc(tx, ty, 1.3f, HudPainter.blend(threadColor, 0xFFB090, 0.3f), loop);
            }

            // lit shifts the rim from the fixed base colour toward the bead colour: 45% bead
            // colour at rest, 100% when fully lifted.
            float lit = lift[i];
            int bodyColor = HudPainter.blend(0x6E6878, choice.color(), 0.45f + 0.55f * lit);
            p.softDisc(px, py + 2f, r, r + 7f, 0, 0.55f * opacity); // bead shadow
            p.disc(px, py, r, 0x0B0A11, 0.96f * opacity);
            p.disc(px, py, r - 3f * pendantScale[i], HudPainter.blend(0x0B0A11, choice.color(),
                0.06f + 0.05f * lit), opacity);
            p.circle(px, py, r, 1.1f, bodyColor, (0.75f + 0.25f * lit) * opacity);
            p.circle(px, py, r - 3f * pendantScale[i], 0.5f, bodyColor, 0.35f * opacity);

            // Mythic choices get an outer ring with four small diamonds on the diagonals.
            if (choice.mythic()) {
                p.circle(px, py, r + 3f * pendantScale[i], 0.5f, bodyColor, 0.55f * opacity);
                for (int k = 0; k < 4; k++) {
                    double a = Math.PI / 4 + k * (Math.PI / 2);
                    p.diamond(px + (float) Math.cos(a) * (r + 3f * pendantScale[i]),
                        py + (float) Math.sin(a) * (r + 3f * pendantScale[i]),
                        1.6f * pendantScale[i], bodyColor, opacity);
                }
            }
            // bail
            p.circle(px, py - r - 1.4f, 1.6f, 0.6f, bodyColor, opacity);

            // The selection ring of 24 ticks turns slowly with the clock, with every sixth tick
            // longer; it is gone once sealed.
            if (i == selected && !sealed()) {
                int spokes = 24;
                double phase = clock * 0.35;
                for (int s = 0; s < spokes; s++) {
                    double angle = phase + s * (2 * Math.PI / spokes);
                    p.radial(px, py, angle, r + 5f, r + 5f + (s % 6 == 0 ? 3f : 1.5f),
                        0.6f, choice.color(), 0.7f);
                }
            }
        }
    }

    private void drawPendantGlows(HudPainter p) {
        // Uses the same skip rules as drawPendantBodies, so a glow never outlives its bead.
        for (int i = 0; i < count; i++) {
            float opacity = pendantAlpha(i);
            if (opacity <= 0.01f || pendantScale[i] <= 0.02f) {
                continue;
            }
            LegacyChoices.Choice choice = choices.get(i);
            float px = pendantX[i];
            float py = pendantY[i];
            float r = RADIUS * pendantScale[i];
            float lit = lift[i];
            float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 2 + i);
            // every bead glows faintly; a lifted one gets a wider pulsing halo
            p.glow(px, py, r * 0.95f, choice.color(), (0.10f + 0.16f * lit) * opacity);
            if (lit > 0.02f) {
                p.glow(px, py, r * 2.4f, choice.color(), (0.08f + 0.05f * pulse) * lit * opacity);
                p.circle(px, py, r, 2.4f, choice.color(), 0.18f * lit * opacity);
            }
        }
    }

    private void drawItems(GuiGraphics graphics) {
        // Items are drawn 32 units wide at bead scale. Falling beads also shrink their item by
        // their opacity, and items smaller than half a unit are skipped.
        for (int i = 0; i < count; i++) {
            if (pendantAlpha(i) <= 0.05f) {
                continue;
            }
            float size = 32f * pendantScale[i] * (sealed() && i != selected ? pendantAlpha(i) : 1f);
            if (size < 0.5f) {
                continue;
            }
            WarpDraw.item(graphics, stacks[i], pendantX[i], pendantY[i], size, 0f);
        }
    }

    private void drawPendantLabels(GuiGraphics graphics, float fade) {
        if (fade <= 0.01f) {
            return;
        }
        // Each bead carries its item name and kind label just below it. A bead lifted past 0.7
        // pushes its labels down by up to 5 more units, so they clear the enlarged bead.
        for (int i = 0; i < count; i++) {
            LegacyChoices.Choice choice = choices.get(i);
            float lit = lift[i];
            float ry = pendantY[i] + RADIUS * pendantScale[i] + 6f + 5f * Math.max(0f, lift[i] - 0.7f) / 0.3f;
            int vanilla = HudPainter.blend(0xB8B2C2, HudPainter.blend(PAPER, choice.color(), 0.6f), lit);
            Component vanillaName = WarpDraw.plain(stacks[i].m_41786_());
            WarpDraw.centered(graphics, this.f_96547_, vanillaName, pendantX[i], ry, 1f,
                HudPainter.argb(vanilla, (0.8f + 0.2f * lit) * fade), false, 0f);
            WarpDraw.centered(graphics, this.f_96547_, Component.m_237115_(choice.kindKey()),
                pendantX[i], ry + 10.5f * 1f, scale, HudPainter.argb(MUTED, (0.55f + 0.3f * lit) * fade), false, 0f);
        }
    }

    private void drawHeaderShapes(HudPainter p, float fade) {
        if (fade <= 0.01f) {
            return;
        }
        // Two gold rules meet at a diamond on x 320, with a small heart at each outer end, all on
        // y 53.
        float y = 53f;
        p.rectH(200f, y, 308f, y + 0.6f, GOLD, 0f, GOLD, 0.6f * fade);
        p.rectH(332f, y, 440f, y + 0.6f, GOLD, 0.6f * fade, GOLD, 0f);
        p.diamondOutline(CENTER_X, y + 0.3f, 3.2f, 0.0, 0.6f, GOLD, 0.8f * fade);
        p.diamond(CENTER_X, y + 0.3f, 1.2f, GOLD, 0.9f * fade);
        heart(p, 194f, y + 0.3f, 2.2f, 0x9A1E24, 0.8f * fade);
        heart(p, 446f, y + 0.3f, 2.2f, 0x9A1E24, 0.8f * fade);
    }

    private static void heart(HudPainter p, float cx, float cy, float size, int color, float alpha) {
        // Builds the heart from two overlapping discs over a downward triangle.
        p.disc(cx - size * 0.5f, cy - size * 0.2f, size * 0.62f, color, alpha);
        p.disc(cx + size * 0.5f, cy - size * 0.2f, size * 0.62f, color, alpha);
        p.tri(cx - size * 1.08f, cy, color, alpha, cx + size * 1.08f, cy, color, alpha,
            cx, cy + size * 1.2f, color, alpha);
    }

    private void drawHeaderText(GuiGraphics graphics, float fade) {
        if (fade <= 0.01f) {
            return;
        }
        // The eyebrow and subtitle keys change for the premium tier; the title key is the one
        // passed to the super constructor.
        int gold = HudPainter.argb(GOLD, 0.7f * fade);
        WarpDraw.centered(graphics, this.f_96547_,
            Component.m_237115_(premium ? "legacy.fantasyweapons.premium.eyebrow" : "legacy.fantasyweapons.eyebrow"),
            CENTER_X, 11f, scale, gold, false, 0f);

        MutableComponent title = Component.m_237115_("legacy.fantasyweapons.title");
        float titleWidth = WarpDraw.width(this.f_96547_, title, 2f);
        float tx = CENTER_X - titleWidth * 0.5f;
        // offset dark shadow under the bold title
        WarpDraw.text(graphics, this.f_96547_, title, tx + 0.7f, 25.7f, 2f,
            HudPainter.argb(0x3A1408, 0.8f * fade), false, -1f);
        WarpDraw.bold(graphics, this.f_96547_, title, tx, 25f, 2f, HudPainter.argb(TITLE, fade), false, 0f);
        WarpDraw.centered(graphics, this.f_96547_,
            Component.m_237115_(premium ? "legacy.fantasyweapons.premium.subtitle"
                : "legacy.fantasyweapons.subtitle"),
            CENTER_X, 60f, scale, HudPainter.argb(MUTED, 0.9f * fade), false, 0f);
    }

    // ---- detail panel -------------------------------------------------------

    private void layoutPanel() {
        // With nothing shown, the panel is a fixed 86 units high, which centres it to start at y
        // 211.5; otherwise its height follows the content of the shown choice.
        float height = shown < 0 ? 86f : contentHeight(shown);
        float y0 = REGION_Y0 + Math.max(0f, (REGION_Y1 - REGION_Y0 - height) * 0.5f);
        panelY0 = y0;
        panelY1 = y0 + height;
    }

    private float loreTop() {
        // Lore starts 29 units below the panel top, under the name line.
        return panelY0 + 29f;
    }

    private int loreLines(int i) {
        // Lore is capped at three wrapped lines, the same limit passed to paragraph when drawing,
        // so layout and drawing agree.
        if (choices.get(i).loreKey() == null) {
            return 0;
        }
        return Math.min(3, WarpDraw.lineCount(this.f_96547_,
            Component.m_237115_(choices.get(i).loreKey()), PANEL_X1 - PANEL_X0 - 32f, scale));
    }

    private float dividerY(int i) {
        // For example, two lore lines at a 9.5 line height put the divider 29 + 19 + 4 = 52 below
        // the panel top.
        return loreTop() + loreLines(i) * line + 4f;
    }

    private float contentHeight(int i) {
        // The total is the header and lore down to the divider, an 8-unit gap, every row, and a
        // 7-unit bottom margin. Continuing the example, two single-line rows add 2 × 12 = 24,
        // giving 91.
        float body = 0f;
        for (Row row : rows.get(i)) {
            body += rowHeight(row, i);
        }
        return dividerY(i) - panelY0 + 8f + body + 7f;
    }

    private float panelAlpha(float fade) {
        // The panel contents fade in over 0.22 s after each change of shown, multiplied by the
        // seal fade.
        return WarpDraw.ease(shownAge / 0.22f) * fade;
    }

    private void drawPanelShapes(HudPainter p, float fade) {
        if (fade <= 0.01f) {
            return;
        }
        // The frame and the accent rules draw even with nothing shown. The divider and the per-row
        // bullets appear only for a shown choice, and they slide up 4 units as they fade in.
        p.ribbon(PANEL_X0, panelY0, PANEL_X1, panelY1, 8f, 0x050409, 0.72f * fade, 0.72f * fade);
        int accent = shown >= 0 ? choices.get(shown).color() : GOLD;
        float border = shown >= 0 ? 0.35f + 0.4f * panelAlpha(fade) : 0.35f * fade;
        float cx = (PANEL_X0 + PANEL_X1) * 0.5f;
        for (float y : new float[] {panelY0, panelY1}) {
            p.rectH(PANEL_X0, y - 0.3f, cx, y + 0.3f, accent, 0f, accent, border);
            p.rectH(cx, y - 0.3f, PANEL_X1, y + 0.3f, accent, border, accent, 0f);
        }
        p.diamond(cx, panelY0, 2f, accent, border + 0.2f * fade);
        if (shown < 0) {
            return;
        }
        float alpha = panelAlpha(fade);
        float dividerY = dividerY(shown) + (1f - alpha) * 4f;
        p.rectH(PANEL_X0 + 16f, dividerY, PANEL_X1 - 16f, dividerY + 0.5f, accent, 0.45f * alpha, accent, 0f);
        float ry = dividerY + 8f;
        for (Row row : rows.get(shown)) {
            p.diamond(PANEL_X0 + 19f, ry + 3.3f, 1.8f, row.cost() ? COST : accent, 0.9f * alpha);
            ry += rowHeight(row, shown);
        }
    }

    private Component lastLife() {
        // A preview shows a fixed example id; otherwise the id stored in ClientPrefs is used. An
        // empty id, or one with no key or no registered item, returns null, and the line is left
        // out.
        String id = preview ? "fantasyweapons:paladin" : ClientPrefs.lastLegacy();
        ResourceLocation key = id.isEmpty() ? null : ResourceLocation.m_135820_(id);
        if (key != null && ForgeRegistries.ITEMS.containsKey(key)) {
            Item item = ForgeRegistries.ITEMS.getValue(key);
            return Component.m_237110_("legacy.fantasyweapons.last_life", item.m_41466_());
        }
        return null;
    }

    private void drawPanelText(GuiGraphics graphics, float fade) {
        if (fade <= 0.01f) {
            return;
        }
        // With nothing shown, the panel holds the hint, the rule, how many of the pool are
        // offered, and the last chosen item when there is one. Otherwise it draws the name, kind
        // and codex label, up to three lore lines, and the rows, each as a name column with
        // wrapped text beside it.
        if (shown < 0) {
            WarpDraw.centered(graphics, this.f_96547_, Component.m_237115_("legacy.fantasyweapons.hint"),
                CENTER_X, panelY0 + 24f, 1f, HudPainter.argb(PAPER, 0.85f * fade), false, 0f);
            WarpDraw.centered(graphics, this.f_96547_, Component.m_237115_("legacy.fantasyweapons.rule"),
                CENTER_X, panelY0 + 42f, scale, HudPainter.argb(MUTED, 0.8f * fade), false, 0f);
            WarpDraw.centered(graphics, this.f_96547_,
                Component.m_237110_("legacy.fantasyweapons.rotation", count, LegacyChoices.POOL.size()),
                CENTER_X, panelY0 + 42f + line, scale, HudPainter.argb(MUTED, 0.6f * fade), false, 0f);
            Component last = lastLife();
            if (last != null) {
                WarpDraw.centered(graphics, this.f_96547_, last, CENTER_X, panelY0 + 46f + line * 2f,
                    scale, HudPainter.argb(PAPER, 0.55f * fade), false, 0f);
            }
            return;
        }

        LegacyChoices.Choice choice = choices.get(shown);
        float alpha = panelAlpha(fade);
        float slide = (1f - alpha) * 4f;
        float lx = PANEL_X0 + 16f;

        float y = panelY0 + 9f + slide;
        Component name = WarpDraw.plain(stacks[shown].m_41786_());
        WarpDraw.bold(graphics, this.f_96547_, name, lx, y, 1.5f,
            HudPainter.argb(HudPainter.blend(PAPER, choice.color(), 0.7f), alpha), false, 0f);
        float nameWidth = WarpDraw.width(this.f_96547_, name, 1.5f);
        WarpDraw.text(graphics, this.f_96547_, Component.m_237115_(choice.kindKey()),
            lx + nameWidth + 10f, y + 4.5f, scale, HudPainter.argb(MUTED, alpha), false, 0f);
        WarpDraw.right(graphics, this.f_96547_, Component.m_237115_("legacy.fantasyweapons.codex"),
            PANEL_X1 - 16f, y + 4.5f, scale, HudPainter.argb(MUTED, 0.55f * alpha), false, 0f);

        if (choice.loreKey() != null) {
            WarpDraw.paragraph(graphics, this.f_96547_, Component.m_237115_(choice.loreKey()),
                lx, loreTop() + slide, PANEL_X1 - PANEL_X0 - 32f, scale, line,
                HudPainter.argb(0xA9A2B6, 0.9f * alpha), 3, false, 0f);
        }

        // Row positions use rowHeight, the same figure contentHeight summed, so the text fits the
        // panel that layoutPanel sized.
        float ry = dividerY(shown) + 8f + slide;
        float column = nameColumn(shown);
        for (Row row : rows.get(shown)) {
            int color = row.cost() ? COST : HudPainter.blend(PAPER, choice.color(), 0.75f);
            WarpDraw.text(graphics, this.f_96547_, Component.m_237113_(row.name()), lx + 8f, ry, scale,
                HudPainter.argb(color, alpha), false, 0f);
            List<FormattedCharSequence> wrapped = wrap(row, column);
            for (int j = 0; j < wrapped.size(); j++) {
                WarpDraw.text(graphics, this.f_96547_, wrapped.get(j), lx + 8f + column, ry + j * line,
                    scale, HudPainter.argb(0xD6D0DE, alpha), false, 0f);
            }
            ry += rowHeight(row, shown);
        }
    }

    private float nameColumn(int i) {
        // The name column is the widest scaled name plus 10, capped at 130; rows parsed from
        // tooltips have empty names, which gives a 10-unit column.
        float width = 0f;
        for (Row row : rows.get(i)) {
            width = Math.max(width, this.f_96547_.m_92895_(row.name()) * scale);
        }
        return Math.min(130f, width + 10f);
    }

    private List<FormattedCharSequence> wrap(Row row, float column) {
        // The wrap width is in unscaled font pixels: with a column of 70 and scale 0.8 it is (440
        // - 70) / 0.8 = 462, and it never drops below 20.
        float available = PANEL_X1 - PANEL_X0 - 40f;
        int px = Math.max(20, (int) ((available - column) / scale));
        return f_96547_.m_92923_(Component.m_237113_(row.text()), px);
    }

    private float rowHeight(Row row, int i) {
        // An empty description still takes one line.
        int lines = Math.max(1, wrap(row, nameColumn(i)).size());
        return lines * line + 2.5f;
    }

    // ---- premium chip and confirm button ------------------------------------

    private boolean chipVisible() {
        // The chip appears only on the normal, unsealed, non-preview screen.
        return !premium && !sealed() && !preview;
    }

    private void drawChipShapes(HudPainter p, float fade) {
        if (!chipVisible() && !previewChip) {
            return;
        }
        float x0 = CHIP_X, y0 = CHIP_Y, x1 = CHIP_X + CHIP_W, y1 = CHIP_Y + CHIP_H;
        float r = CHIP_H * 0.5f;
        // Hovering lifts the whole chip, including its shadowless layers and badge, by 0.8 units.
        float hover = chipHover ? -0.8f : 0f;
        capsule(p, x0, y0 + 1.2f, x1, y1 + 1.2f, 0x000000, 0.35f * fade);
        capsule(p, x0, y0 + hover, x1, y1 + hover, 0xB8862B, fade);
        p.rect(x0 + r, y0 + hover, x1 - r, y0 + r + hover, 0xF2CF72, 0.55f * fade);
        p.line(x0 + r, y0 + 1f + hover, x1 - r, y0 + 1f + hover, 0.5f, 0xFFF4C8, 0.8f * fade);
        capsuleOutline(p, x0, y0 + hover, x1, y1 + hover, 0.6f, 0xFFE7A0, (chipHover ? 0.95f : 0.6f) * fade);
        // a light sheen sweeping across the chip
        double phase = (clock % 3.2) / 0.9;
        // The sheen sweeps during the first 0.9 s of each 3.2 s cycle and is hidden for the rest.
        if (phase < 1.0) {
            float sx = Mth.m_14179_((float) phase, x0 - 10f, x1 + 10f);
            p.quad(sx - 4f, y0 + hover, 0xFFFFFF, 0f, sx + 2f, y0 + hover, 0xFFFFFF, 0.55f * fade,
                sx - 2f, y1 + hover, 0xFFFFFF, 0.55f * fade, sx - 8f, y1 + hover, 0xFFFFFF, 0f);
        }
        // small badge above the chip's right end
        float tx = x1 - 12f, ty = CHIP_Y - 5f + hover;
        capsule(p, tx - 13f, ty - 1f, tx + 13f, ty + 9.5f, 0xD8322E, fade);
    }

    private void drawChipText(GuiGraphics graphics, float fade) {
        if (!chipVisible() && !previewChip) {
            return;
        }
        float hover = chipHover ? -0.8f : 0f;
        WarpDraw.centered(graphics, this.f_96547_, Component.m_237115_("legacy.fantasyweapons.premium.chip"),
            CHIP_X + CHIP_W * 0.5f, CHIP_Y + 4.3f + hover, scale, HudPainter.argb(0x3A2106, fade), false, 0f);
        WarpDraw.centered(graphics, this.f_96547_, Component.m_237115_("legacy.fantasyweapons.premium.limited"),
            CHIP_X + CHIP_W - 12f, CHIP_Y - 5.2f + hover, scale, HudPainter.argb(0xFFFFFF, fade), false, 0f);
    }

    private void drawButtonShapes(HudPainter p, float fade) {
        // The premium tier has no button. The fill grows from the left edge with hold but is never
        // narrower than a full end cap, and its alpha is full from hold 1/6 upward.
        if (fade <= 0.01f || premium) {
            return;
        }
        boolean armed = selected >= 0;
        int accent = armed ? choices.get(selected).color() : 0x5A5566;
        float x0 = CENTER_X - BUTTON_W * 0.5f, x1 = CENTER_X + BUTTON_W * 0.5f;
        float y0 = BUTTON_Y, y1 = BUTTON_Y + BUTTON_H, r = BUTTON_H * 0.5f;
        capsule(p, x0, y0, x1, y1, 0x0A0910, 0.92f * fade);
        if (hold > 0f) {
            capsule(p, x0 + 1.5f, y0 + 1.5f, Math.max(x0 + r * 2f, Mth.m_14179_(hold, x0, x1)) - 1.5f,
                y1 - 1.5f, HudPainter.blend(0x0A0910, accent, 0.4f), Math.min(1f, hold * 6f) * 0.95f * fade);
        }
        float borderAlpha = (armed ? (buttonHover ? 0.95f : 0.7f) : 0.35f) * fade;
        capsuleOutline(p, x0, y0, x1, y1, 0.9f, accent, borderAlpha);
        p.diamond(x0 - 7f, y0 + r, 2f, accent, borderAlpha);
        p.diamond(x1 + 7f, y0 + r, 2f, accent, borderAlpha);
    }

    private void drawButtonGlow(HudPainter p, float fade) {
        // A small glow rides the tip of the fill while charging; the wider glow pulses with the
        // clock and brightens on hover.
        if (fade <= 0.01f || selected < 0 || premium) {
            return;
        }
        int accent = choices.get(selected).color();
        float tipX = Mth.m_14179_(hold, CENTER_X - BUTTON_W * 0.5f, CENTER_X + BUTTON_W * 0.5f);
        float cy = BUTTON_Y + BUTTON_H * 0.5f;
        if (hold > 0f) {
            p.glow(tipX, cy, 18f, 8f, accent, 0.5f * fade, 0f);
        }
        p.glow(CENTER_X, cy, BUTTON_W * 0.62f, BUTTON_H * 0.9f, accent,
            (0.05f + 0.04f * (0.5f + 0.5f * (float) Math.sin(clock * 2.4))
                + (buttonHover ? 0.05f : 0f)) * fade, 0f);
    }

    private void drawButtonText(GuiGraphics graphics, float fade) {
        if (fade <= 0.01f || premium) {
            return;
        }
        // Without a selection, the label switches to the no-choice key in a dim colour.
        boolean armed = selected >= 0;
        MutableComponent label = Component.m_237115_(armed
            ? "legacy.fantasyweapons.confirm" : "legacy.fantasyweapons.confirm_none");
        int labelColor = armed ? HudPainter.blend(PAPER, choices.get(selected).color(), 0.35f) : 0x77727F;
        WarpDraw.centered(graphics, this.f_96547_, label, CENTER_X, BUTTON_Y + 6.5f, 1f,
            HudPainter.argb(labelColor, fade), false, 0f);
        WarpDraw.centered(graphics, this.f_96547_, Component.m_237115_("legacy.fantasyweapons.keys"),
            CENTER_X, BUTTON_Y + 25f, scale, HudPainter.argb(MUTED, 0.5f * fade), false, 0f);
    }

    // ---- capsules -----------------------------------------------------------

    private static void capsule(HudPainter p, float x0, float y0, float x1, float y1, int color, float alpha) {
        // The end caps have a radius of half the height, and the middle rectangle spans between
        // the two cap centres.
        float r = (y1 - y0) * 0.5f;
        p.rect(x0 + r, y0, x1 - r, y1, color, alpha);
        halfDisc(p, x0 + r, y0 + r, r, true, color, alpha);
        halfDisc(p, x1 - r, y0 + r, r, false, color, alpha);
    }

    private static void halfDisc(HudPainter p, float cx, float cy, float r, boolean left, int color, float alpha) {
        // Sixteen triangles fanned from the centre cover a half circle: the left cap sweeps from
        // π/2 to 3π/2, the right cap from -π/2 to π/2.
        int steps = 16;
        double start = left ? Math.PI / 2 : -Math.PI / 2;
        for (int i = 0; i < steps; i++) {
            double a0 = start + Math.PI * i / steps;
            double a1 = start + Math.PI * (i + 1) / steps;
            p.tri(cx, cy, color, alpha, cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0), color, alpha,
                cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1), color, alpha);
        }
    }

    private static void capsuleOutline(HudPainter p, float x0, float y0, float x1, float y1,
                                       float width, int color, float alpha) {
        // Two straight edges plus two half rings, matching the shape that capsule fills.
        float r = (y1 - y0) * 0.5f;
        p.line(x0 + r, y0, x1 - r, y0, width, color, alpha);
        p.line(x0 + r, y1, x1 - r, y1, width, color, alpha);
        p.ring(x0 + r, y0 + r, r, width, Math.PI / 2, 3 * Math.PI / 2, color, alpha);
        p.ring(x1 - r, y0 + r, r, width, -Math.PI / 2, Math.PI / 2, color, alpha);
    }

    // ---- the rise, the seal, the flash --------------------------------------

    private void drawRiseHalo(HudPainter p) {
        // The halo shows only from 0.30 s on; it ramps in over 0.80 s and fades over 0.20 s from
        // the collapse.
        if (!sealed()) {
            return;
        }
        float t = sealTime();
        if (t < 0.30f) {
            return;
        }
        int accent = choices.get(selected).color();
        float px = pendantX[selected], py = pendantY[selected];
        float r = RADIUS * pendantScale[selected];
        float envelope = WarpDraw.ease((t - T_RISE0) / 0.80f) * (1f - WarpDraw.ease((t - T_COLLAPSE) / 0.20f));
        p.glow(px, py, r * 3.2f, accent, 0.22f * envelope);
        int rays = 12;
        for (int i = 0; i < rays; i++) {
            double a = t * 0.25 + i * (2 * Math.PI / rays);
            float inner = r * 1.15f;
            float outer = r * (1.9f + 0.35f * (float) Math.sin(t * 2 + i * 1.3));
            p.radial(px, py, a, inner, outer, 1.4f, accent, 0.16f * envelope);
        }
        // Three rings start a third of a cycle apart, and each grows from 1.1 to 2.7 times the
        // bead radius while fading out.
        for (int k = 0; k < 3; k++) {
            float life = ((t - 0.30f) * 0.9f + k / 3f) % 1f;
            p.circle(px, py, r * (1.1f + life * 1.6f), 0.8f, accent, 0.35f * (1f - life) * envelope);
        }
    }

    private void drawBoundText(GuiGraphics graphics) {
        // The chosen name and the bound label appear under the risen bead from 1.15 s and fade
        // with the collapse at 1.95 s.
        if (!sealed()) {
            return;
        }
        float t = sealTime();
        float appear = WarpDraw.ease((t - T_RISE1 + 0.15f) / 0.35f);
        float fade = 1f - WarpDraw.ease((t - T_COLLAPSE) / 0.20f);
        float envelope = appear * fade;
        if (envelope <= 0.01f) {
            return;
        }
        LegacyChoices.Choice choice = choices.get(selected);
        // below the risen pendant
        float anchorY = 222f;
        Component name = WarpDraw.plain(stacks[selected].m_41786_());
        float nameWidth = WarpDraw.width(this.f_96547_, name, 1.8f);
        WarpDraw.bold(graphics, this.f_96547_, name, CENTER_X - nameWidth * 0.5f,
            anchorY, 1.8f, HudPainter.argb(HudPainter.blend(PAPER, choice.color(), 0.6f), envelope), false, 0f);
        WarpDraw.centered(graphics, this.f_96547_, Component.m_237115_("legacy.fantasyweapons.bound"),
            CENTER_X, anchorY + 20f, 0.8f, HudPainter.argb(MUTED, envelope), false, 0f);
    }

    private void drawFlash(HudPainter p) {
        // The flash ramps up quadratically from the collapse to its peak at 2.12 s, then fades
        // over 0.35 s; the full-screen wash passes its alpha through Comfort.flash.
        float t = sealTime();
        float surge = Mth.m_14036_((t - T_COLLAPSE) / (T_FLASH - T_COLLAPSE), 0f, 1f);
        float fade = 1f - WarpDraw.ease((t - T_FLASH) / 0.35f);
        float envelope = t < T_FLASH ? surge * surge : fade;
        if (envelope <= 0.01f) {
            return;
        }
        int accent = choices.get(selected).color();
        int burst = HudPainter.blend(0xFFF1D8, accent, 0.30f);
        float cy = RISE_Y;
        p.glow(CENTER_X, cy, 40f + 240f * envelope, 30f + 160f * envelope, burst, 0.5f * envelope, 0f);
        p.glow(CENTER_X, cy, 16f + 20f * envelope, burst, 0.9f * envelope);
        p.star(CENTER_X, cy, 4, 12f + 70f * envelope, 1.4f, Math.PI / 4, 0xFFFFFF, 0.8f * envelope);
        p.rect(left(), canvas.screenTop - oy, right(), canvas.screenBottom - oy, burst, Comfort.flash(0.10f * envelope));
    }

    // ---- input --------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button acts, and not once sealed or on the premium screen; every other
        // press is still reported as handled.
        if (button != 0 || sealed() || premium) {
            return true;
        }
        float vx = canvas.x(mouseX) - ox;
        float vy = canvas.y(mouseY) - oy;
        // The chip is checked first, then the beads in index order, so with overlapping beads the
        // lowest index is selected. The confirm button comes last and arms only after a selection.
        if (chipVisible() && vx >= CHIP_X && vx <= CHIP_X + CHIP_W && vy >= CHIP_Y && vy <= CHIP_Y + CHIP_H) {
            sound(SoundEvents.f_12490_.m_203334_(), 1.3f, 0.6f);
            f_96541_.m_91152_(LegacyPremiumScreen.legacyPack(this));
            return true;
        }
        for (int i = 0; i < count; i++) {
            float dx = vx - pendantX[i];
            float dy = vy - pendantY[i];
            float radius = RADIUS * pendantScale[i] + 6f;
            if (dx * dx + dy * dy <= radius * radius) {
                select(i);
                return true;
            }
        }
        if (selected >= 0 && vx >= CENTER_X - BUTTON_W * 0.5f && vx <= CENTER_X + BUTTON_W * 0.5f
            && vy >= BUTTON_Y && vy <= BUTTON_Y + BUTTON_H) {
            // The press sound plays only when a hold starts, not again while the hold is already
            // on.
            if (!mouseHold) {
                sound(SoundEvents.f_276532_, 0.7f, 0.6f);
            }
            mouseHold = true;
            return true;
        }
        return true; // every other click is swallowed by the screen
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button stops charging, and the bar then drains in update.
        if (button == 0) {
            mouseHold = false;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Sealed and premium screens consume every key.
        if (sealed() || premium) {
            return true;
        }
        switch (keyCode) {
            // Navigation wraps around. With nothing selected, left picks the last slot and right
            // the first; from slot 0, left goes to count - 1.
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> select(selected < 0 ? count - 1 : Math.floorMod(selected - 1, count));
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> select(selected < 0 ? 0 : Math.floorMod(selected + 1, count));
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (selected >= 0 && !keyHold) {
                    sound(SoundEvents.f_276532_, 0.7f, 0.6f);
                }
                keyHold = selected >= 0; // the key only charges the seal once something is selected
            }
            default -> {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
        }
        return true;
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Releasing any confirm key clears keyHold, even if another confirm key is still down.
        if (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            keyHold = false;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6913_() {
        // Returns false once sealed, and always on the premium screen.
        return !sealed() && !premium;
    }

    @Override
    public void m_7379_() {
        // Posts the gray deferred message through f_91074_ only when the choice was never sent, on
        // a normal non-preview screen where both references are present.
        if (!sent && !preview && !premium && this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(
                Component.m_237115_("legacy.fantasyweapons.deferred").m_130940_(ChatFormatting.GRAY), false);
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return true;
    }

    // ---- item tooltips as rows ----------------------------------------------

    record Row(boolean cost, String name, String text) {}

    static List<Row> rowsFor(LegacyChoices.Choice choice, ItemStack stack) {
        // When the choice has an effect key, its translated text is parsed into named rows.
        // Otherwise up to five tooltip lines after the first become unnamed rows; blank lines
        // before any content are skipped, and the first blank after content ends the list.
        if (choice.effectKey() != null) {
            return parseRows(Component.m_237115_(choice.effectKey()).getString());
        }
        List<Row> rows = new ArrayList<>();
        try {
            List<Component> tooltip = stack.m_41651_(null, TooltipFlag.Default.f_256752_);
            for (int i = 1; i < tooltip.size() && rows.size() < 5; i++) {
                String text = strip(tooltip.get(i).getString()).trim();
                if (text.isEmpty()) {
                    if (!rows.isEmpty()) {
                        break;
                    }
                    continue;
                }
                rows.add(new Row(false, "", text));
            }
        } catch (RuntimeException ignored) {
            // a tooltip hook may throw; the panel keeps what it has
        }
        return rows;
    }

    static List<Row> parseRows(String text) {
        // Blank lines are dropped, and a line that does not match the pattern becomes an unnamed
        // row with its formatting removed.
        List<Row> rows = new ArrayList<>();
        for (String raw : text.split("\n")) {
            if (raw.isBlank()) {
                continue;
            }
            Matcher match = ROW.matcher(raw.trim());
            if (match.matches()) {
                rows.add(new Row("4".equals(match.group(1)), strip(match.group(2)).trim(),
                    strip(match.group(3)).trim()));
            } else {
                rows.add(new Row(false, "", strip(raw).trim()));
            }
        }
        return rows;
    }

    private static String strip(String text) {
        // Falls back to an empty string when stripping returns null.
        String bare = ChatFormatting.m_126649_(text);
        return bare == null ? "" : bare;
    }

    // ---- preview hooks ------------------------------------------------------

    void previewClock(double seconds) {
        // From here on, wall time no longer moves the clock, and dt follows the change between
        // draws.
        externalClock = true;
        this.clock = seconds;
    }

    void previewSelect(int index) {
        // Sets the slot directly, without the sound, the bounds check or the hold reset that
        // select performs.
        this.selected = index;
    }

    /** Pins the mouse; a negative coordinate moves it off-screen. */
    void previewMouse(float virtualX, float virtualY) {
        previewMouse = true;
        mouseX = virtualX < 0 ? -1000f : virtualX;
        mouseY = virtualY < 0 ? -1000f : virtualY;
    }

    void previewHold(float value) {
        // A negative value releases the pin and gives the bar back to input.
        this.pinnedHold = value;
    }

    void previewChip() {
        // Lets a preview draw the chip even though chipVisible is false for previews.
        previewChip = true;
    }

    /** Seals the current selection once the clock reaches the given time. */
    void previewSealAt(double clock) {
        // Takes effect in update, which also needs a selection for seal to act.
        previewSealAt = clock;
    }

    /** Slot center x when six choices are shown. */
    static float slotCenterX(int index) {
        // This equals slotX only when count is 6, since that is when (count - 1) × 0.5 is 2.5.
        return CENTER_X + (index - 2.5f) * STEP;
    }
}
