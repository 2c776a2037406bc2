/*
 * In its own client JVM started as hardcore, checks that LegacyChoiceScreen opens on login and
 * that, of two PlayerChoseLegacyPacket claims from the same offer, only the first gives a relic.
 */
package com.example.mymod.LegacyChoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** On a hardcore client start (this class's own JVM): the offer opens on login and one offered relic is claimed, once. */
@Tag("client")
class LegacyOfferTest {
    @Test
    void hardcoreLoginOffersRelicsAndOneIsClaimedOnce() throws Exception {
        // The property is set before StandInLauncher.start so that the start sees it.
        System.setProperty("fw.hardcore", "true");
        ServerPlayer player = StandInLauncher.start(true).player();
        Minecraft.m_91087_().m_91398_(); // the login's messages reach the client at its tick
        assertInstanceOf(LegacyChoiceScreen.class, Minecraft.m_91087_().f_91080_, "the offer opened on login");
        // The offer is read from LegacyOffers for this player, so the ids claimed are ones the
        // server offered.
        List<ResourceLocation> offer = LegacyOffers.offer(player);
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(offer.get(0), false, false));
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(offer.get(1), false, false));
        assertTrue(LegacyOffers.hasChosen(player));
        // All offered relics in his inventory are counted together, so a second relic of any kind
        // would make the sum 2.
        int relics = offer.stream().mapToInt(id -> player.m_150109_().m_18947_(ForgeRegistries.ITEMS.getValue(id))).sum();
        assertEquals(1, relics, "one relic, the first claim only");
    }
}
