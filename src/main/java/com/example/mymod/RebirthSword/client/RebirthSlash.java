/*
 * Turns sampled blade positions into ribbon shapes for the live part of each strike or cast
 * window, and keeps each finished window as a stored cut that fades into a shrinking scar. world()
 * and view() first call check(). collect() then samples the blade over each open window through a
 * supplied function, and stored() ages the saved cuts. Both feed shape(), which smooths the points
 * and builds the band's inner border. STORED and DONE are shared by both views, split by a "v"/"w"
 * key prefix and a firstPerson flag. They are emptied whenever the client level object changes,
 * and draw() and glow() render each Shape with a brush.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 斬撃/放射の可視窓だけを描き、描き終えた刃筋は遅れて縮む裂創として残す。
 */
final class RebirthSlash {
	/**
	 * edge is the bright blade line and inner is the band's inner border. scar is null unless the
	 * scar alpha given to shape() exceeds 0.004, and scarOpen holds one minus the value passed in.
	 */
	record Shape(Vec3[] edge, Vec3[] inner, float alpha, Vec3[] scar, float scarAlpha,
			float scarOpen) {
	}

	/**
	 * Third-person cuts keep edge and root in world coordinates because aim is added. First-person
	 * cuts stay camera-relative because view() passes a zero aim. born is the render time when the
	 * window was seen finished.
	 */
	private record Stored(Vec3[] edge, Vec3[] root, float cover, double born,
			boolean firstPerson) {
	}

	/**
	 * Band width fraction per strike step; windows() reads it only for step 1 and up, so index 0
	 * is never read there.
	 */
	private static final float[] COVER = {0.00f, 0.24f, 0.30f, 0.38f};
	private static final float RAIN_COVER = 0.40f;
	private static final int SAMPLES = 22;
	private static final int CURVE = 56;
	/**
	 * The slash fades over FADE after HOLD, and the scar lingers LINGER longer, so a cut is
	 * dropped once older than 8.3.
	 */
	private static final double HOLD = 1.8;
	private static final double FADE = 4.0;
	private static final double LINGER = 2.5;
	private static final List<Stored> STORED = new ArrayList<>();
	/**
	 * Keys of windows already stored, so a finished window is saved once rather than on every
	 * frame.
	 */
	private static final Set<String> DONE = new HashSet<>();
	/**
	 * Last seen client level, compared by identity in check().
	 */
	private static Object level;

	private RebirthSlash() {
	}

	private record Window(String key, float from, float to, float cover) {
	}

	private static List<Window> windows(int id, RebirthPresentation.State state) {
		List<Window> out = new ArrayList<>(3);
		// Keys include the entity id and modeStart, so a restarted mode gets fresh keys. A cast
		// gets one window per RAIN entry, from 0.20 before it to 0.90 after it.
		String base = id + ":" + state.modeStart + ":";
		if (state.mode == RebirthPresentation.Mode.STRIKE && state.step >= 1)
			out.add(new Window(base + state.step, RebirthChoreo.LIGHT_FROM[state.step],
					RebirthChoreo.CUT_TO[state.step], COVER[state.step]));
		else if (state.mode == RebirthPresentation.Mode.CAST)
			for (int i = 0; i < RebirthRules.RAIN.length; i++) {
				int rain = RebirthRules.RAIN[i];
				out.add(new Window(base + "r" + i, rain - 0.20f, rain + 0.90f, RAIN_COVER));
			}
		return out;
	}

	private static void check() {
		ClientLevel now = Minecraft.m_91087_().f_91073_;
		if (now != level) {
			level = now;
			STORED.clear();
			DONE.clear();
		}
	}

	private static void collect(List<Shape> out, int id, RebirthPresentation.State state,
			double time, DoubleFunction<Vec3[]> samples, boolean fp, Vec3 aim) {
		if (state == null || state.mode == RebirthPresentation.Mode.REST)
			return;
		// elapsed counts from the mode start, matching the relative window bounds.
		double elapsed = RebirthPresentation.strikeTime(state, time) - state.modeStart;
		for (Window window : windows(id, state)) {
			if (elapsed < window.from)
				continue;
			String key = (fp ? "v" : "w") + window.key;
			if (DONE.contains(key))
				continue;
			boolean done = elapsed >= window.to;
			double end = Math.min(elapsed, window.to);
			// Sample count grows with progress: a full window gives ceil(22)+1 = 23 samples and a
			// half-finished one ceil(11)+1 = 12. The 0.05 floor guards a zero-length window.
			int count = Math.max(2, (int) Math.ceil(SAMPLES * (end - window.from)
					/ Math.max(0.05, window.to - window.from)) + 1);
			Vec3[] edge = new Vec3[count];
			Vec3[] root = new Vec3[count];
			int n = 0;
			for (int i = 0; i < count; i++) {
				double t = window.from + (end - window.from) * i / (count - 1);
				Vec3[] now = samples.apply(state.modeStart + t);
				// Null samples are skipped and the arrays are trimmed to n afterwards.
				if (now == null)
					continue;
				root[n] = now[0];
				edge[n] = now[1];
				n++;
			}
			if (n < 2)
				continue;
			edge = Arrays.copyOf(edge, n);
			root = Arrays.copyOf(root, n);
			// A finished window is stored instead of drawn live this frame. Adding aim makes
			// third-person points stay put as the camera moves.
			if (done) {
				// 描き終えた刃筋はワールド座標で保存し、後で裂創として描く
				for (int i = 0; i < n; i++) {
					edge[i] = edge[i].m_82549_(aim);
					root[i] = root[i].m_82549_(aim);
				}
				STORED.add(new Stored(edge, root, window.cover, time, fp));
				DONE.add(key);
			} else
				out.add(shape(edge, root, window.cover, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f));
		}
	}

	private static Vec3[] smooth(Vec3[] input) {
		if (input.length < 4)
			return input;
		// Up to nine control points are taken at evenly rounded indices. The output count scales
		// with how full the window was: 23 inputs give 56 points, 12 give ceil(56*12/22) = 31.
		int controls = Math.min(9, input.length);
		Vec3[] control = new Vec3[controls];
		for (int i = 0; i < controls; i++)
			control[i] = input[Math.round(i * (float) (input.length - 1) / (controls - 1))];
		int count = Math.max(controls, (int) Math.ceil(CURVE
				* Math.min(1.0, input.length / (double) SAMPLES)));
		Vec3[] out = new Vec3[count];
		for (int i = 0; i < count; i++) {
			double u = i * (double) (controls - 1) / (count - 1);
			// Clamping segment to controls - 2 lets the last point land at t = 1 on the final
			// span. The clamped p0 and p3 indices repeat the endpoints on the end spans.
			int segment = Math.min(controls - 2, (int) Math.floor(u));
			double t = u - segment;
			Vec3 p0 = control[Math.max(0, segment - 1)], p1 = control[segment];
			Vec3 p2 = control[segment + 1], p3 = control[Math.min(controls - 1, segment + 2)];
			double t2 = t * t, t3 = t2 * t;
			// Catmull-Rom 補間
			out[i] = p1.m_82490_(2.0)
					.m_82549_(p2.m_82546_(p0).m_82490_(t))
					.m_82549_(p0.m_82490_(2.0).m_82546_(p1.m_82490_(5.0)).m_82549_(p2.m_82490_(4.0)).m_82546_(p3).m_82490_(t2))
					.m_82549_(p1.m_82490_(3.0).m_82546_(p0).m_82546_(p2.m_82490_(3.0)).m_82549_(p3).m_82490_(t3))
					.m_82490_(0.5);
		}
		return out;
	}

	private static Shape shape(Vec3[] edgeIn, Vec3[] rootIn, float width, float alpha,
			float bend, float collapse, float scarAlpha, float scarOpen) {
		Vec3[] edge = smooth(edgeIn), root = smooth(rootIn);
		int count = Math.min(edge.length, root.length);
		// collapse drops points from the start of the cut, but at least two always remain.
		int start = Math.min(count - 2, (int) Math.floor(collapse * (count - 1)));
		Vec3[] e = new Vec3[count - start], inner = new Vec3[count - start];
		for (int i = start; i < count; i++) {
			// arch is zero at both ends and peaks mid-cut, so the band pinches to the edge at its
			// tips; bend flattens it. It uses the full count, so trimmed points keep their arch.
			double arch = Math.pow(Math.sin(Math.PI * ((double) i / (count - 1))), 0.65)
					* (1.0f - bend);
			e[i - start] = edge[i];
			inner[i - start] = edge[i].m_165921_(root[i], width * arch);
		}
		Vec3[] scar = null;
		if (scarAlpha > 0.004f) {
			// The scar is trimmed equally from both ends. With 56 points and 0.5, s = 13 and the
			// slice runs 13 to 42, 30 points; at 1.0 only 2 points stay.
			int s = Math.min(count - 2, (int) Math.floor(scarOpen * 0.5f * (count - 1)));
			scar = Arrays.copyOfRange(edge, s, Math.max(s + 1, count - 1 - s) + 1);
		}
		return new Shape(e, inner, alpha, scar, scarAlpha, 1.0f - scarOpen);
	}

	private static void stored(List<Shape> out, double time, boolean fp, Vec3 aim) {
		Iterator<Stored> it = STORED.iterator();
		while (it.hasNext()) {
			Stored cut = it.next();
			double age = time - cut.born;
			// Expired cuts are removed here by whichever view calls, before the view filter.
			if (age > HOLD + FADE + LINGER) {
				it.remove();
				continue;
			}
			if (cut.firstPerson != fp)
				continue;
			// At age 3.8, open is 0.5, alpha is 1 and c is 0, so the scar is whole. At 8.3, open
			// is 1, the slash alpha is 0, collapse is 1 and the scar alpha reaches 0.
			float open = (float) Mth.m_14008_((age - HOLD) / FADE, 0.0, 1.0);
			float alpha = (float) (Mth.m_14008_((age - HOLD * 0.6) / (FADE * 0.375), 0.0, 1.0)
					* Mth.m_14008_((HOLD + FADE + LINGER - age) / LINGER, 0.0, 1.0));
			float c = (float) Mth.m_14008_((age - HOLD - FADE * 0.5) / (FADE * 1.125), 0.0, 1.0);
			float collapse = c * c;
			Vec3[] edge = new Vec3[cut.edge.length], root = new Vec3[cut.root.length];
			for (int i = 0; i < edge.length; i++) {
				edge[i] = cut.edge[i].m_82546_(aim);
				root[i] = cut.root[i].m_82546_(aim);
			}
			out.add(shape(edge, root, cut.cover, 1.0f - open, 0.70f * open, 0.80f * open,
					alpha, collapse));
		}
		// DONE is emptied past 256 keys so it cannot grow without bound.
		if (DONE.size() > 256)
			DONE.clear();
	}

	/** 第三者視点で見える持ち手の斬撃と、残っている裂創を集める。 */
	static List<Shape> world(Minecraft mc, Vec3 aim, double time, float partial) {
		check();
		List<Shape> out = new ArrayList<>();
		for (Player player : mc.f_91073_.m_6907_()) {
			// Players failing these checks are skipped. This includes the local player when the
			// camera check holds, since view() draws that blade.
			if (!RebirthPresentation.holds(player) || player.m_20145_()
					|| player.m_20238_(aim) > 5184.0
					|| player == mc.m_91288_()
							&& mc.f_91066_.m_92176_().m_90612_())
				continue;
			RebirthPresentation.State state = RebirthPresentation.peek(player.m_19879_());
			if (state == null)
				continue;
			// mode is read once so every sample this frame uses the same mode.
			RebirthPresentation.Mode mode = state.mode;
			// Samples are relative to aim, and passing aim lets collect() store finished cuts in
			// world space.
			collect(out, player.m_19879_(), state, time, t -> {
				Vector3f[] blade = RebirthPresentation.tpBladeAt(player, t, mode);
				return blade == null ? null : new Vec3[] {
						RebirthStance.move(player, RebirthFx.bodyRaw(player,
								blade[0], aim, partial), aim, partial, t),
						RebirthStance.move(player, RebirthFx.bodyRaw(player,
								blade[1], aim, partial), aim, partial, t)};
			}, false, aim);
		}
		stored(out, time, false, aim);
		return out;
	}

	static List<Shape> view(Player player, double time, float partial, float yOffset) {
		check();
		List<Shape> out = new ArrayList<>();
		RebirthPresentation.State state = RebirthPresentation.peek(player.m_19879_());
		if (state != null) {
			RebirthPresentation.Mode mode = state.mode;
			// First-person samples go through cam() with a zero aim, so their stored cuts stay
			// camera-relative.
			collect(out, player.m_19879_(), state, time, t -> {
				Vector3f[] blade = RebirthPresentation.fpBladeAt(player.m_19879_(), t, mode,
						partial);
				return blade == null ? null : new Vec3[] {
						cam(blade[0], yOffset), cam(blade[1], yOffset)};
			}, true, Vec3.f_82478_);
		}
		stored(out, time, true, Vec3.f_82478_);
		return out;
	}

	private static Vec3 cam(Vector3f p, float y) {
		// For example, (16, 24, 8) with y 8 gives (1, 1, -0.5).
		return new Vec3(p.x / 16.0, (p.y - y) / 16.0, -p.z / 16.0);
	}

	/** x0: 線幅の倍率。 */
	static void draw(RebirthFx.Brush brush, Shape shape, float x0) {
		int n = shape.edge().length;
		float alpha = shape.alpha();
		if (alpha > 0.004f) {
			for (int i = 0; i + 1 < n; i++) {
				Vec3 a = shape.edge()[i], b = shape.edge()[i + 1];
				Vec3 at = shape.inner()[i], bt = shape.inner()[i + 1];
				// Each segment gets two bands. The outer 30% toward inner fades from 0.5 to 0.13
				// of alpha, and the rest fades from 0.13 to 0.
				Vec3 am = a.m_165921_(at, 0.30), bm = b.m_165921_(bt, 0.30);
				brush.band(a, b, bm, am, 0xF4F4F2, 0.50f * alpha, 0.13f * alpha);
				brush.band(am, bm, bt, at, 0xF4F4F2, 0.13f * alpha, 0.0f);
			}
			for (int i = 0; i + 1 < n; i++)
				brush.segment(shape.edge()[i], shape.edge()[i + 1], 0.026f * x0, 0xF4F4F2,
						alpha * taper(i, n), alpha * taper(i + 1, n));
		}
		Vec3[] scar = shape.scar();
		if (scar == null)
			return;
		int m = scar.length;
		float sa = shape.scarAlpha();
		// held scales the scar width from 0.6 up to full as scarOpen nears 1.
		float held = 0.60f + 0.40f * shape.scarOpen();
		for (int i = 0; i + 1 < m; i++) {
			float ta = taper(i, m), tb = taper(i + 1, m);
			Vec3 a = scar[i], b = scar[i + 1];
			Vec3 across = b.m_82546_(a).m_82537_(a.m_82549_(b).m_82490_(0.5));
			// A near-zero offset vector cannot be normalized, so that segment is skipped.
			if (across.m_82556_() < 1.0e-12)
				continue;
			across = across.m_82541_();
			double shapeA = 0.018 * x0 * held * ta, shapeB = 0.018 * x0 * held * tb;
			brush.segment(a.m_82549_(across.m_82490_(shapeA)), b.m_82549_(across.m_82490_(shapeB)), 0.014f * x0,
					0xD3132D, sa * 0.90f * ta, sa * 0.90f * tb);
			brush.segment(a.m_82546_(across.m_82490_(shapeA)), b.m_82546_(across.m_82490_(shapeB)),
					0.016f * x0, 0xD3132D, sa * 0.90f * ta, sa * 0.90f * tb);
			brush.segment(a, b, (float) (0.024 * x0 * held * (ta + tb) * 0.5), 0x050506,
					sa * ta, sa * tb);
		}
	}

	/** 両端へ向けて sin の冪で細らせる。 */
	private static float taper(int index, int count) {
		// With 5 points, index 2 gives 1, index 1 about 0.83 and both ends 0. Math.max guards a
		// count of 1.
		double u = Mth.m_14008_(index / (double) Math.max(1, count - 1), 0.0, 1.0);
		return (float) Math.pow(Math.sin(Math.PI * u), 0.55);
	}

	static void glow(RebirthFx.Brush brush, Shape shape) {
		int n = shape.edge().length;
		float alpha = shape.alpha();
		if (alpha > 0.004f)
			for (int i = 0; i + 1 < n; i++) {
				// The glow band spans the outer 45% from edge toward inner and fades to 0.
				Vec3 inner = shape.edge()[i].m_165921_(shape.inner()[i], 0.45);
				Vec3 innerNext = shape.edge()[i + 1].m_165921_(shape.inner()[i + 1], 0.45);
				brush.band(shape.edge()[i], shape.edge()[i + 1], innerNext, inner,
						0xF4F4F2, 0.30f * alpha, 0.0f);
			}
		Vec3[] scar = shape.scar();
		if (scar == null)
			return;
		for (int i = 0; i + 1 < scar.length; i++)
			brush.segment(scar[i], scar[i + 1], 0.090f, 0xD3132D,
					0.16f * shape.scarAlpha() * taper(i, scar.length),
					0.16f * shape.scarAlpha() * taper(i + 1, scar.length));
	}

	/**
	 * Gives the unit direction from inner to edge at i. It falls back to the middle point's
	 * direction, then to zero when both are degenerate.
	 */
	private static Vec3 outward(Shape shape, int i) {
		Vec3 out = shape.edge()[i].m_82546_(shape.inner()[i]);
		if (out.m_82556_() < 1.0e-8) {
			int center = Math.min(shape.edge().length - 1, Math.max(0,
					shape.edge().length / 2));
			out = shape.edge()[center].m_82546_(shape.inner()[center]);
		}
		return out.m_82556_() < 1.0e-8 ? Vec3.f_82478_ : out.m_82541_();
	}

}
