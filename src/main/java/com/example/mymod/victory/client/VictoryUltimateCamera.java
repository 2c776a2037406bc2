/*
 * While VictoryVisualRenderer reports the local ultimate active, the tick handler remembers the
 * current camera type once, forces THIRD_PERSON_BACK, and eases progress toward 1, then back to 0
 * afterwards. onComputeFov adds up to 8 to the FOV with a smoothstep of the interpolated progress
 * and takes away a punch value that punch() raises and each tick decays. The saved camera type
 * comes back when progress reaches 0 or the level changes.
 */
package com.example.mymod.victory.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shared third-person camera and impact FOV punch for Victory ultimates. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryUltimateCamera {
    /**
     * Full-progress FOV increase; the two speeds are the per-tick lerp factors for entering and
     * leaving.
     */
    private static final float CAMERA_FOV_BOOST = 8.0F;
    private static final float ENTER_SPEED = 0.24F;
    private static final float EXIT_SPEED = 0.34F;

    /**
     * Non-null only while the override is in effect; captured once so repeated active ticks keep
     * the first value.
     */
    private static CameraType previousCameraType;
    private static ClientLevel lastLevel;
    private static float previousProgress;
    private static float progress;
    private static float punch;
    private static float previousPunch;

    /**
     * Keeps the strongest of overlapping requests instead of adding them.
     */
    static void punch(float strength) {
        punch = Math.max(punch, strength);
    }

    private VictoryUltimateCamera() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A change of level, including to null, restores first so the override does not carry into
        // the next world.
        if (minecraft.f_91073_ != lastLevel) {
            restore(minecraft);
            lastLevel = minecraft.f_91073_;
        }
        previousProgress = progress;
        previousPunch = punch;
        // Strength 1 becomes 0.6, 0.36 and so on, and is snapped to 0 on the 10th tick, where
        // 0.6^10 ≈ 0.006.
        punch *= 0.6F;
        if (punch < 0.01F) {
            punch = 0.0F;
        }
        boolean active = VictoryVisualRenderer.isLocalUltimateActive();
        if (active) {
            if (previousCameraType == null) {
                previousCameraType = minecraft.f_91066_.m_92176_();
            }
            if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
                minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
        }
        float target = active ? 1.0F : 0.0F;
        // Entering from 0 gives 0.24 after one tick and 0.4224 after two; leaving uses the faster
        // 0.34.
        float speed = target > progress ? ENTER_SPEED : EXIT_SPEED;
        progress = Mth.m_14179_(speed, progress, target);
        if (Math.abs(target - progress) < 0.001F) {
            progress = target;
        }
        // Restores only after the exit ease is done, so third person stays on while the FOV eases
        // back.
        if (!active && progress <= 0.001F) {
            restore(minecraft);
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The partial tick is clamped to 0 to 1 and blends the last two tick values for smooth
        // frames.
        float blend = Mth.m_14179_(
            (float) Mth.m_14008_(event.getPartialTick(), 0.0, 1.0),
            previousProgress, progress);
        if (blend <= 0.001F) {
            return;
        }
        float hit = Mth.m_14179_(
            (float) Mth.m_14008_(event.getPartialTick(), 0.0, 1.0),
            previousPunch, punch);
        // Blend 0.5 adds 4 and a full punch takes away 4.
        event.setFOV(event.getFOV() + smooth(blend) * CAMERA_FOV_BOOST - hit * 4.0F);
    }

    private static void restore(Minecraft minecraft) {
        if (previousCameraType != null) {
            minecraft.f_91066_.m_92157_(previousCameraType);
        }
        previousCameraType = null;
        previousProgress = 0.0F;
        progress = 0.0F;
    }

    /**
     * Smoothstep 3v² - 2v³, flat at 0 and 1.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}
