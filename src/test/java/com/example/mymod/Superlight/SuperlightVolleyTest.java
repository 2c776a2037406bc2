/*
 * Checks the Superlight bow's lock and volley. The player holds the bow with a zombie 12 blocks
 * ahead, sends a held lock and lets 20 ticks pass, which earns two light arrows. A fire packet
 * that asks for 5 arrows at the zombie's id produces only those 2. A second identical fire packet
 * adds none, because the earned arrows were spent.
 */
package com.example.mymod.Superlight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightFireVolleyPacket;
import com.example.mymod.networking.SuperlightLockPacket;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A held lock earns one light arrow a scan; the fire packet looses that many at the locked mob, and only once. */
class SuperlightVolleyTest {
    private static List<LightArrowEntity> arrows(ServerPlayer player) {
        // Counts light arrows within 64 blocks of the player's block, wide enough to include
        // arrows already in flight toward the zombie.
        return Started.level().m_45976_(LightArrowEntity.class, new AABB(player.m_20183_()).m_82400_(64));
    }

    @Test
    void lockedVolleyFiresTheEarnedArrowsOnce() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(200.5, 63, 0.5);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(200.5, 63, 12.5);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SUPER_LIGHT.get()));
        try {
            ModMessages.sendToServer(new SuperlightLockPacket(true));
            // The lock must be held this long to earn the arrows asserted below.
            Started.tick(20);
            ModMessages.sendToServer(new SuperlightFireVolleyPacket(Map.of(zombie.m_19879_(), 5)));
            Started.tick(3);
            // The request asked for 5 but only 2 were earned, so the count shows the earned number
            // limits the volley.
            assertEquals(2, arrows(player).size());
            ModMessages.sendToServer(new SuperlightFireVolleyPacket(Map.of(zombie.m_19879_(), 5)));
            Started.tick(3);
            assertEquals(2, arrows(player).size());
        } finally {
            // Discards the arrows and the zombie so later tests' entity searches do not find them.
            arrows(player).forEach(a -> a.m_146870_());
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
