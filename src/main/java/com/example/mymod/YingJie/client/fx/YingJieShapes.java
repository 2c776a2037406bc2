/*
 * Static geometry helpers for YingJieBrush effects. The Local record holds an origin and three
 * axis vectors and turns local coordinates into world points. The shape methods compute vertices,
 * and for ribbons also per-point widths, alphas and colours, then hand them to brush.quad,
 * brush.ribbon, brush.line or brush.glint together with the caller's VertexConsumer. frustum,
 * brokenRing, sweep, crescent and trail draw nothing once alpha is at or below 0.003.
 */
package com.example.mymod.YingJie.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class YingJieShapes {
	private YingJieShapes() {
	}

	/**
	 * Coordinate frame: a local point (a, b, c) maps to origin plus a of x, b of y and c of z.
	 */
	public record Local(Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
		public static Local along(Vec3 origin, Vec3 axis) {
			// An axis with near-zero squared size falls back to YingJieBrush.Z so that the frame
			// is never built from a degenerate direction.
			Vec3 z = axis.m_82556_() < 1.0e-8D ? YingJieBrush.Z : axis.m_82541_();
			// When the f_82480_ component of z exceeds 0.92 in magnitude, the reference switches
			// from UP to X, so that the reference is not nearly parallel to z.
			Vec3 reference = Math.abs(z.f_82480_) > 0.92D ? YingJieBrush.X : YingJieBrush.UP;
			Vec3 x = reference.m_82537_(z).m_82541_();
			return new Local(origin, x, z.m_82537_(x).m_82541_(), z);
		}

		public static Local flat(Vec3 origin, Vec3 horizontalDirection) {
			// The frame's y is always UP, so the result lies in a horizontal plane.
			Vec3 z = YingJieBrush.horizontal(horizontalDirection);
			return new Local(origin, new Vec3(-z.f_82481_, 0.0D, z.f_82479_), YingJieBrush.UP, z);
		}

		public Vec3 at(double x, double y, double z) {
			return this.origin.m_82549_(this.x.m_82490_(x)).m_82549_(this.y.m_82490_(y)).m_82549_(this.z.m_82490_(z));
		}

		/**
		 * Same mix as at but without the origin, so the result is a direction or offset rather
		 * than a position.
		 */
		public Vec3 dir(double x, double y, double z) {
			return this.x.m_82490_(x).m_82549_(this.y.m_82490_(y)).m_82549_(this.z.m_82490_(z));
		}

		/**
		 * Mixes x and y by cos and sin of the angle and leaves z and the origin alone; radians 0
		 * gives cos 1 and sin 0, which keeps both axes as they are.
		 */
		public Local roll(double radians) {
			double cos = Math.cos(radians);
			double sin = Math.sin(radians);
			return new Local(this.origin, this.x.m_82490_(cos).m_82549_(this.y.m_82490_(sin)),
					this.y.m_82490_(cos).m_82546_(this.x.m_82490_(sin)), this.z);
		}

		public Local moved(Vec3 origin) {
			return new Local(origin, this.x, this.y, this.z);
		}

		public Local scaled(double x, double y, double z) {
			return new Local(this.origin, this.x.m_82490_(x), this.y.m_82490_(y), this.z.m_82490_(z));
		}
	}

	/**
	 * Four quads between two rings of four corners, placed at plus and minus the radius on local x
	 * and y. The start edge is drawn at 72% of alpha and the end edge at full alpha.
	 */
	public static void frustum(YingJieBrush brush, VertexConsumer buffer, Local frame, double startZ, double startRadius,
			double endZ, double endRadius, int color, float alpha) {
		if (alpha <= 0.003F) {
			return;
		}
		double[][] start = {{startRadius, 0.0D}, {0.0D, startRadius}, {-startRadius, 0.0D}, {0.0D, -startRadius}};
		double[][] end = {{endRadius, 0.0D}, {0.0D, endRadius}, {-endRadius, 0.0D}, {0.0D, -endRadius}};
		for (int segment = 0; segment < 4; segment++) {
			// Wraps segment 3 back to corner 0 to close the loop.
			int next = (segment + 1) % 4;
			brush.quad(buffer, frame.at(start[segment][0], start[segment][1], startZ), color, alpha * 0.72F,
					frame.at(end[segment][0], end[segment][1], endZ), color, alpha,
					frame.at(end[next][0], end[next][1], endZ), color, alpha,
					frame.at(start[next][0], start[next][1], startZ), color, alpha * 0.72F);
		}
	}

	/**
	 * A ring of quads spanning radius plus or minus width. Each piece fills 78% of its angular
	 * slot, leaving a small gap. Every gapDivisor-th slot is dropped; segments 12 with gapDivisor
	 * 4 skips indices 3, 7 and 11, leaving 9 pieces. A gapDivisor of 0 or less drops none.
	 */
	public static void brokenRing(YingJieBrush brush, VertexConsumer buffer, Local frame, double z,
			double radius, double width, double rotation, int segments, int gapDivisor, int color, float alpha) {
		if (alpha <= 0.003F) {
			return;
		}
		for (int index = 0; index < segments; index++) {
			if (gapDivisor > 0 && index % gapDivisor == gapDivisor - 1) {
				continue;
			}
			double start = rotation + 6.2831855F * index / segments;
			double end = rotation + 6.2831855F * (index + 0.78D) / segments;
			// The outer edge gets full alpha and the inner edge 40%.
			brush.quad(buffer,
					frame.at(Math.cos(start) * (radius + width), Math.sin(start) * (radius + width), z), color, alpha,
					frame.at(Math.cos(end) * (radius + width), Math.sin(end) * (radius + width), z), color, alpha,
					frame.at(Math.cos(end) * (radius - width), Math.sin(end) * (radius - width), z), color, alpha * 0.4F,
					frame.at(Math.cos(start) * (radius - width), Math.sin(start) * (radius - width), z),
					color, alpha * 0.4F);
		}
	}

	/**
	 * Point on an ellipse in the u and v plane: sin theta times radius, and cos theta times radius
	 * times eccentricity, turned by rotation and then offset along axis by cos theta times depth.
	 * At theta 0 the point has x 0 and sits furthest along axis.
	 */
	public static Vec3 arcPoint(Vec3 origin, Vec3 u, Vec3 v, Vec3 axis, double theta,
			double radius, double eccentricity, double rotation, double depth) {
		double x = Math.sin(theta) * radius;
		double y = Math.cos(theta) * radius * eccentricity;
		double rx = x * Math.cos(rotation) - y * Math.sin(rotation);
		double ry = x * Math.sin(rotation) + y * Math.cos(rotation);
		return origin.m_82549_(u.m_82490_(rx)).m_82549_(v.m_82490_(ry))
				.m_82549_(axis.m_82490_(Math.cos(theta) * depth));
	}

	public static void sweep(YingJieBrush brush, VertexConsumer buffer, Vec3 origin, Vec3 u, Vec3 v, Vec3 axis,
			double radius, double eccentricity, double rotation, double depth, double start, double end,
			float lately, float earlier, double width, int tail, int head, float alpha, int segments) {
		// A zero or negative span between earlier and lately would leave age undefined, so nothing
		// is drawn.
		if (alpha <= 0.003F || lately <= earlier) {
			return;
		}
		// A ribbon needs segments + 1 points to contain segments pieces.
		int count = segments + 1;
		Vec3[] points = new Vec3[count];
		float[] widths = new float[count];
		float[] alphas = new float[count];
		int[] colors = new int[count];
		for (int index = 0; index < count; index++) {
			float progress = Mth.m_14179_(index / (float) segments, earlier, lately);
			points[index] = arcPoint(origin, u, v, axis, Mth.m_14139_(progress, start, end),
					radius, eccentricity, rotation, depth);
			// Age runs from 0 at earlier to 1 at lately. The 1e-4 floor keeps the divisor
			// positive.
			float age = (progress - earlier) / Math.max(1.0E-4F, lately - earlier);
			// Width peaks mid-progress and grows with age; at age 0 it is 35% of the sine-shaped
			// part, and at age 1 it is all of it.
			widths[index] = (float) (width * (0.25F + 0.75F * Mth.m_14031_(3.1415927F * Mth.m_14036_(progress, 0.0F, 1.0F)))
					* (0.35F + 0.65F * age));
			alphas[index] = alpha * (0.15F + 0.85F * age);
			colors[index] = YingJieBrush.blend(head, tail, age);
		}
		brush.ribbon(buffer, points, count, widths, alphas, colors);
	}

	/**
	 * Circle of the given radius in the plane of u and a depth direction that is tilted from v
	 * toward axis by slant. A slant of 0 keeps the plane of u and v.
	 */
	public static Vec3 flatArcPoint(Vec3 origin, Vec3 u, Vec3 v, Vec3 axis, double theta,
			double radius, double slant) {
		Vec3 depth = v.m_82490_(Math.cos(slant)).m_82549_(axis.m_82490_(Math.sin(slant)));
		return origin.m_82549_(u.m_82490_(Math.cos(theta) * radius)).m_82549_(depth.m_82490_(Math.sin(theta) * radius));
	}

	/**
	 * Like sweep, but built on flatArcPoint, with lower floors: 20% for the sine part of width,
	 * 30% for the age part of width and 10% for alpha.
	 */
	public static void crescent(YingJieBrush brush, VertexConsumer buffer, Vec3 origin, Vec3 u, Vec3 v, Vec3 axis,
			double radius, double slant, double start, double end, float lately, float earlier, double width,
			int tail, int head, float alpha, int segments) {
		if (alpha <= 0.003F || lately <= earlier) {
			return;
		}
		int count = segments + 1;
		Vec3[] points = new Vec3[count];
		float[] widths = new float[count];
		float[] alphas = new float[count];
		int[] colors = new int[count];
		for (int index = 0; index < count; index++) {
			float progress = Mth.m_14179_(index / (float) segments, earlier, lately);
			points[index] = flatArcPoint(origin, u, v, axis, Mth.m_14139_(progress, start, end),
					radius, slant);
			float age = (progress - earlier) / Math.max(1.0E-4F, lately - earlier);
			widths[index] = (float) (width * (0.2F + 0.8F * Mth.m_14031_(3.1415927F * Mth.m_14036_(progress, 0.0F, 1.0F)))
					* (0.3F + 0.7F * age));
			alphas[index] = alpha * (0.1F + 0.9F * age);
			colors[index] = YingJieBrush.blend(head, tail, age);
		}
		brush.ribbon(buffer, points, count, widths, alphas, colors);
	}

	/**
	 * Ribbon through the supplied points, with progress running from 0 at the first point to 1 at
	 * the last.
	 */
	public static void trail(YingJieBrush brush, VertexConsumer buffer, List<Vec3> points, double width,
			int tail, int head, float alpha, float startWidth) {
		int count = points.size();
		// Fewer than two points leaves no span, and count - 1 would be zero.
		if (count < 2 || alpha <= 0.003F) {
			return;
		}
		Vec3[] vertices = new Vec3[count];
		float[] widths = new float[count];
		float[] alphas = new float[count];
		int[] colors = new int[count];
		for (int index = 0; index < count; index++) {
			float progress = index / (float) (count - 1);
			vertices[index] = points.get(index);
			widths[index] = (float) (width * Mth.m_14179_(progress, startWidth, 1.0F));
			// Alpha fades quadratically toward the first point; with 5 points, index 2 has
			// progress 0.5 and gets a quarter of alpha.
			alphas[index] = alpha * progress * progress;
			colors[index] = YingJieBrush.blend(tail, head, progress);
		}
		brush.ribbon(buffer, vertices, count, widths, alphas, colors);
	}

	/**
	 * Returns segments points, with parameter index / (segments - 1); segments 5 gives 0, 0.25,
	 * 0.5, 0.75 and 1.
	 */
	public static Vec3[] segment(Vec3 start, Vec3 end, int segments) {
		Vec3[] points = new Vec3[segments];
		for (int index = 0; index < segments; index++) {
			points[index] = start.m_165921_(end, index / (double) (segments - 1));
		}
		return points;
	}

	public static void spike(YingJieBrush brush, VertexConsumer buffer, Vec3 start, Vec3 end, double width,
			int color, float alpha) {
		// The far settings are 5% of width and 10% of alpha.
		brush.line(buffer, start, end, width, width * 0.05D, color, alpha, color, alpha * 0.1F);
	}

	public static void sparkle(YingJieBrush brush, VertexConsumer buffer, Vec3 origin, Vec3 u, Vec3 v,
			double radius, double rotation, int color, float alpha) {
		// Passes the fixed count 4 to glint.
		brush.glint(buffer, origin, u, v, radius, 4, rotation, color, alpha);
	}
}
