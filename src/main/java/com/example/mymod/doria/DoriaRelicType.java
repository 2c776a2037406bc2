/*
 * Lists the kinds an item can be sorted into. eligible() is true for WEAPON, ARMOR and TOOL and
 * false for DENIED and INELIGIBLE.
 */
package com.example.mymod.doria;

/**
 * How DoriaRelicClassifier sorts an item: a weapon, armour or tool can be consecrated as a relic;
 * a denied item is refused outright, and an ineligible one is simply not a candidate.
 */
public enum DoriaRelicType {
    WEAPON,
    ARMOR,
    TOOL,
    DENIED,
    INELIGIBLE;

    public boolean eligible() {
        return this == WEAPON || this == ARMOR || this == TOOL;
    }
}
