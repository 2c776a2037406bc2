// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.critereon.ContextAwarePredicate (plain replacement; the real game can't be had here).
package net.minecraft.advancements.critereon;

/** The "player" condition of a criterion; the stand-in reads none, so every one passes. */
public class ContextAwarePredicate {
    public static final ContextAwarePredicate f_285567_ = new ContextAwarePredicate();
}
