/*
 * Bakes two 512x512 greyscale textures, a warped cloud and a vein network, from tileable value
 * noise on a background executor. prepare starts the job only when none is pending. ready polls it
 * and returns false until it is done, then registers both images under CLOUD and VEIN on the
 * calling thread and latches true. If the job failed, it is dropped so the next ready call starts
 * a new one.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Two procedural greyscale masks for the arena gaze: a domain-warped cloud
 * and a network of thin veins. Both are built from tileable 2-D value noise
 * on a background thread and registered as dynamic textures once ready.
 */
final class ArenaGazeTextures {
    private ArenaGazeTextures() {
    }

    static final ResourceLocation CLOUD = new ResourceLocation("fantasyweapons", "dynamic/arena_gaze_cloud");
    static final ResourceLocation VEIN = new ResourceLocation("fantasyweapons", "dynamic/arena_gaze_vein");

    private static final int SIZE = 512;

    /**
     * Holds the running or finished bake; null means none has started or the last one failed.
     */
    private static CompletableFuture<NativeImage[]> making;
    private static boolean ready;

    static void prepare() {
        if (making == null) {
            making = CompletableFuture.supplyAsync(
                    () -> new NativeImage[]{cloud(SIZE), vein(SIZE)}, Util.m_183991_());
        }
    }

    static boolean ready() {
        if (ready) {
            return true;
        }
        prepare();
        if (!making.isDone()) {
            return false;
        }
        NativeImage[] baked;
        try {
            baked = making.join();
        } catch (RuntimeException e) {
            making = null;
            return false;
        }
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // The indexes follow the array built in prepare: 0 is the cloud and 1 is the vein mask.
        textures.m_118495_(CLOUD, new DynamicTexture(baked[0]));
        textures.m_118495_(VEIN, new DynamicTexture(baked[1]));
        ready = true;
        return true;
    }

    // ---- Noise: tileable 2-D value noise with quintic fade

    private static double hash(long x, long seed) {
        // Mixes index and seed into 64 bits. The top 53 bits times 2^-53 give a double in [0, 1).
        long z = x * 0x9E3779B97F4A7C15L ^ seed * 0xC2B2AE3D27D4EB4FL;
        z = (z ^ (z >>> 31)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 29);
        return (z >>> 11) * 0x1.0p-53;
    }

    private static double lattice(int x, int y, int period, long seed) {
        // Wrapping both coordinates by period makes lattice points x and x+period identical, which
        // is what makes the noise tile. The two multipliers fold the wrapped pair into one cell
        // key.
        long cell = Math.floorMod(x, period) * 73856093L
                ^ Math.floorMod(y, period) * 19349663L;
        return hash(cell, seed);
    }

    private static double noise(double x, double y, int period, long seed) {
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        double fx = x - ix;
        double fy = y - iy;
        // Quintic fade 6t^5-15t^4+10t^3 has zero slope at 0 and 1, so cell edges leave no creases;
        // for example, t=0.5 maps to 0.5.
        fx = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        fy = fy * fy * fy * (fy * (fy * 6 - 15) + 10);
        double c00 = lattice(ix, iy, period, seed);
        double c10 = lattice(ix + 1, iy, period, seed);
        double c01 = lattice(ix, iy + 1, period, seed);
        double c11 = lattice(ix + 1, iy + 1, period, seed);
        double bottom = c00 + (c10 - c00) * fx;
        return bottom + (c01 + (c11 - c01) * fx - bottom) * fy;
    }

    private static double fbm(double x, double y, int period, int octaves, long seed) {
        double value = 0;
        double amp = 0.5;
        double norm = 0;
        int freq = 1;
        for (int i = 0; i < octaves; i++) {
            // Each octave doubles frequency and halves amplitude. Period doubles with it, so every
            // octave still wraps at the same image edge, and the seed shifts by 1013 per octave.
            value += amp * noise(x * freq, y * freq, period * freq, seed + i * 1013L);
            norm += amp;
            amp *= 0.5;
            freq <<= 1;
        }
        // Dividing by the summed amplitudes (0.9375 for 4 octaves) keeps the result in [0, 1).
        return value / norm;
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        double t = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    private static int grey(double value) {
        // All three channels are equal, so channel order does not matter; for example, 0.5 becomes
        // 128, giving 0xFF808080.
        int byte8 = (int) Math.round(Math.max(0, Math.min(1, value)) * 255.0);
        return 0xFF000000 | (byte8 << 16) | (byte8 << 8) | byte8;
    }

    // ---- The two masks

    private static NativeImage cloud(int size) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, size, size, false);
        int period = 4;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // u and v run over [0, 4), exactly one period, so the right and bottom edges meet
                // the left and top.
                double u = period * (double) px / size;
                double v = period * (double) py / size;
                double warpX = fbm(u, v, period, 4, 101L);
                double warpY = fbm(u + 1.7, v + 9.2, period, 4, 202L);
                // The warp fields shift the lookup by up to 1.9 units. They tile too, so the
                // warped result still tiles.
                double turb = fbm(u + 1.9 * warpX, v + 1.9 * warpY, period, 6, 303L);
                // turb below 0.36 turns black and above 0.70 turns white; 0.53 lands halfway at
                // 0.5.
                image.m_84988_(px, py, grey(smoothstep(0.36, 0.70, turb)));
            }
        }
        return image;
    }

    private static NativeImage vein(int size) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, size, size, false);
        int period = 4;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                double u = period * (double) px / size;
                double v = period * (double) py / size;
                double warpX = fbm(u, v, period, 4, 404L);
                double warpY = fbm(u + 5.3, v + 2.1, period, 4, 505L);
                double base = fbm(u + 1.3 * warpX, v + 1.3 * warpY, period, 5, 606L);
                // The second field samples at double frequency with a doubled period, so it also
                // wraps at the image edge.
                double burst = fbm(u * 2 + 0.9 * warpY, v * 2 + 0.9 * warpX, period * 2, 4, 707L);
                // Sharp peaks where each field crosses its mid value give
                // two thin vein networks.
                double vein = Math.pow(1.0 - Math.abs(base * 2 - 1), 9) + 0.55 * Math.pow(1.0 - Math.abs(burst * 2 - 1), 14);
                // The sum can reach 1.55, so it is capped before packing. For example, base 0.55
                // contributes 0.9^9, about 0.39, while base 0.6 gives only about 0.13, which keeps
                // the lines thin.
                image.m_84988_(px, py, grey(Math.min(1, vein)));
            }
        }
        return image;
    }
}
