/*
 * Sends title actions as packets, a tick apart, and reads the player's effective title back as an
 * id. It checks that equipping fails before the unlock, works after it, and that hide clears it.
 */
package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleActionPacket;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The title page's packet equips only an unlocked title, and hides it again. */
class PlayerTitleTest {
    private static String effective(ServerPlayer player) {
        // Gives the empty string when no title is in effect, so equality with "" means nothing is
        // equipped.
        return PlayerTitleService.effectiveTitle(player).map(PlayerTitleDefinition::id).orElse("");
    }

    private static void send(TitleScreenAction action, String id) {
        ModMessages.sendToServer(new TitleActionPacket(action, id));
        Started.tick(1);
    }

    @Test
    void equipNeedsTheUnlockAndHideClearsIt() {
        ServerPlayer player = Started.player();
        // Starts with HIDE so a title equipped earlier doesn't affect the first check.
        send(TitleScreenAction.HIDE, "");
        send(TitleScreenAction.EQUIP, "perfect_one");
        // Before the unlock, the equip request leaves no title in effect.
        assertEquals("", effective(player));
        // unlockPermanent must report true, otherwise the equip that follows would be refused for
        // the wrong reason.
        assertTrue(PlayerTitleService.unlockPermanent(player, "perfect_one", false));
        send(TitleScreenAction.EQUIP, "perfect_one");
        assertEquals("perfect_one", effective(player));
        send(TitleScreenAction.HIDE, "");
        assertEquals("", effective(player));
    }
}
