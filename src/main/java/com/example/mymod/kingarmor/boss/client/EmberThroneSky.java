package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.unsetting.client.UnsettingSky;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Sky of the throne arena: a fire-lit dome, a burning horizon with a procedural skyline, drifting
 * smoke bands and embers rising from below the horizon.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberThroneSky {

    private EmberThroneSky() {
    }

    /**
     * Only the exact value "0" turns the sky off. An unset variable leaves it on.
     */
    public static final boolean ENABLED = !"0".equals(System.getenv("FW_EMBER_SKY"));

    // Gradient stops of the dome, from the zenith down to below the horizon.
    private static final float[] ZENITH = {0.05F, 0.012F, 0.012F};
    private static final float[] HIGH = {0.20F, 0.035F, 0.020F};
    private static final float[] LOW = {0.60F, 0.15F, 0.04F};
    private static final float[] HORIZON = {0.98F, 0.40F, 0.10F};
    private static final float[] BELOW = {0.50F, 0.11F, 0.03F};
    // Distance fog colour; the ground band under the skyline also fades from it.
    private static final Vec3 FOG = new Vec3(0.42, 0.10, 0.035);

    // True while the camera is in the arena dimension, in the region this sky covers, and not in the city.
    public static boolean over() {
        if (!ENABLED) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return false;
        }
        if (!minecraft.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
            return false;
        }
        // Rounding plus the 2048 offset means floorDiv is non-negative exactly when the rounded
        // camera x is at least -2048. For example, -2048.4 rounds to -2048 and counts, while -2049
        // gives -1 and does not.
        int ax = (int) Math.round(minecraft.f_91063_.m_109153_().m_90583_().f_82479_) + 2048;
        return Math.floorDiv(ax, 4096) >= 0 && !UnsettingSky.inCity();
    }

    public static Vec3 fog() {
        return FOG;
    }

    // Warms dark block light: the darker it is, the more red and the less green and blue.
    public static void lightmap(int blockLight, Vector3f colour) {
        // At light 15, dark is 0 and the colour is unchanged. At light 0, red is scaled by 1.18
        // (capped at 1), green by 0.88 and blue by 0.70.
        float dark = 1.0F - (float) Math.sqrt(blockLight / 15.0F);
        colour.set(
                Math.min(1.0F, colour.x() * (1.0F + 0.18F * dark)),
                colour.y() * (1.0F - 0.12F * dark),
                colour.z() * (1.0F - 0.30F * dark));
    }

    // Terrain fog distances while this sky is active.
    private static final float NEAR_FOG = 60.0F;
    private static final float FAR_FOG = 210.0F;

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || !over()) {
            return;
        }
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), NEAR_FOG));
        event.setFarPlaneDistance(Math.max(event.getFarPlaneDistance(), FAR_FOG));
        // Cancelling is what makes Forge apply the changed distances. Near is only ever pulled in
        // to 60 and far only pushed out to 210, never the other way.
        event.setCanceled(true);
    }

    // --- procedural valley -------------------------------------------------------------
    private static final int EMBERS = 700;
    private static final float[] EMBER = new float[EMBERS * 5]; // angle, start, speed, size, hue

    private static final int COLUMNS = 1080;    // one silhouette cell per third of a degree
    private static final float[] SKYLINE;
    // Columns with a flame on top.
    private static final float[][] BURNING;
    private static final float[] ELEVATIONS;    // dome bands, from below the horizon up to the zenith

    static {
        // Fixed seeds make the embers, skyline and flames the same on every run. Embers use their
        // own generator, so changing them leaves the skyline untouched.
        Random random = new Random(61870L);
        for (int i = 0; i < EMBERS; i++) {
            EMBER[i * 5] = random.nextFloat() * (float) (Math.PI * 2);
            EMBER[i * 5 + 1] = random.nextFloat();
            EMBER[i * 5 + 2] = 0.6F + random.nextFloat() * 1.2F;            // rise speed
            EMBER[i * 5 + 3] = 0.12F + random.nextFloat() * 0.26F;          // size
            EMBER[i * 5 + 4] = random.nextFloat();                           // colour
        }

        // Skyline heights are elevations in degrees, built from runs of columns.
        SKYLINE = new float[COLUMNS];
        Random carved = new Random(49534L);
        int c = 0;
        // The inner loop stops at COLUMNS, so the last run may be cut short. The skyline fills
        // exactly 1080 cells, and column 1079 is not matched to column 0.
        while (c < COLUMNS) {
            // Odds are 14% low, 8% tall, 3% spire and 75% wide.
            int kind = carved.nextInt(100);
            int width; // columns
            float height;
            if (kind < 14) {   // low, short run
                width = 2 + carved.nextInt(3);
                height = 0.15F + carved.nextFloat() * 0.25F;
            } else if (kind < 22) { // tall, narrow run
                width = 2 + carved.nextInt(2);
                height = 3.2F + carved.nextFloat() * 2.6F;
            } else if (kind < 25) { // single spire
                width = 1;
                height = 5.5F + carved.nextFloat() * 3.5F;
            } else {           // ordinary wide run
                width = 5 + carved.nextInt(14);
                height = 0.7F + carved.nextFloat() * 1.9F;
            }
            // Some wide runs rise to a ridge in the middle; some runs are jagged column by column.
            boolean smooth = kind >= 25 && carved.nextFloat() < 0.55F;
            boolean facedDown = carved.nextFloat() < 0.35F;
            for (int k = 0; k < width && c < COLUMNS; k++, c++) {
                float h = height;
                if (smooth) {
                    // The ridge is a tent shape: 0 at both ends and +0.55 at the middle. For width
                    // 5, k=2 gives 2*2/4-1 = 0, so the full +0.55.
                    h += 0.55F * (1.0F - Math.abs(2.0F * k / Math.max(1, width - 1) - 1.0F));
                }
                if (facedDown) {
                    // This draws one value per column, scaling it to 55–100%.
                    h *= 0.55F + 0.45F * carved.nextFloat();
                }
                if (kind >= 14 && kind < 22 && k == 0) h += 0.35F; // raised first column of a tall run
                SKYLINE[c] = h;
            }
        }
        // Columns are drawn with repetition allowed, so two flames can share a column.
        BURNING = new float[48][];
        for (int i = 0; i < BURNING.length; i++) {
            BURNING[i] = new float[] {
                    carved.nextInt(COLUMNS),              // column
                    0.6F + carved.nextFloat() * 1.6F,     // flame height
                    carved.nextFloat() * 50.0F,           // flicker phase
            };
        }

        // Band edges must rise in order, since dome joins each edge to the next. They are densest
        // near 0°, where colour and climb change fastest. Stopping at 89.9 leaves the top band a
        // tiny ring rather than a single point.
        ELEVATIONS = new float[] {-40, -12, -3, 0, 2, 5, 9, 14, 20, 28, 38, 50, 64, 78, 89.9F};
    }

    // Brightness of the fire line at an azimuth: several sine waves, slowly turning with time.
    private static float fire(float azimuth, float time) {
        float sweep = time * 0.004F;  // the whole fire line turns, very slowly
        return Mth.m_14036_(0.55F
                + 0.20F * Mth.m_14031_(azimuth * 3.0F + 1.3F + sweep)
                + 0.14F * Mth.m_14031_(azimuth * 7.0F - 0.6F - sweep * 1.7F)
                + 0.11F * Mth.m_14031_(azimuth * 13.0F + 2.1F + sweep * 2.9F)
                + 0.05F * Mth.m_14031_(time * 0.05F + azimuth * 5.0F), 0.25F, 1.0F);
    }

    public static void render(Matrix4f pose, float time) {
        // Depth writes are off, so layers never hide each other through the depth buffer. The draw
        // order below decides what covers what, not the radii of 100, 99.5, 99.2, 99, 98 and 97.
        // Every state changed here is restored before returning.
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Culling is off so quads show whatever their winding.
        RenderSystem.disableCull();
        dome(pose, time);
        // The flare is added over the dome; skyline and smoke are then drawn over it with normal
        // blending, and flames and embers are added on top.
        RenderSystem.enableBlend();
        additive();
        flare(pose, time);
        // Normal blending lets the dark silhouette and the smoke cover the flare, rather than add
        // to it.
        RenderSystem.defaultBlendFunc();
        skyline(pose);
        smoke(pose, time);
        additive();
        burning(pose, time);
        embers(pose, time);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    private static void additive() {
        // Colour is added in proportion to source alpha. Destination alpha is replaced by source
        // alpha.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    // The valley's silhouette: dark stepped columns against the fire line.
    private static void skyline(Matrix4f pose) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int c = 0; c < COLUMNS; c++) {
            float a0 = (float) (Math.PI * 2) * c / COLUMNS;
            float a1 = (float) (Math.PI * 2) * (c + 1) / COLUMNS;
            float h = SKYLINE[c];
            // Ground band below the horizon, darkening from the fog colour upwards.
            float r = (float) FOG.f_82479_;
            float g = (float) FOG.f_82480_;
            float b = (float) FOG.f_82481_;
            skyVertex(buffer, pose, -14, a0, 99.5F, r, g, b, 1.0F);
            skyVertex(buffer, pose, -14, a1, 99.5F, r, g, b, 1.0F);
            skyVertex(buffer, pose, -1, a1, 99.5F, r * 0.45F, g * 0.45F, b * 0.45F, 1.0F);
            skyVertex(buffer, pose, -1, a0, 99.5F, r * 0.45F, g * 0.45F, b * 0.45F, 1.0F);
            // The silhouette column up to its height.
            skyVertex(buffer, pose, -1, a0, 99.5F, r * 0.45F, g * 0.45F, b * 0.45F, 1.0F);
            skyVertex(buffer, pose, -1, a1, 99.5F, r * 0.45F, g * 0.45F, b * 0.45F, 1.0F);
            skyVertex(buffer, pose, h, a1, 99.5F, 0.070F, 0.020F, 0.014F, 1.0F);
            skyVertex(buffer, pose, h, a0, 99.5F, 0.070F, 0.020F, 0.014F, 1.0F);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    // The flames: narrow flickering wedges rising from each burning column, fading out at the tip.
    private static void burning(Matrix4f pose, float time) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (float[] beacon : BURNING) {
            int column = (int) beacon[0];
            float a = (float) (Math.PI * 2) * column / COLUMNS;
            float torch = beacon[1];
            float flicker = 0.65F + 0.20F * Mth.m_14031_(time * 0.07F + beacon[2])
                    + 0.15F * Mth.m_14031_(time * 0.19F + beacon[2] * 2.0F);
            float top = SKYLINE[column] + torch * 1.4F * flicker; // elevation of the tip, degrees
            // The foot is 0.6° below the column top, so the flame grows out of the column. With
            // torch 1.0, half is 0.012 rad, which spans about four columns of 0.0058 rad each.
            float half = torch * 0.012F;                           // half-width at the foot, radians
            skyVertex(buffer, pose, SKYLINE[column] - 0.6F, a - half, 99.2F, 1.0F, 0.45F, 0.12F, 0.55F * flicker);
            skyVertex(buffer, pose, SKYLINE[column] - 0.6F, a + half, 99.2F, 1.0F, 0.45F, 0.12F, 0.55F * flicker);
            skyVertex(buffer, pose, top, a + half * 0.3F, 99.2F, 1.0F, 0.30F, 0.06F, 0.0F);
            skyVertex(buffer, pose, top, a - half * 0.3F, 99.2F, 1.0F, 0.30F, 0.06F, 0.0F);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void skyVertex(BufferBuilder buffer, Matrix4f pose, float pitch, float yaw, float radius,
                                  float r, float g, float b, float a) {
        // Pitch is in degrees and yaw in radians.
        float pr = pitch * 0.017453292F;
        buffer.m_252986_(pose,
                        Mth.m_14089_(pr) * Mth.m_14089_(yaw) * radius,
                        Mth.m_14031_(pr) * radius,
                        Mth.m_14089_(pr) * Mth.m_14031_(yaw) * radius)
                .m_85950_(r, g, b, a).m_5752_();
    }

    private static void dome(Matrix4f pose, float time) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int segments = 64;
        for (int band = 0; band + 1 < ELEVATIONS.length; band++) {
            for (int i = 0; i < segments; i++) {
                float a0 = (float) (Math.PI * 2) * i / segments;
                float a1 = (float) (Math.PI * 2) * (i + 1) / segments;
                domeVertex(buffer, pose, ELEVATIONS[band], a0, time);
                domeVertex(buffer, pose, ELEVATIONS[band], a1, time);
                domeVertex(buffer, pose, ELEVATIONS[band + 1], a1, time);
                domeVertex(buffer, pose, ELEVATIONS[band + 1], a0, time);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void domeVertex(BufferBuilder buffer, Matrix4f pose, float elevation, float azimuth, float time) {
        float pr = elevation * 0.017453292F;
        float x = Mth.m_14089_(pr) * Mth.m_14089_(azimuth);
        float y = Mth.m_14031_(pr);
        float z = Mth.m_14089_(pr) * Mth.m_14031_(azimuth);
        float[] base = colour(elevation);
        float glow = fire(azimuth, time);
        // The fire pushes hard at the horizon and fades out toward the zenith.
        float climb = (float) Math.exp(-Math.max(0.0F, elevation) / 14.0);
        float boost = 0.55F + 0.60F * glow;
        float r = base[0] * Mth.m_14179_(climb, 1.0F, boost);
        // Green takes boost squared. Where boost is above 1 the glow turns yellower, and below 1
        // it turns redder.
        float g = base[1] * Mth.m_14179_(climb, 1.0F, boost * boost);
        float b = base[2] * Mth.m_14179_(climb, 1.0F, boost);
        buffer.m_252986_(pose, x * 100.0F, y * 100.0F, z * 100.0F)
                .m_85950_(Math.min(1.0F, r), Math.min(1.0F, g), Math.min(1.0F, b), 1.0F)
                .m_5752_();
    }

    private static float[] colour(float elevation) {
        // Below the horizon the colour reaches BELOW at -14° and stays there down to -40°.
        if (elevation <= 0.0F) {
            return mix(HORIZON, BELOW, Mth.m_14036_(-elevation / 14.0F, 0.0F, 1.0F));
        }
        if (elevation <= 8.0F) {
            return mix(HORIZON, LOW, elevation / 8.0F);
        }
        if (elevation <= 30.0F) {
            return mix(LOW, HIGH, (elevation - 8.0F) / 22.0F);
        }
        // The 0.7 power reaches the zenith colour sooner. At 45°, t is 0.25^0.7, about 0.38.
        return mix(HIGH, ZENITH, (float) Math.pow((elevation - 30.0F) / 60.0F, 0.7));
    }

    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] {
                Mth.m_14179_(t, a[0], b[0]),
                Mth.m_14179_(t, a[1], b[1]),
                Mth.m_14179_(t, a[2], b[2])
        };
    }

    // Smoke: one fixed density field per layer, scrolled around the axis at a layer speed. A
    // layer's shape never changes; it only goes around.
    private static void smoke(Matrix4f pose, float time) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int segments = 72;
        // elevation, thickness, opacity, drift speed, phase
        float[][] layers = {
                {3.0F, 6.0F, 0.55F, 0.0006F, 0.0F},
                {7.0F, 8.0F, 0.45F, -0.0004F, 1.7F},
                {13.0F, 9.0F, 0.35F, 0.0003F, 3.1F},
                {21.0F, 10.0F, 0.25F, -0.0002F, 4.6F},
        };
        for (float[] layer : layers) {
            // This value is the layer's centre elevation in degrees and is used as such.
            float radius = layer[0];
            float band = layer[1];
            float darkness = layer[2];
            // Adjacent layers turn opposite ways. The first layer needs about 10470 time units per
            // full turn.
            float spin = layer[3] * time;
            float phase = layer[4];
            for (int i = 0; i < segments; i++) {
                float a0 = (float) (Math.PI * 2) * i / segments;
                float a1 = (float) (Math.PI * 2) * (i + 1) / segments;
                float d0 = density(a0 + spin, phase);
                float d1 = density(a1 + spin, phase);
                // band thickness varies with density: thick puffs spread taller, thin wisps stay narrow
                float top0 = band * (0.50F + d0);
                float top1 = band * (0.50F + d1);
                // The lower half fades in from clear at the bottom to full darkness at the centre.
                // The upper half fades back out.
                smokeQuad(buffer, pose, a0, a1, radius - top0 * 0.5F, radius - top1 * 0.5F, radius,
                        radius, 0.0F, 0.0F, darkness * d0, darkness * d1);
                smokeQuad(buffer, pose, a0, a1, radius, radius, radius + top0 * 0.5F, radius + top1 * 0.5F,
                        darkness * d0, darkness * d1, 0.0F, 0.0F);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    // A fixed cloud of soot: lumps and gaps around the axis.
    private static float density(float azimuth, float phase) {
        return Mth.m_14036_(0.5F
                + 0.30F * Mth.m_14031_(azimuth * 4.0F + phase)
                + 0.20F * Mth.m_14031_(azimuth * 9.0F - phase * 2.0F)
                + 0.12F * Mth.m_14031_(azimuth * 17.0F + phase * 3.0F), 0.0F, 1.0F);
    }

    // One quad between the azimuths h0 and h1; en* are elevations in degrees and dk* the opacity
    // at each corner.
    private static void smokeQuad(BufferBuilder buffer, Matrix4f pose, float h0, float h1, float en0, float en1,
                                  float en2, float en3, float dk0, float dk1, float dk2, float dk3) {
        // Corners go 0, 1, 3, 2 so the quad runs around its edge instead of crossing itself.
        // en0/en1 form the lower edge and en2/en3 the upper.
        smokeVertex(buffer, pose, en0, h0, dk0);
        smokeVertex(buffer, pose, en1, h1, dk1);
        smokeVertex(buffer, pose, en3, h1, dk3);
        smokeVertex(buffer, pose, en2, h0, dk2);
    }

    private static void smokeVertex(BufferBuilder buffer, Matrix4f pose, float elevation, float azimuth,
                                    float darkness) {
        float pr = elevation * 0.017453292F;
        float radius = 99.0F;
        buffer.m_252986_(pose,
                        Mth.m_14089_(pr) * Mth.m_14089_(azimuth) * radius,
                        Mth.m_14031_(pr) * radius,
                        Mth.m_14089_(pr) * Mth.m_14031_(azimuth) * radius)
                .m_85950_(0.07F, 0.025F, 0.020F, darkness)
                .m_5752_();
    }

    // Glow along the horizon where the fire line burns hottest, fading upwards.
    private static void flare(Matrix4f pose, float time) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int segments = 96;
        float base = -1.0F;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2) * i / segments;
            float a1 = (float) (Math.PI * 2) * (i + 1) / segments;
            float f0 = fire(a0, time);
            float f1 = fire(a1, time);
            // Only fire above 0.45 glows. At fire 1 the base alpha is 0.715 and the top sits at
            // 9°.
            float pulse0 = Math.max(0.0F, f0 - 0.45F) * 1.3F;
            float pulse1 = Math.max(0.0F, f1 - 0.45F) * 1.3F;
            flareVertex(buffer, pose, base, a0, pulse0);
            flareVertex(buffer, pose, base, a1, pulse1);
            flareVertex(buffer, pose, 4.0F + 5.0F * f1, a1, 0.0F);
            flareVertex(buffer, pose, 4.0F + 5.0F * f0, a0, 0.0F);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void flareVertex(BufferBuilder buffer, Matrix4f pose, float elevation, float azimuth,
                                    float scale) {
        float pr = elevation * 0.017453292F;
        float radius = 98.0F;
        buffer.m_252986_(pose,
                        Mth.m_14089_(pr) * Mth.m_14089_(azimuth) * radius,
                        Mth.m_14031_(pr) * radius,
                        Mth.m_14089_(pr) * Mth.m_14031_(azimuth) * radius)
                .m_85950_(1.0F, 0.55F, 0.16F, Math.min(1.0F, scale))
                .m_5752_();
    }

    private static void embers(Matrix4f pose, float time) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < EMBERS; i++) {
            float angle = EMBER[i * 5];
            float speed = EMBER[i * 5 + 2];
            float size = EMBER[i * 5 + 3];
            float hue = EMBER[i * 5 + 4];
            // At speed 0.6 to 1.8, one rise takes about 1040 to 625 time units before the ember
            // wraps back to the bottom.
            float life = (EMBER[i * 5 + 1] + time * 0.0016F * speed) % 1.0F;
            // rising from just below the horizon
            float elevation = -1.0F + life * (18.0F + 14.0F * hue);
            float azimuth = angle
                    + Mth.m_14031_(time * 0.01F + i) * 0.010F // drift
                    + life * 0.04F * (i % 2 == 0 ? 1 : -1); // spiral of the column
            float pr = elevation * 0.017453292F;
            Vector3f pos = new Vector3f(
                    Mth.m_14089_(pr) * Mth.m_14089_(azimuth), Mth.m_14031_(pr), Mth.m_14089_(pr) * Mth.m_14031_(azimuth));
            float flicker = 0.75F + 0.25F * Mth.m_14031_(time * (0.2F + hue * 0.3F) + i * 1.7F);
            // Alpha ramps in over the first eighth of life, then fades linearly. For example, life
            // 0.5 gives 0.5 before flicker.
            float alpha = (1.0F - life) * Mth.m_14036_(life * 8.0F, 0.0F, 1.0F) * flicker
                    * (0.4F + 0.6F * fire(angle, time)); // brighter where the fire line is hot
            quad(buffer, pose, pos, size * (1.0F - 0.5F * life), 1.0F, Mth.m_14179_(hue, 0.38F, 0.78F),
                    Mth.m_14179_(hue, 0.08F, 0.3F), alpha);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void quad(BufferBuilder buffer, Matrix4f pose, Vector3f centre, float size, float r, float g,
                             float b, float a) {
        Vector3f forward = new Vector3f(centre).normalize();
        // The quad faces the sky's centre. Straight up or down, the cross product vanishes, so x
        // is used instead.
        Vector3f right = new Vector3f(0.0F, 1.0F, 0.0F).cross(forward);
        if (right.lengthSquared() < 0.0001F) {
            right.set(1.0F, 0.0F, 0.0F);
        }
        right.normalize().mul(size);
        Vector3f up = new Vector3f(forward).cross(right).normalize().mul(size);
        // Placed at 97, the quad is nearer than every other layer. Size is the half-extent, so the
        // side is 2*size.
        Vector3f c = forward.mul(97.0F);
        buffer.m_252986_(pose, c.x - right.x - up.x, c.y - right.y - up.y, c.z - right.z - up.z)
                .m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(pose, c.x + right.x - up.x, c.y + right.y - up.y, c.z + right.z - up.z)
                .m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(pose, c.x + right.x + up.x, c.y + right.y + up.y, c.z + right.z + up.z)
                .m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(pose, c.x - right.x + up.x, c.y - right.y + up.y, c.z - right.z + up.z)
                .m_85950_(r, g, b, a).m_5752_();
    }
}
