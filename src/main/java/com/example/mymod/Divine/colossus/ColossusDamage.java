package com.example.mymod.Divine.colossus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Collects incoming hits keyed by tick, attacker and damage type, keeping only
 * the largest hit for each key until they are drained.
 */
public final class ColossusDamage<T> {
    public static final float MAX_HEALTH = 10000.0F;

    private record Key(long tick, UUID attacker, String type) {}
    public record Hit<T>(float amount, T data) {}

    private final Map<Key, Hit<T>> pending = new LinkedHashMap<>();

    /**
     * Rejects zero, negative, NaN and infinite amounts. On a tie the earlier hit is kept. Returns
     * true even when a smaller hit is discarded. A null attacker is a valid key part.
     */
    public boolean offer(long tick, UUID attacker, String type, float amount, T data) {
        if (!(amount > 0) || !Float.isFinite(amount)) return false;
        Key key = new Key(tick, attacker, type);
        Hit<T> current = pending.get(key);
        if (current == null || amount > current.amount()) pending.put(key, new Hit<>(amount, data));
        return true;
    }

    /**
     * Hits come back in the order their keys were first offered.
     */
    public List<Hit<T>> drain() {
        List<Hit<T>> hits = List.copyOf(pending.values());
        pending.clear();
        return hits;
    }

    /**
     * Cuts damage to 20% unless any of the three flags is set.
     */
    public static float reduced(float amount, boolean god, boolean moon, boolean protector) {
        return god || moon || protector ? amount : amount * 0.2F;
    }

    /** Whether the remaining health has run out. */
    public static boolean returnsToEarth(float health) { return health <= 0; }
}
