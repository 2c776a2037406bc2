// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids (plain replacement; the real game can't be had here).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

/** The game's fluids, registered under their ids in the fluid registry. */
public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid(false));
    public static final Fluid f_76192_ = register("flowing_water", new Fluid(false));
    public static final Fluid f_76193_ = register("water", new Fluid(true));
    public static final Fluid f_76194_ = register("flowing_lava", new Fluid(false));
    public static final Fluid f_76195_ = register("lava", new Fluid(true));

    private static Fluid register(String name, Fluid fluid) {
        return Registry.m_122965_(ForgeRegistry.of(Registries.f_256808_), new ResourceLocation(name), fluid);
    }

    /** Still and flowing forms of one fluid count as the same fluid. */
    static boolean same(Fluid a, Fluid b) {
        if (a == b) {
            return true;
        }
        boolean aWater = a == f_76192_ || a == f_76193_;
        boolean bWater = b == f_76192_ || b == f_76193_;
        boolean aLava = a == f_76194_ || a == f_76195_;
        boolean bLava = b == f_76194_ || b == f_76195_;
        return aWater && bWater || aLava && bLava;
    }
}
