/*
 * Runs path 2's timed authority in phases keyed on the cast age that GodformAuthority advances
 * once per tick. Until age 600 it periodically strikes the caster's recent combat target or else
 * the nearest hostile. On every tick it also checks for the closest incoming projectile not owned
 * by a player and removes it, at a limited rate. From age 600 to 699 a key press places a judgment
 * at the caster's aim; at age 700 with none placed, it picks the densest cluster of judgment
 * targets or ends the cast if there is none. Once placed, the cast lasts until the impact tick,
 * when every eligible entity around the point is damaged and tick returns false.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.ModDamageSources;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FatherApostle extends TimedAuthority {

    /**
     * Captured in start; every later lookup and game-time read goes through it, so start must run
     * before tick, input or duration.
     */
    private ServerLevel level;
    /**
     * Game time when the cast began, used to turn the absolute impact tick into a cast length.
     */
    private long start;

    /**
     * Latest age seen by tick, kept so input can check the command window between ticks.
     */
    private int age;
    /**
     * Starting at -5 means that at age 1 the gap since the last intercept already counts as 6
     * ticks.
     */
    private int lastIntercept = -5;

    /**
     * -1 means no judgment is scheduled; duration, tick and input all branch on impact < 0.
     */
    private long impact = -1;
    private Vec3 judgment;

    /**
     * Set by end so that a later tick returns false before intercepting or scheduling anything.
     */
    private boolean closed;

    public FatherApostle() {
        super(2);
    }

    @Override
    public void start(ServerPlayer player) {
        level = player.m_284548_();
        start = level.m_46467_();
    }

    @Override
    public int duration() {
        // Once a judgment is placed, the length becomes the ticks from start to impact. For
        // example, a command at game time 1650 on a cast started at 1000 gives 650 plus
        // JUDGMENT_DELAY.
        return impact < 0 ? super.duration() : (int) (impact - start);
    }

    @Override
    public boolean tick(ServerPlayer player, int age) {
        this.age = age;

        // Beams fire only before the command phase, on ages that are exact multiples of the
        // interval.
        if (age < 600 && age % AuthorityTuning.APOSTLE_BEAM_INTERVAL == 0) {

            LivingEntity recent = AuthorityCombatHistory.recent(player);
            // With no recent combat target, the nearest hostile by squared distance is chosen, and
            // equal distances fall back to the lower entity id so the pick is stable.
            LivingEntity target = recent != null ? recent : AuthorityTargets.nearby(level, player.m_20182_(), AuthorityTuning.APOSTLE_SEARCH_RANGE).stream()
                    .filter(candidate -> AuthorityTargets.hostile(player, candidate))
                    .min(Comparator.comparingDouble(player::m_20280_)
                            .thenComparingInt(Entity::m_19879_))
                    .orElse(null);

            if (target != null) {
                // The hitbox centre is read before damage, so the event carries where the target
                // stood when hit.
                Vec3 point = target.m_20191_().m_82399_();

                // The beam event goes out only when the damage call reports success.
                if (AuthorityTargets.damage(player, target, ModDamageSources.AUTHORITY_APOSTLE, AuthorityTuning.APOSTLE_BEAM_DAMAGE, true)) {
                    AuthorityTargets.event(player, 2, AuthorityEvents.APOSTLE_BEAM, new int[] {target.m_19879_()},
                            point.f_82479_, point.f_82480_, point.f_82481_);
                }
            }
        }

        if (closed) return false;

        intercept(player);

        // Age 600 opens the window in which a key press can place the judgment; 1.0 marks the
        // window as opened.
        if (age == 600) {
            AuthorityTargets.event(player, 2, AuthorityEvents.APOSTLE_COMMAND, new int[0], 1.0);
        }

        // Age 700 closes the manual window; from then on the target is chosen automatically, once,
        // because command sets impact.
        if (impact < 0 && age >= 700) {

            // Only judgment-eligible living entities within 56 blocks become candidate points,
            // each tagged with its entity id.
            List<AuthorityCombatRules.Point> candidates =
                    AuthorityTargets.nearby(level, player.m_20182_(), 56.0).stream()
                            .filter(target -> AuthorityTargets.judgmentTarget(player, target))
                            .map(target -> new AuthorityCombatRules.Point(
                                    target.m_19879_(),
                                    target.m_20185_(), target.m_20186_(), target.m_20189_()))
                            .toList();

            AuthorityCombatRules.Point self = new AuthorityCombatRules.Point(
                    player.m_19879_(), player.m_20185_(), player.m_20186_(), player.m_20189_());

            // densest chooses among the candidates inside JUDGMENT_SEARCH_RANGE of the caster,
            // with the full 56-block list, the caster's own point and the judgment radius passed
            // alongside.
            AuthorityCombatRules.Point point = AuthorityCombatRules.densest(
                    candidates.stream().filter(target -> target.distanceSquared(self) <= AuthorityTuning.JUDGMENT_SEARCH_RANGE * AuthorityTuning.JUDGMENT_SEARCH_RANGE).toList(),
                    candidates,
                    new AuthorityCombatRules.Point(
                            player.m_19879_(), player.m_20185_(), player.m_20186_(), player.m_20189_()),
                    AuthorityTuning.JUDGMENT_RADIUS);

            // No usable point: the 0.0 command event signals the failure, and returning false ends
            // the cast.
            if (point == null) {
                AuthorityTargets.event(player, 2, AuthorityEvents.APOSTLE_COMMAND, new int[0], 0.0);
                return false;
            }

            command(player, new Vec3(point.x(), point.y(), point.z()));
        }

        // The strike is timed by world game time rather than age, so it lands at exactly the tick
        // announced in the judgment event.
        if (impact >= 0 && level.m_46467_() >= impact) {
            for (LivingEntity entity : AuthorityTargets.nearby(level, judgment, AuthorityTuning.JUDGMENT_RADIUS)) {
                if (AuthorityTargets.judgmentTarget(player, entity)) {
                    AuthorityTargets.damage(player, entity, ModDamageSources.AUTHORITY_APOSTLE, AuthorityTuning.JUDGMENT_DAMAGE, true);
                }
            }

            // The cast finishes right after the strike, whether or not anything was hit.
            return false;
        }

        return true;
    }

    private void intercept(ServerPlayer player) {
        // Rate limit counted in cast ticks since the last successful intercept; a tick that finds
        // nothing leaves lastIntercept unchanged.
        if (age - lastIntercept < AuthorityTuning.APOSTLE_INTERCEPT_INTERVAL) return;

        Vec3 centre = player.m_20191_().m_82399_();

        // The box query is a cube grown by the radius; the distance filter then trims it to a
        // sphere, and only shots on course for the player are kept.
        Projectile shot = level.m_45976_(Projectile.class, player.m_20191_().m_82400_(AuthorityTuning.APOSTLE_INTERCEPT_RADIUS))
                .stream()
                .filter(projectile -> !AuthorityTargets.playerOwned(projectile))
                .filter(projectile -> projectile.m_20182_().m_82557_(centre) <= AuthorityTuning.APOSTLE_INTERCEPT_RADIUS * AuthorityTuning.APOSTLE_INTERCEPT_RADIUS)
                .filter(projectile -> approaching(projectile, player))
                .min(Comparator.comparingDouble((Projectile projectile) -> projectile.m_20182_().m_82557_(centre))
                        .thenComparingInt(Entity::m_19879_))
                .orElse(null);

        // Nothing to stop this tick, so the cooldown is not consumed.
        if (shot == null) return;

        // The position is copied before the projectile is discarded so the event can mark where it
        // vanished.
        Vec3 place = shot.m_20182_();
        shot.m_146870_();
        // Recording the age here starts the intercept cooldown.
        lastIntercept = age;

        AuthorityTargets.event(player, 2, AuthorityEvents.APOSTLE_INTERCEPT, new int[0], place.f_82479_, place.f_82480_, place.f_82481_);
    }

    // True when the projectile's current course passes through the player's slightly enlarged hitbox.
    private static boolean approaching(Projectile projectile, ServerPlayer player) {
        // to points from the projectile to the centre of the player's hitbox.
        Vec3 velocity = projectile.m_20184_();
        Vec3 to = player.m_20191_().m_82399_().m_82546_(projectile.m_20182_());

        // Near-zero velocity or a non-positive dot product means the shot is still or moving away.
        if (velocity.m_82556_() < 1.0E-8 || velocity.m_82526_(to) <= 0) return false;

        // Ticks of travel to the point of closest approach to the hitbox centre: with velocity
        // (1,0,0) and offset (4,0,0), time is 4 / 1 = 4.
        double time = velocity.m_82526_(to) / velocity.m_82556_();
        AABB target = player.m_20191_().m_82400_(AuthorityTuning.INTERCEPT_PADDING);

        // The tested segment runs one tick past closest approach; in the example above, 5 blocks
        // along the velocity.
        return target.m_82371_(
                projectile.m_20182_(),
                projectile.m_20182_().m_82549_(velocity.m_82490_(time + 1.0))
        ).isPresent();
    }

    /**
     * Shared by the manual key path and the automatic pick at age 700.
     */
    private void command(ServerPlayer player, Vec3 point) {
        judgment = point;
        // Setting impact also changes duration(), which is why sync follows.
        impact = level.m_46467_() + AuthorityTuning.JUDGMENT_DELAY;

        AuthorityTargets.event(player, 2, AuthorityEvents.APOSTLE_JUDGMENT, new int[0],
                point.f_82479_, point.f_82480_, point.f_82481_, impact);

        GodformAuthority.sync(player);
    }

    /**
     * Only the key input is used, and only inside the 600 to 699 window before any judgment is
     * set, so repeated presses cannot move it.
     */
    @Override
    public void input(ServerPlayer player, AuthorityInput input) {
        if (input == AuthorityInput.KEY && age >= 600 && age < 700 && impact < 0) {
            command(player, aim(player));
        }
    }

    private Vec3 aim(ServerPlayer player) {

        // A block ray limited to JUDGMENT_SIGHT; its end point also bounds the entity search.
        BlockHitResult hit = AuthorityTargets.sight(player, AuthorityTuning.JUDGMENT_SIGHT);

        Vec3 start = player.m_146892_();
        Vec3 end = hit.m_82450_();

        // Entity search along the same ray, in a box grown by one block, accepting only living,
        // alive judgment targets.
        EntityHitResult entity = ProjectileUtil.m_37304_(
                level, player,
                start, end,
                new AABB(start, end).m_82400_(1.0),
                candidate -> candidate instanceof LivingEntity living
                        && living.m_6084_()
                        && AuthorityTargets.judgmentTarget(player, living)
        );

        // A hit entity wins over the block and yields that entity's position.
        if (entity != null) return entity.m_82443_().m_20182_();

        // A block hit uses the exact point on the block.
        if (hit.m_6662_() != HitResult.Type.MISS) return end;

        // Nothing was hit: drop the aim point onto the ground below it.
        BlockPos pos = level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING,
                BlockPos.m_274446_(end)
        );

        // The column's top motion-blocking height replaces y, keeping the aimed x and z.
        return new Vec3(end.f_82479_, pos.m_123342_(), end.f_82481_);
    }

    @Override
    public void end(ServerPlayer player, EndReason reason) {
        // Clearing the judgment state stops any later tick from striking.
        closed = true;
        judgment = null;
        impact = -1;
    }
}
