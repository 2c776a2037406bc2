// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestSequence (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Steps run one after another on the test's ticks. A step that throws an assertion is retried on later ticks; an
 * executed action that throws one fails the test.
 */
public class GameTestSequence {
    private final GameTestInfo parent;
    private final List<Runnable> events = new ArrayList<>();
    private long lastTick;

    GameTestSequence(GameTestInfo parent) {
        this.parent = parent;
        this.lastTick = parent.getTick();
    }

    public GameTestSequence m_177552_(Runnable condition) {
        events.add(condition);
        return this;
    }

    public GameTestSequence m_177562_(Runnable action) {
        events.add(() -> executeWithoutFail(action));
        return this;
    }

    public GameTestSequence m_177546_(int ticks, Runnable action) {
        events.add(() -> {
            if (parent.getTick() < lastTick + ticks) {
                throw new GameTestAssertException("Waiting");
            }
            executeWithoutFail(action);
        });
        return this;
    }

    public void m_177543_() {
        events.add(parent::succeed);
    }

    void tickAndContinue(long tick) {
        try {
            tick(tick);
        } catch (GameTestAssertException notYet) {
            // tried again next tick
        }
    }

    void tickAndFailIfNotComplete(long tick) {
        try {
            tick(tick);
        } catch (GameTestAssertException e) {
            parent.fail(e);
        }
    }

    private void executeWithoutFail(Runnable action) {
        try {
            action.run();
        } catch (GameTestAssertException e) {
            parent.fail(e);
        }
    }

    private void tick(long tick) {
        for (Iterator<Runnable> it = events.iterator(); it.hasNext(); ) {
            it.next().run();
            it.remove();
            lastTick = tick;
        }
    }
}
