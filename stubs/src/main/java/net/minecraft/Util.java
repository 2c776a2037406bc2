// Stand-in for Minecraft 1.20.1's net.minecraft.Util (plain replacement; the real game can't be had here).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.resources.ResourceLocation;

public final class Util {
    /**
     * A cached pool whose threads all share one name, unlike the game's fork-join pool of numbered
     * Worker-Main threads.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    /** getMillis: a monotonic clock in milliseconds */
    public static long m_137550_() {
        return m_137569_() / 1000000L;
    }

    /** getNanos */
    public static long m_137569_() {
        return System.nanoTime();
    }

    /** backgroundExecutor */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    /** makeDescriptionId: "type.namespace.path" with the path's slashes as dots */
    public static String m_137492_(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface"
                : type + '.' + id.m_135827_() + '.' + id.m_135815_().replace('/', '.');
    }
}
