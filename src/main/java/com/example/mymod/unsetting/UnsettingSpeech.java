/*
 * Builds one UnsettingWordsPacket from a speaker key, a line, any extra lines, a colour, a
 * second-lines count and an evil flag, then sends it through ModMessages. The constants give the
 * speaker translation keys and colours. The shorter say overloads send no extra lines, zero second
 * lines and false for evil.
 */
package com.example.mymod.unsetting;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.UnsettingWordsPacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Sends spoken lines of the Unsetting to players.
 */
public final class UnsettingSpeech {

    /**
     * Speaker key for lines with no named speaker.
     */
    public static final String TOLD = "";

    public static final String ITHEL = "unsetting.fantasyweapons.speaker.ithel";
    public static final String KNIGHT = "unsetting.fantasyweapons.speaker.knight";
    public static final String USURPER = "unsetting.fantasyweapons.speaker.usurper";
    public static final String LONE_KING = "unsetting.fantasyweapons.speaker.lone_king";
    public static final String BOOK = "unsetting.fantasyweapons.speaker.book";

    /**
     * Text colours for the speakers.
     */
    public static final int TOLD_COLOUR = 0xF3EAD3;
    /**
     * Colours are packed 0xRRGGBB values, so DANGER 0xFF9C88 is red 255, green 156, blue 136.
     */
    public static final int DANGER = 0xFF9C88;
    public static final int NEWS = 0xFFD98A;
    public static final int ITHEL_COLOUR = 0xFFB98A;
    public static final int KNIGHT_COLOUR = 0xD9D2BE;
    public static final int USURPER_COLOUR = 0xF8D778;
    public static final int LONE_KING_COLOUR = 0xE3C27A;
    public static final int BOOK_COLOUR = 0xCDBFFF;

    private UnsettingSpeech() {
    }

    public static void say(Iterable<? extends Player> audience, String speaker, String line, int colour) {
        say(audience, speaker, line, colour, 0, false);
    }

    /**
     * Sends the same packet to every server player in the audience.
     */
    public static void say(Iterable<? extends Player> audience, String speaker, String line, int colour,
                           int secondLines, boolean evil, String... lines) {
        // The packet is built once, before the loop, so every recipient gets the same object;
        // List.of throws NullPointerException if any extra line is null.
        UnsettingWordsPacket packet =
                new UnsettingWordsPacket(speaker, line, List.of(lines), colour, secondLines, evil);
        for (Player player : audience) {
            // The audience may hold any Player, but only a ServerPlayer can be sent a packet, so
            // any other player is skipped.
            if (player instanceof ServerPlayer serverPlayer) {
                ModMessages.sendToPlayer(packet, serverPlayer);
            }
        }
    }

    public static void say(ServerPlayer player, String speaker, String line, int colour) {
        ModMessages.sendToPlayer(new UnsettingWordsPacket(speaker, line, List.of(), colour, 0, false), player);
    }
}
