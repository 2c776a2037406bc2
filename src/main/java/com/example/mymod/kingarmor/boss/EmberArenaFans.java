/*
 * Keeps the arena hall's edition list in SavedData: load rebuilds it from the stored tag and
 * m_7176_ writes it back under the same short keys. record appends a finished edition and then
 * pushes it through sendAll, which calls send for each watching player. nextNumber and history
 * read the same list to give the next edition number and the current winning streak. Edition
 * numbers come from the list size, and nothing here removes an entry, so the numbers stay
 * consecutive.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaFansPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The arena hall's record: every finished edition, stored as SavedData on the
 * server's main world and synced to watching players. An edition is recorded after
 * its verdict.
 */
public final class EmberArenaFans extends SavedData {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    private static final String DATA_NAME = "fantasyweapons_ember_arena_hall";

    /**
     * Oldest first: because record numbers each edition by the list size, index i holds edition
     * i+1.
     */
    private final List<EmberArenaFansPacket.Edition> editions = new ArrayList<>();

    /** The main world's hall (loaded from disk or created). */
    private static EmberArenaFans get(MinecraftServer server) {
        // Every static method resolves the hall through this lookup, so they all share one
        // instance per world.
        return server.m_129783_().m_8895_().m_164861_(EmberArenaFans::load,
                EmberArenaFans::new, DATA_NAME);
    }

    private static EmberArenaFans load(CompoundTag tag) {
        EmberArenaFans fans = new EmberArenaFans();
        // Each stored entry is cast to CompoundTag and read with the same keys that m_7176_
        // writes.
        for (Tag t : tag.m_128437_("editions", 10)) {
            CompoundTag e = (CompoundTag) t;
            // The argument order must match the Edition record's components, or fields will be
            // swapped silently.
            fans.editions.add(new EmberArenaFansPacket.Edition(
                    e.m_128451_("n"), e.m_128451_("champion"),
                    e.m_128451_("wl"), e.m_128451_("wr"),
                    e.m_128461_("format"), e.m_128451_("venue"),
                    e.m_128451_("mvpUnit"), e.m_128451_("mvpSide"),
                    e.m_128457_("mvpDealt"),
                    e.m_128451_("gods"), e.m_128471_("comeback"), e.m_128471_("knight"),
                    e.m_128454_("when")));
        }
        return fans;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // The list is written oldest first, so a reload keeps each edition's index and number
        // aligned.
        for (EmberArenaFansPacket.Edition e : editions) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("n", e.number());
            t.m_128405_("champion", e.champion());
            t.m_128405_("wl", e.winsLeft());
            t.m_128405_("wr", e.winsRight());
            t.m_128359_("format", e.format());
            t.m_128405_("venue", e.venue());
            t.m_128405_("mvpUnit", e.mvpUnit());
            t.m_128405_("mvpSide", e.mvpSide());
            t.m_128350_("mvpDealt", e.mvpDealt());
            t.m_128405_("gods", e.gods());
            t.m_128379_("comeback", e.comeback());
            t.m_128379_("knight", e.knight());
            t.m_128356_("when", e.when());
            list.add(t);
        }
        tag.m_128365_("editions", list);
        return tag;
    }

    /** The number the next edition will carry. */
    static int nextNumber(MinecraftServer server) {
        // This matches the number that record will assign next. For example, with 5 stored
        // editions it returns 6, as long as no record call runs in between.
        return get(server).editions.size() + 1;
    }

    /** Stamp a finished edition into the hall and push the record to watching players. */
    static void record(MinecraftServer server, int champion, int wl, int wr,
                       String format, int venue, int mvpUnit, int mvpSide, float mvpDealt,
                       int gods, boolean comeback, boolean knight) {
        EmberArenaFans fans = get(server);
        // The number is taken before the add, so the first edition is 1. The timestamp is
        // milliseconds since the epoch.
        fans.editions.add(new EmberArenaFansPacket.Edition(
                fans.editions.size() + 1, champion, wl, wr, format, venue,
                mvpUnit, mvpSide, mvpDealt, gods, comeback, knight, System.currentTimeMillis()));
        // Flags the hall as changed so that the new edition is written out with the world save.
        fans.m_77762_();
        LOGGER.info("ARENA HALL edition {}: champion {} {}:{} comeback {}",
                fans.editions.size(), champion, wl, wr, comeback);
        sendAll(server);
    }

    /** Push the record to every player currently watching the arena. */
    static void sendAll(MinecraftServer server) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Players who are not watching are skipped; they get the record only when send is
            // called for them directly.
            if (!EmberArena.watching(sp)) continue;
            send(sp);
        }
    }

    /** Ship the latest 48 editions (newest first) plus the all-time wins per side. */
    static void send(ServerPlayer to) {
        EmberArenaFans fans = get(to.f_8924_);
        List<EmberArenaFansPacket.Edition> send = new ArrayList<>();
        // Walks back from the newest entry. For example, 60 editions send indices 59 down to 12,
        // which is 48 entries.
        for (int i = fans.editions.size() - 1; i >= 0 && send.size() < 48; i--) {
            send.add(fans.editions.get(i));
        }
        int left = 0;
        int right = 0;
        // Tallies all editions, not just the 48 shipped. A champion value other than 0 or 1 counts
        // for neither side.
        for (EmberArenaFansPacket.Edition e : fans.editions) {
            if (e.champion() == 0) left++;
            else if (e.champion() == 1) right++;
        }
        ModMessages.sendToPlayer(
                new EmberArenaFansPacket(send, left, right), to);
    }

    /** {last champion, consecutive wins ending at the latest edition, total editions};
     *  champion is -1 if the hall is empty. */
    static int[] history(MinecraftServer server) {
        EmberArenaFans fans = get(server);
        int last = fans.editions.isEmpty() ? -1
                : fans.editions.get(fans.editions.size() - 1).champion();
        int run = 0;
        // Counts back from the newest edition while the champion equals last. For example,
        // champions 1,0,0 give {0,2,3}. An empty hall gives {-1,0,0}, because the loop never runs.
        for (int i = fans.editions.size() - 1; i >= 0; i--) {
            if (fans.editions.get(i).champion() != last) break;
            run++;
        }
        return new int[]{last, run, fans.editions.size()};
    }
}
