/*
 * Renders the usurper's spear as flat-coloured geometry built from octagonal segments rather than
 * a model, written into the shared FxBuffers batch. The entity path draws the tip at the local
 * origin while flying. Once landed, it draws the tip 1.1 blocks along the direction with a
 * decaying wobble, then adds a health bar. The held method feeds the same builder from an eye
 * position and an aim. spear lays segments along the axis, seg turns each segment into eight
 * shaded quads, and vtx and bar write opaque vertices.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.prototype.usurper.UsurperSpearEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Копьё узурпатора. Силуэт строится из вершин, а не из модели; над раненым копьём —
 *  полоса здоровья. */
public final class UsurperSpearRenderer extends EntityRenderer<UsurperSpearEntity> {
    public UsurperSpearRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public Vec3 m_7860_(UsurperSpearEntity spear, float partialTick) {
        // Returns the vector from the entity's position for this partial tick to the spear's
        // flight position.
        return spear.flightPosition(partialTick).m_82546_(spear.m_20318_(partialTick));
    }

    @Override
    public void m_7392_(UsurperSpearEntity spear, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource src, int packedLight) {
        MultiBufferSource.BufferSource buf = FxBuffers.get();
        VertexConsumer vc = buf.m_6299_(RenderType.m_269166_());

        boolean stuck = spear.landed();
        Vec3 dir = spear.flightDirection(partialTick);
        // A landed spear's tip sits 1.1 blocks along its direction from the origin; a flying
        // spear's tip sits at the origin.
        Vec3 pos = stuck ? dir.m_82490_(1.1) : Vec3.f_82478_;

        /* Воткнувшееся копьё дрожит; дрожь затухает за первые 24 тика. */
        double jolt = spear.landedFor(partialTick);
        // The wobble nudges dir by 0.16·e^(−jolt/6)·sin(2.6·jolt) along the horizontal
        // perpendicular. At jolt = 6 the envelope is about 0.059, and by 24, where the effect
        // stops, it is about 0.003.
        if (stuck && jolt < 24.0) {
            Vec3 ort = dir.m_82537_(new Vec3(0, 1, 0));
            // For a near-vertical direction the cross product with up nearly vanishes and its
            // normalised direction would be meaningless, so the wobble is skipped. dir is
            // renormalised after the nudge.
            if (ort.m_82556_() > 1.0e-4) {
                dir = dir.m_82549_(ort.m_82541_().m_82490_(0.16 * Math.exp(-jolt / 6.0) * Math.sin(jolt * 2.6))).m_82541_();
            }
        }
        spear(vc, pose.m_85850_().m_252922_(), pos, dir);

        /* Полоса жизни — только у раненого, но живого копья, при включённом HUD
           и не дальше 32 блоков. */
        if (spear.health() < spear.maxHealth() && spear.health() > 0
                && !Minecraft.m_91087_().f_91066_.f_92062_
                && f_114476_.m_114471_(spear) <= 1024.0) {
            // The bar is raised 3.2 blocks and turned by the dispatcher's rotation before its
            // matrix is read. The two paired pose calls around it keep these changes from reaching
            // later drawing.
            pose.m_85836_();
            pose.m_85837_(0, 3.2, 0);
            pose.m_252781_(f_114476_.m_253208_());
            Matrix4f m = pose.m_85850_().m_252922_();
            // The background is 0.84 by 0.07. The fill starts 0.02 inside its left edge and spans
            // 0.8·health/max: 30 of 60 gives x from −0.4 to 0.0. The fill is set 0.005 off in z so
            // the two quads don't share a plane.
            bar(vc, m, -0.42, 0.42, -0.035, 0.035, 0.0, 0x25262B);
            bar(vc, m, -0.4, -0.4 + 0.8 * spear.health() / spear.maxHealth(),
                    -0.018, 0.018, -0.005, 0xD2B16A);
            pose.m_85849_();
        }

        buf.m_109912_(RenderType.m_269166_());
    }

    /** То же копьё в руке: остриё на 2.3 блока впереди по прицелу. */
    static void held(Vec3 eye, Vec3 aim, Vec3 right, PoseStack pose) {
        MultiBufferSource.BufferSource buf = FxBuffers.get();
        // The tip is placed at eye − right + 2.3·aim. Both vectors are used as given, so their
        // lengths set the offsets.
        spear(buf.m_6299_(RenderType.m_269166_()), pose.m_85850_().m_252922_(), eye.m_82546_(right).m_82549_(aim.m_82490_(2.3)), aim);
        buf.m_109912_(RenderType.m_269166_());
    }

    /** Копьё из восьмигранных сегментов, отложенных от острия назад вдоль оси. */
    private static void spear(VertexConsumer vc, Matrix4f m, Vec3 rootAt, Vec3 fwd) {
        // Segment distances are measured backward from the tip, so the axis is the reverse of fwd.
        Vec3 tail = fwd.m_82490_(-1);
        Vec3 o = tail.m_82537_(new Vec3(0, 1, 0));
        // When the spear is near vertical, tail × up vanishes, so a fixed x axis is used instead.
        // a and b then form an orthonormal cross-section frame.
        if (o.m_82556_() < 0.001) o = new Vec3(1, 0, 0);
        Vec3 a = o.m_82541_(), b = tail.m_82537_(a).m_82541_();
        // Each call passes a start distance and radius, an end distance and radius, and a colour.
        // The blade widens from a point to 0.185 at 1.04 and narrows to the neck by 1.48. The heel
        // closes back to a point at 4.65.
        seg(vc, m, rootAt, tail, a, b, 0.00, 0.000, 0.64, 0.105, 0x717982); // лезвие
        seg(vc, m, rootAt, tail, a, b, 0.64, 0.105, 1.04, 0.185, 0x515B64);
        seg(vc, m, rootAt, tail, a, b, 1.04, 0.185, 1.48, 0.060, 0x404951);
        seg(vc, m, rootAt, tail, a, b, 1.48, 0.070, 1.73, 0.060, 0x252B30); // шейка
        seg(vc, m, rootAt, tail, a, b, 1.53, 0.078, 1.60, 0.078, 0x80643C);
        seg(vc, m, rootAt, tail, a, b, 1.73, 0.060, 4.40, 0.052, 0x96703C); // древко
        for (int i = 0; i < 3; i++) {                              // узкие кольца на древке
            // The rings start at 1.85, 2.82 and 3.79. Each is 0.045 long with radius 0.066,
            // slightly wider than the shaft.
            double s = 1.85 + i * 0.97;
            seg(vc, m, rootAt, tail, a, b, s, 0.066, s + 0.045, 0.066, 0x927146);
        }
        seg(vc, m, rootAt, tail, a, b, 4.40, 0.065, 4.65, 0.000, 0x535D65); // пятка
    }

    /** Множитель яркости для каждой из 8 граней. */
    private static final double[] SHADE = {0.88, 0.54, 0.48, 0.76, 0.62, 0.38, 0.52, 1.12};

    /**
     * Builds eight quads at angle steps of π/4. The corners use p0 and p1 scaled by r0 at distance
     * t0 and by r1 at t1, so a zero radius closes that end to a point.
     */
    private static void seg(VertexConsumer vc, Matrix4f m, Vec3 at, Vec3 fwd, Vec3 a, Vec3 b,
                            double t0, double r0, double t1, double r1, int rgb) {
        int sides = 8;
        for (int i = 0; i < sides; i++) {
            double r1a = Math.PI * i / 4, r1b = Math.PI * (i + 1) / 4;
            // Only segments starting before 1.48, the three blade parts, are squashed. The collar
            // at 1.53 and everything behind it stay round.
            double flat = t0 >= 1.48 ? 1.0 : 0.23;                 // лезвие сплющено по оси b
            Vec3 p0 = a.m_82490_(Math.cos(r1a)).m_82549_(b.m_82490_(Math.sin(r1a) * flat));
            Vec3 p1 = a.m_82490_(Math.cos(r1b)).m_82549_(b.m_82490_(Math.sin(r1b) * flat));
            // Each channel is scaled by its face's SHADE entry and truncated. For example, red
            // 0x71 = 113 on face 1 becomes (int)(113·0.54) = 61.
            int r = (int) ((rgb >> 16 & 255) * SHADE[i]), g = (int) ((rgb >> 8 & 255) * SHADE[i]), bl = (int) ((rgb & 255) * SHADE[i]);
            vtx(vc, m, at.m_82549_(fwd.m_82490_(t0)).m_82549_(p0.m_82490_(r0)), r, g, bl);
            vtx(vc, m, at.m_82549_(fwd.m_82490_(t1)).m_82549_(p0.m_82490_(r1)), r, g, bl);
            vtx(vc, m, at.m_82549_(fwd.m_82490_(t1)).m_82549_(p1.m_82490_(r1)), r, g, bl);
            vtx(vc, m, at.m_82549_(fwd.m_82490_(t0)).m_82549_(p1.m_82490_(r0)), r, g, bl);
        }
    }

    private static void vtx(VertexConsumer vc, Matrix4f m, Vec3 p, int r, int g, int b) {
        // Alpha is fixed at 255, so every spear and bar vertex is opaque.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, b, 255).m_5752_();
    }

    /** Прямоугольник полосы здоровья в плоскости z. */
    private static void bar(VertexConsumer vc, Matrix4f m, double x0, double x1,
                            double y0, double y1, double z, int rgb) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        vtx(vc, m, new Vec3(x0, y0, z), r, g, b);
        vtx(vc, m, new Vec3(x1, y0, z), r, g, b);
        vtx(vc, m, new Vec3(x1, y1, z), r, g, b);
        vtx(vc, m, new Vec3(x0, y1, z), r, g, b);
    }

    @Override
    public ResourceLocation m_5478_(UsurperSpearEntity spear) {
        return InventoryMenu.f_39692_;
    }
}
