/*
 * Draws the mount as a vanilla horse model wearing a black coat, scaled by 1.1, with two extra
 * layers added in the constructor. The Barding layer draws a second horse model twice over the
 * same pose: once with the world light and once fullbright. The Daisy layer places a flower item
 * on the head. Model exposes the head part so the flower can follow it. Both layers skip the
 * entity whenever daisy.m_20145_() is true.
 */
package com.example.mymod.mount.client;

import com.example.mymod.mount.MountEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Little Daisy: the black coat of a horse in the Sun Barding, a flower between
 * the ears, and the barding's glow drawn in a pass of its own.
 */
public final class DaisyRenderer extends AbstractHorseRenderer<MountEntity, DaisyRenderer.Model> {

    /**
     * A vanilla texture path. m_5478_ returns it for every entity, so every instance gets the same
     * black coat.
     */
    private static final ResourceLocation COAT =
            new ResourceLocation("textures/entity/horse/horse_black.png");
    /**
     * The barding's base and glow textures sit in the "fantasyweapons" namespace and are drawn
     * over the same geometry, with the glow drawn second.
     */
    private static final ResourceLocation BARDING =
            new ResourceLocation("fantasyweapons", "textures/entity/cavalry/sun_barding.png");
    private static final ResourceLocation BARDING_GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/cavalry/sun_barding_glow.png");

    public DaisyRenderer(EntityRendererProvider.Context context) {
        // The 1.1F goes to the horse renderer's scale, so the whole body, and the layers with it,
        // are drawn a tenth larger.
        super(context, new Model(context.m_174023_(ModelLayers.f_171186_)), 1.1F);
        // Layers render in the order they are added, so the barding is drawn before the flower.
        this.m_115326_(new Barding(this, new Model(context.m_174023_(ModelLayers.f_171187_))));
        this.m_115326_(new Daisy(this));
    }

    /**
     * The renderer has no per-entity texture choice; the coat never varies.
     */
    @Override
    public ResourceLocation m_5478_(MountEntity daisy) {
        return COAT;
    }

    /** The vanilla horse model, with its head exposed for the flower layer. */
    public static final class Model extends HorseModel<MountEntity> {
        Model(ModelPart root) {
            super(root);
        }

        /**
         * The head part is protected in the vanilla model; this accessor is how the Daisy layer
         * reaches it to copy its transform.
         */
        ModelPart head() {
            return this.f_102752_;
        }
    }

    /** The barding: one lit pass, and one that glows over it. */
    private static final class Barding extends RenderLayer<MountEntity, Model> {

        /**
         * This is a separate model instance from the parent's. It is the one drawn here, and the
         * parent only copies its pose into it.
         */
        private final Model model;

        Barding(RenderLayerParent<MountEntity, Model> parent, Model model) {
            super(parent);
            this.model = model;
        }

        @Override
        public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light,
                            MountEntity daisy, float p_model, float p_limb, float partial,
                            float ageTicks, float headY, float headX) {
            // When this is true, neither barding pass is drawn. Daisy makes the same check, so the
            // two layers vanish together.
            if (daisy.m_20145_()) {
                return;
            }
            // Copying the parent model's properties first keeps the barding in step with the body
            // before its own animation runs.
            this.m_117386_().m_102624_(this.model);
            // The same limb, age and head arguments the body received are reused here, so the
            // barding's legs and head line up exactly with the horse's.
            this.model.m_6839_(daisy, p_model, p_limb, partial);
            this.model.m_6973_(daisy, p_model, p_limb, ageTicks, headY, headX);
            // The first pass uses the packed light passed in, so it darkens with its surroundings.
            // The glow pass that follows ignores that light.
            this.model.m_7695_(poses, buffers.m_6299_(RenderType.m_110458_(BARDING)),
                    light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            // fullbright layer on top
            this.model.m_7695_(poses, buffers.m_6299_(RenderType.m_110488_(BARDING_GLOW)),
                    15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /** A flower, carried between the horse's ears. */
    private static final class Daisy extends RenderLayer<MountEntity, Model> {

        /**
         * Built once and shared by every render call. Nothing modifies it.
         */
        private static final ItemStack FLOWER = new ItemStack(Items.f_41948_);

        Daisy(RenderLayerParent<MountEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light,
                            MountEntity daisy, float p_model, float p_limb, float partial,
                            float ageTicks, float headY, float headX) {
            if (daisy.m_20145_()) {
                return;
            }
            // Saves the pose so that the head transform, offset, rotations and scale are undone at
            // the restore below and don't leak into later layers.
            poses.m_85836_();
            // Applying the head part's transform makes the flower turn and nod with the head.
            this.m_117386_().head().m_104299_(poses);
            // between the ears
            poses.m_252880_(0.19375F, -0.45F, -0.35F);
            // Each rotation acts in the frame left by the previous one, so swapping the 90° and
            // 180° turns would change the flower's orientation.
            poses.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            poses.m_252781_(Axis.f_252403_.m_252977_(180.0F));
            // Shrinks the item to 0.34 of its size on every axis.
            poses.m_85841_(0.34F, 0.34F, 0.34F);
            // The flower uses the entity's light and is drawn in the FIXED display context. The
            // level and the entity's id are passed to the item renderer.
            Minecraft.m_91087_().m_91291_().m_269128_(FLOWER, ItemDisplayContext.FIXED,
                    light, OverlayTexture.f_118083_, poses, buffers, daisy.m_9236_(), daisy.m_19879_());
            poses.m_85849_();
        }
    }
}
