// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.BakedQuad (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] f_111292_;
    protected final int f_111293_;
    protected final Direction f_111294_;
    protected final TextureAtlasSprite f_111295_;
    /**
     * Stored but never read here, while the game's quad exposes it through isShade.
     */
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.f_111292_ = vertices;
        this.f_111293_ = tintIndex;
        this.f_111294_ = direction;
        this.f_111295_ = sprite;
        this.shade = shade;
    }

    public int[] m_111303_() {
        return f_111292_;
    }

    public boolean m_111304_() {
        return f_111293_ != -1;
    }

    public int m_111305_() {
        return f_111293_;
    }

    public Direction m_111306_() {
        return f_111294_;
    }

    public TextureAtlasSprite m_173410_() {
        return f_111295_;
    }
}
