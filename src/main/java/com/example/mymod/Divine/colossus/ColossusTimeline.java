package com.example.mymod.Divine.colossus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The periods a colossus was held still, so that its own time can be read off world time with
 * those periods taken out.
 */
public final class ColossusTimeline {
    /** {start, end}. A negative end marks a hold still open. */
    private final List<double[]> holds = new ArrayList<>();

    public void freeze(long world) {
        // At most one hold is open at a time; a freeze while already frozen is ignored.
        if (!frozen()) holds.add(new double[]{world, -1});
    }

    /** @return how long the hold ran, or 0 if none was open */
    public long thaw(long world) {
        if (!frozen()) return 0;
        double[] hold = holds.get(holds.size() - 1);
        // Clamped so a thaw earlier than its freeze closes the hold with length 0 instead of a
        // negative one.
        hold[1] = Math.max(hold[0], world);
        return (long) (hold[1] - hold[0]);
    }

    public boolean frozen() {
        return !holds.isEmpty() && holds.get(holds.size() - 1)[1] < 0;
    }

    public boolean frozenAt(double world) {
        for (double[] hold : holds)
            if (world >= hold[0] && (hold[1] < 0 || world < hold[1])) return true;
        return false;
    }

    /** The given time with all held time before it subtracted. */
    public double at(double game) {
        double held = 0;
        for (double[] hold : holds) {
            // This stops at the first hold starting at or after game, which assumes holds were
            // added in rising time order.
            if (game <= hold[0]) break;
            // With holds {10, 20} and an open {30, -1}, at(35) subtracts 10 and then 5, giving 20.
            held += Math.max(0, Math.min(game, hold[1] < 0 ? game : hold[1]) - hold[0]);
        }
        return game - held;
    }

    /** {@code [start1, end1, start2, ...]}. */
    public double[] snapshot() {
        return holds.stream().flatMapToDouble(Arrays::stream).toArray();
    }

    public void restore(double[] clock) {
        holds.clear();
        // A trailing odd value is dropped. An open hold comes back still open, since its -1 end is
        // kept.
        for (int i = 0; i + 1 < clock.length; i += 2)
            holds.add(new double[]{clock[i], clock[i + 1]});
    }
}
