// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.ToastComponent (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The toasts waiting and showing; showing one means asking it each frame whether it is done. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> visible = new ArrayList<>();
    private final Deque<Toast> queued = new ArrayDeque<>();
    private final List<Long> shownAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_94920_(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        for (int i = visible.size() - 1; i >= 0; i--) {
            if (visible.get(i).m_7172_(graphics, this, now - shownAt.get(i)) == Toast.Visibility.HIDE) {
                visible.remove(i);
                shownAt.remove(i);
            }
        }
        // Every toast here fills one of five places whatever its height.
        while (visible.size() < 5 && !queued.isEmpty()) {
            visible.add(queued.poll());
            shownAt.add(now);
        }
    }

    public void m_94922_(Toast toast) {
        queued.add(toast);
    }

    public void m_94919_() {
        visible.clear();
        shownAt.clear();
        queued.clear();
    }

    public Minecraft m_94929_() {
        return minecraft;
    }

    /**
     * Fixed at 1 here; the game returns the player's notification time setting.
     */
    public double m_264542_() {
        return 1.0D;
    }
}
