/*
 * Orders nameplate tiers by required clears, ascending, so of() can keep the last tier reached;
 * rank is the ordinal.
 */
package com.example.mymod.kingarmor.boss;

public enum EmberNameplateTier {
    PLAIN("plain", 0), EMBER("ember", 0), BEACON("beacon", 3),
    CHAIN("chain", 6), WILDFIRE("wildfire", 12), CROWN("crown", 20);

    private final String id;
    private final int clears;

    EmberNameplateTier(String id, int clears) {
        this.id = id; this.clears = clears;
    }

    /**
     * Locked gives PLAIN; otherwise the last tier whose threshold is met, at least EMBER. 7 clears
     * gives CHAIN, 20 or more CROWN.
     */
    public static EmberNameplateTier of(boolean unlocked, int clears) {
        if (!unlocked) return PLAIN;
        var result = EMBER;
        for (var tier : values()) {
            if (tier != PLAIN && clears >= tier.clears) result = tier;
        }
        return result;
    }

    /**
     * Out-of-range ranks clamp: -1 gives PLAIN, 9 gives CROWN.
     */
    public static EmberNameplateTier fromRank(int rank) {
        var values = values();
        return values[Math.max(0, Math.min(values.length - 1, rank))];
    }

    public String id() { return id; }
    public int requiredClears() { return clears; }
    public int rank() { return ordinal(); }
    /**
     * Null at CROWN.
     */
    public EmberNameplateTier next() {
        return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
    }
    public String translationKey() {
        return "gui.fantasyweapons.ember_plate.tier." + id;
    }
}
