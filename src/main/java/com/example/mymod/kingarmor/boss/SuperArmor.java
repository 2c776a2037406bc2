/*
 * Reports whether an entity has super armor: never for null, otherwise when any of three ability
 * handlers reports it active or its running champion cast is a SuperArmored one.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import net.minecraft.world.entity.LivingEntity;

public final class SuperArmor {
    private SuperArmor() {}

    public static boolean active(LivingEntity entity) {
        return entity != null
                && (DungeonMeteorFallAbility.isActive(entity)
                || BlazingSunLeapHandler.isActive(entity)
                || IronCavalryHandler.isActive(entity)
                || NewKingChampionAbilityRuntime.activeCast(entity)
                        instanceof NewKingChampionAbilityRuntime.SuperArmored);
    }
}
