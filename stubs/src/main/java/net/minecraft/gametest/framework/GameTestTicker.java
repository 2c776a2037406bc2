// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestTicker (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/** The running game tests, ticked once per server tick after the levels and players. */
public final class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();
    private final Collection<GameTestInfo> testInfos = new CopyOnWriteArrayList<>();

    private GameTestTicker() {
    }

    public void add(GameTestInfo info) {
        testInfos.add(info);
    }

    public void tick() {
        testInfos.forEach(GameTestInfo::tick);
        testInfos.removeIf(GameTestInfo::isDone);
    }
}
