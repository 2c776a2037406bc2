package com.example.mymod.glaive.client;

import com.example.mymod.glaive.appearance.GlaiveLook;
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
 * First-person glaive rendering. While the player holds a glaive, the vanilla
 * main-hand render is replaced by the glaive rig and its trail; the offhand is
 * hidden while the pose's {@code off} value is non-negative.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveHands {
    private GlaiveHands() {}

    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        AbstractClientPlayer player = mc.f_91074_;
        if (player == null || !GlaivePoses.holds(player)) return;
        double now = GlaivePresentation.now(e.getPartialTick());
        // Mirrors the rig for left-handed players.
        float dir = player.m_5737_() == HumanoidArm.RIGHT ? 1f : -1f;
        GlaivePresentation.FpFrame frame = GlaivePresentation.fpFrame(player.m_19879_(), now, dir);
        // For the offhand this handler never draws; it only decides whether to hide the vanilla
        // render.
        if (e.getHand() != InteractionHand.MAIN_HAND) {
            // Hide the offhand while the pose marks it as off.
            if (frame.pose().off() >= 0f) e.setCanceled(true);
            return;
        }
        // Vanilla main-hand rendering is always replaced while a glaive is held.
        e.setCanceled(true);
        PoseStack pose = e.getPoseStack();
        // Lower the rig's butt anchor with the vanilla equip progress.
        float lowered = e.getEquipProgress() * 12f;
        Vector3f ground = cam(frame.butt());
        ground.y -= lowered;
        // The push and pop keep the rig transform off the pose that the trails receive.
        pose.m_85836_();
        GlaiveRig.place(pose, ground, cam(frame.haft()), cam(frame.edge()), 0.62f);
        int c = GlaiveLook.unpack(GlaiveLook.of(player), 0);
        GlaiveRig.draw(pose, e.getMultiBufferSource(), e.getPackedLight(),
                frame.bladeSpeed() * 2f, c, frame.bladeSpeed() / 40f, now);
        pose.m_85849_();
        GlaiveTrails.firstPerson(pose, e.getMultiBufferSource(), player, now,
                dir);
    }

    /** Rig coordinates to camera space, with Z mirrored. */
    static Vector3f cam(Vector3f rigV) {
        // Returns a new vector, so lowering the butt anchor never alters the frame's own value.
        return new Vector3f(rigV.x, rigV.y, -rigV.z);
    }
}
