// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.PanoramaRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

/**
 * Only the spin advances; no panorama is drawn, unlike the game.
 */
public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
    }

    public void m_110003_(float delta, float alpha) {
        spin += delta;
    }
}
