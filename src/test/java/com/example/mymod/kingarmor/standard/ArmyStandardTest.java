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

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J45: the standard in hand summons a legion of ten, orders it to hold, dismisses it, then cools down. */
class ArmyStandardTest {
    private static PlayerData data(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow();
    }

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
            assertEquals(10, KingGuardTracker.legionMembers(legion).stream().filter(LivingEntity::m_6084_).count());
            send(ArmyStandardAction.HOLD);
            Skeleton leader = KingGuardTracker.legionLeader(legion).orElseThrow();
            assertEquals(LegionCommand.HOLD, LegionCommand.read(leader.getPersistentData()));
            send(ArmyStandardAction.DISMISS);
            assertNull(data(player).getArmyStandardLegionId());
            assertTrue(KingGuardTracker.legionMembers(legion).stream().noneMatch(LivingEntity::m_6084_));
            InteractionResult use = MyMod.ARMY_STANDARD.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_();
            assertEquals(InteractionResult.FAIL, use);
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            PlayerDataAccess.update(player, d -> d.setArmyStandardCooldownUntil(0L), false);
        }
    }
}
