package com.example.mymod.kingarmor;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The Lone King's crown — a ring of flame over the head of crowned players and
 * the Lone King boss. Drawn into the bloom output in the late pass, and visible
 * to everyone in range.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LoneKingCrownRenderer {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private LoneKingCrownRenderer() {}

    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode,
                     int size, boolean affectsCrumbling, boolean sortOnUpload,
                     Runnable setup, Runnable clear) {
            super(name, format, mode, size, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType create() {
            CompositeState state = CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110675_(Bloom.output())
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            return RenderType.m_173215_("lone_king_crown",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    65536, false, true, state);
        }
    }

    static {
        // This registers render before GLOW and BUFFERS are assigned below, so it must not call
        // render during class initialisation.
        ShaderCompat.replayInLatePass(LoneKingCrownRenderer::render);
    }

    /**
     * GLOW must be created before BUFFERS, which uses it as a map key. Static fields initialise in
     * source order.
     */
    private static final RenderType GLOW = Glow.create();
    /**
     * GLOW gets its own 65536-byte builder. Only GLOW is ever flushed from BUFFERS.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(GLOW, new BufferBuilder(65536)),
                    new BufferBuilder(256));

    /**
     * Seven flames at whole angular steps, with seven gold points at the half steps between them.
     */
    private static final int FLAMES = 7;

    /** Whether this player shows the crown — full set worn, aura unlocked AND toggled on. */
    public static boolean crowned(Player player) {
        return KingAuraAnimationRenderer.hasFullSet(player)
                && PlayerDataAccess.get(player).resolve().map(d ->
                d.isLoneKingAuraUnlocked() && d.isLoneKingAuraShown()).orElse(false);
    }

    /**
     * Extra entities to crown each frame, on top of those found in the world's
     * entity list. They are crowned without any of the checks applied there.
     */
    public static final List<LivingEntity> EXTRA = new ArrayList<>();

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Crowns draw in the AFTER_WEATHER stage only; every other stage returns here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cam = camera.m_90583_();
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        // crown always returns true, so drew is set whenever at least one entity was drawn. The
        // buffer is flushed only in that case.
        boolean drew = false;
        pose.m_85836_();
        // All crown vertices are built in world coordinates; subtracting the camera position makes
        // them camera-relative.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // The finally block undoes the pose change and flushes drawn geometry even if a crown call
        // throws.
        try {
            Matrix4f mat = LevelStageMatrix.forStage(pose);
            VertexConsumer buffer = BUFFERS.m_6299_(GLOW);
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_20145_()) continue;
                if (entity instanceof Player player) {
                    // The first-person view sits inside your own crown.
                    if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
                    if (!crowned(player)) continue;
                    drew |= crown(buffer, mat, camera, living, partial, 1.0f, 1.0f, 0.0f);
                } else if (entity instanceof NewKingBossEntity boss
                        && boss.getEncounterPhase() == NewKingEncounterPhase.LONE_KING
                        && !UsurperPrelude.uncrowned(boss)) {
                    // Bigger and brighter with each conquest layer; flares on warning
                    float growth = Math.min(1.0f, boss.getConquestLayers() / 30.0f);
                    drew |= crown(buffer, mat, camera, living, partial,
                            1.55f + 0.35f * growth, 0.8f + 0.2f * growth,
                            boss.getWarning() == 1 ? 1.0f : 0.0f);
                }
            }
            // Extra entities are crowned unconditionally; players keep player
            // size, everything else gets the boss size.
            for (LivingEntity commanded : EXTRA) {
                drew |= crown(buffer, mat, camera, commanded, partial,
                        commanded instanceof Player ? 1.0f : 1.55f, 1.0f, 0.0f);
            }
        } finally {
            pose.m_85849_();
            if (drew) BUFFERS.m_109912_(GLOW);
        }
    }

    /**
     * World-space crown and flames just above the entity's head. Radius and
     * flame size scale up together so a boss's crown is recognisably the
     * player one. `warning` (0..1) makes the flames taller.
     */
    static boolean crown(VertexConsumer buf, Matrix4f mat, Camera camera,
                         LivingEntity entity, float partial, float scale, float alpha, float warning) {
        // Entity ticks plus the partial tick, so the animation runs smoothly between ticks.
        float now = entity.f_19797_ + partial;
        Vec3 base = entity.m_20318_(partial);
        // Slow, small vertical bob.
        double breathe = Math.sin(now * 0.06) * 0.025 * scale;
        Vec3 crown = base.m_82520_(0, entity.m_20206_() + 0.20 * scale + breathe, 0);
        // The ring lies flat in the world plane, turned with the head; the
        // flames spread sideways across the direction to the camera.
        double facing = Math.toRadians(
                Mth.m_14189_(partial, entity.f_20886_, entity.f_20885_) + 90);
        double major = 0.33 * scale;
        double halfWidth = 0.018 * scale;
        Vec3 toCam = camera.m_90583_().m_82546_(crown);
        // The result is a horizontal vector across the view direction. Seen from straight above or
        // below, the cross product vanishes, so the X axis is used instead of normalising a zero
        // vector.
        Vec3 planeTangent = new Vec3(0, 1, 0).m_82537_(toCam);
        Vec3 side = planeTangent.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : planeTangent.m_82541_();
        Vec3 camRight = new Vec3(camera.m_252775_());
        Vec3 camUp = new Vec3(camera.m_253028_());

        // Band: thin bright gold rim inside a wide faint glow
        band(buf, mat, crown, major - halfWidth, major + halfWidth,
                1.0f, 0.84f, 0.42f, 0.95f * alpha);
        // The faint glow spans 0.14 × scale, about four times the 0.036 × scale rim.
        band(buf, mat, crown, major - 0.07 * scale, major + 0.07 * scale,
                1.0f, 0.62f, 0.22f, 0.18f * alpha);

        // Points: the bright gold dots ringing the band
        for (int p = 0; p < FLAMES; p++) {
            // The half-step offset puts each point midway between two flames, since flames use
            // whole steps.
            double angle = facing + (p + 0.5) * (Math.PI * 2) / FLAMES;
            Vec3 point = crown.m_82520_(Math.cos(angle) * major, 0,
                    Math.sin(angle) * major);
            spark(buf, mat, point, camRight, camUp, 0.03 * scale, 1.0f, 0.9f, 0.6f, 0.9f * alpha);
        }

        // Flames: irregular shards rising from between the points.
        // Several incommensurate wobbles per flame (no two heads burn alike)
        // and irregular heights. Flicker only — no travelling wave around the ring.
        double drift = Math.sin(now * 0.037) * 0.5 + Math.sin(now * 0.011 + 1.3) * 0.5;
        for (int f = 0; f < FLAMES; f++) {
            double angle = facing + f * (Math.PI * 2) / FLAMES;
            // This is 1 for flame 0, which sits on the facing direction, and about 0.05 for flames
            // 3 and 4 opposite it. At scale 1, base height runs from 0.37 down to about 0.18.
            double between = 0.5 + 0.5 * Math.cos(f * (Math.PI * 2) / FLAMES);
            // A golden-ratio step gives each flame a different phase, so no two wobble in step.
            double flicker = f * 1.618;
            // The two wobbles keep the height factor within 0.72 to 1.28. A warning of 1
            // multiplies it by 1.6.
            double height = (0.17 + 0.20 * between) * scale
                    * (1.0 + 0.18 * Math.sin(now * 0.53 + flicker * 3.1)
                            + 0.10 * Math.sin(now * 1.37 + flicker * 7.0))
                    * (1.0 + 0.6 * warning);
            double width = (0.095 + 0.045 * between) * scale;
            Vec3 foot = crown.m_82520_(Math.cos(angle) * major, 0.005 * scale,
                    Math.sin(angle) * major);
            // drift is shared by every flame, so they all bend together; the second term varies
            // per flame. Lean scales with height.
            double lean = (drift * 0.35 + 0.15 * Math.sin(now * 0.29 + flicker)) * height;
            flame(buf, mat, foot, side, height, width, lean, 0.9f, 0.28f, 0.07f, 0.75f * alpha);
            // Three nested layers: the outer dark orange, then smaller and paler ones, each lifted
            // slightly above the last.
            flame(buf, mat, foot.m_82520_(0, 0.004, 0), side,
                    height * 0.62, width * 0.55, lean * 0.7, 1.0f, 0.82f, 0.38f, 0.85f * alpha);
            flame(buf, mat, foot.m_82520_(0, 0.008, 0), side,
                    height * 0.30, width * 0.30, lean * 0.4, 1.0f, 0.97f, 0.85f, 0.9f * alpha);
            // Sparks climbing out above the flame tips
            for (int s = 0; s < 2; s++) {
                // Wraps in [0, 1); the two sparks per flame are half a cycle apart. As cycle nears
                // 1, a spark shrinks to 40% and fades out.
                double cycle = ((now * 0.028) + flicker * 0.37 + s * 0.5) % 1.0;
                Vec3 ember = foot.m_82549_(side.m_82490_(
                        lean + Math.sin(flicker + cycle * 5.0) * 0.06 * scale))
                        .m_82520_(0, height * 0.85 + cycle * 0.55 * scale, 0);
                spark(buf, mat, ember, camRight, camUp, 0.022 * scale * (1.0 - cycle * 0.6),
                        1.0f, 0.66f, 0.25f, (float) (1.0 - cycle) * 0.9f * alpha);
            }
        }
        return true;
    }

    /**
     * One flame shard: a fan from a bright core out to a transparent outline
     * that widens from the foot and tapers to a tip offset by `lean`.
     */
    private static void flame(VertexConsumer buf, Matrix4f mat, Vec3 foot,
                              Vec3 out, double height, double width, double lean,
                              float r, float g, float b, float alpha) {
        // Nine segments give 19 outline points and 18 fan pieces.
        int segments = 9;
        Vec3 core = foot.m_82549_(out.m_82490_(lean * 0.2)).m_82520_(0, height * 0.28, 0);
        // Outline: up one side from the foot to the tip, then back down the other
        Vec3[] outline = new Vec3[2 * segments + 1];
        for (int s = 0; s <= segments; s++) {
            double a = (double) s / segments;
            // Wide round belly low down, then a taper to a needle tip
            double half = width * 0.5 * Math.pow(a < 0.22
                    ? Math.sin((Math.PI / 2) * a / 0.22)
                    : (1.0 - a) / 0.78, 0.85);
            // The spine bends with a², so the foot stays put and the tip is offset by the full
            // lean.
            Vec3 spine = foot.m_82549_(out.m_82490_(lean * a * a)).m_82520_(0, height * a, 0);
            outline[s] = spine.m_82549_(out.m_82490_(half));
            outline[2 * segments - s] = spine.m_82546_(out.m_82490_(half));
        }
        // Closes the loop back to the foot; both ends are already the foot point.
        outline[2 * segments] = outline[0];
        // Each piece repeats the core, so a QUADS entry draws one triangle. The core is opaque and
        // the outline fully transparent.
        for (int s = 0; s < 2 * segments; s++) {
            vertex(buf, mat, core, r, g, b, alpha);
            vertex(buf, mat, outline[s], r, g, b, 0.0f);
            vertex(buf, mat, outline[s + 1], r, g, b, 0.0f);
            vertex(buf, mat, core, r, g, b, alpha);
        }
    }

    /** Filled band from `inner`→`outer` radius on the ring's plane, soft at the rims. */
    private static void band(VertexConsumer buf, Matrix4f mat, Vec3 crown,
                             double inner, double outer, float r, float g, float b, float alpha) {
        int slices = 32;
        double mid = (inner + outer) * 0.5;
        for (int s = 0; s < slices; s++) {
            double a0 = (Math.PI * 2) * s / slices;
            double a1 = (Math.PI * 2) * (s + 1) / slices;
            // two quads per slice: inner→mid and mid→outer, brightest at mid
            for (double[] span : new double[][]{{inner, mid}, {mid, outer}}) {
                // Exact comparison works because mid is the same double stored in span. Alpha is
                // full at mid and 0 at inner and outer.
                float aSpan = span[0] == mid ? alpha : 0.0f;
                float aEnd = span[1] == mid ? alpha : 0.0f;
                vertex(buf, mat, crown.m_82520_(Math.cos(a0) * span[0], 0, Math.sin(a0) * span[0]), r, g, b, aSpan);
                vertex(buf, mat, crown.m_82520_(Math.cos(a0) * span[1], 0, Math.sin(a0) * span[1]), r, g, b, aEnd);
                vertex(buf, mat, crown.m_82520_(Math.cos(a1) * span[1], 0, Math.sin(a1) * span[1]), r, g, b, aEnd);
                vertex(buf, mat, crown.m_82520_(Math.cos(a1) * span[0], 0, Math.sin(a1) * span[0]), r, g, b, aSpan);
            }
        }
    }

    /** A camera-facing diamond spark. */
    private static void spark(VertexConsumer buf, Matrix4f mat, Vec3 point,
                              Vec3 right, Vec3 up, double size, float r, float g, float b, float alpha) {
        // Near-invisible sparks emit no vertices.
        if (alpha <= 0.01f) return;
        Vec3 xr = right.m_82490_(size);
        Vec3 yr = up.m_82490_(size);
        vertex(buf, mat, point.m_82549_(yr), r, g, b, alpha);
        vertex(buf, mat, point.m_82549_(xr), r, g, b, alpha);
        vertex(buf, mat, point.m_82546_(yr), r, g, b, alpha);
        vertex(buf, mat, point.m_82546_(xr), r, g, b, alpha);
    }

    private static void vertex(VertexConsumer buf, Matrix4f mat, Vec3 v,
                               float r, float g, float b, float alpha) {
        // Alpha is clamped to 0..1 because callers multiply in their own factors.
        buf.m_252986_(mat, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0f, 1.0f)).m_5752_();
    }
}
