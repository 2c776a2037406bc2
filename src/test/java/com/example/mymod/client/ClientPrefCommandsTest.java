/*
 * Runs the client preference commands as console lines and checks ClientPrefs after each one, so
 * the parser's accepting and refusing paths both show up in the stored values. The client is
 * started once per JVM on the first run and reused for every line after that.
 */
package com.example.mymod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The client preference commands, run as console lines on a program started as a client (this class's own JVM). */
@Tag("client")
class ClientPrefCommandsTest {
    /**
     * Stays null until the first run and is kept afterwards, so start is called only once in this
     * JVM.
     */
    private static StandInLauncher.Started client;

    /** Runs one console line on the client start and answers what it printed. */
    private static String run(String line) throws Exception {
        if (client == null) {
            client = StandInLauncher.start(true);
        }
        // System.out is swapped for a buffer to capture what the line prints, and put back in
        // finally so a failing line can't leave output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.runLine(client, line);
        } finally {
            System.setOut(out);
        }
        // Decoding with UTF-8 matches the charset the capturing PrintStream was built with.
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void preferenceCommandsWriteTheClientPrefs() throws Exception {
        run("courtmusic off");
        assertFalse(ClientPrefs.hearOthersCourtMusic());
        // Run right after off, the bare command must turn the setting back on.
        run("courtmusic");
        assertTrue(ClientPrefs.hearOthersCourtMusic(), "a bare /courtmusic flips it");
        run("fwcomfort on");
        assertTrue(ClientPrefs.reduceEffects());
        run("fwcomfort off");
        assertFalse(ClientPrefs.reduceEffects());
        run("fwreverb off");
        assertFalse(ClientPrefs.reverb());
        run("fwbloom strength 2.5");
        assertEquals(2.5F, ClientPrefs.bloomStrength(), 1e-4);
        // Because 7 is refused, the 2.5 stored by the previous line must still be there.
        run("fwbloom strength 7");
        assertEquals(2.5F, ClientPrefs.bloomStrength(), 1e-4, "a strength past 3 is refused by the parser");
    }
}
