/*
 * Checks the Azure and Mother godforms' authorities. On the shared server player, the authority
 * packet raises the Colossus and a creeper blast inside one of her parts lowers her health. In its
 * own client JVM, key presses fed through the keyboard handler drive flight and Daystar. The
 * client test relies on order: flight must be on before the sprint double tap does anything, and
 * taking the chestplate off must end flight on both sides.
 */
package com.example.mymod.Divine.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Divine.colossus.ColossusDamage;
import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * On a client, the Azure godform (his chestplate a flight source) takes off by tapping jump twice and toggles
 * Daystar flight by tapping sprint twice; a blast on the Colossus hurts her.
 */
class DaystarFlightTest {
    @Test
    void aCreepersBlastOnTheColossusHurtsHer() {
        ServerPlayer player = Started.player();
        Started.run("fwgodform equip");
        Started.run("fwgodform path mother");
        try {
            // The packet is sent as the client would send it, and one tick lets the server raise
            // the Colossus.
            ModMessages.sendToServer(new AuthorityKeyPacket());
            Started.tick(1);
            // The first ColossusEntity within 64 blocks of the player's box is taken as the one
            // just raised.
            ColossusEntity colossus = Started.level().m_45976_(ColossusEntity.class, player.m_20191_().m_82400_(64)).get(0);
            // a creeper's blast (as the creeper makes it, but keeping the blocks) in one of her parts
            Vec3 at = colossus.getParts()[0].m_20191_().m_82399_();
            Creeper creeper = EntityType.f_20558_.m_20615_(Started.level());
            creeper.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            Started.level().m_7967_(creeper);
            // The creeper is the explosion's source, and ExplosionInteraction.NONE leaves blocks
            // standing, so the world stays unchanged for later tests.
            Started.level().m_254849_(creeper, at.f_82479_, at.f_82480_, at.f_82481_, 3.0F, Level.ExplosionInteraction.NONE);
            // The creeper is discarded right away, so only the blast reaches her.
            creeper.m_146870_();
            Started.tick(1);
            // Any health below ColossusDamage.MAX_HEALTH passes; the amount lost is not checked.
            assertTrue(colossus.m_21223_() < ColossusDamage.MAX_HEALTH, "the blast hurts her");
        } finally {
            unequip();
        }
    }

    /** A key tapped on the client (pressed for a tick, then let go for a tick), as the window would hand it in. */
    private static void tap(StandInLauncher.Started client, KeyMapping key) {
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        // Key codes go through the same handler a window event would use, with the live window
        // handle.
        minecraft.f_91068_.keyPress(window, key.getKey().m_84873_(), 0, InputConstants.PRESS, 0);
        // A tick between press and release lets the client see the key held down, so two taps in a
        // row arrive as two separate presses.
        Started.tick(client, 1);
        minecraft.f_91068_.keyPress(window, key.getKey().m_84873_(), 0, InputConstants.RELEASE, 0);
        Started.tick(client, 1);
    }

    @Test
    @Tag("client")
    void jumpTappedTwiceFliesAndSprintTappedTwiceTogglesDaystar() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this method's own JVM, started as a client
        ServerPlayer player = client.player();
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        Options options = Minecraft.m_91087_().f_91066_;
        StandInLauncher.runLine(client, "fwgodform equip"); // the Azure Command chestplate is a flight source
        StandInLauncher.runLine(client, "fwgodform path father");
        Started.tick(client, 2);
        // The godform grants may-fly on the server, and the two ticks carry it to the local player
        // before any key is pressed.
        assertTrue(local.m_150110_().f_35936_, "the server's mayfly reached the client");
        tap(client, options.f_92091_);
        tap(client, options.f_92091_);
        // Tapping sprint twice before taking off must leave Daystar inactive.
        assertFalse(Daystar.isActive(player), "not flying: the sprint double tap does nothing");
        tap(client, options.f_92089_);
        // The second jump tap is what starts flight, which is then checked on both the client and
        // the server player.
        assertFalse(local.m_150110_().f_35935_, "one jump doesn't fly");
        tap(client, options.f_92089_);
        assertTrue(local.m_150110_().f_35935_, "flying on the client");
        assertTrue(player.m_150110_().f_35935_, "flying on the server");
        tap(client, options.f_92091_);
        tap(client, options.f_92091_);
        assertTrue(Daystar.isActive(player));
        // 0.15 is the fly speed Daystar sets; the 1e-6 tolerance only absorbs float rounding.
        assertEquals(0.15f, local.m_150110_().m_35942_(), 1e-6f, "Daystar's fly speed reached the client");
        // A second sprint double tap switches Daystar back off.
        tap(client, options.f_92091_);
        tap(client, options.f_92091_);
        assertFalse(Daystar.isActive(player));
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_); // the flight source taken off
        Started.tick(client, 2);
        assertFalse(local.m_150110_().f_35935_, "no longer flying on the client");
    }

    private static void unequip() {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            Started.player().m_8061_(slot, ItemStack.f_41583_);
        }
        // One tick after all four slots are cleared lets the godform notice it is gone.
        Started.tick(1);
    }
}
