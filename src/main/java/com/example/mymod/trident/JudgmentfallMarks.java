/*
 * afflict gathers candidates from a cube around anchor, keeps those inside the 24-block sphere
 * that are alive, not the caster and not armor stands, and applies the seal's effect to each one
 * the caster may harm. deny does the effect stripping and is public.
 */
package com.example.mymod.trident;

import com.example.mymod.combat.CombatTargetingService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 对落点半径内可伤害的生物施加印记：1 清除有益效果，2 点燃。
 */
public final class JudgmentfallMarks {
    public static final double RADIUS = 24.0D;

    private JudgmentfallMarks() {
    }

    public static void afflict(ServerLevel level, Player caster, Vec3 anchor, int seal) {
        if (seal != 1 && seal != 2) {
            return;
        }
        // Squared distances avoid square roots, and the filter trims the cube query down to a
        // sphere.
        double radiusSq = RADIUS * RADIUS;
        AABB box = new AABB(anchor, anchor).m_82400_(RADIUS);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, box, candidate ->
                candidate.m_6084_()
                        && candidate != caster
                        && !(candidate instanceof ArmorStand)
                        && candidate.m_20238_(anchor) <= radiusSq)) {
            // The harm check only applies when the caster is a ServerPlayer; other casters skip
            // it.
            if (caster instanceof ServerPlayer attacker
                    && !CombatTargetingService.canHarm(attacker, living)) {
                continue;
            }
            switch (seal) {
                case 1 -> deny(living);
                // Given the early return, any seal reaching this branch is 2.
                default -> living.m_20254_(8);
            }
        }
    }

    /** 移除目标身上全部有益效果 */
    public static void deny(LivingEntity living) {
        // Effects are collected first and removed afterwards, so the active-effect collection is
        // not changed while being iterated.
        List<MobEffectInstance> benefits = new ArrayList<>();
        for (MobEffectInstance instance : living.m_21220_()) {
            if (instance.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                benefits.add(instance);
            }
        }
        for (MobEffectInstance instance : benefits) {
            living.m_21195_(instance.m_19544_());
        }
    }
}
