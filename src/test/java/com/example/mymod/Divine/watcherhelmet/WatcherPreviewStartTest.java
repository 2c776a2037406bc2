/*
 * Starts StandInLauncher in a child JVM with FW_WATCHER_PREVIEW pointing at a folder under the
 * test's temporary directory and waits for the process to end by itself. It then checks the log,
 * the screenshots the preview wrote, and that no save was left behind.
 */
package com.example.mymod.Divine.watcherhelmet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The watcher preview, a world-creating one, run from the title screen of a client start. The preview reads its
 * folder only from the environment (FW_WATCHER_PREVIEW), which a JVM can't set for itself, so the start runs as a
 * user runs it: its main in a child JVM on this test's class path, with the variable set, its working directory (the
 * game directory, where saves/ goes) a temporary folder, and no input.
 */
class WatcherPreviewStartTest {
    @Test
    void thePreviewCreatesItsWorldShootsEachBeatAndStopsTheGame(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("shots");
        // The child uses the same Java installation and class path as this test, so it runs this
        // build's code.
        ProcessBuilder start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dfw.client=true", "-Dfw.frames=5000",
                StandInLauncher.class.getName());
        start.environment().put("FW_WATCHER_PREVIEW", out.toString());
        // Stderr is merged into stdout and both go to log.txt, which the assertions below print on
        // failure.
        start.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile());
        Process process = start.start();
        // Closing the child's stdin at once gives it no input.
        process.getOutputStream().close();
        // A child that has not ended within four minutes fails the test here.
        assertTrue(process.waitFor(4, TimeUnit.MINUTES), "the start ends");
        String log = Files.readString(dir.resolve("log.txt"));
        // The exit code must be 0, and the whole log serves as the failure message.
        assertEquals(0, process.exitValue(), log);
        assertTrue(log.contains("Game stopped after"), "the preview stopped the game itself:\n" + log);

        List<String> shots;
        try (Stream<Path> files = Files.list(out)) {
            // The names are sorted, so the letter prefixes fix the expected order however the
            // folder lists them.
            shots = files.map(p -> p.getFileName().toString()).sorted().toList();
        }
        assertEquals(List.of("a_glimpse_edge.png", "b_figure_close.png", "c_behind_before.png", "d_furnace_lit.png",
                "e_chest_open.png", "f_door_ajar.png", "g_torches_out.png", "h_animals_staring.png"), shots);
        // One shot's width is read to confirm the window size the preview set, 1600 pixels.
        assertEquals(1600, ImageIO.read(out.resolve("d_furnace_lit.png").toFile()).getWidth(), "the window the preview sized");
        File[] saves = dir.resolve("saves").toFile().listFiles();
        assertEquals(0, saves.length, "the preview's world was made under saves/ and deleted at its end");
    }
}
