// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.platform;

/** No real window: its size and GUI scale are kept and computed as the game does. */
public class Window implements AutoCloseable {
    private final long window = 1L;
    private int width = 854;
    private int height = 480;
    private double guiScale = 1.0D;
    private int guiScaledWidth = 854;
    private int guiScaledHeight = 480;

    public long m_85439_() {
        return window;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    /**
     * Returns the same field as m_85441_. With no separate framebuffer, the two widths can never
     * differ here, as they can in the game.
     */
    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public void m_166447_(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(guiScale);
    }

    public int m_85385_(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
        int w = (int) (width / scale);
        this.guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        this.guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    public double m_85449_() {
        return guiScale;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }

    @Override
    public void close() {
    }
}
