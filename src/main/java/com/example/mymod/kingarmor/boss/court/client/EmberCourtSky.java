/*
 * Renders a custom night sky, fog colour and lightmap for the arena dimension, choosing between
 * three looks by camera position. inCourt decides whether the camera is within a horizontal radius
 * of the arena centre; if not, the city or throne helpers from other classes take over fog,
 * lightmap and sky. The court sky is a coloured dome, a fixed seeded star field built once in the
 * static block, and a periodic falling star. renderSky normally draws it, but when ShaderCompat
 * defers world effects, onLateWorld draws it through ShaderCompat.lateSky instead.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.client.EmberThroneSky;
import com.example.mymod.unsetting.client.UnsettingSky;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberCourtSky extends DimensionSpecialEffects {
    public static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "new_king_arena");

    private static final double COURT_RANGE = 190.0D;

    private static final int STARS = 1100;
    /**
     * Six floats per star: direction x, y, z, then size, twinkle phase and colour mix.
     */
    private static final float[] STAR = new float[STARS * 6];
    private static final float[] ZENITH = {0.018F, 0.024F, 0.062F};
    private static final float[] HORIZON = {0.075F, 0.062F, 0.120F};
    private static final float[] EMBER = {0.3F, 0.1F, 0.06F};

    static {
        // A fixed seed gives the same star field on every run and client.
        Random r = new Random(49319L);
        Vector3f sun = new Vector3f(0.35F, 0.25F, 0.9F).normalize();
        for (int i = 0; i < STARS; i++) {
            Vector3f d;
            do {
                d = new Vector3f((float) r.nextGaussian(), (float) Math.abs(r.nextGaussian()) + 0.02F, (float) r.nextGaussian()).normalize();
                // Every third star has 0.85 of its component along the sun vector removed, pulling
                // it toward the plane perpendicular to that vector.
                if (i % 3 == 0) {
                    float dot = d.dot(sun);
                    d.sub(new Vector3f(sun).mul(dot * 0.85F)).normalize();
                }
            } while (d.y < 0.03F);
            STAR[i * 6] = d.x;
            STAR[i * 6 + 1] = d.y;
            STAR[i * 6 + 2] = d.z;
            float b = r.nextFloat();
            // Cubing skews sizes small within 0.10 to just under 0.42; b = 0.5 gives 0.14.
            STAR[i * 6 + 3] = 0.10F + b * b * b * 0.32F;
            STAR[i * 6 + 4] = r.nextFloat() * 6.28F;
            STAR[i * 6 + 5] = r.nextFloat();
        }
    }

    public EmberCourtSky() {
        super(Float.NaN, false, SkyType.END, true, false);
    }

    public static boolean inCourt() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
            return false;
        }
        // The distance test uses only x and z, so height over the arena does not matter.
        BlockPos center = NewKingArena.centerForSlot(-1);
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        double dx = eye.f_82479_ - center.m_123341_();
        double dz = eye.f_82481_ - center.m_123343_();
        // Compared squared against 190² = 36100; an offset of dx 150, dz 120 gives 36900, which
        // counts as outside.
        return dx * dx + dz * dz < COURT_RANGE * COURT_RANGE;
    }

    @Override
    public Vec3 m_5927_(Vec3 color, float sun) {
        // Checked in the same order as in the lightmap and sky code (court, then city, then
        // throne), so overlapping areas get one consistent look.
        if (inCourt()) return new Vec3(HORIZON[0], HORIZON[1], HORIZON[2]);
        if (UnsettingSky.inCity()) return UnsettingSky.fog();
        if (EmberThroneSky.over()) return EmberThroneSky.fog();
        return color.m_82490_(0.15000000596046448);
    }

    @Override
    public boolean m_5781_(int x, int z) {
        return false;
    }

    @Override
    public float[] m_7518_(float skyAngle, float partialTicks) {
        return null;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float sunBrightness, float skyLight, float blockLight, int pixelX, int pixelY, Vector3f colors) {
        // Outside the court with neither helper active, colors is left as passed in.
        if (!inCourt()) {
            if (UnsettingSky.inCity()) {
                UnsettingSky.lightmap(pixelX, colors);
            } else if (EmberThroneSky.over()) {
                EmberThroneSky.lightmap(pixelX, colors);
            }
            return;
        }
        // sky is 0 at pixelX 0, 1 at pixelX 15 and about 0.52 at pixelX 4; it weights a fixed
        // bluish floor against the incoming colour tinted toward red.
        float sky = (float) Math.sqrt(pixelX / 15.0F);
        float floorR = 0.36F, floorG = 0.38F, floorB = 0.52F;
        float emberR = colors.x() * 1.02F, emberG = colors.y() * 0.92F, emberB = colors.z() * 0.78F;
        colors.set(Mth.m_14179_(sky, floorR, emberR), Mth.m_14179_(sky, floorG, emberG), Mth.m_14179_(sky, floorB, emberB));
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTicks, PoseStack stack, Camera camera, Matrix4f projection, boolean foggy, Runnable clear) {
        // Returning false leaves the sky to the default path when none of the three looks applies.
        if (!ours()) return false;
        // 셰이더팩 사용 시 하늘은 onLateWorld에서 그린다.
        if (ShaderCompat.deferWorldFx()) return true;
        float time = ticks + partialTicks;
        drawSky(stack.m_85850_().m_252922_(), time);
        // clear runs only after our sky is drawn.
        clear.run();
        return true;
    }

    private static boolean ours() {
        return inCourt() || UnsettingSky.inCity() || EmberThroneSky.over();
    }

    // 셰이더팩의 하늘 단계(LateWorld) 직후 우리 하늘을 덧그린다.
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        Minecraft mc = Minecraft.m_91087_();
        // Also requires the arena dimension explicitly, since this handler fires for any level,
        // not just those using these effects.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION) || !ours()) return;
        ShaderCompat.lateSky(event.levelPose(), pre ->
                drawSky(pre.m_85850_().m_252922_(), event.renderTick() + event.partialTick()));
    }

    private static void drawSky(Matrix4f sky, float time) {
        // Any non-court caller reaching here passed ours(), so the else branch covers the throne
        // case.
        if (!inCourt()) {
            FogRenderer.m_109017_();
            if (UnsettingSky.inCity()) {
                UnsettingSky.render(sky, time);
            } else {
                EmberThroneSky.render(sky, time);
            }
            return;
        }
        FogRenderer.m_109017_();
        // Depth writes are off so the sky never hides world geometry drawn later; they are turned
        // back on at the end.
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShader(GameRenderer::m_172811_);
        dome(sky);
        RenderSystem.enableBlend();
        // Source-alpha-plus-one blending makes stars add light onto the dome instead of covering
        // it.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Culling is off so star quads show regardless of their vertex winding.
        RenderSystem.disableCull();
        stars(sky, time);
        fallingStar(sky, time);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    private static void dome(Matrix4f sky) {
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // 12 bands of 10 degrees span latitude −30 to 90 and 40 slices each, 480 quads on a sphere
        // of radius 100; the bands below zero fill the view under the horizon.
        int bands = 12;
        int slices = 40;
        for (int b = 0; b < bands; b++) {
            float lat0 = -30.0F + 120.0F * b / bands;
            float lat1 = -30.0F + 120.0F * (b + 1) / bands;
            for (int s = 0; s < slices; s++) {
                float lon0 = 6.2831855F * s / slices;
                float lon1 = 6.2831855F * (s + 1) / slices;
                domeVertex(buf, sky, lat0, lon0);
                domeVertex(buf, sky, lat0, lon1);
                domeVertex(buf, sky, lat1, lon1);
                domeVertex(buf, sky, lat1, lon0);
            }
        }
        BufferUploader.m_231202_(buf.m_231175_());
    }

    private static void domeVertex(BufferBuilder buf, Matrix4f sky, float latDeg, float lon) {
        // Capped below 90 so the top ring keeps a tiny nonzero radius.
        float lat = Math.min(latDeg, 89.9F) * 0.017453292F;
        float x = Mth.m_14089_(lat) * Mth.m_14089_(lon);
        float y = Mth.m_14031_(lat);
        float z = Mth.m_14089_(lat) * Mth.m_14031_(lon);
        // Every vertex at or below the horizon gets t 0 (horizon colour); the square root moves
        // colour fastest near the horizon, e.g. 22.5 degrees gives t 0.5.
        float t = (float) Math.pow(Mth.m_14036_(latDeg / 90.0F, 0.0F, 1.0F), 0.5);
        float r = Mth.m_14179_(t, HORIZON[0], ZENITH[0]);
        float g = Mth.m_14179_(t, HORIZON[1], ZENITH[1]);
        float b = Mth.m_14179_(t, HORIZON[2], ZENITH[2]);
        // The ember glow appears only on the −z side and fades out by 18 degrees latitude: at 9
        // degrees the fade term is 0.5, and below the horizon it is 1, so red gains at most 0.105.
        float glow = Math.max(0.0F, -z) * (1.0F - Mth.m_14036_(latDeg / 18.0F, 0.0F, 1.0F));
        r += EMBER[0] * glow * 0.35F;
        g += EMBER[1] * glow * 0.35F;
        b += EMBER[2] * glow * 0.35F;
        buf.m_252986_(sky, x * 100.0F, y * 100.0F, z * 100.0F).m_85950_(r, g, b, 1.0F).m_5752_();
    }

    private static void stars(Matrix4f sky, float time) {
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < STARS; i++) {
            Vector3f w = new Vector3f(STAR[i * 6], STAR[i * 6 + 1], STAR[i * 6 + 2]);
            float base = STAR[i * 6 + 3];
            // tw stays within 0.72 to 1.0; i % 7 picks one of seven rates from 0.050 to 0.122.
            float tw = 0.72F + 0.28F * Mth.m_14031_(time * (0.050F + (i % 7) * 0.012F) + STAR[i * 6 + 4]);
            // Stars fade near the horizon: height 0.2 or more gives full strength, 0.03 gives
            // 0.15; the size term runs 0.69 to about 1.14, hence the cap at 1.
            float a = tw * Mth.m_14036_(w.y * 5.0F, 0.0F, 1.0F) * (0.55F + base * 1.4F);
            float k = STAR[i * 6 + 5];
            quad(buf, sky, w, base,
                    Mth.m_14179_(k, 0.78F, 1.0F),
                    Mth.m_14179_(k, 0.86F, 0.9F),
                    Mth.m_14179_(k, 1.0F, 0.78F),
                    Math.min(1.0F, a));
        }
        BufferUploader.m_231202_(buf.m_231175_());
    }

    private static void fallingStar(Matrix4f sky, float time) {
        float period = 860.0F;
        // One streak per 860-tick period; it shows only during the first 26 ticks, e.g. time 1730
        // gives seed 2 and phase 10/26 ≈ 0.385.
        int seed = (int) (time / period);
        float phase = (time - seed * period) / 26.0F;
        if (phase > 1.0F) {
            return;
        }
        // Seeding by period index keeps start and pitch fixed across every frame of one streak.
        Random r = new Random(seed * 7919L + 17);
        float start = r.nextFloat() * 6.2831855F;
        // Elevation between 0.45 and 1.05 radians keeps the streak well above the horizon.
        float pitch = 0.45F + r.nextFloat() * 0.6F;
        Vector3f s = new Vector3f(Mth.m_14089_(pitch) * Mth.m_14089_(start), Mth.m_14031_(pitch), Mth.m_14089_(pitch) * Mth.m_14031_(start));
        // Drift runs sideways to the start longitude and downward, so the head slides along and
        // dips as phase grows.
        Vector3f drift = new Vector3f(-Mth.m_14031_(start), -0.55F, Mth.m_14089_(start)).normalize();
        Vector3f p = new Vector3f(s).add(new Vector3f(drift).mul(0.55F * phase)).normalize();
        // Tail distance shrinks from 0.20 at phase 0 to 0.12 at phase 1.
        Vector3f tail = new Vector3f(p).sub(new Vector3f(drift).mul(0.12F + 0.08F * (1.0F - phase))).normalize();
        // The fade factor is zero at both ends of the streak and peaks in the middle.
        float a = Mth.m_14031_(phase * 3.1415927F);
        Vector3f side = new Vector3f(p).cross(drift).normalize().mul(0.35F);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Vector3f head = new Vector3f(p).mul(100.0F);
        Vector3f tl = new Vector3f(tail).mul(100.0F);
        buf.m_252986_(sky, head.x + side.x, head.y + side.y, head.z + side.z).m_85950_(1.0F, 0.95F, 0.85F, 0.9F * a).m_5752_();
        buf.m_252986_(sky, head.x - side.x, head.y - side.y, head.z - side.z).m_85950_(1.0F, 0.95F, 0.85F, 0.9F * a).m_5752_();
        // Both tail vertices share one point with alpha 0, so the quad tapers to a transparent tip
        // behind the head.
        buf.m_252986_(sky, tl.x, tl.y, tl.z).m_85950_(1.0F, 0.8F, 0.6F, 0.0F).m_5752_();
        buf.m_252986_(sky, tl.x, tl.y, tl.z).m_85950_(1.0F, 0.8F, 0.6F, 0.0F).m_5752_();
        // Bright head.
        quad(buf, sky, p, 0.5F, 1.0F, 0.95F, 0.85F, 0.8F * a);
        // The streak and its head quad go out in a single upload.
        BufferUploader.m_231202_(buf.m_231175_());
    }

    private static void quad(BufferBuilder buf, Matrix4f sky, Vector3f dir, float size, float r, float g, float b, float a) {
        // dir is copied, so the caller's vector is not modified by the later scaling.
        Vector3f n = new Vector3f(dir).normalize();
        Vector3f right = new Vector3f(0.0F, 1.0F, 0.0F).cross(n);
        // A direction almost straight up or down makes the cross product vanish, so a fixed x axis
        // is used instead.
        if (right.lengthSquared() < 1.0E-4F) {
            right.set(1.0F, 0.0F, 0.0F);
        }
        right.normalize().mul(size);
        Vector3f up = new Vector3f(n).cross(right).normalize().mul(size);
        // size is a half-extent: each quad is 2·size across, centred on the direction at radius
        // 100.
        Vector3f c = n.mul(100.0F);
        buf.m_252986_(sky, c.x - right.x - up.x, c.y - right.y - up.y, c.z - right.z - up.z).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(sky, c.x + right.x - up.x, c.y + right.y - up.y, c.z + right.z - up.z).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(sky, c.x + right.x + up.x, c.y + right.y + up.y, c.z + right.z + up.z).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(sky, c.x - right.x + up.x, c.y - right.y + up.y, c.z - right.z + up.z).m_85950_(r, g, b, a).m_5752_();
    }
}
