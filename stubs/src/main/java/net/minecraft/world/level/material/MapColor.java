// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor (plain replacement; the real game can't be had here).
package net.minecraft.world.level.material;

/** A block's colour on maps. */
public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283869_ = new MapColor(29, 0x191919);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);

    public final int f_283805_;
    public final int f_283871_;

    public MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}
