/*
 * Sends mall and legacy packets as a client would and checks the server's effect after one tick.
 * Buying the monthly card with insurance must raise the spent total by both prices, mark the
 * ledger insured and add card days. It must also place the first day's loot token into an
 * inventory that was emptied beforehand. A legacy claim sent with both flags false must record no
 * choice and leave the emptied inventory empty.
 */
package com.example.mymod.mall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.LegacyChoice.LegacyOffers;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The mall's monthly card is charged and pays its first day; a legacy claim outside hardcore grants nothing. */
class ConscienceMallTest {
    /**
     * Fetches the ledger from the player's capability each time it is called and throws if the
     * capability is missing.
     */
    private static ConscienceLedger ledger(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::conscienceLedger).orElseThrow();
    }

    @Test
    void monthlyCardIsChargedAndPaysToday() {
        ServerPlayer player = Started.player();
        player.m_150109_().m_6211_();
        // The starting values are read first, so the assertions compare differences and hold
        // whatever earlier tests left on the ledger.
        int spent = ledger(player).spent();
        int days = ledger(player).cardDays();
        ModMessages.sendToServer(new ConscienceMallPacket(ConscienceMallPacket.Action.BUY_MONTHLY_CARD, true));
        Started.tick(1);
        assertEquals(spent + ConscienceMall.MONTHLY + ConscienceMall.INSURANCE, ledger(player).spent());
        assertTrue(ledger(player).insured());
        // The card adds MONTHLY_DAYS minus one, because the first day is paid at once. That
        // payment is the single loot token found in the emptied inventory.
        assertEquals(days + ConscienceMall.MONTHLY_DAYS - 1, ledger(player).cardDays());
        assertEquals(1, player.m_150109_().m_18947_(MyMod.LOOT_TOKEN.get()));
        player.m_150109_().m_6211_();
    }

    @Test
    void legacyClaimOutsideHardcoreGrantsNothing() {
        ServerPlayer player = Started.player();
        player.m_150109_().m_6211_();
        ResourceLocation offered = LegacyOffers.offer(player).get(0);
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(offered, false, false));
        Started.tick(1);
        // Nothing is recorded as chosen, and nothing is given.
        assertFalse(LegacyOffers.hasChosen(player));
        assertTrue(player.m_150109_().m_7983_());
    }
}
