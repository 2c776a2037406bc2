/*
 * Routes skill damage from a caster to a target through shared guards and the sanctuary check. A
 * ServerPlayer caster goes to the private eight-argument deal, which can add temporary armour
 * penetration, opens a TrainingDamageContext scope named after the skill, and passes the hit to
 * TrueDamageService or to PlayerAttackDamageService.hurtWithResolvedBaseBonuses. Any other caster
 * gets a plain m_6469_ call. With fixedHurtResistance, the target's f_19802_ is zeroed for the
 * call and then set to the larger of its old and new values.
 */
package com.example.mymod.combat;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Common non-melee damage path for player and mob skills. */
public final class UnifiedDamageService {
    private UnifiedDamageService() {
    }

    /**
     * A caster that is a ServerPlayer at runtime is redirected here, even when it is declared only
     * as a LivingEntity; a null caster fails the instanceof test and is rejected by the guard
     * below.
     */
    public static boolean deal(LivingEntity actualCaster, LivingEntity target,
                               DamageSource source, float amount, String skill,
                               boolean fixedHurtResistance) {
        if (actualCaster instanceof ServerPlayer player) {
            return deal(player, target, source, amount, skill, fixedHurtResistance);
        }
        // Rejects null arguments, amounts that are zero, negative, NaN or infinite, a caster level
        // whose m_5776_ is true, a target in another level, and a target whose m_6084_ is false.
        if (actualCaster == null || target == null || source == null
                || amount <= 0.0F || !Float.isFinite(amount)
                || actualCaster.m_9236_().m_5776_()
                || target.m_9236_() != actualCaster.m_9236_() || !target.m_6084_()) {
            return false;
        }
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) {
            return false;
        }
        int original = target.f_19802_;
        if (fixedHurtResistance) target.f_19802_ = 0;
        try {
            return target.m_6469_(source, amount);
        } finally {
            if (fixedHurtResistance) {
                // Example: an original value of 10 that the hurt call raises to 20 stays 20, while
                // a hurt call that leaves it at 0 is restored to 10, so a skill hit can never
                // shorten it.
                target.f_19802_ = Math.max(original, target.f_19802_);
            }
        }
    }

    public static DamageSource ownedMagic(ServerPlayer player) {
        return new DamageSource(player.m_269291_().m_269425_().m_269150_(), player);
    }

    /**
     * The three public ServerPlayer entry points differ only in the penetration value and the
     * absolute flag they pass on.
     */
    public static boolean deal(ServerPlayer attacker, LivingEntity target, DamageSource source,
                               float amount, String skill, boolean fixedHurtResistance) {
        return deal(attacker, target, source, amount, skill, fixedHurtResistance, 0.0, false);
    }

    /** Temporarily lowers the target's armour for this hit only. */
    public static boolean dealWithArmorPenetration(ServerPlayer attacker, LivingEntity target,
                                                   DamageSource source, float amount,
                                                   String skill, boolean fixedHurtResistance,
                                                   double armorPenetrationPercent) {
        return deal(attacker, target, source, amount, skill, fixedHurtResistance,
                armorPenetrationPercent, false);
    }

    /** Deals the damage through TrueDamageService. */
    public static boolean dealTrue(ServerPlayer attacker, LivingEntity target,
                                   DamageSource source, float amount, String skill,
                                   boolean fixedHurtResistance) {
        return deal(attacker, target, source, amount, skill, fixedHurtResistance, 0.0, true);
    }

    private static boolean deal(ServerPlayer attacker, LivingEntity target, DamageSource source,
                                float amount, String skill, boolean fixedHurtResistance,
                                double armorPenetrationPercent, boolean absolute) {
        if (attacker == null || target == null || source == null || amount <= 0.0F
                || !Float.isFinite(amount) || target.m_9236_().m_5776_() || !target.m_6084_()) {
            return false;
        }
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) {
            return false;
        }
        int original = target.f_19802_;
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        AttributeModifier temporaryShred = null;
        if (armor != null && armorPenetrationPercent > 0.0) {
            // The penetration is capped at 1. MULTIPLY_TOTAL with -p scales the final armour by (1
            // - p), so 0.4 turns 20 armour into 12, and 1.5 is capped to 1, giving 0.
            double selfPenetration = Math.min(1.0, armorPenetrationPercent);
            // A fresh UUID keeps this modifier apart from any other, and finally removes it by the
            // id read back through m_22209_.
            temporaryShred = new AttributeModifier(UUID.randomUUID(),
                    "Temporary skill armor penetration", -selfPenetration,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
            // Removed again in the finally block once the hit has been applied.
            armor.m_22118_(temporaryShred);
        }
        // Zeroed only after the armour modifier is in place; both are undone in finally.
        if (fixedHurtResistance) target.f_19802_ = 0;
        // The training context covers only the damage call itself.
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                attacker, skill == null ? "skill.unnamed" : skill)) {
            // The true path goes through TrueDamageService.deal, which runs its own sanctuary
            // check again. The other path marks the player as resolved, so onDirectPlayerAttack
            // does not add base bonuses a second time.
            if (absolute) return TrueDamageService.deal(target, source, amount);
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    attacker, target, source, amount);
        } finally {
            // Try-with-resources closes the training scope before this finally block runs, so the
            // armour and f_19802_ are restored after the context has been popped.
            if (temporaryShred != null && armor != null) {
                armor.m_22120_(temporaryShred.m_22209_());
            }
            if (fixedHurtResistance) {
                target.f_19802_ = Math.max(original, target.f_19802_);
            }
        }
    }
}
