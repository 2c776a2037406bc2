/*
 * Holds the Phantom Cloak in the main hand and switches sneaking on and off across ticks, then
 * checks the stance through PhantomCloakHandler. The cases are a short hold, a long hold, and a
 * hit taken during the stance, each hold followed by a release and one tick. The decoys helper
 * finds PhantomDecoyEntity in a 32-block box around the player, so tests can count the decoys and
 * remove them.
 */
package com.example.mymod.cloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** With the Phantom Cloak carried, a long sneak released enters the stance and leaves a decoy the mobs turn on; a short one does nothing. */
class PhantomStanceTest {
    /**
     * The search is centred on the player's current position, so cleanup calls it before the
     * player is moved back.
     */
    private static List<PhantomDecoyEntity> decoys(ServerPlayer player) {
        return Started.level().m_45976_(PhantomDecoyEntity.class, new AABB(player.m_20183_()).m_82400_(32));
    }

    @Test
    void longSneakEntersStanceWithADecoy() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(400.5, 63, 0.5);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        // The zombie stands 6 blocks along z from the player's new spot, close enough to turn on
        // the decoy.
        zombie.m_6034_(400.5, 63, 6.5);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.PHANTOM_CLOAK.get()));
        try {
            // Ten ticks is a short sneak, and releasing after it must not enter the stance.
            player.m_20260_(true);
            Started.tick(10);
            player.m_20260_(false);
            Started.tick(1);
            assertFalse(PhantomCloakHandler.isInStance(player));
            // Thirty-one ticks is long enough. Releasing after it must enter the stance and leave
            // exactly one decoy.
            player.m_20260_(true);
            Started.tick(31);
            player.m_20260_(false);
            Started.tick(1);
            assertTrue(PhantomCloakHandler.isInStance(player));
            assertEquals(1, decoys(player).size());
            // The zombie's current target must be that decoy rather than the player.
            assertEquals(decoys(player).get(0), zombie.m_5448_());
        } finally {
            player.m_20260_(false);
            decoys(player).forEach(d -> d.m_146870_());
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void anUndodgedHitLeavesALongerStanceRunning() {
        ServerPlayer player = Started.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.PHANTOM_CLOAK.get()));
        try {
            player.m_20260_(true);
            Started.tick(31);
            player.m_20260_(false);
            Started.tick(1);
            assertTrue(PhantomCloakHandler.isInStance(player));
            // A 1-point hit lands during the stance. Eighty ticks later the stance must still be
            // running.
            player.m_6469_(player.m_269291_().m_269264_(), 1.0F);
            Started.tick(80);
            assertTrue(PhantomCloakHandler.isInStance(player));
        } finally {
            player.m_20260_(false);
            // past the stance and cooldown A of this sneak
            Started.tick(130);
            // Decoys are removed only after the long wait, so any this stance left behind are gone
            // before the next test.
            decoys(player).forEach(d -> d.m_146870_());
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
