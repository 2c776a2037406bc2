package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusHoofFrame;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Per-frame painter for the colossus: lit solid, straight-alpha soft and additive glow vertices,
 * all emitted relative to the camera and blended toward the fog colour with distance.
 */
final class ColossusPaint {

    /** Running count of emitted vertices. */
    static long VERTS;
    final VertexConsumer solid, soft, glow, stone, bark;
    VertexConsumer skin, gold;
    final Matrix4f m;
    /** When set, surfaces go to the GPU-shaded path instead of being lit on the CPU. */
    boolean gpu;
    ColossusSurface.Snapshot surface;
    // Camera, light, and environment, captured once per frame.
    final double cx, cy, cz, t;
    final float lx, ly, lz;
    final float sunR, sunG, sunB, ambR, ambG, ambB, fogR, fogG, fogB, fogMax, fogScale;
    final float leftX, leftY, leftZ, upX, upY, upZ; // camera billboard basis
    final float day;
    /** Warm halo light source; active while haloLight &gt; 0. */
    double hx, hy, hz;
    private float haloLight;
    float emissive;
    /** Height of the forming front and the blend band beneath it. */
    double front = Double.POSITIVE_INFINITY, band = 12;
    boolean bodySeen = true, landSeen = true;
    final ColossusRigidGpu.Draw[] antlers = new ColossusRigidGpu.Draw[6];
    ColossusHoofFrame.Bend hoofBend;
    ColossusPoolGpu pool;
    ColossusPoolGpu.Draw poolDraw;
    ColossusSkinGpu.Draw skinDraw;
    double formX, formZ, formGround = Double.NEGATIVE_INFINITY;
    VertexConsumer silk;
    float pearl, haloFade = 1, rim, pulse, wear;
    /** Heart position the heartbeat wave travels out from. */
    double ex, ey, ez;
    private static final float RIM_R = 1f, RIM_G = 0.9f, RIM_B = 0.72f, BEAT_R = 1f, BEAT_G = 0.78f, BEAT_B = 0.42f;
    private float lumR, lumG, lumB;
    final Vec3[] antlerRoots = new Vec3[2];
    Vec3 antlerLeft, antlerForward, antlerUp;
    private double groundLift;
    private static float[] cornerScratch = new float[0];
    private static final int[][] FOUR_SIDES = {{-1,0},{1,0},{0,-1},{0,1}};
    /** Forged tone the body blends toward near the forming front. */
    private static final float FORM_R = 1f, FORM_G = 0.94f, FORM_B = 0.80f;
    private static final int BEAT_STEPS = 512;
    private static final float[] BEAT_TABLE = new float[BEAT_STEPS];

    static {
        for (int i = 0; i < BEAT_STEPS; i++) {
            // Double beat: a strong pulse followed by a softer second one.
            double p = i / (double) BEAT_STEPS;
            // The two pulses peak at 8% and 21% of the beat, and their sum is capped at 1 where
            // they overlap.
            double a = Math.exp(-Math.pow((p - 0.08) / 0.035d, 2));
            double c = Math.exp(-Math.pow((p - 0.21) / 0.04d, 2));
            BEAT_TABLE[i] = (float) Math.min(1, a + 0.65d * c);
        }
    }

    ColossusPaint(VertexConsumer solid, VertexConsumer soft, VertexConsumer glow, VertexConsumer stone,
                  VertexConsumer bark, Matrix4f m, Vec3 cam, Vector3f left, Vector3f up, double t,
                  Vector3f light, float day, float[] fog, float haze) {
        this.solid = solid;
        this.soft = soft;
        this.glow = glow;
        this.stone = stone;
        this.bark = bark;
        this.m = m;
        cx = cam.f_82479_; cy = cam.f_82480_; cz = cam.f_82481_;
        this.t = t;
        lx = light.x(); ly = light.y(); lz = light.z();
        // At night (day 0) sun is 0.22 and sky 0.16; at full day they are 0.8 and 0.56. The tints
        // move from bluish at night to warm by day.
        float sun = 0.22f + 0.58f * day, amb = 0.16f + 0.4f * day;
        sunR = sun * lerp(0.62f, 1f, day);
        sunG = sun * lerp(0.68f, 0.93f, day);
        sunB = sun * lerp(0.86f, 0.8f, day);
        ambR = amb * lerp(0.55f, 0.64f, day);
        ambG = amb * lerp(0.6f, 0.66f, day);
        ambB = amb * lerp(0.8f, 0.7f, day);
        fogR = fog[0]; fogG = fog[1]; fogB = fog[2];
        // Haze 1 raises the fog ceiling to 0.91 and shortens the fog distance to 115.
        fogMax = 0.58f + 0.33f * haze;
        fogScale = 200f - 85f * haze;
        leftX = left.x(); leftY = left.y(); leftZ = left.z();
        upX = up.x(); upY = up.y(); upZ = up.z();
        this.day = day;
    }

    /** Smoothstep blend toward the forged tone across the band below {@link #front}. */
    private float form(double y) {
        // An infinite front puts start at infinity too, so every finite y returns 0.
        if (y >= front) return 1f;
        double start = front - band;
        if (y <= start) return 0f;
        float k = (float) ((y - start) / band);
        // Example: front 100, band 12 and y 94 give k = 0.5 and a blend of 0.5; y at or below 88
        // gives 0.
        return k * k * (3f - 2f * k);
    }

    float haloStrength() { return haloLight; }

    void haloLight(Vec3 pos, float haloLight) {
        hx = pos.f_82479_; hy = pos.f_82480_; hz = pos.f_82481_;
        this.haloLight = haloLight;
    }

    float night() { return 1f - day; }

    void heart(Vec3 pos) {
        ex = pos.f_82479_; ey = pos.f_82480_; ez = pos.f_82481_;
    }

    /** Heartbeat wave at a point: travels outward from the heart, 50 time units per beat. */
    float wave(double x, double y, double z) {
        double dx = x - ex, dy = y - ey, dz = z - ez;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Half the distance is subtracted from time, so the beat reaches a point 20 units from the
        // heart 10 time units later.
        double w = t - d * 0.5;
        double pp = (w / 50d) - Math.floor(w / 50d);
        // BEAT_STEPS must stay a power of two for this mask. The mask wraps the rare index 512,
        // when pp rounds up to 1.0, back to 0. Example: t = 100 and d = 10 give w = 95, pp = 0.9
        // and index 460.
        return BEAT_TABLE[(int) (pp * BEAT_STEPS) & (BEAT_STEPS - 1)];
    }
    private static final int FOG_STEPS = 256;
    private static final float FOG_SPAN = 8f;
    private static final float[] FOG_TABLE = new float[FOG_STEPS];
    static {
        for (int i = 0; i < FOG_STEPS; i++)
            FOG_TABLE[i] = 1f - (float) Math.exp(-i * FOG_SPAN / FOG_STEPS);
    }

    /** Rim light lit by the halo source plus the heartbeat pulse, written to lumR/lumG/lumB. */
    private void luminous(double x, double y, double z, float nx, float ny, float nz) {
        // These fields are overwritten on every call and read by shade() right after; another
        // luminous() call in between would replace them.
        lumR = lumG = lumB = 0;
        if (rim > 0f) {
            float vx = (float) (cx - x), vy = (float) (cy - y), vz = (float) (cz - z);
            float vd = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (vd > 1e-4f) {
                // r is 0 where the surface faces the camera and 1 edge-on; only the outer 60%
                // counts. Example: facing 0.3 gives r 0.7, remapped to 0.5, smoothstepped to 0.5.
                float r = 1f - Math.abs(nx * vx + ny * vy + nz * vz) / vd;
                if (r > 0.4f) {
                    r = (r - 0.4f) / 0.6f;
                    r *= r * (3f - 2f * r);
                    float ddx = (float) (hx - x), ddy = (float) (hy - y), ddz = (float) (hz - z);
                    float dd = (float) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
                    float lit = 0f, grazing = 0f;
                    if (dd > 1e-4f) {
                        lit = Math.max(0f, (nx * ddx + ny * ddy + nz * ddz) / dd);
                        // Grazing grows when the halo sits behind the surface as seen from the
                        // camera, giving a back-lit rim.
                        grazing = Math.max(0f, -(vx * ddx + vy * ddy + vz * ddz) / (dd * vd));
                    }
                    float g = rim * r * (0.30f + 0.70f * lit) * (0.55f + 0.45f * grazing);
                    lumR += RIM_R * g; lumG += RIM_G * g; lumB += RIM_B * g;
                }
            }
        }
        if (pulse > 0f) {
            float wv = pulse * wave(x, y, z);
            lumR += BEAT_R * wv; lumG += BEAT_G * wv; lumB += BEAT_B * wv;
        }
    }
    /** Halo light on a facet facing the halo source, falling off with distance. */
    private float halo(double x, double y, double z, float nx, float ny, float nz) {
        if (haloLight <= 0f) return 0f;
        float lx0 = (float) (hx - x), ly0 = (float) (hy - y), lz0 = (float) (hz - z);
        float d = (float) Math.sqrt(lx0 * lx0 + ly0 * ly0 + lz0 * lz0);
        if (d < 1e-4f) return 0f;
        float f = (nx * lx0 + ny * ly0 + nz * lz0) / d;
        if (f <= 0f) return 0f;
        // Squaring f narrows the lit side. The distance term halves the light at about 83 blocks
        // (1 + 83 × 0.012 ≈ 2).
        return haloLight * f * f / (1f + d * 0.012f);
    }

    private static float lerp(float a, float b, float f) { return a + (b - a) * f; }

    /** Distance-fog factor toward the fog colour, interpolated from the lookup table. */
    float fogAt(float dx, float dy, float dz) {
        // Each table entry is 1/32 of an e-fold, so fogScale is the e-folding distance. With haze
        // 0 (fogScale 200, fogMax 0.58), a point 200 blocks away gets 0.58 × (1 − e^-1) ≈ 0.37.
        float f = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / fogScale * 32f;
        // Past about 7.97 × fogScale the factor holds at the last entry, and the clamp keeps i + 1
        // inside the table.
        if (f >= FOG_STEPS - 1) return fogMax * FOG_TABLE[FOG_STEPS - 1];
        int i = (int) f;
        return fogMax * (FOG_TABLE[i] + (FOG_TABLE[i + 1] - FOG_TABLE[i]) * (f - i));
    }
    /**
     * Callers get copies, so the shared tables stay unchanged.
     */
    static float[] beatTable() { return BEAT_TABLE.clone(); }
    static float[] fogTable() { return FOG_TABLE.clone(); }

    /** Captures the surface snapshot for the GPU path. */
    void freezeSurface() {
        // Without gpu, surface keeps its previous value.
        if (gpu) surface = new ColossusSurface.Snapshot(this);
    }

    float fogAt(double x, double y, double z) {
        // The difference is taken in double before the float cast. At x = 10,000,000 a float steps
        // by whole units, while the camera-relative value keeps fine detail.
        return fogAt((float) (x - cx), (float) (y - cy), (float) (z - cz));
    }

    double distance(double x, double y, double z) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Camera position. */
    Vec3 eye() { return new Vec3(cx, cy, cz); }

    double distance(Vec3 point) { return distance(point.f_82479_, point.f_82480_, point.f_82481_); }

    /** A lit solid corner: GPU surface when {@link #gpu} is set, otherwise CPU-shaded. */
    void solid(double wx, double wy, double wz, float nx, float ny, float nz,
               float bodyR, float bodyG, float bodyB) {
        if (gpu) surface(solid, wx, wy, wz, nx, ny, nz, bodyR, bodyG, bodyB, 0, 0);
        else cpuSolid(wx, wy, wz, nx, ny, nz, bodyR, bodyG, bodyB);
    }

    /** CPU lighting path for a solid corner. */
    void cpuSolid(double wx, double wy, double wz, float nx, float ny, float nz,
               float bodyR, float bodyG, float bodyB) {
        shade(wx, wy, wz, nx, ny, nz, bodyR, bodyG, bodyB, false, SHADED);
        emit(solid, SHADED[4], SHADED[3], SHADED[5], (float) SHADED[0], (float) SHADED[1], (float) SHADED[2]);
    }

    /** A lit, textured corner. */
    void textured(VertexConsumer out, double wx, double wy, double wz, float nx, float ny, float nz,
                  float bodyR, float bodyG, float bodyB, float u, float v) {
        if (gpu) { surface(out, wx, wy, wz, nx, ny, nz, bodyR, bodyG, bodyB, u, v); return; }
        shade(wx, wy, wz, nx, ny, nz, bodyR, bodyG, bodyB, true, SHADED);
        emit(out, SHADED[4], SHADED[3], SHADED[5], (float) SHADED[0], (float) SHADED[1], (float) SHADED[2], u, v);
    }

    /**
     * Shared scratch for shade(); its contents hold only until the next solid() or textured()
     * call.
     */
    private final double[] SHADED = new double[6];

    /** Shock ring radius around the heart and its brightness. */
    double shockAt; float shockLight; float eyeFlash;

    /** A surface corner relative to the camera, lit on the GPU. */
    void surface(VertexConsumer out, double wx, double wy, double wz, float nx, float ny, float nz,
                 float bodyR, float bodyG, float bodyB, float u, float v) {
        ColossusVertices.surface(out, (float) (wx - cx), (float) (wy - cy), (float) (wz - cz),
                bodyR, bodyG, bodyB, emissive, u, v, nx, ny, nz,
                rim, pulse, haloLight, Double.isFinite(front) ? 1f : 0f);
        VERTS++;
    }

    /** A surface corner at a camera-relative position with a white base colour. */
    void surfaceAt(VertexConsumer out, float px, float py, float pz, float nx, float ny, float nz,
                   float u, float v) {
        ColossusVertices.surface(out, px, py, pz, 1, 1, 1, emissive, u, v, nx, ny, nz,
                rim, pulse, haloLight, Double.isFinite(front) ? 1f : 0f);
        VERTS++;
    }

    /** Gold accent brightness: rest level plus heartbeat and shock ring, faded by fog, hidden above the front. */
    float goldLight(double wx, double wy, double wz, float rest, float pulseAmount) {
        float sx = (float) (wx - cx), sy = (float) (wy - cy), sz = (float) (wz - cz);
        float h = rest + pulseAmount * wave(wx, wy, wz);
        if (shockLight > 0f) {
            double dx = wx - ex, dy = wy - ey, dz = wz - ez;
            double dd = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The ring is a Gaussian with width 7: a point 7 units off shockAt gets e^-1 ≈ 0.37 of
            // shockLight.
            double s = (dd - shockAt) / 7;
            h += shockLight * (float) Math.exp(-s * s);
        }
        // Fog dims gold by at most 85%, and corners more than 0.5 above the front go dark.
        return h * (1f - fogAt(sx, sy, sz) * 0.85f) * (wy > front + 0.5 ? 0f : 1f);
    }

    /** A pre-coloured textured vertex at a camera-relative position. */
    void emitAt(VertexConsumer out, float px, float py, float pz, float r, float g, float b, float u, float v) {
        ColossusVertices.put(out, m, px, py, pz, r, g, b, 1f, u, v);
        VERTS++;
    }

    /**
     * CPU lighting for one corner: sun, sky, halo and emissive light, an optional pearl sheen,
     * fog and rim/pulse glow. Writes r, g, b, then y, x, z into {@code out}.
     */
    void shade(double wx, double wy, double wz, float nx, float ny, float nz,
               float bodyR, float bodyG, float bodyB, boolean textured, double[] out) {
        // With front at its default of positive infinity this test never passes, so the forming
        // path only runs once a finite front is set. Corners in the band get no halo, pearl,
        // emissive or rim/pulse light.
        if (wy > front - band) { formed(wx, wy, wz, nx, ny, nz, bodyR, bodyG, bodyB, out); return; }
        // Wrapped lighting: n·l of −0.3 gives 0 and 1 gives 1, so faces just past the terminator
        // still catch some sun.
        float lift = Math.max(0f, (nx * lx + ny * ly + nz * lz + 0.3f) / 1.3f);
        // Sky light ranges from 0.24 on downward faces to 1 on upward ones.
        float lifetime = 0.62f + 0.38f * ny;
        float orb = halo(wx, wy, wz, nx, ny, nz);
        float lightR = Math.min(1f, bodyR * (ambR * lifetime + sunR * lift + orb + emissive));
        float lightG = Math.min(1f, bodyG * (ambG * lifetime + sunG * lift + orb * 0.86f + emissive));
        float lightB = Math.min(1f, bodyB * (ambB * lifetime + sunB * lift + orb * 0.6f + emissive));
        // Pearl sheen: grazing views pick up a hue cycling with the viewing angle.
        if (pearl > 0f) {
            float vx = (float) (cx - wx), vy = (float) (cy - wy), vz = (float) (cz - wz);
            float vd = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            float facing = vd < 1e-4f ? 1f : Math.abs(nx * vx + ny * vy + nz * vz) / vd;
            // Mist peaks at 0.2 × pearl when the surface is seen edge-on and is 0 face-on.
            float mist = (1f - facing) * (1f - facing) * pearl * 0.20f;
            // The three channels are cosines a third of a cycle apart, so the hue sweeps 1.7
            // cycles from edge-on to face-on.
            float hue = facing * 1.7f;
            lightR = Math.min(1f, lightR + mist * (0.5f + 0.5f * (float) Math.cos(6.2832f * (hue))));
            lightG = Math.min(1f, lightG + mist * (0.5f + 0.5f * (float) Math.cos(6.2832f * (hue + 0.33f))));
            lightB = Math.min(1f, lightB + mist * (0.5f + 0.5f * (float) Math.cos(6.2832f * (hue + 0.67f))));
        }

        float f = fogAt((float) (wx - cx), (float) (wy - cy), (float) (wz - cz));

        luminous(wx, wy, wz, nx, ny, nz);
        // Textured faces are brightened slightly and take a stronger rim/pulse glow.
        if (!textured)      { float keep = 1f - 0.6f * f;
            out[0] = Math.min(1f, lightR + (fogR - lightR) * f + lumR * keep);
            out[1] = Math.min(1f, lightG + (fogG - lightG) * f + lumG * keep);
            out[2] = Math.min(1f, lightB + (fogB - lightB) * f + lumB * keep); }
        else                { float g = 1f + 0.12f * f, reach = (1f - 0.6f * f) * 1.35f;
            out[0] = Math.min(1f, (lightR + (fogR - lightR) * f) * g + lumR * reach);
            out[1] = Math.min(1f, (lightG + (fogG - lightG) * f) * g + lumG * reach);
            out[2] = Math.min(1f, (lightB + (fogB - lightB) * f) * g + lumB * reach); }
        // Callers rely on this layout: position comes back as y, x, z in slots 3, 4, 5, so emit is
        // passed SHADED[4], SHADED[3], SHADED[5]. formed() writes the same layout.
        out[3] = wy; out[4] = wx; out[5] = wz;
    }

    /**
     * Shading inside the forming band: the colour blends toward the forged tone, and corners
     * above the front are pulled toward (formX, formZ) and held at the front's height.
     */
    private void formed(double wx, double wy, double wz, float nx, float ny, float nz,
                        float bodyR, float bodyG, float bodyB, double[] out) {
        float mix = form(wy);
        if (wy > front) {
            // A corner 5 above the front moves halfway toward (formX, formZ), and from 10 above it
            // lands on that point.
            double k = Math.min(1.0, (wy - front) / 10.0);
            wx += (formX - wx) * k; wz += (formZ - wz) * k;
        }
        // Everything above the front collapses onto its height; out[3] receives this clamped
        // value, not wy.
        double py = Math.min(wy, front);
        out[4] = wx; out[5] = wz;
        float lift = Math.max(0f, (nx * lx + ny * ly + nz * lz + 0.3f) / 1.3f);
        float lifetime = 0.62f + 0.38f * ny;
        float cleanR = Math.min(1f, bodyR * (ambR * lifetime + sunR * lift));
        float cleanG = Math.min(1f, bodyG * (ambG * lifetime + sunG * lift));
        float cleanB = Math.min(1f, bodyB * (ambB * lifetime + sunB * lift));
        // FORM_R is 1, so this is the same blend toward the forged tone as g and b.
        float r = cleanR + (1f - cleanR) * mix;
        float g = cleanG + (FORM_G - cleanG) * mix;
        float b = cleanB + (FORM_B - cleanB) * mix;
        // At full mix the fog is cut to 30%, so the forged tone stays visible at range.
        float f = fogAt((float) (wx - cx), (float) (py - cy), (float) (wz - cz)) * (1f - 0.7f * mix);
        out[0] = r + (fogR - r) * f; out[1] = g + (fogG - g) * f; out[2] = b + (fogB - b) * f;
        out[3] = py;
    }

    /** A pre-coloured solid corner, emitted relative to the camera. */
    void emit(VertexConsumer out, double wx, double wy, double wz, float ur, float ug, float ub) {
        if (gpu) {
            ColossusVertices.surface(out, (float) (wx - cx), (float) (wy - cy), (float) (wz - cz),
                    ur, ug, ub, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3f);
            VERTS++;
            return;
        }
        ColossusVertices.put(out, m, (float) (wx - cx), (float) (wy - cy), (float) (wz - cz),
                ur, ug, ub, 1f);
        VERTS++;
    }

    /** A pre-coloured solid corner with UVs, emitted relative to the camera. */
    void emit(VertexConsumer out, double wx, double wy, double wz, float ur, float ug, float ub, float u, float v) {
        if (gpu) {
            ColossusVertices.surface(out, (float) (wx - cx), (float) (wy - cy), (float) (wz - cz),
                    ur, ug, ub, 0, u, v, 0, 0, 0, 0, 0, 0, 3f);
            VERTS++;
            return;
        }
        ColossusVertices.put(out, m, (float) (wx - cx), (float) (wy - cy), (float) (wz - cz),
                ur, ug, ub, 1f, u, v);
        VERTS++;
    }

    /** A raw sprite vertex with alpha and UVs. */
    void spriteVertex(VertexConsumer out, double wx, double wy, double wz,
                      float ur, float ug, float ub, float a, float u, float v) {
        ColossusVertices.put(out, m, (float) (wx - cx), (float) (wy - cy), (float) (wz - cz), ur, ug, ub, a, u, v);
        VERTS++;
    }

    /** A flat-coloured solid corner, fogged. */
    void flat(double wx, double wy, double wz, float ur, float ug, float ub) {
        float rx = (float) (wx - cx), ry = (float) (wy - cy), rz = (float) (wz - cz);
        if (gpu) {
            ColossusVertices.surface(solid, rx, ry, rz, ur, ug, ub, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 2f);
            VERTS++;
            return;
        }
        float f = fogAt(rx, ry, rz);
        ColossusVertices.put(solid, m, rx, ry, rz, ur + (fogR - ur) * f, ug + (fogG - ug) * f,
                ub + (fogB - ub) * f, 1f);
        VERTS++;
    }

    /** Camera world position. */
    double camX() { return cx; }
    double camY() { return cy; }
    double camZ() { return cz; }

    /** A straight-alpha corner, fogged; transparent above the forming front. */
    void soft(double wx, double wy, double wz, float ur, float ug, float ub, float a) {
        if (wy > front) a = 0f;
        float rx = (float) (wx - cx), ry = (float) (wy - cy), rz = (float) (wz - cz);
        float f = fogAt(rx, ry, rz);
        ColossusVertices.put(soft, m, rx, ry, rz,
                ur + (fogR - ur) * f, ug + (fogG - ug) * f, ub + (fogB - ub) * f, a);
        VERTS++;
    }

    /** An additive glow corner, dimmed by fog and near the camera, and dark above the forming front. */
    void glow(double wx, double wy, double wz, float ur, float ug, float ub) {
        float x = (float) (wx - cx), y = (float) (wy - cy), z = (float) (wz - cz);
        // The 0.5 margin keeps corners at the front itself lit, while soft() already clears alpha
        // there.
        float emission = (1f - fogAt(x, y, z) * 0.85f) * near(x, y, z) * (wy > front + 0.5 ? 0f : 1f);
        ColossusVertices.put(glow, m, x, y, z,
                Math.min(1f, ur * emission), Math.min(1f, ug * emission), Math.min(1f, ub * emission), 1f);
        VERTS++;
    }

    /** Fades glow out between 10 and 3 blocks from the camera. */
    private static float near(float x, float y, float z) {
        float d2 = x * x + y * y + z * z;
        // Returns before the square root in the common far case. d ≤ 3 gives 0, d = 6.5 gives 0.5
        // and d ≥ 10 gives 1.
        if (d2 >= 100f) return 1f;
        float t = Math.max(0f, ((float) Math.sqrt(d2) - 3f) / 7f);
        return t * t * (3f - 2f * t);
    }

    /** A camera-facing dot: additive glow (alpha &lt; 0) or straight-alpha soft with the given centre alpha. */
    void glowDot(double wx, double wy, double wz, double size, float ur, float ug, float ub) {
        dot(wx, wy, wz, size, ur, ug, ub, -1f);
    }

    void softDot(double wx, double wy, double wz, double size, float ur, float ug, float ub, float a) {
        dot(wx, wy, wz, size, ur, ug, ub, a);
    }

    private void dot(double wx, double wy, double wz, double s, float ur, float ug, float ub, float a) {
        double lx0 = leftX * s, ly0 = leftY * s, lz0 = leftZ * s;
        double ux0 = upX * s, uy0 = upY * s, uz0 = upZ * s;
        for (int k = 0; k < 4; k++) {
            // Quarter k runs from axis k to axis k + 1 in the order left, up, −left, −up, so four
            // quarters close the disc.
            double ox = k == 0 ? lx0 : k == 1 ? ux0 : k == 2 ? -lx0 : -ux0;
            double oy = k == 0 ? ly0 : k == 1 ? uy0 : k == 2 ? -ly0 : -uy0;
            double oz = k == 0 ? lz0 : k == 1 ? uz0 : k == 2 ? -lz0 : -uz0;
            int j = (k + 1) & 3;
            double px = j == 0 ? lx0 : j == 1 ? ux0 : j == 2 ? -lx0 : -ux0;
            double py = j == 0 ? ly0 : j == 1 ? uy0 : j == 2 ? -ly0 : -uy0;
            double pz = j == 0 ? lz0 : j == 1 ? uz0 : j == 2 ? -lz0 : -uz0;
            // Each quarter: bright centre fading to the rim, pushed out at the diagonal to round it.
            double oxr = (ox + px) * 0.5, oyr = (oy + py) * 0.5, ozr = (oz + pz) * 0.5;
            // Any negative alpha selects the additive path, so softDot needs a ≥ 0. The outer
            // corners are black in glow and have alpha 0 in soft.
            if (a < 0) {
                glow(wx, wy, wz, ur, ug, ub);
                glow(wx + ox, wy + oy, wz + oz, 0, 0, 0);
                glow(wx + oxr * 1.4, wy + oyr * 1.4, wz + ozr * 1.4, 0, 0, 0);
                glow(wx + px, wy + py, wz + pz, 0, 0, 0);
            } else {
                soft(wx, wy, wz, ur, ug, ub, a);
                soft(wx + ox, wy + oy, wz + oz, ur, ug, ub, 0);
                soft(wx + oxr * 1.4, wy + oyr * 1.4, wz + ozr * 1.4, ur, ug, ub, 0);
                soft(wx + px, wy + py, wz + pz, ur, ug, ub, 0);
            }
        }
    }

    /**
     * A luminous line between two world points, drawn as a 4-vertex ribbon perpendicular to the
     * camera view. Each end has the colour times its own brightness.
     */
    void glowLine(double ax, double ay, double az, double bx, double by, double bz,
                  double halfWidth, float r, float g, float b, float brightA, float brightB) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double mx = (ax + bx) * 0.5 - cx, my = (ay + by) * 0.5 - cy, mz = (az + bz) * 0.5 - cz;
        // d × m is perpendicular to both the line and the view ray to its midpoint, so the ribbon
        // faces the camera. It also vanishes for a zero-length line.
        double wx = dy * mz - dz * my, wy = dz * mx - dx * mz, wz = dx * my - dy * mx;
        double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (wl < 1e-6) return;             // looking down the line — no ribbon width to give
        wx = wx * (halfWidth / wl); wy = wy * (halfWidth / wl); wz = wz * (halfWidth / wl);
        glow(ax - wx, ay - wy, az - wz, r * brightA, g * brightA, b * brightA);
        glow(ax + wx, ay + wy, az + wz, r * brightA, g * brightA, b * brightA);
        glow(bx + wx, by + wy, bz + wz, r * brightB, g * brightB, b * brightB);
        glow(bx - wx, by - wy, bz - wz, r * brightB, g * brightB, b * brightB);
    }

    /**
     * A camera-facing glow ribbon through a polyline, bright along the centreline and fading to
     * black at both edges; width and brightness per point.
     */
    void softLight(Vec3[] pts, double[] widths, float r, float g, float b, float[] bright) {
        int n = pts.length;
        if (n < 2) return;
        double[] ox = new double[n], oy = new double[n], oz = new double[n];
        for (int i = 0; i < n; i++) {   // per-vertex camera-facing side vectors
            Vec3 a = pts[Math.max(0, i - 1)], b2 = pts[Math.min(n - 1, i + 1)];
            double dx = b2.f_82479_ - a.f_82479_, dy = b2.f_82480_ - a.f_82480_, dz = b2.f_82481_ - a.f_82481_;
            double mx = pts[i].f_82479_ - cx, my = pts[i].f_82480_ - cy, mz = pts[i].f_82481_ - cz;
            double wx = dy * mz - dz * my, wy = dz * mx - dx * mz, wz = dx * my - dy * mx;
            double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // A degenerate point keeps a zero offset here, pinching the ribbon to its centreline.
            // widths and bright need at least n entries.
            if (wl < 1e-6) continue;
            ox[i] = wx * widths[i] / wl; oy[i] = wy * widths[i] / wl; oz[i] = wz * widths[i] / wl;
        }
        for (int i = 0; i + 1 < n; i++) {
            float a0 = bright[i], a1 = bright[i + 1];
            Vec3 p = pts[i], q = pts[i + 1];
            // Each segment is two quads, one per side, each running from a lit centreline to a
            // black edge; dark segments are still emitted.
            for (int side = -1; side <= 1; side += 2) {
                glow(p.f_82479_, p.f_82480_, p.f_82481_, r * a0, g * a0, b * a0);
                glow(p.f_82479_ + side * ox[i], p.f_82480_ + side * oy[i], p.f_82481_ + side * oz[i], 0, 0, 0);
                glow(q.f_82479_ + side * ox[i + 1], q.f_82480_ + side * oy[i + 1], q.f_82481_ + side * oz[i + 1], 0, 0, 0);
                glow(q.f_82479_, q.f_82480_, q.f_82481_, r * a1, g * a1, b * a1);
            }
        }
    }

    /** A camera-facing glow ribbon through a polyline with width and brightness per point.
     *  Per-vertex side vectors keep one continuous ribbon; a degenerate point reuses the previous
     *  side vector, and segments dark at both ends are skipped. */
    void glowStrip(Vec3[] pts, double[] widths, float r, float g, float b, float[] bright) {
        int n = pts.length;
        if (n < 2) return;
        double[] ox = new double[n], oy = new double[n], oz = new double[n];
        for (int i = 0; i < n; i++) {
            Vec3 a = pts[Math.max(0, i - 1)], b2 = pts[Math.min(n - 1, i + 1)];
            double dx = b2.f_82479_ - a.f_82479_, dy = b2.f_82480_ - a.f_82480_, dz = b2.f_82481_ - a.f_82481_;
            double mx = pts[i].f_82479_ - cx, my = pts[i].f_82480_ - cy, mz = pts[i].f_82481_ - cz;
            double wx = dy * mz - dz * my, wy = dz * mx - dx * mz, wz = dx * my - dy * mx;
            double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // A degenerate first point has nothing to copy and keeps zero width.
            if (wl < 1e-6) { if (i > 0) { ox[i] = ox[i - 1]; oy[i] = oy[i - 1]; oz[i] = oz[i - 1]; } continue; }
            ox[i] = wx * widths[i] / wl; oy[i] = wy * widths[i] / wl; oz[i] = wz * widths[i] / wl;
        }
        for (int i = 0; i + 1 < n; i++) {
            float a0 = bright[i], a1 = bright[i + 1];
            if (a0 <= 0f && a1 <= 0f) continue;
            Vec3 p = pts[i], q = pts[i + 1];
            glow(p.f_82479_ - ox[i], p.f_82480_ - oy[i], p.f_82481_ - oz[i], r * a0, g * a0, b * a0);
            glow(p.f_82479_ + ox[i], p.f_82480_ + oy[i], p.f_82481_ + oz[i], r * a0, g * a0, b * a0);
            glow(q.f_82479_ + ox[i + 1], q.f_82480_ + oy[i + 1], q.f_82481_ + oz[i + 1], r * a1, g * a1, b * a1);
            glow(q.f_82479_ - ox[i + 1], q.f_82480_ - oy[i + 1], q.f_82481_ - oz[i + 1], r * a1, g * a1, b * a1);
        }
    }

    /**
     * One vein pulsing with the heartbeat. At night it grows wider and brighter, and far from the
     * camera it gains a faint, wider halo band.
     */
    void vein(double ax, double ay, double az, double bx, double by, double bz,
              double halfWidth, float r, float g, float b, float core, float pulse) {
        // At full night brightness is ×2.4 and width ×1.9. The parameter pulse hides the field of
        // the same name here.
        float a = night(), boost = 1f + 1.4f * a;
        float c0 = (core + pulse * wave(ax, ay, az)) * boost;
        float c1 = (core + pulse * wave(bx, by, bz)) * boost;
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double mx = (ax + bx) * 0.5 - cx, my = (ay + by) * 0.5 - cy, mz = (az + bz) * 0.5 - cz;
        double wx = dy * mz - dz * my, wy = dz * mx - dx * mz, wz = dx * my - dy * mx;
        double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (wl < 1e-6) return;
        wx /= wl; wy /= wl; wz /= wl;      // unit camera-facing width axis
        band(ax, ay, az, bx, by, bz, wx, wy, wz, halfWidth * (1.0 + 0.9 * a), r, g, b, c0, c1);
        if (a > 0.05f) {
            double d = Math.sqrt(mx * mx + my * my + mz * mz);
            // Example: 24 blocks away the halo is min(0.7, 0.144) × 0.5 = 0.072 wide. The ramp is
            // full from 30 blocks, and the width caps at 0.7 from about 117 blocks, whatever
            // halfWidth is.
            if (d > 18.0) band(ax, ay, az, bx, by, bz, wx, wy, wz,
                    Math.min(0.7, d * 0.006) * Math.min(1.0, (d - 18.0) / 12.0),
                    r, g, b, c0 * 0.2f * a, c1 * 0.2f * a);
        }
    }

    /**
     * Glow laid on the ground blocks around (x, z) within the radius, shaded by the light field:
     * flat cells (merged into larger ones where level and far from the camera) plus fading
     * strips down the faces of drops.
     */
    void blockLight(ColossusGait.Terrain terrain, double x, double z, double radius, float r, float g, float b,
                    Field field) {
        int baseX = (int) Math.floor(x), baseZ = (int) Math.floor(z);
        int reach = (int) Math.ceil(radius) + 1;
        // One spare ring of cells keeps drop neighbours and corner indices up to ix + span in
        // range. Example: radius 5 gives reach 6, pad 7 and size 15, with the base cell at index
        // 7.
        int size = reach * 2 + 3;
        int pad = reach + 1;
        double[] ts = tops(terrain, baseX - pad, baseZ - pad, size);
        // Lift grows with the distance to the base cell's top: 0.13 at 100 blocks, capped at 0.25
        // from 200 blocks.
        groundLift = Math.min(0.25, 0.01 + 0.0012 * distance(x, ts[pad * size + pad], z));
        // The scratch grid only grows and is shared by all painters. NaN marks corners not yet
        // evaluated in this call.
        if (cornerScratch.length < size * size) cornerScratch = new float[size * size];
        float[] cache = cornerScratch;
        Arrays.fill(cache, 0, size * size, Float.NaN);
        double r2 = (radius + 1.0) * (radius + 1.0);
        int ox = baseX - pad, oz = baseZ - pad;
        // Tiles start at index 1, and spanX/spanZ trim the last tile so ix + span never passes
        // size − 1.
        for (int ix = 1; ix < size - 1; ix += 4) {
            for (int iz = 1; iz < size - 1; iz += 4) {
                int spanX = Math.min(4, size - 1 - ix), spanZ = Math.min(4, size - 1 - iz);
                double mx = ox + ix + spanX * 0.5, mz = oz + iz + spanZ * 0.5;
                double dx = mx - x, dz = mz - z;
                // The margin of 4 covers half a tile's diagonal (about 2.83), so no tile touching
                // the radius is skipped.
                if (Math.sqrt(dx * dx + dz * dz) > radius + 4.0) continue;
                double far = Math.hypot(mx - cx, mz - cz);
                // Level tiles merge into one 4×4 cell beyond 70 blocks and into 2×2 cells beyond
                // 28. Merged cells skip the per-block circle test, so their corners rely on the
                // field alone.
                if (spanX == 4 && spanZ == 4 && far > 70.0 && level(ts, size, ix, iz, 4)) {
                    cell(ts, size, cache, field, ox, oz, ix, iz, 4, r, g, b);
                    continue;
                }
                for (int jx = ix; jx < ix + spanX; jx += 2) {
                    for (int jz = iz; jz < iz + spanZ; jz += 2) {
                        int subX = Math.min(2, ix + spanX - jx), subZ = Math.min(2, iz + spanZ - jz);
                        if (subX == 2 && subZ == 2 && far > 28.0 && level(ts, size, jx, jz, 2)) {
                            cell(ts, size, cache, field, ox, oz, jx, jz, 2, r, g, b);
                            continue;
                        }
                        for (int kx = jx; kx < jx + subX; kx++) {
                            for (int kz = jz; kz < jz + subZ; kz++) {
                                double px = ox + kx + 0.5 - x, pz = oz + kz + 0.5 - z;
                                if (px * px + pz * pz > r2) continue;
                                cell(ts, size, cache, field, ox, oz, kx, kz, 1, r, g, b);
                            }
                        }
                    }
                }
            }
        }
        // Drops: a strip from the top edge down the side face, at most 6 blocks deep.
        for (int ix = 1; ix < size - 1; ix++) {
            for (int iz = 1; iz < size - 1; iz++) {
                double px = ox + ix + 0.5 - x, pz = oz + iz + 0.5 - z;
                if (px * px + pz * pz > r2) continue;
                double top = ts[ix * size + iz];
                for (int[] side : FOUR_SIDES) {
                    double next = ts[(ix + side[0]) * size + (iz + side[1])];
                    // Only a neighbour more than 0.01 lower makes a drop, so each face is drawn
                    // once, from the higher block.
                    if (next >= top - 0.01) continue;
                    double foot = Math.max(next, top - 6.0);
                    int ax, az, ex1, ez1;
                    if (side[0] != 0) {
                        // A −x neighbour uses the cell's x edge at ix and a +x neighbour the edge
                        // at ix + 1; the strip runs along the other axis.
                        ax = ex1 = side[0] < 0 ? ix : ix + 1;
                        az = iz; ez1 = iz + 1;
                    } else {
                        az = ez1 = side[1] < 0 ? iz : iz + 1;
                        ax = ix; ex1 = ix + 1;
                    }
                    // Top-edge light is half the ground-cell corner value.
                    float la = corner(cache, size, field, ox, oz, ax, az) * 0.5f;
                    float lb = corner(cache, size, field, ox, oz, ex1, ez1) * 0.5f;
                    if (la + lb <= 0.004f) continue;
                    double sx = side[0] * groundLift, sz = side[1] * groundLift;
                    double x0 = ox + ax, z0 = oz + az, x1 = ox + ex1, z1 = oz + ez1;
                    glow(x0, top + groundLift, z0, r * la, g * la, b * la);
                    glow(x1, top + groundLift, z1, r * lb, g * lb, b * lb);
                    // The foot takes 30% of the top brightness and is pushed out by groundLift
                    // along the side, off the face.
                    glow(x1 + sx, foot, z1 + sz, r * lb * 0.3f, g * lb * 0.3f, b * lb * 0.3f);
                    glow(x0 + sx, foot, z0 + sz, r * la * 0.3f, g * la * 0.3f, b * la * 0.3f);
                }
            }
        }
    }

    /** Light strength at a ground position. */
    interface Field { float at(double x, double z); }

    /** Cached grid of ground heights; shifted while it moves less than its size, rebuilt every 120 uses. */
    static final class GroundTops {
        private double[] top = new double[0], spare = new double[0];
        private int x0 = Integer.MIN_VALUE, z0, size, uses;
        private ColossusGait.Terrain terrain;
        /** The ground-height grid at (x0,z0) of the given size, sampled at block centres. */
        double[] at(ColossusGait.Terrain t, int x0, int z0, int size) {
            // Cell ix of the new grid is cell ix + shiftX of the old one.
            int shiftX = x0 - this.x0, shiftZ = z0 - this.z0;
            // The first call always resamples, since size and the arrays start at 0. At most 120
            // reuses pass between full resamples.
            boolean moved = t != terrain || size != this.size || ++uses > 120
                    || Math.abs(shiftX) >= this.size || Math.abs(shiftZ) >= this.size;
            // The arrays only grow; a smaller size reuses them and resamples fully.
            if (top.length < size * size) {
                top = new double[size * size]; spare = new double[size * size]; moved = true;
            }
            if (moved) {
                for (int ix = 0; ix < size; ix++)
                    for (int iz = 0; iz < size; iz++)
                        top[ix * size + iz] = t.ground(x0 + ix + 0.5, z0 + iz + 0.5);
                uses = 0;
            } else if (shiftX != 0 || shiftZ != 0) {
                // Grid slid: reuse the overlap, sample only the newly exposed cells.
                for (int ix = 0; ix < size; ix++)
                    for (int iz = 0; iz < size; iz++) {
                        int ox = ix + shiftX, oz = iz + shiftZ;
                        spare[ix * size + iz] = (ox >= 0 && ox < size && oz >= 0 && oz < size)
                                ? top[ox * size + oz] : t.ground(x0 + ix + 0.5, z0 + iz + 0.5);
                    }
                // The returned array is the live buffer. A later call may overwrite it or swap it
                // into spare, so callers must not keep it.
                double[] swap = top; top = spare; spare = swap;
            }
            this.x0 = x0; this.z0 = z0; this.size = size; terrain = t;
            return top;
        }
    }
    GroundTops ground = new GroundTops();

    private double[] tops(ColossusGait.Terrain t, int x0, int z0, int size) {
        return ground.at(t, x0, z0, size);
    }

    private static boolean level(double[] ts, int size, int ax, int az, int span) {
        double y = ts[ax * size + az];
        for (int x = 0; x < span; x++) for (int z = 0; z < span; z++)
            if (ts[(ax + x) * size + az + z] != y) return false;
        return true;
    }

    /** Light field at a lattice corner, cached in the scratch grid (NaN = not yet evaluated). */
    private static float corner(float[] cache, int size, Field field, int x0, int z0, int ix, int iz) {
        int slot = ix * size + iz;
        float v = cache[slot];
        // v != v is true only for NaN. Negative field values are stored as 0.
        if (v != v) cache[slot] = v = Math.max(0f, field.at(x0 + ix, z0 + iz));
        return v;
    }

    /** Emit one ground cell (or merged cell) of the given span. */
    private void cell(double[] ts, int size, float[] cache, Field field, int x0, int z0, int ix, int iz, int span,
                      float f, float g, float b) {
        int s = size;
        float tl = corner(cache, s, field, x0, z0, ix, iz), tr = corner(cache, s, field, x0, z0, ix + span, iz);
        float br = corner(cache, s, field, x0, z0, ix + span, iz + span), bl = corner(cache, s, field, x0, z0, ix, iz + span);
        // Cells whose corner light totals 0.004 or less emit nothing. One height serves the whole
        // cell, since merged cells are level.
        if (tl + tr + br + bl <= 0.004f) return;
        double h = ts[ix * size + iz] + groundLift;
        glow(x0 + ix, h, z0 + iz, f * tl, g * tl, b * tl);
        glow(x0 + ix, h, z0 + iz + span, f * bl, g * bl, b * bl);
        glow(x0 + ix + span, h, z0 + iz + span, f * br, g * br, b * br);
        glow(x0 + ix + span, h, z0 + iz, f * tr, g * tr, b * tr);
    }

    /** A glow quad between two points, widened by hw along the unit axis ux,uy,uz. */
    private void band(double ax, double ay, double az, double bx, double by, double bz,
                      double ux, double uy, double uz, double hw, float r, float g, float b, float ca, float cb) {
        double sx = ux * hw, sy = uy * hw, sz = uz * hw;
        glow(ax - sx, ay - sy, az - sz, r * ca, g * ca, b * ca);
        glow(ax + sx, ay + sy, az + sz, r * ca, g * ca, b * ca);
        glow(bx + sx, by + sy, bz + sz, r * cb, g * cb, b * cb);
        glow(bx - sx, by - sy, bz - sz, r * cb, g * cb, b * cb);
    }

    /** A glow disc on the ground: bright centre, dimmer inner ring, fading to black at the rim. */
    void groundGlow(ColossusTerrain terrain, double cx0, double cz, double radius,
                    float r, float g, float b, float strength) {
        if (strength <= 0.002f) return;
        // A radius above 8 uses 20 segments, otherwise 12.
        int seg = radius > 8 ? 20 : 12;
        // Each ring point is sampled from the terrain and raised 0.1, so the disc follows the
        // ground.
        double h0 = terrain.ground(cx0, cz) + 0.1;
        double innerR = radius * 0.5;
        double[] innerH = new double[seg], outerH = new double[seg];
        for (int i = 0; i < seg; i++) {
            double a = i * Math.PI * 2 / seg;
            double ca = Math.cos(a), sa = Math.sin(a);
            innerH[i] = terrain.ground(cx0 + ca * innerR, cz + sa * innerR) + 0.1;
            outerH[i] = terrain.ground(cx0 + ca * radius, cz + sa * radius) + 0.1;
        }
        // The inner ring at half radius gets 45% of the centre strength, and the outer rim is
        // black.
        float innerScale = strength * 0.45f;
        for (int i = 0; i < seg; i++) {
            int j = (i + 1) % seg;
            double a0 = i * Math.PI * 2 / seg, a1 = j * Math.PI * 2 / seg;
            double ca0 = Math.cos(a0), sa0 = Math.sin(a0), ca1 = Math.cos(a1), sa1 = Math.sin(a1);
            // The first quad repeats the centre to form a triangle, keeping the four-vertex
            // grouping every glow shape here uses.
            glow(cx0, h0, cz, r * strength, g * strength, b * strength);
            glow(cx0 + ca0 * innerR, innerH[i], cz + sa0 * innerR, r * innerScale, g * innerScale, b * innerScale);
            glow(cx0 + ca1 * innerR, innerH[j], cz + sa1 * innerR, r * innerScale, g * innerScale, b * innerScale);
            glow(cx0, h0, cz, r * strength, g * strength, b * strength);
            glow(cx0 + ca0 * innerR, innerH[i], cz + sa0 * innerR, r * innerScale, g * innerScale, b * innerScale);
            glow(cx0 + ca0 * radius, outerH[i], cz + sa0 * radius, 0, 0, 0);
            glow(cx0 + ca1 * radius, outerH[j], cz + sa1 * radius, 0, 0, 0);
            glow(cx0 + ca1 * innerR, innerH[j], cz + sa1 * innerR, r * innerScale, g * innerScale, b * innerScale);
        }
    }

    /** A camera-facing glow beam: lit core, black edges, with its own width and brightness at each end. */
    void glowBeam(double sx, double sy, double sz, double ex, double ey, double ez,
                  double widthA, double widthB, float r, float g, float b, float ba, float bb) {
        // Here ex, ey, ez are the beam end and hide the heart position fields.
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        double mx = (sx + ex) * 0.5 - cx, my = (sy + ey) * 0.5 - cy, mz = (sz + ez) * 0.5 - cz;
        double wx = dy * mz - dz * my, wy = dz * mx - dx * mz, wz = dx * my - dy * mx;
        double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (wl < 1e-6) return;
        wx /= wl; wy /= wl; wz /= wl;
        // Two quads across the width: edge (0) to core (1), then core to the other edge. The width
        // axis is taken at the midpoint.
        double[] ts = {-1, 0, 1};
        float[] tb = {0, 1, 0};
        for (int k = 0; k < 2; k++) {
            double t0 = ts[k], t1 = ts[k + 1];
            glow(sx + wx * widthA * t0, sy + wy * widthA * t0, sz + wz * widthA * t0, r * ba * tb[k], g * ba * tb[k], b * ba * tb[k]);
            glow(sx + wx * widthA * t1, sy + wy * widthA * t1, sz + wz * widthA * t1, r * ba * tb[k + 1], g * ba * tb[k + 1], b * ba * tb[k + 1]);
            glow(ex + wx * widthB * t1, ey + wy * widthB * t1, ez + wz * widthB * t1, r * bb * tb[k + 1], g * bb * tb[k + 1], b * bb * tb[k + 1]);
            glow(ex + wx * widthB * t0, ey + wy * widthB * t0, ez + wz * widthB * t0, r * bb * tb[k], g * bb * tb[k], b * bb * tb[k]);
        }
    }

}
