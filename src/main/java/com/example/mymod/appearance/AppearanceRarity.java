/*
 * Three rarity tiers, each carrying a serialized name, a translation key and an int color. byName
 * turns a stored name back into its tier.
 */
package com.example.mymod.appearance;

/** Rarity tiers for fully assembled visual appearances. */
public enum AppearanceRarity {
    MING("ming", "appearance.fantasyweapons.rarity.ming", 0xFFD8D2C9),
    YAO("yao", "appearance.fantasyweapons.rarity.yao", 0xFFE8C16B),
    JI("ji", "appearance.fantasyweapons.rarity.ji", 0xFFF0C861);

    private final String serializedName;
    private final String translationKey;
    private final int color;

    AppearanceRarity(String serializedName, String translationKey, int color) {
        this.serializedName = serializedName;
        this.translationKey = translationKey;
        this.color = color;
    }

    public String serializedName() {
        return serializedName;
    }

    public String translationKey() {
        return translationKey;
    }

    public int color() {
        return color;
    }

    /**
     * Compares against serializedName, not the constant name. Any unknown or null name falls back
     * to MING instead of throwing, so an unrecognised stored value still loads.
     */
    public static AppearanceRarity byName(String name) {
        for (AppearanceRarity rarity : values()) {
            if (rarity.serializedName.equals(name)) {
                return rarity;
            }
        }
        return MING;
    }
}
