/*
 * Named tick marks for the rewind sequence, kept as int constants in a class with a private
 * constructor so it holds no instances.
 */
package com.example.mymod.prototype.usurper;

/**
 * Tick marks of the rewind sequence.
 */
public final class RewindBeats {

    public static final int DRAIN = 30;
    public static final int SILENCE = 22;
    public static final int BOOK = 26;
    public static final int READ = 44;
    public static final int FLIP_FROM = 128;
    public static final int LAND = 300;
    public static final int SUN = 360;
    /**
     * Declared out of numeric order: at 150 this beat falls between FLIP_FROM and LAND.
     */
    public static final int FALLING = 150;
    public static final int WASH = 380;
    public static final int NOON = 394;
    public static final int FADE_BOOK = 430;
    public static final int WHITE = 460;
    public static final int HELD = 540;
    public static final int CLEAR = 572;
    public static final int END = 612;

    private RewindBeats() {}
}
