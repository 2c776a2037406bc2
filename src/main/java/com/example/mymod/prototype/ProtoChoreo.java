/*
 * Computes animation poses for a hovering figure that carries a scythe and two swords, as pure
 * functions of cast time and game age. A Cast asks for a Frame: frame cross-fades a newly started
 * cast with the one it interrupted, standalone blurs each pose over five time samples, raw remaps
 * time through the art's tempo curve and dispatches to an art's pose routine, and orbit and cross
 * build the two arts whose motion is defined in this class. Weapon orientations are blended as
 * rotations whose quaternion sign is tracked over time, so blends do not flip mid-turn. edge and
 * sweeps turn weapon poses into sampled points for hit tests against a box.
 */
package com.example.mymod.prototype;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ProtoChoreo {
	/**
	 * Heights and lengths in blocks, measured from the body origin along the basis up axis or
	 * along a weapon's axis. HANDLE and SCYTHE_BLADE shape the scythe edge in edge, and SWORD is
	 * the default far end of a sword's cut range.
	 */
	public static final double HOVER = 1.0;
	public static final double WAIST = 1.55;
	public static final double SHOULDER = 2.45;
	public static final double HEAD = 2.95;
	public static final double HANDLE = 2.55;
	public static final double SCYTHE_BLADE = 4.0;
	public static final double SWORD = 3.7;
	/**
	 * Indices into Frame.weapons and the kind argument of edge; SCYTHE picks the curved blade
	 * edge, and any other kind samples a straight segment.
	 */
	public static final int SCYTHE = 0;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	/**
	 * Full radius of the scythe's circle in orbit; the dip height there is scaled by the current
	 * radius over this value, so the tilt shrinks with the circle.
	 */
	public static final double ORBIT_RADIUS = 4.4;

	/**
	 * One weapon pose: grip point, axis along the handle or blade, side as a second direction that
	 * fixes the blade's facing, glow level, and the distances along axis between which a sword's
	 * edge is sampled.
	 */
	public record Weapon(Vec3 grip, Vec3 axis, Vec3 side, float glow, double cutFrom, double cutTo) {
		/**
		 * Defaults the cut range to 0.45 through SWORD, so a sword edge starts just past the grip.
		 */
		public Weapon(final Vec3 grip, final Vec3 axis, final Vec3 side, final float glow) {
			this(grip, axis, side, glow, 0.45, SWORD);
		}

		/**
		 * Grip, glow and cut range move linearly, and axis and side are each blended by nlerp on
		 * their own, so the result need not keep them at their original angle. t at or below 0, or
		 * at or above 1, returns an endpoint unchanged. Example: t = 0.25 puts the grip a quarter
		 * of the way to the other grip.
		 */
		public Weapon lerp(final Weapon weapon, final double t) {
			if (t <= 0.0) {
				return this;
			}
			if (t >= 1.0) {
				return weapon;
			}
			return new Weapon(
					this.grip.m_165921_(weapon.grip, t),
					nlerp(this.axis, weapon.axis, t),
					nlerp(this.side, weapon.side, t),
					(float) (this.glow + (weapon.glow - this.glow) * t),
					this.cutFrom + (weapon.cutFrom - this.cutFrom) * t,
					this.cutTo + (weapon.cutTo - this.cutTo) * t);
		}

		/**
		 * Builds the rotation of startRef and flips endRef's rotation onto the same hemisphere,
		 * then slerps. frame passes references that were tracked tick by tick, so the arc follows
		 * the path the weapons took rather than the shortest arc between the two end poses.
		 */
		Weapon lerp(final Weapon end, final double t, final Weapon startRef, final Weapon endRef) {
			final var previous = rotation(startRef);
			return this.lerp(end, t, previous, aligned(rotation(endRef), previous));
		}

		/**
		 * Each endpoint's rotation is first given the sign of its reference. q and -q are the same
		 * orientation, but slerp between them takes different arcs, so this choice decides the
		 * direction the weapon turns.
		 */
		private Weapon lerp(final Weapon end, final double t, final Quaterniond startRotation,
				final Quaterniond endRotation) {
			if (t <= 0.0) {
				return this;
			}
			if (t >= 1.0) {
				return end;
			}
			final var startQuaternion = aligned(rotation(this), startRotation);
			final var endQuaternion = aligned(rotation(end), endRotation);
			// Rounding can push the dot product slightly past ±1, and acos of such a value would
			// be NaN.
			final double dot = Math.max(-1.0, Math.min(1.0, startQuaternion.dot(endQuaternion)));
			final double theta = Math.acos(dot);
			final double sin = Math.sin(theta);
			// When sin(theta) is near zero the slerp weights divide by almost nothing, so plain
			// linear weights 1 - t and t are used instead.
			final double a = Math.abs(sin) < 1.0E-6 ? 1.0 - t : Math.sin((1.0 - t) * theta) / sin;
			final double b = Math.abs(sin) < 1.0E-6 ? t : Math.sin(t * theta) / sin;
			final var blended = new Quaterniond(
					startQuaternion.x * a + endQuaternion.x * b,
					startQuaternion.y * a + endQuaternion.y * b,
					startQuaternion.z * a + endQuaternion.z * b,
					startQuaternion.w * a + endQuaternion.w * b)
					.normalize();
			// The rotation maps the x axis to axis and the y axis to the side part that is
			// perpendicular to axis, so transforming those unit vectors recovers the two blended
			// directions.
			final var nextRight = blended.transform(new Vector3d(1.0, 0.0, 0.0));
			final var nextForward = blended.transform(new Vector3d(0.0, 1.0, 0.0));
			final var axis = new Vec3(nextRight.x, nextRight.y, nextRight.z);
			final var side = new Vec3(nextForward.x, nextForward.y, nextForward.z);
			// The rotation carries only the perpendicular part of side, so the original cosine
			// between axis and side is blended separately and restored as side = axis * c + perp *
			// sqrt(1 - c²). Example: if both ends have c = 0.5, side ends up 60 degrees from axis.
			final double paired = Mth.m_14008_(
					this.axis.m_82526_(this.side) * (1.0 - t) + end.axis.m_82526_(end.side) * t,
					-1.0,
					1.0);
			final var orthogonal = axis.m_82490_(paired).m_82549_(side.m_82490_(Math.sqrt(Math.max(0.0, 1.0 - paired * paired))));
			// The four-argument constructor is used here, so the result takes the default cut
			// range rather than blending the inputs' ranges.
			return new Weapon(
					this.grip.m_165921_(end.grip, t),
					axis,
					orthogonal,
					(float) (this.glow + (end.glow - this.glow) * t));
		}

		/**
		 * Gram–Schmidt frame: axis is normalised, and its component is removed from side. If side
		 * is nearly parallel to axis, world up crossed with axis is used instead, or world x when
		 * axis is close to vertical. third = axis × perpendicular completes a right-handed basis,
		 * and axis, perpendicular and third become the matrix columns.
		 */
		private static Quaterniond rotation(final Weapon weapon) {
			final var axis = weapon.axis.m_82541_();
			var perpendicular = weapon.side.m_82546_(axis.m_82490_(axis.m_82526_(weapon.side))).m_82541_();
			if (perpendicular.m_82556_() < 1.0e-8) {
				perpendicular = axis.m_82537_(Math.abs(axis.f_82480_) < 0.9
						? new Vec3(0.0, 1.0, 0.0)
						: new Vec3(1.0, 0.0, 0.0)).m_82541_();
			}
			final var third = axis.m_82537_(perpendicular);
			return new Quaterniond().setFromNormalized(new Matrix3d(
					axis.f_82479_, axis.f_82480_, axis.f_82481_,
					perpendicular.f_82479_, perpendicular.f_82480_, perpendicular.f_82481_,
					third.f_82479_, third.f_82480_, third.f_82481_));
		}

		/**
		 * Returns the sign of the quaternion whose dot with the reference is non-negative, so
		 * neighbouring samples of one orientation stay on the same hemisphere.
		 */
		private static Quaterniond aligned(final Quaterniond quaternion, final Quaterniond reference) {
			return quaternion.dot(reference) < 0.0 ? quaternion.mul(-1.0) : quaternion;
		}

		/**
		 * Unit normal of the plane spanned by axis and side, which is the blade's face direction.
		 */
		public Vec3 normal() {
			return this.axis.m_82537_(this.side).m_82541_();
		}
	}

	/**
	 * One pose: body position, yaw in degrees, lean and roll in degrees, both hand positions,
	 * weapons indexed by SCYTHE, LEFT and RIGHT, and a charge glow level.
	 */
	public record Frame(Vec3 body, float yaw, float lean, float roll, Vec3 handR, Vec3 handL, Weapon[] weapons, float charge) {
	}

	/**
	 * A point locked for a given step of an art, together with the tick value at which it was
	 * locked.
	 */
	public record TargetLock(int step, Vec3 point, int at) {
	}

	/**
	 * One use of an art from origin, facing yaw, aimed at anchor. from and cut link to the cast
	 * this one interrupted and the time reached in it, and frame and raw use them to blend and
	 * lift. Changes produce new instances.
	 */
	public record Cast(ProtoArt art, Vec3 origin, float yaw, Vec3 anchor, Cast from, int cut, List<TargetLock> targets) implements MotionTimeline {
		public Cast(final ProtoArt art, final Vec3 origin, final float yaw, final Vec3 anchor) {
			this(art, origin, yaw, anchor, null, 0, List.of());
		}

		public Cast(final ProtoArt art, final Vec3 origin, final float yaw, final Vec3 anchor,
				final Cast from, final int cut) {
			this(art, origin, yaw, anchor, from, cut, List.of());
		}
		/**
		 * List.copyOf gives an unmodifiable copy, so later changes to the caller's list are not
		 * seen here; it throws on a null list or null elements.
		 */
		public Cast { targets = List.copyOf(targets); }
		/**
		 * Keeps at most one lock per step: any existing lock for the step is dropped, and the new
		 * one is appended at the end. Example: locks for steps 1 and 2, then locking step 1 again,
		 * gives the order 2, 1.
		 */
		public Cast lockTarget(final int step, final Vec3 point, final int at) {
			final var next = new ArrayList<>(targets);
			next.removeIf(target -> target.step() == step);
			next.add(new TargetLock(step, point, at));
			return new Cast(art, origin, yaw, anchor, from, cut, next);
		}
		/**
		 * NONE always reports zero length; other arts report their own length.
		 */
		public int length() { return art == ProtoArt.NONE ? 0 : art.length; }
		public int[] beats() { return art.beats; }
		public Frame frame(final double focused, final double gameAge) {
			return ProtoChoreo.frame(this, focused, gameAge);
		}
		public boolean hasPrevious() { return from != null; }
		public double flight(final int index, final double focused) {
			return ProtoArts.flight(art, index, focused);
		}
		public Vec3 smearAnchor(final int index, final Weapon weapon) {
			return ProtoArts.smearAnchor(art, index, weapon);
		}
		public double smearSpan(final int index, final double focused) {
			return ProtoArts.smearSpan(art, index, focused);
		}
		/**
		 * In ORBIT_REAP the scythe's smear (index 0) stays hidden until focused time 19.5.
		 * Otherwise a smear shows only when its span is positive.
		 */
		public boolean smearVisible(final int index, final double focused) {
			return !(art == ProtoArt.ORBIT_REAP && index == 0 && focused < 19.5)
					&& smearSpan(index, focused) > 0.0;
		}
	}

	private ProtoChoreo() {
	}

	/**
	 * Idle pose: the origin bobs by ±0.12 blocks at 0.08 radians per tick, a period of about 78.5
	 * ticks, and both hands rest at waist height.
	 */
	public static Frame rest(final Vec3 origin, final float yaw, final double gameAge) {
		final var basis = basis(origin.m_82520_(0.0, 0.12 * Math.sin(gameAge * 0.08), 0.0), yaw);
		final var weapons = restWeapons(basis, gameAge);
		return new Frame(basis.origin, yaw, 0.0f, 0.0f,
				basis.at(0.62, WAIST, 0.3), basis.at(-0.62, WAIST, 0.3), weapons, 0.0f);
	}

	/**
	 * Sample offsets in ticks and their weights. The weights are symmetric about the centre sample
	 * and sum to 1.0, so weighted sums are true averages.
	 */
	private static final double[] SILK = { -1.5, -0.75, 0.0, 0.75, 1.5 };
	private static final double[] SILK_WEIGHT = { 0.08, 0.24, 0.36, 0.24, 0.08 };
	/**
	 * Ticks by which the body and the hands trail the weapons, so limbs visibly follow the blades.
	 */
	private static final double BODY_LATE = 1.2;
	private static final double HANDS_LATE = 0.5;

	/**
	 * For the first 6 ticks of a cast that interrupted another, the old cast is played on past its
	 * cut and faded into the new one by blend = smooth(t / 6). Example: t = 3 gives blend 0.5.
	 * When the previous cast also has a predecessor, the recursion blends that chain as well.
	 */
	public static Frame frame(final Cast cast, final double rawFocused, final double gameAge) {
		final var own = standalone(cast, rawFocused, gameAge);
		if (cast.from == null || rawFocused >= 6.0) {
			return own;
		}
		final var carried = frame(cast.from, cast.cut + rawFocused, gameAge);
		final double blend = smooth(rawFocused / 6.0);
		// Only reached when rawFocused is zero or negative; the old cast's pose is then shown
		// unchanged.
		if (blend <= 0.0) {
			return carried;
		}
		// Poses at the moment of the cut seed the rotation references that both weapon tracks
		// start from.
		final var incomingStart = frame(cast.from, cast.cut, gameAge - rawFocused);
		final var outgoingStart = raw(cast, 0.0, gameAge - rawFocused);
		final float incomingYaw = incomingStart.yaw;
		// Both yaws are taken as wrapped offsets from the incoming start yaw, so the blend turns
		// the short way and does not spin through a ±180 seam. outgoingYaw adds the new cast's own
		// offset from its base yaw.
		final float targetYaw = incomingYaw + Mth.m_14177_(carried.yaw - incomingYaw);
		final float outgoingYaw = incomingYaw + Mth.m_14177_(cast.yaw - incomingYaw) + Mth.m_14177_(own.yaw - cast.yaw);
		final var incomingReference = new Quaterniond[3];
		final var outgoingReference = new Quaterniond[3];
		// The outgoing references start aligned to the incoming ones, so the final slerp compares
		// quaternions on one hemisphere.
		for (var i = 0; i < 3; i++) {
			incomingReference[i] = Weapon.rotation(incomingStart.weapons[i]);
			outgoingReference[i] = Weapon.aligned(Weapon.rotation(outgoingStart.weapons[i]), incomingReference[i]);
		}
		// Walks half-tick samples from the cut up to now, aligning each sample's rotation to the
		// previous reference. The sign then follows the continuous motion, even across turns of
		// more than 180 degrees. This is at most 11 steps, since rawFocused is below 6 here, and
		// each step evaluates two raw poses.
		for (double step = 0.5; step < rawFocused; step += 0.5) {
			final var incoming = raw(cast.from, cast.cut + step, gameAge - rawFocused + step);
			final var outgoing = raw(cast, step, gameAge - rawFocused + step);
			for (var i = 0; i < 3; i++) {
				incomingReference[i] = Weapon.aligned(Weapon.rotation(incoming.weapons[i]), incomingReference[i]);
				outgoingReference[i] = Weapon.aligned(Weapon.rotation(outgoing.weapons[i]), outgoingReference[i]);
			}
		}
		final var weapons = new Weapon[3];
		for (var i = 0; i < 3; i++) {
			weapons[i] = carried.weapons[i].lerp(own.weapons[i], blend, incomingReference[i], outgoingReference[i]);
		}
		// Position, hands, lean, roll and charge fade linearly with the same blend factor as the
		// weapons.
		return new Frame(
				carried.body.m_165921_(own.body, blend),
				targetYaw + (outgoingYaw - targetYaw) * (float) blend,
				(float) (carried.lean + (own.lean - carried.lean) * blend),
				(float) (carried.roll + (own.roll - carried.roll) * blend),
				carried.handR.m_165921_(own.handR, blend),
				carried.handL.m_165921_(own.handL, blend),
				weapons,
				(float) (carried.charge + (own.charge - carried.charge) * blend));
	}

	// Blends five weighted samples around the moment. Weapons sample around the
	// present (spread scaled by ProtoArts.weaponSilk), the body trails by
	// BODY_LATE and the hands by HANDS_LATE. The spread narrows where the tempo
	// runs fast.
	static Frame standalone(final Cast cast, final double rawFocused, final double gameAge) {
		// NONE is only the rest pose, which needs no temporal blur.
		if (cast.art == ProtoArt.NONE) {
			return raw(cast, rawFocused, gameAge);
		}
		// scale is one over the tempo slope, measured by a central difference over ±0.1 ticks and
		// clamped to [0.2, 1]. Example: a slope of 2 gives 0.5; a slope of 1 or less gives 1. A
		// zero or negative slope hits the 0.001 floor and so also yields 1.
		final double scale = Math.max(0.2, Math.min(1.0,
				1.0 / Math.max(0.001, (tempo(cast.art, rawFocused + 0.1) - tempo(cast.art, rawFocused - 0.1)) / 0.2)));
		final var weaponSilks = new Frame[SILK.length];
		final var bodySilks = new Frame[SILK.length];
		final var handSilks = new Frame[SILK.length];
		for (var i = 0; i < SILK.length; i++) {
			final double weaponOffset = SILK[i] * scale;
			// Weapon offsets are widened or narrowed further by the art's own factor. gameAge
			// moves by the same amount, so idle sway stays in step with the sampled time.
			final double focused = weaponOffset * ProtoArts.weaponSilk(cast.art, rawFocused);
			weaponSilks[i] = raw(cast, rawFocused + focused, gameAge + focused);
			// Body samples spread 1.4 times wider than the hands' samples. At scale 1 they cover
			// -2.1 to +2.1 ticks around a point 1.2 ticks in the past.
			bodySilks[i] = raw(cast, rawFocused - BODY_LATE + SILK[i] * scale * 1.4, gameAge - BODY_LATE + SILK[i] * scale * 1.4);
			handSilks[i] = raw(cast, rawFocused - HANDS_LATE + SILK[i] * scale, gameAge - HANDS_LATE + SILK[i] * scale);
		}
		final var weapons = new Weapon[3];
		for (var weapon = 0; weapon < 3; weapon++) {
			var grip = Vec3.f_82478_;
			var axis = Vec3.f_82478_;
			var side = Vec3.f_82478_;
			var glow = 0.0;
			for (var i = 0; i < SILK.length; i++) {
				final var sample = weaponSilks[i].weapons()[weapon];
				grip = grip.m_82549_(sample.grip.m_82490_(SILK_WEIGHT[i]));
				axis = axis.m_82549_(sample.axis.m_82490_(SILK_WEIGHT[i]));
				side = side.m_82549_(sample.side.m_82490_(SILK_WEIGHT[i]));
				glow += sample.glow * SILK_WEIGHT[i];
			}
			// The averaged directions are renormalised. If opposing samples cancel to nearly zero,
			// the centre sample's direction is used instead.
			final var centered = weaponSilks[SILK.length / 2].weapons()[weapon];
			weapons[weapon] = new Weapon(
					grip,
					axis.m_82556_() < 1.0E-8 ? centered.axis : axis.m_82541_(),
					side.m_82556_() < 1.0E-8 ? centered.side : side.m_82541_(),
					(float) glow);
		}
		var body = Vec3.f_82478_;
		var handR = Vec3.f_82478_;
		var handL = Vec3.f_82478_;
		var yaw = 0.0;
		var lean = 0.0;
		var roll = 0.0;
		var charge = 0.0;
		// Yaw is averaged as wrapped offsets from the centre sample, so samples at 350 and 10
		// degrees average near 0 rather than 180.
		final float centerYaw = bodySilks[SILK.length / 2].yaw();
		for (var i = 0; i < SILK.length; i++) {
			body = body.m_82549_(bodySilks[i].body().m_82490_(SILK_WEIGHT[i]));
			yaw += (centerYaw + Mth.m_14177_(bodySilks[i].yaw() - centerYaw)) * SILK_WEIGHT[i];
			lean += bodySilks[i].lean() * SILK_WEIGHT[i];
			roll += bodySilks[i].roll() * SILK_WEIGHT[i];
			// Charge is taken from the weapon samples, not the lagging body samples, so it stays
			// in time with the glow.
			charge += weaponSilks[i].charge() * SILK_WEIGHT[i];
			handR = handR.m_82549_(handSilks[i].handR().m_82490_(SILK_WEIGHT[i]));
			handL = handL.m_82549_(handSilks[i].handL().m_82490_(SILK_WEIGHT[i]));
		}
		return new Frame(body, (float) yaw, (float) lean, (float) roll, handR, handL, weapons, (float) charge);
	}

	// Each art owns a tempo curve of `[from, to, end, shape]` keys. Inside a key,
	// time is remapped by cubics that still pass through from, to and end; a
	// shape of 1 keeps it linear. Outside every key, tempo is identity.
	public static double tempo(final ProtoArt art, final double t) {
		return tempo(art.tempo, t);
	}

	/**
	 * The first matching key wins. Before to, f(u) = u - s·u² + s·u³ with s = shape - 1, and after
	 * to, g(u) = (s + 1)u - 2s·u² + s·u³. Both curves have speed 1 at from and end and speed shape
	 * at to, so time stays continuous. Example: key [0, 4, 8, 2] maps t = 2 to 1.5. to must lie
	 * strictly between from and end.
	 */
	public static double tempo(final double[][] keys, final double t) {
		for (final var key : keys) {
			final double from = key[0], to = key[1], end = key[2], skew = key[3] - 1.0;
			if (t <= from || t >= end) continue;
			if (t < to) {
				final var u = (t - from) / (to - from);
				return from + (to - from) * (u - skew * u * u + skew * u * u * u);
			}
			final var u = (t - to) / (end - to);
			return to + (end - to) * ((skew + 1.0) * u - 2.0 * skew * u * u + skew * u * u * u);
		}
		return t;
	}

	/**
	 * Returns the unblurred pose at one instant.
	 */
	static Frame raw(final Cast cast, final double rawFocused, final double gameAge) {
		var current = cast;
		// A chained cast's origin is raised toward one block above the anchor over 12 ticks.
		// Example: anchor y 70 and origin y 64 give a full lift of 7, so 3.5 at tick 6.
		if (current.from != null) {
			final double lift = (current.anchor.f_82480_ + 1.0 - current.origin.f_82480_)
					* smooth(rawFocused / 12.0);
			current = new Cast(current.art, current.origin.m_82520_(0.0, lift, 0.0), current.yaw,
					current.anchor, current.from, current.cut, current.targets);
		}
		// Arts receive tempo-remapped time, while gameAge stays unremapped for idle motion.
		final double focused = tempo(current.art, rawFocused);
		return switch (current.art) {
			case THROW, CHARGE, STARS, BLINK -> ProtoArts.frame(current, focused, gameAge);
			case ORBIT_REAP -> orbit(current, focused, gameAge);
			case RISING_CROSS -> cross(current, focused, gameAge);
			case SUITE -> ProtoSuite.frame(current, focused, gameAge);
			// NONE, and any art not listed, falls back to the rest pose.
			default -> rest(current.origin, current.yaw, gameAge);
		};
	}

	/**
	 * Rises, sends the scythe out onto a circle around the body from tick 15, circles it, shrinks
	 * the circle from 29, and returns everything to rest during the late 30s and 40s. All timings
	 * are in tempo-remapped ticks.
	 */
	private static Frame orbit(final Cast cast, final double focused, final double gameAge) {
		// Rise peaks at 0.7 blocks by tick 8, drops by 0.55 over ticks 15–20, and fades to zero
		// over ticks 36–48.
		final double rise = (0.7 * smooth(focused / 8.0) - 0.55 * smooth((focused - 15.0) / 5.0))
				* (1.0 - smooth((focused - 36.0) / 12.0));
		final double theta = theta(focused);
		final double theta16 = theta(16.0);
		// After tick 16 the body turns by 30% of the orbit angle gained since tick 16, capped at
		// tick 30, and this turn fades out over ticks 33–47.
		final double trackingHeading = focused > 16.0
				? Math.toDegrees(theta(Math.min(focused, 30.0)) - theta16) * 0.3
				: 0.0;
		final double heading = trackingHeading * (1.0 - smooth((focused - 33.0) / 14.0));
		final float bodyYaw = (float) (cast.yaw + heading);
		final double hover = 0.12 * Math.sin(gameAge * 0.08);
		// The idle bob fades out over the first 6 ticks and back in over ticks 40–50.
		final double vertical = hover * (1.0 - smooth(focused / 6.0)) + hover * smooth((focused - 40.0) / 10.0);
		final var start = basis(cast.origin, cast.yaw);
		// The body itself circles with a radius of at most 0.6 blocks, in phase with the scythe's
		// orbit angle and offset by half a turn.
		final double orbitAngle = Math.atan2(start.right.f_82481_, start.right.f_82479_) + theta + Math.PI;
		final double orbit = 0.6 * smooth((focused - 16.0) / 4.0)
				* (1.0 - smooth((focused - 30.0) / 8.0));
		final double advance = -1.2 * smooth(focused / 12.0)
				+ 2.0 * smooth((focused - 15.0) / 9.0)
				- 0.8 * smooth((focused - 30.0) / 14.0);
		final double lateral = 0.8 * Math.sin(Math.PI * smooth((focused - 15.0) / 20.0));
		// For a chained cast, the body also moves forward by the horizontal distance to the anchor
		// beyond 5 blocks, over the first 12 ticks. Example: at 9 blocks it closes 4 more, and
		// below 5 the gap is negative and the body backs off.
		final double targetGap = cast.from == null
				? 0.0
				: cast.anchor.m_82546_(cast.origin).m_82542_(1.0, 0.0, 1.0).m_82553_() - 5.0;
		final var displacement = start.forward.m_82490_(advance + targetGap * smooth(focused / 12.0))
				.m_82549_(start.right.m_82490_(lateral));
		final var basis = basis(
				cast.origin.m_82549_(displacement).m_82520_(
						Math.cos(orbitAngle) * orbit,
						rise + vertical,
						Math.sin(orbitAngle) * orbit),
				bodyYaw);
		// The circle geometry uses the cast's base yaw, so the body's tracking turn does not twist
		// the orbit.
		final var forwardBasis = basis(basis.origin, cast.yaw);
		final var weapons = restWeapons(basis, gameAge);
		// Radius is 0 before tick 15, eases out to 4.4 by tick 18.5, then shrinks to 28% of that,
		// about 1.23, over ticks 29–36.
		final double orbitRadius = (focused < 15.0
				? 0.0
				: focused < 18.5 ? 4.4 * easeOut((focused - 15.0) / 3.5) : 4.4)
				* (1.0 - 0.72 * smooth((focused - 29.0) / 7.0));
		// The circle starts 3.9 above the origin and drops to -0.05 by tick 18.5.
		final double orbitHeight = 3.9 - 3.95 * smooth((focused - 15.0) / 3.5);
		final double radialTheta = Math.atan2(forwardBasis.right.f_82481_, forwardBasis.right.f_82479_) + theta;
		final double direction = Math.atan2(forwardBasis.forward.f_82481_, forwardBasis.forward.f_82479_);
		final double dip = 0.45 * smooth((focused - 16.0) / 4.0);
		// The circle is tilted so it dips lowest where the radial direction points forward, and
		// the tangent gets a matching vertical slope.
		final double dipHeight = -dip * Math.cos(radialTheta - direction);
		final var radial = new Vec3(Math.cos(radialTheta), 0.0, Math.sin(radialTheta));
		final var tangent = new Vec3(-Math.sin(radialTheta), 0.0, Math.cos(radialTheta))
				.m_82520_(0.0, dip * Math.sin(radialTheta - direction) * 0.3, 0.0).m_82541_();
		final var pivot = basis.origin
				.m_82520_(0.0, orbitHeight + dipHeight * orbitRadius / ORBIT_RADIUS, 0.0)
				.m_82549_(forwardBasis.forward.m_82490_(0.25 * (1.0 - smooth((focused - 15.0) / 5.0))));
		final float orbitGlow = (float) (smooth((focused - 4.0) / 12.0)
				* (1.0 - smooth((focused - 31.0) / 10.0)));
		// The scythe's grip rides on the circle, its axis points outward, and its side points
		// along the direction of travel.
		final var captured = new Weapon(pivot.m_82549_(radial.m_82490_(orbitRadius)), radial, tangent, orbitGlow);
		final double entry = smooth(focused / 7.0);
		final double release = smooth((focused - 29.0) / 8.0);
		// The scythe moves into the circle over ticks 0–7 and back to its rest pose over ticks
		// 29–37.
		final var captive = weapons[SCYTHE].lerp(captured, entry).lerp(weapons[SCYTHE], release);
		final var attackWeapons = new Weapon[3];
		attackWeapons[SCYTHE] = captive;
		// Both swords hold a raised guard, fully by tick 10, and return to rest over ticks 34–44.
		final double defensive = smooth(focused / 10.0) * (1.0 - smooth((focused - 34.0) / 10.0));
		for (var sign = -1; sign <= 1; sign += 2) {
			final int weapon = sign < 0 ? LEFT : RIGHT;
			final var guard = new Weapon(
					basis.at(sign * 1.35, 3.05, -0.75),
					basis.dir(sign * 0.7, -0.75, -0.35),
					basis.dir(0, 0, 1),
					0.2f);
			attackWeapons[weapon] = weapons[weapon].lerp(guard, defensive);
		}
		final var shoulder = basis.at(0.55, SHOULDER, 0.0);
		final var face = basis.at(0.3, 3.35, 0.15);
		final var restR = basis.at(0.62, WAIST, 0.3);
		// The hand reaches 1.25 blocks from the shoulder toward the scythe grip, an arm's length,
		// rather than to the grip itself.
		final var graspR = shoulder.m_82549_(captive.grip.m_82546_(shoulder).m_82541_().m_82490_(1.25));
		// Each lerp starts from the previous result, so a later phase fully overrides earlier ones
		// once its factor reaches 1.
		final var handR = restR.m_165921_(face, smooth(focused / 8.0)).m_165921_(graspR, smooth((focused - 14.0) / 3.0))
				.m_165921_(restR, smooth((focused - 32.0) / 8.0));
		final var restL = basis.at(-0.62, WAIST, 0.3);
		final var guardL = basis.at(-1.0, 2.3, 0.35);
		final var handL = restL.m_165921_(guardL, smooth(focused / 10.0))
				.m_165921_(basis.at(-1.15, 1.9, -0.2), smooth((focused - 15.0) / 4.0))
				.m_165921_(restL, smooth((focused - 32.0) / 10.0));
		// The three lean terms sum to -36 + 52 - 16 = 0 after tick 26, and the whole lean fades
		// out over ticks 34–46.
		final float lean = (float) (-36.0 * smooth(focused / 12.0)
				+ 52.0 * smooth((focused - 15.0) / 3.0)
				- 16.0 * smooth((focused - 20.0) / 6.0))
				* (float) (1.0 - smooth((focused - 34.0) / 12.0));
		// Roll reaches ±34 degrees only while the body's circle offset is at its full 0.6, and its
		// sign comes from which side the radial direction lies on.
		final float roll = (float) (34.0 * -radial.m_82526_(basis.right) * orbit / 0.6);
		return new Frame(basis.origin, bodyYaw, lean, roll, handR, handL, attackWeapons, orbitGlow);
	}

	/**
	 * Integrates omega in 0.25-tick steps at each step's midpoint, weighting the last partial step
	 * by its real length. Example: theta(0.1) = omega(0.125) × 0.1. Negative input gives 0, and
	 * the cost grows with focused.
	 */
	static double theta(final double focused) {
		double value = 0.0;
		final double step = 0.25;
		for (double time = 0.0; time < focused; time += step) {
			value += omega(time + step * 0.5) * Math.min(step, focused - time);
		}
		return value;
	}

	/**
	 * Angular speed in radians per tick: it ramps quadratically from 0.06 toward 0.72 before tick
	 * 16, runs 0.785 plus a sine hump peaking at 0.985 at tick 22.5, then eases to 0 over ticks
	 * 29–36.
	 */
	private static double omega(final double focused) {
		if (focused < 16.0) {
			return 0.06 + 0.66 * (focused / 16.0) * (focused / 16.0);
		}
		if (focused < 29.0) {
			return 0.785 + 0.2 * Math.sin(Math.PI * (focused - 16.0) / 13.0);
		}
		return 0.785 * (1.0 - smooth((focused - 29.0) / 7.0));
	}

	/**
	 * The body follows crossPath. Its yaw turns toward the direction of motion during ticks 17–26
	 * and then toward the anchor. Pitch comes from vertical velocity and is stored as lean, and
	 * roll comes from sideways acceleration.
	 */
	private static Frame cross(final Cast cast, final double focused, final double gameAge) {
		final var basis = basis(cast.origin, cast.yaw);
		// Horizontal distance to the anchor, clamped to [0.5, 14]; crossPath uses it to aim the
		// path.
		final double reach = Math.max(0.5, Math.min(14.0,
				cast.anchor.m_82546_(cast.origin).m_82542_(1.0, 0.0, 1.0).m_82553_()));
		final var root = crossPath(basis, reach, focused);
		final var next = crossPath(basis, reach, focused + 0.5);
		final var previous = crossPath(basis, reach, focused - 0.5);
		// Central differences over ±0.5 ticks give velocity per tick and the second difference.
		final var velocity = next.m_82546_(previous);
		final var acceleration = next.m_82549_(previous).m_82546_(root.m_82490_(2.0));
		final double hover = 0.12 * Math.sin(gameAge * 0.08) * smooth((focused - 44.0) / 8.0);
		final var body = root.m_82520_(0.0, hover, 0.0);
		final var anchor = cast.anchor;
		final var toAnchor = anchor.m_82546_(body).m_82542_(1.0, 0.0, 1.0);
		// atan2(-x, z) inverts basis's forward of (-sin, 0, cos), so a vector maps back to the yaw
		// that faces it.
		final float targetYaw = toAnchor.m_82556_() < 1.0e-4
				? cast.yaw
				: (float) Math.toDegrees(Math.atan2(-toAnchor.f_82479_, toAnchor.f_82481_));
		final var flatVelocity = velocity.m_82542_(1.0, 0.0, 1.0);
		final float motionYaw = flatVelocity.m_82556_() < 1.0e-4
				? targetYaw
				: (float) Math.toDegrees(Math.atan2(-flatVelocity.f_82479_, flatVelocity.f_82481_));
		final double engage = smooth((focused - 17.0) / 2.0) * (1.0 - smooth((focused - 26.0) / 4.0));
		var yaw = cast.yaw + (float) (Mth.m_14177_(motionYaw - cast.yaw) * engage);
		if (focused > 26.0) {
			yaw = (float) (yaw + Mth.m_14177_(targetYaw - yaw) * smooth((focused - 26.0) / 4.0));
		}
		final var motionBasis = basis(body, yaw);
		final double forwardSpeed = velocity.m_82526_(motionBasis.forward);
		// Descent angle against forward speed, with a 0.05 floor so pure vertical motion stays
		// finite, scaled by 0.85, clamped to -45..80, and faded in over ticks 1–4.
		final double pitch = Math.max(-45.0, Math.min(80.0,
				Math.toDegrees(Math.atan2(-velocity.f_82480_, Math.max(0.05, Math.abs(forwardSpeed)))) * 0.85))
				* smooth((focused - 1.0) / 3.0);
		// Sideways acceleration times 2.2 passes through atan, is negated and clamped to ±52
		// degrees, so sharp turns bank without blowing up.
		final double turnRate = Math.max(-52.0, Math.min(52.0,
				-Math.toDegrees(Math.atan(acceleration.m_82526_(motionBasis.right) * 2.2))));
		final var base = restWeapons(motionBasis, gameAge);
		final var weapons = new Weapon[3];
		final var travel = velocity.m_82556_() < 1.0e-6 ? motionBasis.forward : velocity.m_82541_();
		final float armGlow = (float) (smooth((focused - 8.0) / 9.0)
				* (1.0 - smooth((focused - 26.0) / 8.0)));
		for (var sign = -1; sign <= 1; sign += 2) {
			final int weapon = sign < 0 ? LEFT : RIGHT;
			final var guard = new Weapon(
					motionBasis.at(sign * 1.25, 3.15, -0.8),
					motionBasis.dir(sign * 0.75, 0.45, -0.35),
					motionBasis.dir(0, 0, 1),
					0.3f);
			final var spread = new Weapon(
					motionBasis.at(sign * 0.55, 3.4, -0.85),
					motionBasis.dir(-sign * 0.55, 0.82, -0.18),
					motionBasis.dir(0, 0, 1),
					0.8f);
			final var center = body.m_82520_(0.0, 2.0, 0.0).m_82549_(travel.m_82490_(1.0))
					.m_82549_(motionBasis.right.m_82490_(sign * 0.6));
			final var arrivalOut = new Weapon(
					center,
					dir(travel.m_82490_(0.7).m_82520_(0.0, 0.75, 0.0)
							.m_82549_(motionBasis.right.m_82490_(-sign * 0.55))),
					motionBasis.right.m_82490_(sign),
					1.0f);
			final var arrivalIn = new Weapon(
					center.m_82549_(motionBasis.right.m_82490_(sign * 0.25)),
					dir(travel.m_82490_(0.5).m_82520_(0.0, -0.8, 0.0)
							.m_82549_(motionBasis.right.m_82490_(sign * 0.75))),
					motionBasis.right.m_82490_(sign),
					0.8f);
			// Sword phases: rest to guard by tick 9, spread over ticks 10–16, arrivalOut over
			// 18–22, arrivalIn over 22.5–25.5, guard over 26–30, and rest over 34–44.
			var blended = base[weapon]
					.lerp(guard, smooth(focused / 9.0))
					.lerp(spread, smooth((focused - 10.0) / 6.0))
					.lerp(arrivalOut, smooth((focused - 18.0) / 4.0));
			final var split = (focused - 22.5) / 3.0;
			// Cosine ease with the same endpoints as smooth, written out inline.
			blended = blended.lerp(arrivalIn, split <= 0.0 ? 0.0 : split >= 1.0 ? 1.0
					: 0.5 - 0.5 * Math.cos(Math.PI * split));
			blended = blended.lerp(guard, smooth((focused - 26.0) / 4.0));
			weapons[weapon] = blended.lerp(base[weapon], smooth((focused - 34.0) / 10.0));
		}
		final var toTarget = anchor.m_82520_(0.0, 0.9, 0.0).m_82546_(body.m_82520_(0.0, 2.2, 0.0));
		final var targetAxis = toTarget.m_82556_() < 1.0e-6 ? motionBasis.forward : toTarget.m_82541_();
		final var up = new Vec3(0.0, 1.0, 0.0);
		// A brief shake of amplitude 0.07 rises over ticks 27–28.5 and is gone by 29.7. Three
		// incommensurate sines of game age give its direction.
		final double quake = 0.07 * smooth((focused - 27.0) / 1.5)
				* (1.0 - smooth((focused - 29.3) / 0.4));
		final var noise = new Vec3(Math.sin(gameAge * 2.9), Math.sin(gameAge * 3.7 + 1.0),
				Math.sin(gameAge * 3.3 + 2.0)).m_82490_(quake);
		final var uniteWeapon = new Weapon(
				body.m_82520_(0.0, 2.9, 0.0).m_82546_(targetAxis.m_82490_(0.7)).m_82549_(noise),
				dir(up.m_82546_(targetAxis.m_82490_(0.7)).m_82549_(noise)),
				targetAxis,
				0.8f);
		// The lance grip is pushed further out by the chest-to-anchor distance beyond 4.2.
		// Example: at 7 blocks the grip sits 1.2 + 2.8 = 4.0 blocks along targetAxis.
		final double barrel = Math.max(0.0, anchor.m_82554_(body.m_82520_(0.0, 1.6, 0.0)) - 4.2);
		final var lance = new Weapon(
				body.m_82520_(0.0, 1.6, 0.0).m_82549_(targetAxis.m_82490_(1.2 + barrel)),
				targetAxis,
				dir(up.m_82490_(-1.0).m_82549_(targetAxis.m_82490_(0.25))),
				1.0f);
		final double settleT = (focused - 29.5) / 2.5;
		// Inline smoothstep of the clamped settle time, the same curve as smooth.
		final double settle = settleT <= 0.0 ? 0.0 : settleT >= 1.0 ? 1.0 : settleT * settleT * (3 - 2 * settleT);
		// The scythe lifts over the head aimed at the target, settles into a lance pointed at the
		// anchor, then returns to rest over ticks 33–40.
		final var staff = base[SCYTHE]
				.lerp(uniteWeapon, smooth((focused - 26.0) / 3.5))
				.lerp(lance, settle)
				.lerp(base[SCYTHE], smooth((focused - 33.0) / 7.0));
		weapons[SCYTHE] = staff;
		final var restR = motionBasis.at(0.62, WAIST, 0.3);
		final var restL = motionBasis.at(-0.62, WAIST, 0.3);
		final var brace = motionBasis.at(0.75, 3.2, -0.2);
		final var braceL = motionBasis.at(-0.75, 3.2, -0.2);
		final var core = body.m_82520_(0.0, 2.3, 0.0).m_82549_(travel.m_82490_(1.2));
		final var spreadR = motionBasis.at(1.25, 1.7, 0.4);
		final var spreadL = motionBasis.at(-1.25, 1.7, 0.4);
		final var shoulder = motionBasis.at(0.55, SHOULDER, 0.0);
		// As in orbit, the right hand reaches an arm's length from the shoulder toward the staff
		// grip.
		final var graspR = shoulder.m_82549_(staff.grip.m_82546_(shoulder).m_82541_().m_82490_(1.25));
		final var handR = restR.m_165921_(brace, smooth(focused / 8.0))
				.m_165921_(core.m_82549_(motionBasis.right.m_82490_(0.2)), smooth((focused - 17.0) / 3.0))
				.m_165921_(spreadR, smooth((focused - 22.5) / 3.0))
				.m_165921_(motionBasis.at(0.4, 3.3, 0.1), smooth((focused - 26.0) / 3.0))
				.m_165921_(graspR, smooth((focused - 29.5) / 2.0))
				.m_165921_(restR, smooth((focused - 34.0) / 10.0));
		final var handL = restL.m_165921_(braceL, smooth(focused / 8.0))
				.m_165921_(core.m_82549_(motionBasis.right.m_82490_(-0.2)), smooth((focused - 17.0) / 3.0))
				.m_165921_(spreadL, smooth((focused - 22.5) / 3.0))
				.m_165921_(motionBasis.at(-1.0, 2.2, -0.3), smooth((focused - 27.0) / 4.0))
				.m_165921_(restL, smooth((focused - 34.0) / 10.0));
		return new Frame(body, yaw, (float) pitch, (float) turnRate, handR, handL, weapons, armGlow);
	}

	/**
	 * Cubic Hermite spline through rows of {time, sideways, vertical, forward}, with tangents from
	 * neighbouring keys scaled to the segment's length. The forward values add reach, so the path
	 * swings past the anchor and ends about reach + 7 ahead.
	 */
	static Vec3 crossPath(final Basis basis, final double reach, final double focused) {
		final double[][] keys = {
				{ -4.0, 0.0, 0.0, 0.0 },
				{ 0.0, 0.0, 0.0, 0.0 },
				{ 5.0, 1.5, 2.2, -1.4 },
				{ 10.0, 2.7, 5.0, -1.2 },
				{ 17.0, 3.0, 5.5, -0.7 },
				{ 20.0, 2.4, 3.6, reach * 0.42 },
				{ 22.5, 0.6, 0.9, reach - 1.6 },
				{ 24.0, -0.85, -0.45, reach + 0.2 },
				{ 27.0, -1.4, 1.3, reach + 2.9 },
				{ 30.0, -0.6, 3.3, reach + 4.2 },
				{ 32.5, 0.6, 3.4, reach + 5.6 },
				{ 35.0, 1.4, 2.6, reach + 6.5 },
				{ 39.0, 1.8, 1.4, reach + 6.9 },
				{ 46.0, 1.9, 0.1, reach + 7.0 },
				{ 70.0, 1.9, 0.1, reach + 7.0 }
		};
		// Time is clamped to [0, 66], and the search stops by the second-last key. Example: time
		// 21 ends on the key at 20, with p2 at 22.5 and u = 0.4. The first and last keys act only
		// as neighbours.
		final double time = Math.max(0.0, Math.min(66.0, focused));
		var segment = 1;
		while (segment < keys.length - 2 && time > keys[segment + 1][0]) {
			segment++;
		}
		final var p0 = keys[segment - 1];
		final var p1 = keys[segment];
		final var p2 = keys[segment + 1];
		final var p3 = keys[Math.min(segment + 2, keys.length - 1)];
		final double u = (time - p1[0]) / (p2[0] - p1[0]);
		final var values = new double[3];
		for (var axis = 1; axis <= 3; axis++) {
			final double m1 = (p2[axis] - p0[axis]) / (p2[0] - p0[0]) * (p2[0] - p1[0]);
			final double m2 = (p3[axis] - p1[axis]) / Math.max(1.0e-6, p3[0] - p1[0]) * (p2[0] - p1[0]);
			final double t2 = u * u;
			final double t3 = t2 * u;
			values[axis - 1] = (2.0 * t3 - 3.0 * t2 + 1.0) * p1[axis]
					+ (t3 - 2.0 * t2 + u) * m1
					+ (-2.0 * t3 + 3.0 * t2) * p2[axis]
					+ (t3 - t2) * m2;
		}
		return basis.at(values[0], values[1], values[2]);
	}

	/**
	 * Idle weapons: the scythe stands upright at the right side and the swords hang blade-down at
	 * either shoulder. Three sines at 0.07 rad/tick, 2.1 radians apart, and two cosines at 0.05
	 * keep the pieces swaying out of phase.
	 */
	static Weapon[] restWeapons(final Basis basis, final double gameAge) {
		final var weapons = new Weapon[3];
		final double slow = Math.sin(gameAge * 0.07);
		final double sway = Math.sin(gameAge * 0.07 + 2.1);
		final double idleRoll = Math.sin(gameAge * 0.07 + 4.2);
		final double breathe = Math.cos(gameAge * 0.05);
		final double breathe2 = Math.cos(gameAge * 0.05 + 2.6);
		weapons[SCYTHE] = new Weapon(
				basis.at(1.3 + 0.06 * sway, 1.9 + 0.1 * slow, 0.15 + 0.05 * breathe),
				basis.dir(0.12 + 0.05 * idleRoll, 1.0, 0.06 * slow),
				basis.dir(0.08 * breathe2, 0.0, 1.0),
				0.0f);
		weapons[LEFT] = new Weapon(
				basis.at(-0.95 - 0.12 * breathe, 2.75 + 0.1 * sway, -0.6 + 0.15 * idleRoll),
				basis.dir(-0.38 - 0.08 * breathe, -1.0, -0.28 + 0.08 * sway),
				basis.dir(0, 0, 1),
				0.0f);
		weapons[RIGHT] = new Weapon(
				basis.at(0.95 + 0.12 * breathe2, 2.75 + 0.1 * idleRoll, -0.6 + 0.15 * sway),
				basis.dir(0.38 + 0.08 * breathe2, -1.0, -0.28 + 0.08 * idleRoll),
				basis.dir(0, 0, 1),
				0.0f);
		return weapons;
	}

	/**
	 * Six sample points. For the scythe they start at the handle tip, run SCYTHE_BLADE along side
	 * and bend back by 3t² along axis; the last point is handle + 4·side - 3·axis. For swords they
	 * are evenly spaced along axis over the cut range: 0.45..3.7 gives steps of 0.65.
	 */
	public static Vec3[] edge(final int kind, final Weapon weapon) {
		final var points = new Vec3[6];
		if (kind == SCYTHE) {
			final var handle = weapon.grip.m_82549_(weapon.axis.m_82490_(HANDLE));
			for (var index = 0; index < points.length; index++) {
				final double t = (double) index / (points.length - 1);
				points[index] = handle
						.m_82549_(weapon.side.m_82490_(SCYTHE_BLADE * t))
						.m_82546_(weapon.axis.m_82490_(3.0 * t * t));
			}
		} else {
			for (var index = 0; index < points.length; index++) {
				final double t = (double) index / (points.length - 1);
				points[index] = weapon.grip.m_82549_(weapon.axis.m_82490_(
						weapon.cutFrom + (weapon.cutTo - weapon.cutFrom) * t));
			}
		}
		return points;
	}

	/**
	 * Uses a default margin of 0.35 blocks around the box.
	 */
	public static boolean sweeps(final int kind, final Weapon previous, final Weapon current, final AABB box) {
		return sweeps(kind, previous, current, box, 0.35);
	}

	public static boolean sweeps(final int kind, final Weapon previous, final Weapon current, final AABB box,
			final double margin) {
		// The box is inflated by margin. Five poses are tested, at fractions 0, 0.25, 0.5, 0.75
		// and 1 of the simple Weapon.lerp, and the method returns true at the first hit.
		final var grown = box.m_82400_(margin);
		var prior = edge(kind, previous);
		for (var step = 0; step <= 4; step++) {
			final double progress = step / 4.0;
			final var next = edge(kind, previous.lerp(current, progress));
			for (var index = 0; index < next.length; index++) {
				// A hit is an edge point inside the box, a point's path from the previous pose
				// crossing it, or a segment between neighbouring edge points crossing it.
				if (grown.m_82390_(next[index]) || grown.m_82371_(prior[index], next[index]).isPresent()) {
					return true;
				}
				if (index + 1 < next.length && grown.m_82371_(next[index], next[index + 1]).isPresent()) {
					return true;
				}
			}
			prior = next;
		}
		return false;
	}

	// Remaps time around each beat: for two ticks after a beat time runs at 0.35
	// speed, then for two more at 1.65 speed, so four ticks after the beat it is
	// back on the identity.
	public static double visual(final ProtoArt art, final double time) {
		return visual(art.beats, time);
	}

	/**
	 * Beats are scanned in order, and the first beat not yet passed decides the result. At beat +
	 * 2 the result is beat + 0.7, and at beat + 4 it is beat + 0.7 + 3.3 = beat + 4, so the curve
	 * is continuous. Example: beat 10 and time 13 give 12.35.
	 */
	public static double visual(final int[] beats, final double time) {
		for (final int beat : beats) {
			if (time < beat) return time;
			if (time < beat + 2) return beat + 0.35 * (time - beat);
			if (time < beat + 4) return beat + 0.7 + (time - beat - 2.0) * 1.65;
		}
		return time;
	}

	record Basis(Vec3 origin, Vec3 forward, Vec3 right, Vec3 up) {
		/** Short names for the arts' frame math: origin, forward, right, up. */
		Vec3 o() { return this.origin; }

		Vec3 f() { return this.forward; }

		Vec3 r() { return this.right; }

		Vec3 u() { return this.up; }

		/**
		 * Offsets are given in the basis's right, up and forward directions, in blocks.
		 */
		Vec3 at(final double sideways, final double vertical, final double longitudinal) {
			return this.origin.m_82549_(this.right.m_82490_(sideways))
					.m_82549_(this.up.m_82490_(vertical))
					.m_82549_(this.forward.m_82490_(longitudinal));
		}

		/**
		 * Like at, but the result is a unit direction with no origin.
		 */
		Vec3 dir(final double sideways, final double vertical, final double longitudinal) {
			return this.right.m_82490_(sideways).m_82549_(this.up.m_82490_(vertical))
					.m_82549_(this.forward.m_82490_(longitudinal)).m_82541_();
		}
	}

	/**
	 * Yaw in degrees: forward is (-sin, 0, cos) and right is (-cos, 0, -sin), so yaw 0 faces +Z
	 * with right along -X. Up is always world up; there is no pitch.
	 */
	static Basis basis(final Vec3 origin, final float yaw) {
		final double radians = Math.toRadians(yaw);
		final var forward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
		final var right = new Vec3(-Math.cos(radians), 0.0, -Math.sin(radians));
		return new Basis(origin, forward, right, new Vec3(0.0, 1.0, 0.0));
	}

	private static Vec3 dir(final Vec3 vector) {
		return vector.m_82541_();
	}

	/**
	 * Normalised linear blend of unit vectors. When they are nearly opposite (dot < -0.9) the
	 * chord passes near zero, so the vector rotates along an arc instead. At or below -0.95 only
	 * the arc is used, and between -0.95 and -0.9 the two are eased together. If the vectors are
	 * exactly opposite, a seed axis supplies the turning plane.
	 */
	static Vec3 nlerp(final Vec3 start, final Vec3 end, final double t) {
		final double dot = start.m_82526_(end);
		if (dot < -0.9) {
			var tangent = end.m_82546_(start.m_82490_(dot));
			if (tangent.m_82556_() < 1.0e-10) {
				final var seed = Math.abs(start.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
				tangent = seed.m_82546_(start.m_82490_(start.m_82526_(seed)));
			}
			final double theta = Math.acos(Math.max(-1.0, Math.min(1.0, dot))) * t;
			final var arc = start.m_82490_(Math.cos(theta)).m_82549_(tangent.m_82541_().m_82490_(Math.sin(theta))).m_82541_();
			if (dot <= -0.95) {
				return arc;
			}
			return start
					.m_165921_(end, t)
					.m_82541_()
					.m_165921_(arc, smooth((-dot - 0.9) / 0.05))
					.m_82541_();
		}
		final var blended = start.m_165921_(end, t);
		// A blend that cancels to nearly zero returns end rather than a normalised zero.
		return blended.m_82556_() < 1.0e-8 ? end : blended.m_82541_();
	}

	/**
	 * Clamped smoothstep. Example: smooth(0.25) = 0.0625 × 2.5 = 0.15625.
	 */
	public static double smooth(final double value) {
		final double t = Math.max(0.0, Math.min(1.0, value));
		return t * t * (3.0 - 2.0 * t);
	}

	/**
	 * Clamped quadratic ease-out; 0.5 maps to 0.75.
	 */
	static double easeOut(final double value) {
		final double t = Math.max(0.0, Math.min(1.0, value));
		return 1.0 - (1.0 - t) * (1.0 - t);
	}

	/**
	 * Clamped cubic ease-out; 0.5 maps to 0.875.
	 */
	static double easeOut3(final double value) {
		final double t = Math.max(0.0, Math.min(1.0, value));
		return 1.0 - Math.pow(1.0 - t, 3.0);
	}
}
