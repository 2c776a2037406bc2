/*
 * Draws translucent effect shapes as position-colour quads given in world coordinates. A painter
 * is opened with begin or beginSoft, which push the pose and shift it by the camera. Shape methods
 * such as ring, arc, fan, wall, strip and streak then append vertices to the glow, soot or dust
 * consumers it exposes, and finish pops the pose and flushes the batches. All painters share one
 * static buffer source, so each begin must be paired with exactly one finish. Static palettes,
 * heat colour ramps and easing curves supply colours and timing.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SoftFx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Not thread-bound state of its own beyond the pose push, but every instance writes into the same
 * static BUFFERS, so vertices from overlapping painters would land in the same batches.
 */
final class KingFxPainter {
   static final RenderType GLOW = Types.glow();
   static final RenderType SOOT = Types.soot();
   /**
    * One shared immediate buffer source with dedicated builders for the three render types the
    * painter uses; any other type falls back to the small 256-byte builder.
    */
   private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(GLOW, new BufferBuilder(131072), SOOT, new BufferBuilder(65536), SoftFx.ALPHA, new BufferBuilder(65536)), new BufferBuilder(256));
   /**
    * Matrix built from the pose after the camera translation, so vertex() takes world coordinates
    * and emits camera-relative positions.
    */
   final Matrix4f m;
   final VertexConsumer glow;
   final VertexConsumer soot;
   /**
    * Is the same consumer object as soot unless the soft path chose a separate render type.
    */
   final VertexConsumer dust;
   /**
    * Kept in world coordinates for streak, which needs the view direction.
    */
   final Vec3 camera;
   private final PoseStack pose;
   private final RenderType dustType;

   private KingFxPainter(PoseStack pose, Vec3 camera, boolean soft) {
      this.pose = pose;
      this.camera = camera;
      // This push is undone only by finish(); skipping finish leaves the caller's pose stack
      // unbalanced.
      pose.m_85836_();
      pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
      this.m = LevelStageMatrix.forStage(pose);
      // The && short-circuits, so SoftFx.prepare(0.6F) runs only for beginSoft, and dust falls
      // back to SOOT whenever it returns false.
      this.dustType = soft && SoftFx.prepare(0.6F) ? SoftFx.ALPHA : SOOT;
      this.soot = BUFFERS.m_6299_(SOOT);
      this.dust = this.dustType == SOOT ? this.soot : BUFFERS.m_6299_(this.dustType);
      this.glow = BUFFERS.m_6299_(GLOW);
   }

   static KingFxPainter begin(PoseStack stack, Vec3 camera) {
      return new KingFxPainter(stack, camera, false);
   }

   static KingFxPainter beginSoft(PoseStack stack, Vec3 camera) {
      return new KingFxPainter(stack, camera, true);
   }

   void finish() {
      this.pose.m_85849_();
      // Flush order is soot, then the separate dust type if one was used, then glow, so glow is
      // drawn after the darker layers of the same frame.
      BUFFERS.m_109912_(SOOT);
      if (this.dustType != SOOT) {
         BUFFERS.m_109912_(this.dustType);
      }

      BUFFERS.m_109912_(GLOW);
   }

   void vertex(VertexConsumer consumer, double x, double y, double z, float r, float g, float b, float alpha) {
      // Only alpha is clamped to 0..1; colour channels are passed through as given.
      consumer.m_252986_(this.m, (float)x, (float)y, (float)z).m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
   }

   void vertex(VertexConsumer consumer, Vec3 point, float[] color, float alpha) {
      this.vertex(consumer, point.f_82479_, point.f_82480_, point.f_82481_, color[0], color[1], color[2], alpha);
   }

   void ring(VertexConsumer consumer, Vec3 center, double radius, double width, float[] color, float alpha, int segments) {
      // Skips faint or degenerate rings: alpha at or below 0.003 or a radius at or below zero
      // emits nothing, and zero or negative segments emit nothing through the loop.
      if (!(alpha <= 0.003F) && !(radius <= 0.0)) {
         // Band edges, e.g. radius 2 and width 1 give inner 1.5 and outer 2.5; inner is clamped at
         // 0 when the width exceeds twice the radius.
         double inner = Math.max(0.0, radius - width * 0.5);
         double outer = radius + width * 0.5;

         for(int k = 0; k < segments; ++k) {
            double a0 = (double)((float)k * 6.2831855F / (float)segments);
            double a1 = (double)((float)(k + 1) * 6.2831855F / (float)segments);
            double cos0 = Math.cos(a0);
            double sin0 = Math.sin(a0);
            double cos1 = Math.cos(a1);
            double sin1 = Math.sin(a1);
            // Each segment emits two quads in the horizontal plane at center.y: inner edge (alpha
            // 0) to centre line (full alpha), then centre line to outer edge (alpha 0), so the
            // band fades out on both sides.
            this.vertex(consumer, center.f_82479_ + cos0 * inner, center.f_82480_, center.f_82481_ + sin0 * inner, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos0 * radius, center.f_82480_, center.f_82481_ + sin0 * radius, color[0], color[1], color[2], alpha);
            this.vertex(consumer, center.f_82479_ + cos1 * radius, center.f_82480_, center.f_82481_ + sin1 * radius, color[0], color[1], color[2], alpha);
            this.vertex(consumer, center.f_82479_ + cos1 * inner, center.f_82480_, center.f_82481_ + sin1 * inner, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos0 * radius, center.f_82480_, center.f_82481_ + sin0 * radius, color[0], color[1], color[2], alpha);
            this.vertex(consumer, center.f_82479_ + cos0 * outer, center.f_82480_, center.f_82481_ + sin0 * outer, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos1 * outer, center.f_82480_, center.f_82481_ + sin1 * outer, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos1 * radius, center.f_82480_, center.f_82481_ + sin1 * radius, color[0], color[1], color[2], alpha);
         }

      }
   }

   void arc(VertexConsumer consumer, Vec3 center, double radius, double width, double start, double end, float[] color, float alpha, int segments) {
      // Unlike ring there is no radius check; start and end are radians, and segments split the
      // span start..end evenly by linear interpolation.
      if (!(alpha <= 0.003F)) {
         double inner = Math.max(0.0, radius - width * 0.5);
         double outer = radius + width * 0.5;

         for(int k = 0; k < segments; ++k) {
            double angle0 = Mth.m_14139_((double)k / (double)segments, start, end);
            double angle1 = Mth.m_14139_((double)(k + 1) / (double)segments, start, end);
            double cos0 = Math.cos(angle0);
            double sin0 = Math.sin(angle0);
            double cos1 = Math.cos(angle1);
            double sin1 = Math.sin(angle1);
            this.vertex(consumer, center.f_82479_ + cos0 * inner, center.f_82480_, center.f_82481_ + sin0 * inner, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos0 * radius, center.f_82480_, center.f_82481_ + sin0 * radius, color[0], color[1], color[2], alpha);
            this.vertex(consumer, center.f_82479_ + cos1 * radius, center.f_82480_, center.f_82481_ + sin1 * radius, color[0], color[1], color[2], alpha);
            this.vertex(consumer, center.f_82479_ + cos1 * inner, center.f_82480_, center.f_82481_ + sin1 * inner, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos0 * radius, center.f_82480_, center.f_82481_ + sin0 * radius, color[0], color[1], color[2], alpha);
            this.vertex(consumer, center.f_82479_ + cos0 * outer, center.f_82480_, center.f_82481_ + sin0 * outer, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos1 * outer, center.f_82480_, center.f_82481_ + sin1 * outer, color[0], color[1], color[2], 0.0F);
            this.vertex(consumer, center.f_82479_ + cos1 * radius, center.f_82480_, center.f_82481_ + sin1 * radius, color[0], color[1], color[2], alpha);
         }

      }
   }

   void fan(VertexConsumer consumer, Vec3 center, double radius, double start, double end, float[] color, float centerAlpha, float edgeAlpha, int segments) {
      // Draws when at least one of the two alphas is visible, so a fan can fade from an invisible
      // centre to a visible rim or the reverse.
      if (!(centerAlpha <= 0.003F) || !(edgeAlpha <= 0.003F)) {
         for(int k = 0; k < segments; ++k) {
            double angle0 = Mth.m_14139_((double)k / (double)segments, start, end);
            double angle1 = Mth.m_14139_((double)(k + 1) / (double)segments, start, end);
            // The centre vertex is repeated as the fourth corner, turning each quad into a
            // triangle wedge so the QUADS render types can draw a fan.
            this.vertex(consumer, center.f_82479_, center.f_82480_, center.f_82481_, color[0], color[1], color[2], centerAlpha);
            this.vertex(consumer, center.f_82479_ + Math.cos(angle0) * radius, center.f_82480_, center.f_82481_ + Math.sin(angle0) * radius, color[0], color[1], color[2], edgeAlpha);
            this.vertex(consumer, center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_, center.f_82481_ + Math.sin(angle1) * radius, color[0], color[1], color[2], edgeAlpha);
            this.vertex(consumer, center.f_82479_, center.f_82480_, center.f_82481_, color[0], color[1], color[2], centerAlpha);
         }

      }
   }

   void disc(VertexConsumer consumer, Vec3 center, double radius, float[] color, float centerAlpha, float edgeAlpha, int segments) {
      // A full turn of fan; the literal is the float value of 2π widened to double.
      this.fan(consumer, center, radius, 0.0, 6.2831854820251465, color, centerAlpha, edgeAlpha, segments);
   }

   void wall(VertexConsumer consumer, Vec3 center, double radius, double height, float[] color, float baseAlpha, float topAlpha, int segments) {
      if (!(baseAlpha <= 0.003F) || !(topAlpha <= 0.003F)) {
         // Walls shorter than 0.01 are skipped; otherwise each segment is a vertical quad from
         // center.y to center.y + height, shading baseAlpha to topAlpha.
         if (!(height <= 0.01)) {
            for(int k = 0; k < segments; ++k) {
               double a0 = (double)((float)k * 6.2831855F / (float)segments);
               double a1 = (double)((float)(k + 1) * 6.2831855F / (float)segments);
               double x0 = center.f_82479_ + Math.cos(a0) * radius;
               double z0 = center.f_82481_ + Math.sin(a0) * radius;
               double x1 = center.f_82479_ + Math.cos(a1) * radius;
               double z1 = center.f_82481_ + Math.sin(a1) * radius;
               this.vertex(consumer, x0, center.f_82480_, z0, color[0], color[1], color[2], baseAlpha);
               this.vertex(consumer, x0, center.f_82480_ + height, z0, color[0], color[1], color[2], topAlpha);
               this.vertex(consumer, x1, center.f_82480_ + height, z1, color[0], color[1], color[2], topAlpha);
               this.vertex(consumer, x1, center.f_82480_, z1, color[0], color[1], color[2], baseAlpha);
            }

         }
      }
   }

   void strip(VertexConsumer consumer, Vec3 from, Vec3 to, double startWidth, double endWidth, float[] color, float startAlpha, float endAlpha) {
      double dx = to.f_82479_ - from.f_82479_;
      double dz = to.f_82481_ - from.f_82481_;
      // Only the horizontal distance counts, so a purely vertical pair (length under 1.0E-4) draws
      // nothing, while each end keeps its own y.
      double length = Math.sqrt(dx * dx + dz * dz);
      if (!(length < 1.0E-4)) {
         // Unit sideways normal in the XZ plane halved, so multiplying by a width gives half of it
         // on each side; e.g. from (0,0,0) to (4,0,0) gives nz 0.5, and startWidth 2 places the
         // start corners at z = -1 and z = 1.
         double nx = -dz / length * 0.5;
         double nz = dx / length * 0.5;
         this.vertex(consumer, from.f_82479_ - nx * startWidth, from.f_82480_, from.f_82481_ - nz * startWidth, color[0], color[1], color[2], startAlpha);
         this.vertex(consumer, from.f_82479_ + nx * startWidth, from.f_82480_, from.f_82481_ + nz * startWidth, color[0], color[1], color[2], startAlpha);
         this.vertex(consumer, to.f_82479_ + nx * endWidth, to.f_82480_, to.f_82481_ + nz * endWidth, color[0], color[1], color[2], endAlpha);
         this.vertex(consumer, to.f_82479_ - nx * endWidth, to.f_82480_, to.f_82481_ - nz * endWidth, color[0], color[1], color[2], endAlpha);
      }
   }

   // Quad between two points, widened sideways relative to the camera direction.
   void streak(VertexConsumer consumer, Vec3 from, Vec3 to, double width, float[] color, float startAlpha, float endAlpha) {
      // Cross product of the segment with the camera-to-start direction gives a sideways vector
      // facing the viewer; it vanishes when the segment points along the line of sight, and then
      // nothing is drawn.
      Vec3 side = to.m_82546_(from).m_82537_(from.m_82546_(this.camera));
      if (!(side.m_82556_() < 1.0E-8)) {
         Vec3 offset = side.m_82541_().m_82490_(width * 0.5);
         this.vertex(consumer, from.m_82546_(offset), color, startAlpha);
         this.vertex(consumer, from.m_82549_(offset), color, startAlpha);
         this.vertex(consumer, to.m_82549_(offset), color, endAlpha);
         this.vertex(consumer, to.m_82546_(offset), color, endAlpha);
      }
   }

   static final float[] WHITE_GOLD = new float[]{1.0F, 0.93F, 0.72F};
   static final float[] EMBER = new float[]{1.0F, 0.52F, 0.14F};
   static final float[] BLOOD_EMBER = new float[]{0.85F, 0.18F, 0.05F};
   static final float[] ROYAL_GOLD = new float[]{1.0F, 0.74F, 0.28F};
   static final float[] SCORCH = new float[]{0.07F, 0.05F, 0.04F};
   static final float[] DUST = new float[]{0.36F, 0.29F, 0.22F};
   static final float[] ASH = new float[]{0.22F, 0.2F, 0.19F};
   static final float[] SUN_WHITE = new float[]{1.0F, 0.97F, 0.86F};
   static final float[] SUN_GOLD = new float[]{1.0F, 0.8F, 0.34F};
   static final float[] SUN_AMBER = new float[]{0.92F, 0.44F, 0.1F};

   /**
    * Sun ramp: clamped heat above 0.6 blends SUN_GOLD toward SUN_WHITE, below it SUN_AMBER toward
    * SUN_GOLD; heat 0.8 gives (0.8-0.6)/0.4 = 0.5, i.e. (1.0, 0.885, 0.6). Both branches meet at
    * SUN_GOLD when heat is 0.6.
    */
   static float[] heat(float heat, boolean sun) {
      if (!sun) {
         return heat(heat);
      } else {
         float t = Mth.m_14036_(heat, 0.0F, 1.0F);
         return t > 0.6F ? mix(SUN_GOLD, SUN_WHITE, (t - 0.6F) / 0.4F) : mix(SUN_AMBER, SUN_GOLD, t / 0.6F);
      }
   }

   /**
    * Same split at 0.6 with the ember palette; heat 0.3 gives 0.3/0.6 = 0.5 between BLOOD_EMBER
    * and EMBER, i.e. (0.925, 0.35, 0.095).
    */
   static float[] heat(float heat) {
      float t = Mth.m_14036_(heat, 0.0F, 1.0F);
      return t > 0.6F ? mix(EMBER, WHITE_GOLD, (t - 0.6F) / 0.4F) : mix(BLOOD_EMBER, EMBER, t / 0.6F);
   }

   /**
    * Returns a new array each call and does not clamp t; the heat ramps clamp before calling.
    */
   static float[] mix(float[] a, float[] b, float t) {
      return new float[]{Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
   }

   /**
    * Smoothstep on the clamped input: 0.25 gives 0.0625 × 2.5 = 0.15625, 0.5 gives 0.5.
    */
   static float smooth(float t) {
      float x = Mth.m_14036_(t, 0.0F, 1.0F);
      return x * x * (3.0F - 2.0F * x);
   }

   /**
    * Cubic ease-out on the clamped input: 0.5 gives 1 − 0.125 = 0.875, so most of the change
    * happens early.
    */
   static float easeOut(float t) {
      float x = Mth.m_14036_(t, 0.0F, 1.0F);
      return 1.0F - (1.0F - x) * (1.0F - x) * (1.0F - x);
   }

   /**
    * Extends RenderType so the inherited render-state constants can be named unqualified in the
    * factory methods below.
    */
   private static final class Types extends RenderType {
      private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
         super(name, format, mode, buffer, affectsCrumbling, sortOnUpload, setup, clear);
      }

      static RenderType glow() {
         // Glow and soot share shader, vertex format, cull, depth and write-mask settings; glow
         // differs in its transparency state, a larger buffer and drawing into the output target
         // from Bloom.output().
         return RenderType.m_173215_("new_king_ground_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, true, CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_).m_110675_(Bloom.output()).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
      }

      static RenderType soot() {
         return RenderType.m_173215_("new_king_ground_soot", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true, CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
      }
   }
}
