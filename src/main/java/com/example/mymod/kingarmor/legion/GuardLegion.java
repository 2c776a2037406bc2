/*
 * Bundles a resolved legion's ids and its loaded skeletons; both methods read state only from the
 * leader.
 */
package com.example.mymod.kingarmor.legion;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.monster.Skeleton;

/**
 * A legion as LegionManager.resolve finds it: its id, its owner, its type id, its leader (null when
 * the leader is gone) and its loaded members.
 */
public record GuardLegion(UUID id, UUID ownerId, String type, Skeleton leader, List<Skeleton> members) {
    /** A legion acts only while its leader is loaded and alive. */
    public boolean isOperational() {
        return leader != null && leader.m_6084_();
    }

    /** The command stored on the leader; ESCORT when none is stored. */
    public LegionCommand command() {
        // Needs a non-null leader, so callers should check isOperational or the leader first.
        return LegionCommand.read(leader.getPersistentData());
    }
}
