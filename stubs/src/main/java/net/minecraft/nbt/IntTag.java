// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) {
        this.data = data;
    }

    /** valueOf */
    public static IntTag m_128679_(int data) {
        // Always builds a new tag; the game returns cached instances for values from -128 to 1024.
        return new IntTag(data);
    }

    @Override
    public Number m_7740_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof IntTag tag && tag.data == data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "";
    }
}
