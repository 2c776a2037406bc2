package com.example.mymod.prototype.usurper;

/** One sampled channel frame, the kinematics' input.
 *  Index order is canonical across the whole rig:
 *  {@code x y z yaw pitch roll slide off lx ly lz twist lean stride spread nod}. */
public record UsurperPose(float x, float y, float z, float yaw, float pitch, float roll,
                          float slide, float off, float lx, float ly, float lz,
                          float twist, float lean, float stride, float spread, float nod) {
    /**
     * Needs at least 16 entries in the canonical order. A shorter array throws, extra entries are
     * ignored, and values narrow to float.
     */
    public static UsurperPose channels(double[] p) {
        return new UsurperPose((float) p[0], (float) p[1], (float) p[2],
                (float) p[3], (float) p[4], (float) p[5], (float) p[6], (float) p[7],
                (float) p[8], (float) p[9], (float) p[10], (float) p[11],
                (float) p[12], (float) p[13], (float) p[14], (float) p[15]);
    }

    /**
     * Inverse of channels(double[]); a round trip keeps the same float values.
     */
    public double[] channels() {
        return new double[]{ x, y, z, yaw, pitch, roll, slide, off,
                lx, ly, lz, twist, lean, stride, spread, nod };
    }
}
