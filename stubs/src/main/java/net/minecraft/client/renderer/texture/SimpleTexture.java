// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SimpleTexture (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;

    public SimpleTexture(ResourceLocation location) {
        this.f_118129_ = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        // Reads nothing; the game loads the image and throws if it is absent.
        m_117963_();
    }
}
