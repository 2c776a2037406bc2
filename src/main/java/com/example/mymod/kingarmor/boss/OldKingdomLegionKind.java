/*
 * Lists three legion kinds, each with a fixed index, a display colour and a lowercase serialized
 * name. bit turns the index into a single-bit flag, so kinds can be combined in one int mask:
 * JINJUN 1, YUESHEN 2, HUGUAN 4. byIndex reverses index, mapping any unknown value to JINJUN.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum OldKingdomLegionKind implements StringRepresentable {
    JINJUN(0, 0xF3B33E),
    YUESHEN(1, 0x79BFFF),
    HUGUAN(2, 0xD86A73);

    private final int index;
    private final int color;

    OldKingdomLegionKind(int index, int color) {
        this.index = index;
        this.color = color;
    }

    public int index() {
        return this.index;
    }

    public int bit() {
        return 1 << this.index;
    }

    public int color() {
        return this.color;
    }

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static OldKingdomLegionKind byIndex(int index) {
        return switch (index) {
            case 1 -> YUESHEN;
            case 2 -> HUGUAN;
            default -> JINJUN;
        };
    }
}
