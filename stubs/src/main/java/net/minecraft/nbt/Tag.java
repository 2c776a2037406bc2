// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** getId: the tag's type number */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** getAsString */
    String m_7916_();

    /** write (the binary NBT payload) */
    void m_6434_(DataOutput output) throws IOException;
}
