/*
 * Holds the client's latest copy of Doria state in static fields, filled from three packet types:
 * player mode with cooldown and integrity, the ritual visual, and sanctuary tracking.
 * ritualProgress turns the ritual's start tick and length into a fraction from 0 to 1, using the
 * client world's game time. clear() restores every field to its initial value.
 */
package com.example.mymod.doria.client;

import com.example.mymod.networking.DoriaRitualVisualPacket;
import com.example.mymod.networking.DoriaSanctuaryTrackingPacket;
import com.example.mymod.networking.DoriaStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class DoriaClientState {
    private static DoriaStatePacket.Mode mode = DoriaStatePacket.Mode.NONE;
    private static int cooldownTicks;
    private static int integrity;
    private static boolean ritualActive;
    private static long ritualStartClientTick;
    private static int ritualTotalTicks = 1;
    private static DoriaRitualVisualPacket.Kind ritualKind = DoriaRitualVisualPacket.Kind.CONSECRATION;
    private static boolean trackingActive;
    private static ResourceLocation trackingDimension;
    private static BlockPos trackingCorePos = BlockPos.f_121853_;
    private static String trackingName = "";

    private DoriaClientState() {}

    public static void accept(DoriaStatePacket state) {
        mode = state.mode();
        // Negative counts from the packet are raised to zero.
        cooldownTicks = Math.max(0, state.cooldownTicks());
        integrity = Math.max(0, state.integrity());
    }

    public static DoriaStatePacket.Mode mode() { return mode; }
    public static int cooldownTicks() { return cooldownTicks; }
    public static int integrity() { return integrity; }

    public static void acceptRitual(DoriaRitualVisualPacket packet) {
        ritualKind = packet.kind();
        ritualActive = packet.active();
        // The total is at least 1, so ritualProgress never divides by zero.
        ritualTotalTicks = Math.max(1, packet.totalTicks());
        Minecraft minecraft = Minecraft.m_91087_();
        long now = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        // The elapsed ticks are not stored; instead the start is set back from the current game
        // time. For example, receiving elapsed 20 at game time 1000 sets the start to 980. When no
        // world is loaded, the time counts as 0.
        ritualStartClientTick = now - Math.max(0, packet.elapsedTicks());
    }

    public static boolean ritualActive() { return ritualActive; }
    public static DoriaRitualVisualPacket.Kind ritualKind() { return ritualKind; }

    public static void acceptTracking(DoriaSanctuaryTrackingPacket packet) {
        trackingActive = packet.active();
        trackingDimension = packet.dimension();
        // The position is stored as an immutable copy, so later changes to a mutable position from
        // the packet do not alter it.
        trackingCorePos = packet.corePos().m_7949_();
        trackingName = packet.sanctuaryName();
    }

    public static boolean trackingActive() { return trackingActive; }
    public static ResourceLocation trackingDimension() { return trackingDimension; }
    public static BlockPos trackingCorePos() { return trackingCorePos; }
    public static String trackingName() { return trackingName; }

    public static float ritualProgress(float partialTick) {
        if (!ritualActive) return 0F;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no world loaded, now equals the start tick and the result is 0. Example: start 980,
        // total 100, game time 1030 and partial tick 0.5 give (1030.5 - 980) / 100 = 0.505. The
        // clamp keeps results between 0 and 1, so a finished ritual stays at 1.
        long now = minecraft.f_91073_ == null ? ritualStartClientTick : minecraft.f_91073_.m_46467_();
        return Math.max(0F, Math.min(1F, (now + partialTick - ritualStartClientTick)
                / ritualTotalTicks));
    }

    /**
     * Resets every field to the same value its declaration starts with.
     */
    public static void clear() {
        mode = DoriaStatePacket.Mode.NONE;
        cooldownTicks = 0;
        integrity = 0;
        ritualActive = false;
        ritualStartClientTick = 0L;
        ritualTotalTicks = 1;
        ritualKind = DoriaRitualVisualPacket.Kind.CONSECRATION;
        trackingActive = false;
        trackingDimension = null;
        trackingCorePos = BlockPos.f_121853_;
        trackingName = "";
    }
}
