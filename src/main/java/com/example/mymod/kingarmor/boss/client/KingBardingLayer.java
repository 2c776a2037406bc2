package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Barding drawn over a horse: the King's plate while he rides it, or sun trim on a horse whose owner is marked by
 * {@link SkillBarding}. It does not replace the horse's own texture: this layer re-renders the horse model with the
 * same pose and lays the barding on top, plus an additive glow pass.
 */
public final class KingBardingLayer extends RenderLayer<Horse, HorseModel<Horse>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/entity/new_king/king_barding.png");
    private static final ResourceLocation GLOW = new ResourceLocation("fantasyweapons",
            "textures/entity/new_king/king_barding_glow.png");
    // The sun trim, worn by horses whose owner SkillBarding marks.
    private static final ResourceLocation SUN = new ResourceLocation("fantasyweapons",
            "textures/entity/cavalry/sun_barding.png");
    private static final ResourceLocation SUN_GLOW = new ResourceLocation("fantasyweapons",
            "textures/entity/cavalry/sun_barding_glow.png");

    /** 0 = no barding, 1 = the King's, 2 = the sun trim. */
    private static int style(Horse horse) {
        // The King's barding wins over the sun trim, even when SkillBarding also marks this horse.
        if (horse.m_146895_() instanceof NewKingBossEntity) return 1;
        return SkillBarding.marked(horse.m_30722_()) ? 2 : 0;
    }

    /** True when this horse wears either barding. */
    public static boolean hidesArmor(Horse horse) {
        return style(horse) != 0;
    }

    private final HorseModel<Horse> model;

    private KingBardingLayer(RenderLayerParent<Horse, HorseModel<Horse>> parent, EntityModelSet modelSet) {
        super(parent);
        // A separate horse model is baked for the overlay so it can be posed and drawn without
        // touching the parent's model.
        this.model = new HorseModel<>(modelSet.m_171103_(ModelLayers.f_171187_));
    }

    @Override
    public void m_6494_(PoseStack stack, MultiBufferSource buffer, int packedLight, Horse horse, float limbSwing,
                        float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        int style = style(horse);
        // Nothing is drawn for an unbarded horse, or when m_20145_ is true.
        if (style == 0 || horse.m_20145_()) {
            return;
        }
        // Copying the parent's state, then preparing and animating, must come before rendering so
        // the barding matches the horse's pose.
        this.m_117386_().m_102624_(this.model);
        this.model.m_6839_(horse, limbSwing, limbSwingAmount, partialTicks);
        this.model.m_6973_(horse, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        this.model.m_7695_(stack, buffer.m_6299_(RenderType.m_110458_(style == 1 ? TEXTURE : SUN)),
                packedLight, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        // 0xF000F0 is full block and sky light, so the glow pass ignores world lighting.
        this.model.m_7695_(stack, buffer.m_6299_(RenderType.m_110488_(style == 1 ? GLOW : SUN_GLOW)), 0xF000F0,
                OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    static void addTo(EntityRenderersEvent.AddLayers event) {
        LivingEntityRenderer<Horse, HorseModel<Horse>> horseRenderer = event.getRenderer(EntityType.f_20457_);
        // The layer is added only when a horse renderer is registered.
        if (horseRenderer != null) {
            horseRenderer.m_115326_(new KingBardingLayer(horseRenderer, event.getEntityModels()));
        }
    }
}
