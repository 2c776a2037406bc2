// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemBlockRenderTypes (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every block state gets solid, and every item stack one fixed sheet whatever the cull flag,
 * unlike the game.
 */
public class ItemBlockRenderTypes {
    public static RenderType m_109282_(BlockState state) {
        return RenderType.m_110451_();
    }

    public static RenderType m_109279_(ItemStack stack, boolean cull) {
        return Sheets.m_110790_();
    }
}
