/*
 * Holds two damage-type tag keys in the fantasyweapons namespace, plus a test for the unmitigable
 * one that accepts a null source.
 */
package com.example.mymod.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTraits {
    public static final TagKey<DamageType> UNMITIGABLE = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "unmitigable"));
    public static final TagKey<DamageType> TRUE_DAMAGE = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "true_damage"));

    private DamageTraits() {}

    /**
     * Returns false for a null source instead of throwing; otherwise it is true only when the
     * source's damage type carries the unmitigable tag.
     */
    public static boolean unmitigable(DamageSource source) {
        return source != null && source.m_269533_(UNMITIGABLE);
    }
}
