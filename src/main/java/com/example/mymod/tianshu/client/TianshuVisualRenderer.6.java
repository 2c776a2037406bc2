package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuVisualPacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.example.mymod.unsetting.client.DirectorShot;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Vector3f;

/**
 * Client-only listener on the Forge bus. All state is static and shared across the client session
 * until logout clears it.
 */
@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer {
    /**
     * The maps below are keyed by entity id, or by stroke seed for counter directions.
     */
    private static final List<Stroke> STROKES;
    private static final Map<Integer, GuardianLayout> GUARDIAN_LAYOUTS;
    private static final Map<Integer, FormationVisualState> FORMATION_VISUALS;
    private static final Map<Long, Vec3> GUARD_COUNTER_DIRECTIONS;
    private static final List<PostPhantom> POST_PHANTOMS;
    private static final List<FormationAccent> FORMATION_ACCENTS;
    private static ItemStack guardianSwordModel;
    private static FirstPersonAction firstPersonAction;
    private static FirstPersonAction previousHandAction;
    private static final List<FirstPersonAction> PENDING_FIRST_PERSON_ACTIONS;
    private static long predictedRecoveryUntil;
    private static long predictedBufferedUntil;
    private static boolean predictedLeftTwoWindow;

    private static Vec3 perpendicular(Vec3 direction) {
        // Crossing with up gives a horizontal perpendicular. When direction is nearly vertical
        // that cross collapses, with squared length under 1e-5, so the X axis is used instead. The
        // result is always unit length.
        Vec3 axis =
                direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (axis.m_82556_() < 1.0e-5D) {
            axis = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        return axis.m_82541_();
    }

    /**
     * The entity argument is not used. The current frame's partial tick is returned for every
     * entity.
     */
    private static float eventPartial(Entity entity) {
        return Minecraft.m_91087_().m_91296_();
    }

    private static Vec3 hitCut(
            Minecraft minecraft, int targetId, Vec3 direction
    ) {
        if ((minecraft.f_91073_ == null
                        ? null
                        : minecraft.f_91073_.m_6815_(targetId))
                instanceof
                LivingEntity target
                && TianshuLayer.holds(target)) {
            double time =
                    TianshuPresentation.now(
                            minecraft.m_91296_());
            // The blade tip is sampled 0.4 before and 0.4 after now, so the cut follows the tip's
            // travel. The difference is local to the body, so it is turned into world space by
            // f_20883_. sub changes after in place, and after is not read again.
            Vector3f before =
                    TianshuPresentation.tpFrame(target, time - 0.4).tip();
            Vector3f after =
                    TianshuPresentation.tpFrame(target, time + 0.4).tip();
            Vector3f cross = TianshuChoreo.toWorld(
                    after.sub(before), target.f_20883_
            );
            if (cross.lengthSquared() > 0.001f) {
                return new Vec3(cross.x, cross.y, cross.z)
                        .m_82541_();
            }
        }
        // This fallback runs when there is no held target or the tip barely moved. If direction is
        // vertical the cross product is zero, so the result is the X axis.
        Vec3 fallback =
                direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        return fallback.m_82556_() < 1.0e-6D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : fallback.m_82541_();
    }

    private static boolean isFirstPersonCombatVisual(
            TianshuVisualPacket.Visual visual
    ) {
        // Only these six visuals count as first-person combat actions.
        return visual == TianshuVisualPacket.Visual.L1
                || visual == TianshuVisualPacket.Visual.L2
                || visual == TianshuVisualPacket.Visual.R1
                || visual == TianshuVisualPacket.Visual.R2
                || visual == TianshuVisualPacket.Visual.R3
                || visual == TianshuVisualPacket.Visual.R4;
    }

    private static void setFirstPersonAction(
            FirstPersonAction action
    ) {
        // The outgoing action is kept as previousHandAction before being replaced. The
        // presentation is only told when a local player exists.
        previousHandAction = firstPersonAction;
        firstPersonAction = action;
        Player instance = Minecraft.m_91087_().f_91074_;
        if (instance != null) {
            TianshuPresentation.fromVisual(
                    instance.m_19879_(),
                    action.visual,
                    action.startedAt
            );
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        // While a DirectorShot is filming, no first-person hands are drawn at all. HIGHEST
        // priority makes this run before other listeners.
        if (DirectorShot.filming()) {
            event.setCanceled(true);
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        // The formation pose takes over the hands only while formation is active and m_90612_
        // holds for the camera.
        ClientTianshuState.Entry state = ClientTianshuState.local();
        if (state != null
                && state.packet().formationActive()
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            event.setCanceled(true);
            // The event fires once per hand. Both hands are cancelled, but the pose is drawn only
            // on the main-hand pass, so it is not drawn twice.
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                renderFormationDrawPose(
                        event,
                        minecraft.f_91074_,
                        state
                );
            }
            return;
        }
        // Without the edict sword in the checked slot, the event is left as it is.
        if (minecraft.f_91073_ != null
                && minecraft.f_91074_
                .m_21205_()
                .m_41720_()
                instanceof TianshuEdictSwordItem) {
            TianshuHands.render(
                    event,
                    minecraft.f_91074_
            );
            return;
        }
    }

    private static void renderFormationDrawPose(
            RenderHandEvent event,
            AbstractClientPlayer player,
            ClientTianshuState.Entry state
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // World time plus partial tick, in ticks. This is the same clock that endingStartedAt and
        // formationStartedAt use.
        double time =
                minecraft.f_91073_.m_46467_() + event.getPartialTick();
        FormationVisualState visualState =
                FORMATION_VISUALS.get(player.m_19879_());
        boolean ending =
                visualState != null && visualState.isEnding();
        float progress =
                formationDrawProgress(
                        state,
                        event.getPartialTick()
                );
        // Retract reaches zero after the first 10 ticks of the 600-tick draw, because progress ×
        // 600 / 10 is the elapsed ticks over 10. For example, 5 ticks in gives 5/600 × 60 = 0.5,
        // smooth gives 0.5, so retract is 0.5.
        float retract =
                1.0f
                        - smooth(
                        progress * 600.0F / 10.0F
                );
        // Ending runs on its own clock from endingStartedAt. Over ticks 0–4 progress moves from
        // the draw progress frozen at that moment up to 1. Over ticks 4–16 it falls back to 0.
        // From tick 16 to 38 the pose drops away as retract climbs to 1.
        if (ending) {
            float endingAge =
                    (float) Math.max(
                            0.0,
                            time - visualState.endingStartedAt()
                    );
            float drawProgress =
                    formationDrawProgressAt(
                            state,
                            visualState.endingStartedAt()
                    );
            progress =
                    Mth.m_14179_(
                            smooth(endingAge / 4.0f),
                            drawProgress,
                            1.0f
                    );
            if (endingAge > 4.0f) {
                progress =
                        Mth.m_14179_(
                                smooth((endingAge - 4.0f) / 12.0f),
                                1.0f,
                                0.0f
                        );
            }
            // Before tick 16 the argument is negative, and smooth clamps it to 0, so nothing
            // retracts until the trace has collapsed.
            retract = smooth((endingAge - 16.0f) / 22.0f);
        }
        // The idle sway is a ±0.006 drift. It is switched off while ending, so the collapse is not
        // jittered.
        float sway =
                ending
                        ? 0.0f
                        : Mth.m_14031_(
                                (float) time * 0.095f
                        )
                        * 0.006f;
        float smoothProgress = smooth(progress);
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(
                0.02D,
                -0.145D + sway - retract * 1.42F,
                -0.885D - retract * 0.1F
        );
        poseStack.m_252781_(
                Axis.f_252529_.m_252977_(
                        -3.5F + retract * 5.0F
                )
        );
        poseStack.m_252781_(
                Axis.f_252403_.m_252977_(-135.0F)
        );
        // The sword shrinks from 1.22 to 1.02 as it retracts.
        float swordScale =
                1.22F - retract * 0.20F;
        poseStack.m_85841_(
                swordScale, swordScale, swordScale
        );
        minecraft
                .m_91291_()
                .m_269128_(
                        guardianSwordModel(),
                        ItemDisplayContext.FIXED,
                        15728880,
                        OverlayTexture.f_118083_,
                        poseStack,
                        event.getMultiBufferSource(),
                        minecraft.f_91073_,
                        player.m_19879_() * 37 + 11
                );
        // The sword transform is popped before the arms, which push their own.
        poseStack.m_85849_();
        // When m_20145_ holds, only the sword is drawn and the arms are skipped.
        if (player.m_20145_()) {
            return;
        }
        // Arms need a PlayerRenderer. Any other renderer leaves just the sword.
        if (!(minecraft.m_91290_()
                .m_114382_(player)
                instanceof
                PlayerRenderer playerRenderer)) {
            return;
        }
        renderFormationGripHand(
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight(),
                player,
                playerRenderer,
                sway,
                retract
        );
        renderFormationTracingHand(
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight(),
                player,
                playerRenderer,
                smoothProgress,
                sway,
                retract
        );
    }

    private static void renderFormationGripHand(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            PlayerRenderer renderer,
            float sway,
            float retract
    ) {
        renderFormationArm(
                poseStack,
                buffers,
                packedLight,
                player,
                renderer,
                HumanoidArm.LEFT,
                -0.515F,
                -0.238F
                        + sway
                        - retract * 1.34F,
                -0.585F - retract * 0.08F,
                -24.0F,
                11.0F,
                0.0F,
                -1.0F,
                1.0F
        );
    }

    private static void renderFormationTracingHand(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            PlayerRenderer renderer,
            float progress,
            float sway,
            float retract
    ) {
        // Across the draw the tracing hand slides right from x 0.015 to 0.665 while the gripping
        // left hand stays fixed.
        float x =
                Mth.m_14179_(
                        progress, 0.015F, 0.665F
                );
        float y =
                Mth.m_14179_(
                        progress, -0.288F, -0.188F
                );
        float z =
                Mth.m_14179_(
                        progress, -0.555F, -0.525F
                );
        // The hand dips by at most 0.010 at the midpoint of the trace, where sin(π × 0.5) = 1.
        float dip =
                -Mth.m_14031_(
                        progress * (float) Math.PI
                )
                        * 0.010F;
        renderFormationArm(
                poseStack,
                buffers,
                packedLight,
                player,
                renderer,
                HumanoidArm.RIGHT,
                x,
                y + dip + sway - retract * 1.34F,
                z - retract * 0.08F,
                Mth.m_14179_(progress, 24.0F, 18.0F),
                Mth.m_14179_(progress, -11.0F, -7.0F),
                0.0F,
                1.0F,
                0.76F
        );
    }

    /**
     * A negative start time means no draw has begun, and progress is 0. A full draw takes 600
     * ticks, so 300 ticks in gives 0.5.
     */
    private static float formationDrawProgress(
            ClientTianshuState.Entry state, float partial
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return 0.0f;
        }
        if (state.formationStartedAt() < 0L) {
            return 0.0f;
        }
        float time =
                minecraft.f_91073_.m_46467_() + partial;
        return Mth.m_14036_(
                (float)
                        (Math.max(
                                0.0D,
                                time - state.formationStartedAt()
                        )
                                / 600.0D),
                0.0f,
                1.0f
        );
    }

    /**
     * This is the same as formationDrawProgress but at a given time. A time before the start
     * clamps to 0 rather than going negative.
     */
    private static float formationDrawProgressAt(
            ClientTianshuState.Entry state, double time
    ) {
        if (state.formationStartedAt() < 0L) {
            return 0.0f;
        }
        return Mth.m_14036_(
                (float)
                        ((time - state.formationStartedAt())
                                / 600.0D),
                0.0f,
                1.0f
        );
    }

    private static void renderFormationArm(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            PlayerRenderer renderer,
            HumanoidArm arm,
            float x,
            float y,
            float z,
            float yaw,
            float roll,
            float pitch,
            float side,
            float scale
    ) {
        poseStack.m_85836_();
        poseStack.m_252880_(
                x, y, z
        );
        // side is -1 for the left arm and +1 for the right. Every mirrored rotation and offset is
        // multiplied by it, so one set of numbers serves both arms.
        poseStack.m_252781_(
                Axis.f_252436_.m_252977_(
                        side * 45.0F
                                + yaw
                )
        );
        poseStack.m_252781_(
                Axis.f_252403_.m_252977_(roll)
        );
        poseStack.m_252781_(
                Axis.f_252529_.m_252977_(pitch)
        );
        poseStack.m_252880_(
                side * -1.0F, 3.6F, 3.5F
        );
        poseStack.m_252781_(
                Axis.f_252403_.m_252977_(
                        side * 120.0F
                )
        );
        poseStack.m_252781_(
                Axis.f_252529_.m_252977_(200.0F)
        );
        poseStack.m_252781_(
                Axis.f_252436_.m_252977_(
                        side * -135.0F
                )
        );
        poseStack.m_252880_(
                side * 5.6F, 0.0F, 0.0F
        );
        poseStack.m_85841_(
                scale, scale, scale
        );
        RenderSystem.setShaderTexture(
                0, player.m_108560_()
        );
        // The flag is true only while the arm is being drawn. finally clears it even if the
        // renderer throws, so later arm renders never see it set.
        TianshuArmPoses.firstPersonArm = true;
        try {
            if (arm == HumanoidArm.RIGHT) {
                renderer.m_117770_(
                        poseStack,
                        buffers,
                        packedLight,
                        player
                );
            } else {
                renderer.m_117813_(
                        poseStack,
                        buffers,
                        packedLight,
                        player
                );
            }
        } finally {
            TianshuArmPoses.firstPersonArm = false;
        }
        poseStack.m_85849_();
    }

    @SubscribeEvent
    public static void onLogout(
            ClientPlayerNetworkEvent.LoggingOut event
    ) {
        // Everything keyed by entity id is dropped, because ids from the old world mean nothing in
        // the next one.
        STROKES.clear();
        GUARDIAN_LAYOUTS.clear();
        FORMATION_VISUALS.clear();
        GUARD_COUNTER_DIRECTIONS.clear();
        POST_PHANTOMS.clear();
        FORMATION_ACCENTS.clear();
        PENDING_FIRST_PERSON_ACTIONS.clear();
        firstPersonAction = null;
        predictedLeftTwoWindow = false;
        // Far in the past, so no predicted window is active.
        predictedRecoveryUntil = -4611686018427387904L;
        predictedBufferedUntil = -4611686018427387904L;
        previousHandAction = null;
    }

    private record LayoutSample(double phase, float scale) {}

    private record SwordSample(
            double phase,
            float scale,
            Vec3 center,
            Vec3 direction,
            float rollDegrees
    ) {}

    private record SwordMotion(
            Vec3 center,
            Vec3 direction
    ) {}

    private record FirstPersonAction(
            TianshuVisualPacket.Visual visual,
            double startedAt,
            double duration
    ) {
        private float progress(double time) {
            return Mth.m_14036_(
                    (float)
                            ((time - this.startedAt)
                                    / this.duration),
                    0.0F,
                    1.0F
            );
        }

        /**
         * An action counts as finished at exactly startedAt + duration, while Stroke and
         * PostPhantom finish only after it.
         */
        private boolean finished(double time) {
            return time >= this.startedAt + this.duration;
        }
    }

    private record GuardianFrame(List<SwordSample> samples) {}

    private static GuardianFrame guardianFrame(
            Player player,
            int tick,
            double time
    ) {
        // A layout is created lazily per player id. The tick is floored at 0 before sampling.
        GuardianLayout layout =
                GUARDIAN_LAYOUTS.computeIfAbsent(
                        player.m_19879_(),
                        id -> new GuardianLayout()
                );
        List<LayoutSample> phases =
                layout.sample(
                        Math.max(0, tick),
                        time
                );
        float partial = eventPartial(player);
        float bodyYaw =
                Mth.m_14189_(
                        partial,
                        player.f_20884_,
                        player.f_20883_
                );
        double yawRadians =
                Math.toRadians(bodyYaw);
        // Yaw 0 gives forward (0,0,1) and side (-1,0,0). Yaw 90 gives forward (-1,0,0).
        Vec3 forward =
                new Vec3(
                        -Math.sin(yawRadians),
                        0.0D,
                        Math.cos(yawRadians)
                );
        Vec3 side =
                new Vec3(
                        -forward.f_82481_,
                        0.0D,
                        forward.f_82479_
                );
        // The anchor is 1.08 above the player's interpolated position and 1.08 behind along the
        // body yaw.
        Vec3 anchor =
                player.m_20318_(partial)
                        .m_82520_(0.0D, 1.08D, 0.0D)
                        .m_82546_(forward.m_82490_(1.08D));
        List<SwordSample> samples =
                new ArrayList<>(phases.size());
        int index = 0;
        for (LayoutSample phase : phases) {
            // Phase ±1 puts a sword 70° to either side. Phase 0 sits 0.70 above the anchor. Phase
            // 1 sits about 1.09 to the side, 0.16 back and 0.24 up: sin 70° × 1.16, (1 − cos 70°)
            // × 0.24, and cos 70° × 0.70.
            double angle =
                    Math.toRadians(70.0D)
                            * phase.phase;
            // Each sword's bob is offset by 1.47 rad, so neighbours do not rise and fall in step.
            // The amplitude is 0.075.
            double bob =
                    Math.sin(
                            time * 0.22D
                                    + (double) index
                                    * 1.47D
                    )
                            * 0.075D;
            Vec3 center =
                    anchor.m_82549_(
                                    side.m_82490_(
                                            Math.sin(angle)
                                                    * 1.16D
                                    )
                            )
                            .m_82546_(
                                    forward.m_82490_(
                                            (1.0D
                                                    - Math.cos(
                                                    angle
                                            ))
                                                    * 0.24D
                                    )
                            )
                            .m_82520_(
                                    0.0D,
                                    Math.cos(angle)
                                            * 0.70D
                                            + bob,
                                    0.0D
                            );
            // Blades point up, leaning away from their side by 0.17 × phase and slightly forward
            // by 0.10.
            Vec3 direction =
                    new Vec3(0.0D, 1.0D, 0.0D)
                            .m_82549_(
                                    side.m_82490_(
                                            -phase.phase
                                                    * 0.17D
                                    )
                            )
                            .m_82549_(
                                    forward.m_82490_(0.10D)
                            )
                            .m_82541_();
            samples.add(
                    new SwordSample(
                            phase.phase,
                            phase.scale,
                            center,
                            direction,
                            (float) -bodyYaw
                                    + (float) phase.phase
                                    * 8.0F
                    )
            );
            index++;
        }
        return new GuardianFrame(samples);
    }

    private static SwordMotion guardianInterceptMotion(
            Stroke stroke, float progress
    ) {
        Vec3 reachPoint =
                stroke.origin.m_82549_(
                        stroke.direction.m_82490_(stroke.reach)
                );
        // The timeline is: 0–0.38 ease out from origin to the reach point, 0.38–0.52 hold,
        // 0.52–0.84 turn toward the counter direction, then hold.
        if (progress < 0.38F) {
            float eased =
                    easeOutCubic(
                            Mth.m_14036_(
                                    progress / 0.38F, 0.0F, 1.0F
                            )
                    );
            return new SwordMotion(
                    stroke.origin.m_165921_(reachPoint, eased),
                    stroke.direction
            );
        }
        if (progress < 0.52F) {
            return new SwordMotion(reachPoint, stroke.direction);
        }
        // A missing entry for this seed falls back to the stroke's own direction, so the turn
        // phase then holds still.
        Vec3 counterDirection =
                GUARD_COUNTER_DIRECTIONS.getOrDefault(
                        stroke.seed, stroke.direction
                );
        if (progress < 0.84F) {
            float turn =
                    smooth((progress - 0.52F) / 0.32F);
            return new SwordMotion(
                    reachPoint,
                    interpolateDirection(
                            stroke.direction, counterDirection, turn
                    )
            );
        }
        return new SwordMotion(reachPoint, counterDirection);
    }

    private static SwordMotion guardianCounterMotion(
            Stroke stroke, float progress
    ) {
        Vec3 target =
                stroke.origin.m_82549_(
                        stroke.direction.m_82490_(stroke.reach)
                );
        // The target is read again every frame while the entity is alive, so the thrust follows a
        // moving target. Otherwise it goes to the reach point.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null
                && stroke.targetId >= 0
                && minecraft.f_91073_.m_6815_(stroke.targetId)
                instanceof LivingEntity entity
                && entity.m_6084_()) {
            target = entity.m_20191_().m_82399_();
        }
        Vec3 offset = target.m_82546_(stroke.origin);
        // If the target sits on the origin, the heading defaults to straight up instead of
        // normalising a zero vector.
        Vec3 heading =
                offset.m_82556_() < 1.0e-6D
                        ? new Vec3(0.0D, 1.0D, 0.0D)
                        : offset.m_82541_();
        // Short pull-back before the thrust toward the target.
        if (progress < 0.18F) {
            float windup = smooth(progress / 0.18F);
            return new SwordMotion(
                    stroke.origin.m_82546_(
                            heading.m_82490_(0.2D * windup)
                    ),
                    heading
            );
        }
        // The thrust spans progress 0.18–0.80 and starts from the fully pulled-back point, so
        // there is no jump at 0.18. The last 20% rests on the target.
        float thrust =
                easeInCubic(
                        Mth.m_14036_(
                                (progress - 0.18F) / 0.62F, 0.0F, 1.0F
                        )
                );
        Vec3 pulledBack =
                stroke.origin.m_82546_(heading.m_82490_(0.2D));
        return new SwordMotion(
                pulledBack.m_165921_(target, thrust),
                heading
        );
    }

    private static Vec3 interpolateDirection(
            Vec3 from, Vec3 to, float ratio
    ) {
        // A zero-length from means up. A zero-length to means no turn.
        Vec3 start =
                from.m_82556_() < 1.0e-6D
                        ? new Vec3(0.0D, 1.0D, 0.0D)
                        : from.m_82541_();
        Vec3 end =
                to.m_82556_() < 1.0e-6D
                        ? start
                        : to.m_82541_();
        return rotateDirection(
                start, end, ratio
        );
    }

    private static Vec3 rotateDirection(
            Vec3 direction, Vec3 target, double ratio
    ) {
        Vec3 start =
                direction.m_82541_();
        Vec3 end = target.m_82541_();
        // The dot product is clamped before acos because rounding can push it just past ±1, and
        // acos would then return NaN.
        double angle =
                Math.acos(
                        Mth.m_14008_(
                                start.m_82526_(end),
                                -1.0D,
                                1.0D
                        )
                );
        // Nearly equal directions return the target as it is, skipping the rotation.
        if (angle < 1.0e-6D) {
            return end;
        }
        Vec3 cross =
                start.m_82537_(end);
        // For opposite vectors the cross product vanishes, so any perpendicular axis gives the
        // 180° turn.
        Vec3 axis =
                cross.m_82556_() < 1.0e-8D
                        ? perpendicular(start)
                        : cross.m_82541_();
        double turned =
                angle
                        * Mth.m_14008_(
                        ratio, 0.0D, 1.0D
                );
        // Rodrigues rotation of start around axis.
        return start.m_82490_(
                        Math.cos(turned)
                )
                .m_82549_(
                        axis.m_82537_(start)
                                .m_82490_(
                                        Math.sin(turned)
                                )
                )
                .m_82549_(
                        axis.m_82490_(
                                axis.m_82526_(start)
                                        * (1.0D
                                        - Math.cos(turned))
                        )
                )
                .m_82541_();
    }

    /**
     * This does not clamp. Callers pass a value already clamped to 0–1.
     */
    private static float easeOutCubic(float ratio) {
        float inverse = 1.0F - ratio;
        return 1.0F - inverse * inverse * inverse;
    }

    private static float easeInCubic(float ratio) {
        float clamped =
                Mth.m_14036_(
                        ratio, 0.0F, 1.0F
                );
        return clamped
                * clamped
                * clamped;
    }

    /**
     * Smoothstep, 3t² − 2t³, clamped to 0–1. For example, 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    private static float smooth(float ratio) {
        float clamped =
                Mth.m_14036_(
                        ratio, 0.0F, 1.0F
                );
        return clamped
                * clamped
                * (3.0F - 2.0F * clamped);
    }

    private enum FormationAccentKind {
        LAUNCH,
        STREAK,
        PIERCE,
        BRAKE,
        GUARD
    }

    private record FormationAccent(
            FormationAccentKind kind,
            Vec3 position,
            Vec3 direction,
            double length,
            int swordIndex,
            double startedAt,
            double duration
    ) {
        private float progress(double time) {
            return Mth.m_14036_(
                    (float)
                            ((time - this.startedAt)
                                    / this.duration),
                    0.0F,
                    1.0F
            );
        }

        private boolean finished(double time) {
            return time
                    >= this.startedAt
                    + this.duration;
        }
    }

    private record Stroke(
            int actorId,
            TianshuVisualPacket.Visual visual,
            Vec3 origin,
            Vec3 direction,
            float reach,
            double startedAt,
            double duration,
            int targetId,
            long seed
    ) {
        private float progress(double time) {
            return Mth.m_14036_(
                    (float)
                            ((time - this.startedAt)
                                    / this.duration),
                    0.0F,
                    1.0F
            );
        }

        private boolean finished(double time) {
            return time > this.startedAt + this.duration;
        }
    }

    private record PostPhantom(
            int actorId,
            long seed,
            boolean slash,
            double directionSign,
            double angle,
            double radius,
            double height,
            double startedAt,
            double duration
    ) {
        private float progress(double time) {
            return Mth.m_14036_(
                    (float)
                            ((time - this.startedAt)
                                    / this.duration),
                    0.0F,
                    1.0F
            );
        }

        private boolean finished(double time) {
            return time > this.startedAt + this.duration;
        }
    }

    private record PostPhantomSample(
            Vec3 center,
            Vec3 direction,
            float scale,
            float fade,
            float rollDegrees
    ) {}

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
}
