/*
 * Draws the court's world-space effects every frame and spawns its particles every client tick,
 * for each entity id that WorldEffectEntities.court returns for the current level. During render,
 * the camera position and axes are copied into static fields and the pose is shifted into
 * camera-relative space. Each entity is then sent to its own helper: statue tethers, markers for
 * aiming steeds, and the knight's skill visuals and timed sweep sequence. All geometry goes
 * through the shared BUFFERS into the GLOW and CLOTH types, which are flushed only when something
 * was drawn. The tick handler reads the same CourtSweep timing at whole ticks and scatters
 * particles over the floor swept since the previous tick.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.WorldEffectEntities;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client effects for the gentleman knight's court: sweep rays with their phantom banners,
 * statue tethers, steed aim markers, skill visuals and the matching particles.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanCourtFx {

    /** Also draw through the shader-compat late pass. */
    static {
        // The same render method is handed to ShaderCompat, so it can run from that path as well
        // as from the event bus; the skipStage check at the top of render is what gates each call.
        ShaderCompat.replayInLatePass(GentlemanCourtFx::render);
    }

    /** Additive, bloom-routed rays; the banners' cloth in its own type. */
    private static final RenderType GLOW = Glow.create();
    /**
     * Built the same way as GLOW except for its transparency argument, the missing Bloom.output()
     * step and a buffer twice the size.
     */
    private static final RenderType CLOTH = Glow.cloth();
    /**
     * Gives GLOW and CLOTH their own builders (131,072 and 262,144) plus a 256 builder for
     * anything else. One shared instance means render must finish and flush before it can be
     * reused.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(131_072), CLOTH, new BufferBuilder(262_144)),
            new BufferBuilder(256));

    /** Inner radius of a ray. */
    private static final double INNER = 2.8;
    /** Outer radius of a ray. */
    private static final double OUTER = 49.0;

    /**
     * CORE is the near-white centre of puffs and flashes, GOLD tints ordinary sweeps, tethers and
     * the helm, EMBER marks the final sweep and the closing landing ring, and ROSE colours the
     * challenge rod.
     */
    private static final Tint CORE = new Tint(1.0F, 0.97F, 0.86F);
    private static final Tint GOLD = new Tint(1.0F, 0.86F, 0.55F);
    private static final Tint EMBER = new Tint(1.0F, 0.5F, 0.3F);
    private static final Tint ROSE = new Tint(1.0F, 0.18F, 0.22F);

    /**
     * Per-frame camera state. render writes these fields before any helper runs, and puff, rod and
     * banner read them to face the camera. The defaults only cover calls made before the first
     * frame.
     */
    private static Vec3 camera = Vec3.f_82478_;
    private static Vec3 camLeft = new Vec3(1, 0, 0);
    private static Vec3 camUp = new Vec3(0, 1, 0);
    /**
     * Consumer for CLOTH, taken anew in each render call. banner passes it to PhantomBanner.draw,
     * so it is only valid inside render's try block.
     */
    private static VertexConsumer cloth;

    /** Height of the far-end puffs above the ray. */
    private static final double POLE = 3.8;

    /**
     * PETAL and GILT are emitted by winds: PETAL on non-final sweeps and GILT as drifting sparkles
     * with no motion.
     */
    private static final DustParticleOptions PETAL = new DustParticleOptions(
            new Vector3f(0.78F, 0.08F, 0.14F), 1.6F);
    private static final DustParticleOptions GILT = new DustParticleOptions(
            new Vector3f(1.0F, 0.84F, 0.45F), 1.1F);
    /** Falls around a knight while rose is active. */
    private static final DustParticleOptions VOW_PETAL = new DustParticleOptions(
            new Vector3f(0.8F, 0.06F, 0.14F), 1.3F);

    /**
     * Subclassing RenderType lets the static factories below refer to the inherited state fields
     * (f_173104_ and the rest) without qualification.
     */
    private static final class Glow extends RenderType {
        private Glow(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c,
                     boolean cb, Runnable s, Runnable e) {
            super(n, f, m, b, c, cb, s, e);
        }

        static RenderType create() {
            // Vertices use DefaultVertexFormat.f_85815_ in QUADS mode, so every helper emits
            // vertices in groups of four. Bloom.output() sends this type's output to the bloom
            // target.
            return RenderType.m_173215_("gentleman_court_glow",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131_072,
                    false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        static RenderType cloth() {
            return RenderType.m_173215_("gentleman_court_cloth",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 262_144,
                    false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    private record Tint(float r, float g, float b) {}

    private GentlemanCourtFx() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage draws, and only when a level exists and the court set is
        // non-empty.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Set<Integer> ids = WorldEffectEntities.court(mc.f_91073_);
        if (ids.isEmpty()) return;

        // Captured before any drawing because puff, rod and the banners read these statics to
        // build camera-facing quads.
        camera = mc.f_91063_.m_109153_().m_90583_();
        camLeft = new Vec3(mc.f_91063_.m_109153_().m_252775_());
        camUp = new Vec3(mc.f_91063_.m_109153_().m_253028_());
        float pt = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        boolean drew = false;

        // The translation by minus the camera puts all world coordinates below into
        // camera-relative space. The finally block undoes it even when a helper throws.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            // Both consumers are taken before the loops. A consumer for CLOTH is requested even on
            // frames that draw no banner.
            cloth = BUFFERS.m_6299_(CLOTH);
            VertexConsumer c = BUFFERS.m_6299_(GLOW);

            // A statue needs a knight to tether to. If several knights are in the set, the one
            // iterated last becomes the owner.
            GentlemanKnightEntity owner = null;
            for (int id : ids)
                if (mc.f_91073_.m_6815_(id) instanceof GentlemanKnightEntity k) owner = k;
            for (int id : ids) {
                Entity e = mc.f_91073_.m_6815_(id);
                // Statues are tethered only once an owner is known and s.m_6084_() holds.
                if (e instanceof GentlemanStatueEntity s
                        && owner != null && s.m_6084_()) {
                    tether(c, m, s, owner, pt);
                    drew = true;
                }
                // Aiming steeds get a ground marker, except ChosenSteedEntity instances, which
                // this check leaves out.
                if (e instanceof GentlemanSteedEntity g
                        && g.aiming() && !(g instanceof ChosenSteedEntity)) {
                    landing(c, m, g, pt);
                    drew = true;
                }
                if (e instanceof GentlemanKnightEntity k) {
                    // Skill visuals are drawn for every knight. The sweep sequence is drawn only
                    // while the court is running.
                    drew |= skills(c, m, k, pt, mc);
                    if (!k.courtRunning()) continue;
                    drew |= draw(c, m, k, pt);
                }
            }
        } finally {
            pose.m_85849_();
            // Flushing only when drew is true skips empty batches. CLOTH is flushed first, then
            // GLOW.
            if (drew) {
                BUFFERS.m_109912_(CLOTH);
                BUFFERS.m_109912_(GLOW);
            }
        }
    }

    /**
     * Draws every sweep that is winding up or still active at court time t. Sweeps are visited in
     * order, which assumes CourtSweep.sweepStart grows with i: the first sweep that is still more
     * than 16 ticks away ends the loop. Nothing appears before t reaches 20. y is fixed at 4.0,
     * which puts the ray surface at 4.06, the same height as landing uses in the arena.
     */
    private static boolean draw(VertexConsumer c, Matrix4f m, GentlemanKnightEntity k, float pt) {
        float t = k.courtTicks(pt);
        if (t < 20.0F) return false;
        int total = k.courtCount();
        double ox = Mth.m_14139_(pt, k.f_19790_, k.m_20185_());
        double oz = Mth.m_14139_(pt, k.f_19792_, k.m_20189_());
        double y = 4.0;
        double start = k.courtAngle();
        boolean drew = false;

        // A court count of zero or less gives no upper bound from the count, so the 64 cap and the
        // timing break end the loop.
        for (int i = 0; i < (total > 0 ? total : Integer.MAX_VALUE) && i < 64; i++) {
            int begin = CourtSweep.sweepStart(i);
            if (t < begin - 16) break;
            boolean live = total > 0 && i == total - 1;       // the last sweep
            Tint tint = live ? EMBER : GOLD;

            // Example wind-up: with begin 40 and t 30, grow is (30 - 24) / 16 = 0.375. The banner
            // alpha is then 0.3 * 0.14 ≈ 0.042, the outer puff radius is 3 * 0.825 ≈ 2.48 and the
            // core puff radius is 0.9. The outer puff shrinks while the core swells.
            if (t < begin) {
                // Before the sweep: the ray and its banner grow in over 16 ticks.
                float grow = (t - (begin - 16)) / 16.0F;
                double drawn = CourtSweep.startAngle(start, i);
                int dir = CourtSweep.direction(start, i);
                ray(c, m, ox, y, oz, drawn, grow, t, tint, dir);
                banner(c, m, ox, y, oz, drawn, 0.3F * grow * grow, t, false, dir);
                // Puffs at the far end of the ray.
                double rad = Math.toRadians(drawn);
                double bx = ox + Math.cos(rad) * OUTER, bz = oz + Math.sin(rad) * OUTER;
                double by = y + POLE;
                puff(c, m, bx, by, bz, 3.0 * (1.2 - grow), tint, 0.35F * grow);
                puff(c, m, bx, by, bz, 0.6 + 0.8 * grow, CORE, 0.9F * grow * grow);
                // A flash at the centre just before the sweep starts.
                if (grow > 0.85F)
                    puff(c, m, ox, y + 2.0, oz, 4.0, CORE, 0.25F * (grow - 0.85F) / 0.15F);
                drew = true;
            } else {
                float age = t - begin;
                // continue, not break: an earlier sweep past its 14-tick life can sit before a
                // later sweep that is still live.
                if (age > 14.0F) continue;
                // Full strength through age 8, then a linear drop to 0 at age 14. For example, age
                // 11 gives 1 - 3/6 = 0.5.
                float fade = age <= 8.0F ? 1.0F : 1.0F - (age - 8.0F) / 6.0F;
                double angle = CourtSweep.angle(start, i, age);
                int dir = CourtSweep.direction(start, i);

                // The wake covers the arc swept over the last 3 ticks, from angle(age - 3) to the
                // current angle.
                wake(c, m, ox, y, oz, CourtSweep.angle(start, i, age - 3.0F),
                        angle, 0.12F * fade, tint);
                // Fading echo banners behind the leading one.
                double drawn = CourtSweep.startAngle(start, i);
                int echoes = k.rose() ? 5 : 3;
                // Echoes trail 0.22 ticks apart and are drawn farthest first so the leader goes on
                // top. The alpha fade * 0.42 / (s + 0.5) gives 0.28 at s = 1 and 0.12 at s = 3.
                // Echoes within 0.5 degrees of the start angle, measured along dir, are skipped.
                for (int s = echoes; s >= 1; s--) {
                    double a = CourtSweep.angle(start, i, age - s * 0.22F);
                    if ((a - drawn) * dir <= 0.5) continue;
                    if ((angle - a) * dir <= 0) continue;   // never ahead of the leader
                    banner(c, m, ox, y, oz, a, fade * 0.42F / (s + 0.5F),
                            t - s * 0.22F, false, dir);
                }
                // Only the leading banner of the last sweep gets the dying flag.
                banner(c, m, ox, y, oz, angle, fade, t, live, dir);
                drew = true;
            }
        }
        return drew;
    }

    /** A flat ray on the floor from INNER to OUTER, with chevron streaks along it. */
    private static void ray(VertexConsumer c, Matrix4f m, double ox, double y, double oz,
                            double degrees, float grow, float t, Tint tint, int dir) {
        // fwd points outward along the ray. rgt is perpendicular to it, with its sign flipped by
        // dir so the chevrons face the direction of the sweep.
        double rad = Math.toRadians(degrees);
        double fwdX = Math.cos(rad), fwdZ = Math.sin(rad);
        double rgtX = -fwdZ * dir, rgtZ = fwdX * dir;
        double yy = y + 0.06;
        // Edge alpha scales with grow: 0 at grow 0, up to 0.8 times the pulsing factor at full
        // growth.
        float edge = 0.8F * grow * (0.75F + 0.25F * Mth.m_14031_(t * 1.4F));
        // The half-width widens from 0.22 at grow 0 to 0.47 at grow 1.
        double half = 0.22 + 0.25 * grow;
        quad(c, m, ox + fwdX * INNER + rgtX * half, yy, oz + fwdZ * INNER + rgtZ * half,
                ox + fwdX * OUTER + rgtX * half, yy, oz + fwdZ * OUTER + rgtZ * half,
                ox + fwdX * OUTER - rgtX * half, yy, oz + fwdZ * OUTER - rgtZ * half,
                ox + fwdX * INNER - rgtX * half, yy, oz + fwdZ * INNER - rgtZ * half,
                tint, edge, edge);

        // Streaks along the ray.
        for (double d = INNER + 4.0; d < OUTER; d += 5.0) {
            double px = ox + fwdX * d, pz = oz + fwdZ * d;
            double back = 1.4 * grow;
            quad(c, m, px + fwdX * 0.7, yy, pz + fwdZ * 0.7,
                    px + rgtX * back, yy, pz + rgtZ * back,
                    px + rgtX * back + fwdX * 0.35, yy, pz + rgtZ * back + fwdZ * 0.35,
                    px + fwdX * 1.05, yy, pz + fwdZ * 1.05,
                    tint, edge * 0.8F, edge * 0.8F);
            quad(c, m, px - fwdX * 0.7, yy, pz - fwdZ * 0.7,
                    px + rgtX * back, yy, pz + rgtZ * back,
                    px + rgtX * back - fwdX * 0.35, yy, pz + rgtZ * back - fwdZ * 0.35,
                    px - fwdX * 1.05, yy, pz - fwdZ * 1.05,
                    tint, edge * 0.8F, edge * 0.8F);
        }

    }

    private static void banner(VertexConsumer c, Matrix4f m, double ox, double y, double oz,
                               double deg, float alpha, float t, boolean dying, int dir) {
        // Builds a fresh View from the camera statics on every call. The glow consumer and the
        // static cloth consumer are both passed in.
        PhantomBanner.draw(c, cloth, m, new PhantomBanner.View(camera, camLeft, camUp),
                PhantomBanner.KNIGHT, ox, y, oz, deg, alpha, t, dying, dir);
    }

    /** A camera-facing disc, fading from its centre to the rim. */
    private static void puff(VertexConsumer c, Matrix4f m, double x, double y, double z,
                             double r, Tint tint, float a) {
        // Ten wedges. Each is sent as a quad whose first and last vertex are both the centre, so
        // it reads as a triangle while still filling the QUADS group of four. Alpha runs from a at
        // the centre to 0 on the rim.
        int n = 10;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            double x0 = Math.cos(a0) * r, y0 = Math.sin(a0) * r;
            double x1 = Math.cos(a1) * r, y1 = Math.sin(a1) * r;
            vertex(c, m, x, y, z, tint, a);
            // The rim is built in the camCaptured plane spanned by camLeft and camUp, so the disc
            // always faces the viewer.
            vertex(c, m, x + camLeft.f_82479_ * x0 + camUp.f_82479_ * y0,
                    y + camLeft.f_82480_ * x0 + camUp.f_82480_ * y0,
                    z + camLeft.f_82481_ * x0 + camUp.f_82481_ * y0, tint, 0F);
            vertex(c, m, x + camLeft.f_82479_ * x1 + camUp.f_82479_ * y1,
                    y + camLeft.f_82480_ * x1 + camUp.f_82480_ * y1,
                    z + camLeft.f_82481_ * x1 + camUp.f_82481_ * y1, tint, 0F);
            vertex(c, m, x, y, z, tint, a);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END and stops with no level loaded or while m_91104_ returns true.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        for (int id : WorldEffectEntities.court(mc.f_91073_)) {
            // Petals fall for any knight with rose() set, whether or not its court is running.
            if (mc.f_91073_.m_6815_(id) instanceof GentlemanKnightEntity rose && rose.rose())
                petals(mc, rose);
            if (!(mc.f_91073_.m_6815_(id) instanceof GentlemanKnightEntity k) || !k.courtRunning()) continue;
            // Partial tick 0 samples court time at the whole tick. sweepAt returns a negative
            // index when no sweep is active.
            float t = k.courtTicks(0);
            int i = CourtSweep.sweepAt(t, k.courtCount());
            if (i < 0) continue;
            boolean live = k.courtCount() > 0 && i == k.courtCount() - 1;
            float age = t - CourtSweep.sweepStart(i);
            // Passing the angles at age - 1 and age gives winds exactly the slice swept during the
            // last tick.
            winds(mc, k, CourtSweep.angle(k.courtAngle(), i, age - 1.0F),
                    CourtSweep.angle(k.courtAngle(), i, age),
                    live, CourtSweep.direction(k.courtAngle(), i));
        }
    }

    /** Petals falling around the knight. */
    private static void petals(Minecraft mc, GentlemanKnightEntity k) {
        RandomSource r = mc.f_91073_.f_46441_;
        // Two petals per tick, spread ±0.6 horizontally and 0.5 to 2.5 above the knight's base,
        // drifting down at 0.02.
        for (int i = 0; i < 2; i++)
            mc.f_91073_.m_7106_(VOW_PETAL,
                    k.m_20185_() + (r.m_188500_() - 0.5) * 1.2,
                    k.m_20186_() + 0.5 + r.m_188500_() * 2.0,
                    k.m_20189_() + (r.m_188500_() - 0.5) * 1.2,
                    0, -0.02, 0);
    }

    /**
     * Particles across the slice of the court swept since the last tick, pushed
     * sideways in the sweep's direction.
     */
    private static void winds(Minecraft mc, GentlemanKnightEntity k, double fromDeg, double toDeg,
                              boolean live, int dir) {
        ClientLevel level = mc.f_91073_;
        RandomSource r = level.f_46441_;
        // The same fixed floor height of 4.0 that draw uses. The tick uses the knight's current
        // position with no interpolation.
        double ox = k.m_20185_(), oz = k.m_20189_(), y = 4.0;
        for (int i = 0; i < 36; i++) {
            double deg = fromDeg + (toDeg - fromDeg) * r.m_188500_();
            double rad = Math.toRadians(deg);
            // The square root pushes samples outward, so the wider outer part of the slice gets
            // more of them. For example, a roll of 0.25 gives radius 2.8 + 46.2 * 0.5 = 25.9.
            double radius = INNER + (OUTER - INNER) * Math.sqrt(r.m_188500_());
            double x = ox + Math.cos(rad) * radius, z = oz + Math.sin(rad) * radius;
            // Push grows with distance, from about 0.27 at the inner radius to 0.6 at OUTER. (mx,
            // mz) is perpendicular to the radius and signed by dir, so particles drift along the
            // sweep.
            double push = 0.25 + 0.35 * (radius / OUTER);
            double mx = -Math.sin(rad) * dir, mz = Math.cos(rad) * dir;
            // i % 4 cycles through four kinds, so each kind is emitted 9 times out of the 36.
            switch (i % 4) {
                case 0 -> { // dust from the block below, if any
                    BlockPos under = BlockPos.m_274561_(x, y - 0.5, z);
                    BlockState st = level.m_8055_(under);
                    // Dust only when st.m_60795_() is false. The block state sampled at y 3.5
                    // becomes the particle's texture source.
                    if (!st.m_60795_())
                        level.m_7107_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                                x, y + 0.1, z, mx * push, 0.25, mz * push);
                }
                case 1 ->
                    level.m_7107_(ParticleTypes.f_123810_, x, y + 0.4 + r.m_188500_() * 3.4, z,
                            mx * push * 0.5, 0.02, mz * push * 0.5);
                // The final sweep swaps the petal dust for ParticleTypes.f_123744_.
                case 2 ->
                    level.m_7107_(live ? ParticleTypes.f_123744_ : PETAL,
                            x, y + 0.6 + r.m_188500_() * 3.0, z,
                            mx * push * 0.4, 0.04, mz * push * 0.4);
                default ->
                    level.m_7107_(GILT, x, y + r.m_188500_() * 3.8, z, 0, 0, 0);
            }
        }
        // One more at the leading edge, near the knight.
        double front = Math.toRadians(toDeg);
        // One more particle 3.2 blocks out along the current leading angle, 1.5 above the knight's
        // base.
        level.m_7107_(ParticleTypes.f_123766_, ox + Math.cos(front) * 3.2,
                k.m_20186_() + 1.5, oz + Math.sin(front) * 3.2, 0, 0, 0);
    }

    /** A camera-facing glowing strip between two points, bright along its axis and
     *  fading to its edges. */
    private static void rod(VertexConsumer c, Matrix4f m, Vec3 a, Vec3 b,
                            double half, Tint tint, float alpha) {
        // One segment per 4 blocks of length, kept between 1 and 8. For example, 18 blocks gives 4
        // segments and 50 blocks gives 8.
        int segments = Math.max(1, Math.min(8, (int) (a.m_82554_(b) / 4.0)));
        for (int i = 0; i < segments; i++) {
            Vec3 p0 = a.m_165921_(b, i / (double) segments);
            Vec3 p1 = a.m_165921_(b, (i + 1) / (double) segments);
            Vec3 axis = p1.m_82546_(p0);
            Vec3 toCam = camera.m_82546_(p0.m_165921_(p1, 0.5));
            // Crossing the axis with the view vector gives a width direction facing the camera.
            // When the camera lies on the axis the cross product is near zero, so straight up is
            // used instead.
            Vec3 side = axis.m_82537_(toCam);
            if (side.m_82556_() < 1.0e-8) side = new Vec3(0, 1, 0);
            side = side.m_82541_().m_82490_(half);
            // Alpha rises toward the far end.
            float at = segments == 1 ? alpha : alpha * (0.55F + 0.45F * (i + 0.5F) / segments);
            // Two quads per segment, each running from an alpha-0 outer edge to the bright axis.
            // This produces the soft falloff on both sides.
            vertex(c, m, p0.f_82479_ + side.f_82479_, p0.f_82480_ + side.f_82480_,
                    p0.f_82481_ + side.f_82481_, tint, 0F);
            vertex(c, m, p1.f_82479_ + side.f_82479_, p1.f_82480_ + side.f_82480_,
                    p1.f_82481_ + side.f_82481_, tint, 0F);
            vertex(c, m, p1.f_82479_, p1.f_82480_, p1.f_82481_, tint, at);
            vertex(c, m, p0.f_82479_, p0.f_82480_, p0.f_82481_, tint, at);
            vertex(c, m, p0.f_82479_, p0.f_82480_, p0.f_82481_, tint, at);
            vertex(c, m, p1.f_82479_, p1.f_82480_, p1.f_82481_, tint, at);
            vertex(c, m, p1.f_82479_ - side.f_82479_, p1.f_82480_ - side.f_82480_,
                    p1.f_82481_ - side.f_82481_, tint, 0F);
            vertex(c, m, p0.f_82479_ - side.f_82479_, p0.f_82480_ - side.f_82480_,
                    p0.f_82481_ - side.f_82481_, tint, 0F);
        }
    }

    /** A flat horizontal disc, brightest at its centre. */
    private static void groundDisc(VertexConsumer c, Matrix4f m, double x, double y, double z,
                                   double r, Tint tint, float a) {
        // Fourteen wedges, each a quad that repeats the centre. The rim gets half the centre
        // alpha, so the edge softens without vanishing.
        int n = 14;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            vertex(c, m, x, y, z, tint, a);
            vertex(c, m, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, tint, 0.5F * a);
            vertex(c, m, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, tint, 0.5F * a);
            vertex(c, m, x, y, z, tint, a);
        }
    }

    /** The steed's aim marker on the ground: a fixed ring, a ring closing in as the aim
     *  builds, and a faint disc under both. */
    private static void landing(VertexConsumer c, Matrix4f m, GentlemanSteedEntity g, float pt) {
        Vec3 p = g.aimPoint();
        // Charge reaches 1 at 31 aim ticks and is clamped, so 15.5 ticks gives 0.5.
        float charge = Mth.m_14036_(g.aimTicks(pt) / 31.0F, 0F, 1F);
        // The arena dimension uses a fixed height of 4.06. Anywhere else, the MOTION_BLOCKING
        // heightmap at the aim column plus 0.06 keeps the marker just above the surface.
        double y = g.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION) ? 4.06
                : g.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(p.f_82479_),
                        (int) Math.floor(p.f_82481_)) + 0.06;
        double r = 3.5;
        Tint tint = new Tint(1.0F, 0.32F, 0.25F);
        // The inner ring closes from 3.5 to 0.35 as charge goes 0 to 1; at charge 0.5 it is 1.925.
        // max(0, …) keeps its inner radius from going negative.
        double inner = r * (1.0 - 0.9 * charge);
        ringBand(c, m, p.f_82479_, y, p.f_82481_, r - 0.25, r, tint, 0.5F + 0.4F * charge);
        ringBand(c, m, p.f_82479_, y, p.f_82481_, Math.max(0.0, inner - 0.2), inner, EMBER,
                0.35F + 0.5F * charge);
        // Set 0.01 below the rings so the rings draw on top of it.
        groundDisc(c, m, p.f_82479_, y - 0.01, p.f_82481_, r, tint, 0.12F + 0.2F * charge);
    }

    /** A flat horizontal ring between two radii. */
    private static void ringBand(VertexConsumer c, Matrix4f m, double x, double y, double z,
                                 double r0, double r1, Tint tint, float a) {
        // Thirty-two flat quads at constant alpha, so the band has no gradient.
        int n = 32;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            vertex(c, m, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, tint, a);
            vertex(c, m, x + Math.cos(a0) * r1, y, z + Math.sin(a0) * r1, tint, a);
            vertex(c, m, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, tint, a);
            vertex(c, m, x + Math.cos(a1) * r0, y, z + Math.sin(a1) * r0, tint, a);
        }
    }

    /** Skill visuals: the helm's rings and ward, and the challenge rod to the skill
     *  target while not charging. */
    private static boolean skills(VertexConsumer c, Matrix4f m, GentlemanKnightEntity k, float pt,
                                  Minecraft mc) {
        boolean drew = false;
        Vec3 p = k.m_20318_(pt);
        float age = k.f_19797_ + pt;
        KnightMove move = k.move();

        // e rises over the first 0.4 seconds of the move and falls over the 0.3 seconds before
        // second 4. For example, 0.2 s and 3.85 s both give 0.5. After 4 s it is 0.
        if (move == KnightMove.HELM) {
            float e = Mth.m_14036_(k.moveSeconds(pt) / 0.4F, 0F, 1F)
                    * Mth.m_14036_((4.0F - k.moveSeconds(pt)) / 0.3F, 0F, 1F);
            double field = 1.5;
            double ring = p.f_82480_ + 3.55;
            // Four rings with radii 0.5, 0.83, 1.16 and 1.49, each 0.1 wide and stacked 0.08 apart
            // above the head.
            for (int i = 0; i < 4; i++) {
                double r = 0.5 + 0.33 * i;
                ringBand(c, m, p.f_82479_, ring + 0.08 * i, p.f_82481_, r - 0.1, r, GOLD, 0.5F * e);
            }
            groundDisc(c, m, p.f_82479_, ring + 0.02, p.f_82481_, field, GOLD, 0.25F * e);
            // Tilted spinning rings around the body.
            for (int i = 0; i < 3; i++)
                wardRing(c, m, p.m_82520_(0, 1.3, 0), 2.3,
                        i * Math.PI / 3.0 + age * 0.05, age * 0.08 + i, GOLD, 0.28F * e);
            drew = true;
        }
        int victim = k.skillTarget();
        boolean charging = move == KnightMove.CHARGE_WINDUP || move == KnightMove.CHARGE_RUN;
        // The rod needs a non-negative target id, no charge in progress, and a living entity under
        // that id in the current level.
        if (victim >= 0 && !charging && mc.f_91073_.m_6815_(victim) instanceof LivingEntity t) {
            Vec3 a = p.m_82520_(0, 1.6, 0), b = t.m_20318_(pt).m_82520_(0, 1.0, 0);
            float a2 = 0.6F + 0.3F * Mth.m_14031_(age * 0.2F);
            // A wide faint sheath under a narrow bright core, both pulsing together through a2.
            rod(c, m, a, b, 0.18, ROSE, 0.2F * a2);
            rod(c, m, a, b, 0.05, ROSE, 0.8F * a2);
            // One bead along the rod per challenge stack.
            for (int s = 0; s < k.challengeStacks(); s++) {
                // Beads sit at 0.3, 0.5, 0.7 … of the way from the knight toward the target, one
                // per stack.
                Vec3 mark = a.m_165921_(b, 0.3 + 0.2 * s);
                puff(c, m, mark.f_82479_, mark.f_82480_, mark.f_82481_, 0.35, ROSE, 0.9F);
                puff(c, m, mark.f_82479_, mark.f_82480_, mark.f_82481_, 0.12, GOLD, 0.9F);
            }
            drew = true;
        }
        return drew;
    }

    /** A ring of rods tilted by {@code tilt}, starting at phase {@code spin}. */
    private static void wardRing(VertexConsumer c, Matrix4f m, Vec3 center, double r,
                                 double tilt, double spin, Tint tint, float a) {
        // Thirty-seven points for 36 rods, so the last point lands back on the first and closes
        // the ring. The first pass only seeds prev.
        int n = 36;
        double ct = Math.cos(tilt), st = Math.sin(tilt);
        Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            double ang = spin + Math.PI * 2 * i / n;
            double u = Math.cos(ang) * r, v = Math.sin(ang) * r;
            // u runs along x, while v is split between y by sin(tilt) and z by cos(tilt). Tilt 0
            // lies flat in xz; tilt π/2 stands upright in xy.
            Vec3 next = new Vec3(center.f_82479_ + u, center.f_82480_ + v * st,
                    center.f_82481_ + v * ct);
            if (prev != null) rod(c, m, prev, next, 0.05, tint, a);
            prev = next;
        }
    }

    /** A pulsing gold rod from a statue to the knight: a wide soft sheath around a
     *  narrow bright core. */
    private static void tether(VertexConsumer c, Matrix4f m,
                               GentlemanStatueEntity statue, GentlemanKnightEntity knight, float pt) {
        Vec3 a = statue.m_20318_(pt).m_82520_(0, 1.5, 0);
        Vec3 b = knight.m_20318_(pt).m_82520_(0, 1.4, 0);
        // Pulse is 0.55 plus 0.3 times the wave on the statue's own age, so each statue pulses on
        // its own timing.
        float pulse = 0.55F + 0.3F * Mth.m_14031_((statue.f_19797_ + pt) * 0.15F);
        rod(c, m, a, b, 0.35, GOLD, 0.18F * pulse);
        rod(c, m, a, b, 0.07, GOLD, 0.7F * pulse);
    }

    private static void wake(VertexConsumer c, Matrix4f m, double ox, double y, double oz,
                             double from, double to, float a, Tint tint) {
        // Copies the local Tint into PhantomBanner's own Tint type, which the wake call takes.
        PhantomBanner.wake(c, m, PhantomBanner.KNIGHT, ox, y, oz, from, to, a,
                new PhantomBanner.Tint(tint.r(), tint.g(), tint.b()));
    }

    private static void quad(VertexConsumer c, Matrix4f m, double x0, double y0, double z0,
                             double x1, double y1, double z1, double x2, double y2, double z2,
                             double x3, double y3, double z3, Tint tint, float a0, float a1) {
        // a0 goes to the first two vertices and a1 to the last two. Callers pick the vertex order
        // so that this gives a gradient across the quad.
        vertex(c, m, x0, y0, z0, tint, a0);
        vertex(c, m, x1, y1, z1, tint, a0);
        vertex(c, m, x2, y2, z2, tint, a1);
        vertex(c, m, x3, y3, z3, tint, a1);
    }

    private static void vertex(VertexConsumer c, Matrix4f m, double x, double y, double z,
                               Tint tint, float alpha) {
        // Every call sends one finished vertex; in QUADS mode each four calls make one quad. Alpha
        // is clamped to 0..1 here, so callers may pass values outside that range.
        c.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(tint.r(), tint.g(), tint.b(), Mth.m_14036_(alpha, 0F, 1F))
                .m_5752_();
    }
}
