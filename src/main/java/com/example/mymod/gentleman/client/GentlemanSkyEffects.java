/*
 * Draws the arena dimension's sky and also sets its fog colour, terrain fog distances and lightmap
 * floor, all from one per-frame Sky value. sky(partialTick) turns the latest synced state packet
 * into a GentlemanSkyTimeline.Sky and caches it under a game-time and partial-tick key, so the fog
 * hooks, the lightmap and every sky layer read identical values within a frame. renderSky draws
 * straight away unless ShaderCompat defers world effects, in which case onLateWorld runs the same
 * drawSky later through ShaderCompat.lateSky. drawSky's order matters: it draws the opaque dome
 * without depth writes, then the additive sun, stars, halo and rose, then the king shadow, the
 * host bands and the horizon veil with normal blending. Every layer is placed 100 units from the
 * pose origin. Star directions come from a fixed seed, so the star field is the same on every run.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanStatePacket;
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
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The arena's sky as a custom dimension effect: a vertex-coloured dome with a
 * sun, stars, the rose, the host bands and a horizon veil, all driven by the
 * packet-synced sky timeline. Also overrides fog colour and terrain haze.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanSkyEffects extends DimensionSpecialEffects {
    public static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "gentleman_arena");

    private static ResourceLocation environment(String name) {
        return new ResourceLocation("fantasyweapons", "textures/environment/" + name + ".png");
    }

    private static final ResourceLocation HOST = environment("gentleman_host");
    private static final ResourceLocation HOST_FIRES = environment("gentleman_host_fires");

    private static final int STARS = 700;
    /**
     * Five floats per star (3500 in all), filled once by the static block and only read afterwards
     * by stars(); index i * 5 is the first value of star i.
     */
    private static final float[] STAR_DATA = new float[STARS * 5]; // dx, dy, dz, size, phase
    /**
     * Shared cache for sky(): the fog hooks, the lightmap and drawSky all hit it within one frame.
     * Long.MIN_VALUE never equals a real frame key, so the first call always computes.
     */
    private static long cachedFrame = Long.MIN_VALUE;
    private static GentlemanSkyTimeline.Sky cached = GentlemanSkyTimeline.idle();

    /**
     * Limits used by haze(), in blocks of fog distance.
     */
    public static final float HAZE_NEAR = 72.0F;
    public static final float HAZE_FAR = 210.0F;

    /**
     * HOST_BOTTOM..HOST_TOP and VEIL_BOTTOM..VEIL_TOP are pitches in degrees. The veil spans -5 to
     * 1.6, which covers the host's lower edge at -2.2, so the veil, drawn after the host, hides
     * where the bands meet the horizon.
     */
    private static final int HOST_TILES = 8; // 45° each
    private static final float HOST_BOTTOM = -2.2F;
    private static final float HOST_TOP = 6.0F;
    private static final float VEIL_BOTTOM = -5.0F;
    private static final float VEIL_TOP = 1.6F;

    static {
        // The fixed seed gives the same 700 stars in the same places on every run and on every
        // client.
        Random random = new Random(7240222L);
        for (int i = 0; i < STARS; i++) {
            double theta = random.nextDouble() * Math.PI * 2.0;
            // sin(phi) lands uniformly in [0.05, 1], so every star sits above the horizon. A
            // uniform height on a sphere spreads the stars evenly over that cap instead of
            // bunching them at the zenith.
            double phi = Math.asin(0.05 + random.nextDouble() * 0.95);
            STAR_DATA[i * 5] = (float) (Math.cos(phi) * Math.cos(theta));
            STAR_DATA[i * 5 + 1] = (float) Math.sin(phi);
            STAR_DATA[i * 5 + 2] = (float) (Math.cos(phi) * Math.sin(theta));
            // The product of two uniform values skews sizes toward the small end: the range is
            // 0.12 to 0.42, but most stars stay near 0.12.
            STAR_DATA[i * 5 + 3] = 0.12F + random.nextFloat() * random.nextFloat() * 0.3F;
            // A random phase for each star, so the twinkle in stars() never pulses in unison.
            STAR_DATA[i * 5 + 4] = random.nextFloat() * 6.28F;
        }
    }

    public GentlemanSkyEffects() {
        // NaN is passed as the cloud height, and SkyType.NONE is used because renderSky paints the
        // whole sky itself.
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    static GentlemanSkyTimeline.Sky sky(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return GentlemanSkyTimeline.idle();
        // Packs game time and partial tick into one key. For example, time 500 and partialTick 0.5
        // give 500000 + 499 = 500499. Partial ticks closer together than about 1/999 share an
        // entry.
        long frameKey = minecraft.f_91073_.m_46467_() * 1000L + (long) (partialTick * 999.0F);
        if (frameKey == cachedFrame) return cached;
        GentlemanStatePacket packet = GentlemanHud.state();
        // Elapsed time in the phase is the current game time minus packet.phaseStart() plus
        // partialTick, so the timeline moves smoothly between ticks. An inactive packet falls back
        // to the idle sky.
        cached = packet.active()
                ? GentlemanSkyTimeline.at(packet.phaseValue(), minecraft.f_91073_.m_46467_() - packet.phaseStart() + partialTick)
                : GentlemanSkyTimeline.idle();
        cachedFrame = frameKey;
        return cached;
    }

    @Override
    public Vec3 m_5927_(Vec3 fogColor, float daylight) {
        // Ignores the vanilla fog colour and daylight inputs and returns the timeline's horizon
        // colour. fog() and veil() use the same colour, so distant terrain, the fog and the bottom
        // of the sky match.
        float[] horizon = sky(Minecraft.m_91087_().m_91296_()).horizon();
        return new Vec3(horizon[0], horizon[1], horizon[2]);
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false;
    }

    @Override
    public float[] m_7518_(float timeOfDay, float partialTick) {
        return null; // the dome already paints sun gradients
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        // Returning true tells Forge the clouds are handled, so vanilla clouds are never drawn
        // here.
        return true;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
        // Returns true so vanilla snow and rain rendering is skipped in this dimension.
        return true;
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        // Returns true so vanilla rain ticking (its particles and sounds) is skipped as well.
        return true;
    }

    // Raises the lightmap to at least the sky's daylight level, tinted by the timeline.
    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTick, float skyDarken, float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
        GentlemanSkyTimeline.Sky sky = sky(partialTick);
        float floor = sky.daylight();
        // A daylight of zero or less leaves the vanilla lightmap untouched.
        if (floor <= 0.0F) return;
        float[] tint = sky.tint();
        // Each channel is only ever raised, never lowered. With daylight 0.5, tint (1, 0.8, 0.6)
        // and colors (0.2, 0.5, 0.1), the floor is (0.5, 0.4, 0.3), so the result is (0.5, 0.5,
        // 0.3).
        colors.set(Math.max(colors.x(), floor * tint[0]), Math.max(colors.y(), floor * tint[1]),
                Math.max(colors.z(), floor * tint[2]));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // This is a global event, so it must filter to the arena dimension itself; other
        // dimensions keep their fog colour.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) return;
        // Only acts when the camera's fog type is NONE, so submerged fog colours stay vanilla.
        if (event.getCamera().m_167685_() != FogType.NONE) return;
        // The event's partial tick is a double. After the cast it usually matches the frame key
        // used by the sky, so the cached Sky is reused.
        float[] horizon = sky((float) event.getPartialTick()).horizon();
        event.setRed(horizon[0]);
        event.setGreen(horizon[1]);
        event.setBlue(horizon[2]);
    }

    /**
     * Pulls the terrain fog in to at most {@link #HAZE_FAR}, with the near plane no
     * further than {@link #HAZE_NEAR} or 45% of the far plane. Skipped under fluids
     * and while the camera entity is blinded or darkened.
     */
    @SubscribeEvent
    public static void haze(ViewportEvent.RenderFog event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) return;
        // Only terrain fog is changed; sky fog keeps its distances.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        if (event.getCamera().m_167685_() != FogType.NONE) return;
        if (event.getCamera().m_90592_() instanceof LivingEntity entity
                && (entity.m_21023_(MobEffects.f_19610_) || entity.m_21023_(MobEffects.f_216964_))) return;
        // Example: a far plane of 256 with a near plane of 200 gives far = 210 and near = min(200,
        // 72, 94.5) = 72. A far plane of 128 stays at 128, and near is capped at 57.6.
        float far = Math.min(event.getFarPlaneDistance(), HAZE_FAR);
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), Math.min(HAZE_NEAR, far * 0.45F)));
        event.setFarPlaneDistance(far);
        // Forge applies the new near and far distances only when RenderFog is cancelled.
        event.setCanceled(true);
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             PoseStack poseStack, Camera camera, Matrix4f projectionMatrix,
                             boolean isFoggy, Runnable setupFog) {
        if (ShaderCompat.deferWorldFx()) return true; // drawn later from onLateWorld
        // Returning true in both branches keeps vanilla from drawing its own sky.
        drawSky(poseStack, camera, ticks, partialTick);
        // Runs the caller's fog setup after drawing, so the world passes that follow start from
        // the level's fog and not the state drawSky left.
        setupFog.run();
        return true;
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) return;
        // lateSky supplies the pose to draw with. The same drawSky runs here as in renderSky, so
        // the result matches whichever path is taken.
        ShaderCompat.lateSky(event.levelPose(),
                pose -> drawSky(pose, event.camera(), event.renderTick(), event.partialTick()));
    }

    private static void drawSky(PoseStack poseStack, Camera camera, int ticks, float partialTick) {
        // Reads the per-frame cache, so the dome colours here agree with the fog colour set
        // earlier in the frame.
        GentlemanSkyTimeline.Sky sky = sky(partialTick);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Continuous time in ticks that drives the twinkle, the rose's rotation and the fires'
        // flicker.
        float time = ticks + partialTick;

        FogRenderer.m_109017_();
        // Sky layers never write depth, so later world geometry always draws over them; depth
        // writes come back on at the end.
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // A position-colour shader that matches the vertex format used by dome, stars, glow, rose
        // and veil.
        RenderSystem.setShader(GameRenderer::m_172811_);
        dome(matrix, sky);

        RenderSystem.enableBlend();
        // Additive colour (SRC_ALPHA, ONE): overlapping glows, stars and rose shapes brighten one
        // another instead of covering one another.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        sun(matrix, sky);
        stars(matrix, sky, time);
        // A zenith glow of radius 55 whose strength follows sky.halo(); it is skipped once that
        // value is negligible.
        if (sky.halo() > 0.01F) {
            glow(matrix, new Vector3f(0.0F, 1.0F, 0.0F), 55.0F, new float[]{1.0F, 0.86F, 0.55F}, 0.35F * sky.halo());
        }
        rose(matrix, sky, time);
        // Normal alpha blending is restored before the shadow, host and veil, while blending
        // itself stays enabled.
        RenderSystem.defaultBlendFunc();

        com.example.mymod.gentleman.client.GentlemanKingShadow.render(poseStack, camera, sky, partialTick, time);

        if (sky.host() > 0.01F) host(matrix, sky, time);
        // The veil always comes last, so it covers the dome's lower rings and the base of the host
        // bands.
        veil(matrix, sky);

        // Restore the default render state.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    /**
     * The dome from -25° up to the zenith: a horizon-to-zenith colour gradient
     * eased by p^0.45, plus sun scattering toward the sun direction that fades
     * with height.
     */
    private static void dome(Matrix4f matrix, GentlemanSkyTimeline.Sky sky) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Vector3f sunDir = sunDirection(sky);
        // Ring pitches run from -25 to 90 in 115/14 ≈ 8.2° steps; the first ring dips below the
        // horizon so no gap shows at low camera angles.
        int rings = 14; // ~8° per ring from -25° to the zenith
        int cols = 36;  // 10° columns
        for (int r = 0; r < rings; r++) {
            // Pitches are in degrees here, while yaws are in radians, as domeVertex expects.
            float pitch0 = -25.0F + 115.0F * r / rings;
            float pitch1 = -25.0F + 115.0F * (r + 1) / rings;
            for (int c = 0; c < cols; c++) {
                float yaw0 = (float) (Math.PI * 2.0) * c / cols;
                float yaw1 = (float) (Math.PI * 2.0) * (c + 1) / cols;
                // The four corners go around each cell in a single direction, as QUADS mode
                // requires.
                domeVertex(buffer, matrix, sky, sunDir, pitch0, yaw0);
                domeVertex(buffer, matrix, sky, sunDir, pitch0, yaw1);
                domeVertex(buffer, matrix, sky, sunDir, pitch1, yaw1);
                domeVertex(buffer, matrix, sky, sunDir, pitch1, yaw0);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void domeVertex(BufferBuilder buffer, Matrix4f matrix,
                                   GentlemanSkyTimeline.Sky sky, Vector3f sun, float pitch, float yaw) {
        // Pitch comes in as degrees and is capped at 89.9 before conversion. Yaw is already in
        // radians.
        float pitchRad = Math.min(pitch, 89.9F) * 0.017453292F;
        float dx = Mth.m_14089_(pitchRad) * Mth.m_14089_(yaw);
        float dy = Mth.m_14031_(pitchRad);
        float dz = Mth.m_14089_(pitchRad) * Mth.m_14031_(yaw);
        // Eased bands (p^0.45) between horizon and zenith colour.
        float t = (float) Math.pow(Mth.m_14036_(pitch / 90.0F, 0.0F, 1.0F), 0.45F);
        float[] zenith = sky.zenith();
        float[] horizon = sky.horizon();
        // Example: pitch 45 gives t = 0.5^0.45 ≈ 0.73, so halfway up the colour is already 73% of
        // the way to the zenith. Any pitch at or below 0 gives pure horizon colour.
        float r = horizon[0] + (zenith[0] - horizon[0]) * t;
        float g = horizon[1] + (zenith[1] - horizon[1]) * t;
        float b = horizon[2] + (zenith[2] - horizon[2]) * t;
        // Sun scattering, fainter toward the zenith.
        float dot = Math.max(0.0F, dx * sun.x() + dy * sun.y() + dz * sun.z());
        // The fifth power of the dot product keeps the glow tight around the sun: dot 0.9 gives
        // 0.59, and dot 0.5 gives only 0.03. The term (1 - 0.7t) cuts the glow to 30% at the
        // zenith.
        float scatter = sky.sunGlow() * (float) Math.pow(dot, 5.0) * (1.0F - 0.7F * t);
        float[] sunColor = sky.sunColor();
        r = Math.min(1.0F, r + sunColor[0] * scatter * 0.6F);
        g = Math.min(1.0F, g + sunColor[1] * scatter * 0.6F);
        b = Math.min(1.0F, b + sunColor[2] * scatter * 0.6F);
        // The colour was clamped at 1 just above, so scattering can saturate a channel but never
        // overflow it.
        buffer.m_252986_(matrix, dx * 100.0F, dy * 100.0F, dz * 100.0F).m_85950_(r, g, b, 1.0F).m_5752_();
    }

    private static Vector3f sunDirection(GentlemanSkyTimeline.Sky sky) {
        float elevationRad = sky.sunElevation() * 0.017453292F;
        // z is fixed at -0.18 before normalising, so the sun's arc sits slightly off the x-y
        // plane. Normalising keeps the dot products in domeVertex within -1..1.
        return new Vector3f(-Mth.m_14089_(elevationRad), Mth.m_14031_(elevationRad), -0.18F).normalize();
    }

    /**
     * The sun as two additive glows (a wide coloured halo and a bright core),
     * fading out as it sinks from 0° to -6° elevation.
     */
    private static void sun(Matrix4f matrix, GentlemanSkyTimeline.Sky sky) {
        if (sky.sunElevation() < -6.0F) return; // fully below the horizon fade
        // Example: elevation -3 gives (−3 + 6)/6 = 0.5, half strength. Any elevation of 0 or
        // higher clamps to 1.
        float eclipseFade = Mth.m_14036_((sky.sunElevation() + 6.0F) / 6.0F, 0.0F, 1.0F);
        Vector3f center = sunDirection(sky);
        // The 0.3 floor keeps a faint halo even when sunGlow is near zero.
        glow(matrix, center, 22.0F, sky.sunColor(), 0.35F * eclipseFade * Math.max(0.3F, sky.sunGlow()));
        glow(matrix, center, 6.5F, new float[]{1.0F, 0.97F, 0.9F}, 0.95F * eclipseFade);
    }

    private static void stars(Matrix4f matrix, GentlemanSkyTimeline.Sky sky, float time) {
        // Skips building 700 quads when the stars are invisible.
        if (sky.stars() <= 0.01F) return;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < STARS; i++) {
            float dx = STAR_DATA[i * 5];
            float dy = STAR_DATA[i * 5 + 1];
            float dz = STAR_DATA[i * 5 + 2];
            float size = STAR_DATA[i * 5 + 3];
            float twinkle = 0.7F + 0.3F * Mth.m_14031_(time * 0.07F + STAR_DATA[i * 5 + 4]);
            // Stars fade near the horizon: any star with dy of 0.25 or more is at full brightness,
            // and the lowest possible star (dy 0.05) reaches 0.2.
            float brightness = sky.stars() * twinkle * Mth.m_14036_(dy * 4.0F, 0.0F, 1.0F);
            Vector3f center = new Vector3f(dx, dy, dz);
            // right is perpendicular to world-up and the star direction. A star almost straight
            // overhead makes this cross product near zero, so the x axis is used instead.
            Vector3f right = new Vector3f(0.0F, 1.0F, 0.0F).cross(center);
            if (right.lengthSquared() < 0.0001F) right.set(1.0F, 0.0F, 0.0F);
            right.normalize().mul(size);
            // up is perpendicular to both the star direction and right, so each quad faces the
            // origin. Both vectors carry the star size, so a quad is 2 * size across.
            Vector3f up = new Vector3f(center).cross(right).normalize().mul(size);
            // mul(100) changes center in place. That is harmless because center is created fresh
            // for each star.
            quad(buffer, matrix, center.mul(100.0F), right, up, 0.86F, 0.9F, 1.0F, brightness);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void glow(Matrix4f matrix, Vector3f direction, float radiusDegrees, float[] color, float alpha) {
        // Each glow is its own draw call, so nearly invisible ones are skipped.
        if (alpha <= 0.003F) return;
        Vector3f center = new Vector3f(direction).normalize().mul(100.0F);
        Vector3f right = new Vector3f(0.0F, 1.0F, 0.0F).cross(direction);
        // Same fallback as in stars() for a direction straight up, which the zenith halo passes.
        if (right.lengthSquared() < 0.0001F) right.set(1.0F, 0.0F, 0.0F);
        right.normalize();
        Vector3f up = new Vector3f(direction).cross(right).normalize();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // A fan around one centre vertex that carries the full alpha. The rim vertices have alpha
        // 0, so the glow fades out radially.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        buffer.m_252986_(matrix, center.x(), center.y(), center.z()).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        // i runs up to 24 inclusive, so the last rim vertex repeats the first and closes the fan.
        for (int i = 0; i <= 24; i++) {
            float angle = (float) (Math.PI * 2.0) * i / 24.0F;
            buffer.m_252986_(matrix,
                    center.x() + (right.x() * Mth.m_14089_(angle) + up.x() * Mth.m_14031_(angle)) * radiusDegrees,
                    center.y() + (right.y() * Mth.m_14089_(angle) + up.y() * Mth.m_14031_(angle)) * radiusDegrees,
                    center.z() + (right.z() * Mth.m_14089_(angle) + up.z() * Mth.m_14031_(angle)) * radiusDegrees)
                    .m_85950_(color[0], color[1], color[2], 0.0F).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void rose(Matrix4f matrix, GentlemanSkyTimeline.Sky sky, float time) {
        float rose = sky.rose();
        if (rose <= 0.005F) return;
        // The size reaches full scale at about rose 0.77, while the alpha terms keep growing up to
        // rose 1, so the rose grows first and then brightens.
        float scale = GentlemanSkyTimeline.smooth(Math.min(1.0F, rose * 1.3F));
        // 0.0015 radians per tick sets the base spin; the whorls below multiply it.
        float rotation = time * 0.0015F;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Two rings and sixteen beads of light orbiting the rose.
        flatRing(buffer, matrix, 34.0F * scale, 0.7F, 0.45F * rose);
        flatRing(buffer, matrix, 30.5F * scale, 0.4F, 0.3F * rose);
        for (int i = 0; i < 16; i++) {
            // π/8 spacing puts the 16 beads 22.5° apart, and they turn with the outer whorl.
            double ang = i * Math.PI / 8.0 + rotation;
            flatDisc(buffer, matrix, (float) Math.cos(ang) * 32.3F * scale, (float) Math.sin(ang) * 32.3F * scale,
                    1.6F * scale, 0.35F * rose);
        }
        // Three whorls of petals, turning at different speeds and directions.
        petals(buffer, matrix, 10, 6.0F * scale, 30.0F * scale, 10.0F * scale, rotation, 0.32F * rose);
        // The middle whorl turns the opposite way at 1.3 times the speed, and the inner whorl
        // turns the same way at twice the speed. The fixed offsets keep their petals from lining
        // up at time 0.
        petals(buffer, matrix, 7, 3.0F * scale, 19.0F * scale, 9.0F * scale, -rotation * 1.3F + 0.22F, 0.4F * rose);
        petals(buffer, matrix, 5, 1.0F * scale, 10.5F * scale, 6.4F * scale, rotation * 2.0F + 0.5F, 0.5F * rose);
        // The bright heart.
        flatDisc(buffer, matrix, 0.0F, 0.0F, 5.0F * scale + 1.0F, 0.95F * rose);
        // Culling is off for this draw because the shapes' triangles do not all wind the same way;
        // for example, flatRing's inner and outer sides are mirrored.
        RenderSystem.disableCull();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableCull();
    }

    /** One whorl of petals: each petal is an elliptical outline between innerR and
     *  tipR, fanned as triangles from its base point at innerR. */
    private static void petals(BufferBuilder buffer, Matrix4f matrix, int count, float innerR, float tipR,
                               float halfWidth, float rotation, float alpha) {
        int seg = 14;
        // The outline is an ellipse centred halfway between innerR and tipR. Its radial semi-axis
        // is half that span, and its sideways extent is halfWidth * 0.5.
        float center0 = (innerR + tipR) * 0.5F;
        float half = (tipR - innerR) * 0.5F;
        float span = halfWidth * 0.5F;
        for (int i = 0; i < count; i++) {
            double ang = Math.PI * 2.0 * i / count + rotation;
            float cosa = (float) Math.cos(ang);
            float sina = (float) Math.sin(ang);
            // (lx, ly) is the petal axis turned a quarter turn; ly is applied to z.
            float lx = -sina;
            float ly = cosa;
            // The base point lies on the axis at innerR, and every triangle of the petal fans from
            // it.
            float bx = cosa * innerR;
            float bz = sina * innerR;
            float[] tx = new float[seg + 1];
            float[] tz = new float[seg + 1];
            float[] ta = new float[seg + 1];
            for (int s = 0; s <= seg; s++) {
                // t runs from -(π - 0.12) to π - 0.12 in 14 steps. The outline stops just short of
                // the inner end on both sides, and t = 0 is the tip at tipR. Example: innerR 6 and
                // tipR 30 give a centre of 18 and a half-length of 12, so the tip depth is 30.
                double t = -(Math.PI - 0.12) + (Math.PI * 2.0 - 0.24) * s / seg;
                float swell = span * (float) Math.sin(t);
                float depth = center0 + half * (float) Math.cos(t);
                tx[s] = cosa * depth + lx * swell;
                tz[s] = sina * depth + ly * swell;
                // The edge alpha ranges from 0.3 to 0.6 of alpha. It is lowest at the tip and at
                // both ends and highest along the petal's widest sides, while the base vertex
                // keeps the full alpha.
                ta[s] = alpha * (0.3F + 0.3F * (float) Math.abs(Math.sin(t)));
            }
            for (int s = 0; s < seg; s++) {
                buffer.m_252986_(matrix, bx, 100.0F, bz).m_85950_(1.0F, 0.95F, 0.84F, alpha).m_5752_();
                buffer.m_252986_(matrix, tx[s], 100.0F, tz[s]).m_85950_(1.0F, 0.6F, 0.66F, ta[s]).m_5752_();
                buffer.m_252986_(matrix, tx[s + 1], 100.0F, tz[s + 1]).m_85950_(1.0F, 0.6F, 0.66F, ta[s + 1]).m_5752_();
            }
        }
    }

    private static void flatDisc(BufferBuilder buffer, Matrix4f matrix, float cx, float cz, float radius, float alpha) {
        // Eighteen wedges from a bright centre to a transparent rim, drawn as plain triangles so
        // many discs can share one buffer.
        int seg = 18;
        for (int s = 0; s < seg; s++) {
            double a0 = Math.PI * 2.0 * s / seg;
            double a1 = Math.PI * 2.0 * (s + 1) / seg;
            buffer.m_252986_(matrix, cx, 100.0F, cz).m_85950_(1.0F, 0.97F, 0.9F, alpha).m_5752_();
            buffer.m_252986_(matrix, cx + (float) Math.cos(a0) * radius, 100.0F, cz + (float) Math.sin(a0) * radius)
                    .m_85950_(1.0F, 0.8F, 0.7F, 0.0F).m_5752_();
            buffer.m_252986_(matrix, cx + (float) Math.cos(a1) * radius, 100.0F, cz + (float) Math.sin(a1) * radius)
                    .m_85950_(1.0F, 0.8F, 0.7F, 0.0F).m_5752_();
        }
    }

    private static void flatRing(BufferBuilder buffer, Matrix4f matrix, float radius, float halfWidth, float alpha) {
        // Each of the 64 segments adds two triangles outward (side +1) and two inward (side -1).
        // Each pair goes from full alpha on the centre line to 0 at radius ± halfWidth, which
        // gives a thin line that fades on both sides.
        int seg = 64;
        for (int s = 0; s < seg; s++) {
            double a0 = Math.PI * 2.0 * s / seg;
            double a1 = Math.PI * 2.0 * (s + 1) / seg;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            for (int side = -1; side <= 1; side += 2) {
                float r = radius + side * halfWidth;
                buffer.m_252986_(matrix, c0 * radius, 100.0F, s0 * radius).m_85950_(1.0F, 0.9F, 0.72F, alpha).m_5752_();
                buffer.m_252986_(matrix, c0 * r, 100.0F, s0 * r).m_85950_(1.0F, 0.9F, 0.72F, 0.0F).m_5752_();
                buffer.m_252986_(matrix, c1 * r, 100.0F, s1 * r).m_85950_(1.0F, 0.9F, 0.72F, 0.0F).m_5752_();
                buffer.m_252986_(matrix, c0 * radius, 100.0F, s0 * radius).m_85950_(1.0F, 0.9F, 0.72F, alpha).m_5752_();
                buffer.m_252986_(matrix, c1 * r, 100.0F, s1 * r).m_85950_(1.0F, 0.9F, 0.72F, 0.0F).m_5752_();
                buffer.m_252986_(matrix, c1 * radius, 100.0F, s1 * radius).m_85950_(1.0F, 0.9F, 0.72F, alpha).m_5752_();
            }
        }
    }

    /** One textured sky band between two yaws and two pitches, drawn as a grid
     *  (at most 4° of yaw and 6° of pitch per cell) so it follows the sphere. */
    private static void band(Matrix4f matrix, ResourceLocation texture,
                             float yaw0, float yaw1, float pitch0, float pitch1,
                             float u0, float u1, float alpha) {
        // Skipped when nearly invisible, because each band sets its own shader and texture and
        // draws separately.
        if (alpha <= 0.003F) return;
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Example: a 45° host tile gets ceil(11.25) = 12 yaw columns, and its 8.2° of pitch gets
        // ceil(1.37) = 2 rows. Zero-width input still gets 2 columns and 1 row.
        int yawSegments = Math.max(2, (int) Math.ceil((yaw1 - yaw0) / 4.0F));
        int pitchSegments = Math.max(1, (int) Math.ceil((pitch1 - pitch0) / 6.0F));
        for (int y = 0; y < yawSegments; y++) {
            float yl = yaw0 + (yaw1 - yaw0) * y / yawSegments;
            float yr = yaw0 + (yaw1 - yaw0) * (y + 1) / yawSegments;
            float ul = u0 + (u1 - u0) * y / yawSegments;
            float ur = u0 + (u1 - u0) * (y + 1) / yawSegments;
            for (int p = 0; p < pitchSegments; p++) {
                float pb = pitch1 - (pitch1 - pitch0) * p / pitchSegments;
                float pt = pitch1 - (pitch1 - pitch0) * (p + 1) / pitchSegments;
                // Rows are walked down from pitch1, so v is 0 at the top pitch and 1 at the bottom
                // pitch; u runs from u0 to u1 across the yaw.
                float vb = 1.0F * p / pitchSegments;
                float vt = 1.0F * (p + 1) / pitchSegments;
                bandVertex(buffer, matrix, yl, pb, ul, vb, alpha);
                bandVertex(buffer, matrix, yl, pt, ul, vt, alpha);
                bandVertex(buffer, matrix, yr, pt, ur, vt, alpha);
                bandVertex(buffer, matrix, yr, pb, ur, vb, alpha);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void bandVertex(BufferBuilder buffer, Matrix4f matrix, float yaw, float pitch,
                                   float u, float v, float alpha) {
        // Unlike domeVertex, both yaw and pitch arrive in degrees and are converted here.
        float yawRad = yaw * 0.017453292F;
        float pitchRad = pitch * 0.017453292F;
        buffer.m_252986_(matrix, Mth.m_14089_(pitchRad) * Mth.m_14031_(yawRad) * 100.0F, Mth.m_14031_(pitchRad) * 100.0F,
                -Mth.m_14089_(pitchRad) * Mth.m_14089_(yawRad) * 100.0F)
                .m_7421_(u, v).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_5752_();
    }

    /** The host: eight band tiles around the horizon with the timeline's alpha,
     *  then an additive fires layer with a slight flicker. */
    private static void host(Matrix4f matrix, GentlemanSkyTimeline.Sky sky, float time) {
        // 45° per tile. Each tile maps the full texture from u 0 to 1, so the host texture repeats
        // eight times around the horizon.
        float sector = 360.0F / HOST_TILES;
        for (int i = 0; i < HOST_TILES; i++) {
            band(matrix, HOST, i * sector, (i + 1) * sector, HOST_BOTTOM, HOST_TOP,
                    0.0F, 1.0F, sky.host());
        }
        // The fires layer is skipped when its value is negligible. The base host layer has already
        // been drawn with normal blending.
        if (sky.fires() <= 0.01F) return;
        float flicker = 0.85F + 0.15F * Mth.m_14031_(time * 0.31F) * Mth.m_14031_(time * 0.13F);
        // Additive blending makes the fires brighten the host beneath them instead of covering it.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        for (int i = 0; i < HOST_TILES; i++) {
            band(matrix, HOST_FIRES, i * sector, (i + 1) * sector, HOST_BOTTOM, HOST_TOP,
                    0.0F, 1.0F, sky.fires() * flicker);
        }
        // Normal blending is restored so the veil that follows blends by alpha.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * A horizon-coloured veil around the whole horizon from VEIL_BOTTOM to
     * VEIL_TOP pitch, opaque at the bottom and fading out toward the top.
     */
    private static void veil(Matrix4f matrix, GentlemanSkyTimeline.Sky sky) {
        float[] horizon = sky.horizon();
        // The shader is set again because band() switched to a textured shader for the host.
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int rows = 8;
        // 48 columns of 7.5° each and 8 rows of 0.825° each. Alpha is computed per row edge and
        // interpolated across each quad.
        int cols = 48;
        for (int r = 0; r < rows; r++) {
            float elo = VEIL_BOTTOM + (VEIL_TOP - VEIL_BOTTOM) * r / rows;
            float ehi = VEIL_BOTTOM + (VEIL_TOP - VEIL_BOTTOM) * (r + 1) / rows;
            float alo = veilAlpha(elo);
            float ahi = veilAlpha(ehi);
            for (int c = 0; c < cols; c++) {
                float y0 = 360.0F * c / cols;
                float y1 = 360.0F * (c + 1) / cols;
                veilVertex(buffer, matrix, y0, elo, horizon, alo);
                veilVertex(buffer, matrix, y1, elo, horizon, alo);
                veilVertex(buffer, matrix, y1, ehi, horizon, ahi);
                veilVertex(buffer, matrix, y0, ehi, horizon, ahi);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /** Veil alpha at a pitch: 0.95 at the bottom, falling to 0 at the top along (1 - u)^1.3. */
    private static float veilAlpha(float pitchDeg) {
        // Example: pitch -5 gives 0.95, pitch 1.6 gives 0, and the midpoint -1.7 gives 0.95 *
        // 0.5^1.3 ≈ 0.39.
        float u = Mth.m_14036_((pitchDeg - VEIL_BOTTOM) / (VEIL_TOP - VEIL_BOTTOM), 0.0F, 1.0F);
        return 0.95F * (float) Math.pow(1.0F - u, 1.3F);
    }

    private static void veilVertex(BufferBuilder buffer, Matrix4f matrix,
                                   float yawDeg, float pitchDeg, float[] horizon, float alpha) {
        float yawRad = yawDeg * 0.017453292F;
        float pitchRad = pitchDeg * 0.017453292F;
        // Uses the same yaw and pitch mapping as bandVertex, so the veil lines up exactly with the
        // host bands it covers.
        buffer.m_252986_(matrix,
                Mth.m_14089_(pitchRad) * Mth.m_14031_(yawRad) * 100.0F,
                Mth.m_14031_(pitchRad) * 100.0F,
                -Mth.m_14089_(pitchRad) * Mth.m_14089_(yawRad) * 100.0F)
                .m_85950_(horizon[0], horizon[1], horizon[2], alpha).m_5752_();
    }

    private static void quad(BufferBuilder buffer, Matrix4f matrix, Vector3f center,
                             Vector3f right, Vector3f up, float r, float g, float b, float a) {
        // The corners go (-,-), (+,-), (+,+), (-,+), one direction around. The caller passes right
        // and up already scaled, so the quad spans twice their length.
        buffer.m_252986_(matrix, center.x() - right.x() - up.x(), center.y() - right.y() - up.y(),
                center.z() - right.z() - up.z()).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, center.x() + right.x() - up.x(), center.y() + right.y() - up.y(),
                center.z() + right.z() - up.z()).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, center.x() + right.x() + up.x(), center.y() + right.y() + up.y(),
                center.z() + right.z() + up.z()).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, center.x() - right.x() + up.x(), center.y() - right.y() + up.y(),
                center.z() - right.z() + up.z()).m_85950_(r, g, b, a).m_5752_();
    }
}
