// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Which side this process runs as; the start sets it before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;
    /**
     * Starts false and can be reassigned here; Forge's field is final and set by the launcher.
     */
    public static boolean production = false;
}
