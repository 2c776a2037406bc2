package com.example.mymod.glaive.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The blade's motion trails: the blade's edge points are sampled back through recent time and
 * joined into fading sheets plus a thin edge ribbon, both in the first-person hand and for every
 * visible holder in the world.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveTrails {

    // Default swing colours, used when the player has no custom paint.
    private static final float[] ORE = {0.36f, 0.025f, 0.035f};
    private static final float[] ORE_LIGHT = {0.62f, 0.08f, 0.06f};
    private static final float[] BONE = {0.96f, 0.9f, 0.8f};
    private static final float[] EMBER = {1.0f, 0.42f, 0.24f};

    // World-space trail layers; the edge layer draws into the bloom target.
    private static final RenderType SMEAR;
    private static final RenderType EDGE;

    // First-person fallback layers, drawn without bloom.
    private static final RenderType FP_SMEAR;
    private static final RenderType FP_EDGE;

    static {
        // Lets ShaderCompat replay the world render in its late pass.
        ShaderCompat.replayInLatePass(GlaiveTrails::render);
        SMEAR = Types.smear("glaive_smear");
        EDGE = Types.edge("glaive_edge", true);
        FP_SMEAR = Types.smear("glaive_fp_smear");
        FP_EDGE = Types.edge("glaive_fp_edge", false);
    }

    /**
     * This is a dedicated buffer source with its own builders for SMEAR and EDGE. The endBatch
     * calls in render therefore flush only the trail layers. The 256-byte builder serves any other
     * type.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(SMEAR, new BufferBuilder(65536), EDGE, new BufferBuilder(65536)),
            new BufferBuilder(256));

    private static final float PLAYER_SCALE = 15f / 16f;

    // How far back in time the trail reaches, in the world and in first person.
    private static final double TRAIL = 2.2;
    private static final double FP_TRAIL = 2.0;
    private static final int SLICES = 14;

    /** Indices into GlaiveRig.EDGE that the trail traces. */
    private static final int[] POINTS = {0, 2, 4, 6, 8};

    /** Subclass only to reach RenderType's protected render state shards. */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType smear(String name) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType edge(String name, boolean bloom) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                    .m_110675_(bloom ? Bloom.output() : f_110123_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    /**
     * edge and inner hold one point per POINTS entry, in the same order. speed is the blade speed
     * at the sampled time.
     */
    private record Slice(Vector3f[] edge, Vector3f[] inner, float speed) {}

    /** Samples the blade at a given time. */
    private interface Sampler { Slice at(double time); }

    /** Builds one slice's edge and inner points from sampled basis vectors and a position transform. */
    private static Slice slice(Vector3f butt, Vector3f across, Vector3f up, float length,
                               float thick, float speed, Function<Vector3f, Vector3f> place) {
        // belt is up with its component along face removed, so belt is perpendicular to the haft
        // direction.
        Vector3f face = new Vector3f(across).normalize();
        Vector3f belt = new Vector3f(up)
                .sub(new Vector3f(face).mul(face.dot(up)));
        // If up is (nearly) parallel to across, nothing is left after the projection. A fixed z
        // axis then keeps normalize from working on a near-zero vector.
        if (belt.lengthSquared() < 1.0e-6f) belt.set(0, 0, 1);
        belt.normalize();
        Vector3f[] edge = new Vector3f[POINTS.length];
        Vector3f[] inner = new Vector3f[POINTS.length];
        for (int i = 0; i < POINTS.length; i++) {
            float[] c = GlaiveRig.EDGE[POINTS[i]];
            Vector3f outer = new Vector3f(butt)
                    .add(new Vector3f(face).mul(c[0] * length))
                    .add(new Vector3f(belt).mul(c[1] * length));
            // The ridge point sits at 15% of the edge's sideways offset, giving the inner row of
            // each slice.
            Vector3f ridge = new Vector3f(butt)
                    .add(new Vector3f(face).mul(c[0] * length))
                    .add(new Vector3f(belt).mul(c[1] * length * 0.15f));
            // Both points are scaled by thick before place maps them into the target space.
            edge[i] = place.apply(outer.mul(thick));
            inner[i] = place.apply(ridge.mul(thick));
        }
        return new Slice(edge, inner, speed);
    }

    /** Draws the trail of the glaive held in first person, in hand space. */
    static void firstPerson(PoseStack poseStack, MultiBufferSource bufferSource,
                            AbstractClientPlayer player, double now, float frameTime) {
        // Without a performance there is nothing to trace, so no trail is drawn.
        if (GlaivePresentation.performance(player.m_19879_()) == null) return;
        Matrix4f camera = poseStack.m_85850_().m_252922_();
        Sampler sampler = time -> {
            GlaivePresentation.FpFrame f =
                    GlaivePresentation.fpFrame(player.m_19879_(), time, frameTime);
            return slice(f.butt(), f.haft(), f.edge(), 0.62f, 0.0625f, f.bladeSpeed(),
                    p -> new Vector3f(p.x, p.y, -p.z));
        };
        int paint = GlaiveLook.unpack(GlaiveLook.of(player), 0);
        // In first person the blade material is used only when no shader pack is active. The world
        // pass does not check this.
        boolean material = GlaiveBladeMaterial.available()
                && !ShaderCompat.shaderPackActive();
        if (material) {
            GlaiveBladeMaterial.family(paint);
            draw(GlaiveBladeMaterial.buffer(GlaiveBladeMaterial.BODY),
                    GlaiveBladeMaterial.buffer(GlaiveBladeMaterial.HAND_EDGE),
                    camera, sampler, now, FP_TRAIL, 1.25f, true, true, paint);
            // The first-person trail is flushed immediately. The world pass instead flushes once
            // after all holders.
            GlaiveBladeMaterial.flush(GlaiveBladeMaterial.BODY);
            GlaiveBladeMaterial.flush(GlaiveBladeMaterial.HAND_EDGE);
        } else {
            draw(bufferSource.m_6299_(FP_SMEAR), bufferSource.m_6299_(FP_EDGE),
                    camera, sampler, now, FP_TRAIL, 1.25f, true, false, paint);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Trails are drawn only at the after-weather stage, even though the handler also receives
        // other stages.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = event.getCamera().m_90583_();
        float frameTime = event.getPartialTick();
        double now = GlaivePresentation.now(frameTime);
        Matrix4f camera = LevelStageMatrix.forStage(event.getPoseStack());

        boolean material = GlaiveBladeMaterial.available();
        boolean any = false;
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (!GlaivePoses.holds(player) || player.m_20145_()) continue;
            // Holders farther than 96 blocks are skipped; the squared distance is compared against
            // 9216.
            if (player.m_20238_(cam) > 96 * 96) continue;
            if (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            if (GlaivePresentation.performance(player.m_19879_()) == null) continue;

            float physics = GlaivePoses.drop(player, frameTime) / 16f;
            // Player position relative to the camera, lowered while crouching.
            Vec3 offset = player.m_20318_(frameTime).m_82546_(cam)
                    .m_82520_(0, player.m_6047_() ? -0.125 : 0, 0);
            // Body yaw is interpolated for the partial tick.
            float yaw = Mth.m_14189_(frameTime, player.f_20884_, player.f_20883_);
            // side = -1 mirrors placement for left-handed holders.
            float side = GlaivePresentation.leftHanded(player) ? -1f : 1f;
            int paint = GlaiveLook.unpack(GlaiveLook.of(player), 0);
            Sampler sampler = time -> {
                GlaivePresentation.TpFrame f = GlaivePresentation.tpFrame(player, time);
                return slice(f.solve().butt(), f.solve().haft(), f.edge(), 0.7f, 1f, f.bladeSpeed(),
                        p -> GlaivePoses.place(p, f.pose(), side, yaw, physics)
                                .add((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_));
            };
            if (material) {
                GlaiveBladeMaterial.family(paint);
                draw(GlaiveBladeMaterial.buffer(GlaiveBladeMaterial.BODY),
                        GlaiveBladeMaterial.buffer(GlaiveBladeMaterial.WORLD_EDGE),
                        camera, sampler, now, TRAIL, 1f, false, true, paint);
            } else {
                draw(BUFFERS.m_6299_(SMEAR), BUFFERS.m_6299_(EDGE),
                        camera, sampler, now, TRAIL, 1f, false, false, paint);
            }
            any = true;
        }
        // If no holder was drawn, nothing was buffered, so no flush is needed.
        if (!any) return;
        if (material) {
            GlaiveBladeMaterial.flush(GlaiveBladeMaterial.BODY);
            GlaiveBladeMaterial.flush(GlaiveBladeMaterial.WORLD_EDGE);
        } else {
            BUFFERS.m_109912_(SMEAR);
            BUFFERS.m_109912_(EDGE);
        }
    }

    /**
     * @param cullFacing skip segments where any edge point of either sample lies near or behind
     *     the camera plane
     * @param material draw with the blade material instead of plain colour
     */
    private static void draw(VertexConsumer smear, VertexConsumer edge,
                             Matrix4f camera, Sampler sampler, double now, double trail,
                             float strength, boolean cullFacing, boolean material, int paint) {
        GlaiveStyle.Palette style = GlaiveStyle.of(paint);
        // A paint of 0 selects the built-in colours. Any other paint takes its palette from
        // GlaiveStyle.
        boolean stock = paint == 0;
        float[] ore = stock ? ORE : style.dark();
        float[] oreL = stock ? ORE_LIGHT : style.hot();
        float[] bone = stock ? BONE : style.rim();
        float[] ember = stock ? EMBER : style.warm();
        // Sampling runs from the newest time backwards. With SLICES = 14 and TRAIL = 2.2, each
        // step goes 2.2 / 14 ≈ 0.157 further back, and the last sample sits at now - 2.2.
        Slice prev = sampler.at(now);   // newest sample, where the smear begins
        float travelled = 0;            // distance travelled by the tip so far
        for (int i = 1; i <= SLICES; i++) {
            Slice next = sampler.at(now - trail * i / (double) SLICES);
            // Segment length is measured at the last traced edge point, the tip. It feeds the
            // running travelled coordinate.
            float step = prev.edge[POINTS.length - 1].distance(next.edge[POINTS.length - 1]);
            // Skipped segments still advance prev and travelled, so the segments after a gap keep
            // continuous travelled values.
            if (cullFacing && (behind(prev) || behind(next))) {
                prev = next;
                travelled += step;
                continue;
            }
            // life is the middle of the segment in 0..1. It is 0.036 for i = 1 and 0.964 for i =
            // 14.
            float life = (i - 0.5f) / SLICES;                  // newer = brighter
            float swing = (float) Math.pow(1f - life, 1.6);
            // Only fast swings leave a trail; brightness ramps up above a blade speed of 5.
            float bright = Mth.m_14036_((Math.max(prev.speed, next.speed) - 5f) / 14f, 0, 1) * swing * strength;
            // Segments this faint are dropped, but travelled still accumulates as for culled ones.
            if (bright <= 0.01f) { prev = next; travelled += step; continue; }

            // Sheets between neighbouring edge points.
            for (int j = 0; j + 1 < POINTS.length; j++) {
                if (material) {
                    // cf and cq give the band's position across the traced points, from 0 to 1.
                    // For j = 0 they are 0 and 0.25.
                    float cf = (float) j / (POINTS.length - 1);
                    float cq = (float) (j + 1) / (POINTS.length - 1);
                    GlaiveBladeMaterial.quad(smear, camera,
                            prev.edge[j], prev.edge[j + 1], next.edge[j + 1], next.edge[j],
                            travelled, travelled + step, cf, cq,
                            (i - 1f) / SLICES, i / (float) SLICES,
                            prev.speed, next.speed, 0.75f * bright, 0.55f * bright);
                } else {
                    sheet(smear, camera, prev.edge[j], prev.edge[j + 1], next.edge[j + 1], next.edge[j],
                            ore, 0.62f * bright);
                    sheet(smear, camera, prev.inner[j], prev.inner[j + 1], next.inner[j + 1], next.inner[j],
                            ore, 0.30f * bright);
                    // The third sheet spans the band 60% of the way from the inner row toward the
                    // edge, using the lighter colour.
                    Vector3f preO0 = mix(prev.inner[j], prev.edge[j], 0.6f);
                    Vector3f preO1 = mix(prev.inner[j + 1], prev.edge[j + 1], 0.6f);
                    Vector3f preY0 = mix(next.inner[j], next.edge[j], 0.6f);
                    Vector3f preY1 = mix(next.inner[j + 1], next.edge[j + 1], 0.6f);
                    sheet(smear, camera, preO0, preO1, preY1, preY0, oreL, 0.30f * bright);
                }
            }

            // Edge ribbon along one edge point, fading out faster than the sheets.
            float core = bright * (1 - life) * (1 - life) * (1 - life);
            if (core > 0.03f) {
                // The ribbon follows the second-to-last traced point, POINTS[3] = 6, not the tip.
                int j = POINTS.length - 2;
                // In first person the ribbon is narrowed to 0.0126.
                float pinch = 0.018f * (cullFacing ? 0.7f : 1);
                if (material) {
                    materialEdge(edge, camera, prev, next, j, pinch, travelled, travelled + step,
                            life, core);
                } else {
                    ribbon(edge, camera, prev, next, j, pinch, bone, 0.75f * core);
                    // The ember glow appears on the first three segments only, because i = 4
                    // already gives life = 0.25.
                    if (life < 0.25f) {
                        ribbon(edge, camera, prev, next, j, pinch * 2.2f, ember, 0.12f * core);
                    }
                }
            }

            prev = next;
            travelled += step;
        }
    }

    private static Vector3f mix(Vector3f a, Vector3f b, float t) {
        return new Vector3f(a).lerp(b, t);
    }

    /** One quad, fading to a third of its alpha toward the second pair of points. */
    private static void sheet(VertexConsumer buf, Matrix4f m, Vector3f o0, Vector3f o1,
                              Vector3f y1, Vector3f y0, float[] rgb, float a) {
        vertex(buf, m, o0, rgb, a);
        vertex(buf, m, o1, rgb, a);
        vertex(buf, m, y1, rgb, a * 0.35f);
        vertex(buf, m, y0, rgb, a * 0.35f);
    }

    /** Edge strip drawn with the blade material, inset from the edge toward its inner point. */
    private static void materialEdge(VertexConsumer faces, Matrix4f camera,
                                     Slice older, Slice younger, int j, float pinch,
                                     float farStreet, float nearStreet, float nearSide, float bright) {
        // The inset direction runs from each inner point toward its edge point. The strip is
        // pulled back from the edge by pinch.
        Vector3f aim0 = new Vector3f(older.edge[j]).sub(older.inner[j]);
        Vector3f aim1 = new Vector3f(younger.edge[j]).sub(younger.inner[j]);
        // If an edge point coincides with its inner point, there is no inset direction, so the
        // strip is skipped.
        if (aim0.lengthSquared() < 1.0e-8f || aim1.lengthSquared() < 1.0e-8f) return;
        Vector3f oStrip = new Vector3f(older.edge[j]).sub(aim0.normalize().mul(pinch));
        Vector3f yStrip = new Vector3f(younger.edge[j]).sub(aim1.normalize().mul(pinch));
        GlaiveBladeMaterial.quad(faces, camera,
                oStrip, older.edge[j], younger.edge[j], yStrip,
                farStreet, nearStreet, 0.7f, 1f, nearSide, nearSide,
                older.speed, younger.speed, bright, 0.5f * bright);
    }

    /** Thin ribbon inset from an edge point toward its inner point, fading along the trail. */
    private static void ribbon(VertexConsumer buf, Matrix4f m, Slice older, Slice younger,
                               int j, float pinch, float[] rgb, float a) {
        // This uses the same degenerate-direction guard as materialEdge. A zero-length aim cannot
        // be normalized.
        Vector3f aim0 = new Vector3f(older.edge[j]).sub(older.inner[j]);
        Vector3f aim1 = new Vector3f(younger.edge[j]).sub(younger.inner[j]);
        if (aim0.lengthSquared() < 1.0e-8f || aim1.lengthSquared() < 1.0e-8f) return;
        aim0.normalize().mul(pinch);
        aim1.normalize().mul(pinch);
        // Alpha is full at the older edge point and drops to 0.30 at its inset. It is 0.1 at the
        // younger inset and 0.35 at the younger edge point.
        vertex(buf, m, older.edge[j], rgb, a);
        vertex(buf, m, new Vector3f(older.edge[j]).sub(aim0), rgb, a * 0.30f);
        vertex(buf, m, new Vector3f(younger.edge[j]).sub(aim1), rgb, a * 0.1f);
        vertex(buf, m, younger.edge[j], rgb, a * 0.35f);
    }

    /** True if any edge point of the sample lies near or behind the camera plane (z > -0.12). */
    private static boolean behind(Slice slice) {
        // Points in front of the camera have negative z. Anything above -0.12 is too close or
        // behind.
        for (Vector3f p : slice.edge) if (p.z > -0.12f) return true;
        return false;
    }

    private static void vertex(VertexConsumer buf, Matrix4f m, Vector3f v,
                               float[] rgb, float a) {
        // Alpha is clamped here because strength 1.25 can push sheet and ribbon alphas above 1.
        buf.m_252986_(m, v.x, v.y, v.z)
                .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(a, 0, 1))
                .m_5752_();
    }

    private GlaiveTrails() {}
}
