/*
 * Runs the mod's commands as console lines through Started.run, which returns the command's text
 * output, and checks what they leave behind. A snapshot of the player's guards is taken before the
 * summon, so only the guards added by this run are checked.
 */
package com.example.mymod.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.kingarmor.KingGuardTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.Test;

/** The mod's commands, run as console lines by the operator player. */
class CommandsTest {
    @Test
    void legionSummonThenClear() {
        List<Skeleton> before = KingGuardTracker.ownedGuards(Started.player().m_20148_());
        Started.run("fantasyweapons legion summon jinjun squad");
        List<Skeleton> guards = new ArrayList<>(KingGuardTracker.ownedGuards(Started.player().m_20148_()));
        // Guards owned before the summon are removed from the list, so the clear is judged only on
        // the squad this test made.
        guards.removeAll(before);
        assertFalse(guards.isEmpty());
        Started.run("fantasyweapons legion clear");
        // m_213877_ is checked on every new guard after the clear.
        assertTrue(guards.stream().allMatch(Skeleton::m_213877_));
    }

    @Test
    void doriaAuditAndStatusReport() {
        // Each report is matched by its prefix only; for the player, the record field must read
        // none while no sanctuary exists.
        assertTrue(Started.run("doria audit").contains("[Doria] dataVersion="));
        assertTrue(Started.run("doria status Player").contains("[Doria] Player record=none"));
    }
}
