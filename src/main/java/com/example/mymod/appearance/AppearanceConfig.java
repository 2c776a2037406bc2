/*
 * Builds a ForgeConfigSpec once, in the static initialiser, with one "reforge" section, and
 * exposes the spec along with five typed handles for reading its values. Each handle is assigned
 * while the builder is open, before SPEC is built, so all five belong to the same spec.
 */
package com.example.mymod.appearance;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The SERVER config of weapon appearances: the JI pity of a reforge and the chance that a reforge
 * turns critical. It belongs to the world and is sent to connecting clients.
 */
public final class AppearanceConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue JI_PITY_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue JI_PITY_CHANCE_AT_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue JI_PITY_CHANCE_STEP;
    public static final ForgeConfigSpec.DoubleValue JI_PITY_CHANCE_CAP;
    public static final ForgeConfigSpec.DoubleValue REFORGE_CRITICAL_CHANCE;

    static {
        // Every push must be paired with a pop, or later definitions land in the wrong section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("reforge");
        // By these settings' own descriptions and defaults, pity begins after 10 reforges without
        // a JI option, at 0.05. It then grows by 0.02 per further reforge and reaches the 1.0 cap
        // 48 reforges past the threshold, since (1.0 - 0.05) / 0.02 = 47.5.
        JI_PITY_THRESHOLD = b.comment("Reforges of a slot without a JI option before the pity starts.")
                .defineInRange("jiPityThreshold", 10, 0, 1000);
        JI_PITY_CHANCE_AT_THRESHOLD = b.comment("Chance of the pity drawing a JI option at the threshold.")
                .defineInRange("jiPityChanceAtThreshold", 0.05, 0.0, 1.0);
        JI_PITY_CHANCE_STEP = b.comment("Added to the pity chance for every further reforge without a JI option.")
                .defineInRange("jiPityChanceStep", 0.02, 0.0, 1.0);
        JI_PITY_CHANCE_CAP = b.comment("The highest the pity chance can grow.")
                .defineInRange("jiPityChanceCap", 1.0, 0.0, 1.0);
        REFORGE_CRITICAL_CHANCE = b.comment("Chance that a reforge turns critical and unlocks the next slot at once.")
                .defineInRange("reforgeCriticalChance", 0.05, 0.0, 1.0);
        b.pop();

        // Built after every define call; a value defined after this line would not be part of
        // SPEC.
        SPEC = b.build();
    }

    /**
     * Static holder; never instantiated.
     */
    private AppearanceConfig() {
    }
}
