/*
 * Places the player facing a zombie and raises the Mirror Shield twice, each time for a different
 * number of ticks before the zombie's blow lands. The blow after the long hold only blocks: the
 * zombie gets no slowness and the shield reaches 5 wear. The blow after the short hold is parried:
 * the zombie is slowed, the wear stays at 5 and the player keeps full health. The finally block
 * puts the player back and removes the zombie.
 */
package com.example.mymod.MirrorShield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * A Mirror Shield raised in the perfect window turns a blow back (the attacker slowed) and takes no wear; raised too
 * late, it only blocks and wears as a shield does.
 */
class MirrorParryTest {
    @Test
    void perfectBlockParriesAndLateBlockDoesNot() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // Moves to a spot away from the other tests, with yaw and pitch at zero so the player
        // faces the zombie, which stands 1.5 blocks further along z.
        player.m_6021_(360.5, 63, 0.5);
        player.m_146922_(0f);
        player.m_146926_(0f);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(360.5, 63, 2.0);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        ItemStack shield = new ItemStack(MyMod.MIRROR_SHIELD.get());
        player.m_21008_(InteractionHand.MAIN_HAND, shield);
        player.m_21153_(player.m_21233_());
        try {
            // Lets the spawned zombie and the moved player settle before the first raise.
            Started.tick(40);
            shield.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            // Held for 15 ticks, past the perfect window, so this blow is only blocked.
            Started.tick(15);
            // Cleared before each blow, so the hurt call is not ignored as falling inside the
            // cooldown left by an earlier hit.
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(zombie), 4f);
            assertNull(zombie.m_21124_(MobEffects.f_19597_));
            // The late block wears the shield by 5.
            assertEquals(5, shield.m_41773_());
            // Lowers the shield, so the next use starts a new raise whose timing begins at zero.
            player.m_5810_();
            shield.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            // Held for only 6 ticks, so the blow falls within the perfect window.
            Started.tick(6);
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(zombie), 4f);
            assertNotNull(zombie.m_21124_(MobEffects.f_19597_));
            // Still 5: the parry added no wear.
            assertEquals(5, shield.m_41773_());
            assertEquals(player.m_21233_(), player.m_21223_());
        } finally {
            player.m_5810_();
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
