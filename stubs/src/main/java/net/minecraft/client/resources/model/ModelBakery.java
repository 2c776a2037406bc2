// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelBakery (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final Material f_119224_ = new Material(new ResourceLocation("textures/atlas/banner_patterns.png"),
            new ResourceLocation("entity/banner_base"));
}
