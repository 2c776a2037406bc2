/*
 * Covers two paths of the Thunder Trident. The first is a full-charge release from a pillar top,
 * which casts the Grand Judgment instead of throwing a spear. The second is the packet-driven
 * strike chain and charge storm, including a charge released too early. Each test moves the player
 * to its own x offset and puts position, hands and gear back in finally.
 */
package com.example.mymod.trident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The Grand Judgment cast from a full charge, and the judgment strike chain and storm (JudgmentPackets). */
class JudgmentTest {
    /**
     * Creates a zombie at the given point and adds it to the level used by every test here.
     */
    private static Zombie zombieAt(double x, double y, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(x, y, z);
        Started.level().m_7967_(zombie);
        return zombie;
    }

    @Test
    void fullChargeAboveTheGateStartsTheGrandJudgmentThatStrikesBelow() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        ItemStack trident = new ItemStack(MyMod.THUNDER_TRIDENT.get());
        // The chestplate is worn together with the trident only for the Grand Judgment case, and
        // it is removed again in finally.
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        player.m_21008_(InteractionHand.MAIN_HAND, trident);
        // on a pillar top at 260, looking 45 degrees down along +z: the ground is met about 198 blocks ahead
        BlockPos pillar = BlockPos.m_274561_(x - 2500, 259, z);
        // The block under the player's feet holds the player at height 260.
        Started.level().m_46597_(pillar, Blocks.f_50069_.m_49966_());
        player.m_6021_(x - 2500, 260, z);
        player.m_146922_(0F);
        player.m_146926_(45F);
        // From 260 down to 63 is a drop of 197, and at 45 degrees that is about the same distance
        // forward, so the zombie sits where the view meets the ground.
        Zombie below = zombieAt(x - 2500, 63, z + 198);
        try {
            trident.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            // A remaining count of 72000 − 120 means a 120-tick hold, the same full charge used in
            // ThunderTridentTest.
            trident.m_41720_().m_5551_(trident, Started.level(), player, 72000 - 120);
            // No spear within 16 blocks shows that the charge went into the Grand Judgment rather
            // than a throw.
            assertTrue(Started.level().m_45976_(ThunderTridentEntity.class, new AABB(player.m_20183_()).m_82400_(16)).isEmpty());
            float health = below.m_21223_();
            // Waits out the windup plus 90 ticks for the strike to come down.
            Started.tick(GrandJudgmentManager.WINDUP_TICKS + 90);
            // Either lost health or death passes, since the strike may kill the zombie outright.
            assertTrue(below.m_21223_() < health || !below.m_6084_());
        } finally {
            below.m_146870_();
            player.m_36335_().m_41527_(MyMod.THUNDER_TRIDENT.get());
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Pitch is put back to level and the pillar block is replaced, so the level and view
            // are left as found.
            player.m_146926_(0F);
            Started.level().m_46597_(pillar, Blocks.f_50016_.m_49966_());
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void pressStrikesAheadAndAReleasedChargePlantsAStorm() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(x - 300, 63, z);
        player.m_146926_(0F);
        player.m_146922_(0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        // yaw 0 faces +z
        Zombie ahead = zombieAt(x - 300, 63, z + 3);
        try {
            float health = ahead.m_21223_();
            ModMessages.sendToServer(new JudgmentPackets.Input(JudgmentPackets.Input.PRESS));
            // Waits the first hit's delay plus one tick, so the first strike has landed.
            Started.tick(JudgmentRules.HIT_DELAY[0] + 1);
            float struck = ahead.m_21223_();
            assertTrue(struck < health, "first strike lands");
            // Healed to full so the storm's damage is measured from a clean maximum.
            ahead.m_21153_(ahead.m_21233_());
            ModMessages.sendToServer(new JudgmentPackets.Input(JudgmentPackets.Input.CHARGE));
            // Charging is true as soon as the packet is sent, with no tick in between.
            assertTrue(JudgmentMelee.charging(player));
            // Two ticks past the minimum, so the release counts as a full charge.
            Started.tick(JudgmentRules.MIN_CHARGE + 2);
            ModMessages.sendToServer(new JudgmentPackets.Input(JudgmentPackets.Input.RELEASE));
            assertEquals(false, JudgmentMelee.charging(player));
            // The plant's damage is already there when the release returns, before any further
            // tick.
            assertTrue(ahead.m_21223_() < ahead.m_21233_(), "the storm's plant hurts");
        } finally {
            // Two hundred ticks in finally let the storm run out before the zombie is removed; the
            // next test still clears any cooldown left behind.
            Started.tick(200);
            ahead.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void aChargeReleasedTooEarlyIsCancelledWithoutAStorm() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(x - 400, 63, z);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        Zombie near = zombieAt(x - 400, 63, z + 4.5); // past the charge's spin, inside any storm
        JudgmentMelee.previewReady(player); // another test's storm may have left its cooldown
        try {
            ModMessages.sendToServer(new JudgmentPackets.Input(JudgmentPackets.Input.CHARGE));
            // Three ticks short of the minimum charge, so the release must cancel.
            Started.tick(JudgmentRules.MIN_CHARGE - 3);
            ModMessages.sendToServer(new JudgmentPackets.Input(JudgmentPackets.Input.RELEASE));
            assertEquals(false, JudgmentMelee.charging(player));
            // Health equal to maximum health shows that no damage at all reached the zombie.
            assertEquals(near.m_21233_(), near.m_21223_(), "no storm was planted");
            // no cooldown was started: the next charge is accepted at once
            ModMessages.sendToServer(new JudgmentPackets.Input(JudgmentPackets.Input.CHARGE));
            assertTrue(JudgmentMelee.charging(player));
            // CANCEL ends a charge without a release, leaving charging false.
            ModMessages.sendToServer(new JudgmentPackets.Input(JudgmentPackets.Input.CANCEL));
            assertEquals(false, JudgmentMelee.charging(player));
        } finally {
            near.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
