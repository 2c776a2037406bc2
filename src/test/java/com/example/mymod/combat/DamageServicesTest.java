package com.example.mymod.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** J3: the damage services, as weapon skills call them on a mob beside the player. */
class DamageServicesTest {
    private static Zombie zombie() {
        ServerPlayer player = Started.player();
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        Started.level().m_7967_(zombie);
        return zombie;
    }

    @Test
    void skillDamageHurtsAndRefusesBadAmounts() {
        ServerPlayer player = Started.player();
        Zombie zombie = zombie();
        float before = zombie.m_21223_();
        assertFalse(UnifiedDamageService.deal(player, zombie, UnifiedDamageService.ownedMagic(player), Float.NaN, "test", true));
        assertFalse(UnifiedDamageService.deal(player, zombie, UnifiedDamageService.ownedMagic(player), 0f, "test", true));
        assertEquals(before, zombie.m_21223_());
        assertTrue(UnifiedDamageService.deal(player, zombie, UnifiedDamageService.ownedMagic(player), 4f, "test", true));
        float afterFirst = zombie.m_21223_();
        assertTrue(afterFirst < before);
        // fixed hurt resistance: a second hit in the same tick still lands
        assertTrue(UnifiedDamageService.deal(player, zombie, UnifiedDamageService.ownedMagic(player), 4f, "test", true));
        assertTrue(zombie.m_21223_() < afterFirst);
    }

    @Test
    void armorPenetrationIsTakenBackAfterTheHit() {
        ServerPlayer player = Started.player();
        Zombie zombie = zombie();
        zombie.m_21051_(Attributes.f_22284_).m_22100_(10.0);
        double armor = zombie.m_21133_(Attributes.f_22284_);
        assertTrue(UnifiedDamageService.dealWithArmorPenetration(player, zombie,
                UnifiedDamageService.ownedMagic(player), 3f, "test", true, 0.5));
        assertEquals(armor, zombie.m_21133_(Attributes.f_22284_));
    }

    @Test
    void trueDamageKeepsItsAmountAgainstArmor() {
        ServerPlayer player = Started.player();
        Zombie zombie = zombie();
        zombie.m_21051_(Attributes.f_22284_).m_22100_(20.0);
        float before = zombie.m_21223_();
        assertTrue(UnifiedDamageService.dealTrue(player, zombie, UnifiedDamageService.ownedMagic(player), 5f, "test", true));
        assertEquals(before - 5f, zombie.m_21223_(), 0.01f);
    }

    @Test
    void parryReceiptLastsOneTickAndIsSpentOnce() {
        ServerPlayer player = Started.player();
        ParryLedger.record(player);
        assertTrue(ParryLedger.consume(player));
        assertFalse(ParryLedger.consume(player));
        ParryLedger.record(player);
        Started.tick(1);
        assertFalse(ParryLedger.consume(player));
    }
}
