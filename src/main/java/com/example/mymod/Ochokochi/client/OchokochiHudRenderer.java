/*
 * Draws the Ochokochi ledger row of the HUD on the client. A registered overlay callback reads
 * stomp timing, settle state, debt, toll, rage and event timestamps from OchokochiClientState. It
 * eases those values into static fields across frames and packs one frame's numbers into a Frame
 * record. It then hands that record to one of four drawing routines chosen by hudStyle. Each
 * routine paints a normal pass and then an additive glow pass, opened with
 * OchokochiGuiPainter.begin(graphics, true). The row sits above the taller of the gui's left and
 * right HUD columns and then raises both columns, so later overlays stack above it.
 */
package com.example.mymod.Ochokochi.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * オチョコチの帳簿 HUD。四つの様式から一つを選び、体力バー列の上に描く。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OchokochiHudRenderer {
    private OchokochiHudRenderer() {
    }

    /**
     * Runs on the mod bus while overlays are registered. It places render above the vanilla
     * air-level overlay under the id "ochokochi_ledger", so render runs after that overlay and
     * sees the column heights it left in gui.
     */
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "ochokochi_ledger", OchokochiHudRenderer::render);
    }

    /**
     * Style ids compared against OchokochiClientState.hudStyle(). Any other value falls to the
     * default branch of both switches in render, which gives the Sense layout with a 16 px row.
     */
    private static final int STYLE_SENSE = 0;
    private static final int STYLE_HUNTING_SCAR = 1;
    private static final int STYLE_BLOOD_PACT = 2;
    private static final int STYLE_BEAST_RITE = 3;

    /** 出現・消失の長さ。 */
    private static final long INTRO_NANOS = 320_000_000L;
    /**
     * Also the grace period: after the last wanted frame, render keeps drawing for 0.48 s while
     * alpha fades to zero, then clears shown.
     */
    private static final long OUTRO_NANOS = 480_000_000L;
    /** 命中・撃破・怒り満タン・噛みつきの各パルスの減衰長。 */
    private static final long HIT_NANOS = 280_000_000L;
    /**
     * pulse maps each event's age linearly from 1 down to 0 over these lengths, so the kill pulse
     * lasts 0.42 s and the rage-full pulse 0.7 s.
     */
    private static final long KILL_NANOS = 420_000_000L;
    private static final long RAGE_FULL_NANOS = 700_000_000L;
    private static final long BITE_NANOS = 380_000_000L;

    /**
     * Colours are 0xRRGGBB with no alpha byte; opacity goes separately into every painter call.
     */
    private static final int BONE = 0xE9E1CD;
    private static final int AMBER = 0xF0AE47;
    private static final int EMBER = 0xDD5A2C;
    private static final int BLOOD = 0xA8182A;
    private static final int DEEP = 0x4B0710;
    private static final int LETHAL = 0xFF3B2E;
    private static final int RAGE_DIM = 0x1F3A26;
    private static final int RAGE = 0x7EEA6A;
    private static final int RAGE_HI = 0xC9FFB0;
    private static final int SCAR = 0x93B08C;
    private static final int INK = 0x0C0A08;

    /** フレーム間で持ち越す表示状態。 */
    private static boolean shown;
    /**
     * nanoTime at which shown last became true; the intro easing is measured from here.
     */
    private static long introStart;
    /**
     * nanoTime of the last frame in which wanted was true; the outro and the hide timeout are
     * measured from it.
     */
    private static long lastWanted;
    /**
     * nanoTime of the previous drawn frame. It starts at 0, so the first frame's raw difference is
     * huge and only the 0.05 s bound on dt keeps the smoothed values from jumping.
     */
    private static long lastFrame;
    /**
     * Smoothed ratios of health, eased by approach. render resets debt, raw and rage to 0 each
     * time the HUD reappears, so the bars grow from empty.
     */
    private static float shownDebt;
    private static float shownRaw;
    private static float shownRage;
    /**
     * Eased progress for the windowed long-charge timeline. huntTimeline records whether the
     * previous frame used that window, so a switch between modes snaps rather than eases.
     */
    private static float shownProgress;
    private static boolean huntTimeline;
    /**
     * Updated only while wanted, so during the fade-out the last chosen style keeps drawing.
     */
    private static int style;

    /**
     * Called every frame, even when the HUD is hidden, so the show/hide timing stays current. It
     * draws only when shown and the HUD and survival elements are visible.
     */
    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Without a player or a level there is nothing to read, and clearing shown makes the next
        // appearance replay the intro and reset the smoothed values.
        if (player == null || minecraft.f_91073_ == null) {
            shown = false;
            return;
        }
        long now = System.nanoTime();
        // clock adds partialTick to the level's m_46467_ value, so stomp phase and elapsed time
        // move smoothly between ticks; nanoTime drives only the fades and pulses.
        float clock = minecraft.f_91073_.m_46467_() + partialTick;
        OchokochiClientState.Stomp stomp = OchokochiClientState.localStomp();
        int stompPhase = stomp != null ? stomp.phase(clock) : OchokochiClientState.PHASE_NONE;
        boolean running = stompPhase != OchokochiClientState.PHASE_NONE;
        boolean settling = OchokochiClientState.settling();
        // The HUD is wanted while a stomp phase is active or settling is under way, and only while
        // player.m_6084_() holds.
        boolean wanted = (running || settling) && player.m_6084_();
        if (wanted) {
            if (!shown) {
                shown = true;
                introStart = now;
                shownRage = 0f;
                shownRaw = 0f;
                shownDebt = 0f;
            }
            lastWanted = now;
            style = OchokochiClientState.hudStyle();
        } else if (shown && now - lastWanted > OUTRO_NANOS) {
            shown = false;
        }
        // These checks come after the show/hide bookkeeping, so fades keep their timing while the
        // HUD is hidden. lastFrame is not updated on these early returns.
        if (!shown || minecraft.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            return;
        }
        // dt is the seconds since the last drawn frame, bounded to 0..0.05. A pause or the first
        // frame therefore moves the smoothed values by at most one 50 ms step.
        float dt = Mth.m_14036_((now - lastFrame) / 1e9f, 0f, 0.05f);
        lastFrame = now;
        // The sum of m_21223_ and m_6103_, floored at 1 so the ratios below never divide by zero.
        float maxHealth = Math.max(1f, player.m_21223_() + player.m_6103_());
        if (wanted) {
            // livingRatio is never below settledRatio. With a max of 20, a toll of 6 and a debt of
            // 10, settled is 0.3 and living is 0.5; with a debt of 4, both are 0.3.
            float settledRatio = OchokochiClientState.toll() / maxHealth;
            float livingRatio = Math.max(settledRatio, OchokochiClientState.debt() / maxHealth);
            // 増えるときは速く、減るときはゆっくり追う
            shownDebt = approach(shownDebt, settledRatio, dt, settledRatio > shownDebt ? 0.07f : 0.16f);
            // The three values are eased only while wanted, so during the outro they freeze at
            // their last values.
            shownRaw = approach(shownRaw, livingRatio, dt, 0.12f);
            shownRage = approach(shownRage, OchokochiClientState.rageRatio(), dt, 0.14f);
        }
        // intro rises from 0 to 1 over 0.32 s along easeOut. outro stays 1 while wanted; otherwise
        // it falls from 1 to 0 along smooth over 0.48 s.
        float intro = easeOut(Mth.m_14036_((now - introStart) / (float) INTRO_NANOS, 0f, 1f));
        float outro = wanted ? 1f : 1f - smooth(Mth.m_14036_((now - lastWanted) / (float) OUTRO_NANOS, 0f, 1f));
        // 溜めが 240 tick を超える場合は末尾 240 tick と踏みつけ区間だけを表示する
        float progress = 0f;
        // Defaults used when no stomp is running: progress 0 and the split marker at 60 %.
        float split = 0.6f;
        if (stomp != null && running) {
            float elapsed = stomp.elapsed(clock);
            // Windowed example: with chargeTicks 400 and stompTicks 40, origin is 160 and hold is
            // 280. At elapsed 300, raw is 140/280 = 0.5 and split is 240/280 ≈ 0.857.
            if (stomp.chargeTicks() > 240) {
                float origin = stomp.chargeTicks() - 240;
                float hold = 240 + stomp.stompTicks();
                float raw = Mth.m_14036_((elapsed - origin) / hold, 0f, 1f);
                // Only backward moves are eased (tau 0.05 s), and only if the previous frame was
                // also windowed. Forward moves and the first windowed frame snap to raw.
                if (huntTimeline && raw < shownProgress) {
                    shownProgress = approach(shownProgress, raw, dt, 0.05f);
                } else {
                    shownProgress = raw;
                }
                progress = shownProgress;
                huntTimeline = true;
                split = 240 / hold;
            } else {
                // Short charge: the whole stomp spans the timeline. With chargeTicks 100 and
                // totalTicks 140, split is 100/140 ≈ 0.714.
                huntTimeline = false;
                progress = Mth.m_14036_(elapsed / stomp.totalTicks(), 0f, 1f);
                split = stomp.chargeTicks() / (float) stomp.totalTicks();
                shownProgress = progress;
            }
        }
        // bitesLeft is the ceiling of settleLeft / 10, bounded to 0..12 to match the twelve
        // markers drawn by the styles. For example, settleLeft 35 gives ceil(3.5) = 4.
        float settleLeft = OchokochiClientState.settleRemaining(partialTick);
        int bitesLeft = settling ? Mth.m_14045_(Mth.m_14167_(settleLeft / 10f), 0, 12) : 0;
        // Alpha reaches full once intro passes 1/1.4 ≈ 0.71, so opacity leads the growth of the
        // geometry.
        float alpha = Mth.m_14036_(intro * 1.4f, 0f, 1f) * outro;
        // The styles cap lengths at 1 again, but colour ramps and the Hunting Scar split still see
        // values up to 1.35.
        float debt = Math.min(shownDebt, 1.35f);
        float raw = Math.min(shownRaw, 1.35f);
        float rage = Mth.m_14036_(shownRage, 0f, 1f);
        // top is 0 here and is filled in by at() once the row height is known. time is nanoTime
        // modulo 60 s, in seconds, for looping animation. lethal means the smoothed settled ratio
        // has reached 0.995 of max health. settling is passed as false while a stomp runs, so at
        // most one of the two timeline modes is drawn.
        Frame frame = new Frame(screenWidth / 2f, 0f, alpha, intro, debt, raw, rage, running, settling && !running,
                stompPhase, progress, split, bitesLeft,
                pulse(now, OchokochiClientState.hitAt(), HIT_NANOS),
                pulse(now, OchokochiClientState.killAt(), KILL_NANOS),
                pulse(now, OchokochiClientState.rageFullAt(), RAGE_FULL_NANOS),
                pulse(now, OchokochiClientState.biteAt(), BITE_NANOS),
                (now % 60_000_000_000L) / 1e9f, shownDebt >= 0.995f);
        // Pixels reserved above the HUD columns for each style; Beast Rite needs the tallest row
        // for the skull and horns.
        int rowHeight = switch (style) {
            case STYLE_BEAST_RITE -> 42;
            case STYLE_BLOOD_PACT -> 24;
            case STYLE_HUNTING_SCAR -> 24;
            default -> 16;
        };
        // 左右の HUD 列の高い方の上に載せ、後続の要素をその分押し上げる
        int heightUsed = Math.max(gui.leftHeight, gui.rightHeight);
        // Example: screenHeight 240, leftHeight 49, rightHeight 39 and the Sense style give top =
        // 240 − 49 − 16 − 1 = 174.
        float top = screenHeight - heightUsed - rowHeight - 1;
        frame = frame.at(top);
        switch (style) {
            case STYLE_HUNTING_SCAR -> drawHuntingScar(graphics, frame);
            case STYLE_BLOOD_PACT -> drawBloodPact(graphics, frame);
            case STYLE_BEAST_RITE -> drawBeastRite(graphics, frame);
            default -> drawSense(graphics, frame);
        }
        // Both columns are raised to rowHeight + 2 above the taller one, and Math.max keeps any
        // larger height already set. In the example above, both become 49 + 18 = 67.
        int upShift = rowHeight + 2;
        gui.leftHeight = Math.max(gui.leftHeight, heightUsed + upShift);
        gui.rightHeight = Math.max(gui.rightHeight, heightUsed + upShift);
    }

    // ═══════════════════════════════════════════════════════════
    // Sense — 横一本のバー。両端に怒りの山形、下に怒りゲージ。
    // ═══════════════════════════════════════════════════════════

    private static void drawSense(GuiGraphics graphics, Frame f) {
        float a = f.alpha;
        // The panel is 152 px wide. The bar is inset 11 px at each end, leaving room for the
        // chevrons 5.5 px outside it, so bw is 130.
        float left = f.cx - 76, right = f.cx + 76;
        float bl = left + 11, br = right - 11, bw = br - bl;
        float y0 = f.top + 7f, y1 = f.top + 10.5f, yc = (y0 + y1) * 0.5f;
        // Fill lengths scale with intro, so the bar grows during the fade-in. With debt 0.5 and
        // intro 1, ledge is bl + 65.
        float ledge = bl + bw * Math.min(f.debt, 1f) * f.intro;
        float ripe = bl + bw * Math.min(f.raw, 1f) * f.intro;
        int health = f.lethal ? DEEP : debtColor(f.debt);
        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        p.softRect(left + 4, f.top + 3.5f, right - 4, f.top + 13.5f, 3.5f, 0x000000, 0.30f * a);
        // バーの地と上下の縁
        p.rectV(bl, y0, br, y1, 0x201C18, 0.94f * a, 0x0C0B09, 0.94f * a);
        p.rect(bl, y0 - p.px, br, y0, 0x74695A, 0.55f * a);
        p.rect(bl, y1, br, y1 + p.px, 0x000000, 0.55f * a);
        // 確定分から素の値までの区間を斜線で示す
        if (ripe > ledge + 0.25f) {
            p.rect(ledge, y0, ripe, y1, 0x33663B, 0.42f * a);
            // Stripes start on multiples of 2.5 in absolute x, so the pattern stays still while
            // ledge moves. Each stripe is 1.8 wide and rises from y1 to y0. xm and xe scale the
            // rise when a stripe is clipped to [ledge, ripe], so clipped stripes keep their slope.
            for (float x = (float) Math.floor(ledge / 2.5f) * 2.5f; x < ripe; x += 2.5f) {
                float x1 = Math.max(x, ledge), x2 = Math.min(x + 1.8f, ripe);
                // Slivers narrower than 0.3 left by clipping are skipped.
                if (x2 - x1 < 0.3f) {
                    continue;
                }
                float xm = (x1 - x) / 1.8f, xe = (x2 - x) / 1.8f;
                p.line(x1, y1 - xm * (y1 - y0), x2, y1 - xe * (y1 - y0), p.px * 1.4f, 0x9BEB86, 0.55f * a);
            }
        }
        // 確定分の塗りと先端のハイライト
        if (ledge > bl + 0.2f) {
            // Vertical gradient: the fill is lightened 16 % at the top and darkened 28 % at the
            // bottom.
            p.rectV(bl, y0, ledge, y1,
                    OchokochiGuiPainter.blend(health, 0xFFFFFF, 0.16f), a,
                    OchokochiGuiPainter.blend(health, 0x000000, 0.28f), a);
            p.rect(bl, y0, ledge, y0 + p.px, OchokochiGuiPainter.blend(health, 0xFFF4DE, 0.55f), 0.7f * a);
            // Bright cap at the leading edge, 1.5 px wide and 1 px past the bar above and below.
            p.rect(ledge - p.px * 1.5f, y0 - 1, ledge, y1 + 1, OchokochiGuiPainter.blend(health, 0xFFFFFF, 0.55f),
                    0.9f * a);
        }
        // Three dark ticks split the bar into quarters.
        for (int i = 1; i < 4; i++) {
            float tx = bl + bw * i / 4f;
            p.rect(tx - p.px * 0.5f, y0, tx + p.px * 0.5f, y1, 0x000000, 0.42f * a);
        }
        // At lethal, the far end becomes a red diamond on a dark diamond instead of the plain end
        // tick.
        if (f.lethal) {
            diamond(p, br, yc, 3.4f, 0x2A0508, a);
            diamond(p, br, yc, 2.2f, LETHAL, a);
        } else {
            p.line(br, y0 - 2.2f, br, y1 + 2.2f, p.px * 2f, 0xD8CEB8, 0.85f * a);
        }
        // 怒りゲージ：両端から中央へ伸びる
        float spirit = bw * 0.5f * f.rage * f.intro;
        int water = OchokochiGuiPainter.blend(RAGE_DIM, RAGE, 0.35f + 0.65f * f.rage);
        // At rage 1, each gauge spans bw/2 = 65 px, so the two gauges meet at the centre.
        if (spirit > 0.2f) {
            p.rect(bl, y1 + 2.2f, bl + spirit, y1 + 3.2f, water, 0.9f * a);
            p.rect(br - spirit, y1 + 2.2f, br, y1 + 3.2f, water, 0.9f * a);
        }
        int water2 = OchokochiGuiPainter.blend(0x2C4A33, RAGE_HI, f.rage);
        // dir −1 and +1 make the two chevrons point outward; their opacity rises from 0.55 to 1
        // with rage.
        chevron(p, bl - 5.5f, yc, -1, water2, (0.55f + 0.45f * f.rage) * a);
        chevron(p, br + 5.5f, yc, 1, water2, (0.55f + 0.45f * f.rage) * a);
        timeline(p, f, bl, br, y0 - 3.2f, a);
        // The blood drop starts under the fill edge and falls 6 px while the bite pulse decays
        // from 1 to 0, fading as it goes.
        if (f.bite > 0f && ledge > bl) {
            p.disc(ledge - 0.5f, y1 + 1.5f + (1f - f.bite) * 6f, 1.1f, BLOOD, f.bite * a);
        }
        p.end();
        // 発光は加算描画のパスで
        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        // Each glow is scaled by its pulse, so it vanishes when the pulse is 0: hit at the fill
        // edge, kill at the raw edge, rage-full at both chevrons.
        g.glow(ledge, yc, 7f, 0xFFD9A0, 0.55f * f.hit * a);
        g.glow(Math.max(ripe, ledge), yc, 6f, RAGE, 0.5f * f.kill * a);
        g.glow(bl - 5.5f, yc, 9f, RAGE, 0.6f * f.rageFull * a);
        g.glow(br + 5.5f, yc, 9f, RAGE, 0.6f * f.rageFull * a);
        if (f.lethal) {
            // The lethal glow breathes between 0.26 and 0.38 opacity.
            g.glow(br, yc, 8f, LETHAL, (0.26f + 0.12f * breath(f.time, 1.1f)) * a);
        }
        g.end();
    }

    // ═══════════════════════════════════════════════════════════
    // Hunting Scar — 三本の爪痕。値は三本に順に割り振られ、両脇に牙。
    // ═══════════════════════════════════════════════════════════

    private static void drawHuntingScar(GuiGraphics graphics, Frame f) {
        float a = f.alpha;
        // Three claw curves of 26 samples each. Each claw starts 5 px right of and 5.2 px below
        // the previous one. The term −8·t·(1−t) lifts each claw's middle by up to 2 px, at t =
        // 0.5.
        int n = 26;
        float[][] cx = new float[3][n];
        float[][] cy = new float[3][n];
        for (int c = 0; c < 3; c++) {
            float ax = f.cx - 60 + c * 5, ay = f.top + 5.5f + c * 5.2f;
            float bx = f.cx + 57 + c * 3, by = f.top + 8.5f + c * 5.2f;
            for (int i = 0; i < n; i++) {
                float t = i / (float) (n - 1);
                cx[c][i] = Mth.m_14179_(t, ax, bx);
                cy[c][i] = Mth.m_14179_(t, ay, by) - 8f * t * (1f - t);
            }
        }
        int color = f.lethal ? 0x7A0C16 : debtColor(f.debt);
        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        p.softRect(f.cx - 66, f.top + 3f, f.cx + 66, f.top + 19f, 4f, 0x000000, 0.26f * a);
        for (int c = 0; c < 3; c++) {
            // Claws open one after another: claw c starts once intro·1.5 passes 0.25·c. Claw 0 is
            // complete at intro ≈ 0.67 and claw 2 at intro 1.
            float open = Mth.m_14036_(f.intro * 1.5f - c * 0.25f, 0f, 1f);
            // The value is spread across the claws in thirds. With debt 0.5, claw 0 gets 1.5 (held
            // to 1), claw 1 gets 0.5 and claw 2 gets −0.5 (held to 0).
            float debt = Mth.m_14036_(f.debt * 3f - c, 0f, 1f);
            float raw = Mth.m_14036_(f.raw * 3f - c, 0f, 1f);
            // 下地の細い痕
            clawStroke(p, cx[c], cy[c], n, 0f, open, 0.55f, 0xD8CDB7, 0.24f * a, false);
            // The raw stretch is drawn only when it leads the debt by more than 0.01 of a claw.
            if (raw > debt + 0.01f) {
                // 確定分から素の値までの区間
                clawStroke(p, cx[c], cy[c], n, debt, raw, 0.95f, SCAR, 0.62f * a, false);
            }
            if (debt > 0.005f) {
                // 確定分：影、本体、ハイライトの三重
                clawStroke(p, cx[c], cy[c], n, 0f, debt, 2.0f, 0x1E0508, 0.88f * a, true);
                clawStroke(p, cx[c], cy[c], n, 0f, debt, 1.05f, color, a, true);
                // The highlight uses a copy lifted 1.1 px, so the shared cy row stays unchanged
                // for openHead and the glows.
                float[] hi = cy[c].clone();
                for (int i = 0; i < n; i++) {
                    hi[i] -= 1.1f;
                }
                clawStroke(p, cx[c], hi, n, 0f, debt, 0.32f, f.lethal ? 0xFF6A50 : 0xFFD6A8, 0.38f * a, true);
            }
        }
        // Fangs sit just outside the claws; how far down the rage colour reaches depends on
        // intro·rage.
        fang(p, f.cx - 71, f.top + 3.5f, -1, f.intro * f.rage, a);
        fang(p, f.cx + 71, f.top + 3.5f, 1, f.intro * f.rage, a);
        timeline(p, f, f.cx - 58, f.cx + 58, f.top + 21.5f, a);
        // maw is the tip of the debt along the claws, or null when debt is near 0; the drop and
        // the hit glow are placed there.
        float[] maw = openHead(cx, cy, n, f.debt);
        if (f.bite > 0f && maw != null) {
            p.disc(maw[0], maw[1] + 1.8f + (1f - f.bite) * 6f, 1.1f, BLOOD, f.bite * a);
        }
        p.end();
        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        if (f.lethal) {
            g.glow(f.cx, f.top + 11f, 70f, 11f, 0x8A1016, (0.2f + 0.08f * breath(f.time, 1f)) * a, 0f);
        }
        if (maw != null) {
            g.glow(maw[0], maw[1], 6f, 0xFFB070, 0.5f * f.hit * a);
        }
        if (f.kill > 0f) {
            float[] take = openHead(cx, cy, n, f.raw);
            if (take != null) {
                g.glow(take[0], take[1], 6f, RAGE, 0.5f * f.kill * a);
            }
        }
        // As rageFull decays from 1 to 0, sweep rises from 0 to 1, so a glow runs along every claw
        // from its start to its end. At rageFull 0.5, the index is round(12.5) = 13.
        if (f.rageFull > 0f) {
            float sweep = 1f - f.rageFull;
            for (int c = 0; c < 3; c++) {
                int i = Mth.m_14045_(Math.round(sweep * (n - 1)), 0, n - 1);
                g.glow(cx[c][i], cy[c][i], 5f, RAGE, 0.75f * f.rageFull * a);
            }
            g.glow(f.cx - 71, f.top + 9f, 8f, RAGE, 0.5f * f.rageFull * a);
            g.glow(f.cx + 71, f.top + 9f, 8f, RAGE, 0.5f * f.rageFull * a);
        }
        g.end();
    }

    /** 爪痕の [from, to] 区間を一筆で描く。太さは両端で細り、tapered なら末尾でさらに細る。 */
    private static void clawStroke(OchokochiGuiPainter p, float[] cx, float[] cy, int n,
                                   float from, float to, float base, int color, float alpha, boolean tapered) {
        // Spans shorter than 0.004 of a claw are skipped.
        if (to - from < 0.004f) {
            return;
        }
        float spanPts = (n - 1) * (to - from);
        // About one sample per claw point covered, plus 2, and never fewer than 2. For example,
        // from 0 to 0.5 gives spanPts 12.5, which rounds to 13, so m = 15.
        int m = Math.max(2, Math.round(spanPts) + 2);
        float[] px = new float[m], py = new float[m], pw = new float[m], pa = new float[m];
        for (int i = 0; i < m; i++) {
            float t = i / (float) (m - 1);
            float f = Mth.m_14179_(t, from, to);
            float pos = f * (n - 1);
            // sIdx is capped at n − 2 so that sIdx + 1 stays in range when f reaches 1 and pos
            // equals n − 1.
            int sIdx = Math.min(n - 2, (int) pos);
            float sub = pos - sIdx;
            px[i] = Mth.m_14179_(sub, cx[sIdx], cx[sIdx + 1]);
            py[i] = Mth.m_14179_(sub, cy[sIdx], cy[sIdx + 1]);
            // The width follows base times m_14031_(π·f), with negative values treated as 0,
            // raised to 0.55. This uses the position on the whole claw (f), not the segment (t).
            // tapered multiplies by (1−t)·span·9 + 0.12, which only thins the last part of long
            // spans; for span 1 at t = 0.95 it gives 0.57. The width never falls below 0.2.
            pw[i] = Math.max(0.2f, base
                    * (float) Math.pow(Math.max(0f, Mth.m_14031_(3.1415927f * f)), 0.55f)
                    * (tapered ? Mth.m_14036_((1f - t) * (to - from) * 9f + 0.12f, 0f, 1f) : 1f));
            pa[i] = alpha;
        }
        p.stroke(px, py, pw, OchokochiGuiPainter.fill(m, color), pa, m);
    }

    /** 値に応じた爪痕上の先端位置。値がほぼ 0 なら null。 */
    private static float[] openHead(float[][] cx, float[][] cy, int n, float tag) {
        if (tag <= 0.005f) {
            return null;
        }
        // Example: tag 0.5 gives ceil(1.5) − 1 = 1, so claw 1. Then (1.5 − 1)·25 = 12.5 rounds to
        // index 13.
        int coat = Mth.m_14045_((int) Math.ceil(Math.min(tag, 1f) * 3f) - 1, 0, 2);
        int i = Mth.m_14045_(Math.round(Mth.m_14036_(tag * 3f - coat, 0f, 1f) * (n - 1)), 0, n - 1);
        return new float[]{cx[coat][i], cy[coat][i]};
    }

    /** 横向きの牙。open までの部分が怒りの色に染まる。 */
    private static void fang(OchokochiGuiPainter p, float x, float y, int side, float open, float alpha) {
        int m = 12;
        float[] fx = new float[m], fy = new float[m], ow = new float[m], iw = new float[m], aa = new float[m];
        int[] cols = new int[m];
        for (int i = 0; i < m; i++) {
            float t = i / (float) (m - 1);
            // Twelve samples run 13 px downward. x bows outward by up to 2.2 px and drifts 2.4 px
            // back toward the centre.
            fx[i] = x + side * (2.2f * Mth.m_14031_(t * 3.1415927f * 0.9f)) - side * t * 2.4f;
            fy[i] = y + t * 13f;
            iw[i] = Mth.m_14179_(t, 2.5f, 0.35f);
            ow[i] = iw[i] + 0.8f;
            aa[i] = alpha;
            // Samples with t below open take the rage colours. The factor 6 gives the boundary a
            // soft edge about 1/6 of the fang long.
            float s = Mth.m_14036_((open - t) * 6f, 0f, 1f);
            cols[i] = OchokochiGuiPainter.blend(0x4B4337,
                    OchokochiGuiPainter.blend(RAGE, RAGE_HI, t), s);
        }
        // The INK outline, 0.8 wider, is drawn first; the coloured core is drawn over it.
        p.stroke(fx, fy, ow, OchokochiGuiPainter.fill(m, INK), OchokochiGuiPainter.fill(m, 0.85f * alpha), m);
        p.stroke(fx, fy, iw, cols, aa, m);
    }

    // ═══════════════════════════════════════════════════════════
    // Blood Pact — 中央の菱形へ両端から伸びるカプセル型のバー。上に怒りのルーン。
    // ═══════════════════════════════════════════════════════════

    private static void drawBloodPact(GuiGraphics graphics, Frame f) {
        float a = f.alpha;
        float cy = f.top + 13f;
        // The half-length grows from 28 to 80 px with intro. trough is the gap kept around the
        // central diamond, and each bar fills from its outer tip inward toward it. With inner 76
        // and debt 0.5, reach is 34.75.
        float span = 80f * (0.35f + 0.65f * f.intro);
        float inner = span - 4f;
        float trough = 6.5f;
        float reach = (inner - trough) * Math.min(f.debt, 1f);
        float ripe = (inner - trough) * Math.min(f.raw, 1f);
        int color = f.lethal ? 0x3E070D : pactColor(f.debt);
        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        p.softRect(f.cx - span - 2, cy - 9f, f.cx + span + 2, cy + 7f, 4f, 0x000000, 0.28f * a);
        // 外枠・本体・内側の溝
        capsule(p, f.cx, cy, span + 0.9f, 5f, 0x8C6B3E, a);
        capsule(p, f.cx, cy, span, 4.1f, 0x1A120E, a);
        capsule(p, f.cx, cy, inner, 2.7f, 0x070404, a);
        // side −1 is the left half and +1 the right; tip − side·length always moves toward the
        // centre.
        for (int side = -1; side <= 1; side += 2) {
            float tip = f.cx + side * inner;
            // The raw stretch shows only when it leads the debt by more than 0.3 px.
            if (ripe > reach + 0.3f) {
                // 確定分から素の値までの区間
                float r = tip - side * reach;
                float v = tip - side * ripe;
                p.rect(Math.min(r, v), cy - 2.3f, Math.max(r, v), cy + 2.3f, 0x6FD07A, 0.26f * a);
            }
            if (reach > 0.2f) {
                float tail = tip - side * reach;
                p.rectV(Math.min(tip, tail), cy - 2.3f, Math.max(tip, tail), cy + 2.3f,
                        OchokochiGuiPainter.blend(color, 0xFFFFFF, 0.12f), a,
                        OchokochiGuiPainter.blend(color, 0x000000, 0.30f), a);
                // The disc rounds off the inner end of the fill.
                p.disc(tail, cy, 2.3f, OchokochiGuiPainter.blend(color, 0xFFFFFF, 0.06f), a);
                // 塗りの上を流れるきらめき
                for (float k = 0f; k < reach; k += 3f) {
                    float x = tip - side * k;
                    float flick = 0.18f + 0.20f * Mth.m_14031_(k * 0.35f - f.time * 3.2f * side);
                    p.rect(x - 1.5f, cy - 2.0f, x + 1.5f, cy - 2.0f + p.px * 1.5f, 0xFFE6C0, Math.max(0f, flick) * a);
                }
            }
        }
        // 中央の菱形。値が 0.6 を超えると芯が琥珀に近づく
        int core = f.lethal ? LETHAL : OchokochiGuiPainter.blend(0x3A2618, AMBER,
                Mth.m_14036_((f.debt - 0.6f) / 0.4f, 0f, 1f));
        // Three nested diamonds with half-diagonals 7, 5.6 and 2.2: rim, socket and coloured core.
        diamond(p, f.cx, cy, 7f, 0x9C7A45, a);
        diamond(p, f.cx, cy, 5.6f, 0x1A0F0C, a);
        diamond(p, f.cx, cy, 2.2f, core, a);
        // 左右三つずつのルーンが怒りに応じて順に灯る
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 3; i++) {
                // Rune i lights as rage goes from i/3 to (i+1)/3. The runes sit 64, 44 and 24 px
                // from the centre, scaled with intro like the capsule.
                float on = Mth.m_14036_(f.rage * 3f - i, 0f, 1f);
                float x = f.cx + side * (64 - i * 20) * (0.35f + 0.65f * f.intro);
                int rune = OchokochiGuiPainter.blend(0x40372B, RAGE, on);
                rune(p, x, f.top + 2.2f, i, side, rune, (0.7f + 0.3f * on) * a);
            }
        }
        float row = cy - 5.3f;
        if (f.running) {
            // Each side runs from its rim inward. The dark stretch is elapsed time and the light
            // stretch reaches to the trough. A small tick marks split, measured inner·split from
            // the rim, and the disc turns amber during the stomp phase.
            float vein = inner * f.progress;
            for (int side = -1; side <= 1; side += 2) {
                float rim = f.cx + side * inner;
                float fill = rim - side * vein;
                p.line(rim, row, fill, row, p.px * 1.6f, 0x4E3C28, 0.8f * a);
                p.line(fill, row, f.cx + side * trough, row, p.px * 1.6f, 0xE8C888, 0.9f * a);
                float lineAt = rim - side * inner * f.split;
                p.line(lineAt, row - 1.4f, lineAt, row + 0.6f, p.px * 1.6f, 0xE8C888, 0.8f * a);
                p.disc(fill, row, 1.2f, f.phase == OchokochiClientState.PHASE_STOMP ? AMBER : BONE, a);
            }
        } else if (f.settling) {
            // Twelve discs alternate sides (even indices left, odd right), six slots per side from
            // the rim inward. The last bitesLeft indices are drawn in blood; for example,
            // bitesLeft 4 colours indices 8 to 11.
            for (int i = 0; i < 12; i++) {
                int side = (i & 1) == 0 ? -1 : 1;
                int slot = i / 2;
                float x = f.cx + side * (inner - 3f - slot * (inner - trough - 3f) / 6f);
                boolean drunk = i >= 12 - f.bitesLeft;
                p.disc(x, row, 0.9f, drunk ? BLOOD : 0x3A2A20, a);
            }
        }
        if (f.bite > 0f) {
            // The drop falls 6 px below the diamond while the bite pulse decays.
            p.disc(f.cx, cy + 7.5f + (1f - f.bite) * 6f, 1.2f, BLOOD, f.bite * a);
        }
        p.end();
        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        // Glows repeat the rune positions, so a full-rage pulse lights all six runes even when
        // rage is low.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 3; i++) {
                float on = Mth.m_14036_(f.rage * 3f - i, 0f, 1f);
                float x = f.cx + side * (64 - i * 20) * (0.35f + 0.65f * f.intro);
                g.glow(x, f.top + 5f, 5f, RAGE, (0.28f * on + 0.5f * f.rageFull) * a);
            }
            g.glow(f.cx + side * (inner - reach), cy, 6f, 0xFFB070, 0.5f * f.hit * a);
            g.glow(f.cx + side * (inner - ripe), cy, 5f, RAGE, 0.45f * f.kill * a);
        }
        if (f.lethal) {
            g.glow(f.cx, cy, 11f, LETHAL, (0.32f + 0.14f * breath(f.time, 1.1f)) * a);
        }
        g.end();
    }

    /**
     * A stadium shape: the right half-circle is traced from −π/2 to π/2 around cx + s, then the
     * left from π/2 to 3π/2 around cx − s, 22 points in all. With s = len − halfH the total
     * half-length is len; when len is below halfH, s is 0 and the shape is a circle.
     */
    private static void capsule(OchokochiGuiPainter p, float cx, float cy, float len, float halfH, int color, float alpha) {
        int steps = 10;
        float[] px = new float[steps * 2 + 2];
        float[] py = new float[steps * 2 + 2];
        int k = 0;
        float s = Math.max(0f, len - halfH);
        for (int i = 0; i <= steps; i++) {
            double th = -Math.PI * 0.5 + Math.PI * i / steps;
            px[k] = cx + s + halfH * (float) Math.cos(th);
            py[k++] = cy + halfH * (float) Math.sin(th);
        }
        for (int i = 0; i <= steps; i++) {
            double th = Math.PI * 0.5 + Math.PI * i / steps;
            px[k] = cx - s + halfH * (float) Math.cos(th);
            py[k++] = cy + halfH * (float) Math.sin(th);
        }
        p.polygon(px, py, k, color, alpha);
    }

    /** 三種類の小さなルーン。side で左右を鏡映する。 */
    private static void rune(OchokochiGuiPainter p, float x, float y, int kind, int side, int color, float alpha) {
        float w = 1.05f;
        // dx mirrors the slanted strokes; kind 1 is symmetric, so side does not change it.
        float dx = side;
        switch (kind) {
            case 0 -> {
                p.line(x, y + 6f, x, y + 1.5f, w, color, alpha);
                p.line(x, y + 3.2f, x - 2.2f * dx, y + 0.6f, w, color, alpha);
                p.line(x, y + 3.2f, x + 2.2f * dx, y + 0.6f, w, color, alpha);
            }
            case 1 -> {
                p.line(x - 1.2f, y + 0.8f, x - 1.8f, y + 5.6f, w, color, alpha);
                p.line(x + 1.2f, y + 0.8f, x + 1.8f, y + 5.6f, w, color, alpha);
                p.line(x - 1.8f, y + 5.6f, x + 1.8f, y + 5.6f, w, color, alpha);
            }
            default -> {
                p.line(x - 2.6f, y + 5.6f, x - 0.8f * dx, y + 1.0f, w, color, alpha);
                p.line(x - 0.8f * dx, y + 1.0f, x + 0.6f * dx, y + 3.6f, w, color, alpha);
                p.line(x + 0.6f * dx, y + 3.6f, x + 2.6f * dx, y + 0.4f, w, color, alpha);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Beast Rite — 角の生えた頭蓋。額の円に値が溜まり、角が怒りで染まる。
    // 下の三日月がタイムライン。
    // ═══════════════════════════════════════════════════════════

    private static void drawBeastRite(GuiGraphics graphics, Frame f) {
        float a = f.alpha;
        float cx = f.cx;
        // The skull centre sits 18 px below the top of the 42 px row, leaving room for the horns
        // above and the crescent below.
        float cy = f.top + 18f;
        int blood = f.lethal ? 0x5E0A14 : riteBlood(f.debt);
        float eyeY = cy - 6.8f;
        OchokochiGuiPainter p = OchokochiGuiPainter.begin(graphics, false);
        // A large soft black shape drawn on the normal pass as a backdrop shadow.
        p.glow(cx, cy + 1f, 54f, 22f, 0x000000, 0.34f * a, 0f);
        for (int side = -1; side <= 1; side += 2) {
            horn(p, cx, cy, side, f.intro, f.rage, a, false);
        }
        // 右半分の輪郭を左へ鏡映して頭蓋の多角形を作る
        float[] sx = new float[SKULL_RIGHT.length * 2 - 2];
        // Ten right-side points plus eight mirrored ones, leaving out the two points on the axis,
        // give 18 vertices. The mirror loop runs from bottom to top, so the polygon winds without
        // crossing.
        float[] sy = new float[sx.length];
        int k = 0;
        for (float[] pt : SKULL_RIGHT) {
            sx[k] = cx + pt[0];
            sy[k++] = cy + pt[1];
        }
        for (int i = SKULL_RIGHT.length - 2; i >= 1; i--) {
            sx[k] = cx - SKULL_RIGHT[i][0];
            sy[k++] = cy + SKULL_RIGHT[i][1];
        }
        // The skull fades in between intro 0.125 and 0.75, after the horns have started.
        float skullA = Mth.m_14036_(f.intro * 1.6f - 0.2f, 0f, 1f) * a;
        // A closed copy of the outline with the first vertex repeated, so the stroke closes the
        // loop.
        float[] ox = new float[k + 1];
        float[] oy = new float[k + 1];
        System.arraycopy(sx, 0, ox, 0, k);
        System.arraycopy(sy, 0, oy, 0, k);
        ox[k] = sx[0];
        oy[k] = sy[0];
        p.stroke(ox, oy, OchokochiGuiPainter.fill(k + 1, 1.2f), OchokochiGuiPainter.fill(k + 1, 0x16110C),
                OchokochiGuiPainter.fill(k + 1, 0.92f * skullA), k + 1);
        // The vertical gradient spans cy − 14 to cy + 17, the skull's top and bottom in
        // SKULL_RIGHT.
        p.polygonV(sx, sy, k, 0xDED4BC, skullA, 0x8A7F69, skullA, cy - 14f, cy + 17f);
        p.line(cx, cy - 1.8f, cx, cy + 11.5f, 0.6f, 0x5B4F3F, 0.55f * skullA);
        p.line(cx - 7.4f, cy - 1.6f, cx - 3.2f, cy - 2.4f, 0.7f, 0x6E624E, 0.6f * skullA);
        p.line(cx + 7.4f, cy - 1.6f, cx + 3.2f, cy - 2.4f, 0.7f, 0x6E624E, 0.6f * skullA);
        for (int side = -1; side <= 1; side += 2) {
            float s = side;
            // 眼窩・頬の傷・鼻孔
            p.polygon(new float[]{cx + s * 2.6f, cx + s * 6.6f, cx + s * 6.2f, cx + s * 3.0f},
                    new float[]{cy + 0.7f, cy - 0.5f, cy + 1.5f, cy + 2.7f}, 4, 0x120A08, skullA);
            p.line(cx + s * 3.6f, cy + 4.6f, cx + s * 5.0f, cy + 7.8f, 0.9f, f.lethal ? 0xB0121E : 0x7A2320,
                    0.8f * skullA);
            p.disc(cx + s * 1.3f, cy + 13.6f, 0.8f, 0x2A1F17, skullA);
        }
        // 額の円：下から値の分だけ満ちる
        p.disc(cx, eyeY, 5f, 0x3B2F24, skullA);
        p.disc(cx, eyeY, 4.1f, 0x100908, skullA);
        float debt = Math.min(f.debt, 1f);
        float raw = Math.min(f.raw, 1f);
        // circleBelow fills the ratio from the bottom. The level line is the bottom (eyeY + 3.9)
        // minus the diameter times the ratio, and chord gives its half-width. For raw 0.5, the
        // level is eyeY and the half-width is 3.9.
        if (raw > debt + 0.01f) {
            p.circleBelow(cx, eyeY, 3.9f, raw, 0x5BBF67, 0.3f * skullA);
            float level = eyeY + 3.9f - 7.8f * raw;
            float half = chord(3.9f, level - eyeY);
            p.line(cx - half, level, cx + half, level, p.px * 1.6f, 0x9BEB86, 0.7f * skullA);
        }
        if (debt > 0.005f) {
            p.circleBelow(cx, eyeY, 3.9f, debt, blood, skullA);
            float level = eyeY + 3.9f - 7.8f * debt;
            float half = chord(3.9f, level - eyeY);
            p.line(cx - half, level, cx + half, level, p.px * 1.5f,
                    OchokochiGuiPainter.blend(blood, 0xFFD0A0, 0.45f), 0.65f * skullA);
        }
        if (f.lethal) {
            // 額から垂れる血の筋と滴
            float drip = f.time * 0.9f % 1f;
            p.line(cx, eyeY + 4.2f, cx, cy + 16.5f, 1.4f, 0x8E1420, 0.9f * skullA);
            p.disc(cx, cy + 17.2f + drip * 3.5f, 1.1f * (1f - drip * 0.5f), 0x8E1420, (1f - drip) * skullA);
        }
        if (f.bite > 0f) {
            p.disc(cx, cy + 18f + (1f - f.bite) * 7f, 1.2f, BLOOD, f.bite * a);
        }
        crescent(p, f, cx, cy, a);
        p.end();
        OchokochiGuiPainter g = OchokochiGuiPainter.begin(graphics, true);
        for (int side = -1; side <= 1; side += 2) {
            horn(g, cx, cy, side, f.intro, f.rage, a, true);
            // Eye colour by priority: lethal red, then bright green at full rage, then amber whose
            // strength follows the debt.
            g.glow(cx + side * 4.6f, cy + 1f, 3.4f,
                    f.lethal ? LETHAL : f.rage >= 0.999f ? RAGE_HI : 0xC98A3A,
                    (f.lethal ? 0.75f + 0.2f * breath(f.time, 1.2f)
                            : f.rage >= 0.999f ? 0.7f : 0.18f + 0.4f * Math.min(f.debt, 1f)) * a);
        }
        g.glow(cx, eyeY, 8f, 0xFF9A50, 0.5f * f.hit * a);
        if (f.rageFull > 0f) {
            float t = f.rageFull;
            for (int side = -1; side <= 1; side += 2) {
                // Tip glows follow the horn spiral from its end (t = 1) back to its base as
                // rageFull decays. The forehead flash appears only in the last quarter, peaking at
                // opacity 0.8 as t reaches 0.
                float[] tip = hornPoint(cx, cy, side, t);
                g.glow(tip[0], tip[1], 5f, RAGE_HI, 0.8f * Math.min(1f, t * 1.4f) * a);
            }
            if (t < 0.25f) {
                g.glow(cx, eyeY, 9f, RAGE, (0.25f - t) * 3.2f * a);
            }
        }
        if (f.lethal) {
            g.glow(cx, eyeY, 10f, LETHAL, (0.28f + 0.1f * breath(f.time, 1.1f)) * a);
        }
        g.end();
    }

    /**
     * Right-half outline as offsets from the skull centre, from the top of the axis (0, −14) to
     * its bottom (0, 17).
     */
    private static final float[][] SKULL_RIGHT = {
            {0f, -14f}, {4.5f, -13.2f}, {7.8f, -10.4f}, {8.6f, -6.0f},
            {7.6f, -1.2f}, {5.8f, 3.8f}, {4.0f, 8.6f}, {2.6f, 13f}, {1.2f, 16.2f}, {0f, 17f}
    };
    /**
     * Samples along a full horn; horn draws only the first part of them during the intro.
     */
    private static final int HORN_SAMPLES = 40;

    /**
     * A shrinking spiral around (22, −3). The angle advances 6.3 rad over t from 0 to 1, and the
     * radius shrinks to e^−1.47 ≈ 0.23 of the start distance. The y axis is squashed by 0.82, so
     * even t = 0 lands at y = −3 + 0.82·(−8) = −9.56 rather than −11. side mirrors x about cx.
     */
    private static float[] hornPoint(float cx, float cy, int side, float t) {
        // 中心 (bx, by) を巡りながら縮む螺旋
        float ax = 6.5f, ay = -11f, bx = 22f, by = -3f;
        float dx = ax - bx, dy = ay - by;
        float width = Mth.m_14116_(dx * dx + dy * dy);
        double angle = Math.atan2(dy, dx) + 6.3 * t;
        float distance = width * (float) Math.exp(-1.4716799999999999 * t);
        float ex = bx + distance * (float) Math.cos(angle);
        float ey = by + 0.82f * distance * (float) Math.sin(angle);
        return new float[]{cx + side * ex, cy + ey};
    }

    private static void horn(OchokochiGuiPainter p, float cx, float cy, int side, float intro, float rage, float a, boolean glow) {
        // t is divided by HORN_SAMPLES − 1, not n − 1, so a partial intro draws only the base part
        // of the horn and it grows outward.
        int n = Math.max(2, Math.round(HORN_SAMPLES * Mth.m_14036_(intro, 0f, 1f)));
        if (n < 2) {
            return;
        }
        float[] fx = new float[n], fy = new float[n], w = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (HORN_SAMPLES - 1);
            float[] pt = hornPoint(cx, cy, side, t);
            fx[i] = pt[0];
            fy[i] = pt[1];
            // The width tapers from 2.9 at the base to 0.45 at the tip along t^0.8.
            w[i] = Mth.m_14179_((float) Math.pow(t, 0.8), 2.9f, 0.45f);
        }
        if (glow) {
            // The glow pass lights the first round(40·rage) samples, limited to those already
            // drawn.
            int gn = Math.min(n, Math.round(HORN_SAMPLES * rage));
            if (gn < 2) {
                return;
            }
            float[] lw = new float[gn], la = new float[gn];
            for (int i = 0; i < gn; i++) {
                lw[i] = w[i] * 1.1f;
                la[i] = 0.32f * a;
            }
            p.stroke(fx, fy, lw, OchokochiGuiPainter.fill(gn, RAGE), la, gn);
            return;
        }
        float[] ow = new float[n], aa = new float[n];
        int[] body = new int[n], mark = new int[n];
        float[] mw = new float[n], ma = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (HORN_SAMPLES - 1);
            ow[i] = w[i] + 0.8f;
            aa[i] = a;
            body[i] = OchokochiGuiPainter.ramp(t, 0x5E5344, 0xA99A7C, 0xDCCFB2);
            // Rage colours the mark up to t ≈ rage, with a soft edge 1/8 long.
            float s = Mth.m_14036_((rage - t) * 8f, 0f, 1f);
            mark[i] = OchokochiGuiPainter.blend(RAGE, RAGE_HI, t);
            mw[i] = w[i] * 0.38f;
            ma[i] = s * 0.9f * a;
        }
        // Draw order: dark outline, bone gradient body, crossing ticks, then the rage mark on top.
        p.stroke(fx, fy, ow, OchokochiGuiPainter.fill(n, 0x15110D), OchokochiGuiPainter.fill(n, 0.9f * a), n);
        p.stroke(fx, fy, w, body, aa, n);
        // 角の節：3 サンプルごとに角を横切る短い線。怒りが届いた節は色を変える
        for (int i = 2; i < n - 1; i += 3) {
            int lo = Math.max(0, i - 1), hi = Math.min(n - 1, i + 1);
            float dx = fx[hi] - fx[lo], dy = fy[hi] - fy[lo];
            float wl = Mth.m_14116_(dx * dx + dy * dy);
            if (wl < 0.0001f) {
                continue;
            }
            float nx = -dy / wl * w[i], ny = dx / wl * w[i];
            // A tick turns green once rage passes its t by more than 1/16.
            boolean tuned = Mth.m_14036_((rage - i / (float) (HORN_SAMPLES - 1)) * 8f, 0f, 1f) > 0.5f;
            int tick = tuned ? 0x2F6B3A : 0x3E352A;
            p.line(fx[i] - nx, fy[i] - ny, fx[i] + nx, fy[i] + ny, 0.7f, tick, 0.6f * a);
        }
        p.stroke(fx, fy, mw, mark, ma, n);
    }

    private static void crescent(OchokochiGuiPainter p, Frame f, float cx, float cy, float a) {
        // The arc is centred 6 px above cy with radius 26. Angles 122° to 58° with y pointing down
        // trace the lower curve, left to right.
        float radius = 26f, cyArc = cy - 6f;
        double from = Math.toRadians(122d), to = Math.toRadians(58d);
        if (f.running) {
            // Angles decrease as progress grows, so split < now means the split mark lies further
            // along than the current point.
            double split = Mth.m_14139_(f.split, from, to);
            double now = Mth.m_14139_(f.progress, from, to);
            // 経過分／現在から割れ目まで／割れ目以降
            arc(p, cx, cyArc, radius, from, now, 0x4A4034, 0.7f * a);
            if (split < now) {
                arc(p, cx, cyArc, radius, now, split, BONE, 0.9f * a);
            }
            // Amber marks the stomp part, starting at the split or at the current point once the
            // split has passed.
            arc(p, cx, cyArc, radius, Math.min(now, split), to, AMBER, 0.9f * a);
            p.disc(cx + radius * (float) Math.cos(split), cyArc + radius * (float) Math.sin(split), 1.0f, 0x201A14, a);
            p.disc(cx + radius * (float) Math.cos(now), cyArc + radius * (float) Math.sin(now), 1.3f,
                    f.phase == OchokochiClientState.PHASE_STOMP ? AMBER : BONE, a);
        } else if (f.settling) {
            // Twelve markers sit at the centres of twelve equal slices of the arc, coloured like
            // the Blood Pact discs.
            for (int i = 0; i < 12; i++) {
                double th = Mth.m_14139_((i + 0.5f) / 12f, from, to);
                boolean drunk = i >= 12 - f.bitesLeft;
                p.disc(cx + radius * (float) Math.cos(th), cyArc + radius * (float) Math.sin(th), 0.95f,
                        drunk ? BLOOD : 0x3A2A20, a);
            }
        }
    }

    private static void arc(OchokochiGuiPainter p, float cx, float cy, float radius, double from, double to, int color, float a) {
        // The angles are sorted before the ring call because callers pass them in decreasing
        // order.
        p.ring(cx, cy, radius, 1.1f, Math.min(from, to), Math.max(from, to), color, a);
    }

    // ── 横型タイムライン（Sense と Hunting Scar で共用） ──

    private static void timeline(OchokochiGuiPainter p, Frame f, float x0, float x1, float y, float a) {
        float width = x1 - x0;
        // The track reaches only width·intro, so it extends during the fade-in. With width 116,
        // intro 1, progress 0.25 and split 0.6, the current point sits at x0 + 29 and the split at
        // x0 + 69.6.
        float intro = width * f.intro;
        float end = x0 + intro;
        if (f.running) {
            float now = x0 + intro * f.progress;
            float split = x0 + intro * f.split;
            p.line(x0, y, now, y, p.px * 1.5f, 0x4A4034, 0.75f * a);
            // The bone stretch is the charge still to come; once progress passes split, only amber
            // remains ahead.
            if (split > now) {
                p.line(now, y, split, y, p.px * 1.8f, 0xD7CDB6, 0.9f * a);
            }
            p.line(Math.max(now, split), y, end, y, p.px * 1.8f, AMBER, 0.9f * a);
            p.line(split, y - 1.4f, split, y + 1.4f, p.px * 1.6f, 0xD7CDB6, 0.75f * a);
            p.disc(now, y, 1.1f, f.phase == OchokochiClientState.PHASE_STOMP ? AMBER : BONE, a);
        } else if (f.settling) {
            for (int i = 0; i < 12; i++) {
                float mx = x0 + intro * (i + 0.5f) / 12f;
                boolean drunk = i >= 12 - f.bitesLeft;
                p.disc(mx, y, 0.9f, drunk ? BLOOD : 0x3A2A20, a);
            }
        }
    }

    // ── 図形と補間の下請け ──

    private static void diamond(OchokochiGuiPainter p, float cx, float cy, float r, int color, float a) {
        // Vertices run top, right, bottom, left; r is the half-diagonal.
        p.polygon(new float[]{cx, cx + r, cx, cx - r}, new float[]{cy - r, cy, cy + r, cy}, 4, color, a);
    }

    private static void chevron(OchokochiGuiPainter p, float x, float y, int dir, int color, float a) {
        // Two 1.3 px strokes meet at x + dir·1.4, so the point faces dir.
        p.line(x - dir * 1.6f, y - 3.2f, x + dir * 1.4f, y, 1.3f, color, a);
        p.line(x + dir * 1.4f, y, x - dir * 1.6f, y + 3.2f, 1.3f, color, a);
    }

    /**
     * Each style has its own four-stop palette, passed with the debt ratio to
     * OchokochiGuiPainter.ramp.
     */
    private static int debtColor(float debt) {
        return OchokochiGuiPainter.ramp(debt, BONE, AMBER, EMBER, BLOOD);
    }

    private static int pactColor(float debt) {
        return OchokochiGuiPainter.ramp(debt, 0xD9C089, 0xE4A23A, 0xB3232A, 0x6A0C14);
    }

    private static int riteBlood(float debt) {
        return OchokochiGuiPainter.ramp(debt, 0xCFB27A, 0xC06A34, 0x8E1C24, 0x4A0810);
    }

    /**
     * Half-width of the horizontal chord at offset dy from the centre. A negative radicand is
     * floored at 0, so levels outside the circle give a zero-length line.
     */
    private static float chord(float r, float dy) {
        return Mth.m_14116_(Math.max(0f, r * r - dy * dy));
    }

    private static float pulse(long now, long stamp, long length) {
        // Long.MIN_VALUE means no event has been recorded.
        if (stamp == Long.MIN_VALUE) {
            return 0f;
        }
        long age = now - stamp;
        // Example: 140 ms after a hit, the pulse is 1 − 140/280 = 0.5. Stamps in the future or
        // older than length give 0.
        return age < 0 || age > length ? 0f : 1f - (float) age / length;
    }

    private static float breath(float time, float hz) {
        // 6.2831855 is 2π, so hz sets cycles per second of time before m_14031_, and 0.5 + 0.5·x
        // rescales the result.
        return 0.5f + 0.5f * Mth.m_14031_(time * hz * 6.2831855f);
    }

    private static float approach(float current, float target, float dt, float tau) {
        // Steps are independent of frame rate: each one closes a fraction 1 − e^(−dt/tau) of the
        // gap. At dt 0.016 and tau 0.12, that fraction is about 0.125. After tau seconds about 63
        // % of the gap is closed, and a non-negative dt never overshoots.
        return current + (target - current) * (1f - (float) Math.exp(-dt / tau));
    }

    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Smoothstep 3t² − 2t³, with zero slope at both ends; 0.5 maps to 0.5.
        return t * t * (3f - 2f * t);
    }

    private static float easeOut(float t) {
        float r = 1f - Mth.m_14036_(t, 0f, 1f);
        // Cubic ease-out: fast at first, slowing to 1. For example, 0.5 maps to 1 − 0.125 = 0.875.
        return 1f - r * r * r;
    }

    /** 一フレーム分の表示状態。四様式が同じ値を描く。 */
    private record Frame(float cx, float top, float alpha, float intro, float debt, float raw, float rage,
                         boolean running, boolean settling, int phase, float progress, float split, int bitesLeft,
                         float hit, float kill, float rageFull, float bite, float time, boolean lethal) {
        /**
         * Returns a copy with only top replaced, since record fields cannot be reassigned.
         */
        Frame at(float y) {
            return new Frame(cx, y, alpha, intro, debt, raw, rage, running, settling, phase, progress, split, bitesLeft,
                    hit, kill, rageFull, bite, time, lethal);
        }
    }
}
