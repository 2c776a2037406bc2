/*
 * Takes over first-person hand rendering while SiegebreakerPoses.holds is true. The main hand is
 * always cancelled, and the hammer is drawn from the current frame's pommel, haft and face points,
 * flipped into camera space. The off hand is cancelled only when the pose gives it a position.
 */
package com.example.mymod.siegebreaker.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * 第一人称：主手不画原版，按动画帧自己画战锤；副手在姿势要它让位时不画。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SiegebreakerHands {

    private SiegebreakerHands() {
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !SiegebreakerPoses.holds(player)) return;
        double now = SiegebreakerPresentation.now(event.getPartialTick());
        // The ±1 sign lets fpFrame mirror the frame for a left main arm.
        float right = player.m_5737_() == HumanoidArm.RIGHT ? 1f : -1f;
        SiegebreakerPresentation.FpFrame fp = SiegebreakerPresentation.fpFrame(player.m_19879_(), now, right);

        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // 副手：姿势里副手有位置时不画原版
            if (fp.pose().off() >= 0f) event.setCanceled(true);
            return;
        }
        event.setCanceled(true);
        PoseStack pose = event.getPoseStack();
        // 换武器时的下沉跟着原版的装备进度走
        float equip = event.getEquipProgress();
        Vector3f sling = cam(fp.pommel());
        // Equip progress 0–1 lowers only the pommel, by up to 9.6 units. The haft and face points
        // do not move.
        sling.y -= equip * 9.6f;
        // The push here and the pop after drawing keep the rig's transforms out of the rest of the
        // hand rendering.
        pose.m_85836_();
        SiegebreakerRig.place(pose, sling, cam(fp.haft()), cam(fp.face()), SiegebreakerChoreo.FP_SCALE);
        SiegebreakerRig.draw(pose, event.getMultiBufferSource(), event.getPackedLight(), fp.headSpeed() * 2.5f,
                SiegebreakerLayer.glow(player, now));
        pose.m_85849_();
    }

    /** 翻转 Z 轴，换到相机空间。 */
    private static Vector3f cam(Vector3f v) {
        // Builds a new vector, so the frame's own points are left unchanged.
        return new Vector3f(v.x, v.y, -v.z);
    }

}
