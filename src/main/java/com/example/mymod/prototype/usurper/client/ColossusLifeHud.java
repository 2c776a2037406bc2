/*
 * Shows a gilded life bar for a Colossus fight above the player's status rows, fed either by
 * server snapshots or by a ridden Colossus found in the client level. accept() stores each
 * snapshot in shared static state and, for a new fight, either starts a Grand Judgment cinematic
 * or hands every later snapshot to ElsurunJudgment. tick() keeps the cinematic's hold flag in step
 * with the snapshot's age and drops everything once the snapshot stops being visible. The overlay
 * lambda in Registration draws through drawBar(), which paints in three HudPainter passes, while
 * hidePlayerBars() cancels the vanilla rows the bar covers.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.ColossusLifePacket;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.unsetting.client.ElsurunJudgment;

import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the Colossus life bar.
 *
 * Receives the server's life snapshots, drives the Grand Judgment cinematic for a new fight
 * (or hands the fight to the Elsurun judgment HUD), and draws the bar itself.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusLifeHud {
    /**
     * The latest accepted snapshot; snapshot() and the overlay use it only while visible() holds.
     */
    private static ColossusLifePacket snapshot;
    /**
     * The level the snapshot arrived in; a level change makes the next snapshot a new fight and
     * makes visible() false.
     */
    private static ClientLevel world;
    /**
     * UUID of the local player when the snapshot arrived, so a change of player hides the bar.
     */
    private static UUID viewer;
    /**
     * Id of the cinematic started for this fight, or null when none runs or the fight went to
     * ElsurunJudgment.
     */
    private static UUID cast;
    /**
     * Value of world.m_46467_() when the snapshot arrived; visible() drops snapshots 60 or more
     * behind it.
     */
    private static long receivedAt;
    /**
     * Set once the first state-2 snapshot of a fight ends the cinematic, so end() runs only once
     * per fight.
     */
    private static boolean landed;
    /**
     * Once true, every snapshot of this fight goes to ElsurunJudgment.accept() until clear()
     * resets it.
     */
    private static boolean hers;

    private ColossusLifeHud() {
    }

    /**
     * Returns null instead of a stale, foreign-level or other-player snapshot.
     */
    public static ColossusLifePacket snapshot() {
        return visible() ? snapshot : null;
    }

    /**
     * Runs for each incoming snapshot; state 0 can only clear, other states need a matching level
     * and player.
     */
    public static void accept(ColossusLifePacket accepted) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A state-0 snapshot clears only when it names the stored fight, so one for another fight
        // is dropped.
        if (accepted.state() == 0) {
            if (snapshot != null && snapshot.fight().equals(accepted.fight())) clear();
            return;
        }
        // Snapshots for another dimension, or without a level and player, are ignored.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
            || !minecraft.f_91073_.m_46472_().m_135782_().equals(accepted.dimension())) return;

        // A fight counts as new when nothing is stored, the level object changed, or the fight id
        // differs.
        boolean newFight = snapshot == null || world != minecraft.f_91073_
            || !accepted.fight().equals(snapshot.fight());
        // Clearing first removes the old cinematic and resets landed and hers before the new
        // fight's state is set.
        if (newFight) clear();
        world = minecraft.f_91073_;
        viewer = minecraft.f_91074_.m_20148_();
        snapshot = accepted;
        // Refreshing this on each snapshot keeps the bar visible while updates keep coming.
        receivedAt = world.m_46467_();
        // The hand-off can happen only on a state-1 snapshot before landing, and it removes any
        // cinematic already started for this fight.
        if (!hers && !landed && accepted.state() == 1
            && ElsurunJudgment.takes()) {
            hers = true;
            if (cast != null) GrandJudgmentClientState.remove(cast);
            cast = null;
        }

        if (hers) {
            ElsurunJudgment.accept(accepted);
            return;
        }

        // Only a new fight starts the cinematic, so later snapshots don't restart the descent.
        if (newFight && accepted.state() == 1) {
            cast = UUID.randomUUID();
            // The descent begins 175 above and 30 toward negative z from king(), points at
            // impact() as a unit vector, and its length is the straight distance between them.
            Vec3 start = accepted.king().m_82520_(0.0, 175.0, -30.0);
            Vec3 direction = accepted.impact().m_82546_(start).m_82541_();
            GrandJudgmentClientState.start(cast, start, direction, accepted.impact(),
                start.m_82554_(accepted.impact()));
        }
        // The first state-2 snapshot ends the cinematic with a straight-down direction; later ones
        // only update the bar.
        if (accepted.state() == 2 && !landed) {
            landed = true;
            if (cast != null) {
                GrandJudgmentClientState.end(cast, accepted.impact(), new Vec3(0.0, -1.0, 0.0), true);
            }
        }
    }

    /** The Colossus whose caster id the client is riding, if it is loaded. */
    private static ColossusEntity ridden() {
        Minecraft minecraft = Minecraft.m_91087_();
        // A negative clientRidden means no caster id is being ridden.
        int caster = ColossusEntity.clientRidden;
        if (caster < 0 || minecraft.f_91073_ == null || minecraft.f_91074_ == null
            || minecraft.f_91074_.m_5833_()) return null;
        // Scans every entity of the client level, so the cost grows with the number of loaded
        // entities.
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof ColossusEntity colossus && colossus.casterId() == caster) return colossus;
        }
        return null;
    }

    /**
     * True when either source would draw the bar, the same test hidePlayerBars() uses.
     */
    public static boolean replacesPlayerRows() {
        return visible() || ridden() != null;
    }

    private static void clear() {
        // The cinematic is removed before its id is dropped, or nothing could remove it later.
        if (cast != null) GrandJudgmentClientState.remove(cast);
        snapshot = null;
        world = null;
        viewer = null;
        cast = null;
        landed = false;
        hers = false;
    }

    private static boolean visible() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Every condition must hold: same level object, a local player whose m_6084_() is true and
        // m_5833_() false, the same player UUID as at arrival, and a snapshot younger than 60 by
        // the level clock.
        return snapshot != null && world == minecraft.f_91073_ && minecraft.f_91074_ != null
            && minecraft.f_91074_.m_6084_()
            && !minecraft.f_91074_.m_5833_()
            && minecraft.f_91074_.m_20148_().equals(viewer)
            && world.m_46467_() - receivedAt < 60L;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the END phase, and does nothing without a snapshot.
        if (event.phase != TickEvent.Phase.END || snapshot == null) return;
        // A snapshot that has expired or no longer fits the level or player clears the state and
        // its cinematic.
        if (!visible()) { clear(); return; }
        if (cast != null && !landed && !hers) {
            // Hold the cinematic within a window that shortens with the descent's travel time.
            long age = world.m_46467_() - snapshot.startedAt();
            int travel = (int) Math.ceil(snapshot.king().m_82520_(0.0, 175.0, -30.0)
                .m_82554_(snapshot.impact()) / 18.0);
            // The hold window opens at age 79 and closes at 196 minus the travel time; a descent
            // of 180 gives travel 10, so the cinematic is held for ages 79 to 185.
            GrandJudgmentClientState.hold(cast, age >= 79L && age < 196L - travel);
        }
    }

    /**
     * Hides the vanilla status rows while the Colossus bar is shown.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hidePlayerBars(RenderGuiOverlayEvent.Pre event) {
        // Returns early unless the Colossus bar is drawn, leaving the vanilla rows untouched.
        if (!visible() && ridden() == null) return;
        NamedGuiOverlay overlay = event.getOverlay();
        if (overlay == VanillaGuiOverlay.FOOD_LEVEL.type()
            || overlay == VanillaGuiOverlay.ARMOR_LEVEL.type()
            || overlay == VanillaGuiOverlay.EXPERIENCE_BAR.type()
            || overlay == VanillaGuiOverlay.AIR_LEVEL.type()
            || overlay == VanillaGuiOverlay.MOUNT_HEALTH.type()
            || overlay == VanillaGuiOverlay.JUMP_BAR.type()) {
            // These rows are cancelled outright, as the registered overlay moves the row heights
            // up by 50.
            event.setCanceled(true);
        } else if (overlay == VanillaGuiOverlay.PLAYER_HEALTH.type()) {
            // Cancelling skips the Post event, so it is posted here for its listeners.
            event.setCanceled(true);
            MinecraftForge.EVENT_BUS.post(
                new RenderGuiOverlayEvent.Post(event.getWindow(), event.getGuiGraphics(),
                    event.getPartialTick(), event.getOverlay()));
        }
    }

    /**
     * Animation state that drawBar() carries between frames; previewReset() restores these
     * starting values.
     */
    private static float trail = -1.0f;
    /**
     * Clock time of the first dead frame, or -1 while alive.
     */
    private static float fallenAt = -1.0f;

    /**
     * Life from the previous frame, used to detect hits; -1 means no previous frame.
     */
    private static float lastLife = -1.0f;
    /**
     * Clock time of the last hit; starting far back keeps strike at zero until a real hit.
     */
    private static float struckAt = -1000.0f;

    /** A quadratic Bezier stroke whose width eases from width to tipWidth. */
    private static void taper(HudPainter painter, float ax, float ay, float cx, float cy,
                              float bx, float by, float width, float tipWidth, int colorA, int colorB, float alpha) {
        // Samples the curve at 17 points; ws holds half the eased width, which narrows
        // quadratically, e.g. width 3.4 and tip 0.5 give 2.675 at t = 0.5, stored as 1.3375.
        int n = 16;
        float[] xs = new float[n + 1];
        float[] ys = new float[n + 1];
        float[] ws = new float[n + 1];
        float[] a = new float[n + 1];
        int[] c = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            float t = i / (float)n;
            float s = 1.0f - t;
            xs[i] = s * s * ax + 2 * s * t * cx + t * t * bx;
            ys[i] = s * s * ay + 2 * s * t * cy + t * t * by;
            ws[i] = (width + (tipWidth - width) * t * t) * 0.5f;
            c[i] = HudPainter.blend(colorA, colorB, t);
            a[i] = alpha;
        }
        // Every point shares the same alpha, while colour blends from colorA at the base to colorB
        // at the tip.
        painter.stroke(xs, ys, ws, c, a, n + 1);
    }

    /**
     * Evaluates the same quadratic Bezier as taper() at t, giving the point where a tine roots.
     */
    private static float[] on(float ax, float ay, float cx, float cy, float bx, float by, float t) {
        float s = 1.0f - t;
        return new float[] {s * s * ax + 2 * s * t * cx + t * t * bx,
            s * s * ay + 2 * s * t * cy + t * t * by};
    }

    /** A swaying antler with three tines and a lower branch, curving out to one side. */
    private static void antler(HudPainter painter, float x, float y, int side, float size,
                               int dark, int bright, int bone, float time) {
        // Sway moves only the main tip and the tine tips, by at most 0.6 and 0.36 pixels.
        float sway = (float)Math.sin(time * 0.05) * 0.6f;
        float cx = x + side * 14 * size;
        float cy = y - 2.0f * size;
        float ex = x + side * 30 * size;
        float ey = y - 14.0f * size + sway;
        taper(painter, x, y, cx, cy, ex, ey, 3.4f * size, 0.5f, dark, bright, 1.0f);
        // A thin bone highlight drawn over the beam, raised slightly so it sits on its upper edge.
        taper(painter, x, y - 0.8f, cx, cy - 0.8f, ex, ey - 0.6f, 1.0f * size, 0.2f, bone, bone, 0.75f);
        // Each tine row holds its position along the beam, its sideways reach, its vertical reach
        // and its width factor.
        for (float[] tine : new float[][] {{0.32f, 2.0f, -13.0f, 0.8f}, {0.58f, 5.0f, -15.0f, 0.7f}, {0.82f, 7.0f, -10.0f, 0.55f}}) {
            float[] p = on(x, y, cx, cy, ex, ey, tine[0]);
            float tx = p[0] + side * tine[1] * size;
            float ty = p[1] + tine[2] * size + sway * 0.6f;
            float kx = p[0] + side * tine[1] * 0.2f * size;
            float ky = p[1] + tine[2] * 0.6f * size;
            taper(painter, p[0], p[1], kx, ky, tx, ty, 2.2f * size * tine[3], 0.4f, dark, bone, 1.0f);
            taper(painter, p[0], p[1] - 0.5f, kx, ky - 0.5f, tx, ty, 0.7f * size * tine[3], 0.15f, bone, 0xFFFFFF, 0.6f);
        }
        // The lower branch roots a fifth of the way along and curves downward, as its end y lies
        // below y.
        float[] tip = on(x, y, cx, cy, ex, ey, 0.2f);
        taper(painter, tip[0], tip[1], tip[0] + side * 9 * size, y + 3.0f * size,
            tip[0] + side * 16 * size, y + 7.0f * size, 1.8f * size, 0.3f, dark, bright, 0.9f);
    }

    /**
     * A smaller, still antler for the crown; each tine row holds its position along the beam, then
     * the control and end offsets.
     */
    private static void crownAntler(HudPainter painter, float x, float y, int side, float size,
                                    int dark, int bright, int bone) {
        float cx = x + side * 3 * size;
        float cy = y - 7.0f * size;
        float ex = x + side * 10 * size;
        float ey = y - 12.0f * size;
        taper(painter, x, y, cx, cy, ex, ey, 2.6f * size, 0.4f, dark, bright, 1.0f);
        taper(painter, x, y - 0.5f, cx, cy - 0.5f, ex, ey, 0.8f * size, 0.15f, bone, bone, 0.7f);
        for (float[] tine : new float[][] {
            {0.30f, -0.5f, -4.0f, 1.5f, -8.0f}, {0.55f, 0.5f, -4.0f, 2.5f, -9.0f},
            {0.80f, 2.0f, -2.0f, 5.0f, -6.0f}}) {
            float[] p = on(x, y, cx, cy, ex, ey, tine[0]);
            taper(painter, p[0], p[1], p[0] + side * tine[1] * size, p[1] + tine[2] * size,
                p[0] + side * tine[3] * size, p[1] + tine[4] * size, 1.6f * size, 0.3f, dark, bone, 1.0f);
        }
    }

    /**
     * Each diamond is painted over the previous one, so the order runs from the outer setting to
     * the glint.
     */
    private static void jewel(HudPainter painter, float x, float y, float size, int mount, int gem, int cut) {
        painter.diamond(x, y, size + 1.2f, HudPainter.blend(mount, 0x5A4010, 0.3f), 1.0f); // setting
        painter.diamond(x, y, size, mount, 1.0f);
        painter.diamond(x, y, size * 0.7f, HudPainter.blend(cut, 0x0A3A2A, 0.45f), 1.0f);
        // upper facets
        painter.tri(x - size * 0.7f, y, HudPainter.blend(cut, 0xFFFFFF, 0.35f), 1.0f,
            x, y - size * 0.7f, HudPainter.blend(cut, 0xFFFFFF, 0.55f), 1.0f,
            x + size * 0.7f, y, cut, 1.0f);
        // glint
        painter.diamond(x - size * 0.18f, y - size * 0.28f, size * 0.16f, 0xFFFFFF, 0.9f);
    }

    /**
     * Draws the whole bar for one frame and advances the shared animation fields; time is the
     * caller's clock plus partial tick.
     */
    private static void drawBar(GuiGraphics graphics, Font font, float life, float maximum,
            boolean dead, float time, int width, int top) {
        // A zero or negative maximum yields an empty bar instead of a division by zero.
        float progress = maximum <= 0.0f ? 0.0f : Mth.m_14036_(life / maximum, 0.0f, 1.0f);
        // The trail jumps up with healing and eases down after damage.
        if (trail < 0.0f || trail < progress) trail = progress;
        // The trail closes 6% of the gap each frame, e.g. progress 0.5 and trail 0.8 give 0.782.
        trail += (progress - trail) * 0.060f;

        // Death time is stamped on the first dead frame only and reset on any live frame.
        if (dead && fallenAt < 0.0f) fallenAt = time;
        if (!dead) fallenAt = -1.0f;
        float sinceFallen = fallenAt < 0.0f ? 0.0f : time - fallenAt;
        // The palette fades to ash over the first second after death.
        float fallWeight = dead ? Math.min(1.0f, sinceFallen / 20.0f) : 0.0f;
        // Only a drop of more than 0.5 counts as a hit, and the first frame never does since
        // lastLife starts at -1.
        if (lastLife >= 0.0f && life < lastLife - 0.5f) struckAt = time;
        lastLife = life;
        // Strike falls linearly to zero over 8 time units, e.g. 0.5 at 4 units after a hit.
        float strike = Math.max(0.0f, 1.0f - (time - struckAt) / 8.0f);
        float pulse = 0.85f + 0.15f * (float)Math.sin(time * 0.1);
        // Peril rises below a quarter of life, e.g. progress 0.1 gives 0.6, and is zero once dead.
        float peril = (!dead && progress < 0.25f) ? (0.25f - progress) / 0.25f : 0.0f;
        float settle = dead ? Math.min(1.0f, sinceFallen / 24.0f) : 0.0f;
        // Shake briefly after a hit.
        int jitter = Math.round((float)Math.sin(time * 2.7) * strike * 1.2f);
        int oy = top + jitter;
        // Width 480 gives a bar of min(300, 400) = 300 starting at x0 = 90.
        int barWidth = Math.min(300, width - 80);
        int x0 = (width - barWidth) / 2;
        int x1 = x0 + barWidth;
        float midY = oy + 4;
        float cx = width / 2.0f;
        float crownY = midY - 11.0f;

        // Palette: gilded, fading to ash after death.
        int GOLD = 0xE8C25A, ORNATE = 0x9A7224, BRIGHT = 0xFFF0B8, DEEP = 0x5FE0B0, ASH = 0x6E6450;
        // fallWeight 0 keeps the gilded colours, 1 gives the ash colours.
        int cR = HudPainter.blend(GOLD,   ASH, fallWeight);
        int cO = HudPainter.blend(ORNATE, ASH, fallWeight);
        int cB = HudPainter.blend(BRIGHT, 0x9A9282, fallWeight);
        int cD = HudPainter.blend(DEEP,   ASH, fallWeight);

        // Pass 1: additive light under everything.
        HudPainter under = HudPainter.begin(graphics, true);
        under.glow(cx, midY, barWidth / 2.0f + 30, 16, 0xFFD878, 0.22f * (1.0f - fallWeight), 0.0f);
        under.glow(cx, crownY - 4, 30, 0xFFE6A0, 0.38f * pulse * (1.0f - fallWeight));

        // Rays fanning out behind the crown.
        for (int i = 0; i < 18; i++) {
            // Angles run from 1.12π to 1.88π, where sine is negative, so the rays fan upward above
            // the crown.
            double a = Math.PI * (1.12 + 0.76 * (i + 0.5) / 18.0) + Math.sin(time * 0.02) * 0.03;
            float reach = (i % 2 == 0 ? 9 : 5) + 1.5f * (float)Math.sin(time * 0.07 + i * 1.3);
            float dx = (float)Math.cos(a), dy = (float)Math.sin(a);
            float r0 = 22;
            under.line(cx + dx * r0, crownY - 5 + dy * r0,
                cx + dx * (r0 + reach), crownY - 5 + dy * (r0 + reach),
                i % 2 == 0 ? 0.9f : 0.6f, 0xFFE2A0, 0.45f * pulse * (1.0f - fallWeight), 0xFFE2A0, 0.0f);
        }
        // Wavefront glow, flaring when the Colossus is struck.
        under.glow(x0 + barWidth * progress, midY, 18.0f + 14.0f * strike, 8.0f + 6.0f * strike,
            0xFFF0C0, 0.25f + 0.5f * strike, 0.0f);
        // Each pass must end before the next begins, since the passes differ in the begin() flag.
        under.end();

        // Pass 2: the composed fascia.
        HudPainter art = HudPainter.begin(graphics, false);
        art.glow(cx, midY + 2, barWidth / 2.0f + 16, 9, 0x000000, 0.5f, 0.0f); // ground shadow

        float outer = 6.0f;
        // Dark backing plate under the gold rules, filling the full outer height.
        art.rect(x0 - 3, midY - outer, x1 + 3, midY + outer, 0x14100A, 0.94f);
        art.line(x0 - 3, midY - outer, x1 + 3, midY - outer, 1.2f, cR, 1.0f);
        art.line(x0 - 3, midY + outer, x1 + 3, midY + outer, 1.2f, cO, 1.0f);
        art.line(x0 - 1, midY - 4.2f, x1 + 1, midY - 4.2f, 0.5f, cO, 0.8f);
        art.line(x0 - 1, midY + 4.2f, x1 + 1, midY + 4.2f, 0.5f, cO, 0.8f);
        // Rivets along the top and bottom edges, leaving the middle under the crown free.
        for (float rx = x0 + 15; rx < x1 - 5; rx += 30) {
            if (Math.abs(rx - cx) < 20) continue;
            art.diamond(rx, midY - 6, 2.0f, cR, 1.0f);
            art.diamond(rx, midY + 6, 1.6f, cO, 1.0f);
            // Two small arcs flanking every top rivet.
            art.ring(rx - 5, midY - 7.5f, 2.2f, 0.7f, 0, Math.PI, cR, 0.8f);
            art.ring(rx + 5, midY - 7.5f, 2.2f, 0.7f, 0, Math.PI, cR, 0.8f);
        }
        // End caps at both sides of the bar, each with an antler and a jewel.
        for (int mirror : new int[] {-1, 1}) {
            // mirror -1 is the left end and 1 the right; every offset is multiplied by it to
            // mirror the cap shapes.
            float baseX = mirror < 0 ? x0 - 3 : x1 + 3;
            art.polygon(new float[]{baseX - mirror * 1, baseX + mirror * 3,
                baseX + mirror * 5, baseX + mirror * 5, baseX + mirror * 3, baseX - mirror * 1},
                new float[]{midY - 8, midY - 8, midY - 5, midY + 5, midY + 8, midY + 8}, 6, cO, 1.0f);
            art.polygon(new float[]{baseX, baseX + mirror * 2.6f,
                baseX + mirror * 3.8f, baseX + mirror * 3.8f, baseX + mirror * 2.6f, baseX},
                new float[]{midY - 6.6f, midY - 6.6f, midY - 4.4f, midY + 4.4f, midY + 6.6f, midY + 6.6f}, 6, cR, 1.0f);
            // The side antlers vanish once settle reaches 0.5, 12 time units after death.
            if (settle < 0.5f) antler(art, baseX, midY, mirror, 1.0f, cO, cR, cB, time);
            // Shadow behind the end jewel.
            art.glow(baseX, midY, 7, 0x000000, 0.3f);
            jewel(art, baseX, midY, 4.6f, cR, cB, cD);
        }

        // Trail, then current health.
        float fillEnd = x0 + barWidth * progress;
        // The trail never ends before the fill, so it shows only the recently lost part.
        float trailEnd = x0 + barWidth * Math.max(progress, trail);
        if (trailEnd > fillEnd)
            art.rectH(fillEnd, midY - 3.5f, trailEnd, midY + 3.5f,
                0xF2C878, 0.75f * (1.0f - fallWeight), 0xC8923A, 0.35f * (1.0f - fallWeight));
        // Low life darkens the fill by up to 60% of the way to the brown tones.
        int fillTop = HudPainter.blend(0xB07A1E, 0x4A3410, peril * 0.6f);
        int fillBot = HudPainter.blend(0xF6D16A, 0x8A6A2A, peril * 0.6f);
        art.rectH(x0, midY - 3.5f, fillEnd, midY + 3.5f, fillTop, 0.97f, fillBot, 0.97f);
        art.rect(x0, midY - 3.5f, fillEnd, midY - 2.2f, 0xFFF4C8, 0.7f); // glass top
        art.rect(x0, midY + 2.2f, fillEnd, midY + 3.5f, 0x7A5212, 0.6f); // shade under

        // Tick marks at every tenth.
        for (int i = 1; i < 10; i++) {
            // Ticks over the filled part are drawn lighter than those over the empty part.
            float gx = x0 + barWidth * i / 10.0f;
            art.line(gx, midY - 3.5f, gx, midY + 3.5f, 0.6f,
                gx < fillEnd ? 0x8A5E16 : 0x3A2E18, 0.6f);
        }

        // Death: cracks spreading down through the bar.
        if (dead) {
            // A fixed seed gives the same 11 cracks every frame, so they grow instead of
            // flickering.
            Random faults = new Random(77);
            // The cracks grow to 12 pixels long over 8 time units.
            float reveal = Math.min(1.0f, sinceFallen / 8.0f);
            for (int i = 0; i < 11; i++) {
                float fx = x0 + barWidth * (0.05f + 0.9f * faults.nextFloat());
                art.line(fx, midY - outer, fx + (faults.nextFloat() - 0.5f) * 7, midY - outer + 12 * reveal,
                    0.9f, 0x0A0806, 0.9f);
            }
        }

        // Crown above the bar.
        art.ring(cx, crownY - 5, 16, 1.5f, Math.PI * 1.05, Math.PI * 1.95, cR, 0.95f);
        // The crown spans 1.05π to 1.95π of a circle centred 5 above crownY.
        art.ring(cx, crownY - 5, 13.2f, 0.6f, Math.PI * 1.10, Math.PI * 1.90, cB, 0.8f);
        for (int i = 0; i <= 10; i++) {
            double a = Math.PI * (1.08 + 0.84 * i / 10.0);
            float px = cx + (float)Math.cos(a) * 19, py = crownY - 5 + (float)Math.sin(a) * 19;
            // Eleven spikes point outward along the arc, the outer ones tilted half a radian
            // further to each side.
            art.diamond(px, py, 1.1f, 3.4f, a + Math.PI / 2 + (i < 5 ? -0.5 : i > 5 ? 0.5 : 0), i % 2 == 0 ? cR : cB, 0.9f);
        }
        for (int mirror : new int[] {-1, 1}) crownAntler(art, cx + mirror * 3, crownY - 1, mirror, 1.6f, cO, cR, cB);
        jewel(art, cx, crownY + 1.0f, 6.0f, cR, cB, cD);
        art.end();

        // Pass 3: additive ornaments and effects.
        HudPainter over = HudPainter.begin(graphics, true);
        // Sheen running to the fill edge.
        if (fillEnd > x0 + 1) {
            // One sample every 5 pixels of fill, never fewer than 2.
            int segments = Math.max(2, (int)((fillEnd - x0) / 5));
            float[] sx = new float[segments + 1], sy = new float[segments + 1];
            for (int i = 0; i <= segments; i++) {
                sx[i] = x0 + (fillEnd - x0) * i / segments;
                sy[i] = midY + (float)Math.sin(sx[i] * 0.11 + time * 0.09) * 0.9f;
            }
            over.stroke(sx, sy, HudPainter.fill(segments + 1, 0.45f), HudPainter.fill(segments + 1, 0x7FFFD0),
                HudPainter.fill(segments + 1, 0.45f), segments + 1);
            // Specular that sweeps the fill from time to time.
            float sweep = x0 + (time * 2.6f) % (barWidth + 80) - 40;
            if (sweep - 30 < fillEnd) {
                // The ribbon splits at sweep: a..b brightens toward it and sweep..c fades away,
                // both clipped to the fill.
                float a = Math.max(x0, sweep - 30), b = Math.min(fillEnd, sweep);
                float c = Math.min(fillEnd, sweep + 30);
                if (b > a) over.ribbon(a, midY - 3.0f, b, midY + 3.0f, 1.5f, 0xFFF6D8,
                    0.4f * (a - (sweep - 30)) / 30, 0.4f * (b - (sweep - 30)) / 30);
                if (c > sweep) over.ribbon(sweep, midY - 3.0f, c, midY + 3.0f, 1.5f, 0xFFF6D8,
                    0.4f, 0.4f * (1 - (c - sweep) / 30));
            }
            // Twinkling stars in the filled part.
            Random stars = new Random(13);
            for (int i = 0; i < 14; i++) {
                float mx = x0 + barWidth * stars.nextFloat();
                if (mx > fillEnd) continue;
                float phase = (float)Math.max(0, Math.sin(time * 0.13 + i * 1.7));
                if (phase > 0.05f)
                    over.star(mx, midY + (stars.nextFloat() - 0.5f) * 5, 4, 3.2f * phase, 0.7f * phase, 0.0, 0xFFFFF0, 0.8f * phase);
            }
            // The wavefront itself: a flare at its tip, and a flash along the fill when struck.
            over.glow(fillEnd, midY, 8.0f + 10.0f * strike, 0xFFF4C0, 0.7f + 0.3f * strike);
            if (strike > 0) {
                // The flash travels back from the fill edge by at most 120 pixels as strike
                // decays.
                float reach = Math.min(120f, fillEnd - x0);
                over.glow(fillEnd - (1 - strike) * reach, midY, 14, 4, 0xFFFFFF, 0.7f * strike, 0.0f);
                over.line(x0, midY, fillEnd, midY, 0.6f, 0xFFFFFF, 0.35f * strike);
            }
            // Motes rising from the fill.
            Random motes = new Random(91);
            for (int i = 0; i < 22; i++) {
                float mx = x0 + barWidth * motes.nextFloat();
                float speed = 0.15f + 0.2f * motes.nextFloat();
                // Rise cycles from 0 to 1 every 40 of time times speed, offset per mote, fading
                // the mote as it climbs 22 pixels.
                float rise = ((time * speed + motes.nextFloat() * 40) % 40) / 40.0f;
                if (mx > fillEnd) continue;
                over.glow(mx + (float)Math.sin(time * 0.05 + i) * 2, midY - 4.0f - rise * 22,
                    1.8f, 0xFFE8A8, 0.75f * (1 - rise) * pulse);
            }
        }
        for (int mirror : new int[] {-1, 1}) {
            float baseX = mirror < 0 ? x0 - 3 : x1 + 3;
            if (peril > 0 && !dead) {
                // Low health flickers at both ends.
                float flicker = (float)Math.max(0, Math.sin(time * 0.9 + mirror) * Math.sin(time * 0.37));
                over.glow(baseX + mirror * 14, midY - 8.0f, 12, 0xFFE2A0, 0.35f * peril * flicker);
            }
            if (dead && sinceFallen < 50) {
                // Sparks thrown off the ends after death.
                Random sparks = new Random(mirror < 0 ? 5 : 6);
                for (int i = 0; i < 18; i++) {
                    float phase = sparks.nextFloat();
                    // Sparks start up to 14 time units late and live 30, so the last dies 44 after
                    // death, within the 50 limit.
                    float t = sinceFallen - (1 - phase) * 14;
                    if (t < 0 || t > 30) continue;
                    over.glow(baseX + mirror * (4 + 26 * phase) + mirror * t * 0.4f,
                        midY - 3.0f - 12 * phase * sparks.nextFloat() - t * 0.5f,
                        1.8f, 0xFFE8B0, 0.9f * (1 - t / 30));
                }
            }
        }
        if (dead && sinceFallen < 60) {
            // Ash specks rise at speeds from 0.3 to 0.9 per time unit and fade out over 60 units
            // after death.
            Random ash = new Random(31);
            for (int i = 0; i < 28; i++) {
                float ax = x0 + barWidth * ash.nextFloat();
                float fall = sinceFallen * (0.5f + ash.nextFloat()) * 0.6f;
                over.glow(ax, midY - fall, 2.4f, 0xFFE6A0, 0.7f * (1 - sinceFallen / 60));
            }
        }
        over.end();

        // Name above the crown and the life figure above the bar's right end, with dark outlines.
        MutableComponent name = Component.m_237115_("codex.fantasyweapons.legend.elsurun.name");
        int nx = (int)cx - font.m_92852_(name) / 2, ny = (int)(crownY - 40);
        // Four copies offset by one pixel give the dark outline before the main text is drawn on
        // top.
        for (int[] d : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}})
            graphics.m_280614_(font, name, nx + d[0], ny + d[1], 0xFF2A1C08, false);
        graphics.m_280614_(font, name, nx, ny, dead ? 0xFF8C8270 : 0xFFFFE08A, false);

        // Both numbers are rounded, e.g. 1234.6 of 2000.0 shows "1235 / 2000".
        String figure = Math.round(life) + " / " + Math.round(maximum);
        int fx = x1 - font.m_92895_(figure), fy = (int)midY - 17;
        for (int[] d : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}})
            graphics.m_280056_(font, figure, fx + d[0], fy + d[1], 0xFF2A1C08, false);
        graphics.m_280056_(font, figure, fx, fy, dead ? 0xFF8C8270 : 0xFFF2D27A, false);
    }

    /* Standalone drawing with an external animation clock. */

    static void previewReset() {
        // Restores the starting animation state so a preview starts without a trail, hit or death
        // from earlier frames.
        trail = -1.0f; fallenAt = -1.0f; lastLife = -1.0f; struckAt = -1000.0f;
    }

    /**
     * Lets other code in the package draw the bar with its own clock, sharing the same animation
     * fields as the live bar.
     */
    static void previewDraw(GuiGraphics graphics, float life, float maximum, boolean dead, float time, int width, int top) {
        drawBar(graphics, Minecraft.m_91087_().f_91062_, life, maximum, dead, time, width, top);
    }

    /**
     * Registered on the mod bus, where RegisterGuiOverlaysEvent is posted, unlike the outer
     * class's handlers.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Drawn above the player's health rows; the bar takes 50 pixels of both columns.
            event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "colossus_life", (gui, graphics, partialTick, width, height) -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // Nothing is drawn when m_91087_().f_91066_.f_92062_ is set, when survival
                // elements are off, or without a level.
                if (minecraft.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements() || minecraft.f_91073_ == null) return;
                // A ridden Colossus is only used when no snapshot is visible.
                ColossusEntity sovereign = visible() ? null : ridden();
                if (!visible() && sovereign == null) return;
                // The bar sits 10 pixels above the taller of the two status columns.
                int top = height - Math.max(gui.leftHeight, gui.rightHeight) - 10;
                if (sovereign != null) {
                    drawBar(graphics, minecraft.f_91062_, sovereign.m_21223_(), sovereign.m_21233_(),
                        !sovereign.m_6084_(), minecraft.f_91073_.m_46467_() + partialTick, width, top);
                } else drawBar(graphics, minecraft.f_91062_, snapshot.life(), snapshot.maximum(),
                    snapshot.state() == 2, world.m_46467_() + partialTick, width, top);
                // Raising both heights by 50 makes overlays drawn later stack above the bar.
                gui.leftHeight += 50;
                gui.rightHeight += 50;
            });
        }
    }
}
