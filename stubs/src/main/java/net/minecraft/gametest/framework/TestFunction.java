// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.TestFunction (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

/** One registered game test: its batch, name ("class.method", lower case), template, timeout and body. */
public record TestFunction(String batch, String testName, String structureName, int maxTicks, Consumer<GameTestHelper> function) {
}
