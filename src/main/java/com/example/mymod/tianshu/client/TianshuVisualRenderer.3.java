package com.example.mymod.tianshu.client;
import com.example.mymod.networking.TianshuStatePacket;
import com.example.mymod.networking.TianshuVisualPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer {
    private enum FormationAccentKind {
        LAUNCH,
        STREAK,
        PIERCE,
        BRAKE,
        GUARD
    }

    private record FormationAccent(FormationAccentKind kind, Vec3 position, Vec3 direction, double length,
            int swordIndex, double startedAt, double duration) {
        private float progress(double d) {
            return Mth.m_14036_((float) ((d - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double d) {
            return d >= startedAt + duration;
        }
    }

    private record Stroke(int actorId, TianshuVisualPacket.Visual visual, Vec3 origin, Vec3 direction, float reach,
            double startedAt, double duration, int targetId, long seed) {
        private float progress(double d) {
            return Mth.m_14036_((float) ((d - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double d) {
            // Unlike FormationAccent, which ends at exactly startedAt + duration, a stroke still
            // counts as running on that instant and ends only after it. Both progress methods
            // expect a positive duration.
            return d > startedAt + duration;
        }
    }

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

    private static final Map<Integer, FormationVisualState> FORMATION_VISUALS;

    private static void renderFormation(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos, ClientLevel level, Player player, TianshuStatePacket packet, double time) {
        if (!packet.formationActive()) {
            return;
        }
        // There is one visual state per player. Without one, an active formation draws nothing.
        FormationVisualState state = FORMATION_VISUALS.get(player.m_19879_());
        if (state == null) {
            return;
        }
        float partialTick = Minecraft.m_91087_().m_91296_();
        Vec3 center = player.m_20318_(partialTick).m_82520_(0.0, 1.05, 0.0);

        // The guard ring takes precedence. The idle ring at radius 2.72 appears only with no
        // target and when the formation is not ending.
        if (isVisualFormationGuarding(player, packet) && !state.isEnding()) {
            renderFormationGuardRing(consumer, pose, cameraPos, center, state, time);
        } else if (packet.targetEntityId() < 0 && !state.isEnding()) {
            renderHorizontalRing(consumer, pose, cameraPos, center, 2.72, 0.0,
                    0.025, 0.22F, 1.0F, 0.72F, 0.12F);
        }

        if (state.executing()) {
            renderGrandExecution(consumer, pose, cameraPos, state, partialTick, time);
        }

        for (FormationSwordVisual sword : state.swords) {
            Vec3 pos = sword.renderPosition(partialTick);
            // Trails are skipped for slow swords, at speeds of 0.065 or less.
            if (sword.velocity.m_82553_() > 0.065) {
                renderFormationTrail(consumer, pose, cameraPos, sword, pos, state.outroScale(sword.index, time));
            }
            if (sword.state == FormationSwordState.AIMING) {
                // The aim ring sits 0.66 ahead along the facing. The same offset is where
                // execution beams start.
                Vec3 t = pos.m_82549_(sword.renderFacing(partialTick).m_82490_(0.66));
                renderOrientedRing(consumer, pose, cameraPos, t, sword.renderFacing(partialTick), 0.12, 0.0,
                        0.018, 0.52F, 1.0F, 0.9F, 0.52F);
                if (sword.dashRequested) {
                    renderFormationAimFlash(consumer, pose, cameraPos, sword, t, time);
                }
            }
        }
    }

    private static boolean isVisualFormationGuarding(Player player, TianshuStatePacket packet) {
        // && binds tighter than ||, so the packet flag alone is enough. A pending guard request
        // from local input counts only when the player is the one held by the client instance, so
        // that player's guard visuals can appear before the packet reports guarding.
        return packet.formationGuarding()
                || player == Minecraft.m_91087_().f_91074_
                        && TianshuClientInputHandler.isFormationGuardRequested();
    }

    private static void renderFormationAimFlash(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            FormationSwordVisual sword, Vec3 target, double time) {
        Vec3 dir = sword.facing.m_82541_();
        Vec3 side = perpendicular(dir);
        Vec3 up = dir.m_82537_(side).m_82541_();
        // The age is held at zero or above, so a state start ahead of the current time does not
        // run the pulse phase backwards.
        double age = Math.max(0.0, time - sword.stateStartedAt);
        // The pulse stays between 0.60 and 0.84. That keeps the cross arms at 0.21 to 0.234 and
        // the alpha at about 0.59 to 0.66.
        double pulse = 0.72 + Math.sin(age * 2.45 + sword.orbitSeed) * 0.12;
        double length = 0.15 + pulse * 0.10;
        float alpha = (float) (0.42 + pulse * 0.28);
        drawColoredRibbon(consumer, pose, cameraPos,
                target.m_82546_(side.m_82490_(length)), target.m_82549_(side.m_82490_(length)),
                0.014, alpha, 1.0F, 0.94F, 0.68F);
        drawColoredRibbon(consumer, pose, cameraPos,
                target.m_82546_(up.m_82490_(length)), target.m_82549_(up.m_82490_(length)),
                0.014, alpha, 1.0F, 0.76F, 0.18F);
        renderOrientedRing(consumer, pose, cameraPos, target, dir,
                0.27 - pulse * 0.05, age * 0.22, 0.016, alpha * 0.64F, 1.0F, 0.84F, 0.34F);
    }

    private static void renderFormationGuardRing(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            Vec3 center, FormationVisualState state, double time) {
        // The pulse swings between 0.66 and 0.90 and scales both ring alphas.
        float pulse = 0.78F + 0.12F * Mth.m_14031_((float) time * 0.18F);
        renderHorizontalRing(consumer, pose, cameraPos, center.m_82520_(0.0, 0.08, 0.0),
                2.9, time * 0.025, 0.022, 0.24F * pulse, 0.58F, 0.94F, 1.0F);
        renderHorizontalRing(consumer, pose, cameraPos, center.m_82520_(0.0, 0.06, 0.0),
                2.68, -time * 0.018, 0.012, 0.16F * pulse, 1.0F, 0.86F, 0.38F);
        float partialTick = Minecraft.m_91087_().m_91296_();
        for (FormationSwordVisual sword : state.swords) {
            Vec3 pos = sword.renderPosition(partialTick);
            Vec3 outward = new Vec3(pos.f_82479_ - center.f_82479_, 0.0, pos.f_82481_ - center.f_82481_);
            // A sword directly above or below the center has no horizontal outward direction, so
            // it gets no gate.
            if (outward.m_82556_() < 1.0E-6) {
                continue;
            }
            Vec3 outDir = outward.m_82541_();
            float readiness = sword.guardReadiness(time);
            // For readiness from 0 to 1, the gate alpha goes from 0.10 to 0.62 and the blade
            // energy from 0.18 to 0.52.
            float gateAlpha = 0.10F + readiness * 0.52F;
            renderFormationGuardBlade(consumer, pose, cameraPos, pos, outDir, 0.18F + readiness * 0.34F);
            drawColoredRibbon(consumer, pose, cameraPos, pos.m_82546_(outDir.m_82490_(0.27)),
                    pos.m_82549_(outDir.m_82490_(0.46)), 0.018 + readiness * 0.018, gateAlpha,
                    0.62F + readiness * 0.30F, 0.92F, 1.0F);
            renderHorizontalRing(consumer, pose, cameraPos, pos.m_82520_(0.0, -0.12, 0.0),
                    0.11 + readiness * 0.08, time * (0.08 + sword.index * 0.004), 0.012,
                    gateAlpha * 0.72F, 0.74F, 0.96F, 1.0F);
        }
    }

    private static void renderFormationGuardBlade(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            Vec3 center, Vec3 dir, float energy) {
        // The three layers have the same length, narrowing width and rising alpha. The widest,
        // faintest layer is drawn first and the full-energy core last.
        renderBladeLayer(consumer, pose, cameraPos, center, dir, 1.48, 0.24, energy * 0.20F, 0.28F, 0.82F, 1.0F);
        renderBladeLayer(consumer, pose, cameraPos, center, dir, 1.48, 0.13, energy * 0.66F, 0.62F, 0.96F, 1.0F);
        renderBladeLayer(consumer, pose, cameraPos, center, dir, 1.48, 0.065, energy, 0.94F, 1.0F, 1.0F);
    }

    private static void renderGrandExecution(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            FormationVisualState state, float partialTick, double time) {
        double age = state.executionAge(time);
        final int CHARGE = 14;
        final int FORMATION_EXECUTION_TICKS = 24;
        // Charge runs over ticks 0 to 14, recovery over 14 to 24, then a 2-tick fade. At age 26
        // and later nothing is drawn.
        if (age >= FORMATION_EXECUTION_TICKS + 2) {
            return;
        }
        Vec3 target = state.executionCenter(partialTick);
        double radius = state.executionRadius;

        float charge = smooth((float) Mth.m_14008_(age / (double) CHARGE, 0.0, 1.0));
        float recover = smooth((float) Mth.m_14008_((age - CHARGE)
                / (double) (FORMATION_EXECUTION_TICKS - CHARGE), 0.0, 1.0));
        // fadeOut stays 1 until tick 24, then falls linearly to 0 at tick 26. For example, age 25
        // gives 0.5.
        float fadeOut = age < FORMATION_EXECUTION_TICKS
                ? 1.0F
                : 1.0F - (float) Mth.m_14008_((age - FORMATION_EXECUTION_TICKS) / 2.0, 0.0, 1.0);

        renderHorizontalRing(consumer, pose, cameraPos, target.m_82520_(0.0, -0.05, 0.0),
                radius * (1.25 - 0.25 * charge), time * 0.02, 0.030, 0.30F * charge * fadeOut, 1.0F, 0.78F, 0.22F);
        renderHorizontalRing(consumer, pose, cameraPos, target.m_82520_(0.0, -0.08, 0.0),
                radius * (0.86 - 0.12 * charge), -time * 0.03, 0.016, 0.22F * charge * fadeOut, 1.0F, 0.92F, 0.62F);

        // The rings above scale with charge. The beams and spikes below wait until recover is
        // above zero, which is after tick 14.
        if (recover <= 0.0F) {
            return;
        }
        for (FormationSwordVisual sword : state.swords) {
            Vec3 swordPos = sword.renderPosition(partialTick)
                    .m_82549_(sword.renderFacing(partialTick).m_82490_(0.66));
            float beamAlpha = recover * fadeOut;
            drawColoredRibbon(consumer, pose, cameraPos, swordPos, target, 0.05 * beamAlpha,
                    beamAlpha * 0.22F, 1.0F, 0.50F, 0.06F);
            drawColoredRibbon(consumer, pose, cameraPos, swordPos, target, 0.012 + 0.006 * beamAlpha,
                    beamAlpha * 0.85F, 1.0F, 0.90F, 0.55F);
            renderOrientedRing(consumer, pose, cameraPos, swordPos, sword.renderFacing(partialTick),
                    0.16 + 0.06 * Math.sin(time * 0.9 + sword.orbitSeed), time * 0.2, 0.014,
                    beamAlpha * 0.70F, 1.0F, 0.86F, 0.40F);
        }

        // Rings around the target face the camera
        Vec3 toCamera = cameraPos.m_82546_(target);
        // If the camera sits on the target, there is no direction to face, so a fixed +Z normal is
        // used instead.
        Vec3 normal = toCamera.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : toCamera.m_82541_();
        for (int i = 0; i < 3; i++) {
            // The three rings are offset by a third of a cycle, and each cycle lasts 1 / 0.11,
            // about 9.1 ticks. The sin(t * PI) alpha is zero at t = 0 and t = 1, so the wrap from
            // 1 back to 0 does not pop.
            double t = (age * 0.11 + i / 3.0) % 1.0;
            renderOrientedRing(consumer, pose, cameraPos, target, normal,
                    Mth.m_14139_(t, radius * 0.62, 0.18) * (1.0 - 0.35 * recover),
                    time * 0.05 + i, 0.020 + 0.02 * (1.0 - t),
                    (float) (Math.sin(t * Math.PI) * 0.75) * recover * fadeOut, 1.0F, 0.80F, 0.30F);
        }

        Vec3 right = normal.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // The cross product with world up vanishes when the normal is nearly vertical, so any
        // perpendicular is used instead.
        if (right.m_82556_() < 1.0E-5) {
            right = perpendicular(normal);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(normal).m_82541_();
        double reach = 0.18 + 0.32 * recover + 0.05 * Math.sin(time * 1.3);
        renderPierceSpike(consumer, pose, cameraPos, target, right, reach * 1.6, 0.55F * recover * fadeOut);
        renderPierceSpike(consumer, pose, cameraPos, target, up, reach * 1.3, 0.55F * recover * fadeOut);
    }

    private static void renderGrandExecutionBurst(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            Stroke stroke, double time) {
        double age = time - stroke.startedAt;
        // A burst whose start time lies ahead of the current time draws nothing yet.
        if (age < 0.0) {
            return;
        }
        Vec3 target = stroke.origin;
        Vec3 toCamera = cameraPos.m_82546_(target);
        Vec3 normal = toCamera.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : toCamera.m_82541_();
        Vec3 right = normal.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-5) {
            right = perpendicular(normal);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(normal).m_82541_();

        float flash = Mth.m_14036_((float) (age / 5.0), 0.0F, 1.0F);
        if (flash < 1.0F) {
            float flashAlpha = 1.0F - flash;
            // The flash length grows from 0.6 to 3.2 over the first 5 ticks. The sqrt makes most
            // of that growth early.
            double flashLen = 0.6 + 2.6 * Math.sqrt(flash);
            for (int i = 0; i < 4; i++) {
                // The four spikes sit 45 degrees apart across a half turn. seed & 7 adds a tilt of
                // 0 to 0.7 rad, so bursts with different seeds do not line up.
                double angle = Math.PI * i / 4.0 + (stroke.seed & 7L) * 0.1;
                Vec3 dir = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                renderPierceSpike(consumer, pose, cameraPos, target, dir,
                        flashLen * (i % 2 == 0 ? 1.0 : 0.55), flashAlpha);
            }
        }

        float burstProgress = easeOutCubic(Mth.m_14036_((float) (age / 9.0), 0.0F, 1.0F));
        float burstAlpha = 1.0F - Mth.m_14036_((float) (age / 9.0), 0.0F, 1.0F);
        renderOrientedRing(consumer, pose, cameraPos, target, normal,
                0.40 + 3.4 * burstProgress, age * 0.04, 0.09 * burstAlpha + 0.010,
                burstAlpha * 0.90F, 1.0F, 0.80F, 0.28F);
        renderHorizontalRing(consumer, pose, cameraPos, target,
                0.60 + 5.2 * burstProgress, -age * 0.03, 0.07 * burstAlpha + 0.010,
                burstAlpha * 0.70F, 1.0F, 0.92F, 0.62F);

        // The column holds full strength until age 2 and is gone by age 14. Below 0.01 it is
        // skipped.
        float column = 1.0F - smooth(Mth.m_14036_((float) ((age - 2.0) / 12.0), 0.0F, 1.0F));
        if (column > 0.01F) {
            Vec3 base = target.m_82520_(0.0, -1.6, 0.0);
            Vec3 topTarget = target.m_82520_(0.0, 4.5 + 3.0 * burstProgress, 0.0);
            drawTaperedRibbon(consumer, pose, cameraPos, base, topTarget, 0.42 * column,
                    0.0, column * 0.35F, 1.0F, 0.55F, 0.08F);
            drawTaperedRibbon(consumer, pose, cameraPos, base, topTarget, 0.12 * column,
                    0.0, column * 1.0F, 1.0F, 0.96F, 0.80F);
        }

        // The sword wave plays from age 7 to age 18. It is drawn only strictly inside that window,
        // where its sine alpha is above zero.
        float swordWaveProgress = Mth.m_14036_((float) ((age - 7.0) / 11.0), 0.0F, 1.0F);
        if (swordWaveProgress > 0.0F && swordWaveProgress < 1.0F) {
            float waveAlpha = (float) Math.sin(swordWaveProgress * Math.PI) * 0.85F;
            for (int i = 0; i < 2; i++) {
                renderOrientedRing(consumer, pose, cameraPos, target, normal,
                        Mth.m_14139_(easeInCubic(swordWaveProgress), 2.4 - i * 0.8 , 0.05),
                        -age * 0.08 + i, 0.025, waveAlpha, 1.0F, 0.86F, 0.42F);
            }
            renderPierceSpike(consumer, pose, cameraPos, target, right,
                    0.5 * (1.0 - swordWaveProgress) + 0.08, waveAlpha);
            renderPierceSpike(consumer, pose, cameraPos, target, up,
                    0.4 * (1.0 - swordWaveProgress) + 0.06, waveAlpha);
        }
    }

    private static void renderFormationAccent(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos,
            FormationAccent accent, double time) {
        // STREAK and PIERCE return before the shared progress, alpha and axis setup. Every kind
        // not handled by name, BRAKE included, falls through to the nova at the end.
        if (accent.kind == FormationAccentKind.STREAK) {
            renderFormationStreak(consumer, pose, cameraPos, accent, time);
            return;
        }
        if (accent.kind == FormationAccentKind.PIERCE) {
            renderFormationPierce(consumer, pose, cameraPos, accent, time);
            return;
        }
        float progress = accent.progress(time);
        float alpha = 1.0F - smooth(progress);
        Vec3 dir = accent.direction.m_82541_();
        Vec3 side = perpendicular(dir);
        Vec3 up = dir.m_82537_(side).m_82541_();

        if (accent.kind == FormationAccentKind.LAUNCH) {
            drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82546_(dir.m_82490_(0.15)),
                    accent.position.m_82549_(dir.m_82490_(0.22 + progress * 0.68)),
                    0.10 * alpha + 0.018, alpha * 0.88F, 1.0F, 0.77F, 0.16F);
            renderOrientedRing(consumer, pose, cameraPos, accent.position, dir,
                    0.18 + progress * 0.30, progress * 0.72, 0.035, alpha * 0.82F, 1.0F, 0.93F, 0.58F);
            return;
        }

        if (accent.kind == FormationAccentKind.GUARD) {
            double spread = 0.20 + progress * 0.82;
            renderOrientedRing(consumer, pose, cameraPos, accent.position, accent.direction, spread,
                    progress * 1.35, 0.052 * (1.0 - progress * 0.62), alpha * 0.92F, 0.58F, 0.95F, 1.0F);
            renderOrientedRing(consumer, pose, cameraPos, accent.position, accent.direction, spread * 0.68,
                    -progress * 1.80, 0.022, alpha * 0.72F, 1.0F, 0.86F, 0.34F);
            for (int i = 0; i < 4; i++) {
                // Four spokes sit a quarter turn apart and rotate by 0.52 rad over the accent's
                // life. Each runs from 34% of the spread out to the full spread, which is 0.20 to
                // 1.02.
                double angle = 6.2831855F * i / 4.0 + progress * 0.52;
                Vec3 offsetDir = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82549_(offsetDir.m_82490_(spread * 0.34)),
                        accent.position.m_82549_(offsetDir.m_82490_(spread)), 0.026, alpha * 0.78F,
                        0.74F, 0.97F, 1.0F);
            }
            return;
        }

        double nova = 0.16 + progress * 0.56;
        renderOrientedRing(consumer, pose, cameraPos, accent.position, dir, nova,
                -progress * 0.88, 0.045 * (1.0 - progress * 0.55), alpha * 0.92F, 1.0F, 0.72F, 0.10F);
        double spread = 0.17 + progress * 0.34;
        drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82546_(side.m_82490_(spread)),
                accent.position.m_82549_(side.m_82490_(spread)), 0.028, alpha * 0.72F, 1.0F, 0.95F, 0.68F);
        drawColoredRibbon(consumer, pose, cameraPos, accent.position.m_82546_(up.m_82490_(spread)),
                accent.position.m_82549_(up.m_82490_(spread)), 0.028, alpha * 0.72F, 1.0F, 0.82F, 0.24F);
    }

}
