/*
 * Derives ground-contact events from a cast's motion timeline and renders what they leave behind.
 * advance builds a Plan once per entity and cast by sampling the timeline every 0.5 time units. It
 * then fires dust, sparks, craters and scorch marks for the touches whose time falls between its
 * previous and current call. scorches prunes and draws the shared MARKS list, embers adds glow to
 * lit marks, and pools draws glow under a lit actor every frame. Both PLANS and MARKS are emptied
 * through bind whenever the client level object changes.
 */
package com.example.mymod.prototype.client;

import com.example.mymod.prototype.MotionActor;
import com.example.mymod.prototype.MotionTimeline;
import com.example.mymod.prototype.ProtoArt;
import com.example.mymod.prototype.ProtoArts;
import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Ground contact effects for prototype casts. Touch points are derived from
 * the cast's own frames: where a blade edge or the body meets the ground while
 * moving fast enough, block dust is thrown up and, for lit actors, sparks fly.
 * Hard blade contacts leave scorch marks that fade out over time; lit marks
 * also glow for a while. Lit weapons cast soft glow pools onto the ground
 * below them. Marks are per-level render state and are cleared when the
 * level changes.
 */
public final class ProtoGround {
    /**
     * Marks older than this are dropped in scorches; the scorch fade input runs from 0 at age 60
     * to 1 at age 120, the age at which the mark is removed.
     */
    private static final double MARK_LIFE = 120.0;

    /**
     * t is the timeline time of the contact, at sits on the ground surface, hard scales dust,
     * crater and mark size, and blade separates weapon-edge contacts from body contacts.
     */
    private record Touch(double t, Vec3 at, double hard, boolean blade) {}

    /**
     * seed fixes the random petal and band shapes, so a mark looks the same on every frame.
     */
    private record Mark(Vec3 at, double born, double size, long seed,
                        float[] tint, boolean lit) {}

    /** Contact plan for one entity, precomputed once per cast. */
    private static final class Plan {
        final MotionTimeline cast;
        final long start;
        final List<Touch> touches;
        /**
         * Timeline time up to which touches have already fired; touches at or before it are
         * skipped.
         */
        double fired = -1;

        Plan(MotionTimeline cast, long start, List<Touch> touches) {
            this.cast = cast;
            this.start = start;
            this.touches = touches;
        }
    }

    /**
     * Weak keys let an entity's plan be dropped once the entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, Plan> PLANS = new WeakHashMap<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    private static ClientLevel ownerLevel;

    /**
     * Compares by identity, so a null level (no world loaded) also counts as a change and clears
     * all state.
     */
    private static void bind(ClientLevel level) {
        if (ownerLevel != level) {
            ownerLevel = level;
            PLANS.clear();
            MARKS.clear();
        }
    }

    private ProtoGround() {}

    /**
     * Uses the heightmap top of the point's block column only if it is within 12 blocks of the
     * point vertically; for example, a point at 70 over a top of 64 gives 64, while a top of 90
     * gives the fallback, which callers pass as the cast anchor's height.
     */
    static double ground(ClientLevel level, Vec3 at, double fallback) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                Mth.m_14107_(at.f_82479_), Mth.m_14107_(at.f_82481_));
        return Math.abs(y - at.f_82480_) < 12 ? y : fallback;
    }

    /**
     * Compares each sample with the one 0.5 earlier, so speed is distance divided by 0.5. A blade
     * touch needs an edge point at most 0.3 above the ground, speed of at least 0.7 and 1.5 time
     * units since that weapon's last touch; hard is min(2.5, speed/1.5), so speed 3 gives 2.0.
     */
    private static List<Touch> plan(ClientLevel level, MotionTimeline cast) {
        List<Touch> out = new ArrayList<>();
        ProtoArt art = cast instanceof ProtoChoreo.Cast c ? c.art() : ProtoArt.NONE;
        double anchorY = cast.anchor().f_82480_;
        ProtoChoreo.Frame prev = cast.frame(0, 0);
        // Starting at -9 lets the first contact of each weapon and of the body pass the cooldown
        // checks.
        double[] lastHit = {-9, -9, -9};
        double lastBody = -9;
        for (double t = 0.5; t < cast.length(); t += 0.5) {
            ProtoChoreo.Frame f = cast.frame(t, t);
            for (int sword = 0; sword < 3; sword++) {
                if (!cast.weaponVisible(sword)) continue;
                Vec3[] cur = ProtoChoreo.edge(sword, f.weapons()[sword]);
                Vec3[] was = ProtoChoreo.edge(sword, prev.weapons()[sword]);
                for (int s = 0; s < cur.length; s++) {
                    double ground = ground(level, cur[s], anchorY);
                    double speed = cur[s].m_82554_(was[s]) / 0.5;
                    boolean down = cur[s].f_82480_ - ground <= 0.3;
                    if (!down || speed < 0.7 || t - lastHit[sword] < 1.5) continue;
                    lastHit[sword] = t;
                    out.add(new Touch(t, new Vec3(cur[s].f_82479_, ground, cur[s].f_82481_),
                            Math.min(2.5, speed / 1.5), true));
                    // Only the first qualifying edge point of a weapon counts per sample step.
                    break;
                }
            }
            // Body strikes: only when the body is near the ground and truly moving.
            Vec3 body = f.body();
            double bodyGround = ground(level, body, anchorY);
            double bodySpeed = body.m_82554_(prev.body()) / 0.5;
            // Body hard is capped at 1.2, and body touches are not blades, so they never reach the
            // crater threshold of 1.6 or leave marks.
            if (body.f_82480_ - bodyGround < 2.4 && bodySpeed > 0.9 && t - lastBody >= 1.0) {
                lastBody = t;
                out.add(new Touch(t, new Vec3(body.f_82479_, bodyGround, body.f_82481_),
                        Math.min(1.2, bodySpeed / 2.5), false));
            }
            prev = f;
        }
        // Charge art: two fan-shaped arcs of blade touches in front of the
        // caster, the inner arc landing slightly before the outer one.
        if (cast instanceof ProtoChoreo.Cast c && art == ProtoArt.CHARGE) {
            Vec3 o = ProtoArts.fanOrigin(c);
            Vec3 frontV = new Vec3(-Math.sin(Math.toRadians(c.yaw())), 0,
                    Math.cos(Math.toRadians(c.yaw())));
            // At yaw 0, frontV is (0,0,1) and rightV is (-1,0,0).
            Vec3 rightV = new Vec3(-frontV.f_82481_, 0, frontV.f_82479_);
            for (int i = 0; i < 9; i++) {
                double a = Math.toRadians(-50 + 100 * i / 8.0);
                for (double radius : new double[]{3.5, 6.5}) {
                    Vec3 p = o.m_82549_(frontV.m_82490_(Math.cos(a) * radius))
                            .m_82549_(rightV.m_82490_(Math.sin(a) * radius));
                    out.add(new Touch(58 + radius * 0.35, new Vec3(p.f_82479_,
                            ground(level, p, anchorY), p.f_82481_),
                            radius > 5 ? 1.6 : 1.0, true));
                }
            }
        }
        return out;
    }

    /**
     * Fires the contact events reached since the last call and records
     * scorch marks for hard blade contacts.
     */
    public static void advance(MotionActor a, double fired, double now) {
        Minecraft mc = Minecraft.m_91087_();
        // Binding before the null check means leaving a world also clears plans and marks.
        bind(mc.f_91073_);
        if (mc.f_91073_ == null) return;
        LivingEntity owner = a.motionEntity();
        long start = a.castStart();
        Plan plan = PLANS.get(owner);
        // A new plan starts just below the current time, so touches in (fired-0.01, fired] still
        // fire but earlier touches of a cast joined midway are not replayed.
        if (plan == null || !plan.cast.equals(a.motion()) || plan.start != start) {
            plan = new Plan(a.motion(), start, plan(mc.f_91073_, a.motion()));
            plan.fired = fired - 0.01;
            PLANS.put(owner, plan);
        }
        // Returning without storing fired means a time that moves backwards cannot re-fire touches
        // until it passes the old value again.
        if (fired <= plan.fired) return; // no progress since the last call
        for (Touch touch : plan.touches) {
            if (touch.t <= plan.fired || touch.t > fired) continue;
            dust(mc.f_91073_, touch, a.lit());
            if (!a.lit() && touch.blade && touch.hard >= 1.6) {
                // Only for unlit actors; at hard 1.6 the crater arguments are 1.7 and 0.85.
                SiegebreakerFx.crater(touch.at, 0.9 + 0.5 * touch.hard,
                        0.45 + 0.25 * touch.hard);
            }
            if (touch.blade && touch.hard >= 0.9) {
                // Mark size is 0.5+0.45*hard, for example 1.22 at hard 1.6; the seed mixes touch
                // time and entity id, and a purple default tint is used when the actor has none.
                MARKS.add(new Mark(touch.at, now, 0.5 + 0.45 * touch.hard,
                        (long) (touch.t * 131) + owner.m_19879_(),
                        a.tint() != null ? a.tint() : new float[]{0.62f, 0.38f, 1f},
                        a.lit()));
            }
        }
        plan.fired = fired;
    }

    private static void dust(ClientLevel level, Touch touch, boolean lit) {
        // Samples the block half a unit below the surface point so the dust takes on the ground
        // block's look.
        BlockPos pos = BlockPos.m_274561_(touch.at.f_82479_, touch.at.f_82480_ - 0.5, touch.at.f_82481_);
        BlockState state = level.m_8055_(pos);
        // Seeded from touch time and packed block position, so the same touch always produces the
        // same burst.
        Random rand = new Random((long) (touch.t * 977) + pos.m_121878_());
        // Truncated, so hard 1.0 gives 12 particles and hard 2.5 gives 22; air blocks emit no
        // dust, but lit actors still get sparks.
        int count = (int) (5 + 7 * touch.hard);
        if (!state.m_60795_()) {
            var dustBurst = new BlockParticleOption(ParticleTypes.f_123794_, state);
            for (int i = 0; i < count; i++) {
                double a = rand.nextDouble() * Math.PI * 2;
                double speed = 0.08 + rand.nextDouble() * 0.18 * touch.hard;
                level.m_7106_(dustBurst,
                        touch.at.f_82479_ + Math.cos(a) * 0.3, touch.at.f_82480_ + 0.1,
                        touch.at.f_82481_ + Math.sin(a) * 0.3,
                        Math.cos(a) * speed, 0.12 + rand.nextDouble() * 0.2 * touch.hard,
                        Math.sin(a) * speed);
            }
        }
        if (!lit) return; // sparks only for lit actors
        int sparks = touch.blade ? 6 : 3;
        for (int i = 0; i < sparks; i++) {
            // Sparks are spread evenly around the circle, each jittered within half of its slot.
            double a = Math.PI * 2 * (i + rand.nextDouble() * 0.5) / sparks;
            double speed = 0.06 + 0.06 * touch.hard;
            level.m_7106_(ParticleTypes.f_123759_,
                    touch.at.f_82479_, touch.at.f_82480_ + 0.15, touch.at.f_82481_,
                    Math.cos(a) * speed, 0.01, Math.sin(a) * speed);
        }
    }

    // ---- marks --------------------------------------------------------------

    static void scorches(MultiBufferSource.BufferSource buffers,
                         Matrix4f pose, Vec3 cam, double now) {
        Minecraft mc = Minecraft.m_91087_();
        bind(mc.f_91073_);
        // Pruning happens here before drawing; embers relies on this pass to drop expired marks.
        MARKS.removeIf(m -> now - m.born > MARK_LIFE);
        if (MARKS.isEmpty()) return;
        VertexConsumer out = buffers.m_6299_(SCORCH);
        for (Mark m : MARKS) {
            // Before age 60 the input to smooth is negative; its input reaches 1 at age 120.
            float fade = (float) (1.0 - ProtoChoreo.smooth((now - m.born - 60) / 60));
            Vec3 c = m.at.m_82520_(0, 0.015, 0);
            Random rand = new Random(m.seed);
            int petals = 14;
            double[] wob = new double[petals];
            // Each petal radius is between 0.65 and 1.2 times the mark size, taken from the mark's
            // seed.
            for (int i = 0; i < petals; i++) wob[i] = m.size * (0.65 + rand.nextDouble() * 0.55);
            for (int i = 0; i < petals; i++) {
                double a0 = Math.PI * 2 * i / petals, a1 = Math.PI * 2 * (i + 1) / petals;
                Vec3 p0 = c.m_82520_(Math.cos(a0) * wob[i], 0, Math.sin(a0) * wob[i]);
                Vec3 p1 = c.m_82520_(Math.cos(a1) * wob[(i + 1) % petals],
                        0, Math.sin(a1) * wob[(i + 1) % petals]);
                // Soot triangle: dark core fading to transparent at the rim.
                ProtoMesh.vertex(out, pose, c, 0.04f, 0.02f, 0.06f, 0.72f * fade);
                ProtoMesh.vertex(out, pose, p0, 0.05f, 0.03f, 0.07f, 0);
                ProtoMesh.vertex(out, pose, p1, 0.05f, 0.03f, 0.07f, 0);
                ProtoMesh.vertex(out, pose, c, 0.04f, 0.02f, 0.06f, 0.72f * fade);
            }
        }
        buffers.m_109912_(SCORCH);
    }

    /** Lit marks glow: a tinted ring plus five radial bands, fading out. */
    static void embers(VertexConsumer out, Matrix4f pose, Vec3 cam, double now) {
        for (Mark m : MARKS) {
            if (!m.lit) continue;
            float fade = (float) Math.pow(Math.max(0, 1 - (now - m.born) / 50), 1.5);
            if (fade <= 0.01f) continue;
            Vec3 c = m.at.m_82520_(0, 0.03, 0);
            Random rand = new Random(m.seed + 7);
            ProtoFx.ring(out, pose, c, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    m.size * 0.8, m.size * 0.35, m.tint[0], m.tint[1], m.tint[2], 0.45f * fade, 24);
            for (int i = 0; i < 5; i++) {
                double a = rand.nextDouble() * Math.PI * 2,
                        d = m.size * (0.8 + rand.nextDouble() * 0.9);
                ProtoFx.band(out, pose, c, c.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d),
                        0.05, new float[]{0.9f, 0.75f, 1.0f}, 0.7f * fade);
            }
        }
    }

    /**
     * Soft glow pools on the ground beneath each visible weapon and the body
     * of a lit actor. Each pool's alpha falls off with the source's height
     * above the ground and scales with its glow; the pool widens with height.
     */
    public static void pools(VertexConsumer out, Matrix4f pose, ClientLevel level,
                             MotionActor a, ProtoChoreo.Frame fr) {
        if (!a.lit()) return; // inert weapons cast nothing
        // The anchor height is the fallback for columns whose heightmap top is far from the
        // source.
        double anchorY = a.motion().anchor().f_82480_;
        for (int i = 0; i < 3; i++) {
            if (!a.motion().weaponVisible(i)) continue;
            Vec3[] edge = ProtoChoreo.edge(i, fr.weapons()[i]);
            Vec3 at = edge[edge.length / 2]; // middle of the edge
            // The first weapon casts a full-size pool and the others 0.7; brighter glow raises
            // gain from 0.35 up to 1.0.
            pool(out, pose, level, at, anchorY, 0.35 + 0.65 * fr.weapons()[i].glow(),
                    i == 0 ? 1.0 : 0.7);
        }
        // The body pool sits 2.05 above the body point and its gain follows the frame's charge.
        pool(out, pose, level, fr.body().m_82520_(0, 2.05, 0), anchorY,
                0.35 + 0.65 * fr.charge(), 0.9);
    }

    /**
     * Sources more than 0.5 below or 7 above the ground are skipped. alpha is gain*(1-h/7)^2*0.32
     * and radius is (1.3+0.55h)*scale, with h clamped at 0; at gain 1, h 3.5 and scale 1 this
     * gives alpha 0.08 and radius 3.225.
     */
    private static void pool(VertexConsumer out, Matrix4f pose, ClientLevel level,
                             Vec3 at, double fallback, double gain, double scale) {
        double ground = ground(level, at, fallback);
        double height = at.f_82480_ - ground;
        if (height < -0.5 || height > 7.0) return;
        float alpha = (float) (gain * Math.pow(1 - Math.max(0, height) / 7.0, 2) * 0.32);
        if (alpha < 0.01f) return;
        double radius = (1.3 + 0.55 * Math.max(0, height)) * scale;
        // Lifted 0.025 above the surface, between the 0.015 of scorches and the 0.03 of embers.
        Vec3 c = new Vec3(at.f_82479_, ground + 0.025, at.f_82481_);
        int seg = 20;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            ProtoMesh.vertex(out, pose, c, 0.62f, 0.4f, 1f, alpha);
            ProtoMesh.vertex(out, pose, c.m_82520_(Math.cos(a0) * radius, 0, Math.sin(a0) * radius),
                    0.5f, 0.3f, 1f, 0);
            ProtoMesh.vertex(out, pose, c.m_82520_(Math.cos(a1) * radius, 0, Math.sin(a1) * radius),
                    0.5f, 0.3f, 1f, 0);
            ProtoMesh.vertex(out, pose, c, 0.62f, 0.4f, 1f, alpha);
        }
    }

    /** Translucent render type for the ground scorch marks. */
    static final net.minecraft.client.renderer.RenderType SCORCH = Types.scorch();

    /**
     * Extending RenderType gives access to its protected factory and state constants, which
     * scorch() uses.
     */
    private static final class Types extends net.minecraft.client.renderer.RenderType {
        static net.minecraft.client.renderer.RenderType scorch() {
            // Builds a QUADS type with a 16384 buffer size; scorches fills it with degenerate
            // quads that render as triangles.
            return m_173215_("fantasyweapons_proto_scorch",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384,
                    false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110669_(f_110119_)
                            .m_110691_(false));
        }

        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean a,
                      boolean t, Runnable on, Runnable off) {
            super(n, f, m, s, a, t, on, off);
        }
    }
}
