/*
 * Decides whether a damage event counts as an execution: either its damage type carries the
 * is_execution tag, or markExecution was called on that event object. qualifiesExecution is the
 * check that also consults the registered rules. Marks are held per event in a weak set, so they
 * need no explicit removal.
 */
package com.example.mymod.combat;

import com.example.mymod.ModDamageSources;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/** Execution is recognised by damage type tag or by events marked through conditional rules. */
public final class ExecutionDamageTraits {
    public static final TagKey<DamageType> EXECUTION = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "is_execution"));
    /**
     * Weak keys let a marked event be collected once nothing else refers to it; the synchronized
     * wrapper guards add and contains.
     */
    private static final Set<LivingDamageEvent> CONDITIONAL_EXECUTIONS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ExecutionDamageTraits() {}

    /**
     * Named predicates that qualify damage as an execution under extra conditions.
     */
    private static final Map<ResourceLocation, BiPredicate<DamageSource, LivingEntity>>
            CONDITIONAL_RULES = new ConcurrentHashMap<>();

    public static void registerConditionalExecution(ResourceLocation id,
                                                   BiPredicate<DamageSource, LivingEntity> rule) {
        // Registering under an existing id replaces that id's rule.
        CONDITIONAL_RULES.put(id, rule);
    }

    public static boolean qualifiesExecution(DamageSource source, LivingEntity target) {
        // The tag check short-circuits before any rule runs. With no rules registered, an untagged
        // source gives false.
        return source.m_269533_(EXECUTION) || CONDITIONAL_RULES.values().stream()
                .anyMatch(rule -> rule.test(source, target));
    }

    public static void markExecution(LivingDamageEvent event) {
        CONDITIONAL_EXECUTIONS.add(event);
    }

    public static boolean isExecution(LivingDamageEvent event) {
        return event.getSource().m_269533_(EXECUTION) || CONDITIONAL_EXECUTIONS.contains(event);
    }

    public static boolean isConditionalExecution(LivingDamageEvent event) {
        // True only for marked events whose source is untagged, so tagged executions are never
        // reported as conditional.
        return !event.getSource().m_269533_(EXECUTION) && CONDITIONAL_EXECUTIONS.contains(event);
    }

    public static boolean bypassesPersistentImmortality(LivingDamageEvent event) {
        return bypassesPersistentImmortality(isExecution(event),
                event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING));
    }

    /**
     * Takes precomputed flags, so the rule can be evaluated without an event.
     */
    public static boolean bypassesPersistentImmortality(boolean execution, boolean tribulation) {
        return execution || tribulation;
    }
}
