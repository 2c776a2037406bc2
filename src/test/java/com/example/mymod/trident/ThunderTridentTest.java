/*
 * Arms the player with the trident and runs a use followed by a release 120 ticks into the hold.
 * It checks that exactly one enhanced spear appears and that the item's cooldown starts. The hand
 * is emptied in finally.
 */
package com.example.mymod.trident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A fully charged Thunder Trident throw, through the item's use and release. */
class ThunderTridentTest {
    @Test
    void chargedThrowSpawnsAnEnhancedSpearAndStartsTheCooldown() {
        ServerPlayer player = Started.player();
        ItemStack stack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        try {
            stack.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            // A remaining count of 72000 − 120 stands for a 120-tick hold, the full charge.
            stack.m_41720_().m_5551_(stack, Started.level(), player, 72000 - 120);
            List<ThunderTridentEntity> spears = Started.level().m_45976_(ThunderTridentEntity.class,
                    new AABB(player.m_20183_()).m_82400_(16));
            // Exactly one spear within 16 blocks of the player; a second one would fail this.
            assertEquals(1, spears.size());
            // The full charge is recorded on the spear as the Enhanced flag in its persistent
            // data.
            assertTrue(spears.get(0).getPersistentData().m_128471_("Enhanced"));
            assertTrue(player.m_36335_().m_41519_(MyMod.THUNDER_TRIDENT.get()));
            // The spear is discarded inside try, so it is removed only when every assertion above
            // has passed.
            spears.get(0).m_146870_();
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
