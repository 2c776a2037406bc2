package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.BossTargetRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Freezes entities and moving projectiles around the player, lets the player mark frozen entities
 * by looking at them, and on completion deals veto damage to the marks. start holds each eligible
 * non-player entity within VETO_RADIUS, plus each projectile not owned by a player, under one hold
 * UUID. Each tick, while fewer than VETO_MAX_MARKS are marked, it marks the frozen entity the
 * sight ray reaches first. end deals damage only for a COMPLETED reason and always releases the
 * hold and clears state.
 */
public final class WatcherVeto extends TimedAuthority {
    /**
     * One random UUID per instance ties every freeze to this activation, so release(hold) lifts
     * only these freezes.
     */
    private final UUID hold = UUID.randomUUID();
    /**
     * Keyed by UUID in insertion order. Only living entities are stored; projectiles are tracked
     * just through the hold.
     */
    private final Map<UUID, LivingEntity> frozen = new LinkedHashMap<>();
    /**
     * Insertion order is the order in which end resolves marks, and the set keeps one slot per
     * entity.
     */
    private final Set<UUID> marked = new LinkedHashSet<>();
    private ServerLevel level;

    public WatcherVeto() {
        // Path 1 selects this power's duration and continue rule.
        super(1);
    }

    @Override
    public void start(ServerPlayer player) {
        level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        List<Integer> created = new ArrayList<>();
        for (LivingEntity entity : AuthorityTargets.nearby(
                level,
                origin,
                AuthorityTuning.VETO_RADIUS
        )) {
            // Skips players, entities for which vetoOwned is true, and any that canVeto rejects.
            if (entity instanceof Player
                    || AuthorityTargets.vetoOwned(entity)
                    || !AuthorityTargets.canVeto(player, entity)) {
                continue;
            }
            frozen.put(entity.m_20148_(), entity);
            AuthorityFreeze.hold(entity, hold);
            // Collects the ids of everything newly held, entities and projectiles alike, for the
            // VETO_START event.
            created.add(entity.m_19879_());
        }
        // The search box reaches VETO_RADIUS on each axis from the origin; the distance check
        // below trims its corners to a sphere.
        for (Projectile projectile : level.m_45976_(
                Projectile.class,
                new AABB(origin, origin).m_82400_(AuthorityTuning.VETO_RADIUS)
        )) {
            // VETO_RADIUS squared (48 * 48 = 2304), matching the search box.
            if (projectile.m_20182_()
                    .m_82557_(origin) > AuthorityTuning.VETO_RADIUS * AuthorityTuning.VETO_RADIUS
                    || AuthorityTargets.playerOwned(projectile)) {
                continue;
            }
            // Resting projectiles are skipped unless they are already frozen.
            if (projectile.m_20184_()
                    .m_82556_() < 1.0e-8 && !AuthorityFreeze.frozen(projectile)) {
                continue;
            }
            AuthorityFreeze.hold(projectile, hold);
            created.add(projectile.m_19879_());
        }
        AuthorityTargets.event(
                player,
                1,
                AuthorityEvents.VETO_START,
                created.stream().mapToInt(Integer::intValue).toArray(),
                origin.f_82479_,
                origin.f_82480_,
                origin.f_82481_,
                AuthorityTuning.VETO_RADIUS
        );
    }

    @Override
    public boolean tick(ServerPlayer player, int tick) {
        // Once the cap is reached, no ray is cast and no more marks are made.
        if (marked.size() < AuthorityTuning.VETO_MAX_MARKS) {
            Vec3 eye = player.m_146892_();
            Vec3 end = AuthorityTargets.sight(
                    player,
                    AuthorityTuning.VETO_SIGHT
            ).m_82450_();
            LivingEntity selected = null;
            double selectedDistance = Double.POSITIVE_INFINITY;
            // Keeps the lowest distance; because the comparison is strict, a tie keeps the entity
            // met first. Entities now in another level or no longer frozen are ignored.
            for (LivingEntity entity : frozen.values()) {
                if (entity.m_9236_() != level || !AuthorityFreeze.frozen(entity)) {
                    continue;
                }
                Optional<Vec3> hit = entity.m_20191_().m_82371_(eye, end);
                // Distance is zero when the eye is inside the box, otherwise the eye::m_82557_
                // value for the hit point, or infinity on a miss.
                double distance = entity.m_20191_().m_82390_(eye)
                        ? 0.0
                        : hit.map(eye::m_82557_).orElse(Double.POSITIVE_INFINITY);
                // A ColossusEntity always uses its own rayDistance, replacing the box result.
                if (entity instanceof ColossusEntity colossus) {
                    distance = colossus.rayDistance(eye, end);
                }
                if (distance < selectedDistance) {
                    selectedDistance = distance;
                    selected = entity;
                }
            }
            // marked.add returns false for an entity already marked, so aiming at it again sends
            // no event and uses no slot.
            if (selected != null && marked.add(selected.m_20148_())) {
                AuthorityTargets.event(
                        player,
                        1,
                        AuthorityEvents.VETO_MARK,
                        new int[]{selected.m_19879_()}
                );
            }
        }
        return super.tick(player, tick);
    }

    @Override
    public void end(ServerPlayer player, EndReason reason) {
        try {
            // Only a completed run resolves marks; the finally block still releases the hold for
            // every reason.
            if (reason != EndReason.COMPLETED) {
                return;
            }
            List<Integer> vetoed = new ArrayList<>();
            List<Double> coordinates = new ArrayList<>();
            for (UUID id : marked) {
                LivingEntity candidate = frozen.get(id);
                // Each mark is checked again, because level, ownership or veto eligibility may
                // have changed during the power.
                if (candidate == null
                        || candidate.m_9236_() != level
                        || candidate instanceof Player
                        || AuthorityTargets.vetoOwned(candidate)
                        || !AuthorityTargets.canVeto(player, candidate)) {
                    continue;
                }
                // Bosses and colossi take m_21233_ times VETO_BOSS_RATIO; others take m_21223_
                // plus m_6103_, for example 12 + 4 = 16.
                double amount = BossTargetRules.isBoss(candidate)
                        || candidate instanceof ColossusEntity
                        ? candidate.m_21233_()
                        * AuthorityTuning.VETO_BOSS_RATIO
                        : (double) candidate.m_21223_() + candidate.m_6103_();
                Vec3 position = candidate.m_20182_();
                // Only a successful hit is recorded: its id, then x, y and z of its position taken
                // before the damage, giving three coordinates per id.
                if (AuthorityTargets.damage(
                        player,
                        candidate,
                        ModDamageSources.AUTHORITY_VETO,
                        amount,
                        true
                )) {
                    vetoed.add(candidate.m_19879_());
                    coordinates.add(position.f_82479_);
                    coordinates.add(position.f_82480_);
                    coordinates.add(position.f_82481_);
                }
            }
            // Sent even when nothing was vetoed, with empty arrays.
            AuthorityTargets.event(
                    player,
                    1,
                    AuthorityEvents.VETO_RESOLVE,
                    vetoed.stream().mapToInt(Integer::intValue).toArray(),
                    coordinates.stream().mapToDouble(Double::doubleValue).toArray()
            );
        } finally {
            // Runs on every end reason and even if resolving throws, so no freeze made under this
            // hold outlives the power.
            AuthorityFreeze.release(hold);
            frozen.clear();
            marked.clear();
        }
    }
}
