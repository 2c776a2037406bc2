// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.GenericDirtMessageScreen (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen(Component message) {
        super(message);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
