// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyboardHandler (plain replacement; the real game can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ForgeHooksClient;

/** The keyboard's input; there is no window, so a run hands the keys in where the window's key callback would. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The window's key callback (keyPress; action: GLFW's press 1, release 0, repeat 2). An open screen hears the key
     * after Forge's ScreenEvent.KeyPressed/KeyReleased.Pre and keeps it when either takes it. With no screen the key
     * mappings bound to the key go down (clicked) or up. Then Forge's InputEvent.Key.
     */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (window != minecraft.m_91268_().m_85439_()) {
            return;
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null && (action == InputConstants.RELEASE
                ? ForgeHooksClient.onScreenKeyReleasedPre(screen, key, scanCode, modifiers) || screen.m_7920_(key, scanCode, modifiers)
                : ForgeHooksClient.onScreenKeyPressedPre(screen, key, scanCode, modifiers) || screen.m_7933_(key, scanCode, modifiers))) {
            return;
        }
        // The game's own key handling (Escape's pause menu, debug keys, screenshots) is left out;
        // only screens, key mappings and Forge's event hear keys here.
        if (minecraft.f_91080_ == null) {
            InputConstants.Key input = InputConstants.m_84827_(key, scanCode);
            KeyMapping.m_90837_(input, action != InputConstants.RELEASE);
            if (action != InputConstants.RELEASE) {
                KeyMapping.m_90835_(input);
            }
        }
        ForgeHooksClient.onKeyInput(key, scanCode, action, modifiers);
    }
}
