/*
 * Renders a champion's head-slot banner as a standard at his back, built from the "pole", "bar"
 * and "flag" children of a baked model layer. Every piece is placed relative to the body part, so
 * the standard follows the body's pose. The flag also rotates with walking speed, an idle sway and
 * the body's pitch. The parts are reused each frame, so each one is reset before it is posed and
 * drawn.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;

/**
 * Draws a champion's head-slot {@link BannerItem} as a standard on a pole at his back.
 */
public final class ChampionStandardLayer<T extends Mob, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Looked up once in the constructor and reused on every render.
     */
    private final ModelPart flag;
    private final ModelPart pole;
    private final ModelPart bar;

    // Offsets in model pixels: depth behind the body, top of the standard, and the pole's foot.
    private static final float BACK = 4.6f;
    private static final float TOP = -21f;
    private static final float FOOT = 11f;

    public ChampionStandardLayer(RenderLayerParent<T, M> parent, EntityRendererProvider.Context ctx) {
        super(parent);
        ModelPart root = ctx.m_174023_(ModelLayers.f_171264_);
        this.flag = root.m_171324_("flag");
        this.pole = root.m_171324_("pole");
        this.bar = root.m_171324_("bar");
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, T mob,
                        float limbAge, float limbSpeed, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Non-champions, and mobs hidden by LegionArts or m_20145_, draw no standard.
        if (!(mob instanceof OldKingdomLegionEntity legion) || !legion.isChampion() || mob.m_20145_() || LegionArts.hidden(mob))
            return;
        ItemStack headgear = mob.m_6844_(EquipmentSlot.HEAD);
        // Any head item that is not a BannerItem draws nothing.
        if (!(headgear.m_41720_() instanceof BannerItem standard)) return;
        // The pattern list built from the item and the stack is what the banner renderer draws on
        // the flag.
        List<Pair<Holder<BannerPattern>, DyeColor>> patterns = BannerBlockEntity.m_58484_(standard.m_40545_(),
                BannerBlockEntity.m_58487_(headgear));

        // Everything follows the body.
        ModelPart body = this.m_117386_().f_102810_;
        // This outer push puts everything after it into body space, and it is popped at the very
        // end.
        poseStack.m_85836_();
        body.m_104299_(poseStack);
        VertexConsumer cloth = ModelBakery.f_119224_.m_119194_(buffer, RenderType::m_110446_);
        int overlay = OverlayTexture.f_118083_;
        float poleScale = 0.7619048f; // heel sits at model y 11
        poseStack.m_85836_();
        // The pole is lowered by FOOT minus 12 times its y scale: 11 − 12 × 0.7619 ≈ 1.857 pixels.
        poseStack.m_252880_(0, (FOOT - 12f * poleScale) / 16f, BACK / 16f);
        poseStack.m_85841_(0.60f, poleScale, 0.60f);
        resetPart(pole);
        pole.m_104301_(poseStack, cloth, light, overlay);
        poseStack.m_85849_();
        poseStack.m_85836_();
        // The cross bar sits at −5.5 pixels in y, at the same depth as the pole.
        poseStack.m_252880_(0, -0.34375f, BACK / 16f);
        poseStack.m_85841_(0.55f, 0.50f, 0.50f);
        resetPart(bar);
        bar.m_104301_(poseStack, cloth, light, overlay);
        poseStack.m_85849_();

        // The flag swings back with walking speed, sways idly and counters the body's pitch.
        float stride = Mth.m_14036_(mob.f_267362_.m_267711_(partialTick), 0f, 1f);
        // The m_19879_ value shifts the sway phase per mob, so neighbouring standards do not move
        // in step.
        float sway = (float) Math.sin(ageInTicks * 0.11f + mob.m_19879_() * 0.7f);
        resetPart(flag);
        // For example, standing still with zero sway and zero body pitch gives 0.05, while a full
        // stride with body pitch 0.2 gives 0.05 + 0.75 − 0.14 = 0.66. The result is held within
        // −0.25 to 1.10.
        flag.f_104203_ = Mth.m_14036_(0.05f + 0.05f * sway + 0.75f * stride
                - 0.70f * body.f_104203_, -0.25f, 1.10f);
        // A small roll wobble of up to ±0.035 at a separate frequency and phase.
        flag.f_104205_ = 0.035f * (float) Math.sin(ageInTicks * 0.17f + mob.m_19879_());
        poseStack.m_85836_();
        // 0.39375 blocks is 6.3 pixels, deeper than the pole's BACK of 4.6.
        poseStack.m_252880_(0, (TOP + 0.5f) / 16f, 0.39375f);
        poseStack.m_85841_(0.5f, 0.5f, 0.5f);
        BannerRenderer.m_112065_(poseStack, buffer, light, overlay, flag,
                ModelBakery.f_119224_, true, patterns);
        poseStack.m_85849_();
        // Closes the body-space push opened before the pole.
        poseStack.m_85849_();
    }

    // Clears any pose left on the shared banner part.
    private static void resetPart(ModelPart part) {
        part.f_104202_ = 0; part.f_104201_ = 0; part.f_104200_ = 0;
        part.f_104205_ = 0; part.f_104204_ = 0; part.f_104203_ = 0;
        part.f_233555_ = 1; part.f_233554_ = 1; part.f_233553_ = 1;
    }
}
