/*
 * The interface through which meteor fall reaches the encounter that hosts it: identity, level,
 * anchor area, harm rules, targets, block clearing and mount tagging. Optional hooks default to no
 * effect: no targets, every reservation granted, release and warn doing nothing, and loneRoyal and
 * leadsAim false.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

/** The operations meteor fall needs from the encounter that runs it. */
public interface MeteorFallContext {
    UUID id();

    ServerLevel level();

    Vec3 anchorCenter();

    double anchorLimit();

    default boolean loneRoyal() { return false; }

    default boolean leadsAim() { return false; }

    boolean canHarm(LivingEntity attacker, LivingEntity target);

    /** Targets near the given point; none by default. */
    default List<LivingEntity> validTargets(Vec3 center, double maxGroundDistance) { return List.of(); }

    void destroyPlayerPlacedBlocks(Vec3 center, double r, double l);

    /**
     * By default every reservation succeeds, so without an override targets are never withheld.
     */
    default boolean reserve(LivingEntity target, int protoIndex) { return true; }

    default void release(UUID targetId) {}

    default void warn(int secondsRemaining) {}

    /**
     * Defaults to RoyalDamage.magicSource for the attacker.
     */
    default DamageSource magicSource(LivingEntity attacker) { return RoyalDamage.magicSource(attacker); }

    void tagMount(Horse mount);
}
