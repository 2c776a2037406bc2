package com.example.mymod.kingarmor.boss;

import java.util.UUID;

/**
 * Scores candidate foes for old-kingdom army units.
 */
final class ArmyTargetWeights {
    /// Share of units, out of a hundred, that are hunters, picked by a stable mixed-bit hash of
    /// the unit's UUID.
    static final int HUNT_PERCENT = 65;
    /**
     * The same UUID always gets the same answer. floorMod keeps negative hashes within 0 to 99, so
     * roughly HUNT_PERCENT in 100 units are hunters.
     */
    static boolean hunter(UUID id) {
        long folded = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        int mixed = (int) (folded ^ (folded >>> 32));
        mixed ^= mixed >>> 16;
        mixed *= 0x45D9F3B;
        mixed ^= mixed >>> 16;
        return Math.floorMod(mixed, 100) < HUNT_PERCENT;
    }

    static final double HUNTER_PLAYER = 700.0D;
    static final double HUNTER_PLAYER_LOAD = 25.0D;
    static final double HUNTER_THREAT = 250.0D;
    static final double HUNTER_BESIDE = 350.0D;
    static final double BESIDE = 10.0D;
    static final double DETACHMENT_EXPEDITION = 350.0D;

    /** Five seconds. */
    static final int ANSWER_TICKS = 100;

    record Foe(double distance, int load, boolean player, boolean expedition, boolean nearPlayer,
            boolean threat, boolean current, boolean focus, double fromBoss, boolean afterFaction) {}

    record Weigher(OldKingdomLegionKind kind, boolean champion, boolean hunter, boolean rankedWeighing) {
        boolean ranked() {
            return rankedWeighing && !champion;
        }
    }

    static double score(Weigher self, Foe foe) {
        // Take an unranked unit weighing a player foe at distance 10 with load 2 and nothing else
        // set: 900 - 140 - 310 + 140 = 590. A ranked hunter scores 900 - 140 - 50 + 700 = 1410.
        double score = 900.0D - foe.distance * 14.0D - foe.load * (foe.player && self.ranked() && self.hunter()
                ? HUNTER_PLAYER_LOAD : 155.0D);
        if (foe.player) {
            score += self.ranked() && self.hunter() ? HUNTER_PLAYER : 140.0D;
        }
        if (foe.threat) {
            // A threat adds 1200, except for a ranked hunter weighing a non-player, which adds
            // only 250.
            score += self.ranked() && self.hunter() && !foe.player ? HUNTER_THREAT : 1_200.0D;
        }
        if (foe.current) {
            score += 260.0D;
        }
        if (!self.champion() && foe.focus) {
            score += 190.0D;
        }
        if (self.ranked()) {
            if (self.hunter() && foe.nearPlayer) {
                score += HUNTER_BESIDE;
            }
            if (!self.hunter() && foe.expedition) {
                score += DETACHMENT_EXPEDITION;
            }
        }

        // Distance from the boss adds a bonus that depends on the unit's kingdom.
        if (!Double.isNaN(foe.fromBoss)) {
            // A NaN fromBoss skips this. JINJUN's bonus reaches 0 past about 21.7 and YUESHEN's
            // closeness bonus past 40. HUGUAN's reaches its 190 cap at about 27.1.
            score += switch (self.kind()) {
                // Favours foes close to the boss.
                case JINJUN -> Math.max(0.0D, 260.0D - foe.fromBoss * 12.0D);
                // A flat bonus for foes after the faction, unless the unit is a ranked hunter;
                // otherwise a small bonus for closeness to the boss.
                case YUESHEN -> foe.afterFaction && (!self.ranked() || !self.hunter()) ? 300.0D
                        : Math.max(0.0D, 120.0D - foe.fromBoss * 3.0D);
                // Favours foes farther from the boss, capped.
                case HUGUAN -> Math.min(190.0D, foe.fromBoss * 7.0D);
            };
        }
        return score;
    }

    private ArmyTargetWeights() {}
}
