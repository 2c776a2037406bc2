/*
 * In a client JVM, drives the Mother's Colossus through real input: the authority key raises her,
 * a use click boards her seat, W walks her, a held attack makes her strike, and sneak dismounts.
 * Rain is started on the server first, so riding can be shown to clear it on the client alone
 * while the server keeps raining. Each step waits a fixed number of ticks before its assertion, so
 * the steps must run in this order.
 */
package com.example.mymod.Divine.colossus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Divine.authority.MotherColossus;
import com.example.mymod.Started;
import com.example.mymod.client.MyModClient;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.util.List;

/**
 * On a client: the server's rain shows on the client, and riding the Mother's Colossus calms it away; her rider's
 * client rides her too, so W walks her, a held attack strikes, and shift gets him off.
 */
@Tag("client")
class ColossusCalmTest {
    private static float clientRain() {
        // Rain strength of the client level at a full partial tick, where 1.0 is full rain and 0.0
        // is none.
        return Minecraft.m_91087_().f_91073_.m_46722_(1.0F);
    }

    @Test
    void ridingTheColossusCalmsTheRain() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this class's own JVM, started as a client
        ServerPlayer player = client.player();
        StandInLauncher.runLine(client, "fwgodform equip");
        StandInLauncher.runLine(client, "fwgodform path mother");
        // Rain starts now on the server for 6000 ticks, with no clear spell before it and no
        // thunder.
        client.overworld().m_8606_(0, 6000, true, false);
        StandInLauncher.runFrames(3); // a tick, and a frame that puts the camera at the player
        assertEquals(1.0F, clientRain(), "the server's rain reached the client");
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        int key = MyModClient.ModKeyBindings.GODFORM_AUTHORITY_KEY.getKey().m_84873_();
        minecraft.f_91068_.keyPress(window, key, 0, InputConstants.PRESS, 0); // the authority key: the Colossus rises
        minecraft.f_91068_.keyPress(window, key, 0, InputConstants.RELEASE, 0);
        // 280 ticks, fourteen seconds, give the Colossus time to rise before she can be boarded.
        Started.tick(client, 280);
        minecraft.f_91067_.onPress(window, 1, InputConstants.PRESS, 0); // a use click near her boards her
        minecraft.f_91067_.onPress(window, 1, InputConstants.RELEASE, 0);
        Started.tick(client, 20);
        // Whether the click boarded her is judged by the server's player being a passenger
        // afterwards.
        assertTrue(player.m_20159_(), "riding her");
        ColossusSeatEntity seat = (ColossusSeatEntity) player.m_20202_();
        assertSame(seat, minecraft.f_91074_.m_20202_(), "her rider's client rides her too");
        // The client's player also sits on the seat, but the server-side seat lists only one
        // passenger.
        assertEquals(List.of(player), seat.m_20197_(), "the seat keeps only the server's rider");
        assertEquals(0.0F, clientRain(), 1e-3F, "calmed on the client");
        assertEquals(1.0F, client.overworld().m_46722_(1.0F), "still raining on the server");

        // Her position is read through the seat's cast() before and after walking.
        MotherColossus her = seat.cast();
        double x = her.x(), z = her.z();
        int forward = minecraft.f_91066_.f_92085_.getKey().m_84873_();
        minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.PRESS, 0); // W held for two seconds
        // The 40 ticks after letting go let her come to a stop before the distance is measured.
        Started.tick(client, 40);
        minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.RELEASE, 0);
        Started.tick(client, 40);
        // More than one block of horizontal travel counts as a walk.
        assertTrue(Math.hypot(her.x() - x, her.z() - z) > 1.0D, "W walked her forward");

        // Her rider looks at a wall; a foe beside it (out of the helmet's deadly gaze) is where her strike lands.
        Vec3 look = player.m_20154_();
        // The wall block is 12 blocks ahead of his eyes along his look.
        BlockPos wall = BlockPos.m_274446_(player.m_146892_().m_82549_(look.m_82490_(12.0D)));
        client.overworld().m_46597_(wall, Blocks.f_50069_.m_49966_());
        Spider spider = EntityType.f_20479_.m_20615_(client.overworld());
        // (-look.z, 0, look.x) is his look turned sideways in the horizontal plane, normalized and
        // scaled to 2.5. Looking along +z, (0, 0, 1) becomes (-1, 0, 0), which puts the spider 2.5
        // blocks to the -x side of the wall's centre.
        spider.m_146884_(Vec3.m_82512_(wall).m_82549_(new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_().m_82490_(2.5D)));
        spider.m_20242_(true);
        client.overworld().m_7967_(spider);
        minecraft.f_91067_.onPress(window, 0, InputConstants.PRESS, 0); // the attack, held briefly: her strike
        Started.tick(client, 5);
        minecraft.f_91067_.onPress(window, 0, InputConstants.RELEASE, 0);
        Started.tick(client, 20);
        // Any loss from full health counts as a hit.
        assertTrue(spider.m_21223_() < spider.m_21233_(), "her strike landed");

        int sneak = minecraft.f_91066_.f_92090_.getKey().m_84873_();
        minecraft.f_91068_.keyPress(window, sneak, 0, InputConstants.PRESS, 0); // shift gets him off
        // Sneak is held for three ticks, after which both the server player and the client player
        // must be off the seat.
        Started.tick(client, 3);
        minecraft.f_91068_.keyPress(window, sneak, 0, InputConstants.RELEASE, 0);
        assertFalse(player.m_20159_(), "off her");
        assertFalse(minecraft.f_91074_.m_20159_(), "off her on the client too");
    }
}
