/*
 * Holds ResourceKeys that name entries in the registry given by Registries.f_268580_, which the
 * DamageType type parameter ties to damage types, all under the fantasyweapons namespace. Only
 * keys live here. The DamageType values themselves come from data, with one entry per key whose
 * path equals the string given here. Code that deals damage looks a type up by one of these keys.
 */
package com.example.mymod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * 数据驱动（data-driven）伤害类型的 ResourceKey 集中定义处
 *
 * 这里只定义 key，不注册内容。
 */
public class ModDamageSources {

    /**
     * Each key joins the registry id with a location. The path string must match its damage type
     * data entry exactly, so renaming only one side leaves the key pointing at no entry.
     */
    public static final ResourceKey<DamageType> AUTHORITY_VETO =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "authority_veto")
            );

    /**
     * The four authority_ keys are separate types, so each can carry its own message id, scaling
     * and tags in data.
     */
    public static final ResourceKey<DamageType> AUTHORITY_WHITE_FIRE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "authority_white_fire")
            );

    public static final ResourceKey<DamageType> AUTHORITY_APOSTLE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "authority_apostle")
            );

    public static final ResourceKey<DamageType> AUTHORITY_ROOT =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "authority_root")
            );

    public static final ResourceKey<DamageType> OCHOKOCHI_TOLL =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "ochokochi_toll")
            );

    public static final ResourceKey<DamageType> CELESTIAL_JUDGMENT =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "celestial_judgment")
            );

    public static final ResourceKey<DamageType> BING_JIE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "bing_jie")
            );
    public static final ResourceKey<DamageType> TRIBULATION_LIGHTNING =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "tribulation_lightning")
            );

    /**
     * GOLDEN_RUSH and GOLDEN_RUSH_HYMN are distinct entries. A shared prefix does not link them,
     * so each needs its own data file.
     */
    public static final ResourceKey<DamageType> GOLDEN_RUSH =
        ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "golden_rush")
        );

    public static final ResourceKey<DamageType> GOLDEN_RUSH_HYMN =
        ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "golden_rush_hymn")
        );

    /**
     * The ying_jie trio differ only by the suffixes physical, magic and true. Each suffix is its
     * own DamageType, so the code that picks a key also decides which data entry, and with it
     * which tags, a hit carries.
     */
    public static final ResourceKey<DamageType> YING_JIE_PHYSICAL =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "ying_jie_physical")
            );

    public static final ResourceKey<DamageType> YING_JIE_MAGIC =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "ying_jie_magic")
            );

    public static final ResourceKey<DamageType> YING_JIE_TRUE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "ying_jie_true")
            );

    public static final ResourceKey<DamageType> VICTORY_TRUE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "victory_true")
            );

    /**
     * TIANSHU_PHYSICAL and TIANSHU_MAGIC are declared here while TIANSHU_TRUE comes further down;
     * field order has no effect, since each key stands alone.
     */
    public static final ResourceKey<DamageType> TIANSHU_PHYSICAL =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "tianshu_physical")
            );

    public static final ResourceKey<DamageType> TIANSHU_MAGIC =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "tianshu_magic")
            );

    /**
     * ARENA_JUDGMENT and ARENA_JUDGMENT_TRUE name separate entries, and arena_white_ash below is a
     * third arena_ type.
     */
    public static final ResourceKey<DamageType> ARENA_JUDGMENT =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "arena_judgment")
            );

    public static final ResourceKey<DamageType> ARENA_JUDGMENT_TRUE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "arena_judgment_true")
            );

    public static final ResourceKey<DamageType> ARENA_WHITE_ASH =
        ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "arena_white_ash")
        );

    public static final ResourceKey<DamageType> FOX_SNIPE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "fox_snipe")
            );

    /**
     * Adds the true variant to the tianshu set started above.
     */
    public static final ResourceKey<DamageType> TIANSHU_TRUE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "tianshu_true")
            );

    public static final ResourceKey<DamageType> SIEGEBREAKER_GROUND =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "siegebreaker_ground")
            );

    /**
     * Its path judgment_true has no arena_ prefix, so it resolves to a different data entry than
     * ARENA_JUDGMENT_TRUE.
     */
    public static final ResourceKey<DamageType> JUDGMENT_TRUE =
        ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "judgment_true")
        );
}
