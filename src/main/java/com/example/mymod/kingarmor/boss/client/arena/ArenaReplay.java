package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberArenaReplay;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Records the client's own view during an arena fight into a pool of
 * off-screen textures and plays it back as a replay, with a slow-down at a
 * marked moment.
 *
 * <p>Recent frames are kept dense, older ones are thinned out, and the
 * footage around a marked moment is set aside as its own clip once that
 * moment has passed.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaReplay {
    /** Tallest a stored frame may be. */
    private static final int MAX_LINES = 1440;
    private static final int TARGET_FRAMES = 360;
    /** Frames younger than this many ticks are kept dense. */
    private static final double RECENT = 14.0;
    /**
     * Minimum gap in ticks between kept frames near now or a mark, about 8 per tick.
     */
    private static final double DENSE = 0.12;
    /**
     * Minimum gap elsewhere, about 3 frames per tick.
     */
    private static final double SPARSE = 0.32;

    /** One captured frame. */
    static final class Frame {
        final TextureTarget picture;
        final double stamp;
        /** Frames blend only into frames of the same shot. */
        final int shot;

        Frame(TextureTarget picture, double stamp, int shot) {
            this.picture = picture;
            this.stamp = stamp;
            this.shot = shot;
        }
    }

    /** The fight's running memory, oldest first. */
    private static final ArrayList<Frame> FRAMES = new ArrayList<>();
    /** Pictures handed back when the memory turns over, for reuse rather than thrown away. */
    private static final ArrayDeque<TextureTarget> POOL = new ArrayDeque<>();
    private static int pictureW;
    private static int pictureH;
    /** The game tick the last frame was taken at, fraction included. */
    private static double lastStamp = Double.NEGATIVE_INFINITY;
    private static long lastThin = Long.MIN_VALUE;
    private static int pendingId = -1;
    private static boolean fighting;
    /** Game tick of that mark, for placing the film in time. */
    private static double pendingMark = Double.NaN;
    /** Footage set aside around the last marked moment. */
    private static final ArrayList<Frame> CLIP = new ArrayList<>();
    private static int clipId = -1;
    private static double clipMark = Double.NaN;

    private static long playAt;
    private static double startTick;
    private static int length;
    private static int fall;
    private static long total;
    private static boolean secondSting;
    private static List<Frame> playing = FRAMES;

    private ArenaReplay() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !EmberArenaClient.inArena() || playing()) {
            return;
        }
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null || s.state() != EmberArenaKinds.State.FIGHT
            || !s.option(EmberArenaKinds.Option.REPLAY)) {
            fighting = false;
            return;
        }
        if (!fighting) {
            // A new fight drops the previous clip.
            fighting = true;
            for (Frame f : CLIP) {
                POOL.push(f.picture);
            }
            CLIP.clear();
            clipId = -1;
            pendingId = -1;
            clipMark = Double.NaN;
            pendingMark = Double.NaN;
        }
        long tick = mc.f_91073_.m_46467_();
        double stamp = tick + event.getPartialTick();
        // Captures at most one frame per DENSE ticks. A stamp earlier than the last one, as after
        // the world's time jumps back, is captured at once.
        if (stamp >= lastStamp && stamp - lastStamp < DENSE) {
            return;
        }
        RenderTarget frame = mc.m_91385_();
        TextureTarget pic = take(frame);
        if (pic == null) {
            return;
        }
        // Set only after a picture was obtained, so a missing picture does not hold back the next
        // attempt.
        lastStamp = stamp;
        // Copying the frame changes the projection; save and restore it.
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sort = RenderSystem.getVertexSorting();
        pic.m_83954_(Minecraft.f_91002_);
        pic.m_83947_(true);
        frame.m_83938_(pic.f_83915_, pic.f_83916_);
        frame.m_83947_(true);
        RenderSystem.setProjectionMatrix(proj, sort);
        RenderSystem.enableDepthTest();
        // Captured frames all share shot -1, so any two neighbours may cross-fade.
        FRAMES.add(new Frame(pic, stamp, -1));
        // Thinning runs at most once per game tick, not once per rendered frame.
        if (tick != lastThin) {
            lastThin = tick;
            // Waits one tick past the clip's last frame (mark + 16), so the whole window has been
            // recorded.
            if (pendingId >= 0 && tick > pendingMark + 15.0 + 1.0) {
                // The marked moment has passed: set its footage aside.
                setAside();
            }
            thin(tick);
        }
    }

    /**
     * A picture to copy the next frame into, sized to the window but capped
     * to {@link #MAX_LINES} and to the capture budget. Pooled pictures are
     * reused first; new ones are made until the frame cap is reached, after
     * which the oldest kept frame is recycled. Returns null when there is no
     * picture to be had.
     */
    private static TextureTarget take(RenderTarget source) {
        // Height is capped first and width follows the window's aspect; a 3840×2160 window gives
        // 2560×1440.
        int h = Math.min(MAX_LINES, source.f_83916_);
        // Both divisors are kept at least 1, so a zero-sized window still gives a 1-wide picture
        // instead of dividing by zero.
        int w = Math.max(1, Math.round((float) (h * source.f_83915_) / Math.max(1, source.f_83916_)));
        // The budget may shrink the size further, so both dimensions come from its result.
        var fit = ArenaCaptureBudget.fit(w, h, 2236962L);
        w = fit.width();
        h = fit.height();
        // A resized window drops all stored pictures and starts over at the new size.
        if (w != pictureW || h != pictureH) {
            free();
            pictureW = w;
            pictureH = h;
        }
        // Pooled pictures always have the current size, because a size change frees the whole
        // pool.
        if (!POOL.isEmpty()) {
            return POOL.pop();
        }
        // The cap counts every picture held (running memory, pool and clip) and never exceeds
        // 1200.
        int cap = Math.min(1200, ArenaCaptureBudget.maxFrames(805306368L, w, h));
        if (frameCount() >= cap) {
            // The memory is full: reuse its oldest frame.
            return FRAMES.isEmpty() ? null : FRAMES.remove(0).picture;
        }
        TextureTarget pic = null;
        try {
            // No depth: the film needs colour only.
            pic = new TextureTarget(w, h, false, Minecraft.f_91002_);
            pic.m_83936_(9729);
            pic.m_83931_(0f, 0f, 0f, 1f);
            return pic;
        } catch (RuntimeException gpuFailed) {
            if (pic != null) {
                pic.m_83930_();
            }
            return null;
        }
    }

    /**
     * Drops frames that are too old, and thins the rest: dense for recent
     * frames and around a pending mark, sparse elsewhere.
     */
    private static void thin(long now) {
        // Frames older than 54 ticks are dropped.
        double cutoff = now - 50L - 4L;
        // Keep the footage a pending mark still needs.
        if (pendingId >= 0) {
            // Reaches back to mark − 52, one tick before the clip window, so setAside still finds
            // its first frames.
            cutoff = Math.min(cutoff, pendingMark - 50.0 - 2.0);
        }
        double kept = Double.NEGATIVE_INFINITY;
        Iterator<Frame> it = FRAMES.iterator();
        while (it.hasNext()) {
            Frame f = it.next();
            // Dense spacing applies to the last 14 ticks and to the span from mark − 18 to mark +
            // 16.
            boolean close = f.stamp >= now - RECENT
                || pendingId >= 0 && f.stamp >= pendingMark - 10 - 6 - 2 && f.stamp <= pendingMark + 15.0 + 1.0;
            // The gap is measured from the last kept frame, not the last seen one; with SPARSE,
            // frames at 0, 0.12, 0.24 and 0.36 keep only 0 and 0.36.
            if (f.stamp < cutoff || f.stamp - kept < (close ? DENSE : SPARSE)) {
                POOL.push(f.picture);
                it.remove();
                continue;
            }
            kept = f.stamp;
        }
    }

    /**
     * Moves the frames around the pending mark from the running memory into
     * the clip, replacing any earlier clip. If the clip is over two thirds of
     * the frame cap, every second frame from the end is dropped until it fits.
     */
    private static void setAside() {
        // Only one clip is kept at a time.
        for (Frame f : CLIP) {
            POOL.push(f.picture);
        }
        CLIP.clear();
        // The clip covers mark − 51 to mark + 16 ticks.
        double from = pendingMark - 50.0 - 1.0;
        double to = pendingMark + 15.0 + 1.0;
        Iterator<Frame> it = FRAMES.iterator();
        while (it.hasNext()) {
            Frame f = it.next();
            if (f.stamp >= from && f.stamp <= to) {
                CLIP.add(f);
                it.remove();
            }
        }
        if (!CLIP.isEmpty()) {
            int cap = Math.min(1200, ArenaCaptureBudget.maxFrames(805306368L, pictureW, pictureH));
            // Removes every second frame from the end, never the first or the last. Removal at i
            // leaves lower indices in place, so i −= 2 stays valid. With a cap of 1200 it stops at
            // 800 frames, or earlier when i reaches the start.
            for (int i = CLIP.size() - 2; CLIP.size() > cap * 2 / 3 && i > 0; i -= 2) {
                POOL.push(CLIP.remove(i).picture);
            }
        }
        // The id is recorded even when no frame fell in the window; callers check CLIP for
        // emptiness as well.
        clipId = pendingId;
        clipMark = pendingMark;
        pendingId = -1;
        pendingMark = Double.NaN;
    }

    /**
     * The footage handed to the reel: a copy of the frame list, the tick it
     * starts at, its length and slow-down point in ticks, and whether it is
     * the clip around a marked moment.
     */
    record Footage(List<Frame> frames, double start, int length, int fall, boolean best) {
    }

    /**
     * A pending mark is committed first. The lists are copied but the pictures are shared, so they
     * stay valid only until this class pools or frees them.
     */
    static Footage footageForReel() {
        if (pendingId >= 0) {
            setAside();
        }
        int length = 65;
        int fall = 50;
        if (clipId >= 0 && !CLIP.isEmpty()) {
            // Starts 50 ticks before the mark and runs 65 ticks, ending 15 after it.
            return new Footage(new ArrayList<>(CLIP), clipMark - fall, length, fall, true);
        }
        if (FRAMES.isEmpty()) {
            return null;
        }
        double end = FRAMES.get(FRAMES.size() - 1).stamp;
        return new Footage(new ArrayList<>(FRAMES), end - length, length, fall, false);
    }

    static int frameCount() {
        return FRAMES.size() + POOL.size() + CLIP.size();
    }

    /** Pictures in the running memory. */
    static int keptCount() {
        return FRAMES.size();
    }

    static int clipCount() {
        return CLIP.size();
    }

    /** Marks the current tick as a moment worth replaying. */
    static void hot(int ids) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // A newer mark replaces a pending one without setting the older one aside.
        pendingId = ids;
        // Whole ticks only; the partial tick is not included.
        pendingMark = mc.f_91073_.m_46467_();
    }

    /** Releases every stored picture and resets the memory. */
    static void free() {
        ArenaReel.dropPending();
        for (Frame f : FRAMES) {
            f.picture.m_83930_();
        }
        for (Frame f : CLIP) {
            f.picture.m_83930_();
        }
        for (TextureTarget t : POOL) {
            t.m_83930_();
        }
        FRAMES.clear();
        CLIP.clear();
        POOL.clear();
        lastStamp = Double.NEGATIVE_INFINITY;
        clipId = -1;
        pendingId = -1;
        clipMark = Double.NaN;
        pendingMark = Double.NaN;
    }

    static void start(int id, int windowLen, int windowFall) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Length stays at least 1 because the progress line divides by it.
        length = Math.max(1, windowLen);
        fall = Math.max(0, windowFall);
        // Commits a pending mark with this id so its clip can play now.
        if (pendingId == id) {
            setAside();
        }
        if (clipId == id && !CLIP.isEmpty()) {
            playing = CLIP;
            startTick = clipMark - fall;
        } else {
            playing = FRAMES;
            // Otherwise plays the last length ticks of the running memory.
            startTick = mc.f_91073_.m_46467_() - length;
        }
        total = EmberArenaReplay.totalMs(length, fall);
        playAt = Util.m_137550_();
        secondSting = false;
        // Time holds while the film plays.
        ArenaTimeClient.freeze(total);
        whoosh(1f);
    }

    static boolean playing() {
        // playAt 0 means idle. onStage records nothing while this is true, so the film never
        // captures itself.
        return playAt != 0 && Util.m_137550_() - playAt < total;
    }

    static void stop() {
        playAt = 0;
    }

    private static void whoosh(float pitch) {
        ArenaBroadcast.play(ArenaSounds.STING.get(), pitch, 1f);
    }

    static boolean render(GuiGraphics g, int w, int h) {
        if (playAt == 0) {
            return false;
        }
        long e = Util.m_137550_() - playAt;
        if (e >= total) {
            playAt = 0;
            // Cleared so capture resumes on the very next frame.
            lastStamp = Double.NEGATIVE_INFINITY;
            // Hand the played footage to the reel.
            ArenaReel.keep(playing, startTick, length, fall);
            return false;
        }
        // Timeline: 950 ms sting in, held footage, 950 ms sting out; a 5000 ms total holds for
        // 3100 ms.
        final long in = 950;
        long held = total - 2 * in;
        boolean open;
        if (e < in) {
            float p = e / (float) in;
            // The footage appears only after halfway, while the bars cover the screen (p 0.38 to
            // 0.62), so the switch is hidden.
            open = p > 0.5f;
            if (open) {
                footage(g, w, h, 0, false);
            }
            sting(g, w, h, p, true);
        } else if (e < in + held) {
            footage(g, w, h, e - in, true);
            open = true;
        } else {
            if (!secondSting) {
                secondSting = true;
                whoosh(1.06f);
            }
            float p = (e - in - held) / (float) in;
            // Likewise, footage stays until halfway through the closing sting and then gives way
            // under the bars.
            open = p < 0.5f;
            if (open) {
                // The closing sting shows the footage frozen at its last held moment.
                footage(g, w, h, held, false);
            }
            sting(g, w, h, p, false);
        }
        // True while footage is on screen.
        return open;
    }

    private static void footage(GuiGraphics g, int w, int h, double ms, boolean letterbox) {
        // Clear the screen behind the film.
        var ink = HudPainter.begin(g, false);
        ink.rect(0, 0, w, h, 0x50404, 1f);
        ink.end();
        double tick = EmberArenaReplay.tickAt(ms, length, fall);
        double at = startTick + tick;
        Frame older = null;
        Frame newer = null;
        for (Frame f : playing) {
            if (f.stamp <= at) {
                older = f;
            } else {
                newer = f;
                break;
            }
        }
        // Before the first frame, the first one is shown; after the last one, older stays the last
        // frame.
        if (older == null) {
            older = newer;
        }
        if (older != null) {
            quad(g, older.picture, w, h, 1f);
            if (newer != null && newer != older) {
                double span = newer.stamp - older.stamp;
                // Cross-fade only between frames of the same shot, and only
                // across wider gaps.
                float t = (float) Mth.m_14008_((at - older.stamp) / span, 0.0, 1.0);
                // Frames closer than 0.2 ticks simply cut; a blend weight under 0.02 is not worth
                // a second draw.
                if (span > 0.2 && t > 0.02f && older.shot == newer.shot) {
                    quad(g, newer.picture, w, h, t);
                }
            }
        }
        if (letterbox) {
            dressing(g, w, h, tick);
        }
    }

    /** One stored frame, flipped right side up: the pictures' own bottom edge
     *  is the top of the screen. */
    static void quad(GuiGraphics g, TextureTarget pic, float w, float h, float alpha) {
        // Depth testing is off so the frame draws over everything.
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, pic.m_83975_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buf.m_252986_(pose, 0, h, 0).m_7421_(0, 0).m_5752_();
        buf.m_252986_(pose, w, h, 0).m_7421_(1, 0).m_5752_();
        buf.m_252986_(pose, w, 0, 0).m_7421_(1, 1).m_5752_();
        buf.m_252986_(pose, 0, 0, 0).m_7421_(0, 1).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
    }

    /**
     * Letterbox, progress line and captions over the playing film.
     */
    private static void dressing(GuiGraphics g, int w, int h, double at) {
        dressing(g, w, h, at, length, fall);
    }

    /**
     * The film's dressing at {@code at} ticks into a reel of {@code length}
     * ticks whose slow-down starts {@code fall} ticks in.
     */
    static void dressing(GuiGraphics g, int w, int h, double at, int length, int fall) {
        float band = h * 0.07f;
        // The slow-down caption shows from 10 ticks before the slow-down point.
        boolean slow = at >= fall - 10;
        // Letterbox bars and soft shading at the sides.
        var ink = HudPainter.begin(g, false);
        ink.rect(0, 0, w, band, 0x000000, 0.92f);
        ink.rect(0, h - band, w, h, 0x000000, 0.92f);
        float inset = Math.min(w, h) * 0.18f;
        ink.rectH(0, band, inset, h - band, 0x000000, 0.35f, 0x000000, 0f);
        ink.rectH(w - inset, band, w, h - band, 0x000000, 0f, 0x000000, 0.35f);
        // Progress line: the whole span in dark metal, the played part in
        // gold, a diamond where the slow-down starts and a faint tail from
        // just before it.
        float lx = w * 0.25f;
        float rx = w * 0.75f;
        float y = h - band / 2f;
        float tape = (float) Mth.m_14008_(at / length, 0.0, 1.0);
        ink.rect(lx, y - 0.75f, rx, y + 0.75f, 0x5A4E46, 0.9f);
        ink.rect(lx, y - 0.75f, lx + (rx - lx) * tape, y + 0.75f, 0xE8C27A, 1f);
        ink.diamond(lx + (rx - lx) * fall / length, y, 2.6f, 0xE03020, 1f);
        ink.rect(lx + (rx - lx) * Math.max(0, fall - 10) / length, y + 2f, rx, y + 2.8f, 0xE8C27A, 0.45f);
        ink.end();

        long now = Util.m_137550_();
        // Pulsing record dot.
        var glows = HudPainter.begin(g, true);
        glows.disc(14f, band / 2f, 2.8f, 0xFF3020, 0.65f + 0.35f * Mth.m_14031_(now / 180.0f));
        glows.end();

        // Captions in the top band.
        float ts = Math.max(1f, band / 12f);
        // The width it returns places the title 8 units after it.
        float mark = ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.replay.mark"), 22f, band / 2f - 4 * ts, ts,
            0xE8C27A, 0x120A06, 1f, -1);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.title"), 22f + mark + 8f, band / 2f - 3f, 0.75f,
            0x9A8E7E, 1f, -1, false);
        if (slow) {
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.slow"), w - 12, band / 2f - 3.5f, 0.85f,
                0xE8C27A, 0.6f + 0.4f * Mth.m_14031_(now / 200.0f), 1, false);
        }
    }

    private static float ease(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        float inv = 1f - t;
        // Cubic ease-out: ease(0.5) = 0.875.
        return 1f - inv * inv * inv;
    }

    /**
     * Transition into and out of the replay: two diagonal bars close over the
     * screen, the emblem shows while they hold, and they open again.
     */
    static void sting(GuiGraphics g, int w, int h, float p, boolean in) {
        // The bars sweep in, hold, and sweep out.
        float tear = p < 0.38f ? ease(p / 0.38f) : p < 0.62f ? 1f : 1f - ease((p - 0.62f) / 0.38f);
        float open = 1f - tear;

        var bars = HudPainter.begin(g, false);
        // At open = 1 each bar slides 75% of the screen along the diagonal, clear of view; at 0
        // they meet.
        float sx = -open * w * 0.75f;
        float sy = open * h * 0.75f;
        float rx = open * w * 0.75f;
        float ry = -open * h * 0.75f;
        bars.tri(sx - w * 0.05f, sy - h * 0.05f, ArenaInk.deep(EmberArenaKinds.Side.LEFT), 1f, sx + w * 1.05f, sy + h * 1.05f,
            ArenaInk.deep(EmberArenaKinds.Side.LEFT), 1f, sx - w * 0.05f, sy + h * 1.05f, 0x050404, 1f);
        bars.tri(rx - w * 0.05f, ry - h * 0.05f, ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 1f, rx + w * 1.05f, ry - h * 0.05f,
            0x050404, 1f, rx + w * 1.05f, ry + h * 1.05f, ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 1f);
        bars.end();

        float cx = w / 2f;
        float cy = h / 2f;
        float sword = Math.min(w, h);
        // Each bar's edge in its side's colour.
        var seam = HudPainter.begin(g, true);
        seam.line(sx, sy, sx + w, sy + h, 2f, EmberArenaKinds.Side.LEFT.color, 0.9f);
        seam.line(rx, ry, rx + w, ry + h, 2f, EmberArenaKinds.Side.RIGHT.color, 0.9f);
        seam.end();
        // The emblem starts only once the bars are over 55% closed and is full when they close.
        float emblem = Mth.m_14036_((tear - 0.55f) / 0.45f, 0f, 1f);
        if (emblem > 0.01f) {
            emblem(g, cx, cy, sword * 0.20f, emblem, p, in);
        }
    }

    /**
     * The replay emblem: crossed blades behind a ringed coin with a flame at
     * its centre, and the captions below.
     */
    private static void emblem(GuiGraphics g, float cx, float cy, float r, float grip, float p, boolean in) {
        // Grows from 0.6 to full size while fading in, then pulses by ±3%.
        float big = r * (grip < 1f ? Mth.m_14179_(ease(grip), 0.6f, 1f) : 1f + 0.03f * Mth.m_14031_(p * 20f));
        double spin = p * Math.PI * 0.6;

        var ink = HudPainter.begin(g, false);

        // Two crossed blades.
        for (int s = -1; s <= 1; s += 2) {
            // Blades lie at 52° and 128°, mirrored about the vertical.
            double a = Math.toRadians(90 + s * 38);
            float dx = (float) Math.cos(a) * big * 1.25f;
            float dy = (float) Math.sin(a) * big * 1.25f;
            ink.line(cx - dx, cy - dy, cx + dx, cy + dy, big * 0.07f, 0x8A6A3A, grip);
            ink.line(cx - dx * 0.95f, cy - dy * 0.95f, cx + dx * 0.95f, cy + dy * 0.95f, big * 0.025f, 0xF0D8A0, grip);
        }

        // The coin.
        ink.disc(cx, cy, big * 0.82f, 0x0B0806, 0.96f * grip);
        ink.diamond(cx, cy, big * 0.62f, big * 0.62f, 0.0, 0x1A120C, grip);
        ink.diamondOutline(cx, cy, big * 0.62f, 0.0, Math.max(1f, big * 0.03f), 0xE8C27A, grip);
        ink.circle(cx, cy, big * 0.82f, Math.max(1.2f, big * 0.045f), 0xE8C27A, grip);

        // Twelve ticks around the rim, turning as the sting plays.
        for (int i = 0; i < 12; i++) {
            // Twelve ticks 30° apart, rotated together by spin.
            ink.radial(cx, cy, spin + i * Math.PI / 6.0, big * 0.88f, big * 0.97f, Math.max(1f, big * 0.02f), 0xE8C27A, 0.8f * grip);
        }

        // The flame, with a brighter core and a bar beneath it.
        float sw = big * 0.50f;
        float sh = big * 0.22f;
        float sy = cy + big * 0.24f;
        float[] xs2 = {cx, cx + sh * 0.55f, cx + sh, cx + sh * 0.5f, cx, cx - sh * 0.5f, cx - sh, cx - sh * 0.55f};
        float[] ys2 = {sy - sw, sy - sw * 0.55f, sy - sw * 0.15f, sy, sy + sw * 0.05f, sy, sy - sw * 0.15f, sy - sw * 0.55f};
        ink.polygon(xs2, ys2, xs2.length, 0xE0603A, grip);
        float[] xs3 = new float[xs2.length];
        float[] ys3 = new float[ys2.length];
        for (int i = 0; i < xs2.length; i++) {
            // The core shrinks toward the flame's base point: half as wide, 0.55 as tall.
            xs3[i] = cx + (xs2[i] - cx) * 0.5f;
            ys3[i] = sy + (ys2[i] - sy) * 0.55f;
        }
        ink.polygon(xs3, ys3, xs3.length, 0xFFD27A, grip);
        ink.rect(cx - sh * 1.1f, sy + sw * 0.08f, cx + sh * 1.1f, sy + sw * 0.2f, 0xE8C27A, grip);

        ink.end();

        var light = HudPainter.begin(g, true);

        light.glow(cx, sy - sw * 0.4f, big * 0.6f, 0xFF9040, 0.35f * grip);

        // A ring that widens and fades while the sting opens.
        float settle = Mth.m_14036_((grip - 0.2f) / 0.8f, 0f, 1f);
        if (in) {
            light.circle(cx, cy, big * (0.9f + settle * 0.5f), 2f * (1f - settle), 0xE8C27A, 0.8f * (1f - settle));
        }

        light.end();

        float ts = Math.max(1.4f, big / 22f);
        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.title"), cx, cy + big * 0.98f, ts, 0xE8C27A, 0x120A06, grip, 0);
        ArenaInk.outlined(g, Component.m_237115_(in ? "gui.fantasyweapons.ember_arena.replay.in" : "gui.fantasyweapons.ember_arena.replay.out"), cx, cy + big * 0.98f + 10f * ts, ts * 0.6f, 0xE6DACA, 0x120A06, grip, 0);
    }
}
