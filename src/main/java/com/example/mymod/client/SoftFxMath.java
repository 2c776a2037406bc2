/*
 * Converts between depth-buffer values and eye-space distances, and turns depth gaps into fade
 * factors clamped to the range 0 to 1.
 */
package com.example.mymod.client;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

public final class SoftFxMath {
  private SoftFxMath() {
  }

  /**
   * With near 1 and far 3, depth 0 gives 1 and depth 1 gives 3.
   */
  public static double linearDepth(double depth, double near, double far) {
    return 2.0D * near * far / (far + near - (2.0D * depth - 1.0D) * (far - near));
  }

  public static double rawDepth(double linear, double near, double far) {
    return 0.5D * ((far + near) - (2.0D * near * far / linear)) / (far - near) + 0.5D;
  }

  public static float eyeDepth(float rawDepth, float u, float v, Matrix4fc inverseProjection) {
    Vector4f clip = inverseProjection.transform(new Vector4f(2.0F * u - 1.0F, 2.0F * v - 1.0F, 2.0F * rawDepth - 1.0F, 1.0F));
    return -clip.z / clip.w;
  }

  public static float intersection(float sceneDepth, float fragmentDepth, float distance) {
    if (!Float.isFinite(distance) || distance <= 0.0F) {
      throw new IllegalArgumentException("soft distance must be positive");
    }
    // Scene 2.0, fragment 1.7 and distance 0.6 give 0.5; a fragment behind the scene surface gives
    // 0.
    return clamp((sceneDepth - fragmentDepth) / distance);
  }

  public static float nearFade(float eyeDepth) {
    return clamp(eyeDepth);
  }

  private static float clamp(float value) {
    // NaN passes through unchanged, since neither comparison replaces it.
    return Math.max(0.0F, Math.min(1.0F, value));
  }
}
