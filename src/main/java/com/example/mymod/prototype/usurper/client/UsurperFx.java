package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.example.mymod.prototype.usurper.UsurperKinematics;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * World-space combat effects for the Usurper: the sword itself (plain steel, or a
 * charged edge once divinity rises), plus the effects of the art currently being
 * performed, for every Usurper in the world.
 *
 * <p>Everything is drawn as transparent geometry into one shared GLOW buffer. Quads
 * fade to zero alpha at their outer edges, so no hard seams show.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperFx {

    private UsurperFx() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // When shaders defer world FX, the late pass below draws instead.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER && !ShaderCompat.deferWorldFx()) {
            draw(event.getPoseStack(), event.getPartialTick());
        }
    }

    /** The deferred pass, used when the stage event above is skipped. */
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld world) {
        draw(world.levelPose(), world.partialTick());
    }

    /**
     * All Usurpers share one consumer. Arts later in the loop, and later Usurpers, use whatever
     * consumer an earlier art handed back.
     */
    private static void draw(PoseStack ps, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (ShaderCompat.shadowPass()) return; // nothing is drawn into the shadow pass
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

        MultiBufferSource.BufferSource src = FxBuffers.get();
        ps.m_85836_();
        // Local space is world units: shift by the camera, as entity rendering does.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            // The matrix is taken after the camera shift, so every emitter can pass world
            // positions directly.
            Matrix4f m = LevelStageMatrix.forStage(ps);
            VertexConsumer b = src.m_6299_(UsurperRenderTypes.GLOW);
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (!(e instanceof UsurperEntity u) || !u.m_6084_() || u.m_20145_()) continue;
                // Comparing squared distance avoids a square root; Usurpers beyond 160 blocks are
                // skipped.
                if (u.m_20238_(cam) > 160.0 * 160.0) continue;
                UsurperFrame f = UsurperRenderer.frame(u, partialTick);
                double t = u.f_19797_ + partialTick;
                UsurperCues.tick(u, partialTick);
                // Judged by divinity: above the threshold the charged edge, otherwise plain steel.
                if (f.divinity() >= 0.2F) edge(b, m, cam, f, t);
                else steel(b, m, cam, f);
                if (u.art() == UsurperArt.FALLING_SUN) sunfall(b, m, cam, u, partialTick);
                if (u.art() == UsurperArt.SUNFALL3) sunfall3(b, m, cam, u, partialTick);
                // Some arts may switch to another buffer and hand back the consumer to keep using.
                if (u.art() == UsurperArt.ENDLESS_DAY) b = UsurperEndlessDay.draw(b, src, m, cam, u, partialTick);
                if (u.art() == UsurperArt.DESTINY) destiny(b, m, cam, u, partialTick);
                if (u.art() == UsurperArt.VICTORY) ArtVictoryFx.draw(b, m, cam, u, partialTick);
                if (u.art() == UsurperArt.ROYAL_METEOR) ArtRoyalMeteorFx.draw(b, m, cam, u, partialTick);
                // These three run for every Usurper, whatever its art.
                ArtsOfTheManFx.draw(b, m, cam, u, partialTick);
                ArtRoyalGuardFx.draw(b, m, cam, u, partialTick);
                ArtsOfTheCalamityFx.draw(b, m, cam, u, partialTick);
                if (u.art() == UsurperArt.CORONA) b = UsurperCorona.draw(b, src, m, cam, u, partialTick);
                if (u.art() == UsurperArt.UNFALLEN) unfallen(b, m, cam, u, partialTick);
                if (u.art() == UsurperArt.SUNDIAL) b = UsurperSundial.draw(b, src, m, cam, u, partialTick);

            }
        } finally {
            // This runs even when an emitter throws, so the camera shift never leaks into later
            // rendering.
            ps.m_85849_();
            src.m_109912_(UsurperRenderTypes.GLOW);
        }
    }

    // ---- The Unfallen ----

    /**
     * A ground ring after each blink, a crossed pair of streaks at the hand for each
     * throw, then at beat 62 a ground burst with radial spokes and a fading column of
     * light where the blade tip lands.
     */
    private static void unfallen(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperEntity u, float pt) {
        double lt = MotionClock.artTime(u, pt);
        UsurperChoreo.Cast cast = u.cast();
        Vec3 xa = new Vec3(1, 0, 0), za = new Vec3(0, 0, 1);
        for (int i = 0; i < UsurperChoreo.BLINK_AT.length; i++) {
            double tb = UsurperChoreo.BLINK_AT[i];
            // An expanding ring where the blink arrives.
            double d = lt - (tb + 2);
            if (d >= 0 && d < 14.0) {
                // The ring is placed from the choreography at arrival time, not from the entity's
                // current position, so it stays where the blink landed. The 0.06 lifts it just off
                // the ground.
                Vec3 at = UsurperChoreo.frame(cast, tb + 2, 0).root().m_82520_(0, 0.06, 0);
                // k runs from 0 to 1 over 14 ticks. At k = 0.5 the ring radius is 1.2 + 3.5 * 0.75
                // = 3.825.
                double k = d / 14.0;
                ring(b, m, at, xa, za, 1.2 + 3.5 * (1 - Math.pow(1 - k, 2)), 0.1 + 0.5 * (1 - k), 1f, 0.82f, 0.5f, (float) (1 - k) * 0.55f);
            }
            // Throw i, from beat j onward.
            double j = UsurperArt.UNFALLEN.beats[i];
            // Each throw appears 1.5 ticks after its beat and lasts 12 ticks. The continue only
            // skips the throw, because the ring above is already drawn.
            double age = lt - (j + 1.5);
            if (age < 0 || age > 12.0) continue;
            UsurperFrame f = UsurperChoreo.frame(cast, UsurperArt.UNFALLEN.beats[i], 0);
            // Yaw is in degrees: 0 faces +z and 90 faces -x. side is fwd turned a quarter turn in
            // the horizontal plane.
            Vec3 fwd = new Vec3(-Math.sin(Math.toRadians(f.yaw())), 0, Math.cos(Math.toRadians(f.yaw())));
            Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
            // The first two throws tilt sideways in opposite directions; the third points mostly up.
            Vec3 dir;
            // Only index 2 points up; any later throw would take the downward tilt of throw 1.
            if (i == 2) dir = new Vec3(0, 1, 0).m_82549_(fwd.m_82490_(0.3)).m_82541_();
            else dir = side.m_82520_(0, i == 0 ? 0.25 : -0.25, 0).m_82541_();
            Vec3 hand = cast.anchor().m_82520_(0, 1.15, 0);
            // Streaks extend to 2.6 each way over 2.5 ticks; flicker holds at 1 until age 4 and
            // reaches 0 at 12.
            double reach = 2.6 * Math.min(1.0, age / 2.5);
            float flicker = (float) (1.0 - Math.max(0.0, (age - 4.0) / 8.0));
            streak(b, m, cam, hand.m_82546_(dir.m_82490_(reach)), hand.m_82549_(dir.m_82490_(reach)), 0.5, 1f, 0.75f, 0.35f, 0.5f * flicker, 0.5f * flicker);
            streak(b, m, cam, hand.m_82546_(dir.m_82490_(reach)), hand.m_82549_(dir.m_82490_(reach)), 0.12, 1f, 1f, 0.92f, flicker, flicker);
        }

        // The final blow lands at beat 62 and its burst is gone by 40 ticks later.
        double g = lt - 62.0;
        if (g < 0 || g >= 40.0) return;
        Vec3 aim = UsurperChoreo.frame(cast, 62.0, 0).blade().tip();
        Vec3 at = new Vec3(aim.f_82479_, cast.anchor().f_82480_ + 0.05, aim.f_82481_);
        // p reaches 1 at 18 ticks. Over that time the ring radius grows from 0.8 to 5.3 and its
        // thickness falls from 0.52 to 0.12.
        double p = Math.min(1.0, g / 18.0);
        float vis = (float) (1.0 - g / 40.0);
        // The burst: an expanding ground ring and radial spokes.
        ring(b, m, at, xa, za, 0.8 + 4.5 * (1 - Math.pow(1 - p, 2)), 0.4 * (1 - p) + 0.12, 1f, 0.85f, 0.55f, 0.6f * vis);
        for (int i = 0; i < 12; i++) {
            double ang = i * Math.PI / 6.0 + 0.13;
            // Spoke lengths cycle through 1.2, 1.7 and 2.2 and reach full length in 4 ticks. The
            // 12 spokes sit 30° apart, offset by 0.13 radians.
            double r = (1.2 + (i % 3) * 0.5) * Math.min(1.0, g / 4.0);
            streak(b, m, cam, at, at.m_82549_(new Vec3(Math.cos(ang), 0, Math.sin(ang)).m_82490_(r)), 0.1, 1f, 0.8f, 0.4f, 0.9f * vis, 0f);
        }
        // A column of light rising from the impact, gone after 10 ticks.
        float column = (float) Math.max(0.0, 1.0 - g / 10.0);
        streak(b, m, cam, at, at.m_82520_(0, 7.0, 0), 0.9, 1f, 0.92f, 0.7f, 0.6f * column, 0f);
    }

    // ---- Destiny ----

    /** Pulses rising one after another along the cleave line, a glowing trace on the
     *  ground along it, a flash at its start and two short side flares. */
    private static void destiny(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperEntity u, float pt) {
        double lt = MotionClock.artTime(u, pt);
        double age = lt - 82.0;
        if (age < 0 || age > 30.0) return;
        // Start point and direction of the cleave line.
        Vec3[] cl = UsurperChoreo.cleaveLine(u.cast());
        Vec3 p0 = cl[0].m_82520_(0, 0.05, 0), dir = cl[1], side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        // Math.ceil(15.0) is 15, which gives 16 pulses at i = 0..15, one for each step of dir
        // along the 15-step ground trace.
        int hard = (int) Math.ceil(15.0);
        for (int i = 0; i <= hard; i++) {
            // Pulses start 0.35 ticks apart, so the last one starts at 5.25 ticks, just after the
            // trace reaches full length at 5.
            double a = age - i * 0.35;
            if (a < 0) continue;
            // grow reaches 1 after 2.5 ticks; fade holds at 1 until a = 4 and reaches 0 at a = 18.
            float grow = (float) Math.min(1.0, a / 2.5), fade = (float) Math.max(0.0, 1.0 - Math.max(0, a - 4.0) / 14.0);
            float aa = grow * fade;
            if (aa <= 0.01f) continue;
            Vec3 c = p0.m_82549_(dir.m_82490_(i));
            // A wide soft pulse with a bright core, both upright.
            double h = 3.4 * grow * (0.7 + 0.3 * fade);
            streak(b, m, cam, c, c.m_82520_(0, h, 0), 2.6, 1f, 0.85f, 0.5f, 0.55f * aa, 0f);
            streak(b, m, cam, c, c.m_82520_(0, h * 0.8, 0), 0.5, 1f, 0.97f, 0.85f, 0.9f * aa, 0f);
        }
        // The ground trace, growing along the line over the first 5 ticks.
        float ghost = (float) Math.max(0.0, 1.0 - age / 30.0);
        flat(b, m, p0, p0.m_82549_(dir.m_82490_(15.0 * Math.min(1.0, age / 5.0))), 0.9, 1f, 0.6f, 0.25f, 0.8f * ghost);
        // A flash at the start of the line.
        if (age < 6.0) {
            glow(b, m, cam, p0.m_82520_(0, 0.5, 0), 3.0 + age, 1f, 0.95f, 0.8f, (float) (1.0 - age / 6.0));
        }
        // s = -1 and s = 1 give one flare on each side, running from 0.9 to 2.5 out and swept 0.8
        // back along the line.
        for (int s = -1; s <= 1; s += 2) flat(b, m, p0.m_82549_(side.m_82490_(0.9 * s)), p0.m_82549_(side.m_82490_(2.5 * s)).m_82549_(dir.m_82490_(-0.8)), 0.25, 1f, 0.75f, 0.35f, 0.6f * ghost);
    }

    // ---- Falling Sun: the impact at beat 44 ----

    private static void sunfall(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperEntity u, float pt) {
        double lt = MotionClock.artTime(u, pt);
        sunfallAt(b, m, cam, u.cast(), lt - 44.0);
    }

    /**
     * The triple dive: a full impact at each landing, and a ring marking each dive spot
     * until shortly after it lands. The current dive's ring burns brighter; small inner
     * rings count the dive's index.
     */
    private static void sunfall3(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperEntity u, float pt) {
        double lt = MotionClock.artTime(u, pt);
        UsurperChoreo.Cast cast = u.cast();
        Vec3 xa = new Vec3(1, 0, 0), za = new Vec3(0, 0, 1);
        for (int ri = 0; ri < 3; ri++) {
            UsurperChoreo.Cast dc = UsurperChoreo.tripleDive(cast, ri);
            double land = UsurperChoreo.TRIPLE_LAND[ri];
            double dt = land - lt;
            // This is drawn before the marker check; sunfallAt limits itself to 0..22 ticks after
            // each landing.
            sunfallAt(b, m, cam, dc, lt - land);
            // The marker fades out over the 2 ticks after landing.
            if (dt < -2.0) continue;
            // surge eases in with art time. After landing it is scaled by 1 + dt/2, giving 0.5 at
            // dt = -1 and 0 at dt = -2, which matches the skip above.
            float surge = (float) (ProtoChoreo.smooth(lt / 10.0) * (dt < 0 ? 1 + dt / 2.0 : 1.0));
            // prime is non-zero only for the dive that tripleIndex reports. Its smoothed argument
            // runs from 0 at thirty ticks before landing to 1 at landing.
            float prime = UsurperChoreo.tripleIndex(lt) == ri ? (float) ProtoChoreo.smooth(1.0 - dt / 30.0) : 0f;
            Vec3 g = dc.anchor().m_82520_(0, 0.06, 0);
            // Priming shrinks the marker ring from 4.6 to 4.0, thickens it from 0.16 to 0.30, and
            // speeds its flicker from 0.4 to 1.4 radians per tick.
            ring(b, m, g, xa, za, 4.0 * (1.15 - 0.15 * prime), 0.16 + 0.14 * prime, 1f, 0.5f + 0.3f * prime, 0.2f, (0.35f + 0.5f * prime) * surge * (0.75f + 0.25f * (float) Math.sin(lt * (0.4 + prime))));
            // Dive ri gets ri + 1 inner rings, so dive 2 shows three, at radii 0.6, 1.05 and 1.5.
            for (int k = 0; k <= ri; k++) ring(b, m, g, xa, za, 0.6 + k * 0.45, 0.08, 1f, 0.75f, 0.35f, (0.4f + 0.5f * prime) * surge);
        }
    }

    /**
     * One impact: a flash, a fading pillar of light, two expanding ground rings,
     * branching ground streamers that cool from white toward gold, and sparks thrown
     * up from the impact point.
     */
    private static void sunfallAt(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperChoreo.Cast cast, double sf) {
        // sf is ticks since impact; nothing is drawn before it or after 22 ticks.
        if (sf < 0 || sf > 22.0) return;
        // The impact is centred under the blade tip at beat 44, on the cast's ground level.
        Vec3 aim = UsurperChoreo.frame(cast, 44.0, 0).blade().tip();
        // Only x and z come from the tip. The height is the cast's ground plus 0.04, so the burst
        // lies on the ground however low the tip reaches.
        Vec3 at = new Vec3(aim.f_82479_, cast.anchor().f_82480_ + 0.04, aim.f_82481_);
        Vec3 up = new Vec3(0, 1, 0), xa = new Vec3(1, 0, 0), za = new Vec3(0, 0, 1);
        // The flash at the moment of impact: one bright fade.
        float flash = (float) Math.max(0, 1.0 - sf / 4.0);
        glow(b, m, cam, at.m_82520_(0, 0.6, 0), 2.2 + 2.5 * (1 - flash), 1f, 0.9f, 0.65f, flash * flash);
        float arc = (float) Math.max(0, 1.0 - sf / 7.0);
        if (arc > 0f) {
            // The pillar: a wide soft column and a narrower bright core.
            streak(b, m, cam, at, at.m_82520_(0, 14.0 * (0.6 + 0.4 * Math.min(1.0, sf / 1.5)), 0), 2.4 * arc, 1f, 0.85f, 0.5f, 0.55f * arc, 0f);
            streak(b, m, cam, at, at.m_82520_(0, 10, 0), 0.5 * arc, 1f, 0.97f, 0.85f, arc, 0f);
        }
        for (int rr = 0; rr < 2; rr++) {
            // Two rings, the second starting 3 ticks later. Each lives 12 ticks and grows from 0.8
            // to 8.3 with a cubic ease-out.
            double u2 = (sf - rr * 3) / 12.0;
            if (u2 <= 0 || u2 >= 1) continue;
            ring(b, m, at, xa, za, 0.8 + 7.5 * (1 - Math.pow(1 - u2, 3)), 0.7 - 0.45 * u2, 1f, 0.78f, 0.4f, (float) Math.pow(1 - u2, 1.5) * (rr == 0 ? 0.9f : 0.5f));
        }
        // The streamers cool from white toward deep gold over 20 ticks.
        float cool = (float) Mth.m_14008_(sf / 20.0, 0.0, 1.0);
        // At sf = 10, cool is 0.5, which gives green 0.7, blue 0.475 and a fade of about 0.38.
        float bw = 1.0f, bg = 0.95f - 0.5f * cool, bb = 0.8f - 0.65f * cool;
        float fade = (float) Math.pow(1 - cool, 1.4);
        double R = 6.5 * (1 - Math.pow(1 - Math.min(1.0, sf / 4.0), 3));
        // Seeded by the cast position, so the pattern stays the same from frame to frame.
        Random rc = new Random(cast.anchor().hashCode());
        for (int i = 0; i < 12; i++) {
            // Streamers along the ground; every other one is shorter.
            double ang = Math.PI * 2 * i / 12 + cast.yaw() * Math.PI / 180 + rc.nextGaussian() * 0.08;
            double len = R * (i % 2 == 0 ? 1.0 : 0.7) * (0.85 + 0.3 * rc.nextDouble());
            Vec3 a = at;
            int seg = 5;
            // Each streamer walks outward in segments, its heading jittering at every step.
            for (int s = 1; s <= seg; s++) {
                ang += rc.nextGaussian() * 0.22;
                // Each point is measured from the impact centre along the current heading, so the
                // jitter bends the path without letting it wander off its radius.
                Vec3 n = at.m_82520_(Math.cos(ang) * len * s / seg, 0, Math.sin(ang) * len * s / seg);
                Vec3 flat = new Vec3(n.f_82479_, at.f_82480_, n.f_82481_);
                // The width tapers from full at the first segment to a fifth at the last.
                double tip = 1.0 - (s - 1.0) / seg;
                // A wide soft band and a bright core along the same path, tapering outward.
                flat(b, m, a, flat, 0.42 * tip, bw, bg * 0.85f, bb * 0.6f, 0.45f * fade);
                flat(b, m, a, flat, 0.12 * tip, bw, bg, bb, fade);
                a = flat;
            }
        }
        // A glowing core at the impact point.
        glow(b, m, cam, at.m_82520_(0, 0.2, 0), 1.6, 1f, bg, bb, 0.6f * fade);
        // Sparks flung up and out on ballistic arcs, dropped once they fall below the ground line.
        for (int i = 0; i < 28; i++) {
            // All three random draws happen before the skip below, so every spark takes the same
            // values each frame, and dropping one never shifts the others.
            double life = sf / (10 + 8 * rc.nextDouble());
            double ang = rc.nextDouble() * Math.PI * 2, sp = 0.18 + 0.25 * rc.nextDouble(), rise = 0.25 + 0.3 * rc.nextDouble();
            if (life >= 1.0) continue;
            // The height is rise*sf - 0.022*sf², and its slope rise - 0.044*sf gives the heading
            // below. With rise 0.4 the spark peaks near sf 9.1 and is back at ground level near sf
            // 18.2, where it is dropped.
            Vec3 p = at.m_82520_(Math.cos(ang) * sp * sf, rise * sf - 0.022 * sf * sf, Math.sin(ang) * sp * sf);
            if (p.f_82480_ < at.f_82480_) continue;
            Vec3 dir = new Vec3(Math.cos(ang) * sp, rise - 0.044 * sf, Math.sin(ang) * sp).m_82541_();
            // The tail trails 0.35 behind along the flight direction at zero alpha; the head fades
            // as 1 - life.
            streak(b, m, cam, p.m_82546_(dir.m_82490_(0.35)), p, 0.07, 1f, 0.8f, 0.45f, 0f, (float) (1 - life));
        }
    }

    /** A warm golden ribbon along the blade, reaching past the tip as the holy level
     *  rises, crowned by a soft glow. */
    private static void holySword(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperFrame f, Vec3 hand, Vec3 tip, double t) {
        float g = Mth.m_14036_(f.holy(), 0f, 1f);
        if (g < 0.02f) return;
        // The crown sits past the tip, further out the holier the blade.
        Vec3 crown = tip.m_82549_(tip.m_82546_(hand).m_82541_().m_82490_(0.6 * g));
        double scale = f.scale() / 1.5;
        // A slowly breathing ribbon from the cut start to the crown.
        streak(b, m, cam, hand, crown, 0.8 * scale * g, 1f, 0.84f, 0.5f, 0.2f * g * (0.9f + 0.1f * (float) Math.sin(t * 0.8)), 0.14f * g);
        glow(b, m, cam, crown, (0.3 + 0.3 * g) * scale, 1f, 0.95f, 0.8f, 0.35f * g);
    }

    /** A ribbon lying flat on the ground: its width runs horizontally across the segment. */
    public static void flat(VertexConsumer b, Matrix4f m, Vec3 p0, Vec3 p1,
                            double width, float r, float g, float bl, float a) {
        if (a <= 0.003f) return;
        // Crossing with up keeps the width horizontal. A vertical or zero-length segment gives no
        // side and is skipped.
        Vec3 side = p1.m_82546_(p0).m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-10) return;
        Vec3 off = side.m_82541_().m_82490_(width * 0.5);
        v(b, m, p0, r, g, bl, a);
        v(b, m, p0.m_82549_(off), r, g, bl, 0f);
        v(b, m, p1.m_82549_(off), r, g, bl, 0f);
        v(b, m, p1, r, g, bl, a);
        v(b, m, p0, r, g, bl, a);
        v(b, m, p1, r, g, bl, a);
        v(b, m, p1.m_82546_(off), r, g, bl, 0f);
        v(b, m, p0.m_82546_(off), r, g, bl, 0f);
    }

    // ---- The plain blade ----

    /** The blade in plain steel: two tapered cool edges from the cut start to the tip,
     *  their brightness depending on the viewing angle. */
    private static void steel(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperFrame f) {
        UsurperKinematics.Blade blade = f.blade();
        // The strip starts where the cut starts, not at the hand.
        Vec3 p0 = blade.hand().m_82549_(blade.axis().m_82490_(blade.cutStart())), p1 = blade.tip();
        Vec3 spine = blade.flat().m_82537_(blade.axis()).m_82541_();
        // Lifted off the flat toward the camera's side.
        Vec3 lift = blade.flat().m_82490_(Math.signum(cam.m_82546_(blade.mid()).m_82526_(blade.flat())) * 0.11);
        // The taper factor 1 - u² keeps the full half-width at the cut start and reaches 0 at the
        // tip; halfway it is 0.75.
        double half = 0.055 * blade.reach();
        float facing = (float) Math.abs(cam.m_82546_(blade.mid()).m_82541_().m_82526_(spine));
        float a = 0.22f + 0.2f * facing;
        for (int s = -1; s <= 1; s += 2) for (int i = 0; i < 6; i++) {
            double u = i / 6.0, v = (i + 1) / 6.0;
            streak(b, m, cam, p0.m_165921_(p1, u).m_82549_(spine.m_82490_(s * half * (1 - u * u))).m_82549_(lift),
                   p0.m_165921_(p1, v).m_82549_(spine.m_82490_(s * half * (1 - v * v))).m_82549_(lift),
                   0.035, 0.86f, 0.9f, 0.97f, a, a);
        }
    }

    // ---- The charged blade ----

    /**
     * The blade charged with divinity: the same tapered edges as the plain blade, each
     * drawn as three layered streaks (a soft field, the coloured edge and a hot core),
     * with a glow at the tip, the holy sword while the calamity form is still low, and a
     * few motes drifting up off the edge. The colour warms toward white as divinity rises.
     */
    private static void edge(VertexConsumer b, Matrix4f m, Vec3 cam, UsurperFrame f, double t) {
        UsurperKinematics.Blade blade = f.blade();
        float d = f.divinity();
        // Drawn from the cut's start to the tip.
        Vec3 p0 = blade.hand().m_82549_(blade.axis().m_82490_(blade.cutStart())), p1 = blade.tip();
        // At the 0.2 threshold the edge is orange (green 0.45, blue 0.12); at full divinity green
        // is 0.9 and blue 0.68.
        float cr = 1f, cg = 0.34f + 0.56f * d, cb = 0.1f + 0.58f * d * d; // warmer toward white as d rises
        // With no charge, grow is 0.72 at d = 0.2 and reaches 1 at d = 1. Charge makes up the
        // rest, capped at 1.
        float grow = Math.min(1f, 0.65f + 0.35f * d + 0.4f * f.charge());
        float beat = 0.85f + 0.15f * (float) Math.sin(t * 0.9);
        // Width runs across the blade; the strip is lifted off the flat toward the camera's side.
        Vec3 spine = blade.flat().m_82537_(blade.axis()).m_82541_();
        Vec3 lift = blade.flat().m_82490_(Math.signum(cam.m_82546_(blade.mid()).m_82526_(blade.flat())) * 0.11);
        // The taper scales with the blade's reach.
        double half = 0.055 * blade.reach();
        int segs = 8;
        for (int s = -1; s <= 1; s += 2) for (int i = 0; i < segs; i++) {
            double u = i / (double) segs, v = (i + 1) / (double) segs;
            Vec3 a = p0.m_165921_(p1, u), c = p0.m_165921_(p1, v);
            Vec3 q0 = a.m_82549_(spine.m_82490_(s * half * (1 - u * u))).m_82549_(lift);
            Vec3 q1 = c.m_82549_(spine.m_82490_(s * half * (1 - v * v))).m_82549_(lift);
            streak(b, m, cam, q0, q1, 0.5 * (0.7 + 0.5 * d), cr, cg * 0.8f, cb * 0.6f, 0.4f * grow, 0.4f * grow);   // the soft field
            streak(b, m, cam, q0, q1, 0.15, cr, cg, cb, 0.9f * grow * beat, 0.9f * grow * beat);                       // the edge, pulsing
            streak(b, m, cam, q0, q1, 0.05, 1f, 0.8f + 0.2f * d, 0.55f + 0.45f * d, grow, grow);                       // the hot core
        }
        glow(b, m, cam, p1, 0.3 + 0.3 * d, cr, cg, cb, 0.65f * grow);
        if (UsurperCalamity.form(f.divinity()) < 0.5f) holySword(b, m, cam, f, p0, p1, t);
        // A few golden motes drifting up off the edge; fixed seed keeps them stable between frames.
        Random rm = new Random(31);
        for (int i = 0; i < 10; i++) {
            // k advances 0.05 per tick, so each mote rises 0.6 over 20 ticks and then restarts.
            // Its alpha, sin(πk), is zero at both ends of the cycle, which hides the jump.
            double f0 = rm.nextDouble(), k = (t * 0.05 + rm.nextDouble()) % 1.0;
            Vec3 mote = p0.m_165921_(p1, f0).m_82520_(Math.sin(i * 1.7 + t * 0.05) * 0.1 * k, 0.6 * k, Math.cos(i * 2.3) * 0.1 * k);
            float ma = (float) (Math.sin(Math.PI * k) * 0.7 * grow);
            streak(b, m, cam, mote, mote.m_82520_(0, 0.12, 0), 0.03, 1f, 0.55f + 0.4f * d, 0.25f + 0.5f * d, 0f, ma);
        }
    }

    // ---- the shared emitters ----

    public static void v(VertexConsumer b, Matrix4f m, Vec3 pos, float r, float g, float bl, float a) {
        // Colours are only capped at 1 and alpha is clamped to 0..1, so emitters may pass
        // brightened colours.
        b.m_252986_(m, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
         .m_85950_(Math.min(1f, r), Math.min(1f, g), Math.min(1f, bl), Mth.m_14036_(a, 0f, 1f))
         .m_5752_();
    }

    /** Width is the total thickness; the ribbon turns its face toward the camera. */
    public static void streak(VertexConsumer b, Matrix4f m, Vec3 cam, Vec3 p0, Vec3 p1,
                              double width, float r, float g, float bl, float a0, float a1) {
        Vec3 axis = p1.m_82546_(p0);
        // side is perpendicular to both the segment and the line to the camera, so the ribbon
        // faces the viewer. It vanishes, and the streak is skipped, when the segment has zero
        // length or points straight at the camera.
        Vec3 side = axis.m_82537_(cam.m_82546_(p0));
        if (side.m_82556_() < 1.0E-10) return;
        Vec3 off = side.m_82541_().m_82490_(width * 0.5);
        // Two quads share the centre line, which carries a0 at p0 and a1 at p1, while the outer
        // edges sit at zero alpha.
        v(b, m, p0, r, g, bl, a0);
        v(b, m, p0.m_82549_(off), r, g, bl, 0f);
        v(b, m, p1.m_82549_(off), r, g, bl, 0f);
        v(b, m, p1, r, g, bl, a1);
        v(b, m, p0, r, g, bl, a0);
        v(b, m, p1, r, g, bl, a1);
        v(b, m, p1.m_82546_(off), r, g, bl, 0f);
        v(b, m, p0.m_82546_(off), r, g, bl, 0f);
    }

    public static void glow(VertexConsumer b, Matrix4f m, Vec3 cam, Vec3 c, double r,
                            float rr, float gg, float bb, float a) {
        // Fade out as the camera nears the centre, so the disc never fills the view.
        double far = c.m_82554_(cam), inner = 0.6 * r, outer = 1.6 * r;
        // fade is 0 at 0.6r from the centre and 1 at 2.2r, eased by smoothstep. With r = 1 at
        // distance 1.4, fade 0.5 keeps half the alpha.
        double fade = (far - inner) / outer;
        if (fade < 1.0)
            a *= (float) (fade <= 0 ? 0.0 : fade * fade * (3.0 - 2.0 * fade));
        if (a <= 0.003f) return;
        Vec3 e = cam.m_82546_(c).m_82541_();
        // The helper axis switches to x when the view is nearly vertical, so the cross product
        // never degenerates.
        Vec3 u = e.m_82537_(Math.abs(e.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 w = e.m_82537_(u).m_82541_();
        int seg = 14;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            // The centre is sent twice, which turns each quad into one triangle of the fan.
            v(b, m, c, rr, gg, bb, a);
            v(b, m, c.m_82549_(u.m_82490_(Math.cos(a0) * r)).m_82549_(w.m_82490_(Math.sin(a0) * r)), rr, gg, bb, 0f);
            v(b, m, c.m_82549_(u.m_82490_(Math.cos(a1) * r)).m_82549_(w.m_82490_(Math.sin(a1) * r)), rr, gg, bb, 0f);
            v(b, m, c, rr, gg, bb, a);
        }
    }

    /** A thick ring: inner and outer radii at zero alpha, bright crest between. */
    public static void ring(VertexConsumer b, Matrix4f m, Vec3 c, Vec3 u, Vec3 w,
                            double radius, double thickness, float r, float g, float bl, float a) {
        int seg = 64;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            Vec3 n0 = u.m_82490_(Math.cos(a0)).m_82549_(w.m_82490_(Math.sin(a0)));
            Vec3 n1 = u.m_82490_(Math.cos(a1)).m_82549_(w.m_82490_(Math.sin(a1)));
            // Each segment has one band running inward and one outward from the crest, so
            // thickness is the width on each side, not the total.
            for (int s = -1; s <= 1; s += 2) {
                v(b, m, c.m_82549_(n0.m_82490_(radius)), r, g, bl, a);
                v(b, m, c.m_82549_(n0.m_82490_(radius + s * thickness)), r, g, bl, 0f);
                v(b, m, c.m_82549_(n1.m_82490_(radius + s * thickness)), r, g, bl, 0f);
                v(b, m, c.m_82549_(n1.m_82490_(radius)), r, g, bl, a);
            }
        }
    }
}
