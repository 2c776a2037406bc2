// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.TridentModel (plain replacement; the real game can't be had here).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class TridentModel extends Model {
    public static final ResourceLocation f_103916_ = new ResourceLocation("textures/entity/trident.png");
    private final ModelPart root;

    public TridentModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.root = root;
    }

    public static LayerDefinition m_173570_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition pole = root.m_171599_("pole", CubeListBuilder.m_171558_().m_171514_(0, 6).m_171481_(-0.5F, 2.0F, -0.5F, 1.0F, 25.0F, 1.0F),
                PartPose.f_171404_);
        pole.m_171599_("base", CubeListBuilder.m_171558_().m_171514_(4, 0).m_171481_(-1.5F, 0.0F, -0.5F, 3.0F, 2.0F, 1.0F), PartPose.f_171404_);
        pole.m_171599_("left_spike", CubeListBuilder.m_171558_().m_171514_(4, 3).m_171481_(-2.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F), PartPose.f_171404_);
        pole.m_171599_("middle_spike", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F), PartPose.f_171404_);
        pole.m_171599_("right_spike", CubeListBuilder.m_171558_().m_171514_(4, 3).m_171480_().m_171481_(1.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue,
                        float alpha) {
        root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
