/*
 * Keeps the stasis values last synced to the client in static fields, so any client code can read
 * them without holding a reference. updateData replaces them all at once and stamps the client
 * level's game time. brokenTicksRemaining then uses that stamp to count the broken timer down
 * between syncs.
 */
package com.example.mymod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class ClientStasisData {
    private static float currentStasis = 0.0f;
    private static float maxStasis = 0.0f;
    private static int brokenTimerTicks = 0;
    private static int pieces = 0;
    /**
     * Until the first updateData call every value is zero or false except this threshold, which
     * reads 0.7.
     */
    private static float rejectionThreshold = 0.7f;
    private static int reshape = 0;
    private static boolean cocoonArmed = false;
    /** Game time of the last sync, for interpolating the broken timer. */
    private static long brokenTimerStamp = 0L;

    public static void updateData(float currentStasis, float maxStasis, int brokenTimerTicks,
                                  int pieces, float rejectionThreshold, int reshape, boolean cocoonArmed) {
        ClientStasisData.currentStasis = currentStasis;
        ClientStasisData.maxStasis = maxStasis;
        ClientStasisData.brokenTimerTicks = brokenTimerTicks;
        ClientStasisData.pieces = pieces;
        ClientStasisData.rejectionThreshold = rejectionThreshold;
        ClientStasisData.reshape = reshape;
        ClientStasisData.cocoonArmed = cocoonArmed;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded the stamp is 0, so the countdown later subtracts the whole
        // game time.
        brokenTimerStamp = level == null ? 0L : level.m_46467_();
    }

    public static float getCurrentStasis() {
        return currentStasis;
    }

    public static float getMaxStasis() {
        return maxStasis;
    }

    public static int getBrokenTimerTicks() {
        return brokenTimerTicks;
    }

    public static int getPieces() {
        return pieces;
    }

    public static float getRejectionThreshold() {
        return rejectionThreshold;
    }

    public static int getReshape() {
        return reshape;
    }

    /** Whether the cocoon is armed, as last synced. */
    public static boolean isCocoonArmed() {
        return cocoonArmed;
    }

    /** Broken-timer countdown, interpolated from the last sync by game time and partial tick. */
    public static float brokenTicksRemaining(long gameTime, float partialTick) {
        if (brokenTimerTicks <= 0) return 0f;
        // Example: 40 ticks synced at game time 1000, read at 1010 with partial tick 0.5, gives 40
        // - 10 - 0.5 = 29.5. Once the elapsed time passes the synced count, the result stays at 0.
        return Math.max(0f, brokenTimerTicks - (gameTime - brokenTimerStamp) - partialTick);
    }
}
