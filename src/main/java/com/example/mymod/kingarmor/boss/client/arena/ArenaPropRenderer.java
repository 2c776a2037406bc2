/*
 * Draws arena prop entities from one statue rig, with an extra pass that shows parts only when
 * their look matches the entity's kind. The constructor loads the rig into a Model and adds the
 * Glow layer. Per frame, the DAIS kind is dropped before anything is drawn. Other kinds are scaled
 * in by age. The model then resets its parts, sets emblem visibility from the kind name and plays
 * the idle animation. Glow redraws that same posed model with the glow texture.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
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
 * The Gentleman's arena props, drawn from one shared statue rig.
 *
 * <p>Each entity shows only the emblem parts whose look matches its kind, with an emissive glow
 * layer on top. The dais is not drawn as an entity.
 */
public final class ArenaPropRenderer extends MobRenderer<ArenaPropEntity, ArenaPropRenderer.Model> {

    /**
     * Every kind gets this one texture; kinds differ only in which emblem parts are visible.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue.png");
    /** Emissive layer, drawn at full brightness. */
    private static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue_glow.png");

    /** Full-grown size of a prop. */
    private static final float SCALE = 0.95f;

    public ArenaPropRenderer(EntityRendererProvider.Context ctx) {
        // The rig is loaded once per renderer, and its single Model is reused for every prop, so
        // all per-entity differences must be set again each frame.
        super(ctx, new Model(RigLoader.load("/assets/fantasyweapons/models/entity/gentleman_statue.json")), 0f);
        m_115326_(new Glow(this));
    }

    /** Emissive overlay on top of the model. */
    private static final class Glow extends RenderLayer<ArenaPropEntity, Model> {
        Glow(RenderLayerParent<ArenaPropEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, ArenaPropEntity e,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // Full-bright with a slow pulse.
            float b = 0.75f + 0.25f * (float) Math.sin(ageInTicks * 0.12f);
            // Passes 15728880 in place of the light argument, so the world light around the prop
            // has no effect on this pass.
            m_117386_().m_7695_(pose,
                    buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_, b, b, b, 1f);
        }
    }

    @Override
    public void m_7392_(ArenaPropEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The dais is not drawn as an entity.
        if (entity.kind() == ArenaPropEntity.Kind.DAIS) return;
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(ArenaPropEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(ArenaPropEntity entity, PoseStack pose, float partialTickTime) {
        // Grows in over the first ten ticks.
        float rise = Math.min(1f, (entity.f_19797_ + partialTickTime) / 10f);
        // Smoothstep easing. At 2.5 ticks, rise goes from 0.25 to 0.156, so s = 0.95 × (0.4 +
        // 0.094) ≈ 0.47. Size starts at 0.38 and reaches 0.95 from tick 10 on.
        rise = rise * rise * (3f - 2f * rise);
        float s = SCALE * (0.4f + 0.6f * rise);
        pose.m_85841_(s, s, s);
    }

    @Override
    protected int m_6086_(ArenaPropEntity entity, BlockPos pos) {
        // Always fully block-lit.
        return 15;
    }

    @Override
    protected float m_6441_(ArenaPropEntity entity) {
        return 0f;
    }

    @Override
    protected boolean m_6512_(ArenaPropEntity entity) {
        return false;
    }

    /**
     * The whole statue rig; parts named in the rig's looks are shown only on entities of the
     * matching kind.
     */
    public static final class Model extends HierarchicalModel<ArenaPropEntity> {

        /**
         * One scratch vector shared by every animation call rather than a new one per frame.
         */
        private static final Vector3f CACHE = new Vector3f();

        private final ModelPart root;
        private final AnimationDefinition idle;
        private final List<ModelPart> emblems = new ArrayList<>();
        private final List<String> emblemNames = new ArrayList<>();

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.idle = rig.animations().get("idle");
            // A look whose part is not found is dropped. The two lists are only ever added to
            // together, so index i in each refers to the same emblem.
            rig.looks().forEach((part, emblem) -> child(part).ifPresent(p -> {
                emblems.add(p);
                emblemNames.add(emblem);
            }));
        }

        private Optional<ModelPart> child(String name) {
            return root.m_171331_()
                    .filter(p -> p.m_233562_(name))
                    .findFirst()
                    .map(p -> p.m_171324_(name));
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(ArenaPropEntity e, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Runs on every part first because the one Model carries the last entity's state into
            // the next draw.
            root.m_171331_().forEach(ModelPart::m_233569_);

            // Uses the ROOT locale so the lowercase name does not depend on the user's locale. For
            // example, DAIS becomes "dais". A look name that matches no kind leaves its part
            // hidden on every entity.
            String kind = e.kind().name().toLowerCase(Locale.ROOT);
            for (int i = 0; i < emblems.size(); i++) {
                emblems.get(i).f_104207_ = emblemNames.get(i).equals(kind);
            }

            // A rig with no "idle" animation leaves the parts as they were after the reset.
            if (idle != null) {
                // Looped by age, converted from ticks to milliseconds.
                KeyframeAnimations.m_232319_(this, idle, (long) (ageInTicks * 50), 1f, CACHE);
            }
        }
    }
}
