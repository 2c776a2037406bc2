// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.RotationSegment (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.state.properties;

/** The sixteen rotation steps of banners, skulls and signs. */
public class RotationSegment {
    private RotationSegment() {
    }

    /** convertToSegment(degrees) */
    public static int m_246374_(float degrees) {
        return Math.floorMod(Math.round(degrees / 22.5F), 16);
    }
}
