/*
 * Binds delayed trident work to the casting player and their dungeon attempt. A task runs only if,
 * both when scheduled and when it fires, the same online, living player is in the captured level,
 * still in the same attempt, and that attempt is still active.
 */
package com.example.mymod.trident;

import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

record TridentCastScope(ServerPlayer owner, ServerLevel level, UUID attempt) {
    static TridentCastScope capture(ServerPlayer player) {
        // Attempt is null when the player has no dungeon task scope.
        return new TridentCastScope(
                player,
                player.m_284548_(),
                DungeonParticipation.taskScope(player.m_20148_()).orElse(null));
    }

    boolean active() {
        return !owner.m_213877_()
                && owner.m_6084_()
                && owner.m_284548_() == level
                && level.m_7654_().m_6846_().m_11259_(owner.m_20148_()) == owner
                && sameAttempt(
                attempt,
                DungeonParticipation.taskScope(owner.m_20148_()).orElse(null))
                && (attempt == null || DelayedTaskScheduler.isScopeActive(attempt));
    }

    static boolean sameAttempt(UUID first, UUID second) {
        return Objects.equals(first, second);
    }

    /**
     * Nothing is scheduled if the scope is already inactive; tasks without an attempt go to the
     * detached queue.
     */
    void schedule(long delayTicks, Runnable task) {
        if (!active()) {
            return;
        }
        Runnable guarded = () -> {
            if (active()) {
                task.run();
            }
        };
        if (attempt == null) {
            DelayedTaskScheduler.scheduleDetached(delayTicks, guarded);
        } else {
            DelayedTaskScheduler.scheduleScopedTask(
                    attempt, delayTicks, guarded);
        }
    }
}
