// Stand-in for Minecraft 1.20.1's net.minecraft.client.animation.Keyframe (plain replacement; the real game can't be had here).
package net.minecraft.client.animation;

import org.joml.Vector3f;

public record Keyframe(float f_232283_, Vector3f f_232284_, AnimationChannel.Interpolation f_232285_) {
}
