package com.example.mymod.mount;

import java.util.Locale;
import java.util.Optional;

/**
 * The mount kinds and their stats. {@link MountRoster} stores entries by
 * {@link #id}; the numbers are applied by {@link MountEntity#applyKind()}.
 */
public enum MountKind {

    /**
     * Arguments: id, maxHealth, speed, jump, armor, fireproof, knockbackResistance.
     */
    LITTLE_DAISY("little_daisy", 30F, 0.32D, 0.85D, 9D, true, 0D),

    RAREST_STEED("rarest_steed", 28F, 0.30D, 0.95D, 11D, false, 0.6D);

    /** The roster key and the translation key suffix. */
    public final String id;
    public final float maxHealth;
    /** Applied as the movement speed attribute. */
    public final double speed;
    /** Applied as the horse jump strength attribute. */
    public final double jump;
    public final double armor;
    public final boolean fireproof;
    public final double knockbackResistance;

    MountKind(String id, float maxHealth, double speed, double jump,
              double armor, boolean fireproof, double knockbackResistance) {
        this.id = id;
        this.maxHealth = maxHealth;
        this.speed = speed;
        this.jump = jump;
        this.armor = armor;
        this.fireproof = fireproof;
        this.knockbackResistance = knockbackResistance;
    }

    public String nameKey() {
        return "mount.fantasyweapons." + id;
    }

    public static Optional<MountKind> byId(String id) {
        if (id == null) return Optional.empty();
        // Lookup is case-insensitive; null and unknown ids give empty.
        String needle = id.toLowerCase(Locale.ROOT);
        for (MountKind k : values()) {
            if (k.id.equals(needle)) return Optional.of(k);
        }
        return Optional.empty();
    }
}
