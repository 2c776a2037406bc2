package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyActionPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only HUD that mirrors the server's drill snapshots and draws the countdown, the running
 * panel and the closing banner. All state is static, so there is one drill readout per client.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TrainingDummyHud {

    /* ============================================================
     * Palette.
     * ============================================================ */
    private static final int GOLD     = 0xE2B458;
    private static final int GOLD_DIM = 0x8C6A30;
    private static final int INK      = 0x120E0C;
    private static final int PAPER    = 0xEFE4CF;
    private static final int MUTED    = 0xA89C8A;
    private static final int EMBER    = 0xE0643A;

    /** Colour per hit kind, indexed by the hit's kind. */
    private static final int[] KIND_COLOURS = {
            0xE8D2A4,
            0x8EB4F4,
            0xFFFFFF,
            0xF08A4A,
            0xE6E27A
    };

    /* ============================================================
     * Mirror of the server's running drill.
     * ============================================================ */
    private static TrainingDummySnapshotPacket state;
    /** Local clock at which {@link #state} arrived. */
    private static double stateAt;

    /** Local clock at which the running phase began; negative when idle. */
    private static double startedAt = -1;

    /* ---- Damage histogram — 30 buckets of 0.5 s, a ring. --------- */

    private static final int BINS = 30;
    private static final double BIN = 0.5;
    /**
     * Thirty buckets of 0.5 s cover the last 15 s. Each bucket holds the damage summed over its
     * half second.
     */
    private static final float[] bins = new float[BINS];
    /** Per-kind breakdown of each bin, bins*kinds, row-major. */
    private static final float[] binKind = new float[BINS * 5];
    /** Number of buckets elapsed; binHead % BINS is the current partial bucket. */
    private static long binHead;
    /** Time of the most recent applied hit, for the flash. */
    private static float lastHitAt = -10;

    /* ---- The closing report. ------------------------------------- */

    private static TrainingDummySnapshotPacket pending;
    private static double pendingAt;
    private static final double CLOSING = 1.1;

    private TrainingDummyHud() {
    }

    /* ============================================================
     * Packet intake
     * ============================================================ */

    public static void update(TrainingDummySnapshotPacket next) {
        // This is read before state is overwritten, so a strike that starts can be told apart from
        // a repeat snapshot of the same strike.
        int prevPhase = state == null ? -1 : state.phase();
        if (next.view() == 3) { clear(); return; }
        if (next.view() == 1) {
            state = next;
            stateAt = now();
            // The reset runs only when phase first becomes 2. Later phase-2 snapshots keep the
            // histogram filling. For example, elapsedTicks 40 back-dates startedAt by 2 s.
            if (next.phase() == 2 && prevPhase != 2) {
                // A fresh strike: wipe the histogram and start the clock.
                // startedAt is back-dated by the elapsed time the server
                // already reports, so the bars line up with the numbers.
                startedAt = now() - next.elapsedTicks() / 20.0;
                Arrays.fill(bins, 0);
                Arrays.fill(binKind, 0);
                binHead = 0;
                TrainingNumbers.clear();
            }
        } else if (next.view() == 2) {
            // Drops the mirror only. The histogram and startedAt stay until clear() or the next
            // strike.
            state = null;
        }
    }

    public static void finish(TrainingDummySnapshotPacket next) {
        // Nulling state makes render show only the banner while pending is set.
        state = null;
        pending = next;
        pendingAt = now();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11699_, 1.3f, 0.35f));
    }

    /**
     * Once the closing banner has played, opens the report screen if no other
     * screen is up; otherwise asks the server to open the settings instead.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work happens once per tick, at the END phase, and only while a report is waiting.
        if (event.phase != TickEvent.Phase.END || pending == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a player the report is dropped rather than kept for later.
        if (mc.f_91074_ == null) { pending = null; return; }
        // Give the completion pulse its frame.
        if (now() - pendingAt < CLOSING) return;

        TrainingDummySnapshotPacket packet = pending;
        // Cleared before anything is opened, so a report is acted on exactly once.
        pending = null;
        if (mc.f_91080_ == null) {
            mc.m_91152_(new TrainingDummyScreen(packet));
        } else {
            // Another screen is already open, so the client does not replace it and sends this
            // request to the server instead.
            ModMessages.sendToServer(new TrainingDummyActionPacket(
                    1, packet.entityId(), packet.config()));
        }
    }

    /** Whether the readout for this dummy is up. */
    static boolean showing(int entityId) {
        return state != null && state.entityId() == entityId;
    }

    /** Whether to float per-hit numbers, or only the rolled-up totals. */
    static boolean showNumbers() {
        // With no mirror, per-hit numbers default to shown.
        return state == null || state.config().showDamageNumbers();
    }

    /** Fold a batch of hits into the current histogram bucket. */
    public static void hits(List<TrainingHit> group) {
        // Hits before a strike has started, or after the mirror is dropped, are ignored.
        if (state == null || startedAt < 0) return;
        // Rolling first makes the batch land in the bucket for the present moment, not one left
        // over from before a gap.
        roll();
        int slot = (int) (binHead % BINS);
        for (TrainingHit hit : group) {
            bins[slot] += hit.amount();
            // The kind is clamped into 0..4, so an out-of-range kind counts toward the nearest end
            // column instead of indexing past the row.
            binKind[slot * 5 + Mth.m_14045_(hit.kind(), 0, 4)] += hit.amount();
        }
        lastHitAt = (float) now();
    }

    public static void clear() {
        state = null;
        pending = null;
        startedAt = -1;
        Arrays.fill(bins, 0);
        Arrays.fill(binKind, 0);
        TrainingNumbers.clear();
    }

    /** Advance the histogram ring to the present, blanking skipped buckets. */
    private static void roll() {
        // For example, 3.7 s since the start gives want 7. At 15.5 s want is 31 and slot 1 is
        // blanked, then reused, overwriting the oldest bucket.
        long want = (long) Math.floor((now() - startedAt) / BIN);
        while (binHead < want) {
            binHead++;
            int slot = (int) (binHead % BINS);
            bins[slot] = 0;
            for (int k = 0; k < 5; k++) binKind[slot * 5 + k] = 0;
        }
    }

    /* ============================================================
     * Registration
     * ============================================================ */

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Drawn directly above the boss-bar overlay.
            event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "training_drill", TrainingDummyHud::render);
        }
    }

    /* ============================================================
     * Render
     * ============================================================ */

    static void render(ForgeGui gui, GuiGraphics g, float partial, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;

        // The closing banner takes precedence over any live state.
        if (pending != null) {
            closing(g, mc.f_91062_, sw);
            return;
        }
        if (state == null) return;

        if (state.phase() == 1) {
            countdown(g, mc.f_91062_, sw);
        } else if (state.phase() == 2) {
            running(g, mc.f_91062_, sw);
        }
    }

    /* ---------------- Countdown. ---------------------------------- */

    private static void countdown(GuiGraphics g, Font font, int sw) {
        double now = now();
        double sinceSync = now - stateAt;
        // The countdown is interpolated from the last sync and floored at 0. With 25 ticks left,
        // seconds is 2 and beat is 0.75.
        float remain = (float) Math.max(0, state.countdownTicks() - sinceSync * 20.0);
        // Held at 1 or more so the display never reads 0 before the strike begins.
        int seconds = Math.max(1, (int) Math.ceil(remain / 20.0f));
        // 0 right after a second ticks over -> 1 just before the next.
        float beat = 1f - (remain % 20f) / 20f;

        float cx = sw / 2f;
        float cy = 44f;

        HudPainter body = HudPainter.begin(g, false);
        body.disc(cx, cy, 24f, INK, 0.72f);
        body.circle(cx, cy, 24f, 1f, GOLD_DIM, 0.9f);
        // An arc that fills over the course of each second.
        body.ring(cx, cy, 20f, 2.4f, -Math.PI / 2,
                -Math.PI / 2 + Math.PI * 2 * beat, GOLD, 0.95f);
        body.end();

        HudPainter add = HudPainter.begin(g, true);
        add.glow(cx, cy, 30f + beat * 6f, GOLD, 0.16f * (1f - beat));
        add.end();

        // The number swells as it lands and settles, like a seal stamped.
        float pop = 1f + 0.25f * Math.max(0f, 1f - beat * 5f);
        text(g, font, Component.m_237113_(Integer.toString(seconds)),
                cx, cy - 8f * pop, 2.2f * pop, PAPER, true);
        text(g, font, Component.m_237115_("gui.fantasyweapons.training.hud.ready"),
                cx, cy + 30f, 1f, MUTED, true);
    }

    /* ---------------- Running: the standing report. --------------- */

    private static void running(GuiGraphics g, Font font, int sw) {
        roll();
        TrainingConfig cfg = state.config();

        double now = now();
        // Between syncs the clock is interpolated off the local clock.
        double sinceSync = Math.min(0.6, now - stateAt);
        float elapsed = Math.max(0.05f, state.elapsedTicks() / 20f + (float) sinceSync);
        float duration = cfg.durationSeconds();
        float remain = Math.max(0f, duration - elapsed);

        // This uses only the server's elapsed time, not the interpolated one. The 0.05 s floor
        // avoids dividing by zero. For example, 300 damage over 60 ticks gives 100.
        float dps = state.totalDamage() / Math.max(0.05f, state.elapsedTicks() / 20f);
        boolean time = cfg.mode() != TrainingConfig.Mode.KILL;
        // Only kill mode shows the health bar, so other modes lose that row.

        float width = 232f;
        float left = sw / 2f - width / 2f;
        float top = 6f;
        // Kill mode is 6 px taller to fit the health bar under the sparkline.
        float height = time ? 52f : 58f;

        // Goes from 0 to 1 over the first 0.6 s of the strike and drives the intro glow.
        float slide = (float) Mth.m_14008_((now - startedAt) / 0.60, 0, 1);

        HudPainter body = HudPainter.begin(g, false);

        // Field + hairline frame.
        body.rect(left, top, left + width, top + height, INK, 0.84f);
        body.rect(left, top, left + width, top + 1f, GOLD, 0.85f);
        body.rect(left, top + height - 1f, left + width, top + height, GOLD_DIM, 0.6f);

        // ---- Timer ring (left). --------------------------------------
        float rcx = left + 22f, rcy = top + 22f;
        // Remaining fraction of the duration. The floor of 1 avoids dividing by a zero duration.
        float frac = remain / Math.max(1f, duration);
        body.circle(rcx, rcy, 15f, 1f, GOLD_DIM, 0.7f);
        body.ring(rcx, rcy, 12.5f, 2.2f, -Math.PI / 2,
                -Math.PI / 2 + Math.PI * 2 * frac, remain < 5 ? EMBER : GOLD, 0.95f);

        // ---- Sparkline (right): damage per 0.5 s, the last 15 s. -----
        float gl = left + 44f, gr = left + width - 8f;
        // Leaves room below for the health bar in kill mode.
        float gb = top + height - (time ? 6f : 12f);
        float gh = 12f;
        // Starting at 1 keeps an empty histogram from dividing by zero and stops tiny totals from
        // filling the full height.
        float peak = 1f;
        for (float v : bins) peak = Math.max(peak, v);
        float step = (gr - gl) / (BINS - 1);
        for (int i = 0; i < BINS; i++) {
            // Oldest bucket leftmost, the live one rightmost.
            long bucket = binHead - (BINS - 1 - i);
            if (bucket < 0) continue;
            int slot = (int) (bucket % BINS);
            float v = bins[slot] / peak;
            if (v <= 0) continue;
            float x = gl + i * step;
            // This reduces to gb - v * gh, so the tallest bar is 12 px.
            float y = gb - v * (gb - (gb - gh));
            // Ties go to the lowest kind index.
            int kind = dominant(slot);
            // The live bucket draws at full strength; history is dimmed.
            float fade = i == BINS - 1 ? 1f : 0.75f;
            body.rect(x - step * 0.36f, y, x + step * 0.36f, gb,
                    KIND_COLOURS[kind], 0.55f * fade);
            body.rect(x - step * 0.36f, y, x + step * 0.36f, y + 0.8f,
                    KIND_COLOURS[kind], 0.95f * fade);
        }
        body.rect(gl - step * 0.4f, gb, gr + step * 0.4f, gb + 0.6f, GOLD_DIM, 0.5f);

        // ---- Progress bar (kill mode). -------------------------------
        if (!time) {
            float frac2 = Mth.m_14036_(state.virtualHealth() / cfg.referenceHealth(), 0f, 1f);
            float by = top + height - 7f;
            body.rect(gl - step * 0.4f, by, gr + step * 0.4f, by + 3f, 0x2A1C18, 0.9f);
            body.rect(gl - step * 0.4f, by,
                    gl - step * 0.4f + ((gr + step * 0.4f) - (gl - step * 0.4f)) * frac2, by + 3f,
                    0xB8433A, 0.95f);
            // Highlight along the top of the fill.
            body.rect(gl - step * 0.4f, by,
                    gl - step * 0.4f + ((gr + step * 0.4f) - (gl - step * 0.4f)) * frac2, by + 1f,
                    0xE77C66, 0.9f);
        }

        body.end();

        // ---- Glow: the intro light, and the flash on a hit. ----------
        float flash = (float) Mth.m_14008_(1.0 - (now - lastHitAt) / 0.25, 0, 1);
        HudPainter add = HudPainter.begin(g, true);
        if (slide < 1f) {
            add.glow(sw / 2f, top + height / 2f, width * 0.6f * (0.6f + slide),
                    height, GOLD, 0.35f * (1f - slide), 0f);
        }
        if (flash > 0) {
            add.glow(rcx, rcy, 16f, GOLD, 0.18f * flash);
        }
        add.end();

        // ---- Text. ----------------------------------------------------
        // Headline: live DPS or running total, large, with its label beside it.
        {
            float value = cfg.showLiveDps() ? dps : state.totalDamage();
            String num = TrainingNumbers.format(value);
            MutableComponent dpsText = Component.m_237113_(num);
            // Scaled from its own origin so the label beside it can be
            // placed in screen coordinates.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(left + 44f, top + 7f, 0);
            g.m_280168_().m_85841_(1.75f, 1.75f, 1f);
            g.m_280614_(font, dpsText, 0, 0, 0xFFEFE4CF, true);
            g.m_280168_().m_85849_();
            // The label follows the scaled number's width.
            float numW = font.m_92852_(dpsText) * 1.75f;
            g.m_280614_(font,
                    Component.m_237115_(cfg.showLiveDps()
                            ? "gui.fantasyweapons.training.hud.dps"
                            : "gui.fantasyweapons.training.hud.total"),
                    (int) (left + 44f + numW + 7f), (int) (top + 14f), 0xFFE2B458, true);

        // The timer sits at the ring's centre.
        String secs = String.format(Locale.ROOT, remain >= 10 ? "%.0f" : "%.1f", remain);
        text(g, font, Component.m_237113_(secs), rcx, rcy - 4f, 1f,
                remain < 5 ? EMBER : PAPER, true);

        // Secondary readouts, right-aligned.
        MutableComponent sub = cfg.showLiveDps()
                ? Component.m_237110_("gui.fantasyweapons.training.hud.total_value",
                TrainingNumbers.format(state.totalDamage()))
                : Component.m_237110_("gui.fantasyweapons.training.hud.elapsed_value",
                String.format(Locale.ROOT, "%.1f", elapsed));
        MutableComponent foot;
        if (!time && dps > 0) {
            // Time left to empty the virtual health at the current rate. For example, 500 health
            // at 100 DPS reads 5.0.
            float eta = state.virtualHealth() / dps;
            foot = Component.m_237110_("gui.fantasyweapons.training.hud.eta",
                    String.format(Locale.ROOT, "%.1f", eta));
        } else {
            foot = Component.m_237110_("gui.fantasyweapons.training.hud.best",
                    TrainingNumbers.format(state.highestHit()));
        }
        MutableComponent hint = Component.m_237115_("gui.fantasyweapons.training.hud.stop_hint");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sw / 2f, top + height + 3f, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(font, hint, -font.m_92852_(hint) / 2, 0, 0xCCA89C8A, true);
        g.m_280168_().m_85849_();
        int right = (int) (left + width - 8f);
        g.m_280614_(font, sub, right - font.m_92852_(sub), (int) (top + 6f), 0xFFA89C8A, true);
        g.m_280614_(font, foot, right - font.m_92852_(foot), (int) (top + 16f), 0xFFA89C8A, true);
        }
    }

    /* ---------------- Closing banner. ----------------------------- */

    /**
     * Brief banner shown after a drill finishes, before the report screen opens.
     */
    private static void closing(GuiGraphics g, Font font, int sw) {
        double now = now();
        // Progress through the 1.1 s banner, from 0 to 1. Alpha is 0.5 at life 0.1, 1 through life
        // 0.8, and 0.5 again at 0.9.
        float life = (float) Mth.m_14008_((now - pendingAt) / CLOSING, 0, 1);
        // Fades in quickly, holds, and fades out over the last fifth.
        float a = Math.min(1f, life * 5f) * (life > 0.8f ? 1f - (life - 0.8f) / 0.2f : 1f);

        float cx = sw / 2f;
        float cy = 44f;

        HudPainter body = HudPainter.begin(g, false);
        float half = 110f;
        body.rect(cx - half, cy - 22f, cx + half, cy + 24f, INK, 0.80f * a);
        body.rect(cx - half, cy - 22f, cx + half, cy - 21f, GOLD, 0.9f * a);
        body.rect(cx - half, cy + 23f, cx + half, cy + 24f, GOLD_DIM, 0.7f * a);
        body.end();

        // A ring of light expands and fades.
        float ring = 1f - (1f - life) * (1f - life) * (1f - life);
        HudPainter add = HudPainter.begin(g, true);
        add.circle(cx, cy, 20f + ring * 90f, 1.6f, GOLD, 0.5f * (1f - life));
        add.glow(cx, cy, 120f, 30f, GOLD, 0.12f * a, 0f);
        add.end();

        // Alpha is kept at 4 or above because the font treats a colour whose top alpha bits are
        // all zero as fully opaque, which would flash the text at full strength.
        int aHex = Mth.m_14045_((int) (a * 255), 4, 255) << 24;
        MutableComponent head = Component.m_237115_("gui.fantasyweapons.training.hud.finished");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy - 16f, 0);
        g.m_280168_().m_85841_(1.4f, 1.4f, 1f);
        g.m_280614_(font, head, -font.m_92852_(head) / 2, 0, aHex | GOLD, true);
        g.m_280168_().m_85849_();

        // Average DPS and total for the finished drill.
        float el = Math.max(0.05f, pending.elapsedTicks() / 20f);
        MutableComponent line = Component.m_237110_("gui.fantasyweapons.training.hud.finished_dps",
                TrainingNumbers.format(pending.totalDamage() / el),
                TrainingNumbers.format(pending.totalDamage()));
        g.m_280614_(font, line, (int) (cx - font.m_92852_(line) / 2f), (int) (cy + 8f), aHex | 0xEFE4CF, true);
    }

    /* ============================================================
     * Helpers
     * ============================================================ */

    private static int dominant(int slot) {
        int best = 0;
        for (int k = 1; k < 5; k++) {
            if (binKind[slot * 5 + k] > binKind[slot * 5 + best]) best = k;
        }
        return best;
    }

    private static void text(GuiGraphics g, Font font, Component line,
                             float cx, float cy, float scale, int rgb, boolean shadow) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Forces full alpha and centres the line on cx using half its unscaled width.
        g.m_280614_(font, line, -font.m_92852_(line) / 2, 0, 0xFF000000 | rgb, shadow);
        g.m_280168_().m_85849_();
    }

    private static double now() {
        // Wall-clock milliseconds converted to seconds. All timing in this class uses this clock.
        return Util.m_137550_() / 1000.0;
    }
}
