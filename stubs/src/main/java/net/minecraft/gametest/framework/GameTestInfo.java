// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestInfo (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * One test placed in a level: it starts on the tick after it is placed, runs its scheduled work and sequences each
 * tick, and ends when it succeeds, fails, or outlives its timeout.
 */
public class GameTestInfo {
    private final TestFunction testFunction;
    private final ServerLevel level;
    private final Map<Runnable, Long> runAtTickTime = new LinkedHashMap<>();
    final List<GameTestSequence> sequences = new ArrayList<>();
    private BlockPos origin;
    private Vec3i size;
    private long startTick;
    private long tickCount;
    private boolean started;
    private boolean done;
    private Throwable error;
    private Consumer<GameTestInfo> onDone = info -> {
    };

    public GameTestInfo(TestFunction testFunction, ServerLevel level) {
        this.testFunction = testFunction;
        this.level = level;
    }

    /** Places the test's template at the origin (its north-west bottom corner). */
    public void spawnStructure(BlockPos origin) {
        // Only the template's blocks are placed here; the game also places a structure block for
        // the test and turns the template by its rotation.
        this.origin = origin;
        this.size = StructureUtils.spawnStructure(testFunction.structureName(), origin, level);
    }

    /** Hands the test to the ticker; it starts on the next tick. */
    public void startExecution(Consumer<GameTestInfo> onDone) {
        this.onDone = onDone;
        // The game also adds the test's setup ticks to the start tick.
        this.startTick = level.m_46467_() + 1L;
        GameTestTicker.SINGLETON.add(this);
    }

    public void tick() {
        if (done) {
            return;
        }
        tickCount = level.m_46467_() - startTick;
        if (tickCount >= 0L) {
            if (tickCount == 0L) {
                started = true;
                try {
                    testFunction.function().accept(new GameTestHelper(this));
                } catch (Throwable e) {
                    fail(e);
                }
            }
            for (Iterator<Map.Entry<Runnable, Long>> it = new LinkedHashMap<>(runAtTickTime).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Runnable, Long> entry = it.next();
                if (entry.getValue() <= tickCount) {
                    try {
                        entry.getKey().run();
                    } catch (Throwable e) {
                        fail(e);
                    }
                    runAtTickTime.remove(entry.getKey(), entry.getValue());
                }
            }
            try {
                if (tickCount > testFunction.maxTicks()) {
                    if (sequences.isEmpty()) {
                        fail(new GameTestAssertException("Didn't succeed or fail within " + testFunction.maxTicks() + " ticks"));
                    } else {
                        new ArrayList<>(sequences).forEach(s -> s.tickAndFailIfNotComplete(tickCount));
                        if (error == null) {
                            fail(new GameTestAssertException("No sequences finished"));
                        }
                    }
                } else {
                    new ArrayList<>(sequences).forEach(s -> s.tickAndContinue(tickCount));
                }
            } catch (Throwable e) {
                fail(e);
            }
        }
        if (done) {
            onDone.accept(this);
        }
    }

    void setRunAtTickTime(long tick, Runnable action) {
        runAtTickTime.put(action, tick);
    }

    /** Passes unless it already failed; the template's entities (not players) go away. */
    public void succeed() {
        if (error == null) {
            done = true;
            AABB bounds = new AABB(origin, origin.m_121955_(size)).m_82400_(1.0D);
            for (Entity entity : level.m_6249_(null, bounds, e -> !(e instanceof Player))) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
            }
        }
    }

    public void fail(Throwable error) {
        this.error = error;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }

    public long getTick() {
        return tickCount;
    }

    public int getTimeoutTicks() {
        return testFunction.maxTicks();
    }

    public String getTestName() {
        return testFunction.testName();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getOrigin() {
        return origin;
    }

    public Vec3i getSize() {
        return size;
    }
}
