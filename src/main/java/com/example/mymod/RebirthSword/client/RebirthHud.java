package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD overlay for the Rebirth sword: the sheath gauge under the crosshair
 * with the blade, grief ticks and overflow pips, the cast animation, and the
 * mirror-shield parry ring.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RebirthHud {
    private RebirthHud() {}

    /** Draws the gauge just above the vanilla crosshair. */
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // RegisterGuiOverlaysEvent fires on the mod bus, which is why the subscriber uses Bus.MOD.
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "rebirth_sheath", RebirthHud::render);
    }

    // ── palette ─────────────────────────────────────────────────────────
    static final int SHEATH    = 0x0E0E11;
    static final int SHEATH_HI = 0x3B3B44;
    static final int FITTING   = 0xEDEDEA;
    static final int STEEL     = 0xC9CCD2;
    static final int BACK      = 0x3A3D44;
    static final int WHITE     = 0xF6F6F4;
    static final int RED       = 0xD3132D;
    static final int SHADOW    = 0x000000;
    static final int GREY      = 0x8A8C92;

    /** Width of one grief tick; the sheath is LENGTH long. */
    static final float INCH   = 4.0F;
    /**
     * 9.5 inches is 38 px, which leaves room for the end fitting beyond the nine ticks.
     */
    static final float LENGTH = 9.5F * INCH;

    /** Scale of the gauge around its centre line. */
    static final float SCALE = 1.25F;

    // ── animation state (survives across frames) ───────────────────────
    private static double lastNow   = Double.NaN;
    /**
     * Starting far in the past keeps every strike and gleam at zero until a real gain.
     */
    private static double gainedAt  = -100.0;  // tick of the last grief gain
    private static double fullSince = Double.NaN;
    /**
     * Starting far in the past means an idle gauge begins fully dimmed.
     */
    private static double changedAt = -1000.0; // tick grief last changed
    private static double overflowAt = -100.0; // tick the last overflow pip struck
    private static int lastGrief    = -1;
    private static int lastOverflow = -1;
    private static float shown = 0.0F;     // eased blade length, in pixels
    private static float velocity = 0.0F;  // px/tick

    private static void render(ForgeGui gui, GuiGraphics graphics,
                               float partialTick, int width, int height) {
        final Minecraft mc = Minecraft.m_91087_();
        final Player player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_) return;
        if (mc.m_91288_() != player) return; // spectating another entity

        final double now = RebirthClient.now(partialTick);
        final float cx = width / 2.0F;
        final float cy = height / 2.0F;

        // The mirror ring is crosshair-anchored, so it is drawn before the scale is pushed.
        MirrorRing.draw(graphics, player, cx, cy, now, partialTick);

        final ItemStack sword = player.m_21205_();
        // Clearing lastNow makes the next frame with the sword snap the blade instead of springing
        // from a stale length.
        if (!sword.m_150930_(MyMod.REBIRTH_SWORD.get())) { lastNow = Double.NaN; return; }

        final int grief = RebirthSword.getGrief(sword);
        final int overflow = RebirthSword.getOverflow(sword);
        // As with grief, only a rise after the first reading starts a pip strike.
        if (overflow > lastOverflow && lastOverflow >= 0) overflowAt = now;
        lastOverflow = overflow;
        final RebirthClient.Cast cast = RebirthClient.cast(player.m_19879_(), now);
        final float hold = RebirthInput.holdProgress(partialTick);
        advance(now, grief, hold);

        // The gauge's centre line sits 20 px below the crosshair. "Above" in register refers to
        // layer order.
        final State s = new State(cx, cy + 20.0F, now, grief, overflow, shown, hold, cast);

        // Scale the whole gauge around its centre line.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, s.y(), 0.0F);
        graphics.m_280168_().m_85841_(SCALE, SCALE, 1.0F);
        graphics.m_280168_().m_252880_(-cx, -s.y(), 0.0F);
        try {
            HudPainter painter = HudPainter.begin(graphics, false, SCALE);
            try { draw(painter, s); } finally { painter.end(); }

            // Additive gleams, second layer, under the same scale.
            HudPainter glints = HudPainter.begin(graphics, true, SCALE);
            try { glints(glints, s); } finally { glints.end(); }
        } finally {
            // The pop sits in a finally so the pose stack stays balanced even if a painter throws.
            graphics.m_280168_().m_85849_();
        }
    }

    /** Everything the painters need for one frame, in one place. */
    record State(float cx, float y, double now, int grief, int overflow, float exposed, float hold,
                 RebirthClient.Cast cast) {}

    private static void advance(double now, int grief, float hold) {
        // A NaN lastNow means the sword was not held on the last frame, so dt becomes 100 to trip
        // the snap below. Otherwise it is clamped to 0–5 ticks, which means only that sentinel can
        // ever exceed 50.
        final double dt = Double.isNaN(lastNow) ? 100.0 : Mth.m_14008_(now - lastNow, 0.0, 5.0);
        lastNow = now;
        if (grief != lastGrief) {
            // A gain is recorded only on an increase after the first reading, so the first sight
            // never flashes a strike.
            if (grief > lastGrief && lastGrief >= 0) gainedAt = now;
            // lastGrief is −1 until grief is first read.
            if (lastGrief < 0) shown = grief * INCH; // first sight: snap, don't animate in
            changedAt = now;
            lastGrief = grief;
        }
        // The blade shows one tick per grief, drawn a little further while holding.
        final float target = grief * INCH + Math.max(0.0F, hold) * 1.5F * INCH;
        if (dt > 50.0) { shown = target; velocity = 0.0F; } // came back into view
        // Semi-implicit Euler under-damped: the blade overshoots, quavers,
        // settles. Small-dt substepping keeps it stable per render frame.
        final int steps = (int) Math.ceil(dt / 0.1);
        for (int i = 0; i < steps; i++) {
            final float h = (float) (dt / steps);
            // The spring is 0.9 and the damping is 0.75. Since 0.75² is less than 4 × 0.9, the
            // motion is under-damped and overshoots before it settles.
            velocity += ((target - shown) * 0.9F - velocity * 0.75F) * h;
            shown += velocity * h;
        }
        // fullSince is set once, on entering full grief, and is cleared as soon as grief drops
        // below 9.
        final boolean full = grief >= 9;
        if (full && Double.isNaN(fullSince)) fullSince = now;
        else if (!full) fullSince = Double.NaN;
    }

    static void draw(HudPainter p, State s) {
        final double now = s.now;
        // At rest (no cast, grief below full, hold below zero) the gauge dims
        // toward 0.55, starting 60 ticks after the last grief change.
        final float exposure = s.cast == null && s.grief < 9 && s.hold < 0.0F
            ? (float) Mth.m_14008_((now - changedAt - 60.0) / 20.0, 0.0, 1.0) : 0.0F;
        final float fade = 1.0F - 0.45F * exposure;

        final float x  = s.cx - 8.0F;
        final float y  = s.y;
        float lean = Math.max(0.0F, s.exposed);  // drawn length of the blade
        // Holding makes the blade tremble.
        final float tremble = s.hold > 0.0F ? (float) Math.sin(now * 9.0) * 0.35F * s.hold : 0.0F;
        float lift = 0.0F;
        float alpha = fade;
        final boolean full = s.grief >= 9;
        // Ticks into the cast, or NaN at rest.
        final double phase = s.cast == null ? Double.NaN : s.cast.age(now);

        if (s.cast != null) {
            // Blade length over the cast: draws out, holds, sheathes.
            float fill;
            if (phase < 12.0)
                fill = (float) (36.0 + 52.0 * RebirthChoreo.smooth(phase / 12.0));
            else if (phase < 52.0)
                fill = 88.0F;
            else if (phase < 58.0)
                fill = (float) (88.0 * (1.0 - RebirthChoreo.smooth((phase - 52.0) / 6.0)));
            else
                fill = 0.0F;
            lean = fill;
            // While drawn, the blade rises off the sheath line and dims.
            if (phase > 8.0 && phase < 58.0) {
                // The ramp runs 0→1 over ticks 8–12 and back over ticks 54–58. At tick 30, min(22,
                // 28) / 4 clamps to 1, so the lift is −3.5 px and alpha is fade × 0.55.
                final float r = (float) Mth.m_14008_(Math.min(phase - 8.0, 58.0 - phase) / 4.0, 0.0, 1.0);
                lift = -3.5F * r;
                alpha = fade * (1.0F - 0.45F * r);
            }
        }

        // ── backdrop and ruler baseline ─────────────────────────────────
        final float tr = x - LENGTH;
        p.glow(s.cx, y + 1.5F, 64.0F, 9.0F, SHADOW, 0.20F * fade, 0.0F);
        p.rect(tr - 1.5F, y - 2.7F, x + 0.8F, y + 2.7F, SHADOW, 0.22F * fade);
        p.rect(tr - 4.0F, y + 3.0F, x + 36.0F + 4.0F, y + 3.35F, WHITE, 0.22F * fade);
        p.rect(tr - 4.0F, y + 2.0F, tr - 3.6F, y + 4.4F, WHITE, 0.35F * fade);
        p.rect(x + 36.0F + 3.6F, y + 2.0F, x + 36.0F + 4.0F, y + 4.4F, WHITE, 0.35F * fade);

        // Full grief: a slowly turning swirl opens at the sheath mouth;
        // holding pulls it tighter and whiter.
        if (full && s.cast == null && !Double.isNaN(fullSince)) {
            final float k = (float) Mth.m_14008_((now - fullSince) / 12.0, 0.0, 1.0);
            final float ease = k * k * (3.0F - 2.0F * k);
            final float brace = Math.max(0.0F, s.hold);
            // The radius is 9 px when fully open, and holding fully shrinks it to 5.22 px.
            final float radius = 9.0F * ease * (1.0F - 0.42F * brace);
            // The flicker stays between 0.82 and 1.0.
            final float flicker = 0.82F + 0.18F * (float) Math.sin(now * 0.11);
            final int swirl = HudPainter.blend(RED, WHITE, brace * 0.8F);
            final double spin = now * 0.006;
            for (int arm = 0; arm < 6; arm++) {
                final double base = spin + arm * Math.PI / 3.0;
                float px = x;
                float py = y;
                for (int seg = 1; seg <= 14; seg++) {
                    final double t = seg / 14.0;
                    // The tail goes from 0 to 1 over the last 20% of each arm, pulling the radius
                    // in by up to 10% and adding up to 0.9 rad of curl.
                    final double tail = Math.max(0.0, (t - 0.8) / 0.2);
                    final double rad = radius * (t - 0.1 * tail * tail);
                    final double ang = base + 0.5 * t * t + 0.9 * tail * tail;
                    final float nx = x + (float) (Math.cos(ang) * rad);
                    // The 0.82 factor flattens the swirl vertically.
                    final float ny = y + (float) (Math.sin(ang) * rad * 0.82);
                    p.line(px, py, nx, ny, 0.75F * (float) (1.0 - t * 0.55), swirl, 0.85F * flicker * ease);
                    px = nx;
                    py = ny;
                }
            }
            for (int spoke = 0; spoke < 9; spoke++) {
                final double ang = -spin * 1.5 + spoke * Math.PI * 2.0 / 9.0 + 0.2;
                final float reach = radius * 1.18F;
                final float ex = x + (float) (Math.cos(ang) * reach);
                final float ey = y + (float) (Math.sin(ang) * reach * 0.82);
                p.line(x + (float) Math.cos(ang) * 1.6F, y + (float) Math.sin(ang) * 1.3F, ex, ey, 0.35F, swirl,
                    0.34F * ease);
            }
        }

        // ── the blade ───────────────────────────────────────────────────
        final float tipX = x + lean;
        final float by = y + lift + tremble;
        // The visible blade runs from the sheath mouth to tipX, and it never trails tipX by more
        // than 47.5 px. At a cast length of 88, fLeft is x + 40.5, so the point shows. At rest the
        // length is at most 42 (36 + 6 while holding), so fLeft stays at x and no point is drawn.
        final float fLeft = Math.max(x, tipX - LENGTH - 9.0F);
        if (tipX > x + 0.2F) {
            p.rect(fLeft, by - 1.0F, tipX, by + 1.0F, STEEL, 0.95F * alpha);
            p.rect(fLeft, by - 1.0F, tipX, by - 0.45F, BACK, 0.90F * alpha); // top shadow strip
            p.rect(fLeft, by + 0.35F, tipX, by + 1.0F, !full && s.cast == null ? WHITE : RED,
                (full ? 0.78F + 0.22F * (float) Math.sin(now * 0.12) : 0.90F) * alpha);
            // the angled point reads as a cut, not a bar
            if (fLeft > x + 0.5F) {
                p.tri(fLeft, by - 1.0F, STEEL, 0.95F * alpha,
                      fLeft, by + 1.0F, STEEL, 0.95F * alpha,
                      fLeft - 3.2F, by + 1.0F, STEEL, 0.95F * alpha);
                p.line(fLeft - 3.2F, by + 1.0F, fLeft, by - 1.0F, 0.6F, WHITE, 0.8F * alpha);
            }
        }
        // collar and guard at the blade's base
        p.rect(tipX, by - 1.2F, tipX + 1.3F, by + 1.2F, FITTING, 0.95F * alpha);
        p.rect(tipX + 1.3F, by - 3.6F, tipX + 2.9F, by + 3.6F, SHEATH, 0.95F * alpha);
        p.rect(tipX + 1.3F, by - 3.6F, tipX + 2.9F, by - 3.0F, WHITE, 0.6F * alpha);
        p.rect(tipX + 1.3F, by + 3.0F, tipX + 2.9F, by + 3.6F, WHITE, 0.6F * alpha);

        // ── wrapped grip ────────────────────────────────────────────────
        final float gX = tipX + 2.9F;
        p.rect(gX - 0.3F, by - 2.3F, gX + 14.5F, by + 2.3F, SHADOW, 0.22F * alpha); // shadow under the grip
        p.rect(gX, by - 1.5F, gX + 13.5F, by + 1.5F, SHEATH, 0.96F * alpha);
        for (int i = 0; i < 4; i++) {                 // studs on the wrap
            p.diamond(gX + 2.0F + i * 3.1F, by, 0.95F, 0.95F, 0.0, WHITE, 0.85F * alpha);
        }
        p.rect(gX + 13.5F, by - 1.7F, gX + 14.9F, by + 1.7F, GREY, 0.95F * alpha); // pommel

        // ── the sheath ──────────────────────────────────────────────────
        p.rect(tr, y - 1.7F, x, y + 1.7F, SHEATH, 0.96F * fade);
        p.rect(tr + 1.5F, y - 1.7F, x - 2.0F, y - 1.15F, SHEATH_HI, 0.90F * fade); // upper highlight
        p.rect(tr, y - 1.8F, tr + 1.6F, y + 1.8F, FITTING, 0.92F * fade);
        p.rect(x - 2.0F, y - 2.0F, x, y + 2.0F, FITTING, 0.95F * fade);
        p.rect(x - 7.2F, y - 2.1F, x - 6.0F, y + 2.1F, RED, 0.95F * fade);
        p.rect(x - 9.6F, y - 2.1F, x - 8.8F, y + 2.1F, RED, 0.95F * fade);
        // hold progress along the top of the sheath
        if (s.hold > 0.0F) {
            // At hold 1 the bar spans 34.4 px, from the mouth fitting at x − 2 back to the end
            // fitting at tr + 1.6, which is x − 36.4.
            p.rect(x - 2.0F - 34.4F * s.hold, y - 2.6F, x - 2.0F, y - 2.1F, RED, 0.95F);
        }

        // ── grief ticks ─────────────────────────────────────────────────
        for (int i = 1; i <= 9; i++) {
            // Tick i sits at the centre of its inch, so tick 9 is at x + 34. Ticks 5 and 9 are
            // drawn longer.
            final float px = x + i * INCH - 2.0F;
            final boolean lit = i <= s.grief && s.cast == null;
            // Only the newest lit tick strikes, fading from 1 to 0 over 8 ticks after the gain.
            final float strike = lit && i == s.grief
                ? (float) Math.max(0.0, 1.0 - (now - gainedAt) / 8.0) : 0.0F;
            final int tone = strike > 0.0F ? HudPainter.blend(WHITE, RED, strike) : full && lit ? RED : WHITE;
            final float marker = i != 5 && i != 9 ? 1.8F : 2.6F;
            p.line(px, y + 3.4F, px, y + 3.4F + marker, 0.7F, lit ? tone : GREY,
                (lit ? 0.92F : 0.32F) * fade);
        }

        // ── overflow pips ───────────────────────────────────────────────
        if (s.overflow > 0 || full) {
            for (int o = 0; o < 3; o++) {
                final float npx = x + 36.0F + 6.5F + o * 4.4F;
                final float npy = y + 4.6F;
                final boolean lit = o < s.overflow;
                final float strike = lit && o == s.overflow - 1
                    ? (float) Math.max(0.0, 1.0 - (now - overflowAt) / 8.0) : 0.0F;
                if (lit) {
                    p.diamond(npx, npy, 1.75F, 1.75F, 0.0, SHADOW, 0.35F * fade); // rim keyline
                    p.diamond(npx, npy, 1.35F, 1.35F, 0.0, HudPainter.blend(RED, WHITE, strike), 0.95F * fade);
                } else {
                    p.diamondOutline(npx, npy, 1.35F, 0.0, 0.45F, GREY, 0.45F * fade);
                }
            }
        }

        if (s.cast != null) {
            // Cut marks across the sheath; they fall away once the sword returns.
            for (RebirthClient.Rain r : s.cast.rains) {
                final double age = now - r.at();
                // The value is −1 until the sword returns, giving full alpha and no fall. After
                // the return, the marks drop back² × 0.12 px, which is 7.68 px at tick 8, where
                // they vanish.
                final double back = Double.isNaN(s.cast.returnAt) ? -1.0 : now - s.cast.returnAt;
                // Rains whose start lies in the future are skipped.
                if (age < 0.0 || back > 8.0) continue;
                // Marks are spaced 12 px apart from 8 px inside the sheath end, and each one opens
                // over 1.2 ticks.
                final float ox = tr + 8.0F + r.index() * 12.0F;
                final float prog = (float) Mth.m_14008_(age / 1.2, 0.0, 1.0);
                final float a = back < 0.0 ? 1.0F : (float) (1.0 - back / 8.0);
                final float fall = back < 0.0 ? 0.0F : (float) (back * back * 0.12);
                p.line(ox + 5.0F * prog, y - 7.0F + fall, ox - 5.0F * prog, y + 7.0F + fall, 1.1F, RED, a);
            }
            // A red line under the sheath fading out after the return.
            if (!Double.isNaN(s.cast.returnAt)) {
                final double back = now - s.cast.returnAt;
                if (back >= 0.0 && back < 12.0) {
                    p.rect(tr, y + 2.3F, x + 40.0F, y + 2.9F, RED, (float) (1.0 - back / 12.0));
                }
            }
        }

        // Full grief at rest: faint grey streaks drift down across the sheath.
        if (full && s.cast == null) {
            final float dim = (float) Mth.m_14008_((now - fullSince) / 10.0, 0.0, 1.0) * 0.22F;
            for (int i = 0; i < 7; i++) {
                // Each streak falls 0.5 px per tick through a 22 px span, a 44-tick cycle. The
                // 13.7 offset keeps the seven streaks out of step.
                final double drop = (now * 0.5 + i * 13.7) % 22.0;
                final float dx = tr + (float) (i * 17.3 % 88.0);
                final float dy = y - 10.0F + (float) drop;
                // Alpha ramps in over the first 4 px of the fall and out over the last 4 px.
                p.line(dx + 2.4F, dy - 4.0F, dx, dy + 2.0F, 0.6F, GREY,
                    dim * (float) Math.min(1.0, Math.min(drop, 22.0 - drop) / 4.0));
            }
        }
    }

    /**
     * Additive second layer: the gleam running down the blade on a grief
     * gain, a periodic sheen at full grief, and the flash as the sword
     * returns from a cast.
     */
    static void glints(HudPainter p, State s) {
        final double now = s.now;
        final float y = s.y;
        final float tr = s.cx - 8.0F;
        // A highlight slides from the blade tip back to the sheath on each gain.
        final double gs = now - gainedAt;
        if (s.cast == null && gs >= 0.0 && gs < 6.0 && s.exposed > 1.0F) {
            final float gt = (float)(gs / 6.0);
            // Here tr is cx − 8, the same x as the sheath mouth in draw(). The highlight therefore
            // runs from the blade tip back to the mouth over 6 ticks.
            final float gx = tr + s.exposed * (1.0F - gt);
            p.glow(gx, y, 4.5F, 1.4F, WHITE, 0.75F * (1.0F - gt), 0.0F);
            p.line(gx - 2.5F, y + 0.7F, gx + 2.5F, y + 0.7F, 0.8F, WHITE, 0.9F * (1.0F - gt));
        }
        // Full grief: a gentle sheen walks the blade every 60 ticks.
        if (s.cast == null && s.grief >= 9 && !Double.isNaN(fullSince)) {
            // The sheen lasts 8 ticks of every 60. Its alpha follows sin(π·gt), rising and falling
            // to zero.
            final double ph = (now - fullSince) % 60.0;
            if (ph < 8.0) {
                final float gt = (float)(ph / 8.0);
                final float gx = tr + s.exposed * gt;
                p.line(gx - 3.0F, y + 0.7F, gx + 3.0F, y + 0.7F,
                    0.7F, WHITE, 0.8F * (float) Math.sin(gt * Math.PI));
            }
        }
        // The return flash at the sheath mouth.
        if (s.cast != null && !Double.isNaN(s.cast.returnAt)) {
            final double q = now - s.cast.returnAt;
            if (q >= 0.0 && q < 6.0) {
                final float t = (float)(q / 6.0);
                p.glow(tr, y, 9.0F + 6.0F * t, 5.0F, WHITE, 0.8F * (1.0F - t), 0.0F);
                p.line(tr, y - 6.0F - 4.0F * t, tr, y + 6.0F + 4.0F * t, 0.8F, WHITE, 0.9F * (1.0F - t));
            }
        }
    }

    /** Parry timing ring around the crosshair, drawn outside the scaled group. */
    static final class MirrorRing {
        private MirrorRing() {}

        static void draw(GuiGraphics graphics, Player player, float cx, float cy,
                         double now, float partialTick) {
            final boolean braced = player.m_6117_()
                && player.m_21211_().m_150930_(MyMod.MIRROR_SHIELD.get());
            RebirthClient.Parry last = null;
            // Only the latest parry where this player is the defender counts. Without one, pAge is
            // −1.
            for (RebirthClient.Parry q : RebirthClient.PARRIES)
                if (q.defender() == player.m_19879_() && (last == null || q.at() > last.at()))
                    last = q;
            final double pAge = last == null ? -1.0 : now - last.at();
            // The method returns before begin() when there is neither a brace nor a parry from the
            // last 10 ticks.
            if (!braced && (pAge < 0.0 || pAge > 10.0)) return;

            // This painter takes no scale, because the ring is drawn outside the scaled group.
            HudPainter p = HudPainter.begin(graphics, false);
            try {
                if (braced) {
                    final float use = player.m_21252_() + partialTick;
                    final int s = 5, w = 6; // parry window opens at s and closes at s + w + 1 ticks of use
                    // k reaches 1 at 12 ticks of use, so the ring closes from 15 px to 6.5 px
                    // exactly as the window shuts.
                    final float k = Mth.m_14036_(use / (s + w + 1), 0.0F, 1.0F);
                    final float sm = k * k * (3.0F - 2.0F * k);
                    final float r = Mth.m_14179_(sm, 15.0F, 6.5F);
                    final boolean inWin = use >= s && use <= s + w + 1;
                    // After the window the ring fades over 4 ticks, down to 0.18 alpha.
                    final float death = Mth.m_14036_((use - s - w - 1.0F) / 4.0F, 0.0F, 1.0F);
                    p.circle(cx, cy, r, inWin ? 0.9F : 0.6F,
                        inWin ? WHITE : GREY,
                        inWin ? 0.9F : use < s ? 0.35F : 0.9F - 0.72F * death);
                    if (inWin) for (int k2 = 0; k2 < 4; k2++) {
                        final double a = k2 * Math.PI / 2.0 + Math.PI / 4.0;
                        p.line(cx + (float) Math.cos(a) * (r + 1.5F),
                               cy + (float) Math.sin(a) * (r + 1.5F),
                               cx + (float) Math.cos(a) * (r + 3.6F),
                               cy + (float) Math.sin(a) * (r + 3.6F),
                               0.7F, WHITE, 0.85F);
                    }
                }
                if (pAge >= 0.0 && pAge < 10.0) {
                    final float a = (float) (pAge / 10.0);
                    final float burst = 1.0F - (1.0F - a) * (1.0F - a);
                    // The burst starts at 6.5 px, the closed ring's radius, and grows to 24.5 px
                    // over 10 ticks.
                    p.circle(cx, cy, 6.5F + 18.0F * burst, 1.1F * (1.0F - a) + 0.3F,
                        WHITE, 1.0F - a);
                    p.disc(cx, cy, 1.4F * (1.0F - a), RED, 1.0F - a);
                }
            } finally { p.end(); }
        }
    }
}
