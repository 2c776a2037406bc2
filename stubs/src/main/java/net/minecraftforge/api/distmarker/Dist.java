// Stand-in for Forge 47's net.minecraftforge.api.distmarker.Dist (plain replacement; the real Forge can't be had here).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
