// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.ForgeGui (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.player.Player;

/** The HUD as Forge draws it: overlays stack their bars upwards from the bottom by leftHeight/rightHeight. */
public class ForgeGui extends Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft mc) {
        super(mc, mc.m_91291_());
    }

    public boolean shouldDrawSurvivalElements() {
        return f_92986_.f_91072_.m_105288_() && f_92986_.m_91288_() instanceof Player;
    }
}
