/*
 * Sets a hardcore system property and gives the player an advancement. It then moves the clock
 * forward and spawns ten zombies, and checks their gear and the first one's health. The zombies
 * are discarded in finally, whatever the assertions find.
 */
package com.example.mymod.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.Started;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On a hardcore world (-Dfw.hardcore=true) with world malice on, zombies join armed and buffed by the malice level. */
class HardcoreMobsTest {
    @BeforeAll
    static void hardcore() {
        // Set in BeforeAll, so the property is already in place when the test checks the world is
        // hardcore.
        System.setProperty("fw.hardcore", "true");
    }

    @Test
    void hardcoreZombiesPastTheSecondDayGetGearAndMaliceBuffs() {
        ServerPlayer player = Started.player();
        assertTrue(Started.level().m_6106_().m_5466_(), "the world is hardcore");
        AdvancementHelper.awardAdvancement(player, "starlight_full");
        // Ticks forward to the next multiple of 1200 of the counter read from the server: at 1750
        // it ticks 650 to reach 2400, and at an exact multiple it ticks a full 1200.
        Started.tick(1200 - Started.server().m_129921_() % 1200);
        // 48001 lies just past 48000, for the past-the-second-day condition in the test's name.
        Started.level().m_8615_(48001);
        List<Zombie> zombies = new ArrayList<>();
        try {
            boolean armed = false;
            for (int i = 0; i < 10; i++) {
                Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
                zombie.m_6034_(-2000.5, 63, 0.5 + 3 * i);
                Started.level().m_7967_(zombie);
                zombies.add(zombie);
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    // armed is ORed over every slot of all ten zombies, so a single armed zombie
                    // passes. If three in four are armed, the chance that all ten come bare is
                    // (1/4)^10, about one in a million.
                    armed |= !zombie.m_6844_(slot).m_41619_();
                }
            }
            assertTrue(armed, "three in four zombies are armed");
            // Only the first zombie is checked: 20 base health plus a quarter is 25, within a 1e-4
            // tolerance.
            assertEquals(25.0F, zombies.get(0).m_21233_(), 1.0E-4F, "malice level 1 adds a quarter of the health");
        } finally {
            zombies.forEach(Zombie::m_146870_);
        }
    }
}
