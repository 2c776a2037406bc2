// Stand-in for Minecraft 1.20.1's net.minecraft.server.TickTask (plain replacement; the real game can't be had here).
package net.minecraft.server;

public class TickTask implements Runnable {
    /**
     * Stored but never read in this stub, unlike the game's TickTask, whose getTick lets the
     * server decide when to run it.
     */
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
