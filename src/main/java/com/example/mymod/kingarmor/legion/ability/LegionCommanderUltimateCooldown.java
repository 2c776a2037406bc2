/*
 * Keeps a commander's next allowed ultimate time as a game-time value in his persistent data, so
 * it is saved with him. A commander with no stored value is not ready at first: isReady stores now
 * + 80 + a random roll and reports false.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.legion.LegionWarCouncil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.Skeleton;

final class LegionCommanderUltimateCooldown {
    private static final String READY_AT_KEY = "fantasyweapons:legion_active_ready_at";
    private static final long COOLDOWN_TICKS = 600L;

    private LegionCommanderUltimateCooldown() {
    }

    static boolean isReady(Skeleton commander) {
        long now = commander.m_9236_().m_46467_();
        CompoundTag tag = commander.getPersistentData();
        if (!tag.m_128441_(READY_AT_KEY)) {
            tag.m_128356_(READY_AT_KEY, now + 80L + commander.m_217043_().m_188503_(221));
            return false;
        }
        return now >= tag.m_128454_(READY_AT_KEY);
    }

    static boolean tryBegin(Skeleton commander) {
        if (!isReady(commander)) {
            return false;
        }
        // Spends the cooldown by storing now plus COOLDOWN_TICKS passed through
        // LegionWarCouncil.jitter.
        commander.getPersistentData().m_128356_(
                READY_AT_KEY,
                commander.m_9236_().m_46467_()
                        + LegionWarCouncil.jitter(commander.m_217043_(), COOLDOWN_TICKS));
        return true;
    }

    static void rollback(Skeleton commander) {
        // Writing 0 keeps the key present, so the next isReady returns true at once instead of
        // seeding a new delay.
        commander.getPersistentData().m_128356_(READY_AT_KEY, 0L);
    }
}
