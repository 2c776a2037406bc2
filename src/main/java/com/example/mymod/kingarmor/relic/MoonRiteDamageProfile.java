package com.example.mymod.kingarmor.relic;

/**
 * Physical/magic split of Moon Rite damage.
 *
 * <p>The physical and magic components always sum to the requested total damage.
 */
public record MoonRiteDamageProfile(float physical, float magic) {
    /**
     * At combo 0 the damage is all physical, at combo 1 it is half physical, and from 2 on it is
     * all magic. For example, 8 at combo 1 gives 4 physical and 4 magic.
     */
    public static MoonRiteDamageProfile slash(float amount, int combo) {
        float physical = amount * (combo == 0 ? 1.0F : combo == 1 ? 0.5F : 0.0F);
        return new MoonRiteDamageProfile(physical, amount - physical);
    }

    /**
     * Unlike slash, court has no half split. Combos below 2 are all physical, and the rest are all
     * magic.
     */
    public static MoonRiteDamageProfile court(float amount, int combo) {
        return combo < 2
                ? new MoonRiteDamageProfile(amount, 0.0F)
                : new MoonRiteDamageProfile(0.0F, amount);
    }
}
