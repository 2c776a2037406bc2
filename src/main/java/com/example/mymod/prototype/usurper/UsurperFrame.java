package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;

import net.minecraft.world.phys.Vec3;

/**
 * Everything a renderer needs to lay out one tick of the usurper.
 */
public record UsurperFrame(
        Vec3 root,
        float yaw,
        UsurperPose pose,
        UsurperKinematics.Blade blade,
        float divinity,
        float wings,
        float charge,
        ProtoChoreo.Frame view,
        float scale,
        float grow,
        float roll,
        UsurperBody.Joints body) {

    /** Holy glow from the growth: 0 at grow 1.0, 1 at grow 2.1. */
    public float holy() {
        // The result is not clamped: grow 1.55 gives 0.5, and grow below 1.0 gives a negative
        // value.
        return (grow - 1.0f) / 1.1f;
    }
}
