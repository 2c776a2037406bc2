package com.example.mymod.piano;

/**
 * Maps between MIDI notes and the keyboard chart: three rows of the seven diatonic degrees.
 */
public final class PianoKeys {
    public static final int ROWS = 3;
    public static final int DEGREES = 7;

    /** The diatonic major scale by scale degree, in semitones up from the tonic. */
    public static final int[] MAJOR = {0, 2, 4, 5, 7, 9, 11};

    public static final int MIN_OCTAVE = -1;
    public static final int MAX_OCTAVE = 1;

    /** Tonic names by semitones up from C. */
    public static final String[] TONIC_NAMES = {"C", "D♭", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B"};

    private PianoKeys() {
    }

    /**
     * The tonic's MIDI number: its pitch class placed nearest middle C.
     */
    public static int tonicMidi(int tonic) {
        int pc = Math.floorMod(tonic, 12);
        // Pitch classes 7 to 11 go below middle C, so the result always lies in 55..66. G gives 55
        // and F♯ gives 66.
        return 60 + (pc > 6 ? pc - 12 : pc);
    }

    /**
     * The MIDI note for a row and degree, raised by {@code accidental} semitones, or -1 when the
     * bank can't play it.
     */
    public static int midi(int octave, int degree, int tonic, int octaveShift, int accidental) {
        // Octave 1 with no shift is the tonic's own octave. degree must be 0..6.
        int midi = tonicMidi(tonic) + (octave - 1 + octaveShift) * 12
                + MAJOR[degree] + accidental;
        return PianoBank.playable(midi) ? midi : -1;
    }

    /** Where a MIDI note lands on the staff, or null when no row reaches it from this tonic. */
    public static Place place(int midi, int tonic, int octave) {
        int base = tonicMidi(tonic) + (octave - 1) * 12;
        int span = ROWS * 12;
        int diatonic = midi - base;
        if (diatonic < 0 || diatonic >= span) {
            return null;
        }
        // The rows cover 36 semitones from base: row 0 is one octave below the tonic's.
        int row = diatonic / 12;
        int pitch = diatonic % 12;
        // The highest degree at or below the pitch; anything above it is the accidental.
        for (int d = DEGREES - 1; d >= 0; d--) {
            if (MAJOR[d] == pitch) {
                return new Place(row, d, 0);
            }
            // The major scale never leaves a gap of more than one semitone, so the accidental is 0
            // or 1. Pitch 6 becomes degree 3 plus 1.
            if (MAJOR[d] < pitch) {
                return new Place(row, d, pitch - MAJOR[d]);
            }
        }
        return new Place(row, 0, 0);
    }

    /**
     * Brings a MIDI note into the staff's three octaves by whole octaves, then places it.
     */
    public static Place placeFolded(int midi, int tonic, int octave) {
        int base = tonicMidi(tonic) + (octave - 1) * 12;
        int top = base + ROWS * 12;
        // After folding, the note always lies within the rows, so place never returns null here.
        while (midi >= top) {
            midi -= 12;
        }
        while (midi < base) {
            midi += 12;
        }
        return place(midi, tonic, octave);
    }

    /**
     * @param accidental semitones above the diatonic key at {@code degree}
     */
    public record Place(int row, int degree, int accidental) {
    }
}
