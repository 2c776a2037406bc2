// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.HorseModel (plain replacement; the real game can't be had here).
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Unlike the game's, there are no saddle, bridle or foal legs, and the horse never rears, eats or
 * opens its mouth.
 */
public class HorseModel<T extends AbstractHorse> extends AgeableListModel<T> {
    protected final ModelPart f_102751_;
    protected final ModelPart f_102752_;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart tail;

    public HorseModel(ModelPart root) {
        super();
        this.f_102751_ = root.m_171324_("body");
        this.f_102752_ = root.m_171324_("head_parts");
        this.rightHindLeg = root.m_171324_("right_hind_leg");
        this.leftHindLeg = root.m_171324_("left_hind_leg");
        this.rightFrontLeg = root.m_171324_("right_front_leg");
        this.leftFrontLeg = root.m_171324_("left_front_leg");
        this.tail = f_102751_.m_171324_("tail");
    }

    public static MeshDefinition m_170669_(CubeDeformation deformation) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-5.0F, -8.0F, -17.0F, 10.0F, 10.0F,
                22.0F, new CubeDeformation(0.05F)), PartPose.m_171419_(0.0F, 11.0F, 5.0F));
        PartDefinition headParts = root.m_171599_("head_parts", CubeListBuilder.m_171558_().m_171514_(0, 35).m_171481_(-2.05F, -6.0F, -2.0F, 4.0F,
                12.0F, 7.0F), PartPose.m_171423_(0.0F, 4.0F, -12.0F, ((float) Math.PI / 6F), 0.0F, 0.0F));
        PartDefinition head = headParts.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 13).m_171488_(-3.0F, -11.0F, -2.0F, 6.0F, 5.0F,
                7.0F, deformation), PartPose.f_171404_);
        headParts.m_171599_("mane", CubeListBuilder.m_171558_().m_171514_(56, 36).m_171488_(-1.0F, -11.0F, 5.01F, 2.0F, 16.0F, 2.0F, deformation),
                PartPose.f_171404_);
        headParts.m_171599_("upper_mouth", CubeListBuilder.m_171558_().m_171514_(0, 25).m_171488_(-2.0F, -11.0F, -7.0F, 4.0F, 5.0F, 5.0F,
                deformation), PartPose.f_171404_);
        root.m_171599_("left_hind_leg", CubeListBuilder.m_171558_().m_171514_(48, 21).m_171480_().m_171488_(-3.0F, -1.01F, -1.0F, 4.0F, 11.0F,
                4.0F, deformation), PartPose.m_171419_(4.0F, 14.0F, 7.0F));
        root.m_171599_("right_hind_leg", CubeListBuilder.m_171558_().m_171514_(48, 21).m_171488_(-1.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F,
                deformation), PartPose.m_171419_(-4.0F, 14.0F, 7.0F));
        root.m_171599_("left_front_leg", CubeListBuilder.m_171558_().m_171514_(48, 21).m_171480_().m_171488_(-3.0F, -1.01F, -1.9F, 4.0F, 11.0F,
                4.0F, deformation), PartPose.m_171419_(4.0F, 14.0F, -12.0F));
        root.m_171599_("right_front_leg", CubeListBuilder.m_171558_().m_171514_(48, 21).m_171488_(-1.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F,
                deformation), PartPose.m_171419_(-4.0F, 14.0F, -12.0F));
        body.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(42, 36).m_171488_(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 4.0F, deformation),
                PartPose.m_171423_(0.0F, -5.0F, 2.0F, ((float) Math.PI / 6F), 0.0F, 0.0F));
        head.m_171599_("left_ear", CubeListBuilder.m_171558_().m_171514_(19, 16).m_171488_(0.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F,
                new CubeDeformation(-0.001F)), PartPose.f_171404_);
        head.m_171599_("right_ear", CubeListBuilder.m_171558_().m_171514_(19, 16).m_171488_(-2.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F,
                new CubeDeformation(-0.001F)), PartPose.f_171404_);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> m_5607_() {
        return ImmutableList.of(f_102752_);
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return ImmutableList.of(f_102751_, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102752_.f_104203_ = ((float) Math.PI / 6F) + headPitch * ((float) Math.PI / 180F);
        // Head yaw is not limited here; the game's clamps it to 20 degrees either side of the
        // body.
        f_102752_.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        float swing = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        float opposite = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        leftHindLeg.f_104203_ = opposite;
        rightHindLeg.f_104203_ = swing;
        leftFrontLeg.f_104203_ = swing;
        rightFrontLeg.f_104203_ = opposite;
        // Only the tail's tilt follows the gait here; the game's also moves it with the gait and
        // can swing it sideways.
        tail.f_104203_ = ((float) Math.PI / 6F) + limbSwingAmount * 0.75F;
    }
}
