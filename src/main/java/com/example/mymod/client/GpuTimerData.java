/*
 * Plain data helpers for GpuTimer: the list of timed sections with their log labels, a fixed-size
 * ring that hands out query slots and says when each can be read, and a running count, sum and
 * maximum of durations. None of them call OpenGL.
 */
package com.example.mymod.client;

public final class GpuTimerData {
    private GpuTimerData() {
    }

    /**
     * GpuTimer indexes its per-section arrays by ordinal and prints label in its log line.
     */
    public enum Section {
        BLOOM("bloom"),
        COLOSSUS("colossus"),
        KING_STOMP("king_stomp"),
        KING_TRAILS("king_trails"),
        REFRACTION_COPY("refraction_copy"),
        REFRACTION_DRAW("refraction_draw"),
        DRAGON_VERSE("dragon_verse"),
        DRAGON_FIRE("dragon_fire"),
        DRAGON_GROUND("dragon_ground"),
        DRAGON_PRESSURE("dragon_pressure"),
        DRAGON_HEAR_GLYPHS("dragon_hear_glyphs");

        private final String label;

        Section(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public static final class Ring {
        private final boolean[] pending;
        private final long[] frames;
        private int next;

        public Ring(int capacity) {
            if (capacity < 1) {
                throw new IllegalArgumentException("Empty query ring");
            }
            this.pending = new boolean[capacity];
            this.frames = new long[capacity];
        }

        public int size() {
            return pending.length;
        }

        /**
         * Searches round robin from next for a free slot, marks it pending with the frame, and
         * moves next past it. For example, with four slots, next at 3 and only slot 3 pending, it
         * returns 0 and sets next to 1. It returns -1 when every slot is pending.
         */
        public int acquire(long frame) {
            for (int offset = 0; offset < size(); offset++) {
                int slot = (next + offset) % size();
                if (!pending[slot]) {
                    pending[slot] = true;
                    frames[slot] = frame;
                    next = (slot + 1) % size();
                    return slot;
                }
            }
            return -1;
        }

        public boolean readable(int slot, long frame) {
            // Needs at least two frames since acquire. A slot that was never acquired, or has been
            // released, is not readable.
            return pending[slot] && frame - frames[slot] >= 2;
        }

        public void release(int slot) {
            pending[slot] = false;
        }
    }

    public static final class Stats {
        private long count;
        private double totalNs;
        private long maximumNs;

        /**
         * Durations of 0 are counted. A negative value throws before any field changes.
         */
        public void add(long nanoseconds) {
            if (nanoseconds < 0) {
                throw new IllegalArgumentException("Negative GPU duration");
            }
            count++;
            totalNs += nanoseconds;
            maximumNs = Math.max(maximumNs, nanoseconds);
        }

        public long count() {
            return count;
        }

        public double averageMs() {
            // For example, samples of 1,000,000 and 3,000,000 ns give a 2.0 ms average and a 3.0
            // ms maximum. An empty window gives 0.
            return count == 0 ? 0 : totalNs / count / 1_000_000;
        }

        public double maximumMs() {
            return maximumNs / 1_000_000.0;
        }

        public void clear() {
            count = 0;
            totalNs = 0;
            maximumNs = 0;
        }
    }
}
