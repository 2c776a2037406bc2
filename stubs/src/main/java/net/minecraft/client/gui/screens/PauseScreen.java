// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.PauseScreen (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.m_237115_("menu.game") : Component.m_237115_("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean m_257467_() {
        return showPauseMenu;
    }
}
