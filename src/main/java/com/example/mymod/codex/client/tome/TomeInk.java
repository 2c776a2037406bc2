/*
 * Holds one fixed colour set per tome chapter, read through each Chapter constant's ink, glow and
 * wash fields.
 */
package com.example.mymod.codex.client.tome;

/**
 * The inks of the tome: each chapter (tab) writes in its own colour set, as RGB without alpha.
 */
final class TomeInk {
    private TomeInk() {
    }

    /**
     * Each constant passes ink, glow and wash in that order, so its first number is the line
     * colour.
     */
    enum Chapter {
        /** The archive shelves: old gold. */
        ARCHIVE(0xD9B66F, 0xF2D89A, 0x3A3226),
        /** Legends: cinnabar. */
        LEGEND(0xC8574A, 0xF08A6E, 0x3A1E1C),
        /** Concepts: jade. */
        CONCEPT(0x6FBFAE, 0xA8F0DC, 0x1C332F),
        /** Appearances and the reforge: amethyst. */
        APPEARANCE(0xB48AD9, 0xDCC0F5, 0x2C2238),
        /** Titles: moon silver. */
        TITLE(0x8FB4D9, 0xC8E0F5, 0x1E2A36),
        /** The mall: rose gold. */
        MALL(0xE0A070, 0xF5CDA0, 0x38261C);

        /** Lines, labels and marks. */
        final int ink;
        /** Highlights and lit states. */
        final int glow;
        /** Dark fills under the ink. */
        final int wash;

        Chapter(int ink, int glow, int wash) {
            this.ink = ink;
            this.glow = glow;
            this.wash = wash;
        }
    }
}
