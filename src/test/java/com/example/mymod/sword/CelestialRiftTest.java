/*
 * Puts the player 900 blocks west with the sword and a 500-health zombie ahead. It first sends the
 * combo packet and checks the damage and the energy gained. It then sets the energy to 3 by hand,
 * holds and releases the iai draw, and checks that the energy is spent and the cuts land.
 */
package com.example.mymod.sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.CelestialRiftAttackPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The Celestial Rift combo (CelestialRiftAttackPacket) earns rift energy; the iai draw spends it in cuts. */
class CelestialRiftTest {
    @Test
    void comboEarnsEnergyAndTheIaiDrawSpendsIt() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(x - 900, 63, z);
        player.m_146922_(0F);
        player.m_146926_(0F);
        ItemStack sword = new ItemStack(MyMod.CUSTOM_SWORD.get());
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_21051_(Attributes.f_22276_).m_22100_(500.0);
        // Maximum and current health are both raised to 500, so the zombie survives the combo and
        // all the cuts, and damage can be measured as a difference.
        zombie.m_21153_(500F);
        zombie.m_6034_(x - 900, 63, z + 2);
        Started.level().m_7967_(zombie);
        try {
            ModMessages.sendToServer(new CelestialRiftAttackPacket());
            // Twelve ticks are allowed for the combo to play out before health and energy are
            // read.
            Started.tick(12);
            float afterCombo = zombie.m_21223_();
            assertTrue(afterCombo < 500F, "the combo hurts");
            // The finisher lands, so exactly one energy is expected.
            assertEquals(1, CustomSword.getRiftEnergy(sword), "the landed finisher grants one energy");

            // The energy is written straight onto the stack, so the draw starts from a known 3.
            CustomSword.setRiftEnergy(sword, 3);
            sword.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            Started.tick(CelestialRiftIaiTimeline.PERFECT_AT);
            player.m_5810_();
            // The remaining count given is 72000 − PERFECT_AT, matching the PERFECT_AT ticks just
            // waited since the use began.
            sword.m_41720_().m_5551_(sword, Started.level(), player, 72000 - CelestialRiftIaiTimeline.PERFECT_AT);
            // The draw takes the energy from 3 down to 0.
            assertEquals(0, CustomSword.getRiftEnergy(sword), "the draw spends the energy");
            // 120 ticks are allowed for the cuts to land.
            Started.tick(120);
            // Twelve cuts of a physical and a magic hit each: at the weapon's damage, far above 2 a hit.
            assertTrue(afterCombo - zombie.m_21223_() > 12 * 2 * 2F, "the cuts land with the weapon's damage");
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
