// Stand-in for Forge 47's net.minecraftforge.client.model.data.ModelData (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.model.data;

/** Extra data a block's model may be drawn with; the stand-in's models use none. */
public final class ModelData {
    /**
     * Holds no properties, unlike Forge's, which has builder and get.
     */
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
