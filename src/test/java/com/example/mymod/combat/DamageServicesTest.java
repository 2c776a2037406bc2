/*
 * Calls UnifiedDamageService, CombatTargetingService and ParryLedger directly, as weapon skills
 * would, against mobs spawned two blocks from the shared player. Every mob made by the tests is
 * added to spawned and discarded after each test, so mobs do not build up across tests. The tests
 * check three things: bad amounts are refused and leave health untouched; armor penetration leaves
 * the armor attribute as it was; true damage ignores armor. They also cover which targets may be
 * harmed, and that a parry receipt is spent once and does not outlive its tick.
 */
package com.example.mymod.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The damage services, as weapon skills call them on a mob beside the player. */
class DamageServicesTest {
    /**
     * Filled by zombie() and by the golem spawn, and emptied of live entities by discardSpawned
     * after each test.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void discardSpawned() {
        spawned.forEach(Entity::m_146870_);
    }

    /**
     * Each call spawns a new zombie two blocks along x from the player, so every test hits a mob
     * that has not been hurt before.
     */
    private Zombie zombie() {
        ServerPlayer player = Started.player();
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        Started.level().m_7967_(zombie);
        spawned.add(zombie);
        return zombie;
    }

    @Test
    void skillDamageHurtsAndRefusesBadAmounts() {
        ServerPlayer player = Started.player();
        Zombie zombie = zombie();
        float before = zombie.m_21223_();
        // NaN and zero are both refused with false, and the health check right after shows that
        // neither took any health.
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
        // The armor base is set to 10.0 so the penetration has something to remove; its value is
        // read back from the attribute before the hit.
        zombie.m_21051_(Attributes.f_22284_).m_22100_(10.0);
        double armor = zombie.m_21133_(Attributes.f_22284_);
        assertTrue(UnifiedDamageService.dealWithArmorPenetration(player, zombie,
                UnifiedDamageService.ownedMagic(player), 3f, "test", true, 0.5));
        // Equal before and after means the 0.5 penetration was only applied for the hit and then
        // undone.
        assertEquals(armor, zombie.m_21133_(Attributes.f_22284_));
    }

    @Test
    void trueDamageKeepsItsAmountAgainstArmor() {
        ServerPlayer player = Started.player();
        Zombie zombie = zombie();
        // With 20 armor, ordinary damage would be reduced; true damage of 5 must take exactly 5,
        // so 20 health becomes 15, within 0.01.
        zombie.m_21051_(Attributes.f_22284_).m_22100_(20.0);
        float before = zombie.m_21223_();
        assertTrue(UnifiedDamageService.dealTrue(player, zombie, UnifiedDamageService.ownedMagic(player), 5f, "test", true));
        assertEquals(before - 5f, zombie.m_21223_(), 0.01f);
    }

    @Test
    void targetingSparesOwnSummonsAndNeutralMobs() {
        ServerPlayer player = Started.player();
        Zombie hostile = zombie();
        assertTrue(CombatTargetingService.canHarm(player, hostile));
        Zombie summoned = zombie();
        // Once assigned to the player, the same kind of zombie becomes one of the player's own
        // summons and neither check lets it be harmed.
        CombatOwner.assign(summoned, player);
        assertFalse(CombatTargetingService.canHarm(player, summoned));
        assertFalse(CombatTargetingService.canHarmIncludingNeutral(player, summoned));
        IronGolem golem = EntityType.f_20460_.m_20615_(Started.level());
        golem.m_6034_(player.m_20185_() - 2, player.m_20186_(), player.m_20189_());
        Started.level().m_7967_(golem);
        spawned.add(golem);
        // The golem is neutral: the plain check spares it, but the check that includes neutral
        // mobs allows it.
        assertFalse(CombatTargetingService.canHarm(player, golem));
        assertTrue(CombatTargetingService.canHarmIncludingNeutral(player, golem));
        // A player is never a valid target for himself.
        assertFalse(CombatTargetingService.canHarm(player, player));
    }

    @Test
    void parryReceiptLastsOneTickAndIsSpentOnce() {
        ServerPlayer player = Started.player();
        // A recorded parry can be consumed once; the second consume finds nothing.
        ParryLedger.record(player);
        assertTrue(ParryLedger.consume(player));
        assertFalse(ParryLedger.consume(player));
        ParryLedger.record(player);
        // A receipt left unconsumed for one tick is gone, so it lasts no longer than the tick it
        // was made in.
        Started.tick(1);
        assertFalse(ParryLedger.consume(player));
    }
}
