/*
 * Holds one input token from a sheet. Plain gestures carry only a kind. KEY carries a binding
 * name, COMBO carries its click steps, and other fields are left empty.
 */
package com.example.mymod.client.itemsheet;

import java.util.Arrays;
import java.util.List;

public record SheetInput(SheetInput.Kind kind, String key, List<String> steps) {
    public enum Kind { LEFT, RIGHT, HOLD_LEFT, HOLD_RIGHT, SNEAK_LEFT, SNEAK_RIGHT, PASSIVE, KEY, COMBO }

    public SheetInput(Kind kind, String key, List<String> steps) {
        this.kind = kind;
        this.key = key;
        // The copy makes steps immutable, and a null list or null element is rejected here.
        this.steps = List.copyOf(steps);
    }

    static SheetInput parse(String value) {
        // Gesture tokens must match exactly, including case.
        Kind gesture = switch (value) {
            case "L" -> Kind.LEFT;
            case "R" -> Kind.RIGHT;
            case "hold_L" -> Kind.HOLD_LEFT;
            case "hold_R" -> Kind.HOLD_RIGHT;
            case "sneak+L" -> Kind.SNEAK_LEFT;
            case "sneak+R" -> Kind.SNEAK_RIGHT;
            case "passive" -> Kind.PASSIVE;
            default -> null;
        };
        if (gesture != null) {
            return new SheetInput(gesture, "", List.of());
        }

        if (value.startsWith("key:")) {
            String binding = value.substring(4);
            // "key:" with nothing after it, or with a character outside this set, falls through to
            // the error.
            if (binding.matches("[A-Za-z0-9_.:/-]+")) {
                return new SheetInput(Kind.KEY, binding, List.of());
            }
        }

        if (value.startsWith("combo:")) {
            // The limit of -1 keeps trailing empty entries, so "combo:L,R," yields a blank step
            // that fails the check instead of being dropped. "combo: L, R2" trims to ["L","R2"].
            List<String> steps = Arrays.stream(value.substring(6).split(",", -1))
                    .map(String::trim)
                    .toList();
            if (steps.stream().allMatch(step -> step.matches("[LR][1-9]?[0-9]*"))) {
                return new SheetInput(Kind.COMBO, "", steps);
            }
        }

        // Every token not accepted above ends here, including malformed key and combo forms.
        throw new IllegalArgumentException("invalid input token '" + value + "'");
    }
}
