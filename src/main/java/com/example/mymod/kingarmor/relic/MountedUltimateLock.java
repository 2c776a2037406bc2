/*
 * Gates mounted relic ultimates behind one ready-at game time per user: isReady compares the
 * current game time with it and markFinished sets it. Players store it through PersistedCooldowns.
 * Other entities keep it in their persistent data, where a missing key reads as 0 and so counts as
 * ready.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.playerdata.PersistedCooldowns;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Shared cooldown between mounted relic ultimates. */
public final class MountedUltimateLock {
    private static final String READY_AT_KEY =
            "fantasyweapons:mounted_ultimate_shared_ready_at";
    private static final long SHARED_COOLDOWN_TICKS = 100L; // 5 seconds

    private MountedUltimateLock() {}

    public static boolean isReady(LivingEntity user) {
        long readyAt = user instanceof ServerPlayer player
                ? PersistedCooldowns.deadline(player, READY_AT_KEY)
                : user.getPersistentData().m_128454_(READY_AT_KEY);
        return user.m_9236_().m_46467_() >= readyAt;
    }

    public static void markFinished(LivingEntity user) {
        if (user instanceof ServerPlayer player) {
            PersistedCooldowns.setDeadline(
                    player,
                    READY_AT_KEY,
                    user.m_9236_().m_46467_() + SHARED_COOLDOWN_TICKS
            );
            return;
        }
        // Entities that carry an owner UUID get a random cooldown of 60 to 160 ticks, since
        // nextInt(101) yields 0 to 100; others get the fixed 100.
        long cooldown = user.getPersistentData().m_128403_("OwnerUUID")
                ? 60L + user.m_217043_().m_188503_(101)
                : SHARED_COOLDOWN_TICKS;
        user.getPersistentData().m_128356_(
                READY_AT_KEY,
                user.m_9236_().m_46467_() + cooldown);
    }
}
