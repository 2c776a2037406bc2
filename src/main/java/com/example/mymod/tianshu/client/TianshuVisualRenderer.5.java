package com.example.mymod.tianshu.client;
import com.example.mymod.networking.TianshuVisualPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the Forge event bus for the client dist only. Every effect is built from
 * camera-facing quads whose colour and alpha come from timed progress values.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer {

    // short-lived render state for a phantom stroke around an actor
    private record PostPhantom(int actorId, long seed, boolean slash, double directionSign,
                               double angle, double radius, double height, double startedAt,
                               double duration) {
        /**
         * Fraction of the lifetime elapsed. For example, startedAt 10, duration 4 and now 11 give
         * 0.25.
         */
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        /**
         * Strict comparison, so the phantom still counts as live at exactly startedAt + duration.
         */
        private boolean finished(double now) {
            return now > startedAt + duration;
        }
    }

    /**
     * scale carries the combined alpha and fade carries only the departure factor, so callers can
     * dim parts independently.
     */
    private record PostPhantomSample(Vec3 center, Vec3 direction, float scale, float fade,
                                     float rollDegrees) {
    }

    private record SwordMotion(Vec3 center, Vec3 direction) {
    }

    /**
     * Both branches share one alpha envelope. The appear input reaches 1 at raw 0.16, and the
     * depart input starts at raw 0.70 and reaches 1 at raw 1.0.
     */
    private static PostPhantomSample samplePostPhantom(PostPhantom phantom, Entity actor, double now) {
        float raw = phantom.progress(now);
        float appear = smooth(raw / 0.16F);
        float depart = 1.0F - smooth((raw - 0.70F) / 0.30F);
        float alpha = appear * depart;
        // The anchor sits 1.0 + height above the actor's interpolated position.
        Vec3 eye = actor.m_20318_(eventPartial(actor)).m_82520_(0.0D, 1.0D + phantom.height(), 0.0D);
        if (phantom.slash()) {
            // The swing input runs from raw 0.16 to 0.64, so the sweep begins as the fade-in
            // completes.
            float progress = smooth((raw - 0.16F) / 0.48F);
            // sweep across the phantom's angle, bulging outward and upward mid-swing
            double settled = Mth.m_14139_(progress, -0.78D, 0.78D);
            // directionSign flips the sweep between clockwise and counter-clockwise around the
            // actor.
            double yaw = phantom.angle() + phantom.directionSign() * settled;
            Vec3 radial = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
            // The tangent is multiplied by directionSign so it points along the direction of
            // travel. A small angle-dependent tilt (at most 0.10) is added before normalising.
            Vec3 tangent = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw))
                    .m_82490_(phantom.directionSign())
                    .m_82520_(0.0D, Math.sin(phantom.angle() * 1.7D) * 0.10D, 0.0D)
                    .m_82541_();
            // sin(progress * PI) is 0 at both ends and peaks at progress 0.5. At the peak the
            // blade sits 0.22 farther out and 0.18 higher.
            Vec3 center = eye.m_82549_(radial.m_82490_(phantom.radius() + Math.sin(progress * Math.PI)
                            * 0.22D))
                    .m_82520_(0.0D, Math.sin(progress * Math.PI) * 0.18D, 0.0D);
            return new PostPhantomSample(center, tangent, alpha, depart,
                    (float) (phantom.directionSign() * 18.0D));
        }
        // The thrust input runs from raw 0.18 to 0.58.
        float progress = easeInCubic(Mth.m_14036_((raw - 0.18F) / 0.40F, 0.0F, 1.0F));
        Vec3 radial = new Vec3(Math.cos(phantom.angle()), 0.0D, Math.sin(phantom.angle()));
        // The radial vector is negated, so the thrust points inward at the actor, with a slight
        // tilt of -0.08 + height * 0.035.
        Vec3 direction = radial.m_82490_(-1.0D)
                .m_82520_(0.0D, -0.08D + phantom.height() * 0.035D, 0.0D)
                .m_82541_();
        // Bounds are radius + 1.1 and max(0.72, radius - 1.52). For example, radius 2.0 gives 3.1
        // and 0.72, because 0.48 is raised to the 0.72 floor.
        Vec3 center = eye.m_82549_(radial.m_82490_(Mth.m_14139_(progress,
                phantom.radius() + 1.1D, Math.max(0.72D, phantom.radius() - 1.52D))));
        return new PostPhantomSample(center, direction, alpha, depart,
                (float) (phantom.directionSign() * 7.0D));
    }

    /**
     * reach scales ribbon length or burst size. targetId and seed travel unchanged into derived
     * strokes.
     */
    private record Stroke(int actorId, TianshuVisualPacket.Visual visual, Vec3 origin, Vec3 direction,
                          float reach, double startedAt, double duration, int targetId, long seed) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            return now > startedAt + duration;
        }
    }

    private static void renderThrust(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Stroke stroke,
                                     float progress, float alpha) {
        // progress * 3.8 hits 1 at about progress 0.26, so the line extends quickly and then
        // holds.
        double length = stroke.reach * Mth.m_14036_(progress * 3.8F, 0.0F, 1.0F);
        Vec3 side = perpendicular(stroke.direction);
        Vec3 up = stroke.direction.m_82537_(side).m_82541_();
        // The ribbon starts 0.18 behind the origin so it visibly leaves the actor.
        Vec3 start = stroke.origin.m_82546_(stroke.direction.m_82490_(0.18D));
        Vec3 end = start.m_82549_(stroke.direction.m_82490_(length));
        double width = switch (stroke.visual) {
            case L2 -> 0.32D;
            case EXECUTION -> 0.46D;
            case GUARD -> 0.24D;
            case FORMATION_DASH -> 0.29D;
            default -> 0.18D;
        };
        // Layers go from a double-width faint halo, to the core, to a thin bright edge offset
        // sideways. All three share start and end.
        drawColoredRibbon(consumer, matrix, camera, start, end, width * 2.0D, alpha * 0.24F, 1.0F, 0.42F, 0.04F);
        drawColoredRibbon(consumer, matrix, camera, start, end, width, alpha, 1.0F, 0.76F, 0.16F);
        drawColoredRibbon(consumer, matrix, camera, start.m_82549_(side.m_82490_(width * 0.7D)),
                end.m_82549_(side.m_82490_(width * 0.16D)), width * 0.19D, alpha, 1.0F, 0.96F, 0.72F);
        // Heavier visuals get an upper highlight and two counter-rotating rings at the tip. L1
        // gets a single pale ring.
        if (stroke.visual == TianshuVisualPacket.Visual.L2
                || stroke.visual == TianshuVisualPacket.Visual.FORMATION_DASH
                || stroke.visual == TianshuVisualPacket.Visual.EXECUTION) {
            drawColoredRibbon(consumer, matrix, camera, start.m_82549_(up.m_82490_(width * 0.78D)),
                    end.m_82549_(up.m_82490_(width * 0.10D)), width * 0.14D, alpha * 0.90F, 1.0F, 0.90F, 0.50F);
            // Ring radius grows with progress. For EXECUTION, width 0.46 at progress 1 gives 0.46
            // * 4.6 ≈ 2.12.
            renderOrientedRing(consumer, matrix, camera, end, stroke.direction,
                    width * (2.4D + progress * 2.2D), nowRotation(stroke.seed),
                    width * 0.16D, alpha, 1.0F, 0.72F, 0.10F);
            // The inner ring sits 0.18 behind the tip, and its phase is negated so it appears
            // rotated opposite the outer ring.
            renderOrientedRing(consumer, matrix, camera, end.m_82546_(stroke.direction.m_82490_(0.18D)),
                    stroke.direction, width * (1.35D + progress * 1.25D), -nowRotation(stroke.seed),
                    width * 0.08D, alpha * 0.82F, 1.0F, 0.96F, 0.74F);
        } else if (stroke.visual == TianshuVisualPacket.Visual.L1) {
            renderOrientedRing(consumer, matrix, camera, end, stroke.direction,
                    width * (1.8D + progress * 1.4D), nowRotation(stroke.seed),
                    width * 0.11D, alpha * 0.72F, 0.82F, 0.94F, 1.0F);
        }
    }

    private static void renderBurst(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Stroke stroke,
                                    float progress, float alpha) {
        if (stroke.visual == TianshuVisualPacket.Visual.HIT) {
            // a fading flare along the impact axis, in three layers from halo to core
            double flare = 0.95D * easeOutCubic(Mth.m_14036_(progress / 0.28F, 0.0F, 1.0F));
            float fade = 1.0F - Mth.m_14036_((progress - 0.18F) / 0.60F, 0.0F, 1.0F);
            // A near-zero direction falls back to +X so the flare always has an axis.
            Vec3 axis = stroke.direction.m_82556_() < 1.0E-6D
                    ? new Vec3(1.0D, 0.0D, 0.0D) : stroke.direction.m_82541_();
            Vec3 flareStart = stroke.origin.m_82546_(axis.m_82490_(flare));
            Vec3 flareEnd = stroke.origin.m_82549_(axis.m_82490_(flare));
            // Width and alpha both shrink with fade, so the three layers vanish together.
            drawColoredRibbon(consumer, matrix, camera, flareStart, flareEnd,
                    0.30D * fade, fade * 0.30F, 1.0F, 0.55F, 0.08F);
            drawColoredRibbon(consumer, matrix, camera, flareStart, flareEnd,
                    0.11D * fade, fade * 0.85F, 1.0F, 0.84F, 0.36F);
            drawColoredRibbon(consumer, matrix, camera, flareStart, flareEnd,
                    0.035D * fade, fade, 1.0F, 0.98F, 0.90F);
        }
        // The burst reaches full size at progress 1/2.8 ≈ 0.36. HIT bursts use 62% of reach.
        double radius = stroke.reach * Mth.m_14036_(progress * 2.8F, 0.0F, 1.0F)
                * (stroke.visual == TianshuVisualPacket.Visual.HIT ? 0.62D : 1.0D);
        // GUARD_BLOCK uses 16 cool-blue rays. Every other visual uses 12 orange rays.
        int rays = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 16 : 12;
        float red = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 0.65F : 1.0F;
        float green = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 0.92F : 0.68F;
        float blue = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 1.0F : 0.08F;
        for (int index = 0; index < rays; index++) {
            // The seed-derived phase keeps each burst's ray pattern fixed while differing between
            // bursts.
            double angle = 6.2831855F * index / rays + nowRotation(stroke.seed);
            // index % 3 - 1 cycles -1, 0, 1, so rays alternate low, level and high by 0.42 before
            // normalising.
            double lift = (index % 3 - 1) * 0.42D;
            Vec3 direction = new Vec3(Math.cos(angle), lift, Math.sin(angle)).m_82541_();
            drawColoredRibbon(consumer, matrix, camera, stroke.origin,
                    stroke.origin.m_82549_(direction.m_82490_(radius)), 0.055D, alpha, red, green, blue);
        }
        // The ring sits at 72% of ray length, inside the ray tips.
        renderHorizontalRing(consumer, matrix, camera, stroke.origin, radius * 0.72D,
                nowRotation(stroke.seed), 0.045D, alpha, red, green, blue);
    }

    private static void renderGuardianIntercept(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                                Stroke stroke, float progress, float alpha) {
        Vec3 hitPoint = stroke.origin.m_82549_(stroke.direction.m_82490_(stroke.reach));
        SwordMotion sword = guardianInterceptMotion(stroke, progress);
        // The chain fades between progress 0.38 and 0.66.
        float chainFade = 1.0F - smooth((progress - 0.38F) / 0.28F);
        drawColoredRibbon(consumer, matrix, camera, stroke.origin, sword.center,
                0.075D, alpha * chainFade * 0.58F, 1.0F, 0.72F, 0.10F);
        // impact flash at the end of the reach once the interception lands
        if (progress >= 0.38F) {
            // The impact window spans progress 0.38 to 0.72. The derived stroke's time fields
            // mirror that window, but renderBurst reads only its visual, origin, reach, direction
            // and seed.
            float impactProgress = Mth.m_14036_((progress - 0.38F) / 0.34F, 0.0F, 1.0F);
            renderBurst(consumer, matrix, camera,
                    new Stroke(stroke.actorId, TianshuVisualPacket.Visual.GUARD_BLOCK,
                            hitPoint, stroke.direction, 0.68F, stroke.startedAt
                            + stroke.duration * 0.38D, stroke.duration * 0.34D,
                            stroke.targetId, stroke.seed),
                    impactProgress, alpha);
        }
    }

    private static void renderGuardianCounter(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                              Stroke stroke, float progress, float alpha) {
        SwordMotion sword = guardianCounterMotion(stroke, progress);
        // A degenerate sword direction falls back to the stroke's own direction.
        Vec3 direction = sword.direction.m_82556_() < 1.0E-6D
                ? stroke.direction : sword.direction.m_82541_();
        // Before progress 0.18 only a faint wind-up line is drawn.
        if (progress < 0.18F) {
            drawColoredRibbon(consumer, matrix, camera, stroke.origin, sword.center, 0.045D,
                    alpha * 0.34F, 1.0F, 0.82F, 0.34F);
            return;
        }
        float flash = easeInCubic(Mth.m_14036_((progress - 0.18F) / 0.62F, 0.0F, 1.0F));
        Vec3 computedStart = stroke.origin.m_82546_(direction.m_82490_(0.20D));
        // The interpolation fraction stays 0 until flash passes 0.30, so the tail holds still and
        // then catches up to the blade.
        Vec3 start = computedStart.m_165921_(sword.center, Math.max(0.0F, flash - 0.30F));
        drawColoredRibbon(consumer, matrix, camera, start, sword.center, 0.18D,
                alpha * 0.22F, 1.0F, 0.38F, 0.02F);
        drawColoredRibbon(consumer, matrix, camera, start, sword.center, 0.075D,
                alpha * 0.88F, 1.0F, 0.82F, 0.28F);
        renderOrientedRing(consumer, matrix, camera, sword.center.m_82549_(direction.m_82490_(0.56D)),
                direction, 0.11D + flash * 0.07D, nowRotation(stroke.seed),
                0.014D, alpha * (0.34F + flash * 0.46F), 1.0F, 0.92F, 0.60F);
    }

    private static void renderFormationOpening(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                               Stroke stroke, float progress, float alpha) {
        // The rings reach full reach at progress 1/1.45 ≈ 0.69.
        double radius = stroke.reach * Mth.m_14036_(progress * 1.45F, 0.0F, 1.0F);
        // The lower ring is 0.90 below and the upper ring 0.25 above. They use opposite rotation
        // directions at different rates.
        renderHorizontalRing(consumer, matrix, camera, stroke.origin.m_82520_(0.0D, -0.90D, 0.0D),
                radius, progress * 1.4D, 0.10D, alpha, 1.0F, 0.66F, 0.06F);
        renderHorizontalRing(consumer, matrix, camera, stroke.origin.m_82520_(0.0D, 0.25D, 0.0D),
                radius * 0.72D, -progress * 2.0D, 0.065D, alpha, 1.0F, 0.90F, 0.46F);
        // Seven pillars stand on the expanding lower ring and grow to 2.6 tall.
        for (int index = 0; index < 7; index++) {
            double angle = 6.2831855F * index / 7.0D + progress * 0.7D;
            Vec3 origin = stroke.origin.m_82520_(Math.cos(angle) * radius, -0.85D,
                    Math.sin(angle) * radius);
            drawColoredRibbon(consumer, matrix, camera, origin, origin.m_82520_(0.0D, 2.6D * progress, 0.0D),
                    0.06D, alpha * 0.75F, 1.0F, 0.72F, 0.10F);
        }
    }

    private static void renderBlade(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                    Vec3 surface, Vec3 outward, double radius,
                                    double length, float alpha) {
        // three diamond layers, from a wide faint halo to a narrow bright core
        renderBladeLayer(consumer, matrix, camera, surface, outward, radius, length * 2.25D,
                alpha * 0.22F, 1.0F, 0.38F, 0.02F);
        renderBladeLayer(consumer, matrix, camera, surface, outward, radius, length * 1.32D,
                alpha * 0.72F, 1.0F, 0.66F, 0.08F);
        renderBladeLayer(consumer, matrix, camera, surface, outward, radius, length * 0.62D,
                alpha, 1.0F, 0.96F, 0.72F);
    }

    private static void renderBladeLayer(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                         Vec3 surface, Vec3 outward, double radius, double length,
                                         float alpha, float red, float green, float blue) {
        Vec3 axis = outward.m_82541_();
        // Crossing the view vector with the axis makes the blade face the camera. When the camera
        // lies on the axis, the fallback side is used instead.
        Vec3 computedSide = camera.m_82546_(surface).m_82537_(axis);
        if (computedSide.m_82556_() < 1.0E-5D) {
            computedSide = perpendicular(axis);
        }
        Vec3 side = computedSide.m_82541_();
        Vec3 shoulder = surface.m_82549_(axis.m_82490_(radius * 0.62D));
        Vec3 notch = surface.m_82546_(axis.m_82490_(radius * 0.38D));
        Vec3 edge = surface.m_82549_(side.m_82490_(length));
        // Corners follow the edge in order: shoulder, one tip, notch, other tip.
        quad(consumer, matrix,
                shoulder,
                surface.m_82546_(side.m_82490_(length)),
                notch,
                edge, red, green, blue, alpha);
        Vec3 splitBase = notch.m_82549_(axis.m_82490_(radius * 0.08D));
        Vec3 splitOut = side.m_82490_(length * 1.9D);
        // A crossbar through the notch spans 3.8 * length.
        drawColoredRibbon(consumer, matrix, camera, splitBase.m_82546_(splitOut),
                splitBase.m_82549_(splitOut), length * 0.38D, alpha * 0.9F, red, green, blue);
    }

    private static void drawRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                   Vec3 start, Vec3 end, double width, float alpha) {
        drawColoredRibbon(consumer, matrix, camera, start, end, width, alpha, 1.0F, 0.76F, 0.18F);
    }

    private static void drawColoredRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                          Vec3 start, Vec3 end, double width, float alpha,
                                          float red, float green, float blue) {
        Vec3 axis = end.m_82546_(start);
        // A zero-length ribbon has no axis to build a side from, so nothing is drawn.
        if (axis.m_82556_() < 1.0E-6D) {
            return;
        }
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        // The side is perpendicular to both the view and the axis, so the ribbon faces the camera.
        Vec3 computedSide = camera.m_82546_(midpoint).m_82537_(axis);
        if (computedSide.m_82556_() < 1.0E-6D) {
            computedSide = perpendicular(axis);
        }
        // width is a half-width, so the quad spans 2 * width.
        Vec3 side = computedSide.m_82541_().m_82490_(width);
        quad(consumer, matrix, start.m_82549_(side), end.m_82549_(side), end.m_82546_(side),
                start.m_82546_(side), red, green, blue, alpha);
    }

    private static void drawTaperedRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                          Vec3 start, Vec3 end, double startWidth,
                                          double endWidth, float alpha,
                                          float red, float green, float blue) {
        Vec3 axis = end.m_82546_(start);
        // Near-invisible ribbons are skipped too.
        if (axis.m_82556_() < 1.0E-6D || alpha <= 0.002F) {
            return;
        }
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        Vec3 computedSide = camera.m_82546_(midpoint).m_82537_(axis);
        if (computedSide.m_82556_() < 1.0E-6D) {
            computedSide = perpendicular(axis);
        }
        Vec3 side = computedSide.m_82541_();
        quad(consumer, matrix, start.m_82549_(side.m_82490_(startWidth)), end.m_82549_(side.m_82490_(endWidth)),
                end.m_82546_(side.m_82490_(endWidth)), start.m_82546_(side.m_82490_(startWidth)),
                red, green, blue, alpha);
    }

    private static void renderHorizontalRing(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                             Vec3 center, double radius, double phase, double width,
                                             float alpha, float red, float green, float blue) {
        // Tiny or invisible rings emit no vertices.
        if (radius <= 0.01D || alpha <= 0.001F) {
            return;
        }
        int segments = 28;
        Vec3 previous = center.m_82520_(Math.cos(phase) * radius, 0.0D, Math.sin(phase) * radius);
        // The loop ends at index == segments, so the last point lands on phase + 2π and closes the
        // ring.
        for (int index = 1; index <= segments; index++) {
            double angle = phase + 6.2831855F * index / segments;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            drawColoredRibbon(consumer, matrix, camera, previous, point, width, alpha, red, green, blue);
            previous = point;
        }
    }

    private static void renderOrientedRing(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                           Vec3 center, Vec3 normal, double radius, double phase,
                                           double width, float alpha,
                                           float red, float green, float blue) {
        if (radius <= 0.01D || alpha <= 0.001F) {
            return;
        }
        Vec3 tangent = perpendicular(normal);
        // The bitangent is normal × tangent, so the circle is traced in the plane spanned by
        // tangent and bitangent.
        Vec3 bitangent = normal.m_82541_().m_82537_(tangent).m_82541_();
        int segments = 32;
        Vec3 previous = center.m_82549_(tangent.m_82490_(Math.cos(phase) * radius))
                .m_82549_(bitangent.m_82490_(Math.sin(phase) * radius));
        for (int index = 1; index <= segments; index++) {
            double angle = phase + 6.2831855F * index / segments;
            Vec3 point = center.m_82549_(tangent.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(bitangent.m_82490_(Math.sin(angle) * radius));
            drawColoredRibbon(consumer, matrix, camera, previous, point, width, alpha, red, green, blue);
            previous = point;
        }
    }

    private static void renderVerticalSigil(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                            Vec3 center, Vec3 right, double radius,
                                            double phase, float alpha) {
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        int segments = 24;
        Vec3 previous = center.m_82549_(right.m_82490_(Math.cos(phase) * radius))
                .m_82549_(up.m_82490_(Math.sin(phase) * radius));
        for (int index = 1; index <= segments; index++) {
            double angle = phase + 6.2831855F * index / segments;
            Vec3 point = center.m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            drawColoredRibbon(consumer, matrix, camera, previous, point, 0.025D, alpha, 1.0F, 0.70F, 0.10F);
            previous = point;
        }
    }

    // maps the low ten bits of the seed to a fixed starting angle
    private static double nowRotation(long seed) {
        // For example, low bits 512 give 512 / 1023 * 2π ≈ 3.145.
        return (seed & 1023L) / 1023.0D * 6.2831854820251465D;
    }

    /**
     * Corners must be passed in order around the quad's edge. Four vertices are emitted per call.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 first, Vec3 second,
                             Vec3 third, Vec3 fourth, float red, float green, float blue, float alpha) {
        vertex(consumer, matrix, first, red, green, blue, alpha);
        vertex(consumer, matrix, second, red, green, blue, alpha);
        vertex(consumer, matrix, third, red, green, blue, alpha);
        vertex(consumer, matrix, fourth, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                               float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }
}
