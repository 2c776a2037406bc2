package com.example.mymod.siegebreaker;

/**
 * The Siegebreaker's combat rules: every number and every formula in one
 * place, as pure functions.
 */
public final class SiegebreakerRules {

	private SiegebreakerRules() {
	}

	public static final int XIANZHEN_MAX = 100;
	public static final int QUAKE_COST = 30;
	public static final int KILL_COST = 10;
	public static final int KILL_FLOOR = 40;
	public static final int KILL_GAIN = 1;
	public static final int COMBO_GRACE = 8;

	/** Charge boundaries in ticks. */
	public static final int TAP = 5;
	public static final int FULL = 30;

	public static final int MIN_RAISE = 3;
	public static final int DROP = 3;
	public static final int SLAM_RECOVER = 9;
	public static final int SLAM_CANCEL = 5;
	/** Buffer window for chains and slams, in ticks. */
	public static final int BUFFER = 12;
	public static final int RIGHT_COOLDOWN = 20;

	/** Seismic wave speed in blocks per tick. */
	public static final double WAVE_SPEED = 1.4;
	public static final int WAVE_BEAT = 2;
	public static final double SLAM_AHEAD = 2.1;
	public static final double QUAKE_AHEAD = 2.2;

	public static final int QUAKE_RAISE = 10;
	public static final int QUAKE_CONTACT = QUAKE_RAISE + 6;
	public static final int QUAKE_LENGTH = 30;
	public static final double QUAKE_SLAM_RADIUS = 7.0;
	public static final double QUAKE_SLAM_MULTIPLIER = 2.0;
	public static final double QUAKE_SLAM_KNOCKBACK = 1.7;

	/** Maximum number of score points past level 3 that still grow a body. */
	public static final int GROWTH_STACKS = 24;

	public static int slamGain(int hits, boolean empowered) {
		if (hits <= 0) {
			return 0;
		}
		// An empowered slam hitting 1 to 4 targets pays 5 in total (2 hits: 2 + 3); from 5 hits on
		// it pays one per hit.
		return hits + (empowered && hits <= 4 ? 5 - hits : 0);
	}

	public static int swingGain(Swing swing, int hits) {
		// Negative hit counts pay nothing; L3 pays double.
		return Math.max(0, hits) * (swing == Swing.L3 ? 2 : 1);
	}

	public static int add(int xianzhen, int gain) {
		// Clamped to 0..XIANZHEN_MAX, so a negative gain can subtract but never goes below zero.
		return Math.max(0, Math.min(XIANZHEN_MAX, xianzhen + gain));
	}

	/** A payout result: the new value and whether a half point is carried over. */
	public record Earned(int value, boolean half) {
	}

	public static Earned earn(int xianzhen, boolean bank, int gain, boolean scaleBanking) {
		if (gain <= 0) {
			// A zero or negative gain leaves both the value and the carried half untouched.
			return new Earned(xianzhen, bank);
		}
		if (!scaleBanking) {
			return new Earned(add(xianzhen, gain), bank);
		}
		// Scaled payout of 1.5x in half-point units; an odd remainder is carried unless capped.
		int units = gain * 3 + (bank ? 1 : 0);
		int next = add(xianzhen, units / 2);
		return new Earned(next, next < XIANZHEN_MAX && units % 2 == 1);
	}

	public static double knockbackResistance(boolean l2Argument, boolean l3Grasp) {
		return (l2Argument ? 0.3 : 0.0) + (l3Grasp ? 0.3 : 0.0);
	}

	// ===== Swing tuning =====

	/**
	 * The three-swing chain: per-step frame timings, a flat damage
	 * multiplier, the hit volume ({@code reach}/{@code halfAngle}), a forward
	 * offset of the hitbox ({@code ahead}) and knockback strength.
	 */
	public enum Swing {
		L1(7, 11, 9, 18, 0.85, 3.4, 80.0, 0.0, 0.55),
		L2(6, 10, 8, 17, 0.935, 3.4, 80.0, 0.0, 0.6),
		L3(12, 16, 0, 24, 1.36, 2.6, 180.0, 2.1, 0.9);

		public final int contact;
		public final int chain;
		public final int window;
		public final int length;
		public final double multiplier;
		public final double reach;
		/** Half-angle of the hit arc in degrees. */
		public final double halfAngle;
		public final double ahead;
		public final double knockback;

		Swing(int contact, int chain, int window, int length, double multiplier,
				double reach, double halfAngle, double ahead, double knockback) {
			this.contact = contact;
			this.chain = chain;
			this.window = window;
			this.length = length;
			this.multiplier = multiplier;
			this.reach = reach;
			this.halfAngle = halfAngle;
			this.ahead = ahead;
			this.knockback = knockback;
		}

		/** The next swing in the chain, or null after L3. */
		public Swing next() {
			return this == L1 ? L2 : this == L2 ? L3 : null;
		}
	}

	// ===== Release slam =====

	/** The slam's charge curve: a tap is no charge. */
	public static double charge(int ticks) {
		if (ticks < TAP) {
			return 0.0;
		}
		// Tick 5 gives 0.0, tick 17 gives 0.48, tick 30 and later give 1.0.
		return Math.min(1.0, (ticks - TAP) / (double) (FULL - TAP));
	}

	public static boolean tap(int ticks) {
		return ticks < TAP;
	}

	public static double slamMultiplier(int ticks) {
		// A tap pays 0.8, below the 1.0 of a barely held slam; full charge pays 2.5.
		return tap(ticks) ? 0.8 : 1.0 + 1.5 * charge(ticks);
	}

	public static double slamRadius(int ticks) {
		return tap(ticks) ? 3.5 : 3.5 + 1.5 * charge(ticks);
	}

	public static double slamKnockback(int ticks) {
		return tap(ticks) ? 0.6 : 0.8 + 0.7 * charge(ticks);
	}

	public static int slamContact(int ticks) {
		// Holds under 3 ticks count as 3, so contact is never before tick 6; a 10-tick hold lands
		// at 13.
		return Math.max(ticks, MIN_RAISE) + DROP;
	}

	public static int waveDelay(double distance) {
		// At 7 blocks: 2 + floor(7 / 1.4) = 7 ticks; negative distances count as 0.
		return WAVE_BEAT + (int) Math.floor(Math.max(0.0, distance) / WAVE_SPEED);
	}

	// ===== Quake charge ladder =====

	/** Quake body radius by charge level (tier 4 uses {@link #quakeRadius(int, int)}). */
	public static double quakeRadius(int level) {
		return switch (level) {
		case 1 -> 4.0;
		case 2 -> 8.0;
		// Every level other than 1 and 2 gets 12, including 0 and negatives.
		default -> 12.0;
		};
	}

	public static int quakeScore(int level) {
		return switch (level) {
		case 1 -> 1;
		case 2 -> 2;
		case 3 -> 4;
		default -> 8;
		};
	}

	/** Level for a score; level 4 only when {@code anySkipped} allows it. */
	public static int scoreLevel(int score, boolean anySkipped) {
		if (anySkipped && score >= quakeScore(4)) {
			return 4;
		}
		// Without anySkipped the level stops at 3, so score 9 gives 3.
		return score >= quakeScore(3) ? 3 : score >= quakeScore(2) ? 2 : 1;
	}

	/** Radius gained per score point past level 3. */
	public static double growthPerPoint() {
		// 12 * 2 / 24 = 1.0 block per point.
		return quakeRadius(3) * 2.0 / GROWTH_STACKS;
	}

	public static final double QUAKE_MAX_RADIUS = quakeRadius(3) * 3;
	public static final int TIME_PER_POINT = 50;
	public static final int KILLS_PER_QUAKE = 4;
	public static final int STEP_DOWN_TICKS = 200;
	public static final double QUAKE_PULL_HOP = 0.2;
	public static final double QUAKE_PULL_RESIST = 0.6;
	public static final int QUAKE_FIRST_PULSE = 10;

	public static double quakeRadius(int level, int score) {
		if (level < 4) {
			return quakeRadius(level);
		}
		// Score 8 gives 12 + 4 = 16; from score 28 on it stays at 36, which equals
		// QUAKE_MAX_RADIUS.
		return quakeRadius(3)
				+ Math.min(GROWTH_STACKS, Math.max(0, score - quakeScore(3))) * growthPerPoint();
	}

	// ===== Quake bodies =====

	/** Whether two bodies at the given distance and vertical gap overlap. */
	public static boolean quakesTouch(double distance, double verticalGap, double radiusA, double radiusB) {
		// Radii 4 and 8 touch within 12 blocks and a vertical gap of 2.8 + 3.6 = 6.4.
		return distance <= radiusA + radiusB
				&& Math.abs(verticalGap) <= quakeHeight(radiusA) + quakeHeight(radiusB);
	}

	/** Vertical contact allowance of a body with the given radius. */
	public static double quakeHeight(double radius) {
		return 2.0 + radius * 0.2;
	}

	/** Body lifetime in ticks by level. */
	public static int quakeDuration(int level) {
		return switch (level) {
		case 1 -> 200;
		case 2 -> 400;
		case 3 -> 800;
		default -> 1600;
		};
	}

	/** Damage pulse interval in ticks by level. */
	public static int quakeInterval(int level) {
		return switch (level) {
		case 1 -> 20;
		case 2 -> 15;
		default -> 10;
		};
	}

	/** Inward pull strength at the given distance, capped at 1.5. */
	public static double quakePull(double distance) {
		// The linear term wins up to about 3.85 blocks: 2 blocks pulls 0.3, 10 blocks pulls 1.1; 0
		// distance pulls nothing.
		return Math.min(distance * 0.15, Math.min(1.5, 0.25 + distance * 0.085));
	}

	public static float quakeDamage(int baseDamage, int stagger) {
		// Base 3 with stagger 2 deals 6; negative stagger counts as 0.
		return 1 + Math.max(0, stagger) + baseDamage;
	}

	public static int quakeSlow(int maxLevel) {
		return Math.min(3, maxLevel);
	}

	public static int quakeBase(boolean fullyCharged) {
		return fullyCharged ? 3 : 2;
	}

	/** One level lower when allowed and above level 1, otherwise 0. */
	public static int stepDown(int level, boolean past4) {
		// A result of 0 means no step down.
		return past4 && level > 1 ? level - 1 : 0;
	}

	/** A quake body's bookkeeping: level, score and end tick. */
	public static final class QuakeBody {
		public int level;
		public int score;
		public long ends;

		public static QuakeBody fresh(int level, long now) {
			return new QuakeBody(level, quakeScore(level), now + quakeDuration(level));
		}

		public QuakeBody(int level, int score, long ends) {
			this.level = level;
			this.score = score;
			this.ends = ends;
		}

		public double radius() {
			return quakeRadius(level, score);
		}

		public void stepTo(int level, long now) {
			this.level = level;
			this.score = quakeScore(level);
			// The end is reset to 200 ticks from now whatever the level's normal lifetime.
			this.ends = now + STEP_DOWN_TICKS;
		}
	}

	/**
	 * Merges {@code from} into {@code into}. The combined score decides the
	 * level; level 4 bodies gain time per score point, lower levels keep the
	 * later of their own end and a fresh lifetime.
	 */
	public static void merge(QuakeBody into, QuakeBody from, boolean promotion, long now) {
		int sum = into.score + from.score;
		int level = scoreLevel(sum, promotion);
		boolean intoTop = into.level >= 4;
		boolean fromTop = from.level >= 4;
		if (level >= 4 && (intoTop || fromTop)) {
			// Each side already at level 4 adds 50 ticks per point: into at level 4 ending at 1000
			// absorbing a score-2 body ends at 1100; two level 4 bodies extend the later end by
			// 400.
			int inc = intoTop && fromTop ? quakeScore(4) : intoTop ? from.score : into.score;
			long born = intoTop && fromTop ? Math.max(into.ends, from.ends)
					: intoTop ? into.ends : from.ends;
			into.ends = born + inc * 50L;
		} else if (level >= 4) {
			// Promotion from two lower bodies, e.g. scores 4 + 4: now + 1600 + 4 * 50 = now +
			// 1800.
			into.ends = now + quakeDuration(4) + (sum - quakeScore(3)) * 50L;
		} else {
			// The end tick only moves backward never, and only carries over at the same level.
			long monotonic = into.level == level ? into.ends : Long.MIN_VALUE;
			// A level 2 body merging up to level 3 drops its old end and gets now + 800.
			into.ends = Math.max(monotonic, now + quakeDuration(level));
			sum = Math.min(sum, quakeScore(4) - 1); // level 4 is reached only through promotion
		}
		into.level = level;
		into.score = sum;
	}
}
