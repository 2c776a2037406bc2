/*
 * Decides whether a player may harm an entity by checking, in order, basic validity, colossi
 * judged by their caster, every alliance that forbids harm, player rules, explicit hostility,
 * kingdom diplomacy, and finally whether the target is a monster or already linked to the player
 * in a fight. The neutral-inclusive variant stops before that last step and allows any remaining
 * entity that is not an armor stand. isFriendly and canDeflect build on the same check, and
 * CombatOwner uses it to filter attacks by derived entities.
 */
package com.example.mymod.combat;

import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.legion.KingDiplomacyManager;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Decides whether a player's attacks and effects may affect a given entity.
 */
public final class CombatTargetingService {
    private CombatTargetingService() {}

    public static boolean canHarm(ServerPlayer owner, LivingEntity victim) {
        return canHarm(owner, victim, false);
    }

    public static boolean canHarmIncludingNeutral(ServerPlayer owner, LivingEntity victim) {
        return canHarm(owner, victim, true);
    }

    private static boolean canHarm(
            ServerPlayer owner, LivingEntity victim, boolean includeNeutralEntities) {
        // Rejects null, self and victims failing the three state checks, so every later rule sees
        // only valid targets.
        if (owner == null || victim == null || victim == owner
                || !victim.m_6084_() || victim.m_213877_() || !victim.m_6097_()) return false;
        // A colossus takes the answer for its caster, and can't be harmed when it has none.
        if (victim instanceof ColossusEntity colossus) {
            return colossus.caster() != null
                    && canHarm(owner, colossus.caster(), includeNeutralEntities);
        }

        DungeonFaction.Relation relation = DungeonAffiliations.relation(owner, victim);
        // Every alliance test vetoes harm before the player and hostility rules run, so an allied
        // or isolated dungeon relation, court ally, owned legion member or ally's pet is spared
        // even when otherwise hostile.
        if (victim.m_7307_(owner) || owner.m_7307_(victim)
                || relation == DungeonFaction.Relation.ALLIED
                || relation == DungeonFaction.Relation.ISOLATED
                || EmberThroneEpilogueManager.isCourtAlly(owner.m_20148_(), victim)
                || LegionRelations.isOwnedLegionMember(owner, victim)
                || ownedByOwnerOrAlly(owner, victim)) return false;
        // Players follow their own rules, which never consult the neutral flag.
        if (victim instanceof Player other) return canHarmPlayer(owner, other);
        if (relation == DungeonFaction.Relation.HOSTILE || victim instanceof TrainingDummyEntity)
            return true;

        // Kingdom-owned entities are judged by diplomacy alone; the neutral flag and monster
        // checks never apply to them.
        var kingdom = KingDiplomacyManager.kingdomOwner(victim);
        if (kingdom.isPresent()) return KingDiplomacyManager.isHostile(
                owner.m_20148_(), kingdom.get(), owner.m_20194_());
        // Neutral-inclusive callers allow everything left except armor stands.
        if (includeNeutralEntities) return !(victim instanceof ArmorStand);
        if (victim instanceof Enemy) return true;
        // Otherwise a non-monster qualifies only when one of its references points at this player
        // or the player's reference points at it.
        if (victim instanceof Mob mob && mob.m_5448_() == owner) return true;
        if (victim instanceof NeutralMob neutral && owner.m_20148_().equals(neutral.m_6120_())) return true;
        return victim.m_21188_() == owner || owner.m_21214_() == victim;
    }

    public static boolean canHarmPlayer(ServerPlayer owner, Player victim) {
        // Every check must pass; any alliance, dungeon block or court alliance forbids harming the
        // player.
        return victim != owner && !victim.m_5833_() && !victim.m_7500_()
                && owner.m_20194_() != null && owner.m_20194_().m_129799_()
                && owner.m_7099_(victim) && !owner.m_7307_(victim)
                && !victim.m_7307_(owner) && !DungeonAffiliations.blocksAttack(owner, victim)
                && !EmberThroneEpilogueManager.isCourtAlly(owner.m_20148_(), victim);
    }

    /**
     * A projectile may be deflected when its owner could be harmed, neutral
     * entities included, or when it has no known owner at all.
     */
    public static boolean canDeflect(ServerPlayer owner, Projectile projectile) {
        // Prefers the online owner from CombatOwner and falls back to the entity the projectile
        // itself reports.
        Entity creator = CombatOwner.onlineOwner(projectile)
                .map(Entity.class::cast)
                .orElse(projectile.m_19749_());
        if (creator instanceof LivingEntity living) return canHarmIncludingNeutral(owner, living);
        // With no living creator, deflection is allowed only when no owner UUID is recorded; a
        // UUID with no living entity behind it blocks deflection.
        return CombatOwner.ownerId(projectile).isEmpty();
    }

    /** True for the player itself and for anything the player may not harm. */
    public static boolean isFriendly(ServerPlayer owner, LivingEntity entity) {
        return entity == owner || !canHarm(owner, entity);
    }

    /**
     * True when the victim belongs to the player or to someone allied with them; a tamed animal's
     * owner entity is checked directly, while other owners are resolved by UUID to an online
     * player.
     */
    private static boolean ownedByOwnerOrAlly(ServerPlayer player, LivingEntity victim) {
        UUID victimOwner = null;
        if (victim instanceof TamableAnimal tamable && tamable.m_21824_()) {
            var resolvedOwner = tamable.m_269323_();
            if (resolvedOwner != null) {
                if (resolvedOwner == player || resolvedOwner.m_7307_(player)
                        || DungeonAffiliations.areAllied(player, resolvedOwner)) return true;
                victimOwner = resolvedOwner.m_20148_();
            }
        } else if (victim instanceof OwnableEntity ownable) {
            victimOwner = ownable.m_21805_();
        }
        // Falls back to the CombatOwner tag for entities with no other owner.
        if (victimOwner == null) victimOwner = CombatOwner.ownerId(victim).orElse(null);
        if (victimOwner == null) return false;
        if (victimOwner.equals(player.m_20148_())) return true;

        // An offline owner can't be checked for alliance, so its entities stay harmable unless
        // they belong to this player.
        ServerPlayer ownerPlayer = player.m_20194_() == null ? null
                : player.m_20194_().m_6846_().m_11259_(victimOwner);
        return ownerPlayer != null && (player.m_7307_(ownerPlayer)
                || DungeonAffiliations.areAllied(player, ownerPlayer));
    }
}
