package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * First-person rendering while the lance is held: draws the lance from the pose given by
 * `LancePresentation.fpPose`, then the main arm gripping the pole and, when the pose has an offhand
 * grip, the other arm further along the pole.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceHands {
    private LanceHands() {}

    // Right shoulder position in first-person hand space.
    private static final Vector3d SHOULDER = new Vector3d(0.62, -1.1, 0.05);
    // Fist point of the vanilla right arm after the vanilla first-person arm transform.
    private static final Vector3d K_FIST = kPoint(new Vector3d(-0.0625, 0.59375, 0.0));
    // Direction along the vanilla arm towards the fist.
    private static final Vector3d K_DIR = K_FIST.sub(kPoint(new Vector3d(-0.0625, -0.125, 0.0)), new Vector3d()).normalize();
    /**
     * Base yaw of the vanilla arm; the aiming rotation is applied on top of it.
     */
    private static final Quaterniond VANILLA_ARM = new Quaterniond().rotateY(Math.toRadians(45));
    // Cloth simulation key for the first-person banner.
    private static final int CLOTH_KEY = -1000000;

    @SuppressWarnings("removal")
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // No player, a dead player or no lance in the main hand leaves vanilla hand rendering
        // untouched.
        if (player == null || !player.m_6084_() || !(player.m_21205_().m_41720_() instanceof ChangeEverythingItem)) return;
        double now = LancePresentation.now(event.getPartialTick());
        LanceChoreo.Pose pose = LancePresentation.fpPose(player.m_19879_(), now);
        // The offhand pass is only suppressed when the pose uses the offhand on the pole.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // A negative off() means there is no offhand grip, so the vanilla offhand stays
            // visible.
            if (pose.off() >= 0f) event.setCanceled(true);
            return;
        }
        event.setCanceled(true);

        boolean rightHand = player.m_5737_() == HumanoidArm.RIGHT;
        // Poses are authored for the right hand; mirror X for a left main arm.
        float sideSign = rightHand ? 1f : -1f;
        Vector3f ey = LanceChoreo.pole(pose), ex = LanceChoreo.bannerSide(pose, ey);
        ey.x *= sideSign; ex.x *= sideSign;
        // Z is negated to go from pose space to hand space, matching poleDir below.
        Vector3f poleStart = new Vector3f(pose.x() * sideSign, pose.y(), -pose.z());
        Vector3f poleDir = new Vector3f(ey.x, ey.y, -ey.z);
        // Example: start (2, 0, -10), direction (0, 0, -1) and slide 4 give origin (2, 0, -6).
        Vector3f poleOrigin = new Vector3f(poleStart).sub(poleDir.mul(pose.slide(), new Vector3f()));

        PoseStack stack = event.getPoseStack();
        float yaw = player.m_5675_(event.getPartialTick());
        float pitch = player.m_5686_(event.getPartialTick());
        // The cloth takes world-space pole and banner directions plus player velocity; c[0] and
        // c[1] feed the draw.
        float[] c = LancePresentation.cloth(CLOTH_KEY, LanceChoreo.viewToWorld(ey, yaw, pitch), LanceChoreo.viewToWorld(ex, yaw, pitch), player.m_20184_(), now);
        stack.m_85836_();
        // Scale 16 turns pose units into model space.
        LanceRig.place(stack, poleOrigin, LanceChoreo.basis(ey, ex, 1f, 1f, -1f), 16f);
        LanceRig.draw(stack, event.getMultiBufferSource(), event.getPackedLight(), c[0], c[1], 0.55f);
        stack.m_85849_();
        // Invisible players still see the lance but no arms.
        if (player.m_20145_() || !(mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) return;
        // Main arm grips the pole at the pose position (pose units are 1/16).
        renderArm(stack, event, renderer, player, new Vector3d(poleStart.x / 16, poleStart.y / 16, poleStart.z / 16), rightHand);
        // The other arm grips further along the pole.
        if (pose.off() >= 0f) {
            // The offhand grip is measured from the slid origin, not from the main grip.
            Vector3f o = new Vector3f(poleOrigin).add(poleDir.mul(pose.off(), new Vector3f()));
            renderArm(stack, event, renderer, player, new Vector3d(o.x / 16, o.y / 16, o.z / 16), !rightHand);
        }
    }

    /**
     * Aims one arm so its fist lands on handGoal, given in pose units divided by 16.
     */
    private static void renderArm(PoseStack stack, RenderHandEvent event, PlayerRenderer renderer, AbstractClientPlayer player, Vector3d handGoal, boolean right) {
        new Vector3d(right ? SHOULDER.x : -SHOULDER.x, SHOULDER.y, SHOULDER.z);
        // Solve in right-arm space; a left arm mirrors the goal first and the result afterwards.
        Vector3d goal = right ? handGoal : new Vector3d(-handGoal.x, handGoal.y, handGoal.z);
        Vector3d goalDir = new Vector3d(goal).sub(SHOULDER).normalize();
        Vector3d vanillaDir = VANILLA_ARM.transform(new Vector3d(K_DIR));
        // Turns the vanilla arm direction onto shoulder-to-goal, applied after the base yaw.
        Quaterniond rotation = new Quaterniond().rotationTo(vanillaDir, goalDir).mul(VANILLA_ARM);
        Vector3d fist = rotation.transform(new Vector3d(K_FIST));
        // Translation that puts the rotated fist on the goal.
        Vector3d t = new Vector3d(goal).sub(fist);
        float s = right ? 1f : -1f;
        // Mirrors across X: t.x flips, and the quaternion's y and z flip while x and w stay.
        if (!right) {
            t.x = -t.x;
            rotation = new Quaterniond(rotation.x, -rotation.y, -rotation.z, rotation.w);
        }
        stack.m_85836_();
        stack.m_85837_(t.x, t.y, t.z);
        stack.m_252781_(new Quaternionf(rotation));
        // Vanilla first-person arm transform, mirrored per side.
        stack.m_85837_(s * -1f, 3.6, 3.5);
        stack.m_252781_(Axis.f_252403_.m_252977_(s * 120f));
        stack.m_252781_(Axis.f_252529_.m_252977_(200f));
        stack.m_252781_(Axis.f_252436_.m_252977_(s * -135f));
        stack.m_85837_(s * 5.6, 0.0, 0.0);
        RenderSystem.setShaderTexture(0, player.m_108560_());
        // Set only for this arm render; finally clears it even if rendering throws.
        LanceArmPoses.firstPersonArm = true;
        try {
            if (right) renderer.m_117770_(stack, event.getMultiBufferSource(), event.getPackedLight(), player);
            else renderer.m_117813_(stack, event.getMultiBufferSource(), event.getPackedLight(), player);
        } finally {
            LanceArmPoses.firstPersonArm = false;
        }
        stack.m_85849_();
    }

    /** Maps a point of the vanilla right-arm model through the vanilla first-person arm transform. */
    private static Vector3d kPoint(Vector3d c) {
        // Must stay in step with the right-side transform in renderArm, or K_FIST and K_DIR stop
        // matching the drawn arm.
        return new Matrix4d().translate(-1.0, 3.6, 3.5).rotateZ(Math.toRadians(120.0))
                .rotateX(Math.toRadians(200.0)).rotateY(Math.toRadians(-135.0)).translate(5.6, 0.0, 0.0)
                .translate(-0.3125, 0.125, 0.0).rotateZ(0.1).transformPosition(c);
    }
}
