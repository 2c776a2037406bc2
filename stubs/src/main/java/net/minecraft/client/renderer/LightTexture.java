// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

/** Packed light coordinates (block light in the low word, sky light in the high word). */
public class LightTexture implements AutoCloseable {
    public static final int f_173040_ = 15728880;
    public static final int f_109880_ = f_173040_;

    public static int m_109894_(int packedLight) {
        return packedLight >> 4 & '\uffff';
    }

    public static int m_109883_(int packedLight) {
        return packedLight >> 20 & '\uffff';
    }

    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /**
     * Switching the light layer on or off does nothing here, unlike the game.
     */
    public void m_109896_() {
    }

    public void m_109891_() {
    }

    @Override
    public void close() {
    }
}
