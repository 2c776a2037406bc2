/*
 * Reads six concept-deconstruction cells for ENTRY_ID into a bitmask where cell n sets bit n-1,
 * and derives all stride parameters from that mask. has takes the same 1-based cell number that
 * mask reads.
 */
package com.example.mymod.yukong;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.world.entity.player.Player;

/**
 * 从概念解构状态读取空驭靴的点亮掩码，并由掩码派生步伐数量、蓄势时长、
 * 步距和速率。
 */
public final class YukongAttunements {

	public static final String ENTRY_ID = "fantasyweapons:yukong_boots";

	public static final int BASE_STRIDES = 3;

	private YukongAttunements() {
	}

	public static int mask(Player player) {
		int mask = 0;
		for (int cell = 1; cell <= 6; cell++) {
			if (ConceptDeconstructionService.active(
					player, ENTRY_ID, cell)) {
				mask |= 1 << cell - 1;
			}
		}
		return mask;
	}

	public static boolean has(int mask, int bit) {
		return (mask & 1 << bit - 1) != 0;
	}

	/**
	 * Cells 1 and 4 add one extra each and cell 6 adds two, so at most 4; for example, cells 1 and
	 * 6 give 3.
	 */
	public static int extras(int mask) {
		return (has(mask, 1) ? 1 : 0)
				+ (has(mask, 4) ? 1 : 0)
				+ (has(mask, 6) ? 2 : 0);
	}

	public static int totalStrides(int mask) {
		return BASE_STRIDES + extras(mask);
	}

	/** 第 2 位使蓄势时间降低 30%（10 ticks 降到 7 ticks）。 */
	public static int chargeTicks(int mask) {
		return has(mask, 2) ? 7 : 10;
	}

	/**
	 * 第 3 位延长每段步距，第 5 位提高步伐速率。
	 */
	public static double distance(int mask) {
		return YukongTuning.STEP_HORIZONTAL_SPEED * YukongTuning.STEP_TICKS
				* (has(mask, 3) ? 1.20D : 1.0D);
	}

	public static double speed(int mask) {
		return YukongTuning.STEP_HORIZONTAL_SPEED
				* (has(mask, 5) ? 1.15D : 1.0D);
	}

	public static int duration(int mask) {
		// Stride length divided by speed, rounded up; the small epsilon keeps an exact quotient,
		// such as STEP_TICKS with neither cell, from rounding up past it.
		return (int) Math.ceil(distance(mask) / speed(mask) - 1.0E-8D);
	}

	public static boolean isLeftStride(int stepIndex) {
		// Even indices are left strides: 0, 2, 4 and 6.
		return (stepIndex & 1) == 0;
	}

	public static boolean isFinalStride(int stepIndex, int mask) {
		return stepIndex >= totalStrides(mask) - 1;
	}
}
