/*
 * Zooms the camera and draws a spyglass-style scope overlay while the player is scoping with the
 * Lilith telescope. onClientTick advances the shared zoom state once per tick and eases it toward
 * 1 while scoping or 0 otherwise. The per-frame handlers then interpolate between previousZoom and
 * zoom, so FOV narrowing, hand hiding and the overlay all follow the same smoothed value.
 */
package com.example.mymod.LilithTelescope.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LilithTelescopeClientHandler {
   private static final ResourceLocation SPYGLASS_SCOPE = new ResourceLocation("minecraft", "textures/misc/spyglass_scope.png");
   /**
    * At full strength the FOV is multiplied by this, e.g. 70 becomes 7.
    */
   private static final double ZOOM_FACTOR = 0.1;
   /**
    * Zooming in moves a smaller share of the remaining gap per tick than zooming out, so releasing
    * the scope is faster.
    */
   private static final float ZOOM_IN_SPEED = 0.28F;
   private static final float ZOOM_OUT_SPEED = 0.38F;
   /**
    * Zoom at the previous tick; frameZoom blends from this to zoom.
    */
   private static float previousZoom;
   private static float zoom;
   private static ClientLevel lastLevel;

   private LilithTelescopeClientHandler() {
   }

   @SubscribeEvent
   public static void onComputeFov(ViewportEvent.ComputeFov event) {
      // Skips near-zero zoom so FOV is left untouched when not scoping; at partial 0.5 smooth
      // gives 0.5 and the multiplier is 0.55.
      float partial = frameZoom((float)event.getPartialTick());
      if (partial <= 0.001F) {
         return;
      }
      event.setFOV(event.getFOV() * Mth.m_14139_(smooth(partial), 1.0, ZOOM_FACTOR));
   }

   @SubscribeEvent
   public static void onRenderHand(RenderHandEvent event) {
      Minecraft minecraft = Minecraft.m_91087_();
      // Hides the held hand only when the options check passes and the telescope is in use.
      if (minecraft.f_91066_.m_92176_().m_90612_() && isScoping(minecraft.f_91074_)) {
         event.setCanceled(true);
      }
   }

   @SubscribeEvent
   public static void onRenderScope(RenderGuiOverlayEvent.Post event) {
      // Draws after the vanilla spyglass overlay and only for that overlay type, so it runs once
      // per frame.
      if (event.getOverlay() != VanillaGuiOverlay.SPYGLASS.type()) {
         return;
      }
      Minecraft minecraft = Minecraft.m_91087_();
      float partial = frameZoom(minecraft.m_91296_());
      if (!minecraft.f_91066_.m_92176_().m_90612_() || partial <= 0.001F) {
         return;
      }
      GuiGraphics gui = event.getGuiGraphics();
      int width = minecraft.m_91268_().m_85445_();
      int height = minecraft.m_91268_().m_85446_();
      float strength = smooth(partial);
      // The scope grows from 66% to full size as strength rises, e.g. 1920x1080 at full strength
      // gives factor 4.21875, a 1080x1080 scope at left 420, top 0.
      float scale = Mth.m_14179_(strength, 0.66F, 1.0F);
      float factor = Math.min((float)width / 256.0F, (float)height / 256.0F) * scale;
      // Clamped to at least 1 pixel so a tiny window still yields a valid blit size.
      int scopeWidth = Math.max(1, (int)(256.0F * factor));
      int scopeHeight = Math.max(1, (int)(256.0F * factor));
      int left = (width - scopeWidth) / 2;
      int top = (height - scopeHeight) / 2;
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      // Fades the texture in with strength; the colour is reset afterwards so later GUI drawing is
      // not tinted.
      RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, strength);
      gui.m_280398_(SPYGLASS_SCOPE, left, top, -90, 0.0F, 0.0F, scopeWidth, scopeHeight, scopeWidth, scopeHeight);
      RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
      RenderSystem.disableBlend();
      // Darken the screen area around the scope texture
      int shadow = (int)(255.0F * strength) << 24;
      gui.m_280509_(0, 0, width, top, shadow);
      gui.m_280509_(0, top + scopeHeight, width, height, shadow);
      gui.m_280509_(0, top, left, top + scopeHeight, shadow);
      gui.m_280509_(left + scopeWidth, top, width, top + scopeHeight, shadow);
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END) {
         return;
      }
      Minecraft minecraft = Minecraft.m_91087_();
      // On a world change the zoom is reset to 0 so scoping does not carry over between levels.
      if (minecraft.f_91073_ != lastLevel) {
         previousZoom = 0.0F;
         zoom = 0.0F;
         lastLevel = minecraft.f_91073_;
      }
      // Saved before updating so frameZoom can blend across the tick; from 0 scoping gives 0.28,
      // then 0.4816.
      previousZoom = zoom;
      float target = isScoping(minecraft.f_91074_) ? 1.0F : 0.0F;
      float speed = target > zoom ? ZOOM_IN_SPEED : ZOOM_OUT_SPEED;
      zoom = Mth.m_14179_(speed, zoom, target);
      // Snaps to the target once within 0.001 so the eased value actually reaches 0 or 1.
      if (Math.abs(target - zoom) < 0.001F) {
         zoom = target;
      }
   }

   private static boolean isScoping(Player player) {
      // Null when no player exists, e.g. before a world is loaded.
      return player != null && player.m_6117_() && player.m_21211_().m_150930_(MyMod.LILITH_TELESCOPE.get());
   }

   // Interpolates the zoom between the last two ticks for the current frame
   private static float frameZoom(float partialTick) {
      return Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F), previousZoom, zoom);
   }

   // Smoothstep easing
   private static float smooth(float value) {
      return value * value * (3.0F - 2.0F * value);
   }
}
