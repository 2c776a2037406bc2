package com.example.mymod.piano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.Test;

/**
 * J18: /fwpiano sheets give and reset teach and forget pieces; an unknown piece is refused. A sheet put into the
 * inventory (picked up, or set into a slot) is learned at once and used up.
 */
class PianoSheetsTest {
    private static int count(String printed, String regex) {
        Matcher m = Pattern.compile(regex).matcher(printed);
        assertTrue(m.find(), printed);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void giveAllThenResetForgetsThem() {
        Started.run("fwpiano sheets reset Player");
        int learned = count(Started.run("fwpiano sheets give Player all"), "learned (\\d+) piano piece");
        assertTrue(learned > 0);
        assertTrue(count(Started.run("fwpiano sheets give Player all"), "learned (\\d+) piano piece") == 0);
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
            assertTrue(inventory.m_36054_(PianoSheetItem.forPiece("clair_de_lune")));
            assertTrue(PianoSheetService.known(player, "clair_de_lune"), "a picked-up sheet is learned");
            inventory.m_6836_(9, PianoSheetItem.forPiece("mirror_night"));
            assertTrue(PianoSheetService.known(player, "mirror_night"), "a sheet set into a slot is learned");
            assertEquals(0, inventory.m_18947_(MyMod.PIANO_SHEET.get()), "the sheets are used up");
        } finally {
            Started.run("fwpiano sheets reset Player");
        }
    }
}
