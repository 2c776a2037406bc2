/*
 * A timed power on path 3 that burns hostile entities around the player once and then passes the
 * fire from each kill to further targets. On the tick equal to IGNITE_TICK, every nearby hostile
 * entity with positive ignition damage is burned. Each kill queues a Spread that falls due
 * IGNITE_SPREAD_DELAY ticks later. Each tick then drains due spreads and burns the nearest
 * unburned hostile entity, whose own death can queue another spread. Up to IGNITE_CHAIN hops may
 * find a target. start must run before tick because it sets level, and end sets closed, which
 * stops both burning and spreading.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.BossTargetRules;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PerfectIgnition extends TimedAuthority {
    // A kill queued to pass the fire on to the nearest unburned target once its tick is due.
    private record Spread(int fromId, Vec3 from, int due) {}
    /**
     * Holds the UUID of every entity passed to burn while open, even one then rejected as
     * non-hostile or as taking no damage, so no entity is burned or picked as a successor twice.
     */
    private final Set<UUID> burned = new HashSet<>();
    /**
     * The drain loop only inspects the head, so it relies on spreads being appended in order of
     * their due tick.
     */
    private final ArrayDeque<Spread> pending = new ArrayDeque<>();
    private ServerLevel level;
    /**
     * Counts spread hops that found a successor. It is never reset, so IGNITE_CHAIN caps hops over
     * the whole activation.
     */
    private int chains;
    private boolean closed;

    /**
     * Path 3 selects this power's duration and continue rule in AuthorityRules.
     */
    public PerfectIgnition() {super(3);}

    @Override
    public void start(ServerPlayer player) {
        // Cached for the nearby searches in tick.
        this.level = player.m_284548_();
    }

    /**
     * A result of zero or less means the entity is skipped.
     */
    private double damage(LivingEntity entity) {
        return AuthorityCombatRules.ignition(
                entity.m_21223_(),
                entity.m_21233_(),
                BossTargetRules.isBoss(entity)
        );
    }

    private void burn(ServerPlayer player, LivingEntity entity, int tick) {
        // burned.add runs before the hostility check, so an entity is recorded even when rejected;
        // once closed, short-circuiting stops before anything is added.
        if (closed || !burned.add(entity.m_20148_())
                || !AuthorityTargets.hostile(player, entity)) {
            return;
        }
        double amount = damage(entity);
        if (amount <= 0) {
            return;
        }
        // Taken before the hit, so a spread starts from where the target stood even if it moves or
        // is removed after dying.
        Vec3 spot = entity.m_20182_();
        boolean hit = AuthorityTargets.damage(
                player,
                entity,
                ModDamageSources.AUTHORITY_WHITE_FIRE,
                amount,
                true
        );
        if (!hit) {
            return;
        }
        // Death is judged after the hit: a false m_6084_ counts as a kill.
        boolean killed = !entity.m_6084_();
        // The last value is a kill flag, 1.0 or 0.0, sent after the damage amount.
        AuthorityTargets.event(
                player,
                3,
                AuthorityEvents.BURN,
                new int[]{entity.m_19879_()},
                amount,
                killed ? 1.0 : 0.0
        );
        if (!killed || closed) {
            return;
        }
        pending.addLast(new Spread(
                entity.m_19879_(),
                spot,
                tick + AuthorityTuning.IGNITE_SPREAD_DELAY
        ));
    }

    @Override
    public boolean tick(ServerPlayer player, int tick) {
        // Initial ignition fires only on that exact tick; sorting by m_19879_ fixes the burn order
        // and so the order of queued spreads.
        if (tick == AuthorityTuning.IGNITE_TICK) {
            List<LivingEntity> targets = AuthorityTargets.nearby(
                            level,
                            player.m_20182_(),
                            AuthorityTuning.IGNITE_RADIUS
                    ).stream()
                    .filter(target -> AuthorityTargets.hostile(player, target))
                    .filter(target -> damage(target) > 0)
                    .sorted(Comparator.comparingInt(Entity::m_19879_))
                    .toList();
            // Holds the player's position; the IGNITE event sends its three coordinates and then
            // IGNITE_RADIUS, with no entity ids.
            Vec3 radius = player.m_20182_();
            AuthorityTargets.event(
                    player,
                    3,
                    AuthorityEvents.IGNITE,
                    new int[0],
                    radius.f_82479_,
                    radius.f_82480_,
                    radius.f_82481_,
                    AuthorityTuning.IGNITE_RADIUS
            );
            for (LivingEntity target : targets) {
                burn(player, target, tick);
            }
        }
        // Stops at the first spread not yet due or once the chain cap is reached; entries left
        // over stay queued for later ticks.
        while (!closed
                && !pending.isEmpty()
                && pending.peekFirst().due <= tick
                && chains < AuthorityTuning.IGNITE_CHAIN) {
            Spread spread = pending.removeFirst();
            // Picks the unburned hostile entity nearest the spread origin within
            // IGNITE_SPREAD_RADIUS, breaking distance ties by the lower m_19879_; damage is not
            // filtered here.
            LivingEntity successor = AuthorityTargets.nearby(
                            level,
                            spread.from,
                            AuthorityTuning.IGNITE_SPREAD_RADIUS
                    ).stream()
                    .filter(target -> !burned.contains(target.m_20148_()))
                    .filter(target -> AuthorityTargets.hostile(player, target))
                    .min(Comparator
                            .<LivingEntity>comparingDouble(
                                    target -> target.m_20182_().m_82557_(
                                            spread.from
                                    )
                            )
                            .thenComparingInt(Entity::m_19879_))
                    .orElse(null);
            // A spread with no successor is dropped without using a hop.
            if (successor == null) {
                continue;
            }
            // Counted before the damage check, so a successor that would take no damage still uses
            // a hop.
            chains++;
            Vec3 to = successor.m_20182_();
            // The SPREAD event carries both ids, then the origin and target coordinates.
            if (damage(successor) > 0) {
                AuthorityTargets.event(
                        player,
                        3,
                        AuthorityEvents.SPREAD,
                        new int[]{spread.fromId, successor.m_19879_()},
                        spread.from.f_82479_,
                        spread.from.f_82480_,
                        spread.from.f_82481_,
                        to.f_82479_,
                        to.f_82480_,
                        to.f_82481_
                );
            }
            // Passing the current tick means a kill here is due IGNITE_SPREAD_DELAY ticks later;
            // with a delay of zero, it would be handled in this same loop.
            burn(player, successor, tick);
        }
        return super.tick(player, tick);
    }

    @Override
    public void end(ServerPlayer player, EndReason reason) {
        // burn and the drain loop both check closed, so any later call does nothing.
        closed = true;
        pending.clear();
        burned.clear();
    }
}
