/*
 * Draws the sword in first person in place of the vanilla hand. It takes a camera-space frame from
 * TianshuPresentation, mirrored by the main arm's side. It flips z, drops the grip by equip
 * progress, and places and draws the rig. The blade effects are then drawn with the same side and
 * drop.
 */
package com.example.mymod.tianshu.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.RenderHandEvent;

import org.joml.Vector3f;

/** First-person rendering of the Tianshu Edict Sword and its blade effects. */
final class TianshuHands {

    private TianshuHands() {}

    static void render(RenderHandEvent event, AbstractClientPlayer player) {
        double now = TianshuPresentation.now(event.getPartialTick());
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        TianshuPresentation.FpFrame frame = TianshuPresentation.fpFrame(player.m_19879_(), now, right ? 1f : -1f);

        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // Hide the off hand once the pose leans on both hands.
            if (frame.pose().two() > 0.35f) event.setCanceled(true);
            return;
        }
        // Cancelling stops vanilla from drawing the main hand, so only the rig below appears.
        event.setCanceled(true);
        PoseStack pose = event.getPoseStack();

        Vector3f grip = cam(frame.grip());
        Vector3f blade = cam(frame.blade());
        Vector3f flat = cam(frame.flat());
        // Equip progress lowers the grip, for example 0.5 lowers it by 4.8. The same kick is
        // passed to the blade effects so they follow the sword.
        float kick = event.getEquipProgress() * 9.6f;
        grip.y -= kick;

        pose.m_85836_();
        TianshuSwordRig.place(pose, grip, blade, flat, 1.35f);
        TianshuSwordRig.draw(pose, event.getMultiBufferSource(), event.getPackedLight(), player.m_19879_());
        pose.m_85849_();
        TianshuBladeFx.firstPerson(pose, event.getMultiBufferSource(), player.m_19879_(), now,
                right ? 1f : -1f, kick);
    }

    private static Vector3f cam(Vector3f v) {
        return new Vector3f(v.x, v.y, -v.z);
    }

}
