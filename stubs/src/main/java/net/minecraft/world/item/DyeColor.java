// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

/**
 * Holds only id, name and diffuse colour; the game's also keeps text, firework and map colours.
 */
public enum DyeColor implements StringRepresentable {
    WHITE(0, "white", 16383998),
    ORANGE(1, "orange", 16351261),
    MAGENTA(2, "magenta", 13061821),
    LIGHT_BLUE(3, "light_blue", 3847130),
    YELLOW(4, "yellow", 16701501),
    LIME(5, "lime", 8439583),
    PINK(6, "pink", 15961002),
    GRAY(7, "gray", 4673362),
    LIGHT_GRAY(8, "light_gray", 10329495),
    CYAN(9, "cyan", 1481884),
    PURPLE(10, "purple", 8991416),
    BLUE(11, "blue", 3949738),
    BROWN(12, "brown", 8606770),
    GREEN(13, "green", 6192150),
    RED(14, "red", 11546150),
    BLACK(15, "black", 1908001);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;

    DyeColor(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.textureDiffuseColor = color;
    }

    public int m_41060_() {
        return this.id;
    }

    public String m_41065_() {
        return this.name;
    }

    public static DyeColor m_41053_(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    public static DyeColor m_41057_(String name, DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.name.equals(name)) {
                return color;
            }
        }
        return fallback;
    }

    /**
     * A new array each call; the game returns one stored array.
     */
    public float[] m_41068_() {
        int c = this.textureDiffuseColor;
        return new float[] {((c >> 16) & 255) / 255.0F, ((c >> 8) & 255) / 255.0F, (c & 255) / 255.0F};
    }

    @Override
    public String m_7912_() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
