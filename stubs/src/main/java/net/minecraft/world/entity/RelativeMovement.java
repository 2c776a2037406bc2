// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.RelativeMovement (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/**
 * Only the rotation set is defined here; the game's enum also has an ALL set and packs these flags
 * into bits.
 */
public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;

    /** ROTATION: only the look is relative. */
    public static final Set<RelativeMovement> f_263774_ = Set.copyOf(EnumSet.of(Y_ROT, X_ROT));
}
