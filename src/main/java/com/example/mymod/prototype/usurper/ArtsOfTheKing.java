/*
 * Defines four sword arts for the boss. Each is a singleton UsurperScript whose body() returns a
 * keyframe table that is built once, when its class initialises, by chaining part setters on a
 * UsurperBody.Keys builder seeded with the guard pose. The first three arts also override
 * cut(strike), written() and tick(). Their tick() compares the current tick j against their
 * contact marks and plays sounds through the shared sound() helper, either a few ticks ahead of a
 * strike or on it. Each art's last key sits on its LENGTH tick, and each contact tick falls on a
 * key marked ease(1).
 */
package com.example.mymod.prototype.usurper;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * The King's arts. Each is a {@link UsurperScript} built from body keyframes,
 * with its sounds played on fixed ticks.
 */
public final class ArtsOfTheKing {

	/**
	 * Only static members live here, so nothing creates an instance.
	 */
	private ArtsOfTheKing() {}

	/** Plays a hostile sound at the boss's position. */
	static void sound(UsurperEntity boss, SoundEvent what, float volume, float pitch) {
		// Every art sound goes through here at the boss's own position with the hostile source;
		// callers choose only the sound, volume and pitch.
		boss.m_9236_().m_5594_(null, boss.m_20183_(), what,
				SoundSource.HOSTILE, volume, pitch);
	}

	// ---- the King's Blade --------------------------------------------------------

	public static final class KingsBlade implements UsurperScript {
		/**
		 * The class has no instance fields, so this one shared copy serves every cast.
		 */
		public static final KingsBlade INSTANCE = new KingsBlade();

		/**
		 * The last key in keys() is at tick 74, so the keyframe timeline ends exactly at LENGTH.
		 */
		public static final int LENGTH = 74;
		/** Ticks on which the three strikes land. */
		public static final int[] CONTACTS = {11, 21, 41};

		/**
		 * Built once during class initialisation; body() returns this same array on every call.
		 */
		private static final double[][] KEYS = keys();

		private static double[][] keys() {
			// Each at(t) opens a key at tick t, and the calls chained after it set body parts for
			// that key; keys are added in rising tick order.
			var b = new UsurperBody.Keys(UsurperBody.guard());
			// This key at tick 0 sets no parts of its own, so it starts from the guard pose given
			// to the builder.
			b.at(0);

			b.at(5).pelvis(0, -3.2, -1).turn(-6).chest(24, 8, 0).head(-14, 0)
					.grip(5.5, -14, 1).blade(150, -30, 0).two(0.20)
					.off(-4.5, -11, 6);
			b.at(8).pelvis(0, -4, -1.5).turn(-8).chest(34, 10, -3).head(-20, 2)
					.grip(6, -15, -1).blade(130, -35, 0).two(0).off(-6.5, -10, 6.5)
					.left(-3, 6, -10, 2.5);
			b.at(10).pelvis(0, -5, 6).turn(-6).chest(10, 8, 0).head(-6, 4)
					.grip(5, -14.5, 6.5).blade(60, -25, 0).off(-8, -11, 2)
					.left(-3.5, 15, -6, 1).right(3.2, 0, 12, 0.6);
			// The first strike lands here, at CONTACTS[0] = 11.
			b.at(11).ease(1).pelvis(0, -5.5, 9).turn(-4).chest(-14, 6, 3).head(2, 4)
					.grip(1, -13.5, 9).blade(-8, -5, 0).off(-8.5, -12, -1)
					.left(-3.5, 17, -4, 0).right(3.2, 3, 12, 1.2);
			b.at(12).pelvis(0, -5.4, 9.5).chest(-26, 4, 5).grip(-3, -10, 8)
					.blade(-45, 25, 0);

			b.at(14).ease(2).pelvis(0, -5, 10).chest(-36, 2, 6).head(-2, 0)
					.grip(-5, -3, 5.5).blade(-80, 60, 0).two(0.5).off(-7, -6, 3)
					.right(3.2, 4, 12, 0);
			b.at(16).pelvis(0, -4.5, 13).turn(0).chest(-46, 2, 2).head(-6, 0)
					.grip(-5, 0, 3).blade(-160, 15, 0).two(0.85).right(3.2, 10, 10, 3.5);

			b.at(18).pelvis(0, -5, 16).chest(-50, 8, 0).grip(-6, -8, 5)
					.blade(-150, -8, 0).two(1).right(3.5, 20, 14, 2);
			b.at(20).ease(1).pelvis(0, -5.3, 18).turn(6).chest(-15, 12, 0)
					.head(-2, 4).grip(-1.5, -13, 7).blade(-50, -6, 0);
			// The second strike lands here, at CONTACTS[1] = 21.
			b.at(21).ease(1).pelvis(0, -5.5, 19).turn(10).chest(20, 14, 0)
					.head(4, 4).grip(1.5, -13.5, 7).blade(10, -6, 0)
					.right(3.5, 26, 16, 0);
			b.at(22).pelvis(0, -5.4, 19.3).turn(12).chest(38, 11, 0)
					.grip(5, -13, 5).blade(60, -4, 0);
			b.at(24).ease(2).pelvis(0, -5, 19.5).turn(14).chest(52, 5, 0)
					.grip(7, -12, 4).blade(115, 0, 0);
			b.at(29).pelvis(0, -2.8, 19).turn(4).chest(10, -4, 0).head(0, -6)
					.grip(1.5, 2, 3).blade(150, 70, 0);
			b.at(33).ease(2).pelvis(0, -2, 18.5).turn(0).chest(0, -10, 0)
					.head(0, -8).grip(0.5, 4, 1.5).blade(180, 58, 0);
			b.at(36).pelvis(0, -2.2, 18.3).chest(0, -11, 0).grip(0.5, 4.1, 1.3)
					.blade(180, 55, 0);

			b.at(38).pelvis(0, -2.6, 18.5).chest(0, -9, 0).grip(0.5, 4, 1.6)
					.blade(178, 60, 0).left(-3.5, 23, -4, 2.5);
			b.at(40).ease(1).pelvis(0, -5.5, 25).chest(-1, 18, 0).head(0, 8)
					.grip(0.3, -4, 7).blade(0, 30, 0).left(-3.5, 34, -4, 1);
			// The third strike lands here, at CONTACTS[2] = 41; the pelvis has moved from 19.5 to
			// 29 on its third argument since tick 24.
			b.at(41).ease(1).pelvis(0, -7.5, 29).turn(0).chest(-2, 32, 0)
					.head(0, 14).grip(0, -16, 9).blade(0, -40, 0)
					.left(-3.5, 38, -4, 0);
			b.at(44).pelvis(0, -7.8, 29.5).chest(-2, 34, 0).grip(0, -16.3, 9.2)
					.blade(0, -41, 0).right(3.3, 28, 14, 0);
			b.at(50).pelvis(0, -6.5, 28.5).chest(4, 26, 0).head(0, 8)
					.grip(0.5, -15, 8.5).blade(2, -28, 0);
			b.at(56).ease(2).pelvis(0, -4.5, 28.5).chest(8, 12, 0).head(-4, 2)
					.grip(1, -10.5, 7.5).blade(-2, 6, 0).right(3.3, 30, 16, 2);
			b.at(62).pelvis(0, -2.4, 32).turn(0).chest(0, 5, 0).head(0, -2)
					.grip(0, -9, 6).blade(-4, -12, 0).right(3.2, 30, 18, 0);
			// This final key is at tick 74, equal to LENGTH.
			b.at(74).pelvis(0, -1.6, 33).chest(0, 4, 0).head(0, -4)
					.grip(0, -9, 6).blade(-4, -14, 0).left(-3, 36, -6, 0);

			return b.build();
		}

		/**
		 * Returns a new empty pose table on each call; this art's keys come from body().
		 */
		@Override public double[][] poses() { return new double[0][]; }
		@Override public double[][] body() { return KEYS; }

		// the third strike cuts wider than the first two
		@Override public float cut(int strike) { return strike == 2 ? 10f : 7f; }

		@Override
		public double written() {
			// A fixed value per art: 3.5 here, 4.0 for Thrust and 5.5 for Sunder.
			return 3.5;
		}

		@Override
		public void tick(UsurperEntity boss, UsurperChoreo.Cast cast, int j, UsurperFrame f) {
			// Plain swings play two ticks before each of the first two strikes, at j = 9 and j =
			// 19. The pitch shifts by j % 3, so j = 9 gives 0.9 and j = 19 gives 0.98.
			if (j == CONTACTS[0] - 2 || j == CONTACTS[1] - 2) {
				sound(boss, UsurperSounds.SWING.get(), 1.4f, 0.9f + 0.08f * (j % 3));
			}
			// The heavy swing plays at j = 38, three ticks ahead of the third strike, and the bite
			// plays on the strike itself at 41.
			if (j == CONTACTS[2] - 3)
				sound(boss, UsurperSounds.SWING_HEAVY.get(), 1.6f, 0.95f);
			if (j == CONTACTS[2])
				sound(boss, UsurperSounds.BITE.get(), 1.7f, 0.90f);
		}
	}

	// ---- Thrust -------------------------------------------------------------------

	public static final class Thrust implements UsurperScript {
		public static final Thrust INSTANCE = new Thrust();

		/**
		 * Matches the last key, which is at tick 50.
		 */
		public static final int LENGTH = 50;
		/** Ticks on which the two strikes land. */
		public static final int CONTACTS[] = {16, 27};

		private static final double[][] KEYS = keys();

		private static double[][] keys() {
			var b = new UsurperBody.Keys(UsurperBody.guard());
			b.at(0);
			b.at(4).pelvis(0, -2.6, 3).chest(22, 4, 0).head(-6, -2)
					.grip(4.5, -2.5, 2).blade(-3, -14, 0).left(-3, 8, -6, 1.5);
			b.at(7).pelvis(0, -3, 4).chest(30, 4, 0).grip(4, -2.6, 1.8)
					.blade(-3, -14, 0).left(-3, 9, -6, 0);
			b.at(11).ease(2).pelvis(0, -3.4, 3.5).chest(32, 5, 0).head(-6, 0)
					.grip(4.2, -2.5, 1.4).blade(-2, -13, 0);
			b.at(14).pelvis(0, -5, 12).chest(5, 10, 0).head(0, 2)
					.grip(2.5, -6, 6).blade(-3, -15, 90).left(-3, 20, -4, 2)
					.right(3.2, 2, 10, 1);
			// The first strike, CONTACTS[0] = 16, is on this ease(1) key. The blade's third angle
			// holds 90 from tick 14 through tick 18.
			b.at(16).ease(1).pelvis(0, -7, 18).chest(-15, 18, 0).head(2, 6)
					.grip(0.5, -11, 10).blade(-2, -16, 90).left(-3.5, 26, -4, 0)
					.right(3.2, 8.5, 12, 1.5);
			b.at(18).ease(2).pelvis(0, -7.2, 19).chest(-17, 19, 0)
					.grip(0.3, -11.2, 10.5).blade(-2, -16, 90)
					.right(3.2, 10, 12, 1);
			b.at(22).pelvis(0, -6, 19).chest(-38, 10, 0).head(-4, 4)
					.grip(-4.5, -13.5, 4).blade(-150, -28, 0).right(3.3, 14, 14, 3);
			b.at(25).pelvis(0, -6, 21.5).chest(-30, 10, 0).grip(-4, -14.5, 6)
					.blade(-55, -25, 0).right(3.5, 22, 16, 0.5);
			// The second strike, CONTACTS[1] = 27, is on this ease(1) key.
			b.at(27).ease(1).pelvis(0, -6.2, 22).turn(4).chest(10, 10, 0).head(2, 4)
					.grip(1, -13, 7).blade(10, -5, 0).right(3.5, 23, 16, 0);
			b.at(28).pelvis(0, -6, 22.3).chest(24, 8, 0).grip(4, -9, 7).blade(45, 25, 0);
			b.at(30).ease(2).pelvis(0, -5.5, 22.5).chest(34, 5, 0).grip(6, -3, 5)
					.blade(80, 58, 0);
			b.at(38).pelvis(0, -3, 23).turn(0).chest(10, 4, 0).head(0, -2)
					.grip(2, -8, 6).blade(10, -6, 0).left(-3, 27, -6, 0);
			b.at(50).pelvis(0, -1.6, 24).chest(0, 4, 0).head(0, -4)
					.grip(0, -9, 6).blade(-4, -14, 0).right(3.2, 21, 18, 0);

			return b.build();
		}

		@Override public double[][] poses() { return new double[0][]; }
		@Override public double[][] body() { return KEYS; }

		/**
		 * Strike 0, at tick 16, returns 8; strike 1, at tick 27, and any other index return 6.
		 */
		@Override public float cut(int strike) { return strike == 0 ? 8f : 6f; }

		@Override
		public double written() {
			return 4.0;
		}

		@Override
		public void tick(UsurperEntity boss, UsurperChoreo.Cast cast, int j, UsurperFrame f) {
			// The swings play at j = 13 and j = 25, three and two ticks ahead of the contacts,
			// with the higher pitch on the first.
			if (j == CONTACTS[0] - 3)
				sound(boss, UsurperSounds.SWING.get(), 1.4f, 1.12f);
			if (j == CONTACTS[1] - 2)
				sound(boss, UsurperSounds.SWING.get(), 1.3f, 0.96f);
		}
	}

	// ---- Sunder -------------------------------------------------------------------

	public static final class Sunder implements UsurperScript {
		public static final Sunder INSTANCE = new Sunder();

		/**
		 * The last key is at tick 60, equal to LENGTH.
		 */
		public static final int LENGTH = 60;
		public static final int CONTACT = 25;
		/**
		 * Passed with RIFT_HALF and 8f to boss.rift at tick CONTACT + 2 = 27.
		 */
		public static final double RIFT = 7.0;
		public static final double RIFT_HALF = 1.3;

		private static final double[][] KEYS = keys();

		private static double[][] keys() {
			var b = new UsurperBody.Keys(UsurperBody.guard());
			b.at(0);
			b.at(5).pelvis(0, -4, 2).chest(18, 12, 0).head(-6, 4)
					.grip(6, -14, -1).blade(160, -40, 0).two(0)
					.off(-7, -9, 6);
			b.at(9).pelvis(0, -3, 10).chest(14, 14, 0).grip(6.5, -14.5, -1)
					.blade(165, -42, 0).off(-6.5, -11, -2)
					.right(3.2, 14, 10, 3.5);
			b.at(11).pelvis(0, -3.5, 13).right(3.2, 16, 10, 0)
					.left(-3, 7, -6, 1.5);
			b.at(13).pelvis(0, -3, 20).chest(10, 12, 0).grip(6.5, -14, 0)
					.off(-7, -10, 6).left(-3, 26, -6, 3.5);
			b.at(15).pelvis(0, -4.5, 24).chest(4, 4, 0).head(0, 0)
					.grip(3, -4, 0).blade(170, 10, 0).two(0.6)
					.left(-3, 28, -6, 0);
			b.at(17).pelvis(0, 3, 29).chest(0, -14, 0).head(0, -10)
					.grip(1, 4, -0.5).blade(180, 42, 0).two(1)
					.right(3.2, 25, 12, 5).left(-3, 32, -6, 4);
			// The pelvis's second argument climbs from 3 at tick 17 to 14 at tick 21, then drops
			// to -8 by the contact key at 25.
			b.at(19).pelvis(0, 10, 33).chest(0, -18, 0).grip(0.7, 4.6, -0.5)
					.blade(180, 48, 0).right(3.2, 29, 12, 13)
					.left(-3, 37, -6, 12);
			b.at(21).ease(2).pelvis(0, 14, 37).chest(0, -20, 0).head(0, -12)
					.grip(0.5, 5, -0.5).blade(180, 52, 0).right(3.2, 33, 12, 18)
					.left(-3, 41, -6, 17);
			b.at(23).pelvis(0, 9, 41).chest(0, -6, 0).grip(0.5, 3, 4)
					.blade(0, 60, 0).right(3.3, 38, 12, 11).left(-3.4, 45, -5, 11);
			b.at(25).ease(1).pelvis(0, -8, 44).chest(-2, 36, 0).head(0, 14)
					.grip(0, -16, 9).blade(0, -42, 0).right(3.3, 40, 14, 0)
					.left(-3.5, 52, -4, 0);
			b.at(28).pelvis(0, -8.5, 44.3).chest(-2, 37, 0).grip(0, -16.3, 9.1)
					.blade(0, -43, 0);
			b.at(32).pelvis(0, -7.5, 44).chest(4, 28, 0).head(0, 8)
					.grip(0.5, -15.5, 8.5).blade(2, -34, 0);
			b.at(36).ease(2).pelvis(0, -6, 45).turn(-20).chest(40, 10, 0)
					.head(-10, 4).grip(7, -12, 3).blade(95, -6, 90).two(0)
					.off(-7, -10, 3).right(3.5, 41, 0, 0).left(-3.2, 49, -10, 0);
			// spin keys: the feet are rotated around the pelvis by each turn angle
			double[] t = {38, 40, 42, 44};
			// Turn angles for the four spin keys at ticks 38 to 44; the key at 46 finishes the
			// turn at 360.
			double[] a = {60, 160, 260, 340};
			for (int v = 0; v < t.length; v++) {
				final double rad = Math.toRadians(a[v]);
				final double c = Math.cos(rad), s = Math.sin(rad);
				// Each foot offset is rotated about the pelvis: right (3.2, -3) and left (-3, 3),
				// with 45 added to the second coordinate. At 60 degrees, c = 0.5 and s ≈ 0.866, so
				// the right foot sits at about (-1.0, 40.73). Right yaw is a + 18 and left yaw is
				// a - 6. The raised foot alternates with v: the right foot on even v, the left on
				// odd v.
				b.at(t[v]).pelvis(0, -6, 45).turn(a[v]).chest(30, 8, 0)
						.right(3.2 * c - 3 * s, 45 + (-3.2 * s - 3 * c), a[v] + 18,
								v % 2 == 0 ? 2.5 : 0)
						.left(-3 * c + 3 * s, 45 + (3 * s + 3 * c), a[v] - 6,
								v % 2 == 0 ? 0 : 2.5);
			}
			// The foot yaws 378 and 354 keep the loop's +18 and -6 offsets around 360 instead of
			// wrapping back to 18 and -6.
			b.at(46).ease(2).pelvis(0, -5, 45).turn(360).chest(20, 8, 0)
					.head(-4, 2).grip(6, -12, 4).blade(80, -6, 90)
					.right(3.2, 42, 378, 0).left(-3, 48, 354, 0);
			b.at(52).pelvis(0, -3, 45).chest(6, 5, 0).head(0, -2)
					.grip(2, -8.5, 6).blade(0, -8, 0).two(0.7);
			b.at(60).pelvis(0, -1.6, 45).chest(0, 4, 0).head(0, -4)
					.grip(0, -9, 6).blade(-4, -14, 0).two(1);

			return b.build();
		}

		@Override public double[][] poses() { return new double[0][]; }
		@Override public double[][] body() { return KEYS; }

		@Override
		public float cut(int strike) { return strike == 0 ? 12f : 7f; }
		@Override
		public double written() {
			return 5.5;
		}

		@Override
		public void tick(UsurperEntity boss, UsurperChoreo.Cast cast, int j, UsurperFrame f) {
			// The heavy swing plays five ticks before CONTACT, the bite on it, and the rift two
			// ticks after. A plain swing follows at j = 37, between the key at 36 and the first
			// spin key at 38.
			if (j == 20)
				sound(boss, UsurperSounds.SWING_HEAVY.get(), 1.8f, 0.85f);
			if (j == CONTACT)
				sound(boss, UsurperSounds.BITE.get(), 2.0f, 0.8f);
			if (j == CONTACT + 2)
				boss.rift(f, RIFT, RIFT_HALF, 8f);
			if (j == 37)
				sound(boss, UsurperSounds.SWING.get(), 1.5f, 0.85f);
		}
	}

	// ---- Rebound ------------------------------------------------------------------

	public static final class Rebound implements UsurperScript {
		public static final Rebound INSTANCE = new Rebound();

		/**
		 * The last key is at tick 16, equal to LENGTH.
		 */
		public static final int LENGTH = 16;

		private static final double[][] KEYS = keys();

		private static double[][] keys() {
			var b = new UsurperBody.Keys(UsurperBody.guard());

			b.at(0);
			b.at(3).ease(2).pelvis(0, -2.4, -3).chest(14, -12, -4)
					.head(-8, -10).grip(4.5, 1, -0.5).blade(165, 62, 0)
					.two(0.4).off(-7, -8, 5).right(3.2, -8, 18, 2.5);
			b.at(6).pelvis(0, -3, -4).chest(10, -6, -2).head(-4, -6)
					.grip(4, -1, 1).blade(120, 50, 0).right(3.2, -9, 18, 0);
			b.at(10).pelvis(0, -2.4, -4.5).chest(4, 2, 0).head(0, -4)
					.grip(2, -6, 5).blade(20, 0, 0).two(1)
					.left(-3, -1.5, -6, 1.5);
			b.at(16).pelvis(0, -1.6, -4.5).chest(0, 4, 0).head(0, -4)
					.grip(0, -9, 6).blade(-4, -14, 0)
					.left(-3, -1.5, -6, 0);

			return b.build();
		}

		/**
		 * Rebound supplies keyframes only; it overrides neither cut, written nor tick.
		 */
		@Override public double[][] poses() { return new double[0][]; }
		@Override public double[][] body() { return KEYS; }
	}
}
