/*
 * Sets the Watcher's gaze level by command on a player without the helmet and checks
 * WatcherGaze.level as it ebbs, then resets it to 0 for later tests.
 */
package com.example.mymod.Divine.watcherhelmet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /fwgaze level sets the Watcher's erosion; without the helmet it ebbs one step every 30 seconds. */
class GazeErosionTest {
    @Test
    void levelIsSetThenEbbsWithoutTheHelmet() {
        ServerPlayer player = Started.player();
        assertTrue(Started.run("fwgaze level 40").contains("gaze = 40"));
        assertEquals(40, WatcherGaze.level(player));
        // 599 ticks, one short of the 600 that 30 seconds make at 20 ticks a second, already show
        // the first step down, from 40 to 39.
        Started.tick(599);
        assertEquals(39, WatcherGaze.level(player));
        Started.run("fwgaze level 0");
        assertEquals(0, WatcherGaze.level(player));
    }
}
