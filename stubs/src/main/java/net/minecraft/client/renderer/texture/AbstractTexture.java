// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture's id and filter; there is no GPU to upload to. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int f_117950_ = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;

    /**
     * Only stores the flags; the game also applies GL filtering.
     */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.f_117951_ = blur;
        this.f_117952_ = mipmap;
    }

    public int m_117963_() {
        if (f_117950_ == -1) {
            f_117950_ = TextureUtil.generateTextureId();
        }
        return f_117950_;
    }

    public void m_117964_() {
        if (f_117950_ != -1) {
            TextureUtil.releaseTextureId(f_117950_);
            f_117950_ = -1;
        }
    }

    public abstract void m_6704_(ResourceManager manager) throws IOException;

    /**
     * Only makes an id; the game also binds it.
     */
    public void m_117966_() {
        m_117963_();
    }

    @Override
    public void close() {
    }
}
