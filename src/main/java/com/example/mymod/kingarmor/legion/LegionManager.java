/*
 * Stores legion state as keys in each skeleton's persistent tag and reads it back with the help of
 * KingGuardTracker lookups. initializeMember writes the key set when a member is spawned,
 * setCommand and holdPosition handle the leader's command and stored hold point, and resolve
 * gathers a legion's tracked members into a GuardLegion value. The key constants are also used by
 * the lifecycle handler and member factory, so changing one changes which key existing tags are
 * read under.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.Skeleton;

/** Reads and writes legion membership and command state stored in guard persistent data. */
public final class LegionManager {
    public static final String LEGION_ID_KEY = "fantasyweapons:legion_id";
    public static final String LEADER_UUID_KEY = "fantasyweapons:legion_leader";
    public static final String COMMAND_KEY = "fantasyweapons:legion_command";
    public static final String ROLE_KEY = "fantasyweapons:legion_role";
    public static final String HIGH_RANK_KEY = "fantasyweapons:legion_high_rank";
    public static final String FORMATION_SLOT_KEY = "fantasyweapons:formation_slot";
    public static final String HOLD_X_KEY = "fantasyweapons:legion_hold_x";
    public static final String HOLD_Y_KEY = "fantasyweapons:legion_hold_y";
    public static final String HOLD_Z_KEY = "fantasyweapons:legion_hold_z";

    public static final int FULL_RATE_LEGION_SOFT_LIMIT = 40;

    private LegionManager() {}

    /**
     * Every role stores owner, legion ID, leader UUID, type, role and slot. Only LEADER also gets
     * the leader and high-rank flags, ESCORT as its starting command and the skeleton's
     * m_146908_() value as formation yaw.
     */
    public static void initializeMember(Skeleton skeleton, UUID owner, UUID legionId, UUID leaderId, String legionType,
            LegionRole role, int slot) {
        CompoundTag tag = skeleton.getPersistentData();
        tag.m_128362_("OwnerUUID", owner);
        tag.m_128362_(LEGION_ID_KEY, legionId);
        tag.m_128362_(LEADER_UUID_KEY, leaderId);
        tag.m_128359_("LegionType", legionType);
        tag.m_128359_(ROLE_KEY, role.id());
        tag.m_128405_(FORMATION_SLOT_KEY, slot);
        if (role == LegionRole.LEADER) {
            tag.m_128379_("IsGuardLeader", true);
            tag.m_128379_(HIGH_RANK_KEY, true);
            tag.m_128359_(COMMAND_KEY, LegionCommand.ESCORT.id());
            tag.m_128350_("fantasyweapons:formation_yaw", skeleton.m_146908_());
        }
    }

    public static boolean isHighRank(Skeleton skeleton) {
        CompoundTag tag = skeleton.getPersistentData();
        // The && binds tighter than ||: true if HIGH_RANK_KEY is set, or if the guard is a leader
        // without a legion ID. A promoted successor has a legion ID and no high-rank key, so it is
        // not high rank.
        return tag.m_128471_(HIGH_RANK_KEY) || tag.m_128471_("IsGuardLeader") && !tag.m_128403_(LEGION_ID_KEY);
    }

    public static Optional<GuardLegion> resolve(UUID legionId) {
        List<Skeleton> members = KingGuardTracker.legionMembers(legionId);
        if (members.isEmpty()) return Optional.empty();
        // The leader's tag is the reference when the tracker finds one, otherwise the first
        // member's. The result is empty if there are no members or the reference lacks OwnerUUID.
        // List.copyOf keeps the GuardLegion from sharing the tracker's list.
        Skeleton leader = KingGuardTracker.legionLeader(legionId).orElse(null);
        CompoundTag reference = leader != null ? leader.getPersistentData() : members.get(0).getPersistentData();
        if (!reference.m_128403_("OwnerUUID")) return Optional.empty();
        String type = reference.m_128461_("LegionType");
        return Optional.of(new GuardLegion(legionId, reference.m_128342_("OwnerUUID"), type, leader, List.copyOf(members)));
    }

    public static void setCommand(Skeleton leader, LegionCommand command) {
        CompoundTag tag = leader.getPersistentData();
        tag.m_128359_(COMMAND_KEY, command.id());
        // Only HOLD writes a hold point and yaw. Other commands leave the old hold keys in place,
        // and holdPosition still reads them.
        if (command == LegionCommand.HOLD) {
            BlockPos pos = leader.m_20183_();
            tag.m_128405_(HOLD_X_KEY, pos.m_123341_());
            tag.m_128405_(HOLD_Y_KEY, pos.m_123342_());
            tag.m_128405_(HOLD_Z_KEY, pos.m_123343_());
            tag.m_128350_("fantasyweapons:formation_yaw", leader.m_146908_());
        }
        // Each tracked member, the leader included, has any current target set to null and
        // m_26573_() called on its m_21573_(), so the new command starts with no target carried
        // over.
        if (tag.m_128403_(LEGION_ID_KEY)) {
            for (Skeleton member : KingGuardTracker.legionMembers(tag.m_128342_(LEGION_ID_KEY))) {
                if (member.m_5448_() != null) member.m_6710_(null);
                member.m_21573_().m_26573_();
            }
        }
    }

    public static BlockPos holdPosition(Skeleton leader) {
        CompoundTag tag = leader.getPersistentData();
        // The Y key alone decides. Without it the leader's current block position is returned,
        // even if the X or Z keys exist.
        if (!tag.m_128441_(HOLD_Y_KEY)) return leader.m_20183_();
        return new BlockPos(tag.m_128451_(HOLD_X_KEY), tag.m_128451_(HOLD_Y_KEY), tag.m_128451_(HOLD_Z_KEY));
    }
}
