/*
 * Wraps the combat services in the small checks the powers use: target filters, ownership and veto
 * tests, area and line-of-sight queries, damage, and event broadcast. damage first requires
 * canVeto, which judges a colossus by its caster. nearby adds colossi found by MotherColossus to
 * the plain entity query. event builds an AuthorityEventPacket and sends it to players tracking
 * the caster and to the caster.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.mixin.common.AuthorityProjectileOwnerAccessor;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** 把既有伤害通道与队伍规则包装为权柄所需的小接口。 */
final class AuthorityTargets {
    private AuthorityTargets() {
    }

    /**
     * The target must be an Enemy, must not be a Player, and must be harmable by the caster
     * according to CombatTargetingService.
     */
    static boolean hostile(ServerPlayer caster, LivingEntity target) {
        return target instanceof Enemy && !(target instanceof Player)
                && CombatTargetingService.canHarm(caster, target);
    }

    /** 审判只针对敌对目标，排除玩家所属实体、村民与铁傀儡。 */
    static boolean judgmentTarget(ServerPlayer caster, LivingEntity target) {
        return hostile(caster, target) && !playerOwned(target)
                && !(target instanceof AbstractVillager) && !(target instanceof IronGolem);
    }

    /** 沿实体的所有者链判断它是否归属玩家。 */
    static boolean playerOwned(Entity entity) {
        // seen ends the walk if an owner chain loops back on itself. A non-projectile is checked
        // once and ends the walk. A projectile continues to the entity from m_19749_ until that is
        // null.
        HashSet<Entity> seen = new HashSet<>();
        while (entity != null && seen.add(entity)) {
            if (entity instanceof Player || entity.getPersistentData().m_128403_("fantasyweapons:combat_owner")
                    || entity instanceof OwnableEntity owned && owned.m_21805_() != null) return true;
            if (!(entity instanceof Projectile projectile)) break;
            // 投射物的玩家归属可能只存在于缓存的所有者或所有者 UUID 中。
            if (projectile instanceof AuthorityProjectileOwnerAccessor owner) {
                if (owner.authority$cachedOwner() instanceof Player) return true;
                UUID ownerId = owner.authority$ownerUUID();
                // A bare owner UUID counts only when the server's m_11002_ lookup for it returns a
                // present result.
                if (ownerId != null && projectile.m_9236_() instanceof ServerLevel level
                        && level.m_7654_().m_129927_() != null
                        && level.m_7654_().m_129927_().m_11002_(ownerId).isPresent()) return true;
            }
            entity = projectile.m_19749_();
        }
        return false;
    }

    static List<LivingEntity> nearby(ServerLevel level, Vec3 center, double radius) {
        // The box query is followed by a predicate that keeps live targets within the true sphere
        // by comparing against radius * radius. For example, radius 8 keeps squared distances up
        // to 64, which trims the box's corners.
        List<LivingEntity> out = new ArrayList<>(level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius),
                target -> target.m_6084_() && target.m_20182_().m_82557_(center) <= radius * radius));
        // 补入范围内的巨像实体。
        for (ColossusEntity colossus : MotherColossus.nearby(level, center, radius)) {
            // The contains check stops a colossus already found by the box query from appearing
            // twice.
            if (!out.contains(colossus)) out.add(colossus);
        }
        return out;
    }

    /**
     * Casts from the eye along the look direction for range, stopping at block colliders and
     * ignoring fluids. sightToWater differs only in also stopping at water.
     */
    static BlockHitResult sight(ServerPlayer caster, double range) {
        Vec3 eye = caster.m_146892_();
        return caster.m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(caster.m_20154_().m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    }

    static BlockHitResult sightToWater(ServerPlayer caster, double range) {
        Vec3 eye = caster.m_146892_();
        return caster.m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(caster.m_20154_().m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, caster));
    }

    /**
     * Returns false without dealing damage if the caster is not alive, the target is in another
     * level, or canVeto refuses. The damage type comes from the level's registry, and its id
     * string goes to UnifiedDamageService. truth picks dealTrue over deal.
     */
    static boolean damage(ServerPlayer caster, LivingEntity target, ResourceKey<DamageType> type,
                          double amount, boolean truth) {
        if (!caster.m_6084_() || target.m_9236_() != caster.m_9236_()
                || !canVeto(caster, target)) return false;
        DamageSource source = new DamageSource(caster.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(type), caster);
        return truth
                ? UnifiedDamageService.dealTrue(caster, target, source, (float) amount, type.m_135782_().toString(), true)
                : UnifiedDamageService.deal(caster, target, source, (float) amount, type.m_135782_().toString(), true);
    }

    /**
     * The packet carries the caster's entity id and the level's current game time.
     */
    static void event(ServerPlayer caster, int path, int kind, int[] ids, double... nums) {
        ModMessages.sendToTrackingAndSelf(new AuthorityEventPacket(caster.m_19879_(), path, kind,
                ids, nums, caster.m_9236_().m_46467_()), caster);
    }

    /** 巨像按其施法者判断能否伤害；没有施法者的巨像不可伤害。 */
    static boolean canVeto(ServerPlayer caster, LivingEntity target) {
        if (target instanceof ColossusEntity colossus) {
            return colossus.caster() != null && CombatTargetingService.canHarm(caster, colossus.caster());
        }
        return CombatTargetingService.canHarm(caster, target);
    }

    /** 巨像不算玩家所属，其余实体按所有者链判断。 */
    static boolean vetoOwned(LivingEntity target) {
        return !(target instanceof ColossusEntity) && playerOwned(target);
    }
}
