/*
 * Drives the Gentleman trial through GentlemanActionPacket actions and /fwgentleman lines, whose
 * int results are checked. Without an invitation, CREATE, READY and START must leave the player in
 * Level.f_46428_. With one, after /fwgentleman lobby, the same actions must take him to
 * GentlemanArena.DIMENSION. Victory returns 0 until three dev advances reach the duel. A fourth
 * advance returns 0, and only then does victory return 1. The finally leaves the trial and clears
 * the inventory, and the player must end up back in Level.f_46428_.
 */
package com.example.mymod.gentleman;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/** The Gentleman trial's lobby and party, its phases (through /fwgentleman dev), and /fwgentleman leave. */
class GentlemanLobbyTest {
    /**
     * Each action is followed by one tick, so the server has handled it before the next action is
     * sent.
     */
    private static void act(GentlemanActionPacket.Action action) {
        ModMessages.sendToServer(new GentlemanActionPacket(action, null));
        Started.tick(1);
    }

    /**
     * Returns the command's int result, which the assertions use as success (1) or refusal (0).
     */
    private static int run(String line) {
        return StandInLauncher.runLine(Started.get(), line);
    }

    @Test
    void invitationOpensTheTrialWhosePhasesRunToVictory() {
        ServerPlayer player = Started.player();
        // The inventory is cleared first so no invitation is carried over from another test.
        player.m_150109_().m_6211_();
        act(GentlemanActionPacket.Action.CREATE);
        act(GentlemanActionPacket.Action.READY);
        act(GentlemanActionPacket.Action.START);
        Started.tick(40);
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_(), "no invitation, no trial");
        player.m_150109_().m_36054_(new ItemStack(MyMod.GENTLEMAN_INVITATION.get()));
        try {
            run("fwgentleman lobby");
            act(GentlemanActionPacket.Action.CREATE);
            act(GentlemanActionPacket.Action.READY);
            act(GentlemanActionPacket.Action.START);
            Started.tick(40);
            assertEquals(GentlemanArena.DIMENSION, player.m_9236_().m_46472_());
            assertEquals(0, run("fwgentleman dev victory"), "victory only from the duel");
            // Three advances each return 1; the fourth returns 0, since the duel is the last
            // phase.
            for (int phase = 0; phase < 3; phase++) {
                assertEquals(1, run("fwgentleman dev advance"));
            }
            assertEquals(0, run("fwgentleman dev advance"), "the duel is the last phase");
            assertEquals(1, run("fwgentleman dev victory"));
        } finally {
            run("fwgentleman leave");
            // 20 ticks give the leave time to return the player before the check after the
            // finally.
            Started.tick(20);
            player.m_150109_().m_6211_();
        }
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
    }
}
