// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterGuiOverlaysEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> orderedOverlays;

    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> orderedOverlays) {
        this.overlays = overlays;
        this.orderedOverlays = orderedOverlays;
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        register(Ordering.BEFORE, null, id, overlay);
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        register(Ordering.BEFORE, other, id, overlay);
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        register(Ordering.AFTER, other, id, overlay);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        register(Ordering.AFTER, null, id, overlay);
    }

    private void register(Ordering ordering, @Nullable ResourceLocation other, String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        if (overlays.containsKey(key)) {
            throw new IllegalStateException("Duplicate overlay " + key);
        }
        overlays.put(key, overlay);
        int at = other == null ? -1 : orderedOverlays.indexOf(other);
        // If other is not in the list, this stub puts the overlay at the very bottom or top,
        // whereas Forge throws IllegalStateException for ordering against an unregistered overlay.
        if (at < 0) {
            orderedOverlays.add(ordering == Ordering.BEFORE ? 0 : orderedOverlays.size(), key);
        } else {
            orderedOverlays.add(ordering == Ordering.BEFORE ? at : at + 1, key);
        }
    }

    private enum Ordering {
        BEFORE,
        AFTER
    }
}
