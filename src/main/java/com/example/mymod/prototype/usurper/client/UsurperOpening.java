package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The Usurper opening spectacle: a client-side cinematic played around the
 * players.
 *
 * <ol>
 *   <li><b>Rift</b> — a bright slit rises over the players.</li>
 *   <li><b>Dome</b> — a lat/lon dome of radius {@link #RADIUS} unfolds over
 *       them, meridians growing from the apex down, latitude rings and
 *       crescents following.</li>
 *   <li><b>Meet</b> — the comet (see {@link GrandJudgmentClientState}) meets
 *       the dome; rings and strands spread from the impact point.</li>
 *   <li><b>Burst</b> — a flash, shockwave rings and a spray of sparks.</li>
 *   <li><b>Afterglow</b> — rain falls inside the dome until the end.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperOpening {
    // -------- timeline (ticks) --------
    public static final int TEAR = 12, DOME = 30, UNFOLD = 22, PUSH = 60, AFTER = 110;
    /** The dome's radius around the players. */
    public static final double RADIUS = 14;

    private static final float MOON_R = 0.72f, MOON_G = 0.86f, MOON_B = 1.0f;

    /** The current layout; null before the first start. */
    public static Layout layout() { return layout; }

    /**
     * @param usurper      the Usurper's position
     * @param players      the players' foot point (dome centre)
     * @param impact       where the comet meets the dome
     * @param origin       where the comet spawns (behind and high above the
     *                     Usurper)
     * @param dir          the comet's flight direction
     * @param travel       how far the comet flies before reaching the dome
     * @param shown        the drawn direction from
     *                     {@link JudgmentfallSky#shownDirection}
     */
    public record Layout(Vec3 usurper, Vec3 players, Vec3 impact, Vec3 origin, Vec3 dir, double travel, Vec3 shown) {}

    private static int handled = -1;
    private static long start = Long.MIN_VALUE;
    private static UUID cast;
    private static Layout layout;
    // Tick offsets from the cinematic start.
    private static int meet, burst, length;

    private UsurperOpening() {}

    /** The geometry, derived from the Usurper's and the players' positions. */
    public static Layout layout(Vec3 usurper, Vec3 players) {
        Vec3 toUs = players.m_82546_(usurper);
        // The comet starts behind-and-above the Usurper, opposite the players.
        Vec3 flat = toUs.m_82542_(1, 0, 1);
        // Fallback bearing for players directly above or below the Usurper, where the flattened
        // vector is too short to normalize.
        Vec3 bearing = flat.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // 30 blocks beyond the Usurper on the side away from the players, then 175 blocks up.
        Vec3 origin = usurper.m_82549_(bearing.m_82490_(-30)).m_82520_(0, 175, 0);
        Vec3 dir = players.m_82546_(origin).m_82541_();
        // The drawn direction and the impact point on the dome along it.
        Vec3 shown = JudgmentfallSky.shownDirection(dir,
                players.m_82554_(origin) - JudgmentfallSky.approach(dir));
        // Stepping back from the players' centre against the drawn direction puts the impact on
        // the side of the dome the comet arrives from.
        Vec3 impact = players.m_82546_(shown.m_82490_(RADIUS));
        // Straight-line distance from the origin to the dome surface.
        double travel = players.m_82554_(origin) - RADIUS;
        return new Layout(usurper, players, impact, origin, dir, travel, shown);
    }

    public static void start(Vec3 usurper, Vec3 players) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        layout = layout(usurper, players);
        start = mc.f_91073_.m_46467_();
        // Reset so a restart replays every cue from tick 0 instead of resuming after the old run's
        // last handled tick.
        handled = -1;
        cast = UUID.randomUUID();
        // The comet's flight time scales with its travel distance.
        meet = 80 + (int) Math.ceil(layout.travel / 18.0);
        burst = meet + 60;
        length = burst + 110;
        // The comet gets the same cast id that end() is later called with at the burst.
        GrandJudgmentClientState.start(cast, layout.origin, layout.dir, layout.players, layout.travel);
    }

    public static boolean running() {
        return start != Long.MIN_VALUE;
    }

    /** Animation clock in ticks with partial; negative when idle. */
    public static double age(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // -1 also covers a missing level. Every draw phase treats a negative age as idle.
        return running() && mc.f_91073_ != null ? (double) (mc.f_91073_.m_46467_() - start) + pt : -1;
    }

    // -------- choreography: sound cues per tick --------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Cues run once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || !running() || mc.f_91073_ == null || mc.m_91104_()) return;
        int t = (int) (mc.f_91073_.m_46467_() - start);
        // Catch-up loop: every tick since the last handled one is stepped in order, so a cue on an
        // exact tick still fires if client ticks were skipped. The running() check stops it as
        // soon as step() ends the run.
        for (int c = Math.max(0, handled + 1); c <= t && running(); c++) {
            handled = c;
            step(mc, c);
        }
    }

    /** A point on the dome at latitude lat and longitude lon (radians). */
    private static Vec3 onDome(double lat, double lon) {
        return layout.players.m_82520_(Math.cos(lat) * Math.cos(lon) * RADIUS, Math.sin(lat) * RADIUS, Math.cos(lat) * Math.sin(lon) * RADIUS);
    }

    private static void step(Minecraft mc, int t) {
        Layout L = layout;
        Vec3 top = L.players.m_82520_(0, RADIUS, 0);
        // Opening cues.
        if (t == TEAR) sound(L.players, SoundEvents.f_276532_, 1.2f, 1.5f);
        if (t == DOME) sound(top, SoundEvents.f_11736_, 1.6f, 1.4f);
        if (t == DOME + UNFOLD) sound(top, SoundEvents.f_144053_, 1.4f, 0.7f);
        if (t == meet) {
            sound(L.impact, SoundEvents.f_11913_, 3f, 0.5f);
            sound(L.impact, SoundEvents.f_12521_, 3f, 0.7f);
        }
        // The Meet: a pulse from the impact, rising in pitch.
        if (t > meet && t < burst && t % 7 == 0) sound(L.impact, SoundEvents.f_144245_, 1.6f, 0.5f + 0.04f * ((t - meet) / 7));
        if (t > meet && t < burst && t % 13 == 0) sound(L.impact, SoundEvents.f_12090_, 1f, 1.4f);
        // Stronger shiver while the comet pushes against the dome.
        GrandJudgmentClientState.shiver = (t > meet && t < burst) ? 2.4f : 1f;
        if (t == burst) {
            // The comet ends where its straight flight line first reaches the dome, travel blocks
            // from the origin.
            GrandJudgmentClientState.end(cast, L.origin.m_82549_(L.dir.m_82490_(L.travel)), L.dir, false);
            sound(L.impact, SoundEvents.f_11913_, 4f, 0.4f);
            sound(top, SoundEvents.f_11983_, 3f, 0.5f);
            sound(top, SoundEvents.f_144242_, 3f, 0.6f);
        }
        // Afterglow.
        if (t > burst + 12 && t < length - 30 && t % 6 == 0) sound(L.players, SoundEvents.f_144243_, 0.5f, 1.4f + 0.2f * (t % 4));
        // Ending the run by clearing start makes age() negative, which hides every draw phase and
        // stops the tick loop.
        if (t >= length) {
            start = Long.MIN_VALUE;
            GrandJudgmentClientState.shiver = 1f;
        }
    }

    /** A sound at a world point, pulled along the line from the camera to at
     *  most 12 blocks away so distant cues stay audible. */
    private static void sound(Vec3 where, SoundEvent sfx, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Cues farther than 12 blocks are moved onto the camera-to-cue line, 12 blocks out. A cue
        // 40 blocks away plays 12 blocks away in the same direction.
        Vec3 at = eye.m_82549_(where.m_82546_(eye).m_82541_().m_82490_(Math.min(12, where.m_82554_(eye))));
        mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sfx, SoundSource.HOSTILE, volume, pitch, false);
    }

    // -------- rendering --------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // When ShaderCompat defers world effects, this stage is skipped and the LateWorld event
        // below draws instead.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER && !ShaderCompat.deferWorldFx())
            draw(event.getPoseStack(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld event) {
        draw(event.levelPose(), event.partialTick());
    }

    private static void draw(PoseStack root, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        double age = age(pt);
        // Skipped during the shadow pass so the glow casts no shadows.
        if (age < 0 || mc.f_91073_ == null || ShaderCompat.shadowPass()) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        root.m_85836_();
        // Vertices are given in world coordinates, so the pose is shifted by the camera position.
        root.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            Matrix4f pose = LevelStageMatrix.forStage(root);
            VertexConsumer out = buffers.m_6299_(UsurperRenderTypes.GLOW);
            tear(out, pose, cam, age);
            dome(out, pose, cam, age);
            strike(out, pose, cam, age);
            burst(out, pose, cam, age);
            rain(out, pose, cam, age);
        } finally {
            root.m_85849_();
            buffers.m_109912_(UsurperRenderTypes.GLOW);
        }
    }

    /** Phase 1: the slit over the players (white core, cold-blue aura),
     *  rising to the dome's apex height. */
    private static void tear(VertexConsumer out, Matrix4f pose, Vec3 cam, double age) {
        double t = age - TEAR;
        if (t < 0 || age > DOME + 6) return;
        Layout L = layout;
        double grow = Mth.m_14008_(t / 18, 0, 1);
        // Smoothstep, so the rise starts and ends gently.
        double e = grow * grow * (3 - 2 * grow); // ease on the slit's rise
        // Rises from 1.2 to 14 blocks, which is RADIUS, the apex height.
        Vec3 slit = L.players.m_82520_(0, 1.2 + 12.8 * e, 0);
        // Fades in over 4 ticks, then out over the 6 ticks after DOME.
        float fade = (float) (Math.min(1, t / 4) * (age > DOME ? Math.max(0, 1 - (age - DOME) / 6) : 1));
        UsurperFx.glow(out, pose, cam, slit, 1.6, MOON_R, MOON_G, MOON_B, 0.6f * fade);
        UsurperFx.glow(out, pose, cam, slit, 0.45, 1f, 1f, 1f, fade);
        // A trailing streak beneath the slit.
        UsurperFx.streak(out, pose, cam, slit.m_82520_(0, -2.5 * grow, 0), slit, 0.25, MOON_R, MOON_G, MOON_B, 0f, 0.7f * fade);
    }

    /** Phase 2: the dome — lat/lon shell panels, meridians growing from the
     *  apex down, latitude rings at 30°/60°, and once fully unfolded a
     *  ground ring and six crescents, plus a glow at the apex. Ends shortly
     *  after the burst. */
    private static void dome(VertexConsumer out, Matrix4f pose, Vec3 cam, double age) {
        double t = age - DOME;
        // The dome outlives the burst by 4 ticks so the flash covers its disappearance.
        if (t < 0 || age > burst + 4) return;
        Layout L = layout;
        double unfold = Mth.m_14008_(t / UNFOLD, 0, 1);
        // Starts 11 ticks into the dome and is full at 33, after the 22-tick unfold has finished.
        float pentacle = (float) Mth.m_14008_((t - 11) / 22, 0, 1);
        // Stays 1 until the meet. After it, a sine pulse grows over 60 ticks, and alpha then
        // swings between 0.75 and 1.
        float breath = (float) (1 - 0.25 * (age > meet ? Mth.m_14008_((age - meet) / 60, 0, 1) : 0) * (0.5 + 0.5 * Math.sin(age * 2.1)));
        int lats = 9, lons = 36;
        // The shell: panels brightest where seen edge-on, fading in with the
        // later ramp.
        if (pentacle > 0) {
            for (int i = 0; i < lats; i++) {
                // 9 latitude bands by 36 longitudes gives 324 quads, each sent as four vertices in
                // winding order.
                double a0 = (Math.PI / 2) * i / lats;
                double a1 = (Math.PI / 2) * (i + 1) / lats;
                for (int j = 0; j < lons; j++) {
                    double b0 = (Math.PI * 2) * j / lons;
                    double b1 = (Math.PI * 2) * (j + 1) / lons;
                    Vec3 v00 = onDome(a0, b0), v01 = onDome(a0, b1), v11 = onDome(a1, b1), v10 = onDome(a1, b0);
                    UsurperFx.v(out, pose, v00, MOON_R, MOON_G, MOON_B, shell(v00, cam) * pentacle * breath);
                    UsurperFx.v(out, pose, v01, MOON_R, MOON_G, MOON_B, shell(v01, cam) * pentacle * breath);
                    UsurperFx.v(out, pose, v11, MOON_R, MOON_G, MOON_B, shell(v11, cam) * pentacle * breath);
                    UsurperFx.v(out, pose, v10, MOON_R, MOON_G, MOON_B, shell(v10, cam) * pentacle * breath);
                }
            }
        }
        // Meridians: apex → equator, as far as the unfold has reached.
        int meridians = 12;
        for (int m = 0; m < meridians; m++) {
            double meridian = Math.PI * 2 * m / meridians;
            Vec3 prev = onDome(Math.PI / 2, meridian);
            int steps = 10;
            for (int s = 1; s <= steps; s++) {
                double lat = (Math.PI / 2) * (1 - (double) s / steps);
                // Segment s is drawn only once the unfold reaches s/steps. At unfold 0.5, five of
                // the ten segments show.
                if (1 - lat / (Math.PI / 2) > unfold) break;
                Vec3 next = onDome(lat, meridian);
                UsurperFx.streak(out, pose, cam, prev, next, 0.12, MOON_R, MOON_G, MOON_B, 0.75f * breath, 0.75f * breath);
                prev = next;
            }
        }
        // Latitude rings at 30° and 60°, once the unfold has reached them.
        for (double lat : new double[]{ Math.PI / 6, Math.PI / 3 }) {
            // The 60° ring appears at unfold 1/3 and the 30° ring at 2/3.
            if (1 - lat / (Math.PI / 2) > unfold) continue;
            double r = Math.cos(lat) * RADIUS, h = Math.sin(lat) * RADIUS;
            UsurperFx.ring(out, pose, L.players.m_82520_(0, h, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), r, 0.12, MOON_R, MOON_G, MOON_B, 0.6f * breath);
        }
        // Fully unfolded: the ground ring and six crescents near the rim.
        if (unfold >= 1) {
            UsurperFx.ring(out, pose, L.players.m_82520_(0, 0.05, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), RADIUS, 0.6, MOON_R, MOON_G, MOON_B, 0.7f * pentacle * breath);
            for (int m = 0; m < 6; m++)
                crescent(out, pose, cam, Math.PI * 2 * m / 6 + Math.PI / 6, 0.6f * pentacle * breath);
        }
        // Apex star.
        UsurperFx.glow(out, pose, cam, onDome(Math.PI / 2, 0), 1.2 + 1.5 * pentacle, MOON_R, MOON_G, MOON_B, 0.5f * breath);
    }

    /** Shell panel alpha: brighter where the panel is seen edge-on. */
    private static float shell(Vec3 p, Vec3 cam) {
        // One minus the absolute cosine between the outward normal and the view direction. Edge-on
        // gives alpha 0.37, face-on 0.05.
        double along = 1 - Math.abs(p.m_82546_(layout.players).m_82541_().m_82526_(cam.m_82546_(p).m_82541_()));
        return (float) (0.05 + 0.32 * along * along);
    }

    /** A crescent moon outline: two arcs (a larger outer one and a recessed
     *  inner one) drawn as streak strips. */
    private static void crescent(VertexConsumer out, Matrix4f pose, Vec3 cam, double lon, float a) {
        double R = 1.2;
        Vec3 c = onDome(0.32, lon);
        Vec3 out0 = c.m_82546_(layout.players).m_82541_();
        // East is tangent along the longitude and north is perpendicular to it on the shell, so
        // the arcs lie flat on the dome.
        Vec3 east = new Vec3(-Math.sin(lon), 0, Math.cos(lon));
        Vec3 north = out0.m_82537_(east).m_82541_();
        Vec3 inner = c.m_82549_(east.m_82490_(0.35)); // recessed centre
        int segs = 10;
        for (int s = 0; s < segs; s++) {
            // Half-circle from -90° to +90°. The inner arc is offset east and squashed, which
            // leaves the crescent shape.
            double p0 = -Math.PI / 2 + Math.PI * s / segs, p1 = -Math.PI / 2 + Math.PI * (s + 1) / segs;
            Vec3 O0 = c.m_82549_(east.m_82490_(-Math.cos(p0) * R)).m_82549_(north.m_82490_(Math.sin(p0) * R));
            Vec3 O1 = c.m_82549_(east.m_82490_(-Math.cos(p1) * R)).m_82549_(north.m_82490_(Math.sin(p1) * R));
            Vec3 I0 = inner.m_82549_(east.m_82490_(-Math.cos(p0) * 0.85)).m_82549_(north.m_82490_(Math.sin(p0) * 0.95));
            Vec3 I1 = inner.m_82549_(east.m_82490_(-Math.cos(p1) * 0.85)).m_82549_(north.m_82490_(Math.sin(p1) * 0.95));
            UsurperFx.streak(out, pose, cam, O0, O1, 0.14, 0.85f, 0.92f, 1f, a, a);
            UsurperFx.streak(out, pose, cam, I0, I1, 0.08, 0.85f, 0.92f, 1f, a * 0.6f, a * 0.6f);
        }
    }

    /** Phase 3: the Meet — a flickering glow at the impact, ripples spreading
     *  over the dome around it, branching strands crawling out along the
     *  shell, and sparks lifting off. */
    private static void strike(VertexConsumer out, Matrix4f pose, Vec3 cam, double age) {
        double t = age - meet;
        if (t < 0 || age > burst + 2) return;
        Layout L = layout;
        Vec3 at = L.impact, up = at.m_82546_(L.players).m_82541_();
        // X is used as the helper axis when up is near vertical, so the cross product does not
        // collapse.
        Vec3 right = up.m_82537_(Math.abs(up.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 fwd = up.m_82537_(right);
        float ramp = (float) Math.min(1, t / 2);
        double swell = Mth.m_14008_(t / 60, 0, 1);
        float flicker = (float) (0.8 + 0.2 * Math.sin(t * 1.7));
        // A warm, flickering halo just outside the impact, growing over time.
        UsurperFx.glow(out, pose, cam, at.m_82549_(up.m_82490_(0.6)), (2.5 + 1.5 * swell) * ramp, 1f, 0.82f, 0.45f, 0.35f * ramp * flicker);
        UsurperFx.glow(out, pose, cam, at, 0.9 * ramp, 1f, 0.98f, 0.9f, 0.8f * ramp);
        // Three staggered ripples spreading from the impact over the dome.
        for (int r = 0; r < 3; r++) {
            // Three ripples staggered 6 ticks apart on an 18-tick cycle. Their polar angle sweeps
            // from 0.08 to 0.83 radians.
            double phase = ((t + r * 6) % 18) / 18;
            ripple(out, pose, up, right, fwd, 0.08 + 0.75 * phase, 0.18 * (1 - phase) + 0.05, (float) (1 - phase) * 0.6f * ramp);
        }
        // Strands: jittered random walks along the shell, reaching further
        // over time (cold halo + white core).
        double plant = 1 - Math.pow(1 - swell, 1.6);
        // A fixed seed, drawn in the same order every frame, keeps strands and sparks in place
        // across frames. The sparks draw from the same generator after the strands.
        Random rng = new Random(1301);
        int n = 9;
        for (int k = 0; k < n; k++) {
            double wobble = Math.PI * 2 * k / n + rng.nextGaussian() * 0.2;
            double reach = (0.35 + 0.5 * rng.nextDouble()) * plant;
            double u = wobble;
            Vec3 prev = at;
            int seg = 7;
            for (int s = 1; s <= seg; s++) {
                u += rng.nextGaussian() * 0.35;
                double r = reach * s / seg;
                Vec3 flat = right.m_82490_(Math.cos(u)).m_82549_(fwd.m_82490_(Math.sin(u)));
                Vec3 p = sphere(up.m_82490_(Math.cos(r)).m_82549_(flat.m_82490_(Math.sin(r))));
                float fade = (float) (1 - (double) (s - 1) / seg * 0.6) * ramp;
                UsurperFx.streak(out, pose, cam, prev, p, 0.22, MOON_R, MOON_G, MOON_B, 0.5f * fade, 0.5f * fade);
                UsurperFx.streak(out, pose, cam, prev, p, 0.07, 1f, 1f, 1f, fade, fade);
                prev = p;
            }
        }
        // Sparks lifting off the shell around the impact, alternating warm and cold.
        for (int m = 0; m < 26; m++) {
            // Each spark loops from 0 to 1 roughly every 17 ticks, starting at its own random
            // offset.
            double s = (t * 0.06 + rng.nextDouble()) % 1;
            double u = rng.nextDouble() * Math.PI * 2;
            Vec3 flat = right.m_82490_(Math.cos(u)).m_82549_(fwd.m_82490_(Math.sin(u)));
            Vec3 p = sphere(up.m_82490_(Math.cos(s * 0.9)).m_82549_(flat.m_82490_(Math.sin(s * 0.9))));
            // Lifted 0.3 to 2.3 blocks off the shell as s grows.
            p = p.m_82549_(up.m_82490_(0.3 + 2 * s));
            boolean ember = m % 2 == 0;
            UsurperFx.streak(out, pose, cam, p.m_82546_(flat.m_82490_(0.9)), p, 0.12,
                    ember ? 1f : MOON_R, ember ? 0.85f : MOON_G, ember ? 0.5f : MOON_B, 0f, (float) (1 - s) * ramp);
        }
    }

    /** The dome's radial projection of a direction. */
    private static Vec3 sphere(Vec3 dir) {
        return layout.players.m_82549_(dir.m_82541_().m_82490_(RADIUS));
    }

    /** A ring on the dome around the up axis, at polar angle phase from it. */
    private static void ripple(VertexConsumer out, Matrix4f pose, Vec3 up, Vec3 r1, Vec3 r2, double phase, double width, float alpha) {
        // Nearly invisible ripples are skipped.
        if (alpha <= 0.01f) return;
        // Centre on the up axis at R·cos(phase), with radius R·sin(phase), so the ring lies on the
        // sphere. The 0.08 keeps it just outside the shell.
        Vec3 c = layout.players.m_82549_(up.m_82490_(RADIUS * Math.cos(phase) + 0.08));
        UsurperFx.ring(out, pose, c, r1, r2, RADIUS * Math.sin(phase), width, MOON_R, MOON_G, MOON_B, alpha);
    }

    /** Phase 4: the burst — flash, a shockwave ring at the impact, a wider
     *  ring on the ground, and a spray of sparks that slow down and fall. */
    private static void burst(VertexConsumer out, Matrix4f pose, Vec3 cam, double age) {
        double t = age - burst;
        if (t < 0 || t > 80) return;
        Layout L = layout;
        Vec3 at = L.impact, up = at.m_82546_(L.players).m_82541_();
        Vec3 right = up.m_82537_(Math.abs(up.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 fwd = up.m_82537_(right);
        // The flash dies in 10 ticks while its glow grows from 8 to 24 blocks.
        float flash = (float) Math.max(0, 1 - t / 10);
        UsurperFx.glow(out, pose, cam, at, 8 + 16 * (1 - flash), 1f, 0.97f, 0.9f, 0.75f * flash * flash);
        double w = Math.min(1, t / 22);
        // Cubic ease-out: the shockwave grows from 3 to 48 blocks over 22 ticks.
        UsurperFx.ring(out, pose, at, right, fwd, 3 + 45 * (1 - Math.pow(1 - w, 3)), 3 * (1 - w) + 0.5, 1f, 0.92f, 0.75f, (float) (1 - w) * 0.7f);
        // A second ring on the ground, spreading out from the dome's rim.
        UsurperFx.ring(out, pose, L.players.m_82520_(0, 0.1, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                RADIUS + 25 * (1 - Math.pow(1 - w, 2)), 1.5 * (1 - w) + 0.3, MOON_R, MOON_G, MOON_B, (float) (1 - w) * 0.6f);
        // Sparks: a third are warm embers thrown from the impact, the rest
        // cold points pushed outward from the whole dome; all slow down and
        // are pulled down over time.
        Random rng = new Random(4242);
        for (int i = 0; i < 70; i++) {
            boolean ember = i % 3 == 0;
            // The vertical component is kept at least 0.2, so cold sparks start on the upper half
            // of the dome.
            Vec3 start = ember ? at : sphere(new Vec3(rng.nextGaussian(), Math.abs(rng.nextGaussian()) + 0.2, rng.nextGaussian()));
            Vec3 drift = ember
                    ? right.m_82490_(rng.nextGaussian()).m_82549_(fwd.m_82490_(rng.nextGaussian())).m_82549_(up.m_82490_(0.5 + rng.nextDouble())).m_82541_()
                    : start.m_82546_(L.players).m_82541_();
            double speed = ember ? 0.5 + rng.nextDouble() * 0.6 : 0.12 + rng.nextDouble() * 0.15;
            // Approaches speed × 10. At t = 10 a spark has covered about 63% of that.
            double reach = speed * ((1 - Math.exp(-t / 10)) * 10); // decelerating travel
            // At t = 40 embers have dropped 16 blocks and cold sparks 6.4.
            Vec3 p = start.m_82549_(drift.m_82490_(reach)).m_82520_(0, -0.01 * t * t * (ember ? 1 : 0.4), 0); // gravity
            // Each spark fades out over its own 40 to 80 ticks.
            float fade = (float) Math.max(0, 1 - t / (40 + 40 * rng.nextDouble()));
            Vec3 trail = drift.m_82490_(0.6).m_82520_(0, 0.5, 0).m_82541_();
            if (ember) UsurperFx.streak(out, pose, cam, p.m_82549_(trail.m_82490_(1.6)), p, 0.3, 1f, 0.85f, 0.5f, 0f, fade);
            else UsurperFx.streak(out, pose, cam, p.m_82549_(trail.m_82490_(1.0)), p, 0.2, MOON_R, MOON_G, MOON_B, 0f, fade);
        }
    }

    /** Phase 5: cold-blue rain falling inside the dome, splashing on the
     *  ground, with a soft glow over the players. */
    private static void rain(VertexConsumer out, Matrix4f pose, Vec3 cam, double age) {
        // Rain begins 6 ticks after the burst.
        double t = age - (burst + 6);
        if (t < 0 || age > length) return;
        Layout L = layout;
        // Fades in over 15 ticks and out over the final 30.
        float fade = (float) (Math.min(1, t / 15) * Math.min(1, (length - age) / 30));
        Vec3 bottom = L.players;
        Random rng = new Random(77);
        for (int i = 0; i < 80; i++) {
            double u = rng.nextDouble() * Math.PI * 2;
            // The square root spreads drops evenly over the disc instead of bunching them at the
            // centre.
            double rr = Math.sqrt(rng.nextDouble()) * RADIUS;
            double fall = 18;
            // Drops fall 0.3 to 0.5 blocks per tick, so the 18-block fall takes 36 to 60 ticks
            // before wrapping.
            double prog = ((t * (0.3 + 0.2 * rng.nextDouble()) / fall + rng.nextDouble()) % 1);
            Vec3 p = bottom.m_82520_(Math.cos(u) * rr, fall * (1 - prog), Math.sin(u) * rr);
            UsurperFx.streak(out, pose, cam, p.m_82520_(0, 0.9, 0), p, 0.06, 0.8f, 0.9f, 1f, 0f, 0.8f * fade);
            // Splash glow grows during the last tenth of each fall.
            if (prog > 0.9) UsurperFx.glow(out, pose, cam, new Vec3(p.f_82479_, bottom.f_82480_ + 0.1, p.f_82481_), 0.5, 0.75f, 0.88f, 1f, (float) ((prog - 0.9) / 0.1) * 0.6f * fade);
        }
        // A soft, wide glow just above the players.
        UsurperFx.glow(out, pose, cam, bottom.m_82520_(0, 1, 0), 7, 0.7f, 0.85f, 1f, 0.12f * fade);
    }
}
