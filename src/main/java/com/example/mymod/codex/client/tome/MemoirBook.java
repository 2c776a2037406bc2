package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The chronicle drawn as an open book in perspective. Each leaf is rendered once into its own
 * texture and laid on two boards, and a page clock turns the leaves one after another.
 */
public final class MemoirBook {
   private MemoirBook() {
   }

   /** Size of one page in book units. */
   private static final float W = 138.0F * 2.0F;
   private static final float H = 157.0F * 2.0F;
   /** Texture pixels per page unit. */
   private static final float PX = 0.75F * 4.0F;
   private static final double TILT = 0.26;
   private static final double EYE = 1900.0;
   private static final double MARGIN = 11.0;
   private static final int ACROSS = 22;
   private static final int DOWN = 6;
   private static final int KEPT = 18;

   /**
    * Access-ordered, so iteration starts at the least recently fetched texture, which page()
    * evicts. Any get counts as a use, including the one in render().
    */
   private static final Map<Integer, TextureTarget> PAGES = new LinkedHashMap<>(32, 0.75F, true);
   private static double[] starts = new double[0];
   private static double[] lengths = new double[0];
   private static int spreads = -1;
   private static int pages;
   private static String language = "";

   public static final int FLIP_TICKS = 172;

   /** Cache key of the texture for the page the quill is writing; no real leaf uses it. */
   private static final int HAND_PAGE = -7;
   /** The write position the hand page texture was last drawn at. */
   private static int handDrawn = -1;

   /** How far the quill has written while the opening runs, or -1 when nothing is being written. */
   private static int writing = -1;

   /** True while drawForward is drawing the opening. */
   private static boolean forward;

   /** How far the view has closed in on the hand-written passage, 0 to 1. */
   private static float closeOn;

   private static List<LegendChronicle.Leaf> leaves() {
      return LegendChronicle.leaves(Minecraft.m_91087_().f_91062_, Legends.NEW_KING);
   }

   /**
    * The page schedule, rebuilt when the language changes: each turn starts sooner after the
    * last and runs shorter, and the last one takes a fixed eight ticks.
    */
   private static void prepare() {
      String now = Minecraft.m_91087_().m_91102_().m_264236_();
      // spreads is -1 until the schedule is built and again after release(), which forces a
      // rebuild even when the language has not changed.
      if (spreads >= 0 && now.equals(language)) {
         return;
      }
      language = now;
      // Cached textures are dropped along with the schedule, since they were drawn for the old
      // language.
      release();
      pages = leaves().size();
      spreads = Math.max(1, (pages + 1) / 2);
      // There is one turn between each pair of spreads. A single spread gives no turns and empty
      // schedules.
      int n = spreads - 1;
      starts = new double[n];
      lengths = new double[n];
      if (n == 0) {
         return;
      }
      // Turns start at tick 128 and are spaced so the last one ends on tick 300.
      int gapSum = FLIP_TICKS - 8;
      // Gaps between consecutive starts shrink by 0.68 from 50 ticks and never go below 2: 50, 34,
      // 23.1, 15.7 and so on.
      double[] span = new double[Math.max(0, n - 1)];
      double total = 0.0;
      for (int i = 0; i < span.length; i++) {
         span[i] = Math.max(2.0, 50.0 * Math.pow(0.68, i));
         total += span[i];
      }
      // Gaps are scaled to sum to 164, so the last turn starts at 128 + 164 = 292 and, lasting 8
      // ticks, ends at 300. With a single turn there are no gaps, so it starts at 128 and ends at
      // 136.
      double scale = total > 0.0 ? (double) gapSum / total : 0.0;
      double cursor = 128.0;
      for (int i = 0; i < n; i++) {
         starts[i] = cursor;
         if (i < span.length) {
            cursor += span[i] * scale;
         }
      }
      double tail = 8.0;
      for (int i = 0; i < n; i++) {
         // Each turn lasts 2.2 times its gap, held to 7..46 ticks, so several leaves are in the
         // air at once. With three turns, gaps 50 and 34 scale by 164 / 84 to 97.6 and 66.4. That
         // gives starts 128, 225.6 and 292, and lengths 46, 46 and 8.
         lengths[i] = i == n - 1 ? tail : Mth.m_14008_(span[i] * scale * 2.2, 7.0, 46.0);
      }
   }

   /** Drop the cached page textures. */
   public static void release() {
      // This frees render targets, so it must run on the render thread.
      RenderSystem.assertOnRenderThreadOrInit();
      for (TextureTarget target : PAGES.values()) {
         target.m_83930_();
      }
      PAGES.clear();
      // Marks the schedule as unbuilt and the hand page as never drawn, so both are rebuilt on
      // next use.
      spreads = -1;
      handDrawn = -1;
   }

   /** The last leaf that carries hand-written text, or -1 when none does. */
   private static int handLeaf() {
      Font font = Minecraft.m_91087_().f_91062_;
      List<LegendChronicle.Leaf> pages = leaves();
      for (int p = pages.size() - 1; p >= 0; p--) {
         if (LegendChronicle.handLength(font, Legends.NEW_KING, p) > 0) {
            return p;
         }
      }
      return -1;
   }

   /** The length of the hand-written text on the last leaf that has any, or 0. */
   public static int handLength() {
      int leaf = handLeaf();
      return leaf < 0 ? 0 : LegendChronicle.handLength(Minecraft.m_91087_().f_91062_, Legends.NEW_KING, leaf);
   }

   /**
    * Sounds for the opening, whose page clock runs backward from tick 300: a page sound as each
    * turn begins and a soft one just after it lands. Played from the book.
    */
   public static void soundsForward(int frame, Vec3 at) {
      prepare();
      for (int i = 0; i < starts.length; i++) {
         // With the clock reversed, a turn begins at 300 minus its end time, so a turn ending at
         // 300 sounds at frame 0.
         int turned = (int) Math.floor(300.0 - (starts[i] + lengths[i]));
         if (turned == frame) {
            float heavy = (float) Mth.m_14008_((lengths[i] - 9.0) / 30.0, 0.0, 1.0);
            float pitch = 0.85F + 0.45F * (1.0F - heavy) + 0.08F * (float) Math.sin(i * 2.3);
            play(at, SoundEvents.f_11713_, 0.35F + 0.75F * heavy, pitch);
         }
      }
      for (int i = 0; i < starts.length; i++) {
         // Two ticks after 300 minus the start, just after the reversed turn lands.
         if ((int) Math.floor(300.0 - starts[i]) + 2 == frame) {
            float whisper = (float) Mth.m_14008_((lengths[i] - 9.0) / 30.0, 0.0, 1.0);
            // Short turns give a whisper near zero; of those, only every third one plays.
            if (whisper > 0.05F || i % 3 == 0) {
               float pitch = 1.5F - 0.5F * whisper;
               play(at, SoundEvents.f_11937_, 0.08F + 0.22F * whisper, pitch);
            }
         }
      }
   }

   /** How far a page has turned about the spine, from 0 to pi. Long turns ease in and out. */
   private static double angle(int i, double flip) {
      double t = (flip - starts[i]) / lengths[i];
      if (t <= 0.0) {
         return 0.0;
      }
      if (t >= 1.0) {
         return Math.PI;
      }
      double mix = Mth.m_14008_((lengths[i] - 9.0) / 30.0, 0.0, 1.0);
      // This is smootherstep, 6t^5 - 15t^4 + 10t^3, weighed against linear motion by mix. Turns of
      // 9 ticks or less move linearly and 39 or more are fully eased, so the fixed 8-tick last
      // turn is linear.
      double eased = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
      return Math.PI * (t + (eased - t) * mix);
   }

   /** How deep a turning page bows: slow turns bend more, quick ones less. */
   private static double bend(int i) {
      // Ranges from 0.45 for turns of 9 ticks or less to 0.95 at 39 or more.
      double b = Mth.m_14008_((lengths[i] - 9.0) / 30.0, 0.0, 1.0);
      return 0.45 + 0.5 * b;
   }

   /**
    * A page sound as each turn begins, and a heavier one when the last turn ends.
    * Played from the book.
    */
   public static void sounds(int frame, Vec3 at) {
      prepare();
      for (int i = 0; i < starts.length; i++) {
         // Frames are integers, so a fractional start sounds on the tick it falls in.
         if ((int) Math.floor(starts[i]) == frame) {
            // Longer turns sound louder and lower: volume runs from 0.35 to 1.1 and base pitch
            // from 1.3 to 0.85, plus a fixed per-turn wobble of up to 0.08.
            float b = (float) Mth.m_14008_((lengths[i] - 9.0) / 30.0, 0.0, 1.0);
            float pitch = 0.85F + 0.45F * (1.0F - b) + 0.08F * (float) Math.sin(i * 2.3);
            play(at, SoundEvents.f_11713_, 0.35F + 0.75F * b, pitch);
         }
      }
      // The heavier sound plays on the tick the last turn ends, rounded up; that is 300 when there
      // are two or more turns.
      if (starts.length > 0 && frame == (int) Math.ceil(starts[starts.length - 1] + lengths[starts.length - 1])) {
         play(at, SoundEvents.f_11714_, 1.2F, 0.7F);
      }
   }

   private static void play(Vec3 at, SoundEvent sound, float volume, float pitch) {
      Minecraft client = Minecraft.m_91087_();
      if (client.f_91073_ != null) {
         client.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.MASTER, volume, pitch, false);
      }
   }

   private static TextureTarget page(int n) {
      // The page being written keeps its own texture and is redrawn whenever the quill advances.
      if (writing >= 0 && n == handLeaf()) {
         TextureTarget target = PAGES.get(HAND_PAGE);
         if (target == null) {
            target = new TextureTarget(828, 942, false, Minecraft.f_91002_);
            target.m_83936_(9729);
            PAGES.put(HAND_PAGE, target);
            handDrawn = -1;
         }
         // The texture is redrawn only when the write position has moved. A new texture has
         // handDrawn -1, so it is always drawn once.
         if (handDrawn != writing) {
            render(n, target);
            handDrawn = writing;
         }
         return target;
      }
      TextureTarget target = PAGES.get(n);
      if (target == null) {
         // Evict the least recently used page, sparing the hand page.
         if (PAGES.size() >= KEPT) {
            Iterator<Map.Entry<Integer, TextureTarget>> it = PAGES.entrySet().iterator();
            Map.Entry<Integer, TextureTarget> eldest = it.next();
            // The hand page may be the eldest; it is skipped unless it is the only entry.
            if (eldest.getKey() == HAND_PAGE && it.hasNext()) {
               eldest = it.next();
            }
            eldest.getValue().m_83930_();
            PAGES.remove(eldest.getKey());
         }
         // 828 by 942 pixels is one page of 276 by 314 units at PX, 3 pixels per unit.
         target = new TextureTarget(828, 942, false, Minecraft.f_91002_);
         target.m_83936_(9729);
         render(n, target);
         PAGES.put(n, target);
      }
      return target;
   }

   /** Draws one leaf into its texture: the paper, the chronicle text and the margins. */
   private static void render(int n, TextureTarget target) {
      Minecraft client = Minecraft.m_91087_();
      Font font = client.f_91062_;
      boolean left = n % 2 == 0;
      // Left pages occupy canvas x 44..320 and right pages 320..596, so x 320 is the spine in
      // every leaf's canvas.
      float wL = left ? 44.0F : 320.0F;
      float wR = wL + W;
      int wT = 24;
      int wB = 338;
      // Cleared to fully transparent before each draw, since the hand page redraws into the same
      // texture.
      target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
      target.m_83954_(Minecraft.f_91002_);
      target.m_83947_(true);
      Matrix4f modelProjection = RenderSystem.getProjectionMatrix();
      VertexSorting modelSorting = RenderSystem.getVertexSorting();
      // Maps canvas x wL..wR and y 24..338, exactly one W by H page, onto the whole texture.
      // Bottom and top are swapped so canvas y grows downward. The 1000..3000 depth range brackets
      // the -2000 shift below.
      RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(wL, wR, (float) wB, (float) wT, 1000.0F, 3000.0F), VertexSorting.f_276633_);
      PoseStack ms = RenderSystem.getModelViewStack();
      ms.m_85836_();
      ms.m_166856_();
      ms.m_252880_(0.0F, 0.0F, -2000.0F);
      RenderSystem.applyModelViewMatrix();
      try {
         GuiGraphics graphics = new GuiGraphics(client, client.m_91269_().m_110104_());
         TomeCanvas canvas = new TomeCanvas();
         canvas.scale = (3 * 1.0F) / (float) Math.max(1.0, client.m_91268_().m_85449_());
         paper(graphics, canvas, wL, wR, left);
         float cardLeft = left ? 62.0F : 338.0F;
         float cardRight = left ? 302.0F : 578.0F;
         // Only the hand page's texture shows the quill's progress; every other leaf gets -1.
         LegendChronicle.drawLeaf(graphics, font, canvas, Legends.NEW_KING, n, cardLeft, cardRight, left, 0.0F, target == PAGES.get(HAND_PAGE) ? writing : -1);
         margins(graphics, font, canvas, n, left);
         graphics.m_280262_();
         // Force the page rectangle's alpha opaque.
         RenderSystem.colorMask(false, false, false, true);
         // -16777216 has alpha 255. With only alpha writable, every pixel of the page rectangle
         // ends opaque while its color is kept as drawn.
         graphics.m_280509_((int) Math.floor(wL), (int) Math.floor(wT), (int) Math.ceil(wR), (int) Math.ceil(wB), -16777216);
         graphics.m_280262_();
         RenderSystem.colorMask(true, true, true, true);
      } finally {
         // This runs in finally, so a failed leaf draw still restores the model-view stack and
         // projection.
         ms.m_85849_();
         RenderSystem.applyModelViewMatrix();
         RenderSystem.setProjectionMatrix(modelProjection, modelSorting);
         client.m_91385_().m_83947_(true);
      }
   }

   /**
    * The page's paper: a dark vertical gradient, a faint sheen over the top, a hairline at the
    * outer edge and a shade along the gutter.
    */
   private static void paper(GuiGraphics graphics, TomeCanvas canvas, float wL, float wR, boolean left) {
      HudPainter sheet = TomeDraw.paint(graphics, canvas, false);
      sheet.rectH(wL, 24.0F, wR, 338.0F, left ? 1315867 : 1907749, 1.0F, left ? 1907749 : 1315867, 1.0F);
      sheet.quad(wL, 24.0F, 16777215, 0.03F, wR, 24.0F, 16777215, 0.03F, wR, 180.0F, 16777215, 0.0F, wL, 180.0F, 16777215, 0.0F);
      float spine = left ? wL + 0.4F : wR - 0.4F;
      sheet.line(spine, 24.0F, spine, 338.0F, 0.6F, 3354684, 1.0F);
      int gutter = 460555;
      if (left) {
         sheet.rectH(wR - 22.0F, 24.0F, wR, 338.0F, gutter, 0.0F, gutter, 0.55F);
      } else {
         sheet.rectH(wL, 24.0F, wL + 22.0F, 338.0F, gutter, 0.55F, gutter, 0.0F);
      }
      TomeDraw.end(sheet);
   }

   /**
    * The leaf's furniture: a running head with a rule under it, a small diamond on left pages,
    * and the folio at the foot.
    */
   private static void margins(GuiGraphics graphics, Font font, TomeCanvas canvas, int n, boolean left) {
      List<LegendChronicle.Leaf> leaves = leaves();
      // An index past the last leaf, the blank right page after an odd count, takes the last
      // leaf's chapter.
      int chapter = n < leaves.size() ? leaves.get(n).chapter() : leaves.get(leaves.size() - 1).chapter();
      float wL = left ? 62.0F : 338.0F;
      float wR = wL + 240.0F;
      float cx = (wL + wR) * 0.5F;
      int deep = Legends.NEW_KING.ink();
      HudPainter so = TomeDraw.paint(graphics, canvas, false);
      if (left) {
         so.diamond(wL + 2.5F, 24.0F + 11.5F, 2.2F, deep, 0.9F);
      }
      float ruleY = 24.0F + 20.0F;
      // The rule fades from 0.35 at the outer edge to nothing at the gutter.
      so.line(wL, ruleY, wR, ruleY, 0.6F, deep, left ? 0.35F : 0.0F, deep, left ? 0.0F : 0.35F);
      TomeDraw.end(so);
      // Left pages carry the legend's name, right pages the chapter title.
      Component head = TomeDraw.fit(font, left ? Legends.NEW_KING.name() : Component.m_237115_(Legends.NEW_KING.key("chronicle." + chapter + ".title")), wR - wL - 12.0F, TomeDraw.small);
      if (left) {
         TomeDraw.text(graphics, font, head, wL + 8.0F, 24.0F + 9.0F, TomeDraw.small, TomeDraw.argb(deep, 0.95F), false);
      } else {
         TomeDraw.right(graphics, font, head, wR, 24.0F + 9.0F, TomeDraw.small, TomeDraw.argb(9603965, 1.0F));
      }
      TomeDraw.centered(graphics, font, Component.m_237113_(String.valueOf(n + 1)), cx, 324.0F, TomeDraw.small, TomeDraw.argb(9603965, 1.0F));
   }

   /**
    * Perspective projection of book coordinates (x right, y up, z toward the reader, spine at
    * the origin), tilted back about the x axis. Returns screen x, screen y and the perspective
    * factor.
    */
   private record View(float cx, float cy, float scale) {
      float[] at(double x, double y, double z) {
         double cos = Math.cos(TILT);
         double sin = Math.sin(TILT);
         double y2 = y * cos - z * sin;
         double depth = y * sin + z * cos;
         // This is a perspective from an eye 1900 units toward the reader. A point 100 units
         // nearer gets f = 1900 / 1800, about 1.056, so depth must stay below 1900.
         double f = EYE / (EYE - depth);
         return new float[] { (float) (cx + x * f * scale), (float) (cy - y2 * f * scale), (float) f };
      }
   }

   /** How far the paper sinks toward the spine at distance x from it. */
   private static double dip(double x) {
      // A trough at the spine rising to a slight lift: dip(0) = -7.5, dip(20) is about -2.2 and
      // dip(138) about 0.2.
      return -9.0 * Math.exp(-x / 20.0) + 1.5 * Math.exp(-x / 70.0);
   }

   /** Height of a page stack holding k leaves. */
   private static double block(int k) {
      // Grows by 0.22 per leaf over a 1.2 floor, so 10 leaves give 3.4.
      return 1.2 + 0.22 * k;
   }

   /** The book at the given point of its page clock. */
   public static void draw(GuiGraphics graphics, double posInSpread, float strength, int w, int h, float investiture) {
      book(graphics, posInSpread, strength, w, h, investiture, 0.0F, 0.0F);
   }

   /**
    * The opening: the book turns back toward its first leaf while the quill writes, the view
    * closes in on the hand-written passage and the pages burn away.
    */
   public static void drawForward(GuiGraphics graphics, double posInSpread, float strength, int w, int h, float investiture, int writing, float closeOn, float burn) {
      // Clamped to 0 so page() treats the hand leaf as being written for the whole opening. The
      // finally block clears these fields so draw() never sees them.
      MemoirBook.writing = Math.max(0, writing);
      forward = true;
      MemoirBook.closeOn = closeOn;
      try {
         // The page clock runs backward from tick 300.
         book(graphics, 300.0 - posInSpread, strength, w, h, investiture, (float) Mth.m_14008_(posInSpread / FLIP_TICKS, 0.0, 1.0), burn);
      } finally {
         MemoirBook.writing = -1;
         forward = false;
         MemoirBook.closeOn = 0.0F;
      }
   }

   private static void book(GuiGraphics graphics, double pos, float posStrength, int w, int h, float investiture, float cue,
         float burn) {
      if (posStrength <= 0.01F) {
         return;
      }
      prepare();
      graphics.m_280262_();
      int n = starts.length;
      int base = spreads - 1;
      // written: turns that have begun; reached: turns that have finished.
      int written = 0;
      int reached = 0;
      for (int i = 0; i < n; i++) {
         if (pos >= starts[i]) {
            written = i + 1;
         }
         if (pos >= starts[i] + lengths[i]) {
            reached = i + 1;
         }
      }

      // In the opening, cue (the opening clock over 172 ticks) drives the open amount instead of
      // pos.
      float open = forward ? smooth(cue) : smooth((pos - 44.0) / 256.0);
      // Fits two pages side by side plus a 22-unit margin into 86% of the height and 94% of the
      // width, then grows by 6% as the book opens. At 1920 by 1080 the height wins: 1080 * 0.86 /
      // 336, about 2.76.
      float k = (float) (Math.min(h * 0.86 / (H + 22.0F), w * 0.94 / (2.0F * W + 22.0F)) * (0.94 + 0.06 * open));
      float ox = w / 2.0F;
      float oy = h / 2.0F + h * 0.02F;

      int hand = forward ? handLeaf() : -1;
      float handY = hand < 0 ? -1.0F : LegendChronicle.handY(Minecraft.m_91087_().f_91062_, Legends.NEW_KING, hand);
      // Closing in zooms the view and draws the hand-written passage toward the middle of the screen.
      if (closeOn > 0.0F && handY >= 0.0F) {
         // This is the passage's place in book units. x ±138 is the middle of the text card, and
         // canvas y 24 maps to the page top at y 157.
         float[] mark = new View(ox, oy, k).at(hand % 2 == 0 ? -138.0 : 138.0, 157.0F - (handY - 24.0F), 0.0);
         float zoom = 1.0F + 0.75F * closeOn;
         // Scales the layout about the mark by zoom and pulls the mark toward mid-width and 52%
         // down, in proportion to closeOn. At closeOn 1 the zoom is 1.75.
         ox += (w / 2.0F - mark[0]) * 0.8F * closeOn * zoom - (mark[0] - ox) * (zoom - 1.0F);
         oy += (h * 0.52F - mark[1]) * 0.8F * closeOn * zoom - (mark[1] - oy) * (zoom - 1.0F);
         k *= zoom;
      }
      View view = new View(ox, oy, k);

      // Each begun turn takes a leaf off the left stack and each finished turn adds one to the
      // right. The opening draws no left page edges.
      int leftCount = forward ? 0 : base - written;
      int rightCount = reached;
      double zL = block(leftCount + 2);
      double zR = block(rightCount + 2);
      Matrix4f model = graphics.m_280168_().m_85850_().m_252922_();
      // The boards fade out as the pages burn.
      float boardAlpha = posStrength * (1.0F - smooth((burn - 0.25) / 0.6));
      if (boardAlpha > 0.01F) {
         boards(graphics, view, zL, zR, boardAlpha);
         if (!forward) {
            edges(graphics, view, -1, zL, leftCount, boardAlpha);
         }
         edges(graphics, view, 1, zR, rightCount, boardAlpha);
      }
      // Each begun turn moves the left leaf back by two, and each finished turn moves the right
      // leaf back by two. With no turns the last spread shows; with every turn finished, leaves 0
      // and 1 show.
      int leaf1 = 2 * (base - written);
      int leaf2 = 2 * (base - reached) + 1;
      // In the opening the left page burns away just before the next turn would reach it.
      float leftBurn = 0.0F;
      if (forward && written < n) {
         // The burn starts 2 ticks past the next start and completes over 90% of the gap to the
         // previous start, held to 6..40 ticks. Before any turn has begun a gap of 60 is assumed,
         // which clamps to the full 40.
         leftBurn = (float) Mth.m_14008_((starts[written] - pos - 2.0)
               / Mth.m_14008_((written > 0 ? starts[written] - starts[written - 1] : 60.0) * 0.9, 6.0, 40.0), 0.0, 1.0);
      }
      boolean handLeft = forward && written == 0 && hand >= 0 && hand % 2 == 0;
      boolean handRight = forward && written == 0 && hand >= 0 && hand % 2 == 1;
      // The hand-written leaf on the left is kept for the final burn, which closes in on its line.
      if (handLeft) {
         leftBurn = 0.0F;
      }
      float leftDepth = Math.max(leftBurn, burn);
      flat(model, view, page(leaf1), -1, zL, posStrength, leftDepth, handLeft ? handY : -1.0F, leaf1);
      flat(model, view, page(leaf2), 1, zR, posStrength, burn, handRight ? handY : -1.0F, leaf2);
      if (boardAlpha > 0.01F) {
         ribbon(graphics, view, zR, pos, boardAlpha);
      }

      // Shadows go first so every turning leaf covers them. With depth testing off, this order and
      // the two loops below are the only occlusion.
      for (int i = reached; i < written; i++) {
         shadow(graphics, view, angle(i, pos), zL, zR, posStrength);
      }
      // Leaves past upright first, then the rest from the top of the stack down.
      for (int i = reached; i < written; i++) {
         if (angle(i, pos) > Math.PI / 2) {
            leaf(model, graphics, view, i, pos, zL, zR, posStrength);
         }
      }
      // These are begun turns still below upright. A later turn started more recently and lies
      // lower, so it is drawn first and the earlier ones over it.
      for (int i = written - 1; i >= reached; i--) {
         if (angle(i, pos) <= Math.PI / 2) {
            leaf(model, graphics, view, i, pos, zL, zR, posStrength);
         }
      }
      if (boardAlpha > 0.01F) {
         gutter(graphics, view, zL, zR, boardAlpha);
      }

      if (investiture > 0.0F) {
         kindle(graphics, view, zL, investiture, pos, posStrength);
      }
      if (!forward) {
         // Briefly darken the pages and show the hand-written lines over them.
         float enter = smooth((pos - 44.0) / 18.0) * (1.0F - smooth((pos - 120.0) / 16.0));
         int pinLeaf = handLeaf();
         float pinY = pinLeaf < 0 ? -1.0F : LegendChronicle.handY(Minecraft.m_91087_().f_91062_, Legends.NEW_KING, pinLeaf);
         if (enter > 0.01F && pinY >= 0.0F) {
            HudPainter pin = HudPainter.begin(graphics, false);
            quad(pin, view, -W, H / 2.0, zL, 0.0, H / 2.0, zL,
                  0.0, -H / 2.0, zL, -W, -H / 2.0, zL, 0, 0, 0.34F * enter * posStrength);
            quad(pin, view, 0.0, H / 2.0, zR, W, H / 2.0, zR,
                  W, -H / 2.0, zR, 0.0, -H / 2.0, zR, 0, 0, 0.34F * enter * posStrength);
            pin.end();
            words(graphics, view, pinLeaf, pinY, pinLeaf % 2 == 0 ? zL : zR,
                  enter * (0.85F + 0.15F * (float) Math.sin(pos * 0.18)) * posStrength);
         }
      }
      if (forward) {
         embers(graphics, view, -1, zL, leftDepth, handLeft ? handY : -1.0F, leaf1, pos, posStrength);
         embers(graphics, view, 1, zR, burn, handRight ? handY : -1.0F, leaf2, pos, posStrength);
         if (burn > 0.0F && handY >= 0.0F) {
            words(graphics, view, hand, handY, hand % 2 == 0 ? zL : zR, smooth(burn * 3.0F) * posStrength);
         }
      }
   }

   /**
    * How far the burn has reached a point on a page: 0 untouched, around 1 the charring edge,
    * past 1.5 burnt through. With a hand-written line (pinY at or above 0) the burn closes in on
    * that line from further away; otherwise it starts at the outer edge and eats toward the
    * spine. The sines roughen the edge.
    */
   private static float burning(double x, double y, float depth, float pinY, int leaf) {
      if (depth <= 0.0F) {
         return 0.0F;
      }
      double front;
      if (pinY >= 0.0F) {
         // x is the distance from the spine, so 138 is the card centre on either page. The front
         // reaches zero 0.75 of a page away from the line.
         double dx = (x - 138.0) / W;
         double dy = (y - (H / 2.0F - (pinY - 24.0F))) / H;
         front = 1.0 - Math.min(1.0, Math.sqrt(dx * dx + dy * dy * 0.8) / 0.75);
      } else {
         double ny = 2.0 * y / H;
         // The ny term bends the front so the top and bottom corners burn before the middle.
         front = 1.0 - Mth.m_14008_(x / W + 0.18 * ny * ny, 0.0, 1.0);
      }
      double shape = 0.5
            + 0.3 * Math.sin(x * 0.085 + leaf * 1.7) * Math.sin(y * 0.07 + leaf * 0.9)
            + 0.2 * Math.sin(x * 0.23 + y * 0.19 + leaf * 2.3);
      // The divisor 0.085 keeps the charring edge narrow. 0.8 * front + 0.2 * shape is at most 1,
      // so from depth about 0.93 every point is past 1.5. At depth 0.5 the outer edge (front 0,
      // shape 0.5) reads (0.65 - 0.08 - 0.1) / 0.085, about 5.5, which is burnt, while the spine
      // (front 1) reads 0.
      return (float) Math.max(0.0, (depth * 1.3 - 0.08 - (0.8 * front + 0.2 * shape)) / 0.085);
   }

   /**
    * The fire over a burning page: a glowing rim along the burn edge and sparks rising from
    * the burnt part. Pages that are untouched or fully gone draw nothing.
    */
   private static void embers(GuiGraphics graphics, View view, int side, double paperZ, float depth, float pinY,
         int leaf, double pos, float strength) {
      // At depth 0 nothing burns yet and at depth 1 the page is gone, so there is nothing to draw.
      if (depth <= 0.0F || depth >= 1.0F) {
         return;
      }
      HudPainter fire = HudPainter.begin(graphics, true);
      int stepsX = 46;
      int stepsY = 32;
      for (int ix = 0; ix < stepsX; ix++) {
         for (int iy = 0; iy < stepsY; iy++) {
            float jx = TomeDraw.hash(leaf * 131 + ix * 17 + iy * 53);
            float jy = TomeDraw.hash(leaf * 71 + ix * 29 + iy * 11);
            double cx = W * (ix + jx) / stepsX;
            double cy = H / 2.0F - H * (iy + jy) / stepsY;
            float ash = burning(cx, cy, depth, pinY, leaf);
            // Above ash 4.5 a spark's lift passes 3 and its fade falls below 0; below 0.35 nothing
            // glows yet.
            if (ash < 0.35F || ash > 4.5F) {
               continue;
            }
            float flicker = 0.75F + 0.25F * (float) Math.sin(pos * 0.9 + jx * 40.0F);
            if (ash < 1.5F) {
               // The glowing rim, brightest just before the paper gives way.
               float rim = 1.0F - Math.abs(ash - 0.95F) / 0.6F;
               if (rim <= 0.0F) {
                  continue;
               }
               double wx = side < 0 ? -cx : cx;
               float[] ink = view.at(wx, cy, paperZ + dip(cx) + 0.5);
               fire.softDisc(ink[0], ink[1], 0.3F * view.scale, 3.4F * view.scale * ink[2], 16738848, 0.5F * rim * flicker * strength);
               if (rim > 0.6F) {
                  fire.softDisc(ink[0], ink[1], 0.2F * view.scale, 1.5F * view.scale * ink[2], 16767120, 0.7F * (rim - 0.6F) / 0.4F * flicker * strength);
               }
            } else if (jy < 0.16F) {
               // A few sparks rise and fade over the burnt part.
               float lift = ash - 1.5F;
               // lift runs from 0 to 3 over ash 1.5 to 4.5, raising sparks and fading them to
               // nothing.
               float fade = 1.0F - lift / 3.0F;
               double wx = (side < 0 ? -cx : cx) + lift * 5.0F * (jx - 0.5);
               double wy = cy + lift * (10.0F + 16.0F * jx);
               float[] ember = view.at(wx, wy, paperZ + 2.0 + lift * 8.0F);
               fire.softDisc(ember[0], ember[1], 0.2F * view.scale, 1.2F * view.scale * ember[2], 16756832, 0.8F * fade * flicker * strength);
            }
         }
      }
      fire.end();
   }

   private static float smooth(double x) {
      float t = (float) Mth.m_14008_(x, 0.0, 1.0);
      return t * t * (3.0F - 2.0F * t);
   }

   /** Draws the hand-written lines of a leaf over the book, centred on its page with a soft glow. */
   private static void words(GuiGraphics graphics, View view, int leaf, float atY, double paperZ, float strength) {
      if (strength <= 0.01F) {
         return;
      }
      Font font = Minecraft.m_91087_().f_91062_;
      boolean left = leaf % 2 == 0;
      float wL = left ? 62.0F : 338.0F;
      float wR = left ? 302.0F : 578.0F;
      float centerX = (wL + wR) * 0.5F;
      int deep = Legends.NEW_KING.hand();
      // The card centre is 138 units from the spine on either page; the dip there lifts the text.
      double zCenter = Math.abs(centerX - 320.0);
      for (LegendChronicle.Line line : leaves().get(leaf).lines()) {
         if (line.kind() != LegendChronicle.Kind.OTHER_HAND) {
            continue;
         }
         double x = centerX - 320.0;
         double y = H / 2.0F - (line.y() - 24.0F);
         float[] ink = view.at(x, y, paperZ + dip(zCenter));
         float scale = view.scale * ink[2];
         float tw = font.m_92895_(line.text());
         HudPainter lamp = HudPainter.begin(graphics, true);
         lamp.glow(ink[0], ink[1] + 4.0F * scale, (tw * 0.7F + 14.0F) * scale, 11.0F * scale, deep, 0.3F * strength, 0.0F);
         lamp.end();
         PoseStack mv = graphics.m_280168_();
         mv.m_85836_();
         mv.m_252880_(ink[0], ink[1], 0.0F);
         mv.m_85841_(scale, scale, 1.0F);
         graphics.drawString(font, line.text(), -tw / 2.0F, 0.0F, TomeDraw.argb(deep, Math.max(0.05F, strength)), false);
         mv.m_85849_();
         graphics.m_280262_();
      }
   }

   /** The cover under the pages: a shadow, the board, its tooled border with corner studs, and the spine. */
   private static void boards(GuiGraphics graphics, View view, double zLow, double zHigh, float strength) {
      HudPainter mat = HudPainter.begin(graphics, false);
      double halfW = W + MARGIN;
      double halfH = H / 2.0 + MARGIN;

      float[] lamp = view.at(0.0, 0.0, 0.0);
      mat.glow(lamp[0], lamp[1] + 6.0F,
            (float) ((double) W * view.scale * 1.18), (float) ((double) H * view.scale * 0.66), 0, 0.6F * strength, 0.0F);
      // The board lies at z -2 under the page stacks; borders and studs at -1.9 sit just above it.
      quad(mat, view, -halfW, halfH, -2.0, halfW, halfH, -2.0, halfW, -halfH, -2.0, -halfW, -halfH, -2.0, 1775394, 920594, strength);
      double rim = 1.5 * 5.0;
      loop(mat, view, -W - rim, -H / 2.0 - rim, W + rim, H / 2.0 + rim,
            -1.9, 0.7F, 9202228, 0.6F * strength);
      loop(mat, view, -W - rim + 2.5, -H / 2.0 - rim + 2.5, W + rim - 2.5,
            H / 2.0 + rim - 2.5, -1.9, 0.4F, 9202228, 0.35F * strength);
      for (int px = -1; px <= 1; px += 2) {
         for (int py = -1; py <= 1; py += 2) {
            float[] cornerKit = view.at(px * (W + rim), py * (H / 2.0 + rim), -1.9);
            mat.diamond(cornerKit[0], cornerKit[1], 2.2F * cornerKit[2] * view.scale, 14268015, 0.8F * strength);
         }
      }
      // The spine is drawn at the taller stack's height, reaching 4 units past the top and bottom
      // of the pages.
      float[] upper = view.at(0.0, H / 2.0 + (7.5 - 3.5), Math.max(zLow, zHigh));
      float[] under = view.at(0.0, -(H / 2.0 + (7.5 - 3.5)), Math.max(zLow, zHigh));
      mat.line(upper[0], upper[1], under[0], under[1], 5.0F * view.scale, 328711, 0.9F * strength);
      for (float[] end : new float[][] { upper, under }) {
         mat.diamond(end[0], end[1], 4.5F * view.scale, 2.6F * view.scale, 0.0, 5909034, strength);
      }
      mat.end();
   }

   /** A rectangle outline at height z, drawn as four projected lines. */
   private static void loop(HudPainter mat, View view, double l, double b, double r, double t, double z, float width,
         int color, float alpha) {
      double[][] pts = { { l, b }, { r, b }, { r, t }, { l, t } };
      for (int i = 0; i < 4; i++) {
         float[] pa = view.at(pts[i][0], pts[i][1], z);
         float[] pb = view.at(pts[(i + 1) % 4][0], pts[(i + 1) % 4][1], z);
         mat.line(pa[0], pa[1], pb[0], pb[1], width * view.scale, color, alpha);
      }
   }

   private static void quad(HudPainter mat, View view, double x0, double y0, double z0, double x1, double y1,
         double z1, double x2, double y2, double z2, double x3, double y3, double z3, int top, int bottom, float a) {
      float[] p0 = view.at(x0, y0, z0);
      float[] p1 = view.at(x1, y1, z1);
      float[] p2 = view.at(x2, y2, z2);
      float[] p3 = view.at(x3, y3, z3);
      mat.quad(p0[0], p0[1], top, a, p1[0], p1[1], top, a, p2[0], p2[1], bottom, a, p3[0], p3[1], bottom, a);
   }

   /** The stacked page edges on one side, drawn from the bottom of the stack up. */
   private static void edges(GuiGraphics graphics, View view, int side, double depth, int written, float a) {
      HudPainter struts = HudPainter.begin(graphics, false);
      // Two to nine layers, one more per three leaves; 12 leaves give 6.
      int bundle = Mth.m_14045_(2 + written / 3, 2, 9);
      for (int s = bundle; s >= 1; s--) {
         // The bottom layer sits at z 0 and reaches furthest out, so each layer drawn above it
         // leaves a thinner rim showing.
         double z1 = depth - depth * s / bundle;
         double inset = s * 0.75;
         int shade = TomeDraw.mix(2762803, 789264, (float) s / (bundle + 1));
         double left = side < 0 ? -W - inset : 0.0;
         double right = side < 0 ? 0.0 : W + inset;
         quad(struts, view, left, H / 2.0, z1, right, H / 2.0, z1, right, -H / 2.0 - inset, z1, left, -H / 2.0 - inset, z1, shade, shade, a);
      }
      struts.end();
   }

   /** One page lying flat on its stack, textured with its leaf and, while burning, charred away. */
   private static void flat(Matrix4f model, View view, TextureTarget target, int side, double paperZ, float a,
         float depth, float pinY, int leaf) {
      if (depth >= 1.0F) {
         return;
      }
      begin(target);
      BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
      buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
      // A burning page is subdivided finer so the burn edge can follow its curve.
      int cols = depth > 0.0F ? 44 : ACROSS;
      int rows = depth > 0.0F ? 30 : DOWN;
      for (int i = 0; i < cols; i++) {
         double u0 = (double) i / cols;
         double u1 = (double) (i + 1) / cols;
         double x0 = side < 0 ? -W + W * u0 : W * u0;
         double x1 = side < 0 ? -W + W * u1 : W * u1;
         // Each column sinks by the dip at its distance from the spine.
         double z0 = paperZ + dip(Math.abs(x0));
         double z1 = paperZ + dip(Math.abs(x1));
         float s0 = light(Math.abs(x0), side);
         float s1 = light(Math.abs(x1), side);
         for (int j = 0; j < rows; j++) {
            // Texture v is 1 - v because render() puts canvas y 24, the page top, at texture v 1.
            double v0 = (double) j / rows;
            double v1 = (double) (j + 1) / rows;
            double y0 = H / 2.0 - H * v0;
            double y1 = H / 2.0 - H * v1;
            if (depth <= 0.0F) {
               vertex(buffer, model, view, x0, y0, z0, u0, 1.0 - v0, s0, a);
               vertex(buffer, model, view, x0, y1, z0, u0, 1.0 - v1, s0, a);
               vertex(buffer, model, view, x1, y1, z1, u1, 1.0 - v1, s1, a);
               vertex(buffer, model, view, x1, y0, z1, u1, 1.0 - v0, s1, a);
            } else {
               charred(buffer, model, view, x0, y0, z0, u0, 1.0 - v0, s0, a,
                     burning(Math.abs(x0), y0, depth, pinY, leaf));
               charred(buffer, model, view, x0, y1, z0, u0, 1.0 - v1, s0, a,
                     burning(Math.abs(x0), y1, depth, pinY, leaf));
               charred(buffer, model, view, x1, y1, z1, u1, 1.0 - v1, s1, a,
                     burning(Math.abs(x1), y1, depth, pinY, leaf));
               charred(buffer, model, view, x1, y0, z1, u1, 1.0 - v0, s1, a,
                     burning(Math.abs(x1), y0, depth, pinY, leaf));
            }
         }
      }
      BufferUploader.m_231202_(buffer.m_231175_());
      end();
   }

   /** A page vertex tinted toward ember red as it burns, faded out once burnt through. */
   private static void charred(BufferBuilder buffer, Matrix4f model, View view, double x, double y, double z, double u,
         double v, float shade, float a, float ash) {
      float ember = 1.0F - 0.9F * Mth.m_14036_(ash, 0.0F, 1.0F);
      // Alpha falls from full at ash 1 to zero at 1.5, where the paper counts as burnt through.
      float wisp = 1.0F - Mth.m_14036_((ash - 1.0F) / 0.5F, 0.0F, 1.0F);
      float r = shade * ember;
      // Green and blue take the ember factor twice, so the color reddens. At ash 0.5 the ember
      // factor is 0.55: red is 0.55 of shade, green and blue 0.30.
      float g = r * ember;
      float bl = r * ember;
      float[] proj = view.at(x, y, z);
      buffer.m_252986_(model, proj[0], proj[1], 0.0F).m_7421_((float) u, (float) v)
            .m_85950_(r, g, bl, a * wisp).m_5752_();
   }

   /** Page brightness at distance x from the spine: darker near the gutter, the left page a little dimmer. */
   private static float light(double x, int side) {
      float barrel = (float) (1.0 - 0.35 * Math.exp(-x / 14.0));
      return barrel * (side < 0 ? 0.98F : 1.0F);
   }

   private static void begin(TextureTarget target) {
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      // Vertices are projected on the CPU and all sent at z 0, so depth testing is off and draw
      // order alone decides what covers what. Culling is off because strips may wind either way.
      RenderSystem.disableDepthTest();
      RenderSystem.disableCull();
      RenderSystem.setShader(GameRenderer::m_172820_);
      RenderSystem.setShaderTexture(0, target.m_83975_());
   }

   private static void end() {
      RenderSystem.enableCull();
      RenderSystem.enableDepthTest();
   }

   private static void vertex(BufferBuilder buffer, Matrix4f model, View view, double x, double y, double z, double tu,
         double tv, float shade, float alpha) {
      float[] p = view.at(x, y, z);
      buffer.m_252986_(model, p[0], p[1], 0.0F).m_7421_((float) tu, (float) tv).m_85950_(shade, shade, shade, alpha).m_5752_();
   }

   /** A turning leaf, bent along its width, with each face drawn from its own page texture. */
   private static void leaf(Matrix4f model, GuiGraphics graphics, View view, int i, double pos, double zLow, double zHigh,
         float a) {
      // Turn i carries the left page of spread spreads-1-i on its front and the page before it on
      // its back, so turn 0 takes the last spread.
      int frontPage = 2 * (spreads - 1 - i);
      int backPage = frontPage - 1;
      double angle = angle(i, pos);
      double bending = bend(i);
      // The leaf's root rises from the left stack height to the right one as it turns.
      double leafZ = zLow + (zHigh - zLow) * angle / Math.PI;

      // Walk out from the spine in strips, each turned a little further than the last so the leaf curls.
      int bands = 6;
      int rings = 22;
      // stand is 1 when the leaf is upright. drape is 1 when flat and 0 when upright, so only a
      // lying leaf follows the dip.
      double stand = Math.sin(angle);
      double drape = Math.pow(1.0 - stand, 2.0);
      double[] px = new double[rings + 1];
      double[] pz = new double[rings + 1];
      double[] heading = new double[rings + 1];
      double x = 0.0;
      double z = leafZ;
      px[0] = 0.0;
      pz[0] = leafZ;
      for (int i2 = 0; i2 < rings; i2++) {
         // Strips further out turn more, by up to bend(i) radians at the tip. The curl is scaled
         // by stand, so a flat leaf stays flat. It is reversed in the opening, whose turns run the
         // other way.
         double surfaceAngle = Mth.m_14008_(angle + (forward ? -bending : bending) * stand * Math.pow((i2 + 0.5) / rings, 1.6), 0.0, Math.PI);
         heading[i2] = surfaceAngle;
         x += -Math.cos(surfaceAngle) * W / rings;
         z += Math.sin(surfaceAngle) * W / rings;
         px[i2 + 1] = x;
         // Near the ground the leaf follows the paper's dip toward the spine.
         pz[i2 + 1] = z + drape * dip(Math.abs(x));
      }
      heading[rings] = heading[rings - 1];

      // Each strip shows its front or its back depending on the winding of its projected corners.
      boolean[] front = new boolean[rings];
      for (int i2 = 0; i2 < rings; i2++) {
         float[] p0 = view.at(px[i2], H / 2.0, pz[i2]);
         float[] p1 = view.at(px[i2 + 1], H / 2.0, pz[i2 + 1]);
         float[] p2 = view.at(px[i2 + 1], -H / 2.0, pz[i2 + 1]);
         // This is the cross product of two projected edges; screen y grows downward.
         front[i2] = (p1[0] - p0[0]) * (p2[1] - p1[1]) - (p1[1] - p0[1]) * (p2[0] - p1[0]) < 0.0;
      }

      for (int pass = 0; pass < 2; pass++) {
         boolean pick = pass == 0;
         begin(page(pick ? frontPage : backPage));
         BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
         buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
         boolean any = false;
         for (int b = 0; b < rings; b++) {
            if (front[b] != pick) {
               continue;
            }
            any = true;
            double u0 = (double) b / rings;
            double u1 = (double) (b + 1) / rings;
            // Front faces are even left pages, whose spine side is at texture u 1. Back faces are
            // odd right pages, with the spine at u 0.
            double tu0 = pick ? 1.0 - u0 : u0;
            double tu1 = pick ? 1.0 - u1 : u1;
            // Shading blends from the previous strip's heading to this one's, so strip edges meet
            // without steps.
            float lo = shade(heading[Math.max(0, b - 1)], pick);
            float hi = shade(heading[b], pick);
            for (int c = 0; c < bands; c++) {
               double v0 = (double) c / bands;
               double v1 = (double) (c + 1) / bands;
               double y0 = H / 2.0 - H * v0;
               double y1 = H / 2.0 - H * v1;
               vertex(buffer, model, view, px[b], y0, pz[b], tu0, 1.0 - v0, lo, a);
               vertex(buffer, model, view, px[b], y1, pz[b], tu0, 1.0 - v1, lo, a);
               vertex(buffer, model, view, px[b + 1], y1, pz[b + 1], tu1, 1.0 - v1, hi, a);
               vertex(buffer, model, view, px[b + 1], y0, pz[b + 1], tu1, 1.0 - v0, hi, a);
            }
         }
         if (any) {
            BufferUploader.m_231202_(buffer.m_231175_());
         } else {
            // A begun buffer must be finished even when it is empty; its result is released
            // instead of drawn.
            buffer.m_231175_().m_231200_();
         }
         end();
      }
      // A faint highlight along the leaf's free edge.
      HudPainter oath = HudPainter.begin(graphics, true);
      float[] tipA = view.at(px[rings], H / 2.0, pz[rings]);
      float[] tipB = view.at(px[rings], -H / 2.0, pz[rings]);
      float curved = (float) Math.sin(angle);
      // The highlight vanishes when the leaf lies flat at angle 0 or pi.
      oath.line(tipA[0], tipA[1], tipB[0], tipB[1], 0.8F * view.scale, 16773328, 0.22F * curved * a);
      oath.end();
   }

   /** Brightness of a leaf strip from its heading, for the front or the back face. */
   private static float shade(double heading, boolean front) {
      double lift = Math.sin(heading);
      double roll = Math.cos(heading);
      if (!front) {
         lift = -lift;
         roll = -roll;
      }
      // A flat leaf's front face gets 0.42 + 0.62 * 0.9, about 0.98; its back gets 0.42.
      return (float) Mth.m_14008_(0.42 + 0.62 * Math.max(0.0, lift * -0.42 + roll * 0.9), 0.0, 1.0);
   }

   /** The shadow a turning leaf throws onto the page beneath it, strongest while it stands upright. */
   private static void shadow(GuiGraphics graphics, View view, double angle, double zLow, double zHigh, float a) {
      double degree = Math.sin(angle);
      if (degree < 0.02) {
         return;
      }
      // Before upright the shadow falls on the left page, after it on the right.
      boolean second = angle < Math.PI / 2;
      // Upright, the shadow reaches 0.25 * 1.1 of a page, about 76 units; near flat, it reaches
      // 1.1 pages.
      double reach = W * (0.25 + 0.75 * Math.abs(Math.cos(angle))) * 1.1;
      double z2 = second ? zLow : zHigh;

      HudPainter shade = HudPainter.begin(graphics, false);
      double leadingEdge = second ? -reach : reach;
      float[] seamTop = view.at(0.0, H / 2.0, z2 + dip(1.0));
      float[] seamBottom = view.at(0.0, -H / 2.0, z2 + dip(1.0));
      float[] tipTop = view.at(leadingEdge, H / 2.0, z2);
      float[] tipBottom = view.at(leadingEdge, -H / 2.0, z2);
      float alpha = (float) (0.45 * degree) * a;
      shade.quad(seamTop[0], seamTop[1], 0, alpha, tipTop[0], tipTop[1], 0, 0.0F, tipBottom[0], tipBottom[1], 0, 0.0F, seamBottom[0], seamBottom[1], 0, alpha);
      shade.end();
   }

   /** The shade along the spine on both pages. */
   private static void gutter(GuiGraphics graphics, View view, double zLeft, double zRight, float a) {
      HudPainter recess = HudPainter.begin(graphics, false);
      for (int side = -1; side <= 1; side += 2) {
         double base = side < 0 ? zLeft : zRight;
         float[] nearTop = view.at(0.0, H / 2.0, base + dip(0.0));
         float[] nearBottom = view.at(0.0, -H / 2.0, base + dip(0.0));
         float[] farTop = view.at(side * 16.0, H / 2.0, base + dip(16.0));
         float[] farBottom = view.at(side * 16.0, -H / 2.0, base + dip(16.0));
         int gutter = 460555;
         // Darkest at the spine and clear 16 units out, following the dip.
         recess.quad(nearTop[0], nearTop[1], gutter, 0.55F * a,
               farTop[0], farTop[1], gutter, 0.0F, farBottom[0], farBottom[1], gutter, 0.0F, nearBottom[0], nearBottom[1], gutter, 0.55F * a);
      }
      recess.end();
   }

   /** The bookmark ribbon lying on the right page near the spine and hanging out past its foot. */
   private static void ribbon(GuiGraphics graphics, View view, double paperZ, double pos, float a) {
      int segs = 18;
      float[] px = new float[segs + 1];
      float[] py = new float[segs + 1];
      float[] pw = new float[segs + 1];
      float[] pa = new float[segs + 1];
      int[] pc = new int[segs + 1];
      for (int i = 0; i <= segs; i++) {
         double t = (double) i / segs;
         // Runs from y 160, just past the page top at 157, down to -200, so it hangs 43 units
         // below the foot.
         double y = 160.0 - 360.0 * t;
         double x = 9.0 + 7.0 * t * t + 1.5 * Math.sin(t * 4.0 + pos * 0.03) + (y < -H / 2.0 ? 3.0 * Math.sin((-H / 2.0 - y) * 0.12 + pos * 0.05) : 0.0);
         // Past the page's foot the ribbon hangs down away from the paper.
         double zRun = y < -H / 2.0 ? paperZ - (-H / 2.0 - y) * 0.8 : paperZ + dip(x) + 0.5;
         float[] pt = view.at(x, y, zRun);
         px[i] = pt[0];
         py[i] = pt[1];
         pw[i] = 1.6F * view.scale;
         pc[i] = TomeDraw.mix(8003112, 3804178, (float) t);
         pa[i] = a;
      }
      HudPainter band = HudPainter.begin(graphics, false);
      band.stroke(px, py, pw, pc, pa, segs + 1);
      band.end();
   }

   /** A bright bloom with slowly turning rays rising over the left page. */
   private static void kindle(GuiGraphics graphics, View view, double paperZ, float depth, double pos, float a) {
      float[] heart = view.at(-138.0, 105.0, paperZ + 2.0 + 30.0F * depth);
      HudPainter bloom = HudPainter.begin(graphics, true);
      // At depth 0.5 the bloom reaches 75 units. Its 12 rays lie 30 degrees apart and turn by
      // 0.003 radians per tick; every other ray is 55% as long.
      float reach = (10.0F + 260.0F * depth * depth) * view.scale;
      bloom.glow(heart[0], heart[1], reach * 1.6F, 16771520, 0.35F * Math.min(1.0F, depth * 2.0F) * a);
      bloom.glow(heart[0], heart[1], reach, 16774360, Math.min(1.0F, 0.4F + depth) * a);
      bloom.glow(heart[0], heart[1], reach * 0.3F, 16777215, Math.min(1.0F, 0.3F + depth * 1.4F) * a);
      bloom.circle(heart[0], heart[1], reach * 0.55F, 1.2F * view.scale, 16773328, 0.25F * depth * a);
      for (int i = 0; i < 12; i++) {
         double branch = i * Math.PI / 6 + pos * 0.003;
         float length = (float) ((30.0F + 200.0F * depth) * view.scale * (i % 2 == 0 ? 1.0 : 0.55));
         bloom.radial(heart[0], heart[1], branch, reach * 0.3F, reach * 0.3F + length, 3.5F * view.scale, 16770736, 0.07F * depth * a);
         bloom.radial(heart[0], heart[1], branch, reach * 0.3F, reach * 0.3F + length * 0.7F, 1.0F * view.scale, 16773848, 0.12F * depth * a);
      }
      bloom.end();
   }
}
