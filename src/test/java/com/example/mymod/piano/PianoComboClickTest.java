/*
 * Starts this JVM as a client with the Dawn Hymn in hand and a zombie 3.5 blocks along z from the
 * player. It then presses the left mouse button through the client's own mouse handler. After one
 * tick the local player must not be swinging, and after release and ten more ticks the zombie's
 * health must have dropped.
 */
package com.example.mymod.piano;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.mojang.blaze3d.platform.InputConstants;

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
 * On a client (this class's own JVM): an attack click with the Dawn Hymn held starts the combo on the server, whose
 * thrust strikes a zombie beyond the reach of a plain attack; the combo takes the click, so the hand doesn't swing.
 */
@Tag("client")
class PianoComboClickTest {
    @Test
    void anAttackClickWithTheDawnHymnThrustsOnTheServer() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(true);
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = started.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DAWN_HYMN.get()));
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        Zombie zombie = EntityType.f_20501_.m_20615_(started.overworld());
        zombie.m_21557_(true);
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3.5D);
        started.overworld().m_7967_(zombie);
        // One tick lets the zombie join the level before its health is sampled.
        Started.tick(started, 1);
        float before = zombie.m_21223_();
        long window = minecraft.m_91268_().m_85439_();
        // Button 0 is the left mouse button in GLFW, the attack click.
        minecraft.f_91067_.onPress(window, 0, InputConstants.PRESS, 0);
        Started.tick(started, 1);
        // This is checked after one tick, while the button is still held down.
        assertFalse(minecraft.f_91074_.f_20911_, "the combo animates the arm: no vanilla swing");
        minecraft.f_91067_.onPress(window, 0, InputConstants.RELEASE, 0);
        // The ten ticks give the combo's thrust time to hit before the health is compared.
        Started.tick(started, 10);
        assertTrue(zombie.m_21223_() < before, "the thrust struck the zombie 3.5 blocks ahead");
    }
}
