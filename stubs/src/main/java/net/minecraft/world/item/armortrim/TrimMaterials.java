// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.TrimMaterials (plain replacement; the real game can't be had here).
package net.minecraft.world.item.armortrim;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

/** The game's armour trim materials; the host's registry access registers {@link #builtIn()}. */
public class TrimMaterials {
    public static final ResourceKey<TrimMaterial> f_265905_ = key("quartz");
    public static final ResourceKey<TrimMaterial> f_265896_ = key("iron");
    public static final ResourceKey<TrimMaterial> f_265870_ = key("netherite");
    public static final ResourceKey<TrimMaterial> f_265969_ = key("redstone");
    public static final ResourceKey<TrimMaterial> f_265937_ = key("copper");
    public static final ResourceKey<TrimMaterial> f_265881_ = key("gold");
    public static final ResourceKey<TrimMaterial> f_265878_ = key("emerald");
    public static final ResourceKey<TrimMaterial> f_265947_ = key("diamond");
    public static final ResourceKey<TrimMaterial> f_265872_ = key("lapis");
    public static final ResourceKey<TrimMaterial> f_265935_ = key("amethyst");

    private static ResourceKey<TrimMaterial> key(String name) {
        return ResourceKey.m_135785_(Registries.f_266076_, new ResourceLocation(name));
    }

    public static Map<ResourceKey<TrimMaterial>, TrimMaterial> builtIn() {
        Map<ResourceKey<TrimMaterial>, TrimMaterial> all = new LinkedHashMap<>();
        // All ten materials share one ingredient item and have uncoloured descriptions here. In
        // the game each material has its own ingredient item and a description styled in that
        // material's colour.
        all.put(f_265905_, new TrimMaterial("quartz", Items.f_41852_, 0.1F, Component.m_237115_("trim_material.minecraft.quartz")));
        all.put(f_265896_, new TrimMaterial("iron", Items.f_41852_, 0.2F, Component.m_237115_("trim_material.minecraft.iron")));
        all.put(f_265870_, new TrimMaterial("netherite", Items.f_41852_, 0.3F, Component.m_237115_("trim_material.minecraft.netherite")));
        all.put(f_265969_, new TrimMaterial("redstone", Items.f_41852_, 0.4F, Component.m_237115_("trim_material.minecraft.redstone")));
        all.put(f_265937_, new TrimMaterial("copper", Items.f_41852_, 0.5F, Component.m_237115_("trim_material.minecraft.copper")));
        all.put(f_265881_, new TrimMaterial("gold", Items.f_41852_, 0.6F, Component.m_237115_("trim_material.minecraft.gold")));
        all.put(f_265878_, new TrimMaterial("emerald", Items.f_41852_, 0.7F, Component.m_237115_("trim_material.minecraft.emerald")));
        all.put(f_265947_, new TrimMaterial("diamond", Items.f_41852_, 0.8F, Component.m_237115_("trim_material.minecraft.diamond")));
        all.put(f_265872_, new TrimMaterial("lapis", Items.f_41852_, 0.9F, Component.m_237115_("trim_material.minecraft.lapis")));
        all.put(f_265935_, new TrimMaterial("amethyst", Items.f_41852_, 1.0F, Component.m_237115_("trim_material.minecraft.amethyst")));
        return all;
    }
}
