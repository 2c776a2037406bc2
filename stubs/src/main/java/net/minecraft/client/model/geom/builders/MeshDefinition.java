// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.MeshDefinition (plain replacement; the real game can't be had here).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.m_171558_(), PartPose.f_171404_);

    public PartDefinition m_171576_() {
        return root;
    }
}
