/*
 * Checks piano sheets through /fwpiano console output and through PianoSheetService. The first
 * test checks that give all teaches every piece, that a second give teaches none, and that reset
 * forgets exactly as many as were learned. The second test checks that a sheet is learned as soon
 * as it is added to the inventory or set into a slot, and that the sheet item is not kept. The
 * client test polls PianoClient's private radio state by reflection while rendering frames. It
 * also watches for a cancelled hand render, the sign of the baton.
 */
package com.example.mymod.piano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.piano.client.PianoClient;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * /fwpiano sheets give and reset teach and forget pieces; an unknown piece is refused. A sheet put into the
 * inventory (picked up, or set into a slot) is learned at once and used up. On a client, the held Dawn Hymn's radio
 * plays a piece on past its first frame, the baton conducting it (it takes over the first-person hand), and the piece ends.
 */
class PianoSheetsTest {
    /**
     * Returns the first capture group of the first match as a number. If nothing matches, it fails
     * with the printed text, so a changed message shows up in the failure.
     */
    private static int count(String printed, String regex) {
        Matcher m = Pattern.compile(regex).matcher(printed);
        assertTrue(m.find(), printed);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void giveAllThenResetForgetsThem() {
        // Resetting first means give all teaches every piece starting from none.
        Started.run("fwpiano sheets reset Player");
        int learned = count(Started.run("fwpiano sheets give Player all"), "learned (\\d+) piano piece");
        assertTrue(learned > 0);
        // Every piece is already known, so the printed count is 0.
        assertTrue(count(Started.run("fwpiano sheets give Player all"), "learned (\\d+) piano piece") == 0);
        // Reset reports the same number forgotten as the first give learned.
        assertTrue(count(Started.run("fwpiano sheets reset Player"), "\\((\\d+) forgotten\\)") == learned);
        assertTrue(Started.run("fwpiano sheets give Player no_such_piece").contains("Unknown piano piece: no_such_piece"));
    }

    @Test
    void aSheetPutIntoTheInventoryIsLearnedAtOnce() {
        ServerPlayer player = Started.player();
        Inventory inventory = player.m_150109_();
        Started.run("fwpiano sheets reset Player");
        try {
            assertFalse(PianoSheetService.known(player, "clair_de_lune") || PianoSheetService.known(player, "mirror_night"));
            // No tick passes between adding a sheet and checking for it, so learning must happen
            // during the insertion itself.
            assertTrue(inventory.m_36054_(PianoSheetItem.forPiece("clair_de_lune")));
            assertTrue(PianoSheetService.known(player, "clair_de_lune"), "a picked-up sheet is learned");
            inventory.m_6836_(9, PianoSheetItem.forPiece("mirror_night"));
            assertTrue(PianoSheetService.known(player, "mirror_night"), "a sheet set into a slot is learned");
            assertEquals(0, inventory.m_18947_(MyMod.PIANO_SHEET.get()), "the sheets are used up");
        } finally {
            Started.run("fwpiano sheets reset Player");
        }
    }

    @Test
    @Tag("client")
    void theDawnHymnsRadioPlaysAPieceWithTheBatonUntilItEnds() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this JVM's own start, as a client
        StandInLauncher.runLine(client, "fwpiano sheets give Player all");
        client.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DAWN_HYMN.get()));
        boolean[] baton = {false};
        // The listener runs at lowest priority and also receives cancelled events. It records
        // whether any hand render ended up cancelled, which is how the baton taking over the hand
        // is detected.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderHandEvent.class, e -> baton[0] |= e.isCanceled());
        // Both methods are invoked with a null target, so they must be static; setAccessible opens
        // them to the test.
        Method piece = PianoClient.class.getDeclaredMethod("radioPiece");
        Method at = PianoClient.class.getDeclaredMethod("radioAt");
        piece.setAccessible(true);
        at.setAccessible(true);
        String playing = null;
        int reached = -1;
        // Polls for up to 20 seconds of wall time, 20 frames at a time. The first read fixes which
        // piece is playing, a later null means the piece ended, and the furthest position seen is
        // kept.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            StandInLauncher.runFrames(20);
            String now = (String) piece.invoke(null);
            if (playing == null) {
                playing = now;
            } else if (now == null) {
                break;
            }
            reached = Math.max(reached, (int) at.invoke(null));
        }
        assertTrue(playing != null, "the radio starts a piece");
        // The furthest position must pass half the score's length; for a length of 100, it must
        // exceed 50.
        assertTrue(reached > PianoScore.get(playing).length() / 2, "it plays on past its first frame: " + reached);
        assertTrue(baton[0], "the baton conducts it");
        assertEquals(null, piece.invoke(null), "the piece ended");
    }
}
