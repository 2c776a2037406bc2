package com.example.mymod.gentleman.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws the king as a huge translucent silhouette sunk behind the arena, with a warm backlight
 * behind him and glowing eyes. As the sky looms he rises, comes closer and leans toward the
 * camera; the dispel tips him back and flares the light.
 */
final class GentlemanKingShadow {

    // Travel: how far behind and how deep below the arena centre the king sits, lerped from the
    // calm values to the loom values. Sunk is always less than distance.
    private static final double DISTANCE = 280.0;
    private static final double SUNK = 211.0;
    private static final double LOOM_DISTANCE = 255.0;
    private static final double LOOM_SUNK = 203.0;
    // Lean toward the camera while looming; recoil away on dispel.
    private static final float LOOM_LEAN = 8.0f;
    private static final float RECOIL = 16.0f;

    private static final float SCALE = 163.0f;

    private static final float[] RINGS = {0.0f, 1.6f, 3.2f};
    private static final int RING_STEPS = 6;

    private static final Vec3[] EYES = {
            new Vec3(0.13, 1.88, 0.36),
            new Vec3(-0.13, 1.88, 0.36)
    };

    private static NewKingBossEntity puppet;
    private static ClientLevel puppetLevel;

    private GentlemanKingShadow() {
    }

    static void render(PoseStack poseStack, Camera camera, GentlemanSkyTimeline.Sky sky,
                       float partial, float time) {
        if (sky.shadow() <= 0.01f) return;
        Minecraft mc = Minecraft.m_91087_();
        NewKingBossEntity king = puppet(mc);
        if (king == null) return;

        Vec3 cam = camera.m_90583_();
        Vec3 place = arenaCentre(mc, cam);
        float loom = sky.loom();
        // The offset is camera-relative because the pose stack is in camera space. At loom 0.5 the
        // king sits 207 below and 267.5 behind the centre's fixed height of 4.
        Vec3 offset = place.m_82520_(0.0, -Mth.m_14139_(loom, SUNK, LOOM_SUNK), -Mth.m_14139_(loom, DISTANCE, LOOM_DISTANCE))
                .m_82546_(cam);

        // Tilt goes negative once the dispel term outweighs the lean. For example, loom 1 with
        // dispel 0.5 gives 8 - 8 = 0. Only a positive tilt bends the body.
        float tilt = LOOM_LEAN * loom - RECOIL * sky.dispel();
        // Fixed pose facing straight ahead; only the tick count follows the time.
        king.f_19797_ = (int) time;
        king.m_146922_(0.0f);
        king.f_19859_ = 0.0f;
        king.f_20883_ = king.f_20884_ = 0.0f;
        king.f_20885_ = king.f_20886_ = 0.0f;
        king.m_146926_(0.0f);
        king.f_19860_ = 0.0f;

        EntityRenderer<? super NewKingBossEntity> renderer = mc.m_91290_().m_114382_(king);

        // The backlight is drawn before the haze so that the silhouette lies over the glow.
        backlight(poseStack, offset, sky);

        // Every vertex the model emits goes into one flat haze tinted from the horizon colour.
        float[] horizon = sky.horizon();
        // These lerp 30% of the way from a dark base toward the horizon colour. A horizon red of
        // 1.0 gives 0.03 + 0.3 * 0.97 = 0.321.
        float hr = Mth.m_14179_(0.3f, 0.03f, horizon[0]);
        float hg = Mth.m_14179_(0.3f, 0.015f, horizon[1]);
        float hb = Mth.m_14179_(0.3f, 0.03f, horizon[2]);
        // Slow breathing of the scale, faster and deeper while looming.
        float breathe = 1.0f + (0.004f + 0.006f * loom) * Mth.m_14031_(time * (0.02f + 0.03f * loom));

        BufferBuilder raw = Tesselator.m_85913_().m_85915_();
        raw.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Haze smoke = new Haze(raw, hr, hg, hb);
        // The ring copies overlap, so each gets the alpha that stacks up to the target opacity
        // across all of them.
        int draws = 0;
        // A zero radius gives one copy, since every angle would land on the same spot. With the
        // current rings that is 1 + 6 + 6 = 13 draws.
        for (float ringRadius : RINGS) draws += ringRadius == 0.0f ? 1 : RING_STEPS;
        // Each copy gets alpha a with 1-(1-a)^draws equal to the target 0.82*shadow. With 13 draws
        // and shadow 1, 0.18^(1/13) is about 0.876, so each copy draws at about 0.124.
        smoke.alpha = 1.0f - (float) Math.pow(1.0f - 0.82f * sky.shadow(), 1.0 / draws);
        // Every render type the model asks for lands in the same haze consumer, so its textures
        // and render states are never used.
        MultiBufferSource smokeSource = (rt) -> smoke;

        // Full-bright packed light.
        int packed = 15728880;
        for (float ringRadius : RINGS) {
            int steps = ringRadius == 0.0f ? 1 : RING_STEPS;
            for (int s = 0; s < steps; s++) {
                // Adding the radius to the angle turns each ring by a different phase, so copies
                // on different rings do not line up.
                double a = 2.0 * Math.PI * s / steps + ringRadius;
                // Every push here needs a matching pop on both the normal path and the failure
                // path, or the caller's stack is left unbalanced.
                poseStack.m_85836_();
                // Offset each copy around its ring in the screen-facing plane.
                poseStack.m_85837_(offset.f_82479_ + Math.cos(a) * ringRadius,
                        offset.f_82480_ + Math.sin(a) * ringRadius,
                        offset.f_82481_);
                // A tilt of zero or below leaves the body upright, so the recoil shows only in the
                // eyes and the flare.
                if (tilt > 0.0f) poseStack.m_252781_(Axis.f_252529_.m_252977_(tilt));
                poseStack.m_85841_(SCALE * breathe, SCALE * breathe, SCALE * breathe);
                try {
                    renderer.m_7392_(king, 0.0f, partial, poseStack, smokeSource, packed);
                    // Regalia boxes go into the same haze, in the same model space.
                    regalia(smoke, poseStack.m_85850_().m_252922_());
                } catch (RuntimeException oddTextureState) {
                    // A failed model draw skips this frame's shadow.
                    poseStack.m_85849_();
                    // This path ends the shared builder itself, because the upload at the end of
                    // the method is skipped.
                    raw.m_231175_().m_231200_(); // end the builder and drop what was collected
                    return;
                }
                poseStack.m_85849_();
            }
        }
        // Upload everything routed into the haze in one translucent pass.
        RenderSystem.setShader(GameRenderer::m_172811_);
        // The backlight leaves the blend function at its default, but blending is switched on
        // again here for the translucent pass.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferUploader.m_231202_(raw.m_231175_());

        // The eyes are drawn after the haze so that they glow on top of the body.
        eyes(poseStack, offset, sky, time, tilt);
    }

    /**
     * The regalia as silhouette boxes in the king's model units: a crown of five spikes on a band,
     * a bar on each shoulder and a stepped plate down the front.
     */
    private static void regalia(Haze haze, Matrix4f pose) {
        // Heights are in model units before SCALE is applied.
        float headTop = 2.16f;
        // Crown: band plus five spikes, tallest in the middle.
        float[][] spikes = {{-0.36f, 0.30f}, {-0.18f, 0.44f}, {0.0f, 0.58f}, {0.18f, 0.44f}, {0.36f, 0.30f}};
        haze.box(pose, -0.40f, headTop - 0.10f, -0.32f, 0.40f, headTop + 0.03f, 0.32f);
        for (float[] spike : spikes) {
            // Each spike is a thin full-height post over a wider stub of half its height. The
            // middle spike tops out at 2.74.
            haze.box(pose, spike[0] - 0.035f, headTop, -0.035f, spike[0] + 0.035f, headTop + spike[1], 0.035f);
            haze.box(pose, spike[0] - 0.06f, headTop, -0.06f, spike[0] + 0.06f, headTop + spike[1] * 0.5f, 0.06f);
        }
        // One bar on each side at shoulder height.
        for (float side : new float[]{-1.0f, 1.0f}) {
            float wrist = side * 0.26f;
            float tip = side * 0.72f;
            // Min and max keep the box corners ordered on the left side, where the tip is
            // negative: -0.72 to -0.26.
            haze.box(pose, Math.min(wrist, tip), 1.42f, -0.24f,
                    Math.max(wrist, tip), 1.66f, 0.24f);
        }
        // Stepped front plate, widening and moving forward toward the bottom.
        for (int p = 0; p < 6; p++) {
            float y1 = 1.6f - p * 0.26f;
            float y0 = y1 - 0.26f;
            float half = 0.55f + p * 0.13f;
            // Step 0 spans 1.34 to 1.60 with a half width of 0.55. Step 5 spans 0.04 to 0.30 with
            // a half width of 1.2. The max keeps any step from going below 0.
            haze.box(pose, -half, Math.max(0.0f, y0), -0.34f - p * 0.02f, half, y1, -0.14f);
        }
    }

    /**
     * Two additive glows behind and above the king, stronger as daylight fades and swelling with
     * the loom and the dread beat.
     */
    private static void backlight(PoseStack poseStack, Vec3 offset, GentlemanSkyTimeline.Sky sky) {
        // Darkness ramps in as daylight drops below 0.4.
        float dark = 1.0f - Math.min(1.0f, sky.daylight() / 0.4f);
        // For example, daylight 0.2 gives dark 0.5. Shadow 1, dark 1, loom 1 and beat 1 give a
        // swell of 2.4.
        float swell = sky.shadow() * (0.25f + 0.75f * dark) * (1.0f + 0.9f * sky.loom() + 0.5f * sky.loom() * GentlemanDread.beat());
        if (swell <= 0.01f) return;
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        RenderSystem.enableBlend();
        // Colour is added onto the scene scaled by source alpha, so the glows only brighten.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);

        // A small high core and a wide low plate, both behind the king.
        Vector3f core = new Vector3f((float) offset.f_82479_, (float) (offset.f_82480_ + 285.25), (float) (offset.f_82481_ - 40.0));
        // The core sits 285.25 above the king's offset and the plate 211.90 above it. Both are 40
        // further back than the king.
        Vector3f plate = new Vector3f((float) offset.f_82479_, (float) (offset.f_82480_ + 211.90), (float) (offset.f_82481_ - 40.0));

        // The dispel flares the glows brighter and paler, peaking halfway through.
        float flare = Mth.m_14031_(3.1415927f * Math.min(1.0f, sky.dispel()));
        float base = swell * (1.0f + 2.5f * flare);
        disc(pose, plate, 210.0f,
                Mth.m_14179_(flare, 0.5f, 1.0f), Mth.m_14179_(flare, 0.08f, 0.78f), Mth.m_14179_(flare, 0.06f, 0.42f), 0.45f * base);
        disc(pose, core, 120.0f,
                Mth.m_14179_(flare, 0.65f, 1.0f), Mth.m_14179_(flare, 0.14f, 0.85f), Mth.m_14179_(flare, 0.09f, 0.55f), 0.55f * base);
        // The default blend is restored so that later draws are not additive.
        RenderSystem.defaultBlendFunc();
    }

    private static void eyes(PoseStack poseStack, Vec3 offset, GentlemanSkyTimeline.Sky sky,
                             float time, float tilt) {
        if (sky.eyes() <= 0.01f) return;
        // Slow flicker, brighter while looming and pulsing with the dread beat.
        float flicker = (0.78f + 0.22f * Mth.m_14031_(time * 0.05f)) * (1.0f + 0.5f * sky.loom())
                + 0.6f * sky.loom() * GentlemanDread.beat();
        // The eyes use the same angle as the body lean, so that they stay on the face.
        double yaw = Math.toRadians(tilt);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);
        for (Vec3 local : EYES) {
            // match the bent body: tilt the eye plane about the global X axis by the lean angle
            double ey = local.f_82480_ * Math.cos(yaw) - local.f_82481_ * Math.sin(yaw);
            double ez = local.f_82480_ * Math.sin(yaw) + local.f_82481_ * Math.cos(yaw);
            // Eye positions are in model units scaled by SCALE. An eye height of 1.88 lands about
            // 306 blocks above the offset.
            Vector3f eye = new Vector3f((float) (offset.f_82479_ + local.f_82479_ * SCALE),
                    (float) (offset.f_82480_ + ey * SCALE),
                    (float) (offset.f_82481_ + ez * SCALE));
            // Three layered glows: wide halo, inner glow, hot core.
            disc(pose, eye, 30.0f, 1.0f, 0.08f, 0.05f, 0.22f * sky.eyes() * flicker);
            disc(pose, eye, 11.0f, 1.0f, 0.16f, 0.08f, 0.55f * sky.eyes() * flicker);
            disc(pose, eye, 3.6f, 1.0f, 0.55f, 0.35f, 0.95f * sky.eyes() * flicker);
        }
        RenderSystem.defaultBlendFunc();
    }

    /**
     * One soft-edged disc facing the camera: full colour at the centre, fading to transparent at
     * the rim, so overlapping discs blend into a bloom.
     */
    private static void disc(Matrix4f pose, Vector3f centre, float radius,
                             float r, float g, float b, float maxAlpha) {
        // Basis for the disc plane; positions are camera-relative, so the normal points at the camera.
        Vector3f normal = new Vector3f(centre).negate().normalize();
        // Crossing with world up gives a horizontal right vector for the disc plane.
        Vector3f right = new Vector3f(0.0f, 1.0f, 0.0f).cross(normal);
        // When the camera looks straight up or down at the disc, the cross product vanishes. X is
        // then used so that normalising cannot divide by zero.
        if (right.lengthSquared() < 1.0e-4f) right.set(1.0f, 0.0f, 0.0f);
        right.normalize();
        Vector3f up = new Vector3f(normal).cross(right).normalize();

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        // The fan starts at the centre vertex, and the rim vertices fade from it to zero alpha.
        buf.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        buf.m_252986_(pose, centre.x(), centre.y(), centre.z()).m_85950_(r, g, b, maxAlpha).m_5752_();
        int segments = 20;
        // The loop runs to segments inclusive, so the last rim vertex repeats the first and closes
        // the fan: 21 rim vertices in all.
        for (int i = 0; i <= segments; i++) {
            float a = 2.0f * 3.1415927f * i / segments;
            float px = centre.x() + (right.x() * Mth.m_14089_(a) + up.x() * Mth.m_14031_(a)) * radius;
            float py = centre.y() + (right.y() * Mth.m_14089_(a) + up.y() * Mth.m_14031_(a)) * radius;
            float pz = centre.z() + (right.z() * Mth.m_14089_(a) + up.z() * Mth.m_14031_(a)) * radius;
            buf.m_252986_(pose, px, py, pz).m_85950_(r, g, b, 0.0f).m_5752_();
        }
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** The arena the king stands in: the gentleman's knight, or failing that the camera's position. */
    private static Vec3 arenaCentre(Minecraft mc, Vec3 cam) {
        GentlemanStatePacket state = GentlemanHud.state();
        Entity knight = state.active() ? mc.f_91073_.m_6815_(state.knightId()) : null;
        // Height is fixed at 4 whatever the knight's Y. An inactive state, or a knight not found,
        // falls back to the camera's X and Z.
        return knight != null
                ? new Vec3(knight.m_20185_(), 4.0, knight.m_20189_())
                : new Vec3(cam.f_82479_, 4.0, cam.f_82481_);
    }

    private static NewKingBossEntity puppet(Minecraft mc) {
        if (mc.f_91073_ == null) return null;
        // The puppet is rebuilt whenever the level changes, so it never keeps a reference to an
        // old level.
        if (puppet == null || puppetLevel != mc.f_91073_) {
            // Render-only puppet: never added to the level, rebuilt when the level changes.
            puppet = new NewKingBossEntity(ModEntityTypes.NEW_KING_BOSS.get(), mc.f_91073_);
            // Stand him in the king's armour and weapon.
            puppet.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
            puppet.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
            puppet.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
            puppet.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
            puppet.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.Ochokochi.get()));
            puppetLevel = mc.f_91073_;
        }
        return puppet;
    }

    /**
     * A vertex consumer that ignores texture, light and overlay data and writes each vertex into
     * the shared buffer in one flat colour, shaded slightly by the normal's up component. Used for
     * both the model draws and the regalia boxes.
     */
    private static final class Haze implements VertexConsumer {

        private final BufferBuilder out;
        private final float r;
        private final float g;
        private final float b;
        float alpha; // per-draw opacity, set by the caller
        private double x;
        private double y;
        private double z;
        private float ny;

        Haze(BufferBuilder out, float r, float g, float b) {
            this.out = out;
            this.r = r;
            this.g = g;
            this.b = b;
        }

        @Override
        public VertexConsumer m_5483_(double px, double py, double pz) {
            x = px;
            y = py;
            z = pz;
            // The normal is reset with each new position, so a vertex that sends no normal gets
            // the base shade.
            ny = 0.0f;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int rr, int gg, int bb, int aa) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float nny, float nz) {
            ny = nny;
            return this;
        }

        @Override
        public void m_5752_() {
            // Upward-facing vertices read lighter; the rest keep a slightly dimmed base tint.
            float f = 0.85f + 0.25f * Math.max(0.0f, ny);
            out.m_5483_(x, y, z).m_85950_(Math.min(1.0f, r * f), Math.min(1.0f, g * f), Math.min(1.0f, b * f), alpha).m_5752_();
        }

        @Override public void m_7404_(int a, int c, int d, int e) { }
        @Override public void m_141991_() { }

        /** Emits an axis-aligned box as six quads, transformed by the pose on the CPU. */
        void box(Matrix4f pose, float x0, float y0, float z0, float x1, float y1, float z1) {
            float[][] quads = {
                    {x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, 1f}, // top
                    {x0, y0, z1, x1, y0, z1, x1, y0, z0, x0, y0, z0, -1f}, // bottom
                    {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0f},  // front
                    {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0f},  // back
                    {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, 0f},  // left
                    {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 0f},  // right
            };
            for (float[] q : quads) {
                for (int i = 0; i < 4; i++) {
                    // Vertices from the model arrive already transformed, so boxes must be
                    // transformed here to end up in the same space.
                    Vector4f p = new Vector4f(q[i * 3], q[i * 3 + 1], q[i * 3 + 2], 1.0f).mul(pose);
                    m_5483_(p.x(), p.y(), p.z());
                    // q[12] carries each face's normal Y: 1 for the top, -1 for the bottom and 0
                    // for the sides.
                    m_5601_(0.0f, q[12], 0.0f); // model-space up component, used only for shading
                    m_5752_();
                }
            }
        }
    }
}
