package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingHit;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The training dummy's soft-body motion - pure client state. Hits make
 * the body sway on a stiff spring, spin the crossbar and swing the bag
 * hanging from it; the head and tabard lag behind the body's sway.
 */
public final class TrainingDummyMotion
{
	private static final float SWAY_K = 150f;
	private static final float SWAY_DAMP = 5.5f;
	private static final float SWAY_MAX = 0.42f;
	private static final float SPIN_FRICTION = 1.1f;
	private static final float SPIN_RETURN = 3f;
	private static final float BAG_K = 38f;
	private static final float BAG_DAMP = 1.6f;
	private static final float LAG_K = 90f;
	private static final float LAG_DAMP = 9f;

	private static final Map<Entity, State> STATES = new WeakHashMap<>();

	/** Pose snapshot for the model: body sway, crossbar spin, bag swing,
	    head tilt (rad), tabard fold, and the damage flash amount (0..1). */
	public record Pose(
		float pitch, float roll, float spin, float bag,
		float headPitch, float headRoll, float tabard,
		float flash)
	{
		static final Pose REST = new Pose(0, 0, 0, 0, 0, 0, 0, 0);
	}

	private TrainingDummyMotion() {}

	/** Local hit: push the dummy away from the impact point and start
	    the flash. impactPos null = random horizontal direction. */
	public static void hit(TrainingDummyEntity dummy, Vec3 impactPos)
	{
		State s = state(dummy);
		// Bring the state up to now before adding the impulse, so the gap since the last update is
		// integrated without it and the new push is not replayed over that whole gap.
		s.advance(dummy, now());

		Vec3 away;
		if (impactPos == null)
		{
			// A random angle over a full turn gives a unit vector in the horizontal plane.
			float a = dummy.m_217043_().m_188501_() * 6.2831855f;
			away = new Vec3(Mth.m_14089_(a), 0, Mth.m_14031_(a));
		}
		else
		{
			// Only the horizontal offset counts; an impact straight above or below leaves almost
			// nothing, so that case falls back to a fixed direction before normalising.
			away = dummy.m_20182_().m_82546_(impactPos).m_82542_(1, 0, 1);
			if (away.m_82556_() < 1.0E-4)
			{
				away = new Vec3(0, 0, 1);
			}
			away = away.m_82541_();
		}
		s.lastAway = away;
		s.impulse(dummy, away, 1.0f);
		s.flashAt = now();
	}

	/** Batched hits from the server - the dummy only springs when the
	    batch is large relative to its running typical damage, or a
	    crit is in it. */
	public static void struck(int entityId, List<TrainingHit> hits)
	{
		Minecraft mc = Minecraft.m_91087_();
		net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
		if (level != null)
		{
			Entity e = level.m_6815_(entityId);
			if (e instanceof TrainingDummyEntity dummy)
			{
				// An empty list or a zero total returns before any state is created.
				float sum = 0;
				boolean crit = false;
				for (TrainingHit h : hits)
				{
					sum += h.amount();
					crit |= h.crit();
				}
				if (sum <= 0f)
				{
					return;
				}
				State s = state(dummy);
				s.advance(dummy, now());
				// Running typical damage moves 15% toward each batch, and the batch counts before
				// it is compared. The first batch sets typical equal to itself, so it only springs
				// with a crit.
				s.typical = s.typical <= 0f ? sum
					: Mth.m_14179_(0.15f, s.typical, sum);
				// Example: typical 10 and sum 20 give ratio 2, so strength is 0.45, or 0.95 with a
				// crit. The ratio is kept between 0.4 and 4, and strength between 0 and 1.6. A
				// batch at or below typical gives no sway without a crit.
				float strength = Mth.m_14036_(
					(Mth.m_14036_(sum / Math.max(1f, s.typical), 0.4f, 4f)
						- 1f) * 0.45f + (crit ? 0.5f : 0f),
					0f, 1.6f);
				if (strength > 0.02f)
				{
					s.impulse(dummy, s.lastAway, strength);
					// The spin direction comes from the side of the last local hit.
					s.spinVel += (s.spinSide >= 0 ? 1 : -1) * strength
						* 7f;
					s.bagVel += strength * 3f;
				}
			}
		}
	}

	/** Current pose, advanced to the current client time. */
	public static Pose pose(TrainingDummyEntity dummy, float partialTick)
	{
		State s = STATES.get(dummy);
		double now = now();
		if (s == null)
		{
			s = state(dummy);
		}
		s.advance(dummy, now);

		// The flash fades over 0.18 s and is squared for a quicker falloff; flashAt starts at -10
		// so a new dummy does not flash.
		float flash = (float) Mth.m_14008_(
			1.0 - (now - s.flashAt) / 0.18, 0, 1);
		// tiny constant breathing, phase-offset per dummy so several
		// dummies are not visibly in sync
		float breathe = (float) Math.sin(
			now * 0.9 + dummy.m_19879_()) * 0.012f;
		return new Pose(s.pitch + breathe, s.roll, s.spin, s.bag,
			s.headPitch, s.headRoll, s.tabard, flash * flash);
	}

	private static State state(TrainingDummyEntity dummy)
	{
		return STATES.computeIfAbsent(dummy, d -> new State(now()));
	}

	private static double now()
	{
		Minecraft mc = Minecraft.m_91087_();
		// Seconds of world time including the partial tick; with no level this is 0.
		return mc.f_91073_ == null ? 0
			: ((double) mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0;
	}

	private static final class State
	{
		double time;
		float pitch;
		float roll;
		float pitchVel;
		float rollVel;
		float spin; // absolute crossbar yaw, radians
		float spinVel;
		int spinSide = 1;
		float bag;
		float bagVel;
		// head and tabard follow the body's sway on their own springs
		float headPitch;
		float headRoll;
		float headPitchVel;
		float headRollVel;
		float tabard;
		float tabardVel;
		double flashAt = -10;
		float typical;
		Vec3 lastAway = new Vec3(0, 0, 1);

		State(double now)
		{
			time = now;
		}

		// impulsed velocities are RATES per unit strength - advance()
		// integrates them with its own dt
		void impulse(TrainingDummyEntity d, Vec3 away, float s)
		{
			// body-local lean: tip AWAY from the hit direction
			float yaw = d.f_20883_ * 0.017453292f;
			double along = away.f_82479_ * Math.cos(yaw)
				+ away.f_82481_ * Math.sin(yaw);
			double side = -away.f_82479_ * Math.sin(yaw)
				+ away.f_82481_ * Math.cos(yaw);
			pitchVel += (float) (-side * 2.6 * s);
			rollVel += (float) (along * 2.6 * s);
			// Remember which side was hit so that server batches spin the crossbar the same way.
			spinSide = along >= 0 ? 1 : -1;
			spinVel += (float) (along * 0.9 * s);
			bagVel += (float) (side * 1.4 * s);
		}

		void advance(TrainingDummyEntity d, double now)
		{
			double dt = now - time;
			time = now;
			// The time is still moved forward, so a clock that goes backwards resets it instead of
			// piling up a negative step.
			if (dt <= 0)
			{
				return;
			}
			// sub-step and cap the elapsed time so a stall cannot
			// explode the spring
			double total = Math.min(dt, 0.25);
			// At most 0.25 s is simulated, in steps of up to 0.008 s. A 0.25 s stall takes 32
			// steps; a 1/60 s frame takes 3 steps of about 0.0056 s.
			int steps = (int) Math.ceil(total / 0.008);
			float h = (float) (total / steps);
			float strength = d.m_21324_(
				net.minecraft.client.Minecraft.m_91087_()
					.m_91296_());
			float aim = strength > 0 ? attackYaw(d) : 0;
			for (int i = 0; i < steps; i++)
			{
				step(h, strength, aim);
			}
		}

		/** Body-local yaw pointing toward the nearest player within
		    8 blocks, or 0 if there is none. */
		private float attackYaw(TrainingDummyEntity d)
		{
			Player p = d.m_9236_().m_45930_(d, 8);
			if (p == null)
			{
				return 0;
			}
			double dx = p.m_20185_() - d.m_20185_();
			double dz = p.m_20189_() - d.m_20189_();
			float yaw = d.f_20883_ * 0.017453292f;
			double along = dx * Math.cos(yaw) + dz * Math.sin(yaw);
			double side = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
			return (float) Math.atan2(-side, -along);
		}

		private void step(float dt, float strength, float aim)
		{
			pitchVel += (-SWAY_K * pitch - SWAY_DAMP * pitchVel) * dt;
			rollVel += (-SWAY_K * roll - SWAY_DAMP * rollVel) * dt;
			pitch = Mth.m_14036_(pitch + pitchVel * dt, -SWAY_MAX,
				SWAY_MAX);
			roll = Mth.m_14036_(roll + rollVel * dt, -SWAY_MAX, SWAY_MAX);

			// while swinging, the crossbar turns toward the attacker;
			// otherwise it spins back to the visual shortest path
			if (strength > 0)
			{
				// spin minus its wrapped value is the whole-turn offset, so the target angle stays
				// in the crossbar's current turn and it never unwinds full circles.
				float abs = spin - wrap(spin);
				spinVel += (70f * (aim + abs - spin) - 9f * spinVel) * dt;
				bagVel += 22f * strength * dt;
			}
			else
			{
				float visual = spin - wrap(spin);
				float speed = Math.abs(spinVel);
				// The pull back to the nearest equivalent angle only applies below 2.5 rad/s and
				// is strongest at rest, so a fast spin can coast.
				float ret = speed < 2.5f
					? SPIN_RETURN * (1f - speed / 2.5f) : 0f;
				spinVel += (-ret * (spin - visual) * 4f
					- SPIN_FRICTION * spinVel) * dt;
			}
			spin += spinVel * dt;

			// bag torque ~ spin speed; lean carries the bag sideways
			float target = Mth.m_14036_(spinVel * spinVel * 0.035f, 0f, 1.2f);
			bagVel += (-BAG_K * (bag - target) - BAG_DAMP * bagVel
				- rollVel * 6f) * dt;
			bag = Mth.m_14036_(bag + bagVel * dt, -1.4f, 1.4f);

			// The head settles at minus 0.35 of the body sway, tilting against the lean.
			headPitchVel += (-LAG_K * (headPitch + pitch * 0.35f)
				- LAG_DAMP * headPitchVel) * dt;
			headRollVel += (-LAG_K * (headRoll + roll * 0.35f)
				- LAG_DAMP * headRollVel) * dt;
			headPitch += headPitchVel * dt;
			headRoll += headRollVel * dt;

			tabardVel += (-60f * (tabard + pitch * 0.9f)
				- 4f * tabardVel) * dt;
			tabard = Mth.m_14036_(tabard + tabardVel * dt, -0.9f, 0.9f);
		}

		private static float wrap(float a)
		{
			// Wraps an angle in radians to the equivalent one within half a turn of zero.
			return Mth.m_14177_(a * 57.295776f) * 0.017453292f;
		}
	}
}
