/*
 * Keeps one static run id for the whole server, replaced on every ServerStartingEvent; legions
 * compare against id() to tell current guards from reloaded ones.
 */
package com.example.mymod.kingarmor.legion;

import java.util.UUID;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The id of the current server run. Army-standard legions are stamped with it, so guards reloaded
 * from an earlier run no longer count as members.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArmyStandardSession {
    /**
     * Set at class load so id() never returns null, even before the first server start; that value
     * is replaced as soon as a server starts.
     */
    private static UUID id = UUID.randomUUID();

    private ArmyStandardSession() {
    }

    public static UUID id() {
        return id;
    }

    /** Each start of a server, also a reopened single-player world, begins a new run. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        id = UUID.randomUUID();
    }
}
