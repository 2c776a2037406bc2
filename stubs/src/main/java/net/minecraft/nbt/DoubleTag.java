// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    /** valueOf */
    public static DoubleTag m_128500_(double data) {
        // Always builds a new tag; the game returns one shared instance for zero.
        return new DoubleTag(data);
    }

    @Override
    public Number m_7740_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof DoubleTag tag && tag.data == data;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "d";
    }
}
