/*
 * Runs on a real client started in this JVM and writes a sentence with raw mouse motion. The
 * throat goes into both the server player's and the client player's main hand so both sides see it
 * held. With the cursor grabbed, the test holds the tongue through DragonCastClient.previewHold
 * and moves the cursor 60 pixels left, then 60 up, with a sleep between the two moves. The
 * player's yaw must be unchanged. Letting go must leave the zombie two blocks away burning and
 * hurt after six frames.
 */
package com.example.mymod.dragontongue.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.mixin.client.ItemSheetPreviewMouseAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * On a client: with the Sorach Throat's tongue out, mouse flicks write words instead of turning the player (the
 * Entity.turn mixin); left writes "all", up writes "burn", and letting go speaks the sentence that sets the crowd alight.
 */
@Tag("client")
class DragonWritingTest {
    @Test
    void flicksWriteAllBurnAndTheSentenceBurnsTheZombie() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this class's own JVM, started as a client
        ServerPlayer player = client.player();
        Minecraft minecraft = Minecraft.m_91087_();
        player.m_6021_(40.5, 63, 0.5);
        Zombie zombie = EntityType.f_20501_.m_20615_(client.overworld());
        zombie.m_6034_(42.5, 63, 0.5);
        zombie.m_21557_(true);
        client.overworld().m_7967_(zombie);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SORACH_THROAT.get()));
        // The client player needs the throat as well, because the client side decides whether
        // mouse motion writes words.
        minecraft.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SORACH_THROAT.get()));
        StandInLauncher.runFrames(6);
        minecraft.f_91067_.m_91601_(); // the cursor is grabbed, as in play
        ItemSheetPreviewMouseAccessor mouse = (ItemSheetPreviewMouseAccessor) minecraft.f_91067_;
        long window = minecraft.m_91268_().m_85439_();
        // A first move to (400, 300) sets the starting point, so the next move reads as a flick of
        // 60 pixels.
        mouse.itemSheetPreview$move(window, 400, 300);
        float yaw = minecraft.f_91074_.m_146908_();
        DragonCastClient.previewHold(true);
        // 400 to 340 on x is the left flick that writes all.
        mouse.itemSheetPreview$move(window, 340, 300); // a flick to the left
        Thread.sleep(150); // the wheel is deaf for 110 ms after a word
        // 300 to 240 on y is the up flick that writes burn; it comes after the 150 ms sleep, which
        // is longer than the 110 ms pause.
        mouse.itemSheetPreview$move(window, 340, 240); // a flick up
        assertEquals(yaw, minecraft.f_91074_.m_146908_(), "the flicks did not turn the player");
        float health = zombie.m_21223_();
        // Releasing the hold speaks the written sentence; the six frames let it reach the server
        // and take effect.
        DragonCastClient.previewHold(false);
        StandInLauncher.runFrames(6);
        assertTrue(zombie.m_20094_() > 0, "the zombie burns");
        assertTrue(zombie.m_21223_() < health);
    }
}
