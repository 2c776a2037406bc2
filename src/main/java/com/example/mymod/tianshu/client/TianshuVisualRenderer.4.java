package com.example.mymod.tianshu.client;
import com.example.mymod.networking.TianshuStatePacket;
import com.example.mymod.networking.TianshuVisualPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer {

    /**
     * The trail uses these states to pick its width and brightness tier.
     */
    private enum FormationSwordState {
        RETURNING,
        STANDBY,
        RETARGETING,
        ORBITING,
        PREPARING,
        AIMING,
        DASHING,
        POST_DASH,
        GUARDING,
        GUARD_INTERCEPT,
        GUARD_RECOVER,
        EXECUTING
    }

    /**
     * Progress is clamped to 0..1, and the stroke counts as finished only strictly after its end
     * time.
     */
    private record Stroke(int actorId, TianshuVisualPacket.Visual visual, Vec3 origin, Vec3 direction, float reach, double startedAt, double duration, int targetId, long seed) {
        private float progress(double time) {
            return Mth.m_14036_((float)((time - startedAt) / duration), 0.0f, 1.0f);
        }

        private boolean finished(double time) {
            return time > startedAt + duration;
        }
    }

    private record PostPhantom(int actorId, long seed, boolean slash, double directionSign, double angle, double radius, double height, double startedAt, double duration) {
        private float progress(double time) {
            return Mth.m_14036_((float)((time - startedAt) / duration), 0.0f, 1.0f);
        }

        private boolean finished(double time) {
            return time > startedAt + duration;
        }
    }

    private record PostPhantomSample(Vec3 center, Vec3 direction, float scale, float fade, float rollDegrees) {
    }

    private record FormationAccent(FormationAccentKind kind, Vec3 position, Vec3 direction, double length, int swordIndex, double startedAt, double duration) {
        private float progress(double time) {
            return Mth.m_14036_((float)((time - startedAt) / duration), 0.0f, 1.0f);
        }

        /**
         * Unlike the other records, an accent counts as finished exactly at its end time.
         */
        private boolean finished(double time) {
            return time >= startedAt + duration;
        }
    }

    private static void renderFormationStreak(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, FormationAccent accent, double time) {
        double age = time - accent.startedAt;
        if (age < 0 || accent.length <= 0.05) {
            return;
        }
        Vec3 direction = accent.direction;

        // The head grows from 0.4 at 2.9 per time unit and is capped at the accent length. For
        // example, at age 1.0 it reaches 3.3.
        double head = Math.min(accent.length, 0.4 + age * 2.9);
        // The tail only starts retreating once the streak is 2.2 time units old, and the retreat
        // then spans the rest of the duration. The same flightProgress also drives the fade and
        // the spine spread.
        float flightProgress = smooth((float)((age - 2.2) / (accent.duration - 2.2)));
        // The tail never passes 82% of the head, so the strip never collapses. At full progress
        // the fade is zero, and the check below drops it.
        double tail = head * 0.82 * flightProgress;
        float fade = 1.0f - flightProgress;
        if (fade <= 0.01f || head - tail < 0.05) {
            return;
        }

        double radiusScale = 0.3 + 0.7 * fade;
        Vec3 tailPoint = accent.position.m_82549_(direction.m_82490_(tail));
        Vec3 headPoint = accent.position.m_82549_(direction.m_82490_(head));

        final int SECTIONS = 7;
        Vec3 a = tailPoint;
        for (int i = 1; i <= SECTIONS; i++) {
            double fraction = (double) i / SECTIONS;
            Vec3 b = tailPoint.m_165921_(headPoint, fraction);

            // The width profile is a quarter sine that reaches full width at about 85% of the
            // length (1/1.18). The first section therefore starts at zero width at the tail.
            double shapeA = Math.sin(Math.min(1.0, (double)(i - 1) / SECTIONS * 1.18) * Math.PI * 0.5);
            double shapeB = Math.sin(Math.min(1.0, fraction * 1.18) * Math.PI * 0.5);

            if (i == SECTIONS) {
                // This narrows the head end of the last section to 45% so the streak ends in a
                // point.
                shapeB *= 0.45;
            }

            drawTaperedRibbon(consumer, matrix, cameraPos, a, b, 0.30 * radiusScale * shapeA, 0.30 * radiusScale * shapeB, fade * 0.22f, 1.0f, 0.42f, 0.05f);

            drawTaperedRibbon(consumer, matrix, cameraPos, a, b, 0.10 * radiusScale * shapeA, 0.10 * radiusScale * shapeB, fade * 0.86f, 1.0f, 0.78f, 0.22f);

            // The core ignores radiusScale and has a 0.006 floor, so it stays visible while the
            // outer layers shrink.
            drawTaperedRibbon(consumer, matrix, cameraPos, a, b, 0.028 * shapeA + 0.006, 0.028 * shapeB + 0.006, fade, 1.0f, 0.98f, 0.88f);

            a = b;
        }

        // Past 48 blocks the side spines are skipped. The distances are compared squared.
        if (cameraPos.m_82557_(headPoint) > 48.0 * 48.0) {
            return;
        }

        Vec3 center = tailPoint.m_82549_(headPoint).m_82490_(0.5);
        // Crossing the view vector with the flight direction puts the spines across the screen.
        // Looking straight along the direction gives a near-zero vector, so a perpendicular is
        // used instead.
        Vec3 side = cameraPos.m_82546_(center).m_82537_(direction);
        if (side.m_82556_() < 1.0e-6) {
            side = perpendicular(direction);
        }
        side = side.m_82541_().m_82490_(0.24 + 0.10 * flightProgress);

        float spineAlpha = fade * fade * 0.40f;
        Vec3 spineTail = tailPoint.m_165921_(headPoint, 0.30);
        Vec3 spineHead = tailPoint.m_165921_(headPoint, 0.88);
        drawTaperedRibbon(consumer, matrix, cameraPos, spineTail.m_82549_(side), spineHead.m_82549_(side), 0, 0.016, spineAlpha, 1.0f, 0.86f, 0.46f);
        drawTaperedRibbon(consumer, matrix, cameraPos, spineTail.m_82546_(side), spineHead.m_82546_(side), 0, 0.016, spineAlpha, 1.0f, 0.86f, 0.46f);
    }

    private static void renderFormationPierce(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, FormationAccent accent, double time) {
        if (time < accent.startedAt) {
            return;
        }
        float progress = accent.progress(time);
        Vec3 hit = accent.position;
        Vec3 direction = accent.direction;
        Vec3 tangent = perpendicular(direction);
        Vec3 local = direction.m_82537_(tangent).m_82541_();
        // The shock spikes use only the first 45% of the accent's progress.
        float shockProgress = Mth.m_14036_(progress / 0.45f, 0.0f, 1.0f);
        if (shockProgress < 1.0f) {
            Vec3 towardCamera = cameraPos.m_82546_(hit);
            // If the camera sits on the hit point, a fixed unit vector stands in for the view
            // direction.
            Vec3 towardCameraUnit = towardCamera.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : towardCamera.m_82541_();
            Vec3 worldUp = towardCameraUnit.m_82537_(new Vec3(0, 1, 0));
            // This fallback applies when viewing straight up or down, where the cross product with
            // world up vanishes.
            if (worldUp.m_82556_() < 1.0e-5) {
                worldUp = perpendicular(towardCameraUnit);
            }
            worldUp = worldUp.m_82541_();
            Vec3 facingRight = worldUp.m_82537_(towardCameraUnit).m_82541_();
            float shockFade = 1.0f - shockProgress;
            // Spike length shrinks from 1.08 to 0.16 along a square-root curve, so it collapses
            // fastest near the end.
            double spikeBase = 0.16 + 0.92 * Math.sqrt(1.0 - shockProgress);
            renderPierceSpike(consumer, matrix, cameraPos, hit, worldUp, spikeBase, shockFade);
            renderPierceSpike(consumer, matrix, cameraPos, hit, facingRight, spikeBase * 0.78, shockFade);
            Vec3 diagonalA = worldUp.m_82549_(facingRight).m_82541_();
            Vec3 diagonalB = worldUp.m_82546_(facingRight).m_82541_();
            renderPierceSpike(consumer, matrix, cameraPos, hit, diagonalA, spikeBase * 0.36, shockFade * 0.70f);
            renderPierceSpike(consumer, matrix, cameraPos, hit, diagonalB, spikeBase * 0.36, shockFade * 0.70f);
        }
        float ease = easeOutCubic(progress);
        float fade = (float) Math.pow(1.0f - progress, 1.4);
        // The ring grows from radius 0.24 to 1.26. The per-sword phase offset keeps rings from
        // overlapping in sync.
        renderOrientedRing(consumer, matrix, cameraPos, hit, direction, 0.24 + 1.02 * ease, accent.swordIndex * 0.70, 0.07 * (1.0 - progress) + 0.008, fade * 0.90f, 1.0f, 0.82f, 0.30f);
        if (cameraPos.m_82557_(hit) > 48.0 * 48.0) {
            return;
        }
        renderOrientedRing(consumer, matrix, cameraPos, hit.m_82549_(direction.m_82490_(0.45)), direction, 0.14 + 0.66 * ease, -accent.swordIndex * 0.90, 0.035 * (1.0 - progress) + 0.006, fade * 0.62f, 1.0f, 0.96f, 0.78f);
        Vec3 coreOrigin = hit.m_82549_(direction.m_82490_(0.22));
        for (int i = 0; i < 6; i++) {
            // This gives six shards 60° apart. The odd shards are shifted 0.21 rad and lean less
            // (0.34 vs 0.52), and swordIndex rotates the whole star.
            double angle = i * ((float) Math.PI * 2.0F) / 6.0 + accent.swordIndex * 0.73 + i % 2 * 0.21;
            double radiusScale = i % 2 == 0 ? 0.52 : 0.34;
            Vec3 crossAxis = tangent.m_82490_(Math.cos(angle) * radiusScale);
            Vec3 verticalAxis = local.m_82490_(Math.sin(angle) * radiusScale);
            Vec3 shardDirection = direction.m_82549_(crossAxis).m_82549_(verticalAxis).m_82541_();
            double tipLength = 0.18 + (i % 2 == 0 ? 1.55 : 1.10) * ease;
            // The tail stays at zero until the tip is longer than 0.75, then follows it. The
            // progress term eats into each shard from behind.
            double tailLength = Math.max(0.0, tipLength - 0.75) + progress * 0.55;
            // Shards that have shrunk below 0.04 are skipped.
            if (tipLength - tailLength < 0.04) {
                continue;
            }
            Vec3 tail = coreOrigin.m_82549_(shardDirection.m_82490_(tailLength));
            Vec3 tip = coreOrigin.m_82549_(shardDirection.m_82490_(tipLength));
            float shardAlpha = (1.0f - progress) * 0.85f;
            drawTaperedRibbon(consumer, matrix, cameraPos, tail, tip, 0, 0.042 * (1.0 - progress) + 0.008, shardAlpha, 1.0f, 0.72f, 0.18f);
            drawTaperedRibbon(consumer, matrix, cameraPos, tail, tip, 0, 0.014, shardAlpha, 1.0f, 0.96f, 0.80f);
        }
    }

    private static void renderPierceSpike(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Vec3 hit, Vec3 axis, double length, float fade) {
        Vec3 delta = axis.m_82490_(length);
        double lineWidth = 0.085 * fade + 0.020;
        double coreWidth = 0.030 * fade + 0.008;
        // Each spike is drawn as two halves, each at full width at the hit point and zero at its
        // outer end.
        drawTaperedRibbon(consumer, matrix, cameraPos, hit.m_82546_(delta), hit, 0, lineWidth, fade * 0.30f, 1.0f, 0.58f, 0.10f);
        drawTaperedRibbon(consumer, matrix, cameraPos, hit, hit.m_82549_(delta), lineWidth, 0, fade * 0.30f, 1.0f, 0.58f, 0.10f);
        drawTaperedRibbon(consumer, matrix, cameraPos, hit.m_82546_(delta), hit, 0, coreWidth, fade, 1.0f, 0.97f, 0.82f);
        drawTaperedRibbon(consumer, matrix, cameraPos, hit, hit.m_82549_(delta), coreWidth, 0, fade, 1.0f, 0.97f, 0.82f);
    }

    private static void renderLockMarker(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, ClientLevel level, TianshuStatePacket packet, double time) {
        int lockedTarget = packet.targetEntityId();
        int candidate = TianshuClientInputHandler.lockCandidateEntityId();
        boolean switching = TianshuClientInputHandler.isSwitchingFrom(lockedTarget);
        boolean preserving = TianshuClientInputHandler.isInFocusGrace(lockedTarget);
        // A negative id means no lock, and the level lookup is skipped.
        Entity entity = lockedTarget < 0 ? null : level.m_6815_(lockedTarget);
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            // During focus grace, alpha pulses between 0.36 and 0.72. Otherwise it holds at 0.92.
            float alpha = preserving ? 0.54f + 0.18f * Mth.m_14031_((float) time * 0.85f) : 0.92f;
            renderEntityLockBox(consumer, matrix, cameraPos, living, 0.18, alpha, 1.0f, preserving ? 0.48f : 0.68f, preserving ? 0.12f : 0.06f, time, true);
        }
        // A candidate box is drawn only when nothing is locked or the lock is being switched away
        // from.
        if (candidate >= 0 && (lockedTarget < 0 || switching) && level.m_6815_(candidate) instanceof LivingEntity living && living.m_6084_()) {
            // With no current lock the candidate shows at full progress right away.
            float progress = lockedTarget < 0 ? 1.0f : TianshuClientInputHandler.lockCandidateProgress((long) time);
            // The candidate box tightens from 0.62 to 0.22 inflation as progress rises.
            double inflate = Mth.m_14139_(progress, 0.62, 0.22);
            renderEntityLockBox(consumer, matrix, cameraPos, living, inflate, 0.46f + progress * 0.38f, 1.0f, 0.92f, 0.48f, -time, false);
        }
    }

    private static void renderEntityLockBox(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, LivingEntity entity, double inflate, float alpha, float red, float green, float blue, double time, boolean pulse) {
        // Vertical inflation is 65% of the horizontal value, with a 0.10 minimum.
        AABB box = entity.m_20191_().m_82377_(inflate, Math.max(0.10, inflate * 0.65), inflate);
        // Indices 0–3 are the bottom corners and 4–7 the top, each in the same winding. The edge
        // table below depends on this order.
        Vec3[] points = new Vec3[]{new Vec3(box.f_82288_, box.f_82289_, box.f_82290_), new Vec3(box.f_82291_, box.f_82289_, box.f_82290_), new Vec3(box.f_82291_, box.f_82289_, box.f_82293_), new Vec3(box.f_82288_, box.f_82289_, box.f_82293_), new Vec3(box.f_82288_, box.f_82292_, box.f_82290_), new Vec3(box.f_82291_, box.f_82292_, box.f_82290_), new Vec3(box.f_82291_, box.f_82292_, box.f_82293_), new Vec3(box.f_82288_, box.f_82292_, box.f_82293_)};
        for (int[] edge : new int[][]{
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        }) {
            drawColoredRibbon(consumer, matrix, cameraPos, points[edge[0]], points[edge[1]], pulse ? 0.035 : 0.022, alpha, red, green, blue);
        }
        Vec3 markerCenter = new Vec3((box.f_82288_ + box.f_82291_) * 0.5, box.f_82292_ + 0.28, (box.f_82290_ + box.f_82293_) * 0.5);
        // The ring radius is 64% of the larger horizontal span of the box, but never below 0.55.
        renderHorizontalRing(consumer, matrix, cameraPos, markerCenter, Math.max(0.55, Math.max(box.m_82362_(), box.m_82385_()) * 0.64), time * (pulse ? 0.075 : -0.05), pulse ? 0.055 : 0.035, alpha, red, green, blue);
        if (pulse) {
            Vec3 floor = markerCenter.m_82520_(0, 0.12, 0);
            Vec3 top = markerCenter.m_82520_(0, 1.25 + Math.sin(time * 0.18) * 0.12, 0);
            drawColoredRibbon(consumer, matrix, cameraPos, floor, top, 0.055, 0.72f, red, green, blue);
        }
    }

    private static void renderStroke(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Stroke stroke, double time) {
        if (time < stroke.startedAt) {
            return;
        }
        float progress = stroke.progress(time);
        // Strokes stay at full strength until 48% progress, then fade linearly to zero at the end.
        float outroFade = 1.0f - Mth.m_14036_((progress - 0.48f) / 0.52f, 0.0f, 1.0f);
        switch (stroke.visual) {
            // These visuals draw nothing in this method.
            case L1, L2, R1, R2, R3, R4, FORMATION_PREPARE, FORMATION_DASH, FORMATION_GUARD_BLOCK, EXECUTION_BEGIN -> {
            }
            case HIT -> renderBurst(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case GUARD -> renderGuardianCounter(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case GUARD_BLOCK -> renderGuardianIntercept(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case FORMATION_START -> renderFormationOpening(consumer, matrix, cameraPos, stroke, progress, outroFade);
            case EXECUTION_STRIKE -> renderGrandExecutionBurst(consumer, matrix, cameraPos, stroke, time);
            default -> renderThrust(consumer, matrix, cameraPos, stroke, progress, outroFade);
        }
    }

    private static void renderFormationTrail(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, FormationSwordVisual visual, Vec3 head, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        boolean fastDash = visual.state == FormationSwordState.DASHING || visual.state == FormationSwordState.GUARD_INTERCEPT;
        boolean repositioning = visual.state == FormationSwordState.RETARGETING || visual.state == FormationSwordState.RETURNING || visual.state == FormationSwordState.PREPARING || visual.state == FormationSwordState.GUARD_RECOVER;
        // Dash and intercept states get the widest, brightest trail, repositioning states a middle
        // one, and all others the thinnest.
        double width = fastDash ? 0.235 : repositioning ? 0.125 : 0.082;
        float alphaScale = (fastDash ? 0.92f : repositioning ? 0.58f : 0.34f) * alpha;
        // The trail runs from the current head back through five stored points. Each older segment
        // fades by 0.16, from 1.00 down to 0.20.
        renderFormationTrailSegment(consumer, matrix, cameraPos, head, visual.previousPosition, width, alphaScale, 1.00f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.previousPosition, visual.trailOne, width, alphaScale, 0.84f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailOne, visual.trailTwo, width, alphaScale, 0.68f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailTwo, visual.trailThree, width, alphaScale, 0.52f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailThree, visual.trailFour, width, alphaScale, 0.36f);
        renderFormationTrailSegment(consumer, matrix, cameraPos, visual.trailFour, visual.trailFive, width, alphaScale, 0.20f);
    }

    private static void renderFormationTrailSegment(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Vec3 from, Vec3 to, double width, float alpha, float segFade) {
        // Trail points that are still null and zero-length segments are skipped.
        if (from == null || to == null || from.m_82557_(to) < 1.0e-5) {
            return;
        }
        drawColoredRibbon(consumer, matrix, cameraPos, from, to, width * (0.62 + segFade * 0.58), alpha * segFade * 0.28f, 1.0f, 0.30f, 0.015f);
        drawColoredRibbon(consumer, matrix, cameraPos, from, to, width * (0.30 + segFade * 0.34), alpha * segFade * 0.88f, 1.0f, 0.72f, 0.12f);
        drawColoredRibbon(consumer, matrix, cameraPos, from, to, width * (0.075 + segFade * 0.12), alpha * segFade, 1.0f, 0.97f, 0.76f);
    }

    private static void renderPostPhantomEffect(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, ClientLevel level, PostPhantom phantom, double time) {
        Entity entity = level.m_6815_(phantom.actorId);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
            return;
        }
        PostPhantomSample current = samplePostPhantom(phantom, entity, time);
        // If the current sample has scaled out, nothing is drawn, including the slash arc.
        if (current.scale <= 0.01f) {
            return;
        }
        // The two lagged samples form the older ribbon segments, so the phantom leaves a short
        // wake.
        PostPhantomSample older = samplePostPhantom(phantom, entity, time - 0.42);
        PostPhantomSample oldest = samplePostPhantom(phantom, entity, time - 0.82);
        float alpha = current.fade;
        drawColoredRibbon(consumer, matrix, cameraPos, oldest.center, older.center, phantom.slash ? 0.17 : 0.13, alpha * 0.18f, 1.0f, 0.34f, 0.03f);
        drawColoredRibbon(consumer, matrix, cameraPos, older.center, current.center, phantom.slash ? 0.23 : 0.18, alpha * 0.62f, 1.0f, 0.73f, 0.18f);
        drawColoredRibbon(consumer, matrix, cameraPos, older.center, current.center, 0.052, alpha * 0.92f, 1.0f, 0.96f, 0.72f);
        if (phantom.slash) {
            renderPostSlashArc(consumer, matrix, cameraPos, entity, phantom, time);
        }
    }

    private static void renderPostSlashArc(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, Entity entity, PostPhantom phantom, double time) {
        float localProgress = phantom.progress(time);
        // The arc ramps in between local progress 0.16 and 0.64, and it is cut off entirely from
        // 0.94.
        float envelope = smooth((localProgress - 0.16f) / 0.48f);
        if (envelope <= 0.015f || localProgress >= 0.94f) {
            return;
        }
        int steps = 7;
        double backwardSpan = 2.55;
        PostPhantomSample previous = samplePostPhantom(phantom, entity, time - backwardSpan);
        for (int i = 1; i <= steps; i++) {
            // This gives seven samples spread over the last 2.55 time units, ending at the current
            // time. Width and alpha grow toward the newest sample.
            double lagged = time - backwardSpan + backwardSpan * i / steps;
            PostPhantomSample next = samplePostPhantom(phantom, entity, lagged);
            if (previous.scale > 0.01f && next.scale > 0.01f && previous.center.m_82557_(next.center) > 0.00001) {
                float t = (float) i / steps;
                float alpha = smooth(t) * Math.min(previous.fade, next.fade);
                drawColoredRibbon(consumer, matrix, cameraPos, previous.center, next.center, Mth.m_14139_(t, 0.22, 0.48), alpha * 0.20f, 1.0f, 0.29f, 0.015f);
                drawColoredRibbon(consumer, matrix, cameraPos, previous.center, next.center, Mth.m_14139_(t, 0.11, 0.245), alpha * 0.72f, 1.0f, 0.69f, 0.10f);
                drawColoredRibbon(consumer, matrix, cameraPos, previous.center, next.center, Mth.m_14139_(t, 0.022, 0.06), alpha * 0.96f, 1.0f, 0.97f, 0.74f);
            }
            // previous advances even when a segment is skipped, so gaps are left open rather than
            // bridged.
            previous = next;
        }
    }

}
