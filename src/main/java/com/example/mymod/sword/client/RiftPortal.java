package com.example.mymod.sword.client;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Small geometry helpers the looks build their shapes from. All vertices go into one shared buffer,
 * relative to the camera, and are drawn by {@link #finish()}.
 */
final class RiftPortal {

	/**
	 * Every RiftPortal writes into this one static buffer, which starts at 1 << 15 = 32768 bytes.
	 */
	private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
			RenderType.m_173239_(),
			new BufferBuilder(1 << 15)
		), new BufferBuilder(256));

	private final Matrix4f matrix;
	private final Vec3 camera;
	private final VertexConsumer out;

	private RiftPortal(final Matrix4f matrix, final Vec3 camera) {
		this.matrix = matrix;
		this.camera = camera;
		// Only this single render type is used, so the consumer is fetched once per portal.
		this.out = BUFFERS.m_6299_(RenderType.m_173239_());
	}

	static RiftPortal begin(final PoseStack poseStack, final Vec3 camera) {
		return new RiftPortal(LevelStageMatrix.forStage(poseStack), camera);
	}

	/** Draws everything buffered so far. */
	void finish() {
		// Vertices from every portal begun since the last finish are drawn together here.
		BUFFERS.m_109912_(RenderType.m_173239_());
	}

	/** One quad, emitted once in the given order. */
	void quad(final Vec3 p0, final Vec3 p1, final Vec3 p2, final Vec3 p3) {
		v(p0);
		v(p1);
		v(p2);
		v(p3);
	}

	/**
	 * A pointed sheet from {@code from} to {@code to}, split into {@code segments} pieces, bowing
	 * out to {@code width} along {@code side} at the middle.
	 */
	void lens(final Vec3 from, final Vec3 to, final Vec3 side, final double width, final int segments) {
		if (width <= 1e-4) return;
		for (int s = 0; s < segments; s++) {
			// With segments of 0 or less the loop never runs and nothing is drawn.
			final double f0 = (double) s / segments;
			final double f1 = (double) (s + 1) / segments;
			final double w0 = profile(f0) * width;
			final double w1 = profile(f1) * width;
			final Vec3 q0 = from.m_165921_(to, f0);
			final Vec3 q1 = from.m_165921_(to, f1);
			quad(q0.m_82549_(side.m_82490_(w0)), q1.m_82549_(side.m_82490_(w1)),
					q1.m_82546_(side.m_82490_(w1)), q0.m_82546_(side.m_82490_(w0)));
		}
	}

	/** Bows out from zero at the tips to full at the middle, so the lens comes to a point. */
	static double profile(final double t) {
		// The exponent 0.62 fattens the body, so at t = 0.25 the width is about 0.81 instead of
		// 0.71.
		return Math.pow(Math.max(0, Math.sin(Math.PI * t)), 0.62);
	}

	/** A filled 14-sided disc around {@code center} in the plane spanned by {@code u} and {@code v}. */
	void disc(final Vec3 center, final Vec3 u, final Vec3 v, final double radius) {
		if (radius <= 1e-4) return;
		final int sides = 14;
		for (int k = 0; k < sides; k++) {
			final double a0 = Math.PI * 2 * k / sides;
			final double a1 = Math.PI * 2 * (k + 1) / sides;
			// Each wedge repeats the centre as its last corner, so the quad collapses to a
			// triangle.
			quad(center,
					center.m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius)),
					center.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius)),
					center);
		}
	}

	private void v(final Vec3 p) {
		// The camera is subtracted in double before the float cast, which keeps precision far from
		// the origin.
		this.out.m_252986_(this.matrix, (float) (p.f_82479_ - this.camera.f_82479_),
				(float) (p.f_82480_ - this.camera.f_82480_), (float) (p.f_82481_ - this.camera.f_82481_)).m_5752_();
	}
}
