/*
 * Times server ticks while city builds run and reports per-build statistics. Each instance joins
 * ACTIVE when it is constructed. The highest-priority START handler records each server's tick
 * start, and the lowest-priority END handler adds that tick's duration to every active instance
 * for the same server. After finish, the next END tick stores a Snapshot in LAST, logs it and
 * drops the instance; cancel drops an instance without a report, and a server stop clears its
 * entries.
 */
package com.example.mymod.unsetting;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class CityBuildMetrics {
    public record Snapshot(boolean dirty, int ticks, double seconds, double tps, double averageMs,
            double p95Ms, double maxMs, double maxStepMs) {}
    /**
     * Keyed by server identity; last returns null until a build on that server has reported.
     */
    private static final Map<MinecraftServer, Snapshot> LAST = new IdentityHashMap<>();
    public static Snapshot last(MinecraftServer s) { return LAST.get(s); }

    private static final List<CityBuildMetrics> ACTIVE = new ArrayList<>();
    private static final Map<MinecraftServer, Long> STARTS = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final boolean dirty;
    private final List<Long> samples = new ArrayList<>();
    private final long started = System.nanoTime();
    private boolean finished;
    /**
     * Package-visible accumulators that are only reported as they stand; the nanosecond totals are
     * printed in milliseconds.
     */
    long ticketNanos, readyNanos, readNanos, writeNanos, seedNanos;
    long stepNanos, maxStepNanos, scanned, changed, skipped, seedChanged;
    int waiting, throttled;

    CityBuildMetrics(MinecraftServer server, boolean dirty) {
        this.server = server;
        this.dirty = dirty;
        ACTIVE.add(this);
    }

    public long ticks() { return samples.size(); }
    void finish() { finished = true; }
    void cancel() { ACTIVE.remove(this); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void start(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) STARTS.put(event.getServer(), System.nanoTime());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void end(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = System.nanoTime();
        // When no start is recorded, the duration is 0.
        long duration = now - STARTS.getOrDefault(event.getServer(), now);
        Iterator<CityBuildMetrics> it = ACTIVE.iterator();
        while (it.hasNext()) {
            CityBuildMetrics m = it.next();
            if (m.server != event.getServer()) continue;
            m.samples.add(duration);
            // The tick after finish is sampled before the report, so samples is never empty in
            // report.
            if (m.finished) {
                m.report(now);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // ACTIVE is being scanned.
                it.remove();
            }
        }
    }

    private void report(long now) {
        List<Long> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        double seconds = (now - started) / 1_000_000_000.0;
        double avg = samples.stream().mapToLong(Long::longValue).average().orElse(0) / 1_000_000.0;
        // p95 takes the floor of (count - 1) * 0.95 as its index into the sorted list, so 21
        // samples give index 19. tps is ticks over wall seconds since construction.
        LAST.put(server, new Snapshot(dirty, samples.size(), seconds, samples.size() / seconds,
                avg, sorted.get((int) ((sorted.size() - 1) * .95)) / 1_000_000.0,
                sorted.get(sorted.size() - 1) / 1_000_000.0, maxStepNanos / 1_000_000.0));
        LogUtils.getLogger().info("CITY PROFILE dirty={} ticks={} wallSeconds={} tps={} avgTickMs={} "
                        + "p95TickMs={} maxTickMs={} stepMs={} maxStepMs={} ticketMs={} readyMs={} readMs={} "
                        + "writeMs={} seedMs={} changed={} seeded={} scanned={} skippedSections={} "
                        + "waitTicks={} throttled={}", dirty, samples.size(), seconds, samples.size() / seconds,
                avg, sorted.get((int) ((sorted.size() - 1) * .95)) / 1_000_000.0,
                sorted.get(sorted.size() - 1) / 1_000_000.0, stepNanos / 1_000_000.0, maxStepNanos / 1_000_000.0,
                ticketNanos / 1_000_000.0, readyNanos / 1_000_000.0, readNanos / 1_000_000.0,
                writeNanos / 1_000_000.0, seedNanos / 1_000_000.0, changed, seedChanged, scanned, skipped,
                waiting, throttled);
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        ACTIVE.removeIf(m -> m.server == event.getServer());
        STARTS.remove(event.getServer());
        LAST.remove(event.getServer());
    }
}
