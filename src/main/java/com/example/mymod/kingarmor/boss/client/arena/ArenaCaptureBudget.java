package com.example.mymod.kingarmor.boss.client.arena;

/** Memory budgets for captured frames, and frame sizes that fit them. */
final class ArenaCaptureBudget {
    /** Replay ring ceiling in bytes. */
    static final long REPLAY_BYTES = 768L << 20;
    /** Held reel ceiling in bytes. */
    static final long REEL_BYTES = 256L << 20;
    private static final long BYTES_PER_PIXEL = 4;

    record Size(int width, int height) { }

    private ArenaCaptureBudget() {
    }

    /** Scales the source size down, keeping its aspect, so one frame fits maxBytes. */
    static Size fit(int srcW, int srcH, long maxBytes) {
        // Pixel cap example: 2000x1000 with 2,000,000 bytes gives cap 500,000, scale 0.5 and size
        // 1000x500.
        long cap = maxBytes / BYTES_PER_PIXEL;
        double scale = Math.min(1.0, Math.sqrt((double) cap / ((long) srcW * srcH)));
        int w = Math.max(1, (int) (srcW * scale));
        int h = Math.max(1, (int) (srcH * scale));
        // These clamps keep width * height within cap even when max(1, ...) raises a side.
        int width = (int) Math.min(w, cap);
        int height = (int) Math.min(h, cap / width);
        return new Size(width, height);
    }

    /** Frames of this size that fit in the given bytes. */
    static int maxFrames(long bytes, int w, int h) {
        // The long product avoids int overflow, and the division rounds down.
        return (int) (bytes / ((long) w * h * BYTES_PER_PIXEL));
    }
}
