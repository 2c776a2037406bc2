// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestSequence (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/** Steps run one after another on the helper's ticks: after a delay, once, or retried until they pass. */
public class GameTestSequence {
    private record Step(int delay, Runnable action, boolean retry) {
    }

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private long readyAt;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        this.readyAt = helper.m_177436_();
    }

    public GameTestSequence m_177546_(int ticks, Runnable action) {
        steps.add(new Step(ticks, action, false));
        return this;
    }

    public GameTestSequence m_177562_(Runnable action) {
        return m_177546_(0, action);
    }

    public GameTestSequence m_177552_(Runnable condition) {
        steps.add(new Step(0, condition, true));
        return this;
    }

    public void m_177543_() {
        steps.add(new Step(0, helper::m_177412_, false));
    }

    void tick(long now) {
        while (!steps.isEmpty() && now >= readyAt + steps.peek().delay()) {
            Step step = steps.peek();
            if (step.retry()) {
                try {
                    step.action().run();
                } catch (GameTestAssertException notYet) {
                    return;
                }
            } else {
                step.action().run();
            }
            steps.poll();
            readyAt = now;
        }
    }
}
