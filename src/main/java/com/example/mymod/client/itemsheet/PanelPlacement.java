/*
 * Picks where to place a panel next to a hovered tooltip, inside the screen minus a margin. Four
 * candidate strips are formed to the right of, left of, below and above the tooltip, each spanning
 * the full screen along the other axis. The preferred size is shrunk to fit each strip. The result
 * is scored by area, with penalties for cramped sides, and the highest score wins. Ties keep the
 * earlier side. Returns null when nothing fits.
 */
package com.example.mymod.client.itemsheet;

import org.jetbrains.annotations.Nullable;

public final class PanelPlacement {
    private static final int MARGIN = 4;
    private static final int GAP = 5;

    private PanelPlacement() {
    }

    /** Place the preferred inspection size in the best-scoring area outside the hovered tooltip. */
    @Nullable
    public static PanelRect place(PanelRect tooltip, Size preferred, int screenWidth, int screenHeight) {
        int left = MARGIN;
        int top = MARGIN;
        int right = screenWidth - MARGIN;
        int bottom = screenHeight - MARGIN;
        // A screen no larger than twice the margin, or a non-positive preferred size, gives no
        // placement.
        if (right <= left || bottom <= top || preferred.width() <= 0 || preferred.height() <= 0) {
            return null;
        }

        // Clamping keeps each tooltip edge inside the usable box, so every strip width and height
        // is zero or more.
        int tooltipRight = clamp(tooltip.right() + GAP, left, right);
        int tooltipLeft = clamp(tooltip.x() - GAP, left, right);
        int tooltipBottom = clamp(tooltip.bottom() + GAP, top, bottom);
        int tooltipTop = clamp(tooltip.y() - GAP, top, bottom);
        // The index order right, left, below, above is what the side switch below relies on.
        PanelRect[] available = {
                new PanelRect(tooltipRight, top, right - tooltipRight, bottom - top),
                new PanelRect(left, top, tooltipLeft - left, bottom - top),
                new PanelRect(left, tooltipBottom, right - left, bottom - tooltipBottom),
                new PanelRect(left, top, right - left, tooltipTop - top)
        };

        PanelRect best = null;
        // Starting at zero means any fitting area wins. The strict comparison keeps the first side
        // on a tie.
        double bestScore = 0;
        for (int side = 0; side < available.length; side++) {
            PanelRect area = available[side];
            int width = Math.min(preferred.width(), area.width());
            int height = Math.min(preferred.height(), area.height());
            if (width == 0 || height == 0) {
                continue;
            }

            double score = (double) width * height;
            // With a preferred size of 200x150, a right strip 90 wide gives 90x150 = 13500, then
            // 13500 × 0.45 = 6075 because 90 < 105. A left strip 200 wide scores 30000 and wins.
            if (height < Math.min(72, preferred.height())) {
                score *= 0.45;
            }
            if (width < Math.min(105, preferred.width())) {
                score *= 0.45;
            }
            if (score <= bestScore) {
                continue;
            }

            // The panel is aligned with the tooltip on the cross axis, clamped into the strip, and
            // then pinned against the tooltip side by the switch.
            int x = clamp(tooltip.x(), area.x(), area.right() - width);
            int y = clamp(tooltip.y(), area.y(), area.bottom() - height);
            switch (side) {
                case 0 -> x = area.x();
                case 1 -> x = area.right() - width;
                case 2 -> y = area.y();
                case 3 -> y = area.bottom() - height;
                default -> throw new AssertionError(side);
            }
            best = new PanelRect(x, y, width, height);
            bestScore = score;
        }
        return best;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
