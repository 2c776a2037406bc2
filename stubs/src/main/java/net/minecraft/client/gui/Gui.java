// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui (plain replacement; the real game can't be had here).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;

/** The in-game HUD: its tick count, chat and action-bar text are kept; nothing is drawn. */
public class Gui {
    protected final Minecraft f_92986_;
    private final ChatComponent chat;
    protected int f_92989_;
    protected Component f_92990_;
    protected int f_92991_;
    protected boolean f_92992_;
    protected int f_92973_;
    protected int f_92974_;
    protected long f_92975_;

    public Gui(Minecraft minecraft, ItemRenderer itemRenderer) {
        this.f_92986_ = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public void m_93063_(Component message, boolean animateColor) {
        this.f_92990_ = message;
        this.f_92991_ = 60;
        this.f_92992_ = animateColor;
    }

    public ChatComponent m_93076_() {
        return chat;
    }

    public int m_93079_() {
        return f_92989_;
    }

    /** The HUD's part of a frame (render): nothing is drawn. */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
    }

    public void m_193832_(boolean paused) {
        // The message timer counts down even while paused here; in the game it and the tick count
        // both stop when paused.
        if (f_92991_ > 0) {
            f_92991_--;
        }
        if (!paused) {
            f_92989_++;
        }
    }
}
