package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Where an art may act: inside a boss encounter, or in the open world for a legion caster.
 *
 * <p>Each implementation decides who counts as a foe or an ally, how damage is dealt and scaled,
 * how points are clamped, and whether casts are announced.
 */
interface ArtStage {
    /** Identity of whatever owns this stage. */
    UUID id();

    /**
     * The level every cast on this stage acts in.
     */
    ServerLevel level();

    /** False once the thing that owned this stage is gone, so stale casts stop. */
    boolean valid();

    /** Legal foes around one point. */
    List<LivingEntity> foes(Vec3 center, double radius);

    /** The caster's allies around one point. */
    List<LivingEntity> allies(LivingEntity caster, Vec3 center, double radius);

    /** Cast-shaped damage: a primary hit plus a secondary one. */
    boolean strike(LivingEntity attacker, LivingEntity target, float primary, float secondary);

    /**
     * Damage as dealt on this stage; the legion stage returns it unchanged.
     */
    float scale(float damage);

    /**
     * True only for a throne whose encounter is a sandbox.
     */
    default boolean arena() {
        return false;
    }

    /** Keeps a point the spell was sent to inside the stage. */
    Vec3 clamp(Vec3 point);

    /** Whether a shatter also hurts the caster's allies. */
    default boolean shatterHurtsAllies() {
        return true;
    }

    /** Lets go of whatever is held for the caster. */
    default void release(UUID caster) {}

    /** Warns of a coming landing; does nothing by default. */
    default void announce(LivingEntity caster, Vec3 at, double warningRadius, int delayTicks) {}

    /** Reports a landing; does nothing by default. */
    default void landed(LivingEntity caster, Vec3 at, double radius) {}

    /** The nearest thing that may be attacked, for a caster choosing where to point a cast. */
    default LivingEntity nearest(LivingEntity origin, double radius) {
        // Null when foes() returns no one.
        return foes(origin.m_20182_(), radius).stream()
                .min(Comparator.comparingDouble(origin::m_20280_)).orElse(null);
    }

    /** The stage of an encounter: its siege's stage if it has one, else the throne. */
    static ArtStage of(NewKingEncounter encounter) {
        // A siege, when present, owns the stage, so its rules replace the throne's.
        return encounter.siegeCombat() == null ? new Throne(encounter) : encounter.siegeCombat().artStage();
    }

    /** A boss encounter's stage. */
    record Throne(NewKingEncounter encounter) implements ArtStage {
        @Override
        public UUID id() {
            return encounter.id();
        }

        @Override
        public ServerLevel level() {
            return encounter.level();
        }

        @Override
        public boolean valid() {
            // Valid only while the manager still lists the encounter, so casts stop once it is
            // removed.
            return NewKingEncounterManager.encounter(encounter.id()).isPresent();
        }

        @Override
        public List<LivingEntity> foes(Vec3 center, double radius) {
            return encounter.validTargets(center, radius);
        }

        @Override
        public List<LivingEntity> allies(LivingEntity caster, Vec3 center, double radius) {
            List<LivingEntity> result = new ArrayList<>();
            // A sandbox counts its side's units without the m_6084_ check used below, and never
            // adds the boss.
            if (encounter.isSandbox()) {
                for (LivingEntity unit : encounter.sideUnits()) {
                    if (ChampionArts.horizontalDistance(unit.m_20182_(), center) <= radius) {
                        result.add(unit);
                    }
                }
                return result;
            }
            // Outside a sandbox, allies are the faction's legion plus the boss, each measured on
            // the horizontal plane only.
            for (LivingEntity unit : encounter.factionLegionEntities()) {
                if (unit.m_6084_()
                        && ChampionArts.horizontalDistance(unit.m_20182_(), center) <= radius) {
                    result.add(unit);
                }
            }
            NewKingBossEntity king = encounter.boss();
            if (king != null && king.m_6084_()
                    && ChampionArts.horizontalDistance(king.m_20182_(), center) <= radius) {
                result.add(king);
            }
            return result;
        }

        @Override
        public boolean strike(LivingEntity attacker, LivingEntity target, float primary, float secondary) {
            return ChampionArts.strike(encounter, attacker, target, primary, secondary);
        }

        @Override
        public float scale(float damage) {
            return ChampionArts.scaled(encounter, damage);
        }

        @Override
        public boolean arena() {
            return encounter.isSandbox();
        }

        @Override
        public Vec3 clamp(Vec3 point) {
            return NewKingChampionAbilityRuntime.clampToArena(encounter, point);
        }

        @Override
        public void release(UUID caster) {
            encounter.releaseMajor(caster);
        }

        @Override
        public LivingEntity nearest(LivingEntity origin, double radius) {
            // Defers to the encounter's own target choice instead of the plain nearest foe.
            return NewKingCombatAi.selectTarget(encounter, origin.m_20182_(), radius, null);
        }
    }

    /** The world, for a legion caster with no fight under him. */
    static ArtStage legion(UUID owner, ServerLevel level) {
        return new Legion(owner, level);
    }

    /**
     * The open world's stage: foes are whatever the legion's owner may target, allies are the
     * owner's guards.
     */
    record Legion(UUID ownerId, ServerLevel level) implements ArtStage {
        @Override
        public UUID id() {
            return ownerId;
        }

        @Override
        public boolean valid() {
            // An open-world stage never goes stale.
            return true;
        }

        @Override
        public List<LivingEntity> foes(Vec3 center, double radius) {
            // The box reaches 8 up and down whatever the radius. Foes must pass
            // LegionRelations.canTarget for the owner.
            return level.m_6443_(LivingEntity.class,
                    new AABB(center, center).m_82377_(radius, 8.0D, radius),
                    entity -> entity.m_6084_() && !(entity instanceof Player player && (player.m_7500_() || player.m_5833_()))
                            && LegionRelations.canTarget(ownerId, entity));
        }

        @Override
        public List<LivingEntity> allies(LivingEntity caster, Vec3 center, double radius) {
            List<LivingEntity> result = new ArrayList<>();
            // Only the owner's guards on this same level count.
            for (LivingEntity unit : KingGuardTracker.ownedGuards(ownerId)) {
                if (unit.m_6084_() && unit.m_9236_() == level
                        && ChampionArts.horizontalDistance(unit.m_20182_(), center) <= radius) {
                    result.add(unit);
                }
            }
            return result;
        }

        @Override
        public boolean strike(LivingEntity attacker, LivingEntity target, float primary, float secondary) {
            // Same rule as foes(), so a caster cannot hit what this stage would not target.
            if (!LegionRelations.canTarget(ownerId, target)) {
                return false;
            }
            boolean wounded = false;
            // Invulnerability is cleared before each hit so both can land.
            if (primary > 0.0F) {
                target.f_19802_ = 0;
                wounded = target.m_6469_(attacker.m_269291_().m_269333_(attacker), primary);
            }
            // The second hit only lands if the target still passes m_6084_ after the first.
            if (secondary > 0.0F && target.m_6084_()) {
                target.f_19802_ = 0;
                // The result is true if either hit wounded.
                wounded |= target.m_6469_(attacker.m_269291_().m_269104_(attacker, attacker), secondary);
            }
            return wounded;
        }

        @Override
        public float scale(float damage) {
            return damage;
        }

        @Override
        public Vec3 clamp(Vec3 point) {
            // The open world has no bounds to keep a point inside.
            return point;
        }

        @Override
        public void announce(LivingEntity caster, Vec3 at, double warningRadius, int delayTicks) {
            // Warnings and landings go to the owner's war council, tagged with the caster's UUID.
            LegionWarCouncil.warn(ownerId, level, caster.m_20148_(), at, warningRadius, delayTicks);
        }

        @Override
        public void landed(LivingEntity caster, Vec3 at, double radius) {
            LegionWarCouncil.landed(ownerId, level, caster.m_20148_(), at, radius);
        }
    }
}
