/*
 * Turns a comma-separated film script of MOVE or MOVE:ticks entries into an immutable list of
 * steps, using DEFAULT when the script is null or blank. An entry without ticks gets 12 ticks for
 * NONE and the move's own length otherwise.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.entity.KnightMove;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class KnightFilmScript {
    static final String DEFAULT =
            "NONE:12,THRUST,SWEEP,NONE:12,HEAVY,NONE:12,LUNGE,THRUST,SPIN,NONE:12,GRAND_SPIN,NONE:12";

    record Step(KnightMove move, int ticks) {
    }

    static List<Step> parse(String script) {
        List<Step> steps = new ArrayList<>();
        int total = 0;
        for (String raw : (script == null || script.isBlank() ? DEFAULT : script).split(",", -1)) {
            String[] parts = raw.trim().split(":", -1);
            if (parts.length > 2) throw new IllegalArgumentException("Expected MOVE[:ticks]: " + raw);
            KnightMove move = KnightMove.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
            int ticks = parts.length == 2 ? Integer.parseInt(parts[1].trim())
                    : move == KnightMove.NONE ? 12 : move.length;
            // The running total is added inside this check, so each step must be 1..12000 ticks
            // and so must the sum; "NONE:11000,NONE:1001" fails on its second entry at 12001.
            if (ticks <= 0 || ticks > 12_000 || (total += ticks) > 12_000)
                throw new IllegalArgumentException("Film must contain 1..12000 ticks: " + raw);
            steps.add(new Step(move, ticks));
        }
        return List.copyOf(steps);
    }

    private KnightFilmScript() {
    }
}
