// Stand-in for Forge 47's net.minecraftforge.client.RenderTypeHelper (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The entity render type that draws blocks of the given chunk render type. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType != RenderType.m_110466_()) {
            return Sheets.m_110790_();
        }
        // The cull argument is ignored in this stub, unlike Forge, whose choice in this case also
        // depends on it.
        return Sheets.m_110792_();
    }
}
