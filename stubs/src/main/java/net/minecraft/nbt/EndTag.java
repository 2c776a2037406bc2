// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.EndTag (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;

/**
 * Object's toString here; the game prints END.
 */
public class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {
    }

    @Override
    public byte m_7060_() {
        return 0;
    }

    @Override
    public EndTag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return "END";
    }

    @Override
    public void m_6434_(DataOutput output) {
    }
}
