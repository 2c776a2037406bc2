/*
 * Draws the iai cut of each living gentleman knight that has an iaiPath, timed against the path's
 * settle tick. From 12 ticks before the settle a thin dim line marks the path, for 8 ticks after
 * it a flash narrows and fades, and for 20 ticks after it seeded petals scatter. render handles
 * the AFTER_WEATHER stage unless ShaderCompat defers world effects, and late draws from
 * ShaderCompat's late world event; both go through draw. draw works in camera-relative space,
 * writes into FxBuffers' GLOW buffer and flushes it. Petal layout depends only on the settle tick
 * and the time.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws a knight's iai slash: a brief flash along the cut, followed by petals that scatter from it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KnightIaiFx {
    /**
     * Half width of the dim guide line drawn before the cut.
     */
    private static final float LINE_HALF_WIDTH = 0.018F;
    /** Half width of the flash at its brightest. */
    private static final float FLASH_HALF_WIDTH = 0.16F;
    /** Height above the path at which the slash is drawn. */
    private static final float HEIGHT = 1.1F;

    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType create() {
            return net.minecraft.client.renderer.RenderType.m_173215_("knight_iai",
                    DefaultVertexFormat.f_85815_, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1024,
                    false, true, net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_)
                            .m_110675_(Bloom.output()).m_110691_(false));
        }
    }

    private static final RenderType GLOW = Glow.create();

    /**
     * Petal lifetime in ticks; also the end of the window in which anything is drawn.
     */
    private static final double PETAL_LIFE = 20;
    private static final int PETALS = 26;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // When world effects are deferred, `late` draws instead.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER
                && !ShaderCompat.deferWorldFx()) {
            draw(event.getPoseStack(), event.getPartialTick());
        }
    }

    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld event) {
        // Draws with the pose and partial tick carried by the late world event.
        draw(event.levelPose(), event.partialTick());
    }

    private static void draw(PoseStack stack, float ticks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        MultiBufferSource.BufferSource buffers = FxBuffers.get();

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        stack.m_85836_();
        stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f pose = LevelStageMatrix.forStage(stack);
            for (Entity e : minecraft.f_91073_.m_104735_()) {
                if (!(e instanceof GentlemanKnightEntity knight) || !knight.m_6084_()) continue;
                GentlemanKnightEntity.IaiPath path = knight.iaiPath();
                if (path == null) continue;
                // A frame of zero or more comes from the knight's film; otherwise world time plus
                // partial ticks is used. With a settle at 500 and a time of 495.5, t is -4.5 and
                // only the guide line shows.
                long frame = GentlemanKnightFilm.sampleTick(knight);
                double t = (frame >= 0 ? frame : (double) minecraft.f_91073_.m_46467_() + ticks) - path.settle();
                // Anything is drawn only for t from -12 up to, but not including, max(8, 20) = 20.
                if (t < -12 || t >= Math.max(8, PETAL_LIFE)) continue;
                Vec3 from = path.from().m_82520_(0, HEIGHT, 0);
                Vec3 to = path.to().m_82520_(0, HEIGHT, 0);
                Vec3 along = to.m_82546_(from);
                // A zero-length path cannot be normalised, so nothing is drawn for it.
                if (along.m_82556_() < 1e-6) continue;
                VertexConsumer vc = buffers.m_6299_(GLOW);
                if (t < 8) {
                    // Before the cut a thin dim line shows its path; after it the flash narrows and fades.
                    float hold = t < 0 ? 0.7F : (float) (1 - t / 8);
                    float halfWidth = t < 0 ? LINE_HALF_WIDTH : FLASH_HALF_WIDTH * hold;
                    Vec3 toward = along.m_82541_();
                    // Widen the strip sideways to the view so it faces the camera.
                    Vec3 side = toward.m_82537_(camera.m_82546_(from).m_82541_()).m_82541_().m_82490_(halfWidth);
                    quad(vc, pose, from.m_82546_(side), to.m_82546_(side), to.m_82549_(side),
                            from.m_82549_(side), hold);
                }
                // Petals start at the cut and overlap the flash's first 8 ticks.
                if (t >= 0) petals(vc, pose, minecraft.f_91063_.m_109153_(), from, to, path.settle(), t);
            }
        } finally {
            stack.m_85849_();
            // Flushing GLOW here sends this frame's quads before the pose is reused.
            buffers.m_109912_(GLOW);
        }
    }

    /**
     * Camera-facing petals scattered along the slash, seeded by the settle tick so every frame
     * places them the same way.
     */
    private static void petals(VertexConsumer vc, Matrix4f pose, Camera camera,
            Vec3 from, Vec3 to, long settleTick, double t) {
        if (t >= PETAL_LIFE) return;
        Vec3 along = to.m_82546_(from);
        Vec3 side = along.m_82541_().m_82537_(new Vec3(0, 1, 0));
        Vec3 camRight = new Vec3(camera.m_252775_());
        Vec3 camUp = new Vec3(camera.m_253028_());
        // Seeded from the settle tick, so every frame draws the same values. The random calls in
        // the loop must keep their order, or every petal moves.
        Random random = new Random(settleTick * 31L + 7);
        double p = t / PETAL_LIFE;
        // Quadratic fade: at t = 10, p is 0.5 and alpha is 0.25.
        float fade = (float) ((1 - p) * (1 - p));
        for (int i = 0; i < PETALS; i++) {
            // Stratified: petal i lies somewhere in [i/26, (i+1)/26) of the cut, so the petals
            // cover it evenly.
            double u = (i + random.nextDouble()) / PETALS;
            double out = (random.nextBoolean() ? 1 : -1) * (0.5 + random.nextDouble());
            double up = 0.6 + random.nextDouble() * 1.1;
            // Petals spread out from the slash and rise, then slowly sink.
            double spread = 1 - Math.exp(-t / 5);
            // Each petal moves sideways by up to 1.4 × out, rises by up, and both are scaled by
            // spread. A sink of 0.02·t²/20 reaches 0.4 blocks at t = 20.
            Vec3 at = from.m_82549_(along.m_82490_(u)).m_82549_(side.m_82490_(out * 1.4 * spread))
                    .m_82520_(0, up * spread - 0.02 * t * t / PETAL_LIFE, 0);
            double spin = t * (0.18 + random.nextDouble() * 0.25) + random.nextDouble() * 6.28;
            float size = 0.12F + random.nextFloat() * 0.09F;
            // u1 and v1 are perpendicular in the camera plane, with v1 0.55 as long, giving an
            // elongated petal that turns with spin.
            Vec3 u1 = camRight.m_82490_(Math.cos(spin) * size).m_82549_(camUp.m_82490_(Math.sin(spin) * size));
            Vec3 v1 = camRight.m_82490_(-Math.sin(spin) * size * 0.55).m_82549_(camUp.m_82490_(Math.cos(spin) * size * 0.55));
            // Rose tint that pales as the petals age.
            float g = 0.42F + 0.4F * (float) p;
            float b = 0.5F + 0.35F * (float) p;
            // Corners at plus u1, plus v1, minus u1 and minus v1 form a rhombus.
            for (Vec3 corner : new Vec3[]{at.m_82549_(u1), at.m_82549_(v1), at.m_82546_(u1), at.m_82546_(v1)}) {
                vc.m_252986_(pose, (float) corner.f_82479_, (float) corner.f_82480_, (float) corner.f_82481_)
                        .m_85950_(1, g, b, fade).m_5752_();
            }
        }
    }

    /**
     * Writes four corners in the order given, in one fixed warm colour with the caller's alpha.
     */
    private static void quad(VertexConsumer vc, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha) {
        for (Vec3 p : new Vec3[]{a, b, c, d}) {
            vc.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(1, 0.91F, 0.69F, alpha).m_5752_();
        }
    }

    private KnightIaiFx() {
    }
}
