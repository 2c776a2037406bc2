/*
 * An immutable rectangle value with derived right and bottom edges and a half-open hit test.
 */
package com.example.mymod.client.itemsheet;

/**
 * A screen rectangle in GUI pixels: its top-left corner and its size. right and bottom are the first
 * pixel past it, so contains takes the left and top edges but not the right and bottom ones.
 */
public record PanelRect(int x, int y, int width, int height) {
    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean contains(double px, double py) {
        // A 10-wide rectangle at x = 0 contains 9.99 but not 10, so two rectangles that touch
        // never both claim a point.
        return px >= x && px < right() && py >= y && py < bottom();
    }
}
