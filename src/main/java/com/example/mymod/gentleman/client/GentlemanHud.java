/*
 * Draws the client overlay for the Gentleman arena from the last state and trial packets, which
 * receive and receiveTrial keep in static fields. register adds render above the boss bar overlay,
 * and GentlemanDread's render above the vignette. render returns early unless the state is active
 * and the player is in the arena dimension. Otherwise it samples the knight's health through track
 * and draws either the prayer header (STAGING, DEFENSE) or the duel plate (DUEL). Both layouts
 * share healthBar and revives and time every flash, pulse and fade against the clock from time().
 * Each layout draws shapes in a HudPainter batch between begin and end, then places text with
 * WarpDraw; duel stacks fact cards below the bar, each returning its bottom edge so the next one
 * starts under it.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.GentlemanTrial;
import com.example.mymod.gentleman.GentlemanTrialPacket;
import com.example.mymod.gentleman.defense.GentlemanWaves;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Overlay for the Gentleman arena: the prayer header with its day thread during staging and defense,
 * and the knight's plate with its fact cards during the duel.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GentlemanHud {

    /**
     * RGB colours without an alpha byte; every use passes a separate alpha, either to
     * WarpDraw.argb or as a HudPainter argument next to the colour.
     */
    private static final int GOLD = 0xE8C66A;
    private static final int PALE_GOLD = 0xF3E3B5;
    private static final int NIGHT = 0x5A6FA8;
    private static final int ROSE = 0xC0384E;
    private static final int ROSE_DARK = 0x3A1119;
    private static final int PARCHMENT = 0xE9DFC8;
    private static final int MUTED = 0xA89C86;
    private static final int INK = 0x0C0A0F;
    private static final int EMBER = 0xE0643C;
    private static final int SILVER = 0xB8C4D6;
    private static final int LEAF = 0x6F8F4A;

    /**
     * Latest packets from receive and receiveTrial, read by every frame of render; both start as
     * the INACTIVE constant of their packet type.
     */
    private static GentlemanStatePacket state = GentlemanStatePacket.INACTIVE;
    private static GentlemanTrialPacket trial = GentlemanTrialPacket.INACTIVE;
    /**
     * Trailing fraction drawn behind the live fill. -1 means unset, so the next healthBar call
     * snaps it to the current fraction instead of easing from a stale value.
     */
    private static float shownHealth = -1.0F;
    /**
     * Raw health from the previous track call. -1 means there is no earlier sample, so the first
     * sample after a reset marks neither a heal nor a hurt.
     */
    private static float lastHealth = -1.0F;
    /**
     * These stamps start far in the past so that windows such as time - healedAt < 30 or time -
     * hurtAt < 8 read as long over before any event is recorded.
     */
    private static long healedAt = Long.MIN_VALUE / 2;
    private static long hurtAt = Long.MIN_VALUE / 2;
    /**
     * Stamped by receiveTrial when a trial turns active; trialCard fades the trial caption by the
     * time since this stamp.
     */
    private static long trialSeenAt = Long.MIN_VALUE / 2;
    /** Game time at which the knight was last seen taking his vow. */
    private static long swornAt = Long.MIN_VALUE / 2;
    /** Whether the last sighting carried a vow - so the taking can be marked the tick it happens. */
    private static boolean wasSworn;
    /**
     * Edge trackers for duel. courtSeenAt and markSeenAt take the time() value on the frame
     * wasCourt or wasMarked flips from false to true. Unlike the stamps above, they start at zero.
     */
    private static long courtSeenAt;
    private static long markSeenAt;
    private static boolean wasCourt;
    private static boolean wasMarked;
    /**
     * How long a card's caption stays fully shown, on the same clock as time(); hint() fades it
     * out over the 20 after this.
     */
    private static final float HINT_TICKS = 140.0F;

    private GentlemanHud() {}

    /**
     * Stores the packet as is; render uses it on its next frame.
     */
    public static void receive(GentlemanStatePacket state) {
        GentlemanHud.state = state;
    }

    public static void receiveTrial(GentlemanTrialPacket trial) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the inactive-to-active edge stamps trialSeenAt, so repeated active packets in one
        // trial do not restart the caption's fade. When f_91073_ is null the stamp is skipped and
        // the old value stays.
        if (trial.active() && !GentlemanHud.trial.active() && minecraft.f_91073_ != null) {
            trialSeenAt = minecraft.f_91073_.m_46467_();
        }
        // Assigned after the check because the check compares against the previous packet.
        GentlemanHud.trial = trial;
    }

    /**
     * Gives other client code the last state packet received.
     */
    public static GentlemanStatePacket state() {
        return state;
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Two overlays: render above BOSS_EVENT_PROGRESS and GentlemanDread.render above VIGNETTE.
        // The ids "gentleman_arena" and "gentleman_dread" must differ for the two registrations.
        event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "gentleman_arena", GentlemanHud::render);
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "gentleman_dread", GentlemanDread::render);
    }

    private static void render(
        ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Any failed condition hides the overlay for this frame: an inactive state, a null
        // f_91073_ or f_91074_, a set f_92062_ flag, or a level outside GentlemanArena.DIMENSION.
        if (!state.active() || minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
            || !minecraft.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
            // Resetting here means the first sample after the overlay returns starts fresh, so a
            // health change while hidden never flashes. Because wasSworn is cleared, a vow still
            // in place on return is stamped anew and its card shows again.
            lastHealth = -1.0F;
            shownHealth = -1.0F;
            wasSworn = false;
            return;
        }
        GentlemanRun.Phase phase = state.phaseValue();
        // Ticks since the phase began plus partialTick, so animations move between ticks; e.g. a
        // clock of 1040, phaseStart 1000 and partialTick 0.5 give 40.5.
        float elapsed = minecraft.f_91073_.m_46467_() - state.phaseStart() + partialTick;
        // The knight is looked up by id every frame. A missing entity or one that is not a
        // LivingEntity becomes null, which health() turns into an empty bar.
        LivingEntity knight = minecraft.f_91073_.m_6815_(state.knightId()) instanceof LivingEntity living ? living : null;
        // track runs before either layout so healedAt and hurtAt already hold this frame's change
        // when healthBar reads them.
        track(knight, minecraft.f_91073_.m_46467_());
        float centerX = width / 2.0F;
        switch (phase) {
            case STAGING, DEFENSE -> prayer(graphics, minecraft.f_91062_, centerX, phase, elapsed, knight);
            case DUEL -> duel(graphics, minecraft.f_91062_, centerX, elapsed, knight);
            // Phases other than STAGING, DEFENSE and DUEL draw nothing. They also clear the
            // samples track just took, so the next phase's bar starts from the health it finds.
            default -> {
                lastHealth = -1.0F;
                shownHealth = -1.0F;
            }
        }
    }

    /**
     * Notes the game time whenever the knight's health rises or falls, so the bar can flash.
     */
    private static void track(LivingEntity knight, long time) {
        if (knight == null) {
            return;
        }
        float current = knight.m_21223_();
        // The thresholds differ: a rise must exceed half a point to count as a heal, while any
        // drop beyond 0.01 counts as a hurt. From 20, a reading of 20.3 marks nothing and 19.9
        // marks hurtAt.
        if (lastHealth >= 0.0F) {
            if (current > lastHealth + 0.5F) {
                healedAt = time;
            } else if (current < lastHealth - 0.01F) {
                hurtAt = time;
            }
        }
        lastHealth = current;
    }

    /**
     * The f_91073_ clock plus m_91296_ as a fraction; 0 when there is no level. Flash, pulse and
     * fade timings, and the stamps taken in duel, all use this value.
     */
    private static float time() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0.0F : minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
    }

    // ---------------------------------------------------------------------------------------
    //  Prayer
    // ---------------------------------------------------------------------------------------

    private static void prayer(
        GuiGraphics graphics, Font font, float centerX, GentlemanRun.Phase phase, float elapsed, LivingEntity knight
    ) {
        // During staging the day thread stays at 0 and day() gets -1 for elapsed, so no hour mark
        // lights up or rings.
        boolean staging = phase == GentlemanRun.Phase.STAGING;
        // Phase length in ticks, floored at 1 so the divisions by length below never divide by
        // zero.
        float length = Math.max(1, state.phaseTicks());
        float day = staging ? 0.0F : Mth.m_14036_(elapsed / length, 0.0F, 1.0F);
        float time = time();
        // Whole seconds left, rounded up and never below 0. With length 2400 and elapsed 2381,
        // ceil(19/20) = 1, so the clock reads 0:01 until the phase's last tick passes.
        int remaining = Math.max(0, (int) Math.ceil((length - elapsed) / 20.0F));
        Component heading = text(staging ? "hud.staging" : "hud.prayer");
        // Minutes and two-digit seconds; 125 seconds shows as 2:05.
        Component clock = Component.m_237113_((remaining / 60) + ":" + String.format("%02d", remaining % 60));
        float headingSize = 1.0F;
        float clockSize = 1.0F;
        float separator = 12.0F;
        float headingWidth = WarpDraw.width(font, heading, headingSize);
        float clockWidth = WarpDraw.width(font, clock, clockSize);
        float block = headingWidth + separator + clockWidth;
        // Each side of the pennant is at least 58 wide, and otherwise wraps heading and clock with
        // 26 to spare. Heading 60 and clock 24 give 42 + 26 = 68.
        float halfWidth = Math.max(58.0F, (headingWidth + clockWidth) * 0.5F + 26.0F);
        // Shapes go into this batch first; the text calls come only after painter.end().
        HudPainter painter = HudPainter.begin(graphics, false);
        // Soft shade behind the header.
        painter.glow(centerX, 32.0F, 120.0F, 22.0F, INK, 0.32F, 0.0F);
        pennant(painter, centerX, 3.0F, 17.0F, halfWidth, 1.0F);
        float left = centerX - block * 0.5F;
        // The rose diamond sits in the middle of the 12-unit gap between heading and clock.
        painter.diamond(left + headingWidth + separator * 0.5F, 10.0F, 1.6F, ROSE, 0.95F);
        day(painter, centerX, 24.0F, 86.0F, staging ? -1.0F : elapsed, length, day, time);
        float health = health(knight);
        // Critical means under 35% health outside staging with a knight present. It turns the bar
        // frame, the name, the number and the caption to ember.
        boolean critical = !staging && health < 0.35F && knight != null;
        healthBar(painter, centerX, 33.5F, 58.0F, 4.0F, knight, false, critical, time);
        revives(painter, centerX + 10.0F, 43.0F, 6.0F);
        painter.end();

        // Same left edge as above: heading and clock are laid out as one centred block of width
        // block.
        float blockLeft = centerX - block * 0.5F;
        WarpDraw.bold(graphics, font, heading, blockLeft, 6.0F, headingSize, WarpDraw.argb(GOLD, 1.0F), true, 0.0F);
        WarpDraw.text(graphics, font, clock, blockLeft + headingWidth + separator, 6.0F, clockSize,
            WarpDraw.argb(staging ? MUTED : PARCHMENT, 1.0F), true, 0.0F);
        // The name is right-aligned 63 left of centre and the number starts 63 right of it, so
        // both clear the bar, whose half-width is 58.
        WarpDraw.right(graphics, font, Component.m_237115_("entity.fantasyweapons.gentleman_knight"),
            centerX - 63, 30.0F, 0.75F, WarpDraw.argb(critical ? EMBER : 0xD9C9A4, 1.0F), true, 0.0F);
        if (knight != null) {
            WarpDraw.text(graphics, font, Component.m_237113_(Integer.toString(Mth.m_14165_(knight.m_21223_()))),
                centerX + 63, 30.0F, 0.75F, WarpDraw.argb(critical ? EMBER : 0xE7B7BF, 1.0F), true, 0.0F);
        }
        // The label ends at centerX - 12. The revive row is centred at centerX + 10 with pitch 6,
        // so its leftmost badge sits at centerX - 5 and the label stays clear of it.
        WarpDraw.right(graphics, font, text("hud.revives"), centerX + 10.0F - 22.0F, 40.0F, 0.7F,
            WarpDraw.argb(MUTED, 1.0F), true, 0.0F);

        // Caption priority, first match wins: staging hint, danger, a heal within 60, the opening
        // hint, then the timed lines. Inside the last branch each later check overwrites the
        // earlier ones, so a surge line beats an hour line and the hushed line beats both.
        float ticks = elapsed;
        Component hint = null;
        int colour = MUTED;
        float alpha = 1.0F;
        if (staging) {
            hint = text("hud.staging.hint");
        } else if (critical) {
            hint = text("hud.prayer.danger");
            colour = EMBER;
            alpha = 0.65F + 0.35F * Mth.m_14031_(time * 0.3F);
        } else if (time - healedAt < 60.0F) {
            hint = text("hud.prayer.healed");
            colour = PALE_GOLD;
            alpha = fade(time - healedAt, 60.0F);
        } else if (ticks < 200.0F) {
            // The opening hint, shown for the first ten seconds of the prayer.
            hint = text("hud.prayer.hint");
            alpha = fade(ticks, 200.0F);
        } else {
            // Each new hour of the prayer gets a short line as it begins.
            for (int slot = 1; slot < GentlemanWaves.SEGMENTS.size(); slot++) {
                float mark = elapsed - GentlemanWaves.SEGMENTS.get(slot).fromSecond() * 20.0F;
                if (mark >= 0.0F && mark < 90.0F) {
                    hint = text("hud.prayer.hour." + slot);
                    colour = slot == 4 ? EMBER : slot == 3 ? 0xC9B0E0 : PALE_GOLD;
                    alpha = fade(mark, 90.0F);
                }
            }
            // Surge times are in seconds as well; each one gets a 50-tick line, and fade() gives
            // it a shorter fade-out than the hour lines.
            for (int surge : GentlemanWaves.SURGES) {
                float mark = elapsed - surge * 20.0F;
                if (mark >= 0.0F && mark < 50.0F) {
                    hint = text("hud.prayer.surge");
                    colour = EMBER;
                    alpha = fade(mark, 50.0F);
                }
            }
            // The closing line's alpha ramps over the 10 ticks from length - 60, so until then it
            // can be nearly invisible even while GentlemanDread.hushed already holds.
            if (GentlemanDread.hushed(GentlemanRun.Phase.DEFENSE, elapsed)) {
                hint = text("hud.prayer.last");
                colour = PALE_GOLD;
                alpha = Mth.m_14036_((elapsed - (length - 60.0F)) / 10.0F, 0.0F, 1.0F);
            }
        }
        if (hint != null) {
            // The strap reaches 30 beyond each end of the caption as drawn at scale 0.75.
            float strap = WarpDraw.width(font, hint, 0.75F) * 0.5F + 30.0F;
            // A soft strap behind the caption, fading out to both sides.
            HudPainter ties = HudPainter.begin(graphics, false);
            // Two horizontal gradients meet at centerX, darkest in the middle and transparent at
            // the outer ends. Both are scaled by the caption's alpha, so the strap fades with the
            // text.
            ties.rectH(centerX - strap, 48.5F, centerX, 58.0F, INK, 0.0F, INK, 0.45F * alpha);
            ties.rectH(centerX, 48.5F, centerX + strap, 58.0F, INK, 0.45F * alpha, INK, 0.0F);
            ties.end();
            WarpDraw.centered(graphics, font, hint, centerX, 51.0F, 0.75F, WarpDraw.argb(colour, alpha), true, 0.0F);
        }

    }

    /**
     * Product of a fade-in ratio, which reaches 1 at 6, and a fade-out ratio, which is 1 at three
     * quarters of span and 0 at span; both pass through Mth.m_14036_ with bounds 0 and 1. With
     * span 60, an input of 3 gives raw ratios 0.5 and 3.8, and 57 gives 9.5 and 0.2.
     */
    private static float fade(float seconds, float span) {
        return Mth.m_14036_(seconds / 6.0F, 0.0F, 1.0F) * Mth.m_14036_((span - seconds) / (span * 0.25F), 0.0F, 1.0F);
    }

    /** An ink pennant with notched ends and gold hairlines. */
    private static void pennant(HudPainter painter, float centerX, float top, float bottom, float halfWidth, float alpha) {
        // point is how far each notch cuts in from the ends; mid is the height of the notch's tip.
        float point = 5.0F;
        float mid = (top + bottom) * 0.5F;
        float left = centerX - halfWidth;
        float right = centerX + halfWidth;
        // The body stops point short of each end. The four triangles fill the corners above and
        // below each notch line, leaving a V cut in from both ends.
        painter.rect(left + point, top, right - point, bottom, INK, 0.62F * alpha);
        painter.tri(left, top, INK, 0.62F * alpha, left + point, top, INK, 0.62F * alpha, left + point, mid, INK, 0.62F * alpha);
        painter.tri(left, bottom, INK, 0.62F * alpha, left + point, bottom, INK, 0.62F * alpha, left + point, mid, INK, 0.62F * alpha);
        painter.tri(right, top, INK, 0.62F * alpha, right - point, top, INK, 0.62F * alpha, right - point, mid, INK, 0.62F * alpha);
        painter.tri(right, bottom, INK, 0.62F * alpha, right - point, bottom, INK, 0.62F * alpha, right - point, mid, INK, 0.62F * alpha);
        // The top and bottom hairlines brighten toward the centre, from alpha 0.15 at the ends to
        // 0.8 at centerX.
        painter.line(left, top + 0.4F, centerX, top + 0.4F, 0.7F, GOLD, 0.15F * alpha, GOLD, 0.8F * alpha);
        painter.line(centerX, top + 0.4F, right, top + 0.4F, 0.7F, GOLD, 0.8F * alpha, GOLD, 0.15F * alpha);
        painter.line(left, bottom - 0.4F, centerX, bottom - 0.4F, 0.7F, GOLD, 0.15F * alpha, GOLD, 0.8F * alpha);
        painter.line(centerX, bottom - 0.4F, right, bottom - 0.4F, 0.7F, GOLD, 0.8F * alpha, GOLD, 0.15F * alpha);
        // Faint gold strokes trace the two notches.
        painter.line(left, top, left + point, mid, 0.6F, GOLD, 0.25F * alpha);
        painter.line(left + point, mid, left, bottom, 0.6F, GOLD, 0.25F * alpha);
        painter.line(right, top, right - point, mid, 0.6F, GOLD, 0.25F * alpha);
        painter.line(right - point, mid, right, bottom, 0.6F, GOLD, 0.25F * alpha);
    }

    /** The prayer's progress as a thread from a sun to a moon, with a tick at each hour and a marker for now. */
    private static void day(
        HudPainter painter, float centerX, float y, float half, float elapsed, float length, float progress, float time
    ) {
        // Dark base thread, 2 * half long, under everything else on the line.
        painter.line(centerX - half, y, centerX + half, y, 1.0F, 0x1A1820, 0.80F);
        // HudPainter.blend of GOLD and NIGHT at progress; it colours the end of the fill and the
        // now-marker, so both shift from day to night together.
        int hueA = HudPainter.blend(GOLD, NIGHT, progress);
        // Skipped at zero progress, which includes all of staging.
        if (progress > 0.0F) {
            painter.line(centerX - half, y, centerX - half + 2.0F * half * progress, y, 1.4F, GOLD, 0.95F, hueA, 0.95F);
        }
        for (int slot = 1; slot < GentlemanWaves.SEGMENTS.size(); slot++) {
            // Each hour sits at its start in ticks over the phase length; fromSecond 300 with
            // length 24000 gives 6000 / 24000 = 0.25, a quarter of the way along.
            float fraction = GentlemanWaves.SEGMENTS.get(slot).fromSecond() * 20.0F / length;
            float x = centerX - half + 2.0F * half * fraction;
            // elapsed >= 0 excludes staging, where -1 is passed, so no tick there counts as
            // passed.
            boolean passed = elapsed >= 0.0F && progress >= fraction;
            int colour = passed ? HudPainter.blend(GOLD, NIGHT, fraction) : 0x6A6470;
            painter.line(x, y - 2.6F, x, y + 2.6F, 0.9F, colour, passed ? 0.95F : 0.7F);
            // A ring spreads from the mark and fades as each hour begins.
            float since = elapsed - GentlemanWaves.SEGMENTS.get(slot).fromSecond() * 20.0F;
            // For 30 ticks after an hour starts, the ring grows from radius 2 by 0.25 a tick
            // toward 9.5 while its alpha falls from 0.8 toward 0.
            if (since >= 0.0F && since < 30.0F) {
                painter.circle(x, y, 2.0F + since * 0.25F, 0.8F, colour, 0.8F * (1.0F - since / 30.0F));
            }
        }

        // ── The sun, just before the thread's start ──
        float sunX = centerX - half - 7.0F;
        painter.softDisc(sunX, y, 0.0F, 6.0F, GOLD, 0.25F);
        // Eight rays at 45-degree steps, each running from radius 3.3 to 4.6 around a core of
        // radius 2.3.
        for (int ray = 0; ray < 8; ray++) {
            double angle = ray * Math.PI / 4.0;
            painter.line(sunX + (float) Math.cos(angle) * 3.3F, y + (float) Math.sin(angle) * 3.3F,
                sunX + (float) Math.cos(angle) * 4.6F, y + (float) Math.sin(angle) * 4.6F, 0.6F, GOLD, 0.85F);
        }
        painter.disc(sunX, y, 2.3F, GOLD, 1.0F);

        // ── The moon, just past the thread's end, glowing brighter as the prayer goes on ──
        float moonX = centerX + half + 7.0F;
        // The halo's alpha grows from 0.12 at the start of the prayer to 0.32 at its end.
        float swell = 0.12F + 0.20F * progress;
        painter.softDisc(moonX, y, 0.0F, 6.0F, 0xCFD8F0, swell);
        crescent(painter, moonX, y, 3.0F, 0xDCE4F6, 0.95F);

        // ── Where the prayer stands this instant ──
        float markerX = centerX - half + 2.0F * half * progress;
        painter.softDisc(markerX, y, 0.0F, 5.0F, hueA, 0.35F);
        painter.diamond(markerX, y, 2.6F, 3.2F, 0.0, hueA, 1.0F);
        painter.diamond(markerX, y, 1.0F, 1.3F, 0.0, PARCHMENT, 0.9F);
    }

    /** A crescent built from horizontal slices between the disc's outer arc and an offset inner arc. */
    private static void crescent(HudPainter painter, float centerX, float centerY, float radius, int colour, float alpha) {
        // Ten slices from -radius to +radius. Each slice's right edge lies on the circle, and its
        // left edge lies on a 0.95-scaled arc shifted left by cut, never further left than the
        // circle. At the middle of a radius-3 moon, outer is 3 and inner -2.25 + 2.85 = 0.6, so
        // the slice spans 0.6 to 3; at the top both edges meet at 0.
        int steps = 10;
        float cut = radius * 0.75F;
        for (int i = 0; i < steps; i++) {
            float top = -radius + 2.0F * radius * i / steps;
            float bottom = -radius + 2.0F * radius * (i + 1) / steps;
            float outerA = (float) Math.sqrt(Math.max(0.0F, radius * radius - top * top));
            float outerB = (float) Math.sqrt(Math.max(0.0F, radius * radius - bottom * bottom));
            float innerA = (float) Math.sqrt(Math.max(0.0F, radius * radius - top * top)) * 0.95F;
            float innerB = (float) Math.sqrt(Math.max(0.0F, radius * radius - bottom * bottom)) * 0.95F;
            float leftA = Math.max(-outerA, -cut + innerA);
            float leftB = Math.max(-outerB, -cut + innerB);
            // Math.min keeps each slice's left edge from passing its right edge, so near the tips
            // a slice narrows to nothing instead of turning inside out.
            painter.quad(centerX + Math.min(leftA, outerA), centerY + top, colour, alpha,
                centerX + outerA, centerY + top, colour, alpha,
                centerX + outerB, centerY + bottom, colour, alpha,
                centerX + Math.min(leftB, outerB), centerY + bottom, colour, alpha);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  The plate
    // ---------------------------------------------------------------------------------------

    private static float health(LivingEntity knight) {
        // knight.m_21223_() over knight.m_21233_(), with the divisor at least 1, passed through
        // Mth.m_14036_ with bounds 0 and 1. A null knight gives 0.
        return knight == null ? 0.0F : Mth.m_14036_(knight.m_21223_() / Math.max(1.0F, knight.m_21233_()), 0.0F, 1.0F);
    }

    /**
     * The knight's health bar: a trailing fill that eases down after a hit, a gold flash on healing,
     * a white flash on hurt, and either gold ornaments or a pulsing ember frame.
     */
    private static void healthBar(
        HudPainter painter, float centerX, float centerY, float halfWidth, float height,
        LivingEntity knight, boolean ornate, boolean critical, float time
    ) {
        // The duel bar's half-width is 100 * open, which starts at 0, so the bar's first frames
        // draw nothing.
        if (halfWidth <= 0.5F) {
            return;
        }
        float health = health(knight);
        // An unset value snaps to health, and a rise snaps up so heals show at once. On a drop the
        // value moves toward health by Mth.m_14179_ with 0.08 on each draw.
        shownHealth = shownHealth < 0.0F ? health
            : health > shownHealth ? health : Mth.m_14179_(0.08F, shownHealth, health);
        float top = centerY - height / 2.0F;
        float bottom = centerY + height / 2.0F;
        // Layers from back to front: ink border, dark track, pale trailing fill, live fill, top
        // highlight. The pale layer shows only where shownHealth exceeds health, which is the part
        // just lost.
        painter.rect(centerX - halfWidth - 1.0F, top - 1.0F, centerX + halfWidth + 1.0F, bottom + 1.0F, INK, 0.85F);
        painter.rect(centerX - halfWidth, top, centerX + halfWidth, bottom, ROSE_DARK, 0.95F);
        painter.rect(centerX - halfWidth, top, centerX - halfWidth + 2.0F * halfWidth * shownHealth, bottom, 0xF0D6DA, 0.60F);
        // Current health in rose, pulsing toward ember when critical.
        painter.rect(centerX - halfWidth, top, centerX - halfWidth + 2.0F * halfWidth * health, bottom,
            critical ? HudPainter.blend(ROSE, EMBER, 0.5F + 0.5F * Mth.m_14031_(time * 0.3F)) : ROSE, 1.0F);
        // Highlight along the top of the fill.
        painter.rectH(centerX - halfWidth, top, centerX - halfWidth + 2.0F * halfWidth * health, top + Math.max(0.8F, height * 0.3F),
            0xFFFFFF, 0.18F, 0xFFFFFF, 0.08F);

        // Healed: a pale flash fading over 30 ticks.
        float heal = time - healedAt < 30.0F ? 1.0F - (time - healedAt) / 30.0F : 0.0F;
        if (heal > 0.0F) {
            painter.rect(centerX - halfWidth - 1.0F, top - 1.0F, centerX + halfWidth + 1.0F, bottom + 1.0F,
                PALE_GOLD, 0.35F * heal);
            // The gold glow sits at the live fill's end, the level health rose to.
            painter.softDisc(centerX - halfWidth + 2.0F * halfWidth * health, centerY, 0.0F, 8.0F, GOLD, 0.6F * heal);
        }
        // The hurt flash lasts 8, much shorter than the heal flash's 30. Two after a hit, blow is
        // 0.75 and the white overlay's alpha is 0.1875.
        float blow = time - hurtAt < 8.0F ? 1.0F - (time - hurtAt) / 8.0F : 0.0F;
        if (blow > 0.0F) {
            painter.rect(centerX - halfWidth, top, centerX + halfWidth, bottom, 0xFFFFFF, 0.25F * blow);
        }

        // duel passes ornate = true with critical = false, and prayer passes the reverse; ornate
        // wins if both are set.
        if (ornate) {
            painter.line(centerX - halfWidth - 1.0F, top - 1.2F, centerX + halfWidth + 1.0F, top - 1.2F, 0.8F, GOLD, 0.85F);
            painter.line(centerX - halfWidth - 1.0F, bottom + 1.2F, centerX + halfWidth + 1.0F, bottom + 1.2F, 0.6F, GOLD, 0.45F);
            painter.diamond(centerX - halfWidth - 4.5F, centerY, 2.4F, 3.2F, 0.0, GOLD, 0.95F);
            painter.diamond(centerX + halfWidth + 4.5F, centerY, 2.4F, 3.2F, 0.0, GOLD, 0.95F);
        } else if (critical) {
            float pulse = 0.4F + 0.4F * Mth.m_14031_(time * 0.3F);
            painter.line(centerX - halfWidth - 1.5F, top - 1.5F, centerX + halfWidth + 1.5F, top - 1.5F, 0.7F, EMBER, pulse);
            painter.line(centerX - halfWidth - 1.5F, bottom + 1.5F, centerX + halfWidth + 1.5F, bottom + 1.5F, 0.7F, EMBER, pulse);
        }
    }

    /** Revives as a row of six badges: filled for each one left, hollow for the rest. */
    private static void revives(HudPainter painter, float centerX, float y, float pitch) {
        // The row always has six badges. A state.revives() above six fills all of them, and zero
        // or less fills none.
        int count = 6;
        // Centres the row: with pitch 6 the badges run from 15 left to 15 right of centerX.
        float left = centerX - pitch * (count - 1) / 2.0F;
        for (int slot = 0; slot < count; slot++) {
            float x = left + pitch * slot;
            if (slot < state.revives()) {
                painter.diamond(x, y, 2.0F, 2.6F, 0.0, PARCHMENT, 0.95F);
            } else {
                painter.diamond(x, y, 2.0F, 2.6F, 0.0, INK, 0.5F);
                painter.diamondOutline(x, y, 2.3F, 0.0, 0.6F, 0x7A7064, 0.8F);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Duel
    // ---------------------------------------------------------------------------------------

    private static void duel(GuiGraphics graphics, Font font, float centerX, float elapsed, LivingEntity knight) {
        Minecraft minecraft = Minecraft.m_91087_();
        float time = time();
        // open is WarpDraw.easeOut of the first 40 ticks' progress. It scales the bar's width and
        // the ornaments' and title's alpha, and the numbers, badges and cards wait until it
        // reaches 1.
        float open = WarpDraw.easeOut(Mth.m_14036_(elapsed / 40.0F, 0.0F, 1.0F));
        GentlemanKnightEntity persona = knight instanceof GentlemanKnightEntity warrior ? warrior : null;
        // The entity's rose() is read as the vow. Only the false-to-true edge stamps swornAt, cast
        // to whole ticks.
        boolean sworn = persona != null && persona.rose();
        if (sworn && !wasSworn) {
            swornAt = (long) time;
        }
        wasSworn = sworn;

        float halfWidth = 100.0F * open;
        float y = 19.0F;
        HudPainter painter = HudPainter.begin(graphics, false);
        painter.glow(centerX, 12.0F, halfWidth + 30.0F, 18.0F, INK, 0.45F * open, 0.0F);
        healthBar(painter, centerX, y, halfWidth, 5.0F, knight, true, false, time);

        // The knight's trial shield shows as a bright strip along the bar's top and a faint wash
        // over it, full width at 50 or more; 25 fills half.
        if (knight != null && trial.active() && trial.knightShield() > 0.0F) {
            float fill = 2.0F * halfWidth * Mth.m_14036_(trial.knightShield() / 50.0F,
                0.0F, 1.0F);
            painter.rect(centerX - halfWidth, y - 2.5F, centerX - halfWidth + fill, y - 0.8F, 0xFFE8A0, 0.95F);
            painter.rect(centerX - halfWidth, y - 2.5F, centerX - halfWidth + fill, y + 2.5F, 0xFFE8A0, 0.18F);
        }

        Component title = text(persona != null && persona.chosen() ? "hud.boss_chosen" : "hud.boss");
        float titleWidth = WarpDraw.width(font, title, 1.0F);
        // The title's ornaments sit 9 beyond its half-width, and the fading rules run from 5 to 40
        // beyond them.
        float rakes = titleWidth * 0.5F + 9.0F;
        if (sworn) {
            rose(painter, centerX - rakes, 8.5F, 2.8F, open);
            rose(painter, centerX + rakes, 8.5F, 2.8F, open);
        } else {
            painter.diamond(centerX - rakes, 8.5F, 1.6F, 2.2F, 0.0, GOLD, 0.9F * open);
            painter.diamond(centerX + rakes, 8.5F, 1.6F, 2.2F, 0.0, GOLD, 0.9F * open);
        }
        painter.line(centerX - rakes - 5.0F, 8.5F, centerX - rakes - 40.0F, 8.5F, 0.6F, GOLD, 0.6F * open, GOLD, 0.0F);
        painter.line(centerX + rakes + 5.0F, 8.5F, centerX + rakes + 40.0F, 8.5F, 0.6F, GOLD, 0.6F * open, GOLD, 0.0F);
        // Revive badges under the bar once it has fully opened.
        if (open >= 1.0F) {
            // The row is centred 17 in from the bar's left end, so its leftmost badge sits 2 in
            // from that edge.
            revives(painter, centerX - halfWidth + 15.0F + 2.0F, y + 9.0F, 6.0F);
        }
        painter.end();

        float titleLeft = centerX - titleWidth * 0.5F;
        WarpDraw.bold(graphics, font, title, titleLeft, 4.0F, 1.0F,
            WarpDraw.argb(sworn ? 0xF0A8B4 : PALE_GOLD, open), true, 0.0F);
        if (knight != null && open >= 1.0F) {
            WarpDraw.right(graphics, font,
                Component.m_237113_(Mth.m_14165_(knight.m_21223_()) + " / " + Mth.m_14165_(knight.m_21233_())),
                centerX + halfWidth, y + 5.5F, 0.75F, WarpDraw.argb(PARCHMENT, 1.0F), true, 0.0F);
        }

        // The cards need GentlemanKnightEntity's own fields, so another entity type, or a bar
        // still opening, stops drawing here.
        if (persona == null || open < 1.0F) {
            return;
        }
        // The running top for the stacked cards: each card returns its bottom edge and 5 is added
        // as the gap.
        float row = y + 17.0F;
        boolean marked = minecraft.f_91074_ != null && persona.skillTarget() == minecraft.f_91074_.m_19879_();
        // The same edge pattern as the vow: markSeenAt is set once per marking, so challengeCard's
        // caption fades from the moment of marking.
        if (marked && !wasMarked) {
            markSeenAt = (long) time;
        }
        wasMarked = marked;
        // Remember when the court starts, so its caption can fade from then.
        if (persona.courtRunning() && !wasCourt) {
            courtSeenAt = (long) time;
        }
        wasCourt = persona.courtRunning();
        // A charge at the marked player takes the place of the challenge card.
        boolean chargeIncoming = persona.move() == KnightMove.CHARGE_WINDUP
            || persona.move() == KnightMove.CHARGE_RUN;
        // A charge at the marked player replaces the challenge card; the challenge card shows only
        // when no charge is in CHARGE_WINDUP or CHARGE_RUN.
        if (marked && chargeIncoming) {
            row = chargeCard(graphics, font, centerX, row, time) + 5.0F;
        } else if (marked) {
            row = challengeCard(graphics, font, centerX, row, persona.challengeStacks(), time) + 5.0F;
        }
        if (trial.active()) {
            row = trialCard(graphics, font, centerX, row, time) + 5.0F;
        }
        if (persona.courtRunning()) {
            row = courtCard(graphics, font, centerX, row, persona, time) + 5.0F;
        }
        if (persona.move() == KnightMove.HELM) {
            row = plainCard(graphics, font, centerX, row, "hud.helm", SILVER, time) + 5.0F;
        }
        // A short notice after the knight takes his vow.
        if (sworn && time - swornAt < 120.0F) {
            // The vow notice is shown for 120 after swornAt. It is the last card, so its bottom
            // edge is not kept.
            plainCard(graphics, font, centerX, row, "hud.vow", 0xE0707C, time);
        }
    }

    /**
     * A fact card heading: a bold title with a smaller caption under it.
     */
    private static float heading(GuiGraphics graphics, Font font, float centerX, float y,
                                 Component headline, Component detail, int colour, float alpha) {
        // growth 1 keeps the caption fully shown and returns y + 16, the full card height.
        return heading(graphics, font, centerX, y, headline, detail, colour, alpha, 1.0F);
    }

    /** The full heading - shade, rules, diamonds and caption. {@code growth} fades the caption in and out and sets the card's height. */
    private static float heading(GuiGraphics graphics, Font font, float centerX, float y,
                                 Component headline, Component detail, int colour, float alpha, float growth) {
        // The headline's width at scale 0.85 sets where the rules and diamonds sit.
        float width = WarpDraw.width(font, headline, 0.85F);
        // Keeps growth in 0..1 for the shade, the caption's alpha and the returned height.
        float grow = Mth.m_14036_(growth, 0.0F, 1.0F);
        HudPainter light = HudPainter.begin(graphics, false);
        // Shade behind the card.
        light.glow(centerX, y + 4.0F + 5.0F * grow, Math.max(width, WarpDraw.width(font, detail, 0.7F) * grow) * 0.5F + 26.0F,
            9.0F + 5.0F * grow, INK, 0.42F * alpha, 0.0F);
        // Each rule starts 5 beyond the headline's end and fades out 30 beyond it; the diamonds
        // sit 3.5 out.
        light.line(centerX - width * 0.5F - 5.0F, y + 3.6F, centerX - width * 0.5F - 30.0F, y + 3.6F, 0.6F, colour, 0.8F * alpha, colour, 0.0F);
        light.line(centerX + width * 0.5F + 5.0F, y + 3.6F, centerX + width * 0.5F + 30.0F, y + 3.6F, 0.6F, colour, 0.8F * alpha, colour, 0.0F);
        light.diamond(centerX - width * 0.5F - 3.5F, y + 3.6F, 1.1F, 1.5F, 0.0, colour, alpha);
        light.diamond(centerX + width * 0.5F + 3.5F, y + 3.6F, 1.1F, 1.5F, 0.0, colour, alpha);
        light.end();
        WarpDraw.bold(graphics, font, headline, centerX - width * 0.5F, y, 0.85F, WarpDraw.argb(colour, alpha), true, 0.0F);
        // The caption is drawn only while it is still visible.
        if (grow > 0.02F) {
            WarpDraw.centered(graphics, font, detail, centerX, y + 9.5F, 0.7F, WarpDraw.argb(0xCFC4AE, alpha * grow), true, 0.0F);
        }
        // 8 for the headline plus up to 8 for the caption; grow 0.5 returns y + 12.
        return y + 8.0F + 8.0F * grow;
    }

    /** Caption visibility: full for HINT_TICKS after a fact appears, then fading out over twenty ticks. */
    private static float hint(float ticksSince) {
        // With HINT_TICKS 140: at 150 since, (150 - 140) / 20 = 0.5, so the caption is half
        // visible; at 160 the raw ratio reaches 1 and visibility 0.
        return 1.0F - Mth.m_14036_((ticksSince - HINT_TICKS) / 20.0F, 0.0F, 1.0F);
    }

    private static float plainCard(GuiGraphics graphics, Font font, float centerX, float y, String key, int colour, float time) {
        // Reads key and key + ".hint" and uses the four-argument heading, so these captions never
        // fade.
        return heading(graphics, font, centerX, y, text(key), text(key + ".hint"), colour, 1.0F);
    }

    /** Warning card for a charge at the marked player, with a pulsing reticle. */
    private static float chargeCard(GuiGraphics graphics, Font font, float centerX, float y, float time) {
        // beat drives both the headline's alpha and the reticle's size; as beat rises the headline
        // brightens and the reticle shrinks from 6 toward 4.5.
        float beat = 0.5F + 0.5F * Mth.m_14031_(time * 0.5F);
        float bottom = heading(graphics, font, centerX, y, text("hud.charge"), text("hud.charge.hint"),
            0xFF6A5A, 0.8F + 0.2F * beat);
        HudPainter marker = HudPainter.begin(graphics, false);
        float reticle = 4.5F + 1.5F * (1.0F - beat);
        float mid = bottom + 5.0F;
        marker.circle(centerX, mid, reticle, 0.8F, 0xFF5A4A, 0.9F);
        // Four ticks cross the circle, each running from 3 outside it to 1.5 inside.
        marker.line(centerX - reticle - 3.0F, mid, centerX - reticle + 1.5F, mid, 0.8F, 0xFF5A4A, 0.9F);
        marker.line(centerX + reticle - 1.5F, mid, centerX + reticle + 3.0F, mid, 0.8F, 0xFF5A4A, 0.9F);
        marker.line(centerX, mid - reticle - 3.0F, centerX, mid - reticle + 1.5F, 0.8F, 0xFF5A4A, 0.9F);
        marker.line(centerX, mid + reticle - 1.5F, centerX, mid + reticle + 3.0F, 0.8F, 0xFF5A4A, 0.9F);
        marker.disc(centerX, mid, 1.1F, 0xFF8A7A, 1.0F);
        marker.end();
        // The returned bottom clears the lowest tick.
        return mid + reticle + 3.0F;
    }

    /**
     * Challenge stacks on the marked player: a rose for each stack, an empty slot for the rest,
     * and a pulsing ring around the next one.
     */
    private static float challengeCard(GuiGraphics graphics, Font font, float centerX, float y, int stacks, float time) {
        // The caption fades by the time since markSeenAt.
        float bottom = heading(graphics, font, centerX, y, text("challenge"), text("challenge.hint"),
            0xE0707C, 1.0F, hint(time - markSeenAt));
        HudPainter rings = HudPainter.begin(graphics, false);
        float mid = bottom + 5.0F;
        // Three slots at -13, 0 and +13. Slots below stacks show a rose, and the slot whose index
        // equals stacks gets the pulsing ring, so at three or more stacks no ring is drawn.
        for (int ring = 0; ring < 3; ring++) {
            float x = centerX + (ring - 1) * 13.0F;
            boolean spent = ring < stacks;
            if (spent) {
                rose(rings, x, mid, 3.6F, 1.0F);
            } else {
                rings.disc(x, mid, 3.4F, ROSE_DARK, 0.8F);
                rings.circle(x, mid, 3.4F, 0.6F, 0x7A3A44, 0.8F);
            }
            if (ring == stacks) {
                rings.circle(x, mid, 5.4F, 0.7F, ROSE, 0.45F + 0.35F * Mth.m_14031_(time * 0.3F));
            }
        }
        rings.end();
        return mid + 5.0F;
    }

    /** Trial card: the countdown, the three virtues with who holds each, the time left and the player's shield. */
    private static float trialCard(GuiGraphics graphics, Font font, float centerX, float y, float time) {
        // trial.end() is compared with time(); seconds left are rounded up like the prayer clock,
        // never below 0.
        int remaining = Math.max(0, (int) Math.ceil((trial.end() - time) / 20.0F));
        Component headline = Component.m_237110_("gui.fantasyweapons.gentleman.hud.trial", remaining);
        // The caption fades by the time since receiveTrial first saw this trial active.
        float blooms = heading(graphics, font, centerX, y, headline, text("hud.trial.hint"), GOLD, 1.0F, hint(time - trialSeenAt));

        GentlemanTrial.Virtue[] virtues = GentlemanTrial.Virtue.values();
        float pitch = 42.0F;
        float row = blooms + 7.0F;
        HudPainter badges = HudPainter.begin(graphics, false);
        // Shade behind the virtue badges.
        badges.glow(centerX, row + 8.0F, 80.0F, 18.0F, INK, 0.40F, 0.0F);
        for (int slot = 0; slot < virtues.length; slot++) {
            // (slot - 1) * pitch puts three virtues at -42, 0 and +42 around centerX.
            float x = centerX + (slot - 1) * pitch;
            // Holder codes as read by colour() and the label switch: 0 knight, 1 you, 2 ally, 3
            // nobody. Any other value takes the knight label with the grey colour.
            byte holder = trial.state(virtues[slot]);
            int colour = colour(holder);
            float alpha = holder == 3 ? 0.5F : 0.95F;
            // Virtues the player holds get a glow.
            if (holder == 1) {
                badges.softDisc(x, row, 0.0F, 9.0F, 0xFFF6D8, 0.25F);
                badges.circle(x, row, 6.4F, 0.8F, 0xFFF6D8, 0.6F + 0.3F * Mth.m_14031_(time * 0.2F));
            }
            virtue(badges, virtues[slot], x, row, colour, alpha, holder);
        }
        // Time left in the trial, out of 1200 ticks.
        float fill = Mth.m_14036_((trial.end() - time) / 1200.0F, 0.0F, 1.0F);
        float stripY = row + 22.0F;
        badges.rect(centerX - 50.0F, stripY, centerX + 50.0F, stripY + 1.0F, 0x2A2630, 0.8F);
        badges.rect(centerX - 50.0F, stripY, centerX - 50.0F + 100.0F * fill, stripY + 1.0F, PARCHMENT, 0.8F);
        // The player's trial shield, when there is one.
        boolean guard = trial.shieldMax() > 0.0F && trial.shield() > 0.0F;
        if (guard) {
            // Shield bar width out of 100. shieldMax was checked positive above, so the division
            // is guarded; shield 30 of 60 gives 50.
            float grace = 100.0F * trial.shield() / trial.shieldMax();
            badges.rect(centerX - 50.0F, stripY + 3.0F, centerX + 50.0F, stripY + 5.0F, 0x2A2630, 0.8F);
            badges.rect(centerX - 50.0F, stripY + 3.0F, centerX - 50.0F + grace, stripY + 5.0F, 0xFFE8A0, 0.95F);
        }
        badges.end();

        // Labels are drawn in a second pass after badges.end(), so the text calls follow the badge
        // shapes.
        for (int slot = 0; slot < virtues.length; slot++) {
            float x = centerX + (slot - 1) * pitch;
            byte holder = trial.state(virtues[slot]);
            float alpha = holder == 3 ? 0.55F : 1.0F;
            Component virtue = Component.m_237115_("gui.fantasyweapons.gentleman.virtue."
                + virtues[slot].name().toLowerCase(Locale.ROOT));
            float labelWidth = WarpDraw.width(font, virtue, 0.7F);
            // The name and its bearer are one sentence - measured as a pair so the sentence centres.
            String who = switch (holder) {
                case 1 -> "you";
                case 2 -> "ally";
                case 3 -> "nobody";
                default -> "knight";
            };
            Component holder_label = text("hud.trial.holder." + who);
            // The name, a 3-unit gap and the holder word are measured as one width and centred on
            // the badge's x.
            float start = x - (labelWidth + 3.0F + WarpDraw.width(font, holder_label, 0.6F)) * 0.5F;
            WarpDraw.text(graphics, font, virtue, start, row + 7.5F, 0.7F, WarpDraw.argb(colour(holder), alpha), true, 0.0F);
            WarpDraw.text(graphics, font, holder_label, start + labelWidth + 3.0F, row + 8.3F, 0.6F,
                WarpDraw.argb(0xBDB2A0, alpha), true, 0.0F);
        }
        if (guard) {
            WarpDraw.right(graphics, font, text("hud.trial.your_shield"), centerX - 53.0F, stripY + 1.5F, 0.6F,
                WarpDraw.argb(0xFFE8A0, 1.0F), true, 0.0F);
        }
        // Extra room below the strip only when the shield bar is drawn.
        return stripY + (guard ? 6.0F : 2.0F);
    }

    /**
     * Badge and label colour per holder code; anything other than 0, 1 or 2 is grey.
     */
    private static int colour(byte holder) {
        return holder == 0 ? GOLD
            : holder == 1 ? 0xFFF6D8
                : holder == 2 ? SILVER
                    : 0x5A5A62;
    }

    /** Draws one virtue's badge: a shield for oath, a sword for valor, a rose on its stem for constancy. */
    private static void virtue(HudPainter painter, GentlemanTrial.Virtue virtue, float x, float y, int colour, float alpha, byte holder) {
        switch (virtue) {
            // A pentagon shield, flat on top with a point at the bottom, crossed by two dark
            // strokes.
            case OATH -> {
                painter.polygon(
                    new float[] { x - 4.2F, x + 4.2F, x + 4.2F, x, x - 4.2F },
                    new float[] { y - 4.6F, y - 4.6F, y + 0.6F, y + 5.0F, y + 0.6F },
                    5, colour, alpha);
                painter.line(x, y - 3.6F, x, y + 3.2F, 0.8F, 0x0C0A0F, 0.5F);
                painter.line(x - 3.2F, y - 1.2F, x + 3.2F, y - 1.2F, 0.8F, 0x0C0A0F, 0.5F);
            }
            // The sword: vertical blade, crossguard and pommel.
            case VALOR -> {
                painter.line(x, y - 5.2F, x, y + 5.2F, 1.3F, colour, alpha);
                painter.line(x - 3.0F, y - 2.6F, x + 3.0F, y - 2.6F, 1.2F, colour, alpha);
                painter.disc(x, y - 5.4F, 1.0F, colour, alpha);
            }
            // The rose: stem, leaf and bloom, red while the knight holds it.
            case CONSTANCY -> {
                painter.line(x, y, x, y + 5.2F, 0.9F, LEAF, alpha);
                painter.tri(x, y + 3.0F, LEAF, alpha, x + 2.8F, y + 2.0F, LEAF, alpha, x + 1.0F, y + 4.2F, LEAF, alpha);
                // When the knight holds constancy (holder 0) the bloom is red, not the holder's
                // gold.
                painter.disc(x, y - 1.6F, 3.2F, holder == 0 ? 0xC0283A : colour, alpha);
                painter.circle(x, y - 1.6F, 1.6F, 0.6F, 0x0C0A0F, 0.35F);
            }
            default -> {
            }
        }
    }

    /**
     * Court card: a slot per sweep, filled once the sweep has passed, the last declared sweep in ember,
     * and an arrow for the direction of the next one.
     */
    private static float courtCard(GuiGraphics graphics, Font font, float centerX, float y, GentlemanKnightEntity knight, float time) {
        float bottom = heading(graphics, font, centerX, y, text("hud.court"), text("hud.court.hint"), GOLD, 1.0F, hint(time - courtSeenAt));
        HudPainter dial = HudPainter.begin(graphics, false);

        // Court progress in ticks, taking the current m_91296_ fraction.
        float partial = knight.courtTicks(Minecraft.m_91087_().m_91296_());
        int declared = knight.courtCount();
        int arrived = 0;
        // Counts the sweeps whose start plus 8 ticks has passed, stopping at declared when there
        // is one and at 64 either way. With declared 3 and partial past only sweepStart(0) + 8 and
        // sweepStart(1) + 8, arrived is 2.
        while (arrived < 64
            && (declared == 0 || arrived < declared)
            && partial >= CourtSweep.sweepStart(arrived) + 8) {
            arrived++;
        }
        // Without a declared count, show the sweeps so far plus the next one.
        int slots = declared > 0 ? declared : arrived + 1;
        float pitch = 10.0F;
        float points = bottom + 5.0F;
        // Centres the row of slots at pitch 10.
        float first = centerX - pitch * (slots - 1) / 2.0F;
        float pulse = 0.55F + 0.45F * Mth.m_14031_(time * 0.35F);
        for (int slot = 0; slot < slots; slot++) {
            float x = first + pitch * slot;
            float diameter = 3.0F;
            // With a declared count, the final sweep's slot is ember so the last sweep stands out.
            int hue = declared > 0 && slot == declared - 1 ? EMBER : GOLD;
            if (slot < arrived) {
                dial.rect(x - diameter, points - 1.3F, x + diameter, points + 1.3F, hue, 0.95F);
            } else {
                // The next sweep's hollow slot pulses and later ones stay at 0.35. Hollow slots
                // are two thin bars; passed ones are one solid bar.
                float alpha = slot == arrived ? pulse : 0.35F;
                dial.rect(x - diameter, points - 1.3F, x + diameter, points - 0.7F, hue, alpha);
                dial.rect(x - diameter, points + 0.7F, x + diameter, points + 1.3F, hue, alpha);
            }
        }
        // While sweeps remain, an arrow shows which way the next one turns.
        if (declared == 0 || arrived < declared) {
            float turnX = first + pitch * (slots - 1) + 11.0F;
            turn(dial, turnX, points, 3.6F, CourtSweep.direction(knight.courtAngle(), arrived), GOLD, 0.6F + 0.4F * pulse);
        }
        dial.end();
        return points + 5.0F;
    }

    /** The court card's arrow: three quarters of a ring ending in a head, bent the way the sweep will turn. */
    private static void turn(HudPainter painter, float centerX, float centerY, float radius, int direction, int colour, float alpha) {
        // The ring starts at the top (-pi / 2) and sweeps 1.5 pi, so the sign of direction sets
        // which way the angle runs.
        double start = -Math.PI / 2.0;
        double end = start + direction * Math.PI * 1.5;
        painter.ring(centerX, centerY, radius, 0.9F, start, end, colour, alpha);
        // The arrowhead rides the ring's end, pointing along the turn.
        float tipX = centerX + radius * (float) Math.cos(end);
        float tipY = centerY + radius * (float) Math.sin(end);
        // knap is the tangent at the ring's end, signed by direction so it points the way the ring
        // was travelling; along is the radial direction. With direction 1, end is pi: the tip is
        // (cx - r, cy), knap is (0, -1), and the head's point sits 2.2 above the tip.
        float knapX = (float) -Math.sin(end) * direction;
        float knapY = (float) Math.cos(end) * direction;
        float alongX = (float) Math.cos(end);
        float alongY = (float) Math.sin(end);
        // The point lies 2.2 ahead along knap, and the base corners sit 1.8 to either side
        // radially, pulled 0.6 back.
        painter.tri(tipX + knapX * 2.2F, tipY + knapY * 2.2F, colour, alpha,
            tipX + alongX * 1.8F - knapX * 0.6F, tipY + alongY * 1.8F - knapY * 0.6F, colour, alpha,
            tipX - alongX * 1.8F - knapX * 0.6F, tipY - alongY * 1.8F - knapY * 0.6F, colour, alpha);
    }

    /** The sigil, flat: two leaves and five petals around a centre. */
    private static void rose(HudPainter painter, float centerX, float centerY, float radius, float alpha) {
        // Two leaves angle down and out from below the centre, mirrored left and right.
        painter.tri(centerX - radius * 0.3F, centerY + radius * 0.6F, LEAF, alpha,
            centerX - radius * 1.35F, centerY + radius * 1.05F, LEAF, alpha,
            centerX - radius * 0.5F, centerY + radius * 1.2F, LEAF, alpha);
        painter.tri(centerX + radius * 0.3F, centerY + radius * 0.6F, LEAF, alpha,
            centerX + radius * 1.35F, centerY + radius * 1.05F, LEAF, alpha,
            centerX + radius * 0.5F, centerY + radius * 1.2F, LEAF, alpha);
        // Five petals 72 degrees apart, the first straight up, each a disc of 0.6 * radius centred
        // 0.45 * radius out.
        for (int petal = 0; petal < 5; petal++) {
            double angle = petal * Math.PI * 2.0 / 5.0 - Math.PI / 2.0;
            painter.disc(centerX + (float) Math.cos(angle) * radius * 0.45F, centerY + (float) Math.sin(angle) * radius * 0.45F,
                radius * 0.6F, ROSE, alpha);
        }
        // A lighter centre disc, then a dark ring of radius 0.3 * radius with a stroke width
        // scaled to the size.
        painter.disc(centerX, centerY, radius * 0.5F, 0xE06070, alpha);
        painter.circle(centerX, centerY, radius * 0.3F, radius * 0.18F, 0x6A1422, 0.8F * alpha);
    }

    /**
     * Every key in this class goes through this prefix except the knight's entity name and the
     * trial headline.
     */
    private static Component text(String suffix) {
        return Component.m_237115_("gui.fantasyweapons.gentleman." + suffix);
    }
}
