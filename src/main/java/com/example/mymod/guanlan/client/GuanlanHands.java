/*
 * Takes over first-person hand rendering while the local player holds a Guanlan item and
 * GuanlanPresentation reports an unfinished performance. The main-hand pass is cancelled, and the
 * held stack is drawn at the pose for the current partial tick, mirrored for left-handed players.
 * The off-hand pass is hidden during some actions. When the arm presence is above 0.01, a vanilla
 * arm is drawn and rotated so that its fist lands on the pose position. The static block
 * precomputes the fist point and forearm direction inside the same mount transform that renderArm
 * applies.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanBlade;
import com.example.mymod.guanlan.GuanlanItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * First-person hands for a held Guanlan.  The blade is drawn through the item
 * renderer, and one vanilla arm is added while the phase needs it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanHands
{
    /**
     * Shoulder point in pose space; the arm is aimed from here toward the fist.
     */
    private static final Vector3d SHOULDER = new Vector3d(0.62, -1.10, 0.05);
    /**
     * How far the arm slides back along its axis when presence is 0.
     */
    private static final double ARM_TUCK = 0.55;
    /**
     * Fist point and unit forearm direction in the arm's own space after the mount transform, set
     * once in the static block.
     */
    private static final Vector3d K_FIST;
    private static final Vector3d K_DIR;
    /**
     * 45° turn about Y applied to the arm before it is aimed.
     */
    private static final Quaterniond VANILLA_ARM = new Quaterniond().rotateY(Math.toRadians(45));

    static
    {
        // Same mount as renderArm uses for the right arm, followed by a further offset and a small
        // Z turn. The fist and butt are points 9.5/16 and −2/16 along the arm's length, so K_DIR
        // runs from butt to fist.
        Matrix4d fistHold = new Matrix4d().translate(-1, 3.6, 3.5).rotateZ(Math.toRadians(120))
                .rotateX(Math.toRadians(200)).rotateY(Math.toRadians(-135))
                .translate(5.6, 0, 0).translate(-5f / 16, 2f / 16, 0).rotateZ(0.1);
        Vector3d fist = fistHold.transformPosition(new Vector3d(-1f / 16, 9.5f / 16, 0));
        Vector3d butt = fistHold.transformPosition(new Vector3d(-1f / 16, -2f / 16, 0));
        K_FIST = fist;
        K_DIR = new Vector3d(fist).sub(butt).normalize();
    }

    private GuanlanHands() { }

    @SubscribeEvent
    public static void hand(RenderHandEvent event)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !player.m_6084_() || !(player.m_21205_().m_41720_() instanceof GuanlanItem)) return;

        double now = GuanlanPresentation.now(event.getPartialTick());
        GuanlanPresentation.Performance performance = GuanlanPresentation.local();
        // With no performance, or a finished one, the event is left alone and the game draws both
        // hands as usual.
        if (performance == null || performance.finished(now)) return;
        // The off-hand pass returns here whether or not it is cancelled.
        if (event.getHand() != InteractionHand.MAIN_HAND)
        {
            // Hide the off-hand item during still, block and release actions.
            GuanlanBlade.Action action = performance.action;
            if (action == GuanlanBlade.Action.STILL || action == GuanlanBlade.Action.BLOCK_RING
                    || action == GuanlanBlade.Action.BLOCK_HEAVEN || action.isRelease())
                event.setCanceled(true);
            return;
        }

        // The main hand is always cancelled from here on, so the blade and arm below are the only
        // main-hand drawing.
        event.setCanceled(true);
        boolean rightHand = player.m_5737_() == HumanoidArm.RIGHT;
        GuanlanBlade.Pose pose = GuanlanPresentation.pose(performance, now);
        double presence = GuanlanPresentation.armPresence(performance, now);

        PoseStack stack = event.getPoseStack();
        // The unmirrored pose is still what renderArm receives, because it mirrors its own result.
        GuanlanBlade.Pose model = rightHand ? pose : GuanlanBlade.mirrored(pose);
        stack.m_85836_();
        stack.m_85837_(model.x(), model.y(), model.z());
        stack.m_252781_(new Quaternionf(model.rotation()));
        float scale = (float) model.scale();
        stack.m_85841_(scale, scale, scale);
        // Turn the blade 45° and centre its long axis on the model pivot.
        stack.m_252781_(Axis.f_252403_.m_252977_(45.0F));
        double longAxis = -0.31;
        stack.m_85837_(-longAxis, -longAxis, 0.0);
        // The NONE display context applies no display transform of its own, so the pose stack
        // alone places the item.
        minecraft.m_91291_().m_269128_(player.m_21205_(), ItemDisplayContext.NONE,
                event.getPackedLight(), OverlayTexture.f_118083_, stack, event.getMultiBufferSource(),
                minecraft.f_91073_, player.m_19879_());
        stack.m_85849_();

        // Draw the vanilla arm only while the phase needs it.
        if (!(presence > 0.01) || player.m_20145_()) return;
        // The negated presence test also skips a NaN presence. The arm is left out for an
        // invisible player or when the renderer is not a PlayerRenderer.
        if (minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)
            renderArm(stack, event, renderer, player, pose, presence, rightHand);
    }

    /** Renders the vanilla arm so that its fist meets the blade's grip. */
    private static void renderArm(PoseStack stack, RenderHandEvent event, PlayerRenderer renderer,
            AbstractClientPlayer player, GuanlanBlade.Pose pose, double presence, boolean rightHand)
    {
        Vector3d fist = pose.position();
        // Unit direction from SHOULDER to the fist, which is the line the forearm is laid along.
        Vector3d shaftDir = new Vector3d(fist).sub(SHOULDER).normalize();
        Vector3d restDir = VANILLA_ARM.transform(new Vector3d(K_DIR));
        // Turns the 45°-rotated rest direction onto the shoulder-to-fist line, applied after
        // VANILLA_ARM, so the whole arm points from the shoulder to the fist.
        Quaterniond rotation = new Quaterniond().rotationTo(restDir, shaftDir).mul(VANILLA_ARM);
        Vector3d fistOffset = rotation.transform(new Vector3d(K_FIST));
        // Shifts the arm so the rotated K_FIST lands on the pose fist, then pulls it back by
        // ARM_TUCK·(1 − presence) along the shaft: presence 1 gives no pull and 0.5 gives 0.275.
        Vector3d position = new Vector3d(fist).sub(fistOffset).sub(
                new Vector3d(shaftDir).mul(ARM_TUCK * (1 - presence)));

        float side = rightHand ? 1 : -1;
        // Mirroring across the x = 0 plane negates x and the quaternion's y and z parts, which
        // matches the mirrored blade pose.
        if (!rightHand)
        {
            position.x = -position.x;
            rotation = new Quaterniond(rotation.x, -rotation.y, -rotation.z, rotation.w);
        }

        stack.m_85836_();
        stack.m_85837_(position.x, position.y, position.z);
        stack.m_252781_(new Quaternionf(rotation));

        // Apply the same arm mount transform that was used to locate K_FIST.
        stack.m_85837_(side * -1f, 3.6, 3.5);
        stack.m_252781_(Axis.f_252403_.m_252977_(side * 120));
        stack.m_252781_(Axis.f_252529_.m_252977_(200));
        stack.m_252781_(Axis.f_252436_.m_252977_(side * -135));
        // side flips the x offsets and the Z and Y turns for the left arm.
        stack.m_85837_(side * 5.6, 0, 0);

        // The arm is drawn with the player's skin texture.
        RenderSystem.setShaderTexture(0, player.m_108560_());
        // The flag is raised only for the arm draw, and finally clears it even if the renderer
        // throws.
        GuanlanArmPoses.firstPersonArm = true;
        try
        {
            if (rightHand) renderer.m_117770_(stack, event.getMultiBufferSource(),
                    event.getPackedLight(), player);
            else renderer.m_117813_(stack, event.getMultiBufferSource(),
                    event.getPackedLight(), player);
        }
        finally { GuanlanArmPoses.firstPersonArm = false; }
        stack.m_85849_();
    }

}
