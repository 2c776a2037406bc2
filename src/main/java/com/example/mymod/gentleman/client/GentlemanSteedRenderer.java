/*
 * Renders one steed entity whose look chooses its texture, the rig parts shown and the clips
 * played. The constructor loads the single rig into Model and attaches GlowLayer. Model records
 * once which parts belong to which look. On each frame it hides the parts of other looks and picks
 * clips from the entity's action and look. GlowLayer draws over the same posed model, and only for
 * the blessed look.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * One steed entity with several looks: rig parts named in the rig's looks map
 * are shown only for their look, and the clips are chosen per look and action.
 */
public final class GentlemanSteedRenderer extends MobRenderer<GentlemanSteedEntity, GentlemanSteedRenderer.Model> {

    private static final String RIG = "/assets/fantasyweapons/models/entity/gentleman_steed.json";

    private static final ResourceLocation WANDERER = texture("steed_wanderer");
    private static final ResourceLocation BLESSED = texture("steed_blessed");
    private static final ResourceLocation GLOW = texture("steed_blessed_glow");

    public GentlemanSteedRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(RigLoader.load(RIG)), 0.95f);
        this.m_115326_(new GentlemanSteedRenderer.GlowLayer(this));
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("fantasyweapons", "textures/entity/gentleman/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(GentlemanSteedEntity entity) {
        // Every look other than BLESSED falls back to the wanderer texture.
        return entity.look() == GentlemanSteedEntity.Look.BLESSED ? BLESSED : WANDERER;
    }

    /** No death flip. */
    @Override
    protected float m_6441_(GentlemanSteedEntity entity) {
        return 0f;
    }

    /** Applies the entity's rider scale when it differs from 1. */
    @Override
    protected void m_7546_(GentlemanSteedEntity entity, PoseStack stack, float partialTick) {
        float scale = entity.riderScale(partialTick);
        if (scale != 1f) {
            stack.m_85841_(scale, scale, scale);
        }
    }

    public static final class Model extends HierarchicalModel<GentlemanSteedEntity> {

        private static final Vector3f CACHE = new Vector3f();

        private final ModelPart root;
        private final Map<String, AnimationDefinition> animations;
        /**
         * Each entry pairs a part from the looks map with its look; parts not named in that map
         * are never hidden by look.
         */
        private final List<LookPart> lookParts = new ArrayList<>();

        private record LookPart(ModelPart part, GentlemanSteedEntity.Look look) {}

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.animations = rig.animations();
            // Look names are uppercased and matched to the Look constants, so "blessed" maps to
            // BLESSED. A name with no matching constant makes valueOf throw, and the model fails
            // to build. Entries whose part is missing are skipped.
            rig.looks().forEach((partName, lookName) ->
                    this.child(partName).ifPresent(part -> this.lookParts.add(
                            new LookPart(part, GentlemanSteedEntity.Look.valueOf(lookName.toUpperCase(Locale.ROOT))))));
        }

        /**
         * Returns the m_171324_ lookup of the name on the first part whose m_233562_ accepts it;
         * the result is empty when no part matches.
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
        public void m_6973_(GentlemanSteedEntity entity, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            this.root.m_171331_().forEach(ModelPart::m_233569_);

            GentlemanSteedEntity.Look look = entity.look();
            // Parts tied to the current look get their f_104207_ flag set true, and parts tied to
            // any other look get it set false.
            for (LookPart each : this.lookParts) {
                each.part().f_104207_ = each.look() == look;
            }

            // The lowercased look picks the clip variant, so WANDERER plays "carriage_wanderer" or
            // "idle_wanderer".
            String suffix = look.name().toLowerCase(Locale.ROOT);
            // ageInTicks minus the f_19797_ field goes into actionSeconds, and the seconds times
            // 1000 give milliseconds, so 1.5 seconds becomes 1500 ms. It is computed even for
            // actions that ignore it.
            long actionTime = (long) (entity.actionSeconds(ageInTicks - entity.f_19797_) * 1000f);
            // Actions 1 and 2 lay a clip over the carriage clip, 3 and 4 play a single action
            // clip, and any other value, including 0, plays the look's idle clip.
            switch (entity.action()) {
                case 1 -> {
                    play("carriage_" + suffix, (long) (ageInTicks * 50f));
                    AnimationDefinition walk = this.animations.get("walk");
                    // Walk cycle driven by limb swing.
                    if (walk != null) {
                        this.m_267799_(walk, limbSwing, limbSwingAmount, 1.6f, 1.7f);
                    }
                }
                case 2 -> {
                    play("carriage_" + suffix, (long) (ageInTicks * 50f));
                    // The gallop clip is applied after the carriage clip and runs on the action
                    // clock, while the carriage clip follows the entity's age.
                    play("gallop", actionTime);
                }
                case 3 -> play("rear", actionTime);
                case 4 -> play("leap", actionTime);
                default -> play("idle_" + suffix, (long) (ageInTicks * 50f));
            }
        }

        /**
         * Applies the named clip at a time in milliseconds, or does nothing when the rig has no
         * clip of that name.
         */
        private void play(String name, long time) {
            AnimationDefinition clip = this.animations.get(name);
            if (clip != null) {
                KeyframeAnimations.m_232319_(this, clip, time, 1f, CACHE);
            }
        }
    }

    private static final class GlowLayer extends RenderLayer<GentlemanSteedEntity, Model> {

        GlowLayer(RenderLayerParent<GentlemanSteedEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource source, int packedLight,
                            GentlemanSteedEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Nothing is drawn for any look but BLESSED, or when entity.m_20145_() is true.
            if (entity.look() != GentlemanSteedEntity.Look.BLESSED || entity.m_20145_()) {
                return;
            }
            // The pulse swings between 0.4 and 1.0, completing one cycle every 2π/0.08, about 79
            // ticks.
            float pulse = 0.7f + 0.3f * (float) Math.sin(ageInTicks * 0.08f);
            this.m_117386_().m_7695_(stack,
                    source.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_,
                    pulse, pulse, pulse, 1f);
        }
    }
}
