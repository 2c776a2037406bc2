/*
 * Chooses a mounted boss's next combat move from a per-call snapshot of its surroundings. capture
 * gathers the nearest hostiles with capped horizontal motion and importance weights, plus any
 * incoming projectile and the direction of a recent attacker, into a Snapshot. decide scores a
 * left slash, a right slash and a stomp against predicted target positions, also picks a pass
 * route, and returns a Decision. Every move and route is gated by routeSafe, which walks the
 * ground along a horizontal direction. Only constants are static, so calls share no mutable state.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class IronCavalryTactics {
    /**
     * Only the nearest 24 hostiles are kept, bounding the per-target raycasts and the quadratic
     * nearbyCount loops.
     */
    private static final int TARGET_LIMIT = 24;
    /**
     * Horizontal half-size of the scan box; its vertical half-size is 8.0.
     */
    private static final double SCAN_RADIUS = 32.0;
    /**
     * Reach for slash hits; routeSafe also checks the forward path over this distance before any
     * slash is scored.
     */
    private static final double GLAIVE_RADIUS = 6.5;
    private static final double STOMP_RADIUS = 5.0;

    private IronCavalryTactics() {
    }

    /**
     * forward is normalized here, and blockedTicks and speed are stored unchanged for the scoring
     * rules.
     */
    static Snapshot capture(ServerLevel level, LivingEntity actor, Horse horse, Predicate<LivingEntity> hostile,
                            Vec3 forward, double speed, int blockedTicks) {
        AABB box = horse.m_20191_().m_82377_(SCAN_RADIUS, 8.0, SCAN_RADIUS);
        List<LivingEntity> rawTargets = level.m_6443_(LivingEntity.class, box, hostile);
        rawTargets.sort(Comparator.comparingDouble(e -> horse.m_20280_(e)));
        if (rawTargets.size() > TARGET_LIMIT) {
            // Copies the first 24 so the kept list no longer depends on the sorted original.
            rawTargets = new ArrayList<>(rawTargets.subList(0, TARGET_LIMIT));
        }

        List<TargetSample> targets = new ArrayList<>(rawTargets.size());
        for (LivingEntity entity : rawTargets) {
            // Horizontal motion, capped at 0.6 blocks per tick
            Vec3 motion = entity.m_20184_().m_82542_(1.0, 0.0, 1.0);
            // 0.36 is 0.6 squared, so only motion faster than 0.6 is rescaled.
            if (motion.m_82556_() > 0.36) {
                motion = motion.m_82541_().m_82490_(0.6);
            }
            // burning is true when the entity's m_20094_ value exceeds 20.
            targets.add(new TargetSample(entity, motion, importance(entity), entity.m_21223_(), entity.m_20094_() > 20));
        }

        // True when any projectile near the horse passes incomingProjectile.
        boolean projectileThreat = !level.m_6443_(Projectile.class, horse.m_20191_().m_82400_(14.0),
                projectile -> incomingProjectile(projectile, horse, hostile)).isEmpty();
        LivingEntity recentAttacker = actor.f_19797_ - actor.m_21213_() <= 40
                ? actor.m_21188_()
                : null;
        // Stays the zero vector without a recent attacker; otherwise it is a horizontal offset,
        // not normalized.
        Vec3 attackDirection = recentAttacker == null
                ? Vec3.f_82478_
                : horizontal(recentAttacker.m_20182_().m_82546_(horse.m_20182_()));

        return new Snapshot(level, actor, horse, targets, forward.m_82541_(), speed, blockedTicks,
                projectileThreat, attackDirection);
    }

    /**
     * Scores of negative infinity mark impossible moves and can never reach the 5.0 attack
     * threshold.
     */
    static Decision decide(Snapshot snapshot) {
        if (snapshot.targets.isEmpty()) {
            return new Decision(Action.HOLD, -1, null, 0.0);
        }

        double leftArc = slashScore(snapshot, 0);
        double rightArc = slashScore(snapshot, 1);
        double stomp = stompScore(snapshot);
        // The route is computed even when attacking, so every decision with targets carries a
        // route point.
        Route route = bestPassRoute(snapshot);
        double bestOffense = Math.max(stomp, Math.max(leftArc, rightArc));

        if (bestOffense >= 5.0) {
            // Stomp wins ties with both slash sides.
            if (stomp >= leftArc && stomp >= rightArc) {
                return new Decision(Action.RE_STOMP, -1, route.point(), stomp);
            }
            // Near-equal sides alternate by tick parity
            int variant = Math.abs(leftArc - rightArc) < 0.8
                    ? (snapshot.actor.f_19797_ & 1)
                    : (leftArc > rightArc ? 0 : 1);
            return new Decision(variant == 0 ? Action.SLASH_LEFT : Action.SLASH_RIGHT,
                    variant, route.point(), Math.max(leftArc, rightArc));
        }

        // With no attack worth taking, the boss holds only on a safe route while blocked for at
        // most 9 ticks; otherwise it reroutes.
        if (route.safe() && snapshot.blockedTicks <= 9) {
            return new Decision(Action.HOLD, -1, route.point(), route.score());
        }
        return new Decision(Action.REROUTE, -1, route.point(), route.score());
    }

    /**
     * Steps 1.2 blocks at a time up to distance: 8.0 gives six samples (1.2 to 7.2), 5.5 gives
     * four.
     */
    static boolean routeSafe(ServerLevel level, Horse horse, Vec3 direction, double distance) {
        Vec3 flat = horizontal(direction);
        // A direction with almost no horizontal part counts as unsafe.
        if (flat.m_82556_() < 0.01) {
            return false;
        }
        flat = flat.m_82541_();

        // Starts from the ground under the horse's feet, searching up to 6 blocks down.
        int lastGround = findCurrentGroundY(level, horse.m_20182_(), horse.m_20186_());
        if (lastGround == Integer.MIN_VALUE) {
            return false;
        }

        for (double traveled = 1.2; traveled <= distance; traveled += 1.2) {
            Vec3 sample = horse.m_20182_().m_82549_(flat.m_82490_(traveled));
            // Each sample's ground is searched from 2 above to 3 below the last accepted ground,
            // so bigger climbs or drops fail the route.
            int ground = findNextGroundY(level, sample, lastGround);
            if (ground == Integer.MIN_VALUE) {
                return false;
            }
            BlockPos groundPos = BlockPos.m_274561_(sample.f_82479_, ground, sample.f_82481_);
            // The tagged fluid at the ground block or the block above it rejects the route.
            if (level.m_6425_(groundPos.m_7494_()).m_205070_(FluidTags.f_13132_)
                    || level.m_6425_(groundPos).m_205070_(FluidTags.f_13132_)) {
                return false;
            }

            // Horse hitbox standing on the sampled ground
            AABB footprint = horse.m_20191_().m_82386_(sample.f_82479_ - horse.m_20185_(),
                    ground + 1.01 - horse.m_20186_(), sample.f_82481_ - horse.m_20189_());
            // Only a collision-free footprint advances lastGround, so the next sample is judged
            // against this one.
            if (!level.m_186434_(horse, footprint).iterator().hasNext()) {
                lastGround = ground;
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Side 0 or 1 selects which side of forward is favoured. Blocked for 6 ticks or more, or an
     * unsafe path ahead, rules the slash out.
     */
    private static double slashScore(Snapshot s, int side) {
        if (s.blockedTicks >= 6 || !routeSafe(s.level, s.horse, s.forward, GLAIVE_RADIUS)) {
            return Double.NEGATIVE_INFINITY;
        }
        double score = 0.0;
        int hit = 0;
        for (TargetSample sample : s.targets) {
            LivingEntity target = sample.entity;
            Vec3 relative = horizontal(target.m_20182_().m_82546_(s.horse.m_20182_()));
            if (relative.m_82556_() < 0.01) {
                continue;
            }
            double side2d = crossY(s.forward, relative.m_82541_());
            // side2d runs from -1 to 1 for unit inputs; side 0 maps 1 to weight 1, side 1 maps -1
            // to weight 1, and the opposite side gets 0.
            double sideWeight = side == 0 ? (side2d + 1.0) * 0.5 : (1.0 - side2d) * 0.5;
            // Lookahead grows from 5 to 10 ticks with the side weight; velocity 0.3 at weight 1
            // predicts 3 blocks ahead.
            Vec3 predicted = target.m_20182_().m_82549_(sample.velocity.m_82490_(5.0 + sideWeight * 5.0));
            Vec3 predictedRelative = horizontal(predicted.m_82546_(s.horse.m_20182_()));
            double predictedDistance = predictedRelative.m_82553_();
            // Rejects points too close, beyond glaive reach, more than 3 blocks apart in height,
            // clearly behind (dot below -0.22), or with blocks in the way.
            if (predictedDistance < 0.05 || predictedDistance > GLAIVE_RADIUS
                    || Math.abs(predicted.f_82480_ - s.horse.m_20186_()) > 3.0
                    || s.forward.m_82526_(predictedRelative.m_82541_()) < -0.22
                    || !lineClear(s.level, s.horse, target, predicted)) {
                continue;
            }
            hit++;
            score += sample.weight;
            if (sample.health <= 18.0F) {
                score += 2.6;
            }
            if (predictedDistance <= 4.0) {
                score += 0.7;
            }
            // Counts the current positions of all samples within 3.5 of the predicted point,
            // possibly including this target.
            score += nearbyCount(s.targets, predicted, 3.5) * 0.28;
        }
        // Example: two hits add 2.7.
        if (hit >= 2) {
            score += 2.0 + hit * 0.35;
        }
        // Example: one 1.7-weight mob at 3 blocks with one neighbour scores 2.68, below 5.0, so it
        // drops to 0.18.
        if (hit == 1 && score < 5.0) {
            score -= 2.5;
        }
        if (s.speed < 0.20) {
            score -= 0.8;
        }
        return hit == 0 ? Double.NEGATIVE_INFINITY : score;
    }

    /**
     * Uses an 8-tick lookahead, 5-block reach and 2.6-block height tolerance.
     */
    private static double stompScore(Snapshot s) {
        int hit = 0;
        int weakHit = 0;
        int sectors = 0;
        boolean[] sectorUsed = new boolean[4];
        double score = 0.0;
        for (TargetSample sample : s.targets) {
            LivingEntity target = sample.entity;
            Vec3 predicted = target.m_20182_().m_82549_(sample.velocity.m_82490_(8.0));
            Vec3 relative = horizontal(predicted.m_82546_(s.horse.m_20182_()));
            if (relative.m_82553_() > STOMP_RADIUS || Math.abs(predicted.f_82480_ - s.horse.m_20186_()) > 2.6
                    || !lineClear(s.level, s.horse, target, predicted)) {
                continue;
            }
            hit++;
            if (sample.weight < 4.0) {
                weakHit++;
            }
            // Quadrant around the horse that this target occupies
            double angle = Math.atan2(relative.f_82481_, relative.f_82479_);
            // atan2 gives -pi to pi; shifting and dividing by pi/2 gives 0 to 4, and the clamp
            // folds exactly 4 into sector 3. Example: offset (1, 1) gives 2.5, sector 2.
            int sector = Mth.m_14045_(Mth.m_14107_((angle + Math.PI) / (Math.PI / 2.0)), 0, 3);
            sectorUsed[sector] = true;
            score += sample.weight * 0.82;
            if (sample.health <= 8.0F) {
                score += 2.2;
            }
            if (sample.burning) {
                score -= 0.45;
            }
        }
        for (boolean used : sectorUsed) {
            if (used) {
                sectors++;
            }
        }
        // Being surrounded on three or more quadrants strongly favours a stomp.
        if (sectors >= 3) {
            score += 7.0;
        }
        if (weakHit >= 3) {
            score += 4.0;
        }
        // Being stalled or slow favours stomping over charging.
        if (s.blockedTicks > 3 || s.speed < 0.18) {
            score += 5.0;
        }
        // An attacker offset that points off to the side of or behind forward adds a bonus.
        if (s.attackDirection.m_82556_() > 0.01 && s.forward.m_82526_(s.attackDirection) < 0.25) {
            score += 3.0;
        }
        if (s.speed > 0.52 && s.blockedTicks == 0) {
            score -= 5.5;
        }
        if (hit == 1) {
            score -= 3.0;
        }
        // A stomp also needs at least one safe exit direction.
        return hit == 0 || !hasStompExit(s) ? Double.NEGATIVE_INFINITY : score;
    }

    /**
     * Aims at the target with the best weight plus 1.7 per neighbour within 5 blocks, the target
     * itself included, and aims 6 blocks past its 8-tick predicted position.
     */
    private static Route bestPassRoute(Snapshot s) {
        TargetSample best = s.targets.stream()
                .max(Comparator.comparingDouble(sample -> sample.weight + nearbyCount(s.targets, sample.entity.m_20182_(), 5.0) * 1.7))
                .orElse(null);
        // Yields a null point when there are no targets.
        if (best == null) {
            return new Route(null, false, 0.0);
        }
        Vec3 predicted = best.entity.m_20182_().m_82549_(best.velocity.m_82490_(8.0));
        Vec3 rawForward = horizontal(predicted.m_82546_(s.horse.m_20182_()));
        Vec3 forward = rawForward.m_82556_() < 0.01 ? s.forward : rawForward.m_82541_();
        Vec3 primary = predicted.m_82549_(forward.m_82490_(6.0));
        Vec3 primaryDirection = primary.m_82546_(s.horse.m_20182_());
        if (routeSafe(s.level, s.horse, primaryDirection, 8.0)) {
            return new Route(primary, true, best.weight + nearbyCount(s.targets, predicted, 5.0));
        }
        // Fallback turns from the snapshot's forward, tried in order, each aiming 10 blocks out
        // with a fixed score of 1.0.
        for (float yaw : new float[] { 42.0F, -42.0F, 76.0F, -76.0F }) {
            Vec3 alternateDirection = rotate(s.forward, yaw);
            if (routeSafe(s.level, s.horse, alternateDirection, 8.0)) {
                return new Route(s.horse.m_20182_().m_82549_(alternateDirection.m_82490_(10.0)), true, 1.0);
            }
        }
        // With no safe direction, the route stays at the horse's own position, unsafe, scored
        // -5.0.
        return new Route(s.horse.m_20182_(), false, -5.0);
    }

    /**
     * Exits are tried straight ahead and at 55 and 105 degrees each way, over 5.5 blocks.
     */
    private static boolean hasStompExit(Snapshot s) {
        for (float yaw : new float[] { 0.0F, 55.0F, -55.0F, 105.0F, -105.0F }) {
            if (routeSafe(s.level, s.horse, rotate(s.forward, yaw), 5.5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rays from 1 block above the horse to the predicted point, raised by up to 1.2 blocks (0.55
     * of the target's height); only block colliders stop it, and fluids are ignored.
     */
    private static boolean lineClear(ServerLevel level, Horse horse, LivingEntity target, Vec3 predicted) {
        Vec3 from = horse.m_20182_().m_82520_(0.0, 1.0, 0.0);
        Vec3 to = predicted.m_82520_(0.0, Math.min(1.2, target.m_20206_() * 0.55), 0.0);
        HitResult result = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, horse));
        return result.m_6662_() == HitResult.Type.MISS;
    }

    private static int findCurrentGroundY(ServerLevel level, Vec3 position, double preferredY) {
        // Starts just below preferredY so a horse standing exactly at 64.0 starts at block 63.
        return findGroundY(level, position, Mth.m_14107_(preferredY - 0.05),
                Math.max(level.m_141937_(), Mth.m_14107_(preferredY - 6.0)));
    }

    private static int findNextGroundY(ServerLevel level, Vec3 position, int previousY) {
        // The search window is clamped to the level's height bounds.
        return findGroundY(level, position, Math.min(level.m_151558_() - 1, previousY + 2),
                Math.max(level.m_141937_(), previousY - 3));
    }

    /**
     * Scans top-down and returns the first block passing the m_60783_ check on its UP face;
     * Integer.MIN_VALUE means none, including when top is below bottom.
     */
    private static int findGroundY(ServerLevel level, Vec3 position, int top, int bottom) {
        for (int y = top; y >= bottom; y--) {
            BlockPos support = BlockPos.m_274561_(position.f_82479_, y, position.f_82481_);
            if (level.m_8055_(support).m_60783_(level, support, Direction.UP)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean incomingProjectile(Projectile projectile, Horse horse, Predicate<LivingEntity> hostile) {
        // A projectile whose living owner is not hostile is ignored; ownerless ones are still
        // considered.
        if (projectile.m_19749_() instanceof LivingEntity owner && !hostile.test(owner)) {
            return false;
        }
        Vec3 velocity = projectile.m_20184_();
        Vec3 toHorse = horse.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        // Needs squared speed above 0.04, squared distance above 0.5, and a heading within about
        // 44 degrees of the horse's centre (cosine 0.72).
        return velocity.m_82556_() > 0.04 && toHorse.m_82556_() > 0.5
                && velocity.m_82541_().m_82526_(toHorse.m_82541_()) > 0.72;
    }

    /**
     * Weights of 4.0 or more count as important elsewhere; below 4.0 counts as a weak hit in
     * stompScore.
     */
    private static double importance(LivingEntity target) {
        if (target instanceof Player) {
            return 6.0;
        }
        if (target instanceof NewKingBossEntity) {
            return 6.0;
        }
        if (target instanceof OldKingdomLegionEntity legion && legion.isChampion()) {
            return 5.0;
        }
        if (target instanceof ExpeditionLegionEntity expedition && expedition.isCaptain()) {
            return 4.5;
        }
        return 1.7;
    }

    private static int nearbyCount(List<TargetSample> targets, Vec3 center, double radius) {
        double radiusSqr = radius * radius;
        int result = 0;
        for (TargetSample sample : targets) {
            if (sample.entity.m_20182_().m_82557_(center) <= radiusSqr) {
                result++;
            }
        }
        return result;
    }

    /**
     * For unit vectors this ranges from -1 to 1; a=(1,0,0) and b=(0,0,1) give 1.
     */
    private static double crossY(Vec3 a, Vec3 b) {
        return a.f_82479_ * b.f_82481_ - a.f_82481_ * b.f_82479_;
    }

    private static Vec3 horizontal(Vec3 value) {
        return new Vec3(value.f_82479_, 0.0, value.f_82481_);
    }

    /**
     * Rotates in the horizontal plane, drops Y and normalizes; (1,0,0) at 90 degrees becomes
     * (0,0,1).
     */
    private static Vec3 rotate(Vec3 vector, float degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(vector.f_82479_ * cos - vector.f_82481_ * sin, 0.0, vector.f_82479_ * sin + vector.f_82481_ * cos).m_82541_();
    }

    enum Action {
        SLASH_LEFT,
        SLASH_RIGHT,
        RE_STOMP,
        HOLD,
        REROUTE
    }

    /**
     * strikeVariant is 0 or 1 for slashes and -1 otherwise; routePoint is null only when there are
     * no targets.
     */
    record Decision(Action action, int strikeVariant, Vec3 routePoint, double score) {
    }

    record Snapshot(ServerLevel level, LivingEntity actor, Horse horse, List<TargetSample> targets,
                    Vec3 forward, double speed, int blockedTicks, boolean incomingProjectile,
                    Vec3 attackDirection) {
        boolean hasEnemies() {
            return !targets.isEmpty();
        }

        /**
         * Distances are squared: any target within 10 blocks interrupts, and within 18 blocks only
         * important targets or mobs targeting the actor do.
         */
        boolean shouldInterruptReturn() {
            if (incomingProjectile || attackDirection.m_82556_() > 0.01) {
                return true;
            }
            for (TargetSample sample : targets) {
                double distance = sample.entity.m_20280_(horse);
                if (distance <= 10.0 * 10.0
                        || (distance <= 18.0 * 18.0
                        && (sample.weight >= 4.0 || sample.entity instanceof Mob mob && mob.m_5448_() == actor))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * velocity holds the capped horizontal motion; weight comes from importance.
     */
    private record TargetSample(LivingEntity entity, Vec3 velocity, double weight, float health, boolean burning) {
    }

    /**
     * safe is false only on the route with no safe direction, scored -5.0.
     */
    private record Route(Vec3 point, boolean safe, double score) {
    }
}
