// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_7740_();

    @Override
    public String m_7916_() {
        return toString();
    }
}
