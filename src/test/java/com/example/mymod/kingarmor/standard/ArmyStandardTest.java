/*
 * Drives the army standard through ArmyStandardActionPacket, always for a Jinjun legion in LEGION
 * mode, and reads the results from the player's data and from KingGuardTracker. The server test
 * checks four things in order: a summon without the standard in hand is ignored; with the
 * standard, ten living members appear; HOLD is written to the leader's persistent data; DISMISS
 * clears the legion id and leaves no member alive, after which using the standard fails. The
 * client test presses the real sneak key and right mouse button through the client's input
 * handlers, with ticks in between. The leader's order must then move from ESCORT to ASSAULT.
 */
package com.example.mymod.kingarmor.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.ArmyStandardActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The standard in hand summons a legion of ten, orders it to hold, dismisses it, then cools down. On a client, the
 * sneak key held while right-clicking the leader gives him the next order.
 */
class ArmyStandardTest {
    /**
     * Fetches the capability and throws if it is missing, so a player without data fails the test
     * at once instead of giving a null.
     */
    private static PlayerData data(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow();
    }

    /**
     * Sends the action as a client would, then ticks once so the server has handled it before the
     * next read.
     */
    private static void send(ArmyStandardAction action) {
        ModMessages.sendToServer(new ArmyStandardActionPacket(action, LegionType.JINJUN, ArmyStandardSummonMode.LEGION));
        Started.tick(1);
    }

    @Test
    void summonHoldDismissThenCooldown() {
        ServerPlayer player = Started.player();
        // without the standard in hand the request is ignored
        send(ArmyStandardAction.SUMMON_ESCORT);
        assertNull(data(player).getArmyStandardLegionId());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        try {
            send(ArmyStandardAction.SUMMON_ESCORT);
            UUID legion = data(player).getArmyStandardLegionId();
            assertNotNull(legion);
            // Only living members are counted, and exactly ten must be alive right after the
            // escort summon.
            assertEquals(10, KingGuardTracker.legionMembers(legion).stream().filter(LivingEntity::m_6084_).count());
            send(ArmyStandardAction.HOLD);
            Skeleton leader = KingGuardTracker.legionLeader(legion).orElseThrow();
            // The leader's current order is stored in his persistent data and read back through
            // LegionCommand.
            assertEquals(LegionCommand.HOLD, LegionCommand.read(leader.getPersistentData()));
            send(ArmyStandardAction.DISMISS);
            assertNull(data(player).getArmyStandardLegionId());
            // The members can still be listed under the old legion id after dismissal, but none of
            // them is alive.
            assertTrue(KingGuardTracker.legionMembers(legion).stream().noneMatch(LivingEntity::m_6084_));
            // Using the standard right after dismissal fails because the cooldown is running. The
            // finally block zeroes that cooldown so other tests can summon.
            InteractionResult use = MyMod.ARMY_STANDARD.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_();
            assertEquals(InteractionResult.FAIL, use);
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            PlayerDataAccess.update(player, d -> d.setArmyStandardCooldownUntil(0L), false);
        }
    }

    @Test
    @Tag("client")
    void theSneakKeyHeldWhileRightClickingTheLeaderGivesTheNextOrder() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(true); // this JVM's own start, as a client
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        // The sneak key code is read from the client's bound key mapping, so the test presses
        // whatever key sneaking is bound to.
        int sneak = minecraft.f_91066_.f_92090_.getKey().m_84873_();
        ServerPlayer player = started.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        send(ArmyStandardAction.SUMMON_ESCORT);
        // The standard is taken out of the hand again, so the right click below is made with an
        // empty main hand.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        UUID legion = data(player).getArmyStandardLegionId();
        Skeleton leader = KingGuardTracker.legionLeader(legion).orElseThrow();
        for (Skeleton member : KingGuardTracker.legionMembers(legion)) { // the leader alone, still, 2 blocks ahead
            member.m_21557_(true);
            // Members other than the leader are moved 20 blocks along x, so only the leader stands
            // at the spot 2 blocks along z.
            member.m_6034_(player.m_20185_() + (member == leader ? 0 : 20), player.m_20186_(), player.m_20189_() + 2);
        }
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // Before the click, the leader holds the ESCORT order that the escort summon gave him.
        assertEquals(LegionCommand.ESCORT, LegionCommand.read(leader.getPersistentData()));
        // Key and mouse events go through the client's own input handlers. A tick after each step
        // lets the sneak state reach the server before the click does.
        minecraft.f_91068_.keyPress(window, sneak, 0, InputConstants.PRESS, 0);
        Started.tick(started, 1);
        assertTrue(player.m_6144_(), "the server hears the sneak");
        // Button 1 is the right mouse button in GLFW, so this is a right click made while
        // sneaking.
        minecraft.f_91067_.onPress(window, 1, InputConstants.PRESS, 0);
        Started.tick(started, 1);
        minecraft.f_91067_.onPress(window, 1, InputConstants.RELEASE, 0);
        minecraft.f_91068_.keyPress(window, sneak, 0, InputConstants.RELEASE, 0);
        Started.tick(started, 1);
        // From ESCORT the next order is ASSAULT, so one sneak right click moved the order on by
        // exactly one step.
        assertEquals(LegionCommand.ASSAULT, LegionCommand.read(leader.getPersistentData()));
        send(ArmyStandardAction.DISMISS);
    }
}
