// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attribute (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    /**
     * This is stored but never read here; the game exposes it through a getter for client sync.
     */
    private boolean syncable;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double m_22082_() {
        return this.defaultValue;
    }

    public Attribute m_22084_(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    public double m_6740_(double value) {
        return value;
    }

    public String m_22087_() {
        return this.descriptionId;
    }
}
