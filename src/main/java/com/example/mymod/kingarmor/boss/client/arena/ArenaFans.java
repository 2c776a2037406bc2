package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.networking.EmberArenaFansPacket;

/** The latest fans packet from the server. A change in the number of editions
 *  tells the venue that its hall needs rebuilding. */
public final class ArenaFans {
    private static EmberArenaFansPacket state;

    private ArenaFans() {}

    public static void receive(EmberArenaFansPacket packet) {
        EmberArenaFansPacket before = ArenaFans.state;
        ArenaFans.state = packet;
        // The hall is rebuilt on the first packet and whenever the number of editions changes. A
        // packet with the same count only replaces the stored state.
        if (before == null || before.editions().size() != packet.editions().size()) {
            ArenaVenue.hallChanged();
        }
    }

    static EmberArenaFansPacket state() {
        return ArenaFans.state;
    }

    static void forget() {
        ArenaFans.state = null;
    }
}
