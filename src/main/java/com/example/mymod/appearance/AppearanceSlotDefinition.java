/*
 * Holds one slot's id, name key, an immutable list of options and a reforgeable flag, and picks
 * options at random. A non-reforgeable slot always yields its first option. Otherwise draw and
 * drawWithJiPity both take the list from eligibleOptions, which drops the excluded option and
 * those whose "legacy" property is "true", and then pick with weightedDraw. drawWithJiPity can
 * first narrow the pick to JI options once the roll counter reaches the threshold.
 */
package com.example.mymod.appearance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/** A visual slot and its configured choices. */
public final class AppearanceSlotDefinition {
    private final String id;
    private final String nameKey;
    private final List<AppearanceOption> options;
    private final boolean reforgeable;

    public AppearanceSlotDefinition(String id, String nameKey, List<AppearanceOption> options) {
        this(id, nameKey, options, true);
    }

    public AppearanceSlotDefinition(
            String id,
            String nameKey,
            List<AppearanceOption> options,
            boolean reforgeable) {
        this.id = Objects.requireNonNull(id, "id");
        this.nameKey = Objects.requireNonNull(nameKey, "nameKey");
        this.options = List.copyOf(options);
        this.reforgeable = reforgeable;
        // A reforgeable slot needs at least two options, so excluding the current one still leaves
        // a choice unless the rest are legacy. A fixed slot needs only one, because it always
        // returns index 0.
        if (this.options.isEmpty() || reforgeable && this.options.size() < 2) {
            throw new IllegalArgumentException("Appearance slot " + id
                    + (reforgeable
                    ? " needs at least two options so a paid reroll always changes it"
                    : " needs at least one fixed option"));
        }
    }

    public String id() {
        return id;
    }

    public String nameKey() {
        return nameKey;
    }

    public List<AppearanceOption> options() {
        return options;
    }

    public boolean reforgeable() {
        return reforgeable;
    }

    /**
     * Looks up by full id only, unlike the short keys the command accepts.
     */
    public Optional<AppearanceOption> option(String optionId) {
        return options.stream().filter(option -> option.id().equals(optionId)).findFirst();
    }

    public AppearanceOption draw(RandomSource random, String excludedOptionId) {
        if (!reforgeable) {
            return options.get(0);
        }
        List<AppearanceOption> alternatives = eligibleOptions(excludedOptionId);
        return weightedDraw(random, alternatives);
    }

    public AppearanceOption drawWithJiPity(
            RandomSource random,
            String excludedOptionId,
            int ordinaryRolls,
            int threshold,
            float baseChance,
            float chanceGrowth,
            float maxChance) {
        if (!reforgeable) {
            return options.get(0);
        }
        List<AppearanceOption> alternatives = eligibleOptions(excludedOptionId);
        List<AppearanceOption> jiOptions = new ArrayList<>();
        for (AppearanceOption option : alternatives) {
            if (option.rarity() == AppearanceRarity.JI) {
                jiOptions.add(option);
            }
        }
        // Example: with threshold 10, base 0.05, growth 0.02 and max 0.5, ordinaryRolls 15 gives
        // 0.05 + 5 × 0.02 = 0.15, and 40 rolls would give 0.65, which is capped at 0.5. If the
        // chance check fails, the normal draw below can still land on a JI option.
        if (!jiOptions.isEmpty() && ordinaryRolls >= threshold) {
            float chance = Math.min(maxChance, baseChance
                    + (ordinaryRolls - threshold) * chanceGrowth);
            if (random.m_188501_() < chance) {
                return weightedDraw(random, jiOptions);
            }
        }
        return weightedDraw(random, alternatives);
    }

    private List<AppearanceOption> eligibleOptions(String excludedOptionId) {
        List<AppearanceOption> alternatives = new ArrayList<>(options.size());
        for (AppearanceOption option : options) {
            if (!option.id().equals(excludedOptionId)
                    && !"true".equals(option.property("legacy"))) {
                alternatives.add(option);
            }
        }
        // Throws when the excluded and legacy options together cover the whole slot.
        if (alternatives.isEmpty()) {
            throw new IllegalStateException("No alternative appearance option in slot " + id);
        }
        return alternatives;
    }

    /**
     * Walks a running total. With weights 3 and 1, the total is 4 and selected falls in 0–3:
     * values 0 to 2 pick the first option and 3 picks the second.
     */
    private static AppearanceOption weightedDraw(
            RandomSource random,
            List<AppearanceOption> options) {
        int totalWeight = 0;
        for (AppearanceOption option : options) {
            totalWeight += option.weight();
        }
        int selected = random.m_188503_(totalWeight);
        for (AppearanceOption option : options) {
            selected -= option.weight();
            if (selected < 0) {
                return option;
            }
        }
        return options.get(options.size() - 1);
    }
}
