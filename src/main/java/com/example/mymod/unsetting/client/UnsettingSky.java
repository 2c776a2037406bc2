/*
 * Paints the sky for the city: render draws a colour-banded dome, two wavy hill ridges and an
 * additively blended sun, fog pulls terrain fog closer, and lightmap raises light colours to a
 * warm minimum. inCity decides whether the camera is within the city's bounds and gates the fog
 * handler; render and lightmap carry no such check here. render changes depth writes, culling and
 * blending and puts them back at the end.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.prototype.usurper.client.UsurperFinale;
import com.example.mymod.unsetting.UnsettingCityBuilder;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The Unsetting's sky: a bright, warm dome with hill ridges and a high sun, plus a
 * light fog and a lifted lightmap floor while the camera is inside the city area. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UnsettingSky {

    private UnsettingSky() {}

    // ---- sky colour table (rgb unit floats) ----
    private static final float[] ZENITH = {0.97f, 0.95f, 0.86f};
    /**
     * Colour stops from straight up to below the horizon, read by dome.
     */
    private static final float[] HIGH = {0.95f, 0.92f, 0.80f};
    private static final float[] HORIZON = {0.90f, 0.86f, 0.72f};
    private static final float[] BELOW = {0.80f, 0.76f, 0.64f};

    private static final Vec3 FOG = new Vec3(0.92, 0.88, 0.76);
    /**
     * Fog distances in blocks; the handler only ever brings the near and far planes closer, never
     * pushes them out.
     */
    private static final float FOG_FROM = 72f;
    private static final float FOG_TO = 196f;

    /** True while the local camera is inside the city's area. */
    public static boolean inCity() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) return false;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // X splits into 4096-wide segments centred on multiples of 4096: x 5000 gives 7048 / 4096
        // = 1, while x -3000 gives -952, floored to -1 and rejected.
        int seg = Math.floorDiv((int) Math.round(cam.f_82479_) + 2048, 4096);
        if (seg < 0) return false;
        double dz = cam.f_82481_ - (UnsettingCityBuilder.origin(seg).m_123343_());
        double dx = cam.f_82479_ - UnsettingCityBuilder.origin(seg).m_123341_();
        // The bounds are a box around the segment's origin: z from 434 behind to 990 ahead, and x
        // within 640 to each side.
        return dz > -434.0
                && dz < 990.0
                && Math.abs(dx) < 640.0;
    }

    public static Vec3 fog() {
        return FOG;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void fog(ViewportEvent.RenderFog event) {
        // Only terrain fog inside the city is changed; the event is cancelled so the new distances
        // are applied.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || !inCity()) return;
        // A far plane of 256 becomes 196, while 120 stays 120.
        float far = Math.min(event.getFarPlaneDistance(), FOG_TO);
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), FOG_FROM));
        event.setCanceled(true);
    }

    /** Lifts the lightmap colour to a bright, warm floor, then lets the finale
     * adjust it. */
    public static void lightmap(int blockLight, Vector3f color) {
        // t runs from 0 to 1 over block light 0..15, so the red floor rises from 0.97 to 1.0 and
        // green from 0.94 to 0.96, while blue stays at 0.84; max keeps any channel that is already
        // brighter.
        float t = blockLight / 15f;
        color.set(Math.max(color.x(), 0.97f + 0.03f * t),
                Math.max(color.y(), 0.94f + 0.02f * t),
                Math.max(color.z(), 0.84f));
        UsurperFinale.lightmap(blockLight, color);
    }

    public static void render(Matrix4f pose, float partialTick) {
        // Depth writes are off so the sky never hides the world, and culling is off so the quads
        // show whichever way they face.
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableCull();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();

        // ---- the dome, in elevation bands from below the horizon to the zenith ----
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Six bands of 48 slices give 288 quads; each quad takes its two lower corners and then
        // its two upper ones in reverse order.
        float[] elevations = {-30f, -6f, 0f, 10f, 30f, 60f, 90f};
        int segs = 48;
        for (int band = 0; band + 1 < elevations.length; band++) {
            for (int s = 0; s < segs; s++) {
                float a0 = 6.2831855f * s / segs;
                float a1 = 6.2831855f * (s + 1) / segs;
                dome(buffer, pose, elevations[band], a0);
                dome(buffer, pose, elevations[band], a1);
                dome(buffer, pose, elevations[band + 1], a1);
                dome(buffer, pose, elevations[band + 1], a0);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());

        // ---- two hill ridges around the horizon ----
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Hills sit at radius 95, inside the radius-100 dome; the lower, darker ridge is drawn
        // second, so it paints over the first where they overlap.
        hills(buffer, pose, 4.6f, 1.7f, new float[]{0.82f, 0.80f, 0.72f}, 0f);
        hills(buffer, pose, 2.4f, 3.1f, new float[]{0.76f, 0.73f, 0.62f}, 2.1f);
        BufferUploader.m_231202_(buffer.m_231175_());

        // ---- the sun and its corona, blended additively and dimmed by the finale ----
        RenderSystem.enableBlend();
        // Source colour is weighted by its alpha and added to what is already drawn, so the sun
        // only brightens the dome.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // A sunOut of 0 leaves the sun at full strength, and 1 removes it.
        float dim = 1f - UsurperFinale.sunOut(0f);
        // Three rings in the plane 100 units above the camera: an opaque core out to 9, a rim from
        // 9 to 13 fading to 0.6, and a corona from 13 to about 70 fading to 0.
        disc(buffer, pose, 0, 9, 1f, 1f, 1f, 1.0f * dim, 1.0f * dim);
        disc(buffer, pose, 9, 13, 1f, 1f, 0.97f, 1.0f * dim, 0.6f * dim);
        disc(buffer, pose, 13, 70f + 4f * Mth.m_14031_(partialTick * 0.01f), 1f, 0.97f, 0.88f,
                0.6f * dim, 0f);
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    private static void hills(BufferBuilder buffer, Matrix4f pose, float height, float frequency,
                              float[] color, float phase) {
        // 160 slices, against the dome's 48, so the ridge outline is finer.
        int segs = 160;
        for (int s = 0; s < segs; s++) {
            float a0 = 6.2831855f * s / segs;
            float a1 = 6.2831855f * (s + 1) / segs;
            float e0 = ridge(a0, height, frequency, phase);
            float e1 = ridge(a1, height, frequency, phase);
            // ribbon down to the horizon so the hills meet it without a seam
            hill(buffer, pose, -4f, a0, HORIZON);
            hill(buffer, pose, -4f, a1, HORIZON);
            hill(buffer, pose, e1, a1, color);
            hill(buffer, pose, e0, a0, color);
        }
    }

    /** The hills' ridge elevation at an azimuth. */
    private static float ridge(float azimuth, float height, float frequency, float phase) {
        // n adds three waves to a 0.55 base and is clamped to 0.1..1, so a ridge of height 4.6
        // rises between 0.46 and 4.6 degrees; the third wave ignores frequency.
        float n = 0.55f + 0.25f * Mth.m_14031_(azimuth * 3f * frequency + phase)
                + 0.15f * Mth.m_14031_(azimuth * 7f * frequency + phase * 2.3f)
                + 0.08f * Mth.m_14031_(azimuth * 17f + phase * 5f);
        return height * Mth.m_14036_(n, 0.1f, 1f);
    }

    private static void hill(BufferBuilder buffer, Matrix4f pose, float elev, float azimuth, float[] rgb) {
        // The elevation is turned into radians before the point is placed on the radius-95 sphere.
        float r = elev * 0.017453292f;
        buffer.m_252986_(pose, 95f * Mth.m_14089_(r) * Mth.m_14089_(azimuth),
                        95f * Mth.m_14031_(r),
                        95f * Mth.m_14089_(r) * Mth.m_14031_(azimuth))
                .m_85950_(rgb[0], rgb[1], rgb[2], 1f).m_5752_();
    }

    private static void dome(BufferBuilder buffer, Matrix4f pose, float elev, float azimuth) {
        float r = elev * 0.017453292f;
        float x = Mth.m_14089_(r) * Mth.m_14089_(azimuth);
        float y = Mth.m_14031_(r);
        float z = Mth.m_14089_(r) * Mth.m_14031_(azimuth);
        float[] c;
        // Below the horizon the blend reaches BELOW over 20 degrees (-6 gives 0.3, -30 is clamped
        // at 1); 0..30 blends HORIZON to HIGH and 30..90 blends HIGH to ZENITH, so 60 gives 0.5.
        if (elev <= 0) c = mix(HORIZON, BELOW, Mth.m_14036_(-elev / 20f, 0f, 1f));
        else if (elev <= 30) c = mix(HORIZON, HIGH, elev / 30f);
        else c = mix(HIGH, ZENITH, (elev - 30f) / 60f);
        buffer.m_252986_(pose, x * 100f, y * 100f, z * 100f).m_85950_(c[0], c[1], c[2], 1f).m_5752_();
    }

    private static void disc(BufferBuilder buffer, Matrix4f pose, double inner, double outer,
                             float r, float g, float b, float innerAlpha, float outerAlpha) {
        int steps = 40;
        for (int i = 0; i < steps; i++) {
            double a0 = 2 * Math.PI * i / steps;
            double a1 = 2 * Math.PI * (i + 1) / steps;
            // Each slice is a quad between the inner and outer circles; with an inner radius of 0
            // both inner corners meet at the centre.
            buffer.m_252986_(pose, (float) (Math.cos(a0) * inner), 100f, (float) (Math.sin(a0) * inner))
                    .m_85950_(r, g, b, innerAlpha).m_5752_();
            buffer.m_252986_(pose, (float) (Math.cos(a1) * inner), 100f, (float) (Math.sin(a1) * inner))
                    .m_85950_(r, g, b, innerAlpha).m_5752_();
            buffer.m_252986_(pose, (float) (Math.cos(a1) * outer), 100f, (float) (Math.sin(a1) * outer))
                    .m_85950_(r, g, b, outerAlpha).m_5752_();
            buffer.m_252986_(pose, (float) (Math.cos(a0) * outer), 100f, (float) (Math.sin(a0) * outer))
                    .m_85950_(r, g, b, outerAlpha).m_5752_();
        }
    }

    private static float[] mix(float[] a, float[] b, float t) {
        // Blends each channel by t and returns a new array, so the colour constants are never
        // changed.
        return new float[]{Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
    }
}
