// Stand-in for Forge 47's net.minecraftforge.fluids.FluidType (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fluids;

/** A kind of fluid, as Forge names it (entities ask whether a fluid type pushes them). */
public class FluidType {
    /**
     * Takes nothing here, unlike Forge's, which takes FluidType.Properties.
     */
    public FluidType() {
    }
}
