/*
 * Turns per-move displacement curves and thrust or soar profiles into world-space motion vectors,
 * and finds what a thrust hits. step and mobilityStep return the movement between two times on a
 * curve, so summing consecutive steps reproduces the whole path. thrustContacts sweeps the thrust
 * path for reachable targets in entry order, and stopAtThrustContact shortens the thrust to a
 * chosen contact. commandGround and clip use entity collision to find where a body would stop.
 */
package com.example.mymod.glaive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Converts glaive move curves into world-space motion. */
public final class GlaiveMotion {
  private GlaiveMotion() {
  }

  public static Vec3 step(GlaiveRules.Move move, float yaw, double from, double to) {
    Vec3 delta = travel(move, to).m_82546_(travel(move, from));
    // Curve z is mapped onto the horizontal facing given by yaw and curve y stays vertical; curve
    // x is ignored.
    return Vec3.m_82498_(0, yaw)
      .m_82490_(delta.f_82481_).m_82520_(0, delta.f_82480_, 0);
  }

  public static Vec3 mobilityStep(
    GlaiveRules.Move move, float yaw, double reach, double from, double to) {
    if (move == GlaiveRules.Move.THRUST) {
      double fromOffset = GlaiveRules.thrustOffset(from, reach);
      double toOffset = GlaiveRules.thrustOffset(to, reach);
      return Vec3.m_82498_(0, yaw).m_82490_(toOffset - fromOffset);
    }
    // Any move other than THRUST is treated as a soar, timed from the first soar contact and
    // scaled by 10/12, so 12 units after that contact becomes 10.
    double soarStart = GlaiveRules.Move.SOAR.contacts[0];
    double fromStart = (from - soarStart) * 10 / 12;
    double toStart = (to - soarStart) * 10 / 12;
    return new Vec3(0, reach * (GlaiveRules.riseFraction(toStart)
      - GlaiveRules.riseFraction(fromStart)), 0);
  }

  /** A target hit by the thrust and its entry distance along the thrust path. */
  public record ThrustContact(LivingEntity target, double entry) {
  }

  public static List<ThrustContact> thrustContacts(
    LivingEntity shooter, Vec3 start, Vec3 velocity, Vec3 direction,
    Predicate<LivingEntity> accepts) {
    GlaiveRules.Move move = GlaiveRules.Move.THRUST;
    Vec3 end = start.m_82549_(direction.m_82490_(
      Math.max(0, velocity.m_82526_(direction)) + move.reach));
    double radius = 0.55;
    AABB search = new AABB(start, end).m_82377_(radius, 0, radius)
      .m_82363_(0, move.above, 0).m_82363_(0, -move.below, 0);
    List<ThrustContact> contacts = new ArrayList<>();
    for (LivingEntity target : shooter.m_9236_().m_6443_(
      LivingEntity.class, search, accepts)) {
      if (target.m_20182_().m_82546_(start).m_82526_(direction) < 0) {
        continue;
      }
      AABB bounds = target.m_20191_().m_82377_(radius, 0, radius);
      // The test height is start y plus 55% of the shooter's height, clamped just inside the
      // target box so that a horizontal segment at that height can enter the box.
      double height = Mth.m_14008_(start.f_82480_ + shooter.m_20206_() * 0.55,
        bounds.f_82289_ + 0.0001, bounds.f_82292_ - 0.0001);
      Vec3 from = new Vec3(start.f_82479_, height, start.f_82481_);
      Vec3 to = new Vec3(end.f_82479_, height, end.f_82481_);
      Vec3 hit = bounds.m_82390_(from) ? from : bounds.m_82371_(from, to).orElse(null);
      // A target counts only if a ray from the start to its center, at the same height, meets no
      // block collider.
      if (hit == null || shooter.m_9236_().m_45547_(new ClipContext(from,
        new Vec3(target.m_20185_(), height, target.m_20189_()),
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).m_6662_()
        != HitResult.Type.MISS) {
        continue;
      }
      contacts.add(new ThrustContact(target, from.m_82554_(hit)));
    }
    // Ties on entry are broken by distance to the start and then by entity id, so the order is
    // deterministic.
    contacts.sort(Comparator.comparingDouble(ThrustContact::entry)
      .thenComparingDouble(contact -> contact.target.m_20238_(start))
      .thenComparingInt(contact -> contact.target.m_19879_()));
    return contacts;
  }

  /** Forward offset that stops the thrust at the given contact. */
  public static Vec3 stopAtThrustContact(Vec3 velocity, Vec3 direction, ThrustContact contact) {
    // The offset is entry minus reach, clamped between 0 and the forward speed; entry 5, reach 3
    // and speed 4 give 2 along direction.
    return direction.m_82490_(Mth.m_14008_(contact.entry
      - GlaiveRules.Move.THRUST.reach, 0, Math.max(0, velocity.m_82526_(direction))));
  }

  /** Ground point straight below the start, or null if nothing is hit above the world bottom. */
  public static Vec3 commandGround(LivingEntity owner, Vec3 start) {
    double fallHorizon = start.f_82480_ - owner.m_9236_().m_141937_() + 1;
    Vec3 down = clip(owner, start, new Vec3(0, -fallHorizon, 0));
    // A clip that used the full drop means nothing below was hit. With start y 70 and bottom -64
    // the horizon is 135, so a clip of -10 returns y 60, while a clip of -135 returns null.
    return down.f_82480_ > -fallHorizon + 1.0e-5 ? start.m_82549_(down) : null;
  }

  private static Vec3 travel(GlaiveRules.Move move, double time) {
    return switch (move) {
      case A1 -> {
        double progress = ease(time, 1, 5.5);
        yield new Vec3(0, progress * .15, progress * 1.4);
      }
      case A2 -> new Vec3(0, .9 * ease(time, 1, 8),
        .3 * ease(time, 1, 6));
      case A3 -> new Vec3(0, 0, .45 * ease(time, 2.4, 4)
        + .45 * ease(time, 4.6, 6) + ease(time, 6.4, 8.6));
      case A4 -> new Vec3(0, .6 * ease(time, 1, 10) - .5
        * ease(time, 12.5, 16), ease(time, 11, 14.5));
      case A5 -> new Vec3(0, .3 * ease(time, 1.5, 5)
        + .3 * ease(time, 5.5, 9), .25 * ease(time, 1, 4)
        + .25 * ease(time, 5, 8));
      case A6 -> new Vec3(0, .1 * ease(time, 1, 6),
        .5 * ease(time, 1, 12));
      case A7 -> new Vec3(0, .7 * ease(time, .5, 4.5)
        - .6 * ease(time, 5, 7.5), 1.1 * ease(time, 4.5, 7.2));
      default -> Vec3.f_82478_;
    };
  }

  private static double ease(double value, double start, double end) {
    double progress = Math.max(0, Math.min(1, (value - start) / (end - start)));
    // Smoothstep curve: 0 before start, 1 after end, 0.5 halfway between; end must exceed start.
    return progress * progress * (3 - 2 * progress);
  }

  public static Vec3 clip(Entity entity, Vec3 origin, Vec3 velocity) {
    if (velocity.m_82556_() < 1.0e-12) {
      return Vec3.f_82478_;
    }
    // The entity's box is moved to origin, so collision is tested as if the entity stood there.
    return Entity.m_198894_(entity, velocity,
      entity.m_20191_().m_82383_(origin.m_82546_(entity.m_20182_())),
      entity.m_9236_(), List.of());
  }
}
