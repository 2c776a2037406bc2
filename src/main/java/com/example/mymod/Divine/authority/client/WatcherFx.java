/*
 * Keeps client-side state for one gaze per caster and turns it into world lines, labels, fog tint,
 * sounds and hidden death animations. The public static calls start, mark, resolve and end create
 * or update a Gaze in GAZES, and queue Deletion records and GONE ids. Each frame, render reads
 * that state at the level's game time plus partial tick, and it is driven by one of two stage
 * events. Render also drops gazes once CLOSE_TICKS have passed since closing, and deletions once
 * DELETE_TICKS have passed since they started. GONE ids leave when the entity leaves the client
 * level, and clear empties all three collections.
 */
package com.example.mymod.Divine.authority.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.client.arena.ArenaGazeFx;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client effects for the Watcher's Judgment: the judgment instrument above the
 * arena, boxes around the frozen entities (red with an error label once marked),
 * the lance and ground ring on the latest mark, the dusk-tinted fog, sound cues,
 * and the banded lines of light left where deleted entities stood.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class WatcherFx {
    private WatcherFx() {}

    /** Ink. */
    private static final float[] LINE = { 0.97f, 0.92f, 0.72f };
    /**
     * Colour for the thin boxes around frozen entities that are not marked.
     */
    private static final float[] GRID = { 0.95f, 0.89f, 0.66f };
    /** Red for the error mark and part of the deletion motes. */
    private static final float[] ERROR = { 1.00f, 0.22f, 0.20f };
    /**
     * Near-black fill for the odd bands of a deletion.
     */
    private static final float[] TEAR = { 0.03f, 0.03f, 0.05f };
    /** Fog tint while a gaze is open. */
    private static final float[] DUSK = { 0.10f, 0.02f, 0.03f };
    /**
     * Colour for the lance halo and the ground ring under the latest mark.
     */
    private static final float[] BLOOD = { 0.85f, 0.06f, 0.08f };

    /**
     * Durations are in game ticks. DISTANCE and ELEVATION place the eye relative to the arena
     * centre, and RADIUS is passed to ArenaGazeFx.judgment.
     */
    private static final double OPEN_TICKS = 20.0, CLOSE_TICKS = 24.0,
            DELETE_TICKS = 24.0, DISTANCE = 600.0, ELEVATION = 38.0, RADIUS = 200.0;

    /**
     * Per-caster state. It is filled by start and changed by mark, resolve and end, and only
     * render removes it.
     */
    private static final class Gaze {
        Vec3 centre;
        double radius;
        long start;
        /**
         * A value of -1 means the gaze is still open. The first resolve or end sets it, and later
         * calls leave it unchanged.
         */
        long closing = -1; // close tick once the verdict lands
        /**
         * Ids passed to start as friendly. Render draws a box around each of them while it is
         * alive.
         */
        final Set<Integer> frozen = new LinkedHashSet<>();
        /**
         * Insertion-ordered. Adding a duplicate id leaves the set unchanged, but lastMark and
         * lastMarkId still move.
         */
        final Set<Integer> marked = new LinkedHashSet<>();
        /** When the last mark landed, and on which target. */
        long lastMark = -100;

        /**
         * A default of -100 keeps idle well past 30 ticks, so there is no lance and eagerness
         * stays at 1 until the first mark.
         */
        int lastMarkId = -1;
        /** Eye position, fixed at open. */
        Vec3 eye;
        /**
         * Built from the start tick and the caster id, and passed through to ArenaGazeFx.judgment.
         */
        long seed;
        /** Bitmask of sound cues already played (so a cue never repeats). */
        int cues;
    }

    /** Lines of light drawn where the error stood after the verdict. */
    private record Deletion(Vec3 at, double width, double height, long start, int seed) {}

    /**
     * Keyed by caster id, so a second start for the same caster replaces the earlier gaze.
     */
    private static final Map<Integer, Gaze> GAZES = new HashMap<>();
    private static final List<Deletion> DELETIONS = new ArrayList<>();
    /** Entity ids the verdict killed — their death animation is suppressed. */
    private static final Set<Integer> GONE = new HashSet<>();

    /**
     * The friendly ids are copied into the frozen set. If the level or the caster is not loaded,
     * the gaze faces +Z.
     */
    public static void start(int casterId, int[] friendly, Vec3 c, double radius, long tick) {
        Gaze g = new Gaze();
        g.centre = c;
        g.radius = radius;
        g.start = tick;
        for (int id : friendly) g.frozen.add(id);
        // The eye hovers behind the caster, high above the arena.
        Entity caster = Minecraft.m_91087_().f_91073_ == null ? null
                : Minecraft.m_91087_().f_91073_.m_6815_(casterId);
        // Direction from the caster's yaw at zero pitch. Its opposite, flattened and normalised,
        // points behind the caster.
        Vec3 facing = caster == null ? new Vec3(0, 0, 1) : Vec3.m_82498_(0, caster.m_146908_());
        Vec3 away = new Vec3(-facing.f_82479_, 0, -facing.f_82481_).m_82541_();
        double el = Math.toRadians(ELEVATION);
        // Worked example: at 38 degrees and 600 blocks, the eye sits about 472.8 blocks out
        // horizontally and 369.4 blocks up from the centre.
        g.eye = c.m_82549_(away.m_82490_(Math.cos(el) * DISTANCE)).m_82520_(0, Math.sin(el) * DISTANCE, 0);
        g.seed = tick * 31L + casterId;
        GAZES.put(casterId, g);
    }

    /**
     * Ignored when no gaze exists for the caster.
     */
    public static void mark(int caster, int target, long tick) {
        Gaze g = GAZES.get(caster);
        if (g == null) return;
        g.marked.add(target);
        g.lastMark = tick;
        g.lastMarkId = target;
    }

    /**
     * positions holds x, y, z triples, one per deleted id. The loop stops at the shorter input, so
     * 2 ids with 5 doubles yield one deletion. If the entity is not loaded, a 1 by 2 block size is
     * used.
     */
    public static void resolve(int caster, int[] deleted, double[] positions, long tick) {
        ClientLevel level =
                Minecraft.m_91087_().f_91073_;
        for (int i = 0; i < deleted.length && i * 3 + 2 < positions.length; i++) {
            Entity e = level == null ? null : level.m_6815_(deleted[i]);
            double width = e == null ? 1.0 : e.m_20205_();
            double height = e == null ? 2.0 : e.m_20206_();
            DELETIONS.add(new Deletion(new Vec3(positions[i * 3], positions[i * 3 + 1],
                    positions[i * 3 + 2]), width, height, tick, deleted[i]));
            GONE.add(deleted[i]);
        }
        Gaze g = GAZES.get(caster);
        // A deletion still closes the gaze, but an earlier close tick is kept.
        if (g != null && g.closing < 0) g.closing = tick;
    }

    public static void end(int caster, long tick) {
        Gaze g = GAZES.get(caster);
        if (g != null && g.closing < 0) g.closing = tick;
    }

    /** Open fraction: rises over the opening beat, falls over the close. */
    private static float open(Gaze g, double tick) {
        // Smoothstep of the opening progress. For example, 10 ticks in gives t=0.5, so v=0.5.
        double t = Mth.m_14008_((tick - g.start) / OPEN_TICKS, 0.0, 1.0);
        double v = t * t * (3.0 - 2.0 * t);
        // Scaled down linearly after closing. Twelve ticks after the close, the 0.5 above becomes
        // 0.25, and it reaches 0 at 24 ticks.
        if (g.closing >= 0) v *= Mth.m_14008_(1.0 - (tick - g.closing) / CLOSE_TICKS, 0.0, 1.0);
        return (float) v;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Draws at AFTER_WEATHER only when ShaderCompat does not ask to defer. Otherwise
        // onLateWorld does the drawing.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack poseStack, Camera camera,
            float partialTick) {
        ClientLevel level =
                Minecraft.m_91087_().f_91073_;
        // Also returns early when there is nothing to draw, so idle frames create no pen.
        if (level == null || (GAZES.isEmpty() && DELETIONS.isEmpty())) return;
        double tick = level.m_46467_() + partialTick;

        AuthorityPen pen = new AuthorityPen(poseStack, camera);
        // Labels emit straight to the vertex consumers, so they are deferred
        // until every batched line buffer has been flushed, and draw on top.
        List<Runnable> labels = new ArrayList<>();

        Iterator<Map.Entry<Integer, Gaze>> it = GAZES.entrySet().iterator();
        while (it.hasNext()) {
            Gaze g = it.next().getValue();
            float open = open(g, tick);
            // Removal happens here, so an expired gaze stops drawing, tinting fog and playing cues
            // only after a frame has rendered.
            if (g.closing >= 0 && tick - g.closing > CLOSE_TICKS) { it.remove(); continue; }

            god(pen, level, g, tick);

            for (int id : g.frozen) {
                Entity e = level.m_6815_(id);
                if (e == null || !e.m_6084_()) continue;
                boolean leak = g.marked.contains(id);
                // Boxes are inflated by 0.08. Marked entities get a thicker line (0.05 against
                // 0.025) and near-full alpha (0.95 against 0.28), both scaled by open.
                AABB box = e.m_20191_().m_82400_(0.08);
                pen.box(box, leak ? 0.05 : 0.025, leak ? ERROR : GRID, (leak ? 0.95f : 0.28f) * open);
                if (leak && open > 0.05f) {
                    // The label sits 0.45 above the box top. The lambda captures this frame's open
                    // value as its alpha.
                    Vec3 label = new Vec3(e.m_20185_(), box.f_82292_ + 0.45, e.m_20189_());
                    labels.add(() -> label(poseStack, camera, label, open));
                }
            }
        }

        // Deleted entities: stamped lines of light and band tearing, fading
        // out over DELETE_TICKS.
        Iterator<Deletion> dit = DELETIONS.iterator();
        while (dit.hasNext()) {
            Deletion d = dit.next();
            double age = tick - d.start;
            if (age > DELETE_TICKS) { dit.remove(); continue; }
            delete(pen, d, age);
        }

        // Line geometry must be finished before labels draw, and the text batch is ended only when
        // a label was queued.
        pen.finish();
        if (!labels.isEmpty()) {
            labels.forEach(Runnable::run);
            FxBuffers.get().m_109911_();
        }
    }

    /**
     * Linear progress from a to b, clamped to the range 0 to 1. It is 0 before a and 1 after b.
     */
    private static float span(double tick, double a, double b) {
        return (float) Mth.m_14008_((tick - a) / (b - a), 0.0, 1.0);
    }

    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * The judgment instrument, drawn by {@link ArenaGazeFx#judgment}, plus the
     * lance and ground ring on the most recently marked target.
     */
    private static void god(AuthorityPen pen, ClientLevel level,
            Gaze g, double tick) {
        // Every phase is measured in ticks from the start. unveil, build and shut are eased, while
        // strike is left linear.
        double age = tick - g.start;
        // After a close, out rises from 0 at 4 ticks to 1 at 24 ticks.
        float out = g.closing >= 0 ? smooth(span(tick - g.closing, 4, 24)) : 0f;
        float unveil = smooth(span(age, 0, 12));
        float build = smooth(span(age, 8, 20));
        float strike = span(age, 14, 34);
        float shut = smooth(span(age, 22, 34));
        if (g.closing >= 0) {
            // Worked example of the blink: since=0 gives 1, since=3 gives 0, and since=6 gives 1
            // again, before the linear fade from 6 to 24 ticks.
            double since = tick - g.closing;
            // Blink once around the close, then fade out.
            if (since < 6) shut *= (float) (Math.abs(since - 3) / 3.0);
            shut *= 1f - span(since, 6, 24);
        }
        // Eagerness dips right after a mark and recovers over ten ticks; low while closing.
        double idle = tick - g.lastMark;
        // Worked example: 5 ticks after a mark, idle/10=0.5, so eagerness is halfway between 0.4
        // and 1.0, which is 0.7.
        float eagerness = g.closing >= 0 ? 0.2f : idle < 10 ? (float) Mth.m_14139_(idle / 10.0, 0.4, 1.0) : 1f;
        // The marked target is looked up only for 30 ticks after the mark. After that, aim is null
        // and no lance is drawn.
        Entity marked = idle < 30 ? level.m_6815_(g.lastMarkId) : null;
        Vec3 aim = marked == null ? null : marked.m_20182_();
        // judgment returns the eye point that the lance starts from. The two time arguments are in
        // seconds: time since age 14, and total age.
        Vec3 eye = ArenaGazeFx.judgment(pen.m, g.eye, RADIUS, unveil, build, shut, strike, out,
                (float) Math.max(0.0, age - 14) / 20f, (float) age / 20f, g.seed, aim,
                g.eye.m_82492_(0, 1200, 0), eagerness);
        if (marked != null && out < 1f) {
            // Lance from the eye to the marked target, with a ground ring,
            // fading after the mark and with the close.
            float lance = (float) Math.exp(-idle / 8.0) * (1f - out);
            Vec3 h = marked.m_20191_().m_82399_();
            pen.line(eye, h, 0.35, LINE, 0.8f * lance, 0.9f * lance);
            pen.line(eye, h, 2.4, BLOOD, 0.25f * lance, 0.4f * lance);
            // The ring sits just above the target's feet and grows 0.12 per tick, for example to
            // 2.6 at idle=10.
            pen.groundRing(new Vec3(h.f_82479_, marked.m_20186_() + 0.05, h.f_82481_),
                    1.4 + idle * 0.12, 0.25, BLOOD, lance);
        }
    }

    /** Sound cues for the local player when near a gaze. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the end phase.
        if (event.phase != TickEvent.Phase.END || GAZES.isEmpty()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        long tick = mc.f_91073_.m_46467_();
        for (Gaze g : GAZES.values()) {
            // Only a player within twice the radius of the centre hears cues. A cue that comes due
            // while the player is out of range plays later, on entering range.
            if (g.centre.m_82554_(mc.f_91074_.m_20182_()) > g.radius * 2) continue;
            long t = tick - g.start;
            cue(g, 0, t >= 1, SoundEvents.f_11738_, 1.6f, 0.4f);
            cue(g, 1, t >= 4, SoundEvents.f_215762_, 1.4f, 0.5f);
            cue(g, 2, t >= 15, SoundEvents.f_11983_, 1.3f, 0.4f);
            cue(g, 3, t >= 17, SoundEvents.f_12090_, 0.8f, 0.35f);
            cue(g, 4, t >= 22, SoundEvents.f_144050_, 1.2f, 0.5f);
            cue(g, 5, t >= 24, SoundEvents.f_11880_, 1.4f, 0.6f);
            cue(g, 6, t >= 40, SoundEvents.f_215762_, 1.6f, 0.46f);
            // Compared against the exact game tick, so it plays only on the tick the mark landed.
            // It does not use a cue bit and can repeat for later marks.
            if (tick == g.lastMark) play(SoundEvents.f_215762_, 1.5f, 0.7f);
            if (g.closing >= 0) {
                // Closing cues.
                cue(g, 7, tick >= g.closing, SoundEvents.f_215771_, 1.4f, 0.4f);
                cue(g, 8, tick >= g.closing, SoundEvents.f_11983_, 2.0f, 0.5f);
                cue(g, 9, tick >= g.closing + 12, SoundEvents.f_11738_, 1.4f, 0.45f);
            }
        }
    }

    /**
     * Each bit from 0 to 9 guards one cue. Once the cue plays, its bit is set, so it never plays
     * again for that gaze.
     */
    private static void cue(Gaze g, int bit, boolean due, SoundEvent sound,
            float volume, float pitch) {
        if (!due || (g.cues & (1 << bit)) != 0) return;
        g.cues |= 1 << bit;
        play(sound, volume, pitch);
    }

    private static void play(SoundEvent sound, float volume, float pitch) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Played at the player's own position in the WEATHER category, with no distance delay.
        mc.f_91073_.m_7785_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                sound, SoundSource.WEATHER, volume, pitch, false);
    }

    /**
     * Offsets a point in the camera's plane: across runs against p.left, so positive values go
     * opposite to left, and up follows p.up.
     */
    private static Vec3 plane(AuthorityPen p, Vec3 c, double across, double up) {
        return new Vec3(c.f_82479_ - p.left.x() * across + p.up.x() * up,
                c.f_82480_ - p.left.y() * across + p.up.y() * up,
                c.f_82481_ - p.left.z() * across + p.up.z() * up);
    }

    private static void delete(AuthorityPen p, Deletion d, double age) {
        // Lines of light where the error stood: a view-facing quad per band,
        // offsets seeded per entity and re-rolled every tick.
        float fade = (float) (1.0 - age / DELETE_TICKS);
        // Nine bands share the entity height, so a 2-block entity gets bands about 0.22 tall.
        int bands = 9;
        long t = (long) age;
        for (int b = 0; b < bands; b++) {
            double y0 = d.at.f_82480_ + d.height * b / bands;
            double y1 = d.at.f_82480_ + d.height * (b + 1) / bands;
            // The third hash input is the whole tick, so the sideways offset jumps once per tick.
            // Its spread grows from 0.2 to 1.2 times the base as the deletion ages.
            double shift = (AuthorityPen.hash(d.seed, b, (int) t) - 0.5) * d.width * 2.4 * (age / DELETE_TICKS + 0.2);
            // Width is fixed per band and shrinks linearly to 40% of its start value by
            // DELETE_TICKS.
            double w = d.width * (0.7 + 0.5 * AuthorityPen.hash(d.seed, b, 7)) * (1.0 - age / DELETE_TICKS * 0.6);
            Vec3 c = new Vec3(d.at.f_82479_, (y0 + y1) * 0.5, d.at.f_82481_);
            Vec3 q1 = plane(p, c, shift - w, (y0 - y1) * 0.5);
            Vec3 q2 = plane(p, c, shift + w, (y0 - y1) * 0.5);
            Vec3 q3 = plane(p, c, shift + w, (y1 - y0) * 0.5);
            Vec3 q4 = plane(p, c, shift - w, (y1 - y0) * 0.5);
            // Even bands as ink outlines, odd bands as dark tears.
            if (b % 2 == 0) {
                p.lv(q1, LINE, fade); p.lv(q2, LINE, fade); p.lv(q3, LINE, fade); p.lv(q4, LINE, fade);
            } else {
                p.sv(q1.f_82479_, q1.f_82480_, q1.f_82481_, TEAR, 0.85f * fade); p.sv(q2.f_82479_, q2.f_82480_, q2.f_82481_, TEAR, 0.85f * fade);
                p.sv(q3.f_82479_, q3.f_82480_, q3.f_82481_, TEAR, 0.85f * fade); p.sv(q4.f_82479_, q4.f_82480_, q4.f_82481_, TEAR, 0.85f * fade);
            }
        }
        // Rising motes spreading outward from where the entity stood.
        for (int i = 0; i < 18; i++) {
            // Each of the 18 motes gets a fixed angle, speed, height and size from the seed. Its
            // distance grows with age, and it rises 0.03 per tick.
            double a = AuthorityPen.hash(d.seed, i, 31) * Math.PI * 2;
            double r = age * (0.08 + 0.1 * AuthorityPen.hash(d.seed, i, 32));
            Vec3 c = d.at.m_82520_(Math.cos(a) * r, d.height * AuthorityPen.hash(d.seed, i, 33) + age * 0.03, Math.sin(a) * r);
            double s = 0.08 + 0.08 * AuthorityPen.hash(d.seed, i, 34);
            Vec3 m1 = plane(p, c, -s, -s);
            Vec3 m2 = plane(p, c, s, -s);
            Vec3 m3 = plane(p, c, s, s);
            Vec3 m4 = plane(p, c, -s, s);
            // Every third mote, six in all, uses ERROR and the rest use LINE.
            float[] colour = i % 3 == 0 ? ERROR : LINE;
            p.lv(m1, colour, fade); p.lv(m2, colour, fade); p.lv(m3, colour, fade); p.lv(m4, colour, fade);
        }
    }

    /** The error label, drawn facing the camera. */
    private static void label(PoseStack stack, Camera camera,
            Vec3 at, float alpha) {
        Font font = Minecraft.m_91087_().f_91062_;
        PoseStack pose = new PoseStack();
        // Starts from the stage matrix and offsets the label relative to the camera, so large
        // world coordinates never enter the pose.
        pose.m_85850_().m_252922_().set(LevelStageMatrix.forStage(stack));
        Vec3 cam = camera.m_90583_();
        pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
        pose.m_252781_(camera.m_253121_());
        // Grow with distance past 12 blocks so the label stays readable.
        float base = 0.03f * (float) Math.max(1.0, cam.m_82554_(at) / 12.0);
        // Negating x and y, as vanilla name tags do, keeps the camera-rotated text upright and
        // readable.
        pose.m_85841_(-base, -base, base);
        MutableComponent text = Component.m_237115_("authority.fantasyweapons.veto.error");
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Alpha is clamped to at least 8 and placed in the top byte. The text is centred on its
        // own width and drawn see-through.
        font.m_272077_(text, -font.m_92852_(text) / 2f, 0f, (Mth.m_14045_((int) (alpha * 255), 8, 255) << 24) | 0xFF4038,
                false, matrix, FxBuffers.get(), Font.DisplayMode.SEE_THROUGH, 0, 15728880);
    }

    /** Tints the fog towards dusk near an open gaze. */
    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        // Skipped when the camera is in a fluid or powder snow, so underwater fog is left alone.
        if (GAZES.isEmpty() || event.getCamera().m_167685_() != FogType.NONE) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        double tick = level.m_46467_() + event.getPartialTick();
        Vec3 eye = event.getCamera().m_90583_();
        float strength = 0f;
        for (Gaze g : GAZES.values()) {
            double d = g.centre.m_82554_(eye);
            // Full strength inside the radius, fading to zero at 1.5 times the radius. With r=200
            // and d=250, the factor is 0.5, times open. The strongest gaze wins.
            if (d < g.radius * 1.5) strength = Math.max(strength, open(g, tick) * (float) Mth.m_14008_(1.0 - (d - g.radius) / (g.radius * 0.5), 0.0, 1.0));
        }
        if (strength <= 0f) return;
        // Halved, so the fog moves at most halfway towards DUSK.
        float k = strength * 0.5f;
        event.setRed(Mth.m_14179_(k, event.getRed(), DUSK[0]));
        event.setGreen(Mth.m_14179_(k, event.getGreen(), DUSK[1]));
        event.setBlue(Mth.m_14179_(k, event.getBlue(), DUSK[2]));
    }

    /** Deleted entities are not drawn while they die. */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (GONE.isEmpty()) return;
        // Cancels only while the entity is dead or dying, so a listed id that is still alive
        // renders normally.
        if (GONE.contains(event.getEntity().m_19879_()) && event.getEntity().m_21224_()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only client-side removals clear an id, which keeps GONE from growing with entities that
        // are gone.
        if (event.getLevel().m_5776_()) GONE.remove(event.getEntity().m_19879_());
    }

    /**
     * Returns a copy, so callers can iterate while gazes are added or removed.
     */
    public static Set<Integer> casters() {
        return new HashSet<>(GAZES.keySet());
    }

    /**
     * Drops every gaze, deletion and suppressed id at once, without playing closing cues.
     */
    public static void clear() {
        GAZES.clear();
        DELETIONS.clear();
        GONE.clear();
    }
}
