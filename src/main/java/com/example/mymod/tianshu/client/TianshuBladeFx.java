/*
 * Draws additive glow effects for a held blade: a fading trail sheet sampled backwards in time
 * along the blade's path, plus timed accent shapes (rings, beams, stars) chosen by the
 * performance's move and age. In third person, every qualifying nearby player is drawn during the
 * AFTER_WEATHER level stage into a private buffer, which is submitted once at the end; firstPerson
 * instead writes into a buffer source the caller supplies. Both paths build a Sampler that turns a
 * time into a Slice in render space and pass it to sheet, then compute the current tip and a
 * direction for accents. All geometry goes through vertex, which writes quad corners with clamped
 * alpha.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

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

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fantasyweapons")
final class TianshuBladeFx {
    static {
        // Hands render to ShaderCompat.replayInLatePass, so render can be reached from there as
        // well as from the event bus; the skipStage check at the top of render is the only
        // coordination shown between the two.
        ShaderCompat.replayInLatePass(TianshuBladeFx::render);
    }

    /**
     * GLOW draws to Bloom.output() and is only used with the private BUFFERS; FP_GLOW keeps the
     * default target and is requested from the caller's sources in firstPerson.
     */
    private static final RenderType GLOW = Glow.create(true), FP_GLOW = Glow.create(false);
    /**
     * GLOW gets its own builder here, so render can gather every player's geometry across the loop
     * and submit it in one call at the end.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109900_(Map.of(GLOW, new BufferBuilder(131072)), new BufferBuilder(256));
    /** Player model scale applied to third-person blade coordinates. */
    private static final float PLAYER_SCALE = 0.9375F;
    /** How far back along the blade's path the trail samples. */
    private static final double TRAIL = 2.4, FP_TRAIL = 1.6;
    /**
     * Number of strips along the trail; with TRAIL 2.4 each strip spans 0.15 seconds, and with
     * FP_TRAIL 1.6 each spans 0.1 seconds.
     */
    private static final int SLICES = 16;
    /**
     * RGB triples in the 0 to 1 range; the trail layers GOLD at the base, PALE in the middle and
     * WHITE at the core.
     */
    private static final float[] GOLD = {1.0F, 0.52F, 0.06F}, PALE = {1.0F, 0.78F, 0.3F};
    private static final float[] WHITE = {1.0F, 0.97F, 0.88F}, STAR = {0.72F, 0.95F, 1.0F};

    private TianshuBladeFx() {}

    private static final class Glow extends RenderType {
        private Glow(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean t, Runnable b, Runnable e) {
            super(n, f, m, s, c, t, b, e);
        }

        /**
         * The two variants differ only in their name and output target; both are quad types built
         * on the same composite state.
         */
        static RenderType create(boolean world) {
            return RenderType.m_173215_(
                world ? "tianshu_blade_glow" : "tianshu_blade_fp_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                    .m_110675_(world ? Bloom.output() : f_110123_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    /**
     * One sampled blade segment in render space; speed is scaled by the same factor as the
     * positions, so sheet's thresholds apply in those units.
     */
    private record Slice(Vector3f root, Vector3f tip, float speed) {}

    /**
     * Maps an absolute time in seconds to a Slice; sheet calls it SLICES + 1 times per trail.
     */
    private interface Sampler { Slice at(double time); }

    /**
     * Draws nothing when id has no performance. Points stay in the pose's local space with no
     * camera offset, and fp converts them from sixteenths.
     */
    static void firstPerson(PoseStack p, MultiBufferSource sources, int id, double seconds, float partial, float arrivalY) {
        TianshuPresentation.Performance perf = TianshuPresentation.performance(id);
        if (perf == null) return;
        VertexConsumer glow = sources.m_6299_(FP_GLOW);
        Matrix4f pose = p.m_85850_().m_252922_();
        sheet(glow, pose, t -> {
            TianshuPresentation.FpFrame f = TianshuPresentation.fpFrame(id, t, partial);
            return new Slice(fp(f.root(), arrivalY), fp(f.tip(), arrivalY), f.speed() / 16F);
        }, seconds, FP_TRAIL, 0.8F, true);
        double age = perf.age(seconds);
        TianshuPresentation.FpFrame cur = TianshuPresentation.fpFrame(id, seconds, partial);
        Vector3f tip = fp(cur.tip(), arrivalY);
        // z is negated to match the mirrored axis that fp applies to positions.
        Vector3f pick = new Vector3f(cur.blade().x, cur.blade().y, -cur.blade().z);
        // First-person accents always face +z and are drawn at 0.55 of third-person size.
        accents(glow, pose, perf, age, tip, pick, new Vector3f(0, 0, 1), 0.55F);
    }

    /**
     * Example: (8, 20, 4) with arrivalY 4 gives (0.5, 1.0, -0.25).
     */
    private static Vector3f fp(Vector3f point, float arrivalY) {
        return new Vector3f(point.x / 16F, (point.y - arrivalY) / 16F, -point.z / 16F);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Every other stage is ignored, so each frame draws once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        double seconds = TianshuPresentation.now(partial);
        Matrix4f pose = LevelStageMatrix.forStage(event.getPoseStack());
        boolean any = false;
        VertexConsumer glow = null;
        // Skips players who fail TianshuLayer.holds or m_20145_, who are more than 96 blocks from
        // the camera (compared squared), or who are the camera entity while the options check is
        // true.
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            if (!TianshuLayer.holds(player) || player.m_20145_()
                || player.m_20238_(camera) > 96.0 * 96.0
                || player == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_()) continue;
            TianshuPresentation.Performance perf = TianshuPresentation.performance(player.m_19879_());
            if (perf == null) continue;
            // Requested lazily, so no buffer is touched when no player qualifies.
            if (glow == null) glow = BUFFERS.m_6299_(GLOW);
            // The anchor is camera-relative and sits 0.125 lower when m_6047_ is true.
            Vec3 anchor = player.m_20318_(partial).m_82546_(camera)
                .m_82520_(0, (player.m_6047_() ? -0.125 : 0) + 1.4071874999999998, 0);
            float yaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
            sheet(glow, pose, t -> {
                TianshuPresentation.TpFrame f = TianshuPresentation.tpFrame(player, t);
                // Speed is scaled by PLAYER_SCALE / 16, the same as positions in world, so
                // visibility thresholds match first person.
                return new Slice(world(f.root(), anchor, yaw), world(f.tip(), anchor, yaw), f.speed() * PLAYER_SCALE / 16F);
            }, seconds, TRAIL, 1.0F, false);
            double age = perf.age(seconds);
            TianshuPresentation.TpFrame cur = TianshuPresentation.tpFrame(player, seconds);
            Vector3f tip = world(cur.tip(), anchor, yaw);
            Vector3f pick = TianshuChoreo.toWorld(new Vector3f(cur.solve().blade()), yaw).normalize();
            // Positions are camera-relative, so negating the tip gives a direction toward the
            // viewer; stars and the R ring face the camera.
            Vector3f facing = new Vector3f(tip).negate().normalize();
            accents(glow, pose, perf, age, tip, pick, facing, 1F);
            any = true;
        }
        // Submitted only when at least one player wrote geometry this frame.
        if (any) BUFFERS.m_109912_(GLOW);
    }

    /**
     * Scales by PLAYER_SCALE / 16, rotates by yaw with TianshuChoreo.toWorld, then translates by
     * the camera-relative anchor.
     */
    private static Vector3f world(Vector3f local, Vec3 anchor, float yaw) {
        Vector3f p = new Vector3f(local).mul(PLAYER_SCALE / 16F);
        return TianshuChoreo.toWorld(p, yaw).add((float) anchor.f_82479_, (float) anchor.f_82480_, (float) anchor.f_82481_);
    }

    /**
     * Walks back from now in SLICES steps, pairing each sample with the next older one, so every
     * strip joins its neighbours edge to edge.
     */
    private static void sheet(VertexConsumer glow, Matrix4f pose, Sampler sampler, double seconds, double trail, float scale, boolean firstPerson) {
        Slice previous = sampler.at(seconds);
        for (int i = 1; i <= SLICES; i++) {
            Slice current = sampler.at(seconds - trail * i / SLICES);
            // In first person a strip with any corner at z above -0.14 is skipped, but previous
            // still advances, so the following strip starts from the right edge.
            if (firstPerson && (previous.root.z > -0.14F || previous.tip.z > -0.14F
                || current.root.z > -0.14F || current.tip.z > -0.14F)) { previous = current; continue; }
            // Midpoint age of the strip: i = 1 gives 0.03125 and fade about 0.95; i = 16 gives
            // 0.96875 and fade about 0.0055.
            float age = (i - 0.5F) / SLICES;
            float fade = (float) Math.pow(1F - age, 1.5D);
            float effective = Math.max(previous.speed, current.speed);
            // Ramps from 0 at speed 0.12 to 1 at 0.67; for example, speed 0.395 gives 0.5 before
            // fade and scale.
            float visible = Mth.m_14036_((effective - 0.12F) / 0.55F, 0, 1) * fade * scale;
            if (visible > 0.01F) {
                // The layers overlap: gold spans root to tip, pale the outer 40% and white the
                // outer 10%, so alpha builds up toward the tip.
                band(glow, pose, previous, current, 0F, 1F, GOLD, 0.16F * visible);
                band(glow, pose, previous, current, 0.6F, 1F, PALE, 0.34F * visible);
                band(glow, pose, previous, current, 0.9F, 1F, WHITE, 0.62F * visible);
            }
            previous = current;
        }
    }

    /**
     * v0 and v1 are fractions from root to tip. Corner alphas taper from 1.0 at the first slice's
     * high edge down to 0.30 at the second slice's low edge.
     */
    private static void band(VertexConsumer g, Matrix4f pose, Slice older, Slice younger, float v0, float v1, float[] color, float alpha) {
        Vector3f oldLow = new Vector3f(older.root).lerp(older.tip, v0), oldHigh = new Vector3f(older.root).lerp(older.tip, v1);
        Vector3f newLow = new Vector3f(younger.root).lerp(younger.tip, v0), newHigh = new Vector3f(younger.root).lerp(younger.tip, v1);
        vertex(g, pose, oldLow, color, alpha * 0.60F);
        vertex(g, pose, oldHigh, color, alpha);
        vertex(g, pose, newHigh, color, alpha * 0.55F);
        vertex(g, pose, newLow, color, alpha * 0.30F);
    }

    private static void accents(VertexConsumer g, Matrix4f pose, TianshuPresentation.Performance perf, double age,
        Vector3f tip, Vector3f pick, Vector3f facing, float scale) {
        // Each accent runs only while its normalised t is strictly between 0 and 1, and its alpha
        // falls linearly with 1 - t. L1: one ring from age 1.8 to 4.8, radius 0.08 plus 0.34 times
        // smooth(t), scaled.
        switch (perf.move) {
            case L1 -> { double t = (age - 1.8) / 3.0; if (t > 0 && t < 1)
                ring(g, pose, tip, pick, (float) (0.08 + 0.34 * TianshuChoreo.smooth(t)) * scale, 0.025F * scale, PALE, 0.7F * (float) (1 - t)); }
            case L2 -> {
                // Two rings that start 0.9 seconds apart (ages 2.3 and 3.2) and last 3.4 seconds
                // each, their centres sliding from 0.15 to 0.5 along pick.
                for (int i = 0; i < 2; i++) {
                    double t = (age - 2.3 - i * 0.9) / 3.4;
                    if (t <= 0 || t >= 1) continue;
                    Vector3f centre = new Vector3f(tip).add(new Vector3f(pick).mul((float) (0.15 + 0.35 * t) * scale));
                    ring(g, pose, centre, pick, (float) (0.12 + 0.62 * TianshuChoreo.smooth(t)) * scale,
                        0.035F * scale, i == 0 ? WHITE : GOLD, 0.8F * (float) (1 - t));
                }
                // Beam window runs from age 2.4 to 4.6: a narrow white core over a wider, fainter
                // gold beam, both thinning as t grows.
                double t = (age - 2.4) / 2.2;
                if (t > 0 && t < 1) {
                    Vector3f beamTip = new Vector3f(tip).add(new Vector3f(pick).mul((float) (0.2 + 1.3 * TianshuChoreo.smooth(t)) * scale));
                    beam(g, pose, tip, beamTip, facing, 0.05F * scale * (float) (1 - t), WHITE, 0.85F * (float) (1 - t));
                    beam(g, pose, tip, beamTip, facing, 0.14F * scale * (float) (1 - t), GOLD, 0.35F * (float) (1 - t));
                }
            }
            case R -> {
                // Window runs from age 15.6 to 20.6; burst runs three times faster than t, and
                // fade only begins after t = 0.35.
                double t = (age - 15.6) / 5.0;
                if (t > 0 && t < 1) {
                    float burst = (float) TianshuChoreo.smooth(t * 3.0);
                    float fade = (float) (1 - TianshuChoreo.smooth((t - 0.35) / 0.65));
                    float radius = (0.18F + 0.16F * burst) * scale;
                    // Both stars turn 0.6 radians over the window, with the second offset by a
                    // quarter turn of its spikes (pi / 4).
                    star(g, pose, tip, facing, radius * 1.9F, radius * 0.22F, STAR, 0.9F * fade, (float) (t * 0.6));
                    star(g, pose, tip, facing, radius * 1.1F, radius * 0.18F, WHITE, 0.9F * fade, (float) (t * 0.6 + Math.PI / 4));
                    ring(g, pose, tip, facing, radius * (0.9F + 0.6F * burst), 0.022F * scale, PALE, 0.6F * fade);
                }
            }
            default -> {}
        }
    }

    /**
     * Builds basis vectors a and b perpendicular to the normal, using x as the helper axis when
     * the normal is near y so the cross product does not collapse. Each of 28 segments emits two
     * quads, fading from the full-alpha radius to zero at radius - width and radius + width.
     */
    private static void ring(VertexConsumer g, Matrix4f pose, Vector3f centre, Vector3f normal, float radius, float width, float[] color, float alpha) {
        if (alpha <= 0.01F || radius <= 0) return;
        Vector3f n = new Vector3f(normal).normalize();
        Vector3f a = new Vector3f(n).cross(Math.abs(n.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0)).normalize();
        Vector3f b = new Vector3f(n).cross(a).normalize();
        int segments = 28;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments, a1 = Math.PI * 2 * (i + 1) / segments;
            Vector3f d0 = new Vector3f(a).mul((float) Math.cos(a0)).add(new Vector3f(b).mul((float) Math.sin(a0)));
            Vector3f d1 = new Vector3f(a).mul((float) Math.cos(a1)).add(new Vector3f(b).mul((float) Math.sin(a1)));
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d0).mul(radius - width)), color, 0);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d0).mul(radius)), color, alpha);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d1).mul(radius)), color, alpha);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d1).mul(radius - width)), color, 0);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d0).mul(radius)), color, alpha);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d0).mul(radius + width)), color, 0);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d1).mul(radius + width)), color, 0);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(d1).mul(radius)), color, alpha);
        }
    }

    /**
     * Four spikes 90 degrees apart, each a kite running from centre through two side points of
     * half alpha to a transparent tip at length.
     */
    private static void star(VertexConsumer g, Matrix4f pose, Vector3f centre, Vector3f normal, float length, float width, float[] color, float alpha, float rotation) {
        if (alpha <= 0.01F) return;
        Vector3f n = new Vector3f(normal).normalize();
        Vector3f a = new Vector3f(n).cross(Math.abs(n.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0)).normalize();
        Vector3f b = new Vector3f(n).cross(a).normalize();
        for (int i = 0; i < 4; i++) {
            double angle = rotation + Math.PI / 2 * i;
            Vector3f direction = new Vector3f(a).mul((float) Math.cos(angle)).add(new Vector3f(b).mul((float) Math.sin(angle)));
            Vector3f side = new Vector3f(n).cross(direction).normalize();
            vertex(g, pose, centre, color, alpha);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(side).mul(width)), color, alpha * 0.5F);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(direction).mul(length)), color, 0);
            vertex(g, pose, new Vector3f(centre).add(new Vector3f(side).mul(-width)), color, alpha * 0.5F);
        }
    }

    /**
     * Draws a tapered quad, width on each side at from and 0.2 of that at to, where it fades to
     * zero; it returns when the axis is zero or parallel to the normal, because the side vector
     * then vanishes.
     */
    private static void beam(VertexConsumer g, Matrix4f pose, Vector3f from, Vector3f to, Vector3f normal, float width, float[] color, float alpha) {
        if (alpha <= 0.01F || width <= 0) return;
        Vector3f axis = new Vector3f(to).sub(from), side = new Vector3f(axis).cross(normal);
        if (side.lengthSquared() < 1e-8F) return;
        side.normalize().mul(width);
        vertex(g, pose, new Vector3f(from).add(side), color, alpha);
        vertex(g, pose, new Vector3f(to).add(new Vector3f(side).mul(0.2F)), color, 0);
        vertex(g, pose, new Vector3f(to).sub(new Vector3f(side).mul(0.2F)), color, 0);
        vertex(g, pose, new Vector3f(from).sub(side), color, alpha);
    }

    /**
     * Alpha is clamped to 0..1, so callers may pass products above 1.
     */
    private static void vertex(VertexConsumer g, Matrix4f pose, Vector3f p, float[] color, float alpha) {
        g.m_252986_(pose, p.x, p.y, p.z).m_85950_(color[0], color[1], color[2], Mth.m_14036_(alpha, 0, 1)).m_5752_();
    }
}
