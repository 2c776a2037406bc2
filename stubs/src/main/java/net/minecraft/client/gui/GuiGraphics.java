// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (plain replacement; the real game can't be had here).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** Keeps the pose stack, scissor stack and colour; draws nothing. Text calls return the end x as the game does. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose;
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.pose = new PoseStack();
        this.bufferSource = bufferSource;
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public void m_286007_(Runnable drawing) {
        m_280262_();
        drawing.run();
        m_280262_();
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
        // Only kept in this array here; the game flushes pending managed drawing and sets the
        // shader colour instead.
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void m_280588_(int left, int top, int right, int bottom) {
        // Each rectangle is stored as given; the game intersects it with the rectangle below it on
        // the stack and applies the result as the GL scissor.
        scissors.push(new int[]{left, top, right, bottom});
    }

    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    public void m_280656_(int minX, int maxX, int y, int color) {
    }

    public void m_285886_(int x, int minY, int maxY, int color) {
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280046_(int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void m_285944_(RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        return text == null ? 0 : (int) x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92724_(text) + (dropShadow ? 1 : 0);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92852_(text) + (dropShadow ? 1 : 0);
    }

    public void m_280554_(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void m_280398_(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                          int textureWidth, int textureHeight) {
    }

    public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280203_(ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) {
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
    }
}
