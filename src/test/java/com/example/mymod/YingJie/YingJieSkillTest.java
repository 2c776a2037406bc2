/*
 * Drives the Ying Jie skill through ModMessages.sendToServer and Started.tick, then reads the
 * results from YingJieHelper, from the player's persistent data and from a search for
 * YingJieProjectile around the player. The try/finally restores the shared player's hand, motion
 * and saved position, so later tests start from the same state.
 */
package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YingJieSkillPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Luo Zhao Xing through the skill packet the release sends: a layer spent, three shots, then the cooldown refuses. */
class YingJieSkillTest {
    @Test
    void luoZhaoXingSpendsALayerAndFiresAVolley() {
        ServerPlayer player = Started.player();
        ItemStack blade = new ItemStack(MyMod.YING_JIE.get());
        // Three layers leave room to see exactly one spent: the first packet must bring the count
        // to 2, and the second must leave it at 2.
        YingJieHelper.setDaoBodyLayers(blade, 3);
        player.m_21008_(InteractionHand.MAIN_HAND, blade);
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(0.5, 63, 0.5);
        try {
            // Packets are handled on a server tick, so every send is followed by Started.tick
            // before anything is asserted.
            ModMessages.sendToServer(new YingJieSkillPacket((byte) 0, Vec3.f_82478_));
            Started.tick(1);
            assertEquals(2, YingJieHelper.getDaoBodyLayers(blade));
            // The long stored under GEFA_ACTIVE_KEY must lie after the current game time, so the
            // skill is still running one tick later.
            assertTrue(player.getPersistentData().m_128454_(YingJie.GEFA_ACTIVE_KEY) > Started.level().m_46467_());
            ModMessages.sendToServer(new YingJieSkillPacket((byte) 0, Vec3.f_82478_));
            // Six ticks give the volley time to appear. The layer count staying at 2 shows that
            // the second packet cost nothing.
            Started.tick(6);
            assertEquals(2, YingJieHelper.getDaoBodyLayers(blade));
            assertEquals(3, Started.level().m_45976_(YingJieProjectile.class, new AABB(player.m_20183_()).m_82400_(64)).size());
        } finally {
            // Projectiles are discarded from the same 64-block box that was counted, so leftovers
            // can't be counted by a later test.
            Started.level().m_45976_(YingJieProjectile.class, new AABB(player.m_20183_()).m_82400_(64)).forEach(p -> p.m_146870_());
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_20256_(Vec3.f_82478_);
            player.m_6021_(x, y, z);
        }
    }
}
