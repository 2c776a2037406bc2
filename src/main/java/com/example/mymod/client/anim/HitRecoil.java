package com.example.mymod.client.anim;

import com.example.mymod.kingarmor.boss.client.KingChoreo;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Makes the body <b>give</b> under a blow: a flinch away from the damage source,
 * driven by the entity's hurt counters, with a heavier and longer variant when the
 * hit removed a large share of health.
 *
 * <p>Pitch is applied on the composed {@link KingChoreo.Pose}; roll is applied
 * directly to the model. {@link #onVanilla} applies both to a plain humanoid model.
 */
public final class HitRecoil {

  private HitRecoil() {}

  /** A health drop of at least this much, or this share of max health, is heavy. */
  static final float HEAVY_HEALTH = 6f, HEAVY_SHARE = 0.06f;
  /** Extra gain on a heavy flinch. */
  static final float HEAVY_GAIN = 2f;
  /** Length of a heavy flinch, in ticks. */
  static final double HEAVY_LENGTH = 8;
  /** Hurt age, in ticks, up to which a health drop can still mark the hit heavy. */
  static final double DECIDE = 3;

  /** Per entity: {hurt onset tick, health before the hit, heavy flag}. */
  private static final Map<LivingEntity, double[]> TIERS = new WeakHashMap<>();

  private static boolean heavy(LivingEntity entity, double time) {
    double[] tier = TIERS.computeIfAbsent(entity,
        e -> new double[] {Double.NaN, e.m_21223_(), 0});
    // Not hurting: track current health as the baseline for the next hit.
    if (entity.f_20916_ <= 0) {
      tier[1] = entity.m_21223_();
      tier[2] = 0;
      return false;
    }

    // The game tick the current hurt window started identifies the hit; a new one
    // clears the heavy flag.
    double tick = entity.m_9236_().m_46467_() - (entity.f_20917_ - entity.f_20916_);
    // tier[0] starts as NaN, which equals nothing, so the first hurt window always counts as a new
    // hit.
    if (tier[0] != tick) {
      tier[0] = tick;
      tier[2] = 0;
    }
    if (time <= DECIDE) {
      float drop = (float) tier[1] - entity.m_21223_();
      // E.g. max health 20 gives a share of 1.2, so the floor of 6 decides; at max health 200 the
      // share of 12 decides.
      if (drop >= Math.max(HEAVY_HEALTH, entity.m_21233_() * HEAVY_SHARE))
        tier[2] = 1;
    } else if (tier[2] == 0) {
      // Past the decision window an ordinary hit rebases the health baseline.
      tier[1] = entity.m_21223_();
    }
    return tier[2] == 1;
  }

  /** The flinch amount this body should take right now. */
  public static double amount(LivingEntity entity, float pt) {
    if (!HitFlinch.ENABLED || entity.f_20917_ <= 0) return 0;
    double swing = entity.f_20917_ - entity.f_20916_ + pt;
    // Runs before the hurt check below, so the health baseline keeps tracking while the body is
    // not hurting.
    boolean heavy = heavy(entity, swing);
    if (entity.f_20916_ <= 0) return 0;
    // Scaling age by 4.5 / 8 stretches the same pulse over HEAVY_LENGTH ticks, then doubles it;
    // e.g. swing 4 reads envelope(2.25).
    if (heavy) return HitFlinch.envelope(swing * HitFlinch.DURATION / HEAVY_LENGTH)
        * HitFlinch.GAIN * HEAVY_GAIN;
    return HitFlinch.amount(swing);
  }

  /** {@code {forward, right}} flinch for this body, oriented by where the hit came
   *  from. Null when there is nothing to do. */
  public static float[] of(LivingEntity entity, float pt) {
    if (!HitFlinch.ENABLED || entity.f_20917_ <= 0) return null;
    double swing = entity.f_20917_ - entity.f_20916_ + pt;
    // Same order as amount: heavy runs before the hurt check so the baseline stays current.
    boolean heavy = heavy(entity, swing);
    if (entity.f_20916_ <= 0) return null;
    double amt = heavy ? HitFlinch.envelope(swing * HitFlinch.DURATION / HEAVY_LENGTH)
        * HitFlinch.GAIN * HEAVY_GAIN : HitFlinch.amount(swing);
    // Zero once the swing is past the pulse length.
    if (amt <= 0) return null;
    // Without a usable source position the flinch goes straight forward.
    double[] dir = {1, 0};
    DamageSource src = entity.m_21225_();
    Vec3 at = src == null ? null : src.m_7270_();
    if (at != null) {
      dir = HitFlinch.direction(at.f_82479_ - entity.m_20185_(),
          at.f_82481_ - entity.m_20189_(), entity.f_20883_);
      // A source exactly on the body gives {0, 0}, which would cancel the flinch.
      if (dir[0] == 0 && dir[1] == 0) dir = new double[] {1, 0};
    }
    return new float[] {(float) (dir[0] * amt), (float) (dir[1] * amt)};
  }

  /** Applies a flinch to a choreographer pose; returns the pose unchanged for null. */
  public static KingChoreo.Pose onPose(KingChoreo.Pose pose, float[] recoil) {
    return recoil == null ? pose : pose.recoil(-7 * recoil[0], 4 * recoil[1], -6 * recoil[0]);
  }

  /** Applies only the sideways roll of a flinch to body and head. */
  public static void roll(HumanoidModel<?> model, float[] recoil) {
    if (recoil == null) return;
    model.f_102810_.f_104205_ += recoil[1] * 0.04f;
    model.f_102808_.f_104205_ += recoil[1] * 0.09f;
    // Called after the head edits, so it receives the head's adjusted values.
    model.f_102809_.m_104315_(model.f_102808_);
  }

  /** Applies the full flinch (pitch, yaw and roll) to a plain humanoid model. */
  public static void onVanilla(HumanoidModel<?> model, float[] recoil) {
    if (recoil == null) return;
    float f = recoil[0], r = recoil[1];
    model.f_102810_.f_104203_ -= f * 0.07f;   // body tips with the blow
    model.f_102810_.f_104204_ -= r * 0.05f;   // ...and turns with its side
    model.f_102810_.f_104205_ += r * 0.04f;
    model.f_102808_.f_104203_ -= f * 0.12f;   // head follows, stronger
    model.f_102808_.f_104205_ += r * 0.09f;
    // Arms follow the body's pitch and roll, damped.
    model.f_102811_.f_104203_ -= f * 0.05f;
    model.f_102812_.f_104203_ -= f * 0.05f;
    model.f_102811_.f_104205_ += r * 0.04f;
    model.f_102812_.f_104205_ += r * 0.04f;
    // Last for the same reason as in roll.
    model.f_102809_.m_104315_(model.f_102808_);
  }
}
