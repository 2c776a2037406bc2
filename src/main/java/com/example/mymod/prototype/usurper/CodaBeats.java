/*
 * Holds fixed tick marks for the coda as constants; the class has no behaviour and cannot be
 * created.
 */
package com.example.mymod.prototype.usurper;

/**
 * Named timing marks of the coda.
 */
public final class CodaBeats {
	public static final int PAGE = 559;
	public static final int FROM = 571;
	public static final int FLIP = 44;
	public static final int LAND = 216;
	public static final int WRITE = 246;
	public static final int WRITTEN = 290;
	public static final int BURN = 336;
	public static final int ASH = 392;
	public static final int END = 432;
	/**
	 * Declared out of order: HOME, at 951, falls before PAGE_END, at 1007.
	 */
	public static final int PAGE_END = 1007;
	public static final int HOME = 951;
	public static final int FINALE_END = 1017;

	private CodaBeats() {}
}
