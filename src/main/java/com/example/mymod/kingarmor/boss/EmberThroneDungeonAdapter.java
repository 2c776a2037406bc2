/*
 * Builds the dungeon-access provider for the Ember Throne from three lookups: whether a player
 * UUID belongs to the dungeon, the active encounter id, and the effect scope for a given player.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.dungeon.DungeonAccess;

import java.util.Optional;

public final class EmberThroneDungeonAdapter {
    public static final String ID = "fantasyweapons:ember_throne";

    private EmberThroneDungeonAdapter() {}

    /**
     * A UUID counts as inside if any check holds: it has a room, a reserved encounter slot, an
     * epilogue visit, or arena presence. The effect scope resolves only in the New King arena
     * dimension. There the live encounter attempt wins and the epilogue scope is the fallback;
     * elsewhere the scope is empty.
     */
    public static DungeonAccess.Provider access() {
        return new DungeonAccess.Provider(
                uuid -> EmberThroneRoomManager.roomIdForPlayer(uuid).isPresent()
                        || NewKingEncounterManager.hasReservedParticipant(uuid)
                        || EmberThroneEpilogueManager.isVisiting(uuid)
                        || EmberArena.isPresent(uuid),
                NewKingEncounterManager::activeEncounterId,
                player -> player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                        ? NewKingEncounterManager.activeEffectAttempt(player.m_20148_())
                        .or(() -> EmberThroneEpilogueManager.effectScope(player.m_20148_()))
                        : java.util.Optional.empty());
    }
}
