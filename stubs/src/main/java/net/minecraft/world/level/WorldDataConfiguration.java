// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldDataConfiguration (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

/** The data packs and features a world is made with (the stand-in has only the default). */
public record WorldDataConfiguration() {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();
    /** The same default under the plain name the mod also uses. */
    public static final WorldDataConfiguration DEFAULT = f_244649_;
}
