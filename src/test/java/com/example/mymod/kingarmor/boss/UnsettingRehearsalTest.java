package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** J55: /fwunsetting king opens a locked rehearsal of the Unsetting trial; a second one is refused while it runs. */
class UnsettingRehearsalTest {
    @Test
    void rehearsalStartsTheTrialAndIsRefusedWhileBusy() {
        ServerPlayer player = Started.player();
        UUID id = player.m_20148_();
        assertTrue(Started.run("fwunsetting king chosen").contains("unsetting.fantasyweapons.rehearsal.started"));
        try {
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
            ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.WITHDRAW, null));
            for (int i = 0; i < 600 && EmberThroneRoomManager.roomIdForPlayer(id).isPresent(); i++) {
                Started.tick(1);
            }
        }
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(id).isEmpty());
    }
}
