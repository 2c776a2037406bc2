/*
 * Turns glaive hits and the thrust and fall moves into camera feel on the client. contact()
 * overwrites the static contact time and per-move strengths, so only the latest hit drives the
 * effects. The ComputeFov handler multiplies the FOV by a move-shaping offset and a contact push.
 * The ComputeCameraAngles handler adds a decaying pitch and roll kick plus shake, but only when
 * feltHere() allows it. Both handlers measure age as presentation time minus contactAt, so nothing
 * is applied before the first contact or after clear().
 */
package com.example.mymod.glaive.client;

import com.example.mymod.client.Comfort;
import com.example.mymod.glaive.GlaiveRules;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side impact feel. A glaive contact gives a brief FOV push, a camera
 * kick and a short shake; the thrust and fall moves also shape the FOV while
 * they play. Everything is damped and passed through the comfort settings.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveFeel {
    private GlaiveFeel() {}

    // Presentation time of the last contact.
    private static double contactAt = Double.NEGATIVE_INFINITY;
    // FOV push, angular kicks (degrees) and shake strength of the last contact.
    private static float pushStrength, pitchKick, rollKick, shakeStrength;

    /**
     * Negative infinity makes every later age infinite, which fails both the 9 and 16 windows, so
     * the stale strengths are never applied.
     */
    static void clear() { contactAt = Double.NEGATIVE_INFINITY; }

    /** How strongly a contact of this move and hit index is felt. */
    static float weight(GlaiveRules.Move move, int index) {
        // The switch expression has no default, so a new Move constant fails compilation until it
        // is given a weight here. The index picks out the heavy hit, for example A4 gives 1.00 at
        // index 3 and 0.40 otherwise.
        return switch (move) {
            case G1 -> 0.65f;
            case G2 -> 0.85f;
            case LIFT -> 0.80f;
            case A1 -> 0.60f;
            case A2 -> 0.60f;
            case A3 -> index == 2 ? 0.90f : 0.35f;
            case A4 -> index == 3 ? 1.00f : 0.40f;
            case A5 -> 0.55f;
            case A6 -> index == 4 ? 0.75f : 0.30f;
            case A7 -> 0.95f;
            case FALL -> 1.0f;
            case THRUST -> 0.95f;
            case SOAR -> 0.35f;
        };
    }

    static void contact(GlaiveRules.Move move, int index, float partial) {
        // The time is read with the client's current partial tick, so it is on the same timeline
        // as the now values in the event handlers.
        contactAt = GlaivePresentation.now(Minecraft.m_91087_().m_91296_());
        pushStrength = switch (move) {
            case G1 -> 0.036f;
            case G2 -> 0.056f;
            case LIFT -> 0.040f;
            case A1, A2 -> 0.028f;
            case A3 -> index == 2 ? 0.045f : 0.016f;
            case A4 -> index == 3 ? 0.050f : 0.016f;
            case A5 -> 0.026f;
            case A6 -> index == 4 ? 0.030f : 0.012f;
            case A7 -> 0.065f;
            case FALL -> 0.120f;
            case THRUST -> 0.070f;
            case SOAR -> 0.020f;
        };
        // Signed pitch: positive pitches the view down, negative up.
        pitchKick = switch (move) {
            case G1 -> 0.6f;
            case G2 -> 3.0f;
            case LIFT -> -2.6f;
            case A1 -> 0.5f;
            case A2 -> -1.2f;
            case A3 -> index == 2 ? 1.2f : 0.5f;
            case A4 -> index == 3 ? 3.0f : 0.3f;
            case A5 -> -1.6f;
            case A6 -> index == 4 ? 1.4f : 0.35f;
            case A7 -> 4.2f;
            case FALL -> 7.5f;
            case THRUST -> 1.6f;
            case SOAR -> -1.2f;
        };
        rollKick = switch (move) {
            case G1 -> -2.6f;
            case G2 -> 1.0f;
            case A1 -> -2.2f;
            case A2 -> 2.0f;
            // Index 3 is the heavy hit and has no roll; other hits alternate sides: index 0 gives
            // -1.6, index 1 gives 1.6, index 2 gives -1.6.
            case A4 -> index == 3 ? 0f : (index % 2 == 0 ? -1.6f : 1.6f);
            case A5 -> index == 0 ? 2.0f : -2.0f;
            case A6 -> index % 2 == 0 ? -0.6f : 0.6f;
            default -> 0f;
        };
        shakeStrength = switch (move) {
            case G1 -> 0.32f;
            case G2 -> 0.60f;
            case LIFT -> 0.50f;
            case A3 -> index == 2 ? 0.55f : 0f;
            case A4 -> index == 3 ? 0.80f : 0f;
            case A6 -> index == 4 ? 0.40f : 0f;
            case A7 -> 1.10f;
            case FALL -> 2.40f;
            case THRUST -> 0.90f;
            // Moves without their own entry, namely A1, A2, A5 and SOAR, get a light shake of
            // 0.18.
            default -> 0.18f;
        };
    }

    private static boolean feltHere() {
        Minecraft mc = Minecraft.m_91087_();
        // Only when viewing through the own player, in first person or the glaive camera.
        return mc.f_91074_ != null
                && mc.m_91288_() == mc.f_91074_
                && (mc.f_91066_.m_92176_().m_90612_() || GlaiveCamera.active());
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        double now = GlaivePresentation.now((float) e.getPartialTick());
        // At most one of dive and thrust is non-zero, because each returns 0 unless the player's
        // current move is its own.
        double fraction = 1.0 + dive(now) + thrust(now);
        double age = now - contactAt;
        if (pushStrength > 0.0f && age >= 0.0 && age <= 9.0) {
            // Ramps in quickly after contact, then eases back out.
            double curve = age < 0.60 ? age / 0.60 : Math.max(0.0, 1.0 - (age - 0.60) / 8.0);
            fraction *= 1.0 - pushStrength * curve;
        }
        // A factor of exactly 1.0 leaves the event untouched, so the comfort mapping is skipped
        // when there is no effect.
        if (fraction != 1.0) e.setFOV(e.getFOV() * Comfort.fov(fraction));
    }

    private static double thrust(double now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0.0;
        GlaivePresentation.Performance performance = GlaivePresentation.performance(mc.f_91074_.m_19879_());
        if (performance == null || performance.move != GlaiveRules.Move.THRUST) return 0.0;
        double age = performance.age(now);
        if (age <= 0.0) return 0.0;
        // The FOV narrows smoothly to -5% over the first 7 units of the move.
        if (age < 7.0) return -0.05 * GlaiveChoreo.smooth(age / 7.0);
        // The FOV then snaps open linearly from -0.05 to +0.10 over 0.6 units, which matches the
        // next line at age 7.6.
        if (age - 7.0 < 0.60) return -0.05 + 0.15 * ((age - 7.0) / 0.60);
        // The widening decays linearly to zero by age 13.6.
        return 0.10 * Math.max(0.0, 1.0 - ((age - 7.0) - 0.60) / 6.0);
    }

    private static double dive(double now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0.0;
        GlaivePresentation.Performance performance = GlaivePresentation.performance(mc.f_91074_.m_19879_());
        if (performance == null || performance.move != GlaiveRules.Move.FALL) return 0.0;
        double age = performance.age(now);
        double contact = GlaiveChoreo.fallContact(performance.dive);
        // Dive applies only between age 4 and the fall's contact time, so the divisor below stays
        // positive.
        if (age <= 4.0 || age >= contact) return 0.0;
        return 0.13 * GlaiveRules.diveFraction((age - 4.0) / (contact - 4.0));
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles e) {
        if (!feltHere()) return;
        double now = GlaivePresentation.now((float) e.getPartialTick());
        double t = now - contactAt;
        // Past 16 units the exponential terms have decayed, so no change is applied at all.
        if (t < 0.0 || t > 16.0) return;
        // Impulse shape: quick rise, then a decaying oscillation.
        double envelope = Math.min(1.0, t / 0.5) * Math.exp(-t / 3.0) * Math.cos(t * 0.6);
        double pitch = pitchKick * envelope;
        double roll = rollKick * envelope;
        if (shakeStrength > 0f) {
            // Layered sine shake that decays with time.
            double shake = shakeStrength * Math.exp(-t / 3.2);
            // The sines use absolute time rather than time since contact, so each shake starts at
            // a different phase.
            pitch += shake * (Math.sin(now * 6.1) * 0.8 + Math.sin(now * 10.3) * 0.45);
            roll += shake * (Math.sin(now * 6.9 + 2.0) * 0.7 + Math.sin(now * 11.7) * 0.35);
        }
        if (pitch != 0.0) e.setPitch(e.getPitch() + (float) Comfort.shake(pitch));
        if (roll != 0.0) e.setRoll(e.getRoll() + (float) Comfort.shake(roll));
    }
}
