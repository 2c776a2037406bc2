// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlasSprite (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite's place in its atlas and the UV math over it. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height) / atlasHeight;
    }

    public int m_174743_() {
        return x;
    }

    public int m_174744_() {
        return y;
    }

    public float m_118409_() {
        return u0;
    }

    public float m_118410_() {
        return u1;
    }

    public SpriteContents m_245424_() {
        return contents;
    }

    public float m_118367_(double u) {
        float delta = u1 - u0;
        return u0 + delta * (float) u / 16.0F;
    }

    public float m_118411_() {
        return v0;
    }

    public float m_118412_() {
        return v1;
    }

    public float m_118393_(double v) {
        float delta = v1 - v0;
        return v0 + delta * (float) v / 16.0F;
    }

    public ResourceLocation m_247685_() {
        return atlasLocation;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents.m_246162_() + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}
