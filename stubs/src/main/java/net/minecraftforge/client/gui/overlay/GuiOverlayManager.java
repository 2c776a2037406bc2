// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.GuiOverlayManager (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.gui.overlay;

import java.util.List;

/** The HUD overlays in drawing order: the game's own and those the mods registered (RegisterGuiOverlaysEvent). */
public final class GuiOverlayManager {
    /**
     * Empty until set is called, while Forge's manager builds the list itself and offers
     * findOverlay.
     */
    private static List<NamedGuiOverlay> overlays = List.of();

    private GuiOverlayManager() {
    }

    public static List<NamedGuiOverlay> getOverlays() {
        return overlays;
    }

    /** Sets the overlays in drawing order (ClientModLoader does, after RegisterGuiOverlaysEvent). */
    public static void set(List<NamedGuiOverlay> ordered) {
        overlays = List.copyOf(ordered);
    }
}
