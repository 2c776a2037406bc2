/*
 * Game test checking that the true-damage tag is loaded into the damage type registry. Each key in
 * ORIGINAL_TYPES must carry DamageTraits.TRUE_DAMAGE both on its holder and through
 * TrueDamageService.isTrueDamage. The vanilla source from m_269264_ must carry neither, and
 * OCHOKOCHI_TOLL must count as unmitigable under DamageTraits.unmitigable while not counting as
 * true damage.
 */
package com.example.mymod.combat;

import com.example.mymod.ModDamageSources;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class TrueDamageTagGameTests {
    /**
     * Each key listed here becomes one required assertion in the loop below.
     */
    static final List<ResourceKey<DamageType>> ORIGINAL_TYPES = List.of(
            ModDamageSources.AUTHORITY_VETO,
            ModDamageSources.AUTHORITY_WHITE_FIRE,
            ModDamageSources.AUTHORITY_APOSTLE,
            ModDamageSources.CELESTIAL_JUDGMENT,
            ModDamageSources.YING_JIE_TRUE,
            ModDamageSources.GOLDEN_RUSH_HYMN,
            ModDamageSources.VICTORY_TRUE,
            ModDamageSources.TIANSHU_TRUE,
            ModDamageSources.JUDGMENT_TRUE,
            ModDamageSources.ARENA_WHITE_ASH,
            ModDamageSources.ARENA_JUDGMENT_TRUE);

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void trueDamageTagIsLoadedInRegistry(GameTestHelper helper) {
        // Boolean.getBoolean reads a JVM system property and is false when it is unset, so any run
        // without fantasyweapons.baoshiGameTests set to true fails with this exception.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        }
        Registry<DamageType> registry = helper.m_177100_().m_9598_()
                .m_175515_(Registries.f_268580_);
        for (ResourceKey<DamageType> key : ORIGINAL_TYPES) {
            Holder.Reference<DamageType> holder = registry.m_246971_(key);
            // Checking both the holder tag and the service wrapper makes the test fail if the two
            // ever disagree.
            helper.m_246336_(holder.m_203656_(DamageTraits.TRUE_DAMAGE)
                            && TrueDamageService.isTrueDamage(new DamageSource(holder)),
                    key.m_135782_() + " must be recognized as true damage");
        }

        DamageSource vanillaPiercing = helper.m_177100_().m_269111_().m_269264_();
        helper.m_246336_(!vanillaPiercing.m_269533_(DamageTraits.TRUE_DAMAGE)
                        && !TrueDamageService.isTrueDamage(vanillaPiercing),
                "Ordinary damage must not be tagged as true damage");
        // Unmitigable and true damage are separate traits; this source must have the first but not
        // the second.
        DamageSource ochokochi = new DamageSource(registry
                .m_246971_(ModDamageSources.OCHOKOCHI_TOLL));
        helper.m_246336_(DamageTraits.unmitigable(ochokochi)
                        && !TrueDamageService.isTrueDamage(ochokochi),
                "Ochokochi's cost is unmitigable but is not true damage");
        // The test completes only after every assertion above has passed.
        helper.m_177412_();
    }
}
