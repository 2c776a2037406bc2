package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the training dummy through {@code RigLoader}: body, head,
 * a spinning crossbar with a bag hanging from it, and a tabard, all
 * driven by {@link TrainingDummyMotion}.
 */
public final class TrainingDummyRenderer
	extends MobRenderer<TrainingDummyEntity,
		TrainingDummyRenderer.Model>
{
	private static final ResourceLocation TEXTURE = new ResourceLocation(
		"fantasyweapons", "textures/entity/training_dummy.png");
	private static final ResourceLocation GLOW = new ResourceLocation(
		"fantasyweapons",
		"textures/entity/training_dummy_glow.png");

	/** When set, dummies show no name tag. */
	static boolean hideNameTag;

	public TrainingDummyRenderer(EntityRendererProvider.Context ctx)
	{
		super(ctx, new Model(RigLoader.load(
			"/assets/fantasyweapons/models/entity/training_dummy.json")),
			0.6f);
		// This also replaces the entity's STRUCK hook, so the last renderer built owns it.
		m_115326_(new Glow(this));
		// route hit feedback from the entity into the client motion
		TrainingDummyEntity.STRUCK = TrainingDummyMotion::hit;
	}

	@Override
	public ResourceLocation m_5478_(TrainingDummyEntity e)
	{
		return TEXTURE;
	}

	// no name tag while the training hud is showing for this dummy
	@Override
	protected boolean m_6512_(TrainingDummyEntity e)
	{
		// Any one of the three conditions is enough to hide the tag.
		return !hideNameTag
			&& !TrainingDummyHud.showing(e.m_19879_())
			&& super.m_6512_(e);
	}

	// a brief additive whiteout on the damage beat
	@Override
	protected float m_6931_(TrainingDummyEntity e, float partialTick)
	{
		// The whiteout peaks at 0.55, right at the hit, and fades with the motion's flash.
		return TrainingDummyMotion.pose(e, partialTick).flash() * 0.55f;
	}

	// a custom name gets the default dummy name stacked above it
	@Override
	protected void m_7649_(TrainingDummyEntity e, Component text,
		PoseStack pose, MultiBufferSource buffer, int packedLight)
	{
		Component defaultName =
			Component.m_237115_("entity.fantasyweapons.training_dummy");
		// When the custom name equals the default name, only one tag is drawn.
		if (!defaultName.getString().equals(text.getString()))
		{
			// The 0.3 raise is pushed and popped so the custom name below keeps its normal height.
			pose.m_85836_();
			pose.m_85837_(0, 0.3, 0);
			super.m_7649_(e, defaultName, pose, buffer, packedLight);
			pose.m_85849_();
		}
		super.m_7649_(e, text, pose, buffer, packedLight);
	}

	public static final class Model
		extends HierarchicalModel<TrainingDummyEntity>
	{
		private final ModelPart root;
		private final ModelPart body, head, crossbar, bag, tabard;

		Model(RigLoader.Rig rig)
		{
			super(RenderType::m_110458_);
			this.root = rig.layer().m_171564_();
			// These child names must exist in the rig, or building the model fails.
			this.body = root.m_171324_("base").m_171324_("body");
			ModelPart torso = body.m_171324_("torso");
			this.head = torso.m_171324_("head");
			this.crossbar = torso.m_171324_("crossbar");
			this.bag = crossbar.m_171324_("bag");
			this.tabard = torso.m_171324_("tabard");
		}

		@Override
		public ModelPart m_142109_()
		{
			return root;
		}

		@Override
		public void m_6973_(TrainingDummyEntity entity, float limbSwing,
			float limbSwingAmount, float ageInTicks, float netHeadYaw,
			float headPitch)
		{
			// Every part is reset first, since only some rotations are set below and leftovers
			// from the last frame would stay.
			root.m_171331_().forEach(ModelPart::m_233569_);
			TrainingDummyMotion.Pose pose =
				TrainingDummyMotion.pose(entity,
					ageInTicks - entity.f_19797_);
			body.f_104203_ = pose.pitch();
			body.f_104205_ = pose.roll();
			crossbar.f_104204_ = pose.spin();
			// The bag swings with its roll sign inverted.
			bag.f_104205_ = -pose.bag();
			head.f_104203_ = pose.headPitch();
			head.f_104205_ = pose.headRoll();
			// never tilt the hem up off the legs
			tabard.f_104203_ = Math.min(0.12f, pose.tabard());
		}
	}

	/**
	 * Full-bright eyes-type glow layer with a pulsing brightness, drawn
	 * only while training is active and the dummy is visible.
	 */
	private static final class Glow
		extends RenderLayer<TrainingDummyEntity, Model>
	{
		Glow(RenderLayerParent<TrainingDummyEntity, Model> parent)
		{
			super(parent);
		}

		@Override
		public void m_6494_(PoseStack pose, MultiBufferSource buffer,
			int packedLight, TrainingDummyEntity entity,
			float limbSwing, float limbSwingAmount, float partialTick,
			float ageInTicks, float netHeadYaw, float headPitch)
		{
			if (!entity.trainingActive() || entity.m_20145_())
			{
				return;
			}
			// The brightness stays between 0.24 and 1.0.
			float wave = 0.62f
				+ 0.28f * Mth.m_14031_(ageInTicks * 0.18f)
				+ 0.10f * Mth.m_14031_(ageInTicks * 0.53f + 1f);
			VertexConsumer eye =
				buffer.m_6299_(RenderType.m_110488_(GLOW));
			// full-bright
			m_117386_().m_7695_(pose, eye, 0xF000F0,
				OverlayTexture.f_118083_, wave, wave, wave, 1f);
		}
	}
}
