/*
 * Keeps energy on an ItemStack as an int count of half points clamped to 0–200, plus a carry of
 * thirds of a half point (0–2) under a second key. Hits and kills add whole half points when the
 * player has attunement level 1 and thirds otherwise. Every adder funnels into setHalfPoints,
 * which clamps the value and reports whether anything changed. Reaching 200 discards any carried
 * thirds, and consumeFull resets both keys.
 */
package com.example.mymod.victory;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class VictoryResourceHelper {
    public static final String ENERGY_KEY = "fantasyweapons:victory_energy_half_points";
    private static final String ENERGY_REMAINDER_KEY =
        "fantasyweapons:victory_energy_thirds_remainder";
    public static final int MAX_ENERGY_HALF_POINTS = 200;

    private VictoryResourceHelper() {
    }

    /**
     * Missing data reads as 0, and stored values outside 0–200 are clamped, so callers never see
     * an out-of-range count.
     */
    public static int getHalfPoints(ItemStack stack) {
        return stack.m_41782_()
            ? Mth.m_14045_(
                stack.m_41783_().m_128451_(ENERGY_KEY), 0, MAX_ENERGY_HALF_POINTS
            )
            : 0;
    }

    public static int getPoints(ItemStack stack) {
        return getHalfPoints(stack) / 2;
    }

    /**
     * 75 half points yields "37.5" and 74 yields "37".
     */
    public static String getDisplayValue(ItemStack stack) {
        int half = getHalfPoints(stack);
        return half % 2 == 0 ? Integer.toString(half / 2) : half / 2 + ".5";
    }

    public static boolean isFull(ItemStack stack) {
        return getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS;
    }

    /**
     * Returns true when the value changed or the key was missing. For example, asking for 250 when
     * 200 is stored clamps to 200, finds the key, and returns false without writing.
     */
    public static boolean setHalfPoints(ItemStack stack, int value) {
        int clamped = Mth.m_14045_(value, 0, MAX_ENERGY_HALF_POINTS);
        int previous = getHalfPoints(stack);
        boolean hadKey = stack.m_41782_() && stack.m_41783_().m_128441_(ENERGY_KEY);
        if (previous == clamped
            && stack.m_41782_()
            && stack.m_41783_().m_128441_(ENERGY_KEY)) {
            return false;
        }
        stack.m_41784_().m_128405_(ENERGY_KEY, clamped);
        return previous != clamped || !hadKey;
    }

    /**
     * Unattuned hits add 20 thirds. From remainder 0 that gives 6 half points with 2 left over;
     * the next hit works on 22 thirds, giving 7 with 1 left.
     */
    public static boolean addHit(ItemStack stack, Player player) {
        return hasAttunement(player, 1)
            ? addWholeHalfPoints(stack, 10)
            : addThirdsOfHalfPoint(stack, 20);
    }

    /**
     * A kill gives four times a hit: 40 half points when attuned, or 80 thirds otherwise, which
     * from zero is 26 half points with remainder 2.
     */
    public static boolean addKill(ItemStack stack, Player player) {
        return hasAttunement(player, 1)
            ? addWholeHalfPoints(stack, 40)
            : addThirdsOfHalfPoint(stack, 80);
    }

    public static boolean addHalfPoints(ItemStack stack, int amount) {
        // Does nothing for non-positive amounts or a full stack; the && short-circuit keeps
        // addWholeHalfPoints from running in those cases.
        return amount > 0 && !isFull(stack) && addWholeHalfPoints(stack, amount);
    }

    public static boolean consumeFull(ItemStack stack) {
        if (!isFull(stack)) {
            return false;
        }
        setHalfPoints(stack, 0);
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(ENERGY_REMAINDER_KEY);
        }
        return true;
    }

    private static boolean addWholeHalfPoints(ItemStack stack, int amount) {
        int previousRemainder = getRemainder(stack);
        boolean changed = setHalfPoints(stack, getHalfPoints(stack) + amount);
        // On reaching 200 the carried thirds are dropped. A stack at 200 with remainder 1 still
        // reports true here, even though setHalfPoints saw no change.
        if (getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS && stack.m_41782_()) {
            stack.m_41783_().m_128473_(ENERGY_REMAINDER_KEY);
            return changed || previousRemainder != 0;
        }
        return changed;
    }

    private static boolean addThirdsOfHalfPoint(ItemStack stack, int amount) {
        int previousRemainder = getRemainder(stack);
        int thirdsValue = previousRemainder + amount;
        int gain = thirdsValue / 3;
        int nextRemainder = thirdsValue % 3;

        boolean changed = setHalfPoints(stack, getHalfPoints(stack) + gain);
        // At full, leftover thirds are thrown away rather than kept for later.
        if (getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS) {
            nextRemainder = 0;
        }
        if (nextRemainder == 0) {
            // A zero remainder is cleared with m_128473_ instead of being stored.
            stack.m_41784_().m_128473_(ENERGY_REMAINDER_KEY);
        } else {
            stack.m_41784_().m_128405_(ENERGY_REMAINDER_KEY, nextRemainder);
        }
        return changed || previousRemainder != nextRemainder;
    }

    private static int getRemainder(ItemStack stack) {
        if (!stack.m_41782_()) {
            return 0;
        }
        return Mth.m_14045_(
            stack.m_41783_().m_128451_(ENERGY_REMAINDER_KEY), 0, 2
        );
    }

    public static boolean hasAttunement(Player player, int required) {
        return ConceptDeconstructionService.active(player, VictoryItem.CONCEPT_ENTRY_ID, required);
    }

    /**
     * If the key exists, the clamped value is rewritten, so a stored 250 becomes 200 and true is
     * returned. If the key is missing, the current value is written and true is always returned.
     */
    public static boolean refresh(ItemStack stack) {
        int current = getHalfPoints(stack);
        if (stack.m_41782_()
            && stack.m_41783_().m_128441_(ENERGY_KEY)) {
            return setHalfPoints(stack, current);
        }
        stack.m_41784_().m_128405_(ENERGY_KEY, current);
        return true;
    }
}
