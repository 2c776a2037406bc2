// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.ParrotModel (plain replacement; the real game can't be had here).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.animal.Parrot;

public class ParrotModel extends HierarchicalModel<Parrot> {
    private final ModelPart root;
    private final ModelPart head;

    public ParrotModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
    }

    public static LayerDefinition m_103445_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(2, 8).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 6.0F, 3.0F),
                PartPose.m_171423_(0.0F, 16.5F, -3.0F, 0.4937F, 0.0F, 0.0F));
        root.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(22, 1).m_171481_(-1.5F, -1.0F, -1.0F, 3.0F, 4.0F, 1.0F),
                PartPose.m_171423_(0.0F, 21.07F, 1.16F, 1.015F, 0.0F, 0.0F));
        root.m_171599_("left_wing", CubeListBuilder.m_171558_().m_171514_(19, 8).m_171481_(-0.5F, 0.0F, -1.5F, 1.0F, 5.0F, 3.0F),
                PartPose.m_171423_(1.5F, 16.94F, -2.76F, -0.6981F, -(float) Math.PI, 0.0F));
        root.m_171599_("right_wing", CubeListBuilder.m_171558_().m_171514_(19, 8).m_171481_(-0.5F, 0.0F, -1.5F, 1.0F, 5.0F, 3.0F),
                PartPose.m_171423_(-1.5F, 16.94F, -2.76F, -0.6981F, -(float) Math.PI, 0.0F));
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(2, 2).m_171481_(-1.0F, -1.5F, -1.0F, 2.0F, 3.0F, 2.0F),
                PartPose.m_171419_(0.0F, 15.69F, -2.76F));
        head.m_171599_("head2", CubeListBuilder.m_171558_().m_171514_(10, 0).m_171481_(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F),
                PartPose.m_171419_(0.0F, -2.0F, -1.0F));
        head.m_171599_("beak1", CubeListBuilder.m_171558_().m_171514_(11, 7).m_171481_(-0.5F, -1.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171419_(0.0F, -0.5F, -1.5F));
        head.m_171599_("beak2", CubeListBuilder.m_171558_().m_171514_(16, 7).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171419_(0.0F, -1.75F, -2.45F));
        head.m_171599_("feather", CubeListBuilder.m_171558_().m_171514_(2, 18).m_171481_(0.0F, -4.0F, -2.0F, 0.0F, 5.0F, 4.0F),
                PartPose.m_171423_(0.0F, -2.15F, 0.15F, -0.2214F, 0.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(14, 18).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171423_(1.0F, 22.0F, -1.05F, -0.0299F, 0.0F, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(14, 18).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171423_(-1.0F, 22.0F, -1.05F, -0.0299F, 0.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Only the head turns in this stub, from pitch and yaw given in degrees and converted to
     * radians. The game's ParrotModel also animates the wings, legs, tail, body and feather by the
     * parrot's state, such as flying, sitting, standing or dancing to a jukebox.
     */
    @Override
    public void m_6973_(Parrot entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
    }
}
