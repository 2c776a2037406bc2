/*
 * Feeds the scheduler through real server ticks and checks when each task runs. Detached tasks run
 * by delay and then by scheduling order. A scoped task is lost when its scope closes. A player
 * task either runs its failure callback after a logout or is dropped silently after a trip to
 * another dimension.
 */
package com.example.mymod.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Delayed tasks run by server ticks; a player task is dropped after logout or a dimension change. */
class DelayedTaskSchedulerTest {
    @Test
    void tasksRunOnTheirTickInOrder() {
        List<String> ran = new ArrayList<>();
        // The three tasks are scheduled out of order on purpose: b and c are due later than a, and
        // a is scheduled between them.
        DelayedTaskScheduler.scheduleDetached(2, () -> ran.add("b"));
        DelayedTaskScheduler.scheduleDetached(0, () -> ran.add("a"));
        DelayedTaskScheduler.scheduleDetached(2, () -> ran.add("c"));
        Started.tick(1);
        // A delay of 0 runs on the first tick, and neither delay-2 task has run yet.
        assertEquals(List.of("a"), ran);
        Started.tick(1);
        // Both delay-2 tasks run on the second tick, in the order they were scheduled.
        assertEquals(List.of("a", "b", "c"), ran);
    }

    @Test
    void closedScopeDropsItsTasks() {
        UUID scope = UUID.randomUUID();
        AtomicBoolean ran = new AtomicBoolean();
        DelayedTaskScheduler.openScope(scope);
        DelayedTaskScheduler.scheduleScopedTask(scope, 1, () -> ran.set(true));
        // The scope is closed before any tick passes, so the task scheduled one tick out is still
        // pending. The two ticks that follow pass its due tick, yet it never runs.
        DelayedTaskScheduler.closeScope(scope);
        Started.tick(2);
        assertFalse(ran.get());
    }

    @Test
    void loggedOutPlayersTaskEndsInItsTerminalFailure() {
        ServerPlayer guest = new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        Started.server().m_6846_().m_11261_(new Connection(PacketFlow.SERVERBOUND), guest);
        AtomicBoolean ran = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        DelayedTaskScheduler.scheduleActivePlayerTask(guest, 2, p -> ran.set(true), () -> failed.set(true));
        // The guest logs out before the task's due tick, while the task is still pending.
        Started.server().m_6846_().m_11286_(guest);
        Started.tick(2);
        assertFalse(ran.get());
        // Only the failure callback ran: the task body never saw the logged-out player.
        assertTrue(failed.get());
    }

    @Test
    void playerTaskIsDroppedAfterDimensionChange() {
        ServerPlayer player = Started.player();
        ServerLevel home = Started.level();
        // the nether: the mod's arena dimensions refuse a traveller it didn't send there
        ServerLevel other = Started.server().m_129880_(net.minecraft.world.level.Level.f_46429_);
        AtomicBoolean kept = new AtomicBoolean();
        AtomicBoolean dropped = new AtomicBoolean();
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 1, p -> kept.set(true));
        Started.tick(1);
        // This first task shows that a player task runs when nothing about the player has changed,
        // so the next check's result comes from the trip alone.
        assertTrue(kept.get());
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 1, p -> dropped.set(true));
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_8999_(other, 0, 100, 0, 0, 0);
        // The player returns to the same level and the same coordinates, yet the round trip
        // through the nether still counts as a dimension change.
        player.m_8999_(home, x, y, z, 0, 0);
        Started.tick(1);
        // dropped is set only by the task body, so false means the task was never run.
        assertFalse(dropped.get());
    }
}
