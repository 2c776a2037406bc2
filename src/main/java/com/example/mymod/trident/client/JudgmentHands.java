package com.example.mymod.trident.client;

import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Replaces the first-person main hand with the drawn spear while the local
 * player holds the judgment weapon. The grip comes from the choreography's
 * held pose, and `JudgmentSpear.draw` builds the spear from it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentHands {
    private JudgmentHands() {}

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        var minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // A dead player, or one not holding the weapon, keeps the vanilla hand.
        if (player == null || !player.m_6084_() || !JudgmentPresentation.holds(player))
            return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Cancelling before the camera check hides the vanilla main hand even when viewing through
        // another entity. The off hand is never cancelled.
        event.setCanceled(true);
        // When viewing through another entity, no first-person hand is drawn.
        if (minecraft.m_91288_() != player) return;

        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        float side = right ? 1.0f : -1.0f;
        var frame = JudgmentPresentation.fpFrame(player,
                JudgmentPresentation.now(event.getPartialTick()), side);
        var held = frame.held();

        // The equip progress lowers the pommel; it is then scaled down by 16.
        float raise = event.getEquipProgress() * 9.6f;
        var pommel = cam(held.pommel()).add(0, -raise, 0).div(16.0f);
        var butt = cam(held.shaft());
        var glow = cam(held.flat());

        // Only the glow layer is swapped for its first-person type; every other type passes
        // through unchanged.
        JudgmentSpear.draw(type -> event.getMultiBufferSource().m_6299_(
                        type == JudgmentSpear.GLOW ? JudgmentSpear.FIRST_PERSON_GLOW : type),
                event.getPoseStack().m_85850_().m_252922_(),
                new Vec3(pommel.x, pommel.y, pommel.z),
                new Vec3(butt.x, butt.y, butt.z),
                new Vec3(glow.x, glow.y, glow.z),
                2.0f, 1.0f, frame.glow(), 1.0f, Vec3.f_82478_,
                JudgmentLook.spear(player.m_21205_()));
    }

    /** Viewmodel-local coordinates to the camera frame: z is flipped. */
    private static Vector3f cam(Vector3f local) {
        // Returns a new vector, so the later add and div never change the pose's own vector.
        return new Vector3f(local.x, local.y, -local.z);
    }
}
