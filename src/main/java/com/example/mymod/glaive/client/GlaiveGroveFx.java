/*
 * Spawns and draws short-lived, client-only nature effects: roots that rise along an arc and sink
 * back, drifting leaves and petals, small sprouts, vines hanging under anchors, and sagging vine
 * tethers from casters to the targets they hold. Effect methods such as shed, lunge, heave, trunk,
 * bloom, ring and drag only append records to three static lists, seeding their randomness from
 * the tick. The client tick ages and prunes those lists and moves each leaf. Once per frame,
 * render turns every live record, plus anchors and casters gathered fresh that frame, into
 * textured boxes in one shared buffer and flushes it once.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side grove effects: roots that crest and fall, leaves that shed and drift under
 * per-particle physics, hanging vine-trunks, and vine tethers. All roots and leaves are
 * client-local and seeded, so they come out the same for the same tick.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveGroveFx {
    static {
        // render again in ShaderCompat's late pass
        ShaderCompat.replayInLatePass(GlaiveGroveFx::render);
    }

    /**
     * One render type backs every box drawn here, so a single buffer and a single flush cover
     * roots, leaves, sprouts, vines and tethers.
     */
    private static final RenderType WOOD = RenderType.m_110458_(InventoryMenu.f_39692_);
    /**
     * A private buffer source with a 131072-byte builder reserved for WOOD and a 256-byte
     * fallback, so these draws never share the game's own buffers.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(WOOD, new BufferBuilder(131072)), new BufferBuilder(256));
    /**
     * RGB tints passed to each box; WHITE leaves a sprite's own colours as they are.
     */
    private static final float[] BARK = {0.85f, 0.80f, 0.75f};
    private static final float[] LEAF = {0.42f, 0.70f, 0.30f}, LEAF_D = {0.30f, 0.55f, 0.22f}, VINE = {0.40f, 0.62f, 0.26f};
    private static final float[] WHITE = {1f, 1f, 1f};

    /**
     * Mutable per-particle state; px, py and pz hold the position from before the last tick step
     * so render can blend toward x, y and z by partial tick.
     */
    private static final class Leaf {
        double x, y, z, px, py, pz, vx, vy, vz;
        final double born, phase;
        final float size, life; final boolean petal;
        Leaf(Vec3 at, Vec3 v, double bornTick, float size, float life, boolean petal, double phase) {
            x = px = at.f_82479_; y = py = at.f_82480_; z = pz = at.f_82481_;
            vx = v.f_82479_; vy = v.f_82480_; vz = v.f_82481_;
            born = bornTick; this.size = size; this.life = life; this.petal = petal; this.phase = phase;
        }
    }

    /**
     * A root bends from one point to another, bulging up by height, with base width thick; it
     * takes grow ticks to appear, stands for stand ticks, then sinks over 8 more.
     */
    private record Root(Vec3 from, Vec3 to, float height, float thick, double born,
                        float grow, float stand, boolean log) {}
    /** A small plant grown at the site. */
    private record Sprout(Vec3 at, float size, double born, float life, int kind) {}

    /**
     * Read and written only on the client thread, by the effect methods, tick and render.
     */
    private static final List<Leaf> LEAVES = new ArrayList<>();
    private static final List<Root> ROOTS = new ArrayList<>();
    private static final List<Sprout> SPROUTS = new ArrayList<>();
    private static final int MAX_LEAVES = 500;

    private GlaiveGroveFx() {}

    /** Drops all roots, leaves and sprouts. */
    static void clear() { LEAVES.clear(); ROOTS.clear(); SPROUTS.clear(); }

    // ---- effects -------------------------------------------------------------------------------

    /** Leaves shed off the shaft points and tumble away from the centre; the higher
     *  {@code withered}, the more leaves are shed. */
    static void shed(Vec3[] shaft, Vec3 center, float withered, double tick) {
        // The seed mixes the tick with the first shaft point's z, so an identical call in the same
        // tick sheds the same leaves. An empty shaft array throws here.
        Random r = new Random((long) (tick * 11) ^ (long) (shaft[0].f_82481_ * 71));
        // The first and last shaft points never shed, so a shaft of fewer than three points gives
        // no leaves.
        for (int i = 1; i + 1 < shaft.length; i++) {
            // Shed chance per point is 0.45 + 0.4 * withered: 45% at withered 0, 85% at withered
            // 1.
            if (r.nextFloat() > 0.45f + 0.4f * withered) continue;
            Vec3 out = shaft[i].m_82546_(center).m_82541_().m_82490_(0.12 + r.nextDouble() * 0.14)
                    .m_82520_(r.nextGaussian() * 0.04, 0.04 + r.nextDouble() * 0.06, r.nextGaussian() * 0.04);
            // Birth is staggered by up to 0.6 ticks, so tick holds each leaf still until then;
            // about 12% become petals, life runs 30 to 50 ticks.
            leaf(new Leaf(shaft[i], out, tick + r.nextDouble() * 0.6,
                    0.09f + r.nextFloat() * 0.08f, 30f + r.nextFloat() * 20f, r.nextFloat() < 0.12f,
                    r.nextDouble() * 10));
        }
    }

    /** A short line of roots weaving out along {@code toward}. */
    static void lunge(Vec3 at, Vec3 toward, float length, double tick) {
        // Seeded only by the tick, so two lunges in the same tick weave the same way.
        Random r = new Random((long) (tick * 7));
        // The direction is flattened to the horizontal before use, so roots stay along the ground
        // whatever the pitch of toward.
        Vec3 fwd = new Vec3(toward.f_82479_, 0, toward.f_82481_).m_82541_();
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        for (int i = 0; i < 5; i++) {
            // Five bases start 0.6 out and step (length - 1.2) / 5; for length 4.2 that puts them
            // at 0.6, 1.2, 1.8, 2.4 and 3.0. A base with no ground under it is skipped.
            Vec3 base = ground(at.m_82549_(fwd.m_82490_(0.6 + i * (length - 1.2) / 5)));
            if (base == null) continue;
            // Sign alternates by index so successive roots cross from left to right, 0.5 to 0.9 to
            // the side.
            double weave = (i % 2 == 0 ? 1 : -1) * (0.5 + r.nextDouble() * 0.4);
            Vec3 from = base.m_82549_(side.m_82490_(weave)).m_82549_(fwd.m_82490_(-0.6));
            Vec3 to = base.m_82549_(side.m_82490_(-weave * 0.3)).m_82549_(fwd.m_82490_(0.9));
            // Each root starts 0.8 ticks after the one before, giving a rolling wave; grow 3 plus
            // stand 14 means each begins sinking 17 ticks after its own birth.
            ROOTS.add(new Root(from, to, 0.7f + r.nextFloat() * 0.5f, 0.32f, tick + i * 0.8, 3f, 14f, false));
        }
        sound(at, SoundEvents.f_144206_, 1f, 0.8f);
    }

    /** Three asymmetric trunk-like roots heave up around the given point. */
    static void heave(Vec3 around, float rise, double tick) {
        Vec3 base = ground(around);
        // With no ground hit the roots start from the given point itself, unlike drag, which then
        // draws nothing.
        if (base == null) base = around;
        // The three roots get shrinking widths (0.75, 0.5, 0.38) and start 0, 0.6 and 1.0 ticks
        // apart; only the first two use the log sprite.
        ROOTS.add(new Root(base.m_82520_(-0.9, 0, -0.3), base.m_82520_(0.2, rise, 0.1), rise * 0.15f, 0.75f, tick, 5f, 16f, true));
        ROOTS.add(new Root(base.m_82520_(0.8, 0, 0.6), base.m_82520_(-0.1, rise * 0.8f, 0), rise * 0.12f, 0.5f, tick + 0.6, 5f, 15f, true));
        ROOTS.add(new Root(base.m_82520_(0.2, 0, -1.0), base.m_82520_(0, rise * 0.65f, 0.2), rise * 0.1f, 0.38f, tick + 1.0, 5f, 14f, false));
        sound(around, SoundEvents.f_144206_, 1f, 0.7f);
        sound(around, SoundEvents.f_12630_, 0.9f, 0.7f);
    }

    /** One large trunk-root rising from the ground at the point. */
    static void trunk(Vec3 at, float height, double tick) {
        Vec3 base = ground(at);
        if (base == null) base = at;
        // A straight vertical root with almost no arc; grow 6 and stand 10 keep it up until 16
        // ticks after birth.
        ROOTS.add(new Root(base, base.m_82520_(0, height, 0), 0.05f, 0.6f, tick, 6f, 10f, true));
        sound(at, SoundEvents.f_144206_, 1f, 0.8f);
    }

    /** A leaf-and-petal puff along {@code travel} plus a few small roots. */
    static void bloom(Vec3 at, Vector3f travel, double tick) {
        // Twenty-two leaves share the start point; about 60% are petals and each lives 36 to 52
        // ticks.
        Random r = new Random((long) (tick * 31));
        Vec3 dir = new Vec3(travel.x, travel.y, travel.z).m_82541_();
        for (int i = 0; i < 22; i++) {
            Vec3 out = dir.m_82490_(0.12 + r.nextDouble() * 0.15).m_82520_(r.nextGaussian() * 0.08, 0.06 + r.nextDouble() * 0.08, r.nextGaussian() * 0.08);
            leaf(new Leaf(at, out, tick, 0.08f + r.nextFloat() * 0.06f, 36f + r.nextFloat() * 16f, r.nextFloat() < 0.6f, r.nextDouble() * 10));
        }
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        // When the side vector comes out near zero length, a fixed x axis is used instead so the
        // three roots still spread sideways.
        if (side.m_82556_() < 1e-4) side = new Vec3(1, 0, 0); else side = side.m_82541_();
        for (int i = 0; i < 3; i++) {
            // Offsets -0.55, 0 and +0.55 along the side; the middle root lifts 0.45 and the outer
            // ones 0.25.
            Vec3 off = side.m_82490_((i - 1) * 0.55).m_82520_(0, 0.25 + 0.2 * (i % 2), 0);
            ROOTS.add(new Root(at.m_82549_(dir.m_82490_(0.2)), at.m_82549_(dir.m_82490_(1.4 + 0.3 * i)).m_82549_(off),
                    0.15f, 0.13f, tick + i * 0.4, 2f, 12f, false));
        }
        sound(at, SoundEvents.f_144073_, 1f, 0.9f);
        sound(at, SoundEvents.f_271319_, 0.8f, 1f);
    }

    /** A ring of roots spreading outward from the point, with sprouts scattered across the site. */
    static void ring(Vec3 around, float radius, double tick) {
        // Ten spokes at even angles with up to 0.3 radians of jitter; each is probed from 0.5
        // above the surface.
        Random r = new Random((long) (tick * 37));
        int spokes = 10;
        for (int i = 0; i < spokes; i++) {
            double ang = Math.PI * 2 * i / spokes + r.nextDouble() * 0.3;
            Vec3 near = ground(around.m_82520_(Math.cos(ang) * radius * 0.35, 0.5, Math.sin(ang) * radius * 0.35));
            Vec3 far = ground(around.m_82520_(Math.cos(ang) * radius, 0.5, Math.sin(ang) * radius));
            // A spoke is dropped if either end finds no ground within the probe range.
            if (near == null || far == null) continue;
            // Roots at indices 0, 3, 6 and 9 use the log sprite, 4 of the 10; a stand of 30 ticks
            // keeps the ring up longer than other effects.
            ROOTS.add(new Root(near, far, 1.2f + r.nextFloat() * 0.8f, 0.4f + r.nextFloat() * 0.15f,
                    tick + r.nextDouble() * 1.5, 3f, 30f, i % 3 == 0));
        }
        // Sixteen tries at a sprout, each from 0.8 out to 0.8 + 0.8 * radius; misses are simply
        // lost. Sprouts start 4 to 12 ticks late and live 70 to 100 ticks.
        for (int i = 0; i < 16; i++) {
            double ang = r.nextDouble() * Math.PI * 2, dist = 0.8 + r.nextDouble() * radius * 0.8;
            Vec3 at = ground(around.m_82520_(Math.cos(ang) * dist, 0.5, Math.sin(ang) * dist));
            if (at != null) SPROUTS.add(new Sprout(at, 0.5f + r.nextFloat() * 0.5f,
                    tick + 4 + r.nextDouble() * 8, 70f + r.nextFloat() * 30f, r.nextInt(4)));
        }
        sound(around, SoundEvents.f_144206_, 1f, 0.6f);
        sound(around, SoundEvents.f_12630_, 1f, 0.6f);
        sound(around, SoundEvents.f_144073_, 0.8f, 0.8f);
    }

    /** A short root from the ground up to the point. */
    static void drag(Vec3 at, double tick) {
        Vec3 base = ground(at);
        // Without ground below there is no root at all.
        if (base == null) return;
        ROOTS.add(new Root(base, at, 0.4f, 0.18f, tick, 3f, 6f, false));
    }

    /**
     * Caps the pool at MAX_LEAVES by dropping from the front, so the oldest-added leaves go first
     * when a burst overflows.
     */
    private static void leaf(Leaf l) {
        LEAVES.add(l);
        while (LEAVES.size() > MAX_LEAVES) LEAVES.remove(0);
    }

    /**
     * Casts from 1.5 above down to 8 below, against collision shapes only and ignoring fluids;
     * gives the hit point, or null with no level or no block hit.
     */
    private static Vec3 ground(Vec3 near) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        BlockHitResult hit = level.m_45547_(new ClipContext(near.m_82520_(0, 1.5, 0), near.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.m_91087_().f_91074_));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
    }

    /**
     * Plays at the point with the PLAYERS source; pitch is floored at 0.6, so the 0.6 passed by
     * ring is the lowest any effect uses.
     */
    private static void sound(Vec3 at, SoundEvent s, float vol, float pitch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, s,
                SoundSource.PLAYERS, vol, Math.max(0.6f, pitch), false);
    }

    // ---- tick + render -------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at its end.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || Minecraft.m_91087_().m_91104_()) return;
        // Uses the same level time that effect methods are given as tick, so born values and ages
        // line up.
        double tick = level.m_46467_();
        // The extra 8 ticks match the sink window in root, so a root is removed only once it has
        // fully sunk.
        ROOTS.removeIf(r -> tick - r.born > r.grow + r.stand + 8);
        SPROUTS.removeIf(s -> tick - s.born > s.life);
        for (Iterator<Leaf> it = LEAVES.iterator(); it.hasNext();) {
            Leaf l = it.next();
            // Expired leaves are dropped before the birth check; a leaf with a staggered birth
            // waits in place until its tick arrives.
            if (tick - l.born > l.life) { it.remove(); continue; }
            if (tick < l.born) continue;
            // The old position is saved before moving so render can blend between ticks.
            l.px = l.x; l.py = l.y; l.pz = l.z;
            // Gravity of 0.012 per tick, capped at a falling speed of 0.06.
            l.vy = Math.max(-0.06, l.vy - 0.012);
            // Horizontal speed decays by 10% a tick while a sine drift, offset by each leaf's
            // phase, makes leaves sway apart instead of falling in step.
            l.vx = l.vx * 0.9 + Math.sin(tick * 0.3 + l.phase) * 0.012;
            l.vz = l.vz * 0.9 + Math.cos(tick * 0.27 + l.phase) * 0.012;
            l.x += l.vx; l.y += l.vy; l.z += l.vz;
            BlockPos p = BlockPos.m_274561_(l.x, l.y, l.z);
            if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) it.remove();  // leaves vanish once inside a solid block
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // ShaderCompat also replays this method in its late pass, and its skip check decides which
        // pass may draw.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float pt = event.getPartialTick();
        double tick = level.m_46467_() + pt;
        // Anchors are collected fresh each frame, so hanging vines keep no state in this class.
        List<Vec3> hanging = new ArrayList<>();   // hanging anchors with look 2, gathered once per frame
        GlaiveBlade.forEachHanging(tick, (anchor, look) -> {
            if (GlaiveLook.unpack(look, 3) == 2) hanging.add(anchor);
        });
        boolean any = GlaivePresentation.anyPlaying();
        // Nothing is set up or flushed when there is nothing to draw.
        if (LEAVES.isEmpty() && ROOTS.isEmpty() && SPROUTS.isEmpty() && hanging.isEmpty() && !any) return;
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = new PoseStack();
        // All positions below are made relative to the camera before being drawn with this matrix.
        ps.m_85850_().m_252922_().set(LevelStageMatrix.forStage(event.getPoseStack()));
        Matrix4f mat = ps.m_85850_().m_252922_();
        // A normal matrix derived from the pose matrix, passed to every box for its normals.
        Matrix3f nrm = new Matrix3f(mat).normal();
        VertexConsumer lines = BUFFERS.m_6299_(WOOD);

        for (Root r : ROOTS) root(lines, mat, nrm, level, r, cam, tick);
        for (Sprout s : SPROUTS) sprout(lines, mat, nrm, level, s, cam, tick);
        for (Leaf l : LEAVES) leaf(lines, mat, nrm, level, l, cam, tick, pt);
        for (Vec3 h : hanging) hangingRoots(lines, mat, nrm, level, h, cam, tick);
        if (any) tethers(lines, mat, nrm, level, cam, tick, pt);

        // One flush at the end sends every box drawn this frame.
        BUFFERS.m_109912_(WOOD);
    }

    private static void root(VertexConsumer l, Matrix4f m, Matrix3f nm, ClientLevel level, Root r, Vec3 cam, double tick) {
        // Roots born in the future, such as later ones in a lunge, are not drawn yet.
        double age = tick - r.born;
        if (age < 0) return;
        // grown drives how far along the arc the root has reached; sink starts only once grow plus
        // stand ticks have passed.
        float grown = (float) GlaiveChoreo.smooth(age / r.grow);
        float sink = (float) GlaiveChoreo.smooth((age - r.grow - r.stand) / 8.0);
        if (grown <= 0.01f || sink >= 0.99f) return;
        TextureAtlasSprite tex = GlaiveBlocks.sprite(r.log ? Blocks.f_49999_ : Blocks.f_220833_);
        int segs = 9;
        Vec3 prev = null;
        // Ten points give nine segments; drawing stops at the first point past grown, so a
        // half-grown root shows roughly its first half.
        for (int i = 0; i <= segs; i++) {
            float s = (float) i / segs;
            if (s > grown) break;
            // The arc lifts by sin(pi * s) * height, peaking at the middle; sinking lowers the
            // whole root by up to height + 1.2 so it ends below ground.
            Vec3 arc = r.from.m_165921_(r.to, s)
                    .m_82520_(0, Math.sin(Math.PI * s) * r.height - sink * (r.height + 1.2), 0);
            if (prev != null) {
                Vec3 mid = prev.m_82549_(arc).m_82490_(0.5);
                Vec3 dir = arc.m_82546_(prev);
                float len = (float) dir.m_82553_();
                // Zero-length segments are skipped since they give no direction to rotate toward.
                if (len > 0.001) {
                    // Tapers from thick at the base to a quarter of it at the tip and starts at
                    // 60% width while growing: thick 0.32, fully grown, runs from 0.32 down to
                    // 0.08.
                    float width = r.thick * (1f - 0.75f * s) * (0.6f + 0.4f * grown);
                    GlaiveBlocks.box(l, m, nm,
                            new Vector3f((float) (mid.f_82479_ - cam.f_82479_), (float) (mid.f_82480_ - cam.f_82480_), (float) (mid.f_82481_ - cam.f_82481_)),
                            new Vector3f(width, len * 0.55f, width),
                            new Quaternionf().rotationTo(0, 1, 0, (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_),
                            tex, BARK, 1f, GlaiveBlocks.light(level, mid.f_82479_, mid.f_82480_ + 0.5, mid.f_82481_));
                }
            }
            prev = arc;
        }
    }

    private static void sprout(VertexConsumer l, Matrix4f m, Matrix3f nm, ClientLevel level, Sprout s, Vec3 cam, double tick) {
        double age = tick - s.born;
        if (age < 0 || age > s.life) return;
        // Scales up over its first 10 ticks and back down over its last 15.
        float up = s.size * (float) GlaiveChoreo.smooth(age / 10.0) * (1f - (float) GlaiveChoreo.smooth((age - s.life + 15) / 15.0));
        if (up < 0.02f) return;
        // Kinds 2 and 3 share one block; kind 0 is also the only one drawn without the leaf tint.
        Block block = switch (s.kind) { case 0 -> Blocks.f_50746_; case 1 -> Blocks.f_50035_; case 2 -> Blocks.f_50034_; default -> Blocks.f_50034_; };
        TextureAtlasSprite tex = GlaiveBlocks.sprite(block);
        float[] tintc = block == Blocks.f_50746_ ? WHITE : LEAF;
        int light = GlaiveBlocks.light(level, s.at.f_82479_, s.at.f_82480_ + 0.5, s.at.f_82481_);
        // Raised by half its height so the plant sits on the ground point rather than straddling
        // it.
        Vector3f c = new Vector3f((float) (s.at.f_82479_ - cam.f_82479_), (float) (s.at.f_82480_ - cam.f_82480_) + up / 2, (float) (s.at.f_82481_ - cam.f_82481_));
        for (int i = 0; i < 2; i++)   // two crossed planes — reads as a small plant from any angle
            GlaiveBlocks.box(l, m, nm, c, new Vector3f(up / 2, up / 2, 0.001f),
                    new Quaternionf().rotationY((float) (Math.PI / 4 + i * Math.PI / 2)), tex, tintc, 1f, light);
    }

    private static void leaf(VertexConsumer l, Matrix4f m, Matrix3f nm, ClientLevel level, Leaf lf, Vec3 cam, double tick, float pt) {
        double age = tick - lf.born;
        if (age < 0 || age > lf.life) return;
        // Blends the saved previous position toward the current one by partial tick, so leaves
        // move smoothly between tick steps.
        double x = Mth.m_14139_(pt, lf.px, lf.x), y = Mth.m_14139_(pt, lf.py, lf.y), z = Mth.m_14139_(pt, lf.pz, lf.z);
        // Tumbling is driven by age and phase, so each leaf spins differently and the same way on
        // every frame.
        Quaternionf q = new Quaternionf().rotationXYZ(
                (float) (age * 0.21 + lf.phase), (float) (age * 0.13 + lf.phase * 2), (float) (Math.sin(age * 0.3 + lf.phase) * 0.8));
        TextureAtlasSprite tex = GlaiveBlocks.sprite(lf.petal ? Blocks.f_271115_ : Blocks.f_50050_);
        // Shrinks linearly over the last 6 ticks of life: at 3 ticks before the end, shrink is
        // 0.5.
        float shrink = 1f - (float) Mth.m_14008_((age - lf.life + 6) / 6.0, 0, 1);
        GlaiveBlocks.box(l, m, nm,
                new Vector3f((float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_)),
                new Vector3f(lf.size * shrink, 0.001f, lf.size * 0.6f * shrink), q, tex,
                lf.petal ? WHITE : (lf.phase > 5 ? LEAF : LEAF_D), 1f, GlaiveBlocks.light(level, x, y, z));
    }

    /** Vine-trunks hanging down and swaying below each anchor. */
    private static void hangingRoots(VertexConsumer l, Matrix4f m, Matrix3f nm, ClientLevel level, Vec3 anchor, Vec3 cam, double tick) {
        // Each vine is four trunk-textured segments with a vine-textured tip.
        TextureAtlasSprite vine = GlaiveBlocks.sprite(Blocks.f_152548_);
        TextureAtlasSprite trunk = GlaiveBlocks.sprite(Blocks.f_220833_);
        int light = GlaiveBlocks.light(level, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        for (int v = 0; v < 6; v++) {
            // Six vines about 1.05 radians apart, starting 0.9 below the anchor and 0.25 out.
            double ang = v * 1.05;
            Vec3 top = anchor.m_82520_(Math.cos(ang) * 0.25, -0.9, Math.sin(ang) * 0.25);
            // Lengths cycle 1.1, 1.35, 1.6.
            double len = 1.1 + 0.25 * (v % 3);
            Vec3 prev = top;
            for (int i = 1; i <= 4; i++) {
                double s = i / 4.0;
                // Each vine leans outward and sways by up to 0.18 * s, so the sway grows toward
                // the tip and is zero at the top.
                Vec3 p = top.m_82520_(Math.cos(ang) * 0.3 * s + Math.sin(tick * 0.08 + v + s * 2) * 0.18 * s,
                        -len * s, Math.sin(ang) * 0.3 * s);
                Vec3 mid = prev.m_82549_(p).m_82490_(0.5);
                Vec3 dir = p.m_82546_(prev);
                // Width 0.07 * (1.2 - s) narrows toward the tip: about 0.067 at the first segment
                // and 0.014 at the last.
                GlaiveBlocks.box(l, m, nm,
                        new Vector3f((float) (mid.f_82479_ - cam.f_82479_), (float) (mid.f_82480_ - cam.f_82480_), (float) (mid.f_82481_ - cam.f_82481_)),
                        new Vector3f(0.07f * (1.2f - (float) s), (float) dir.m_82553_() * 0.55f, 0.07f * (1.2f - (float) s)),
                        new Quaternionf().rotationTo(0, 1, 0, (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_),
                        i == 4 ? vine : trunk, BARK, 1f, light);
                prev = p;
            }
        }
    }

    /** Sagging vine tethers from each look-2 caster's hand to each held target, with a leaf tuft
     *  on every other link. */
    private static void tethers(VertexConsumer l, Matrix4f m, Matrix3f nm, ClientLevel level, Vec3 cam, double tick, float pt) {
        TextureAtlasSprite bark = GlaiveBlocks.sprite(Blocks.f_50191_);
        TextureAtlasSprite leaf = GlaiveBlocks.sprite(Blocks.f_50050_);
        GlaivePresentation.forEachPlaying((caster, perf) -> {
            // Only casters whose look has value 2 in slot 3 get tethers, the same test render uses
            // for hanging anchors.
            if (GlaiveLook.unpack(perf.look(), 3) != 2) return;
            int[] held = GlaiveClient.heldTargets(caster);
            if (held == null || held.length == 0) return;
            // A caster id that does not resolve to a living entity in this level gets no tethers.
            if (!(level.m_6815_(caster) instanceof LivingEntity self)) return;
            // The hand point is three quarters up the caster and 1.2 ahead along its yaw; targets
            // are joined at 60% of their height.
            Vec3 hand = self.m_20318_(pt).m_82520_(0, self.m_20206_() * 0.75, 0)
                    .m_82549_(Vec3.m_82498_(0, self.m_146908_()).m_82490_(1.2));
            for (int id : held) {
                Entity target = level.m_6815_(id);
                // Targets absent from this level are skipped without affecting the others.
                if (target == null) continue;
                Vec3 to = target.m_20318_(pt).m_82520_(0, target.m_20206_() * 0.6, 0);
                int segs = 8;
                Vec3 prev = hand;
                for (int i = 1; i <= segs; i++) {
                    double s = i / (double) segs;
                    // Eight links sag by sin(pi * s) times 0.4 to 0.6, deepest at the middle; the
                    // tick term and target id make each tether bob on its own.
                    Vec3 p = hand.m_165921_(to, s)
                            .m_82520_(0, -Math.sin(Math.PI * s) * (0.5 + 0.1 * Math.sin(tick * 0.2 + id)), 0);
                    Vec3 mid = prev.m_82549_(p).m_82490_(0.5);
                    Vec3 dir = p.m_82546_(prev);
                    // A twist that grows along the tether and turns slowly with time, so the bark
                    // does not look flat.
                    Quaternionf q = new Quaternionf().rotationTo(0, 1, 0, (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_)
                            .rotateY((float) (s * 3.0 + tick * 0.05));
                    Vector3f c = new Vector3f((float) (mid.f_82479_ - cam.f_82479_), (float) (mid.f_82480_ - cam.f_82480_), (float) (mid.f_82481_ - cam.f_82481_));
                    int light = GlaiveBlocks.light(level, mid.f_82479_, mid.f_82480_, mid.f_82481_);
                    GlaiveBlocks.box(l, m, nm, c, new Vector3f(0.085f, (float) dir.m_82553_() * 0.55f, 0.085f),
                            q, bark, VINE, 1f, light);
                    // With eight links this gives four tufts, at links 2, 4, 6 and 8, each offset
                    // 0.12 along x from the link centre.
                    if (i % 2 == 0)   // a leaf tuft every other link
                        GlaiveBlocks.box(l, m, nm, new Vector3f(c).add(0.12f, 0, 0), new Vector3f(0.16f, 0.001f, 0.1f),
                                new Quaternionf(q).rotateZ(0.9f).rotateY((float) (i * 1.3)), leaf, LEAF, 1f, light);
                    prev = p;
                }
            }
        });
    }
}
