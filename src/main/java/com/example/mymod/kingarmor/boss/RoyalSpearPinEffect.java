/*
 * Defines the harmful mob effect behind the royal spear pin. It applies an attribute modifier of
 * -1.0 with MULTIPLY_TOTAL, which multiplies that attribute by zero. Each tick it also cancels the
 * entity's motion in the first and third components and keeps the middle component only when it is
 * zero or negative. Players who resist pins skip the per-tick motion change.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.ControlEscapeRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class RoyalSpearPinEffect extends MobEffect {
    public RoyalSpearPinEffect() {
        super(MobEffectCategory.HARMFUL, 0xC39243);
        m_19472_(Attributes.f_22279_,
                "c16403ee-6d2d-44bf-8810-ae3687565ead", -1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Returns true for every duration and amplifier.
     */
    public boolean m_6584_(int duration, int amplifier) { return true; }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity instanceof ServerPlayer player && ControlEscapeRules.resistsPin(player)) return;
        // For example, a motion of (0.3, 0.4, -0.2) becomes (0, 0, 0), and (0.3, -0.5, 0) becomes
        // (0, -0.5, 0).
        entity.m_20334_(0.0, Math.min(0.0, entity.m_20184_().f_82480_), 0.0);
    }
}
