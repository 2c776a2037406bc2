/*
 * Constants in listing order, with one method that derives each shelf's translation key from its
 * lower-cased name.
 */
package com.example.mymod.codex;

import java.util.Locale;

/**
 * The shelves of the codex, in the order they are listed.
 */
public enum CodexCategory {
    WEAPON,
    EQUIPMENT,
    ITEM;

    /** e.g. "codex.fantasyweapons.category.weapon.label", the key the tome's tabs use too. */
    public String labelTranslationKey() {
        return "codex.fantasyweapons.category." + name().toLowerCase(Locale.ROOT) + ".label";
    }
}
