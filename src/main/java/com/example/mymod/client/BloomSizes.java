/*
 * Computes the sizes of the five bloom chain levels from the main target's size.
 */
package com.example.mymod.client;

final class BloomSizes {
  static final int LEVELS = 5;

  private BloomSizes() {}

  record Size(int width, int height) {}

  static Size[] chain(int baseWidth, int baseHeight) {
    if (baseWidth < 1 || baseHeight < 1) {
      throw new IllegalArgumentException("Empty bloom target");
    }
    var result = new Size[LEVELS];
    int width = baseWidth;
    int height = baseHeight;
    for (int i = 0; i < result.length; i++) {
      // Each level halves the previous one with integer division, clamped at 1, so a 3x1 base
      // gives 1x1 at every level.
      width = Math.max(1, width / 2);
      height = Math.max(1, height / 2);
      result[i] = new Size(width, height);
    }
    return result;
  }
}
