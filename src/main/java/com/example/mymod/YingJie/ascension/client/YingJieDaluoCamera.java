/*
 * Replaces the local player's view with a fixed cinematic camera while that player's synced
 * daluoPhase is 1. It hands the view back when the phase ends, the domain frame is gone, or the
 * client logs out. Each client tick either restores the saved camera or makes sure an armor stand
 * anchor exists, forces first person, keeps the anchor as camera entity and re-applies the fixed
 * yaw and pitch. begin frames the domain nodes plus the player, scores candidate positions around
 * that frame by line of sight, and spawns the anchor at the best one under a private negative
 * entity id. All state lives in static fields shared by the handlers, and restore resets each of
 * them.
 */
package com.example.mymod.YingJie.ascension.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieDaluoCamera
{
    /**
     * Ids start at Integer.MIN_VALUE / 2 and count downward; allocateCameraId skips any id already
     * present in the level.
     */
    private static final AtomicInteger NEXT_CAMERA_ID = new AtomicInteger(Integer.MIN_VALUE / 2);
    /**
     * Set by begin and nulled by restore; the tick handler and onComputeFov both key off it.
     */
    private static ArmorStand cameraAnchor;
    private static int cameraEntityId;
    /**
     * Camera type and camera entity saved by begin so restore can put them back.
     */
    private static CameraType previousCameraType;
    private static Entity previousCameraEntity;
    /**
     * Computed once in setAnchor and re-applied every tick so the anchor's view stays fixed.
     */
    private static float fixedYaw;
    private static float fixedPitch;

    private YingJieDaluoCamera()
    {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // The hold applies only in daluo phase 1 with both a local player and a level present; any
        // other phase hands the view back.
        boolean holdCinematicCamera = player != null
                && ClientYingJieAscensionState.get(player.m_20148_())
                        .map(state -> state.daluoPhase() == 1)
                        .orElse(false)
                && minecraft.f_91073_ != null;
        if (!holdCinematicCamera)
        {
            restore(minecraft);
            return;
        }

        ClientYingJieAscensionState.DomainFrame frame = ClientYingJieAscensionState.domainFrame(player.m_20148_()).orElse(null);
        // Without a domain frame there is nothing to compose, so the view is restored.
        if (frame == null)
        {
            restore(minecraft);
            return;
        }

        // Recreated when missing, when m_213877_ reports it, or when it belongs to a level other
        // than the current one.
        if (cameraAnchor == null || cameraAnchor.m_213877_() || cameraAnchor.m_9236_() != minecraft.f_91073_)
        {
            begin(minecraft, player, frame);
        }
        // begin can fail to create the anchor, leaving it null; the player's own view stays
        // restored and the tick ends.
        if (cameraAnchor == null)
        {
            return;
        }

        // Re-applied every tick, so any change to camera type or camera entity during the hold is
        // undone on the next tick.
        if (minecraft.f_91066_.m_92176_() != CameraType.FIRST_PERSON)
        {
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        if (minecraft.m_91288_() != cameraAnchor)
        {
            minecraft.m_91118_(cameraAnchor);
        }
        lockOrientation(cameraAnchor, fixedYaw, fixedPitch);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event)
    {
        if (cameraAnchor != null)
        {
            // FOV is raised to at least 86 while the anchor exists; a larger FOV is left
            // unchanged.
            event.setFOV(Math.max(event.getFOV(), 86.0D));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        // Logging out restores the view and drops the anchor so no camera state carries into the
        // next session.
        restore(Minecraft.m_91087_());
    }

    private static void begin(Minecraft minecraft, LocalPlayer player, ClientYingJieAscensionState.DomainFrame frame)
    {
        // restore runs first so a stale anchor is removed and the player's own camera is back in
        // place before the values below are saved.
        restore(minecraft);
        if (minecraft.f_91073_ == null)
        {
            return;
        }

        CinematicFrame cinematicFrame = composeFrame(player, frame);
        CameraPlacement placement = selectCameraPlacement(minecraft, player, cinematicFrame);
        ArmorStand anchor = EntityType.f_20529_.m_20615_(minecraft.f_91073_);
        if (anchor == null)
        {
            return;
        }

        anchor.m_6842_(true);
        anchor.m_20225_(true);
        anchor.m_20331_(true);
        anchor.m_20242_(true);
        anchor.f_19794_ = true;
        setAnchor(anchor, placement.position(), placement.focus());

        // Saved after restore, so these are the player's own settings rather than an old anchor's.
        previousCameraType = minecraft.f_91066_.m_92176_();
        previousCameraEntity = minecraft.m_91288_();
        cameraEntityId = allocateCameraId(minecraft.f_91073_);
        // Registered in the client level under the private id so restore can find and remove it by
        // that id.
        minecraft.f_91073_.m_104627_(cameraEntityId, anchor);
        cameraAnchor = anchor;
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.m_91118_(anchor);
    }

    /**
     * Takes ids downward until one is unused in the level; the counter is never reset, so each
     * begin consumes at least one id.
     */
    private static int allocateCameraId(ClientLevel level)
    {
        int id;
        do
        {
            id = NEXT_CAMERA_ID.getAndDecrement();
        }
        while (level.m_6815_(id) != null);
        return id;
    }

    /**
     * Targets are each domain node raised 0.8 followed by the player raised 0.9, with the player
     * last, which selectCameraPlacement relies on. The list always holds the player, so the orElse
     * fallbacks are not reached. Focus is the centre of the targets' bounding box, and radius is
     * the farthest target from it plus 1.5, kept within 5 to 72; e.g. nodes spanning X from -10 to
     * 10 give radius 11.5.
     */
    private static CinematicFrame composeFrame(LocalPlayer player, ClientYingJieAscensionState.DomainFrame frame)
    {
        List<Vec3> points = new ArrayList<>(frame.nodes().size() + 1);
        for (Vec3 node : frame.nodes())
        {
            points.add(node.m_82520_(0.0D, 0.8D, 0.0D));
        }
        points.add(player.m_20182_().m_82520_(0.0D, 0.9D, 0.0D));

        double minX = points.stream().mapToDouble(point -> point.f_82479_).min().orElse(player.m_20185_());
        double minY = points.stream().mapToDouble(point -> point.f_82480_).min().orElse(player.m_20186_());
        double minZ = points.stream().mapToDouble(point -> point.f_82481_).min().orElse(player.m_20189_());
        double maxX = points.stream().mapToDouble(point -> point.f_82479_).max().orElse(player.m_20185_());
        double maxY = points.stream().mapToDouble(point -> point.f_82480_).max().orElse(player.m_20186_());
        double maxZ = points.stream().mapToDouble(point -> point.f_82481_).max().orElse(player.m_20189_());
        Vec3 focus = new Vec3((minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D);
        double radius = points.stream().mapToDouble(point -> point.m_82554_(focus)).max()
                .orElse(frame.radius());
        return new CinematicFrame(focus, Mth.m_14008_(radius + 1.5D, 5.0D, 72.0D), List.copyOf(points));
    }

    private static CameraPlacement selectCameraPlacement(Minecraft minecraft, LocalPlayer player, CinematicFrame frame)
    {
        // Start direction is the look vector with X and Z negated and Y dropped; when that is near
        // zero it uses the player-minus-focus direction, then +Z.
        Vec3 forward = player.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
        if (forward.m_82556_() < 0.01D)
        {
            forward = player.m_20182_().m_82546_(frame.focus()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        if (forward.m_82556_() < 0.01D)
        {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();

        // Both grow with radius: radius 20 gives distance 20*1.35+6 = 33 and height 20*0.22+3.5 =
        // 7.9, while small frames sit at the 13 and 4.5 floors.
        double distance = Mth.m_14008_(frame.radius() * 1.35D + 6.0D, 13.0D, 104.0D);
        double height = Mth.m_14008_(frame.radius() * 0.22D + 3.5D, 4.5D, 20.0D);
        // Ten yaw offsets from straight behind round to the opposite side, times four distance and
        // three height scales, give 120 candidates.
        double[] yawOffsets = {
            0.0D, Math.PI / 6.0D, -Math.PI / 6.0D,
            Math.PI / 3.0D, -Math.PI / 3.0D,
            Math.PI / 2.0D, -Math.PI / 2.0D,
            2.0D * Math.PI / 3.0D, -2.0D * Math.PI / 3.0D,
            Math.PI
        };
        double[] distanceScales = {1.0D, 0.82D, 0.64D, 0.48D};
        double[] heightScales = {1.0D, 0.68D, 0.38D};

        CameraPlacement best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (double yawOffset : yawOffsets)
        {
            Vec3 direction = rotateHorizontal(forward, yawOffset);
            for (double distanceScale : distanceScales)
            {
                for (double heightScale : heightScales)
                {
                    Vec3 candidate = frame.focus()
                            .m_82549_(direction.m_82490_(distance * distanceScale))
                            .m_82520_(0.0D, height * heightScale, 0.0D);
                    // Candidates whose block fails the clearance check are rejected before any ray
                    // is cast.
                    if (!isCameraSpaceClear(minecraft.f_91073_, candidate))
                    {
                        continue;
                    }

                    List<Vec3> visibleTargets = frame.targets().stream()
                            .filter(target -> hasClearView(minecraft, player, candidate, target))
                            .toList();
                    boolean focusVisible = hasClearView(minecraft, player, candidate, frame.focus());
                    // The last target is always the player, so seeing the player earns its own
                    // bonus.
                    boolean lastVisible = visibleTargets.contains(frame.targets().get(frame.targets().size() - 1));
                    // Aim at the focus when visible; otherwise at the mean of the visible targets,
                    // or at the focus again if none is visible.
                    Vec3 aimPoint = focusVisible ? frame.focus()
                            : visibleTargets.isEmpty() ? frame.focus() : average(visibleTargets);
                    // Each visible target is worth 24, the player 22 more and the focus 8; yaw
                    // away from behind costs 0.8 per radian and shorter scales lose up to about 1.
                    // Example: three targets including the player, focus visible, offset pi/6,
                    // scale 1.0 gives 72+22+8-0.42+2 = 103.58. Ties keep the earlier candidate.
                    double score = visibleTargets.size() * 24.0D
                            + (lastVisible ? 22.0D : 0.0D)
                            + (focusVisible ? 8.0D : 0.0D)
                            - Math.abs(yawOffset) * 0.8D
                            + distanceScale * 2.0D;
                    if (score > bestScore)
                    {
                        bestScore = score;
                        best = new CameraPlacement(candidate, aimPoint);
                    }
                }
            }
        }
        // best stays null only when every candidate failed the clearance check.
        return best != null ? best : fallbackPlacement(minecraft, player, frame);
    }

    /**
     * Puts the camera 5 behind and 2.5 above a point 1 over the player; if the ray from that point
     * hits a block, the camera stops 0.35 short of the hit toward the point, or at the point
     * itself when the hit lands on it.
     */
    private static CameraPlacement fallbackPlacement(Minecraft minecraft, LocalPlayer player, CinematicFrame frame)
    {
        Vec3 eye = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        Vec3 back = player.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
        if (back.m_82556_() < 0.01D)
        {
            back = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 desired = eye.m_82549_(back.m_82541_().m_82490_(5.0D)).m_82520_(0.0D, 2.5D, 0.0D);
        HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(eye, desired, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 position = desired;
        if (hit.m_6662_() != HitResult.Type.MISS)
        {
            Vec3 away = eye.m_82546_(hit.m_82450_());
            position = away.m_82556_() > 1.0E-7D
                    ? hit.m_82450_().m_82549_(away.m_82541_().m_82490_(0.35D))
                    : eye;
        }
        Vec3 focus = hasClearView(minecraft, player, position, frame.focus()) ? frame.focus() : eye;
        return new CameraPlacement(position, focus);
    }

    /**
     * Rotates about the Y axis by angle radians and drops any vertical part.
     */
    private static Vec3 rotateHorizontal(Vec3 direction, double angle)
    {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(direction.f_82479_ * cos - direction.f_82481_ * sin, 0.0D,
                direction.f_82479_ * sin + direction.f_82481_ * cos);
    }

    /**
     * The list must be non-empty; the only caller checks isEmpty first.
     */
    private static Vec3 average(List<Vec3> points)
    {
        return points.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0D / points.size());
    }

    /**
     * Clear view means the block ray from camera to target misses entirely; fluids are ignored.
     */
    private static boolean hasClearView(Minecraft minecraft, LocalPlayer player, Vec3 camera, Vec3 target)
    {
        return minecraft.f_91073_.m_45547_(new ClipContext(camera, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean isCameraSpaceClear(ClientLevel level, Vec3 position)
    {
        BlockPos block = BlockPos.m_274446_(position);
        return level.m_8055_(block).m_60812_(level, block).m_83281_();
    }

    private static void setAnchor(ArmorStand anchor, Vec3 position, Vec3 lookTarget)
    {
        // Y is offset by the anchor's m_20192_ so the view point, rather than the entity's base,
        // lands on the chosen position.
        anchor.m_6034_(position.f_82479_, position.f_82480_ - anchor.m_20192_(), position.f_82481_);
        Vec3 toTarget = lookTarget.m_82546_(position);
        double horizontal = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
        // Yaw is atan2(-dx, dz): a target along +Z gives 0 and one along -X gives 90; pitch is
        // negative when the target is above.
        fixedYaw = (float) Math.toDegrees(Math.atan2(-toTarget.f_82479_, toTarget.f_82481_));
        fixedPitch = (float) -Math.toDegrees(Math.atan2(toTarget.f_82480_, horizontal));
        lockOrientation(anchor, fixedYaw, fixedPitch);
        anchor.m_146867_();
    }

    /**
     * Writes yaw to all six yaw setters and fields and pitch to both pitch ones; called every tick
     * so the anchor stays fixed.
     */
    private static void lockOrientation(ArmorStand anchor, float yaw, float pitch)
    {
        anchor.m_146922_(yaw);
        anchor.f_19859_ = yaw;
        anchor.m_146926_(pitch);
        anchor.f_19860_ = pitch;
        anchor.m_5618_(yaw);
        anchor.f_20884_ = yaw;
        anchor.m_5616_(yaw);
        anchor.f_20886_ = yaw;
    }

    private static void restore(Minecraft minecraft)
    {
        // With no hold active there is nothing to undo, so calling this every tick costs only
        // these checks.
        if (cameraAnchor == null && previousCameraType == null && previousCameraEntity == null)
        {
            return;
        }

        if (previousCameraType != null)
        {
            minecraft.f_91066_.m_92157_(previousCameraType);
        }
        Entity restored = previousCameraEntity;
        // Falls back to the local player when the saved entity is missing, reported by m_213877_,
        // or in another level.
        if (restored == null || restored.m_213877_() || minecraft.f_91073_ == null
                || restored.m_9236_() != minecraft.f_91073_)
        {
            restored = minecraft.f_91074_;
        }
        if (restored != null)
        {
            minecraft.m_91118_(restored);
        }

        if (cameraAnchor != null)
        {
            // Removal by id happens only while that id still maps to this anchor; otherwise the
            // anchor is discarded directly.
            if (cameraAnchor.m_9236_() instanceof ClientLevel level
                    && cameraEntityId != 0
                    && level.m_6815_(cameraEntityId) == cameraAnchor)
            {
                // This client-only private ID only exists on the ClientLevel entity table.
                level.m_171642_(cameraEntityId, Entity.RemovalReason.DISCARDED);
            }
            else
            {
                cameraAnchor.m_146870_();
            }
        }
        // All fields are cleared together so the early return above can rely on its three null
        // checks.
        cameraAnchor = null;
        cameraEntityId = 0;
        previousCameraType = null;
        previousCameraEntity = null;
        fixedYaw = 0.0F;
        fixedPitch = 0.0F;
    }

    /**
     * targets holds the raised domain nodes followed by the player, in that order.
     */
    private record CinematicFrame(Vec3 focus, double radius, List<Vec3> targets)
    {
    }

    /**
     * focus differs from the frame focus when that focus is hidden from the chosen position.
     */
    private record CameraPlacement(Vec3 position, Vec3 focus)
    {
    }
}
