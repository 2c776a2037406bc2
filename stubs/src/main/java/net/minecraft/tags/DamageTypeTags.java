// Stand-in for Minecraft 1.20.1's net.minecraft.tags.DamageTypeTags (plain replacement; the real game can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /**
     * Members are written in code here; in the game each damage type tag is read from data pack
     * tag files.
     */
    public static final TagKey<DamageType> f_268415_ = TagStore.builtin(create("is_explosion"),
            "minecraft:fireworks", "minecraft:explosion", "minecraft:player_explosion",
            "minecraft:bad_respawn_point");
    public static final TagKey<DamageType> f_268524_ = TagStore.builtin(create("is_projectile"),
            "minecraft:arrow", "minecraft:trident", "minecraft:mob_projectile", "minecraft:unattributed_fireball",
            "minecraft:fireball", "minecraft:wither_skull", "minecraft:thrown");
    public static final TagKey<DamageType> f_268745_ = TagStore.builtin(create("is_fire"),
            "minecraft:in_fire", "minecraft:on_fire", "minecraft:lava", "minecraft:hot_floor",
            "minecraft:unattributed_fireball", "minecraft:fireball");
    public static final TagKey<DamageType> f_268725_ = TagStore.builtin(create("is_lightning"),
            "minecraft:lightning_bolt");
    public static final TagKey<DamageType> f_268549_ = TagStore.builtin(create("is_fall"),
            "minecraft:fall");
    public static final TagKey<DamageType> f_268490_ = TagStore.builtin(create("bypasses_armor"),
            "minecraft:on_fire", "minecraft:in_wall", "minecraft:cramming", "minecraft:drown",
            "minecraft:fly_into_wall", "minecraft:generic", "minecraft:wither", "minecraft:dragon_breath",
            "minecraft:starve", "minecraft:fall", "minecraft:freeze", "minecraft:stalagmite", "minecraft:magic",
            "minecraft:indirect_magic", "minecraft:out_of_world", "minecraft:generic_kill", "minecraft:sonic_boom",
            "minecraft:outside_border");
    public static final TagKey<DamageType> f_268738_ = TagStore.builtin(create("bypasses_invulnerability"),
            "minecraft:out_of_world", "minecraft:generic_kill");
    public static final TagKey<DamageType> f_268630_ = TagStore.builtin(create("bypasses_resistance"),
            "minecraft:out_of_world", "minecraft:generic_kill");
    public static final TagKey<DamageType> f_268413_ = TagStore.builtin(create("bypasses_enchantments"),
            "minecraft:sonic_boom");
    public static final TagKey<DamageType> f_268731_ = TagStore.builtin(create("witch_resistant_to"),
            "minecraft:magic", "minecraft:indirect_magic", "minecraft:sonic_boom", "minecraft:thorns");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
