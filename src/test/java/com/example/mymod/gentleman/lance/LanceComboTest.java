/*
 * Feeds LancePackets.Input to the server while the lance is held. The first test places a zombie
 * two blocks ahead of a player at yaw 0. A press/release pair with sequence numbers 1000 and 1001
 * must hurt it. A press numbered 999 must then do nothing. After setChosen, a USE_HOLD numbered
 * 1002 must raise a DulcineaDaisEntity and land the player on it. The second test mounts the
 * player on his own summoned rarest_steed and taps use to start a chosen ride. It then discards
 * the ChosenSteedEntity mid-ride, and his own steed must be active again.
 */
package com.example.mymod.gentleman.lance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.mount.MountEntity;
import com.example.mymod.mount.MountKind;
import com.example.mymod.mount.MountService;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * The lance's attack input strikes what stands before it; a stale input sequence is dropped; a chosen player's
 * Court of Honor raises the dais and leaps him onto it.
 */
class LanceComboTest {
    @Test
    void attackInputStrikesAheadStaleSequencesAreDroppedAndTheCourtLeapsOntoTheDais() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // Yaw 0 faces positive z in Minecraft, so the zombie at z 2.5 stands two blocks straight
        // ahead.
        player.m_6021_(80.5, 63, 0.5);
        player.m_146922_(0f);
        player.m_146926_(0f);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(80.5, 63, 2.5);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
        try {
            float health = zombie.m_21223_();
            ModMessages.sendToServer(new LancePackets.Input(LancePackets.Input.ATTACK_PRESS, 1000L));
            ModMessages.sendToServer(new LancePackets.Input(LancePackets.Input.ATTACK_RELEASE, 1001L));
            // Six ticks let the strike land; the 30 after it let the combo finish before the stale
            // input is tried.
            Started.tick(6);
            float struck = zombie.m_21223_();
            assertTrue(struck < health);
            Started.tick(30);
            // an input older than the last one accepted never starts a beat
            ModMessages.sendToServer(new LancePackets.Input(LancePackets.Input.ATTACK_PRESS, 999L));
            Started.tick(6);
            assertEquals(struck, zombie.m_21223_());

            LanceCombat.setChosen(player, 1);
            // 1002 is above 1001, so this hold is accepted.
            ModMessages.sendToServer(new LancePackets.Input(LancePackets.Input.USE_HOLD, 1002L));
            Started.tick(50);
            // The dais is looked up in the player's box shifted down by 0.5, so it must be under
            // his feet.
            DulcineaDaisEntity dais = Started.level().m_45976_(DulcineaDaisEntity.class, player.m_20191_().m_82386_(0, -0.5, 0)).get(0);
            // Standing on it means his y equals the dais top plus 0.02, within 0.05.
            assertEquals(dais.m_20191_().f_82292_ + 0.02, player.m_20186_(), 0.05, "the leap leaves him standing on the dais");
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void aChosenRideCutShortGivesTheLentSteedBack() {
        ServerPlayer player = Started.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
        try {
            // Any lance state left by another test is cleared first.
            LanceCombat.abort(player);
            Started.run("fwmount give rarest_steed");
            assertTrue(MountService.summon(player, MountKind.RAREST_STEED, false, false));
            assertTrue(player.m_7998_(MountService.active(player), true));
            // Cooldown is set to 0 so the tap is not refused while a cooldown is still running.
            LanceCombat.cooldown(player, 0);
            ModMessages.sendToServer(new LancePackets.Input(LancePackets.Input.USE_TAP, 2000L));
            Started.tick(3);
            // his own steed is lent out for the ride, and the summoned steed is lost mid-ride
            assertTrue(player.m_20202_() instanceof ChosenSteedEntity);
            // Discarding the chosen steed stands for losing it mid-ride; the two ticks that follow
            // give the lance time to return the lent steed.
            player.m_20202_().m_146870_();
            Started.tick(2);
            MountEntity own = MountService.active(player);
            assertTrue(own != null && own.kind() == MountKind.RAREST_STEED, "the lent steed is given back");
        } finally {
            // The finally sends any active mount home and resets mounts, so the steed given by
            // this test does not carry over.
            player.m_8127_();
            if (MountService.active(player) != null) MountService.active(player).goHome();
            Started.run("fwmount reset");
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
