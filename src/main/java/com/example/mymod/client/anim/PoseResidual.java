package com.example.mymod.client.anim;

/** A residual applied over a caller-owned pose layout. */
public interface PoseResidual {
  /**
   * Expected length of the pose arrays given to apply.
   */
  int channels();

  /** @param into receives the complete residual-applied pose. */
  void apply(double absoluteTime, double[] base, double[] into);
}
