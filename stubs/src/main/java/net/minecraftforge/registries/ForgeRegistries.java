// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistries (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/**
 * Only nine registries are declared here, and Keys lists only their keys plus the loot modifier
 * one, while Forge's class declares many more, such as fluids, potions and attributes.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = store(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = store(Keys.ITEMS);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = store(Keys.MOB_EFFECTS);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = store(Keys.SOUND_EVENTS);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = store(Keys.ENCHANTMENTS);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = store(Keys.ENTITY_TYPES);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = store(Keys.BLOCK_ENTITY_TYPES);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = store(Keys.MENU_TYPES);
    public static final IForgeRegistry<VillagerProfession> VILLAGER_PROFESSIONS = store(Keys.VILLAGER_PROFESSIONS);

    private static <T> ForgeRegistry<T> store(ResourceKey<Registry<T>> key) {
        return ForgeRegistry.of(key);
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = key("block");
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = key("mob_effect");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("sound_event");
        public static final ResourceKey<Registry<Enchantment>> ENCHANTMENTS = key("enchantment");
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = key("entity_type");
        public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES = key("block_entity_type");
        public static final ResourceKey<Registry<MenuType<?>>> MENU_TYPES = key("menu");
        public static final ResourceKey<Registry<VillagerProfession>> VILLAGER_PROFESSIONS = key("villager_profession");
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                key("forge", "global_loot_modifier_serializers");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
        }

        private static <T> ResourceKey<Registry<T>> key(String namespace, String name) {
            return ResourceKey.m_135788_(new ResourceLocation(namespace, name));
        }
    }
}
