/*
 * id() lowercases the constant name under the root locale, so LEGION always gives legion, whatever
 * the system language.
 */
package com.example.mymod.kingarmor.standard;

import java.util.Locale;

/**
 * Whether the standard calls a whole legion or its champion alone. Sent by ordinal; the id names
 * the mode in lang keys.
 */
public enum ArmyStandardSummonMode {
    LEGION,
    CHAMPION;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
