// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.OverlayTexture (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates: u is the white flash, v is 10 normally and 3 while hurt. */
public class OverlayTexture implements AutoCloseable {
    public static final int f_118083_ = m_118093_(0, 10);

    public static int m_118088_(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F);
    }

    public static int m_118096_(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }

    /**
     * Empty here; the game sets up its overlay colour texture, which the next method tears down.
     */
    public void m_118098_() {
    }

    public void m_118087_() {
    }

    @Override
    public void close() {
    }
}
