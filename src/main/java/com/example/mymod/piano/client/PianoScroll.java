package com.example.mymod.piano.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Bookkeeping for the scrolling note display: played notes grouped into lines,
 *  each timed against the moment the line was opened. */
final class PianoScroll {
    /** How long a line keeps taking notes before a new one is opened. */
    static final float LINE = 4.8f;
    static final float RISE = 4.0f;
    /** Caps on the notes per line and the lines kept. */
    private static final int MOST_NOTES = 220;
    /**
     * When a new line is opened past this cap, the oldest line is dropped.
     */
    private static final int MOST_LINES = 4;

    /**
     * at is seconds since the note's line was opened.
     */
    record Note(float at, int midi, float velocity) {}

    static final class Line {
        final long start;
        final List<Note> notes = new ArrayList<>();

        Line(long start) {
            this.start = start;
        }

        float age(long now) {
            // start and now are nanosecond timestamps: 2,400,000,000 ns apart gives an age of 2.4
            // seconds.
            return (now - start) / 1_000_000_000f;
        }
    }

    final ArrayDeque<Line> lines = new ArrayDeque<>();

    /** Record a played note in the current line, opening a new line when the
     *  current one is too old. */
    void write(int midi, float velocity, long now) {
        Line line = lines.peekLast();
        if (line == null || line.age(now) >= LINE) {
            line = new Line(now);
            lines.addLast(line);
            while (lines.size() > MOST_LINES) {
                lines.removeFirst();
            }
        }
        // Notes past the cap are dropped.
        if (line.notes.size() < MOST_NOTES) {
            line.notes.add(new Note(line.age(now), midi, velocity));
        }
    }

    /** Drop lines old enough to have left the display. */
    void forget(long now) {
        // 8.8 s equals LINE plus RISE.
        while (!lines.isEmpty() && lines.peekFirst().age(now) > 8.8f) {
            lines.removeFirst();
        }
    }

    /** Staff position of a MIDI note in diatonic steps, 0 at middle C (60). */
    static int step(int midi) {
        int step = Math.floorMod(midi, 12);
        // Sharps share the rung of the natural below them, so 61 (C sharp) gets rung 0, the same
        // as C.
        int rung = new int[] {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6}[step];
        // For example, 72 gives (6 - 5) * 7 + 0 = 7, and 59 gives (4 - 5) * 7 + 6 = -1.
        return (Math.floorDiv(midi, 12) - 5) * 7 + rung;
    }
}
