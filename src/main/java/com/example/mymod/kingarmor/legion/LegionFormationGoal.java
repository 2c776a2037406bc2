/*
 * Movement goal that keeps a legion guard in its slot of a formation trailing an anchor point.
 * Each check resolves a context from the guard's persistent data: the leader via KingGuardTracker,
 * the leader's LegionCommand, and an anchor. The anchor is the leader's hold position under HOLD
 * and otherwise the owner's position. The slot number picks an offset rotated by a yaw shared on
 * the leader's data, and the goal paths or, from far enough, teleports to the result. Arena battle
 * mode, LegionSocialManager suspension or a non-null m_5448_ keep it idle.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.legion.social.LegionSocialManager;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LegionFormationGoal extends Goal {
    /**
     * The goal starts beyond 3 blocks (9.0 = 3²) but keeps running until within 1.75 (3.0625), so
     * a guard near the edge does not flicker on and off.
     */
    private static final double START_DISTANCE_SQR = 9.0;
    private static final double STOP_DISTANCE_SQR = 3.0625;
    private static final double FORMATION_HEADING_DISTANCE_SQR = 4.0;
    private static final double TELEPORT_DISTANCE_SQR = 32.0 * 32.0;

    private final Skeleton guard;
    private int pathCooldown;

    public LegionFormationGoal(Skeleton guard) {
        this.guard = guard;
        // Only MOVE is claimed, so goals using other flags can run alongside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (isArenaBattleMode() || LegionSocialManager.suspendsFormation(guard)) {
            return false;
        }
        // An absent destination means there is nothing to do.
        return guard.m_5448_() == null && destination().filter(this::isFarEnough).isPresent();
    }

    @Override
    public boolean m_8045_() {
        if (isArenaBattleMode() || LegionSocialManager.suspendsFormation(guard)) {
            return false;
        }
        // An empty destination maps to false, so losing the leader, or the owner outside HOLD,
        // ends the goal.
        return guard.m_5448_() == null
                && destination().map(point -> guard.m_20238_(point) > STOP_DISTANCE_SQR).orElse(false);
    }

    @Override
    public void m_8056_() {
        // Zero makes the first tick path at once, since the pre-decrement gives -1.
        pathCooldown = 0;
    }

    @Override
    public void m_8041_() {
        guard.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // Rechecked every tick because these states can begin mid-run; the continue check repeats
        // the same test and ends the goal.
        if (isArenaBattleMode() || LegionSocialManager.suspendsFormation(guard)) {
            guard.m_21573_().m_26573_();
            return;
        }
        Optional<Vec3> destination = destination();
        if (destination.isEmpty()) {
            return;
        }
        Vec3 target = destination.get();
        // Inside 1.75 blocks the guard halts instead of re-pathing to the same point.
        if (guard.m_20238_(target) <= STOP_DISTANCE_SQR) {
            guard.m_21573_().m_26573_();
            return;
        }
        if (--pathCooldown > 0) {
            return;
        }
        pathCooldown = this.m_183277_(10);
        boolean standard = guard.getPersistentData().m_128471_("fantasyweapons:army_standard_legion");
        // Example: an ordinary guard 40 blocks off (1600 ≥ 1024) tries to teleport, while an
        // army-standard guard keeps pathing until it is 128 blocks off.
        double teleportDistance = standard ? 128.0 * 128.0 : TELEPORT_DISTANCE_SQR;
        // A failed teleport falls through to pathing at speed 1.25.
        if (guard.m_20238_(target) >= teleportDistance && trySafeTeleport(target)) {
            return;
        }
        guard.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 1.25);
    }

    private boolean isFarEnough(Vec3 target) {
        return guard.m_20238_(target) > START_DISTANCE_SQR;
    }

    /**
     * True only when the owner is online in this same level and NewKingArena reports legion battle
     * mode for them.
     */
    private boolean isArenaBattleMode() {
        if (!(guard.m_9236_() instanceof ServerLevel level)
                || !guard.getPersistentData().m_128403_("OwnerUUID")) {
            return false;
        }
        ServerPlayer owner = level.m_7654_().m_6846_()
                .m_11259_(guard.getPersistentData().m_128342_("OwnerUUID"));
        return owner != null && owner.m_9236_() == level && NewKingArena.isLegionBattleMode(owner);
    }

    private Optional<Vec3> destination() {
        if (!(guard.m_9236_() instanceof ServerLevel level)
                || !guard.getPersistentData().m_128403_("fantasyweapons:legion_id")
                || !guard.getPersistentData().m_128403_("OwnerUUID")) {
            return Optional.empty();
        }

        UUIDContext context = resolveContext(level);
        if (context == null) {
            return Optional.empty();
        }

        int slot = guard.getPersistentData().m_128451_("fantasyweapons:formation_slot");
        // Under HOLD, slot 0 stands exactly on the hold point while the other slots form up around
        // it.
        if (context.command() == LegionCommand.HOLD && slot == 0) {
            return Optional.of(context.anchor());
        }

        double[] offset = formationOffset(slot);
        double yaw = Math.toRadians(context.yaw());
        // Yaw 0 gives forward (0,0,1) and right (1,0,0), so slot 3's offset (3,-6) lands at
        // anchor+(3,0,-6). At yaw 90, forward is (-1,0,0) and right is (0,0,1), so slot 1's offset
        // (-3,-6) lands at anchor+(6,0,-3).
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 target = context.anchor()
                .m_82549_(right.m_82490_(offset[0]))
                .m_82549_(forward.m_82490_(offset[1]));
        return Optional.of(target);
    }

    /**
     * Null, meaning no destination, when there is no stored leader, the leader is untracked or in
     * another level, or, outside HOLD, the owner is offline or elsewhere.
     */
    private UUIDContext resolveContext(ServerLevel level) {
        CompoundTag data = guard.getPersistentData();
        if (!data.m_128403_("fantasyweapons:legion_leader")) {
            return null;
        }

        UUID leaderId = data.m_128342_("fantasyweapons:legion_leader");
        Skeleton leader = KingGuardTracker.find(leaderId).orElse(null);
        if (leader == null || leader.m_9236_() != level) {
            return null;
        }

        LegionCommand command = LegionCommand.read(leader.getPersistentData());
        // HOLD passes no owner, so the owner need not be online and the heading is not re-aimed
        // while holding.
        if (command == LegionCommand.HOLD) {
            BlockPos holdPosition = LegionManager.holdPosition(leader);
            return new UUIDContext(Vec3.m_82539_(holdPosition), formationYaw(leader, null), command);
        }

        UUID ownerId = data.m_128342_("OwnerUUID");
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null || owner.m_9236_() != level) {
            return null;
        }
        return new UUIDContext(owner.m_20182_(), formationYaw(leader, owner), command);
    }

    /**
     * The yaw lives on the leader's data, so all its guards share one heading; the first guard to
     * see 2 blocks of owner travel turns the formation for every guard.
     */
    private static float formationYaw(Skeleton leader, ServerPlayer owner) {
        CompoundTag data = leader.getPersistentData();
        if (!data.m_128441_("fantasyweapons:formation_yaw")) {
            // The first heading copies the owner's m_146908_, or the leader's under HOLD; an
            // anchor is recorded only when there is an owner.
            float initial = owner == null ? leader.m_146908_() : owner.m_146908_();
            data.m_128350_("fantasyweapons:formation_yaw", initial);
            if (owner != null) {
                data.m_128347_("fantasyweapons:formation_anchor_x", owner.m_20185_());
                data.m_128347_("fantasyweapons:formation_anchor_z", owner.m_20189_());
            }
            return initial;
        }

        // Re-aim the formation along the owner's movement once they have moved far enough from the last anchor.
        if (owner != null) {
            boolean hasAnchor = data.m_128441_("fantasyweapons:formation_anchor_x")
                    && data.m_128441_("fantasyweapons:formation_anchor_z");
            double anchorX = hasAnchor
                    ? data.m_128459_("fantasyweapons:formation_anchor_x")
                    : owner.m_20185_();
            double anchorZ = hasAnchor
                    ? data.m_128459_("fantasyweapons:formation_anchor_z")
                    : owner.m_20189_();
            double movedX = owner.m_20185_() - anchorX;
            double movedZ = owner.m_20189_() - anchorZ;
            if (hasAnchor && movedX * movedX + movedZ * movedZ >= FORMATION_HEADING_DISTANCE_SQR) {
                // This gives the yaw whose forward vector points along the travel. Moving 2 blocks
                // toward +X gives atan2(-2,0) = -90°, and (-sin, 0, cos) becomes (1,0,0).
                float yaw = (float) Math.toDegrees(Math.atan2(-movedX, movedZ));
                data.m_128350_("fantasyweapons:formation_yaw", yaw);
                data.m_128347_("fantasyweapons:formation_anchor_x", owner.m_20185_());
                data.m_128347_("fantasyweapons:formation_anchor_z", owner.m_20189_());
            } else if (!hasAnchor) {
                data.m_128347_("fantasyweapons:formation_anchor_x", owner.m_20185_());
                data.m_128347_("fantasyweapons:formation_anchor_z", owner.m_20189_());
            }
        }
        return data.m_128457_("fantasyweapons:formation_yaw");
    }

    /**
     * Offsets are (right, forward) in blocks, with negative forward meaning behind the anchor.
     * Slot 0 stands alone 5 back, followed by rows of three at 6, four at 8 and two at 10.
     */
    private static double[] formationOffset(int slot) {
        return switch (slot) {
            case 0 -> new double[] {0.0, -5.0};
            case 1 -> new double[] {-3.0, -6.0};
            case 2 -> new double[] {0.0, -6.0};
            case 3 -> new double[] {3.0, -6.0};
            case 4 -> new double[] {-4.5, -8.0};
            case 5 -> new double[] {-1.5, -8.0};
            case 6 -> new double[] {1.5, -8.0};
            case 7 -> new double[] {4.5, -8.0};
            case 8 -> new double[] {-2.0, -10.0};
            case 9 -> new double[] {2.0, -10.0};
            // Higher slots form a column (slot 10 is 12 back); negatives land here too, so slot -1
            // gives (0,10), ahead of the anchor.
            default -> new double[] {0.0, -10.0 - (slot - 9) * 2.0};
        };
    }

    /**
     * Tries heights from one above down to one below the target, with squares of radius 0 to 2 at
     * each height, and re-visits inner cells. Takes the first spot passing both checks, after at
     * most 105 checks.
     */
    private boolean trySafeTeleport(Vec3 target) {
        BlockPos center = BlockPos.m_274446_(target);
        for (int dy = 1; dy >= -1; dy--) {
            for (int radius = 0; radius <= 2; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        BlockPos feet = center.m_7918_(dx, dy, dz);
                        // Shifts the current m_20191_ box to sit centered on the candidate, so the
                        // collision test uses the guard's real size there.
                        AABB box = guard.m_20191_().m_82386_(
                                feet.m_123341_() + 0.5 - guard.m_20185_(),
                                feet.m_123342_() - guard.m_20186_(),
                                feet.m_123343_() + 0.5 - guard.m_20189_());
                        // The block below the feet must pass m_60804_ and the shifted box must
                        // pass m_45756_.
                        if (guard.m_9236_().m_8055_(feet.m_7495_()).m_60804_(guard.m_9236_(), feet.m_7495_())
                                && guard.m_9236_().m_45756_(guard, box)) {
                            // Keeps the current rotation values and clears the old path, which
                            // started from the previous position.
                            guard.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, guard.m_146908_(), guard.m_146909_());
                            guard.m_21573_().m_26573_();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Result of resolveContext: the anchor point, the formation yaw in degrees and the leader's
     * command.
     */
    private record UUIDContext(Vec3 anchor, float yaw, LegionCommand command) {
    }
}
