package com.example.mymod.adventurer.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J40: the Berserker helmet's wearer hits half again as hard, only while below a quarter of his health. */
class BerserkerHelmetTest {
    private static float hit(ServerPlayer player) {
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        Started.level().m_7967_(zombie);
        float before = zombie.m_21223_();
        zombie.m_6469_(player.m_269291_().m_269075_(player), 4f);
        zombie.m_146870_();
        return before - zombie.m_21223_();
    }

    @Test
    void lowHealthWearerDealsMore() {
        ServerPlayer player = Started.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.BERSERKER_HELMET.get()));
        Started.tick(1);
        try {
            assertEquals(4f, hit(player), 0.01f);
            player.m_21153_(4f);
            assertEquals(6f, hit(player), 0.01f);
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            Started.tick(1);
            assertEquals(4f, hit(player), 0.01f);
        } finally {
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            player.m_21153_(player.m_21233_());
            Started.tick(1);
        }
    }
}
