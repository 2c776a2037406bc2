// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlags (plain replacement; the real game can't be had here).
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet();
    public static final FeatureFlagSet f_244280_ = f_244332_;

    private FeatureFlags() {
    }
}
