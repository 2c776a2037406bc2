/*
 * Decides whether an attack, area effect, explosion or harmful block change may proceed under
 * sanctuary protection. Each public check builds a causal chain of one to three nodes (responsible
 * owner, executor, target), each tagged with the sanctuary membership of its entity or position.
 * It then denies the action when ownership cannot be resolved while a sanctuary is involved, when
 * the chain crosses a boundary, or when two players inside the same sanctuary fight and the target
 * is not red-named. The responsible owner is found by walking combat-owner tags, projectile and
 * cloud owners, and legion or tamed owners. Denials are reported through
 * DoriaSanctuaryVisualSync.reject.
 */
package com.example.mymod.doria;

import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Causal-chain rules for sanctuary protection.
 *
 * <p>A chain of responsible owner, executor and target is denied when it crosses a
 * sanctuary boundary. Players inside the same sanctuary cannot harm each other
 * unless the target is red-named.</p>
 */
public final class DoriaSanctuaryRules {

    private DoriaSanctuaryRules() {
    }

    /**
     * Looks up the record covering the column of the position: only x and z, each passed through
     * Mth.m_14107_, reach the index, so height never affects the result.
     */
    public static Optional<DoriaConsecrationRecord> sanctuaryAt(ServerLevel level, Vec3 position) {
        return DoriaSanctuaryIndex.get(level.m_7654_()).findAt(
                level.m_46472_().m_135782_(),
                Mth.m_14107_(position.f_82479_),
                Mth.m_14107_(position.f_82481_));
    }

    /**
     * Block variant of the lookup: it passes the block's x and z straight to the index without the
     * Mth conversion.
     */
    public static Optional<DoriaConsecrationRecord> sanctuaryAt(ServerLevel level, BlockPos position) {
        return DoriaSanctuaryIndex.get(level.m_7654_()).findAt(
                level.m_46472_().m_135782_(),
                position.m_123341_(),
                position.m_123343_());
    }

    /**
     * An empty lookup yields outside; a hit yields inside carrying that record's id, so two
     * memberships are equal only when they name the same sanctuary.
     */
    public static DoriaRegionMembership membership(ServerLevel level, Vec3 position) {
        return sanctuaryAt(level, position)
                .map(record -> DoriaRegionMembership.inside(record.recordId()))
                .orElseGet(DoriaRegionMembership::outside);
    }

    public static DoriaRegionMembership membership(Entity entity) {
        // Entities in any level that is not a ServerLevel count as outside.
        if (entity.m_9236_() instanceof ServerLevel level) {
            return membership(level, entity.m_20182_());
        }
        return DoriaRegionMembership.outside();
    }

    /**
     * Checks a damage source against a target: the responsible owner, the direct
     * executor and the target form the causal chain.
     */
    public static Decision checkAttack(DamageSource source, Entity directTarget) {
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        // The ownership walk starts from attacker and falls back to direct only when attacker is
        // null; if both are null the chain holds just the target node.
        Entity responsible = responsibleEntity(attacker != null ? attacker : direct);
        // The executor prefers direct over attacker, so a direct entity such as a projectile
        // becomes the executor while its owner lineage supplies the responsible node.
        return checkEntities(responsible, direct != null ? direct : attacker, directTarget);
    }

    /**
     * Entity-vs-entity check along the responsible owner, executor and target chain.
     */
    public static Decision checkEntities(@Nullable Entity responsible,
                                         @Nullable Entity executor,
                                         Entity target) {
        List<DoriaCausalNode> nodes = new ArrayList<>(3);
        if (responsible != null) {
            nodes.add(new DoriaCausalNode(DoriaCausalRole.RESPONSIBLE_OWNER, membership(responsible)));
        }
        // An executor identical to the responsible entity is not added twice, so an entity acting
        // by itself forms a two-node chain.
        if (executor != null && executor != responsible) {
            nodes.add(new DoriaCausalNode(DoriaCausalRole.EXECUTOR, membership(executor)));
        }
        // The target node is always present, so every chain has between one and three nodes.
        nodes.add(new DoriaCausalNode(DoriaCausalRole.TARGET, membership(target)));
        DoriaCausalChain chain = new DoriaCausalChain(nodes);

        // Both players inside the same sanctuary: the internal PvP rule applies.
        boolean sanctuaryPlayerPvp = responsible instanceof ServerPlayer
                && target instanceof ServerPlayer
                && membership(responsible).isInside()
                && membership(responsible).equals(membership(target));

        Decision decision;
        // Unresolved ownership denies only when some node lies inside a sanctuary; otherwise the
        // chain goes through decide as usual.
        if ((ownershipUnresolved(executor) || ownershipUnresolved(responsible)) && !chain.involvedSanctuaries().isEmpty()) {
            decision = new Decision(false, DenialReason.UNRESOLVED_OWNER, chain.involvedSanctuaries());
        } else {
            decision = decide(chain,
                    sanctuaryPlayerPvp,
                    target instanceof ServerPlayer targetPlayer && isRedNamed(targetPlayer));
        }
        // Only targets in a ServerLevel get the rejection feedback; otherwise the decision is
        // returned without it.
        return target.m_9236_() instanceof ServerLevel level
                ? presentDenial(decision, level, target.m_20182_())
                : decision;
    }

    /** Checks a responsible owner and executor against a target position. */
    public static Decision checkPosition(@Nullable Entity responsible,
                                         @Nullable Entity executor,
                                         ServerLevel level,
                                         Vec3 target) {
        List<DoriaCausalNode> nodes = new ArrayList<>(3);
        if (responsible != null) {
            nodes.add(new DoriaCausalNode(DoriaCausalRole.RESPONSIBLE_OWNER, membership(responsible)));
        }
        if (executor != null && executor != responsible) {
            nodes.add(new DoriaCausalNode(DoriaCausalRole.EXECUTOR, membership(executor)));
        }
        nodes.add(new DoriaCausalNode(DoriaCausalRole.TARGET, membership(level, target)));
        DoriaCausalChain chain = new DoriaCausalChain(nodes);
        Decision decision;
        if ((ownershipUnresolved(executor) || ownershipUnresolved(responsible)) && !chain.involvedSanctuaries().isEmpty()) {
            decision = new Decision(false, DenialReason.UNRESOLVED_OWNER, chain.involvedSanctuaries());
        } else {
            // A bare position has no target player, so here only the boundary rule in decide can
            // deny.
            decision = decide(chain, false, false);
        }
        return presentDenial(decision, level, target);
    }

    /**
     * Checks an effect executed from a position against a target entity. The
     * position takes the executor's place in the causal chain.
     */
    public static Decision checkEntityFromPosition(@Nullable Entity responsible,
                                                   ServerLevel level,
                                                   Vec3 executorPosition,
                                                   Entity target) {
        List<DoriaCausalNode> nodes = new ArrayList<>(3);
        if (responsible != null) {
            nodes.add(new DoriaCausalNode(DoriaCausalRole.RESPONSIBLE_OWNER, membership(responsible)));
        }
        // The executor node is always added, even when the position matches the responsible
        // entity's place, so this chain has two or three nodes.
        nodes.add(new DoriaCausalNode(DoriaCausalRole.EXECUTOR, membership(level, executorPosition)));
        nodes.add(new DoriaCausalNode(DoriaCausalRole.TARGET, membership(target)));
        boolean sanctuaryPlayerPvp = responsible instanceof ServerPlayer
                && target instanceof ServerPlayer
                && membership(responsible).isInside()
                && membership(responsible).equals(membership(target));
        DoriaCausalChain chain = new DoriaCausalChain(nodes);
        // Only the responsible entity is checked for unresolved ownership, since the executor here
        // is a position.
        Decision decision = ownershipUnresolved(responsible) && !chain.involvedSanctuaries().isEmpty()
                ? new Decision(false, DenialReason.UNRESOLVED_OWNER, chain.involvedSanctuaries())
                : decide(chain,
                        sanctuaryPlayerPvp,
                        target instanceof ServerPlayer targetPlayer && isRedNamed(targetPlayer));
        return presentDenial(decision, level, target.m_20182_());
    }

    /** Applies the position check, then denies explosions inside a sanctuary. */
    public static Decision checkExplosion(@Nullable Entity responsible,
                                          @Nullable Entity executor,
                                          ServerLevel level,
                                          Vec3 target) {
        // Causal denials are already presented inside checkPosition, so they are returned without
        // a second reject call.
        Decision position = checkPosition(responsible, executor, level, target);
        if (!position.allowed()) {
            return position;
        }
        DoriaRegionMembership membership = membership(level, target);
        // Any explosion targeting a point inside a sanctuary is denied, even when the whole chain
        // stays in that sanctuary; the involved set holds only that sanctuary's id, or is empty
        // when the membership carries none.
        if (membership.isInside()) {
            return presentDenial(new Decision(false, DenialReason.HARMFUL_EXPLOSION_INSIDE,
                    membership.sanctuaryId().map(Set::of).orElseGet(Set::of)), level, target);
        }
        return position;
    }

    /** Applies the regular position/causal rule, then the protected-block rule. */
    public static Decision checkHarmfulBlock(@Nullable Entity responsible,
                                             @Nullable Entity executor,
                                             ServerLevel level,
                                             BlockPos position) {
        // The block is measured at Vec3.m_82512_(position) for both the causal check and the
        // membership check below.
        Decision causal = checkPosition(responsible, executor, level, Vec3.m_82512_(position));
        if (!causal.allowed()) {
            return causal;
        }
        DoriaRegionMembership membership = membership(level, Vec3.m_82512_(position));
        // A block inside a sanctuary is protected no matter who acts or where the actor stands.
        if (membership.isInside()) {
            return presentDenial(new Decision(false, DenialReason.PROTECTED_BLOCK,
                    membership.sanctuaryId().map(Set::of).orElseGet(Set::of)), level, Vec3.m_82512_(position));
        }
        return causal;
    }

    /**
     * Rule order matters: a boundary crossing is reported even between players. For example, two
     * players inside sanctuary A with no crossing give INTERNAL_PVP, but if the target is
     * red-named the same chain is allowed. Allowed decisions still carry the involved sanctuaries.
     */
    static Decision decide(DoriaCausalChain chain, boolean sanctuaryPlayerPvp, boolean targetRedNamed) {
        if (chain.crossesBoundary()) {
            return new Decision(false, DenialReason.CROSSES_BOUNDARY, chain.involvedSanctuaries());
        }
        if (sanctuaryPlayerPvp && !targetRedNamed) {
            return new Decision(false, DenialReason.INTERNAL_PVP, chain.involvedSanctuaries());
        }
        return new Decision(true, DenialReason.NONE, chain.involvedSanctuaries());
    }

    /**
     * Only denials produce sound and visual feedback; allowed decisions pass through untouched.
     */
    private static Decision presentDenial(Decision decision, ServerLevel level, Vec3 target) {
        if (!decision.allowed()) {
            DoriaSanctuaryVisualSync.reject(level, target, decision.involvedSanctuaries());
        }
        return decision;
    }

    /** Follows explicit combat ownership, projectile lineage and legion or tamed ownership upward. */
    @Nullable
    public static Entity responsibleEntity(@Nullable Entity start) {
        return responsibleEntity(start, new HashSet<>(), 0);
    }

    @Nullable
    private static Entity responsibleEntity(@Nullable Entity current, Set<UUID> path, int depth) {
        // Stops at null, at depth 16, or when a UUID repeats, returning the current entity as
        // responsible. For example, A owned by B owned by A visits A, then B, then A again and
        // returns A.
        if (current == null || depth >= 16 || !path.add(current.m_20148_())) {
            return current;
        }
        // An explicit combat-owner tag takes priority; if the tagged owner cannot be resolved or
        // is the entity itself, the walk falls through to the projectile, cloud and owner rules.
        if (current.m_9236_() instanceof ServerLevel sourceLevel
                && current.getPersistentData().m_128403_("fantasyweapons:combat_owner")) {
            Entity explicit = resolveOwner(sourceLevel, current.getPersistentData().m_128342_("fantasyweapons:combat_owner"));
            if (explicit != null && explicit != current) {
                return responsibleEntity(explicit, path, depth + 1);
            }
        }
        if (current instanceof Projectile projectile && projectile.m_19749_() != null) {
            return responsibleEntity(projectile.m_19749_(), path, depth + 1);
        }
        if (current instanceof AreaEffectCloud cloud && cloud.m_19749_() != null) {
            return responsibleEntity(cloud.m_19749_(), path, depth + 1);
        }
        // A legion owner is preferred over the OwnableEntity owner when both exist; an owner that
        // cannot be resolved leaves the current entity as responsible.
        if (current.m_9236_() instanceof ServerLevel level) {
            UUID ownerId = current instanceof LivingEntity living
                    ? LegionRelations.ownerId(living).orElse(null)
                    : null;
            if (ownerId == null && current instanceof OwnableEntity ownable) {
                ownerId = ownable.m_21805_();
            }
            if (ownerId != null) {
                Entity owner = resolveOwner(level, ownerId);
                if (owner != null && owner != current) {
                    return responsibleEntity(owner, path, depth + 1);
                }
            }
        }
        return current;
    }

    /** True when an owner is known but cannot be resolved, or the owner chain loops or runs too deep. */
    private static boolean ownershipUnresolved(@Nullable Entity entity) {
        // Each call starts with a fresh visited set and depth 0.
        return ownershipUnresolved(entity, new HashSet<>(), 0);
    }

    private static boolean ownershipUnresolved(@Nullable Entity current, Set<UUID> path, int depth) {
        if (current == null) {
            return false;
        }
        // Unlike responsibleEntity, reaching depth 16 or a repeated UUID counts as unresolved
        // here.
        if (depth >= 16 || !path.add(current.m_20148_())) {
            return true;
        }
        // Here projectile and cloud lineage is followed before the combat-owner tag is read.
        Entity next = current instanceof Projectile projectile ? projectile.m_19749_()
                : current instanceof AreaEffectCloud cloud ? cloud.m_19749_()
                : null;
        if (next != null) {
            return ownershipUnresolved(next, path, depth + 1);
        }
        if (current.m_9236_() instanceof ServerLevel level) {
            // Owner id priority: combat-owner tag, then legion owner, then OwnableEntity owner.
            UUID ownerId = current.getPersistentData().m_128403_("fantasyweapons:combat_owner")
                    ? current.getPersistentData().m_128342_("fantasyweapons:combat_owner")
                    : null;
            if (ownerId == null && current instanceof LivingEntity living) {
                ownerId = LegionRelations.ownerId(living).orElse(null);
            }
            if (ownerId == null && current instanceof OwnableEntity ownable) {
                ownerId = ownable.m_21805_();
            }
            // With no owner id at all the entity answers for itself.
            if (ownerId == null) {
                return false;
            }
            Entity owner = resolveOwner(level, ownerId);
            // A known id with no matching entity, or one pointing back to the entity, is
            // unresolved; otherwise the check continues up the owner's own chain.
            return owner == null || owner == current || ownershipUnresolved(owner, path, depth + 1);
        }
        return false;
    }

    @Nullable
    private static Entity resolveOwner(ServerLevel level, UUID ownerId) {
        // Tries the level's own lookup first and only on null the lookup reached through
        // level.m_7654_(); either may yield null.
        Entity owner = level.m_8791_(ownerId);
        return owner != null ? owner : level.m_7654_().m_6846_().m_11259_(ownerId);
    }

    public static boolean isRedNamed(ServerPlayer player) {
        // Red-name holds while the stored until-time is strictly greater than the current game
        // time: with until 1200, time 1199 is red and 1200 is not. A player whose data cannot be
        // resolved counts as not red-named.
        long gameTime = player.f_8924_.m_129783_().m_46467_();
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getDoriaRedNameUntil() > gameTime)
                .orElse(false);
    }

    /**
     * Why a decision was denied; NONE marks allowed decisions.
     */
    public enum DenialReason {
        NONE,
        CROSSES_BOUNDARY,
        INTERNAL_PVP,
        UNRESOLVED_OWNER,
        HARMFUL_EXPLOSION_INSIDE,
        PROTECTED_BLOCK,
        GRAND_JUDGMENT_SEALED
    }

    /**
     * involvedSanctuaries comes from the chain, or from the single sanctuary in the explosion and
     * block rules, and selects the throttle key in reject.
     */
    public record Decision(boolean allowed, DenialReason reason, Set<UUID> involvedSanctuaries) {
    }
}
