/*
 * Draws three tilted, spinning rings of text around a player, each showing a moving window of
 * letters taken in turn from one repeating sequence. render calls build first, and build refills
 * the shared static arrays of code points, kinds, widths and width prefix sums only when the
 * language setting changes; ring, quill and position all index those arrays. For each ring, ring
 * places every letter in the window by its cumulative width, sets its size, height, colour and
 * alpha from its age, and adds glow shapes. quill then draws a pen at the letter being written.
 * All glow shapes from every ring go into one shared buffer source, which render submits once
 * after the last ring.
 */
package com.example.mymod.title.client;

import com.example.mymod.title.AuthorTitleStyle;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 作者称号特效：三个绕玩家旋转的文字环。
 * <p>
 * 字来自按当前语言本地化的九行文本，每行之后接一个标记符"◆"；
 * 第5行是朱砂色的批改行。第一个环会周期性地做一次批改扫描，
 * 把环上的普通字染成朱砂色。发光层使用单独的RenderType。
 */
final class AuthorManuscript {
   private static final int LINES = 9;
   /**
    * Zero-based index, among the LINES lines, of the line whose letters build tags RED_LETTER.
    */
   private static final int CORRECTION = 5;

   /**
    * Values stored in kinds; a SPACE slot still takes up width in the prefix sums but is never
    * drawn.
    */
   private static final int LETTER = 0;
   private static final int RED_LETTER = 1;
   private static final int MARK = 2;
   private static final int SPACE = 3;

   private static final int HOT = 0xFFF6DF;
   private static final int GOLD = 0xE8BA5E;
   private static final int DEEP = 0xB0843A;
   private static final int VERMILION = 0xE85A40;
   private static final int SPARK = 0xFFD98A;

   /**
    * 一个文字环的参数：半径、高度（按身高比例）、倾斜量与倾斜轴、转速、
    * 每单位时间写出的字数、拖尾长度、字号、起始字序号、是否做批改扫描。
    */
   private record Ring(float radius, float height, float lean, float leanAxis, float spin,
         double letters, int trail, float scale, int start, boolean revises) {}

   /**
    * start offsets each ring's letter count so the rings show different parts of the sequence; for
    * example, the second ring begins at letter 37. Only the first ring takes part in the revision
    * sweep.
    */
   private static final Ring[] RINGS = {
         new Ring(1.00F, 0.52F, 0.16F, 0.0F,  0.45F, 7.5D, 44, 0.0125F, 0,  true),
         new Ring(1.20F, 0.78F, 0.62F, 0.9F, -0.35F, 6.0D, 50, 0.0115F, 37, false),
         new Ring(0.46F, 1.16F, 0.10F, 2.1F,  0.80F, 4.5D, 22, 0.0085F, 71, false)
   };

   private static final RenderType GLOW = Glow.create();
   /**
    * Separate buffer source for GLOW; every soft call writes into it, and render submits it once
    * after all rings are drawn.
    */
   private static final MultiBufferSource.BufferSource LIGHT = MultiBufferSource.m_109900_(
         Map.of(GLOW, new BufferBuilder(16_384)), new BufferBuilder(256));

   /**
    * build compares this with the current language setting, and together with a non-empty points
    * array it decides whether the arrays are rebuilt.
    */
   private static String language = "";
   /**
    * points, kinds and widths are parallel arrays indexed by slot, the position within one pass of
    * the sequence.
    */
   private static int[] points = new int[0];
   private static int[] kinds = new int[0];
   private static float[] widths = new float[0];
   /** 字宽前缀和，长度为字数+1。 */
   private static double[] prefix = new double[1];

   private AuthorManuscript() {
   }

   static void render(Player player, PoseStack source, MultiBufferSource vanilla, double now, float partial) {
      Minecraft mc = Minecraft.m_91087_();
      Font font = mc.f_91062_;
      // Runs every frame but returns early unless the language changed, so ring and quill always
      // see arrays that match each other.
      build(font);
      if (points.length == 0) {
         return;
      }

      // Offset from the player's position at the partial tick to the camera; ring subtracts each
      // letter's player-relative centre from it to get the direction to the viewer.
      Vec3 forward = mc.f_91063_.m_109153_().m_90583_().m_82546_(player.m_20318_(partial));
      // Wraps now into [0, 16) even when it is negative (for example, -3 gives 13); the revision
      // sweep and blush are timed on this 16-unit cycle.
      double clock = ((now % 16.0D) + 16.0D) % 16.0D;

      for (int ringIndex = 0; ringIndex < RINGS.length; ringIndex += 1) {
         ring(RINGS[ringIndex], ringIndex, player, source, vanilla, font, now, clock, forward);
      }

      LIGHT.m_109911_();
   }

   private static void ring(Ring ring, int ringIndex, Player player, PoseStack source,
         MultiBufferSource vanilla, Font font, double now, double clock, Vec3 forward) {
      int fullBright = 0xF000F0;
      // Fractional count of letters written so far, and its floor is the letter in progress; for
      // example, now = 2 on the first ring gives 2 * 7.5 + 0 = 15.
      double written = now * ring.letters + ring.start;
      long newest = (long) Math.floor(written);
      // Converts width units into radians of arc: scale gives arc length per width unit, and
      // dividing by the radius gives the angle, so the first ring uses 0.0125 rad per unit.
      float angleScale = ring.scale / ring.radius;
      float spin = (float) (now * ring.spin);
      // Varies between 0.75 and 1.25, so each ring's tilt breathes by 25%; ringIndex offsets the
      // phase so the rings do not move in step.
      float wobble = 1.0F + 0.25F * (float) Math.sin(now * 0.31D + ringIndex);
      float tilt = ring.lean * wobble;

      source.m_85836_();
      source.m_252880_(0.0F, player.m_20206_() * ring.height, 0.0F);
      /* 绕leanAxis方向的水平轴倾斜：先转到该方向，倾斜，再转回。 */
      source.m_252781_(Axis.f_252436_.m_252961_(ring.leanAxis));
      source.m_252781_(Axis.f_252529_.m_252961_(tilt));
      source.m_252781_(Axis.f_252436_.m_252961_(-ring.leanAxis));
      // Copied before the stack is restored, so the ring transform stays available for
      // letterMatrix after the caller's stack is back in its original state.
      Matrix4f matrix = new Matrix4f(source.m_85850_().m_252922_());
      source.m_85849_();

      // 不含PoseStack基准的同一变换，用来算字相对玩家的位置和朝向。
      Matrix4f same = new Matrix4f()
            .translate(0.0F, player.m_20206_() * ring.height, 0.0F)
            .rotateY(ring.leanAxis)
            .rotateX(tilt)
            .rotateY(-ring.leanAxis);
      // -1 means no sweep is running; otherwise it is the fraction of a lap already swept, so
      // clock 9.6 gives 0.5.
      float brush = -1.0F;
      /* 批改扫描：周期中第9到10.2之间扫描线绕环一圈。 */
      if (ring.revises && clock >= 9.0D && clock < 10.2D) {
         brush = (float) ((clock - 9.0D) / 1.2D);
      }
      // Nonzero only for the revising ring while clock is in [9, 12.2); the red tint lasts beyond
      // the 1.2-unit sweep.
      float hotness = ring.revises ? blush(clock) : 0.0F;
      VertexConsumer glow = LIGHT.m_6299_(GLOW);

      // Visits trail + 1 letters from oldest to newest (45 on the first ring); indices below zero
      // lie before the first letter ever written and are skipped.
      for (long index = newest - ring.trail; index <= newest; index += 1L) {
         if (index < 0L) {
            continue;
         }
         // floorMod wraps the ever-growing index back into the repeating sequence.
         int slot = (int) Math.floorMod(index, (long) points.length);
         if (kinds[slot] == SPACE) {
            continue;
         }

         /* age：该字写出后又写过的字数，0为正在写。 */
         float age = (float) (written - index);
         // Later letters sit at smaller angles, so text runs opposite to increasing angle while
         // the whole ring turns with spin.
         double angle = spin - position(index) * angleScale;
         float cos = (float) Math.cos(angle);
         float sin = (float) Math.sin(angle);

         /* 刚写出的字先放大抬高，再落定。 */
         float settle = 1.0F - sq(1.0F - clamp01(age / 0.35F));
         // At age 0, settle is 0, which gives 2.1 times the size and 0.22 of extra height. Both
         // ease out to 1 and 0 by age 0.35; at age 0.175, settle is 1 - 0.5² = 0.75 and punch is
         // 1.275.
         float punch = 1.0F + (1.0F - settle) * 1.1F;
         float press = (1.0F - settle) * 0.22F;

         /* 接近拖尾末端的字逐渐上浮并淡出。 */
         float dry = clamp01((age - (ring.trail - 7)) / 7.0F);
         float sinkage = dry * dry * 0.35F;
         /* 出现时快速淡入，末端淡出。 */
         float arrival = clamp01(age * 3.0F) * (1.0F - dry);
         float hover = 0.03F * (float) Math.sin(angle * 3.0D + now * 1.4D + ringIndex);
         float height = hover + press + sinkage;

         // Only the hover offset is used here, not press or sinkage; this point serves just to
         // judge facing, so the small difference does not matter.
         Vector3f centre = new Vector3f(cos * ring.radius, hover, sin * ring.radius);
         same.transformPosition(centre);
         Vector3f out = new Vector3f(cos, 0.0F, sin);
         same.transformDirection(out).normalize();

         /* 朝向镜头的字更亮，背面保留一定底光。 */
         Vec3 toEye = forward.m_82492_(centre.x, centre.y, centre.z).m_82541_();
         // Dot product of the unit direction to the eye with the letter's outward normal: 1 when
         // the letter faces the camera head-on, -1 when it faces directly away.
         float gaze = (float) (toEye.f_82479_ * out.x + toEye.f_82480_ * out.y + toEye.f_82481_ * out.z);
         // The facing factor is full at gaze ≥ 0.40625 and falls to the 0.45 floor at gaze ≤
         // -0.21875, so letters on the back of the ring stay partly lit.
         float bright = arrival * (0.45F + 0.55F * clamp01(gaze * 1.6F + 0.35F));
         // Skips letters that would be almost invisible, such as those at age 0, where arrival is
         // 0.
         if (bright <= 0.02F) {
            continue;
         }

         int head = colour(kinds[slot], age);
         /* 批改期间，被扫描线扫过的普通字染成朱砂色。 */
         if (hotness > 0.0F && kinds[slot] == LETTER) {
            head = mix(head, VERMILION, redness(angle, spin, brush, hotness));
         }

         // Built from a single code point so characters outside the 16-bit range stay whole.
         String glyph = new String(points, slot, 1);
         float cell = widths[slot];

         Matrix4f local = letterMatrix(matrix, cos, sin, ring.radius, height, ring.scale * punch);
         // Uses the same bold-unless-MARK style that build measured with, so offsetting by -cell/2
         // centres the drawn glyph on its slot.
         font.m_272077_(Component.m_237113_(glyph).m_130948_(Style.f_131099_
                     .m_131136_(kinds[slot] != MARK)
                     .m_131148_(TextColor.m_131266_(head))), -cell / 2.0F, -4.0F,
               /* Alpha下限为5 */
               Mth.m_14045_(Math.round(bright * 255.0F), 5, 255) << 24 | head,
               false, local, vanilla, Font.DisplayMode.NORMAL, 0, fullBright);

         // Placed 1% outside the text radius and without the arrival punch, so glows keep a steady
         // size while the glyph settles.
         Matrix4f bloom = letterMatrix(matrix, cos, sin, ring.radius * 1.01F, height, ring.scale);
         if (age < 1.2F) {
            // Falls from 1 to 0 over the first 1.2 letters of age. The six sparks point in
            // directions 60° apart, turned by index * 0.7 per letter, and move out 3 + 22 * age
            // units, with their vertical reach squashed to 0.8.
            float flash = 1.0F - age / 1.2F;
            soft(glow, bloom, 0.0F, 0.0F, cell * 1.1F, flash * bright * 0.5F,
                  kinds[slot] == RED_LETTER ? VERMILION : HOT);
            for (int spark = 0; spark < 6; spark += 1) {
               double fleck = spark * Math.PI / 3.0D + index * 0.7D;
               float travel = 3.0F + age * 22.0F;
               soft(glow, bloom, (float) Math.cos(fleck) * travel, (float) Math.sin(fleck) * travel * 0.8F,
                     1.6F, flash * bright, SPARK);
            }
         }
         /* 淡出中的旧字向上飘出几点金色余烬。 */
         if (dry > 0.0F) {
            for (int flicker = 0; flicker < 3; flicker += 1) {
               // Three embers sit at -0.35, 0 and +0.35 of the cell width, with a small per-letter
               // jitter, and rise 10, 17 and 24 units farther as dry goes from 0 to 1, fading as
               // they go.
               soft(glow, bloom, (flicker - 1) * cell * 0.35F + (float) Math.sin(index * 1.7D + flicker) * 2.0F,
                     -4.0F - dry * (10.0F + flicker * 7.0F), 1.5F,
                     (1.0F - dry) * 0.9F, GOLD);
            }
         }
      }

      /* 扫描线头部的朱砂光点拖尾。 */
      if (brush >= 0.0F) {
         // 18 dots start at the sweep head, spin - brush * 2π, the same measure redness uses; they
         // trail 0.035 rad apart, and their brightness falls linearly from 0.9.
         for (int point = 0; point < 18; point += 1) {
            double behind = spin - brush * Math.PI * 2.0D + point * 0.035D;
            float cos = (float) Math.cos(behind);
            float sin = (float) Math.sin(behind);
            soft(glow, letterMatrix(matrix, cos, sin, ring.radius * 1.02F, 0.0F, ring.scale),
                  0.0F, 0.0F, 5.0F, 0.9F * (1.0F - point / 18.0F), VERMILION);
         }
      }

      // Drawn after the letters, with the same ring matrix and glow consumer.
      quill(ring, matrix, font, vanilla, glow, written, newest, spin, angleScale, now, ringIndex, fullBright);
   }

   /**
    * 羽毛笔：跟随正在写的那个字，带一圈微光和沿笔杆飘散的火星。
    */
   private static void quill(Ring ring, Matrix4f matrix, Font font, MultiBufferSource vanilla,
         VertexConsumer glow, double written, long newest, float spin, float angleScale,
         double now, int ringIndex, int fullBright) {
      // Moves the pen across the letter in progress by phase times that letter's width, so it
      // glides within a letter instead of jumping; at phase 0.5 it sits at the letter's midpoint.
      int slot = (int) Math.floorMod(newest, (long) points.length);
      float phase = (float) (written - newest);
      double angle = spin - (position(newest) + phase * widths[slot]) * angleScale;
      float cos = (float) Math.cos(angle);
      float sin = (float) Math.sin(angle);
      // Dips 0.06 at the middle of each letter and is back to 0 at its edges.
      float drip = (float) Math.sin(phase * Math.PI) * 0.06F;
      // Sawtooth that rises from 0 to 1 and then restarts; the spark travels 14 units along the
      // pen and fades as drift nears 1.
      float drift = (float) ((now * 1.9D + ringIndex * 0.37D) % 1.0D);

      // Repeats the letters' hover formula so the pen bobs with them, set 0.12 lower and 5%
      // outside the text radius.
      Matrix4f nib = letterMatrix(matrix, cos, sin, ring.radius * 1.05F,
            0.03F * (float) Math.sin(angle * 3.0D + now * 1.4D + ringIndex) - 0.12F + drip, ring.scale * 1.5F);
      // Rocks the nib ±0.25 rad, one full swing per letter.
      nib.rotateZ((float) Math.sin(phase * Math.PI * 2.0D) * 0.25F);

      soft(glow, nib, 1.0F, -2.0F, 9.0F, 0.4F, HOT);
      font.m_272077_(AuthorTitleStyle.nib(), -1.0F, -8.0F, 0xFFFFFFFF,
            false, nib, vanilla, Font.DisplayMode.NORMAL, 0, fullBright);
      /* 火星周期性地沿笔杆飘散。 */
      soft(glow, nib, -0.5F, 1.7F + drift * 14.0F, 1.3F, 0.8F * (1.0F - drift), SPARK);
   }

   /** 扫描阶段只有扫描线已扫过的部分返回热度；不在扫描阶段时整环返回热度。 */
   private static float redness(double word, float centre, float brush, float heat) {
      if (brush < 0.0F) {
         return heat;
      }
      // centre - word equals the letter's width position times angleScale, wrapped into one turn.
      // With brush 0.25, only letters within a quarter turn of spin (in the writing direction) get
      // heat.
      float ahead = Mth.m_14091_((float) (centre - word), (float) (Math.PI * 2.0D));
      double behindGap = ahead / (Math.PI * 2.0D);
      return behindGap <= brush ? heat : 0.0F;
   }

   /** 从9起全红，1.9之后在1.3内褪去。 */
   private static float blush(double clock) {
      // Full from 9 to 10.9, then linear down to 0 at 12.2; for example, clock 11.55 gives 0.5.
      // After 10.2, brush is -1, so redness tints every letter on the ring.
      if (clock < 9.0D || clock >= 9.0D + 3.2D) {
         return 0.0F;
      }
      return clock < 9.0D + 1.9D ? 1.0F : 1.0F - (float) ((clock - 9.0D - 1.9D) / 1.3D);
   }

   /**
    * 按字的种类和年龄取颜色：新字偏亮，普通字随后由金色褪向深色。
    */
   private static int colour(int kind, float age) {
      if (kind == MARK) {
         return DEEP;
      }
      if (kind == RED_LETTER) {
         // Red letters go from HOT to VERMILION over 1.5 ages; plain letters go from HOT to GOLD
         // over 2, then toward DEEP over 24 more, so age 14 is halfway from GOLD to DEEP.
         return age < 1.5F ? mix(HOT, VERMILION, age / 1.5F) : VERMILION;
      }
      if (age < 2.0F) {
         return mix(HOT, GOLD, age / 2.0F);
      }
      return mix(GOLD, DEEP, clamp01((age - 2.0F) / 24.0F));
   }

   /** 字序号对应的累计宽度位置，整圈和圈内部分分开计算。 */
   private static double position(long index) {
      // For example, if one pass of the sequence has total width 500, index length + 3 lies at 500
      // + prefix[3].
      long laps = Math.floorDiv(index, (long) points.length);
      int slot = (int) Math.floorMod(index, (long) points.length);
      return laps * prefix[points.length] + prefix[slot];
   }

   private static void build(Font font) {
      String tag = Minecraft.m_91087_().f_91066_.f_92075_;
      if (tag.equals(language) && points.length > 0) {
         return;
      }
      language = tag;

      List<Integer> codes = new ArrayList<>();
      List<Integer> labels = new ArrayList<>();
      for (int line = 0; line < LINES; line += 1) {
         // Each line comes from a translation key and is resolved in the current language, so a
         // language switch changes the letters and their widths.
         String text = Component.m_237115_("title.fantasyweapons.author.line." + line).getString();
         int role = line == CORRECTION ? RED_LETTER : LETTER;
         for (int point : text.codePoints().toArray()) {
            codes.add(point);
            labels.add(point == ' ' ? SPACE : role);
         }
         // Every line is followed by space, mark, space, so the sequence is always at least 27
         // slots long.
         codes.add((int) ' ');
         labels.add(SPACE);
         codes.add((int) '\u25C6');
         labels.add(MARK);
         codes.add((int) ' ');
         labels.add(SPACE);
      }

      points = codes.stream().mapToInt(Integer::intValue).toArray();
      kinds = labels.stream().mapToInt(Integer::intValue).toArray();
      widths = new float[points.length];
      prefix = new double[points.length + 1];
      for (int i = 0; i < points.length; i += 1) {
         // Measured with the same style used for drawing, plus padding of 1 unit for ideographic
         // characters and 0.5 otherwise; prefix keeps the running total.
         widths[i] = font.m_92852_(Component.m_237113_(new String(points, i, 1))
               .m_130948_(Style.f_131099_.m_131136_(kinds[i] != MARK))) + (Character.isIdeographic(points[i]) ? 1.0F : 0.5F);
         prefix[i + 1] = prefix[i] + widths[i];
      }
   }

   /**
    * 硬边四边形，当前未使用。
    */
   private static void quad(VertexConsumer glow, Matrix4f matrix, float left, float top, float right, float bottom, float bright, int colour) {
      if (bright <= 0.004F) {
         return;
      }
      int alpha = Mth.m_14045_(Math.round(bright * 255.0F), 0, 255);
      int red = colour >> 16 & 255;
      int green = colour >> 8 & 255;
      int blue = colour & 255;
      glow.m_252986_(matrix, left, top, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
      glow.m_252986_(matrix, left, bottom, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
      glow.m_252986_(matrix, right, bottom, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
      glow.m_252986_(matrix, right, top, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
   }

   /**
    * 八瓣扇形组成的柔和光斑：中心不透明，边缘透明。
    */
   private static void soft(VertexConsumer glow, Matrix4f matrix, float cx, float cy, float radius, float bright, int colour) {
      if (bright <= 0.004F) {
         return;
      }
      int alpha = Mth.m_14045_(Math.round(bright * 255.0F), 0, 255);
      int red = colour >> 16 & 255;
      int green = colour >> 8 & 255;
      int blue = colour & 255;
      // The eight wedges cover a full circle. Each is sent as four vertices with the centre
      // repeated, which fits the QUADS mode of GLOW. The centre gets the requested alpha and the
      // rim gets 0, so the spot fades outward.
      for (int leaf = 0; leaf < 8; leaf += 1) {
         double from = leaf * Math.PI / 4.0D;
         double to = (leaf + 1) * Math.PI / 4.0D;
         float edge0x = cx + (float) Math.cos(from) * radius;
         float edge0y = cy + (float) Math.sin(from) * radius;
         float edge1x = cx + (float) Math.cos(to) * radius;
         float edge1y = cy + (float) Math.sin(to) * radius;
         glow.m_252986_(matrix, cx, cy, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
         glow.m_252986_(matrix, edge0x, edge0y, 0.0F).m_6122_(red, green, blue, 0).m_5752_();
         glow.m_252986_(matrix, edge1x, edge1y, 0.0F).m_6122_(red, green, blue, 0).m_5752_();
         glow.m_252986_(matrix, cx, cy, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
      }
   }

   /** 把字放到环上(cos, sin)处、面朝环外的局部矩阵。 */
   private static Matrix4f letterMatrix(Matrix4f base, float cos, float sin, float radius, float height, float size) {
      // JOML takes this constructor's values column by column. x runs along the ring tangent, and
      // y is negated because font coordinates grow downward. The last column moves the glyph to
      // the ring point and height.
      Matrix4f local = new Matrix4f(
            sin * size, 0.0F, -cos * size, 0.0F,
            0.0F, -size, 0.0F, 0.0F,
            -cos * size, 0.0F, -sin * size, 0.0F,
            cos * radius, height, sin * radius, 1.0F);
      return new Matrix4f(base).mul(local);
   }

   /**
    * 发光层的自定义RenderType。
    */
   private static final class Glow extends RenderType {
      private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
            boolean affects, boolean order, Runnable begin, Runnable end) {
         super(name, format, mode, buffer, affects, order, begin, end);
      }

      static RenderType create() {
         // Registered with QUADS mode and a 16,384-byte buffer, matching the four-vertex groups
         // that soft writes.
         return RenderType.m_173215_("author_manuscript_glow",
               DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16_384, false, true,
               RenderType.CompositeState.m_110628_()
                     .m_173292_(f_173104_)
                     .m_110685_(f_110136_)
                     .m_110661_(f_110110_)
                     .m_110663_(f_110113_)
                     .m_110687_(f_110115_)
                     .m_110691_(false));
      }
   }

   private static float sq(float value) {
      return value * value;
   }

   private static float clamp01(float value) {
      return Mth.m_14036_(value, 0.0F, 1.0F);
   }

   private static int mix(int from, int to, float fraction) {
      // Interpolates each channel linearly with the fraction clamped to [0, 1]; halfway from blue
      // 0 to 255 gives 127.5, which rounds to 128.
      float point = clamp01(fraction);
      int red = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * point);
      int green = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * point);
      int blue = Math.round((from & 255) + ((to & 255) - (from & 255)) * point);
      return red << 16 | green << 8 | blue;
   }
}
