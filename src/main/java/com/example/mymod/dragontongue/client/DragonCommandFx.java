/*
 * Turns a received command into client effects. given walks each target, consumes any pending
 * emphasis from DragonContextFx, and lets that context add extra effects or raise the strength.
 * field maps three region sentences onto fire or rend effects at a point. clear resets every
 * effect helper together, including pending emphasis.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.dragontongue.DragonContext;
import com.example.mymod.dragontongue.DragonSentence;
import com.example.mymod.dragontongue.DragonWord;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client effects for spoken commands, on targets or on a region. */
final class DragonCommandFx {
    static final double SKY = 13.0;

    private DragonCommandFx() {}

    /**
     * Drops all lingering effect state in one call.
     */
    static void clear() {
        DragonFireFx.clear();
        DragonHaltFx.clear();
        DragonFallFx.clear();
        DragonRendFx.clear();
        DragonHushFx.clear();
        DragonContextFx.clear();
        DragonReturnFx.clear();
    }

    static void given(DragonWord command, List<Entity> targets, int ticks, long now,
            float strength) {
        for (Entity target : targets) {
            // The emphasis is taken for every target whatever the command, so an emphasis that
            // goes unused never carries over to a later command.
            DragonContextFx.Told told = DragonContextFx.take(target);
            DragonContext context = told == null ? null : told.context();
            switch (command) {
                case BURN -> {
                    if (context == DragonContext.RED_NAILS) {
                        DragonHaltFx.heat(target, now);
                    }
                    // This is a floor, not a boost: strength 1.0 becomes 1.6, while 2.0 stays 2.0.
                    float burn = context == DragonContext.INWARD ? Math.max(strength, 1.6f) : strength;
                    DragonFireFx.ignite(target, now, burn, ticks);
                }
                case HALT -> {
                    if (context == DragonContext.SEALED_FIRE) {
                        DragonFireFx.quench(target);
                    }
                    // A positive tick count from the emphasis overrides the command's own
                    // duration; zero, a negative count or no emphasis falls back to ticks.
                    int pinTicks = told != null && told.ticks() > 0 ? told.ticks() : ticks;
                    float pinStrength = context == DragonContext.HELD_DOWN
                            ? Math.max(strength, 2.0f) : strength;
                    DragonHaltFx.pin(target, now, pinTicks, pinStrength);
                }
                case FALL -> DragonFallFx.drop(
                        target, now, context == DragonContext.AGAIN ? Math.max(strength, 2f) : strength);
                case REND -> {
                    if (context == DragonContext.SHATTER) {
                        // The shatter is stamped two ticks ahead of the tear that follows it.
                        DragonHaltFx.shatter(target, now + 2L);
                    }
                    if (context == DragonContext.BURST) {
                        DragonFireFx.quench(target);
                    }
                    float rend = context == DragonContext.SHATTER ? Math.max(strength, 1.6f) : strength;
                    DragonRendFx.tear(target, now, rend);
                }
                case HUSH -> {
                    if (context == DragonContext.SMOULDER) {
                        DragonFireFx.smoulder(target, now);
                    }
                    DragonHushFx.mute(target, now, ticks, strength);
                }
                // Other commands draw nothing per target.
                default -> {
                }
            }
        }
    }

    static void field(DragonSentence sentence, Vec3 point, double radius, long now, int ticks,
            float strength) {
        switch (sentence) {
            // Only these three sentences draw anything. The two sky cases pass fixed counts where
            // the bed passes ticks.
            case EARTH_BURN -> DragonFireFx.bed(point, radius, now, ticks, strength);
            case SKY_BURN -> DragonFireFx.rain(point, radius, now, 24, strength);
            case SKY_REND -> DragonRendFx.bolt(point, radius, now, 9, strength);
            default -> {
            }
        }
    }
}
