// Stand-in for Minecraft 1.20.1's net.minecraft.client.MouseHandler (plain replacement; the real game can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ForgeHooksClient;

/** The cursor position and grab state; there is no window to read them from, so they move only when told. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The window's cursor position callback (onMove; x and y in window pixels), which a run calls in the window's stead:
     * the open screen hears the move (in its own scale), and a later button press lands there; a grabbed cursor turns
     * the player.
     */
    public void m_91561_(long window, double x, double y) {
        Window main = minecraft.m_91268_();
        if (window != main.m_85439_()) {
            return;
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null && minecraft.m_91265_() == null) {
            screen.m_94757_(x * main.m_85445_() / main.m_85443_(), y * main.m_85446_() / main.m_85444_());
        }
        // Every move while grabbed adds to the turn here, including the first one after a grab,
        // which the game skips.
        if (mouseGrabbed) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        m_91523_();
        this.xpos = x;
        this.ypos = y;
    }

    /**
     * The window's mouse-button callback (onPress; action: GLFW's press 1, release 0), which a run calls in the window's
     * stead: Forge's InputEvent.MouseButton.Pre (which may cancel it); an open screen hears the press or release at the
     * cursor (in its own scale) after Forge's ScreenEvent.MouseButtonPressed/Released.Pre, and keeps it when either takes
     * it; with no screen the key mappings bound to the button go down (clicked) or up. Then InputEvent.MouseButton.Post.
     */
    public void onPress(long window, int button, int action, int modifiers) {
        Window main = minecraft.m_91268_();
        if (window != main.m_85439_() || ForgeHooksClient.onMouseButtonPre(button, action, modifiers)) {
            return;
        }
        boolean press = action == InputConstants.PRESS;
        Screen screen = minecraft.f_91080_;
        boolean taken = false;
        if (screen != null && minecraft.m_91265_() == null) {
            double x = xpos * main.m_85445_() / main.m_85443_();
            double y = ypos * main.m_85446_() / main.m_85444_();
            taken = press ? ForgeHooksClient.onScreenMouseClickedPre(screen, x, y, button) || screen.m_6375_(x, y, button)
                    : ForgeHooksClient.onScreenMouseReleasedPre(screen, x, y, button) || screen.m_6348_(x, y, button);
        }
        if (!taken && minecraft.f_91080_ == null && minecraft.m_91265_() == null) {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.m_90837_(key, press);
            if (press) {
                KeyMapping.m_90835_(key);
            }
        }
        ForgeHooksClient.onMouseButtonPost(button, action, modifiers);
    }

    /** Turns the player by the cursor's movement since the last turn, scaled by the mouse sensitivity. */
    public void m_91523_() {
        if (mouseGrabbed && minecraft.f_91074_ != null) {
            double sensitivity = minecraft.f_91066_.m_231964_().m_231551_() * 0.6D + 0.2D;
            double scale = sensitivity * sensitivity * sensitivity * 8.0D;
            int invert = minecraft.f_91066_.m_231820_().m_231551_() ? -1 : 1;
            minecraft.f_91074_.m_19884_(accumulatedDX * scale, accumulatedDY * scale * invert);
        }
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
    }

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }

    public boolean m_91600_() {
        return mouseGrabbed;
    }

    public void m_91601_() {
        // Only sets the flag here; the game also centres the cursor, captures it in the window and
        // closes the open screen.
        mouseGrabbed = true;
    }

    public void m_91602_() {
        // Only clears the flag here; the game also centres the cursor and frees it in the window.
        mouseGrabbed = false;
    }
}
