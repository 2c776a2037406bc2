package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.prototype.MotionTimeline;
import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.client.ProtoImpacts;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The motion trail of the Usurper's blade: a ribbon of the weapon's edge,
 * sampled back along the motion timeline, whose opacity follows the speed of
 * the blade tip. A held pose leaves nothing behind it; a fast stroke leaves a
 * streak along the arc it actually travelled.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperStrokes {

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "fantasyweapons", "textures/fx/usurper_stroke.png");
    // The blade's colour pass, and for divine strokes a second faint pass on
    // the bloom target.
    private static final RenderType STEEL = Types.stroke(false);
    private static final RenderType LIGHT = Types.stroke(true);

    /** How far back the ribbon reaches, in artTime. */
    private static final double BACK = 2.8;
    /** Normalised tip speed at which the streak starts to fade in. */
    private static final double FAST = 0.45;
    /** Normalised tip speed at which the streak reaches full presence. */
    private static final double FULL = 1.25;
    /**
     * The ribbon has SLICES + 1 sampled rows with SLICES quads between them. Each slice spans BACK
     * / SLICES = 2.8 / 30 ≈ 0.093 of artTime.
     */
    private static final int SLICES = 30;

    private UsurperStrokes() {
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // When world effects are deferred for a shader pipeline, the LateWorld
        // event draws this instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || ShaderCompat.deferWorldFx()) {
            return;
        }
        draw(event.getPoseStack(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void late(final ShaderCompat.LateWorld world) {
        draw(world.levelPose(), world.partialTick());
    }

    private static void draw(final PoseStack raw, final float partialTick) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || ShaderCompat.shadowPass()) {
            return;
        }
        final var cam = mc.f_91063_.m_109153_().m_90583_();
        final MultiBufferSource.BufferSource buffer = FxBuffers.get();
        final PoseStack stack = raw;
        stack.m_85836_();
        // Translating by minus the camera position lets the world-space edge points below be
        // passed in directly.
        stack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            // Vertices are transformed by the matrix for the current stage.
            final Matrix4f matrix4f = LevelStageMatrix.forStage(stack);
            for (final var entity : mc.f_91073_.m_104735_()) {
                if (!(entity instanceof UsurperEntity usurper) || !usurper.m_6084_()
                        || usurper.m_20238_(cam) > 160 * 160) {
                    continue;
                }
                final MotionTimeline motion = usurper.motion();
                final double art = MotionClock.rawArtTime(usurper, partialTick);
                // No ribbon is drawn when the timeline is empty or when raw artTime falls outside
                // [0, length).
                if (motion.length() == 0 || art < 0 || art >= motion.length()) {
                    continue;
                }
                final double now = MotionClock.worldTime(usurper, partialTick);
                // Sampling starts from the time ProtoImpacts.visual returns, not from raw art.
                final double frozen = ProtoImpacts.visual(usurper, art, now);

                // The colour follows divinity: near-white steel below 0.2,
                // warm gold above it, paling again as divinity approaches 1.
                final float d = usurper.divinity();
                final boolean holy = d >= 0.2f;
                // q is 0 up to divinity 0.6 and 1 at divinity 1. At d = 0.8, q = 0.5, giving g ≈
                // 0.905 and b = 0.68. Below 0.2 the colour is (1, 0.97, 1).
                final float q = Mth.m_14036_((d - 0.6f) / 0.4f, 0f, 1f);
                final float r = 1.0f;
                final float g = holy ? (0.84f + 0.13f * q) : 0.97f;
                final float b = holy ? (0.50f + 0.36f * q) : 1.0f;
                stroke(buffer.m_6299_(STEEL), matrix4f, motion, frozen, now, r, g, b,
                        holy ? 0.9f : 0.82f);
                if (holy) {
                    // The bloom pass reuses the same ribbon at a faint 0.18. Scaling g by 0.8 and
                    // b by 0.5 shifts it toward orange.
                    stroke(buffer.m_6299_(LIGHT), matrix4f, motion, frozen, now,
                            r, g * 0.8f, b * 0.5f, 0.18f);
                }
            }
        } finally {
            // This runs even if drawing throws, so the push is always undone and both stroke types
            // are flushed, including LIGHT when no holy stroke was drawn.
            stack.m_85849_();
            buffer.m_109912_(STEEL);
            buffer.m_109912_(LIGHT);
        }
    }

    private static void stroke(final VertexConsumer c, final Matrix4f matrix4f,
                               final MotionTimeline motion, final double frozen,
                               final double now, final float r, final float g, final float b,
                               final float fullAlpha) {
        // Nothing is drawn while weapon 2 is hidden.
        if (!motion.weaponVisible(2)) {
            return;
        }
        // Sample weapon 2's edge back along the timeline. Each sample is shifted
        // by the body's offset from the newest frame, so the ribbon moves with
        // the body.
        final Vec3[][] rows = new Vec3[SLICES + 1][];
        Vec3 rootNow = null;
        for (int i = 0; i <= SLICES; i++) {
            // Row 0 is the newest sample, at frozen. Row 30 lies BACK = 2.8 earlier.
            final double at = frozen - BACK * i / SLICES;
            // Without a previous timeline, times before the start clamp to 0.
            final double t = motion.hasPrevious() ? at : Math.max(0, at);
            // World time is stepped back by the same amount as artTime.
            final ProtoChoreo.Frame f = motion.frame(t, now - (frozen - at));
            // The newest row's body position is the anchor that every other row is moved to.
            if (rootNow == null) {
                rootNow = f.body();
            }
            final Vec3 translation = rootNow.m_82546_(f.body());
            final Vec3[] edge = ProtoChoreo.edge(2, f.weapons()[2]);
            for (int k = 0; k < edge.length; k++) {
                edge[k] = edge[k].m_82549_(translation);
            }
            rows[i] = edge;
        }
        // Every row is assumed to have as many edge points as row 0. The last point is treated as
        // the tip.
        final int lastJoint = rows[0].length - 1;
        // Normaliser for the tip's travel between two neighbouring slices.
        final double SLICE_BLOCKS = 0.09333333333333332;
        final float[] base = new float[SLICES + 1];
        for (int i = 0; i < SLICES; i++) {
            final double blocks = rows[i][lastJoint].m_82554_(rows[i + 1][lastJoint]);
            // A tip moving 0.0933 blocks per slice has speed 1.
            double speed = blocks / SLICE_BLOCKS;
            // Map the speed to a [0,1] presence between FAST and FULL.
            speed = Mth.m_14008_((speed - 0.45) / 0.8, 0, 1);
            base[i] = (float) speed;
        }
        // The oldest row has no next row to measure against, so it copies its neighbour's value.
        base[SLICES] = base[SLICES - 1];
        // Each slice takes at least the mean of its neighbours, so a single
        // slow slice does not cut a gap into the ribbon.
        final float[] a = new float[SLICES + 1];
        for (int i = 0; i <= SLICES; i++) {
            final float left = base[Math.max(0, i - 1)];
            final float right = base[Math.min(SLICES, i + 1)];
            // With base values 1, 0, 1, the middle slice gets 1, not 0. The result is then scaled
            // by the pass's full alpha.
            a[i] = Math.max(base[i], 0.5f * (left + right)) * fullAlpha;
        }
        for (int i = 0; i < SLICES; i++) {
            // Quads that are invisible at both of their rows are skipped.
            if (a[i] <= 0.01f && a[i + 1] <= 0.01f) {
                continue;
            }
            final float v0 = i / (float) SLICES;
            final float v1 = (i + 1) / (float) SLICES;
            for (int k = 0; k + 1 < rows[0].length; k++) {
                // Across the edge, this texture coordinate runs from 1 at joint 0 to 0 at the last
                // joint. The slice fraction goes in as vertex's first texture coordinate.
                final float u0 = 1f - k / (float) (rows[0].length - 1);
                final float u1 = 1f - (k + 1) / (float) (rows[0].length - 1);
                vertex(c, matrix4f, rows[i][k], r, g, b, a[i], v0, u0);
                vertex(c, matrix4f, rows[i][k + 1], r, g, b, a[i], v0, u1);
                vertex(c, matrix4f, rows[i + 1][k + 1], r, g, b, a[i + 1], v1, u1);
                vertex(c, matrix4f, rows[i + 1][k], r, g, b, a[i + 1], v1, u0);
            }
        }
    }

    private static void vertex(final VertexConsumer c, final Matrix4f m, final Vec3 p,
                               final float r, final float g, final float b, final float alpha,
                               final float u, final float v) {
        c.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(alpha, 0f, 1f))
                .m_7421_(u, v)
                .m_5752_();
    }

    private static final class Types extends RenderType {
        private Types(final String n, final VertexFormat f, final VertexFormat.Mode m, final int b,
                  final boolean c, final boolean s, final Runnable su, final Runnable cl) {
            super(n, f, m, b, c, s, su, cl);
        }

        /** Textured quads with the stroke texture; the light variant uses its
         *  own blend and writes to the bloom target, the plain one to the main
         *  target. */
        static RenderType stroke(final boolean light) {
            // The light variant gets its own name so the two types stay distinct. Both are quad
            // batches with buffer size 8192.
            return m_173215_("fantasyweapons_usurper_stroke" + (light ? "_light" : ""),
                    DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 8192, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173101_)
                            .m_173290_(new RenderStateShard.TextureStateShard(
                                    TEXTURE, false, false))
                            .m_110685_(light ? f_110136_ : f_110139_)
                            .m_110675_(light ? Bloom.output() : f_110123_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
