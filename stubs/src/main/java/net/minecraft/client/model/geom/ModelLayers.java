// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayers (plain replacement; the real game can't be had here).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171162_ = register("player");
    public static final ModelLayerLocation f_171164_ = register("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = register("player", "outer_armor");
    public static final ModelLayerLocation f_171166_ = register("player_slim");
    public static final ModelLayerLocation f_171182_ = register("goat");
    public static final ModelLayerLocation f_171186_ = register("horse");
    public static final ModelLayerLocation f_171187_ = register("horse_armor");
    public static final ModelLayerLocation f_171203_ = register("parrot");
    public static final ModelLayerLocation f_171236_ = register("skeleton");
    public static final ModelLayerLocation f_171238_ = register("skeleton", "inner_armor");
    public static final ModelLayerLocation f_171239_ = register("skeleton", "outer_armor");
    public static final ModelLayerLocation f_171255_ = register("trident");
    public static final ModelLayerLocation f_171264_ = register("banner");

    private static ModelLayerLocation register(String path) {
        return register(path, "main");
    }

    private static ModelLayerLocation register(String path, String layer) {
        // Nothing is recorded here, so a repeated layer passes without error. The game's register
        // adds each layer to a set of all layers and throws on a duplicate.
        return new ModelLayerLocation(new ResourceLocation("minecraft", path), layer);
    }
}
