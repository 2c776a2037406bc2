// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ReceivingLevelScreen (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Unlike the game's, this one never closes itself.
 */
public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.m_237115_("multiplayer.downloadingTerrain"));
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
