/*
 * Derives an optional party insignia for Ember Throne progress from two inputs: whether the banner
 * appearance is unlocked and the player's run standing. The public overload reads these from
 * player data and run records. The package-level overload works on plain values, so it can be
 * called without a live player.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.party.PartyInsignia;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class EmberThroneInsignia {
    public static final String SOURCE = "ember_throne";

    private EmberThroneInsignia() {}

    public static Optional<PartyInsignia> of(ServerPlayer player) {
        boolean banner = PlayerDataAccess.get(player).resolve()
                .map(PlayerData::isEmberBannerAppearanceUnlocked).orElse(false);
        return of(banner, EmberThroneRunRecords.standing(player));
    }

    static Optional<PartyInsignia> of(boolean emberBannerUnlocked, EmberThroneRunRecords.Standing standing) {
        // No insignia without the banner unlock and at least one clear. An unlocked banner with
        // zero clears still yields an insignia that reports zero clears.
        if (!emberBannerUnlocked && standing.clears() <= 0) return Optional.empty();
        return Optional.of(new PartyInsignia(SOURCE,
                EmberNameplateTier.of(emberBannerUnlocked, standing.clears()).rank(), standing.clears(),
                standing.bestMalice(), standing.solo()));
    }
}
