/*
 * Runs the battle systems in a fixed order each tick and keeps no state of its own; every call
 * passes the same encounter to each system.
 */
package com.example.mymod.kingarmor.boss;

/**
 * Drives a King's battle for one tick. NewKingEncounter calls this in its fighting phases (and in a
 * live sandbox bout); each system below checks its own phase and advances its running casts.
 */
final class NewKingBattleDirector {
    private NewKingBattleDirector() {
    }

    static void tick(NewKingEncounter encounter) {
        // The armies and the King pick targets and swing first, so the abilities below see this
        // tick's targets.
        NewKingCombatAi.tick(encounter);
        // The remaining systems run one after another in this order, so each one sees any changes
        // the earlier ones made this tick.
        NewKingChampionAbilityRuntime.tickEncounter(encounter);
        DungeonMeteorFallAbility.tickEncounter(encounter);
        NewKingWarStompAbility.tickEncounter(encounter);
        IronCavalryHandler.tickEncounter(encounter);
        LoneKingAbilityDirector.tick(encounter);
    }
}
