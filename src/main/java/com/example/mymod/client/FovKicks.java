/*
 * Routes every field-of-view change through Comfort.fov, for both the modifier event and the
 * rendered-FOV event. Each offer multiplies into the event's current value, so several effects in
 * one frame compound.
 */
package com.example.mymod.client;

import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.ViewportEvent;

/**
 * The one way the mod's effects kick the field of view, so every kick is softened alike when the
 * player asked for reduced effects (Comfort.fov). Kicks offered in the same frame multiply.
 */
public final class FovKicks {
    private FovKicks() {
    }

    /** Multiplies the FOV modifier by factor (1 leaves it unchanged). */
    public static void offer(ComputeFovModifierEvent event, double factor) {
        // Builds on the value earlier listeners left, so two offers of 1.1 with no softening give
        // 1.21.
        event.setNewFovModifier((float) (event.getNewFovModifier() * Comfort.fov(factor)));
    }

    /** Multiplies the rendered FOV by factor (1 leaves it unchanged). */
    public static void offer(ViewportEvent.ComputeFov event, double factor) {
        event.setFOV(event.getFOV() * Comfort.fov(factor));
    }

    /** Widens the rendered FOV by degrees (negative narrows it), softened like a factor. */
    public static void offerDegrees(ViewportEvent.ComputeFov event, double degrees) {
        double fov = event.getFOV();
        // A zero or negative FOV would make the factor below divide by zero or flip its sign, so
        // nothing is offered.
        if (fov <= 0.0) {
            return;
        }
        // Turns degrees into a factor so the same softening applies: 70 degrees widened by 7 is a
        // factor of 77 / 70 = 1.1.
        event.setFOV(fov * Comfort.fov((fov + degrees) / fov));
    }
}
