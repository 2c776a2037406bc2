package com.example.mymod.dragontongue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

/** Pure selection helpers that cap optional Dragon Name effects. */
public final class DragonFxBudget {
    public static final int TARGETS = 48;
    /** Maximum number of effects kept in an {@link Active} map. */
    public static final int ACTIVE = 96;
    public static final int VISIBLE = 24;
    /** Number of nearest targets that may be rendered in detail. */
    public static final int DETAILED = 6;
    public static final int AREAS = 4;
    public static final double RANGE = 64.0D;
    /** Detailed rendering stops beyond this distance. */
    public static final double DETAIL_RANGE = 20.0D;

    private DragonFxBudget() {
    }

    /** Returns the closest matching elements within range, with stable tie-breaking. */
    public static <T> List<T> nearest(
            Collection<T> values,
            Predicate<T> matches,
            ToDoubleFunction<T> distanceSquared,
            ToIntFunction<T> stableId,
            int limit,
            double maxDistance) {
        // Returns an immutable empty list.
        if (limit <= 0 || values.isEmpty()) return List.of();
        Comparator<T> order = Comparator.comparingDouble(distanceSquared)
                .thenComparingInt(stableId);
        // A max-heap under the reversed order, so peek is the worst value kept. A newcomer
        // replaces it only when strictly better, which keeps at most limit entries.
        PriorityQueue<T> best = new PriorityQueue<>(limit, order.reversed());
        // Squared limits are compared with squared distances. For example, 64 becomes 4096.
        double maximumSquared = maxDistance * maxDistance;

        for (T value : values) {
            double distance = distanceSquared.applyAsDouble(value);
            // NaN, infinite and out-of-range distances are dropped before matches runs.
            if (!Double.isFinite(distance) || distance > maximumSquared) continue;
            if (!matches.test(value)) continue;

            if (best.size() < limit) {
                best.add(value);
            } else if (order.compare(value, best.peek()) < 0) {
                best.poll();
                best.add(value);
            }
        }

        List<T> selected = new ArrayList<>(best);
        // Heap iteration order is arbitrary, so the result is sorted nearest first, with lower
        // stable id winning ties.
        selected.sort(order);
        return selected;
    }

    public static boolean detailed(int rankInNearestSet, double distanceSquared) {
        // The rank is zero-based, so ranks 0 to 5 qualify within a squared distance of 400.
        return rankInNearestSet < DETAILED && distanceSquared <= DETAIL_RANGE * DETAIL_RANGE;
    }

    /** Effect map capped at {@link #ACTIVE} entries. */
    public static final class Active<T> {
        /**
         * Insertion-ordered. Replacing an existing id keeps its position in values().
         */
        private final Map<Integer, T> effects = new LinkedHashMap<>();

        public T get(int id) {
            return effects.get(id);
        }

        /**
         * Stores or replaces an effect.  When full, a new effect only replaces
         * the farthest one if it is closer, or equally close with a lower id.
         */
        public boolean offer(int id, T effect, ToDoubleFunction<T> distanceSquared) {
            // An existing id is always replaced, even when the map is full. Only new ids face the
            // cap, and finding the worst entry scans every entry.
            if (!effects.containsKey(id) && effects.size() >= ACTIVE) {
                Map.Entry<Integer, T> worst = effects.entrySet().stream()
                        .max(Comparator.<Map.Entry<Integer, T>>comparingDouble(
                                value -> distanceSquared.applyAsDouble(value.getValue()))
                                .thenComparingInt(Map.Entry::getKey))
                        .orElseThrow();
                double candidate = distanceSquared.applyAsDouble(effect);
                double current = distanceSquared.applyAsDouble(worst.getValue());
                // For example, if the worst entry is at 100 with id 7, a newcomer at 100 gets in
                // only with an id below 7.
                if (candidate > current || (candidate == current && id >= worst.getKey())) {
                    return false;
                }
                effects.remove(worst.getKey());
            }
            effects.put(id, effect);
            return true;
        }

        public Collection<T> values() {
            return effects.values();
        }

        public void removeIf(Predicate<T> expired) {
            // Removing through the values view also removes the map entries.
            effects.values().removeIf(expired);
        }

        public boolean isEmpty() {
            return effects.isEmpty();
        }

        public int size() {
            return effects.size();
        }

        public void clear() {
            effects.clear();
        }
    }
}
