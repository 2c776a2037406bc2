/*
 * Keeps a per-move count of how many times each eligible duel move was passed over, and turns that
 * count into a weight multiplier. It also draws one move from a weight map by roulette selection.
 * Callers weight moves with multiplier, choose with pick, then report the choice through committed
 * so the counts advance before the next decision.
 */
package com.example.mymod.kingarmor.boss;

import java.util.EnumMap;
import java.util.Map;

final class RoyalRepertoire {
    /**
     * Holds counts capped at 6; a move with no entry counts as 0.
     */
    private final EnumMap<RoyalDuelMove, Integer> missed = new EnumMap<>(RoyalDuelMove.class);

    /**
     * Scales from 1.0 up to 2.5 in steps of 0.25, so a move skipped three times gets 1.75. CAVALRY
     * and LEAP stay at 1.0 regardless of their count.
     */
    double multiplier(RoyalDuelMove move) {
        if (move == RoyalDuelMove.CAVALRY || move == RoyalDuelMove.LEAP) return 1.0;
        return 1.0 + Math.min(6, missed.getOrDefault(move, 0)) * 0.25;
    }

    void committed(RoyalDuelMove chosen, Iterable<RoyalDuelMove> available) {
        for (RoyalDuelMove move : available) {
            if (move == RoyalDuelMove.NONE
                    || move == RoyalDuelMove.CAVALRY || move == RoyalDuelMove.LEAP) {
                continue;
            }
            // Every available move except the chosen one gains one step, up to 6.
            missed.put(move, move == chosen ? 0 : Math.min(6, missed.getOrDefault(move, 0) + 1));
        }
        // Resets the chosen move even when it was not in the available list or is one of the
        // skipped kinds.
        missed.put(chosen, 0);
    }

    static RoyalDuelMove pick(Map<RoyalDuelMove, Double> weights, double random) {
        double total = 0.0;
        for (double weight : weights.values()) {
            if (Double.isFinite(weight) && weight > 0.0) total += weight;
        }
        if (total <= 0.0) return RoyalDuelMove.NONE;
        // Clamping random below 1.0 keeps threshold under total, so some entry is reached. With
        // weights A=1, B=3 and random 0.5, threshold is 2; A leaves 1, and B drops it to -2, so B
        // is returned.
        double threshold = Math.max(0.0, Math.min(Math.nextDown(1.0), random)) * total;
        RoyalDuelMove fallback = RoyalDuelMove.NONE;
        for (var entry : weights.entrySet()) {
            double weight = entry.getValue();
            if (!Double.isFinite(weight) || weight <= 0.0) continue;
            fallback = entry.getKey();
            threshold -= weight;
            if (threshold < 0.0) return fallback;
        }
        // Reached only when rounding leaves threshold non-negative; returns the last positive
        // entry in the map's iteration order.
        return fallback;
    }
}
