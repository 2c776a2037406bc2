// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.Toast (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Object f_94893_ = new Object();

    Toast.Visibility m_7172_(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default Object m_7283_() {
        return f_94893_;
    }

    default int m_7828_() {
        return 160;
    }

    default int m_94899_() {
        return 32;
    }

    enum Visibility {
        SHOW, HIDE
    }
}
