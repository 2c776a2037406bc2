// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlagSet (plain replacement; the real game can't be had here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static FeatureFlagSet m_246902_() {
        // Sets here carry no flags and are equal only by identity, unlike the game's bit-mask
        // sets.
        return FeatureFlags.f_244332_;
    }
}
