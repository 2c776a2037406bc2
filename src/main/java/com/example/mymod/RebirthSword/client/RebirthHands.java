/*
 * Replaces the vanilla first-person main hand with a sheath and a sword while the player holds the
 * weapon. Both props are posed from a single RebirthPresentation frame, and each vector is
 * converted to camera space by cam. Each prop is placed and drawn inside its own push/pop pair,
 * and the effects are drawn last.
 */
package com.example.mymod.RebirthSword.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Replaces the first-person hands with the sword and sheath while the weapon is held. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthHands {
    private RebirthHands() {
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !RebirthPresentation.holds(mc.f_91074_)) return;
        // Off-hand events return before the cancel, so the off hand still renders normally.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // The vanilla hand is always hidden, but the sword is drawn only when viewing from the player.
        event.setCanceled(true);
        if (mc.m_91288_() != mc.f_91074_) return;
        double now = RebirthPresentation.now(event.getPartialTick());
        // Mirrors the layout for left-handed players: +1 for the right arm and -1 for the left.
        float dom = mc.f_91074_.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        RebirthPresentation.FpFrame f = RebirthPresentation.fpFrame(mc.f_91074_, now, dom);
        PoseStack pose = event.getPoseStack();
        // Equip progress lowers the props.
        float forward = event.getEquipProgress() * 9.6F;
        Vector3f mouth = cam(f.mouth()).add(0, -forward, 0);
        Vector3f main = cam(f.axis());
        // The push/pop pair keeps the sheath's placement transform from carrying over into the
        // sword's placement.
        pose.m_85836_();
        RebirthRig.place(pose, mouth, main, cam(RebirthChoreo.restingFlat(f.axis(), 180 * dom)), 0.9F);
        RebirthRig.drawSheath(pose, event.getMultiBufferSource(), event.getPackedLight());
        pose.m_85849_();

        Vector3f off = cam(f.grip()).add(0, -forward, 0);
        pose.m_85836_();
        RebirthRig.place(pose, off, cam(f.blade()), cam(f.flat()), 0.9F);
        RebirthRig.drawSword(pose, event.getMultiBufferSource(), event.getPackedLight(), f.glow());
        pose.m_85849_();
        // Effects get the same lowering offset, so they follow the props during equip.
        RebirthFx.firstPerson(pose, event.getMultiBufferSource(), mc.f_91074_, f, now, dom, forward);
    }

    /** Flips Z to convert into camera space. */
    static Vector3f cam(Vector3f v) {
        // Returns a new vector, so the frame's vectors are left unchanged.
        return new Vector3f(v.x, v.y, -v.z);
    }
}
