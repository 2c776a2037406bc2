/*
 * Drives the player camera while the lance snapshot reports skill 3. The client tick stamps start
 * and end times, forces third person, and later restores the saved camera type. The distance
 * method eases between a near offset and a far offset based on those stamps. Punch and parry calls
 * stamp kick times whose fading envelopes narrow the FOV and shorten the camera distance. A NaN
 * since means the effect is off.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LanceAction;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camera handling for the lance: forces third person while skill 3 runs, eases the camera
 * distance in and out, and adds short FOV kicks for punches and parries.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceCamera {
    private static final float NEAR = 2.2F;
    private static final float WIDE = 8.0F;
    /**
     * Spans over which the distance eases in after since and out after until. EASE_OUT also sets
     * how long the saved camera waits before it is restored.
     */
    private static final float EASE_IN = 24.0F;
    private static final float EASE_OUT = 14.0F;

    /**
     * Camera type saved at start and restored once the ease-out ends; null when there is nothing
     * to restore.
     */
    private static CameraType previous;
    private static double since = Double.NaN;
    private static double until = Double.NaN;
    /** Time and strength of the last punch kick. */
    private static double punchAt = Double.NaN;
    private static float punchPower;
    /** Time of the last parry kick. */
    private static double parryAt = Double.NaN;

    private LanceCamera() {}

    private static double now(float partialTick) {
        return LancePresentation.now(partialTick);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a player, every stamp is cleared, so the next session starts with the effect
        // off.
        if (minecraft.f_91074_ == null) {
            previous = null;
            since = until = Double.NaN;
            return;
        }

        boolean wanted = LanceClient.snapshot().skill() == 3;
        double time = now(0.0F);
        // Each stamp is set only once per use, so the ease-in and the ease-out do not restart
        // every tick.
        if (wanted && Double.isNaN(since)) {
            since = time;
            until = Double.NaN;
            // Remember the camera to restore on exit.
            previous = minecraft.f_91066_.m_92176_();
        } else if (!wanted && !Double.isNaN(since) && Double.isNaN(until)) {
            until = time;
        }

        // Switch from first person to third person behind the player.
        if (wanted && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
        // After a full EASE_OUT, the saved camera is put back and both stamps are cleared, which
        // makes active false.
        if (!Double.isNaN(until) && time - until >= EASE_OUT) {
            if (previous != null) minecraft.f_91066_.m_92157_(previous);
            previous = null;
            since = until = Double.NaN;
        }
    }

    /** Starts a punch kick; larger amounts kick harder, up to full strength. */
    static void punch(int amount) {
        double time = now(0.0F);
        // An amount of 2 gives 0.8, and 4 or more gives 1.0. Taking the larger of this and the
        // kick still fading keeps a weak punch from cutting off a strong one.
        punchPower = Math.max(Math.min(1.0F, 0.5F + amount * 0.15F), punch(time));
        punchAt = time;
    }

    private static float punch(double time) {
        if (Double.isNaN(punchAt)) return 0.0F;
        double age = time - punchAt;
        if (age < 0.0 || age > 10.0) return 0.0F;
        // Ramps from 0.4 to 1.0 over the first unit, then decays; for example, age 3.2 gives about
        // 0.37.
        double envelope = age < 1.0 ? 0.4 + 0.6 * age : Math.exp(-(age - 1.0) / 2.2);
        return punchPower * (float) envelope;
    }

    static void parry() {
        parryAt = now(0.0F);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!event.usedConfiguredFov() || minecraft.f_91074_ == null
                || minecraft.m_91288_() != minecraft.f_91074_) return;
        double now = now((float) event.getPartialTick());
        // Narrow the FOV by the stronger of the punch and parry envelopes.
        float punch = active() ? punch(now) : 0.0F;
        // The parry envelope ramps from 0 to 1, decays faster than the punch, ends at age 6 and is
        // scaled to at most 0.8. Unlike the punch, it applies even while the effect is inactive.
        if (!Double.isNaN(parryAt)) {
            double age = now - parryAt;
            if (age >= 0.0 && age < 6.0) {
                double e = age < 1.0 ? age : Math.exp(-(age - 1.0) / 1.4);
                punch = Math.max(punch, (float) e * 0.8F);
            }
        }
        if (punch > 0.0F) {
            // At full strength the FOV shrinks by 5 percent.
            event.setFOV(event.getFOV() * (1.0 - 0.05 * punch));
        }
    }

    public static boolean active() {
        return !Double.isNaN(since);
    }

    public static double distance(double cursorDistance, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active() || minecraft.f_91074_ == null
                || minecraft.m_91288_() != minecraft.f_91074_) return cursorDistance;
        double time = now(partialTick);
        double amount = LanceChoreo.smooth((time - since) / EASE_IN);
        // After the end stamp, the eased-in amount is scaled back toward NEAR over EASE_OUT.
        if (!Double.isNaN(until)) amount *= 1.0 - LanceChoreo.smooth((time - until) / EASE_OUT);
        // Pull the camera in around the middle of the court finale.
        double vantage = 8.0;
        var performance = LancePresentation.performance(minecraft.f_91074_.m_19879_());
        if (performance != null && performance.action == LanceAction.COURT_FINALE) {
            double p = Mth.m_14008_(performance.age(time) / performance.action.length, 0.0, 1.0);
            vantage -= 2.0 * Math.sin(p * Math.PI);
        }
        // Blends from NEAR at amount 0 to the vantage at amount 1. A full punch takes 0.9 off the
        // far end, so 8.0 becomes 7.1.
        return Mth.m_14139_(amount, NEAR, vantage - 0.9 * punch(time));
    }

}
