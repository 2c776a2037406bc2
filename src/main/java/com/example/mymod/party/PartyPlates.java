/*
 * Builds the plate a player shows. Each provider may add one insignia; the list is ordered by
 * rank, then clears, both descending. The VIP level comes from the player's data, and is 0 when no
 * data resolves. A null player gets the shared empty plate.
 */
package com.example.mymod.party;

import com.example.mymod.kingarmor.boss.EmberThroneInsignia;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/**
 * Assembles a player's party plate from the insignia providers, ordered by rank and clears, together
 * with the player's VIP level.
 */
public final class PartyPlates {

    /**
     * Providers run in this order; an empty result simply adds nothing.
     */
    private static final List<Function<ServerPlayer, Optional<PartyInsignia>>> PROVIDERS =
            List.of(EmberThroneInsignia::of);

    private PartyPlates() {}

    public static PartyPlate of(ServerPlayer viewer) {
        if (viewer == null) return PartyPlate.NONE;
        List<PartyInsignia> values = new ArrayList<>();
        for (Function<ServerPlayer, Optional<PartyInsignia>> provider : PROVIDERS) {
            provider.apply(viewer).ifPresent(values::add);
        }
        int vip = PlayerDataAccess.get(viewer).resolve()
                .map(data -> data.conscienceLedger().vip()).orElse(0);
        return new PartyPlate(order(values), vip);
    }

    static List<PartyInsignia> order(List<PartyInsignia> values) {
        List<PartyInsignia> ordered = new ArrayList<>(values);
        // Ranks and clears (2, 5), (3, 1) and (2, 9) sort as (3, 1), (2, 9), (2, 5). List.sort is
        // stable, so full ties keep provider order.
        ordered.sort(Comparator.comparingInt(PartyInsignia::rank).reversed()
                .thenComparing(Comparator.comparingInt(PartyInsignia::clears).reversed()));
        return ordered;
    }
}
