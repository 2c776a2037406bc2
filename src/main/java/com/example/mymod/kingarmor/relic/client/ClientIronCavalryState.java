package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the Iron Cavalry state sent by the server. Input and HUD code read this.
 * While active, the local player's and their mount's step height is raised to 5 and restored
 * when the state ends.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientIronCavalryState {
    /**
     * Ticks needed to fill the charge while running; 15 ticks gives a chargeProgress of 0.5.
     */
    private static final int CHARGE_TICKS = 30;
    private static boolean active;
    private static boolean running;
    private static boolean windingUp;
    private static int chargeTicks;
    /**
     * Only compared by identity against f_91073_.
     */
    private static Object lastLevel;
    /** The mount whose step height was raised, so it can be restored when the rider changes
     *  mounts or the state ends. */
    private static Entity stepVehicle;
    /** Step heights to restore: the player's captured on start, the mount's when it is first seen. */
    private static float originalPlayerStepHeight = 0.6f;
    /**
     * These defaults apply until a height has been captured.
     */
    private static float originalVehicleStepHeight = 1.0f;

    private ClientIronCavalryState() {
    }

    /** Applies a state received from the server. */
    public static void update(IronCavalryStatePacket.State state) {
        switch (state) {
            case START -> {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    // Captured before the tick handler raises the step height to 5.
                    originalPlayerStepHeight = mc.f_91074_.m_274421_();
                }
                active = true;
                running = false;
                windingUp = false;
                chargeTicks = 0;
            }
            case GLAIVE_READY -> {
                active = true;
                running = true;
                windingUp = false;
                // GLAIVE_READY fills the charge at once. STRIKE_WINDUP and STRIKE_RECOVER reset it
                // to 0.
                chargeTicks = CHARGE_TICKS;
            }
            case STRIKE_WINDUP -> {
                active = true;
                running = true;
                windingUp = true;
                chargeTicks = 0;
            }
            case STRIKE_RECOVER -> {
                active = true;
                running = true;
                windingUp = false;
                chargeTicks = 0;
            }
            // END also restores the player's and the mount's step heights.
            case END -> clear();
            // A landed hit kicks the camera.
            case HIT -> CavalryFeel.hit();
            default -> {}
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isWindingUp() {
        return windingUp;
    }

    public static float chargeProgress() {
        // Clamped at 1, although the tick handler already stops chargeTicks at CHARGE_TICKS.
        return Math.min(1.0f, chargeTicks / (float) CHARGE_TICKS);
    }

    /** Clears the state on a level change, fills the charge while running, and keeps the raised
     *  step height applied to the player and their current mount. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change clears the state, so active never carries into the new level.
        if (minecraft.f_91073_ != lastLevel) {
            clear();
            lastLevel = minecraft.f_91073_;
        }
        // The charge fills only while running and not winding up.
        if (active && running && !windingUp && chargeTicks < CHARGE_TICKS) {
            chargeTicks++;
        }
        if (active && minecraft.f_91074_ != null) {
            // Reapplied every tick while active, not just once.
            minecraft.f_91074_.m_274367_(5.0f);
            // Switching mounts restores the previous one before raising the new one.
            Entity mount = minecraft.f_91074_.m_20202_();
            // A mount's own step height is captured only when it is first seen, before it is
            // raised to 5.
            if (mount != null && mount != stepVehicle) {
                restoreVehicleStepHeight();
                stepVehicle = mount;
                originalVehicleStepHeight = mount.m_274421_();
            }
            if (stepVehicle != null) {
                stepVehicle.m_274367_(5.0f);
            }
        }
    }

    private static void clear() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            // With f_91074_ null, the captured player height is not applied.
            minecraft.f_91074_.m_274367_(originalPlayerStepHeight);
        }
        restoreVehicleStepHeight();
        active = false;
        running = false;
        windingUp = false;
        chargeTicks = 0;
    }

    /** Restores the mount's original step height unless it has been removed. */
    private static void restoreVehicleStepHeight() {
        // A removed mount is not touched, but it is still forgotten.
        if (stepVehicle != null && !stepVehicle.m_213877_()) {
            stepVehicle.m_274367_(originalVehicleStepHeight);
        }
        stepVehicle = null;
    }
}
