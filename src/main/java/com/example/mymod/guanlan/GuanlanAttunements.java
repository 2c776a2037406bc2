/*
 * Builds a bitmask of the attunement slots active for a player, then turns that mask plus stack
 * counts into damage multipliers, gain, cooldown, stack use and refunds. Wave counts come from
 * GuanlanRules.waves, and each slot number maps to one bit.
 */
package com.example.mymod.guanlan;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.world.entity.player.Player;

public final class GuanlanAttunements {
    private GuanlanAttunements() {}

    /**
     * Slot s sets bit s-1, so slots 1 and 3 active give 0b101 = 5.
     */
    public static int mask(Player player) {
        int result = 0;
        for (int slot = 1; slot <= 6; slot++) {
            if (ConceptDeconstructionService.active(player, "fantasyweapons:guanlan", slot)) {
                result |= 1 << (slot - 1);
            }
        }
        return result;
    }

    public static boolean has(int mask, int slot) {
        return (mask & 1 << slot - 1) != 0;
    }

    public static double multiplier(int visibleStacks, int mask) {
        // Each wave adds 0.30, plus 0.10 for slot 3 and 0.10 for slot 5; 2 waves with both give 1
        // + 2 × 0.5 = 2.0.
        return 1.0D + GuanlanRules.waves(visibleStacks) * (0.30D + (has(mask, 3) ? 0.10D : 0.0D) + (has(mask, 5) ? 0.10D : 0.0D));
    }

    public static int gain(int mask) {
        return has(mask, 4) ? 2 : 1;
    }

    public static int cooldown(int mask, boolean consumed) {
        return cooldown(mask, consumed, true);
    }

    public static int cooldown(int mask, boolean consumed, boolean active) {
        return cooldown(mask, consumed, active, false, true);
    }

    public static int cooldown(int mask, boolean consumed, boolean active, boolean offhand, boolean warpHopping) {
        // Reductions apply only when active: 10, plus 25 for an unconsumed offhand use outside
        // warp hopping, plus 40 with slot 6 when consumed; the result is floored at 0.
        return Math.max(0, GuanlanRules.COOLDOWN_TICKS - ((active ? 10 : 0) + (active && offhand && !warpHopping && !consumed ? 25 : 0) + (active && has(mask, 6) && consumed ? 40 : 0)));
    }

    public static int consumed(int visibleStacks, int mask, boolean shifting) {
        int stacks = GuanlanRules.waves(visibleStacks);
        // Slot 6 while shifting spends half the waves, rounded up: 5 waves spend 3.
        return has(mask, 6) && shifting ? (stacks + 1) / 2 : stacks;
    }

    public static int refund(int mask, boolean shifting, int stacksBefore) {
        // Slot 4 while shifting refunds half the waves held before use, rounded up and at least 1;
        // otherwise 0.
        return has(mask, 4) && shifting ? Math.max(1, (GuanlanRules.waves(stacksBefore) + 1) / 2) : 0;
    }
}
