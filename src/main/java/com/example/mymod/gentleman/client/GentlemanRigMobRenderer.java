/*
 * Builds a rig-based mob renderer from one name and poses the rig from the mob's state on each
 * frame. The constructor loads the rig into Model and attaches Glow. Glow then draws the same
 * posed model again with the glow texture. The scale enlarges both the drawn model and the shadow
 * radius.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanRigMob;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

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
 * Rig-driven renderer shared by the gentleman mobs. The rig, texture and glow
 * texture are all derived from the given name.
 *
 * <p>A mob names the clip it plays through {@code animation(action())}; when
 * the rig has no such clip, the idle and walk clips are applied instead.
 */
public final class GentlemanRigMobRenderer<T extends GentlemanRigMob> extends MobRenderer<T, GentlemanRigMobRenderer.Model<T>> {

    private final ResourceLocation texture;
    private final float scale;

    public GentlemanRigMobRenderer(EntityRendererProvider.Context context, String name, float scale, float shadowRadius) {
        // The shadow radius is multiplied by the scale, so a radius of 0.5 at scale 2 gives 1.0;
        // for name "x" the rig is read from gentleman_x.json.
        super(context, new Model<>(RigLoader.load("/assets/fantasyweapons/models/entity/gentleman_" + name + ".json")), shadowRadius * scale);
        this.texture = new ResourceLocation("fantasyweapons", "textures/entity/gentleman/" + name + ".png");
        this.scale = scale;
        // The glow texture sits beside the base texture with a _glow suffix, e.g. x.png and
        // x_glow.png.
        this.m_115326_(new Glow<>(this, new ResourceLocation("fantasyweapons", "textures/entity/gentleman/" + name + "_glow.png")));
    }

    @Override
    public ResourceLocation m_5478_(T mob) {
        return texture;
    }

    /** Scales the rig uniformly. */
    @Override
    protected void m_7546_(T mob, PoseStack stack, float partialTick) {
        stack.m_85841_(scale, scale, scale);
    }

    public static final class Model<T extends GentlemanRigMob> extends HierarchicalModel<T> {

        /**
         * Scratch vector handed to every keyframe call; being static, it is shared by all Model
         * instances.
         */
        private static final Vector3f CACHE = new Vector3f();

        private final ModelPart root;
        private final Map<String, AnimationDefinition> animations;

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.animations = rig.animations();
        }

        @Override
        public ModelPart m_142109_() {
            return this.root;
        }

        @Override
        public void m_6973_(T mob, float limbSwing, float limbSwingAmount, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            // Every part is reset before any clip is applied, so offsets left from the previous
            // frame do not carry over.
            this.root.m_171331_().forEach(ModelPart::m_233569_);

            // The loop and action clocks get ageInTicks minus the mob's f_19797_ field, not the
            // full age; the seconds the mob returns are scaled by 1000 into milliseconds.
            float age = ageInTicks - mob.f_19797_;

            // When the rig has a loop clip, it is applied on every frame, beneath whichever
            // action, idle or walk clip follows.
            AnimationDefinition loop = this.animations.get("loop");
            if (loop != null) {
                KeyframeAnimations.m_232319_(this, loop, (long) (mob.loopSeconds(age) * 1000f), 1f, CACHE);
            }

            // animation may return null or a name the rig lacks; both fall through to the idle and
            // walk clips.
            String action = mob.animation(mob.action());
            AnimationDefinition actionClip = action == null ? null : this.animations.get(action);
            if (actionClip != null) {
                KeyframeAnimations.m_232319_(this, actionClip,
                        (long) (mob.actionSeconds(age) * 1000f), 1f, CACHE);
                // Returning here keeps an action clip from being mixed with the idle and walk
                // clips.
                return;
            }

            AnimationDefinition idle = this.animations.get("idle");
            if (idle != null) {
                // Ticks times 50 gives milliseconds at 20 ticks a second, so 40 ticks play the
                // idle clip at 2000 ms.
                KeyframeAnimations.m_232319_(this, idle, (long) (ageInTicks * 50f), 1f, CACHE);
            }
            AnimationDefinition walk = this.animations.get("walk");
            if (walk != null) {
                // Limb swing is measured in blocks travelled, not ticks.
                this.m_267799_(walk, limbSwing, limbSwingAmount, 2f, 2.5f);
            }
        }
    }

    private static final class Glow<T extends GentlemanRigMob> extends RenderLayer<T, Model<T>> {

        private final ResourceLocation texture;

        Glow(RenderLayerParent<T, Model<T>> parent, ResourceLocation texture) {
            super(parent);
            this.texture = texture;
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource source, int packedLight, T mob,
                            float limbSwing, float limbSwingAmount, float partialTick,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            float intensity = mob.glow(partialTick);
            // An intensity of 0.01 or less draws nothing, and so does a mob for which m_20145_ is
            // true.
            if (intensity <= 0.01f || mob.m_20145_()) {
                return;
            }
            // The posed parent model is drawn again with the glow texture and every colour channel
            // set to the intensity, so 0.5 draws it at half strength; the light value is a fixed
            // constant rather than packedLight.
            this.m_117386_().m_7695_(stack,
                    source.m_6299_(RenderType.m_110488_(this.texture)),
                    15728880, OverlayTexture.f_118083_,
                    intensity, intensity, intensity, 1f);
        }
    }
}
