/*
 * A render layer for the king boss that draws the held item from the duel model's solved pose, and
 * otherwise hands the whole call to a vanilla held-item layer built around the same parent. The
 * solved path places the item by the hand position, then the weapon basis, then the weapon scale,
 * then the weapon's own grip point, in that order, between a pose push and pop.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the held weapon for the duel model and falls back to the vanilla item layer otherwise. */
final class KingWeaponLayer
        extends RenderLayer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {
    private final ItemInHandLayer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> vanilla;

    KingWeaponLayer(RenderLayerParent<NewKingBossEntity,
            HumanoidModel<NewKingBossEntity>> parent, ItemInHandRenderer itemRenderer) {
        super(parent);
        this.vanilla = new ItemInHandLayer<>(parent, itemRenderer);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, NewKingBossEntity king,
                        float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch, float partialTicks) {
        // Only a NewKingDuelModel carries a solve. Any other model, or a null solve, takes the
        // vanilla path.
        KingChoreo.Solve solve = m_117386_() instanceof NewKingDuelModel model
                ? model.solved : null;
        if (solve != null && !king.m_21205_().m_41619_()) {
            renderSolved(king, solve, pose, buffer, light);
            return;
        }
        vanilla.m_6494_(pose, buffer, light, king, limbSwing, limbSwingAmount, ageInTicks,
                netHeadYaw, headPitch, partialTicks);
    }

    /**
     * Hand coordinates are divided by 16 to turn model pixels into blocks. The basis multiplies
     * both the position and the normal matrix so lighting follows the rotation. The item point is
     * subtracted after scaling, so the grip offset is in scaled units and lands on the hand. The
     * matching pop at the end undoes all of this.
     */
    static void renderSolved(NewKingBossEntity king, KingChoreo.Solve solve,
                             PoseStack pose, MultiBufferSource buffer, int light) {
        KingChoreo.Weapon weapon = solve.weapon();
        pose.m_85836_();
        pose.m_252880_(-solve.hand().x / 16.0F, -solve.hand().y / 16.0F,
                -solve.hand().z / 16.0F);
        Matrix3f basis = KingChoreo.weaponBasis(solve);
        pose.m_85850_().m_252922_().mul(new Matrix4f(basis));
        pose.m_85850_().m_252943_().mul(basis);
        pose.m_85841_(weapon.scale, weapon.scale, weapon.scale);
        Vector3f item = weapon.itemPoint(solve.slide());
        pose.m_252880_(-item.x, -item.y, -item.z);
        Minecraft.m_91087_().m_91291_()
                .m_269491_(king, king.m_21205_(), ItemDisplayContext.NONE, false, pose, buffer,
                        king.m_9236_(), light, OverlayTexture.f_118083_, king.m_19879_());
        pose.m_85849_();
    }
}
