/*
 * Draws additive glow geometry for every live motion actor in the client world each frame, and
 * turns nearby Rising Cross landings and ProtoImpacts into a pulse that nudges field of view and
 * camera angles. Two event handlers reach the shared draw routine: the after-weather level stage
 * when ShaderCompat is not deferring world effects, and ShaderCompat's late-world event. For each
 * actor in range, draw sets the static VIOLET and SMEAR style, runs the generic smear, spark and
 * afterimage passes, and for casts adds one art-specific painter. All painters emit four-vertex
 * groups through the helpers at the end into one GLOW buffer, which draw ends in its finally
 * block.
 */
package com.example.mymod.prototype.client;

import com.example.mymod.client.Comfort;
import com.example.mymod.client.FovKicks;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.prototype.MotionActor;
import com.example.mymod.prototype.MotionTimeline;
import com.example.mymod.prototype.ProtoArt;
import com.example.mymod.prototype.ProtoArts;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.ProtoSuite;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Additive world effects for motion actors: weapon smears, sparks, afterimages
 * and the per-art flourishes, plus the landing pulse that drives the FOV kick
 * and the camera shake.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ProtoFx {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private ProtoFx() {
    }

    /**
     * How many ticks of history the smear reaches back. With SMEAR_SAMPLES the samples are 3.0 /
     * 18 ≈ 0.167 ticks apart, the step used to turn tip distances into speeds.
     */
    private static final double SMEAR_BACK = 3.0;
    /**
     * Number of sample steps. The echo array holds SMEAR_SAMPLES + 1 frames (indices 0..18), so
     * every layer can read both itself and the echo one step older.
     */
    private static final int SMEAR_SAMPLES = 18;
    /** Speeds (blocks per sample step) over which the smear fades from invisible to full. */
    private static final double SMEAR_FAST = 0.25;
    private static final double SMEAR_FULL = 0.9;

    /**
     * Default tint, used for any actor whose tint() returns null.
     */
    private static final float[] PROTO_VIOLET = {0.62f, 0.38f, 1f};
    /**
     * Fixed highlight colour for tips, cores and flares. Unlike VIOLET it does not change per
     * actor.
     */
    private static final float[] WHITE = {1f, 0.95f, 1f};
    /**
     * Warm accent that only the Charge effects use.
     */
    private static final float[] GOLD = {1f, 0.78f, 0.42f};

    /** Per-actor style read by every pass below; set for each actor before it is drawn. */
    private static float[] VIOLET = PROTO_VIOLET;
    /**
     * Brightness multiplier for the smear quads and tip streak: draw sets 1 for lit actors and
     * 0.55 otherwise. Because it is static state, a public pass called outside draw sees whatever
     * the last drawn actor left here.
     */
    private static float SMEAR = 1f;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Nothing is drawn here when deferWorldFx is true. In that case the late-world handler
        // below is the one that reaches draw, because it has no such check.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER
                && !ShaderCompat.deferWorldFx()) {
            // The level-stage pose and partial tick are handed to the shared routine unchanged.
            draw(event.getPoseStack(), event.getPartialTick());
        }
    }

    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld world) {
        // Draws unconditionally, with the pose and partial tick carried by the ShaderCompat event.
        draw(world.levelPose(), world.partialTick());
    }

    private static void draw(PoseStack poseStack, float partialTick) {
        // Draws all effects for one frame. Scorches come first, then every motion actor in range,
        // then embers and impacts. Every vertex goes through one GLOW consumer fetched once per
        // frame.
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a client level there is nothing to draw.
        if (level == null) return;
        // Nothing is emitted during a shader shadow pass.
        if (ShaderCompat.shadowPass()) return;

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        // The stack is translated by the negated camera components, so every painter can pass
        // plain world positions. The poseStack call in the finally block balances this call even
        // when a painter throws.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            // The matrix is taken after the translation so it includes it.
            // LevelStageMatrix.forStage supplies the matrix every helper passes to
            // ProtoMesh.vertex.
            Matrix4f pose = LevelStageMatrix.forStage(poseStack);
            // A continuous clock (level time plus partial tick). The ground and impact layers use
            // it because they outlive any single actor's art.
            double liveNow = level.m_46467_() + partialTick;
            ProtoGround.scorches(buffers, pose, camera, liveNow);
            // One consumer for the whole frame, shared by every painter below.
            VertexConsumer glow = buffers.m_6299_(ProtoBossRenderer.GLOW);
            for (Entity entity : level.m_104735_()) {
                if (!(entity instanceof MotionActor actor)) continue;
                // Skips actors that are no longer alive and any whose camera check exceeds the
                // threshold written as 160 × 160.
                if (!entity.m_6084_() || entity.m_20238_(camera) > 160.0 * 160.0) continue;
                // Sets the shared style before any pass for this actor runs. Each pass reads
                // VIOLET and SMEAR directly rather than taking them as parameters.
                VIOLET = actor.tint() != null ? actor.tint() : PROTO_VIOLET;
                SMEAR = actor.lit() ? 1f : 0.55f;
                MotionTimeline timeline = actor.motion();
                // rawArtTime gives the authored tick position, which the cast painters use for
                // their time windows.
                double artTime = MotionClock.rawArtTime(actor, partialTick);
                // An empty timeline, or a raw time outside [0, length), draws nothing for this
                // actor. For example, with length 60 a time of 60.0 is skipped while 59.9 is
                // drawn.
                if (timeline.length() == 0 || artTime < 0 || artTime >= timeline.length()) continue;
                // The world clock is passed separately from the art time. Frames are sampled with
                // both, and the history passes shift it back by the same lag they apply to time.
                double clock = MotionClock.worldTime(actor, partialTick);
                // time is the visual time after ProtoImpacts adjusts the raw art time. All frames
                // are sampled at it, while artTime keeps the authored schedule.
                double time = ProtoImpacts.visual(actor, artTime, clock);
                // ProtoGround is advanced with this actor's visual time before its pools are
                // painted from the frame at that same time.
                ProtoGround.advance(actor, time, liveNow);
                ProtoGround.pools(glow, pose, level, actor, timeline.frame(time, clock));
                // A strategy drawing its own strokes replaces the smear and
                // afterimage passes.
                if (!actor.ownStrokes()) smears(glow, pose, camera, timeline, time, clock);
                // Sparks are drawn even for strategies that draw their own strokes, unlike the
                // smear and afterimage passes around them.
                sparks(glow, pose, camera, timeline, time, clock);
                if (!actor.ownStrokes()) afterimages(glow, pose, camera, timeline, time, clock);
                // Only ProtoChoreo.Cast timelines carry an art. Each kind test is independent, and
                // at most one of them matches a given art.
                if (timeline instanceof ProtoChoreo.Cast cast) {
                    ProtoArt kind = cast.art();
                    if (kind == ProtoArt.ORBIT_REAP) {
                        orbit(glow, pose, camera, cast, artTime, time, clock);
                    }
                    if (kind == ProtoArt.RISING_CROSS) {
                        cross(glow, pose, camera, cast, artTime, time, clock);
                    }
                    if (kind == ProtoArt.SUITE) {
                        suite(glow, pose, camera, cast, artTime, time, clock);
                    }
                    if (kind == ProtoArt.THROW || kind == ProtoArt.CHARGE
                            || kind == ProtoArt.STARS || kind == ProtoArt.BLINK) {
                        // Bosses scale the Charge range and the Stars radius through
                        // attackAreaScale. Other actors use 1.
                        double scale = entity instanceof ProtoBossEntity boss
                                ? boss.attackAreaScale() : 1.0;
                        // artTime and time are both passed on: windows are keyed to the authored
                        // ticks, while frames are sampled at the visual time.
                        newArts(glow, pose, camera, cast, artTime, time, clock, scale);
                    }
                }
            }
            // Embers and impacts are drawn once per frame after all actors, timed by liveNow
            // rather than by any actor's art time.
            ProtoGround.embers(glow, pose, camera, liveNow);
            ProtoImpacts.draw(glow, pose, camera, liveNow);
        } finally {
            // The finally block runs even if a painter throws, so the stack stays balanced for
            // later renderers.
            poseStack.m_85849_();
            // The GLOW batch is ended here every frame, after all painters have written into it.
            buffers.m_109912_(ProtoBossRenderer.GLOW);
        }
    }

    /**
     * 0..1 pulse that swells as a nearby Rising Cross lands and decays after
     * contact; drives both the FOV kick and the screen shake.
     */
    private static float landing(float partialTick) {
        // Returns 0 to 1: the largest contribution over all Rising Cross bosses, each weighted by
        // closeness and by time since the strike.
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level or no local player there is no pulse.
        if (level == null || minecraft.f_91074_ == null) return 0f;
        float pulse = 0f;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof ProtoBossEntity boss)) continue;
            if (boss.art() != ProtoArt.RISING_CROSS) continue;
            // since is 0 at the strike tick. For example, an art time of 25 gives since 2.
            double since = boss.artTime(partialTick) - 23.0; // strike 23 .. settle 31
            // Only the eight ticks after the strike contribute. Earlier or later casts are
            // skipped.
            if (since < 0 || since > 8.0) continue;
            // With d the m_20270_ value against the local player, near is 1 − (d − 4)/12, bounded
            // to 0..1. So d ≤ 4 gives 1, d = 10 gives 0.5, and d ≥ 16 gives 0.
            float near = (float) Mth.m_14008_(1.0 - (boss.m_20270_(minecraft.f_91074_) - 4.0) / 12.0, 0.0, 1.0);
            // The decay is quadratic: since 2 gives (1 − 2/8)² = 0.5625, so d = 10 yields about
            // 0.28. Math.max keeps the strongest boss instead of summing.
            pulse = Math.max(pulse, near * (float) Math.pow(1.0 - since / 8.0, 2.0));
        }
        // The result is consumed by both the FOV and the shake handlers below, each call
        // recomputing it for its own partial tick.
        return pulse;
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // The stronger of the landing pulse and the ProtoImpacts pulse wins. The two are not
        // added.
        float pulse = Math.max(landing((float) event.getPartialTick()),
                ProtoImpacts.felt((float) event.getPartialTick()));
        if (pulse > 0f) {
            // The offered factor is 1 − 0.07 × pulse, so a full pulse offers 0.93. FovKicks.offer
            // decides how this combines with the event's own value.
            FovKicks.offer(event, 1.0 - 0.07 * pulse);
        }
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        float pulse = Math.max(landing((float) event.getPartialTick()),
                ProtoImpacts.felt((float) event.getPartialTick()));
        // The event is left untouched when there is no pulse.
        if (pulse <= 0f) return;
        // Comfort.shake turns the pulse into the amplitude multiplier, so any comfort scaling
        // applies to all three axes alike.
        float strength = (float) Comfort.shake(pulse);
        // Time base for the wobble. It reads the level directly, with no null check.
        double t = Minecraft.m_91087_().f_91073_.m_46467_() + event.getPartialTick();
        // Each axis uses a different frequency and phase (9.1, 7.3 and 11.7), so pitch, yaw and
        // roll do not move in step. Pitch swings ±1.4 × strength.
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 9.1) * 1.4 * strength));
        // Yaw swings ±0.9 × strength.
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 7.3 + 1.7) * 0.9 * strength));
        // Roll swings ±1.2 × strength.
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 11.7 + 0.6) * 1.2 * strength));
    }

    /**
     * A swoosh trailing each visible weapon: the blade edge sampled back along
     * its path, brightest where the tip actually moves, violet at the root and
     * white toward the tip, with a white streak along the tip path.
     */
    public static void smears(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                      MotionTimeline timeline, double time, double clock) {
        // Weapon slots 0..2 are fixed here and in every pass in this class.
        int weapons = 3;
        // echoes[i][k] is weapon k's shifted edge sampled i steps back. Entries for hidden weapons
        // stay null.
        Vec3[][][] echoes = new Vec3[SMEAR_SAMPLES + 1][][];
        // Both anchors below are taken from the newest sample (i = 0), so older samples are
        // re-centred onto the present.
        Vec3 firstBody = null;
        Vec3[] firstHub = new Vec3[weapons];
        // when = time − i × 3/18. So i = 18 lands exactly 3 ticks back, and with no history before
        // the timeline it is floored at 0.
        for (int i = 0; i <= SMEAR_SAMPLES; i++) {
            // Without history the samples clamp to the start of the timeline.
            double when = time - SMEAR_BACK * i / SMEAR_SAMPLES;
            // The clock is shifted back by the same amount as time, keeping the sampled frame
            // consistent with its own history.
            ProtoChoreo.Frame past = timeline.frame(
                    timeline.hasPrevious() ? when : Math.max(0.0, when),
                    clock - (time - when));
            if (firstBody == null) firstBody = past.body();
            // Re-centre each sample on the current body, blended toward the
            // weapon's own anchor by how far it is in flight.
            Vec3 carried = firstBody.m_82546_(past.body());
            // Rows exist for every sample, but slots stay null for hidden weapons. The drawing
            // loop re-checks visibility before reading them.
            echoes[i] = new Vec3[weapons][];
            for (int k = 0; k < weapons; k++) {
                if (!timeline.weaponVisible(k)) continue;
                Vec3[] edge = ProtoChoreo.edge(k, past.weapons()[k]);
                // charge is the weapon's flight amount at that sample. It picks how much the
                // re-centring follows the weapon's anchor instead of the body.
                double charge = timeline.flight(k, Math.max(0.0, when));
                Vec3 hub = timeline.smearAnchor(k, past.weapons()[k]);
                // The newest hub becomes the fixed reference for this weapon's older samples.
                if (firstHub[k] == null) firstHub[k] = hub;
                // travel blends two offsets: the body shift when charge is 0, the anchor shift
                // when charge is 1. At charge 0.5 each contributes half.
                Vec3 travel = carried.m_82490_(1.0 - charge)
                        .m_82549_(firstHub[k].m_82546_(hub).m_82490_(charge));
                // The edge array is shifted in place and stored as this echo.
                for (int j = 0; j < edge.length; j++) edge[j] = edge[j].m_82549_(travel);
                echoes[i][k] = edge;
            }
        }
        // The same spacing as the sampling loop, so a tip distance divided by it is a per-tick
        // speed.
        double step = SMEAR_BACK / SMEAR_SAMPLES;
        for (int k = 0; k < weapons; k++) {
            // Hidden weapons, and weapons whose smear is switched off at this time, draw nothing.
            if (!timeline.weaponVisible(k) || !timeline.smearVisible(k, time)) continue;
            // Point count comes from the newest echo. Every echo of the same weapon is assumed to
            // have the same length.
            int points = echoes[0][k].length;
            // A zero or negative span means no trail.
            if (timeline.smearSpan(k, time) <= 0) continue;
            // layers is span/step rounded up, kept within 2..18. Span 1.0 gives 6, span 0.1 is
            // raised to 2, and span 5 is capped at 18, which keeps layer + 1 ≤ 18 inside echoes.
            int layers = Math.max(2, Math.min(SMEAR_SAMPLES,
                    (int) Math.ceil(timeline.smearSpan(k, time) / step)));
            for (int layer = 0; layer < layers; layer++) {
                Vec3[] fresh = echoes[layer][k];
                Vec3[] older = echoes[layer + 1][k];
                // Older echoes fade.
                float depth = 1f - (float) layer / layers;
                // Depth falls linearly from 1 at the newest layer. With 6 layers, layer 3 has
                // depth 0.5, and the squared use below makes that 0.25.
                float nextDepth = 1f - (float) (layer + 1) / layers;
                // Each iteration fills one cell of the strip between two neighbouring edge points
                // and the same two points one echo older.
                for (int j = 0; j + 1 < points; j++) {
                    // Tip speed between the two echoes.
                    double ds = fresh[points - 1].m_82554_(older[points - 1]) / step;
                    // fit is (ds − 0.25)/0.65 within 0..1. A tip moving 0.575 per tick gives 0.5;
                    // 0.25 or less gives 0, 0.9 or more gives 1. Because ds uses only the tip
                    // points, every cell in the column shares one fit.
                    float fit = (float) Mth.m_14008_((ds - SMEAR_FAST)
                            / (SMEAR_FULL - SMEAR_FAST), 0.0, 1.0);
                    // Cells that would be nearly invisible emit no vertices.
                    if (fit <= 0.01f) continue;
                    // Alpha follows the square of depth, so older echoes fade faster than
                    // linearly.
                    float trailA = SMEAR * fit * depth * depth;
                    float trailB = SMEAR * fit * nextDepth * nextDepth;
                    Vec3 aLo = fresh[j];
                    Vec3 aHi = fresh[j + 1];
                    Vec3 bHi = older[j + 1];
                    Vec3 bLo = older[j];
                    // Violet toward the root, white only near the tip.
                    float grainA = j / (float) (points - 1);
                    // grain runs 0..1 along the edge from the first point to the last.
                    float grainB = (j + 1) / (float) (points - 1);
                    // The fourth power keeps most of the edge violet: grain 0.5 gives a white mix
                    // of 0.0625, while grain 0.9 gives about 0.66.
                    float stopA0 = grainA * grainA * grainA * grainA;
                    float stopA1 = grainB * grainB * grainB * grainB;
                    float[] toneA = mix(VIOLET, WHITE, stopA0);
                    float[] toneB = mix(VIOLET, WHITE, stopA1);
                    // Per-vertex alpha rises along the edge from 0.14 × trail at grain 0 to 0.79 ×
                    // trail at grain 1, each scaled by its layer's trail value.
                    float bodyA0 = trailA * (0.14f + 0.25f * grainA + 0.4f * stopA0);
                    float bodyA1 = trailA * (0.14f + 0.25f * grainB + 0.4f * stopA1);
                    float bodyB0 = trailB * (0.14f + 0.25f * grainA + 0.4f * stopA0);
                    float bodyB1 = trailB * (0.14f + 0.25f * grainB + 0.4f * stopA1);
                    // The vertex order (fresh low, fresh high, older high, older low) walks around
                    // the cell's outline, matching the four-vertex groups the other helpers emit.
                    vertex(buffer, pose, aLo, toneA, bodyA0);
                    vertex(buffer, pose, aHi, toneB, bodyA1);
                    vertex(buffer, pose, bHi, toneB, bodyB1);
                    vertex(buffer, pose, bLo, toneA, bodyB0);
                }
                // White streak along the tip path.
                float crown = (float) Mth.m_14008_((fresh[points - 1]
                        .m_82554_(older[points - 1]) / step - SMEAR_FAST)
                        / (SMEAR_FULL - SMEAR_FAST), 0.0, 1.0);
                // The tip streak only appears once crown, worked out like fit, passes 0.02. Its
                // width tapers from 0.07 at depth 1 toward 0.01.
                if (crown > 0.02f) {
                    streak(buffer, pose, camera, fresh[points - 1],
                            older[points - 1], 0.06 * depth + 0.01,
                            WHITE[0], WHITE[1], WHITE[2],
                            SMEAR * crown * depth, SMEAR * crown * nextDepth);
                }
            }
        }
    }

    /**
     * Short glowing streaks thrown off fast weapon tips along their motion,
     * falling and fading over eight ticks.
     */
    public static void sparks(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                      MotionTimeline timeline, double time, double clock) {
        // Sparks are keyed to whole ticks, so each spark keeps a fixed birth tick while time
        // advances through it.
        int first = (int) Math.floor(time);
        int weapons = 3;
        // Ten whole ticks of tip history. Only pairs with lag up to 8 ticks actually spawn sparks.
        int depth = 10;
        Vec3[][] live = new Vec3[depth][weapons];
        for (int layer = 0; layer < depth; layer++) {
            int tick = first - layer;
            // Before the timeline's start there is no history unless hasPrevious, so the older
            // rows are left null.
            if (tick < 0 && !timeline.hasPrevious()) break;
            // Frames are sampled at the integer tick, with the clock shifted back by the same lag.
            ProtoChoreo.Frame past = timeline.frame(tick, clock - (time - tick));
            for (int k = 0; k < weapons; k++) {
                if (!timeline.weaponVisible(k)) continue;
                Vec3[] edge = ProtoChoreo.edge(k, past.weapons()[k]);
                // Only the last edge point, the tip, is kept per weapon.
                live[layer][k] = edge[edge.length - 1];
            }
        }
        // Each layer is paired with the one a tick older, so motion is one tick of tip movement.
        for (int layer = 0; layer + 1 < depth; layer++) {
            boolean any = false;
            for (int k = 0; k < weapons; k++) {
                // The loop stops at the first older row with no visible tip, which is where
                // history ran out above.
                if (timeline.weaponVisible(k) && live[layer + 1][k] != null) any = true;
            }
            if (!any) break;
            int tick = first - layer;
            // lag is how long ago this tick was. Layer 0 has lag below 1, and layer n has lag
            // between n and n + 1.
            double lag = time - tick;
            if (lag > 8) continue;
            for (int k = 0; k < weapons; k++) {
                if (!timeline.weaponVisible(k)) continue;
                Vec3 motion = live[layer][k].m_82546_(live[layer + 1][k]);
                double speed = motion.m_82553_();
                // Tips moving under 1 per tick throw nothing.
                if (speed < 1.0) continue;
                // The seed depends only on tick, weapon and the timeline origin, so a spark draws
                // the same randoms every frame and only its lag changes. This makes it move
                // smoothly rather than flicker.
                Random random = new Random(
                        tick * 31L + k * 7L + (long) (timeline.origin().f_82479_ * 13));
                // Faster swings (over 2.2 per tick) throw four sparks instead of two.
                int count = speed > 2.2 ? 4 : 2;
                for (int i = 0; i < count; i++) {
                    // The random spread is biased upward: the middle component ranges −0.1..0.5
                    // before the 0.18 scale.
                    Vec3 scatter = new Vec3(random.nextDouble() - 0.5,
                            random.nextDouble() * 0.6 - 0.1,
                            random.nextDouble() - 0.5).m_82490_(0.18);
                    // Launch velocity is 12–22% of the tick's motion plus the scatter.
                    Vec3 throwVel = motion.m_82490_(0.12 + random.nextDouble() * 0.1).m_82549_(scatter);
                    // Exponentially damped travel plus a little gravity.
                    double blend = 1.0 - Math.exp(-lag * 0.45);
                    // Position is the integral of a velocity decaying at rate 0.45: at lag 4 the
                    // factor is (1 − e^−1.8)/0.45 ≈ 1.86 velocities, approaching 2.22 later. The
                    // gravity drop is 0.004 × 16 = 0.064.
                    Vec3 at = live[layer][k]
                            .m_82549_(throwVel.m_82490_(blend / 0.45))
                            .m_82520_(0, -0.004 * lag * lag, 0);
                    // The tail trails the head by 1.35 velocities at launch, shrinking toward 0.15
                    // as the spark slows, so fast sparks look longer.
                    Vec3 tail = at.m_82546_(throwVel.m_82490_(
                            Math.exp(-lag * 0.45) * 1.2 + 0.15));
                    // Brightness and width fall linearly to 0 at lag 8.
                    float flare = (float) (1.0 - lag / 8.0);
                    float[] tint = i % 2 == 0 ? WHITE : VIOLET;
                    // Alpha runs from 0 at the tail to flare at the head, so each spark fades
                    // behind its direction of travel.
                    streak(buffer, pose, camera, tail, at, 0.035 * flare + 0.01,
                            tint[0], tint[1], tint[2], 0f, flare);
                }
            }
        }
    }

    /**
     * Violet ghost weapons a few echoes back behind fast blades; during the
     * Rising Cross spin and the Charge release the body is ghosted as well.
     */
    public static void afterimages(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                           MotionTimeline timeline, double time, double clock) {
        // Three ghosts at 1.3, 2.6 and 3.9 ticks back, with fades 0.75, 0.5 and 0.25.
        for (int g = 1; g <= 3; g++) {
            double lag = g * 1.3;
            // A ghost whose time falls before the start ends the loop when there is no earlier
            // history; later ghosts would be older still.
            if (time - lag < 0 && !timeline.hasPrevious()) break;
            ProtoChoreo.Frame later = timeline.frame(time - lag, clock - lag);
            // A second frame half a tick earlier gives the ghost's tip speed.
            ProtoChoreo.Frame earlier = timeline.frame(time - lag - 0.5, clock - lag - 0.5);
            float fade = 1f - g / 4f;
            for (int k = 0; k < 3; k++) {
                if (!timeline.weaponVisible(k)) continue;
                Vec3[] span = ProtoChoreo.edge(k, later.weapons()[k]);
                Vec3[] behind = ProtoChoreo.edge(k, earlier.weapons()[k]);
                // The span test uses the lagged time, so a ghost only appears where a smear
                // existed at that moment.
                if (timeline.smearSpan(k, time - lag) <= 0) continue;
                double scale = timeline.flight(k, time - lag);
                // The anchor movement over the half tick, weighted by flight, is taken out of the
                // tip displacement before the speed is measured.
                Vec3 travel = timeline.smearAnchor(k, later.weapons()[k])
                        .m_82546_(timeline.smearAnchor(k, earlier.weapons()[k]))
                        .m_82490_(scale);
                // Ghosts only where the weapon is genuinely fast.
                double speed = span[span.length - 1].m_82546_(travel)
                        .m_82554_(behind[behind.length - 1]);
                // speed/0.5 is a per-tick speed, so fast = speed per tick − 0.4, bounded to 0..1.
                // A displacement of 0.45 gives 0.5; anything at or below 0.2 gives nothing.
                float fast = (float) Mth.m_14008_((speed / 0.5 - 0.4) / 1.0, 0.0, 1.0);
                if (fast <= 0.02f) continue;
                // Ghost colour is the actor tint with red and green dimmed to 90%, alpha 0.35 ×
                // fade × fast.
                ProtoMesh.Paint ghost = ProtoMesh.ghost(buffer, pose, camera, VIOLET[0] * 0.9f, VIOLET[1] * 0.9f, VIOLET[2], 0.35f * fade * fast);
                // Slot 0 is painted with the scythe mesh; slots 1 and 2 with the sword mesh.
                if (k == 0) ProtoMesh.scythe(ghost, later.weapons()[k], false);
                else ProtoMesh.sword(ghost, later.weapons()[k], false);
            }
            // The body ghost windows are checked at the lagged time: 18..30 for Rising Cross and
            // 58..66 for Charge, exclusive at both ends.
            if (timeline instanceof ProtoChoreo.Cast cast
                    && ((cast.art() == ProtoArt.RISING_CROSS && time - lag > 18 && time - lag < 30)
                        || (cast.art() == ProtoArt.CHARGE && time - lag > 58 && time - lag < 66))) {
                // The body ghost uses a fixed violet rather than the actor tint, at 0.22 × fade.
                ProtoMesh.Paint ghost = ProtoMesh.ghost(buffer, pose, camera, 0.5f, 0.3f, 1f, 0.22f * fade);
                ProtoMesh.body(ghost, new ProtoMesh.Pose(later), Vec3.f_82478_, clock - lag);
            }
        }
    }

    // ---- The four new arts ------------------------------------------------

    /** Routes the Throw, Charge, Stars and Blink arts to their painters. */
    private static void newArts(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                        ProtoChoreo.Cast cast, double artTime, double time,
                                        double clock, double area) {
        // The current frame is sampled once and shared by whichever painter runs.
        ProtoChoreo.Frame frame = ProtoChoreo.frame(cast, time, clock);
        switch (cast.art()) {
            case THROW -> throwFx(buffer, pose, camera, cast, frame, artTime, time, clock);
            // Charge's fan range is 7 blocks times the area scale, so a scale of 1.5 gives 10.5.
            case CHARGE -> chargeFx(buffer, pose, camera, cast, frame, artTime, time, clock,
                    7.0 * area);
            // The Stars circle radius is 1.6 times the area scale.
            case STARS -> starsFx(buffer, pose, camera, cast, frame, artTime, time, clock,
                    1.6 * area);
            // Only the four listed arts reach this switch, so the default branch is Blink.
            default -> blinkFx(buffer, pose, camera, cast, frame, artTime, time, clock);
        }
    }

    /** The horizontal facing direction of a body yaw. */
    private static Vec3 facing(float yaw) {
        // Yaw is in degrees. Yaw 0 gives (0, 0, 1) and yaw 90 gives (−1, 0, ≈0), so the middle
        // component is always 0.
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0, Math.cos(radians));
    }

    /** A camera-facing basis a ring is painted in. */
    private static Vec3[] billboard(Vec3 eye, Vec3 at) {
        // The two returned vectors span a plane facing the eye, and ring uses them as its axes.
        // The second vector is derived from the direction to the eye and the first.
        Vec3 toward = eye.m_82546_(at).m_82541_();
        Vec3 right = ProtoMesh.perpendicular(toward);
        return new Vec3[]{right, toward.m_82537_(right).m_82541_()};
    }

    /**
     * The throw: tells before each contact, fading ribbons along each weapon's
     * spin centre while in flight, a glow on flying weapons, and rings at the
     * release and catch points.
     */
    private static void throwFx(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                ProtoChoreo.Cast cast, ProtoChoreo.Frame frame, double artTime,
                                double time, double clock) {
        // Each weapon gets two tells with a 9-tick lead: one at its throwContact and one 18 ticks
        // later.
        for (int k = 0; k < 3; k++) {
            for (int catchAt = 0; catchAt < 2; catchAt++) {
                tell(buffer, pose, camera, cast, frame, k,
                        ProtoArts.throwContact(k) + 18 * catchAt, artTime, clock, 9);
            }
        }
        // 18 steps of half a tick give 9 ticks of ribbon history.
        int steps = 18;
        Vec3[][] pith = new Vec3[steps + 1][3];
        float[][] alive = new float[steps + 1][3];
        for (int layer = 0; layer <= steps; layer++) {
            double past = time - layer * 0.5;
            // Rows before the timeline's start stay null. The ribbon loop below stops at the first
            // null row.
            if (past < 0) break;
            // Layer 0 reuses the frame the router already sampled.
            ProtoChoreo.Frame older = layer == 0 ? frame
                    : ProtoChoreo.frame(cast, past, clock - (time - past));
            for (int k = 0; k < 3; k++) {
                pith[layer][k] = ProtoArts.spinCentre(k, older.weapons()[k]);
                // Ribbon alpha is flight times a linear falloff with age. Layer 9 is half as
                // bright as a fresh layer at equal flight.
                alive[layer][k] = (float) (ProtoArts.flight(cast.art(), k, past)
                        * (1.0 - (double) layer / steps));
            }
        }
        for (int k = 0; k < 3; k++) {
            // The pith[layer + 1] null check stops each ribbon where history ran out.
            for (int layer = 0; layer < steps && pith[layer + 1][k] != null; layer++) {
                float a0 = alive[layer][k];
                float a1 = alive[layer + 1][k];
                // Segments whose ends are both below 0.01 emit nothing.
                if (a0 < 0.01f && a1 < 0.01f) continue;
                // Width tapers from 0.98 at the newest layer to about 0.13 at layer 17.
                double thick = 0.9 * (1.0 - (double) layer / steps) + 0.08;
                // A wide faint violet ribbon, then a white core at 18% of the width and much
                // higher alpha.
                streak(buffer, pose, camera, pith[layer][k], pith[layer + 1][k],
                        thick, VIOLET[0], VIOLET[1], VIOLET[2], 0.28f * a0, 0.28f * a1);
                streak(buffer, pose, camera, pith[layer][k], pith[layer + 1][k],
                        thick * 0.18, WHITE[0], WHITE[1], WHITE[2], 0.85f * a0, 0.85f * a1);
            }
            // The glow sits on the newest spin centre while the weapon is in flight.
            float ride = (float) ProtoArts.flight(cast.art(), k, time);
            if (ride > 0.02f) {
                glow(buffer, pose, camera, pith[0][k], 1.3, VIOLET[0], VIOLET[1], VIOLET[2], 0.3f * ride);
            }
            // Rings at the release and catch points.
            for (int phase = 0; phase < 2; phase++) {
                // Phase 0 is the release tick and phase 1 the catch tick.
                int authored = phase == 0 ? ProtoArts.throwRelease(k) : ProtoArts.throwCatch(k);
                double since = artTime - authored;
                // Each ring lasts 6 ticks from its authored tick.
                if (since < 0 || since >= 6.0) continue;
                // The frame is sampled at the authored tick, so the ring stays where the release
                // or catch happened even as the weapon moves on.
                ProtoChoreo.Frame at = ProtoChoreo.frame(cast, authored, clock);
                Vec3 spot = ProtoArts.spinCentre(k, at.weapons()[k]);
                Vec3[] face = billboard(camera, spot);
                float fade = (float) (1.0 - since / 6.0);
                // Release rings grow 0.55 per tick and catch rings 0.30. At 3 ticks those are
                // radii 2.15 and 1.4.
                ring(buffer, pose, spot, face[0], face[1], 0.5 + since * (phase == 0 ? 0.55 : 0.30),
                        0.12 * fade + 0.02, WHITE[0], WHITE[1], WHITE[2], 0.8f * fade, 32);
                // Only the catch adds a flash, which itself ends after 4 ticks.
                if (phase == 1) {
                    flash(buffer, pose, camera, spot, since);
                }
            }
        }
    }

    /**
     * The charge: gathering rings and embers in front of the chest that grow
     * with the charge, pulses at each beat, a flare before release, sparks
     * drawn into the blade, the wave's fan outline, the rising crescent wall
     * and the bands it leaves on the ground.
     */
    private static void chargeFx(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                 ProtoChoreo.Cast cast, ProtoChoreo.Frame frame, double artTime,
                                 double time, double clock, double range) {
        // rise is the charge amount at the visual time. It drives the ring size, ember count,
        // threads and outline strength below.
        double rise = ProtoArts.charge(time);
        // The fan's ground origin is lifted 0.06 so its bands sit above the surface.
        Vec3 origin = ProtoArts.fanOrigin(cast).m_82520_(0, 0.06, 0);
        Vec3 forward = facing(cast.yaw());
        // right is the sideways axis the fan's sine terms use. Like forward, its middle component
        // is 0.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 bodyFace = facing(frame.yaw());
        // The gather point is the body position raised 3.4 and offset 0.55 along the body's own
        // facing, which can differ from the cast's facing.
        Vec3 gather = frame.body().m_82520_(0, 3.4000000000000004, 0).m_82546_(bodyFace.m_82490_(0.55));
        Vec3[] face = billboard(camera, gather);
        // Radius grows from 0.75 to 1.3 as rise goes from 0 to 1.
        double radius = 0.75 + 0.55 * rise;
        // Ring brightness saturates early: rise 0.625 already gives full strength.
        float charged = (float) Math.min(1.0, rise * 1.6);
        if (charged > 0.01f) {
            // Three concentric billboard rings (white, gold, violet) at 1, 1.08 and 1.3 times the
            // radius, with widths growing with rise.
            ring(buffer, pose, gather, face[0], face[1], radius, 0.06 + 0.10 * rise,
                    WHITE[0], WHITE[1], WHITE[2], 0.9f * charged, 48);
            ring(buffer, pose, gather, face[0], face[1], radius * 1.08, 0.25 + 0.45 * rise,
                    GOLD[0], GOLD[1], GOLD[2], 0.35f * charged, 48);
            ring(buffer, pose, gather, face[0], face[1], radius * 1.3, 0.6 * rise,
                    VIOLET[0], VIOLET[1], VIOLET[2], 0.25f * charged, 48);
            // Embers radiating from the ring, more of them as the charge grows.
            int count = 8 + (int) (16 * rise);
            // Embers number 8 + 16 × rise, truncated: rise 0.5 gives 16.
            for (int i = 0; i < count; i++) {
                // Even-indexed embers turn one way and odd ones the other, starting evenly spaced
                // around the ring.
                double spin = clock * 0.012 * (i % 2 == 0 ? 1 : -1) + Math.PI * 2 * i / count;
                // Each ember's length pulses between 0.1 and 1 of its reach with its own sine
                // phase.
                double reach = (0.3 + 1.9 * rise) * (0.55 + 0.45 * Math.sin(i * 1.7 + clock * 0.21));
                Vec3 outward = face[0].m_82490_(Math.cos(spin)).m_82549_(face[1].m_82490_(Math.sin(spin)));
                Vec3 from = gather.m_82549_(outward.m_82490_(radius * 1.05));
                streak(buffer, pose, camera, from, from.m_82549_(outward.m_82490_(reach)),
                        0.07, GOLD[0], GOLD[1], GOLD[2],
                        0.7f * charged, 0f);
            }
        }
        // Beat ticks of the charge. Each starts an 8-tick pulse of rings and a flare.
        double[] strikes = {14, 30, 46};
        for (double strike : strikes) {
            double since = time - strike;
            if (since < 0 || since >= 8.0) continue;
            float bright = (float) (1.0 - since / 8.0);
            ring(buffer, pose, gather, face[0], face[1], radius + since * 0.35, 0.18 * bright,
                    WHITE[0], WHITE[1], WHITE[2], bright, 48);
            flare(buffer, pose, camera, gather, 1.5 * bright + 0.4, 0.05,
                    GOLD[0], GOLD[1], GOLD[2], bright);
            // A horizontal gold ring at body height 2.2 and another at the fan origin's height.
            // They grow at different rates, 0.3 and 0.9 per tick.
            ring(buffer, pose, frame.body().m_82520_(0, 2.2, 0),
                    new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    0.7 + since * 0.3, 0.06,
                    GOLD[0], GOLD[1], GOLD[2], bright, 48);
            ring(buffer, pose, new Vec3(frame.body().f_82479_, origin.f_82480_, frame.body().f_82481_),
                    new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    0.6 + since * 0.9, 0.10 * bright + 0.02,
                    GOLD[0], GOLD[1], GOLD[2], 0.8f * bright, 48);
        }
        // A white flare beside the gather ring just before the release.
        double released = ProtoChoreo.smooth((time - 51.0) / 6.0)
                * (1.0 - ProtoChoreo.smooth((time - 58.0) / 1.5));
        // released is the product of a rise whose argument runs 0..1 from tick 51 to 57 and a fall
        // whose argument runs 0..1 from 58 to 59.5.
        if (released > 0.01) {
            // The hilt flare sits diagonally off the gather centre, 0.7 radius along both
            // billboard axes.
            Vec3 hilt = gather.m_82549_(face[0].m_82490_(radius * 0.7)).m_82549_(face[1].m_82490_(radius * 0.7));
            flare(buffer, pose, camera, hilt, 0.6 + 3.0 * released, 0.05,
                    WHITE[0], WHITE[1], WHITE[2], (float) released);
            glow(buffer, pose, camera, hilt, 0.4 + 0.8 * released,
                    WHITE[0], WHITE[1], WHITE[2], 0.8f * (float) released);
        }
        ProtoChoreo.Weapon held = frame.weapons()[0];
        // pommel is the grip plus 2.55 along the axis, the same point the Stars and Suite painters
        // use as weapon 0's tip.
        Vec3 pommel = held.grip().m_82549_(held.axis().m_82490_(2.55));
        // Lit threads are 30 × rise, truncated, so rise 0.5 lights 15 of the 30.
        int threads = (int) (30 * rise);
        // Seeded from the cast origin, so the thread pattern is the same every frame for a given
        // cast.
        Random random = new Random(41L + (long) (cast.origin().f_82479_ * 7));
        for (int i = 0; i < 30; i++) {
            // Every thread draws its randoms so the pattern stays stable as
            // more threads light up.
            Vec3 away = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.35,
                    random.nextDouble() - 0.5).m_82541_();
            // The phase is drawn before the lit check, so every thread consumes the same randoms
            // whether it is lit or not.
            double phase = random.nextDouble();
            if (i >= threads) continue;
            // Sparks drawn inward into the blade.
            double travel = (time / 12.0 + phase) % 1.0;
            // travel repeats every 12 ticks, offset per thread by phase. drift shrinks from 5.75
            // at travel 0 to 0.25 at travel 1, pulling sparks in toward the pommel.
            double drift = 0.25 + 5.5 * Math.pow(1.0 - travel, 1.6);
            Vec3 from = pommel.m_82549_(away.m_82490_(drift));
            Vec3 leave = from.m_82549_(pommel.m_82546_(from).m_82541_()
                    .m_82490_(0.25 + 0.6 * travel));
            // Brightness peaks halfway through each cycle and is scaled by rise, full from rise
            // 0.667.
            float flare = (float) (Math.sin(Math.PI * travel) * Math.min(1.0, rise * 1.5));
            // Every third thread is gold and the rest white. Alpha runs 0 at the outer end to the
            // flare value at the inner end.
            streak(buffer, pose, camera, from, leave, 0.04,
                    i % 3 == 0 ? GOLD[0] : WHITE[0],
                    i % 3 == 0 ? GOLD[1] : WHITE[1],
                    i % 3 == 0 ? GOLD[2] : WHITE[2], 0f, flare);
        }
        // The pommel glow grows with rise and is invisible at rise 0.
        glow(buffer, pose, camera, pommel, 0.4 + 0.9 * rise,
                GOLD[0], GOLD[1], GOLD[2], 0.6f * (float) rise);
        // The wave's fan outline until the slam.
        if (artTime < 58.0) {
            // Until tick 58 the fan outline shows at 0.2 + 0.6 × rise, never fully off while
            // drawn.
            float show = (float) (0.2 + 0.6 * rise);
            Vec3 last = null;
            for (int i = 0; i <= 40; i++) {
                // 41 points from −50° to +50° around forward at distance range, so the outline
                // spans 100°.
                double angle = Math.toRadians(-50 + 100.0 * i / 40);
                Vec3 at = origin.m_82549_(forward.m_82490_(Math.cos(angle) * range))
                        .m_82549_(right.m_82490_(Math.sin(angle) * range));
                if (last != null) band(buffer, pose, last, at, 0.05, VIOLET, show);
                // At the two extreme angles a straight edge is drawn back to the origin, closing
                // the fan.
                if (i == 0 || i == 40) {
                    band(buffer, pose, origin, at, 0.03, VIOLET, show * 0.7f);
                }
                last = at;
            }
        }
        // Weapon 0's tell before the slam at 58, with a 10-tick lead.
        tell(buffer, pose, camera, cast, frame, 0, 58, artTime, clock, 10);
        double struck = time - 58.0;
        // The wall starts half a tick early and lasts until 7 ticks after 58.
        if (struck >= -0.5 && struck < 7.0) {
            // A crescent wall that sweeps out from the body to full range.
            double sweep = easeOut3(Math.max(0, struck + 0.5) / 4.5);
            // sweep is easeOut3((struck + 0.5)/4.5) and outward runs 1.2 → range. At struck 1.75,
            // sweep is 1 − 0.5³ = 0.875, so with range 7 outward is 1.2 + 5.8 × 0.875 ≈ 6.28.
            double outward = 1.2 + (range - 1.2) * sweep;
            // Full strength for the first 2 ticks after 58; the fade's argument reaches 1 at 7.
            float fade = (float) (1.0 - ProtoChoreo.smooth((struck - 2.0) / 5.0));
            int segments = 40;
            // 40 segments across the same 100° span as the fan outline.
            for (int i = 0; i < segments; i++) {
                double f0 = (double) i / segments;
                double f1 = (double) (i + 1) / segments;
                Vec3[] lower = new Vec3[2];
                Vec3[] upper = new Vec3[2];
                for (int e = 0; e < 2; e++) {
                    double f = e == 0 ? f0 : f1;
                    double theta = Math.toRadians(-50 + 100.0 * f);
                    // Height peaks at 3.4 in the middle of the span and falls to 0 at both ends,
                    // since the cosine there is 0. It grows from 60% to 100% as sweep completes.
                    double lift = 3.4 * Math.pow(Math.max(0,
                            Math.cos(Math.PI * (f - 0.5))), 0.8) * (0.6 + 0.4 * sweep);
                    Vec3 base = origin
                            .m_82549_(forward.m_82490_(Math.cos(theta) * outward))
                            .m_82549_(right.m_82490_(Math.sin(theta) * outward));
                    // The top edge is offset by −0.5 × lift along the segment's radial direction
                    // relative to its base, so the crest leans instead of rising straight up.
                    Vec3 tip = forward.m_82490_(Math.cos(theta)).m_82549_(right.m_82490_(Math.sin(theta)))
                            .m_82490_(-0.5 * lift);
                    lower[e] = base;
                    upper[e] = base.m_82520_(0, lift, 0).m_82549_(tip);
                }
                // Each segment is one quad from a faint violet base (0.05) to a brighter white top
                // (0.55), plus a white crest streak and a violet ground band.
                vertex(buffer, pose, lower[0], VIOLET, 0.05f * fade);
                vertex(buffer, pose, lower[1], VIOLET, 0.05f * fade);
                vertex(buffer, pose, upper[1], WHITE, 0.55f * fade);
                vertex(buffer, pose, upper[0], WHITE, 0.55f * fade);
                streak(buffer, pose, camera, upper[0], upper[1], 0.08,
                        WHITE[0], WHITE[1], WHITE[2], fade, fade);
                band(buffer, pose, lower[0], lower[1], 0.20, VIOLET, 0.6f * fade);
            }
            // Flash 3.5 ahead of the origin and 1.2 up. flash itself ignores struck below 0 or
            // from 4 up.
            flash(buffer, pose, camera, origin.m_82549_(forward.m_82490_(3.5)).m_82520_(0, 1.2, 0), struck);
        }
        // Ground arcs left behind once the wave has passed their radius.
        if (struck >= 0 && struck < 34.0) {
            // Bands stay at full strength for 8 ticks; the fade's argument then runs 0..1 over 26
            // more ticks, ending the window at 34.
            float fade = (float) (1.0 - ProtoChoreo.smooth((struck - 8.0) / 26.0));
            // The heading angle of forward as arc measures angles, so each band spans ±50° around
            // the facing, matching the fan.
            double towardRest = Math.atan2(forward.f_82481_, forward.f_82479_);
            double sweep = Math.toRadians(50.0);
            double[] bands = {3.2, 5.1, 6.9};
            for (double at : bands) {
                // Radii 3.2, 5.1 and 6.9 are fractions of a 7-block range, so they scale with
                // range.
                double radius2 = at * range / 7.0;
                // Uses the same front as the wall's outward, without the half-tick lead. With
                // range 7, the 3.2 band appears once easeOut3(struck/4.5) reaches (3.2 − 1.2)/5.8
                // ≈ 0.345.
                if (radius2 > 1.2 + (range - 1.2) * easeOut3(struck / 4.5) + 0.01) continue; // not reached yet
                // Two arcs per band: a wide soft violet one and a thin white core, each with 64
                // sides per full turn.
                arc(buffer, pose, origin, radius2, 0.16,
                        towardRest - sweep, towardRest + sweep, VIOLET, 0.5f * fade, 64);
                arc(buffer, pose, origin, radius2, 0.03,
                        towardRest - sweep, towardRest + sweep, WHITE, 0.6f * fade, 64);
            }
        }
    }

    /**
     * The stars: a closing ground circle and links to the weapon before each
     * star lands, then a pillar, shock circles, ground cracks and debris, and
     * finally the triangle joining the three star points.
     */
    private static void starsFx(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                ProtoChoreo.Cast cast, ProtoChoreo.Frame frame, double artTime,
                                double time, double clock, double radius) {
        Vec3[] points = new Vec3[3];
        for (int k = 0; k < 3; k++) {
            // Star points move with the art's tempo and are lifted 0.05 off the ground.
            points[k] = ProtoArts.starPoint(cast, k, ProtoChoreo.tempo(cast.art(), time)).m_82520_(0, 0.05, 0);
        }
        for (int k = 0; k < 3; k++) {
            // Each star has its own tell tick and contact tick. The window below runs from the
            // tell up to the contact.
            int contact = ProtoArts.starContact(k);
            int tellAt = ProtoArts.starTell(k);
            Vec3 point = points[k];
            if (artTime >= tellAt && artTime < contact) {
                // The tell circles fade in over 3 ticks.
                float shown = (float) Math.min(1.0, (artTime - tellAt) / 3.0);
                // The inner white circle closes from the full radius to 0.2 of it as closing goes
                // from 0 to 1.
                double closing = ProtoChoreo.smooth((artTime - tellAt) / (contact - tellAt));
                groundCircle(buffer, pose, point, radius, VIOLET, 0.8f * shown);
                groundCircle(buffer, pose, point, radius * (1.0 - 0.8 * closing), WHITE, 0.7f * shown);
                // Four spokes rotate with the clock; the star index offsets each star's angle.
                double spin = clock * 0.05 + k;
                for (int i = 0; i < 4; i++) {
                    double angle = spin + Math.PI / 2 * i;
                    band(buffer, pose, point,
                            point.m_82520_(Math.cos(angle) * radius * 0.85, 0, Math.sin(angle) * radius * 0.85), 0.08, WHITE,
                            0.5f * shown);
                }
                ProtoChoreo.Weapon weapon = frame.weapons()[k];
                Vec3[] edge = ProtoChoreo.edge(k, weapon);
                // For weapon 0 the link ends at grip + 2.55 along the axis; for the others it ends
                // at the last edge point.
                Vec3 tip = k == 0 ? weapon.grip().m_82549_(weapon.axis().m_82490_(2.55)) : edge[edge.length - 1];
                // The link's fade-in argument runs 0..1 from 12 to 6 ticks before contact.
                float link = (float) ProtoChoreo.smooth((artTime - (contact - 12)) / 6.0);
                if (link > 0.01f) {
                    streak(buffer, pose, camera, point, tip, 0.12, VIOLET[0], VIOLET[1], VIOLET[2], 0.3f * link,
                            0.15f * link);
                    streak(buffer, pose, camera, point, tip, 0.025, WHITE[0], WHITE[1], WHITE[2], 0.8f * link,
                            0.4f * link);
                    glow(buffer, pose, camera, tip, 0.5, WHITE[0], WHITE[1], WHITE[2], 0.5f * link);
                }
            }
            double since = time - contact;
            // After-effects last 40 ticks from contact, each with its own shorter window inside
            // this one.
            if (since >= 0 && since < 40.0) {
                // flash ignores times of 4 and up, so calling it for the whole window is harmless.
                flash(buffer, pose, camera, point.m_82520_(0, 0.6, 0), since);
                if (since < 7.0) {
                    float fade = (float) (1.0 - since / 7.0);
                    // Two vertical streaks form a pillar that rises 0.8 and 0.6 per tick while
                    // thinning and fading over 7 ticks.
                    streak(buffer, pose, camera, point, point.m_82520_(0, 5.0 + since * 0.8, 0), 0.5 * fade + 0.05,
                            VIOLET[0], VIOLET[1], VIOLET[2], 0.6f * fade, 0f);
                    streak(buffer, pose, camera, point, point.m_82520_(0, 4.0 + since * 0.6, 0), 0.08 * fade + 0.02,
                            WHITE[0], WHITE[1], WHITE[2], fade, 0f);
                }
                if (since < 10.0) {
                    float fade = (float) (1.0 - since / 10.0);
                    // Two shock circles growing to about 3.8 and 2.7, fading over 10 ticks.
                    groundCircle(buffer, pose, point, 0.4 + easeOut3(since / 6.0) * 3.4, WHITE, 0.8f * fade);
                    groundCircle(buffer, pose, point, 0.3 + easeOut3(since / 9.0) * 2.4, VIOLET, 0.6f * fade);
                }
                // Ground cracks radiating from the point.
                float cracked = (float) (1.0 - ProtoChoreo.smooth((since - 10.0) / 28.0));
                // Seeded from the star index and truncated point components, so the cracks look
                // the same each frame while the point is still.
                Random random = new Random(17L * (k + 1) + (long) (point.f_82479_ * 31) + (long) (point.f_82481_ * 17));
                for (int i = 0; i < 7; i++) {
                    // Seven cracks, each jittered within its own seventh of the circle.
                    double angle = Math.PI * 2 * (i + random.nextDouble() * 0.6) / 7.0;
                    double length = 1.4 + random.nextDouble() * 1.4;
                    // Cracks open fully over 2.5 ticks through easeOut3. Each bends at its
                    // midpoint, the knee.
                    double open = easeOut3(since / 2.5);
                    Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    Vec3 bend = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_((random.nextDouble() - 0.5) * 0.6);
                    Vec3 knee = point.m_82549_(dir.m_82490_(length * 0.5 * open)).m_82549_(bend.m_82490_(open));
                    Vec3 end = point.m_82549_(dir.m_82490_(length * open)).m_82549_(bend.m_82490_(0.4 * open));
                    band(buffer, pose, point, knee, 0.12, VIOLET, 0.5f * cracked);
                    band(buffer, pose, knee, end, 0.08, VIOLET, 0.4f * cracked);
                    band(buffer, pose, point, knee, 0.02, WHITE, 0.8f * cracked);
                    band(buffer, pose, knee, end, 0.015, WHITE, 0.6f * cracked);
                }
                // Debris thrown up at the impact.
                if (since < 12.0) {
                    // Debris continues drawing from the same random after the crack loop, so its
                    // pattern depends on the cracks having consumed their randoms first;
                    // reordering changes it.
                    for (int i = 0; i < 14; i++) {
                        Vec3 velocity = new Vec3(random.nextDouble() - 0.5, 0.6 + random.nextDouble(),
                                random.nextDouble() - 0.5).m_82490_(0.5 + random.nextDouble() * 0.5);
                        // Same damped travel as the sparks, with rate 0.4 (limit 2.5 velocities)
                        // and a gravity term of 0.02 × since².
                        Vec3 at = point.m_82549_(velocity.m_82490_((1.0 - Math.exp(-since * 0.4)) / 0.4))
                                .m_82520_(0, -0.02 * since * since, 0);
                        Vec3 tail = at.m_82546_(velocity.m_82490_(0.3 * Math.exp(-since * 0.4) + 0.1));
                        float fade = (float) (1.0 - since / 12.0);
                        float[] tint = i % 2 == 0 ? WHITE : VIOLET;
                        streak(buffer, pose, camera, tail, at, 0.05 * fade + 0.01, tint[0], tint[1], tint[2], 0f, fade);
                    }
                }
                // A faint circle at the full radius lingers; its fade argument runs 0..1 from 22
                // to 30 ticks after contact.
                float lingering = (float) (1.0 - ProtoChoreo.smooth((since - 22.0) / 8.0));
                groundCircle(buffer, pose, point, radius, VIOLET, 0.35f * lingering);
            }
        }
        // The triangle joining the three star points after the first lands.
        double joined = time - ProtoArts.starContact(0);
        // The triangle starts at star 0's contact and lasts 18 ticks.
        if (joined >= 0 && joined < 18.0) {
            // Edges grow over 3 ticks via easeOut3.
            double reach = easeOut3(joined / 3.0);
            float fade = (float) (1.0 - ProtoChoreo.smooth((joined - 6.0) / 12.0));
            // The order joins 1→0, 0→2 and 2→1, so the three edges close the triangle.
            int[] order = {1, 0, 2};
            for (int i = 0; i < 3; i++) {
                Vec3 from = points[order[i]];
                Vec3 to = from.m_165921_(points[order[(i + 1) % 3]], reach);
                band(buffer, pose, from, to, 0.35, VIOLET, 0.35f * fade);
                band(buffer, pose, from, to, 0.05, WHITE, 0.95f * fade);
                glow(buffer, pose, camera, from.m_82520_(0, 0.3, 0), 0.8, WHITE[0], WHITE[1], WHITE[2], 0.6f * fade);
            }
            // The centre is the average of the three points, for the expanding circle.
            Vec3 centre = points[0].m_82549_(points[1]).m_82549_(points[2]).m_82490_(1.0 / 3.0);
            if (joined < 8.0) {
                // The circle grows 0.7 per tick from 0.5 and fades linearly over 8 ticks.
                groundCircle(buffer, pose, centre, 0.5 + joined * 0.7, WHITE, (float) (1.0 - joined / 8.0));
            }
        }
    }

    /**
     * The blink: dashed guide lines along each dash, the dash line itself,
     * a cross-cut at the target, body ghosts along the dash, and the closing
     * ground arc of the final strike.
     */
    private static void blinkFx(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                ProtoChoreo.Cast cast, ProtoChoreo.Frame frame, double artTime,
                                double time, double clock) {
        // One dash tick per weapon slot. The loop reads dashes[0..2].
        int[] dashes = ProtoArts.blinkDashes();
        for (int k = 0; k < 3; k++) {
            // Tempo is frozen one tick after this dash, so its corners stop moving once it is
            // done.
            double tempo = ProtoChoreo.tempo(cast.art(), Math.min(time, dashes[k] + 1));
            // Dash k runs from corner k to corner k + 1, so the corners read are indices 0..3.
            Vec3 from = ProtoArts.blinkCorner(cast, k, tempo).m_82520_(0, 0.05, 0);
            Vec3 to = ProtoArts.blinkCorner(cast, k + 1, tempo).m_82520_(0, 0.05, 0);
            int dash = dashes[k];
            // Guides fade in from tick 10 over 4 ticks and vanish within half a tick of the dash.
            float guide = (float) (ProtoChoreo.smooth((artTime - 10.0) / 4.0)
                    * (1.0 - ProtoChoreo.smooth((artTime - dash) / 0.5)));
            if (guide > 0.01f) {
                // Five dashes, each covering a tenth of the line, with tenth-sized gaps between
                // them.
                for (int i = 0; i < 10; i += 2) {
                    band(buffer, pose, from.m_165921_(to, i / 10.0), from.m_165921_(to, (i + 1) / 10.0),
                            0.04, WHITE, 0.45f * guide);
                }
            }
            double since = time - dash;
            // The dash line draws itself over 2 ticks starting a tick before the dash. At the dash
            // tick it is half drawn.
            if (since >= -1.0 && since < 14.0) {
                double drawn = Mth.m_14008_((since + 1.0) / 2.0, 0.0, 1.0);
                // It stays at full strength for 3 ticks after the dash; the fade argument then
                // runs 0..1 over 11 more.
                float fade = (float) (1.0 - ProtoChoreo.smooth((since - 3.0) / 11.0));
                band(buffer, pose, from, from.m_165921_(to, drawn), 0.3, VIOLET, 0.35f * fade);
                band(buffer, pose, from, from.m_165921_(to, drawn), 0.04, WHITE, 0.9f * fade);
            }
            // The cross-cut at the target starts 1.5 ticks after each dash and lasts 7 ticks.
            double cut = time - dash - 1.5;
            if (cut >= 0 && cut < 7.0) {
                // The target is sampled at the dash's own tempo and raised 1.1.
                Vec3 target = ProtoArts.blinkTarget(cast, ProtoChoreo.tempo(cast.art(), dash)).m_82520_(0, 1.1, 0);
                // Even dashes tilt the slash up and odd dashes down, giving the crossed look.
                Vec3 slash = to.m_82546_(from).m_82541_().m_82520_(0, k % 2 == 0 ? 0.45 : -0.45, 0).m_82541_();
                // The slash reaches ±3.2 from the target within 1.2 ticks.
                double length = easeOut3(cut / 1.2) * 3.2;
                float fade = (float) (1.0 - ProtoChoreo.smooth((cut - 1.0) / 6.0));
                streak(buffer, pose, camera, target.m_82546_(slash.m_82490_(length)), target.m_82549_(slash.m_82490_(length)),
                        0.35 * fade, VIOLET[0], VIOLET[1], VIOLET[2], 0.5f * fade, 0.5f * fade);
                // Two white halves, each brightest at the target and transparent at the far ends.
                streak(buffer, pose, camera, target.m_82546_(slash.m_82490_(length)), target, 0.06, WHITE[0], WHITE[1],
                        WHITE[2], 0f, fade);
                streak(buffer, pose, camera, target, target.m_82549_(slash.m_82490_(length)), 0.06, WHITE[0], WHITE[1],
                        WHITE[2], fade, 0f);
                // A flare on the target for the first 3 ticks of the cut.
                if (cut < 3.0) {
                    flare(buffer, pose, camera, target, 1.8 - cut * 0.3, 0.05, WHITE[0], WHITE[1], WHITE[2],
                            (float) (1.0 - cut / 3.0));
                }
            }
            // For 8 ticks after each dash, five body ghosts sampled from 0.9 ticks before to 0.9
            // ticks after it. Later samples are drawn brighter.
            if (since >= 0 && since < 8.0) {
                float fade = (float) (1.0 - since / 8.0);
                for (int i = 0; i < 5; i++) {
                    double when = dash - 0.9 + i * 0.45;
                    ProtoChoreo.Frame past = ProtoChoreo.frame(cast, when, clock - (time - when));
                    ProtoMesh.body(ProtoMesh.ghost(buffer, pose, camera, 0.5f, 0.3f, 1f,
                            0.08f * fade * (0.5f + 0.15f * i)), new ProtoMesh.Pose(past), Vec3.f_82478_,
                            clock - (time - when));
                }
            }
            // Weapons 1 and 2 are both told before every dash, with a 5-tick lead.
            for (int weapon = 1; weapon <= 2; weapon++) {
                tell(buffer, pose, camera, cast, frame, weapon, dash, artTime, clock, 5.0);
            }
        }
        // The final strike at tick 42 is told on weapon 0, with an 8-tick lead.
        tell(buffer, pose, camera, cast, frame, 0, 42, artTime, clock, 8.0);
        double struck = time - 42.0;
        // The closing arc runs from one tick before 42 to 16 after.
        if (struck >= -1.0 && struck < 16.0) {
            // The centre uses the body's position at tick 42 and the target's height plus 0.05, so
            // the arc stays put as the body moves on.
            ProtoChoreo.Frame at = ProtoChoreo.frame(cast, 42.0, clock);
            Vec3 target = ProtoArts.blinkTarget(cast, ProtoChoreo.tempo(cast.art(), 42.0));
            Vec3 centre = new Vec3(at.body().f_82479_, target.f_82480_ + 0.05, at.body().f_82481_);
            Vec3 toward = target.m_82546_(centre).m_82542_(1, 0, 1);
            // heading is the target's direction from the centre in the angle form arc uses.
            double heading = Math.atan2(toward.f_82481_, toward.f_82479_);
            // open reaches 1 at 1.5 ticks after 42.
            double open = easeOut3((struck + 1.0) / 2.5);
            float fade = (float) (1.0 - ProtoChoreo.smooth((struck - 3.0) / 13.0));
            // The arc opens unevenly: 1.6 radians to one side of heading and 1.0 to the other.
            arc(buffer, pose, centre, 3.0, 0.5, heading - 1.6 * open, heading + 1.0 * open, VIOLET, 0.35f * fade,
                    64);
            arc(buffer, pose, centre, 3.0, 0.05, heading - 1.6 * open, heading + 1.0 * open, WHITE, 0.9f * fade,
                    64);
        }
    }

    /**
     * Telegraph for a weapon contact: a flare at the tip and a dashed preview
     * of the tip path during the lead-in, then a flash at the contact.
     */
    private static void tell(VertexConsumer buffer, Matrix4f pose, Vec3 camera, ProtoChoreo.Cast cast,
                             ProtoChoreo.Frame frame, int weapon, int contact, double artTime, double clock,
                             double lead) {
        // until counts ticks left to the contact.
        double until = contact - artTime;
        // During the lead-in, near rises from just over 0.2 to 1 at contact. With lead 10 and 5
        // ticks left it is 0.6.
        if (until > 0 && until <= lead) {
            float near = (float) (0.2 + 0.8 * (1.0 - until / lead));
            Vec3[] edge = ProtoChoreo.edge(weapon, frame.weapons()[weapon]);
            flare(buffer, pose, camera, edge[edge.length - 1], 0.25 + 0.65 * near, 0.03, 1f, 0.9f, 1f, near);
            Vec3 prev = null;
            // 17 tip samples from 3 ticks before to 3 after the contact. Drawing only odd-indexed
            // segments gives 8 dashes.
            for (int i = 0; i <= 16; i++) {
                Vec3[] path = ProtoChoreo.edge(weapon,
                        ProtoChoreo.frame(cast, contact - 3 + 6.0 * i / 16.0, clock).weapons()[weapon]);
                Vec3 tip = path[path.length - 1];
                if (prev != null && i % 2 == 1) {
                    streak(buffer, pose, camera, prev, tip, 0.03, 1f, 0.9f, 1f, 0.55f * near, 0.55f * near);
                }
                prev = tip;
            }
        }
        double since = artTime - contact;
        // After contact, a flash at the middle edge point of the contact frame for 3 ticks, one
        // less than flash's own limit.
        if (since >= 0 && since < 3.0) {
            Vec3[] edge = ProtoChoreo.edge(weapon, ProtoChoreo.frame(cast, contact, clock).weapons()[weapon]);
            flash(buffer, pose, camera, edge[edge.length / 2], since);
        }
    }

    /** A white flare with a violet glow, fading over four ticks. */
    private static void flash(VertexConsumer buffer, Matrix4f pose, Vec3 camera, Vec3 at, double since) {
        // Negative or too late times draw nothing, so callers can pass any value.
        if (since < 0 || since >= 4.0) return;
        float fade = (float) (1.0 - since / 4.0);
        // The flare grows 0.4 per tick while both layers fade linearly.
        flare(buffer, pose, camera, at, 1.4 + since * 0.4, 0.045, 1f, 0.95f, 1f, fade);
        glow(buffer, pose, camera, at, 0.7 + since * 0.2, VIOLET[0], VIOLET[1], VIOLET[2], 0.6f * fade);
    }

    /** A thin horizontal ring on the ground. */
    private static void groundCircle(VertexConsumer buffer, Matrix4f pose, Vec3 centre, double radius,
                                     float[] rgb, float alpha) {
        // Fixed 0.035 width and 48 sides, in the plane of (1,0,0) and (0,0,1).
        ring(buffer, pose, centre, new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius, 0.035, rgb[0], rgb[1], rgb[2],
                alpha, 48);
    }

    /**
     * The Orbital Reap: a ground ring drawing itself around the pivot, swirling
     * streaks around the grip during the build-up, a core burst at the release,
     * a trail behind the flying blade and a settling ring afterwards.
     */
    private static void orbit(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                      ProtoChoreo.Cast cast, double artTime, double time,
                                      double clock) {
        // The pivot uses the body's position at tick 20 and the anchor's height plus 0.05.
        Vec3 pivotBody = ProtoChoreo.frame(cast, 20.0, clock).body();
        Vec3 pivot = new Vec3(pivotBody.f_82479_, cast.anchor().f_82480_ + 0.05, pivotBody.f_82481_);
        ProtoChoreo.Frame frame = ProtoChoreo.frame(cast, time, clock);

        // The ground ring drawing itself around the pivot, with ticks.
        double radius = 6.6000000000000005;
        // The ground ring's fade-in argument runs 0..1 from tick 4 to 14 and its fade-out argument
        // from 17 to 21.
        float trailA = (float) (ProtoChoreo.smooth((artTime - 4.0) / 10.0)
                * (1.0 - ProtoChoreo.smooth((artTime - 17.0) / 4.0)));
        if (trailA > 0f) {
            // swirl is how much of the full turn the arcs cover, from 0 at tick 4; its argument
            // reaches 1 at 15.
            double swirl = Math.PI * 2 * ProtoChoreo.smooth((artTime - 4.0) / 11.0);
            arc(buffer, pose, pivot, radius, 0.14, 0, swirl, VIOLET, 0.55f * trailA, 96);
            arc(buffer, pose, pivot, radius - 0.5, 0.05, 0, swirl, WHITE, 0.35f * trailA, 96);
            // Twelve tick marks rotate with the clock. A mark is skipped once its angle, wrapped
            // to one turn, lies beyond the drawn part.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2 * i / 12 + clock * 0.02;
                if (angle % (Math.PI * 2) > swirl) continue;
                // Each mark spans from 0.25 inside the ring to 0.35 outside it.
                Vec3 ray = pivot.m_82520_(Math.cos(angle) * (radius - 0.25), 0, Math.sin(angle) * (radius - 0.25));
                Vec3 hand = pivot.m_82520_(Math.cos(angle) * (radius + 0.35), 0, Math.sin(angle) * (radius + 0.35));
                band(buffer, pose, ray, hand, 0.05, WHITE, 0.6f * trailA);
            }
        }

        // Glow and inward-swirling streaks around the grip during the build-up.
        float torusA = (float) (ProtoChoreo.smooth((artTime - 3.0) / 12.0)
                * (1.0 - ProtoChoreo.smooth((artTime - 16.0) / 2.0)));
        // The build-up glow and streaks ride on weapon 0's grip. Their fade-in argument runs 0..1
        // from tick 3 to 15 and the fade-out from 16 to 18.
        if (torusA > 0f) {
            Vec3 rise = frame.weapons()[0].grip();
            glow(buffer, pose, camera, rise, 0.6 + 1.1 * torusA,
                    VIOLET[0], VIOLET[1], VIOLET[2], 0.45f * torusA);
            // Seeded from the cast origin's hash, so the 22 streaks have the same parameters every
            // frame.
            Random sky = new Random(cast.origin().hashCode());
            for (int i = 0; i < 22; i++) {
                // Each streak's age cycles through 0..1 at its own rate of 0.05 to 0.09 per clock
                // unit.
                double age = (sky.nextDouble() + clock * (0.05 + sky.nextDouble() * 0.04)) % 1.0;
                double around = sky.nextDouble() * Math.PI * 2 + age * 3.0;
                // Radius and height shrink to 0 as age nears 1, so streaks spiral inward while
                // brightening (alpha grows with age).
                double spread = 3.2 * (1.0 - age);
                double lift = (sky.nextDouble() - 0.4) * 2.0 * (1.0 - age);
                Vec3 at = rise.m_82520_(Math.cos(around) * spread, lift, Math.sin(around) * spread);
                // The streak's tail sits 0.25 radians behind and 10% farther out than its head.
                streak(buffer, pose, camera,
                        rise.m_82520_(Math.cos(around - 0.25) * spread * 1.1, lift * 1.1,
                                 Math.sin(around - 0.25) * spread * 1.1),
                        at, 0.035, WHITE[0], WHITE[1], WHITE[2], 0f, torusA * (float) age);
            }
        }

        // A white core above the body with expanding rings at the release.
        if (artTime >= 15.5 && artTime < 21.0) {
            // The core burst lasts 5.5 ticks from 15.5. appear falls linearly, and the glow uses
            // its square.
            float appear = (float) (1.0 - (artTime - 15.5) / 5.5);
            Vec3 core = frame.body().m_82520_(0, 3.7, 0);
            glow(buffer, pose, camera, core, 0.9 + (artTime - 15.5) * 0.25,
                    WHITE[0], WHITE[1], WHITE[2], 0.6f * appear * appear);
            // Two horizontal rings around the core, growing 1.4 and 1.2 per tick.
            ring(buffer, pose, core, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    0.8 + (artTime - 15.5) * 1.4, 0.12, VIOLET[0], VIOLET[1], VIOLET[2], appear, 64);
            ring(buffer, pose, core, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    0.6 + (artTime - 15.5) * 1.2, 0.03, WHITE[0], WHITE[1], WHITE[2], appear, 64);
        }

        // A fading trail behind the flying blade's tip.
        if (artTime > 16.0 && artTime < 40.0) {
            // The tip trail is sampled every 0.2 ticks for up to 41 samples, and not before tick
            // 16.
            Vec3 prevTip = null;
            for (int i = 0; i <= 40; i++) {
                double earlier = time - i * 0.2;
                if (earlier < 16) break;
                Vec3[] span = ProtoChoreo.edge(0, ProtoChoreo.frame(cast, earlier, clock - i * 0.2)
                        .weapons()[0]);
                Vec3 tip = span[span.length - 1];
                if (prevTip != null) {
                    // Alpha falls linearly along the trail from 0.7 at the newest segment.
                    float fadeA = 0.7f * (1f - (i - 1) / 40f);
                    float fadeB = 0.7f * (1f - i / 40f);
                    streak(buffer, pose, camera, prevTip, tip, 0.05, WHITE[0], WHITE[1], WHITE[2], fadeA, fadeB);
                    streak(buffer, pose, camera, prevTip, tip, 0.22, VIOLET[0], VIOLET[1], VIOLET[2], fadeA * 0.35f, fadeB * 0.35f);
                }
                prevTip = tip;
            }
        }
        // A full ring around the pivot after the release.
        if (artTime > 16.0 && artTime < 46.0) {
            // A full ring at 0.4 inside the build-up radius. Its fade-in argument runs 0..1 from
            // 16 to 19 and the fade-out from 32 to 46.
            float beltA = (float) (ProtoChoreo.smooth((artTime - 16.0) / 3.0)
                    * (1.0 - ProtoChoreo.smooth((artTime - 32.0) / 14.0)));
            double spread = radius - 0.4;
            arc(buffer, pose, pivot, spread, 0.5, 0, Math.PI * 2,
                    VIOLET, 0.18f * beltA, 96);
            arc(buffer, pose, pivot, spread, 0.06, 0, Math.PI * 2,
                    WHITE, 0.4f * beltA, 96);
        }
    }

    /**
     * The Rising Cross: a crossed ground mark at the anchor during the
     * wind-up, a dashed preview of the leap, a charge glow between the
     * swords, and the slam's flare, rings, cross marks and debris.
     */
    private static void cross(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                              ProtoChoreo.Cast cast, double artTime, double time,
                              double clock) {
        ProtoChoreo.Frame frame = ProtoChoreo.frame(cast, time, clock);
        // forward is the horizontal direction from the origin to the anchor.
        Vec3 spanAxis = cast.anchor().m_82546_(cast.origin()).m_82542_(1, 0, 1);
        // If origin and anchor nearly share a horizontal position, the direction falls back to
        // (0,0,1).
        Vec3 forward = spanAxis.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : spanAxis.m_82541_();
        Vec3 sideways = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // The landing spot is the anchor lifted 0.05 off the ground.
        Vec3 spot = cast.anchor().m_82520_(0, 0.05, 0);

        // The pulsing cross mark and a shrinking ring at the landing spot.
        float slashA = (float) (ProtoChoreo.smooth((artTime - 10.0) / 5.0)
                * (1.0 - ProtoChoreo.smooth((artTime - 23.0) / 2.0)));
        // The cross mark's fade-in argument runs 0..1 from tick 10 to 15 and its fade-out from 23
        // to 25.
        if (slashA > 0f) {
            // A pulse between 0.5 and 1.0 driven by the clock.
            float pulse = 0.75f + 0.25f * Mth.m_14031_((float) clock * 0.8f);
            for (int side = -1; side <= 1; side += 2) {
                // The two arms run along forward ± sideways, the diagonals between them, each 2.2
                // out from the spot.
                Vec3 out = forward.m_82549_(sideways.m_82490_(side)).m_82541_().m_82490_(2.2);
                band(buffer, pose, spot.m_82546_(out), spot.m_82549_(out), 0.18,
                        VIOLET, 0.5f * slashA * pulse);
                band(buffer, pose, spot.m_82546_(out), spot.m_82549_(out), 0.04,
                        WHITE, 0.8f * slashA * pulse);
            }
            // The ring shrinks from 2.6 to 1.8 as its argument goes 0..1 between ticks 10 and 23.
            ring(buffer, pose, spot, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    2.6 - 0.8 * ProtoChoreo.smooth((artTime - 10.0) / 13.0), 0.06,
                    WHITE[0], WHITE[1], WHITE[2], 0.6f * slashA, 64);
        }

        // Dashed preview of the body's path through the leap.
        if (artTime > 13.0 && artTime < 20.0) {
            // The leap preview shows between ticks 13 and 20.
            float show = (float) (ProtoChoreo.smooth((artTime - 13.0) / 2.0)
                    * (1.0 - ProtoChoreo.smooth((artTime - 18.5) / 1.5)));
            Vec3 prev = null;
            for (int i = 0; i <= 24; i++) {
                // Samples the body path from tick 18 to 26, raised 1.6.
                Vec3 at = ProtoChoreo.frame(cast, 18.0 + 8.0 * i / 24.0, clock).body().m_82520_(0, 1.6, 0);
                // Dashes are revealed progressively: sample i shows when i/24 ≤ (artTime − 13)/4,
                // so half are shown at 15 and all by 17.
                if (prev != null && i % 2 == 1 && i / 24.0 <= (artTime - 13.0) / 4.0) {
                    streak(buffer, pose, camera, prev, at, 0.05, WHITE[0], WHITE[1], WHITE[2], 0.7f * show,
                            0.7f * show);
                }
                prev = at;
            }
        }

        // Charge glow between the two swords before the strike.
        if (frame.charge() > 0.05f && artTime < 23.0) {
            // The charge glow sits between the grips of weapons 1 and 2, raised 1.4, and scales
            // with the frame's charge.
            Vec3 between = frame.weapons()[1].grip().m_82549_(frame.weapons()[2].grip()).m_82490_(0.5)
                    .m_82520_(0, 1.4, 0);
            glow(buffer, pose, camera, between, 0.5 + 1.0 * frame.charge(), VIOLET[0], VIOLET[1], VIOLET[2],
                    0.5f * frame.charge());
            flare(buffer, pose, camera, between, 0.6 + 1.4 * frame.charge(), 0.04, WHITE[0], WHITE[1], WHITE[2],
                    0.8f * frame.charge());
        }

        // A slash along the ground toward the body after the landing.
        double slid = artTime - 31.0;
        // The ground slash toward the body is drawn from tick 31 for 10 ticks.
        if (slid >= 0 && slid < 10.0) {
            float fade = (float) (1.0 - slid / 10.0);
            // The direction runs between the spot and the body with the vertical component
            // removed, falling back to forward when they coincide.
            Vec3 toward = spot.m_82546_(frame.body().m_82520_(0, 0, 0).m_82542_(1, 0, 1)
                    .m_82520_(0, spot.f_82480_, 0)).m_82542_(1, 0, 1);
            Vec3 line = toward.m_82556_() < 1e-4 ? forward : toward.m_82541_();
            if (slid < 3.0) {
                glow(buffer, pose, camera, spot.m_82520_(0, 0.6, 0), 1.4, WHITE[0], WHITE[1], WHITE[2],
                        0.7f * (1f - (float) slid / 3f));
                flare(buffer, pose, camera, spot.m_82520_(0, 0.6, 0), 2.4, 0.06, WHITE[0], WHITE[1], WHITE[2],
                        1f - (float) slid / 3f);
            }
            // The slash draws itself over 1.2 ticks, reaching 2.0 behind the spot and 2.8 ahead of
            // it.
            double drawn = Math.min(1.0, slid / 1.2);
            band(buffer, pose, spot.m_82546_(line.m_82490_(2.0 * drawn)), spot.m_82549_(line.m_82490_(2.8 * drawn)),
                    0.3, VIOLET, 0.4f * fade);
            band(buffer, pose, spot.m_82546_(line.m_82490_(2.0 * drawn)), spot.m_82549_(line.m_82490_(2.8 * drawn)),
                    0.05, WHITE, 0.9f * fade);
        }

        // The slam.
        double struck = artTime - 24.0;
        // The slam starts at tick 24. One tick after the 23 the landing pulse uses.
        if (struck >= 0) {
            // ground sits 0.1 above the anchor, 0.05 higher than spot.
            Vec3 ground = new Vec3(spot.f_82479_, spot.f_82480_ + 0.05, spot.f_82481_);
            // The white glow and flare last 4 ticks and grow with struck.
            if (struck < 4.0) {
                float fade = (float) (1.0 - struck / 4.0);
                glow(buffer, pose, camera, ground.m_82520_(0, 1.0, 0), 2.2 + struck, WHITE[0], WHITE[1], WHITE[2],
                        0.85f * fade);
                flare(buffer, pose, camera, ground.m_82520_(0, 1.0, 0), 3.5 + struck * 2.0, 0.08, WHITE[0], WHITE[1],
                        WHITE[2], fade);
            }
            // Two rings expand 0.5 and 0.42 per tick over 12 ticks.
            if (struck < 12.0) {
                float fade = (float) (1.0 - struck / 12.0);
                ring(buffer, pose, ground, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.8 + struck * 0.5,
                        0.3 * fade + 0.05, VIOLET[0], VIOLET[1], VIOLET[2], 0.8f * fade, 72);
                ring(buffer, pose, ground, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.6 + struck * 0.42, 0.06,
                        WHITE[0], WHITE[1], WHITE[2], fade, 72);
            }
            // An upright cross of streaks above the impact.
            if (struck < 14.0) {
                // The upright cross is centred 1.3 up and 0.5 along forward from ground.
                Vec3 centre = ground.m_82520_(0, 1.3, 0).m_82549_(forward.m_82490_(0.5));
                // The arms reach full length 2.6 within 1.5 ticks.
                float grown = (float) Math.min(1.0, struck / 1.5);
                float fade = (float) (1.0 - ProtoChoreo.smooth((struck - 4.0) / 10.0));
                for (int side = -1; side <= 1; side += 2) {
                    // The arms are tilted halfway between sideways and straight up.
                    Vec3 arm = sideways.m_82490_(side).m_82520_(0, 1.0, 0).m_82541_().m_82490_(2.6 * grown);
                    streak(buffer, pose, camera, centre.m_82546_(arm), centre.m_82549_(arm), 0.5 * fade, VIOLET[0],
                            VIOLET[1], VIOLET[2], 0.45f * fade, 0.45f * fade);
                    streak(buffer, pose, camera, centre.m_82546_(arm), centre, 0.09 * fade + 0.02, WHITE[0], WHITE[1],
                            WHITE[2], 0f, fade);
                    streak(buffer, pose, camera, centre, centre.m_82549_(arm), 0.09 * fade + 0.02, WHITE[0], WHITE[1],
                            WHITE[2], fade, 0f);
                }
            }
            // The crossed ground mark left by the slam.
            float marked = (float) (1.0 - ProtoChoreo.smooth((struck - 6.0) / 22.0));
            // The crossed ground mark has no end tick here; its fade argument runs 0..1 from 6 to
            // 28 ticks after the slam.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 dir = forward.m_82549_(sideways.m_82490_(side)).m_82541_();
                // The mark's arms reach 3.2 within 2 ticks.
                double reach = 3.2 * Math.min(1.0, struck / 2.0);
                band(buffer, pose, ground.m_82546_(dir.m_82490_(reach)), ground.m_82549_(dir.m_82490_(reach)), 0.32,
                        VIOLET, 0.35f * marked);
                band(buffer, pose, ground.m_82546_(dir.m_82490_(reach)), ground.m_82549_(dir.m_82490_(reach)), 0.06,
                        WHITE, 0.85f * marked);
            }
            if (struck < 10.0) {
                // Debris arcing out of the impact.
                Random random = new Random(cast.anchor().hashCode());
                // Seeded from the anchor's hash, so the 26 pieces fly the same way each frame.
                for (int i = 0; i < 26; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double out = 0.12 + random.nextDouble() * 0.25;
                    double up = 0.18 + random.nextDouble() * 0.3;
                    // Each piece lives 6 to 10 ticks and is skipped after that.
                    double life = 6.0 + random.nextDouble() * 4.0;
                    if (struck > life) continue;
                    // Each piece flies outward linearly and follows a parabola upward. With up 0.3
                    // at struck 5 its height is 1.5 − 0.75 = 0.75.
                    Vec3 head = ground.m_82520_(Math.cos(angle) * out * struck, up * struck - 0.03 * struck * struck,
                            Math.sin(angle) * out * struck);
                    // The tail is the same path evaluated 0.8 ticks earlier. Alpha fades toward
                    // the head's end of life.
                    streak(buffer, pose, camera,
                            ground.m_82520_(Math.cos(angle) * out * (struck - 0.8),
                            up * (struck - 0.8) - 0.03 * (struck - 0.8) * (struck - 0.8), Math.sin(angle) * out * (struck - 0.8)), head,
                            0.03, WHITE[0], WHITE[1], WHITE[2], 0f, (float) (1.0 - struck / life));
                }
                // Short violet columns rising around the impact.
                float fade = (float) (1.0 - struck / 10.0);
                // Five columns 1.26 radians apart (5 × 1.26 ≈ one turn), 0.6 from the centre,
                // lengthening as fade drops.
                for (int i = 0; i < 5; i++) {
                    Vec3 foot = ground.m_82520_(Math.cos(i * 1.26) * 0.6, 0, Math.sin(i * 1.26) * 0.6);
                    streak(buffer, pose, camera, foot, foot.m_82520_(0, 3.5 + i * 0.6 * (1f - fade), 0),
                            0.12 * fade, VIOLET[0], VIOLET[1], VIOLET[2], 0.6f * fade, 0f);
                }
            }
        }
    }

    /**
     * The Sword Suite: tells before each contact, the ground slam's ring and
     * slash, the sheet between the crossed blades, the burst where they meet,
     * the outline of the cross and the final afterglow of the main blade.
     */
    private static void suite(VertexConsumer buffer, Matrix4f pose, Vec3 camera,
                                      ProtoChoreo.Cast cast, double artTime, double time,
                                      double clock) {
        ProtoChoreo.Frame frame = ProtoChoreo.frame(cast, time, clock);

        // Tells before each contact: a flare at the tip and a dashed preview
        // of the tip path.
        for (int contact : ProtoSuite.CONTACTS) {
            // Each suite contact gets a 10-tick lead-in on weapon 0.
            double until = contact - artTime;
            if (until <= 0 || until > 10.0) continue;
            float fade = (float) (1.0 - until / 10.0);
            Vec3[] span = ProtoChoreo.edge(0, frame.weapons()[0]);
            Vec3 tip = span[span.length - 1];
            // The tip flare grows with the square of fade, from 0.25 to 1.15 in radius.
            flare(buffer, pose, camera, tip, 0.25 + 0.9 * fade * fade, 0.03,
                    WHITE[0], WHITE[1], WHITE[2], 0.4f + 0.6f * fade);
            glow(buffer, pose, camera, tip, 0.3 + 0.5 * fade,
                    VIOLET[0], VIOLET[1], VIOLET[2], 0.4f * fade);
            Vec3 peak = null;
            // 13 tip samples from 3 ticks before to 3 after the contact give six dashes.
            for (int i = 0; i <= 12; i++) {
                Vec3[] point = ProtoChoreo.edge(0, ProtoChoreo.frame(cast,
                        contact - 3 + 6.0 * i / 12, clock).weapons()[0]);
                Vec3 out = point[point.length - 1];
                if (peak != null && i % 2 == 1) {
                    streak(buffer, pose, camera, peak, out, 0.04,
                            WHITE[0], WHITE[1], WHITE[2], 0.55f * fade, 0.55f * fade);
                }
                peak = out;
            }
        }

        // The ground slam at 62: a flare, a ring and a slash under the tip.
        double slammed = artTime - 62.0;
        // The slam effects last 24 ticks from tick 62.
        if (slammed >= 0 && slammed < 24.0) {
            // The tip is sampled at 62.5 and dropped to the anchor height plus 0.05.
            Vec3[] span = ProtoChoreo.edge(0, ProtoChoreo.frame(cast, 62.5, clock)
                    .weapons()[0]);
            Vec3 tip = span[span.length - 1];
            Vec3 ground = new Vec3(tip.f_82479_, cast.anchor().f_82480_ + 0.05, tip.f_82481_);
            // rise holds 1 for 6 ticks; its fade argument then runs 0..1 over 18 more.
            float rise = (float) (1.0 - ProtoChoreo.smooth((slammed - 6.0) / 18.0));
            if (slammed < 3.0) {
                flare(buffer, pose, camera, ground.m_82520_(0, 0.4, 0), 2.2, 0.06,
                        WHITE[0], WHITE[1], WHITE[2], 1f - (float) slammed / 3f);
            }
            // The ring grows to 2.9 by 10 ticks after the slam and is gone by then.
            ring(buffer, pose, ground, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    0.4 + Math.min(slammed, 10.0) * 0.25, 0.12,
                    VIOLET[0], VIOLET[1], VIOLET[2], 0.6f * rise * (float) Math.max(0, 1 - slammed / 10.0), 48);
            // The slash direction falls back to (0,0,1) when anchor and origin nearly coincide
            // horizontally.
            Vec3 dir = cast.anchor().m_82546_(cast.origin()).m_82542_(1, 0, 1);
            Vec3 outward = dir.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
            Vec3 across = new Vec3(-outward.f_82481_, 0, outward.f_82479_);
            // The slash draws over 1.5 ticks: 0.8 back and 2.2 forward, plus a short crossbar 0.9
            // each way.
            double drawn = Math.min(1.0, slammed / 1.5);
            band(buffer, pose, ground.m_82546_(outward.m_82490_(0.8 * drawn)),
                    ground.m_82549_(outward.m_82490_(2.2 * drawn)), 0.22, VIOLET, 0.45f * rise);
            band(buffer, pose, ground.m_82546_(outward.m_82490_(0.8 * drawn)),
                    ground.m_82549_(outward.m_82490_(2.2 * drawn)), 0.04, WHITE, 0.9f * rise);
            band(buffer, pose, ground.m_82546_(across.m_82490_(0.9 * drawn)),
                    ground.m_82549_(across.m_82490_(0.9 * drawn)), 0.03, WHITE, 0.6f * rise);
        }

        // A faint sheet between the two crossed blades with bright bands
        // drifting along it.
        float swept = (float) (ProtoChoreo.smooth((artTime - 138.0) / 10.0)
                * (1.0 - ProtoChoreo.smooth((artTime - 163.5) / 3.0)));
        // The sheet's fade-in argument runs 0..1 from tick 138 to 148 and its fade-out from 163.5
        // to 166.5.
        if (swept > 0f) {
            Vec3[] sword = ProtoChoreo.edge(1, frame.weapons()[1]);
            Vec3[] lance = ProtoChoreo.edge(2, frame.weapons()[2]);
            // Sword point i is paired with lance point rungs − 1 − i, so the two edges are joined
            // in opposite order. The lance edge needs at least as many points as the sword's.
            int rungs = sword.length;
            int sheets = 8;
            for (int rung = 0; rung + 1 < rungs; rung++) {
                for (int sheet = 0; sheet < sheets; sheet++) {
                    // Eight strips between the two blades per rung.
                    double ta = (double) sheet / sheets;
                    double tb = (double) (sheet + 1) / sheets;
                    Vec3 toA = sword[rung].m_165921_(lance[rungs - 1 - rung], ta);
                    Vec3 toB = sword[rung].m_165921_(lance[rungs - 1 - rung], tb);
                    Vec3 fromA = sword[rung + 1].m_165921_(lance[rungs - 2 - rung], ta);
                    Vec3 fromB = sword[rung + 1].m_165921_(lance[rungs - 2 - rung], tb);
                    // drift cycles each strip's bright band along the rungs, offset 0.37 per
                    // strip.
                    double drift = (clock * 0.12 + sheet * 0.37) % 1.0;
                    float brightA = swept * (float) (0.06 + 0.10
                            * Math.pow(Math.sin(Math.PI * (rung / (double) rungs - drift + 1.0) % 1.0), 6.0));
                    float brightB = swept * (float) (0.06 + 0.10
                            * Math.pow(Math.sin(Math.PI * ((rung + 1) / (double) rungs - drift + 1.0) % 1.0), 6.0));
                    // Each quad spans strip positions ta..tb between rungs, with brightness taken
                    // per rung edge.
                    vertex(buffer, pose, toA, VIOLET, brightA);
                    vertex(buffer, pose, toB, VIOLET, brightA);
                    vertex(buffer, pose, fromB, VIOLET, brightB);
                    vertex(buffer, pose, fromA, VIOLET, brightB);
                }
            }
        }

        // A burst of violet streaks where the two blades meet at 164.
        double joined = artTime - 164.0;
        // The burst lasts 10 ticks at the meeting point of the two blade midpoints sampled at tick
        // 164.
        if (joined >= 0 && joined < 10.0) {
            ProtoChoreo.Frame met = ProtoChoreo.frame(cast, 164.0, clock);
            Vec3[] sword = ProtoChoreo.edge(1, met.weapons()[1]);
            Vec3[] lance = ProtoChoreo.edge(2, met.weapons()[2]);
            Vec3 crossing = sword[sword.length / 2].m_165921_(lance[lance.length / 2], 0.5);
            float rush = (float) (1.0 - joined / 10.0);
            // Seeded from the anchor's hash plus 5, so the burst differs from the slam debris
            // seeded from the anchor alone.
            Random joinedSpark = new Random(cast.anchor().hashCode() + 5);
            for (int i = 0; i < 18; i++) {
                // Directions are flattened in the third component to 30% before normalising.
                Vec3 away = new Vec3(joinedSpark.nextDouble() - 0.5, joinedSpark.nextDouble() - 0.5,
                        (joinedSpark.nextDouble() - 0.5) * 0.3).m_82541_();
                // Each streak reaches farther with time at its own speed of 0.35 to 0.65 per tick.
                double reach = 0.6 + joined * (0.35 + joinedSpark.nextDouble() * 0.3);
                streak(buffer, pose, camera, crossing.m_82549_(away.m_82490_(reach * 0.5)),
                        crossing.m_82549_(away.m_82490_(reach)), 0.04,
                        VIOLET[0], VIOLET[1], VIOLET[2], 0f, rush);
            }
            glow(buffer, pose, camera, crossing, 0.8 + joined * 0.2,
                    WHITE[0], WHITE[1], WHITE[2], 0.6f * rush * rush);
        }

        // The outline of the crossed blades and a band along the ground ahead.
        float traced = (float) (ProtoChoreo.smooth((artTime - 136.0) / 8.0)
                * (1.0 - ProtoChoreo.smooth((artTime - 164.0) / 6.0)));
        // The outline's fade-in argument runs 0..1 from tick 136 to 144 and its fade-out from 164
        // to 170.
        if (traced > 0f) {
            Vec3[] sword = ProtoChoreo.edge(1, frame.weapons()[1]);
            Vec3[] lance = ProtoChoreo.edge(2, frame.weapons()[2]);
            // Each blade's first and last edge points are crossed over: one blade's last point is
            // joined to the other blade's first.
            Vec3 swordTip = sword[0];
            Vec3 swordGrip = sword[sword.length - 1];
            Vec3 lanceTip = lance[0];
            Vec3 lanceGrip = lance[lance.length - 1];
            streak(buffer, pose, camera, swordGrip, lanceTip, 0.035, VIOLET[0], VIOLET[1], VIOLET[2], 0.7f * traced, 0.7f * traced);
            streak(buffer, pose, camera, lanceGrip, swordTip, 0.035, VIOLET[0], VIOLET[1], VIOLET[2], 0.7f * traced, 0.7f * traced);
            glow(buffer, pose, camera, swordGrip, 0.35, WHITE[0], WHITE[1], WHITE[2], 0.6f * traced);
            glow(buffer, pose, camera, lanceGrip, 0.35, WHITE[0], WHITE[1], WHITE[2], 0.6f * traced);
            // The ground band starts under the body at the anchor's height plus 0.05 and runs 7
            // along the origin-to-anchor direction.
            Vec3 floor = frame.body().m_82542_(1, 0, 1).m_82520_(0, cast.anchor().f_82480_ + 0.05, 0);
            Vec3 span = cast.anchor().m_82546_(cast.origin()).m_82542_(1, 0, 1);
            Vec3 reach = floor.m_82549_((span.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : span.m_82541_()).m_82490_(7.0));
            // The band starts later than the outline, with its fade-in argument running from tick
            // 146 to 154.
            float planeA = traced * (float) ProtoChoreo.smooth((artTime - 146.0) / 8.0);
            band(buffer, pose, floor, reach, 0.55, VIOLET, 0.18f * planeA);
            band(buffer, pose, floor, reach, 0.03, WHITE, 0.7f * planeA);
        }

        // Afterglow of the main blade: a streak from the chest to the tip,
        // with a flare and a ring just after 164.
        double afterglow = artTime - 164.0;
        // The afterglow starts a tick before 164 and lasts until 172, sampled at 164.5.
        if (afterglow >= -1.0 && afterglow < 8.0) {
            ProtoChoreo.Frame post = ProtoChoreo.frame(cast, 164.5, clock);
            Vec3[] spine = ProtoChoreo.edge(0, post.weapons()[0]);
            // The same grip + 2.55 × axis point used for weapon 0's tip elsewhere.
            Vec3 at = post.weapons()[0].grip().m_82549_(post.weapons()[0].axis().m_82490_(2.55));
            Vec3 hub = post.body().m_82520_(0, 2.0, 0);
            // fade stays 1 during the tick before 164 and falls linearly over the 8 after it.
            float fade = (float) Math.max(0, 1.0 - Math.max(0, afterglow) / 8.0);
            streak(buffer, pose, camera, hub, at, 0.07 * fade + 0.02,
                    WHITE[0], WHITE[1], WHITE[2], 0.2f * fade, fade);
            // For 3 ticks after 164, a flare and a ring at the tip, growing 0.5 per tick.
            if (afterglow >= 0 && afterglow < 3.0) {
                flare(buffer, pose, camera, at, 2.0, 0.05, WHITE[0], WHITE[1], WHITE[2],
                        1f - (float) afterglow / 3f);
                ring(buffer, pose, at, new Vec3(0, 1, 0), new Vec3(1, 0, 0).m_82537_(new Vec3(0, 1, 0))
                        .m_82549_(new Vec3(1, 0, 0)).m_82541_(), 0.3 + afterglow * 0.5, 0.06,
                        VIOLET[0], VIOLET[1], VIOLET[2], 1f - (float) afterglow / 3f, 32);
            }
            if (spine.length == 0) {
                return;
            }
        }
    }

    // ---- Helpers ----------------------------------------------------------

    /** Cubic ease-out over the unit interval. */
    static double easeOut3(double t) {
        // Input is bounded to 0..1 first. 0.5 gives 1 − 0.125 = 0.875, so most growth happens
        // early.
        return 1.0 - Math.pow(1.0 - Math.max(0.0, Math.min(1.0, t)), 3.0);
    }

    /**
     * Linear per-channel blend: t 0 gives a, t 1 gives b. A new array is returned, so the shared
     * colours are never modified.
     */
    static float[] mix(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Unpacks a colour array for ProtoMesh.vertex.
     */
    static void vertex(VertexConsumer buffer, Matrix4f pose, Vec3 at, float[] color, float alpha) {
        ProtoMesh.vertex(buffer, pose, at, color[0], color[1], color[2], alpha);
    }

    /** A camera-facing ribbon between two world points. */
    static void streak(VertexConsumer buffer, Matrix4f pose, Vec3 camera, Vec3 a, Vec3 b,
                               double width, float r, float g, float blue, float aA, float aB) {
        // The ribbon's sideways direction is built from the segment and the direction toward the
        // camera.
        Vec3 across = b.m_82546_(a).m_82537_(camera.m_82546_(a));
        // A degenerate sideways vector draws nothing. Either all four vertices are emitted or
        // none, which keeps the buffer in four-vertex groups.
        if (across.m_82556_() < 1e-10) return;
        // width is the full ribbon width, split evenly to either side. Alpha aA applies at end a
        // and aB at end b.
        Vec3 half = across.m_82541_().m_82490_(width * 0.5);
        ProtoMesh.vertex(buffer, pose, a.m_82546_(half), r, g, blue, aA);
        ProtoMesh.vertex(buffer, pose, a.m_82549_(half), r, g, blue, aA);
        ProtoMesh.vertex(buffer, pose, b.m_82549_(half), r, g, blue, aB);
        ProtoMesh.vertex(buffer, pose, b.m_82546_(half), r, g, blue, aB);
    }

    /** An additive camera-facing glow disc as a radial fan. */
    static void glow(VertexConsumer buffer, Matrix4f pose, Vec3 camera, Vec3 at,
                             double radius, float r, float g, float blue, float alpha) {
        // Glows too faint to see are skipped.
        if (alpha <= 0.003f) return;
        Vec3 toCamera = camera.m_82546_(at).m_82541_();
        Vec3 u = ProtoMesh.perpendicular(toCamera);
        Vec3 v = toCamera.m_82537_(u).m_82541_();
        // Fourteen slices, each emitted as four vertices with the centre repeated. The centre
        // carries the alpha and the rim carries 0.
        int sides = 14;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            Vec3 p0 = at.m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = at.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
            ProtoMesh.vertex(buffer, pose, at, r, g, blue, alpha);
            ProtoMesh.vertex(buffer, pose, p0, r, g, blue, 0f);
            ProtoMesh.vertex(buffer, pose, p1, r, g, blue, 0f);
            ProtoMesh.vertex(buffer, pose, at, r, g, blue, alpha);
        }
    }

    /** A screen-cross flare: four streaks out from a point. */
    static void flare(VertexConsumer buffer, Matrix4f pose, Vec3 camera, Vec3 at,
                              double radius, double width, float r, float g, float blue, float alpha) {
        // Four arms along both billboard axes in both directions. Each is a streak twice the given
        // width, fading from alpha at the centre to 0 at its tip.
        if (alpha <= 0.003f) return;
        Vec3 toCamera = camera.m_82546_(at).m_82541_();
        Vec3 u = ProtoMesh.perpendicular(toCamera);
        Vec3 v = toCamera.m_82537_(u).m_82541_();
        for (Vec3 axis : new Vec3[]{u, v}) {
            for (int s = -1; s <= 1; s += 2) {
                streak(buffer, pose, camera, at, at.m_82549_(axis.m_82490_(s * radius)), width * 2.0, r, g, blue, alpha, 0f);
            }
        }
    }

    /** A soft-edged ring in the plane spanned by {@code a} and {@code b}. */
    static void ring(VertexConsumer buffer, Matrix4f pose, Vec3 center, Vec3 a, Vec3 b,
                             double radius, double width, float r, float g, float blue, float alpha, int sides) {
        if (alpha <= 0.003f) return;
        // Each of the sides segments emits two quads, one fading inward and one outward from the
        // centre line. 48 sides give 96 quads.
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            Vec3 d0 = a.m_82490_(Math.cos(a0)).m_82549_(b.m_82490_(Math.sin(a0)));
            Vec3 d1 = a.m_82490_(Math.cos(a1)).m_82549_(b.m_82490_(Math.sin(a1)));
            // Inner and outer halves fading from the centre line.
            for (int side = -1; side <= 1; side += 2) {
                ProtoMesh.vertex(buffer, pose, center.m_82549_(d0.m_82490_(radius)), r, g, blue, alpha);
                ProtoMesh.vertex(buffer, pose, center.m_82549_(d0.m_82490_(radius + side * width)), r, g, blue, 0f);
                ProtoMesh.vertex(buffer, pose, center.m_82549_(d1.m_82490_(radius + side * width)), r, g, blue, 0f);
                ProtoMesh.vertex(buffer, pose, center.m_82549_(d1.m_82490_(radius)), r, g, blue, alpha);
            }
        }
    }

    /** A horizontal soft-edged arc between two angles. */
    static void arc(VertexConsumer buffer, Matrix4f pose, Vec3 center, double radius, double width,
                            double a0, double a1, float[] rgb, float peak, int sides) {
        // A reversed or empty angle range, or a negligible peak, draws nothing.
        if (peak <= 0.003f || a1 <= a0) return;
        // Segment count is proportional to the angle covered, at least 2. The 100° bands with 64
        // sides per turn get 17 segments; a full turn at 96 gets 96.
        int steps = Math.max(2, (int) (sides * (a1 - a0) / (Math.PI * 2)));
        for (int i = 0; i < steps; i++) {
            double c0 = a0 + (a1 - a0) * i / steps, c1 = a0 + (a1 - a0) * (i + 1) / steps;
            for (int side = -1; side <= 1; side += 2) {
                // Points are offset from the centre only in the first and third components, so
                // arcs stay horizontal at the centre's height.
                vertex(buffer, pose, center.m_82520_(Math.cos(c0) * radius, 0, Math.sin(c0) * radius), rgb, peak);
                vertex(buffer, pose, center.m_82520_(Math.cos(c0) * (radius + side * width), 0, Math.sin(c0) * (radius + side * width)), rgb, 0f);
                vertex(buffer, pose, center.m_82520_(Math.cos(c1) * (radius + side * width), 0, Math.sin(c1) * (radius + side * width)), rgb, 0f);
                vertex(buffer, pose, center.m_82520_(Math.cos(c1) * radius, 0, Math.sin(c1) * radius), rgb, peak);
            }
        }
    }

    /** A horizontal soft-edged band from {@code a} to {@code b}. */
    static void band(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b,
                             double half, float[] rgb, float peak) {
        Vec3 span = b.m_82546_(a);
        // side is built from span with a zero middle component. A span with no extent in the other
        // two components returns without drawing.
        Vec3 side = new Vec3(span.f_82481_, 0, -span.f_82479_);
        if (side.m_82556_() < 1e-10) return;
        Vec3 offset = side.m_82541_().m_82490_(half);
        // Two quads mirrored about the centre line, each from transparent outer edges to peak
        // alpha along the a–b line, so the cross-section is brightest in the middle.
        vertex(buffer, pose, a.m_82549_(offset), rgb, 0f);
        vertex(buffer, pose, b.m_82549_(offset), rgb, 0f);
        vertex(buffer, pose, b, rgb, peak);
        vertex(buffer, pose, a, rgb, peak);
        vertex(buffer, pose, a, rgb, peak);
        vertex(buffer, pose, b, rgb, peak);
        vertex(buffer, pose, b.m_82546_(offset), rgb, 0f);
        vertex(buffer, pose, a.m_82546_(offset), rgb, 0f);
    }
}
