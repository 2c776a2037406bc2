// Stand-in for Minecraft 1.20.1's net.minecraft.client.MouseHandler (plain replacement; the real game can't be had here).
package net.minecraft.client;

/** The cursor position and grab state; there is no window to read them from, so they move only when told. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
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
        mouseGrabbed = true;
    }

    public void m_91602_() {
        mouseGrabbed = false;
    }
}
