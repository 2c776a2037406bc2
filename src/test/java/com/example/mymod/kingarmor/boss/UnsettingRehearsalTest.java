/*
 * Runs the king rehearsal through the fwunsetting command. The first test waits for the LONE_KING
 * phase and checks that the encounter is a rehearsal held in the arena's dimension. It also checks
 * that a second command, sent while that encounter runs, reports busy. The second test waits for
 * the siege combat, then kills nearby mobs with the level's random seeded so a letter drops. It
 * moves the player onto that letter and checks the first-letter advancement is awarded only after
 * the pickup. withdraw ends every run and waits for the room to close.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * /fwunsetting king opens a locked rehearsal of the Unsetting trial; a second one is refused while it runs; an
 * unsent letter that falls in its war is found by the player it fell for.
 */
class UnsettingRehearsalTest {
    /**
     * Sends WITHDRAW once, then ticks until the player has no room or 600 ticks pass. The closing
     * assertions fail the test if the player is not back or the room is still open.
     */
    private static void withdraw(ServerPlayer player) {
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.WITHDRAW, null));
        for (int i = 0; i < 600 && EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isPresent(); i++) {
            Started.tick(1);
        }
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isEmpty());
    }

    @Test
    void rehearsalStartsTheTrialAndIsRefusedWhileBusy() {
        ServerPlayer player = Started.player();
        UUID id = player.m_20148_();
        // The command's output must contain the started key, and the output of the command at 483
        // must contain the busy key.
        assertTrue(Started.run("fwunsetting king chosen").contains("unsetting.fantasyweapons.rehearsal.started"));
        try {
            // Up to 200 ticks; a null phase, meaning no encounter yet, keeps the loop going.
            for (int i = 0; i < 200 && NewKingEncounterManager.encounterForPlayer(id).map(NewKingEncounter::phase)
                    .orElse(null) != NewKingEncounterPhase.LONE_KING; i++) {
                Started.tick(1);
            }
            NewKingEncounter encounter = NewKingEncounterManager.encounterForPlayer(id).orElseThrow();
            assertTrue(encounter.isRehearsal());
            assertEquals(NewKingEncounterPhase.LONE_KING, encounter.phase());
            assertEquals(NewKingArena.DIMENSION, player.m_9236_().m_46472_());
            assertTrue(Started.run("fwunsetting king").contains("unsetting.fantasyweapons.rehearsal.busy"));
        } finally {
            withdraw(player);
        }
    }

    /** Slays a man of the war, the level's chance fixed to fall low on the next roll, and answers the letter dropped, if any. */
    private static ItemEntity slay(ServerPlayer player, Mob foe) {
        RandomSource random = player.m_284548_().f_46441_;
        long seed = 0;
        // Seeds 1, 2, 3 and so on are tried until the first float drawn after seeding is below
        // 0.035. If seed 1 drew 0.6 and seed 2 drew 0.02, the loop would end with seed 2.
        do {
            random.m_188584_(++seed);
        } while (random.m_188501_() >= 0.035F);
        // Seeding again with the found seed rewinds the generator, so the next float drawn is that
        // same low value instead of the one after it.
        random.m_188584_(seed);
        // A 1000-damage attack from the player, after the reseed, so the first roll made during
        // the kill gets the low float.
        foe.m_6469_(player.m_269291_().m_269075_(player), 1000F);
        // Only item entities of that one item within 2 blocks of the foe's box are searched, and
        // the first is returned, or null if none dropped.
        return player.m_284548_().m_6443_(ItemEntity.class, foe.m_20191_().m_82400_(2),
                drop -> drop.m_32055_().m_150930_(Items.f_42516_)).stream().findFirst().orElse(null);
    }

    @Test
    void aLetterFallingInTheWarIsFoundByHisOwnPickup() {
        ServerPlayer player = Started.player();
        UUID id = player.m_20148_();
        Started.run("fwunsetting king");
        try {
            // map turns both a missing encounter and a null siege combat into an empty result, so
            // the loop waits through either, for up to 4000 ticks.
            for (int i = 0; i < 4000 && NewKingEncounterManager.encounterForPlayer(id)
                    .map(NewKingEncounter::siegeCombat).isEmpty(); i++) {
                Started.tick(1);
            }
            ItemEntity letter = null;
            // the king's men come up to the throne; he slays each as it comes near
            for (int i = 0; i < 1200 && letter == null; i++) {
                Started.tick(1);
                for (Mob foe : player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(24),
                        m -> m.m_6084_() && UnsettingWarDamage.sameSide(m, m))) {
                    // Once a letter is found, the ternary skips slay for the remaining foes this
                    // tick and the outer loop ends.
                    letter = letter != null ? letter : slay(player, foe);
                }
            }
            assertNotNull(letter, "a letter fell");
            // The advancement must still be missing before the pickup, so the assertion after it
            // can only come from the pickup.
            assertFalse(AdvancementHelper.hasAdvancementPath(player, "unsent_letters/first"));
            Started.tick(20);
            // After 20 ticks the player is moved onto the letter, and 5 more ticks must see it
            // taken and the advancement given.
            player.m_6021_(letter.m_20185_(), letter.m_20186_(), letter.m_20189_());
            Started.tick(5);
            assertTrue(letter.m_213877_(), "he took it");
            assertTrue(AdvancementHelper.hasAdvancementPath(player, "unsent_letters/first"));
        } finally {
            withdraw(player);
        }
    }
}
