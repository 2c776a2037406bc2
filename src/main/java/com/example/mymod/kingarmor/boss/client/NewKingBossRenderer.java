/*
 * Draws the king boss as a humanoid with armor, weapon and eye layers, then draws the duel effects
 * and a throne shadow after the body. CourtPoses turns the pose stack after the inherited
 * rotation, and the encounter phase sets the model's scale. Effects go through ShaderCompat's
 * deferred callback when deferral is on; otherwise they go into the FxBuffers buffer, which is
 * flushed before the shadow. While effects are active, the visibility test uses a box spanning
 * those effects instead of the king's own box.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.court.client.CourtEyesLayer;
import com.example.mymod.kingarmor.boss.court.client.CourtPoses;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NewKingBossRenderer extends MobRenderer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {

    /**
     * Kept outside the layer list because it is drawn by hand after the duel effects, in both the
     * deferred and the immediate path.
     */
    private final ThroneShadowLayer throneShadow;

    private static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/entity/new_king/court_skin.png");

    public NewKingBossRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new NewKingDuelModel(ctx.m_174023_(ModelLayers.f_171162_)), 0.58F);
        this.throneShadow = new ThroneShadowLayer(ctx);
        // Layers are added in this order: armor first, then the held weapon, then the court eyes.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_)),
                ctx.m_266367_()));
        this.m_115326_(new KingWeaponLayer(this, ctx.m_234598_()));
        this.m_115326_(new CourtEyesLayer(this));
    }

    @Override
    protected void m_7523_(NewKingBossEntity king, PoseStack poseStack,
            float ageInTicks, float rotationYaw, float partialTicks) {
        super.m_7523_(king, poseStack, ageInTicks, rotationYaw, partialTicks);
        // Runs after the inherited rotation, so the court pose is added on top of it instead of
        // replacing it.
        CourtPoses.rotate(king, poseStack);
    }

    @Override
    protected float m_6441_(NewKingBossEntity king) {
        // No tip-over rotation when dying.
        return 0.0F;
    }

    @Override
    protected void m_7546_(NewKingBossEntity king, PoseStack poseStack, float partialTicks) {
        // Uses 1.06 while the current encounter phase protects combatants and 1.1 otherwise, and
        // passes the same factor on all three axes.
        float scale = king.getEncounterPhase().protectsCombatants() ? 1.06F : 1.1F;
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    public void m_7392_(NewKingBossEntity king, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.m_7392_(king, entityYaw, partialTick, poseStack, buffer, packedLight);
        // Both branches draw the duel effects before the shadow. The deferred lambda captures king
        // and partialTick and draws with the pose and buffer it is given later.
        if (ShaderCompat.deferWorldFx()) {
            ShaderCompat.defer(poseStack, (deferredPose, deferredBuffer) -> {
                NewKingDuelVfx.render(king, deferredPose, deferredBuffer, partialTick);
                throneShadow.render(king, deferredPose, partialTick);
            });
        } else {
            // Dedicated FX buffer, flushed right after the duel effects are drawn.
            MultiBufferSource.BufferSource fx = FxBuffers.get();
            NewKingDuelVfx.render(king, poseStack, fx, partialTick);
            // The effects' buffer is flushed before the shadow is drawn, so the effect geometry is
            // submitted first. The shadow call takes no buffer here.
            fx.m_109911_();
            throneShadow.render(king, poseStack, partialTick);
        }
    }

    @Override
    public ResourceLocation m_5478_(NewKingBossEntity king) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(NewKingBossEntity king, Frustum frustum, double x, double y, double z) {
        // Duel FX can extend far beyond the king's hitbox. While they are active and the
        // king is within range, visibility is decided by the bounds of those effects.
        boolean effectsActive = king.duelMove() != RoyalDuelMove.NONE || king.hasVictoryEcho() || king.hasDuelEffects();
        // Effects count as active when a duel move is set, a victory echo exists or duel effects
        // are flagged. The m_20275_ value is compared with 160 * 160 = 25600. At or beyond that,
        // or with nothing active, the inherited test decides.
        if (effectsActive && king.m_20275_(x, y, z) < 160.0 * 160.0) {
            // The starting box is the king's m_20191_ box, widened with 34, 30 and 34 to cover
            // effects around the body.
            AABB duelBounds = king.m_20191_().m_82377_(34.0D, 30.0D, 34.0D);
            if (king.hasVictoryEcho()) {
                CompoundTag echo = king.victoryEcho();
                // The echo's stored X, Y and Z doubles give a point. A 34 by 4 by 34 box around
                // that point is folded in, so an echo away from the king still keeps him drawn.
                Vec3 p = new Vec3(echo.m_128459_("X"), echo.m_128459_("Y"), echo.m_128459_("Z"));
                duelBounds = duelBounds.m_82367_(new AABB(p, p).m_82377_(34.0D, 4.0D, 34.0D));
            }
            if (king.hasDuelEffects()) {
                // Impact, motion and every slash tag are gathered into one list, so they share the
                // same skip check and box size.
                List<CompoundTag> effectTags = new ArrayList<>();
                effectTags.add(king.duelImpact());
                effectTags.add(king.duelMotion());
                ListTag slashes = king.duelSlashes();
                for (int slash = 0; slash < slashes.size(); ++slash) effectTags.add(slashes.m_128728_(slash));
                for (CompoundTag tag : effectTags) {
                    // Tags for which m_128456_ is true add no box.
                    if (tag.m_128456_()) continue;
                    Vec3 p = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
                    // Each effect point adds a 10 by 5 by 10 box, which is smaller than the
                    // 34-wide box used for the echo.
                    duelBounds = duelBounds.m_82367_(new AABB(p, p).m_82377_(10.0D, 5.0D, 10.0D));
                }
            }
            return frustum.m_113029_(duelBounds);
        }
        return super.m_5523_(king, frustum, x, y, z);
    }
}
