// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.ForgeGui (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.Gui;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/** The HUD as Forge draws it: overlays stack their bars upwards from the bottom by leftHeight/rightHeight. */
public class ForgeGui extends Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft mc) {
        super(mc, mc.m_91291_());
    }

    /** The HUD as Forge renders it: each overlay in order, between its RenderGuiOverlayEvent Pre (which may skip it) and Post. */
    @Override
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        Window window = f_92986_.m_91268_();
        leftHeight = 39;
        rightHeight = 39;
        // Unlike Forge's render, this posts no RenderGuiEvent.Pre or Post around the loop and lets
        // an overlay's exception escape, where Forge logs it and goes on to the next overlay.
        for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, graphics, partialTick, overlay))) {
                overlay.overlay().render(this, graphics, partialTick, window.m_85445_(), window.m_85446_());
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, partialTick, overlay));
            }
        }
    }

    public Minecraft getMinecraft() {
        return f_92986_;
    }

    public boolean shouldDrawSurvivalElements() {
        return f_92986_.f_91072_.m_105288_() && f_92986_.m_91288_() instanceof Player;
    }

    /**
     * The health bar: the health shown catches up with the real one a second after the last change taken while
     * the player was invulnerable (a hit). Nothing is drawn.
     */
    public void renderHealth(int width, int height, GuiGraphics guiGraphics) {
        Player player = (Player) f_92986_.m_91288_();
        int health = Mth.m_14167_(player.m_21223_());
        if (health != f_92973_ && player.f_19802_ > 0) {
            f_92975_ = Util.m_137550_();
        }
        if (Util.m_137550_() - f_92975_ > 1000L) {
            f_92974_ = health;
            f_92975_ = Util.m_137550_();
        }
        f_92973_ = health;
    }
}
