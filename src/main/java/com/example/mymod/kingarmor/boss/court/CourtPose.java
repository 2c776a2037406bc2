package com.example.mymod.kingarmor.boss.court;

/**
 * How an idler holds himself in the hall, described on three axes: where he sits, what his hands
 * are doing, and where his eyes go.
 */
public enum CourtPose {

	// ---- standing ----
	STAND(Seat.STAND, Hands.NONE, Gaze.LEVEL),
	ATTENTION(Seat.STAND, Hands.AT_SIDES, Gaze.LEVEL),
	LEAN(Seat.STAND, Hands.CROSSED, Gaze.LEVEL),
	STARGAZE(Seat.STAND, Hands.BEHIND, Gaze.UP),

	// ---- on a ledge ----
	LEDGE(Seat.LEDGE, Hands.ON_KNEES, Gaze.LEVEL),
	LEDGE_SKY(Seat.LEDGE, Hands.BEHIND, Gaze.UP),
	LEDGE_DOZE(Seat.LEDGE, Hands.ON_KNEES, Gaze.DOWN),

	// ---- on a bench ----
	BENCH(Seat.BENCH, Hands.ON_KNEES, Gaze.LEVEL),
	BENCH_POLISH(Seat.BENCH, Hands.POLISH, Gaze.DOWN),
	BENCH_WRITE(Seat.BENCH, Hands.WRITE, Gaze.DOWN),
	BENCH_MEND(Seat.BENCH, Hands.MEND, Gaze.DOWN),

	// ---- on the ground ----
	GROUND(Seat.GROUND, Hands.ON_KNEES, Gaze.LEVEL),
	GROUND_WRITE(Seat.GROUND, Hands.WRITE, Gaze.DOWN),
	GROUND_TOSS(Seat.GROUND, Hands.TOSS, Gaze.UP),
	TEND(Seat.GROUND, Hands.POKE, Gaze.DOWN),

	// ---- lying back, arms behind the head ----
	RECLINE(Seat.RECLINE, Hands.BEHIND_HEAD, Gaze.UP),
	DOZE(Seat.RECLINE, Hands.BEHIND_HEAD, Gaze.LEVEL),

	// ---- reading on a ledge ----
	LEDGE_READ(Seat.LEDGE, Hands.READ, Gaze.DOWN);

	public enum Seat {
		STAND, LEDGE, BENCH, GROUND, CROUCH, RECLINE
	}

	public enum Hands {
		NONE, AT_SIDES, CROSSED, BEHIND, ON_KNEES, POLISH, WRITE, MEND, TOSS, POKE, BEHIND_HEAD, READ
	}

	public enum Gaze {
		LEVEL, DOWN, UP
	}

	public final Seat seat;
	public final Hands hands;
	public final Gaze gaze;

	CourtPose(final Seat seat, final Hands hands, final Gaze gaze) {
		this.seat = seat;
		this.hands = hands;
		this.gaze = gaze;
	}

	/**
	 * Every seat other than STAND counts as seated, including RECLINE.
	 */
	public boolean seated() {
		return seat != Seat.STAND;
	}

	/** The pose with the given ordinal; an out-of-range one falls back to standing. */
	public static CourtPose byOrdinal(final int ordinal) {
		final CourtPose[] all = values();
		// A negative ordinal or one past the end gives STAND.
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : STAND;
	}
}
