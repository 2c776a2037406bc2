/*
 * Collects benchmark timings only when FW_DRAGON_PERF_CHECK names a directory; otherwise the
 * recording methods do nothing. A lowest-priority render-tick handler opens a Frame at START, with
 * the interval since the previous frame, and sets its render time at END. Code running between
 * those phases adds CPU section and label timings through start() and cpu(), and tags the frame
 * through path(). GPU samples arrive through a GpuTimer listener and are matched to frames by
 * frame number in BY_ID, while server ticks are timed into a concurrent queue under the scene and
 * tick set by scene(). finish() runs once and writes frames.csv, optional survey.csv,
 * server-ticks.csv, spells.csv and metadata.json.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.dragontongue.DragonPackets;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.slf4j.LoggerFactory;

/**
 * Records per-frame CPU/GPU timings and server tick durations, and writes them as CSV files plus metadata to the
 * directory named by the FW_DRAGON_PERF_CHECK environment variable.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonPerfCheck {
    /**
     * Read once at class load, so ENABLED is fixed for the session and is false when the variable
     * is unset or blank.
     */
    private static final String DIR = System.getenv("FW_DRAGON_PERF_CHECK");
    public static final boolean ENABLED = DIR != null && !DIR.isBlank();
    static final boolean VISUAL = "1".equals(System.getenv("FW_DRAGON_PERF_VISUAL"));
    /**
     * Enables the "_cpu" control-scene convention checked in gpuScene().
     */
    private static final boolean PAIRED = "1".equals(System.getenv("FW_DRAGON_PERF_AB"));
    /** Also writes per-scene label statistics to survey.csv. */
    public static final boolean SURVEY = "1".equals(System.getenv("FW_DRAGON_PERF_SURVEY"));
    /**
     * Caps both held frames and server samples; past it no Frame is created and server samples are
     * dropped.
     */
    private static final int LIMIT = 100_000;
    private static final List<Frame> FRAMES = new ArrayList<>();
    /**
     * Keyed by GpuTimer frame number so GPU samples that arrive later can be attached; entries are
     * never removed before finish.
     */
    private static final Map<Long, Frame> BY_ID = new HashMap<>();
    private static final List<String> SPELLS = new ArrayList<>();
    private record ServerSample(String scene, int tick, double milliseconds) {}
    /**
     * A concurrent queue, so server-tick events can add samples while finish() iterates it.
     */
    private static final ConcurrentLinkedQueue<ServerSample> TICKS = new ConcurrentLinkedQueue<>();
    /**
     * Counts every server tick END, including those past LIMIT.
     */
    private static int serverSamples;
    /**
     * Captured at tick START so a scene change during the tick does not relabel its sample.
     */
    private static String serverScene;
    private static int serverTick;

    /**
     * Volatile because the server tick handler reads these; tick -1 marks frames that survey()
     * skips.
     */
    private static volatile String scene = "loading";
    private static volatile int tick = -1;
    /**
     * Null when no frame is being recorded, which makes path() and cpu() ignore calls.
     */
    private static Frame current;
    /**
     * Zero means there was no recorded frame just before, so the next interval becomes NaN.
     */
    private static long previous;
    private static long renderStart;
    private static long serverStart;
    /**
     * Set once by finish(); both event handlers stop recording afterwards.
     */
    private static volatile boolean finished;

    /**
     * One recorded render frame: cpu and gpu hold summed milliseconds per section, and named holds
     * summed milliseconds per label.
     */
    private static final class Frame {
        final long id;
        final String scene;
        final int tick;
        final double interval;
        double render;
        /**
         * Stays "idle" unless path() is called during the frame.
         */
        String path = "idle";
        final EnumMap<GpuTimerData.Section, Double> cpu = new EnumMap<>(GpuTimerData.Section.class);
        final EnumMap<GpuTimerData.Section, Double> gpu = new EnumMap<>(GpuTimerData.Section.class);
        final Map<String, Double> named = new HashMap<>();

        Frame(long id, String scene, int tick, double interval) {
            this.id = id;
            this.scene = scene;
            this.tick = tick;
            this.interval = interval;
        }
    }

    private DragonPerfCheck() {}

    /**
     * The scene and tick apply to every later frame and server tick until the next call.
     */
    public static void scene(String scene, int tick) {
        if (!ENABLED) return;
        DragonPerfCheck.scene = scene;
        DragonPerfCheck.tick = tick;
    }

    /** In paired runs, scenes ending in "_cpu" are the CPU control. */
    static boolean gpuScene() {
        // False only when enabled, paired and the scene ends in "_cpu": "fall_cpu" gives false,
        // while "fall" gives true.
        return !ENABLED || !PAIRED || !scene.endsWith("_cpu");
    }

    static void path(boolean gpu) {
        if (ENABLED && current != null) current.path = gpu ? "gpu" : "cpu";
    }

    /**
     * Rows beyond the first 1000 are silently dropped.
     */
    static void verse(DragonPackets.Verse verse) {
        if (ENABLED && SPELLS.size() < 1000) {
            SPELLS.add(scene + "," + tick + "," + verse.kind() + "," + verse.verse() + ","
                    + verse.clauses().length + "," + verse.x() + "," + verse.y() + "," + verse.z());
        }
    }

    /**
     * Returns 0 when disabled, which cpu() treats as "no measurement".
     */
    public static long start() { return ENABLED ? System.nanoTime() : 0L; }

    /**
     * Adds the elapsed time both to the section total and to the named map under the section
     * label, so survey.csv includes sections; a start 1.5 ms earlier adds 1.5 to each.
     */
    public static void cpu(GpuTimerData.Section section, long startNanos) {
        if (!ENABLED || current == null || startNanos == 0L) return;
        double ms = (System.nanoTime() - startNanos) / 1_000_000.0;
        current.cpu.merge(section, ms, Double::sum);
        current.named.merge(section.label(), ms, Double::sum);
    }

    /** Records a named phase; durations below 0.004 ms are dropped. */
    public static void cpu(String label, long startNanos) {
        if (!ENABLED || current == null || startNanos == 0L) return;
        double ms = (System.nanoTime() - startNanos) / 1_000_000.0;
        // A 0.003 ms phase is discarded, but a 0.004 ms phase is kept.
        if (ms >= 0.004) current.named.merge(label, ms, Double::sum);
    }

    /**
     * Groups values by scene and then label in TreeMaps so the output rows are sorted; the "frame"
     * label carries frame intervals.
     */
    private static String survey() {
        Map<String, Map<String, List<Double>>> samples = new TreeMap<>();
        for (Frame frame : FRAMES) {
            if (frame.tick < 0) continue;
            Map<String, List<Double>> scene = samples.computeIfAbsent(frame.scene, key -> new TreeMap<>());
            // NaN intervals, from the first frame after a gap, are left out of the statistics.
            if (Double.isFinite(frame.interval)) {
                scene.computeIfAbsent("frame", key -> new ArrayList<>()).add(frame.interval);
            }
            frame.named.forEach((label, value) -> {
                scene.computeIfAbsent(label, key -> new ArrayList<>()).add(value);
            });
        }
        StringBuilder out = new StringBuilder("scene,label,frames,mean_ms,p95_ms,max_ms\n");
        samples.forEach((scene, labels) -> labels.forEach((label, values) -> {
            // Sorting supports the percentile pick. With 100 values, p95 is index 95; with 10
            // values, index 9, which is the maximum. Each list holds at least one value, because a
            // list is only created when a value is added.
            values.sort(null);
            double sum = 0;
            for (double value : values) sum += value;
            out.append(scene).append(',').append(label).append(',').append(values.size()).append(',')
                    .append(String.format(Locale.ROOT, "%.3f,%.3f,%.3f",
                            sum / values.size(),
                            values.get(Math.min(values.size() - 1, (int) (values.size() * 0.95))),
                            values.get(values.size() - 1)))
                    .append('\n');
        }));
        return out.toString();
    }

    /**
     * START installs the GPU listener and opens a frame, and END records the render CPU time for
     * that same frame.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void frame(TickEvent.RenderTickEvent event) {
        if (!ENABLED || finished) return;
        long now = System.nanoTime();
        if (event.phase == TickEvent.Phase.START) {
            GpuTimer.listener(sample -> {
                Frame frame = BY_ID.get(sample.frame());
                if (frame != null) frame.gpu.merge(sample.section(), sample.nanoseconds() / 1_000_000.0, Double::sum);
            });
            renderStart = now;
            // When that client field is null or LIMIT is reached, previous is reset so the next
            // recorded frame gets a NaN interval instead of one spanning the gap.
            if (Minecraft.m_91087_().f_91073_ == null || FRAMES.size() >= LIMIT) {
                previous = 0L;
                current = null;
                return;
            }
            current = new Frame(GpuTimer.frameNumber(), scene, tick,
                    previous == 0L ? Double.NaN : (now - previous) / 1_000_000.0);
            previous = now;
            FRAMES.add(current);
            BY_ID.put(current.id, current);
        } else if (current != null) {
            // Time from this render tick's START to its END.
            current.render = (now - renderStart) / 1_000_000.0;
        }
    }

    /**
     * START records the start time and the current labels; END queues the duration while the
     * counter is below LIMIT.
     */
    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event) {
        if (!ENABLED || finished) return;
        if (event.phase == TickEvent.Phase.START) {
            serverStart = System.nanoTime();
            serverScene = scene;
            serverTick = tick;
        } else if (serverSamples++ < LIMIT) {
            TICKS.add(new ServerSample(serverScene, serverTick,
                    (System.nanoTime() - serverStart) / 1_000_000.0));
        }
    }

    /**
     * Uses a fixed seed and a note describing how the run is set up.
     */
    static void finish() {
        finish(20_261_114L,
                "One warmup per path excluded; scene-local ticks, four FALL and one BURN. "
                        + "Visual runs call the same server speech validation directly and are excluded from FPS reports.");
    }

    /**
     * finished is set before any I/O, so a failed write is not retried, and removing the listener
     * stops GPU samples from changing frames while they are written.
     */
    public static void finish(long seed, String note) {
        if (!ENABLED || finished) return;
        finished = true;
        GpuTimer.listener(null);
        try {
            Path dir = Path.of(DIR);
            Files.createDirectories(dir);
            StringBuilder out = new StringBuilder("scene,tick,frame,interval_ms,render_cpu_ms,path");
            for (GpuTimerData.Section section : GpuTimerData.Section.values()) {
                out.append(",cpu_").append(section.label()).append(",gpu_").append(section.label());
            }
            out.append('\n');
            for (Frame frame : FRAMES) {
                out.append(frame.scene).append(',').append(frame.tick).append(',').append(frame.id).append(',')
                        .append(frame.interval).append(',').append(frame.render).append(',').append(frame.path);
                for (GpuTimerData.Section section : GpuTimerData.Section.values()) {
                    // A section with no sample in this frame leaves an empty cell.
                    out.append(',').append(frame.cpu.containsKey(section) ? frame.cpu.get(section) : "");
                    out.append(',').append(frame.gpu.containsKey(section) ? frame.gpu.get(section) : "");
                }
                out.append('\n');
            }
            Files.writeString(dir.resolve("frames.csv"), out);
            if (SURVEY) Files.writeString(dir.resolve("survey.csv"), survey());
            StringBuilder ticks = new StringBuilder("scene,tick,server_ms\n");
            for (ServerSample sample : TICKS) {
                ticks.append(sample.scene).append(',').append(sample.tick).append(',').append(sample.milliseconds).append('\n');
            }
            Files.writeString(dir.resolve("server-ticks.csv"), ticks);
            // An empty SPELLS list writes only the header; rows are joined without a trailing
            // newline.
            Files.writeString(dir.resolve("spells.csv"),
                    "scene,tick,kind,verse,clauses,x,y,z\n" + String.join("\n", SPELLS));

            // GL11.glGetString needs a current OpenGL context, so this must run on the thread that
            // owns it.
            Minecraft minecraft = Minecraft.m_91087_();
            JsonObject metadata = new JsonObject();
            metadata.addProperty("gpu_path", System.getenv("FW_DRAGON_GPU"));
            // Reads the same variable as VISUAL.
            metadata.addProperty("visual_run", "1".equals(System.getenv("FW_DRAGON_PERF_VISUAL")));
            metadata.addProperty("paired", PAIRED);
            metadata.addProperty("game_dir", minecraft.f_91069_.getCanonicalPath());
            metadata.addProperty("vsync", minecraft.f_91066_.m_231817_().m_231551_());
            metadata.addProperty("render_distance", minecraft.f_91066_.m_231984_().m_231551_());
            metadata.addProperty("simulation_distance", minecraft.f_91066_.m_232001_().m_231551_());
            metadata.addProperty("renderer", GL11.glGetString(GL11.GL_RENDERER));
            metadata.addProperty("opengl", GL11.glGetString(GL11.GL_VERSION));
            metadata.addProperty("java", System.getProperty("java.version"));
            metadata.addProperty("width", minecraft.m_91385_().f_83915_);
            metadata.addProperty("height", minecraft.m_91385_().f_83916_);
            metadata.addProperty("seed", seed);
            metadata.addProperty("note", note);
            // True unless the variable is exactly "0", including when it is unset.
            metadata.addProperty("hear_glyph_gpu",
                    !"0".equals(System.getenv("FW_DRAGON_HEAR_GPU")));
            Files.writeString(dir.resolve("metadata.json"), new GsonBuilder().setPrettyPrinting().create().toJson(metadata));
            LoggerFactory.getLogger("DragonPerfCheck")
                    .info("Dragon benchmark saved: {} frames at {}", FRAMES.size(), dir);
        } catch (Exception e) {
            LoggerFactory.getLogger("DragonPerfCheck").error("Could not save benchmark", e);
        }
    }
}
