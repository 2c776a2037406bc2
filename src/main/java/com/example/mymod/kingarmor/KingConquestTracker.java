/*
 * Keeps a two-way index between kings (owners, by player UUID) and the living mobs they have
 * conquered. While at least one owner may target a conquered mob, that mob carries a shared
 * slowing movement modifier. Callers pass refresh the mobs detected around a king. It replaces
 * that king's target set, strips this owner from mobs that dropped out, and re-evaluates the slow
 * on every current target. TARGETS_BY_OWNER and OWNERS_BY_TARGET mirror each other, and
 * TARGET_ENTITIES holds an entity only while it has an owner. Leave, logout and server-stop events
 * tear the state down on the server side.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingConquestTracker {

    /**
     * Fixed id for the slow modifier, so it can be looked up and removed later and is not stacked
     * on one attribute.
     */
    private static final UUID SPEED_MODIFIER_ID =
            UUID.fromString("e1f2a3b4-c5d6-4789-abcd-555555555555");

    /**
     * Owner UUID to the target UUIDs it currently conquers; an owner with no targets has no entry
     * at all.
     */
    private static final Map<UUID, Set<UUID>> TARGETS_BY_OWNER = new HashMap<>();
    /**
     * Reverse of TARGETS_BY_OWNER: target UUID to every owner tracking it; sets that become empty
     * are removed.
     */
    private static final Map<UUID, Set<UUID>> OWNERS_BY_TARGET = new HashMap<>();
    /**
     * Last seen entity for each owned target UUID, kept because the modifier must be applied to
     * the entity, not to its UUID.
     */
    private static final Map<UUID, LivingEntity> TARGET_ENTITIES = new HashMap<>();

    private KingConquestTracker() {
    }

    /**
     * Returns how many accepted targets stand inside meleeArea; accepted mobs outside it are still
     * tracked and slowed.
     */
    public static int refresh(Player king, Collection<LivingEntity> detectedMobs, AABB meleeArea) {
        UUID ownerUuid = king.m_20148_();

        // Copied because removeAll below mutates it, and the stored set is replaced at the end.
        Set<UUID> previousTargets = new HashSet<>(TARGETS_BY_OWNER.getOrDefault(ownerUuid, Set.of()));
        Set<UUID> currentTargets = new HashSet<>();
        int inMeleeRange = 0;

        for (LivingEntity mob : detectedMobs) {
            // Skip the king, other players, and faction mobs that aren't conquest targets.
            if (mob == king || !mob.m_6084_() || mob.m_9236_() != king.m_9236_()
                    || mob instanceof Player) continue;
            if (mob instanceof ExpeditionLegionEntity legion
                    && (!legion.isCaptain() || legion.isRetreating())) {
                continue;
            }
            // Faction mobs are skipped unless they are OldKingdomLegionEntity instances that are
            // not champions.
            if (mob instanceof BossFactionEntity
                    && !(mob instanceof OldKingdomLegionEntity oldKingdom
                    && !oldKingdom.isChampion())) {
                continue;
            }
            // Guards count as targets only when this king owns them.
            if (LegionRelations.isGuard(mob) && !LegionRelations.isOwnedBy(mob, ownerUuid)) {
                continue;
            }

            UUID targetUuid = mob.m_20148_();
            currentTargets.add(targetUuid);

            if (meleeArea.m_82390_(mob.m_20182_())) inMeleeRange++;

            // Overwrites any earlier instance stored for this UUID with the one just detected.
            TARGET_ENTITIES.put(targetUuid, mob);
            OWNERS_BY_TARGET.computeIfAbsent(targetUuid, ignored -> new HashSet<>()).add(ownerUuid);
        }

        // Leaves only targets that were seen last call but not this one; e.g. previous {A,B} and
        // current {B,C} leave {A}, which loses this owner.
        previousTargets.removeAll(currentTargets);
        previousTargets.forEach(targetUuid -> removeOwnership(ownerUuid, targetUuid));

        if (currentTargets.isEmpty()) {
            TARGETS_BY_OWNER.remove(ownerUuid);
        } else {
            TARGETS_BY_OWNER.put(ownerUuid, currentTargets);
        }

        // Runs after both maps are updated, so the owner set that refreshSpeedModifier reads
        // already includes this king.
        currentTargets.forEach(KingConquestTracker::refreshSpeedModifier);
        return inMeleeRange;
    }

    /**
     * Releases every target of one owner through removeOwnership, then drops the owner's own
     * entry.
     */
    public static void clearOwner(UUID ownerUuid) {
        new HashSet<>(TARGETS_BY_OWNER.getOrDefault(ownerUuid, Set.of()))
                .forEach(targetUuid -> removeOwnership(ownerUuid, targetUuid));
        TARGETS_BY_OWNER.remove(ownerUuid);
    }

    /**
     * True if {@code ownerUuid} is currently tracking {@code target} as conquered.
     */
    public static boolean isConqueredBy(UUID ownerUuid, LivingEntity target) {
        Set<UUID> owners = OWNERS_BY_TARGET.get(target.m_20148_());
        return owners != null && owners.contains(ownerUuid);
    }

    /**
     * True if any owner currently conquering this mob is friendly to it.
     */
    public static boolean hasFriendlyConqueror(LivingEntity target) {
        Set<UUID> owners = OWNERS_BY_TARGET.get(target.m_20148_());
        if (owners == null) return false;
        return owners.stream().anyMatch(ownerUuid -> LegionRelations.isFriendlyTo(ownerUuid, target));
    }

    /**
     * Order matters: the slow is re-evaluated while the entity is still in TARGET_ENTITIES, so a
     * mob that just lost its last owner has the modifier removed before its reference is dropped.
     */
    private static void removeOwnership(UUID ownerUuid, UUID targetUuid) {
        Set<UUID> owners = OWNERS_BY_TARGET.get(targetUuid);
        if (owners != null) {
            owners.remove(ownerUuid);
            if (owners.isEmpty()) OWNERS_BY_TARGET.remove(targetUuid);
        }
        refreshSpeedModifier(targetUuid);
        if (!OWNERS_BY_TARGET.containsKey(targetUuid)) {
            TARGET_ENTITIES.remove(targetUuid);
        }
    }

    /**
     * Adds or removes the slow so the attribute matches the current owners. It does nothing for an
     * unknown or removed entity, or for one without the attribute.
     */
    private static void refreshSpeedModifier(UUID targetUuid) {
        LivingEntity target = TARGET_ENTITIES.get(targetUuid);
        if (target == null || target.m_213877_()) return;

        AttributeInstance movement = target.m_21051_(Attributes.f_22279_);
        if (movement == null) return;

        Set<UUID> owners = OWNERS_BY_TARGET.getOrDefault(targetUuid, Set.of());
        // Players, faction mobs, guards and punishment squads are never slowed.
        boolean shouldSlow;
        // Beyond the type exclusions, a mob is slowed only if some owner passes
        // LegionRelations.canTarget. With no owners the stream is empty and the slow comes off.
        shouldSlow = !(target instanceof Player)
                && !(target instanceof BossFactionEntity)
                && !(target instanceof ExpeditionLegionEntity)
                && !LegionRelations.isGuard(target)
                && !target.getPersistentData().m_128471_("IsPunishmentSquad")
                && owners.stream().anyMatch(ownerUuid -> LegionRelations.canTarget(ownerUuid, target));

        boolean hasModifier = movement.m_22111_(SPEED_MODIFIER_ID) != null;
        // MULTIPLY_TOTAL with -0.25 scales the final speed by 0.75, e.g. 0.3 becomes 0.225.
        // Checking hasModifier first means it is added at most once.
        if (shouldSlow && !hasModifier) {
            movement.m_22118_(new AttributeModifier(
                    SPEED_MODIFIER_ID,
                    "KingConquestSpeed",
                    -0.25D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        } else if (!shouldSlow && hasModifier) {
            movement.m_22120_(SPEED_MODIFIER_ID);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only server-side living entities are handled.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity entity)) return;

        UUID targetUuid = entity.m_20148_();
        // The leaving entity is dropped as a target from every owner's set, and owners left with
        // no targets lose their entry.
        new HashSet<>(OWNERS_BY_TARGET.getOrDefault(targetUuid, Set.of())).forEach(ownerUuid -> {
            Set<UUID> targets = TARGETS_BY_OWNER.get(ownerUuid);
            if (targets != null) {
                targets.remove(targetUuid);
                if (targets.isEmpty()) TARGETS_BY_OWNER.remove(ownerUuid);
            }
        });

        OWNERS_BY_TARGET.remove(targetUuid);
        TARGET_ENTITIES.remove(targetUuid);

        // A leaving player is also released as an owner.
        if (entity instanceof Player player) {
            clearOwner(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Releases the player's targets, which lifts the slow from any of them that has no other
        // owner left.
        clearOwner(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Strip the slow from every tracked entity before dropping all state.
        for (LivingEntity target : List.copyOf(TARGET_ENTITIES.values())) {
            // Iterates a snapshot of the values; removal by id is attempted whether or not the
            // modifier is present.
            AttributeInstance movement = target.m_21051_(Attributes.f_22279_);
            if (movement != null) movement.m_22120_(SPEED_MODIFIER_ID);
        }
        TARGETS_BY_OWNER.clear();
        OWNERS_BY_TARGET.clear();
        TARGET_ENTITIES.clear();
    }
}
