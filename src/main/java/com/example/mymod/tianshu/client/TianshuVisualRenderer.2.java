package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.TianshuStatePacket;
import com.example.mymod.networking.TianshuVisualPacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registered on the Forge bus for the client only, so all state below lives in the client and is
 * dropped whenever the level changes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer {
    private static final int MAX_POST_PHANTOMS = 72;
    private static final int POST_PHANTOM_SLASHES = 5;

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
    private static long predictedLeftOneAt;
    private static long predictedRecoveryUntil;
    private static long predictedBufferedUntil;
    private static long predictedRightStartedAt;
    private static boolean predictedLeftTwoWindow;
    private static ClientLevel lastLevel;

    private record FormationAccent(FormationAccentKind kind, Vec3 position, Vec3 direction, double length,
                                   int swordIndex, double startedAt, double duration) {
        /**
         * Clamped to 0..1, so a sample taken before the start or after the end holds the first or
         * last pose.
         */
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            return now >= startedAt + duration;
        }
    }

    private record Stroke(int actorId, TianshuVisualPacket.Visual visual, Vec3 origin, Vec3 direction,
                          float reach, double startedAt, double duration, int targetId, long seed) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        /**
         * Strict comparison keeps a stroke for the tick when now equals its end, so its last pose
         * at progress 1 can still render; accents and first-person actions use >= and drop on that
         * tick.
         */
        private boolean finished(double now) {
            return now > startedAt + duration;
        }
    }

    private record PostPhantom(int actorId, long seed, boolean slash, double directionSign,
                               double angle, double radius, double height, double startedAt,
                               double duration) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            return now > startedAt + duration;
        }
    }

    private record PostPhantomSample(Vec3 center, Vec3 direction, float scale, float fade, float rollDegrees) {
    }

    private record FirstPersonAction(TianshuVisualPacket.Visual visual, double startedAt, double duration) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            return now >= startedAt + duration;
        }
    }

    // SplitMix64-style hash of seed and salt, mapped to [0, 1).
    private static double seedUnit(long seed, int salt) {
        // Each salt moves the input by a different multiple of the constant, so one seed gives
        // several unrelated values.
        long mixed = seed + salt * 7146057691288625177L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        mixed ^= mixed >>> 31;
        // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly, so the result is at
        // least 0 and never reaches 1.0.
        return (mixed >>> 11) * 0x1.0p-53;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the state advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Entity ids belong to one level, so everything keyed by them is cleared on a level change
        // to keep stale visuals off reused ids.
        if (level != lastLevel) {
            STROKES.clear();
            GUARDIAN_LAYOUTS.clear();
            FORMATION_VISUALS.clear();
            GUARD_COUNTER_DIRECTIONS.clear();
            POST_PHANTOMS.clear();
            FORMATION_ACCENTS.clear();
            PENDING_FIRST_PERSON_ACTIONS.clear();
            firstPersonAction = null;
            predictedLeftTwoWindow = false;
            // The sentinel is -2^62, far in the past, yet still leaves room for offsets such as
            // +13 without overflowing a long.
            predictedRecoveryUntil = -4611686018427387904L;
            predictedBufferedUntil = -4611686018427387904L;
            predictedRightStartedAt = -4611686018427387904L;
            previousHandAction = null;
            lastLevel = level;
        }
        if (level != null) {
            Player localPlayer = Minecraft.m_91087_().f_91074_;
            // Switching away from the sword shortly after a predicted right-click cancels the pending presentation.
            if (localPlayer != null && !(localPlayer.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)
                    && level.m_46467_() < predictedRightStartedAt + 13) {
                TianshuComboSoundManager.stop(localPlayer.m_19879_());
                PENDING_FIRST_PERSON_ACTIONS.clear();
                firstPersonAction = null;
                previousHandAction = null;
                TianshuPresentation.stop(localPlayer.m_19879_());
                // Recovery and buffering end now, and the start goes back to the sentinel so this
                // cancel fires only once.
                predictedRecoveryUntil = level.m_46467_();
                predictedBufferedUntil = level.m_46467_();
                predictedRightStartedAt = -4611686018427387904L;
            }
            STROKES.removeIf(stroke -> stroke.finished(level.m_46467_()));
            POST_PHANTOMS.removeIf(phantom -> phantom.finished(level.m_46467_()));
            FORMATION_ACCENTS.removeIf(accent -> accent.finished(level.m_46467_()));
            Set<Long> activeGuardSeeds = new HashSet<>();
            for (Stroke stroke : STROKES) {
                if (stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK
                        || stroke.visual == TianshuVisualPacket.Visual.GUARD) {
                    activeGuardSeeds.add(stroke.seed);
                }
            }
            // Counter directions are kept only while a GUARD or GUARD_BLOCK stroke with the same
            // seed is still alive.
            GUARD_COUNTER_DIRECTIONS.keySet().removeIf(seed -> !activeGuardSeeds.contains(seed));
            if (firstPersonAction != null && firstPersonAction.finished(level.m_46467_())) {
                firstPersonAction = null;
            }
            double now = level.m_46467_();
            FirstPersonAction ready = null;
            // Finished entries are dropped and every started entry is removed; when several start
            // in the same tick, only the last in list order is shown.
            for (Iterator<FirstPersonAction> iterator = PENDING_FIRST_PERSON_ACTIONS.iterator(); iterator.hasNext(); ) {
                FirstPersonAction action = iterator.next();
                if (action.finished(now)) {
                    iterator.remove();
                } else if (action.startedAt <= now) {
                    ready = action;
                    iterator.remove();
                }
            }
            if (ready != null) setFirstPersonAction(ready);
            // The predicted second left-click window closes 40 ticks after the first left click.
            if (predictedLeftTwoWindow && now - predictedLeftOneAt > 40.0) {
                predictedLeftTwoWindow = false;
            }
            GUARDIAN_LAYOUTS.keySet().removeIf(id -> level.m_6815_(id) == null);
            Set<Integer> activeFormations = new HashSet<>();
            long gameTime = level.m_46467_();
            for (ClientTianshuState.Entry entry : ClientTianshuState.all()) {
                TianshuStatePacket packet = entry.packet();
                // Only living players with an active formation keep a formation visual; the rest
                // are pruned below.
                if (!packet.formationActive()
                        || !(level.m_6815_(packet.entityId()) instanceof Player player)
                        || !player.m_6084_()) continue;
                activeFormations.add(packet.entityId());
                FormationVisualState visual = FORMATION_VISUALS.computeIfAbsent(
                        packet.entityId(), FormationVisualState::new);
                // && binds tighter than ||, so the local player's own guard request shows guarding
                // before the server reports it.
                boolean guarding = packet.formationGuarding() || player == Minecraft.m_91087_().f_91074_
                        && TianshuClientInputHandler.isFormationGuardRequested();
                visual.sync(packet.castId(), packet.formationSwordCount(), packet.targetEntityId(),
                        guarding, packet.remainingTicks() <= 0, player, level, gameTime);
                visual.tick(player, level, gameTime);
            }
            FORMATION_VISUALS.keySet().removeIf(id -> !activeFormations.contains(id));
        }
    }

    private static void spawnPostPhantoms(TianshuVisualPacket packet, double startedAt) {
        for (int index = 0; index < POST_PHANTOM_SLASHES; index++) {
            // Each index steps the seed by the 64-bit golden-ratio constant, so the five phantoms
            // of one packet get well-spread seeds.
            long seed = packet.seed() + index * 0x9e3779b97f4a7c15L;
            // The seed's low bit picks slash or not; a slash lasts 8.5 ticks, otherwise 7.0.
            boolean slash = (seed & 1L) == 0L;
            double angle = seedUnit(seed, 1) * 6.2831854820251465;
            // Radius ranges over 2.35 to 3.07 and height over -0.48 to 1.14.
            double radius = 2.35 + seedUnit(seed, 2) * 0.72;
            double height = -0.48 + seedUnit(seed, 3) * 1.62;
            // Start times are staggered by 0.62 ticks with up to 0.24 jitter, e.g. index 4 starts
            // 2.48 to 2.72 ticks after startedAt.
            double delay = index * 0.62 + seedUnit(seed, 4) * 0.24;
            POST_PHANTOMS.add(new PostPhantom(packet.actorId(), seed, slash,
                    seedUnit(seed, 5) < 0.5 ? -1.0 : 1.0, angle, radius, height, startedAt + delay,
                    slash ? 8.5 : 7.0));
        }
        // New phantoms are appended, so clearing from the front drops the oldest to keep at most
        // 72, a bit over 14 bursts.
        if (POST_PHANTOMS.size() > MAX_POST_PHANTOMS) {
            POST_PHANTOMS.subList(0, POST_PHANTOMS.size() - MAX_POST_PHANTOMS).clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Everything is drawn once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;

        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        // Game time plus partial tick gives a smooth time matching the tick-based startedAt
        // values.
        double time = level.m_46467_() + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = FxBuffers.get();
        pose.m_85836_();
        // Translating by minus the camera lets every position below stay in world coordinates.
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        List<VisibleSwordOwner> owners = new ArrayList<>();
        for (ClientTianshuState.Entry entry : ClientTianshuState.all()) {
            TianshuStatePacket packet = entry.packet();
            if (!(level.m_6815_(packet.entityId()) instanceof Player player)
                    || !player.m_6084_() || player.m_20238_(cameraPos) > 16_384.0) continue;
            GuardianFrame frame = packet.guardianActive() && packet.guardianCurrent() > 0
                    ? guardianFrame(player, packet.guardianCurrent(), time) : null;
            owners.add(new VisibleSwordOwner(player, packet, frame));
            renderGuardianModels(pose, bufferSource, level, player, frame);
            renderFormationModels(pose, bufferSource, level, player, packet, time);
        }
        for (Stroke stroke : STROKES) renderStrokeModel(pose, bufferSource, level, stroke, time);
        for (PostPhantom phantom : POST_PHANTOMS) {
            renderPostPhantomModel(pose, bufferSource, level, phantom, time);
        }
        // Item models are flushed before the effect buffer is taken, so both batches are not
        // filled at once.
        bufferSource.m_109911_();
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110502_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (VisibleSwordOwner owner : owners) {
            Player player = owner.player;
            TianshuStatePacket packet = owner.state;
            renderGuardians(buffer, matrix, cameraPos, player, owner.guardianFrame, time);
            renderFormation(buffer, matrix, cameraPos, level, player, packet, time);
            // The lock marker shows only for the local player, with formation time left, while not
            // guarding.
            if (minecraft.f_91074_ != null
                    && player.m_19879_() == minecraft.f_91074_.m_19879_()
                    && packet.formationActive() && packet.remainingTicks() > 0
                    && !isVisualFormationGuarding(player, packet)) {
                renderLockMarker(buffer, matrix, cameraPos, level, packet, time);
            }
        }
        for (Stroke stroke : STROKES) renderStroke(buffer, matrix, cameraPos, stroke, time);
        for (PostPhantom phantom : POST_PHANTOMS) {
            renderPostPhantomEffect(buffer, matrix, cameraPos, level, phantom, time);
        }
        for (FormationAccent accent : FORMATION_ACCENTS) {
            renderFormationAccent(buffer, matrix, cameraPos, accent, time);
        }
        pose.m_85849_();
        // Ending this batch draws the effect geometry gathered since the flush above.
        bufferSource.m_109912_(RenderType.m_110502_());
    }

    private static void renderGuardianModels(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                             Player player, GuardianFrame frame) {
        if (frame == null) return;
        int index = 0;
        for (SwordSample sample : frame.samples) {
            if (sample.scale <= 0.025F) continue;
            renderItemSword(pose, buffers, level, sample.center, sample.direction,
                    0.82F * sample.scale, sample.rollDegrees, player.m_19879_() * 31 + index++);
        }
    }

    private static void renderFormationModels(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                              Player player, TianshuStatePacket packet, double time) {
        if (!packet.formationActive()) return;
        FormationVisualState formation = FORMATION_VISUALS.get(player.m_19879_());
        if (formation == null) return;
        float partial = Minecraft.m_91087_().m_91296_();
        for (FormationSwordVisual sword : formation.swords) {
            Vec3 center = sword.renderPosition(partial);
            Vec3 direction = sword.renderFacing(partial);
            float scale = formation.outroScale(sword.index, level.m_46467_() + partial);
            if (scale <= 0.025F) continue;
            // While guarding, a sword grows from 0.84 to full size as its readiness rises.
            float readiness = isVisualFormationGuarding(player, packet) ? 0.84F + sword.guardReadiness(time) * 0.16F : 1.0F;
            renderItemSword(pose, buffers, level, center, direction, 1.06F * scale * readiness,
                    sword.renderRoll(partial), player.m_19879_() * 67 + sword.index);
        }
    }

    private static void renderStrokeModel(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                          Stroke stroke, double time) {
        // Strokes queued with a later start draw nothing yet; only GUARD_BLOCK and GUARD strokes
        // have a sword model.
        if (time < stroke.startedAt) return;
        float progress = stroke.progress(time);
        if (stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK) {
            SwordMotion motion = guardianInterceptMotion(stroke, progress);
            renderItemSword(pose, buffers, level, motion.center, motion.direction, 0.92F, 0.0F, (int) stroke.seed);
        } else if (stroke.visual == TianshuVisualPacket.Visual.GUARD) {
            SwordMotion motion = guardianCounterMotion(stroke, progress);
            renderItemSword(pose, buffers, level, motion.center, motion.direction, 0.96F, 0.0F, (int) stroke.seed);
        }
    }

    private static void renderPostPhantomModel(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                               PostPhantom phantom, double time) {
        Entity entity = level.m_6815_(phantom.actorId);
        // A phantom whose actor is gone or dead draws nothing but stays listed until it expires.
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return;
        PostPhantomSample sample = samplePostPhantom(phantom, entity, time);
        if (sample.scale <= 0.025F) return;
        renderItemSword(pose, buffers, level, sample.center, sample.direction,
                0.92F * sample.scale, sample.rollDegrees, (int) phantom.seed);
    }

    private static void renderItemSword(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                        Vec3 center, Vec3 forward, float scale, float roll, int seed) {
        // A near-zero forward vector cannot be normalized, so such swords are skipped along with
        // near-zero scales.
        if (forward.m_82556_() < 1.0e-6 || scale <= 0.01F) return;
        pose.m_85836_();
        pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        Vector3f target = new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_).normalize();
        // PoseStack rotations apply to the model in reverse order: the -45 degree turn first, then
        // the roll, then aiming the model's +Y axis along forward.
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), target));
        pose.m_252781_(Axis.f_252436_.m_252977_(roll));
        pose.m_252781_(Axis.f_252403_.m_252977_(-45.0F));
        pose.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91291_().m_269128_(guardianSwordModel(),
                ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_,
                pose, buffers, level, seed);
        pose.m_85849_();
    }

    private static ItemStack guardianSwordModel() {
        // The cached stack is rebuilt whenever it reads as empty.
        if (guardianSwordModel.m_41619_()) guardianSwordModel = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        return guardianSwordModel;
    }

    private static void renderGuardians(VertexConsumer buffer, Matrix4f matrix, Vec3 cameraPos,
                                        Player player, GuardianFrame frame, double time) {
        if (frame == null) return;
        float partial = eventPartial(player);
        // Body yaw, not head yaw, is interpolated, so the guardian ring follows the body.
        double yaw = Math.toRadians(Mth.m_14189_(partial, player.f_20884_, player.f_20883_));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // Side is forward turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 origin = player.m_20318_(partial).m_82520_(0.0, 1.18, 0.0);
        // The sigil sits 1.07 blocks behind the body at 1.18 height, facing along the side axis.
        renderVerticalSigil(buffer, matrix, cameraPos, origin.m_82546_(forward.m_82490_(1.12))
                .m_82549_(forward.m_82490_(0.05)), side, 0.72, time * 0.018, 0.22F);
        for (SwordSample sample : frame.samples) {
            if (sample.scale <= 0.025F) continue;
            renderBlade(buffer, matrix, cameraPos, sample.center, sample.direction, 1.34, 0.13,
                    sample.scale * 0.42F);
            // Each ribbon ends 0.42 blocks behind the body, shifted sideways by the sample phase
            // times 0.28.
            Vec3 handle = origin.m_82546_(forward.m_82490_(0.42)).m_82549_(side.m_82490_(sample.phase * 0.28));
            drawRibbon(buffer, matrix, cameraPos, sample.center.m_82546_(sample.direction.m_82490_(0.42)),
                    handle, 0.018, sample.scale * 0.30F);
        }
    }

    private record SwordMotion(Vec3 center, Vec3 direction) {
    }

    private record SwordSample(double phase, float scale, Vec3 center, Vec3 direction, float rollDegrees) {
    }

    private record GuardianFrame(List<SwordSample> samples) {
    }

    /**
     * Built in the model pass so the effect pass reuses the same guardian frame.
     */
    private record VisibleSwordOwner(Player player, TianshuStatePacket state, GuardianFrame guardianFrame) {
    }

}
