/*
 * Keeps the rectangles a tome page can click or hover, plus an eased 0..1 hover amount for each
 * region id. Each frame runs begin, then the pages' add and block calls into a building list, then
 * end. End publishes that list, finds the top region under the mouse, and steps every hover amount
 * toward 1 for that region and 0 for the rest. Queries and clicks between frames use the published
 * list and the region fixed at the last end, never the half-built list.
 */
package com.example.mymod.codex.client.tome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The tome's clickable regions, rebuilt every frame as the pages draw (in tome px). A page asks
 * {@link #hover} or {@link #hot} while drawing a control and then adds its region, so hover is
 * answered from the regions of the previous frame. Regions added later lie on top; a block region
 * only catches the clicks and hover of everything beneath it.
 */
final class TomeHits {
    /** Off while the book turns or opens: nothing is hovered or clicked. */
    boolean enabled = true;

    private final List<Region> building = new ArrayList<>();
    private List<Region> regions = List.of();
    /**
     * Eased amount per region id. Only non-block ids enter it, and end drops entries that fall
     * below 0.001.
     */
    private final Map<String, Float> hover = new HashMap<>();
    /**
     * Far outside any tome region, so an end before any begin hovers nothing.
     */
    private float mouseX = -1000f;
    private float mouseY = -1000f;
    private long lastNanos = -1L;
    /** The region under the mouse after the last frame, or null. */
    private Region hovered;

    /** One region: its id, box, click action, tooltip and the item it shows, if any. */
    record Region(String id, float x0, float y0, float x1, float y1, Runnable action,
                  List<Component> tooltip, ItemStack stack, boolean block) {
        boolean contains(float x, float y) {
            // Half-open: a box from 0 to 10 holds 0 but not 10, so two boxes sharing an edge never
            // both claim a point.
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    /** Forgets every region and hover, e.g. when the page changes. */
    void reset() {
        building.clear();
        regions = List.of();
        hover.clear();
        hovered = null;
    }

    /** Starts a frame with the mouse at (mx, my) in tome px. */
    void begin(float mx, float my) {
        mouseX = mx;
        mouseY = my;
        building.clear();
    }

    /** Ends the frame: the new regions take over, and the hover amounts ease toward their targets. */
    void end() {
        // An immutable snapshot, so clearing building in the next begin leaves clicks working on
        // this frame's regions.
        regions = List.copyOf(building);
        hovered = enabled ? top(mouseX, mouseY) : null;
        long now = System.nanoTime();
        // The hover amounts move a fixed share per 1/60 s, so their speed does not depend on the
        // frame rate; the first frame jumps straight to the target.
        float step = lastNanos < 0L ? 1f : Math.min(1f, (now - lastNanos) / 1.0e9f * 60f * 0.25f);
        lastNanos = now;
        for (Region region : regions) {
            if (!region.block()) {
                // New ids start at 0 so they ease in. Ids no longer drawn stay in the map and ease
                // out below.
                hover.putIfAbsent(region.id(), 0f);
            }
        }
        // Example with step 0.25: a region the mouse leaves goes 1, 0.75, 0.5625 and so on, until
        // it drops under 0.001.
        hover.replaceAll((id, amount) -> {
            // A block on top makes every target 0, so regions under a modal card fade out.
            float target = hovered != null && !hovered.block() && hovered.id().equals(id) ? 1f : 0f;
            return amount + (target - amount) * step;
        });
        hover.values().removeIf(amount -> amount < 0.001f);
    }

    void add(String id, float x0, float y0, float x1, float y1, Runnable action) {
        add(id, x0, y0, x1, y1, action, List.of(), ItemStack.f_41583_);
    }

    void add(String id, float x0, float y0, float x1, float y1, Runnable action, List<Component> tooltip) {
        add(id, x0, y0, x1, y1, action, tooltip, ItemStack.f_41583_);
    }

    void add(String id, float x0, float y0, float x1, float y1, Runnable action, List<Component> tooltip,
             ItemStack stack) {
        // List.copyOf keeps later changes to the caller's list out of the region, and throws on a
        // null list or element.
        building.add(new Region(id, x0, y0, x1, y1, action, List.copyOf(tooltip), stack, false));
    }

    /** A region that only covers what lies beneath it, like a modal card. */
    void block(String id, float x0, float y0, float x1, float y1) {
        // With a null action and block set, click takes the hit and runs nothing, while hot and
        // hovered ignore it.
        building.add(new Region(id, x0, y0, x1, y1, null, List.of(), ItemStack.f_41583_, true));
    }

    /** The eased hover amount of a region, 0..1. */
    float hover(String id) {
        return hover.getOrDefault(id, 0f);
    }

    /** Whether the region is under the mouse right now. */
    boolean hot(String id) {
        return hovered != null && !hovered.block() && hovered.id().equals(id);
    }

    /** The region under the mouse, or null (also when a block covers it). */
    Region hovered() {
        return hovered == null || hovered.block() ? null : hovered;
    }

    /** Runs the top region under (x, y); a block swallows the click. True when a region took it. */
    boolean click(float x, float y) {
        if (!enabled) {
            return false;
        }
        Region region = top(x, y);
        if (region == null) {
            return false;
        }
        // A region with a null action still returns true, so the click is taken even though
        // nothing runs.
        if (!region.block() && region.action() != null) {
            region.action().run();
        }
        return true;
    }

    private Region top(float x, float y) {
        // Walks from the end because later regions lie on top; the first hit wins, even a block.
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region region = regions.get(i);
            if (region.contains(x, y)) {
                return region;
            }
        }
        return null;
    }
}
