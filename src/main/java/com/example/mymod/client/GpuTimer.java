/*
 * Measures the GPU time of named render sections with OpenGL TIME_ELAPSED queries, but only when
 * the FW_GPU_TIMER environment variable is "1". Callers wrap work in begin and end on the render
 * thread. Each section lazily gets four query ids in a ring, so results can be read a couple of
 * frames later without stalling. At the start of every render frame, frame advances the counter,
 * collects finished results into per-section stats and the optional listener, logs average and
 * maximum milliseconds every five seconds, and releases all queries once no level is loaded. Only
 * one scope can be open at a time.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GpuTimer {
    /**
     * frame is the counter value when the query began, not when its result was read.
     */
    public record Sample(GpuTimerData.Section section, long frame, long nanoseconds) {
    }

    /**
     * Read once at class load. When it is false, every public method returns at once and State is
     * never touched.
     */
    private static final boolean ENABLED = "1".equals(System.getenv("FW_GPU_TIMER"));
    private static final int SLOTS = 4;
    private static final long LOG_NS = 5_000_000_000L;
    /**
     * Holds at most one listener: a new call replaces the previous one, and null stops
     * notifications.
     */
    private static Consumer<Sample> listener;

    private GpuTimer() {
    }

    public static void listener(Consumer<Sample> newListener) {
        listener = newListener;
    }

    public static long frameNumber() {
        return ENABLED ? State.frame : 0;
    }

    private static final class Queries {
        final int[] ids = new int[SLOTS];
        final GpuTimerData.Ring ring = new GpuTimerData.Ring(SLOTS);
        final GpuTimerData.Stats stats = new GpuTimerData.Stats();
        /**
         * The frame in which each slot's query began, copied into the Sample when the result is
         * read.
         */
        final long[] frames = new long[SLOTS];
    }

    /**
     * A holder class, so its logger and lastLog are only set up on first use, and the first
     * summary comes five seconds after that.
     */
    private static final class State {
        static final Logger LOGGER = LogUtils.getLogger();
        static final GpuTimerData.Section[] SECTIONS = GpuTimerData.Section.values();
        static final Queries[] QUERIES = new Queries[SECTIONS.length];
        static boolean checked;
        static boolean disabled;
        static boolean warnedOverlap;
        static Queries active;
        static long frame;
        static long lastLog = System.nanoTime();
    }

    public static boolean begin(GpuTimerData.Section section) {
        if (!ENABLED) {
            return false;
        }
        RenderSystem.assertOnRenderThread();
        if (!supported()) {
            return false;
        }
        // Refuses when another scope of this class is open or any other TIME_ELAPSED query is
        // active in GL, because only one such query can run at a time. Call end only after begin
        // returned true: if begin refused because a scope was open, end would close that outer
        // scope.
        if (State.active != null || GL33.glGetQueryi(GL33.GL_TIME_ELAPSED, GL33.GL_CURRENT_QUERY) != 0) {
            if (!State.warnedOverlap) {
                State.warnedOverlap = true;
                State.LOGGER.warn("GPU timer: overlapping TIME_ELAPSED scope ignored (warning once).");
            }
            return false;
        }
        Queries queries = State.QUERIES[section.ordinal()];
        if (queries == null) {
            queries = new Queries();
            // Stored before the ids are generated, so that on failure release can find and delete
            // the ids already created.
            State.QUERIES[section.ordinal()] = queries;
            for (int index = 0; index < SLOTS; index++) {
                queries.ids[index] = GL33.glGenQueries();
                if (queries.ids[index] == 0) {
                    disable("query allocation failed");
                    release();
                    return false;
                }
            }
        }
        // -1 means all four slots are still waiting for results, and this section is then not
        // timed for this frame.
        int slot = queries.ring.acquire(State.frame);
        if (slot < 0) {
            return false;
        }
        queries.frames[slot] = State.frame;
        GL33.glBeginQuery(GL33.GL_TIME_ELAPSED, queries.ids[slot]);
        State.active = queries;
        return true;
    }

    public static void end() {
        if (!ENABLED) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        if (State.active == null) {
            return;
        }
        GL33.glEndQuery(GL33.GL_TIME_ELAPSED);
        State.active = null;
    }

    private static boolean supported() {
        if (!State.checked) {
            State.checked = true;
            if (!GL.getCapabilities().OpenGL33 || GL33.glGetQueryi(GL33.GL_TIME_ELAPSED, GL33.GL_QUERY_COUNTER_BITS) == 0) {
                disable("OpenGL 3.3 elapsed timer queries unavailable");
            }
        }
        return !State.disabled;
    }

    private static void disable(String reason) {
        State.disabled = true;
        State.LOGGER.warn("GPU timer disabled: {}; rendering continues without GPU timings.", reason);
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (!ENABLED) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // Only the START phase counts, so State.frame advances once per rendered frame.
        if (event.phase != TickEvent.Phase.START || State.disabled) {
            return;
        }
        State.frame++;
        for (int sectionIndex = 0; sectionIndex < State.QUERIES.length; sectionIndex++) {
            Queries queries = State.QUERIES[sectionIndex];
            if (queries == null) {
                continue;
            }
            for (int slot = 0; slot < SLOTS; slot++) {
                // A slot is read only once at least two frames have passed since it began (begun
                // in frame 10, it is first checked in frame 12) and only if GL reports the result
                // available, because reading GL_QUERY_RESULT earlier would block until the GPU
                // finishes.
                if (!queries.ring.readable(slot, State.frame)
                        || GL33.glGetQueryObjecti(queries.ids[slot], GL33.GL_QUERY_RESULT_AVAILABLE) == 0) {
                    continue;
                }
                long nanoseconds = GL33.glGetQueryObjectui64(queries.ids[slot], GL33.GL_QUERY_RESULT);
                queries.stats.add(nanoseconds);
                if (listener != null) {
                    listener.accept(new Sample(State.SECTIONS[sectionIndex], queries.frames[slot], nanoseconds));
                }
                // Freeing the slot lets acquire reuse it. Slots that are not yet readable stay
                // pending and are retried next frame.
                queries.ring.release(slot);
            }
        }
        long now = System.nanoTime();
        // Each entry reads like bloom=0.412/1.030 (average/maximum in ms), or n/a for a section
        // with no samples. Locale.ROOT keeps a dot as the decimal separator, and the stats are
        // cleared so each line covers only its own window.
        if (now - State.lastLog >= LOG_NS) {
            StringBuilder line = new StringBuilder("GPU MS");
            for (int sectionIndex = 0; sectionIndex < State.QUERIES.length; sectionIndex++) {
                Queries queries = State.QUERIES[sectionIndex];
                line.append(' ').append(State.SECTIONS[sectionIndex].label()).append('=');
                if (queries == null || queries.stats.count() == 0) {
                    line.append("n/a");
                } else {
                    line.append(String.format(Locale.ROOT, "%.3f/%.3f",
                            queries.stats.averageMs(), queries.stats.maximumMs()));
                }
                if (queries != null) {
                    queries.stats.clear();
                }
            }
            State.LOGGER.info("{}", line);
            State.lastLog = now;
        }
        // Free the GL queries once no level is loaded.
        if (Minecraft.m_91087_().f_91073_ == null) {
            // begin allocates new query ids for a section on its next call, and any unread results
            // are discarded.
            release();
        }
    }

    public static void release() {
        if (!ENABLED) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // Ends any open query first, so its id is not deleted while still active.
        end();
        for (int sectionIndex = 0; sectionIndex < State.QUERIES.length; sectionIndex++) {
            Queries queries = State.QUERIES[sectionIndex];
            if (queries == null) {
                continue;
            }
            for (int id : queries.ids) {
                if (id != 0) {
                    GL33.glDeleteQueries(id);
                }
            }
            // Nulling the entry makes begin build a fresh Queries next time. The disabled flag is
            // left unchanged.
            State.QUERIES[sectionIndex] = null;
        }
    }
}
