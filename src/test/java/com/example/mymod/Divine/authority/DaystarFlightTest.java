package com.example.mymod.Divine.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Divine.colossus.ColossusDamage;
import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J48: the Azure godform, flying, toggles Daystar flight by its packet; landing a hit on him ends it; a blast on the Colossus hurts her. */
class DaystarFlightTest {
    private static void toggle() {
        ModMessages.sendToServer(new DaystarTogglePacket());
        Started.tick(1);
    }

    @Test
    void aCreepersBlastOnTheColossusHurtsHer() {
        ServerPlayer player = Started.player();
        Started.run("fwgodform equip");
        Started.run("fwgodform path mother");
        try {
            ModMessages.sendToServer(new AuthorityKeyPacket());
            Started.tick(1);
            ColossusEntity colossus = Started.level().m_45976_(ColossusEntity.class, player.m_20191_().m_82400_(64)).get(0);
            // a creeper's blast (as the creeper makes it, but keeping the blocks) in one of her parts
            Vec3 at = colossus.getParts()[0].m_20191_().m_82399_();
            Creeper creeper = EntityType.f_20558_.m_20615_(Started.level());
            creeper.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            Started.level().m_7967_(creeper);
            Started.level().m_254849_(creeper, at.f_82479_, at.f_82480_, at.f_82481_, 3.0F, Level.ExplosionInteraction.NONE);
            creeper.m_146870_();
            Started.tick(1);
            assertTrue(colossus.m_21223_() < ColossusDamage.MAX_HEALTH, "the blast hurts her");
        } finally {
            unequip();
        }
    }

    @Test
    void toggleEntersAndLeavesDaystar() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // not the Azure path: the toggle is used up and does nothing
        toggle();
        assertFalse(Daystar.isActive(player));
        Started.run("fwgodform equip");
        Started.run("fwgodform path father");
        try {
            assertEquals(2, GodformAuthority.path(player));
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_6034_(x, 100, z);
            player.m_6853_(false);
            toggle();
            assertTrue(Daystar.isActive(player));
            assertEquals(0.15f, player.m_150110_().m_35942_(), 1e-6f);
            toggle();
            assertFalse(Daystar.isActive(player));
        } finally {
            Daystar.exit(player);
            player.m_6034_(x, y, z);
            player.m_150110_().f_35935_ = false;
            unequip();
        }
    }

    private static void unequip() {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            Started.player().m_8061_(slot, ItemStack.f_41583_);
        }
        Started.tick(1);
    }
}
