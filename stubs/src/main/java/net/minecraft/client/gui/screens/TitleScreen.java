// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.TitleScreen (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.renderer.CubeMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Adds no buttons, unlike the game's title screen.
 */
public class TitleScreen extends Screen {
    public static final CubeMap f_96716_ = new CubeMap(new ResourceLocation("textures/gui/title/background/panorama"));

    public TitleScreen() {
        super(Component.m_237115_("narrator.screen.title"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
