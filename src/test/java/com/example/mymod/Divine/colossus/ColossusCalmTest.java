package com.example.mymod.Divine.colossus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.client.MyModClient;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** J48 on a client: the server's rain shows on the client, and riding the Mother's Colossus calms it away. */
@Tag("client")
class ColossusCalmTest {
    private static float clientRain() {
        return Minecraft.m_91087_().f_91073_.m_46722_(1.0F);
    }

    @Test
    void ridingTheColossusCalmsTheRain() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this class's own JVM, started as a client
        ServerPlayer player = client.player();
        StandInLauncher.runLine(client, "fwgodform equip");
        StandInLauncher.runLine(client, "fwgodform path mother");
        client.overworld().m_8606_(0, 6000, true, false);
        StandInLauncher.runFrames(3); // a tick, and a frame that puts the camera at the player
        assertEquals(1.0F, clientRain(), "the server's rain reached the client");
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        int key = MyModClient.ModKeyBindings.GODFORM_AUTHORITY_KEY.getKey().m_84873_();
        minecraft.f_91068_.keyPress(window, key, 0, InputConstants.PRESS, 0); // the authority key: the Colossus rises
        minecraft.f_91068_.keyPress(window, key, 0, InputConstants.RELEASE, 0);
        Started.tick(client, 280);
        minecraft.f_91067_.onPress(window, 1, InputConstants.PRESS, 0); // a use click near her boards her
        minecraft.f_91067_.onPress(window, 1, InputConstants.RELEASE, 0);
        Started.tick(client, 20);
        assertTrue(player.m_20159_(), "riding her");
        assertEquals(0.0F, clientRain(), 1e-3F, "calmed on the client");
        assertEquals(1.0F, client.overworld().m_46722_(1.0F), "still raining on the server");
    }
}
