/*
 * Draws a client-side, full-screen overlay above the vanilla vignette. Each frame it reads three
 * strengths from GrandJudgmentSkyRenderer and draws up to three layers: a tinted edge shadow, a
 * burst of radial light rays, and a flat flash. All layers go into one quad batch, built in that
 * order and submitted once, so later layers blend over earlier ones.
 */
package com.example.mymod.trident;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Whole-screen impact grade, flash, and rays, drawn above the vignette. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class JudgmentfallScreen {
	private JudgmentfallScreen() {}

	@SubscribeEvent
	public static void register(RegisterGuiOverlaysEvent event) {
		event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "judgmentfall_grade",
				JudgmentfallScreen::render);
	}

	private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
			int screenWidth, int screenHeight) {
		float grade = GrandJudgmentSkyRenderer.screenGrade(partialTick);
		float flash = GrandJudgmentSkyRenderer.screenFlash(partialTick);
		float rush = GrandJudgmentSkyRenderer.screenRush(partialTick);
		// Returning before any render state is changed means an idle frame leaves blend and depth
		// settings untouched.
		if (grade <= 0.01F && flash <= 0.01F && rush <= 0.01F) return;

		graphics.m_280262_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Depth testing is off so the quads cover everything already drawn. It is turned back on,
		// and blending off, after the flush at the end.
		RenderSystem.disableDepthTest();
		RenderSystem.setShader(GameRenderer::m_172811_);
		Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		int scarlet = GrandJudgmentSkyRenderer.screenTone();
		int warmFlash = GrandJudgmentSkyRenderer.flashTone();
		// Splits the 0xRRGGBB tints into 0–255 channels. For example, 0xC01020 gives 192, 16 and
		// 32, and any bits above bit 23 are dropped.
		int cr = scarlet >> 16 & 255, cg = scarlet >> 8 & 255, cb = scarlet & 255;
		int fr = warmFlash >> 16 & 255, fg = warmFlash >> 8 & 255, fb = warmFlash & 255;
		if (grade > 0.01F) {
			// The inner rectangle is inset 24% from the sides and 20% from the top and bottom. On
			// a 1000×500 screen it spans x 240–760 and y 100–400.
			float inset = screenWidth * 0.24F, insetY = screenHeight * 0.20F;
			float[][] outer = {
				{0F, 0F}, {screenWidth, 0F}, {screenWidth, screenHeight}, {0F, screenHeight}
			};
			float[][] innerCorners = {
				{inset, insetY}, {screenWidth - inset, insetY},
				{screenWidth - inset, screenHeight - insetY}, {inset, screenHeight - insetY}
			};
			// At full grade the outer edge reaches alpha round(0.55 × 255) = 140.
			int shadow = alphaByte(grade * 0.55F * 255F);
			// Each edge becomes one quad, running from two outer corners at shadow alpha to the
			// matching inner corners at alpha 0. The four quads form a frame that fades toward a
			// clear middle.
			for (int edge = 0; edge < 4; edge++) {
				int next = (edge + 1) % 4;
				buffer.m_252986_(pose, outer[edge][0], outer[edge][1], 0F)
						.m_6122_(cr, cg, cb, shadow).m_5752_();
				buffer.m_252986_(pose, innerCorners[edge][0], innerCorners[edge][1], 0F)
						.m_6122_(cr, cg, cb, 0).m_5752_();
				buffer.m_252986_(pose, innerCorners[next][0], innerCorners[next][1], 0F)
						.m_6122_(cr, cg, cb, 0).m_5752_();
				buffer.m_252986_(pose, outer[next][0], outer[next][1], 0F)
						.m_6122_(cr, cg, cb, shadow).m_5752_();
			}
		}
		if (rush > 0.01F) {
			float centerX = screenWidth * 0.5F, centerY = screenHeight * 0.5F;
			// The radius is half the screen diagonal, so the tips at 1.05 × radius lie just past
			// every corner.
			float radius = (float) Math.sqrt(centerX * centerX + centerY * centerY);
			long rayTime = Minecraft.m_91087_().f_91073_ == null ? 0L
					: Minecraft.m_91087_().f_91073_.m_46467_();
			// Seeding from the level's game time keeps the pattern still within a tick and changes
			// it each tick. With no level, the seed is 0 and the pattern is fixed.
			Random rays = new Random(rayTime * 31L);
			for (int rayIndex = 0; rayIndex < 46; rayIndex++) {
				double angle = rays.nextDouble() * Math.PI * 2D;
				float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
				float tipRadius = radius * 1.05F;
				// Roots fall between 50% and 82% of the radius.
				float rootRadius = radius * (0.50F + 0.32F * rays.nextFloat());
				float half = 0.60F + 1.80F * rays.nextFloat();
				// Gives a perpendicular offset with a half-width of 0.6 to 2.4 units, which sets
				// the width of the ray's tip.
				float px = -dy * half, py = dx * half;
				int alpha = alphaByte(rush * (0.35F + 0.40F * rays.nextFloat()) * 255F);
				buffer.m_252986_(pose, centerX + dx * tipRadius + px, centerY + dy * tipRadius + py, 0F)
						.m_6122_(255, 236, 200, alpha).m_5752_();
				buffer.m_252986_(pose, centerX + dx * tipRadius - px, centerY + dy * tipRadius - py, 0F)
						.m_6122_(255, 236, 200, alpha).m_5752_();
				// The two identical root vertices collapse the quad into a triangle that tapers to
				// transparent toward the centre.
				buffer.m_252986_(pose, centerX + dx * rootRadius, centerY + dy * rootRadius, 0F)
						.m_6122_(255, 236, 200, 0).m_5752_();
				buffer.m_252986_(pose, centerX + dx * rootRadius, centerY + dy * rootRadius, 0F)
						.m_6122_(255, 236, 200, 0).m_5752_();
			}
		}
		// The flash is added last, so it is blended over the rays and the shadow.
		if (flash > 0.01F) {
			int alpha = alphaByte(flash * 255F);
			buffer.m_252986_(pose, 0F, 0F, 0F).m_6122_(fr, fg, fb, alpha).m_5752_();
			buffer.m_252986_(pose, 0F, screenHeight, 0F).m_6122_(fr, fg, fb, alpha).m_5752_();
			buffer.m_252986_(pose, screenWidth, screenHeight, 0F).m_6122_(fr, fg, fb, alpha).m_5752_();
			buffer.m_252986_(pose, screenWidth, 0F, 0F).m_6122_(fr, fg, fb, alpha).m_5752_();
		}
		Tesselator.m_85913_().m_85914_();
		RenderSystem.enableDepthTest();
		RenderSystem.disableBlend();
	}

	/**
	 * Rounds and clamps to 0–255. For example, 300 gives 255, -4 gives 0 and 139.9 gives 140.
	 */
	private static int alphaByte(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
