/*
 * Draws two sky overlays after the sky is rendered, both driven by the strongest divinity among
 * living usurpers nearby: a layered sun disc that fades in from divinity 0.33, and a tinted dome
 * that fades in from 0.66. Each handler recomputes divinity, turns it into a weight with the same
 * smoothstep, and returns early when the weight is zero, no world is loaded or UsurperFinale is
 * running. Quads go through UsurperFx.v into the shared FxBuffers batch using the stage matrix
 * from LevelStageMatrix, and each handler ends with a call on that buffer for its own render type.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

/** Стадия {@code AFTER_SKY}: солнце, а на {@link #divinity() вершине} — ещё и белая бумага. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperSky {
    private UsurperSky() {}

    /**
     * Takes the highest divinity of any living UsurperEntity within 160 blocks of the position
     * read from the client. Comparing the squared distance against 160*160 = 25600 avoids a square
     * root. With no world, or no such entity, the result is 0.
     */
    private static float divinity() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0f;
        float best = 0f;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof UsurperEntity u && u.m_6084_()
                    && u.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 160.0 * 160.0)
                best = Math.max(best, u.divinity());
        }
        return best;
    }

    /**
     * Clamps x to [0, 1] and applies 3t² − 2t³. For example, x = 0.25 gives 0.156, x = 0.5 gives
     * 0.5, and any x ≤ 0 gives 0.
     */
    private static float smooth(double x) {
        float t = (float) Mth.m_14008_(x, 0.0, 1.0);
        return t * t * (3f - 2f * t);
    }

    /* =====================================================================================
     *  СОЛНЦЕ — проявляется с divinity ≈ 0.33. Гаснет, пока идёт UsurperFinale.
     * ===================================================================================== */

    @SubscribeEvent
    public static void sun(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.m_91087_();

        float d = divinity();
        // Fades in over divinity 0.33 to 0.58: d = 0.455 gives 0.125/0.25 = 0.5, so w = 0.5. Every
        // alpha below is scaled by w.
        float w = smooth((d - 0.33) / 0.25);
        if (w <= 0f || mc.f_91073_ == null || UsurperFinale.running()) return;

        /* Солнце по дневному циклу. */
        double a = mc.f_91073_.m_46942_(event.getPartialTick()) * Math.PI * 2;
        // At a = 0, dir is (0, 1, 0), straight up. As the day fraction goes from 0 to 1, the sun
        // circles the z axis in the x-y plane.
        Vec3 dir = new Vec3(-Math.sin(a), Math.cos(a), 0);
        Vec3 centre = dir.m_82490_(100);
        // u and v are perpendicular to dir and to each other, so the disc faces the stage origin.
        // Because dir is a unit vector with no z part, its cross product with (0, 0, 1) always has
        // length 1.
        Vec3 u = dir.m_82537_(new Vec3(0, 0, 1)).m_82541_();
        Vec3 v = dir.m_82537_(u).m_82541_();

        Matrix4f m = LevelStageMatrix.forStage(event.getPoseStack());

        MultiBufferSource.BufferSource buf = FxBuffers.get();
        VertexConsumer vc = buf.m_6299_(UsurperRenderTypes.SKY);
        // The halo radius grows with divinity: 30 at d = 0.33, 65 at d = 0.665 (smooth(0.5) =
        // 0.5), and 100 at d = 1.
        float r1 = 30 + 70 * smooth((d - 0.33) / 0.67);
        // Ядро (белое) → корона → внешний ореол.
        disc(vc, m, centre, u, v, 0,         18,    1f, 1f, 1f,      0.90f * w, 0.90f * w);
        disc(vc, m, centre, u, v, 18,        r1,    1f, 0.97f, 0.9f, 0.45f * w, 0f);
        // These two discs form a thin bright ring. Alpha rises from 0 at 0.9·r1 to 0.30·w at
        // 1.02·r1, then falls back to 0 at 1.14·r1.
        disc(vc, m, centre, u, v, r1 * 0.9,  r1*1.02, 1f, 0.98f, 0.92f, 0, 0.30f * w);
        disc(vc, m, centre, u, v, r1 * 1.02, r1*1.14, 1f, 0.98f, 0.92f, 0.30f * w, 0);
        buf.m_109912_(UsurperRenderTypes.SKY);
    }

    /**
     * Emits 48 quads around c. Each quad has two inner corners at radius r0 with alpha a0 and two
     * outer corners at r1 with alpha a1, so alpha blends radially. With r0 = 0 the inner edge
     * collapses to the centre and the ring becomes a filled disc.
     */
    private static void disc(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 u, Vec3 v,
                             double r0, double r1, float cr, float cg, float cb, float a0, float a1) {
        int seg = 48;
        for (int i = 0; i < seg; i++) {
            double r1a = 2 * Math.PI * i / seg, r1b = 2 * Math.PI * (i + 1) / seg;
            UsurperFx.v(vc, m, c.m_82549_(u.m_82490_(Math.cos(r1a) * r0)).m_82549_(v.m_82490_(Math.sin(r1a) * r0)), cr, cg, cb, a0);
            UsurperFx.v(vc, m, c.m_82549_(u.m_82490_(Math.cos(r1b) * r0)).m_82549_(v.m_82490_(Math.sin(r1b) * r0)), cr, cg, cb, a0);
            UsurperFx.v(vc, m, c.m_82549_(u.m_82490_(Math.cos(r1b) * r1)).m_82549_(v.m_82490_(Math.sin(r1b) * r1)), cr, cg, cb, a1);
            UsurperFx.v(vc, m, c.m_82549_(u.m_82490_(Math.cos(r1a) * r1)).m_82549_(v.m_82490_(Math.sin(r1a) * r1)), cr, cg, cb, a1);
        }
    }

    /* =====================================================================================
     *  БУМАГА — проявляется с divinity ≈ 0.66. Полупрозрачный купол радиуса 90 без пола:
     *  от зенита до чуть ниже горизонта, к низу бледнее. Гаснет, пока идёт UsurperFinale.
     * ===================================================================================== */

    @SubscribeEvent
    public static void paper(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.m_91087_();

        // Fades in over divinity 0.66 to 0.86; a divinity of 0.76 gives 0.5.
        float w = smooth((divinity() - 0.66) / 0.20);
        if (w <= 0f || mc.f_91073_ == null || UsurperFinale.running()) return;

        Matrix4f m = LevelStageMatrix.forStage(event.getPoseStack());

        MultiBufferSource.BufferSource buf = FxBuffers.get();
        VertexConsumer vc = buf.m_6299_(UsurperRenderTypes.SHADE);
        int zones = 8, seg = 32;
        for (int z = 0; z < zones; z++) {
            // Band edges run from π/2 (the zenith) down to −0.15 rad, just below the horizon, in
            // steps of (π/2 + 0.15)/8 ≈ 0.215 rad.
            double a0 = Math.PI / 2 - (Math.PI / 2 + 0.15) * z / zones;
            double a1 = Math.PI / 2 - (Math.PI / 2 + 0.15) * (z + 1) / zones;
            // Alpha falls linearly by 35% from top to bottom: 0.62·w at the zenith edge and
            // 0.62·w·0.65 ≈ 0.40·w at the lowest edge.
            float al0 = 0.62f * w * (1f - 0.35f * z / zones);
            float al1 = 0.62f * w * (1f - 0.35f * (z + 1) / zones);
            for (int i = 0; i < seg; i++) {
                double b0 = 2 * Math.PI * i / seg, b1 = 2 * Math.PI * (i + 1) / seg;
                UsurperFx.v(vc, m, sky(a0, b0), 0.93f, 0.88f, 0.76f, al0);
                UsurperFx.v(vc, m, sky(a0, b1), 0.93f, 0.88f, 0.76f, al0);
                UsurperFx.v(vc, m, sky(a1, b1), 0.93f, 0.88f, 0.76f, al1);
                UsurperFx.v(vc, m, sky(a1, b0), 0.93f, 0.88f, 0.76f, al1);
            }
        }
        buf.m_109912_(UsurperRenderTypes.SHADE);
    }

    /**
     * Maps elevation a and azimuth b to a point on a sphere of radius 90 around the stage origin.
     * At a = π/2 every b lands at the top, so the upper edge of the first band collapses to the
     * zenith.
     */
    private static Vec3 sky(double a, double b) {
        return new Vec3(Math.cos(a) * Math.cos(b), Math.sin(a), Math.cos(a) * Math.sin(b)).m_82490_(90);
    }
}
