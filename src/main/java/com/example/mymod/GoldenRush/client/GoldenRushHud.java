package com.example.mymod.GoldenRush.client;

import com.example.mymod.GoldenRush.GoldenRushBalance;
import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushItem;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Golden Rush radiance gauge, drawn just under the crosshair while the weapon is held in the
 * main hand, and the signpost: a small timer dial with an arrow around the crosshair pointing
 * toward the marked target.
 *
 * <p>Registered on the mod bus as a GUI overlay above the crosshair.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GoldenRushHud {

    private GoldenRushHud() {
    }

    private static final int CORE = 0xFFFBEE;   // near-white heat
    private static final int PALE = 0xFFE8A6;
    private static final int GOLD = 0xFFC247;
    private static final int AMBER = 0xD0781A;
    private static final int DEEP = 0x8E4A0C;
    private static final int IRON = 0x241809;
    private static final int NIGHT = 0x0E0904;  // backdrop shadow
    private static final int DIM = 0x5A4526;    // unlit marks

    /** Eased fill fraction; negative until the first frame with the weapon held. */
    private static float shown = -1f;
    private static int lastRadiance = -1;

    /** Render-clock stamps of the last gain and the last spend, and the span that was spent. */
    private static long gainAt;
    private static long spentAt;
    private static float spentFrom;
    private static float spentTo;
    private static long lastFrame;

    private static UUID cachedTarget;
    private static long cachedTick = Long.MIN_VALUE;
    private static int cachedEntity = -1;

    /** Layout and state of the gauge for one frame. */
    private record Gauge(float cx, float y, float value, int radiance, int capacity, int cost,
                         float time, float beat, float gain, float spent, float peak, boolean rushing) {
        float x0() {
            return cx - 42f;
        }

        float x1() {
            return cx + 29f;
        }

        float tip() { // the arrow head past the bar
            return x1() + 14f;
        }

        float at(float f) {
            // Clamped, so any fraction maps inside the bar. at(0.5) gives cx − 6.5, halfway along
            // the 71-pixel bar.
            return x0() + (x1() - x0()) * Mth.m_14036_(f, 0f, 1f);
        }

        boolean ready() {
            return radiance >= cost;
        }

        boolean full() {
            return radiance >= capacity;
        }

        float charge() { // 0 → 1 toward the dash cost, then held at one
            // A cost of zero or less is treated as one, so any radiance at all reads as fully
            // charged.
            return Mth.m_14036_(radiance / (float) Math.max(1, cost), 0f, 1f);
        }

        float pulse(float freq) { // 0 → 1 sine oscillation
            return 0.5f + 0.5f * Mth.m_14031_(time * freq);
        }
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Registered above the crosshair layer so the gauge and arrow draw over it.
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "golden_rush_radiance", GoldenRushHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        long nowMs = Util.m_137550_();
        // The first frame gets a zero step. The step is capped at 0.25 s so a stall cannot jump
        // the eased fill in one go.
        float frameDt = lastFrame == 0L ? 0f : Math.min(0.25f, (nowMs - lastFrame) / 1000f);
        // The stamp is updated before the early return, so frames with the GUI hidden do not pile
        // up into the next step.
        lastFrame = nowMs;
        if (player == null || mc.f_91066_.f_92062_ || player.m_5833_()) return;

        ItemStack held = player.m_21205_();
        if (held.m_150930_(MyMod.GOLDEN_RUSH.get())) {
            int radiance = RadianceHelper.getRadiance(held);
            // Never below one, so the fill fraction and tick positions never divide by zero.
            int capacity = Math.max(1, RadianceHelper.getMaxRadiance(held));
            int cost = GoldenRushDashHandler.getDashCost(player);
            float target = Mth.m_14036_(radiance / (float) capacity, 0f, 1f);

            // Gains are eased in; a drop of ten or more counts as a spend and snaps the fill,
            // while the spent span is drawn flying off the tip.
            if (shown < 0f) shown = target;
            // The lastRadiance guard stops the first frame after equipping from counting as a gain
            // or a spend.
            if (lastRadiance >= 0 && radiance > lastRadiance) gainAt = nowMs;
            if (lastRadiance >= 0 && lastRadiance - radiance >= 10) {
                spentAt = nowMs;
                // The flying span starts from whichever is further right, the eased fill or the
                // old radiance, so a spend during an ease-in still covers the real drop.
                spentFrom = Math.max(shown, lastRadiance / (float) capacity);
                spentTo = target;
                // The fill is snapped only after the span is recorded; swapping these would make
                // the span start at the new value.
                shown = target;
            }
            lastRadiance = radiance;
            // Frame-rate independent exponential easing: rising moves at rate 9 and falling at
            // rate 5. At 60 fps (frameDt ≈ 0.0167) one frame closes 1 − e^(−0.15) ≈ 14% of the gap
            // while rising.
            shown += (target - shown) * (1f - (float) Math.exp(-(target > shown ? 9f : 5f) * frameDt));
            if (Math.abs(target - shown) < 0.001f) shown = target;

            double realNow = GoldenRushVisualEffects.now(partialTick);
            // Player ticks turned into seconds at 20 ticks per second, including the partial tick.
            float time = (player.f_19797_ + partialTick) / 20f;
            // 1 right after a strike, about 0.37 after 2.2 units of the effects clock.
            float beat = (float) Math.exp(-Math.max(0d, realNow - GoldenRushVisualEffects.lastStrike(player.m_19879_())) / 2.2d);
            double peakHymn = GoldenRushVisualEffects.peakHymnRemaining(player.m_19879_(), realNow);
            boolean rushing = GoldenRushVisualEffects.rush(player.m_19879_()) != null;
            Gauge gauge = new Gauge(screenWidth / 2f, screenHeight / 2f + 19f, shown,
                    radiance, capacity, cost, time, beat,
                    1f - Mth.m_14036_((nowMs - gainAt) / 420f, 0f, 1f), // fresh gain stamp
                    1f - Mth.m_14036_((nowMs - spentAt) / 480f, 0f, 1f), // fresh spend stamp
                    (float) (peakHymn / 200.0), rushing);

            drawLance(g, gauge);
            drawSignpost(g, mc, player, held, screenWidth, screenHeight, realNow, partialTick);
            drawReadout(g, mc.f_91062_, gauge);
            return;
        }

        // Reset only while the weapon is not held. With no player the saved state is kept.
        shown = -1f; // not held: start fresh the next time it is drawn
        lastRadiance = -1;
    }

    // ─────────────────────────────────────── the lance ───────────────────────────────────────

    private static void drawLance(GuiGraphics g, Gauge gauge) {
        float x0 = gauge.x0();
        float x1 = gauge.x1();
        float y = gauge.y();
        float tip = gauge.tip();
        float flangeW = 4.5f;
        float shoulderYTop = y - 2.3f;
        float shoulderYBot = y + 2.3f;
        float filledX = gauge.at(gauge.value());
        // Five-point head: top shoulder, top flange, tip, bottom flange, bottom shoulder.
        float[] lanceX = {x1, x1 + flangeW, tip, x1 + flangeW, x1};
        float[] lanceY = {shoulderYTop, y - 4.3f, y, y + 4.3f, shoulderYBot};

        {   // ── the body: backdrop, bar, fill and arrow head ──
            HudPainter back = HudPainter.begin(g, false);

            back.ribbon(x0 - 9f, y - 4.5f, tip + 4f, y + 4.5f, 3.5f, NIGHT, 0.40f, 0.40f);

            back.rect(x0, y - 1.5f, x1, y + 1.5f, IRON, 0.92f);
            if (filledX > x0 + 0.05f) {
                back.rectH(x0, y - 1.5f, filledX, y + 1.5f, DEEP, 0.95f,
                        gauge.full() ? CORE : HudPainter.blend(GOLD, PALE, gauge.value()), 1f);
                back.line(x0 + 0.5f, y - 0.9f, filledX, y - 0.9f, 0.6f, CORE, 0.10f, CORE, 0.45f);
            }
            back.line(x0, y - 1.9f, x1, y - 1.9f, 0.5f, 0x6E4C1C, 0.85f);
            back.line(x0, y + 1.9f, x1, y + 1.9f, 0.5f, 0x6E4C1C, 0.85f);
            // Threshold ticks every 20 radiance, lit once crossed.
            for (int t = 1; t <= 4; t++) {
                int mark = t * 20;
                // Ticks stop below capacity, so none lands on or past the end. With capacity 50
                // only the ticks at 20 and 40 are drawn.
                if (mark >= gauge.capacity()) break;
                float tx = gauge.at(mark / (float) gauge.capacity());
                boolean lit = gauge.radiance() >= mark;
                back.rect(tx - 0.7f, y - 3.1f, tx + 0.7f, y + 3.1f,
                        lit ? PALE : DIM, lit ? 0.95f : 0.85f);
            }
            // End cap diamond, outlined gold once any radiance is held.
            back.diamond(x0 - 2.6f, y, 2.7f, 2.7f, 0, IRON, 0.95f);
            back.diamondOutline(x0 - 2.6f, y, 2.7f, 0, 0.8f, gauge.value() > 0 ? GOLD : DIM, 0.9f);

            // The arrow head fills toward the tip as the dash cost is charged.
            back.polygon(lanceX, lanceY, 5, IRON, 0.95f);
            float charged = gauge.charge();
            if (charged > 0f) {
                // Capped at 92% so the head only looks fully lit once the dash is actually
                // affordable.
                float wipe = gauge.ready() ? 1f : charged * 0.92f;
                float[][] spill = clipRight(lanceX, lanceY, x1 + (tip - x1) * wipe);
                // A clip that leaves fewer than three points is not a polygon and is skipped.
                if (spill[0].length >= 3) {
                    back.polygon(spill[0], spill[1], spill[0].length,
                            gauge.ready() ? PALE : AMBER, gauge.ready() ? 1f : 0.90f);
                }
            }
            // A bright core line once the dash is affordable.
            if (gauge.ready()) {
                back.line(x1 + 1.5f, y, tip - 1.5f, y, 0.7f, CORE, 0.90f, CORE, 0.30f);
            }
            strokeClosed(back, lanceX, lanceY, 0.8f, gauge.ready() ? CORE : GOLD, gauge.ready() ? 1f : 0.80f);
            // The back edge of the head, with two barbs.
            back.line(x1 - 0.4f, y - 4.4f, x1 - 0.4f, y + 4.4f, 1.1f, gauge.value() > 0 ? GOLD : DIM, 0.95f);
            back.line(x1 - 0.4f, y - 4.4f, x1 - 2.6f, y - 5.6f, 0.8f, GOLD, 0.8f);
            back.line(x1 - 0.4f, y + 4.4f, x1 - 2.6f, y + 5.6f, 0.8f, GOLD, 0.8f);
            back.end();
        }

        {   // ── the bloom: additive glow pass ──
            HudPainter light = HudPainter.begin(g, true);

            if (filledX > x0 + 0.05f) {
                light.glow(filledX, y, 5f, PALE, 0.30f + 0.40f * gauge.gain() + (gauge.full() ? 0.15f * gauge.pulse(3f) : 0f));
            }
            for (int t = 1; t <= 4; t++) {
                int mark = t * 20;
                if (mark >= gauge.capacity()) break;
                if (gauge.radiance() >= mark) light.glow(gauge.at(mark / (float) gauge.capacity()), y, 4.5f, GOLD, 0.15f + 0.55f * gauge.beat());
            }
            if (gauge.peak() > 0f) {
                // Sweeps from the bar start to the fill edge about 1.6 times a second. The width
                // is kept at least one pixel when the fill is empty.
                float flashX = Mth.m_14179_((gauge.time() * 1.6f) % 1f, x0, Math.max(x0 + 1f, filledX));
                light.glow(flashX, y, 7f, 2.2f, CORE, 0.7f, 0f);
                light.line(x0, y + 4.3f, gauge.at(gauge.peak()), y + 4.3f, 0.8f, PALE, 0.35f, CORE, 0.85f);
            }
            if (gauge.spent() > 0f) { // the spent span flying off the tip
                float from = gauge.at(spentTo);
                float to = gauge.at(spentFrom);
                // Over the 480 ms of the spend the span slides from its place on the bar to
                // between the bar end and the tip, fading as it goes.
                float lift = 1f - gauge.spent();
                light.rectH(Mth.m_14179_(lift, from, x1), y - 1.5f, Mth.m_14179_(lift, to, tip), y + 1.5f,
                        GOLD, 0.20f * gauge.spent(), CORE, 0.80f * gauge.spent());
                light.glow((x1 + tip) * 0.5f, y, 10f, 6f, CORE, 0.6f * gauge.spent(), 0f);
            }
            if (gauge.ready()) {
                light.glow(x1 + 6f, y, 10f, 6f, GOLD, 0.20f + 0.14f * gauge.pulse(gauge.rushing() ? 14f : 2.6f), 0f);

                // A spark hopping along the head once per cycle.
                float phase = (gauge.time() * 0.6f) % 1f;
                if (phase < 0.35f) {
                    float f = phase / 0.35f;
                    light.star(Mth.m_14179_(f, x1 + 3f, tip), y - 4f * (1f - Math.abs(f * 2f - 1f)) * (1f - f),
                            4, 3.2f, 0.6f, gauge.time() * 2f, CORE, 0.8f * Mth.m_14031_(f * Mth.PI));
                }
            }
            if (gauge.full()) { // arcs off the tip at full capacity
                crackle(light, gauge);
            }
            light.end();
        }
    }

    /** A two-armed fork flickering off the tip, reseeded twelve times a second. */
    private static void crackle(HudPainter out, Gauge gauge) {
        // The whole fork changes shape twelve times per second of player time and holds still
        // between reseeds.
        int seed = (int) (gauge.time() * 12f);
        float x1 = gauge.x1();
        float tip = gauge.tip();
        float y = gauge.y();
        for (int arm = 0; arm < 2; arm++) {
            // Distinct salts per arm keep the two arms from mirroring each other.
            long salt = seed * 31L + arm * 7L;
            float side = arm == 0 ? -1f : 1f;
            float[] xs = new float[5];
            float[] ys = new float[5];
            for (int i = 0; i < 5; i++) {
                float f = i / 4f;
                xs[i] = Mth.m_14179_(f, x1 + 2f, tip + 1.5f);
                // sin(f·π) is zero at both ends, so each arm stays anchored at bar height at its
                // start and end and bows out in between.
                ys[i] = y + side * (Mth.m_14031_(f * Mth.PI) * (5.2f + 1.4f * RadianceBrush.hash(salt, 9)))
                        + RadianceBrush.signedHash(salt, i) * 1.2f * Mth.m_14031_(f * Mth.PI);
            }
            float width = 0.55f + 0.35f * RadianceBrush.hash(salt, 11);
            out.stroke(xs, ys, HudPainter.fill(5, 0.45f), HudPainter.fill(5, CORE), HudPainter.fill(5, width), 5);
        }
    }

    // ─────────────────────────── the signpost: target direction ───────────────────────────

    private static void drawSignpost(GuiGraphics g, Minecraft mc, Player player, ItemStack stack,
                                     int screenWidth, int screenHeight, double realNow, float partialTick) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_("mymod:signpost_target") || !tag.m_128441_("mymod:signpost_timer")) return;
        float progress = Mth.m_14036_((float) ((tag.m_128454_("mymod:signpost_timer") - realNow)
                / 200.0), 0f, 1f);
        // An expired timer hides both the dial and the direction arrow.
        if (progress <= 0f) return;

        float centerX = screenWidth / 2f;
        float centerY = screenHeight / 2f;
        float radius = 6.4f;
        float dialX = centerX - 57.5f; // left of the lance
        float dialY = centerY + 19f;

        boolean urgent = progress < 0.3f;
        // While urgent the alpha swings between 0.1 and 1.0.
        float alert = urgent ? 0.55f + 0.45f * Mth.m_14031_((float) realNow * 0.9f) : 1f;
        Entity target = findTarget(mc, tag.m_128342_("mymod:signpost_target"));
        boolean reachable = target != null && player.m_20270_(target)
                <= GoldenRushBalance.pursuitRange(GoldenRushItem.hasAttunement(player, 4));

        {   // ── the dial: disc, bezel, and the remaining-time ring ──
            HudPainter instrument = HudPainter.begin(g, false);
            instrument.softDisc(dialX, dialY, 5f, 8f, NIGHT, 0.45f);
            instrument.circle(dialX, dialY, radius, 0.9f, DIM, 0.7f);
            double from = -Math.PI * 0.5;
            // The ring sweeps a share of a full turn equal to the time left. Progress 0.5 sweeps
            // π.
            instrument.ring(dialX, dialY, radius, 1.2f, from, from + Math.PI * 2.0 * progress,
                    urgent ? CORE : GOLD, 0.95f * alert);
            instrument.diamondOutline(dialX, dialY, 4f, 0, 0.7f, GOLD, 0.80f);
            // Centre marker, lit while the target is within pursuit range.
            instrument.polygon(new float[]{dialX, dialX + 1.7f, dialX, dialX - 1.7f},
                    new float[]{dialY + 3f, dialY - 0.4f, dialY - 2.4f, dialY - 0.4f}, 4,
                    reachable ? PALE : DIM, alert);
            instrument.end();
            if (target == null) return;

            Vec3 eye = player.m_20299_(partialTick);
            Vec3 body = GoldenRushVisualEffects.center(target, partialTick);
            Vec3 toTarget = body.m_82546_(eye);
            if (toTarget.m_82556_() < 1.0E-4d) return;
            Vec3 look = player.m_20252_(partialTick);
            Vec3 right = look.m_82537_(RadianceBrush.UP);
            // The cross product vanishes when the view is parallel to the up axis. Normalizing it
            // would then yield NaN.
            if (right.m_82556_() < 1e-6d) return; // looking straight up or down: no screen axes
            right = right.m_82541_();
            Vec3 screenUp = right.m_82537_(look).m_82541_();
            Vec3 direction = toTarget.m_82541_();

            // Nothing to point at while the target is already near the crosshair.
            if (direction.m_82526_(look) > Math.cos(Math.toRadians(14d))) return;

            // Bearing of the target in the view plane, placed on a circle around the crosshair.
            double horizontal = direction.m_82526_(right);
            double vertical = direction.m_82526_(screenUp);
            // Vertical is negated because screen y grows downward.
            double angle = Math.atan2(-vertical, horizontal);
            float reach = 13f;
            float tipX = centerX + reach * (float) Math.cos(angle);
            float tipY = centerY + reach * (float) Math.sin(angle);

            float strength = (reachable ? 0.85f : 0.35f) * alert;
            int armColor = reachable ? PALE : DIM;
            HudPainter arms = HudPainter.begin(g, false);
            float length = 2.4f;
            float cosAngle = (float) Math.cos(angle);
            float sinAngle = (float) Math.sin(angle);
            // Unit normal to the bearing. The two arms trail 2.4 back from the tip and 2.2 to each
            // side, forming a chevron.
            float normalX = -sinAngle;
            float normalY = cosAngle;
            arms.line(tipX - cosAngle * length + normalX * 2.2f, tipY - sinAngle * length + normalY * 2.2f,
                    tipX, tipY, 1.1f, armColor, strength);
            arms.line(tipX - cosAngle * length - normalX * 2.2f, tipY - sinAngle * length - normalY * 2.2f,
                    tipX, tipY, 1.1f, armColor, strength);
            arms.end();
        }
    }

    private static Entity findTarget(Minecraft mc, UUID id) {
        if (mc.f_91073_ == null) return null;
        // Resolve the UUID at most once per game tick.
        long simulationTick = mc.f_91073_.m_46467_();
        // The scan over rendered entities runs only when the id or the game tick changes. A miss
        // is cached as −1 until the next tick.
        if (!id.equals(cachedTarget) || simulationTick != cachedTick) {
            cachedTarget = id;
            cachedTick = simulationTick;
            cachedEntity = -1;
            for (Entity e : mc.f_91073_.m_104735_()) if (e.m_20148_().equals(id)) { cachedEntity = e.m_19879_(); break; }
        }
        // The numeric id is looked up each frame, so a removed entity yields null. A dead entity
        // is treated the same way.
        Entity e = cachedEntity < 0 ? null : mc.f_91073_.m_6815_(cachedEntity);
        return e == null || !e.m_6084_() ? null : e;
    }

    /** The radiance count in small text just past the arrow tip, brighter while the dash is affordable. */
    private static void drawReadout(GuiGraphics g, Font font, Gauge gauge) {
        String figure = Integer.toString(gauge.radiance());
        float figureScale = 0.62f;
        int figureColor = gauge.ready() ? PALE : 0xC89A58;
        // Pushed and popped around the scale so it does not leak into later drawing.
        g.m_280168_().m_85836_();
        // Centers the scaled text line on the bar's y.
        g.m_280168_().m_85837_(gauge.tip() + 3.5f,
                gauge.y() - font.lineHeight * figureScale * 0.5f + 0.5f, 0f);
        g.m_280168_().m_85841_(figureScale, figureScale, 1f);
        g.m_280056_(font, figure, 0, 0, HudPainter.argb(figureColor, gauge.ready() ? 0.95f : 0.80f), true);
        g.m_280168_().m_85849_();
    }

    /** Clips against a vertical plane at {@code x = limit} (Sutherland–Hodgman), keeping {@code x <= limit}. */
    static float[][] clipRight(float[] xs, float[] ys, float limit) {
        int count = xs.length;
        // Each input vertex can emit at most an intersection plus itself, so twice the count
        // always fits.
        float[] outX = new float[count * 2];
        float[] outY = new float[count * 2];
        int written = 0;
        for (int i = 0; i < count; i++) {
            int prev = (i + count - 1) % count;
            boolean inside = xs[i] <= limit;
            if (inside != (xs[prev] <= limit)) {
                // Reached only when the two ends lie on opposite sides of the limit, so the x
                // values differ and the division is never by zero.
                float fraction = (limit - xs[prev]) / (xs[i] - xs[prev]);
                outX[written] = limit;
                outY[written++] = ys[prev] + (ys[i] - ys[prev]) * fraction;
            }
            if (inside) {
                outX[written] = xs[i];
                outY[written++] = ys[i];
            }
        }
        return new float[][]{Arrays.copyOf(outX, written), Arrays.copyOf(outY, written)};
    }

    /** Strokes a closed outline, starting and ending mid-edge so no end cap lands on a corner. */
    private static void strokeClosed(HudPainter out, float[] xs, float[] ys, float width, int rgb, float a) {
        int count = xs.length;
        float[] px = new float[count + 2];
        float[] py = new float[count + 2];
        // Midpoint of the closing edge. It is placed at both ends, so that edge is drawn as two
        // halves and no end cap lands on a vertex.
        float midX = (xs[count - 1] + xs[0]) * 0.5f;
        float midY = (ys[count - 1] + ys[0]) * 0.5f;
        px[0] = midX;
        py[0] = midY;
        for (int i = 0; i < count; i++) {
            px[i + 1] = xs[i];
            py[i + 1] = ys[i];
        }
        px[count + 1] = midX;
        py[count + 1] = midY;
        out.stroke(px, py, HudPainter.fill(count + 2, width * 0.5f), HudPainter.fill(count + 2, rgb), HudPainter.fill(count + 2, a), count + 2);
    }
}
