/*
 * Builds a fixed lookup of seven weapon appearance definitions, keyed by entry id, once when the
 * class is initialised, and answers queries by id. The map is immutable, so the set of definitions
 * cannot change at runtime.
 */
package com.example.mymod.appearance;

import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceDefinition;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceDefinition;
import com.example.mymod.YingJie.appearance.YingJieAppearanceDefinition;
import com.example.mymod.glaive.appearance.GlaiveAppearanceDefinition;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceDefinition;
import com.example.mymod.trident.appearance.JudgmentAppearanceDefinition;
import com.example.mymod.victory.appearance.VictoryAppearanceDefinition;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class WeaponAppearanceRegistry {
    private static final Map<String, WeaponAppearanceDefinition> DEFINITIONS;

    static {
        WeaponAppearanceDefinition victory = VictoryAppearanceDefinition.create();
        WeaponAppearanceDefinition ochokochi = OchokochiAppearanceDefinition.create();
        WeaponAppearanceDefinition celestialRift = CelestialRiftAppearanceDefinition.create();
        WeaponAppearanceDefinition superlight = SuperlightAppearanceDefinition.create();
        WeaponAppearanceDefinition yingJie = YingJieAppearanceDefinition.create();
        WeaponAppearanceDefinition judgment = JudgmentAppearanceDefinition.create();
        WeaponAppearanceDefinition glaive = GlaiveAppearanceDefinition.create();
        // Map.of throws on duplicate keys, so two definitions sharing an entry id would make class
        // initialisation fail.
        DEFINITIONS = Map.of(victory.entryId(), victory, ochokochi.entryId(), ochokochi,
                celestialRift.entryId(), celestialRift, superlight.entryId(), superlight, yingJie.entryId(),
                yingJie, judgment.entryId(), judgment, glaive.entryId(), glaive);
    }

    private WeaponAppearanceRegistry() {
    }

    public static Optional<WeaponAppearanceDefinition> get(String entryId) {
        // An unknown id gives an empty Optional rather than null.
        return Optional.ofNullable(DEFINITIONS.get(entryId));
    }

    public static boolean supports(String entryId) {
        return DEFINITIONS.containsKey(entryId);
    }

    public static boolean hasAny() {
        return !DEFINITIONS.isEmpty();
    }

    public static List<WeaponAppearanceDefinition> definitions() {
        // Returns an unmodifiable copy; the iteration order of a Map.of map is unspecified, so it
        // should not be relied on.
        return List.copyOf(DEFINITIONS.values());
    }
}
