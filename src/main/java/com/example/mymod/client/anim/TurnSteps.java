package com.example.mymod.client.anim;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The legs step while the body turns in place.
 *
 * <p>The accumulated body turn drives a sine swing of the legs, one step per
 * {@link #DEGREES_PER_STEP}. Its strength follows how fast the body turns and is
 * suppressed while walking, so the normal walk animation is left alone.
 */
public final class TurnSteps {
  /** Dev opt-out ({@code FW_TURN_STEPS=0}, read once). */
  public static final boolean ENABLED = !"0".equals(System.getenv("FW_TURN_STEPS"));

  /** Degrees of body turn per half swing. */
  static final float DEGREES_PER_STEP = 45;
  /** Turn per tick, in degrees, at or above which the swing is at full strength. */
  static final float FULL = 7;
  /** Peak leg swing, radians. */
  static final float SWING = 0.45f;

  private TurnSteps() {}

  private static final Map<LivingEntity, float[]> STATES = new WeakHashMap<>();

  public static void apply(HumanoidModel<?> m, LivingEntity e, float pt) {
    if (!ENABLED) return;
    // { last tick seen, accumulated turn in degrees, swing strength }
    float[] s = STATES.computeIfAbsent(e, k -> new float[] {e.f_19797_, 0, 0});
    float turn = Math.abs(Mth.m_14177_(e.f_20883_ - e.f_20884_));
    // Walking speed fades the turn swing out.
    float approach = Math.min(1, e.f_267362_.m_267711_(pt) * 3);

    // Updated once per tick: accumulate the turn and ease the strength toward its
    // goal, rising faster than it falls.
    if (s[0] != e.f_19797_) {
      s[0] = e.f_19797_;
      s[1] += turn;
      float goal = Math.min(1, turn / FULL) * (1 - approach);
      // E.g. goal 1 from 0 reaches 0.6 after one tick and 0.84 after two; toward 0 it keeps 75%
      // per tick.
      s[2] += (goal - s[2]) * (goal > s[2] ? 0.6f : 0.25f);
    }
    if (s[2] < 0.01f) return;

    // The turn * pt term interpolates within the tick; one full sine period spans 90 degrees of
    // turn.
    float a = Mth.m_14031_((s[1] + turn * pt) / DEGREES_PER_STEP * Mth.PI) * SWING * s[2];
    // Legs swing in opposition.
    m.f_102813_.f_104203_ += a;
    m.f_102814_.f_104203_ -= a;
    // The leg swinging forward also turns outward.
    m.f_102813_.f_104204_ += Math.max(0, a) * 0.6f;
    // Only the leg whose pitch rises gets the outward yaw.
    m.f_102814_.f_104204_ -= Math.max(0, -a) * 0.6f;
  }
}
