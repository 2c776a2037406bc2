/*
 * Draws the client-side visuals for nail-based holds. These are nails that pin an entity, hovering
 * nail rings over trapped ground, and sky strikes with an optional field of drops. Callers queue
 * effects through the package-level methods (pin, heat, shatter, trap, endTrap, sky), which store
 * Pin, Trap and Sky records in static collections. On each AFTER_WEATHER stage the render pass
 * prunes expired records and keeps only the nearest visible pins. It then builds a Painter over
 * three batched buffers and turns every record into quads whose shape depends on the record's age
 * in ticks. A static heat value is set per pin during drawing and read by the Painter's colouring,
 * so it is only meaningful inside a pin's draw call.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.SoftFx;
import com.example.mymod.dragontongue.DragonFxBudget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Subscribed on the client event bus. The static initialiser also hands onRender to ShaderCompat's
 * late-pass replay, so render can be entered from both paths, and ShaderCompat.skipStage decides
 * when a call bails out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonHaltFx {
   static {
      // Runs once at class load, before any effect can be queued, so the replay hook exists from
      // the first frame.
      ShaderCompat.replayInLatePass(DragonHaltFx::onRender);
   }

   /**
    * The two render types differ in their transparency setting, and GLOW also writes to Bloom's
    * output target; solid nail faces and dark cracks go to STEEL, glows and beams to GLOW.
    */
   private static final RenderType STEEL = Types.steel();
   private static final RenderType GLOW = Types.glow();
   /**
    * One batching source with a dedicated builder per render type used here and a small fallback
    * builder; render ends each batch itself in its finally block, so vertices never carry over
    * between frames.
    */
   private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
      Map.of(
         STEEL,
         new BufferBuilder(32768),
         GLOW,
         new BufferBuilder(32768),
         SoftFx.ALPHA,
         new BufferBuilder(8192)
      ),
      new BufferBuilder(256)
   );
   /**
    * PALE and DEEP are the lit and shadowed ends of the cold steel colour that face() blends by
    * lighting; EDGE and WHITE tint glows, DUST the landing puffs, DARK the crack streaks.
    */
   private static final float[] PALE = new float[]{0.88F, 0.94F, 1.0F};
   private static final float[] DEEP = new float[]{0.13F, 0.18F, 0.3F};
   private static final float[] EDGE = new float[]{0.55F, 0.72F, 1.0F};
   private static final float[] WHITE = new float[]{0.95F, 0.98F, 1.0F};
   private static final float[] DUST = new float[]{0.62F, 0.6F, 0.56F};
   private static final float[] DARK = new float[]{0.03F, 0.04F, 0.06F};
   /**
    * Heated counterparts of PALE, DEEP and EDGE, blended in as heat goes from 0 to 1.
    */
   private static final float[] HOT_PALE = new float[]{1.0F, 0.7F, 0.3F};
   private static final float[] HOT_DEEP = new float[]{0.52F, 0.08F, 0.02F};
   private static final float[] HOT_EDGE = new float[]{1.0F, 0.42F, 0.1F};
   /**
    * Per-pin tint amount in [0, 1], set by draw(Painter, Pin, ...) and reset to 0 in its finally,
    * so traps and skies drawn afterwards always render cold.
    */
   private static float heat;
   private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
   /**
    * Fixed light direction, normalised once, used by face() for shading.
    */
   private static final Vec3 LIGHT = new Vec3(0.35, 0.86, 0.36).m_82541_();
   private static final double FALL = 2.0;
   private static final double GAP = 1.5;
   private static final int SKY_LANDS = 3;
   private static final int SKY_HOLD = 58;
   private static final double SKY_HIGH = 14.0;
   private static final double SKY_WIDE = 9.0;
   /**
    * Pins are held in a DragonFxBudget keyed by entity id; traps and skies are plain lists that
    * render trims once their fade-out has finished.
    */
   private static final DragonFxBudget.Active<DragonHaltFx.Pin> PINS = new DragonFxBudget.Active<>();
   private static final List<DragonHaltFx.Trap> TRAPS = new ArrayList<>();
   private static final List<DragonHaltFx.Sky> SKIES = new ArrayList<>();

   private DragonHaltFx() {
   }

   /**
    * Drops every queued effect at once; nothing is ended or faded out.
    */
   static void clear() {
      PINS.clear();
      TRAPS.clear();
      SKIES.clear();
   }

   // A giant nail dropped from the sky onto a spot, optionally with a field of drops.
   static void sky(Vec3 at, long now, boolean storm) {
      SKIES.add(new DragonHaltFx.Sky(at, now, storm));
   }

   /**
    * Stateless hash of seed and salt into [0, 1]: two multiply-xorshift rounds, then the low 16
    * bits divided by 65535. The same pair always yields the same value, which is what keeps each
    * nail's jitter stable from frame to frame without storing it.
    */
   private static double rnd(int seed, int salt) {
      int h = seed * -1640531535 + salt * -2048144789;
      h = (h ^ h >>> 15) * 739982445;
      return ((h ^ h >>> 12) & 65535) / 65535.0;
   }

   // Pins an entity with nails; a still-live pin of the same strength is extended instead.
   static void pin(Entity target, long now, int ticks, float charge) {
      // Pins farther than 64 blocks from the camera (4096 is 64 squared) are not created at all,
      // matching the 64.0 range passed to the budget in render.
      Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
      if (target.m_20238_(camera) > 4096.0) {
         return;
      }

      DragonHaltFx.Pin pin = PINS.get(target.m_19879_());
      // An existing pin is extended only if it is for the same entity, still inside its hold, not
      // broken, and the entity has moved at most 2 blocks (4.0 squared) from where the pin was
      // made. A charged hit (charge above 1) on a normal 3-nail pin fails this test and gets a
      // fresh 6-nail pin instead.
      if (pin != null
         && pin.on == target
         && now <= pin.start + pin.ticks
         && pin.brokenAt == Long.MAX_VALUE
         && pin.anchor.m_82557_(target.m_20182_()) <= 4.0
         && (charge <= 1.0F || pin.small || pin.nails.size() >= 6)) {
         // The hold end only moves later, never earlier. Example: start 100 and ticks 40 end at
         // 140; a call at now 130 with ticks 30 gives max(40, 130 + 30 - 100) = 60, so the pin now
         // ends at 160.
         pin.ticks = Math.max(pin.ticks, (int)(now + ticks - pin.start));
      } else {
         // The seed mixes entity id and start tick, so each new pin gets a different nail layout
         // while a running pin keeps its own.
         int seed = target.m_19879_() * 7919 + (int)now;
         Vec3 center = target.m_20182_();
         List<DragonHaltFx.Nail> nails = new ArrayList<>();
         // Non-living targets get one small nail at half height, leaning mostly upward with a
         // random horizontal tilt in ±0.5, its base set back 0.5 along the lean below that point.
         if (!(target instanceof LivingEntity)) {
            Vec3 hold = center.m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            Vec3 lean = new Vec3(rnd(seed, 1) - 0.5, 1.6, rnd(seed, 2) - 0.5).m_82541_();
            nails.add(new DragonHaltFx.Nail(hold.m_82546_(lean.m_82490_(0.5)), lean, 1.1, 0.045));
            PINS.offer(target.m_19879_(), new DragonHaltFx.Pin(target, nails, now, ticks, seed, true),
               candidate -> pinDistance(candidate, camera));
         } else {
            // Charged hits place 6 nails, otherwise 3; charge also raises reach by 1.35 and
            // thickens the nails from 0.085 to 0.11.
            int count = charge > 1.0F ? 6 : 3;
            // The ring sits 0.42 outside the entity's half width, so nails stand just clear of its
            // box.
            double ring = target.m_20205_() * 0.5 + 0.42;
            double begin = rnd(seed, 0) * Math.PI * 2.0;

            for (int i = 0; i < count; i++) {
               // Nails are evenly spaced around the ring from a random start angle, each jittered
               // by up to ±0.175 rad; with 3 nails the base spacing is 2π/3.
               double angle = begin + i * Math.PI * 2.0 / count + (rnd(seed, i + 10) - 0.5) * 0.35;
               Vec3 out = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
               // Leaning upward from the ring.
               Vec3 lean = out.m_82490_(0.26 + 0.1 * rnd(seed, i + 20)).m_82520_(0.0, 1.0, 0.0).m_82541_();
               // Nail bases sit slightly below the entity's feet level.
               Vec3 tip = center.m_82549_(out.m_82490_(ring)).m_82520_(0.0, -0.12, 0.0);
               // Example: height 1.8 gives 1.8 × 0.7 + 0.55 = 1.81, charged 2.44, then a per-nail
               // factor between 0.9 and 1.1.
               double reach = (target.m_20206_() * 0.7 + 0.55) * (charge > 1.0F ? 1.35 : 1.0) * (0.9 + 0.2 * rnd(seed, i + 30));
               nails.add(new DragonHaltFx.Nail(tip, lean, reach, charge > 1.0F ? 0.11 : 0.085));
            }

            // The budget receives the pin under the entity id, with camera distance as its
            // ranking.
            PINS.offer(target.m_19879_(), new DragonHaltFx.Pin(target, nails, now, ticks, seed, false),
               candidate -> pinDistance(candidate, camera));
         }
      }
   }

   // Tints the pin's nails toward the hot palette from hotAt on.
   static void heat(Entity target, long hotAt) {
      DragonHaltFx.Pin pin = PINS.get(target.m_19879_());
      // Only the first heat call for a pin counts; later calls cannot restart the ramp.
      if (pin != null && pin.on == target && pin.hotAt == Long.MAX_VALUE) {
         pin.hotAt = hotAt;
      }
   }

   // Marks the pin as broken: its nails fly off from then on.
   static void shatter(Entity target, long now) {
      DragonHaltFx.Pin pin = PINS.get(target.m_19879_());
      // Only the first shatter call counts, so the fly-off timing starts once.
      if (pin != null && pin.on == target && pin.brokenAt == Long.MAX_VALUE) {
         pin.brokenAt = now;
      }
   }

   // A ring of nails hovering over a patch of ground while the trap holds.
   static void trap(Vec3 at, double radius, long now, int ticks) {
      // The seed comes from the position and start tick, truncated to int, so traps at different
      // spots or times get different nail layouts.
      TRAPS.add(new DragonHaltFx.Trap(at, radius, now, now + ticks, (int)(at.f_82479_ * 31.0 + at.f_82481_ * 17.0) + (int)now));
   }

   /**
    * Ends every trap centred near the given point at the current tick, starting its 10-tick
    * rise-and-fade from now.
    */
   static void endTrap(Vec3 at, long now) {
      for (int i = 0; i < TRAPS.size(); i++) {
         DragonHaltFx.Trap t = TRAPS.get(i);
         // Traps that have already ended are skipped, which keeps their fade from restarting.
         if (t.at.m_82557_(at) < 2.5 && t.end > now) {
            // Trap is immutable, so the record is replaced with a copy whose end is now.
            TRAPS.set(i, new DragonHaltFx.Trap(t.at, t.radius, t.start, now, t.seed));
         }
      }
   }

   /**
    * Squared distance from the pin's creation-time anchor, not the entity's live position; used
    * for ranking, the detail decision and the extend check.
    */
   private static double pinDistance(DragonHaltFx.Pin pin, Vec3 camera) {
      return pin.anchor.m_82557_(camera);
   }

   @SubscribeEvent
   public static void onRender(RenderLevelStageEvent event) {
      // Times the whole render under the "halt" label for DragonPerfCheck.
      long started = DragonPerfCheck.start();
      render(event);
      DragonPerfCheck.cpu("halt", started);
   }

   private static void render(RenderLevelStageEvent event) {
      // Besides the stage filter, ShaderCompat can veto the pass; everything is drawn in
      // AFTER_WEATHER only.
      if (ShaderCompat.skipStage()) {
         return;
      } else if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
         return;
      } else if (!PINS.isEmpty() || !TRAPS.isEmpty() || !SKIES.isEmpty()) {
         Minecraft mc = Minecraft.m_91087_();
         if (mc.f_91073_ == null) {
            return;
         } else {
            float pt = event.getPartialTick();
            // Time is fractional ticks (game time plus partial tick), so every age below is a
            // double and animations stay smooth between ticks.
            double now = mc.f_91073_.m_46467_() + pt;
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            // Drop pins past their hold, broken ones after their fly-off, and those on vanished entities.
            PINS.removeIf(
               pin -> now > pin.start + pin.ticks + 14L
                  || pin.brokenAt != Long.MAX_VALUE && now > pin.brokenAt + 8L
                  || pin.on != null && (pin.on.m_213877_() || pin.on instanceof LivingEntity living && !living.m_6084_())
            );
            // Only the nearest visible pins are drawn.
            List<DragonHaltFx.Pin> live = DragonFxBudget.nearest(
               PINS.values(),
               pin -> pin.on == null || event.getFrustum() == null || event.getFrustum().m_113029_(pin.on.m_20191_().m_82377_(4.0, 16.0, 4.0)),
               pin -> pinDistance(pin, cam),
               pin -> pin.on == null ? pin.seed : pin.on.m_19879_(),
               24,
               64.0
            );
            // Budget culling may leave nothing to draw even though pins exist.
            if (live.isEmpty() && TRAPS.isEmpty() && SKIES.isEmpty()) {
               return;
            } else {
               PoseStack pose = event.getPoseStack();
               // Geometry is built in world coordinates, so the pose is shifted by minus the
               // camera position; the matching pop is in the finally block.
               pose.m_85836_();
               pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
               // LevelStageMatrix derives the matrix for this stage from the shifted pose, and
               // every vertex in the Painter goes through it.
               Matrix4f matrix = LevelStageMatrix.forStage(pose);
               // Dust goes to the soft-particle layer only when it is available.
               boolean soft = SoftFx.prepare(0.5F);
               // The dust buffer is null when soft particles are unavailable; blob() skips a null
               // buffer, so dust simply disappears in that case.
               DragonHaltFx.Painter paint = new DragonHaltFx.Painter(
                  matrix, BUFFERS.m_6299_(STEEL), BUFFERS.m_6299_(GLOW), soft ? BUFFERS.m_6299_(SoftFx.ALPHA) : null, cam, now
               );

               try {
                  for (int i = 0; i < live.size(); i++) {
                     DragonHaltFx.Pin pin = live.get(i);
                     // A pin queued for a later tick than the current frame has negative age and
                     // is skipped until it starts.
                     double age = now - pin.start;
                     if (age >= 0.0) {
                        // The pin's rank in the nearest-first list and its distance decide full
                        // detail versus the reduced three-nail look.
                        draw(paint, pin, age, pt, DragonFxBudget.detailed(i, pinDistance(pin, cam)));
                     }
                  }

                  Iterator<DragonHaltFx.Trap> traps = TRAPS.iterator();

                  while (traps.hasNext()) {
                     DragonHaltFx.Trap t = traps.next();
                     // Traps are removed 10 ticks after their end, when their fade-out in
                     // draw(Painter, Trap, ...) has reached zero.
                     if (now > t.end + 10L) {
                        traps.remove();
                     } else if (now >= t.start) {
                        draw(paint, t, now);
                     }
                  }

                  Iterator<DragonHaltFx.Sky> skies = SKIES.iterator();

                  while (skies.hasNext()) {
                     DragonHaltFx.Sky sky = skies.next();
                     // Skies are removed 92 ticks after start: a 58-tick hold, then 34 more so the
                     // drops can fall away after the strike nail has faded.
                     if (now > sky.start + 58L + 34L) {
                        skies.remove();
                     } else if (now >= sky.start) {
                        draw(paint, sky, now - sky.start);
                     }
                  }
               } finally {
                  // Pops the pose and ends each batch even when drawing throws; the soft batch is
                  // ended only when it was prepared for this frame.
                  pose.m_85849_();
                  BUFFERS.m_109912_(STEEL);
                  BUFFERS.m_109912_(GLOW);
                  if (soft) {
                     BUFFERS.m_109912_(SoftFx.ALPHA);
                  }
               }
            }
         }
      }
   }

   private static void draw(DragonHaltFx.Painter paint, DragonHaltFx.Pin pin, double age, float tt, boolean detailed) {
      // Negative while the pin is held; counts ticks since the hold ended afterwards.
      double hold = age - pin.ticks;
      // The tether target is the entity's position for tt raised to half its height (small pins)
      // or 0.62 of it. It is null once the entity is removed, which turns the tethers off.
      Vec3 anchor = pin.on != null && !pin.on.m_213877_()
         ? pin.on.m_20318_(tt).m_82520_(0.0, pin.on.m_20206_() * (pin.small ? 0.5 : 0.62), 0.0)
         : null;
      // Heat ramps from 0 to 1 over the 6 ticks after hotAt; with hotAt still at Long.MAX_VALUE it
      // stays 0.
      heat = pin.hotAt == Long.MAX_VALUE ? 0.0F : (float)Mth.m_14008_((paint.now - pin.hotAt) / 6.0, 0.0, 1.0);

      try {
         // brokenAt is Long.MAX_VALUE until shatter, so this branch is taken only after a shatter
         // whose tick has been reached.
         if (paint.now >= pin.brokenAt) {
            broken(paint, pin, (paint.now - pin.brokenAt) / 7.0, detailed);
         } else {
            nails(paint, pin, age, hold, anchor, detailed);
         }
      } finally {
         heat = 0.0F;
      }
   }

   // A broken pin: every nail flies outward along its lean and fades out.
   private static void broken(DragonHaltFx.Painter paint, DragonHaltFx.Pin pin, double q, boolean detailed) {
      // q runs from 0 to 1 over 7 ticks after the break; at 1 nothing is drawn while the pin waits
      // for removal.
      if (!(q >= 1.0)) {
         // Reduced detail draws up to three nails spread across the list: with 6 nails, j = 0, 1,
         // 2 picks indices 0, 2 and 4.
         int links = detailed ? pin.nails.size() : Math.min(3, pin.nails.size());

         for (int j = 0; j < links; j++) {
            int i = j * pin.nails.size() / links;
            DragonHaltFx.Nail nail = pin.nails.get(i);
            Vec3 fly = new Vec3(nail.lean.f_82479_, 0.0, nail.lean.f_82481_);
            // A nail leaning straight up has no horizontal direction, so it flies along +X instead
            // of normalising a zero vector.
            if (fly.m_82556_() < 1.0E-6) {
               fly = new Vec3(1.0, 0.0, 0.0);
            } else {
               fly = fly.m_82541_();
            }

            // Each nail is thrown between 1.6 and 2.5 blocks outward by the end of the fly-off.
            double whip = q * (1.6 + 0.9 * rnd(pin.seed, i + 400));
            // The vertical arc starts at +0.2, peaks near +0.53 around q ≈ 0.44, and returns to 0
            // at q = 1.
            Vec3 tip = nail.tip.m_82549_(fly.m_82490_(whip)).m_82520_(0.0, 1.5 * q - 1.7 * q * q + 0.2, 0.0);
            Vec3 lean2 = nail.lean.m_82549_(fly.m_82490_(q * (1.5 + 2.0 * rnd(pin.seed, i + 420)))).m_82541_();
            // Alpha falls as 1 - q²; settled -1 turns off the highlight sweep.
            paint.nail(new DragonHaltFx.Nail(tip, lean2, nail.length, nail.half), 0.0, (float)(1.0 - q * q), -1.0, detailed);
            // A white flash at each nail's base during the first half of the fly-off, fading to
            // zero at q = 0.5.
            if (detailed && q < 0.5) {
               paint.blob(paint.glow, nail.tip.m_82520_(0.0, 0.3, 0.0), 0.5 + q, WHITE, (float)(0.8 * (1.0 - q * 2.0)));
            }
         }
      }
   }

   private static void nails(DragonHaltFx.Painter paint, DragonHaltFx.Pin pin, double age, double hold, @Nullable Vec3 anchor, boolean detailed) {
      // The same three-nail subsampling as broken(), so both states pick the same nails.
      int links = detailed ? pin.nails.size() : Math.min(3, pin.nails.size());

      for (int k = 0; k < links; k++) {
         int i = k * pin.nails.size() / links;
         DragonHaltFx.Nail nail = pin.nails.get(i);
         // Nail i starts dropping at age 1.5·i and lands 2 ticks later, so the nails strike one
         // after another.
         double since = age - (2.0 + i * 1.5);
         // Leaving is staggered 0.8 ticks per nail after the hold ends, and each nail takes 5
         // ticks to fade and rise out.
         double fall = hold - i * 0.8;
         double leave = Mth.m_14008_(fall / 5.0, 0.0, 1.0);
         if (!(leave >= 1.0)) {
            float alpha = (float)(1.0 - leave * leave);
            double push;
            if (since < 0.0) {
               // Still dropping in from above, fading in.
               double fly = Mth.m_14008_((age - i * 1.5) / 2.0, 0.0, 1.0);
               if (fly <= 0.0) {
                  continue;
               }

               // The nail starts 6.5 plus its length out along its lean and closes in with an ease
               // (1 - fly²); alpha reaches full a third of the way down.
               push = (1.0 - fly * fly) * (6.5 + nail.length);
               alpha *= (float)Math.min(1.0, fly * 3.0);
            } else {
               // Landed: a small damped bounce, then sinking out as the hold ends.
               push = -0.07 * Math.exp(-since * 0.9) * Math.cos(since * 2.4) + leave * leave * (4.0 + nail.length);
            }

            // One highlight sweep after landing, then one every 70 ticks at a per-nail offset.
            double vent = since < 12.0 ? since / 7.0 : (since + rnd(pin.seed, i + 50) * 60.0) % 70.0 / 9.0;
            // settled -1 while falling turns off the sweep; since/7 puts the landing sweep in the
            // first 7 ticks after impact. Later, (since + offset) % 70 / 9 is below 1 for 9 of
            // every 70 ticks. Example: since 12 with rnd 0.5 gives 42 / 9 ≈ 4.7, so no sweep yet.
            paint.nail(nail, push, alpha, since < 0.0 ? -1.0 : vent, detailed);
            if (since < 0.0) {
               // While falling, a fading streak trails 2.2 blocks beyond the nail head.
               Vec3 tip = nail.tip.m_82549_(nail.lean.m_82490_(push));
               if (detailed) {
                  paint.beam(tip.m_82549_(nail.lean.m_82490_(nail.length)), tip.m_82549_(nail.lean.m_82490_(nail.length + 2.2)), nail.half * 2.2, EDGE, 0.3F * alpha, 0.0F);
               }
            } else {
               // First frame after landing: a refraction ring for the lead nail.
               if (i >= pin.struck) {
                  // struck counts nails that have landed, so the landing effects fire once per
                  // nail. Reduced detail still advances it past skipped indices.
                  pin.struck = i + 1;
                  if (detailed) {
                     // The ring fires only for the lead nail of a full pin and only within 2 ticks
                     // of landing, so a pin that first comes into detail later does not ripple.
                     if (i == 0 && !pin.small && since < 2.0) {
                        SceneRefraction.ring(nail.tip.m_82520_(0.0, 0.2, 0.0), 1.3, 6, 0.4F);
                     }
                  }
               }
               // A white impact flash over the first 5 ticks, growing by 0.1 per tick and fading
               // quadratically.
               if (detailed && since < 5.0) {
                  paint.blob(paint.glow, nail.tip.m_82520_(0.0, 0.14, 0.0), 0.34 + since * 0.1, WHITE, 0.7F * (float)Math.pow(1.0 - since / 5.0, 2.0) * alpha);
               }

               // Dust puffs around the landing point and a dark star of cracks.
               if (detailed && !pin.small) {
                  // Four puffs per nail over 14 ticks, drifting out from 0.15 to 0.65 and up from
                  // 0.2 to 0.55 while growing and fading.
                  if (since < 14.0) {
                     for (int d = 0; d < 4; d++) {
                        // Puff angles are seeded per nail and puff, so they stay fixed across
                        // frames.
                        double ang = rnd(pin.seed, i * 7 + d + 80) * Math.PI * 2.0;
                        double roll = since / 14.0;
                        Vec3 at = nail.tip.m_82520_(Math.cos(ang) * (0.15 + 0.5 * roll), 0.2 + 0.35 * roll, Math.sin(ang) * (0.15 + 0.5 * roll));
                        paint.blob(paint.dust, at, 0.16 + 0.3 * roll, DUST, (float)(0.4 * (1.0 - roll)) * alpha);
                     }
                  }
                  // The crack star fades in over the first 2 ticks after landing and fades with
                  // the nail as it leaves.
                  star(paint, nail.tip.m_82520_(0.0, 0.145, 0.0), pin.seed + i, alpha * (float)Math.min(1.0, since / 2.0));
               }

               // A thin tether from the nail head to the entity, with a slight sag and sway.
               if (detailed && anchor != null && leave < 0.4) {
                  // The tether starts at the nail head, which includes the bounce and rise offset.
                  Vec3 tip = nail.tip.m_82549_(nail.lean.m_82490_(nail.length + push));
                  // Over 2 ticks the tether's far end slides from the head to the anchor, and its
                  // mid-point sag drops from 0.3 to 0.
                  double slack = Math.min(1.0, since / 2.0);
                  Vec3 link = tip.m_82549_(anchor.m_82546_(tip).m_82490_(slack));
                  Vec3 mid = tip.m_82549_(link.m_82546_(tip).m_82490_(0.5))
                     .m_82520_(0.0, Math.sin(paint.now * 2.6 + i * 2.1) * 0.012 * Math.exp(-since * 0.05) - (1.0 - slack) * 0.3, 0.0);
                  // Tether alpha falls from 0.38 to 0 as leave approaches 0.4, so the tethers
                  // vanish early in the leave phase.
                  float fade = (float)(0.38 * (1.0 - leave / 0.4));
                  paint.beam(tip, mid, 0.013, WHITE, fade, fade);
                  paint.beam(mid, link, 0.013, WHITE, fade, fade);
                  paint.blob(paint.glow, link, 0.06, EDGE, 0.5F * fade * (float)slack);
               }
            }
         }
      }
   }

   // Sky strike: a giant nail drops onto the spot and branches out, then the optional drops.
   private static void draw(DragonHaltFx.Painter paint, DragonHaltFx.Sky sky, double age) {
      // The strike nail takes 3 ticks to drop; since counts ticks after impact.
      double since = age - 3.0;
      // The strike nail fades and rises out between age 58 and 66.
      double out = Mth.m_14008_((age - 58.0) / 8.0, 0.0, 1.0);
      if (out < 1.0) {
         Vec3 ground = sky.at;
         Vec3 cloud = sky.at.m_82520_(0.0, 14.0, 0.0);
         // A fixed nail pointing up, base 8 blocks above the ground and 11 long, so at rest it
         // spans ground + 8 to ground + 19.
         DragonHaltFx.Nail member = new DragonHaltFx.Nail(ground.m_82520_(0.0, 8.0, 0.0), UP, 11.0, 0.6);
         double descent = Mth.m_14008_(age / 3.0, 0.0, 1.0);
         // Before impact the offset eases from 44 down to 0. After impact there is a damped 0.45
         // bounce, then a rise of up to 48 as out goes to 1.
         double fall = since < 0.0 ? (1.0 - descent * descent) * 44.0 : -0.45 * Math.exp(-since * 0.7) * Math.cos(since * 1.9) + out * out * 48.0;
         // Alpha reaches full after the first tick of descent and falls as 1 - out².
         float alpha = (float)(Math.min(1.0, descent * 3.0) * (1.0 - out * out));
         // The sweep runs during the first 9 ticks after impact, then again for 10 ticks at the
         // start of every 64-tick cycle.
         paint.nail(member, fall, alpha, since < 0.0 ? -1.0 : since < 18.0 ? since / 9.0 : since % 64.0 / 10.0);
         // tip is the nail head, where the branches start.
         Vec3 tip = member.tip.m_82520_(0.0, member.length + fall, 0.0);
         if (since < 0.0) {
            // A falling streak 14 blocks long rises from the head and fades upward.
            paint.beam(tip, tip.m_82520_(0.0, 14.0, 0.0), member.half * 2.4, EDGE, 0.4F * alpha, 0.0F);
         } else {
            // The refraction ring at the cloud point is sent only once per strike.
            if (!sky.struck) {
               sky.struck = true;
               SceneRefraction.ring(cloud, 18.0, 12, 0.7F);
            }

            // A large white flash at the cloud point over the first 8 ticks, fading quadratically.
            if (since < 8.0) {
               float flash = (float)Math.pow(1.0 - since / 8.0, 2.0);
               paint.blob(paint.glow, cloud, 2.2 + since * 0.9, WHITE, 0.6F * flash);
            }

            // Eight branches grow from the nail head out to a ring around the cloud point.
            double grow = Math.min(1.0, since / 3.0);
            // Branch alpha follows 1 - out linearly.
            float branch = (float)(0.34 * (1.0 - out));

            for (int i = 0; i < 8; i++) {
               // The whole ring of eight branches is turned by one random angle per strike, with
               // even 45-degree spacing between branches.
               double angle = i * Math.PI / 4.0 + rnd(sky.seed, 7) * 3.0;
               // Each branch end moves from the head toward its point on a 9-block ring around the
               // cloud height over 3 ticks.
               Vec3 goal = tip.m_82549_(cloud.m_82520_(Math.cos(angle) * 9.0, 0.0, Math.sin(angle) * 9.0).m_82546_(tip).m_82490_(grow));
               // The mid-point sags 1.5 while growing and then keeps a slow, decaying sway.
               Vec3 bend = tip.m_82549_(goal.m_82546_(tip).m_82490_(0.5))
                  .m_82520_(0.0, Math.sin(paint.now * 2.2 + i * 1.7) * 0.03 * Math.exp(-since * 0.04) - (1.0 - grow) * 1.5, 0.0);
               paint.beam(tip, bend, 0.03, WHITE, branch, branch * 0.8F);
               paint.beam(bend, goal, 0.03, WHITE, branch * 0.8F, branch * 0.5F);
               paint.blob(paint.glow, goal, 0.22, EDGE, 0.5F * branch * (float)grow);
            }
         }
      }

      // The drops are drawn for the whole sky lifetime, even after the strike nail has faded,
      // until removal at 92 ticks.
      if (sky.rain) {
         // 340 drops are laid out from the sky's seed each frame; the salts 400, 800, 1200 and
         // 1600 keep each drop's values independent.
         int drops = 340;

         for (int i = 0; i < drops; i++) {
            double angle = rnd(sky.seed, i) * Math.PI * 2.0;
            // The square root of a uniform value makes the drops uniform over the area of a
            // 17-block disc rather than bunched at its centre.
            double dist = Math.sqrt(rnd(sky.seed, i + 400)) * 17.0;
            // Drops hang between 0.4 and 13.4 blocks above the spot.
            double y = sky.at.f_82480_ + 0.4 + rnd(sky.seed, i + 800) * 13.0;
            double fade = Math.min(1.0, age / 2.0);
            double len;
            if (since < 0.0) {
               // Before landing the drops hang higher.
               y -= since * 0.85;
               // During the 3-tick descent, drops sit up to 2.55 higher and are longer.
               len = 1.1;
            } else {
               // After impact each drop shrinks from about 1.22 to 0.62 long.
               len = 0.62 + 0.6 * Math.exp(-since * 1.3);
               // After the hold each drop falls away at its own random delay.
               double rise = age - 58.0 - 2.0 - rnd(sky.seed, i + 1200) * 6.0;
               // Each drop starts falling between 60 and 66 ticks after start, then accelerates
               // and stretches.
               if (rise > 0.0) {
                  y -= 0.07 * rise * rise + 0.15 * rise;
                  len += 0.16 * rise;
                  // Drops that have fallen more than 0.5 below the ground are not drawn.
                  if (y < sky.at.f_82480_ - 0.5) {
                     continue;
                  }

                  // Falling drops fade out over the last 2 blocks above the cutoff.
                  fade *= Mth.m_14008_((y - sky.at.f_82480_ + 0.5) / 2.0, 0.0, 1.0);
               }
            }

            // Drops closer than 0.8 to the camera are skipped.
            Vec3 drop = new Vec3(sky.at.f_82479_ + Math.cos(angle) * dist, y, sky.at.f_82481_ + Math.sin(angle) * dist);
            // Skip drops right at the camera; widen distant ones so they stay visible.
            double reach = drop.m_82554_(paint.camera);
            if (!(reach < 0.8)) {
               // Width grows with distance, 0.0024 per block with a floor of 0.02: at 50 blocks
               // the half-width is 0.12, while anything under about 8.3 blocks stays at 0.02.
               double ramp = Math.max(0.02, reach * 0.0024);
               Vec3 top = drop.m_82520_(0.0, len, 0.0);
               paint.strip(paint.steel, top, drop, ramp, PALE, 0.0F, (float)(0.8 * fade));
               paint.strip(paint.steel, drop.m_82520_(0.0, len * 0.35, 0.0), drop, ramp * 0.55, DEEP, 0.0F, (float)(0.5 * fade));
               // An occasional glint along a landed drop.
               if (!(since < 0.0)) {
                  // Each drop glints for 5 of every 120 ticks at its own offset, with a sine
                  // envelope.
                  double twinkle = (paint.now + rnd(sky.seed, i + 1600) * 120.0) % 120.0;
                  if (twinkle < 5.0) {
                     paint.beam(top, drop, ramp * 2.6, WHITE, 0.0F, (float)(0.8 * fade * Math.sin(twinkle / 5.0 * Math.PI)));
                  }
               }
            }
         }
      }
   }

   // Five dark streaks radiating from a nail's landing point.
   private static void star(DragonHaltFx.Painter paint, Vec3 base, int seed, float strength) {
      // Each streak falls in its own fifth of the circle with a random offset, and is 0.16 to 0.36
      // long.
      for (int i = 0; i < 5; i++) {
         double angle = (i + rnd(seed, i + 300)) * Math.PI * 2.0 / 5.0;
         double reach = 0.16 + 0.2 * rnd(seed, i + 310);
         Vec3 out = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
         // The base is 0.044 wide, perpendicular to the streak direction.
         Vec3 side = new Vec3(-out.f_82481_, 0.0, out.f_82479_).m_82490_(0.022);
         Vec3 tip = base.m_82549_(out.m_82490_(reach));
         // The quad is drawn opaque-ish at the base and with zero alpha at the doubled tip vertex,
         // so each crack tapers and fades outward.
         paint.v(paint.steel, base.m_82546_(side), DARK, 0.8F * strength);
         paint.v(paint.steel, base.m_82549_(side), DARK, 0.8F * strength);
         paint.v(paint.steel, tip, DARK, 0.0F);
         paint.v(paint.steel, tip, DARK, 0.0F);
      }
   }

   // Seven nails hovering in a slowly turning ring over the trapped ground.
   private static void draw(DragonHaltFx.Painter paint, DragonHaltFx.Trap trap, double age) {
      // The trap fades in over 8 ticks and out over 10 ticks after its end; below 0.01 nothing is
      // drawn.
      double since = age - trap.start;
      double out = Mth.m_14008_((age - trap.end) / 10.0, 0.0, 1.0);
      float fade = (float)(Math.min(1.0, since / 8.0) * (1.0 - out));
      if (!(fade <= 0.01F)) {
         int members = 7;

         for (int i = 0; i < members; i++) {
            // The whole ring turns 0.006 rad per tick.
            double angle = i * Math.PI * 2.0 / members + age * 0.006;
            // Each nail's distance from the centre is 55 to 90 percent of the trap radius, fixed
            // by the trap seed.
            double radius = trap.radius * (0.55 + 0.35 * rnd(trap.seed, i));
            // A slight bob while held; the nails rise away as the trap ends.
            double up = 2.6 + 0.5 * rnd(trap.seed, i + 20) + Math.sin(age * 0.05 + i) * 0.04 + out * 3.0;
            // The height is 2.6 to 3.1, with a 0.04 bob; the nails rise 3 more blocks during the
            // fade-out.
            Vec3 setAt = trap.at.m_82520_(Math.cos(angle) * radius, up, Math.sin(angle) * radius);
            // The sweep phase (age + 23·i) % 90 / 10 gives each nail a 10-tick sweep every 90
            // ticks, staggered 23 ticks apart.
            paint.nail(new DragonHaltFx.Nail(setAt, UP, 1.3, 0.075), 0.0, fade * 0.9F, (age + i * 23) % 90.0 / 10.0);
            // A faint line down to the ground below.
            paint.beam(setAt, new Vec3(setAt.f_82479_, trap.at.f_82480_ + 0.05, setAt.f_82481_), 0.01, EDGE, 0.14F * fade, 0.0F);
         }
      }
   }

   /**
    * Nail geometry: tip is the base point before any push offset, lean the direction along which
    * the nail extends and moves, length the shaft length, and half the half-width of its
    * cross-section.
    */
   private static final class Nail {
      final Vec3 tip;
      final Vec3 lean;
      final double length;
      final double half;

      Nail(Vec3 tip, Vec3 lean, double length, double half) {
         this.tip = tip;
         this.lean = lean;
         this.length = length;
         this.half = half;
      }
   }

   /**
    * Per-frame drawing helper holding the stage matrix, the three consumers, camera position and
    * fractional time; every primitive goes through v(), which clamps alpha into [0, 1].
    */
   private static final class Painter {
      private final Matrix4f matrix;
      private final VertexConsumer steel;
      private final VertexConsumer glow;
      @Nullable
      private final VertexConsumer dust;
      private final Vec3 camera;
      private final double now;

      Painter(
         Matrix4f matrix, VertexConsumer steel, VertexConsumer glow, @Nullable VertexConsumer dust, Vec3 camera, double now
      ) {
         this.matrix = matrix;
         this.steel = steel;
         this.glow = glow;
         this.dust = dust;
         this.camera = camera;
         this.now = now;
      }

      void v(VertexConsumer vc, Vec3 pos, float[] rgb, float alpha) {
         vc.m_252986_(this.matrix, (float)pos.f_82479_, (float)pos.f_82480_, (float)pos.f_82481_)
            .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(alpha, 0.0F, 1.0F))
            .m_5752_();
      }

      void v(VertexConsumer vc, Vec3 pos, float r, float g, float b, float alpha) {
         vc.m_252986_(this.matrix, (float)pos.f_82479_, (float)pos.f_82480_, (float)pos.f_82481_)
            .m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0F, 1.0F))
            .m_5752_();
      }

      /**
       * Emits one shaded quad into the steel buffer. Triangles are passed with a repeated vertex,
       * which is why a second normal is tried when the first cross product is degenerate; if both
       * are degenerate the face is dropped.
       */
      void face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha) {
         Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a));
         if (normal.m_82556_() < 1.0E-12) {
            normal = c.m_82546_(a).m_82537_(d.m_82546_(a));
            if (normal.m_82556_() < 1.0E-12) {
               return;
            }
         }

         // Shading uses the absolute dot product with LIGHT, so both sides of a face light alike;
         // it never drops below 0.12. Example: a face turned straight to the light gets shade 1.0
         // and pure PALE, or HOT_PALE at heat 1.
         float shade = 0.12F + 0.88F * (float)Math.pow(Math.abs(normal.m_82541_().m_82526_(DragonHaltFx.LIGHT)), 0.8);
         // Each channel first blends the cold and hot palettes by heat, then blends shadow to lit
         // by shade.
         float r = Mth.m_14179_(shade, Mth.m_14179_(DragonHaltFx.heat, DragonHaltFx.DEEP[0], DragonHaltFx.HOT_DEEP[0]), Mth.m_14179_(DragonHaltFx.heat, DragonHaltFx.PALE[0], DragonHaltFx.HOT_PALE[0]));
         float g = Mth.m_14179_(shade, Mth.m_14179_(DragonHaltFx.heat, DragonHaltFx.DEEP[1], DragonHaltFx.HOT_DEEP[1]), Mth.m_14179_(DragonHaltFx.heat, DragonHaltFx.PALE[1], DragonHaltFx.HOT_PALE[1]));
         float blue = Mth.m_14179_(shade, Mth.m_14179_(DragonHaltFx.heat, DragonHaltFx.DEEP[2], DragonHaltFx.HOT_DEEP[2]), Mth.m_14179_(DragonHaltFx.heat, DragonHaltFx.PALE[2], DragonHaltFx.HOT_PALE[2]));
         this.v(this.steel, a, r, g, blue, alpha);
         this.v(this.steel, b, r, g, blue, alpha);
         this.v(this.steel, c, r, g, blue, alpha);
         this.v(this.steel, d, r, g, blue, alpha);
      }

      /**
       * A camera-facing soft line drawn as two quads that share the centre line. Alpha is full
       * along the centre (alphaA at a, alphaB at b) and zero at both outer edges.
       */
      void beam(Vec3 a, Vec3 b, double halfWidth, float[] rgb, float alphaA, float alphaB) {
         Vec3 toCam = this.camera.m_82546_(a);
         // The side direction is perpendicular to both the segment and the view ray; it is skipped
         // when the segment is zero-length or points straight at the camera.
         Vec3 side = b.m_82546_(a).m_82537_(toCam);
         if (!(side.m_82556_() < 1.0E-10)) {
            Vec3 off = side.m_82541_().m_82490_(halfWidth);
            this.v(this.glow, a.m_82546_(off), rgb, 0.0F);
            this.v(this.glow, b.m_82546_(off), rgb, 0.0F);
            this.v(this.glow, b, rgb, alphaB);
            this.v(this.glow, a, rgb, alphaA);
            this.v(this.glow, a, rgb, alphaA);
            this.v(this.glow, b, rgb, alphaB);
            this.v(this.glow, b.m_82549_(off), rgb, 0.0F);
            this.v(this.glow, a.m_82549_(off), rgb, 0.0F);
         }
      }

      /**
       * Like beam but one quad with uniform alpha across its width, drawn into the given buffer;
       * alpha varies only along the length.
       */
      void strip(VertexConsumer vc, Vec3 a, Vec3 b, double halfWidth, float[] rgb, float alphaA, float alphaB) {
         Vec3 toCam = this.camera.m_82546_(a);
         Vec3 side = b.m_82546_(a).m_82537_(toCam);
         if (!(side.m_82556_() < 1.0E-10)) {
            Vec3 off = side.m_82541_().m_82490_(halfWidth);
            this.v(vc, a.m_82546_(off), rgb, alphaA);
            this.v(vc, b.m_82546_(off), rgb, alphaB);
            this.v(vc, b.m_82549_(off), rgb, alphaB);
            this.v(vc, a.m_82549_(off), rgb, alphaA);
         }
      }

      /**
       * A camera-facing disc of 10 wedges. Each wedge is a quad with the centre vertex repeated,
       * full alpha at the centre and zero at the rim. Null buffers, near-zero alpha, non-positive
       * radius and a centre at the camera are all skipped.
       */
      void blob(VertexConsumer vc, Vec3 center, double radius, float[] rgb, float alpha) {
         if (vc != null && !(alpha <= 0.004F) && !(radius <= 0.0)) {
            Vec3 toCam = this.camera.m_82546_(center);
            if (!(toCam.m_82556_() < 1.0E-6)) {
               Vec3 f = toCam.m_82541_();
               // When the view is straight up or down the cross product with UP vanishes, so +X is
               // used as the disc axis.
               Vec3 u = DragonHaltFx.UP.m_82537_(f);
               if (u.m_82556_() < 1.0E-6) {
                  u = new Vec3(1.0, 0.0, 0.0);
               } else {
                  u = u.m_82541_();
               }

               Vec3 v = f.m_82537_(u);
               int segments = 10;

               for (int i = 0; i < segments; i++) {
                  double a = i * Math.PI * 2.0 / segments;
                  double b = (i + 1) * Math.PI * 2.0 / segments;
                  this.v(vc, center, rgb, alpha);
                  this.v(vc, center.m_82549_(u.m_82490_(Math.cos(a) * radius)).m_82549_(v.m_82490_(Math.sin(a) * radius)), rgb, 0.0F);
                  this.v(vc, center.m_82549_(u.m_82490_(Math.cos(b) * radius)).m_82549_(v.m_82490_(Math.sin(b) * radius)), rgb, 0.0F);
                  this.v(vc, center, rgb, alpha);
               }
            }
         }
      }

      // One nail: a four-sided spike from base to head with a flared cap; detailed
      // ones also get an edge glow and, while settled is in (0, 1), a highlight sweep.
      void nail(DragonHaltFx.Nail nail, double push, float alpha, double flash) {
         this.nail(nail, push, alpha, flash, true);
      }

      /**
       * Builds the spike from base to neck, a flare cap beyond the head, and, in detail mode, an
       * edge glow, a glow at the barb and an optional sweep. Pass settled -1 (or any value outside
       * 0 to 1) for no sweep.
       */
      void nail(DragonHaltFx.Nail nail, double push, float alpha, double settled, boolean detail) {
         // push moves the whole nail along its lean: positive values lift it away (drop-in or
         // rise-out), small negative ones give the landing bounce.
         Vec3 base = nail.tip.m_82549_(nail.lean.m_82490_(push));
         Vec3 head = base.m_82549_(nail.lean.m_82490_(nail.length));
         Vec3 across = nail.lean.m_82537_(DragonHaltFx.UP);
         Vec3 sideA = across.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : across.m_82541_();
         Vec3 sideB = nail.lean.m_82537_(sideA).m_82541_();
         // A square cross-section at the head, built from two directions perpendicular to the lean
         // (+X when the lean is vertical).
         Vec3[] neck = new Vec3[]{
            head.m_82549_(sideA.m_82490_(nail.half)),
            head.m_82549_(sideB.m_82490_(nail.half)),
            head.m_82546_(sideA.m_82490_(nail.half)),
            head.m_82546_(sideB.m_82490_(nail.half))
         };
         // The barb sits 3.2 half-widths past the head, and the flare corners spread to 1.9 times
         // the neck offset, making the cap wider than the shaft.
         Vec3 barb = head.m_82549_(nail.lean.m_82490_(nail.half * 3.2));
         Vec3[] flare = new Vec3[4];

         for (int i = 0; i < 4; i++) {
            flare[i] = barb.m_82549_(neck[i].m_82546_(head).m_82490_(1.9));
         }

         // Four triangular sides run from base to neck, then four sides from neck to flare, closed
         // by the cap face.
         for (int f = 0; f < 4; f++) {
            Vec3 a = neck[f];
            Vec3 b = neck[(f + 1) % 4];
            this.face(base, a, b, base, alpha);
            this.face(a, flare[f], flare[(f + 1) % 4], b, alpha);
         }

         this.face(flare[0], flare[1], flare[2], flare[3], alpha);
         if (detail) {
            // The glow turns to the hot edge colour once heat passes 0.5, and grows wider and
            // brighter as heat rises.
            float[] cold = DragonHaltFx.heat > 0.5F ? DragonHaltFx.HOT_EDGE : DragonHaltFx.EDGE;
            this.beam(base, head, nail.half * (1.9 + 1.6 * DragonHaltFx.heat), cold, (0.03F + 0.3F * DragonHaltFx.heat) * alpha, (0.13F + 0.25F * DragonHaltFx.heat) * alpha);
            this.blob(this.glow, barb, nail.half * 3.2, cold, 0.24F * alpha);
            // The sweep is a short bright band centred at settled × length along the shaft,
            // peaking at settled 0.5.
            if (settled > 0.0 && settled < 1.0) {
               Vec3 sweep = base.m_82549_(nail.lean.m_82490_(nail.length * settled));
               float glare = (float)Math.sin(settled * Math.PI);
               this.beam(sweep, sweep.m_82546_(nail.lean.m_82490_(0.3)), nail.half * 1.7, DragonHaltFx.WHITE, 0.75F * alpha * glare, 0.0F);
               this.beam(sweep, sweep.m_82549_(nail.lean.m_82490_(0.3)), nail.half * 1.7, DragonHaltFx.WHITE, 0.75F * alpha * glare, 0.0F);
            }
         }
      }
   }

   /**
    * Per-entity pin state. anchor is the entity's position when the pin was made, or the first
    * nail's base with no entity. ticks can grow when the pin is extended; struck and the two event
    * ticks are updated as the pin animates.
    */
   private static final class Pin {
      @Nullable
      final Entity on;
      final List<DragonHaltFx.Nail> nails;
      final Vec3 anchor;
      final long start;
      int ticks;
      final int seed;
      final boolean small;
      int struck;
      // Both Long.MAX_VALUE until they happen.
      long hotAt = Long.MAX_VALUE;
      long brokenAt = Long.MAX_VALUE;

      Pin(@Nullable Entity on, List<DragonHaltFx.Nail> nails, long start, int ticks, int seed, boolean small) {
         this.on = on;
         this.nails = nails;
         this.anchor = on == null ? nails.get(0).tip : on.m_20182_();
         this.start = start;
         this.ticks = ticks;
         this.seed = seed;
         this.small = small;
      }
   }

   /**
    * Sky strike state; struck makes the refraction ring fire once, and rain enables the drop
    * field.
    */
   private static final class Sky {
      final Vec3 at;
      final long start;
      final int seed;
      final boolean rain;
      boolean struck;

      Sky(Vec3 at, long start, boolean rain) {
         this.at = at;
         this.start = start;
         // Same seed formula as trap(), mixing position and start tick.
         this.seed = (int)(at.f_82479_ * 31.0 + at.f_82481_ * 17.0) + (int)start;
         this.rain = rain;
      }
   }

   /**
    * Immutable trap record; endTrap replaces it with a copy to change the end.
    */
   private static final class Trap {
      final Vec3 at;
      final double radius;
      final long start;
      final long end;
      final int seed;

      Trap(Vec3 at, double radius, long start, long end, int seed) {
         this.at = at;
         this.radius = radius;
         this.start = start;
         this.end = end;
         this.seed = seed;
      }
   }

   /**
    * Subclassed only to reach RenderType's factory. Both types take the same vertex format and
    * QUADS mode with a 32768 buffer, without crumbling or sorting.
    */
   private static final class Types extends RenderType {
      private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufSize, boolean cr, boolean sort, Runnable setup, Runnable clear) {
         super(name, format, mode, bufSize, cr, sort, setup, clear);
      }

      static RenderType steel() {
         return RenderType.m_173215_(
            "dragon_tongue_halt_steel",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            false,
            RenderType.CompositeState.m_110628_()
               .m_173292_(RenderType.f_173104_)
               .m_110685_(RenderType.f_110139_)
               .m_110661_(RenderType.f_110110_)
               .m_110663_(RenderType.f_110113_)
               .m_110687_(RenderType.f_110115_)
               .m_110691_(false)
         );
      }

      /**
       * Differs from steel only in its transparency setting and its output target, Bloom.output(),
       * so these vertices feed the bloom pass.
       */
      static RenderType glow() {
         return RenderType.m_173215_(
            "dragon_tongue_halt_glow",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            false,
            RenderType.CompositeState.m_110628_()
               .m_173292_(RenderType.f_173104_)
               .m_110685_(RenderType.f_110136_)
               .m_110661_(RenderType.f_110110_)
               .m_110675_(Bloom.output())
               .m_110663_(RenderType.f_110113_)
               .m_110687_(RenderType.f_110115_)
               .m_110691_(false)
         );
      }
   }
}
