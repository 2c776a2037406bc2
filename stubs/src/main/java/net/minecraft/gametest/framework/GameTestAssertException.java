// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestAssertException (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
