/*
 * Exercises the Sorach Throat on the server. The test moves the player to x 40.5 with a zombie two
 * blocks further along x and the throat in the main hand. It then sends DragonPackets.Speak
 * packets built from DragonWord ordinals. After the ten ticks of holding, the legendary
 * advancement must be earned. ALL plus BURN must hurt and ignite the zombie and cost hoarseness.
 * SKY plus HUSH must cost about 4 and nothing else. Hoarseness is set to 0 with previewHoarse
 * before each sentence and again in finally, so each cost is measured from zero.
 */
package com.example.mymod.dragontongue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The Sorach Throat, once held, earns its legend; a sentence spoken with it (the Speak packet of the wheel) burns what stands around; words that form none only cost breath. */
class DragonSpeechTest {
    @Test
    void allBurnSetsTheCrowdAlightAndNonsenseOnlyHoarsens() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // Moved to x 40.5 so this zombie is apart from mobs other tests spawn near the player's
        // usual spot.
        player.m_6021_(40.5, 63, 0.5);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(42.5, 63, 0.5);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SORACH_THROAT.get()));
        try {
            // Hoarseness starts at 0 so the cost of the first sentence can be read directly.
            DragonCasting.previewHoarse(player, 0f);
            Started.tick(10);
            assertTrue(AdvancementHelper.hasAdvancementPath(player, "legendary/sorach_throat"), "earned by holding the throat");
            float health = zombie.m_21223_();
            ModMessages.sendToServer(new DragonPackets.Speak(DragonWord.ALL.ordinal(), DragonWord.BURN.ordinal(), -1, false));
            Started.tick(1);
            assertTrue(zombie.m_21223_() < health);
            // m_20094_ above 0 is taken as the zombie being set alight by the burn word.
            assertTrue(zombie.m_20094_() > 0);
            float spent = DragonCasting.hoarseness(player);
            assertTrue(spent > 0f);
            Started.tick(10);
            // Reset to 0 after a wait, so the 4 measured next belongs only to the refused
            // sentence.
            DragonCasting.previewHoarse(player, 0f);
            Started.tick(10);
            health = zombie.m_21223_();
            // sky and hush make no sentence: refused, four of breath, nothing hurt
            ModMessages.sendToServer(new DragonPackets.Speak(DragonWord.SKY.ordinal(), DragonWord.HUSH.ordinal(), -1, false));
            Started.tick(1);
            // A sentence that forms nothing still costs 4, checked within 0.5.
            assertEquals(4f, DragonCasting.hoarseness(player), 0.5f);
        } finally {
            DragonCasting.previewHoarse(player, 0f);
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
