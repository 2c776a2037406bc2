/*
 * Keeps a legion skeleton in a formation slot around its target and strikes when it is in reach.
 * Each tick it attacks if it is close enough and has line of sight. Otherwise, every few ticks, it
 * recomputes its slot. The slot points from the target toward the owner, or toward the guard
 * itself, rotated by legion type, role, slot number and a per-legion offset, at a range set by
 * role. canTarget decides whether the target stays valid, so the goal drops anything the owner
 * must not fight.
 */
package com.example.mymod.kingarmor.legion;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;

/**
 * Causes legionnaires to perform short melee attacks from formation slots
 * around their target.
 */
final class LegionTacticalAttackGoal extends Goal {
    /**
     * This is the base reach in blocks; half of each hitbox width is added to it at attack time.
     */
    private static final double ATTACK_REACH = 2.35D;
    // Legionnaires should occupy a formation position, not climb onto the foe's hitbox.
    private static final double SLOT_STOP_DISTANCE_SQR = 1.15D * 1.15D;

    private final Skeleton guard;
    /**
     * Counts the ticks until the next slot recompute; it only counts down while the guard is out
     * of reach.
     */
    private int repathDelay;
    /**
     * Counts the ticks until the next swing; it is decremented on every tick.
     */
    private int attackCooldown;

    LegionTacticalAttackGoal(Skeleton guard) {
        this.guard = guard;
        // Claiming MOVE and LOOK keeps other goals with those flags from steering or turning the
        // guard while this goal runs.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return validTarget();
    }

    @Override
    public boolean m_8045_() {
        return validTarget();
    }

    @Override
    public void m_8056_() {
        // Zeroed counters let the first tick path or swing at once.
        repathDelay = 0;
        attackCooldown = 0;
        guard.m_21561_(true);
    }

    @Override
    public void m_8041_() {
        guard.m_21561_(false);
        guard.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = guard.m_5448_();
        if (target == null) {
            return;
        }
        guard.m_21563_().m_24960_(target, 35.0F, 35.0F);
        if (attackCooldown > 0) {
            attackCooldown--;
        }

        double distance = guard.m_20280_(target);
        // Two mobs of width 0.6 give 2.35 + 0.3 + 0.3 = 2.95 blocks. The squared distance is
        // compared against 2.95² ≈ 8.7.
        double reach = ATTACK_REACH + guard.m_20205_() * 0.5D + target.m_20205_() * 0.5D;
        if (distance <= reach * reach && guard.m_21574_().m_148306_(target)) {
            guard.m_21573_().m_26573_();
            if (attackCooldown <= 0) {
                guard.m_6674_(InteractionHand.MAIN_HAND);
                guard.m_7327_(target);
                LegionRole role = role();
                // Leaders and vanguards swing every 17 ticks and the other roles every 20, before
                // the goal's tick adjustment.
                attackCooldown = m_183277_(role == LegionRole.LEADER
                                || role == LegionRole.VANGUARD ? 17 : 20);
            }
            return;
        }

        if (--repathDelay > 0) {
            return;
        }
        // Slightly staggered refresh prevents an entire squad from thinking on the
        // same tick while still updating moving targets several times per second.
        repathDelay = m_183277_(6 + guard.m_217043_().m_188503_(5));
        Vec3 slot = engagementPosition(target);
        // Within 1.15 blocks of the slot the guard stands still instead of circling it.
        if (guard.m_20238_(slot) <= SLOT_STOP_DISTANCE_SQR) {
            guard.m_21573_().m_26573_();
            return;
        }
        double speed = switch (role()) {
            case LEADER -> 1.24D;
            case VANGUARD -> 1.28D;
            case GUARD -> 1.18D;
            case SUPPORT -> 1.10D;
        };
        // The direct chase happens only beyond 5 blocks, since 25 is 5 squared; nearer than that,
        // an unreachable slot gets no fallback path.
        if (!guard.m_21573_().m_26519_(slot.f_82479_, slot.f_82480_,
                slot.f_82481_, speed) && distance > 25.0D) {
            // Direct navigation is only a fallback when the slot cannot be reached
            // from afar; the slot remains the normal objective.
            guard.m_21573_().m_5624_(target, speed);
        }
    }

    private boolean validTarget() {
        LivingEntity target = guard.m_5448_();
        return target != null
                && target.m_6084_()
                && target.m_9236_() == guard.m_9236_()
                && LegionRelations.canTarget(guard, target);
    }

    /**
     * For example, a guard in slot 3 gets alternatingIndex -2, so its role angle is -34°. Its
     * range is 2.45 + 0 × 0.28 = 2.45 blocks, because 3 mod 3 is 0.
     */
    private Vec3 engagementPosition(LivingEntity target) {
        Vec3 forward = resolveKingDirection(target);
        LegionType type = LegionType.fromId(
                guard.getPersistentData().m_128461_("LegionType"));
        LegionRole role = role();
        int slot = guard.getPersistentData().m_128451_("fantasyweapons:formation_slot");
        int legionHash = guard.getPersistentData().m_128403_("fantasyweapons:legion_id")
                ? guard.getPersistentData().m_128342_("fantasyweapons:legion_id").hashCode()
                : guard.m_20148_().hashCode();
        // Each legion type approaches from its own sector around the target.
        double typeAngle = switch (type) {
            case JINJUN -> 0.0D;
            case YUESHEN -> Math.toRadians(105.0D);
            case HUGUAN -> Math.toRadians(-105.0D);
        };
        // Roles spread within the sector: the leader sits centrally, vanguards and
        // supports take alternating sides, guards fan out in an arc.
        double roleAngle = switch (role) {
            case LEADER -> 0.0D;
            case VANGUARD -> Math.toRadians((slot & 1) == 0 ? -18.0D : 18.0D);
            case GUARD -> Math.toRadians(alternatingIndex(slot) * 17.0D);
            case SUPPORT -> Math.toRadians((slot & 1) == 0 ? -34.0D : 34.0D);
        };
        // A stable per-legion offset keeps separate legions apart without
        // letting the assignment jump every AI tick.
        double seed = Math.toRadians(Math.floorMod(legionHash, 31) - 15);
        Vec3 direction = rotate(forward, typeAngle + roleAngle + seed);
        double range = switch (role) {
            case LEADER -> 2.65D;
            case VANGUARD -> 2.20D;
            case GUARD -> 2.45D + Math.floorMod(slot, 3) * 0.28D;
            case SUPPORT -> 3.45D;
        };
        return target.m_20182_().m_82549_(direction.m_82490_(range));
    }

    /**
     * If the owner is online in the same level, the formation faces from the target toward the
     * owner; otherwise it faces toward the guard. Vectors are flattened to the horizontal plane. A
     * squared length of 0.01 or less counts as zero, and when both fail the direction is +z.
     */
    private Vec3 resolveKingDirection(LivingEntity target) {
        if (guard.m_9236_() instanceof ServerLevel level && guard.getPersistentData().m_128403_("OwnerUUID")) {
            ServerPlayer owner = level.m_7654_().m_6846_()
                    .m_11259_(guard.getPersistentData().m_128342_("OwnerUUID"));
            if (owner != null && owner.m_9236_() == level) {
                Vec3 toOwner = owner.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (toOwner.m_82556_() > 0.01D) {
                    return toOwner.m_82541_();
                }
            }
        }
        Vec3 toGuard = guard.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        return toGuard.m_82556_() > 0.01D ? toGuard.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    private LegionRole role() {
        return LegionRole.fromId(
                guard.getPersistentData().m_128461_("fantasyweapons:legion_role"));
    }

    /**
     * Slot 0 gives 0, 1 gives -1, 2 gives +1, 3 gives -2 and 4 gives +2, so successive slots
     * alternate sides and move further out.
     */
    private static int alternatingIndex(int slot) {
        int magnitude = (slot + 1) / 2;
        return (slot & 1) == 0 ? magnitude : -magnitude;
    }

    /**
     * Rotates in the x-z plane about the vertical axis; the result always has y = 0.
     */
    private static Vec3 rotate(Vec3 vector, double radians) {
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(vector.f_82479_ * cos - vector.f_82481_ * sin, 0.0D,
                vector.f_82479_ * sin + vector.f_82481_ * cos);
    }
}
