/*
 * Draws the mount with a rig loaded from a JSON resource, the blessed texture and a pulsing
 * full-bright glow layer on top. On each frame the Model resets its pose and hides the parts whose
 * look is not blessed. It then plays the first matching state in this order: leap while airborne
 * more than one tick, gallop when horizontal speed exceeds GALLOP, walk while the limbs swing,
 * otherwise idle. Clip time is ageInTicks converted to milliseconds, except walking, which follows
 * limb swing instead.
 */
package com.example.mymod.mount.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.mount.MountEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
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

public final class RarestSteedRenderer extends MobRenderer<MountEntity, RarestSteedRenderer.Model> {
    /**
     * Classpath path of the rig JSON, loaded once per renderer construction into the baked layer,
     * the named animations and the part-to-look map the Model uses.
     */
    private static final String RIG = "/assets/fantasyweapons/models/entity/gentleman_steed.json";
    private static final ResourceLocation BLESSED = texture("steed_blessed");
    private static final ResourceLocation GLOW = texture("steed_blessed_glow");

    public RarestSteedRenderer(EntityRendererProvider.Context ctx) {
        // The third argument is the shadow radius.
        super(ctx, new Model(RigLoader.load(RIG)), 0.95f);
        // The glow layer draws after the base model using this same Model, so it reuses whatever
        // pose setupAnim produced for the frame.
        m_115326_(new Glow(this));
    }

    @Override
    public ResourceLocation m_5478_(MountEntity entity) {
        // The skin is fixed: every mount gets the blessed texture whatever its state.
        return BLESSED;
    }

    @Override
    protected float m_6441_(MountEntity entity) {
        // Zero turns off the sideways tip-over rotation that living-entity renderers apply while
        // the entity is dying.
        return 0f;
    }

    public static final class Model extends HierarchicalModel<MountEntity> {
        private final ModelPart root;
        private final Map<String, AnimationDefinition> animations;
        // Parts of looks other than "blessed"; hidden on every frame.
        private final List<ModelPart> otherLooks = new ArrayList<>();

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.animations = rig.animations();
            // Each entry maps a part name to a look; parts whose look differs from blessed,
            // ignoring case, are collected once here so setupAnim only has to switch them off, and
            // names that match no part are skipped.
            rig.looks().forEach((part, look) -> {
                if (!"blessed".equalsIgnoreCase(look)) {
                    child(part).ifPresent(otherLooks::add);
                }
            });
        }

        /**
         * Searches every part in the tree for one with a direct child of this name and returns
         * that child; if several parents hold the name, the first found in traversal order wins.
         */
        private Optional<ModelPart> child(String name) {
            return root.m_171331_().filter(p -> p.m_233562_(name)).findFirst().map(p -> p.m_171324_(name));
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(MountEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            // Reset to the baked pose first, because keyframe playback adds offsets onto the
            // current pose and would otherwise stack the previous frame's motion.
            root.m_171331_().forEach(ModelPart::m_233569_);
            otherLooks.forEach(p -> p.f_104207_ = false);
            // Animation time in milliseconds at 50 ms per tick, so ageInTicks 40.5 gives t = 2025.
            long t = (long) (ageInTicks * 50f);

            // Horizontal distance moved since the previous tick, in blocks per tick; above 0.2 the
            // gallop branch is chosen.
            double horiz = Math.sqrt(((entity.m_20185_() - entity.f_19854_) * (entity.m_20185_() - entity.f_19854_))
                    + ((entity.m_20189_() - entity.f_19856_) * (entity.m_20189_() - entity.f_19856_)));
            int air = entity.airborneTicks();
            if (air > 1) {
                // Leap clip time follows the airborne ticks, capped at 1300 ms.
                float pose = air - 1 + (ageInTicks - entity.f_19797_);
                play("leap", (long) Math.min(1300.0F, pose * 50.0F + 350.0F));
            } else if (horiz > GALLOP) {
                // The carriage clip is applied first and the gait clip adds onto it, since both
                // offset the same reset pose.
                play("carriage_blessed", t);
                play("gallop", t);
            } else if (limbSwingAmount > 0.05f) {
                play("carriage_blessed", t);
                AnimationDefinition walk = animations.get("walk");
                // Walk is driven by limb swing at speed 1.6 and scale 1.7; a rig with no walk clip
                // shows only the carriage in this state.
                if (walk != null) this.m_267799_(walk, limbSwing, limbSwingAmount, 1.6f, 1.7f);
            } else {
                play("idle_blessed", t);
            }
        }

        /**
         * Scratch vector shared by every Model instance, so keyframe sampling allocates nothing
         * per frame.
         */
        private static final Vector3f CACHE = new Vector3f();
        private static final double GALLOP = 0.2;
        /**
         * Unknown clip names are ignored, so a rig may omit any animation; the 1.0 plays keyframes
         * at full strength.
         */
        private void play(String name, long t) {
            AnimationDefinition a = animations.get(name);
            if (a != null) KeyframeAnimations.m_232319_(this, a, t, 1.0F, CACHE);
        }
    }

    /** Full-bright pulsing glow pass over the model. */
    private static final class Glow extends RenderLayer<MountEntity, Model> {
        Glow(RenderLayerParent<MountEntity, Model> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, MountEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.m_20145_()) return; // skipped while invisible
            // Brightness swings between 0.4 and 1.0 with a period of about 78.5 ticks (2π / 0.08).
            float pulse = 0.70f + 0.30f * (float) Math.sin(ageInTicks * 0.08f);
            // Eyes-style emissive render type over the glow texture, so this pass is not darkened
            // by world light.
            VertexConsumer out = buffer.m_6299_(RenderType.m_110488_(GLOW));
            // 0xF000F0 is the maximum packed block and sky light; the pulse scales red, green and
            // blue equally while alpha stays 1.
            this.m_117386_().m_7695_(pose, out, 0xF000F0, OverlayTexture.f_118083_, pulse, pulse, pulse, 1f);
        }
    }

    /**
     * For example, steed_blessed_glow becomes
     * fantasyweapons:textures/entity/gentleman/steed_blessed_glow.png.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("fantasyweapons", "textures/entity/gentleman/" + name + ".png");
    }
}
