/*
 * Adds the glowing eye overlay to the boss's humanoid model. Each frame it re-renders the parent
 * model with the eye texture, but only for an epilogue NPC with an empty head slot, and tints it
 * with a brightness that pulses over time.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws a faint, self-lit, slowly pulsing eye texture over the model while the entity is an
 * epilogue NPC and has nothing in its head slot.
 */
public final class CourtEyesLayer extends RenderLayer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {
    private static final ResourceLocation EYES =
            new ResourceLocation("fantasyweapons", "textures/entity/new_king/court_eyes.png");

    public CourtEyesLayer(RenderLayerParent<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, NewKingBossEntity entity,
                      float limbSwing, float limbSwingAmount, float partialTick,
                      float ageInTicks, float netHeadYaw, float headPitch) {
        if (!entity.isEpilogueNpc()) return;
        // Skipped whenever the head slot holds any item, so the eyes never draw over worn
        // headgear.
        if (!entity.m_6844_(EquipmentSlot.HEAD).m_41619_()) return;
        // Two sine waves of different speeds sum around 0.62, so the brightness stays between 0.36
        // and 0.88 and never fully vanishes or saturates.
        float pulse = 0.62F + 0.20F * Mth.m_14031_(ageInTicks * 0.045F)
                + 0.06F * Mth.m_14031_(ageInTicks * 0.23F);
        // The same pulse goes to red, green and blue with alpha fixed at 1, so only brightness
        // changes and the hue stays the texture's own.
        this.m_117386_().m_7695_(pose, buffer.m_6299_(RenderType.m_110488_(EYES)),
                15728880, OverlayTexture.f_118083_,
                pulse, pulse, pulse, 1.0F);
    }
}
