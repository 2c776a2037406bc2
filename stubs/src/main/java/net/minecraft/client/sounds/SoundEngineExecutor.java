// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundEngineExecutor (plain replacement; the real game can't be had here).
package net.minecraft.client.sounds;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** The sound thread's task queue; with no sound thread, tasks run at once on the caller's thread. */
public class SoundEngineExecutor implements Executor {
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public CompletableFuture<Void> m_18707_(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }
}
