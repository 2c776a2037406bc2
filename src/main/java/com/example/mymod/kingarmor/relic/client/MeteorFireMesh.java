/*
 * Gathers flame tongues from several draw calls in one static queue and renders them in a single
 * pass. Callers queue a tongue with its pose matrix. flush later prepares the fire material,
 * writes every tongue as strips of quads that face the eye, and empties the queue. Tongues stay
 * queued until flush or clear runs.
 */
package com.example.mymod.kingarmor.relic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/**
 * Collects the meteor's flame tongues while the spear, the wake and the held glaive draw, and
 * draws them together with {@link MeteorFireMaterial} on flush. Each tongue is a tapered strip
 * from base to tip, turned to face the eye; u runs across it and v along it, so the combustion
 * shader scrolls the fire from base to tip.
 */
final class MeteorFireMesh {
    /** Segments along each tongue. */
    private static final int SEGMENTS = 5;
    private static final List<Flame> QUEUE = new ArrayList<>();

    private MeteorFireMesh() {
    }

    /** The matrix is copied, so the caller's pose may change before the flush. */
    private record Flame(Matrix4f matrix, Vec3 base, Vec3 tip, Vec3 eye, double radius, double brightness,
                         double seed) {
    }

    static void queue(Matrix4f matrix, Vec3 base, Vec3 tip, Vec3 eye, double baseRadius, double brightness,
                      double seed) {
        QUEUE.add(new Flame(new Matrix4f(matrix), base, tip, eye, baseRadius, brightness, seed));
    }

    /**
     * Draws and empties the queue. While the shader is not loaded the tongues are dropped, as
     * MeteorFireMaterial.prepare asks.
     */
    static void flush(MultiBufferSource source, double now) {
        if (QUEUE.isEmpty()) {
            return;
        }
        // If preparation fails, the queue is still emptied, so stale tongues never draw on a later
        // flush.
        if (!MeteorFireMaterial.prepare(now)) {
            QUEUE.clear();
            return;
        }
        VertexConsumer consumer = source.m_6299_(MeteorFireMaterial.FIRE);
        for (Flame flame : QUEUE) {
            draw(consumer, flame, now);
        }
        QUEUE.clear();
        // Ending the FIRE batch here draws the tongues now rather than whenever the source ends
        // its batches. Only a BufferSource offers that call.
        if (source instanceof MultiBufferSource.BufferSource buffer) {
            buffer.m_109912_(MeteorFireMaterial.FIRE);
        }
    }

    /** Drops queued tongues, e.g. when the level changes. */
    static void clear() {
        QUEUE.clear();
    }

    private static void draw(VertexConsumer consumer, Flame flame, double now) {
        Vec3 axis = flame.tip.m_82546_(flame.base);
        Vec3 middle = flame.base.m_82549_(axis.m_82490_(0.5));
        // The side vector is perpendicular to both the tongue and the line to the eye, so the
        // strip faces the viewer. When the eye lies on the tongue's line the cross product
        // vanishes, and the tongue is skipped rather than normalised from zero.
        Vec3 side = axis.m_82537_(flame.eye.m_82546_(middle));
        if (side.m_82556_() < 1.0e-8) {
            return;
        }
        side = side.m_82541_();
        // Brightness is clamped to 0..1 for the vertex alpha; for example, 1.4 gives 1.
        float alpha = (float) Math.max(0.0, Math.min(1.0, flame.brightness));
        // The five segments span t = 0, 0.2, ... 1. Each becomes a quad from the u 0 edge to the u
        // 1 edge, with v equal to t. Neighbouring quads meet exactly because width depends only on
        // t and now.
        for (int i = 0; i < SEGMENTS; i++) {
            double t0 = (double) i / SEGMENTS;
            double t1 = (double) (i + 1) / SEGMENTS;
            double w0 = width(flame, t0, now);
            double w1 = width(flame, t1, now);
            Vec3 c0 = flame.base.m_82549_(axis.m_82490_(t0));
            Vec3 c1 = flame.base.m_82549_(axis.m_82490_(t1));
            vertex(consumer, flame.matrix, c0.m_82546_(side.m_82490_(w0)), 0.0F, (float) t0, alpha);
            vertex(consumer, flame.matrix, c0.m_82549_(side.m_82490_(w0)), 1.0F, (float) t0, alpha);
            vertex(consumer, flame.matrix, c1.m_82549_(side.m_82490_(w1)), 1.0F, (float) t1, alpha);
            vertex(consumer, flame.matrix, c1.m_82546_(side.m_82490_(w1)), 0.0F, (float) t1, alpha);
        }
    }

    /** The half width at t along the tongue: full at the base, a point at the tip, with a flicker. */
    private static double width(Flame flame, double t, double now) {
        // The flicker stays within 0.85..1.15 and shifts phase with the seed and along the tongue.
        // With radius 1 and no flicker, t = 0.2 gives 0.8^0.7 ≈ 0.86, and t = 1 gives 0.
        double flicker = 1.0 + 0.15 * Math.sin(now * 0.9 + flame.seed + t * 5.0);
        return flame.radius * Math.pow(1.0 - t, 0.7) * flicker;
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, float u, float v, float alpha) {
        // The shader takes its colour ramp from v; the vertex colour carries the brightness.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1.0F, 0.62F, 0.25F, alpha)
                .m_7421_(u, v)
                .m_5752_();
    }
}
