// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.EntityModelSet (plain replacement; the real game can't be had here).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ParrotModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The baked model layers: the vanilla layers the mod uses, plus the ones registered through Forge's event. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * The map is filled once, here, with this fixed handful of layers. The game's EntityModelSet
     * instead rebuilds it on resource reload with every vanilla layer plus the Forge-registered
     * ones.
     */
    public EntityModelSet() {
        roots.put(ModelLayers.f_171162_, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64));
        roots.put(ModelLayers.f_171166_, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64));
        roots.put(ModelLayers.f_171164_, LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171165_, LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171236_, SkeletonModel.m_170645_());
        roots.put(ModelLayers.f_171238_, LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171239_, LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171186_, LayerDefinition.m_171565_(HorseModel.m_170669_(CubeDeformation.f_171458_), 64, 64));
        roots.put(ModelLayers.f_171187_, LayerDefinition.m_171565_(HorseModel.m_170669_(new CubeDeformation(0.1F)), 64, 64));
        roots.put(ModelLayers.f_171203_, ParrotModel.m_103445_());
        roots.put(ModelLayers.f_171255_, TridentModel.m_173570_());
        roots.put(ModelLayers.f_171182_, goat());
        roots.put(ModelLayers.f_171264_, banner());
    }

    private static LayerDefinition goat() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(34, 46).m_171481_(-3.0F, -4.0F, -8.0F, 5.0F, 7.0F, 10.0F),
                PartPose.m_171423_(1.0F, 14.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        head.m_171599_("left_horn", CubeListBuilder.m_171558_().m_171514_(12, 55).m_171481_(-0.01F, -16.0F, -10.0F, 2.0F, 7.0F, 2.0F), PartPose.f_171404_);
        head.m_171599_("right_horn", CubeListBuilder.m_171558_().m_171514_(12, 55).m_171481_(-2.99F, -16.0F, -10.0F, 2.0F, 7.0F, 2.0F), PartPose.f_171404_);
        head.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(34, 46).m_171481_(-3.0F, -4.0F, -8.0F, 5.0F, 7.0F, 10.0F),
                PartPose.m_171423_(0.0F, -8.0F, -8.0F, 0.9599F, 0.0F, 0.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(1, 1).m_171481_(-4.0F, -17.0F, -7.0F, 9.0F, 11.0F, 16.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        root.m_171599_("left_hind_leg", CubeListBuilder.m_171558_().m_171514_(36, 29).m_171481_(0.0F, 4.0F, 0.0F, 3.0F, 6.0F, 3.0F), PartPose.m_171419_(1.0F, 14.0F, 4.0F));
        root.m_171599_("right_hind_leg", CubeListBuilder.m_171558_().m_171514_(49, 29).m_171481_(0.0F, 4.0F, 0.0F, 3.0F, 6.0F, 3.0F), PartPose.m_171419_(-3.0F, 14.0F, 4.0F));
        root.m_171599_("left_front_leg", CubeListBuilder.m_171558_().m_171514_(49, 2).m_171481_(0.0F, 0.0F, 0.0F, 3.0F, 10.0F, 3.0F), PartPose.m_171419_(1.0F, 14.0F, -6.0F));
        root.m_171599_("right_front_leg", CubeListBuilder.m_171558_().m_171514_(35, 2).m_171481_(0.0F, 0.0F, 0.0F, 3.0F, 10.0F, 3.0F), PartPose.m_171419_(-3.0F, 14.0F, -6.0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    private static LayerDefinition banner() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("flag", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-10.0F, 0.0F, -2.0F, 20.0F, 40.0F, 1.0F), PartPose.f_171404_);
        root.m_171599_("pole", CubeListBuilder.m_171558_().m_171514_(44, 0).m_171481_(-1.0F, -30.0F, -1.0F, 2.0F, 42.0F, 2.0F), PartPose.f_171404_);
        root.m_171599_("bar", CubeListBuilder.m_171558_().m_171514_(0, 42).m_171481_(-10.0F, -32.0F, -1.0F, 20.0F, 2.0F, 2.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            // This fallback to Forge's registered suppliers exists only in this stub. The supplier
            // is called again on every lookup, and its result is never put into the map, so a
            // later lookup never finds it there.
            var supplier = net.minecraftforge.client.loading.ClientModLoader.layerDefinitions().get(location);
            definition = supplier == null ? null : supplier.get();
        }
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }

    /** Adds a layer definition, as Forge's RegisterLayerDefinitions event does. */
    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }
}
