/*
 * Drives the client-side reveal of a loot token pull as a three-stage state machine: a warp
 * animation in which a meteor detonates, one spotlight per highlighted result, and a summary grid
 * of cards that flip one by one before the action buttons appear. The owning WarpUi supplies the
 * integer tick and fractional time clocks, sounds, font, canvas and a per-name button registry.
 * tick() fires timed events, advance() and skipAll() answer clicks, and render() draws the current
 * stage. All timing hangs off a stageTick origin plus per-card flip ticks, so skipping ahead moves
 * those origins back instead of running frames.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.MyMod;
import com.example.mymod.client.DealShades;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.LootWarehouseActionPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Instances are built either by the public constructor, which plays the full reveal, or by
 * settled(), which opens directly on the finished summary; both keep their own result list, so
 * later changes to the caller's list do not reach it.
 */
final class WarpReveal {

    /**
     * Texture drawn in the middle of every face-down summary card.
     */
    private static final ResourceLocation CARD_BACK = new ResourceLocation("fantasyweapons", "textures/gui/mystic_rune.png");

    /**
     * Age in ticks, counted from the start of the warp stage, at which the meteor launch sound
     * plays and the meteor starts to be drawn.
     */
    private static final int METEOR_TICK = 24;
    /** The meteor arrives and detonates. */
    private static final int IMPACT_TICK = 46;
    /**
     * Warp age at which tick() leaves the warp; the 12 ticks after IMPACT_TICK are the length of
     * the detonation rings and the whiteout.
     */
    private static final int WARP_END_TICK = 58;
    /**
     * Length of the spotlight entry animation; before it, a click only jumps to this age, and the
     * hover tooltip on the item stays off.
     */
    private static final int SPOTLIGHT_ENTRY = 12;
    /**
     * Ticks a summary card takes to turn over; its face shows from the halfway point, 2.5 ticks
     * in.
     */
    private static final int FLIP_TICKS = 5;
    /** Pulls without a five-star after which the next five-star brings the mystic shades. */
    static final int SHADES_DROUGHT = 150;
    /**
     * Spotlight age after which the shades start to appear; with SHADES_TICKS they are fully shown
     * at age 44.
     */
    private static final float SHADES_FROM = 16.0F;
    private static final float SHADES_TICKS = 28.0F;

    enum Stage {
        WARP,
        SPOTLIGHT,
        SUMMARY
    }

    private final WarpUi ui;
    private final List<ItemStack> items;
    private final ResourceLocation poolId;
    private final WarpTier best;
    /**
     * Indices into items that get a spotlight, in pull order; spotIndex walks through this list.
     */
    private final List<Integer> spotlights = new ArrayList<>();
    /**
     * Tick at which each summary card starts to turn over; Integer.MAX_VALUE means not scheduled
     * yet, so the card stays face down until enterSummary sets real values.
     */
    private final int[] flipTick;

    private Stage stage = Stage.WARP;
    private int stageTick;
    private int spotIndex;
    /**
     * Set once every card has turned; only then are the status line, action buttons and card hover
     * targets shown.
     */
    private boolean settled;
    /**
     * Tick at which the summary settled; the status line and action buttons fade in from here.
     */
    private int settledTick;
    /** Index of the five-star that brings the mystic shades with it, or -1. */
    private int shades = -1;
    /** The shades' click plays only once per reveal. */
    private boolean shadesClicked;

    WarpReveal(WarpUi ui, List<ItemStack> items, ResourceLocation poolId, int pityBeforePull) {
        this.ui = ui;
        this.items = new ArrayList<>();
        items.forEach(stack -> this.items.add(stack.m_41777_()));
        this.poolId = poolId;
        this.best = WarpTier.best(this.items);
        // Runs the pity counter through the results in order. The shades go to the first five-star
        // reached with the counter at SHADES_DROUGHT or more, and each five-star resets the
        // counter. Example: pity 147 with a five-star at index 2 counts 148, 149, 150, so shades
        // becomes 2.
        int pity = pityBeforePull;
        for (int i = 0; i < this.items.size(); i++) {
            boolean big = WarpTier.of(this.items.get(i)).fiveStar();
            // A single-item pull always gets a spotlight whatever its tier; in a multi-item pull
            // only five-stars do, so a pull without five-stars goes straight from the warp to the
            // summary.
            if (this.items.size() == 1 || big) {
                spotlights.add(i);
            }
            pity++;
            if (big) {
                if (pity >= SHADES_DROUGHT && shades < 0) {
                    shades = i;
                }
                pity = 0;
            }
        }
        this.flipTick = new int[this.items.size()];
        // Keeps every card face down through the warp and spotlight stages, since ui.time minus
        // this value stays far below zero.
        Arrays.fill(flipTick, Integer.MAX_VALUE);
        // The warp stage's age counts from the tick of construction.
        this.stageTick = ui.ticks;
        ui.sound(SoundEvents.f_11736_, 0.55F, 1.6F);
        ui.sound(SoundEvents.f_276532_, 0.7F, 0.7F);
    }

    /** Builds a reveal that already shows the settled summary. */
    static WarpReveal settled(WarpUi ui, List<ItemStack> items, ResourceLocation poolId) {
        // Uses the private constructor so that no opening sounds play and no spotlights or shades
        // are computed; the summary below needs none of them.
        WarpReveal reveal = new WarpReveal(ui, items, poolId, true);
        reveal.stage = Stage.SUMMARY;
        // Backdates every clock by 100 ticks, so each card has long finished its turn, the dealing
        // stagger is long past and the action fade-in is complete on the first frame.
        reveal.stageTick = ui.ticks - 100;
        Arrays.fill(reveal.flipTick, ui.ticks - 100);
        reveal.settled = true;
        reveal.settledTick = ui.ticks - 100;
        return reveal;
    }

    /**
     * Sets only the shared fields; flipTick stays all zero and must be filled by the caller, as
     * settled() does.
     */
    private WarpReveal(WarpUi ui, List<ItemStack> items, ResourceLocation poolId, boolean ignoredToDistinguishFromTheRealConstructor) {
        this.ui = ui;
        this.items = new ArrayList<>();
        items.forEach(stack -> this.items.add(stack.m_41777_()));
        this.poolId = poolId;
        this.best = WarpTier.best(this.items);
        this.flipTick = new int[this.items.size()];
    }

    boolean animating() {
        return stage != Stage.SUMMARY;
    }

    private float age() {
        // Fractional age of the current stage, for smooth animation between ticks; tick() uses the
        // integer clock instead.
        return ui.time - stageTick;
    }

    /**
     * Expects one call per tick: the meteor and impact sounds are matched with ==, so a skipped
     * tick would drop them.
     */
    void tick() {
        int age = ui.ticks - stageTick;
        if (stage == Stage.WARP) {
            if (age == METEOR_TICK) {
                // meteor launch
                ui.sound(SoundEvents.f_11932_, 0.8F, 0.55F);
            }
            if (age == IMPACT_TICK) {
                impactSound();
            }
            // Uses >= rather than == so the warp still ends if the age jumps past WARP_END_TICK.
            if (age >= WARP_END_TICK) {
                leaveWarp();
            }
        } else if (stage == Stage.SUMMARY && !settled) {
            // Finds the latest scheduled flip. With no items the loop never runs,
            // Integer.MIN_VALUE plus 6 stays negative, and the summary settles on the first tick.
            int lastFlip = Integer.MIN_VALUE;
            for (int i = 0; i < flipTick.length; i++) {
                // Each card's flip sound plays 2 ticks into its turn, just before its face shows
                // at 2.5 ticks.
                if (ui.ticks == flipTick[i] + 2) {
                    flipSound(WarpTier.of(items.get(i)));
                }
                lastFlip = Math.max(lastFlip, flipTick[i]);
            }
            // Settles one tick after the last card finishes turning. Example: ten cards entering
            // the summary at tick T flip from T+7 to T+34, so settling happens at T+40.
            if (ui.ticks >= lastFlip + FLIP_TICKS + 1) {
                settle();
            }
        }
    }

    /**
     * Handles a click on the reveal: each call moves the current stage one step forward, with the
     * first click during an entry animation only finishing that animation.
     */
    void advance() {
        int age = ui.ticks - stageTick;
        if (stage == Stage.WARP) {
            if (age < IMPACT_TICK) {
                // Moves the stage origin back so the age reads exactly IMPACT_TICK and the
                // detonation is drawn at once; the next click then leaves the warp.
                stageTick = ui.ticks - IMPACT_TICK; // jump to the impact
                impactSound();
            } else {
                leaveWarp();
            }
        } else if (stage == Stage.SPOTLIGHT) {
            if (age < SPOTLIGHT_ENTRY) {
                // The first click during a spotlight entry only completes the slide-in; later
                // clicks move to the next spotlight or, after the last one, to the summary.
                stageTick = ui.ticks - SPOTLIGHT_ENTRY;
            } else if (spotIndex + 1 < spotlights.size()) {
                spotIndex++;
                enterSpotlight();
            } else {
                enterSummary();
            }
        } else if (!settled) {
            flipAll();
        }
    }

    /**
     * Skip button handler: moves to the summary from any stage, restarting the flip schedule, and
     * then turns every card over at once.
     */
    private void skipAll() {
        if (stage != Stage.SUMMARY) {
            enterSummary();
        }
        flipAll();
    }

    private void leaveWarp() {
        if (spotlights.isEmpty()) {
            enterSummary();
        } else {
            // Spotlights always start from the first entry, in pull order.
            spotIndex = 0;
            enterSpotlight();
        }
    }

    private void enterSpotlight() {
        stage = Stage.SPOTLIGHT;
        stageTick = ui.ticks;
        ItemStack stack = items.get(spotlights.get(spotIndex));
        WarpTier tier = WarpTier.of(stack);
        if (tier.fiveStar()) {
            // A five-star gets a two-layer entry sound; other tiers reuse their flip sound.
            ui.sound(SoundEvents.f_12275_, 0.8F, 0.72F);
            ui.sound(SoundEvents.f_144243_, 1.0F, 0.72F);
        } else {
            flipSound(tier);
        }
    }

    private void enterSummary() {
        stage = Stage.SUMMARY;
        stageTick = ui.ticks;
        for (int i = 0; i < flipTick.length; i++) {
            // Staggers the flips 3 ticks apart after a 7-tick pause: card 0 turns at +7, card 9 at
            // +34.
            flipTick[i] = ui.ticks + 7 + i * 3;
        }
    }

    private void flipAll() {
        for (int i = 0; i < flipTick.length; i++) {
            // Puts each flip start FLIP_TICKS + 1 ticks in the past, so every card shows fully
            // turned. Because of the min, a card that already flipped keeps its earlier tick, and
            // since ui.ticks never again equals flipTick + 2, the per-card sounds in tick() are
            // not replayed.
            flipTick[i] = Math.min(flipTick[i], ui.ticks - FLIP_TICKS - 1);
        }
        // One shared sound stands in for all the per-card flip sounds, chosen by the best tier in
        // the pull.
        ui.sound(best.fiveStar() ? SoundEvents.f_12275_ : SoundEvents.f_12210_.m_203334_(), 0.6F, best.fiveStar() ? 1.0F : 1.5F);
        settle();
    }

    private void settle() {
        // Only the first settle records settledTick, so a repeated skip does not restart the
        // action fade-in.
        if (settled) {
            return;
        }
        settled = true;
        settledTick = ui.ticks;
    }

    private void impactSound() {
        // The detonation sound depends on the best result in the pull; mythic and legendary share
        // one two-layer sound.
        switch (best) {
            case MYTHIC, LEGENDARY -> {
                ui.sound(SoundEvents.f_12496_, 0.55F, 1.0F);
                ui.sound(SoundEvents.f_11934_, 0.7F, 0.9F);
            }
            case EPIC -> ui.sound(SoundEvents.f_11930_, 0.7F, 1.1F);
            default -> ui.sound(SoundEvents.f_11928_, 0.6F, 1.35F);
        }
    }

    private void flipSound(WarpTier tier) {
        switch (tier) {
            case MYTHIC, LEGENDARY -> {
                ui.sound(SoundEvents.f_12275_, 0.8F, 0.72F);
                ui.sound(SoundEvents.f_144243_, 1.0F, 0.72F);
            }
            case EPIC -> ui.sound(SoundEvents.f_12275_, 0.5F, 1.35F);
            case RARE -> ui.sound(SoundEvents.f_12210_.m_203334_(), 0.7F, 1.65F);
            default -> ui.sound(SoundEvents.f_12215_.m_203334_(), 0.45F, 1.4F);
        }
    }

    void render(GuiGraphics graphics) {
        switch (stage) {
            case WARP -> renderWarp(graphics);
            case SPOTLIGHT -> renderSpotlight(graphics);
            case SUMMARY -> renderSummary(graphics);
        }
    }

    /**
     * Draws the warp: a dark veil, a spinning tunnel of rings and star streaks that speeds up
     * toward IMPACT_TICK, the meteor flying in from METEOR_TICK, then the detonation and a
     * whiteout.
     */
    private void renderWarp(GuiGraphics graphics) {
        WarpCanvas canvas = ui.canvas;
        float age = age();
        float w = canvas.width;
        float h = canvas.height;
        // materialize fades the warp layers in over the first 6 ticks.
        float materialize = WarpDraw.ease(age / 6.0F);
        if (age < 6.0F) {
            // WarpDraw.itemScale is static state shared by all item drawing, so it is set for the
            // idle screen's items only and restored in the finally block; if renderIdle threw,
            // later items would otherwise keep drawing shrunk.
            WarpDraw.itemScale = 1.0F - WarpDraw.easeOut(age / 4.0F);
            try {
                ui.renderIdle(graphics);
            } finally {
                WarpDraw.itemScale = 1.0F;
            }
        }

        float cx = w * 0.5F;
        float cy = h * 0.47F;
        float spin = Math.min(age, 60.0F);
        // Example at age 46: omega = 0.46 + 1.25 = 1.71. The cubic term makes the spin build
        // slowly and then surge near the impact; spin is capped at age 60.
        float omega = spin * 0.01F + (float) Math.pow(spin / IMPACT_TICK, 3.0) * 1.25F; // spin-up curve
        // Example at age 46: 0.01 + 3.75 × 2116 / 97336 ≈ 0.092, so the streaks lengthen with the
        // square of the age.
        float streak = 0.01F + 3.75F * spin * spin / (float) Math.pow(IMPACT_TICK, 3); // how stretched points are

        HudPainter cool = WarpDraw.paint(graphics, canvas, false);
        cool.rect(canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom, 0x03050B, 0.97F * materialize);
        WarpDraw.end(cool);

        HudPainter glow = WarpDraw.paint(graphics, canvas, true);
        float build = Mth.m_14036_((age - 24.0F) / 20.0F, 0.0F, 1.0F);
        // The glow grows 1.5 px per tick and shifts from blue to the best tier's colour between
        // ages 24 and 44.
        glow.glow(cx, cy, 80.0F + age * 1.5F, WarpDraw.mix(0x6E9BFF, best.color, build), 0.24F * materialize);
        for (int ring = 0; ring < 6; ring++) {
            // Six rings spaced a sixth of a cycle apart. frac wraps the phase, so each ring grows
            // from radius 6 to about 6·e^5.2 ≈ 1088 and then restarts; (1 − phase)·phase·4 fades
            // it in and out, peaking at 0.11 alpha at phase 0.5.
            float phase = frac(omega * 1.6F + ring / 6.0F);
            glow.circle(cx, cy, 6.0F * (float) Math.exp(phase * 5.2F), 0.8F + phase * 2.6F, 0x86A8FF,
                    (1.0F - phase) * phase * 4.0F * 0.11F * materialize);
        }

        // warp streaks: each star runs outward along its own ray from the centre,
        // stretched by its own speed
        for (int i = 0; i < 160; i++) {
            // Each of the 160 stars takes five fixed hash values from seeds i·7+1 to i·7+5, so its
            // ray, start, speed, phase and brightness stay the same on every frame.
            double angle = WarpDraw.hash(i * 7 + 1) * Math.PI * 2.0;
            float start = 10.0F + WarpDraw.hash(i * 7 + 2) * 60.0F;
            float layerSpeed = 0.5F + WarpDraw.hash(i * 7 + 3);
            // u falls as omega rises, and the distances below grow as u shrinks, so each star
            // moves outward; frac wraps it back to the centre. A u below 0.001 is pushed up by one
            // cycle so the division gives no huge distance.
            float u = frac(WarpDraw.hash(i * 7 + 4) - omega * layerSpeed);
            if (u < 0.001F) {
                u += 1.0F;
            }
            float tail = start / Math.max(0.025F, u);
            // The head has the larger divisor, so it sits nearer the centre than the tail.
            // Example: start 40, u 0.5, layerSpeed 1, streak 0.092 gives tail 80 and head ≈ 40 /
            // 0.888 ≈ 45.
            float head = start / (u + 0.02F + streak * layerSpeed * 4.0F);
            // Streaks whose near end is already beyond 900 px are not drawn.
            if (head > 900.0F) {
                continue;
            }
            float glare = materialize * Mth.m_14036_((1.0F - u) * 1.4F, 0.0F, 1.0F) * (0.35F + 0.65F * WarpDraw.hash(i * 7 + 5));
            // Every fifth star, 32 of the 160, takes the best tier's light colour.
            int color = i % 5 == 0 ? best.light : 0xC9DAFF;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            glow.line(cx + cos * head, cy + sin * head, cx + cos * tail, cy + sin * tail,
                    0.5F + (1.0F - u) * 1.8F, color, 0.0F, color, glare);
        }

        // METEOR_TICK: the meteor flies in from the upper right along an arc, trailing
        // a tail; it detonates at IMPACT_TICK
        if (age >= METEOR_TICK) {
            // t goes from 0 at METEOR_TICK to 1 at IMPACT_TICK over 22 ticks; squaring it into
            // flight makes the meteor accelerate.
            float t = Mth.m_14036_((age - METEOR_TICK) / (IMPACT_TICK - METEOR_TICK), 0.0F, 1.0F);
            float flight = t * t; // speeds up as it nears the centre
            // The meteor starts off screen above the right edge and ends at the tunnel centre.
            float sx = w + 70.0F;
            float sy = -50.0F;
            int segments = 24;
            float[] tx = new float[segments];
            float[] ty = new float[segments];
            float[] tw = new float[segments];
            int[] tc = new int[segments];
            float[] ta = new float[segments];
            for (int s = 0; s < segments; s++) {
                // Segment s trails the head by 0.03 of the flight, so the 24 segments span 0.69 of
                // it; segments that have not set off yet are held at the start point by the max
                // with zero.
                float along = Math.max(0.0F, flight - s * 0.03F);
                // The arc term bends the path: it is pushed left by 0.45 of it and down by all of
                // it, and it is zero at both ends of the flight.
                float arc = Mth.m_14031_(along * (float) Math.PI) * 46.0F;
                float lx = Mth.m_14179_(along, sx, cx) - arc * 0.45F;
                float ly = Mth.m_14179_(along, sy, cy) + arc;
                tx[s] = lx;
                ty[s] = ly;
                // Segment 0 is the head, at full width and alpha; width, alpha and colour fade
                // toward the tail, and width also grows from 3 to 12 with flight.
                float fade = 1.0F - s / (float) segments;
                tw[s] = fade * (3.0F + 9.0F * flight);
                tc[s] = WarpDraw.mix(best.color, best.light, fade);
                ta[s] = fade * fade * 0.95F;
            }
            glow.stroke(tx, ty, tw, tc, ta, segments);

            // The head segment carries the meteor's core glows and sparkle.
            float mx = tx[0];
            float my = ty[0];
            glow.glow(mx, my, 24.0F + 44.0F * flight, best.color, 0.6F);
            glow.glow(mx, my, 8.0F + 13.0F * flight, best.light, 0.95F);
            WarpDraw.sparkle(glow, mx, my, 11.0F + 28.0F * flight, age * 0.1, 0xFFFFFF, 0.9F);
            for (int s = 1; s < 12; s++) {
                // Eleven sparkles sit on every second segment from 2 to 22; their jitter of up to
                // ±5 px is reseeded with each whole tick of age, so they flicker once per tick.
                int idx = Math.min(segments - 1, s * 2);
                float jx = (WarpDraw.hash(s * 13 + (int) age) - 0.5F) * 10.0F;
                float jy = (WarpDraw.hash(s * 17 + (int) age) - 0.5F) * 10.0F;
                WarpDraw.sparkle(glow, tx[idx] + jx, ty[idx] + jy, 2.0F + WarpDraw.hash(s) * 2.5F,
                        s, best.light, ta[idx] * 0.9F);
            }
        }
        // IMPACT_TICK: detonation rings
        if (age >= IMPACT_TICK) {
            // t runs over the 12 ticks from IMPACT_TICK to WARP_END_TICK; the two rings expand to
            // 470 and 300 px while thinning and fading.
            float t = Mth.m_14036_((age - IMPACT_TICK) / (WARP_END_TICK - IMPACT_TICK), 0.0F, 1.0F);
            glow.circle(cx, cy, WarpDraw.easeOut(t) * 470.0F, 22.0F * (1.0F - t) + 1.0F, best.color, (1.0F - t) * 0.8F);
            glow.circle(cx, cy, WarpDraw.easeOut(t) * 300.0F, 10.0F * (1.0F - t) + 1.0F, best.light, (1.0F - t) * 0.7F);
            glow.glow(cx, cy, 120.0F + t * 320.0F, best.color, (1.0F - t) * 0.85F);
        }
        WarpDraw.end(glow);

        if (age >= IMPACT_TICK) {
            float t = Mth.m_14036_((age - IMPACT_TICK) / (WARP_END_TICK - IMPACT_TICK), 0.0F, 1.0F);
            // The whiteout ramps to full within the first 30% of the detonation, 3.6 ticks, and
            // then holds at 0.94 alpha until the warp ends.
            float flash = t < 0.3F ? t / 0.3F : 1.0F;
            HudPainter whiteout = WarpDraw.paint(graphics, canvas, false);
            whiteout.rect(canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom,
                    WarpDraw.mix(best.light, 0xFFFFFF, 0.55F), flash * 0.94F);
            WarpDraw.end(whiteout);
        }
        // The whole screen is a click target that calls advance; the skip button is registered
        // after it in skipButton.
        ui.buttons.add("reveal_advance", canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom, this::advance);
        skipButton(graphics);
    }

    /**
     * Draws the current spotlight: a tinted backdrop, rotating light rays around the floating
     * item, entry bursts, and a text panel at the lower left with tier, stars, name, count and
     * lore.
     */
    private void renderSpotlight(GuiGraphics graphics) {
        WarpCanvas canvas = ui.canvas;
        ItemStack stack = items.get(spotlights.get(spotIndex));
        WarpTier tier = WarpTier.of(stack);
        WarpTheme theme = WarpTheme.of(stack);
        float age = age();
        float w = canvas.width;
        float h = canvas.height;
        // The item slides in from 70 px to the right over the first 12 ticks and then bobs by up
        // to 3 px.
        float slideIn = (1.0F - WarpDraw.easeOut(age / 12.0F)) * 70.0F;
        float cx = w * 0.61F + slideIn;
        float cy = h * 0.45F + Mth.m_14031_(ui.time * 0.05F) * 3.0F;

        // In this method the local stage is the backdrop painter, not the stage field.
        HudPainter stage = WarpDraw.paint(graphics, canvas, false);
        stage.quad(canvas.screenLeft, canvas.screenTop, WarpDraw.mix(tier.deep, theme.dark(), 0.5F), 1.0F,
                canvas.screenRight, canvas.screenTop, WarpDraw.mix(tier.deep, theme.mid(), 0.35F), 1.0F,
                canvas.screenRight, canvas.screenBottom, 0x020308, 1.0F,
                canvas.screenLeft, canvas.screenBottom, 0x020308, 1.0F);
        stage.glow(w * 0.22F, h * 0.28F, 260.0F, theme.mid(), 0.45F);
        stage.glow(w * 0.85F, h * 0.95F, 240.0F, tier.deep, 0.7F);
        stage.rectH(canvas.screenLeft, canvas.screenTop, w * 0.55F, canvas.screenBottom, 0x000000, 0.5F, 0x000000, 0.0F);
        WarpDraw.end(stage);

        HudPainter beams = WarpDraw.paint(graphics, canvas, true);
        beams.glow(cx, cy, 240.0F, tier.color, 0.32F);
        beams.glow(cx, cy, 112.0F, tier.light, 0.26F);
        double spin = ui.time * 0.004;
        int rays = 18;
        for (int i = 0; i < rays; i++) {
            double a1 = spin + i * Math.PI * 2.0 / rays;
            double a2 = a1;
            // Even rays are twice as wide and nearly twice as bright as odd ones; each is a
            // triangle that fades to nothing 420 px out.
            double half = (i % 2 == 0) ? 0.07 : 0.035;
            float len = 420.0F;
            beams.tri(cx, cy, tier.light, (i % 2 == 0) ? 0.11F : 0.06F,
                    cx + (float) Math.cos(a1 - half) * len, cy + (float) Math.sin(a1 - half) * len, tier.color, 0.0F,
                    cx + (float) Math.cos(a2 + half) * len, cy + (float) Math.sin(a2 + half) * len, tier.color, 0.0F);
        }
        beams.circle(cx, cy, 130.0F, 1.0F, tier.light, 0.28F);
        // Stepping by 2 of 40 positions gives 20 dashes around a 116 px ring, turning opposite to
        // the rays.
        for (int i = 0; i < 40; i += 2) {
            double a0 = -ui.time * 0.005 + i * Math.PI * 2.0 / 40.0;
            beams.ring(cx, cy, 116.0F, 1.6F, a0, a0 + 0.10210176124166828, tier.color, 0.3F);
        }
        // flat glow beneath the item
        beams.glow(cx, cy + 98.0F, 120.0F, 16.0F, tier.color, 0.4F, 0.0F);

        // expanding ring on spotlight entry
        if (age < 24.0F) {
            // A ring pops out to 360 px over the first 24 ticks of each spotlight.
            float pop = age / 24.0F;
            beams.circle(cx, cy, WarpDraw.easeOut(pop) * 360.0F, 9.0F * (1.0F - pop) + 0.5F, tier.light, (1.0F - pop) * 0.85F);
        }
        for (int i = 0; i < 38; i++) {
            double ang = WarpDraw.hash(i * 11 + 3) * Math.PI * 2.0;
            // 38 sparkles fly out to between 70 and 330 px over 26 ticks and are gone by age 40.
            float reach = WarpDraw.easeOut(Math.min(1.0F, age / 26.0F)) * (70.0F + WarpDraw.hash(i * 11 + 4) * 260.0F);
            float fade = 1.0F - Mth.m_14036_(age / 40.0F, 0.0F, 1.0F);
            WarpDraw.sparkle(beams, cx + (float) Math.cos(ang) * reach, cy + (float) Math.sin(ang) * reach,
                    2.0F + WarpDraw.hash(i) * 3.5F, ang, tier.light, fade * 0.9F);
        }
        // drifting motes rising around the item
        for (int i = 0; i < 26; i++) {
            float speed = 0.3F + WarpDraw.hash(i * 5 + 21) * 0.5F;
            float life = 280.0F;
            // Each mote rises through a 280 px cycle at its own speed and hash offset; fade peaks
            // halfway up and is zero at both ends.
            float rise = (ui.time * speed + WarpDraw.hash(i * 5 + 22) * life) % life;
            float mx = cx + (WarpDraw.hash(i * 5 + 23) - 0.5F) * 360.0F;
            float my = cy + 140.0F - rise;
            float fade = Mth.m_14031_(rise / life * (float) Math.PI) * 0.5F;
            beams.diamond(mx, my, 1.2F, 2.4F, ui.time * 0.03 + i, tier.light, fade);
        }
        WarpDraw.end(beams);

        // The item overshoots and settles at 172 px once age reaches 11.
        float scale = 172.0F * (0.55F + 0.45F * WarpDraw.easeOutBack(age / 11.0F));
        WarpDraw.item(graphics, stack, cx, cy, scale, 0.0F);

        // the mystic shades ride in on the pull that broke the drought
        if (spotlights.get(spotIndex) == shades && age > SHADES_FROM) {
            float apparition = Mth.m_14036_((age - SHADES_FROM) / SHADES_TICKS, 0.0F, 1.0F);
            graphics.m_280168_().m_85836_();
            // Pushed 400 forward in depth so the shades draw over the item; the pose is popped
            // straight after.
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            DealShades.drawGui(graphics, cx, cy - scale * 0.16F, scale * 0.70F, apparition, h * 0.6F, 1.0F);
            graphics.m_280168_().m_85849_();
            // shadesClicked makes the click sound play once, when the apparition first completes.
            if (apparition >= 1.0F && !shadesClicked) {
                shadesClicked = true;
                DealShades.clickUi();
            }
        }

        float cardT = WarpDraw.easeOut((age - 3.0F) / 10.0F);
        float fade = WarpDraw.ease((age - 3.0F) / 8.0F);
        float px = 46.0F - (1.0F - cardT) * 30.0F;
        float py = h - 134.0F;
        MutableComponent tierLabel = Component.m_237115_(tier.labelKey);
        float panelWidth = WarpDraw.width(ui.font, tierLabel, 0.75F) + 12.0F;
        HudPainter panel = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(panel, px, py, px + panelWidth, py + 13.0F, 6.5F, tier.color, fade);
        // Stars pop in one after another, 2 ticks apart, from age 8; a star whose pop value is not
        // yet positive is skipped.
        for (int star = 0; star < tier.stars; star++) {
            float pop = WarpDraw.easeOutBack((age - 8.0F - star * 2.0F) / 5.0F);
            if (pop <= 0.0F) {
                continue;
            }
            panel.star(px + 7.0F + star * 15.0F, py + 53.0F, 5, 6.0F * pop, 2.8F * pop, -Math.PI / 2.0, tier.color, fade);
        }
        WarpDraw.end(panel);
        WarpDraw.text(graphics, ui.font, tierLabel, px + 6.0F, py + 3.0F, 0.75F, WarpDraw.argb(0x16110A, fade), false, 0.0F);

        Component name = WarpDraw.fit(ui.font, WarpDraw.plain(stack.m_41786_()), w * 0.48F, 2.5F);
        WarpDraw.bold(graphics, ui.font, name, px, py + 19.0F, 2.5F, WarpDraw.argb(0xFFFFFF, fade), true, 0.0F);
        // The count label appears only for stacks of more than one and is placed right after the
        // scaled name.
        if (stack.m_41613_() > 1) {
            WarpDraw.text(graphics, ui.font, Component.m_237113_("×" + stack.m_41613_()),
                    px + WarpDraw.width(ui.font, name, 2.5F) + 8.0F, py + 27.0F, 1.25F,
                    WarpDraw.argb(0xFFFFFF, fade * 0.8F), true, 0.0F);
        }
        ui.lore(stack).ifPresent(lore -> WarpDraw.paragraph(graphics, ui.font, lore, px, py + 66.0F,
                Math.min(260.0F, w * 0.42F), 0.75F, 9.0F, WarpDraw.argb(0xFFFFFF, 0.72F * fade), 3, true, 0.0F));

        // The position counter is shown only when there is more than one spotlight.
        if (spotlights.size() > 1) {
            WarpDraw.text(graphics, ui.font, Component.m_237113_((spotIndex + 1) + " / " + spotlights.size()),
                    20.0F, 16.0F, 1.0F, WarpDraw.argb(0xFFFFFF, 0.6F), true, 0.0F);
        }

        // The continue hint fades in from age 14 and then pulses between about 0.15 and 0.75
        // alpha.
        float hint = WarpDraw.ease((age - 14.0F) / 6.0F) * (0.45F + 0.3F * Mth.m_14031_(ui.time * 0.12F));
        WarpDraw.centered(graphics, ui.font, Component.m_237115_("gui.fantasyweapons.loot_token.click_continue"),
                w * 0.5F, h - 20.0F, 0.75F, WarpDraw.argb(0xFFFFFF, hint), true, 0.0F);
        // A white exposure flash, tinted by tier, fades out over the first 7 ticks of each
        // spotlight.
        if (age < 7.0F) {
            HudPainter exposure = WarpDraw.paint(graphics, canvas, false);
            exposure.rect(canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom,
                    WarpDraw.mix(tier.light, 0xFFFFFF, 0.6F), (1.0F - age / 7.0F) * 0.9F);
            WarpDraw.end(exposure);
        }
        ui.buttons.add("reveal_advance", canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom, this::advance);
        // separate target over the item so hovering it can show its tooltip
        ui.buttons.add("reveal_item", cx - scale * 0.35F, cy - scale * 0.35F, cx + scale * 0.35F, cy + scale * 0.35F, this::advance);
        // Checked after the item target is added this frame so the hover state matches the current
        // layout.
        if (ui.buttons.hot("reveal_item") && age > SPOTLIGHT_ENTRY) {
            // tooltip only after the entry animation
            ui.hoveredStack = stack;
        }
        skipButton(graphics);
    }

    /**
     * Draws the skip pill 16 px from the right edge, sized to the label plus 34 px for padding and
     * chevrons, and registers it to call skipAll.
     */
    private void skipButton(GuiGraphics graphics) {
        WarpCanvas canvas = ui.canvas;
        float right = canvas.width - 16.0F;
        MutableComponent label = Component.m_237115_("gui.fantasyweapons.loot_token.skip");
        float width = WarpDraw.width(ui.font, label, 1.0F) + 34.0F;
        float left = right - width;
        float top = 11.0F;
        float bottom = 29.0F;
        float hover = ui.buttons.hover("reveal_skip");
        HudPainter box = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(box, left, top, right, bottom, 9.0F, 0x090D14, 0.45F + hover * 0.2F);
        WarpDraw.roundedOutline(box, left, top, right, bottom, 9.0F, 1.0F, 0xFFFFFF, 0.35F + hover * 0.5F);
        WarpDraw.chevrons(box, right - 13.0F, (top + bottom) * 0.5F, 7.0F, 0xFFFFFF, 0.9F);
        WarpDraw.end(box);
        WarpDraw.text(graphics, ui.font, label, left + 10.0F, top + 5.0F, 1.0F, 0xFFFFFFFF, false, 0.0F);
        ui.buttons.add("reveal_skip", left, top, right, bottom, this::skipAll);
    }

    /**
     * Draws the summary: the pool backdrop and title, the card grid, then either a skip hint while
     * cards still turn or the status line and action buttons once settled.
     */
    private void renderSummary(GuiGraphics graphics) {
        WarpCanvas canvas = ui.canvas;
        float w = canvas.width;
        float h = canvas.height;
        LootTokenPoolInfo info = ui.pool(poolId);
        // Falls back to the standard theme and the normal pool title when the pool lookup returns
        // null.
        WarpTheme theme = info == null ? WarpTheme.STANDARD : WarpUi.themeFor(info);
        ui.renderBackdrop(graphics, theme);
        HudPainter veil = WarpDraw.paint(graphics, canvas, false);
        veil.rect(canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom, 0x000000, 0.32F);
        WarpDraw.end(veil);
        ui.renderTopBar(graphics,
                Component.m_237115_("gui.fantasyweapons.loot_token.results"),
                info == null ? Component.m_237115_("gui.fantasyweapons.loot_token.pool.normal") : info.title());

        if (!settled) {
            // Starts at y = 32 so the top bar stays outside the click-to-skip area, and is only
            // registered before settling.
            ui.buttons.add("summary_skip", canvas.screenLeft, 32.0F, canvas.screenRight, canvas.screenBottom, this::advance);
        }

        int count = items.size();
        boolean single = count == 1;
        float cardW = single ? 112.0F : 76.0F;
        float cardH = single ? 156.0F : 106.0F;
        float gap = 12.0F;
        float slant = single ? 9.0F : 7.0F;
        // One large card for a single result, otherwise up to five small cards per row. Example
        // for 10 results: 2 rows, bank width 5·76 + 4·12 + 7 = 435 and bank height 2·106 + 12 =
        // 224.
        int perRow = single ? 1 : Math.min(5, count);
        int rows = (count + perRow - 1) / perRow;
        float bankW = perRow * cardW + (perRow - 1) * gap + slant;
        float bankH = rows * cardH + (rows - 1) * gap;
        float bankX = (w - bankW) * 0.5F;
        // The bank starts at y = 54 and is centred in the space that leaves 60 px at the bottom
        // for the actions, but never moves above 54 when it does not fit.
        float bankY = 54.0F + Math.max(0.0F, (h - 60.0F - 54.0F - bankH) * 0.5F);

        for (int i = 0; i < count; i++) {
            float x = bankX + (i % perRow) * (cardW + gap);
            float y = bankY + (i / perRow) * (cardH + gap);
            renderCard(graphics, i, x, y, cardW, cardH, slant);
        }

        float actionFade = settled ? WarpDraw.ease((ui.time - settledTick) / 6.0F) : 0.0F;
        int dissolvable = 0;
        for (ItemStack stack : items) {
            // Counts results that LootTokenPools marks as refined rewards; each is worth 3 in the
            // dissolve status and button labels.
            if (LootTokenPools.isRefinedReward(stack)) {
                dissolvable++;
            }
        }
        if (settled) {
            Component status = dissolvable > 0
                    ? Component.m_237110_("gui.fantasyweapons.loot_token.result_dissolve_summary",
                    dissolvable, dissolvable * 3)
                    : Component.m_237115_("gui.fantasyweapons.loot_token.result_saved");
            WarpDraw.centered(graphics, ui.font, status, w * 0.5F, 38.0F, 0.75F,
                    WarpDraw.argb(dissolvable > 0 ? 0xFFFFFF : 0xFFE3A3, 0.75F * actionFade), true, 0.0F);
            renderActions(graphics, dissolvable, actionFade);
        } else {
            // Before settling, a pulsing hint near the bottom shows instead of the actions.
            float hint = 0.4F + 0.25F * Mth.m_14031_(ui.time * 0.12F);
            WarpDraw.centered(graphics, ui.font, Component.m_237115_("gui.fantasyweapons.loot_token.click_skip"),
                    w * 0.5F, h - 24.0F, 0.75F, WarpDraw.argb(0xFFFFFF, hint), true, 0.0F);
        }
    }

    /**
     * Lays out four buttons, 522 px wide in all with gaps, centred on the screen, sliding up 8 px
     * as fade rises. Each sends a warehouse action with argument 0.
     */
    private void renderActions(GuiGraphics graphics, int dissolvable, float fade) {
        WarpCanvas canvas = ui.canvas;
        float height = 22.0F;
        float y = canvas.height - 44.0F + (1.0F - fade) * 8.0F;
        float[] widths = new float[]{116.0F, 116.0F, 116.0F, 144.0F};
        float gap = 10.0F;
        float total = widths[0] + widths[1] + widths[2] + widths[3] + gap * 3.0F;
        float x = (canvas.width - total) * 0.5F;
        // All four buttons are disabled while ui.pendingAction is set.
        boolean enabled = !ui.pendingAction;
        MutableComponent dissolveText = dissolvable > 0
                ? Component.m_237110_("gui.fantasyweapons.loot_token.dissolve_value",
                dissolvable * 3)
                : Component.m_237115_("gui.fantasyweapons.loot_token.dissolve");
        ui.darkButton(graphics, "act_dissolve", x, y, x + widths[0], y + height,
                dissolveText,
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.DISSOLVE_CURRENT, 0L), enabled && dissolvable > 0,
                List.of(Component.m_237115_("gui.fantasyweapons.loot_token.dissolve_tooltip")));
        x += widths[0] + gap;
        ui.darkButton(graphics, "act_store", x, y, x + widths[1], y + height,
                Component.m_237115_("gui.fantasyweapons.loot_token.store_current"),
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.STORE_CURRENT, 0L), enabled,
                List.of(Component.m_237115_("gui.fantasyweapons.loot_token.store_tooltip")));
        x += widths[1] + gap;
        ui.darkButton(graphics, "act_claim", x, y, x + widths[2], y + height,
                Component.m_237115_("gui.fantasyweapons.loot_token.claim_all"),
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.CLAIM_CURRENT, 0L), enabled,
                List.of(Component.m_237115_("gui.fantasyweapons.loot_token.claim_tooltip")));
        x += widths[2] + gap;
        // Rerolling ten needs at least ten tokens held.
        boolean reroll = enabled && ui.tokenCount >= 10;
        ui.primaryButton(graphics, "act_reroll", x, y, x + widths[3], y + height,
                Component.m_237115_("gui.fantasyweapons.loot_token.reroll_ten"), WarpTier.LEGENDARY.color, reroll,
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.REROLL_TEN, 0L),
                List.of(Component.m_237115_("gui.fantasyweapons.loot_token.reroll_tooltip")));
        // A token icon is drawn over the left end of the reroll button.
        WarpDraw.item(graphics, new ItemStack(MyMod.LOOT_TOKEN.get()), x + 14.0F, y + height * 0.5F, 14.0F, 0.0F);
    }

    /**
     * One result card: the card back until its flip turns it, then the slanted face with the
     * item, its name and stars, and a spreading light burst for a five-star.
     */
    private void renderCard(GuiGraphics graphics, int index, float left, float top, float w, float h, float slant) {
        WarpCanvas canvas = ui.canvas;
        ItemStack stack = items.get(index);
        WarpTier tier = WarpTier.of(stack);
        // Before enterSummary, flipTick is Integer.MAX_VALUE, so flipped is hugely negative and
        // turn is 0. The face is drawn from turn 0.5, 2.5 ticks into the flip.
        float flipped = ui.time - flipTick[index];
        float turn = Mth.m_14036_(flipped / FLIP_TICKS, 0.0F, 1.0F);
        boolean face = turn >= 0.5F;
        // squash scales the card horizontally to fake the turn; the 0.03 floor keeps the card from
        // collapsing to zero width at the midpoint.
        float squash = Math.max(0.03F, Math.abs(Mth.m_14089_(turn * (float) Math.PI)));
        // Cards are dealt 1.2 ticks apart; a card is skipped entirely until deal passes 0.01. This
        // return comes before the pose push, so the push and pop below stay paired.
        float deal = WarpDraw.easeOut((ui.time - stageTick - index * 1.2F) / 6.0F);
        if (deal <= 0.01F) {
            return;
        }
        String buttonId = "card:" + index;
        float hover = settled ? ui.buttons.hover(buttonId) : 0.0F;
        float lift = hover * 3.0F;
        float cx = left + (w + slant) * 0.5F;
        float cy = top + h * 0.5F;
        // The card rises 16 px into place while being dealt, and a hovered settled card lifts 3 px
        // more.
        float dealY = (1.0F - deal) * 16.0F - lift;
        graphics.m_280168_().m_85836_();
        // Translating to the card centre, scaling, and translating back squashes the card about
        // its own centre instead of the screen origin.
        graphics.m_280168_().m_252880_(cx, cy + dealY, 0.0F);
        graphics.m_280168_().m_85841_(squash, 1.0F, 1.0F);
        graphics.m_280168_().m_252880_(-cx, -cy, 0.0F);

        float[][] outline = WarpDraw.slantPath(left, top, left + w, top + h, slant);
        if (!face) {
            HudPainter back = WarpDraw.paint(graphics, canvas, false);
            WarpDraw.shadow(back, left, top, left + w + slant, top + h, 4.0F, 4.0F, 0.3F * deal);
            WarpDraw.fillPath(back, outline[0], outline[1], 4, top, top + h, 0x1E2740, deal, 0x0B0F19, deal);
            // The inner border scales the slant by (h − 8) / h so its edges keep the same angle as
            // the outer outline.
            float[][] rune = WarpDraw.slantPath(left + 4.0F, top + 4.0F, left + w - 4.0F, top + h - 4.0F,
                    slant * (h - 8.0F) / h);
            WarpDraw.closedStroke(back, rune[0], rune[1], 4, 1.0F, 0xE8C67A, 0.55F * deal);
            WarpDraw.closedStroke(back, outline[0], outline[1], 4, 1.0F, 0xFFFFFF, 0.25F * deal);
            float packX = cx - slant * 0.0F;
            float packY = cy;
            back.diamondOutline(packX, packY, w * 0.34F, 0.0, 1.0F, 0xE8C67A, 0.45F * deal);
            WarpDraw.sparkle(back, packX, top + 14.0F, 4.0F, 0.0, 0xE8C67A, 0.7F * deal);
            WarpDraw.sparkle(back, packX, top + h - 14.0F, 4.0F, 0.0, 0xE8C67A, 0.7F * deal);
            WarpDraw.end(back);
            float rune2 = w * 0.42F;
            WarpDraw.texture(graphics, CARD_BACK, packX - rune2 * 0.5F, packY - rune2 * 0.5F, rune2, rune2, 0xFFFFFF, 0.92F * deal, false);
            HudPainter rimLight = WarpDraw.paint(graphics, canvas, false);
            WarpDraw.roundedOutline(rimLight, packX - rune2 * 0.5F - 1.5F, packY - rune2 * 0.5F - 1.5F,
                    packX + rune2 * 0.5F + 1.5F, packY + rune2 * 0.5F + 1.5F, 2.0F, 1.2F, 0xE8C67A, 0.8F * deal);
            WarpDraw.end(rimLight);
        } else {
            // A five-star face pulses its glow and edge alpha between 0.5 and 1.0 with time; each
            // card is offset by its index so they are out of step.
            float petal = tier.fiveStar() ? 0.75F + 0.25F * Mth.m_14031_(ui.time * 0.15F + index) : 1.0F;
            HudPainter god = WarpDraw.paint(graphics, canvas, true);
            if (tier.fiveStar()) {
                god.glow(cx, cy, w * 0.95F, h * 0.72F, tier.color, 0.32F * petal, 0.0F);
            }
            // The five-star burst starts 2.5 ticks after the flip, when the face first shows, and
            // spreads and fades over 16 ticks.
            float flashAge = flipped - 2.5F;
            if (tier.fiveStar() && flashAge > 0.0F && flashAge < 16.0F) {
                float spread = flashAge / 16.0F;
                god.glow(cx, cy, 70.0F + spread * 90.0F, tier.light, (1.0F - spread) * 0.7F);
                god.circle(cx, cy, 20.0F + WarpDraw.easeOut(spread) * 110.0F, 5.0F * (1.0F - spread) + 0.5F,
                        tier.color, (1.0F - spread) * 0.9F);
            }
            WarpDraw.end(god);

            HudPainter card = WarpDraw.paint(graphics, canvas, false);
            WarpDraw.shadow(card, left, top, left + w + slant, top + h, 4.0F, 4.0F, 0.3F);
            WarpDraw.fillPath(card, outline[0], outline[1], 4, top, top + h,
                    0x121826, 0.97F, WarpDraw.mix(tier.deep, tier.color, 0.5F), 0.97F);
            float bandTop = top + h - 30.0F;
            // Shifts the band's top corners by the slant at that height so its sides lie on the
            // card's slanted edges.
            float bandShift = slant * (top + h - bandTop) / h;
            WarpDraw.fillPath(card, new float[]{left + bandShift, left + w + bandShift, left + w, left},
                    new float[]{bandTop, bandTop, top + h, top + h}, 4, bandTop, top + h,
                    0x000000, 0.2F, 0x000000, 0.5F);
            WarpDraw.end(card);

            HudPainter art = WarpDraw.paint(graphics, canvas, true);
            art.glow(cx + slant * 0.1F, top + h * 0.4F, w * 0.62F, tier.color, 0.42F);
            WarpDraw.end(art);

            HudPainter edges = WarpDraw.paint(graphics, canvas, false);
            WarpDraw.closedStroke(edges, outline[0], outline[1], 4, 1.1F,
                    hover > 0.01F ? 0xFFFFFF : tier.color, (0.65F + hover * 0.35F) * petal);
            edges.line(left, top + h, left + w, top + h, 2.2F, tier.color, 1.0F);
            WarpDraw.starRow(edges, tier.stars, cx - slant * 0.25F, top + h - 21.0F,
                    w >= 100.0F ? 3.4F : 2.6F, 1.1F, tier.color, 1.0F);
            WarpDraw.end(edges);

            WarpDraw.item(graphics, stack, cx + slant * 0.08F, top + h * 0.4F,
                    w * 0.6F * (1.0F + (turn >= 1.0F ? 0.0F : 0.12F * (1.0F - turn))), 0.0F);
            Component name = WarpDraw.fit(ui.font, WarpDraw.plain(stack.m_41786_()), w - 6.0F, 0.75F);
            WarpDraw.centered(graphics, ui.font, name, cx - slant * 0.4F, top + h - 13.0F, 0.75F,
                    WarpDraw.argb(tier.fiveStar() ? tier.light : 0xFFFFFF, 1.0F), true, 0.0F);
            if (stack.m_41613_() > 1) {
                WarpDraw.right(graphics, ui.font, Component.m_237113_("×" + stack.m_41613_()),
                        left + w + slant - 6.0F, top + 6.0F, 0.75F, 0xFFFFFFFF, true, 0.0F);
            }
            if (settled) {
                // A settled card's button does nothing on click; it exists only to track hover for
                // the lift and tooltip.
                ui.buttons.add(buttonId, left, top, left + w + slant, top + h, () -> {});
                // hovering a settled card shows the item's tooltip
                if (ui.buttons.hot(buttonId)) {
                    ui.hoveredStack = stack;
                }
            }
        }
        // Pops the pose pushed before drawing, for both the back and the face branch.
        graphics.m_280168_().m_85849_();
    }

    /**
     * Wraps a value by subtracting Mth.m_14143_ of it; the ring phases and star positions above
     * use it to cycle.
     */
    private static float frac(float value) {
        return value - Mth.m_14143_(value);
    }
}
