/*
 * Runs deferred actions on the server, counting its own ticks at the end of each server tick.
 * Tasks share one priority queue ordered by due tick, then by submission sequence; tick() drains
 * due tasks under the class lock and runs them outside it. Scoped tasks need their scope open at
 * submit and run time and are purged when it closes. Player and entity tasks re-resolve their
 * target at run time and are skipped, or report failure, if it no longer matches. Server stop
 * clears all state and restarts both counters.
 */
package com.example.mymod.server;

import com.example.mymod.dungeon.DungeonParticipation;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** 按服务端 tick 执行的延迟任务调度器。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DelayedTaskScheduler {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final PriorityQueue<ScheduledTask> TASKS = new PriorityQueue<>();
    private static final Set<UUID> ACTIVE_SCOPES = new HashSet<>();
    /**
     * Holds a session token per player instance. It is removed on dimension change or logout, so
     * tasks captured before then stop matching, and it is weakly keyed so dropped instances leave
     * the map.
     */
    private static final Map<ServerPlayer, Object> PLAYER_SESSIONS = new WeakHashMap<>();
    private static long currentTick;
    private static long nextSequence;

    private DelayedTaskScheduler() {
    }

    /** 延迟至少一个服务端游戏 tick。 */
    public static synchronized void scheduleDetached(long delayTicks, Runnable action) {
        // The delay is clamped to at least 1. At currentTick 10, delay 0 or 1 both give due tick
        // 11, which the next tick() reaches after incrementing.
        long dueTick = currentTick + Math.max(1, delayTicks);
        TASKS.add(new ScheduledTask(dueTick, nextSequence++, null, action));
    }

    /** 为玩家安排延迟任务；到期时玩家实例、维度、会话与作用域须仍一致，否则跳过。 */
    public static void scheduleActivePlayerTask(ServerPlayer player, long delayTicks,
            Consumer<ServerPlayer> action) {
        PlayerOwner owner = capturePlayer(player);
        // If the player's dungeon scope is already inactive here, scheduleScopedTask drops the
        // task silently and the action never runs.
        scheduleOwnedTask(owner.scope(), delayTicks, owner::resolve, action);
    }

    /** 为玩家安排延迟任务；若到期时玩家已不再符合所记维度/会话/作用域，则执行调用方提供的终态。 */
    public static void scheduleActivePlayerTask(ServerPlayer player, long delayTicks,
            Consumer<ServerPlayer> action, Runnable terminalFailure) {
        PlayerOwner owner = capturePlayer(player);
        // Always queued unscoped, so closing the player's scope does not purge this task. Instead
        // resolve() sees the inactive scope and terminalFailure runs.
        scheduleDetached(delayTicks, () -> {
            ServerPlayer target = owner.resolve();
            if (target == null) {
                terminalFailure.run();
            } else {
                action.accept(target);
            }
        });
    }

    private static PlayerOwner capturePlayer(ServerPlayer player) {
        return new PlayerOwner(
                player.m_284548_(),
                player.m_20148_(),
                new WeakReference<>(player),
                PLAYER_SESSIONS.computeIfAbsent(player, ignored -> new Object()),
                DungeonParticipation.taskScope(player.m_20148_()).orElse(null));
    }

    private record PlayerOwner(
            ServerLevel level,
            UUID playerId,
            WeakReference<ServerPlayer> expectedInstance,
            Object session,
            @Nullable UUID scope) {
        ServerPlayer resolve() {
            ServerPlayer current = level.m_7654_().m_6846_().m_11259_(playerId);
            // Rejects a different instance with the same UUID, a removed or dead player, another
            // level, a renewed session token, a changed dungeon scope, or a scope that has since
            // closed.
            if (current == null || current != expectedInstance.get() || current.m_213877_()
                    || !current.m_6084_() || current.m_284548_() != level
                    || PLAYER_SESSIONS.get(current) != session
                    || !Objects.equals(scope, DungeonParticipation.taskScope(playerId).orElse(null))
                    || (scope != null && !DelayedTaskScheduler.isScopeActive(scope))) {
                return null;
            }
            return current;
        }
    }

    @SubscribeEvent
    public static void onPlayerDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PLAYER_SESSIONS.remove(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PLAYER_SESSIONS.remove(player);
    }

    /** 为投射物安排延迟处理；到期时投射物须仍存活且在原服务端维度，ownerId 非空时按作用域调度。 */
    public static <P extends Projectile> void scheduleProjectileTask(
            P projectile, @Nullable UUID ownerId, long delayTicks, Consumer<P> action) {
        scheduleActiveEntityTask(projectile, ownerId, delayTicks, action);
    }

    /** 为实体安排延迟处理，并在执行时重新验证存活与服务端维度；ownerId 非空时按作用域调度。 */
    public static <E extends Entity> void scheduleActiveEntityTask(
            E entity, @Nullable UUID ownerId, long delayTicks, Consumer<E> action) {
        // Entities not on a server level are ignored without scheduling anything.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        WeakReference<E> reference = new WeakReference<>(entity);
        scheduleOwnedTask(ownerId, delayTicks, () -> {
            E current = reference.get();
            // The weak reference means a pending task does not keep the entity alive. A collected,
            // dead, removed or relocated entity resolves to null, and the action is skipped.
            return current == null || !current.m_6084_() || current.m_213877_()
                    || current.m_9236_() != level ? null : current;
        }, action);
    }

    static <T> void scheduleOwnedTask(
            @Nullable UUID ownerId, long delayTicks, Supplier<T> resolver, Consumer<T> action) {
        Runnable run = () -> {
            T target = resolver.get();
            if (target != null) action.accept(target);
        };
        // A null owner means no scope, so closeScope cannot purge the task and it runs whenever
        // the resolver still finds a target.
        if (ownerId == null) {
            scheduleDetached(delayTicks, run);
        } else {
            scheduleScopedTask(ownerId, delayTicks, run);
        }
    }

    /**
     * 开启一个显式作用域。
     */
    public static synchronized void openScope(UUID scopeId) {
        ACTIVE_SCOPES.add(scopeId);
    }

    /**
     * 延迟至少一个服务端游戏 tick。作用域在任务提交和执行时均需处于活动状态。
     */
    public static synchronized void scheduleScopedTask(UUID scopeId, long delayTicks, Runnable action) {
        // Submitting to a closed or never-opened scope drops the action without notice.
        if (!ACTIVE_SCOPES.contains(scopeId)) return;
        long dueTick = currentTick + Math.max(1, delayTicks);
        TASKS.add(new ScheduledTask(dueTick, nextSequence++, scopeId, action));
    }

    /**
     * 关闭作用域并废弃其所有未执行任务。
     */
    public static synchronized void closeScope(UUID scopeId) {
        ACTIVE_SCOPES.remove(scopeId);
        // Purges only tasks still in the queue; tasks already drained this tick are caught by the
        // scope check in tick().
        TASKS.removeIf(task -> scopeId.equals(task.scopeId));
    }

    public static synchronized boolean isScopeActive(UUID scopeId) {
        return ACTIVE_SCOPES.contains(scopeId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tick();
    }

    static void tick() {
        List<ScheduledTask> due = new ArrayList<>();
        synchronized (DelayedTaskScheduler.class) {
            currentTick++;
            // Draining finishes before any action runs. Tasks those actions schedule get a due
            // tick past the current one, so they wait for a later tick.
            while (!TASKS.isEmpty() && TASKS.peek().dueTick <= currentTick) {
                due.add(TASKS.poll());
            }
        }

        for (ScheduledTask task : due) {
            // Rechecks the scope because an earlier action in this batch may have closed it after
            // draining.
            if (task.scopeId != null && !isScopeActive(task.scopeId)) continue;
            try {
                task.action.run();
            } catch (Exception e) {
                LOGGER.error("Delayed task failed at server tick {}", currentTick, e);
            }
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        // Resets so a later server in the same process starts at tick 0 with no leftover tasks,
        // scopes or sessions.
        TASKS.clear();
        ACTIVE_SCOPES.clear();
        PLAYER_SESSIONS.clear();
        currentTick = 0;
        nextSequence = 0;
    }

    private record ScheduledTask(long dueTick, long sequence, UUID scopeId, Runnable action)
            implements Comparable<ScheduledTask> {
        @Override
        public int compareTo(ScheduledTask other) {
            int byTick = Long.compare(dueTick, other.dueTick);
            // Equal due ticks fall back to the sequence number, so tasks run in submission order.
            return byTick != 0 ? byTick : Long.compare(sequence, other.sequence);
        }
    }
}
