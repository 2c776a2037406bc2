// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.AccessibilityOnboardingScreen (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    /**
     * The options are ignored here.
     */
    public AccessibilityOnboardingScreen(Options options) {
        super(Component.m_237115_("accessibility.onboarding.screen.title"));
    }
}
