/*
 * Drops every per-player runtime entry held by eleven effect and item handlers, keyed by the
 * player's UUID. PlayerDataEvents calls it on login, on logout and when a clone follows a death,
 * so no handler keeps stale state between sessions or lives. A new handler that keeps per-player
 * runtime data must be cleared here too, or its entries survive these events.
 */
package com.example.mymod.playerdata;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.EffectHandler.InterChestplateEffectHandler;
import com.example.mymod.EffectHandler.TravelerBootsEffectHandler;
import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.LilithTelescope.LilithTelescopeEffectHandler;
import com.example.mymod.Superlight.SuperlightBowHandler;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.celestial.CelestialDownfallHandler;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.event.StepHeightHandler;

import java.util.UUID;

public final class PlayerRuntimeState {
    private PlayerRuntimeState() {}

    /**
     * Takes only a UUID, so it also works after the player entity is gone, as on logout.
     */
    public static void clear(UUID playerId) {
        AvalonEffectHandler.clearRuntimeData(playerId);
        GuardianCharmHandler.clearRuntimeData(playerId);
        StarlightArmorHandler.clearRuntimeData(playerId);
        StepHeightHandler.clearRuntimeData(playerId);
        TravelerBootsEffectHandler.clearRuntimeData(playerId);
        InterChestplateEffectHandler.clearRuntimeData(playerId);
        LilithTelescopeEffectHandler.clearRuntimeData(playerId);
        SuperlightBowHandler.clearRuntimeData(playerId);
        CelestialDownfallHandler.clearRuntimeData(playerId);
        GoldenRushServerHandler.clearRuntimeData(playerId);
        GoldenRushDashHandler.clearRuntimeData(playerId);
    }
}
