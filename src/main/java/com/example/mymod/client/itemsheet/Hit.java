/*
 * Result of a hit test: SKILL carries a row index, while the shared BLANK and OUTSIDE constants
 * carry -1.
 */
package com.example.mymod.client.itemsheet;

public record Hit(Kind kind, int skillIndex) {
	public enum Kind {
		SKILL,
		BLANK,
		OUTSIDE
	}

	public static final Hit BLANK = new Hit(Kind.BLANK, -1);
	public static final Hit OUTSIDE = new Hit(Kind.OUTSIDE, -1);

	public static Hit skill(int index) {
		return new Hit(Kind.SKILL, index);
	}
}
