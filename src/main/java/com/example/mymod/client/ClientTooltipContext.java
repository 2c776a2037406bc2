/*
 * Gives shared tooltip code the local player and the Shift state, checking the distribution before
 * any client-only class is reached. Only the nested Client class refers to client classes, so it
 * is resolved only when that check passes.
 */
package com.example.mymod.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * What common item tooltips may ask of the client: the local player and the Shift key. Safe to
 * load on a dedicated server, where there is no player and Shift is never down; the client classes
 * are touched only from the nested holder, which loads on first use on a client.
 */
public final class ClientTooltipContext {
    private ClientTooltipContext() {
    }

    /** The local player, or null on a server or before one exists. */
    @Nullable
    public static Player getPlayer() {
        // The conditional keeps Client unreached on a dedicated server, so its client imports
        // never have to resolve there.
        return FMLEnvironment.dist.isClient() ? Client.player() : null;
    }

    public static boolean hasShiftDown() {
        // The short-circuit plays the same role as the conditional above; on a server this always
        // returns false.
        return FMLEnvironment.dist.isClient() && Client.shiftDown();
    }

    /**
     * Holds every client-only reference in one place, so the outer class stays loadable without
     * them.
     */
    private static final class Client {
        private Client() {
        }

        static Player player() {
            return Minecraft.m_91087_().f_91074_;
        }

        static boolean shiftDown() {
            return Screen.m_96638_();
        }
    }
}
