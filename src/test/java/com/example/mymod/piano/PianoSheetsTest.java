package com.example.mymod.piano;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J18: /fwpiano sheets give and reset teach and forget pieces; an unknown piece is refused. */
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
}
