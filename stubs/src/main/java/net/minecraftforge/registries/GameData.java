// Stand-in for Forge 47's net.minecraftforge.registries.GameData (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** What Forge does around the registries at start-up. */
public final class GameData {
    /**
     * Registries that come first, in this order: Minecraft's own order of its registries, except
     * that attributes come before the items (item constructors read Forge's reach attributes).
     */
    private static final String[] ORDER = {
        "minecraft:sound_event", "minecraft:fluid", "minecraft:mob_effect", "minecraft:attribute", "minecraft:block",
        "minecraft:enchantment", "minecraft:entity_type", "minecraft:item", "minecraft:potion", "minecraft:particle_type",
        "minecraft:block_entity_type", "minecraft:menu", "minecraft:recipe_type", "minecraft:recipe_serializer",
        "minecraft:villager_profession"
    };

    private GameData() {
    }

    /**
     * Posts one RegisterEvent per known registry, on Forge's own bus and then on {@code modBus}
     * (Minecraft's registries in their order, then the others in the order they were made), which
     * fills every DeferredRegister attached to those buses and its RegistryObjects; then posts
     * EntityAttributeCreationEvent and keeps the attributes given there as the entities' defaults.
     */
    public static void postRegisterEvents(IEventBus modBus) {
        IEventBus forgeBus = ForgeMod.bus();
        Map<ResourceLocation, ForgeRegistry<?>> byName = new LinkedHashMap<>();
        for (ForgeRegistry<?> r : ForgeRegistry.all()) {
            byName.put(r.getRegistryName(), r);
        }
        List<ForgeRegistry<?>> ordered = new ArrayList<>();
        for (String name : ORDER) {
            ForgeRegistry<?> r = byName.remove(new ResourceLocation(name));
            if (r != null) {
                ordered.add(r);
            }
        }
        ordered.addAll(byName.values());
        for (ForgeRegistry<?> r : ordered) {
            forgeBus.post(new RegisterEvent(r.getRegistryKey(), r));
            modBus.post(new RegisterEvent(r.getRegistryKey(), r));
        }
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
    }
}
