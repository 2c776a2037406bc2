// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType (plain replacement; the real game can't be had here).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/**
 * What kind of world a dimension is: its fixed time (if any), whether it has sky light, and whether it is natural.
 * Only the components the mod reads are kept; fixedTime carries a plain name as the mod never names it.
 */
public record DimensionType(OptionalLong fixedTime, boolean f_223549_, boolean natural) {
    /** The stand-in's overworld, nether and end. */
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, true);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, false);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false);

    /** hasFixedTime */
    public boolean m_63967_() {
        return fixedTime.isPresent();
    }

    /** timeOfDay */
    public float m_63904_(long dayTime) {
        double fraction = ((fixedTime.orElse(dayTime) % 24000L + 24000L) % 24000L) / 24000.0D - 0.25D;
        fraction -= Math.floor(fraction);
        double curve = 0.5D - Math.cos(fraction * Math.PI) / 2.0D;
        return (float) (fraction * 2.0D + curve) / 3.0F;
    }

    /** moonPhase */
    public int m_63936_(long dayTime) {
        return (int) Math.floorMod(dayTime / 24000L, 8L);
    }
}
