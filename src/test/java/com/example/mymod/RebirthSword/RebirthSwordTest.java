/*
 * Tests two behaviours of the Rebirth sword on the shared server. First, a strike input that kills
 * an undead mob adds one Grief to the sword. A cast input is refused below nine Grief, and at nine
 * it starts a cast that empties the Grief and ends within 70 ticks. Second, eating rotten flesh
 * with the sword anywhere in the inventory still gives its food but removes the Hunger effect.
 */
package com.example.mymod.RebirthSword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A Rebirth strike (RebirthPackets.Input) that slays the undead fills Grief; nine Grief casts and empty it. */
class RebirthSwordTest {
    @Test
    void undeadSlainByAStrikeGivesGriefAndNineGriefCast() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // Moves 1100 blocks away from the start, clear of the other tests' entities, facing along
        // z toward the zombie two blocks ahead.
        player.m_6021_(x - 1100, 63, z);
        player.m_146922_(0F);
        player.m_146926_(0F);
        ItemStack sword = new ItemStack(MyMod.REBIRTH_SWORD.get());
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(x - 1100, 63, z + 2);
        Started.level().m_7967_(zombie);
        // At 1 health, any hit of the strike kills the zombie.
        zombie.m_21153_(1F);
        try {
            ModMessages.sendToServer(new RebirthPackets.Input(RebirthPackets.Input.PRESS));
            // Waits out the first strike's hit delay, plus a two-tick margin, before checking the
            // kill.
            Started.tick(RebirthRules.HIT_DELAY[0] + 2);
            assertFalse(zombie.m_6084_(), "the strike slays");
            assertEquals(1, RebirthSword.getGrief(sword), "an undead slain gives Grief");

            ModMessages.sendToServer(new RebirthPackets.Input(RebirthPackets.Input.CAST));
            assertFalse(RebirthCombat.casting(player), "no cast under nine Grief");
            // Sets the Grief directly to the threshold instead of killing eight more mobs.
            RebirthSword.setGrief(sword, 9);
            ModMessages.sendToServer(new RebirthPackets.Input(RebirthPackets.Input.CAST));
            assertTrue(RebirthCombat.casting(player));
            assertEquals(0, RebirthSword.getGrief(sword));
            // 70 ticks are enough for the cast to finish on its own.
            Started.tick(70);
            assertFalse(RebirthCombat.casting(player), "the cast ends");
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void eatingRottenFleshWithTheSwordCarriedClearsHunger() {
        ServerPlayer player = Started.player();
        // Slot 9 is the first slot past the hotbar, so the sword is only carried, not held or in
        // the hotbar.
        player.m_150109_().m_6836_(9, new ItemStack(MyMod.REBIRTH_SWORD.get()));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42583_, 2));
        // Food level starts at 10, so the expected 14 below shows that rotten flesh's 4 points
        // were kept.
        player.m_36324_().m_38705_(10);
        // Hunger for 600 ticks, far longer than the eating below, so only the sword's effect can
        // clear it in time.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 600));
        try {
            player.f_8941_.m_6261_(player, Started.level(), player.m_21205_(), InteractionHand.MAIN_HAND);
            // 32 ticks cover eating one item.
            Started.tick(32);
            assertEquals(1, player.m_21205_().m_41613_(), "one eaten");
            assertEquals(14, player.m_36324_().m_38702_(), "rotten flesh fills 4");
            assertFalse(player.m_21023_(MobEffects.f_19612_), "Hunger cleared");
        } finally {
            player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Restores a full food bar for later tests.
            player.m_36324_().m_38705_(20);
        }
    }
}
