/*
 * Renders the statue entity from a rig scaled by 1.4 that casts no shadow. Model resolves the
 * emblem parts once when it is built. On each frame it shows only the emblem whose name equals the
 * entity's lowercased virtue, then plays the idle clip. Glow redraws the same posed model with a
 * pulsing glow texture, with no check on the entity's state.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * The statue rig carries emblem parts named in the rig's looks map; only the
 * emblem matching the statue's virtue is drawn.
 */
public final class GentlemanStatueRenderer extends MobRenderer<GentlemanStatueEntity, GentlemanStatueRenderer.Model> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue_glow.png");

    private static final float SCALE = 1.4f;

    public GentlemanStatueRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(RigLoader.load("/assets/fantasyweapons/models/entity/gentleman_statue.json")), 0f);
        this.m_115326_(new GentlemanStatueRenderer.Glow(this));
    }

    @Override
    public ResourceLocation m_5478_(GentlemanStatueEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(GentlemanStatueEntity entity, PoseStack stack, float partialTick) {
        stack.m_85841_(SCALE, SCALE, SCALE);
    }

    /** Always drawn at full block light. */
    @Override
    protected int m_6086_(GentlemanStatueEntity entity, BlockPos pos) {
        return 15;
    }

    /** No death flip. */
    @Override
    protected float m_6441_(GentlemanStatueEntity entity) {
        return 0f;
    }

    public static final class Model extends HierarchicalModel<GentlemanStatueEntity> {

        private static final Vector3f CACHE = new Vector3f();

        private final ModelPart root;
        private final AnimationDefinition idle;
        /**
         * emblems and emblemNames are parallel lists: index i holds a one-element array with a
         * part and the emblem name that part stands for.
         */
        private final List<ModelPart[]> emblems = new ArrayList<>();
        private final List<String> emblemNames = new ArrayList<>();

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.idle = rig.animations().get("idle");
            // Looks entries whose part cannot be found are dropped from both lists together, so
            // the lists stay the same length and may be shorter than the map.
            rig.looks().forEach((partName, emblemName) ->
                    this.child(partName).ifPresent(part -> {
                        this.emblems.add(new ModelPart[] {part});
                        this.emblemNames.add(emblemName);
                    }));
        }

        /**
         * Returns the m_171324_ lookup of the name on the first part whose m_233562_ accepts that
         * name; the result is empty when no part matches.
         */
        private Optional<ModelPart> child(String name) {
            return this.root.m_171331_()
                    .filter(part -> part.m_233562_(name))
                    .findFirst()
                    .map(part -> part.m_171324_(name));
        }

        @Override
        public ModelPart m_142109_() {
            return this.root;
        }

        @Override
        public void m_6973_(GentlemanStatueEntity entity, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            this.root.m_171331_().forEach(ModelPart::m_233569_);

            // For a virtue constant COURAGE this gives "courage". The flag is set true only on
            // emblems with that exact name, so all other emblems are hidden, and two entries
            // sharing the name would both show.
            String virtue = entity.virtue().name().toLowerCase(Locale.ROOT);
            for (int i = 0; i < this.emblems.size(); i++) {
                this.emblems.get(i)[0].f_104207_ = this.emblemNames.get(i).equals(virtue);
            }

            // A rig without an idle clip leaves the statue in its reset pose; ticks times 50 gives
            // milliseconds, so 20 ticks play the clip at 1000 ms.
            if (this.idle != null) {
                KeyframeAnimations.m_232319_(this, this.idle, (long) (ageInTicks * 50f), 1f, CACHE);
            }
        }
    }

    private static final class Glow extends RenderLayer<GentlemanStatueEntity, Model> {

        Glow(RenderLayerParent<GentlemanStatueEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource source, int packedLight,
                            GentlemanStatueEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // The pulse swings between 0.4 and 1.0 as the sine runs from -1 to 1, completing one
            // cycle every 2π/0.1, about 63 ticks.
            float pulse = 0.7f + 0.3f * (float) Math.sin(ageInTicks * 0.1f);
            // The parent model is drawn again with the glow texture and each colour channel set to
            // the pulse.
            this.m_117386_().m_7695_(stack,
                    source.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_,
                    pulse, pulse, pulse, 1f);
        }
    }
}
