/*
 * Decides which player owns a king's guard and whom it may attack or treat as friendly, using the
 * guard flag, legion id and OwnerUUID in each entity's persistent data. canTarget runs a fixed
 * chain: dead targets, court allies, the owner, the owner's guards and Ember Throne allies are all
 * refused first. Only then does it ask the dungeon faction, then kingdom diplomacy, and finally
 * whether the target is a monster or a fighting usurper.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.prototype.usurper.UsurperEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class LegionRelations {
    private LegionRelations() {
    }

    public static boolean isGuard(LivingEntity entity) {
        return entity.getPersistentData().m_128471_("IsKingGuard");
    }

    /**
     * A guard without a legion id still counts as a guard but is not a legion member.
     */
    public static boolean isLegionMember(LivingEntity entity) {
        return isGuard(entity)
                && entity.getPersistentData().m_128403_("fantasyweapons:legion_id");
    }

    /**
     * The guard flag is not checked here; the result is false if either entity lacks a legion
     * UUID.
     */
    public static boolean isSameLegion(LivingEntity left, LivingEntity right) {
        CompoundTag a = left.getPersistentData();
        CompoundTag b = right.getPersistentData();
        return a.m_128403_("fantasyweapons:legion_id")
                && b.m_128403_("fantasyweapons:legion_id")
                && a.m_128342_("fantasyweapons:legion_id").equals(b.m_128342_("fantasyweapons:legion_id"));
    }

    /**
     * An entity without the guard flag is never owned, even if it carries an OwnerUUID tag.
     */
    public static boolean isOwnedBy(LivingEntity entity, UUID playerId) {
        CompoundTag data = entity.getPersistentData();
        return isGuard(entity)
                && data.m_128403_("OwnerUUID")
                && data.m_128342_("OwnerUUID").equals(playerId);
    }

    public static Optional<UUID> ownerId(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return isGuard(entity) && data.m_128403_("OwnerUUID")
                ? Optional.of(data.m_128342_("OwnerUUID"))
                : Optional.empty();
    }

    /**
     * Counts the player's own guards and also anything the Ember Throne team rules ally with that
     * player.
     */
    public static boolean isOwnedLegionMember(Player player, LivingEntity entity) {
        return isOwnedBy(entity, player.m_20148_())
                || EmberThroneTeamRules.isAlliedWithPlayer(player.m_20148_(), entity);
    }

    public static boolean isProtectedKing(LivingEntity entity, Player player) {
        return isOwnedBy(entity, player.m_20148_());
    }

    /**
     * A source with no owner, whether it is not a guard or has no OwnerUUID, can never target
     * anything.
     */
    public static boolean canTarget(LivingEntity source, LivingEntity target) {
        Optional<UUID> owner = ownerId(source);
        return owner.isPresent() && canTarget(owner.get(), target);
    }

    /**
     * All friendly exclusions run before the dungeon check, so an allied entity is refused even if
     * its dungeon faction is hostile. Any relation other than HOSTILE, ALLIED or ISOLATED falls
     * through to the kingdom and monster checks.
     */
    public static boolean canTarget(UUID ownerId, LivingEntity target) {
        if (!target.m_6084_()) {
            return false;
        }
        if (EmberThroneEpilogueManager.isCourtAlly(ownerId, target)) {
            return false;
        }
        if (target instanceof Player targetPlayer && targetPlayer.m_20148_().equals(ownerId)) {
            return false;
        }
        if (isOwnedBy(target, ownerId)) {
            return false;
        }
        if (EmberThroneTeamRules.isAlliedWithPlayer(ownerId, target)) {
            return false;
        }
        DungeonFaction.Relation dungeon = dungeonRelation(ownerId, target);
        if (dungeon == DungeonFaction.Relation.HOSTILE) {
            return true;
        }
        if (dungeon == DungeonFaction.Relation.ALLIED || dungeon == DungeonFaction.Relation.ISOLATED) {
            return false;
        }
        // A target that belongs to a kingdom is decided by diplomacy alone, whether or not it is a
        // monster.
        Optional<UUID> targetKingdom = KingDiplomacyManager.kingdomOwner(target);
        if (targetKingdom.isPresent()) {
            return KingDiplomacyManager.isHostile(ownerId, targetKingdom.get(), target.m_9236_().m_7654_());
        }
        return target instanceof Enemy || usurperAtWar(target);
    }

    private static boolean usurperAtWar(LivingEntity target) {
        return target instanceof UsurperEntity usurper && usurper.fighting();
    }

    /**
     * With no server, or with the owner not online, this yields UNMANAGED, so canTarget moves on
     * to the kingdom check.
     */
    private static DungeonFaction.Relation dungeonRelation(UUID ownerId, LivingEntity target) {
        MinecraftServer server = target.m_9236_().m_7654_();
        ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(ownerId);
        return owner == null ? DungeonFaction.Relation.UNMANAGED
                : DungeonAffiliations.relation(owner, target);
    }

    /**
     * Other players and guards owned by someone else are unfriendly. Dungeon and diplomacy state
     * are never consulted here.
     */
    public static boolean isFriendlyTo(UUID playerId, LivingEntity target) {
        if (EmberThroneEpilogueManager.isCourtAlly(playerId, target)) {
            return true;
        }
        if (EmberThroneTeamRules.isAlliedWithPlayer(playerId, target)) {
            return true;
        }
        if (target instanceof Player player) {
            return player.m_20148_().equals(playerId);
        }
        if (isGuard(target)) {
            return isOwnedBy(target, playerId);
        }
        return !(target instanceof Enemy) && !usurperAtWar(target);
    }
}
