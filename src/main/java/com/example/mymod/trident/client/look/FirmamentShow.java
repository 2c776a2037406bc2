/*
 * Draws a client-side sky spectacle over a target point: a starry hole opens high above it, a
 * turning gun rig descends beneath the hole, three satellites aim beams at the ground, a charge
 * beam and a falling round join muzzle and ground, and a reticle marks the impact spot. Each
 * element works out its strength every frame from the GrandFrame timeline: phase, the firing tick
 * r0, and the landed and ended counters. The class has no mutable fields, so draw keeps no state
 * between frames. audio plays sounds at the ground point when the cast yields landing cues.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentSpear;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FirmamentShow implements GrandShow {

  /**
   * Colours are packed 0xRRGGBB values; each draw call supplies its alpha separately.
   */
  private static final int ICE = 0xDFFBFF;
  private static final int CYAN = 0x6FE8FF;
  private static final int BLUE = 0x2A7CFF;
  private static final int DEEP = 0x123A8C;
  private static final int WHITE = 0xFFFFFF;
  private static final int HEAT = 0xFF5A24;
  private static final int AMBER = 0xFFB040;
  private static final int HULL = 0x0B1018;
  private static final int PANEL = 0x0E1A2C;
  private static final int VOID = 0x010205;
  private static final int RED = 0xFF3030;

  private static final Palette PALETTE = new Palette(
      new float[] {0.05F, 0.08F, 0.17F},
      new float[] {0.025F, 0.04F, 0.1F},
      new float[] {0.008F, 0.015F, 0.05F},
      new float[] {0.2F, 0.45F, 0.75F},
      0x020814, 0xE8FBFF, 0x6FE8FF, 0xDFFBFF, true);

  /**
   * Heights are measured up from f.target. The hole's centre is 700 above it, a fully lowered
   * muzzle is 420 above it, and the barrel reaches BARREL further up, so a lowered rig spans 420
   * to 660, just under the hole.
   */
  private static final double HOLE = 700;
  private static final double HOLE_R = 270;
  private static final double MUZZLE = 420;
  private static final double BARREL = 240;

  private static final Vec3 X = new Vec3(1, 0, 0);
  private static final Vec3 Z = new Vec3(0, 0, 1);
  private static final Vec3 DOWN = new Vec3(0, -1, 0);

  @Override
  public Palette palette() {
    return PALETTE;
  }

  /**
   * Eases in over phase 2 to 20, then uses alive to fade between 20 and 50 ticks after landing, or
   * quickly after an early end.
   */
  private static float hole(GrandFrame f) {
    return SkyPen.smooth(SkyPen.span(f.phase, 2, 20)) * alive(f, 20, 50);
  }

  /**
   * Gives how far the rig has come down, from 0 stowed to 1 lowered. After landing it eases back
   * up over ticks 12 to 44; after an end without landing it rises linearly over 18 ticks. The
   * landed branch is checked first, so it wins when both are set.
   */
  private static float lowered(GrandFrame f) {
    float fall = SkyPen.smooth(SkyPen.span(f.phase, 10, 36));
    float rise = 0;
    if (f.landed >= 0) {
      rise = SkyPen.smooth(SkyPen.span(f.landed, 12, 44));
    } else if (f.ended >= 0) {
      rise = SkyPen.span(f.ended, 0, 18);
    }
    return fall * (1 - rise);
  }

  /**
   * Acts as a shared fade-out factor. An end takes precedence and fades over 14 ticks, ignoring
   * join and leave. After landing, each element fades between its own join and leave ticks, so
   * elements leave in a staggered order.
   */
  private static float alive(GrandFrame f, float join, float leave) {
    if (f.ended >= 0) {
      return 1 - SkyPen.span(f.ended, 0, 14);
    }
    if (f.landed >= 0) {
      return 1 - SkyPen.smooth(SkyPen.span(f.landed, join, leave));
    }
    return 1;
  }

  /**
   * Charge runs from phase 40 up to the firing tick r0 and drives barrel heat, coil glow and the
   * channel beam.
   */
  private static float charge(GrandFrame f) {
    return SkyPen.span(f.phase, 40, f.r0);
  }

  /**
   * Gives the round's flight progress from r0 to landsAt, cubed so it starts slow and speeds up.
   * Example: r0 60, landsAt 80, phase 70 gives 0.5, then 0.125. The max with 1 keeps the divisor
   * positive when landsAt is not after r0.
   */
  private static float round(GrandFrame f) {
    float r = Mth.m_14036_((f.phase - f.r0) / Math.max(1f, f.landsAt() - f.r0), 0, 1);
    return r * r * r;
  }

  // Muzzle sits high until lowered, and kicks upward briefly after firing.
  private static Vec3 muzzle(GrandFrame f) {
    // Example: when stowed (lowered 0) the muzzle is 420 + 560 = 980 above target; when fully
    // lowered it is 420. Recoil starts at 18 and drops to about 6.6 after 6 ticks.
    float recoil = f.phase >= f.r0 ? (float) Math.exp(-(f.phase - f.r0) / 6.0) * 18 : 0;
    return f.target.m_82520_(0, MUZZLE + (1 - lowered(f)) * (BARREL + 320) + recoil, 0);
  }

  @Override
  public void draw(GrandFrame f, SkyPen p) {
    if (f.over(60)) {
      return;
    }
    Matrix4f m = p.m;
    p.sky();

    float hole = hole(f);
    if (hole > 0.01F) {
      space(p, m, f, hole);
    }

    // The rig is fully opaque once lowered passes one third (for example lowered 0.2 gives 0.6),
    // and it fades between ticks 30 and 56 after landing.
    float rig = Math.min(1, lowered(f) * 3) * alive(f, 30, 56);
    if (rig > 0.01F) {
      gun(p, m, f, rig);
    }

    satellites(p, m, f);
    channel(p, m, f);

    // The survey reticle lies on the ground, so it alone is drawn after ground(). The final sky()
    // returns the pen to the mode draw set on entry.
    p.ground();
    survey(p, m, f);
    p.sky();
  }

  private static void space(SkyPen p, Matrix4f m, GrandFrame f, float l) {
    Vec3 c = f.target.m_82520_(0, HOLE, 0);
    // Radius grows with l from a quarter, 67.5, to the full 270.
    double r = HOLE_R * (0.25 + 0.75 * l);

    // The dark disc and its rim go in the shaded pass first, so the additive stars and rings drawn
    // next glow over them.
    VertexConsumer s = p.shade();
    SkyPen.disc(s, m, c, X, Z, r, VOID, 0.96F * l, 0.96F * l, 64);
    SkyPen.band(s, m, c, X, Z, r * 1.06, r * 0.12, DEEP, 0.55F * l, 64);
    p.end(SkyPen.SHADE);

    VertexConsumer q = p.add();
    // Scatters 160 stars over the disc. Each star draws angle, radius and brightness from separate
    // seeded hash streams, so the field looks the same on every frame of a cast. The square root
    // spreads stars evenly by area instead of bunching them at the centre.
    for (int i = 0; i < 160; i++) {
      double ang = SkyPen.hash(f.seed + i * 3L) * Math.PI * 2;
      double rad = Math.sqrt(SkyPen.hash(f.seed + i * 5L)) * r * 0.93;
      // Stars sit 1 unit below the disc centre and the rings below sit 2 to 5 units lower, so each
      // additive layer lies just beneath the dark disc.
      Vec3 s0 = c.m_82520_(Math.cos(ang) * rad, -1, Math.sin(ang) * rad);
      float b = SkyPen.hash(f.seed + i * 7L);
      float tw = 0.7F + 0.3F * Mth.m_14031_(f.phase * (0.2F + b) + i);
      // Brightness picks the tint: above 0.9 warm, above 0.75 bluish, otherwise white. Only stars
      // above 0.93 get the extra cross flare.
      int c0 = b > 0.9F ? 0xFFE6C8 : b > 0.75F ? 0xC8DCFF : WHITE;
      JudgmentSpear.soft(q, m, s0, X, Z, 0.9F + 2.4F * b * b, c0, (0.35F + 0.6F * b) * tw * l);
      if (b > 0.93F) {
        JudgmentSpear.star(q, m, s0, f.left, f.up, 6 + 6 * b, 0.4F * l * tw);
      }
    }
    SkyPen.band(q, m, c.m_82520_(0, -2, 0), X, Z, r, r * 0.02, ICE, 0.75F * l, 128);
    SkyPen.band(q, m, c.m_82520_(0, -3, 0), X, Z, r * 1.02, r * 0.09, CYAN, 0.32F * l, 128);
    SkyPen.band(q, m, c.m_82520_(0, -5, 0), X, Z, r * 1.1, r * 0.3, BLUE, 0.12F * l, 96);
    p.end(SkyPen.ADD);
  }

  private static void gun(SkyPen p, Matrix4f m, GrandFrame f, float rig) {
    // top is the muzzle, the lower end, and bot is BARREL units above it. Negative y offsets from
    // bot therefore move down toward the muzzle.
    Vec3 top = muzzle(f);
    Vec3 bot = top.m_82520_(0, BARREL, 0);
    float charge = charge(f);
    // This recoil peaks at 1 and decays faster, with a 4-tick time constant, than the 18-unit kick
    // in muzzle.
    float recoil = f.phase >= f.r0 ? (float) Math.exp(-(f.phase - f.r0) / 4.0) : 0;
    // The whole rig turns slowly with phase. Every hull, fin, arm and light angle adds this yaw,
    // so all parts rotate together.
    double yaw = f.phase * 0.004;
    int n = 8;
    double h = 11;

    VertexConsumer s = p.shade();
    // Builds an octagonal barrel of radius h with alternating hull and panel colours.
    for (int i = 0; i < n; i++) {
      double a0 = yaw + i * Math.PI * 2 / n;
      double a1 = yaw + (i + 1) * Math.PI * 2 / n;
      Vec3 r0 = new Vec3(Math.cos(a0) * h, 0, Math.sin(a0) * h);
      Vec3 r1 = new Vec3(Math.cos(a1) * h, 0, Math.sin(a1) * h);
      SkyPen.quad(s, m, top.m_82549_(r0), top.m_82549_(r1),
          bot.m_82549_(r1), bot.m_82549_(r0), i % 2 == 0 ? HULL : PANEL, 0.97F * rig, 0.97F * rig, 0.97F * rig, 0.97F * rig);
    }
    // Adds four fins at 45 degrees between the arms. Each is a quad reaching out to 86 and 70
    // units, between 40 and 170 below bot.
    for (int i = 0; i < 4; i++) {
      double a = yaw + Math.PI / 4 + i * Math.PI / 2;
      Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
      Vec3 b0 = bot.m_82520_(0, -40, 0).m_82549_(dir.m_82490_(h));
      Vec3 b1 = bot.m_82520_(0, -170, 0).m_82549_(dir.m_82490_(h));
      SkyPen.quad(s, m, b0, bot.m_82520_(0, -58, 0).m_82549_(dir.m_82490_(86)),
          bot.m_82520_(0, -150, 0).m_82549_(dir.m_82490_(70)), b1, HULL, 0.95F * rig, 0.95F * rig, 0.95F * rig, 0.95F * rig);
    }
    Vec3 fwd = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
    Vec3 rt = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    // Adds two opposite arms, s2 -1 and 1, each 190 long and 44 wide along the yaw direction.
    for (int s2 : new int[] {-1, 1}) {
      Vec3 r0 = bot.m_82520_(0, -18, 0).m_82549_(fwd.m_82490_(18 * s2));
      Vec3 r1 = r0.m_82549_(fwd.m_82490_(190 * s2));
      SkyPen.quad(s, m, r0.m_82549_(rt.m_82490_(-22)), r1.m_82549_(rt.m_82490_(-22)),
          r1.m_82549_(rt.m_82490_(22)), r0.m_82549_(rt.m_82490_(22)), PANEL, 0.95F * rig, 0.95F * rig, 0.95F * rig, 0.95F * rig);
    }

    SkyPen.disc(s, m, top.m_82520_(0, 6, 0), X, Z, 26, HULL, 0.95F * rig, 0.95F * rig, 32);
    p.end(SkyPen.SHADE);

    VertexConsumer q = p.add();
    // Glowing seams run along every other barrel edge, four in all.
    for (int i = 0; i < n; i += 2) {
      double a = yaw + i * Math.PI * 2 / n;
      Vec3 spoke = new Vec3(Math.cos(a) * h, 0, Math.sin(a) * h);
      JudgmentSpear.ribbon(q, m, top.m_82549_(spoke), bot.m_82549_(spoke), 0.35F, CYAN, 0.35F * rig, f.eye);
    }
    for (int s2 : new int[] {-1, 1}) {
      Vec3 r0 = bot.m_82520_(0, -18, 0).m_82549_(fwd.m_82490_(18 * s2));
      // Draws 13 rungs, j from 0 to 12 inclusive, so both ends of each arm get one.
      for (int j = 0; j <= 12; j++) {
        Vec3 p0 = r0.m_82549_(fwd.m_82490_(190 * s2 * j / 12.0));
        JudgmentSpear.ribbon(q, m, p0.m_82549_(rt.m_82490_(-22)), p0.m_82549_(rt.m_82490_(22)),
            0.25F, BLUE, 0.4F * rig, f.eye);
      }
      Vec3 p1 = r0.m_82549_(fwd.m_82490_(190 * s2));
      JudgmentSpear.ribbon(q, m, r0.m_82549_(rt.m_82490_(-22)), p1.m_82549_(rt.m_82490_(-22)), 0.3F, CYAN, 0.45F * rig, f.eye);
      JudgmentSpear.ribbon(q, m, r0.m_82549_(rt.m_82490_(22)), p1.m_82549_(rt.m_82490_(22)), 0.3F, CYAN, 0.45F * rig, f.eye);
      // Tip lights blink for 2 ticks in every 20. The right arm is shifted by 10 ticks, so its red
      // light alternates with the left white one.
      boolean lit = ((int) f.phase + (s2 > 0 ? 10 : 0)) % 20 < 2;
      JudgmentSpear.soft(q, m, p1, f.left, f.up, lit ? 9 : 3, s2 > 0 ? RED : WHITE, (lit ? 0.95F : 0.3F) * rig);
    }

    // Fin heat follows charge, capped at 0.85, until recoil after firing exceeds it.
    float hot = Math.max(charge * 0.85F, recoil) * rig;
    for (int i = 0; i < 4; i++) {
      double a = yaw + Math.PI / 4 + i * Math.PI / 2;
      Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
      for (int j = 0; j < 6; j++) {
        double y = -60 - j * 18;
        Vec3 p0 = bot.m_82520_(0, y, 0).m_82549_(dir.m_82490_(h + 2));
        Vec3 p1 = bot.m_82520_(0, y + 4, 0).m_82549_(dir.m_82490_(70 + (j < 3 ? 10 : 0)));
        JudgmentSpear.taper(q, m, p0, p1, 2.2F, 0.6F, j % 2 == 0 ? HEAT : AMBER, 0.55F * hot, 0.08F * hot, f.eye);
      }
      JudgmentSpear.soft(q, m, bot.m_82520_(0, -100, 0).m_82549_(dir.m_82490_(40)),
          f.left, f.up, 46, HEAT, 0.18F * hot);
    }

    // Twelve coil rings run along the barrel, lit by a highlight that wraps t0 from 0 to 1 faster
    // as charge rises. Each ring glows by its gaussian distance from t0; for example d 0.1 gives
    // exp(-1.2), about 0.3. The second term lifts every ring in the last 8 ticks before firing,
    // and recoil dims them by up to 60 percent.
    int m2 = 12;
    double spd = 0.04 + 0.5 * charge * charge;
    double t0 = f.phase * spd % 1;
    for (int j = 0; j < m2; j++) {
      float tt = (float) j / (m2 - 1);
      Vec3 c = bot.m_82520_(0, -BARREL * (0.06 + 0.9 * tt), 0);
      double d = Math.abs(tt - t0);
      float g = Math.max((float) Math.exp(-d * d * 120) * Math.min(1, 0.3F + 1.6F * charge),
          (0.2F + 0.7F * SkyPen.smooth(SkyPen.span(f.phase, f.r0 - 8, f.r0))) * charge) * rig * (1 - 0.6F * recoil);
      SkyPen.band(q, m, c, X, Z, h + 6, 1.6, j % 3 == 0 ? ICE : CYAN, 0.9F * g, 32);
      SkyPen.band(q, m, c, X, Z, h + 8, 6, BLUE, 0.35F * g, 32);
    }

    // Breech effects build from tick 44 to firing. They also appear during recoil even when breech
    // is zero.
    float breech = SkyPen.smooth(SkyPen.span(f.phase, 44, f.r0)) * rig;
    if (breech > 0.01F || recoil > 0.01F) {
      Vec3 mouth = top.m_82520_(0, -4, 0);
      for (int j = 0; j < 6; j++) {
        // Forms a hexagon that turns six times faster than the rig, in the opposite direction, and
        // tightens from radius 30 to 22 as breech rises.
        double a0 = -yaw * 6 + j * Math.PI / 3;
        double a1 = a0 + Math.PI / 3;
        double r = 30 - 8 * breech;
        JudgmentSpear.ribbon(q, m, mouth.m_82520_(Math.cos(a0) * r, 0, Math.sin(a0) * r),
            mouth.m_82520_(Math.cos(a1) * r, 0, Math.sin(a1) * r), 0.6F, CYAN, 0.8F * breech, f.eye);
      }
      // 28 streaks spiral inward, each looping its own ph from 0 to 1. Each moves from radius 94
      // to 4 and is brightest mid-path through sin(ph*pi).
      for (int j = 0; j < 28; j++) {
        float ph = (float) ((f.phase * 0.06 + SkyPen.hash(f.seed + j * 7L)) % 1);
        double a0 = j * Math.PI * 2 / 28 + yaw * 8;
        double r = 90 * (1 - ph) + 4;
        Vec3 p0 = mouth.m_82520_(Math.cos(a0) * r, 6 * (1 - ph), Math.sin(a0) * r);
        Vec3 p1 = mouth.m_82520_(Math.cos(a0 + 0.2) * (r - 16), 5 * (1 - ph), Math.sin(a0 + 0.2) * (r - 16));
        JudgmentSpear.taper(q, m, p0, p1, 0.2F, 0.9F, ICE, 0, 0.75F * breech * Mth.m_14031_(ph * 3.1415927F), f.eye);
      }
      JudgmentSpear.soft(q, m, mouth, f.left, f.up, 14 + 20 * breech, ICE, 0.9F * breech);
      JudgmentSpear.soft(q, m, mouth, f.left, f.up, 40 + 40 * breech, BLUE, 0.4F * breech);
      if (recoil > 0.01F) {
        JudgmentSpear.soft(q, m, mouth, f.left, f.up, 40 + 160 * recoil, WHITE, 0.9F * recoil);
        // Adds a flare along f.left, 540 to 900 long depending on recoil.
        Vec3 ln = f.left.m_82490_(900 * (0.6 + 0.4 * recoil));
        JudgmentSpear.taper(q, m, mouth.m_82546_(ln), mouth, 0, 9 * recoil, CYAN, 0, 0.85F * recoil, f.eye);
        JudgmentSpear.taper(q, m, mouth.m_82549_(ln), mouth, 0, 9 * recoil, CYAN, 0, 0.85F * recoil, f.eye);
        JudgmentSpear.taper(q, m, mouth.m_82546_(ln.m_82490_(0.5)), mouth.m_82549_(ln.m_82490_(0.5)),
            1.4F * recoil, 1.4F * recoil, WHITE, 0.7F * recoil, 0.7F * recoil, f.eye);
        // Four shock rings start 1.5 ticks apart. Each expands and sinks during the 10 ticks after
        // its start and is skipped outside that window.
        for (int j = 0; j < 4; j++) {
          float rr = SkyPen.span(f.phase - f.r0 - j * 1.5F, 0, 10);
          if (rr <= 0 || rr >= 1) {
            continue;
          }
          Vec3 c = mouth.m_82520_(0, -6 - 24 * rr - j * 10, 0);
          SkyPen.band(q, m, c, X, Z, 20 + 120 * SkyPen.easeOut(rr), 3 + 8 * rr, ICE,
              0.6F * (1 - rr) * (1 - rr), 64);
        }
      }
    }
    p.end(SkyPen.ADD);
  }

  private static void satellites(SkyPen p, Matrix4f m, GrandFrame f) {
    // Satellites appear over ticks 12 to 24 and are the first to fade after landing, over ticks 0
    // to 16.
    float verge = SkyPen.smooth(SkyPen.span(f.phase, 12, 24)) * alive(f, 0, 16);
    if (verge <= 0.01F) {
      return;
    }
    float sweep = SkyPen.smooth(SkyPen.span(f.phase, 30, 46));
    VertexConsumer q = p.add();
    Vec3 ground = f.ground();
    for (int i = 0; i < 3; i++) {
      // Places three satellites 120 degrees apart, turned by a seed-dependent angle, 360 out and
      // at 420, 460 or 500 up.
      double a = i * Math.PI * 2 / 3 + SkyPen.hash(f.seed + 5) * Math.PI;
      Vec3 s0 = f.target.m_82520_(Math.cos(a) * 360, 420 + i * 40, Math.sin(a) * 360);
      Vec3 tang = new Vec3(-Math.sin(a), 0, Math.cos(a));
      JudgmentSpear.ribbon(q, m, s0.m_82549_(tang.m_82490_(-10)), s0.m_82549_(tang.m_82490_(10)),
          2.2F, BLUE, 0.5F * verge, f.eye);
      JudgmentSpear.soft(q, m, s0, f.left, f.up, 4, ICE, 0.9F * verge);
      // Adds a red blink for 2 of every 16 ticks, staggered 7 ticks per satellite.
      if (((int) f.phase + i * 7) % 16 < 2) {
        JudgmentSpear.soft(q, m, s0, f.left, f.up, 10, RED, 0.8F * verge);
      }
      // The beam spot wanders up to 26 units from the ground point and settles on it as sweep
      // reaches 1 over ticks 30 to 46. Colours switch from red to ice and cyan once sweep passes
      // 0.5, and the pulse holds steady above 0.9.
      double scatter = 26 * (1 - sweep);
      Vec3 at = ground.m_82520_(Math.sin(f.phase * 0.31 + i * 2.1) * scatter,
          0.2, Math.cos(f.phase * 0.27 + i * 1.3) * scatter);
      float pulse = sweep > 0.9F ? 1 : 0.6F + 0.4F * Mth.m_14031_(f.phase * 2.3F + i);
      // After firing, the beams fade out over 6 ticks.
      float fall = verge * (f.phase < f.r0 ? 1 : 1 - SkyPen.span(f.phase, f.r0, f.r0 + 6));
      JudgmentSpear.ribbon(q, m, s0, at, 0.12F + 0.12F * sweep, sweep > 0.5F ? ICE : RED, 0.55F * fall * pulse, f.eye);
      JudgmentSpear.ribbon(q, m, s0, at, 0.6F, sweep > 0.5F ? CYAN : 0xFF6060, 0.12F * fall, f.eye);
      JudgmentSpear.soft(q, m, at, X, Z, 1.6F + 1.2F * sweep, sweep > 0.5F ? ICE : RED, 0.85F * fall);
    }
    p.end(SkyPen.ADD);
  }

  private static void channel(SkyPen p, Matrix4f m, GrandFrame f) {
    // Returns early only when charge is negligible and the round has not been fired, so the
    // falling round still draws.
    float charge = charge(f) * alive(f, 0, 8);
    float rig = lowered(f);
    if (charge <= 0.01F && f.phase < f.r0) {
      return;
    }
    Vec3 top = muzzle(f);
    Vec3 gnd = f.ground();
    VertexConsumer q = p.add();

    // The pre-fire beam reaches full strength only once the rig is half lowered.
    float pre = SkyPen.smooth(charge) * Math.min(1, rig * 2);
    JudgmentSpear.taper(q, m, top, gnd, 7, 3, BLUE, 0.12F * pre, 0.05F * pre, f.eye);
    JudgmentSpear.taper(q, m, top, gnd, 0.6F, 0.4F, CYAN, 0.35F * pre, 0.2F * pre, f.eye);

    // During flight the tip sits at fraction k of the way from muzzle to ground, with a bright
    // trail over the last quarter of that path.
    if (f.phase >= f.r0 && f.landed < 0) {
      float k = round(f);
      Vec3 tip = top.m_165921_(gnd, k);
      JudgmentSpear.taper(q, m, top.m_165921_(gnd, Math.max(0, k - 0.25F)), tip, 0.4F, 2.6F, WHITE, 0.2F, 1, f.eye);
      JudgmentSpear.taper(q, m, top, tip, 3, 6, CYAN, 0.2F, 0.7F, f.eye);
      JudgmentSpear.soft(q, m, tip, f.left, f.up, 10, ICE, 0.95F);
      JudgmentSpear.soft(q, m, tip, f.left, f.up, 34, CYAN, 0.5F);
      // Up to six rings trail the tip in steps of 0.05, widening and fading with distance. The
      // loop stops at the first ring that would be at or behind the muzzle.
      for (int i = 1; i <= 6; i++) {
        float ring = k - i * 0.05F;
        if (ring <= 0) {
          break;
        }
        Vec3 c = top.m_165921_(gnd, ring);
        SkyPen.band(q, m, c, X, Z, 4 + 5 * i, 1 + 0.5 * i, ICE, 0.45F * (1 - i / 7F), 32);
      }
    }
    p.end(SkyPen.ADD);
  }

  private static void survey(SkyPen p, Matrix4f m, GrandFrame f) {
    // The reticle fades in over ticks 16 to 28 and clears fast: within 3 ticks of landing or 6
    // ticks of an end.
    float render = SkyPen.smooth(SkyPen.span(f.phase, 16, 28));
    float axis = 1;
    if (f.landed >= 0) {
      axis = 1 - SkyPen.span(f.landed, 0, 3);
    } else if (f.ended >= 0) {
      axis = 1 - SkyPen.span(f.ended, 0, 6);
    }
    float l = render * axis;
    if (l <= 0.01F) {
      return;
    }
    Vec3 o = f.ground().m_82520_(0, 0.2, 0);
    float coalesce = SkyPen.smooth(SkyPen.span(f.phase, 46, 56));
    // Radius shrinks from 64 to 34 over ticks 28 to 46. Coalescing over ticks 46 to 56 then cuts
    // it by 55 percent, to about 15.3.
    double r = Mth.m_14179_(SkyPen.smooth(SkyPen.span(f.phase, 28, 46)), 64F, 34F) * (1 - 0.55 * coalesce);
    int co = SkyPen.mix(CYAN, ICE, coalesce);

    VertexConsumer q = p.add();
    // Draws four rings at quarter steps of r, carrying 12, 24, 36 and 48 ticks. Neighbouring rings
    // turn in opposite directions, and every fourth tick is longer.
    for (int r0 = 1; r0 <= 4; r0++) {
      double rr = r * r0 / 4;
      SkyPen.band(q, m, o, X, Z, rr, 0.12 + 0.05 * r0, co, (0.25F + 0.12F * r0) * l, 96);
      int ticks = 12 * r0;
      for (int i = 0; i < ticks; i++) {
        double a = i * Math.PI * 2 / ticks + (r0 % 2 == 0 ? 1 : -1) * f.phase * 0.004 * r0;
        Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
        double len = (i % 4 == 0) ? 1.6 : 0.7;
        JudgmentSpear.ribbon(q, m, o.m_82549_(dir.m_82490_(rr)), o.m_82549_(dir.m_82490_(rr + len)),
            0.08F, co, 0.6F * l, f.eye);
      }
    }
    // This is the sweep arm's angle, which speeds up while coalescing. The trailing wedge is 18
    // slices of 0.05 radians that fade behind the arm; each slice is a quad whose first and last
    // corners are both the centre.
    double w = f.phase * (0.12 + 0.2 * coalesce);
    for (int i = 0; i < 18; i++) {
      double a0 = w - i * 0.05;
      double a1 = w - (i + 1) * 0.05;
      float fade = 1 - i / 18F;
      SkyPen.quad(q, m, o, o.m_82520_(Math.cos(a0) * r, 0, Math.sin(a0) * r),
          o.m_82520_(Math.cos(a1) * r, 0, Math.sin(a1) * r), o, co, 0.18F * l * fade, 0.18F * l * fade, 0.18F * l * fade, 0.18F * l * fade);
    }

    JudgmentSpear.ribbon(q, m, o, o.m_82520_(Math.cos(w) * r, 0, Math.sin(w) * r), 0.18F, ICE, 0.9F * l, f.eye);
    // Adds three outer arcs, each 1.4 radians in 16 segments, just outside r and turning against
    // the sweep.
    for (int i = 0; i < 3; i++) {
      double a = -f.phase * 0.02 + i * Math.PI * 2 / 3;
      double spread = 1.4;
      Vec3 prev = null;
      for (int j = 0; j <= 16; j++) {
        double aa = Mth.m_14139_(j / 16.0, a, a + spread);
        Vec3 s0 = o.m_82520_(Math.cos(aa) * r * 1.12, 0, Math.sin(aa) * r * 1.12);
        if (prev != null) {
          JudgmentSpear.ribbon(q, m, prev, s0, 0.3F, co, 0.7F * l, f.eye);
        }
        prev = s0;
      }
    }
    // Crosshair spokes run from 12 to 42 percent of r and turn 45 degrees as coalesce completes.
    for (int i = 0; i < 4; i++) {
      double a = i * Math.PI / 2 + Math.PI / 4 * coalesce;
      Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
      JudgmentSpear.ribbon(q, m, o.m_82549_(dir.m_82490_(r * 0.12)), o.m_82549_(dir.m_82490_(r * 0.42)),
          0.14F, co, 0.85F * l, f.eye);
    }
    // Once coalescing starts, the centre gets a beating white ring and a faint filled core.
    if (coalesce > 0.01F) {
      float beat = 0.7F + 0.3F * Mth.m_14031_(f.phase * 1.6F);
      SkyPen.band(q, m, o, X, Z, r * 0.18, 0.25, WHITE, 0.9F * l * coalesce * beat, 48);
      SkyPen.disc(q, m, o, X, Z, r * 0.16, ICE, 0.35F * l * coalesce, 0, 32);
    }
    p.end(SkyPen.ADD);
  }

  @Override
  public void audio(Minecraft mc, GrandJudgmentClientState.VisualCast cast, Vec3 ground) {
    // The two landing cues are checked independently, and each plays its sounds at the impact
    // point when consumed.
    if (cast.consumeLandingCue(16, 10)) {
      GazeShow.play(mc, ground, SoundEvents.f_12090_, 2.4F, 0.5F);
      GazeShow.play(mc, ground, SoundEvents.f_11913_, 1.6F, 0.35F);
    }
    if (cast.consumeLandingCue(17, 30)) {
      GazeShow.play(mc, ground, SoundEvents.f_12090_, 1.4F, 0.4F);
    }
    cast.consumeImpactAudio();
  }
}
