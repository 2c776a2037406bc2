/*
 * Routes each of the four Dragon Hearing packet types, unchanged, to the matching DragonHearFx
 * handler.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.dragontongue.DragonHearPackets;

/** Receives the Dragon Hearing packets and hands them to {@link DragonHearFx}. */
public final class DragonHearClient {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private DragonHearClient() {
    }

    public static void accept(DragonHearPackets.State packet) {
        DragonHearFx.state(packet);
    }

    public static void accept(DragonHearPackets.Hits packet) {
        DragonHearFx.hits(packet);
    }

    public static void accept(DragonHearPackets.Landed packet) {
        DragonHearFx.landed(packet);
    }

    public static void accept(DragonHearPackets.Verdict packet) {
        DragonHearFx.verdict(packet);
    }
}
