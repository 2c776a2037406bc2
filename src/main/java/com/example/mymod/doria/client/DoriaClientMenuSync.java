/*
 * Copies a sanctuary state packet into the client's open DoriaRangeMenu.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaSanctuaryMenuStatePacket;

import net.minecraft.client.Minecraft;

/**
 * Applies a sanctuary state snapshot to the range menu it was built for. A snapshot for another
 * container or another sanctuary, or one arriving after the menu closed, is ignored.
 */
public final class DoriaClientMenuSync {
    private DoriaClientMenuSync() {}

    public static void accept(DoriaSanctuaryMenuStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // All checks must pass: a player exists, their open container is a DoriaRangeMenu, its
        // container id equals the packet's, and its record id is set and equal to the packet's.
        if (minecraft.f_91074_ == null
                || !(minecraft.f_91074_.f_36096_ instanceof DoriaRangeMenu menu)
                || menu.f_38840_ != packet.containerId()
                || menu.recordId() == null || !menu.recordId().equals(packet.recordId())) {
            return;
        }
        menu.applySanctuaryState(packet.integrity(), packet.sanctuaryName(), packet.inscription(),
                packet.size(), packet.boundaryPreview());
    }
}
