/*
 * Describes one source of flight for a player. Every default answers as a source that neither
 * grants flight nor changes speed, so an implementation overrides only what it affects.
 */
package com.example.mymod.flight;

import net.minecraft.server.level.ServerPlayer;

/**
 * One reason a player may fly, registered with FlightSourceManager under a stable id. A source
 * grants nothing and leaves the speed alone unless it says so.
 */
public interface FlightSource {
    /** Non-blank and stable: it is the map key and the speed tie-break. */
    String id();

    /** Checked on every reconcile; an invalid source is dropped. */
    boolean isStillValid(ServerPlayer player);

    default boolean grantsMayfly() {
        return false;
    }

    default boolean forcesFlying() {
        return false;
    }

    default FlightSpeedOperation speedOperation() {
        return FlightSpeedOperation.NONE;
    }

    /** The override speed or the factor, as speedOperation says; unused for NONE. */
    default float speedValue(ServerPlayer player) {
        // 1.0 leaves the speed unchanged when used as a MULTIPLY factor.
        return 1.0F;
    }

    /** Among OVERRIDE sources the highest priority wins. */
    default int priority() {
        // Every source starts at 0, so equal overrides fall to the id tie-break.
        return 0;
    }
}
