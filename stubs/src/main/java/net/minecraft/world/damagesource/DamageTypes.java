// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes (plain replacement; the real game can't be had here).
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only part of the game's damage type keys is declared here; the game's interface also has others,
 * such as cactus and freeze.
 */
public interface DamageTypes {
    ResourceKey<DamageType> f_268671_ = m_270142_("fall");
    ResourceKey<DamageType> f_268724_ = m_270142_("out_of_world");
    ResourceKey<DamageType> f_286979_ = m_270142_("generic_kill");
    ResourceKey<DamageType> f_268464_ = m_270142_("player_attack");
    ResourceKey<DamageType> f_268566_ = m_270142_("mob_attack");
    ResourceKey<DamageType> f_268515_ = m_270142_("magic");
    ResourceKey<DamageType> f_268530_ = m_270142_("indirect_magic");
    ResourceKey<DamageType> f_268450_ = m_270142_("lightning_bolt");
    ResourceKey<DamageType> f_268612_ = m_270142_("in_wall");
    ResourceKey<DamageType> f_268722_ = m_270142_("cramming");
    ResourceKey<DamageType> f_268631_ = m_270142_("in_fire");
    ResourceKey<DamageType> f_268468_ = m_270142_("on_fire");
    ResourceKey<DamageType> f_268546_ = m_270142_("lava");
    ResourceKey<DamageType> f_268441_ = m_270142_("drown");
    ResourceKey<DamageType> f_268576_ = m_270142_("fly_into_wall");
    ResourceKey<DamageType> f_268482_ = m_270142_("dragon_breath");
    ResourceKey<DamageType> f_268493_ = m_270142_("wither");
    ResourceKey<DamageType> f_268433_ = m_270142_("generic");
    ResourceKey<DamageType> f_268565_ = m_270142_("explosion");
    ResourceKey<DamageType> f_268415_ = m_270142_("player_explosion");
    ResourceKey<DamageType> f_268679_ = m_270142_("thrown");
    ResourceKey<DamageType> f_268534_ = m_270142_("arrow");
    ResourceKey<DamageType> f_268745_ = m_270142_("trident");
    ResourceKey<DamageType> f_268584_ = m_270142_("starve");
    private static ResourceKey<DamageType> m_270142_(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }
}
