package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/** Royal damage arithmetic. */
public final class RoyalDamage {
    private RoyalDamage() {}
    public static float panel(LivingEntity king) {
        // Non-finite and non-positive attribute values read as 0, so callers never get NaN or a
        // negative panel.
        return safe(king.m_21133_(Attributes.f_22281_));
    }
    /** Sandbox encounters and the lone-king phase attribute magic to the source itself; otherwise plain magic is used. */
    public static DamageSource magicSource(LivingEntity source) {
        // && binds tighter than ||, so either the sandbox test or the lone-king test picks the
        // source-attributed magic. An encounter id that no longer resolves counts as not sandbox.
        return source instanceof BossFactionEntity boss
                && boss.getEncounterId() != null
                && NewKingEncounterManager.encounter(boss.getEncounterId()).map(NewKingEncounter::isSandbox).orElse(false)
                || source instanceof NewKingBossEntity king && king.getEncounterPhase() == NewKingEncounterPhase.LONE_KING
                ? source.m_269291_().m_269104_(source, source)
                : source.m_269291_().m_269425_();
    }
    /**
     * NaN, infinities and values of 0 or less become 0. Large doubles cap at Float.MAX_VALUE
     * instead of turning into float infinity. E.g. 1e40 gives Float.MAX_VALUE and -3 gives 0.
     */
    static float safe(double base) { return Double.isFinite(base) && base > 0.0 ? (float) Math.min(base, Float.MAX_VALUE) : 0.0F; }
    /** Cuts incoming damage to a tenth while Victory is active, unless the hit pierces. */
    static float victoryIncoming(float incoming, boolean victoryActive, boolean piercing) {
        // Only a non-piercing hit during Victory is cut, e.g. 40 becomes 4. Any other hit passes
        // through unchanged.
        return victoryActive && !piercing ? incoming * 0.10F : incoming;
    }
    /** A King whose encounter is an Ember arena encounter. */
    public static boolean arenaKing(LivingEntity source) {
        return source instanceof NewKingBossEntity king && king.getEncounterId() != null
                && EmberArena.isArenaEncounter(king.getEncounterId());
    }
    /** Arena kings keep half of their magic damage. */
    public static float keptMagic(LivingEntity source, float base) {
        return arenaKing(source) ? base * 0.5F : base;
    }
    /** Arena kings turn half of the damage into physical damage; others turn none. */
    public static float madePhysical(LivingEntity target, float incoming) {
        return arenaKing(target) ? incoming * 0.5F : 0.0F;
    }

    /**
     * In the lone-king phase, scales damage by the ratio of the full attack modifiers to those without Conquest and
     * Malice, counting the Blazing Sun in place of the held mainhand; the ratio is cached per game tick.
     */
    public static float fixed(LivingEntity king, float base) {
        // Anything other than a lone-king NewKingBossEntity keeps its damage unscaled and never
        // touches the cache.
        if (!(king instanceof NewKingBossEntity duel) || duel.getEncounterPhase() != NewKingEncounterPhase.LONE_KING) return base;
        long tick = duel.m_9236_().m_46467_();
        Growth cached = GROWTH.get(duel);
        // Every hit in the same game tick reuses the cached ratio, so the modifiers are evaluated
        // at most once per tick.
        if (cached != null && cached.tick() == tick) return safe(base * cached.ratio());
        AttributeInstance attack = duel.m_21051_(Attributes.f_22281_);
        if (attack == null) return base;
        Set<UUID> held = new HashSet<>();
        // Ids of the held mainhand's modifiers are dropped from the set. The Blazing Sun's
        // modifiers are then put by id, so a shared id is overwritten and not counted twice.
        duel.m_21205_().m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).forEach(a -> held.add(a.m_22209_()));
        Map<UUID, AttributeModifier> permanent = new HashMap<>(); attack.m_22122_().forEach(a -> { if (!held.contains(a.m_22209_())) permanent.put(a.m_22209_(), a); });
        new ItemStack(MyMod.BLAZING_SUN.get()).m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).forEach(a -> permanent.put(a.m_22209_(), a));
        double full = evaluate(attack.m_22115_(), permanent.values(), false), fixed = evaluate(attack.m_22115_(), permanent.values(), true);
        // A reduced total of 0 or less leaves damage unscaled instead of dividing by it. E.g. full
        // 30 and fixed 20 give a ratio of 1.5.
        double ratio = fixed > 0.0 ? full / fixed : 1.0;
        GROWTH.put(duel, new Growth(tick, ratio));
        return safe(base * ratio);
    }

    /**
     * Weak keys let a removed boss be collected without anyone clearing its entry.
     */
    private static final Map<NewKingBossEntity, Growth> GROWTH = new WeakHashMap<>();
    private record Growth(long tick, double ratio) {}

    /**
     * Additions are summed onto the base, base multipliers are summed, and total multipliers
     * compound. E.g. base 10, +2, +0.5 base and +0.2 total give 12 × 1.5 × 1.2 = 21.6. With
     * permanent set, Conquest and Malice are skipped.
     */
    static double evaluate(double value, Collection<AttributeModifier> modifiers, boolean permanent) {
        double add = 0.0, mul = 0.0, product = 1.0;
        for (AttributeModifier modifier : modifiers) {
            if (permanent && (modifier.m_22209_().equals(CONQUEST) || modifier.m_22209_().equals(MALICE))) continue;
            switch (modifier.m_22217_()) { case ADDITION -> add += modifier.m_22218_(); case MULTIPLY_BASE -> mul += modifier.m_22218_(); case MULTIPLY_TOTAL -> product *= 1.0 + modifier.m_22218_(); }
        }
        return (value + add) * (1.0 + mul) * product;
    }
    /** Halves the defender's armour for the duration of one damage attempt. */
    public static boolean withHalfArmor(LivingEntity defender, BooleanSupplier attempt) {
        return withHalfArmor(defender.m_21051_(Attributes.f_22284_), attempt);
    }
    static boolean withHalfArmor(AttributeInstance armor, BooleanSupplier attempt) {
        if (armor == null) return attempt.getAsBoolean();
        // On a nested call the modifier is already present, so it is not added again. The outer
        // call still removes it.
        if (armor.m_22111_(PENETRATION) != null) return attempt.getAsBoolean();
        // A total multiplier of -0.5 halves the final armour, e.g. 20 becomes 10.
        armor.m_22118_(new AttributeModifier(PENETRATION, "Royal Victory penetration", -0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        // The modifier is removed in finally, so armour comes back even when the attempt throws.
        try { return attempt.getAsBoolean(); } finally { armor.m_22120_(PENETRATION); }
    }
    private static final UUID PENETRATION = UUID.fromString("dd816f35-d041-47a5-a65e-a17a58a281e4");
    private static final UUID CONQUEST = UUID.fromString("7737e9b0-2d59-463d-a527-0828345514db");
    private static final UUID MALICE = UUID.fromString("d5ee3aa7-1f6f-786b-5c0c-2a0344b828c5");

    // Reduces armour by the given fraction for one Fox shot, then restores it.
    private static final UUID PIERCING = UUID.fromString("3f0c4b8a-91d2-4c57-b6e3-2a8d7e5f1c90");
    public static boolean withArmorPierced(LivingEntity victim, double fraction, BooleanSupplier hurt) {
        AttributeInstance armor = victim.m_21051_(Attributes.f_22284_);
        // Same nesting rule as withHalfArmor: a pierce inside a pierce does not stack. A fraction
        // of 0.3 leaves 70% armour.
        if (armor == null || armor.m_22111_(PIERCING) != null) return hurt.getAsBoolean();
        armor.m_22118_(new AttributeModifier(PIERCING, "Fox snipe piercing", -fraction, AttributeModifier.Operation.MULTIPLY_TOTAL));
        try { return hurt.getAsBoolean(); } finally { armor.m_22120_(PIERCING); }
    }
}
