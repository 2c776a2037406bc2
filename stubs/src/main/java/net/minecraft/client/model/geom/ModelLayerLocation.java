// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayerLocation (plain replacement; the real game can't be had here).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    public ResourceLocation m_171123_() {
        return model;
    }

    public String m_171124_() {
        return layer;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ModelLayerLocation o && o.model.equals(model) && o.layer.equals(layer);
    }

    @Override
    public int hashCode() {
        return 31 * model.hashCode() + layer.hashCode();
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
