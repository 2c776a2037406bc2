package com.example.mymod.celestial.client;

import java.util.UUID;

public final class CelestialMarkRenderer {
    /**
     * Static forwarding only, so it is never instantiated.
     */
    private CelestialMarkRenderer() {}

    /** Forwards a mark update to CelestialShotFx. */
    public static void update(int id, UUID cast, int shots) {
        CelestialShotFx.mark(id, cast, shots);
    }
}
