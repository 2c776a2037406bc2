/*
 * Pure probability helpers for the legendary rate; they hold no state and are called by the draw
 * logic and, through perPull, for the displayed per-pull chance.
 */
package com.example.mymod.LootToken;

/**
 * Maintains the total rate by normalizing the random bonus branch against the
 * exclusive base legendary-table branch.
 */
public final class LootTokenOdds {
	private LootTokenOdds() {
	}

	/**
	 * The floor keeps the divisor positive when tableChance is 1, and the result is capped at 1.
	 */
	public static double bonusBranch(double tableChance, double bonus) {
		return Math.min(1.0D, bonus / Math.max(0.0001D, 1.0D - tableChance));
	}

	public static double perPull(double tableChance, double bonus) {
		double bonusChance = bonusBranch(tableChance, bonus);
		// Uncapped, this equals tableChance plus bonus: with a table chance of 0.05 and a bonus of
		// 0.01, the bonus branch is 0.01/0.95 ≈ 0.0105, and 0.0105 + 0.9895 × 0.05 = 0.06.
		return bonusChance + (1.0D - bonusChance) * clamp01(tableChance);
	}

	public static double expectedPulls(double chance, int pulls) {
		double miss = 1.0D - clamp01(chance);
		double total = 0.0D;
		double alreadyMissed = 1.0D;
		// Sums the chance of still missing before each pull, which gives the expected pull count
		// when a hit is guaranteed by pull pulls: a chance of 0.5 over 3 pulls gives 1 + 0.5 +
		// 0.25 = 1.75.
		for (int pull = 0; pull < Math.max(1, pulls); pull++) {
			total += alreadyMissed;
			alreadyMissed *= miss;
		}
		return total;
	}

	public static double consolidated(double chance, int pulls) {
		// The effective rate including the guarantee, e.g. 1 / 1.75 ≈ 0.571.
		return 1.0D / expectedPulls(chance, pulls);
	}

	private static double clamp01(double value) {
		return Math.max(0.0D, Math.min(1.0D, value));
	}
}
