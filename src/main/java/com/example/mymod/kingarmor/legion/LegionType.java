/*
 * Lists the three legion types, each with a string id that is stored under "LegionType" and read
 * back through fromId.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.util.RandomSource;

public enum LegionType {
    JINJUN("jinjun"),
    YUESHEN("yueshen"),
    HUGUAN("huguan");

    private static final LegionType[] VALUES = values();

    private final String id;

    LegionType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static LegionType random(RandomSource random) {
        return VALUES[random.m_188503_(VALUES.length)];
    }

    /**
     * An unknown or null id falls back to JINJUN.
     */
    public static LegionType fromId(String id) {
        for (LegionType type : VALUES) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return JINJUN;
    }
}
