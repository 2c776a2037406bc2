package com.example.mymod.dragontongue;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server side of the series: once a second, watch each player's codex
 * and push whole-ness and the known special words with
 * {@link DragonPackets.Series}, and the lexicon books with
 * {@link DragonPackets.Lexicon} — each only when it changed.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonSeriesWatch
{
    private DragonSeriesWatch() {}

    // ---- What each player was last told; cleared on logout ----

    /** UUID → (known-word bits &lt;&lt; 1) | whole. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    // ---- Tick: push only on change ----

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Remainder 7 keeps this off the ticks where DragonScars re-sends, which use remainder 0.
        if (server.m_129921_() % 20 != 7) return;

        for (ServerPlayer player : server.m_6846_().m_11314_())
        {
            boolean whole = PlayerDataAccess.get(player)
                    .map(data -> DragonSeries.whole(data::hasObservedCodexItem))
                    .orElse(false);
            // Observed or discovered both count as known.
            long known = PlayerDataAccess.get(player)
                    .map(data -> DragonSeries.known(id -> data.hasObservedCodexItem(id)
                            || data.hasCodexDiscovery(id)))
                    .orElse(0L);
            // The layout is known in the upper bits and whole in bit 0. For example, known 0b101
            // and whole give 0b1011.
            long told = known << 1 | (whole ? 1 : 0);
            // Re-push on any change, losses included.
            Long prior = TOLD.put(player.m_20148_(), told);
            if (prior == null || prior != told)
            {
                ModMessages.sendToPlayer(new DragonPackets.Series(whole, known), player);
            }
            // The lexicon books too, only when they changed.
            long[] hears = DragonLexicon.books(player);
            long[] prevHears = SAID.put(player.m_20148_(), hears);
            // Compared by content, so a fresh but equal array is not re-sent.
            if (prevHears == null || !Arrays.equals(prevHears, hears))
            {
                ModMessages.sendToPlayer(new DragonPackets.Lexicon(hears), player);
            }
        }
    }

    /** The lexicon books last sent to each player. */
    private static final Map<UUID, long[]> SAID = new HashMap<>();

    /** Known special-word bits: from the last push if there was one, else read fresh. */
    public static long known(ServerPlayer player)
    {
        // Before this player's first push, the bits are read fresh, so callers such as slot
        // counting don't see 0.
        Long told = TOLD.get(player.m_20148_());
        // Shifting back drops the whole bit.
        if (told != null) return told >> 1;
        return PlayerDataAccess.get(player)
                .map(data -> DragonSeries.known(id -> data.hasObservedCodexItem(id)
                        || data.hasCodexDiscovery(id)))
                .orElse(0L);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        // Clearing both means the next login re-sends everything.
        TOLD.remove(event.getEntity().m_20148_());
        SAID.remove(event.getEntity().m_20148_());
    }
}
