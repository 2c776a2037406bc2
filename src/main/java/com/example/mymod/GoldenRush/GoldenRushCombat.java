/*
 * Static helpers for the Golden Rush weapon's combat. Target checks delegate to
 * CombatTargetingService and LegionRelations, and damage sources are built from registered damage
 * types. alertTarget makes a struck entity react to its owner.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.kingarmor.legion.LegionAllegianceHandler;
import com.example.mymod.kingarmor.legion.LegionRelations;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;

public final class GoldenRushCombat {
    private GoldenRushCombat() {
    }

    public static boolean isValidTarget(ServerPlayer owner, LivingEntity target) {
        return CombatTargetingService.canHarmIncludingNeutral(owner, target);
    }

    public static boolean isValidSignpostTarget(ServerPlayer owner, LivingEntity target) {
        // Applies exactly the same rule as isValidTarget.
        return isValidTarget(owner, target);
    }

    public static boolean isOwnedLegionMember(ServerPlayer owner, LivingEntity target) {
        return LegionRelations.isOwnedLegionMember(owner, target);
    }

    /**
     * Looks up the GOLDEN_RUSH damage type in the level's registry and builds a new DamageSource
     * on each call, with the owner as both direct and causing entity.
     */
    public static DamageSource piercingDamage(ServerPlayer owner) {
        var registry = owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        return new DamageSource(registry.m_246971_(ModDamageSources.GOLDEN_RUSH), owner, owner);
    }

    /**
     * Same as piercingDamage but uses the GOLDEN_RUSH_HYMN damage type.
     */
    public static DamageSource hymnTrueDamage(ServerPlayer owner) {
        var registry = owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        return new DamageSource(registry.m_246971_(ModDamageSources.GOLDEN_RUSH_HYMN), owner, owner);
    }

    public static void alertTarget(ServerPlayer owner, LivingEntity target) {
        // Returns without effect when LegionAllegianceHandler reports a protected king for this
        // owner.
        if (LegionAllegianceHandler.isProtectedKing(target, owner)) return;
        target.m_6703_(owner);
        target.m_6598_(owner);
        // Neutral mobs additionally receive the owner's UUID through m_6925_, then m_6825_ is
        // called.
        if (target instanceof NeutralMob mob) {
            mob.m_6925_(owner.m_20148_());
            mob.m_6825_();
        }
        // A Mob is given the owner as its target only when m_6779_ accepts the owner.
        if (target instanceof Mob mob && mob.m_6779_(owner)) {
            mob.m_6710_(owner);
        }
    }
}
