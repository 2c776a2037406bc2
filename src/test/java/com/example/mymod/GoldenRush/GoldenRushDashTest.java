package com.example.mymod.GoldenRush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PerformDashPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J28: the dash key's packet spends radiance and starts a dash; without enough radiance nothing happens. */
class GoldenRushDashTest {
    @Test
    void dashSpendsRadianceAndIsRefusedWhenShort() {
        ServerPlayer player = Started.player();
        ItemStack spear = new ItemStack(MyMod.GOLDEN_RUSH.get());
        player.m_21008_(InteractionHand.MAIN_HAND, spear);
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        try {
            RadianceHelper.setRadiance(spear, 30);
            int cost = GoldenRushDashHandler.getDashCost(player);
            ModMessages.sendToServer(new PerformDashPacket());
            Started.tick(1);
            assertEquals(30 - cost, RadianceHelper.getRadiance(spear));
            assertTrue(player.getPersistentData().m_128471_("fantasyweapons:golden_rush_fall_immunity"));
            ModMessages.sendToServer(new PerformDashPacket());
            Started.tick(1);
            assertEquals(30 - cost, RadianceHelper.getRadiance(spear));
        } finally {
            Started.tick(40);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
