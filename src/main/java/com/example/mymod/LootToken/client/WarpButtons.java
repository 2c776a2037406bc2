/*
 * Tracks clickable rectangles for an immediate-mode menu, rebuilding the region list every frame.
 * Each frame begin() finds the hot region in the previous frame's published list and starts a
 * fresh list, draw code calls add() or block() for each region, and end() publishes that list for
 * the next frame's hit tests and for click() and hovered(). Regions added later sit on top: every
 * lookup scans backwards, so the last-added region under the cursor wins. Hover fades are kept per
 * id across frames and are cleared only by reset().
 */
package com.example.mymod.LootToken.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Immediate-mode button registry for the Warp menu. */
public final class WarpButtons {

    /** One clickable hotspot. */
    public record Region(String id, float x0, float y0, float x1, float y1,
                         Runnable action, List<Component> tooltip) {
        /**
         * Half-open bounds, so a point on the shared edge of two touching regions hits only one of
         * them.
         */
        boolean contains(float px, float py) {
            return px >= x0 && px < x1 && py >= y0 && py < y1;
        }
    }

    private final Map<String, Float> hover = new HashMap<>();
    private List<Region> building = new ArrayList<>();
    private List<Region> last = List.of();
    private String hotId;
    /**
     * The cursor starts far off-screen so that no region is hot before the first begin().
     */
    private float mouseX = -10_000, mouseY = -10_000;
    private long lastMillis = Util.m_137550_();
    private float frameSeconds;

    public void begin(float mouseX, float mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        long now = Util.m_137550_();
        // The frame delta is capped at 0.1 s, so a hitch cannot jump a hover fade: after a 500 ms
        // stall the step is still 0.1 × 9 = 0.9.
        frameSeconds = Mth.m_14036_((now - lastMillis) / 1000.0F, 0.0F, 0.1F);
        lastMillis = now;
        hotId = null;
        // Hit testing uses last frame's regions, because this frame's have not been added yet;
        // scanning backwards picks the topmost.
        for (int i = last.size() - 1; i >= 0; i--) {
            if (last.get(i).contains(mouseX, mouseY)) {
                hotId = last.get(i).id();
                break;
            }
        }
        // A new list rather than clear(), because last may still refer to the old one until end()
        // swaps it.
        building = new ArrayList<>();
    }

    public void end() {
        last = building;
    }

    /** Forgets hover state and clears the stale hit map. */
    public void reset() {
        last = List.of();
        building = new ArrayList<>();
        hover.clear();
        hotId = null;
    }

    public Region add(String id, float x0, float y0, float x1, float y1,
                      Runnable action) {
        return add(id, x0, y0, x1, y1, action, List.of());
    }

    public Region add(String id, float x0, float y0, float x1, float y1,
                      Runnable action, List<Component> tooltip) {
        Region region = new Region(id, x0, y0, x1, y1, action, tooltip);
        building.add(region);
        return region;
    }

    /** A region with no click action that still captures hover and clicks. */
    public void block(String id, float x0, float y0, float x1, float y1) {
        add(id, x0, y0, x1, y1, () -> {});
    }

    public boolean hot(String id) {
        return id.equals(hotId);
    }

    /** Moves the hover value linearly toward 1 or 0 at 9 units per second of clamped frame time. */
    public float hover(String id) {
        float target = hot(id) ? 1.0F : 0.0F;
        float current = hover.getOrDefault(id, 0.0F);
        float speed = frameSeconds * 9.0F;
        // Example: at 60 fps the step is about 0.0167 × 9 ≈ 0.15, so a fade from 0 to 1 takes 7
        // frames; the min/max stops it landing past the target.
        float next = current < target ? Math.min(target, current + speed) : Math.max(target, current - speed);
        hover.put(id, next);
        return next;
    }

    public boolean click(float px, float py) {
        // Clicks run against the last published list, so they match what was drawn; only the
        // topmost hit fires and any region, even a no-op block, swallows the click.
        for (int i = last.size() - 1; i >= 0; i--) {
            Region region = last.get(i);
            if (region.contains(px, py)) {
                region.action().run();
                return true;
            }
        }
        return false;
    }

    public Region hovered() {
        for (int i = last.size() - 1; i >= 0; i--) {
            if (last.get(i).contains(mouseX, mouseY)) return last.get(i);
        }
        return null;
    }
}
