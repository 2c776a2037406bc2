// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType (plain replacement; the real game can't be had here).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/** What kind of world a dimension is: its fixed time (if any), sky light, ceiling and height range. */
public record DimensionType(OptionalLong f_63854_, boolean f_223549_, boolean f_63856_, boolean f_63857_, int f_156647_,
        int f_156648_) {
    /** The stand-in's overworld, nether and end. */
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, true, -64, 384);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, false, 0, 256);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false, false, 0, 256);

    /** hasFixedTime */
    public boolean m_63967_() {
        return f_63854_.isPresent();
    }

    /** timeOfDay */
    public float m_63904_(long dayTime) {
        double fraction = ((f_63854_.orElse(dayTime) % 24000L + 24000L) % 24000L) / 24000.0D - 0.25D;
        fraction -= Math.floor(fraction);
        double curve = 0.5D - Math.cos(fraction * Math.PI) / 2.0D;
        return (float) (fraction * 2.0D + curve) / 3.0F;
    }

    /** moonPhase */
    public int m_63936_(long dayTime) {
        return (int) (Math.floorMod(dayTime / 24000L, 8L));
    }
}
