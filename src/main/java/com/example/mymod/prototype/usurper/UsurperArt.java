/*
 * Describes each usurper art as fixed data: its length in ticks, half-open hit windows, visual
 * beat ticks and tempo rows, plus per-art lookups for divinity, speed, script and holy glow. The
 * constructor derives the first and last contact ticks from the windows. window(int) maps a tick
 * to a window index, while tempo and visual hand the stored arrays to ProtoChoreo. of(int)
 * resolves an ordinal and named(String) a case-insensitive name, and both fall back to NONE.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;

import java.util.Locale;

/**
 * The usurper's move set as data: length, hit windows, visual beats and tempo
 * curves for each art.
 *
 * <p>{@link #of(int)} looks arts up by {@link #ordinal()}, so the order matters.
 */
public enum UsurperArt {

    /**
     * Fallback for of and named; with no windows its hitFrom and hitTo are both 0, and window
     * returns -1 for every tick.
     */
    NONE(0, new int[0][], new int[0], new double[0][]),
    /**
     * Only FALLING_SUN, CORONA and UNFALLEN carry tempo rows, each of four numbers passed on to
     * ProtoChoreo.tempo; every other art has an empty tempo array.
     */
    FALLING_SUN(60, new int[][]{ {40, 45} }, new int[]{ 44 },
            new double[][]{ {36, 44, 48, 3.6} }),
    /**
     * Each beat here sits inside a window, e.g. beat 11 in [9,13), but beats and windows are
     * separate arrays and need not match in count, as SUNDIAL and KINGS_SUNDER show.
     */
    VICTORY(58, new int[][]{ {9,13},{14,18},{32,35} }, new int[]{ 11, 16, 33 }, new double[0][]),
    JUDGMENT(314, new int[0][], new int[0], new double[0][]),
    CORONA(96, new int[][]{ {24,30},{31,44},{46,52},{53,58},{60,80} }, new int[]{ 28, 44, 84 },
            new double[][]{ {18, 28, 34, 3.6} }),
    UNFALLEN(80, new int[][]{ {9,15},{27,33},{47,55} }, new int[]{ 10, 28, 48, 62 },
            new double[][]{ {5,10,14,3.6},{23,28,32,3.7},{43,48,54,3.9} }),
    SUNDIAL(120, new int[][]{ {22,37},{38,52},{53,67},{68,82},{96,105} }, new int[]{ 16, 96 }, new double[0][]),
    SUNFALL3(130, new int[][]{ {40,45},{74,79},{108,113} }, new int[]{ 44, 78, 112 }, new double[0][]),
    ENDLESS_DAY(150, new int[][]{ {100,101} }, new int[]{ 100 }, new double[0][]),
    DESTINY(110, new int[][]{ {22,29},{36,43},{52,62},{80,86} }, new int[]{ 26, 40, 58, 82 }, new double[0][]),
    ROYAL_METEOR(240, new int[][]{ {188,192} }, new int[]{ 190 }, new double[0][]),
    KINGS_MARCH(66, new int[][]{ {10,14},{26,30},{42,46} }, new int[]{ 12, 28, 44 }, new double[0][]),
    ROUT(72, new int[][]{ {17,29},{46,50} }, new int[]{ 22, 48 }, new double[0][]),
    SUN_PIERCE(60, new int[][]{ {17,25} }, new int[]{ 21 }, new double[0][]),
    NOON_VERDICT(100, new int[][]{ {78,82} }, new int[]{ 80 }, new double[0][]),
    HEAVEN_PIERCE(80, new int[][]{ {16,26},{38,48} }, new int[]{ 20, 42 }, new double[0][]),
    DESCENT(104, new int[][]{ {36,41} }, new int[]{ 40 }, new double[0][]),
    JUDGMENT_FLURRY(80, new int[][]{ {8,11},{14,17},{20,23},{26,29},{32,35},{48,52} }, new int[]{ 10, 16, 22, 28, 34, 50 },
            new double[0][]),
    WING_RAIN(124, new int[0][], new int[0], new double[0][]),
    TURN(104, new int[0][], new int[0], new double[0][]),
    GOD_SWEEP(130, new int[0][], new int[0], new double[0][]),
    ROYAL_GUARD(78, new int[][]{ {56,61} }, new int[]{ 58 }, new double[0][]),
    GUARD_RIPOSTE(46, new int[][]{ {7,14} }, new int[]{ 11 }, new double[0][]),
    STAGGER(52, new int[0][], new int[0], new double[0][]),
    AWAKEN(58, new int[0][], new int[0], new double[0][]),
    KINGS_BLADE(74, new int[][]{ {9,13},{19,23},{39,44} }, new int[]{ 11, 21, 41 }, new double[0][]),
    KINGS_THRUST(50, new int[][]{ {14, 18}, {25, 29} }, new int[]{ 16, 27 }, new double[0][]),
    KINGS_SUNDER(60, new int[][]{ {23, 27}, {37, 45} }, new int[]{ 25 }, new double[0][]),
    REBOUND(16, new int[0][], new int[0], new double[0][]),
    /**
     * New arts go at the end: of(int) indexes values() by ordinal, so inserting one earlier would
     * shift every later id.
     */
    ENOUGH(56, new int[0][], new int[0], new double[0][]);

    /**
     * Equal to FALLING_SUN's beat and its last contact tick, 44, the last tick of [40,45).
     */
    public static final int LANDING_TICK = 44;

    public final int length;
    /** hit windows as {@code [from, to)} ticks */
    public final int[][] windows;
    public final int[] beats;
    public final int hitFrom;
    /** last contact tick (window ends are exclusive) */
    public final int hitTo;
    public final double[][] tempo;

    /**
     * The arrays are stored by reference, so readers of windows, beats or tempo get the very
     * arrays the constant was built with.
     */
    UsurperArt(int length, int[][] windows, int[] beats, double[][] tempo) {
        this.length = length;
        this.windows = windows;
        this.beats = beats;
        this.tempo = tempo;
        this.hitFrom = windows.length == 0 ? 0 : windows[0][0];
        // Window ends are exclusive, hence the minus one: CORONA's last window [60,80) gives hitTo
        // 79, and its first window gives hitFrom 24.
        this.hitTo = windows.length == 0 ? 0 : windows[windows.length - 1][1] - 1;
    }

    /**
     * Scans in order and returns the index of the first window holding the tick, or -1 in gaps and
     * outside all windows; for CORONA, tick 30 gives 1, since [24,30) excludes 30.
     */
    public int window(int tick) {
        for (int i = 0; i < windows.length; i++)
            if (tick >= windows[i][0] && tick < windows[i][1]) return i;
        return -1;
    }

    public double tempo(double time) {
        return ProtoChoreo.tempo(tempo, time);
    }

    public double visual(double time) {
        return ProtoChoreo.visual(beats, time);
    }

    /** Divinity this art stages the usurper at. */
    public float stageDivinity() {
        // Three stage levels: full for the first group, 0.35 for AWAKEN and half for the second
        // group; the rest, NONE included, get 0.
        return switch (this) {
            case HEAVEN_PIERCE, DESCENT, JUDGMENT_FLURRY, WING_RAIN, GOD_SWEEP,
                 ENOUGH -> 1.0f;
            case AWAKEN -> 0.35f;
            case CORONA, UNFALLEN, SUNDIAL, SUNFALL3, ENDLESS_DAY, DESTINY -> 0.5f;
            default -> 0.0f;
        };
    }

    /** The script driving this art, or null when it has none. */
    public UsurperScript script() {
        // Every constant except NONE and JUDGMENT maps to a singleton script instance; those two
        // return null.
        return switch (this) {
            case VICTORY -> ArtVictory.INSTANCE;
            case ROYAL_METEOR -> ArtRoyalMeteor.INSTANCE;
            case KINGS_MARCH -> ArtsOfTheMan.March.INSTANCE;
            case ROUT -> ArtsOfTheMan.Rout.INSTANCE;
            case SUN_PIERCE -> ArtsOfTheMan.Pierce.INSTANCE;
            case NOON_VERDICT -> ArtsOfTheMan.Verdict.INSTANCE;
            case HEAVEN_PIERCE -> ArtsOfTheCalamity.Pierce.INSTANCE;
            case DESCENT -> ArtsOfTheCalamity.Descent.INSTANCE;
            case JUDGMENT_FLURRY -> ArtsOfTheCalamity.Flurry.INSTANCE;
            case WING_RAIN -> ArtsOfTheCalamity.WingRain.INSTANCE;
            case TURN -> ArtTurn.INSTANCE;
            case GOD_SWEEP -> ArtsOfTheCalamity.GodSweep.INSTANCE;
            case ROYAL_GUARD -> ArtRoyalGuard.Guard.INSTANCE;
            case GUARD_RIPOSTE -> ArtRoyalGuard.Riposte.INSTANCE;
            case STAGGER -> ArtStagger.INSTANCE;
            case AWAKEN -> ArtAwaken.INSTANCE;
            case KINGS_BLADE -> ArtsOfTheKing.KingsBlade.INSTANCE;
            case KINGS_THRUST -> ArtsOfTheKing.Thrust.INSTANCE;
            case KINGS_SUNDER -> ArtsOfTheKing.Sunder.INSTANCE;
            case REBOUND -> ArtsOfTheKing.Rebound.INSTANCE;
            case ENOUGH -> ArtEnough.INSTANCE;
            case DESTINY -> ArtsOfTheChosen.Destiny.INSTANCE;
            case SUNDIAL -> ArtsOfTheChosen.Sundial.INSTANCE;
            case CORONA -> ArtsOfTheChosen.Corona.INSTANCE;
            case ENDLESS_DAY -> ArtsOfTheChosen.EndlessDay.INSTANCE;
            case FALLING_SUN -> ArtsOfTheChosen.FallingSun.INSTANCE;
            case UNFALLEN -> ArtsOfTheChosen.Unfallen.INSTANCE;
            case SUNFALL3 -> ArtsOfTheChosen.Sunfall3.INSTANCE;
            default -> null;
        };
    }

    /** Holy glow at the given time; the script decides when there is one. */
    public float holy(double time) {
        var script = script();
        // A non-null script fully decides the glow; the switch below only runs for arts whose
        // script() is null.
        if (script != null) return script.holy(time);
        return switch (this) {
            case DESTINY -> UsurperChoreo.destinyHoly(time);
            // rises over the first ticks, fades out before the art ends
            case SUNDIAL, CORONA, FALLING_SUN, UNFALLEN, SUNFALL3 -> {
                // The argument to rise reaches 1 at time 8. The argument to fall runs from 0 at
                // time length - 12 to 1 at length - 2, e.g. from 84 to 94 for CORONA's length of
                // 96. The glow is the product of the two factors.
                double rise = ProtoChoreo.smooth(time / 8.0);
                double fall = 1.0 - ProtoChoreo.smooth((time - (length - 12)) / 10.0);
                yield (float) (rise * fall);
            }
            default -> 0.0f;
        };
    }

    public float speed() {
        // Playback speed multiplier per art, in tiers of 1.45, 1.3 and 1.15; TURN and every
        // unlisted art get 1.0.
        return switch (this) {
            case FALLING_SUN, VICTORY, UNFALLEN, JUDGMENT_FLURRY,
                 KINGS_MARCH, ROUT, GUARD_RIPOSTE, KINGS_BLADE,
                 KINGS_THRUST, KINGS_SUNDER, HEAVEN_PIERCE,
                 SUN_PIERCE -> 1.45f;
            case DESCENT -> 1.45f;
            case ENDLESS_DAY -> 1.15f;
            case SUNDIAL -> 1.15f;
            case CORONA, SUNFALL3, DESTINY, ROYAL_GUARD, NOON_VERDICT -> 1.3f;
            case WING_RAIN, GOD_SWEEP -> 1.15f;
            case TURN -> 1.0f;
            default -> 1.0f;
        };
    }

    /**
     * Any id outside 0 to values().length - 1, negative ones included, yields NONE instead of
     * throwing.
     */
    public static UsurperArt of(int id) {
        UsurperArt[] all = values();
        return id >= 0 && id < all.length ? all[id] : NONE;
    }

    /**
     * Upper-cases with Locale.ROOT so a lowercase name such as falling_sun resolves the same under
     * any default locale; an unknown name yields NONE, and so does the text none itself.
     */
    public static UsurperArt named(String name) {
        try { return valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return NONE; }
    }
}
