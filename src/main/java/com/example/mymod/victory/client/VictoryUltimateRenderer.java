package com.example.mymod.victory.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-side drawing and particle effects for the Victory ultimate: the greatsword, the charge lane, the tier flashes and both slashes. */
final class VictoryUltimateRenderer {
	/** The sword's pose: where the grip sits, which way the blade points and how much of it has manifested. */
	record SwordPose(Vec3 grip, Vec3 axis, Vec3 flat, double reach, float reveal, float heat, float alpha) {
		/**
		 * The tip follows reveal, so it sits at the end of the visible blade. pointAt measures
		 * along the full axis whatever the reveal.
		 */
		Vec3 tip() {return grip.m_82549_(axis.m_82490_(reach * reveal));}
		Vec3 pointAt(double feet) {return grip.m_82549_(axis.m_82490_(feet));}
	}

	/** Raised-sword geometry. */
	static final Vec3 UP = VictoryBrush.UP;
	static final double RAISED_GRIP_HEIGHT = 2.15;
	static final double RAISED_REACH = 17.5;
	static final double RAISED_TILT = 0.10;
	/** The sweep's sword is gripped low and swung close to the horizon. */
	static final double SWEEP_GRIP_HEIGHT = 1.45;
	static final double SWEEP_REACH = 15.6;
	static final double SWEEP_HALF_ANGLE = Math.toRadians(82);
	/** Small upward tilt of the sweep above the horizon. */
	static final double SWEEP_ELEVATION = Math.toRadians(6);
	static final double FALL_TICKS = 3;
	static final double SWEEP_TICKS = 4;
	private static final int GOLD = 0xFFB443, PALE = 0xFFF1CC, WHITE = 0xFFFBEE, EMBER = 0xE0561B;
	private static final RandomSource RANDOM = RandomSource.m_216327_();
	/** One-shot event ids passed to {@code cast.fire}. */
	private static final int EVT_READY = 0;
	private static final int EVT_FIRST_IMPACT = 1;
	private static final int EVT_SECOND_START = 2;
	private static final int EVT_SELF_READY = 3;
	private static final int EVT_TIER = 10;
	/**
	 * Tier events use EVT_TIER + tier, which is 11 to 14 for tiers 1 to 4, so EVT_RELEASE must
	 * stay above 14. Every id must stay distinct, or one event would swallow another.
	 */
	private static final int EVT_RELEASE = 16;

	private VictoryUltimateRenderer() {}

	/** The grip of a raised greatsword: above the caster's head, nudged slightly back from the heading. */
	static Vec3 raisedGrip(Vec3 feet, Vec3 dir) {
		return feet.m_82520_(0, RAISED_GRIP_HEIGHT, 0).m_82546_(dir.m_82490_(0.05));
	}

	static Vec3 guardGrip(Vec3 feet, Vec3 dir) {
		return feet.m_82520_(0, 1.3, 0).m_82549_(dir.m_82490_(0.5));
	}

	/** The point leans a touch ahead: a sword held perfectly vertical looks like a pole, never like a threat pointed at something. */
	static Vec3 raisedAxis(Vec3 dir) {
		return UP.m_82549_(dir.m_82490_(RAISED_TILT)).m_82541_();
	}

	/** Angle from vertical at which the falling blade comes to rest, just past horizontal. */
	static double fallEndAngle() {
		// The cosine is slightly negative (about -0.054), so the angle is a little over 90°,
		// roughly 93.1° from vertical.
		return Math.acos(-0.054285714285714284);
	}

	/** The sword's swing from raised (leaned ahead) to its end angle, eased in so it starts slowly and then drops. */
	static double fallAngle(double since) {
		// atan(0.10) is about 5.7°, the same lean as raisedAxis. This way the fall starts exactly
		// where the raised blade was.
		double start = Math.atan(RAISED_TILT);
		return Mth.m_14139_(VictoryBrush.easeIn((float)(since / FALL_TICKS)), start, fallEndAngle());
	}

	/** The horizontal sweep's swing angle, eased in and out across the whole pass. */
	static double sweepAngle(double since) {
		return Mth.m_14139_(VictoryBrush.easeInOut((float)(since / SWEEP_TICKS)), -SWEEP_HALF_ANGLE, SWEEP_HALF_ANGLE);
	}

	/** The sweeping blade's direction at a swing angle: the heading turned by the angle, then tilted SWEEP_ELEVATION upward. */
	static Vec3 sweepAxis(Vec3 center, double angle) {
		return center.m_82490_(Math.cos(angle)).m_82549_(VictoryBrush.right(center).m_82490_(Math.sin(angle))).m_82490_(Math.cos(SWEEP_ELEVATION)).m_82549_(UP.m_82490_(Math.sin(SWEEP_ELEVATION))).m_82541_();
	}

	/** Where the sword is at the given time, or null when none is shown. Shared by rendering and ticking. */
	static SwordPose pose(VictoryCast cast, double time, float partialTick) {
		Vec3 feet = cast.feet;
		float dissolve = cast.dissolve(time);
		if (dissolve <= 0) return null;
		// The branches are checked from the latest phase to the earliest (second, follow, first,
		// hold, charge, raise), so a later phase always overrides an earlier one still flagged on
		// the cast. Reordering them would show a stale pose.
		if (cast.hasSecond() && time >= cast.secondAt) {
			double since = time - cast.secondAt;
			// The sweep pose lasts 14 ticks. Reveal recedes from 6.5 to 11 ticks and alpha fades
			// from 9.5 to 12.5, so the blade shrinks before it vanishes.
			if (since > SWEEP_TICKS + 10) return null;
			Vec3 axis = sweepAxis(cast.secondDir, sweepAngle(since));
			// This is the part of UP perpendicular to the blade. It is never zero because
			// SWEEP_ELEVATION keeps the axis about 6° off horizontal and far from vertical.
			Vec3 flat = UP.m_82546_(axis.m_82490_(axis.m_82526_(UP))).m_82541_();
			Vec3 out = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
			Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0).m_82549_(out.m_82490_(0.35));
			float reveal = 1 - VictoryBrush.easeIn(VictoryBrush.span(since, SWEEP_TICKS + 2.5, 4.5));
			float alpha = (1 - VictoryBrush.smooth(VictoryBrush.span(since, SWEEP_TICKS + 5.5, 3.0))) * dissolve;
			return new SwordPose(grip, axis, flat, SWEEP_REACH, reveal, 1, alpha);
		}
		if (cast.hasFollow() && time >= cast.followAt) {
			// The follow-up blade waits at the start of the sweep's arc, swaying slightly while it forms and heats up.
			double since = time - cast.followAt;
			// When there is no sweep direction yet, the live heading is used. The rest angle is
			// -82° give or take 0.04 rad (about 2.3°), so the sweep later starts from where this
			// blade waits.
			Vec3 axis = sweepAxis(cast.secondDir != null ? cast.secondDir : cast.direction(time, partialTick), -SWEEP_HALF_ANGLE - 0.04 * Math.sin(since * 0.7));
			Vec3 flat = UP.m_82546_(axis.m_82490_(axis.m_82526_(UP))).m_82541_();
			Vec3 out = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
			Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0).m_82549_(out.m_82490_(0.35));
			float reveal = VictoryBrush.easeOut(VictoryBrush.span(since, 0, 4.5));
			float heat = VictoryBrush.smooth(VictoryBrush.span(since, 2, 8));
			return new SwordPose(grip, axis, flat, SWEEP_REACH, reveal, heat, dissolve);
		}
		if (cast.hasFirst() && time >= cast.firstAt) {
			double since = time - cast.firstAt;
			// The fallen blade lasts 12 ticks. It shrinks from 5 to 10 ticks and fades from 8.5 to
			// 11.5.
			if (since > FALL_TICKS + 9) return null;
			Vec3 fall = cast.firstDir;
			double angle = fallAngle(since);
			float lift = VictoryBrush.easeIn((float)(since / FALL_TICKS));
			// As the blade drops, the grip moves from overhead to 1.2 up and 0.7 ahead along the
			// fall.
			Vec3 grip = raisedGrip(feet, fall).m_165921_(feet.m_82520_(0, 1.2, 0).m_82549_(fall.m_82490_(0.7)), lift);
			Vec3 axis = UP.m_82490_(Math.cos(angle)).m_82549_(fall.m_82490_(Math.sin(angle))).m_82541_();
			float reveal = 1 - VictoryBrush.easeIn(VictoryBrush.span(since, FALL_TICKS + 2, 5));
			float alpha = (1 - VictoryBrush.smooth(VictoryBrush.span(since, FALL_TICKS + 5.5, 3.0))) * dissolve;
			return new SwordPose(grip, axis, VictoryBrush.right(fall), RAISED_REACH, reveal, 1, alpha);
		}
		Vec3 dir = cast.direction(time, partialTick);
		// First-person cameras sit at the eyes; without nudging the grip forward along the heading the blade passes straight through the caster's own head.
		Vec3 grip = raisedGrip(feet, dir);
		if (isFirstPersonSelf(cast)) grip = grip.m_82549_(dir.m_82490_(1.3)).m_82520_(0, 0.35, 0);
		if (!Double.isNaN(cast.holdAt)) {
			float charge = cast.chargeProgress(time);
			int tier = cast.tierAt(time);
			float reveal = Mth.m_14179_(VictoryBrush.easeOut(charge), cast.formedAtCharge, 1);
			// Energy rises 0.125 per tier, from 0.5 at tier 0 to 1.0 at tier 4. The cap holds any
			// higher tier at 1.
			float energy = Math.min(1, 0.5f + 0.125f * tier);
			// Each new tier kicks the blade up briefly, decaying back over a few ticks.
			double afterWard = time - (Double.isNaN(cast.tierAt[Math.max(0, tier)]) ? cast.holdAt : cast.tierAt[tier]);
			// The kick is 0.12 high at arrival and decays by e^-0.6 per tick, leaving about 0.006
			// after 5 ticks.
			double ward = tier > 0 ? Math.exp(-afterWard * 0.6) * 0.12 : 0;
			Vec3 guard = guardGrip(feet, dir).m_82520_(0, ward, 0);
			Vec3 axis = UP.m_82549_(dir.m_82490_(0.12)).m_82541_();
			// On release the blade swings back from the guard to a raised, backward-leaning pose.
			if (cast.released()) {
				// back runs from 0 to 1 over releaseTicks, moving the blade from the guard to
				// behind the head with a lean of -0.4.
				float back = VictoryBrush.easeOut(VictoryBrush.span(time, cast.releaseAt, cast.releaseTicks));
				Vec3 from = grip.m_82546_(dir.m_82490_(0.25)).m_82520_(0, 0.15, 0);
				Vec3 leaning = UP.m_82549_(dir.m_82490_(-0.4)).m_82541_();
				return new SwordPose(guard.m_165921_(from, back), axis.m_165921_(leaning, back).m_82541_(), VictoryBrush.right(dir), RAISED_REACH, reveal, 1, dissolve);
			}
			return new SwordPose(guard, axis, VictoryBrush.right(dir), RAISED_REACH, reveal, energy, dissolve);
		}
		if (cast.hasCharge()) {
			float charge = cast.chargeProgress(time);
			float reveal = Mth.m_14179_(VictoryBrush.easeOut(VictoryBrush.span(charge, 0.06, 0.52)), cast.formedAtCharge, 1);
			// A blade already fully formed when the charge starts keeps a floor of 0.55 heat, so
			// it does not go dark before the charge's own glow rises.
			float emit = Math.max(cast.formedAtCharge >= 0.99f ? 0.55f : 0, VictoryBrush.smooth(VictoryBrush.span(charge, 0.42, 0.5)));
			// A small tremble that settles as the charge completes.
			grip = grip.m_82520_(0, Math.sin((time - cast.chargeAt) * 0.35) * 0.04 * (1 - charge), 0);
			return new SwordPose(grip, raisedAxis(dir), VictoryBrush.right(dir), RAISED_REACH, reveal, emit, dissolve);
		}
		if (cast.raised()) {
			// Short raises form the blade over most of their length, long ones cap it at 24 ticks.
			double formSpan = Math.min(24, cast.raiseDuration * 0.8);
			float reveal = VictoryBrush.easeOut(VictoryBrush.span(time, cast.raiseAt, formSpan));
			float emit = VictoryBrush.smooth(cast.raiseProgress(time)) * 0.85f;
			grip = grip.m_82520_(0, Math.sin((time - cast.raiseAt) * 0.12) * 0.06, 0);
			return new SwordPose(grip, raisedAxis(dir), VictoryBrush.right(dir), RAISED_REACH, reveal, emit, dissolve);
		}
		return null;
	}

	/** True when the local player is the caster and is viewing in first person. */
	static boolean isFirstPersonSelf(VictoryCast cast) {
		Minecraft client = Minecraft.m_91087_();
		// This is false whenever there is no local player, so a caster seen by another client
		// never gets the first-person offset.
		return client.f_91074_ != null && client.f_91074_.m_19879_() == cast.actorId && client.f_91066_.m_92176_().m_90612_();
	}

	/** Tints the holy palette toward the given color: halo, body and guard take the hue in proportion to its saturation, while core, edge and rune stay holy. Nearly grey colors leave the palette untouched. */
	static VictoryGreatsword.Palette palette(int color) {
		VictoryGreatsword.Palette holy = VictoryGreatsword.HOLY;
		int r = color >> 16 & 255, g = color >> 8 & 255, b = color & 255;
		int hi = Math.max(r, Math.max(g, b)), lo = Math.min(r, Math.min(g, b));
		// The check on hi avoids dividing by zero for black. For example, 0xFF0000 gives chroma 1
		// and a halo blend of 0.28, while 0x808080 gives chroma 0 and keeps HOLY.
		float chroma = hi == 0 ? 0 : (float)(hi - lo) / hi;
		if (chroma < 0.25f) return holy;
		return new VictoryGreatsword.Palette(
			VictoryBrush.blend(holy.halo(), color, 0.28f * chroma),
			VictoryBrush.blend(holy.body(), color, 0.20f * chroma),
			holy.core(), holy.edge(),
			VictoryBrush.blend(holy.guard(), color, 0.35f * chroma),
			holy.rune());
	}

	static void render(VictoryBrush brush, VictoryCast cast, double time, float partialTick) {
		float dissolve = cast.dissolve(time);
		if (dissolve <= 0) return;
		Vec3 dir = cast.direction(time, partialTick);
		renderGround(brush, cast, time, dir, dissolve);
		SwordPose sword = pose(cast, time, partialTick);
		if (sword != null && sword.alpha() > 0.003f) {
			VictoryGreatsword.draw(brush, sword.grip(), sword.axis(), sword.flat(), sword.reach(), 1.0, sword.reveal(), sword.heat(), sword.alpha(), time, palette(cast.coreColor));
			// The spiral is drawn only before the first slash. The reveal floor of 0.2 keeps the
			// strand length positive (17.5 × 0.2 = 3.5, more than 1.2).
			if (!cast.hasFirst() && sword.reveal() > 0.2f) renderAscendingLight(brush, sword, time, dissolve * (cast.hasCharge() ? 1 : 0.7f));
		}
		if (!cast.hasFirst() && cast.hasCharge()) renderReadyFlash(brush, cast, sword, time);
		if (!Double.isNaN(cast.holdAt) && !cast.hasFirst()) {
			renderLane(brush, cast, time, dir, dissolve);
			renderTierFlash(brush, cast, sword, time);
		}
		if (cast.hasFirst()) renderFirstSlash(brush, cast, time);
		if (cast.hasSecond()) renderSecondSlash(brush, cast, time);
	}

	private static void renderGround(VictoryBrush brush, VictoryCast cast, double time, Vec3 dir, float dissolve) {
		// The ground sigil is gone once the first slash has happened.
		if (cast.hasFirst()) return;
		Vec3 feet = cast.feet.m_82520_(0, 0.04, 0);
		float amount, scale;
		if (cast.hasCharge()) {
			// The charge always visibly gathers, starting from however formed the sigil already was.
			float charge = cast.chargeProgress(time);
			amount = Math.max(cast.formedAtCharge, VictoryBrush.easeOut(VictoryBrush.span(charge, 0, 0.3)));
			// The sigil grows from 75% to full size between charge 0.6 and 0.95.
			scale = 0.75f + 0.25f * VictoryBrush.smooth(VictoryBrush.span(charge, 0.6, 0.35));
		} else {
			if (Double.isNaN(cast.selfStart)) return;
			float idle = VictoryBrush.smooth(VictoryBrush.span(time, cast.selfStart, 20));
			// Season climbs 0.0025 per tick, so it saturates within 400 ticks even from an energy
			// of 0. Scale spans 0.35 to 0.8.
			float season = Mth.m_14036_(cast.selfEnergy + (float)(time - cast.selfStart) * 0.0025f, 0, 1);
			amount = cast.raised() ? Math.max(idle, VictoryBrush.easeOut(cast.raiseProgress(time) * 3)) : idle * 0.45f;
			scale = 0.35f + season * 0.45f;
		}
		float alpha = amount * scale * dissolve;
		if (alpha <= 0.003f) return;
		// The ring closes fully once amount reaches about 0.91.
		double spin = time * 0.012, sweep = (float)(Math.PI * 2) * VictoryBrush.clamp01(amount * 1.1f);
		Vec3 rx = new Vec3(1, 0, 0), rz = new Vec3(0, 0, 1);
		brush.groundDisc(brush.glow, feet, 3.4, GOLD, 0.07f * alpha, 0);
		brush.circle(brush.glow, feet, rx, rz, 3.1, 0.06, spin, spin + sweep, GOLD, 0.70f * alpha);
		brush.circle(brush.glow, feet, rx, rz, 2.55, 0.035, -spin * 1.6, -spin * 1.6 + sweep, PALE, 0.55f * alpha);
		brush.circle(brush.glow, feet, rx, rz, 1.05, 0.05, PALE, 0.50f * alpha * amount);
		for (int i = 0; i < 32; i++) {
			double angle = spin + i * (float)(Math.PI * 2) / 32.0;
			// Ticks are 11.25° apart and stop at the end of the drawn arc. Every fourth one is
			// major, giving up to 8 vanes.
			if (angle - spin > sweep) break;
			Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
			boolean major = i % 4 == 0;
			brush.groundStrip(brush.glow, feet.m_82549_(out.m_82490_(2.62)), feet.m_82549_(out.m_82490_(major ? 3.05 : 2.85)), 0.025, 0.02, PALE, 0.6f * alpha, GOLD, 0.4f * alpha);
			if (major) {
				Vec3 tangent = new Vec3(-out.f_82481_, 0, out.f_82479_);
				Vec3 vane = feet.m_82549_(out.m_82490_(3.45));
				brush.groundStrip(brush.glow, vane.m_82546_(tangent.m_82490_(0.22)), vane.m_82549_(tangent.m_82490_(0.22)), 0.03, 0.03, GOLD, 0.55f * alpha, GOLD, 0.55f * alpha);
				brush.groundStrip(brush.glow, vane, vane.m_82549_(out.m_82490_(0.3)), 0.03, 0, PALE, 0.6f * alpha, PALE, 0);
			}
		}
		// An arrowhead beyond the ring pointing along the caster's heading.
		Vec3 side = VictoryBrush.right(dir);
		Vec3 tip = feet.m_82549_(dir.m_82490_(4.2));
		brush.groundStrip(brush.glow, feet.m_82549_(dir.m_82490_(3.3)).m_82549_(side.m_82490_(0.5)), tip, 0.05, 0.03, GOLD, 0.5f * alpha, PALE, 0.8f * alpha);
		brush.groundStrip(brush.glow, feet.m_82549_(dir.m_82490_(3.3)).m_82546_(side.m_82490_(0.5)), tip, 0.05, 0.03, GOLD, 0.5f * alpha, PALE, 0.8f * alpha);
	}

	/** Two strands of light spiralling up the blade from grip toward the point. */
	private static void renderAscendingLight(VictoryBrush brush, SwordPose sword, double time, float intensity) {
		Vec3 axis = sword.axis(), flat = sword.flat();
		Vec3 flat2 = axis.m_82537_(flat).m_82541_();
		final int segments = 22;
		for (int strand = 0; strand < 2; strand++) {
			Vec3[] points = new Vec3[segments];
			float[] widths = new float[segments];
			float[] alphas = new float[segments];
			int[] colors = new int[segments];
			for (int i = 0; i < segments; i++) {
				double t = (double)i / (segments - 1);
				// The strands run from 0.8 along the blade to 0.4 short of the revealed tip.
				double feet = 0.8 + t * (sword.reach() * sword.reveal() - 1.2);
				double spin = time * 0.22 + t * 9 + strand * Math.PI;
				double sway = 1.15 - t * 0.55;
				points[i] = sword.grip().m_82549_(axis.m_82490_(feet)).m_82549_(flat.m_82490_(Math.cos(spin) * sway)).m_82549_(flat2.m_82490_(Math.sin(spin) * sway));
				widths[i] = 0.06f;
				// The sin(t·π) factor brings both ends of each strand to zero alpha.
				alphas[i] = intensity * 0.28f * (0.5f + 0.5f * Mth.m_14031_((float)(t * 14 - time * 0.5))) * (float)Math.sin(t * Math.PI) * sword.alpha();
				colors[i] = strand == 0 ? PALE : GOLD;
			}
			brush.ribbon(brush.glow, points, segments, widths, alphas, colors);
		}
	}

	private static void renderLane(VictoryBrush brush, VictoryCast cast, double time, Vec3 dir, float dissolve) {
		int tier = cast.tierAt(time);
		int color = VictoryCast.tierColor(tier);
		// A NaN arrival counts as 99 ticks old, about e^-29.7, effectively 0.
		float arrival = (float)Math.exp(-(Double.isNaN(cast.tierAt[tier]) ? 99 : time - cast.tierAt[tier]) * 0.3);
		float grow = VictoryBrush.easeOut(VictoryBrush.span(time, cast.holdAt, 6));
		// This can exceed 1: tier 4 just arrived gives 1.7, and release can double it.
		float alpha = dissolve * grow * (0.8f + 0.1f * tier + 0.5f * arrival);
		// A released charge brightens the lane through the release.
		if (cast.released()) alpha *= 1 + VictoryBrush.span(time, cast.releaseAt, cast.releaseTicks);
		// With grow at 0 the alpha is 0, so this return also keeps the later divisions and the
		// modulo by length from running with a zero length.
		if (alpha <= 0.003f) return;
		double length = 20 * grow, width = 2.5;
		Vec3 side = VictoryBrush.right(dir);
		Vec3 feet = cast.feet.m_82520_(0, 0.05, 0);
		Vec3 start = feet.m_82549_(dir.m_82490_(0.8)), end = feet.m_82549_(dir.m_82490_(0.8 + length));
		// Faint fill across the whole lane.
		brush.groundStrip(brush.glow, start, end, width, width, color, 0.100f * alpha, color, 0.040f * alpha);
		for (int side2 = -1; side2 <= 1; side2 += 2) {
			Vec3 near = start.m_82549_(side.m_82490_(side2 * width));
			Vec3 far = end.m_82549_(side.m_82490_(side2 * (width + 0.4)));
			brush.groundStrip(brush.glow, near, far, 0.09, 0.12, PALE, 0.90f * alpha, color, 0.95f * alpha);
			// Tick marks at a constant interval along each edge, every fourth one longer.
			for (int bar = 1; bar * 1.25 < length; bar++) {
				Vec3 mark = near.m_165921_(far, bar * 1.25 / length);
				double reach = bar % 4 == 0 ? 0.55 : 0.25;
				brush.groundStrip(brush.glow, mark, mark.m_82546_(side.m_82490_(side2 * reach)), 0.035, 0.02, color, 0.6f * alpha, color, 0);
			}
		}
		brush.groundStrip(brush.glow, end.m_82546_(side.m_82490_(width + 0.4)), end.m_82549_(side.m_82490_(width + 0.4)), 0.05, 0.05, color, 0.7f * alpha, color, 0.7f * alpha);
		double flow = 0.35 + 0.15 * tier;
		for (int i = 0; i < 6; i++) {
			// Six chevrons are spaced a sixth of the lane apart and wrap at the end. lit reaches
			// zero at both ends so the wrap is not seen.
			double pace = (time * flow + i * length / 6) % length;
			float lit = (float)Math.sin(Math.PI * pace / length);
			Vec3 spot = start.m_82549_(dir.m_82490_(pace));
			brush.groundStrip(brush.glow, spot.m_82549_(side.m_82490_(1.1)), spot.m_82549_(dir.m_82490_(0.7)), 0.05, 0.05, color, 0.6f * alpha * lit, PALE, 0.8f * alpha * lit);
			brush.groundStrip(brush.glow, spot.m_82546_(side.m_82490_(1.1)), spot.m_82549_(dir.m_82490_(0.7)), 0.05, 0.05, color, 0.6f * alpha * lit, PALE, 0.8f * alpha * lit);
		}
	}

	/** Flashes for each tier reached during the hold: expanding rings at the guard, glints at the hilt and a ring on the ground, fading over ten ticks. */
	private static void renderTierFlash(VictoryBrush brush, VictoryCast cast, SwordPose sword, double time) {
		if (sword == null) return;
		// Tier 0 has no flash. The loop stops at 4, matching the tier event ids.
		for (int i = 1; i <= 4; i++) {
			double arrived = cast.tierAt[i];
			if (Double.isNaN(arrived)) continue;
			double since = time - arrived;
			if (since < 0 || since > 10) continue;
			float fade = 1 - VictoryBrush.span(since, 0, 10);
			int color = VictoryCast.tierColor(i);
			Vec3 grip = sword.grip(), flat2 = sword.axis().m_82537_(sword.flat()).m_82541_();
			// A ring at the guard expanding outward, wider for higher tiers.
			double radius = 0.4 + VictoryBrush.easeOut((float)(since / 10)) * (1.6 + 0.6 * i);
			brush.circle(brush.glow, grip, sword.flat(), flat2, radius, 0.08 + 0.02 * i, color, 0.85f * fade);
			// A smaller ring a little way up the blade.
			brush.circle(brush.glow, grip.m_82549_(sword.axis().m_82490_(1.2)), sword.flat(), flat2, radius * 0.7, 0.05, WHITE, 0.6f * fade);
			// Glints at the hilt: four points, eight at the top tier.
			brush.glint(brush.glow, grip, (1.2 + 0.5 * i) * (0.4 + fade), i >= 4 ? 8 : 4, time * 0.05, WHITE, 0.95f * fade);
			brush.glint(brush.glow, grip, (2.2 + 0.8 * i) * fade, 4, Math.PI / 4, color, 0.7f * fade);
			// And an expanding ring on the ground at the caster's feet.
			double fall = 0.8 + VictoryBrush.easeOut((float)(since / 10)) * (2.5 + 1.2 * i);
			brush.groundCircle(brush.glow, cast.feet.m_82520_(0, 0.06, 0), fall, 0.10 + 0.03 * i, color, 0.70f * fade);
		}
	}

	/** The moment the charge is nearly complete: a ring and a glint bloom at the blade's point. */
	private static void renderReadyFlash(VictoryBrush brush, VictoryCast cast, SwordPose sword, double time) {
		if (sword == null) return;
		// Blooms at 90% of the charge duration and lasts 8 ticks, with the ring growing from 0.6
		// to 5.1.
		double since = time - (cast.chargeAt + cast.chargeDuration * 0.9);
		if (since < 0 || since > 8) return;
		float fade = 1 - VictoryBrush.span(since, 0, 8);
		Vec3 point = sword.tip();
		double radius = 0.6 + VictoryBrush.easeOut((float)(since / 8)) * 4.5;
		Vec3 flat2 = sword.axis().m_82537_(sword.flat()).m_82541_();
		brush.circle(brush.glow, point, sword.flat(), flat2, radius, 0.12, WHITE, 0.70f * fade);
		brush.glint(brush.glow, point, 3.5 * fade + 0.8, 4, Math.PI / 4, WHITE, 0.9f * fade);
	}

	/** The first slash: the falling blade's trail, then the impact line along the ground with its rising wall of light, side rings, glints and wisps. */
	private static void renderFirstSlash(VictoryBrush brush, VictoryCast cast, double time) {
		double since = time - cast.firstAt;
		if (since < 0 || since > 40) return;
		Vec3 fall = cast.firstDir, side = VictoryBrush.right(fall), base = cast.feet;
		float dissolve = cast.dissolve(time);
		// The blade's trail while it descends, brightening toward the newest part of the swing.
		if (since < 4.5) {
			double from = Math.min(since, FALL_TICKS), tail = Math.max(0, from - 1.3);
			float trace = 1 - VictoryBrush.span(since, FALL_TICKS, 1.5);
			final int parts = 18;
			Vec3[] lower = new Vec3[parts], upper = new Vec3[parts], middle = new Vec3[parts];
			int[] colorLow = new int[parts], colorHigh = new int[parts];
			float[] a1 = new float[parts], a2 = new float[parts];
			for (int i = 0; i < parts; i++) {
				double t = (double)i / (parts - 1);
				// The trail samples the same fall angle and grip path as pose, from tail (1.3
				// ticks back) up to now, so it hugs the blade exactly.
				double angle = fallAngle(Mth.m_14139_(t, tail, from));
				float lift = VictoryBrush.easeIn((float)((Mth.m_14139_(t, tail, from)) / FALL_TICKS));
				Vec3 now = raisedGrip(base, fall).m_165921_(base.m_82520_(0, 1.2, 0).m_82549_(fall.m_82490_(0.7)), lift);
				Vec3 direction = UP.m_82490_(Math.cos(angle)).m_82549_(fall.m_82490_(Math.sin(angle)));
				lower[i] = now.m_82549_(direction.m_82490_(3.0));
				upper[i] = now.m_82549_(direction.m_82490_(RAISED_REACH));
				middle[i] = now.m_82549_(direction.m_82490_(RAISED_REACH - 3.5));
				float bright = (float)Math.pow(t, 1.6);
				colorLow[i] = GOLD;
				colorHigh[i] = VictoryBrush.blend(GOLD, WHITE, bright);
				a1[i] = 0;
				// t^1.6 keeps the oldest samples nearly invisible: t = 0.5 gives about 0.33 of
				// full brightness.
				a2[i] = 0.55f * bright * trace * dissolve;
			}
			brush.band(brush.glow, lower, middle, parts, colorLow, a1, colorHigh, scaledArray(a2, 0.7f));
			brush.band(brush.glow, middle, upper, parts, colorHigh, scaledArray(a2, 0.7f), colorHigh, a2);
		}
		if (since < FALL_TICKS) return;
		double age = since - FALL_TICKS;
		Vec3 feet = base.m_82520_(0, 0.06, 0);
		float grow = VictoryBrush.easeOut(VictoryBrush.span(age, 0, 2.5));
		float decay = (1 - VictoryBrush.smooth(VictoryBrush.span(age, 2, 12))) * dissolve;
		Vec3 lanePoint = feet.m_82549_(fall.m_82490_(0.8));
		// The impact line grows to the same 20 blocks as the charge lane (0.8 + 19.2) within 2.5
		// ticks.
		Vec3 laneTip = feet.m_82549_(fall.m_82490_(0.8 + 19.2 * grow));
		double width = Mth.m_14139_(VictoryBrush.span(age, 0, 8), 1.2, 0.35);
		// The impact line: a hot core over a wide soft glow.
		brush.groundStrip(brush.glow, lanePoint, laneTip, width, width * 0.6, WHITE, 0.85f * decay, GOLD, 0.6f * decay);
		brush.groundStrip(brush.glow, lanePoint, laneTip, width * 3.0, width * 2.0, GOLD, 0.22f * decay, EMBER, 0.12f * decay);
		brush.line(brush.glow, lanePoint.m_82520_(0, 0.3, 0), laneTip.m_82520_(0, 0.3, 0), 0.35 * decay + 0.05, WHITE, 0.45f * decay);
		// A wall of light rising along the struck line, taller and tier-colored for higher tiers.
		int tier = cast.tier;
		int ember = tier > 0 ? VictoryCast.tierColor(tier) : GOLD;
		double spark = 1 + 0.18 * tier;
		float burst = (1 - VictoryBrush.smooth(VictoryBrush.span(age, 3, 9))) * dissolve;
		if (burst > 0.003f) {
			final int rays = 44;
			Vec3[] root = new Vec3[rays], tipEnds = new Vec3[rays], shoulder = new Vec3[rays];
			int[] colorRoot = new int[rays], colorTip = new int[rays];
			float[] r1 = new float[rays], a1 = new float[rays], a2 = new float[rays];
			float climb = VictoryBrush.easeOut(VictoryBrush.span(age, 0, 2));
			float flicker = VictoryBrush.smooth(VictoryBrush.span(age, 4, 8));
			for (int i = 0; i < rays; i++) {
				double t = (double)i / (rays - 1);
				double along = 0.8 + 19.2 * t;
				// The 0.01 slack lets the final ray light when grow reaches exactly 1, without
				// lighting rays ahead of the growing line.
				float lit = along <= 0.8 + 19.2 * grow + 0.01 ? 1 : 0;
				// hash with the cast's seed keeps each ray's height stable from frame to frame,
				// where RANDOM would flicker. At tier 4, spark is 1.72 and the peak base height is
				// about 7.7.
				double height = (2.2 + 3.2 * spark) * climb * (1 - flicker) * (0.55 + 0.45 * VictoryBrush.hash(cast.seed, i + 40) + 0.25 * Math.sin(t * 23 + cast.seed)) * (1 - 0.45 * t) * lit;
				root[i] = feet.m_82549_(fall.m_82490_(along));
				tipEnds[i] = root[i].m_82520_(0, height, 0);
				shoulder[i] = root[i].m_82520_(0, height * 0.45, 0);
				float edge = VictoryBrush.smooth(VictoryBrush.span(along, 2, 4));
				colorRoot[i] = PALE;
				colorTip[i] = ember;
				r1[i] = 0.6f * burst * lit * edge;
				a1[i] = 0.32f * burst * lit * edge;
				a2[i] = 0;
			}
			brush.band(brush.glow, root, tipEnds, rays, colorRoot, scaledArray(r1, 0.6f), colorTip, a2);
			brush.band(brush.glow, root, shoulder, rays, colorRoot, r1, colorRoot, a1);
		}
		float impact = VictoryBrush.span(age, 0, 11);
		if (impact < 1) {
			float ring = (1 - impact) * dissolve;
			for (int side2 = -1; side2 <= 1; side2 += 2) {
				// Each side line drifts from 0.6 to 0.6 + 7.5 × spark out from the struck line,
				// and spreads 15% wider at the far end.
				double off = 0.6 + 7.5 * spark * VictoryBrush.easeOut(impact);
				Vec3 near = lanePoint.m_82549_(side.m_82490_(side2 * off)), far = laneTip.m_82549_(side.m_82490_(side2 * off * 1.15));
				brush.groundStrip(brush.glow, near, far, 0.30, 0.45, ember, 0.55f * ring, PALE, 0.35f * ring);
				brush.groundStrip(brush.glow, near, far, 0.07, 0.09, WHITE, 0.8f * ring, WHITE, 0.5f * ring);
			}
		}
		float waveFade = 1 - VictoryBrush.span(age, 0, 5);
		if (waveFade > 0) {
			Vec3 mid = feet.m_82549_(fall.m_82490_(2.4)).m_82520_(0, 0.7, 0);
			brush.glint(brush.glow, mid, (2.0 + 0.6 * tier) * (0.4 + waveFade), 8, cast.seed % 7 * 0.3, PALE, 0.5f * waveFade);
			brush.glint(brush.glow, mid, (3.6 + 1.0 * tier) * waveFade, 4, Math.PI / 4, ember, 0.45f * waveFade);
			brush.sprite(brush.glow, mid, 0.8 + 0.25 * tier * waveFade, GOLD, 0.25f * waveFade * waveFade);
		}
		for (int i = 0; i < 5; i++) {
			// Wisps start 0.55 ticks apart and live 9 ticks each, placed from 3.5 to 17.9 blocks
			// along the line.
			double late = age - i * 0.55;
			if (late < 0 || late > 9) continue;
			float wisp = VictoryBrush.envelope(late, 9, 0.8, 6.5) * dissolve;
			double along = 3.5 + i * 3.6, offset = (VictoryBrush.hash(cast.seed, i) - 0.5) * 0.5;
			Vec3 wispFoot = feet.m_82549_(fall.m_82490_(along)).m_82549_(side.m_82490_(offset));
			Vec3 wispCap = wispFoot.m_82520_(0, (3.0 + VictoryBrush.hash(cast.seed, i + 11) * 2.5) * VictoryBrush.easeOut((float)(late / 2)), 0);
			brush.line(brush.glow, wispFoot, wispCap, 0.55, 0.08, GOLD, 0.35f * wisp, GOLD, 0);
			brush.line(brush.glow, wispFoot, wispCap, 0.14, 0.02, WHITE, 0.9f * wisp, PALE, 0.1f * wisp);
			double patch = 0.4 + VictoryBrush.easeOut((float)(late / 6)) * 2.2;
			brush.groundCircle(brush.glow, wispFoot, patch, 0.12, PALE, 0.6f * wisp);
		}
		float ward = VictoryBrush.span(age, 0, 7);
		if (ward < 1) brush.groundCircle(brush.glow, feet, 0.8 + VictoryBrush.easeOut(ward) * 6, 0.25, GOLD, 0.55f * (1 - ward) * dissolve);
	}

	/** The second slash: the sweep's trail, the arc it leaves on the ground and an expanding ring. */
	private static void renderSecondSlash(VictoryBrush brush, VictoryCast cast, double time) {
		double age = time - cast.secondAt;
		if (age < 0 || age > SWEEP_TICKS + 26) return;
		Vec3 sweep = cast.secondDir, feet = cast.feet;
		float dissolve = cast.dissolve(time);
		Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0);
		// The blade's trail across the sweep, brightening toward the newest part of the swing.
		if (age < SWEEP_TICKS + 2) {
			double from = Math.min(age, SWEEP_TICKS), tail = Math.max(0, from - 1.5);
			float age0 = 1 - VictoryBrush.span(age, SWEEP_TICKS, 2);
			final int parts = 24;
			Vec3[] lower = new Vec3[parts], upper = new Vec3[parts], middle = new Vec3[parts];
			int[] colorLow = new int[parts], colorHigh = new int[parts];
			float[] r1 = new float[parts], a2 = new float[parts];
			for (int i = 0; i < parts; i++) {
				double t = (double)i / (parts - 1);
				Vec3 outward = sweepAxis(sweep, sweepAngle(Mth.m_14139_(t, tail, from)));
				lower[i] = grip.m_82549_(outward.m_82490_(2.5));
				upper[i] = grip.m_82549_(outward.m_82490_(SWEEP_REACH * 0.78));
				middle[i] = grip.m_82549_(outward.m_82490_(SWEEP_REACH));
				float bright = (float)Math.pow(t, 1.5);
				colorLow[i] = GOLD;
				colorHigh[i] = VictoryBrush.blend(GOLD, WHITE, bright);
				a2[i] = 0.5f * bright * age0 * dissolve;
			}
			// r1 is never written, so the new array's zeros leave the inner edge of the trail
			// fully transparent.
			brush.band(brush.glow, lower, upper, parts, colorLow, r1, colorHigh, scaledArray(a2, 0.65f));
			brush.band(brush.glow, upper, middle, parts, colorHigh, scaledArray(a2, 0.65f), colorHigh, a2);
		}
		double heading = sweepAngle(Math.min(age, SWEEP_TICKS));
		float span = (1 - VictoryBrush.smooth(VictoryBrush.span(age, SWEEP_TICKS, 14))) * dissolve;
		Vec3 ground = feet.m_82520_(0, 0.06, 0), side = VictoryBrush.right(sweep);
		// The sign of this cross product says whether a positive swing angle increases or
		// decreases the atan2 angle on the ground. The ring arc then follows the blade on either
		// handedness; 0 is forced to 1.
		double start = Math.atan2(sweep.f_82481_, sweep.f_82479_), clockwise = Math.signum(side.f_82481_ * sweep.f_82479_ - side.f_82479_ * sweep.f_82481_);
		if (clockwise == 0) clockwise = 1;
		double a1 = start + clockwise * -SWEEP_HALF_ANGLE, a2 = start + clockwise * heading;
		Vec3 rx = new Vec3(1, 0, 0), rz = new Vec3(0, 0, 1);
		// The radius of 13.6 is shared with the sweep scar in renderScar and the embers in
		// tickScar. Change all three together.
		brush.circle(brush.glow, ground, rx, rz, 13.6, 0.5, Math.min(a1, a2), Math.max(a1, a2), GOLD, 0.40f * span);
		brush.circle(brush.glow, ground, rx, rz, 13.6, 0.12, Math.min(a1, a2), Math.max(a1, a2), WHITE, 0.75f * span);
		float scar = VictoryBrush.span(age, 1, 9);
		if (scar > 0 && scar < 1) brush.groundCircle(brush.glow, ground, 1.0 + VictoryBrush.easeOut(scar) * 14.0, 0.35, GOLD, 0.45f * (1 - scar) * dissolve);
	}

	/** Per-tick particles and sounds; one-shot events go through {@code cast.fire}. */
	static void tick(VictoryCast cast, double time) {
		if (cast.dissolve(time) <= 0) return;
		// A partial tick of 1 places particles at the end-of-tick pose.
		SwordPose sword = pose(cast, time, 1);
		Vec3 feet = cast.feet;
		// A held charge takes over all pre-slash particles, and the return keeps the charge and
		// raise effects below from also running.
		if (!cast.hasFirst() && !Double.isNaN(cast.holdAt)) {
			tickHold(cast, time, sword);
			return;
		}
		if (!cast.hasFirst()) {
			boolean forming = cast.hasCharge() && cast.chargeProgress(time) < 0.85f;
			boolean idle = !cast.hasCharge() && cast.selfActive;
			if (forming || idle) {
				Vec3 at = sword != null && sword.reveal() > 0.1f ? sword.pointAt(1.2) : feet.m_82520_(0, 1.1, 0).m_82549_(cast.liveDir.m_82490_(0.35));
				// While forming, 3 motes spawn each tick. While idle, 1 spawns, plus a second with
				// probability selfEnergy.
				int count = forming ? 3 : 1 + (RANDOM.m_188501_() < cast.selfEnergy ? 1 : 0);
				for (int i = 0; i < count; i++) {
					double angle = RANDOM.m_188500_() * (float)(Math.PI * 2), dist = 3.5 + RANDOM.m_188500_() * 2.5;
					VictoryMotes.light(feet.m_82520_(Math.cos(angle) * dist, 0.1 + RANDOM.m_188500_() * 2.4, Math.sin(angle) * dist), new Vec3(-Math.sin(angle), 0.02, Math.cos(angle)).m_82490_(0.06), 0.07f, 0.03f, 0xFFC860, 0.85f, 40)
						.fadeTo(0xFFF4D0).attract(at, 0.02f).physics(0.90f, 0).envelope(0.2f, 0.7f);
				}
			}
			// cast.fire comes last in the condition so the one-shot event is spent only when the
			// burst can actually be drawn. A tick with a null sword leaves EVT_READY for a later
			// tick.
			if (cast.hasCharge() && cast.chargeProgress(time) >= 0.9f && sword != null && cast.fire(EVT_READY)) burst(sword.tip(), 18, 0.18, 0xFFF4D0, GOLD, 14);
			// A completed raise flashes at the blade's point once.
			if (!cast.hasCharge() && cast.raised() && cast.raiseProgress(time) >= 1 && sword != null && cast.fire(EVT_SELF_READY)) burst(sword.tip(), 12, 0.12, 0xFFF4D0, GOLD, 12);
			return;
		}
		double since = time - cast.firstAt;
		Vec3 fall = cast.firstDir;
		// The time check is ahead of fire so the impact event is not used up before the blade
		// lands.
		if (since >= FALL_TICKS && cast.fire(EVT_FIRST_IMPACT)) {
			Vec3 at = feet.m_82520_(0, 0.1, 0);
			impact(cast, at, fall);
			for (int i = 0; i < 44; i++) {
				VictoryMotes.spawn(1, at.m_82549_(fall.m_82490_(1 + RANDOM.m_188500_() * 18.5)).m_82549_(VictoryBrush.right(fall).m_82490_((RANDOM.m_188500_() - 0.5) * 0.8)), new Vec3((RANDOM.m_188500_() - 0.5) * 0.25, 0.18 + RANDOM.m_188500_() * 0.3, (RANDOM.m_188500_() - 0.5) * 0.25), 0.05f, 0.02f, 0xFFE9B0, 0.9f, 12 + RANDOM.m_188503_(12), true).fadeTo(EMBER).physics(0.90f, -0.03f).streak(1.5f);
			}
			for (int i = 0; i < 22; i++) {
				VictoryMotes.spawn(0, at.m_82549_(fall.m_82490_(1 + RANDOM.m_188500_() * 18)), new Vec3((RANDOM.m_188500_() - 0.5) * 0.05, 0.02 + RANDOM.m_188500_() * 0.03, (RANDOM.m_188500_() - 0.5) * 0.05), 0.35f, 1.3f, 0x5E5040, 0.22f, 40 + RANDOM.m_188503_(20), false)
					.physics(0.95f, 0);
			}
		}
		// Motes gather at the point while the blade materializes or fades.
		if (sword != null && sword.reveal() < 0.999f && sword.reveal() > 0.02f) {
			Vec3 point = sword.tip();
			for (int i = 0; i < 4; i++) {
				VictoryMotes.light(point.m_82520_((RANDOM.m_188500_() - 0.5) * 0.8, (RANDOM.m_188500_() - 0.5) * 0.8, (RANDOM.m_188500_() - 0.5) * 0.8), new Vec3((RANDOM.m_188500_() - 0.5) * 0.04, 0.05 + RANDOM.m_188500_() * 0.04, (RANDOM.m_188500_() - 0.5) * 0.04), 0.12f, 0.03f, PALE, 0.8f, 26)
					.fadeTo(GOLD);
			}
		}
		if (cast.hasSecond()) {
			double swing = time - cast.secondAt;
			if (swing >= 0 && swing <= SWEEP_TICKS + 0.5) {
				Vec3 reaching = sweepAxis(cast.secondDir, sweepAngle(swing));
				Vec3 horizontal = new Vec3(reaching.f_82479_, 0, reaching.f_82481_).m_82541_();
				for (int i = 0; i < 6; i++) {
					VictoryMotes.spawn(1, feet.m_82549_(horizontal.m_82490_(4 + RANDOM.m_188500_() * 10)).m_82520_(0, 0.15, 0), horizontal.m_82490_(0.12).m_82520_(0, 0.15 + RANDOM.m_188500_() * 0.2, 0), 0.05f, 0.02f, 0xFFE9B0, 0.85f, 12 + RANDOM.m_188503_(10), true).fadeTo(EMBER).physics(0.90f, -0.03f).streak(1.4f);
				}
			}
			// This fires on the first tick the second slash exists, whatever its timing, and only
			// once per cast.
			if (cast.fire(EVT_SECOND_START)) burst(feet.m_82520_(0, 1.4, 0), 10, 0.2, 0xFFF4D0, GOLD, 12);
		}
	}

	/** Particles and sounds of the held charge: gathering motes while holding, a burst and sound for each tier reached, and a flash on release. */
	private static void tickHold(VictoryCast cast, double time, SwordPose sword) {
		Vec3 feet = cast.feet;
		int tier = cast.tierAt(time);
		int color = VictoryCast.tierColor(tier);
		Vec3 grip = sword != null ? sword.grip() : feet.m_82520_(0, 2.1, 0);
		// Motes spiral in toward the grip while the charge is held.
		if (cast.holding()) {
			// More tiers bring more motes (2 + tier), spawning from a tighter ring and pulled in
			// harder.
			int wisps = 2 + tier;
			for (int i = 0; i < wisps; i++) {
				double angle = RANDOM.m_188500_() * (float)(Math.PI * 2), radius = 1.6 + RANDOM.m_188500_() * (2.6 - 0.25 * tier);
				VictoryMotes.light(feet.m_82520_(Math.cos(angle) * radius, 0.1 + RANDOM.m_188500_() * 2.2, Math.sin(angle) * radius), new Vec3(-Math.sin(angle), 0.04 + 0.01 * tier, Math.cos(angle)).m_82490_(0.12 + 0.03 * tier), 0.06f + 0.01f * tier, 0.02f, color, 0.9f, 26)
					.fadeTo(0xFFF4D0).attract(grip, 0.012f + 0.006f * tier).physics(0.92f, 0).envelope(0.15f, 0.6f);
			}
			// This fires on about one tick in three.
			if (RANDOM.m_188503_(3) == 0) VictoryMotes.spawn(3, grip.m_82520_((RANDOM.m_188500_() - 0.5) * 0.6, (RANDOM.m_188500_() - 0.5) * 0.6, (RANDOM.m_188500_() - 0.5) * 0.6), Vec3.f_82478_, 0.12f + 0.04f * tier, 0, color, 0.9f, 8, true);
		}
		// Each tier reached fires once: its arrival time is recorded for the flash, then a burst, a ground ring of sparks and its sound.
		for (int i = 1; i <= tier; i++) {
			if (!cast.fire(EVT_TIER + i)) continue;
			// This is the only place tierAt[i] is written. Until a tier's event fires here,
			// readers see NaN and fall back: pose uses holdAt and renderLane treats the arrival as
			// long past.
			cast.tierAt[i] = time;
			int doorColor = VictoryCast.tierColor(i);
			burst(grip, 14 + 8 * i, 0.16 + 0.05 * i, WHITE, doorColor, 10 + 2 * i);
			for (int j = 0; j < 10 + 4 * i; j++) {
				double angle = RANDOM.m_188500_() * (float)(Math.PI * 2);
				Vec3 out = new Vec3(Math.cos(angle), 0.05, Math.sin(angle)).m_82490_(0.25 + 0.08 * i);
				VictoryMotes.spawn(1, feet.m_82520_(0, 0.15, 0), out, 0.06f, 0.02f, doorColor, 0.9f, 10 + RANDOM.m_188503_(6), true).fadeTo(0xFFF4D0).physics(0.84f, 0).streak(1.4f);
			}
			tierSound(cast, i, feet);
			// The camera punch is for the caster only and grows 0.25 per tier.
			if (isSelf(cast)) VictoryUltimateCamera.punch(0.6f + 0.25f * i);
		}
		if (cast.released() && cast.fire(EVT_RELEASE)) {
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			if (level != null) level.m_7785_(feet.f_82479_, feet.f_82480_ + 1.0, feet.f_82481_, SoundEvents.f_12518_, SoundSource.PLAYERS, 0.8f, 0.75f + 0.08f * tier, false);
			burst(grip, 10, 0.12, WHITE, color, 8);
		}
	}

	/** The layered sound of a tier being reached; each tier rises in pitch and the top tier adds extra layers. */
	private static void tierSound(VictoryCast cast, int tier, Vec3 feet) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return;
		double x = feet.f_82479_, y = feet.f_82480_ + 1.2, z = feet.f_82481_;
		SoundSource source = SoundSource.PLAYERS;
		level.m_7785_(x, y, z, SoundEvents.f_12316_, source, 0.9f, 0.55f + 0.08f * tier, false);
		// The pitch table has five entries, indexed 0 to 4. Tier 0 never reaches here, and a tier
		// above 4 would throw an index error.
		level.m_7785_(x, y, z, SoundEvents.f_11699_, source, 0.6f + 0.08f * tier, new float[]{0, 0.75f, 0.9f, 1.06f, 1.26f}[tier], false);
		level.m_7785_(x, y, z, SoundEvents.f_144050_, source, 0.7f, 0.8f + 0.12f * tier, false);
		level.m_7785_(x, y, z, SoundEvents.f_11874_, source, 0.25f + 0.08f * tier, 1.3f + 0.1f * tier, false);
		if (tier >= 4) {
			level.m_7785_(x, y, z, SoundEvents.f_12521_, source, 0.45f, 1.25f, false);
			level.m_7785_(x, y, z, SoundEvents.f_11739_, source, 0.7f, 1.3f, false);
			level.m_7785_(x, y, z, SoundEvents.f_11700_, source, 0.6f, 1.2f, false);
		}
	}

	/** The first slash landing: sparks along the line, a burst, tier-dependent sounds and, for the caster, a camera punch and screen flash. */
	private static void impact(VictoryCast cast, Vec3 at, Vec3 fall) {
		int tier = cast.tier;
		int color = tier > 0 ? VictoryCast.tierColor(tier) : GOLD;
		for (int i = 0; i < 26 + 10 * tier; i++) {
			VictoryMotes.spawn(4, at.m_82549_(fall.m_82490_(1 + RANDOM.m_188500_() * 19)), new Vec3((RANDOM.m_188500_() - 0.5) * 0.35, 0.3 + RANDOM.m_188500_() * (0.35 + 0.08 * tier), (RANDOM.m_188500_() - 0.5) * 0.35), 0.09f, 0.05f, i % 3 == 0 ? color : 0xFFF4D0, 0.95f, 16 + RANDOM.m_188503_(12), true)
				.fadeTo(EMBER).physics(0.92f, -0.035f);
		}
		burst(at.m_82549_(fall.m_82490_(2.4)).m_82520_(0, 0.7, 0), 24 + 8 * tier, 0.32 + 0.06 * tier, WHITE, color, 12);
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level != null) {
			SoundSource source = SoundSource.PLAYERS;
			// Extra layers of sound come in at tier 2 and tier 3.
			if (tier >= 2) level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, source, 0.5f + 0.1f * tier, 0.55f, false);
			if (tier >= 3) level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12089_, source, 0.6f, 0.7f, false);
		}
		if (isSelf(cast)) {
			VictoryUltimateCamera.punch(2.2f + 0.4f * tier);
			VictoryRankHud.impactFlash(0.35f + 0.1f * tier);
		}
	}

	private static boolean isSelf(VictoryCast cast) {
		Minecraft client = Minecraft.m_91087_();
		return client.f_91074_ != null && client.f_91074_.m_19879_() == cast.actorId;
	}

	/** A spray of streaking sparks in random directions from a point. */
	static void burst(Vec3 at, int count, double speed, int color, int fade, int life) {
		for (int i = 0; i < count; i++) {
			Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_(), RANDOM.m_188583_());
			// Near-zero directions are skipped rather than normalized, so count is an upper bound
			// on the sparks spawned.
			if (dir.m_82556_() < 0.0001) continue;
			VictoryMotes.spawn(1, at, dir.m_82541_().m_82490_(speed * (0.5 + RANDOM.m_188500_())), 0.06f, 0.02f, color, 0.9f, life + RANDOM.m_188503_(6), true)
				.fadeTo(fade).physics(0.86f, 0).streak(1.2f);
		}
	}

	/** The burnt scar a slash leaves on the ground: a jagged straight gouge, or an arc for the sweep. Cools from white through ember as it ages. */
	static void renderScar(VictoryBrush brush, Vec3 origin, Vec3 dir, boolean sweep, double age, double life, long seed) {
		float progress = (float)(age / life);
		if (progress < 0 || progress > 1) return;
		// Fades in over the first 4 ticks and out over the last 30% of life.
		float fade = VictoryBrush.easeOut(VictoryBrush.span(age, 0, 4)) * (1 - VictoryBrush.smooth((progress - 0.7f) / 0.3f));
		if (fade <= 0.003f) return;
		// The color reaches its final shade at about 71% of life (1 / 1.4) and holds there.
		int heat = VictoryBrush.ramp(Math.min(1, progress * 1.4f), 0xFFF3C8, 0xFFB035, EMBER, 0x8A220C);
		float pulse = 0.85f + 0.15f * Mth.m_14031_((float)(age * 0.25 + seed % 97));
		Vec3 ground = origin.m_82520_(0, -0.09, 0);
		Vec3 side = VictoryBrush.right(dir);
		if (!sweep) {
			final int parts = 22;
			Vec3 prev = ground.m_82549_(dir.m_82490_(0.6));
			for (int i = 1; i <= parts; i++) {
				// 22 segments run from 0.6 to 20 blocks, each jittered up to 0.21 sideways and
				// thinning to half width at the far end.
				double along = 0.6 + 19.4 * i / parts;
				double jitter = (VictoryBrush.hash(seed, i) - 0.5) * 0.42;
				Vec3 next = ground.m_82549_(dir.m_82490_(along)).m_82549_(side.m_82490_(jitter));
				float taper = 1 - (float)i / parts * 0.5f;
				// The dark matter layer is drawn under the glow so the scar reads as burnt ground
				// even once the glow fades.
				brush.groundStrip(brush.matter, prev, next, 0.55 * taper, 0.55 * taper, 0x160A05, 0.4f * fade, 0x160A05, 0.4f * fade);
				brush.groundStrip(brush.glow, prev, next, 0.13 * taper, 0.12 * taper, heat, 0.9f * fade * pulse, heat, 0.9f * fade * pulse);
				brush.groundStrip(brush.glow, prev, next, 0.5 * taper, 0.45 * taper, heat, 0.15f * fade, heat, 0.15f * fade);
				// Every third segment sprouts a short crack to one side.
				if (i % 3 == 0) {
					Vec3 crack = next.m_82549_(side.m_82490_((VictoryBrush.hash(seed, i + 50) > 0.5f ? 1.0 : -1.0) * (0.6 + VictoryBrush.hash(seed, i + 80) * 0.9))).m_82549_(dir.m_82490_(0.35));
					brush.groundStrip(brush.glow, next, crack, 0.06, 0, heat, 0.7f * fade, heat, 0);
				}
				prev = next;
			}
		} else {
			final int parts = 40;
			// prev starts null, so 41 points give 40 segments and no strip is drawn from the
			// origin.
			Vec3 prev = null;
			for (int i = 0; i <= parts; i++) {
				double angle = Mth.m_14139_((double)i / parts, -SWEEP_HALF_ANGLE, SWEEP_HALF_ANGLE);
				double radius = 13.6 + (VictoryBrush.hash(seed, i) - 0.5) * 0.4;
				Vec3 next = ground.m_82549_(dir.m_82490_(Math.cos(angle) * radius)).m_82549_(side.m_82490_(Math.sin(angle) * radius));
				if (prev != null) {
					brush.groundStrip(brush.matter, prev, next, 0.5, 0.5, 0x160A05, 0.35f * fade, 0x160A05, 0.35f * fade);
					brush.groundStrip(brush.glow, prev, next, 0.12, 0.12, heat, 0.85f * fade * pulse, heat, 0.85f * fade * pulse);
				}
				prev = next;
			}
			// Radial streaks inside the arc.
			for (int i = 0; i < 9; i++) {
				// Nine streaks span 95% of the half angle, keeping them inside the arc's ends.
				double angle = Mth.m_14139_(i / 8.0, -SWEEP_HALF_ANGLE * 0.95, SWEEP_HALF_ANGLE * 0.95);
				Vec3 out = dir.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle)));
				double from = 3.0 + VictoryBrush.hash(seed, i + 100) * 2.0;
				double to = from + 3.5 + VictoryBrush.hash(seed, i + 120) * 4.0;
				brush.groundStrip(brush.glow, ground.m_82549_(out.m_82490_(from)), ground.m_82549_(out.m_82490_(to)), 0.02, 0.08, heat, 0, heat, 0.6f * fade);
			}
		}
	}

	/** Occasional embers rising from a scar during the first part of its life. */
	static void tickScar(Vec3 origin, Vec3 dir, boolean sweep, double age, double life) {
		// Embers come only in the first 65% of life, and only when the random draw is at most
		// 0.45.
		if (age > life * 0.65 || RANDOM.m_188501_() > 0.45f) return;
		Vec3 side = VictoryBrush.right(dir);
		Vec3 at;
		if (sweep) {
			double angle = (RANDOM.m_188500_() * 2 - 1) * SWEEP_HALF_ANGLE;
			at = origin.m_82549_(dir.m_82490_(Math.cos(angle) * 13.6)).m_82549_(side.m_82490_(Math.sin(angle) * 13.6));
		} else {
			at = origin.m_82549_(dir.m_82490_(1 + RANDOM.m_188500_() * 19));
		}
		VictoryMotes.spawn(0, at.m_82520_(0, -0.05, 0), new Vec3((RANDOM.m_188500_() - 0.5) * 0.01, 0.03 + RANDOM.m_188500_() * 0.03, (RANDOM.m_188500_() - 0.5) * 0.01), 0.05f, 0.02f, 0xFFB035, 0.8f, 30 + RANDOM.m_188503_(20), true)
			.fadeTo(0xB0300E).flicker(0.4f).physics(0.98f, 0).sway(0.01f, 0.2f);
	}

	/**
	 * Returns a new array so the caller's array can be reused for another band unchanged.
	 */
	static float[] scaledArray(float[] values, float factor) {
		float[] scaled = new float[values.length];
		for (int i = 0; i < values.length; i++) scaled[i] = values[i] * factor;
		return scaled;
	}
}
