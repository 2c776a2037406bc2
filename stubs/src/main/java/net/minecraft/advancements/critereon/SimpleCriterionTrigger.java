// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.critereon.SimpleCriterionTrigger (plain replacement; the real game can't be had here).
package net.minecraft.advancements.critereon;

import com.google.gson.JsonObject;

import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends AbstractCriterionTriggerInstance> implements CriterionTrigger<T> {
    protected abstract T m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context);

    @Override
    public final T m_5868_(JsonObject json, DeserializationContext context) {
        // The JSON's "player" condition is ignored and f_285567_ used instead; the game parses it.
        return m_7214_(json, ContextAwarePredicate.f_285567_, context);
    }

    /** Awards each of the player's unmet criteria on this trigger whose instance passes the test. */
    protected void m_66234_(ServerPlayer player, Predicate<T> test) {
        player.m_8960_().trigger(this, test);
    }
}
