// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.TrimPatterns (plain replacement; the real game can't be had here).
package net.minecraft.world.item.armortrim;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

/** The game's armour trim patterns; the host's registry access registers {@link #builtIn()}. */
public class TrimPatterns {
    public static final ResourceKey<TrimPattern> f_266100_ = key("sentry");
    public static final ResourceKey<TrimPattern> f_266041_ = key("dune");
    public static final ResourceKey<TrimPattern> f_266098_ = key("coast");
    public static final ResourceKey<TrimPattern> f_266060_ = key("wild");
    public static final ResourceKey<TrimPattern> f_266091_ = key("ward");
    public static final ResourceKey<TrimPattern> f_266039_ = key("eye");
    public static final ResourceKey<TrimPattern> f_265939_ = key("vex");
    public static final ResourceKey<TrimPattern> f_265882_ = key("tide");
    public static final ResourceKey<TrimPattern> f_265915_ = key("snout");
    public static final ResourceKey<TrimPattern> f_266049_ = key("rib");
    public static final ResourceKey<TrimPattern> f_265866_ = key("spire");
    public static final ResourceKey<TrimPattern> f_276573_ = key("wayfinder");
    public static final ResourceKey<TrimPattern> f_276604_ = key("shaper");
    public static final ResourceKey<TrimPattern> f_276548_ = key("silence");
    public static final ResourceKey<TrimPattern> f_276534_ = key("raiser");
    public static final ResourceKey<TrimPattern> f_276579_ = key("host");

    private static ResourceKey<TrimPattern> key(String name) {
        return ResourceKey.m_135785_(Registries.f_266063_, new ResourceLocation(name));
    }

    public static Map<ResourceKey<TrimPattern>, TrimPattern> builtIn() {
        Map<ResourceKey<TrimPattern>, TrimPattern> all = new LinkedHashMap<>();
        // Every pattern shares one template item here, whereas in the game each pattern names its
        // own smithing template item.
        all.put(f_266100_, new TrimPattern(new ResourceLocation("sentry"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.sentry")));
        all.put(f_266041_, new TrimPattern(new ResourceLocation("dune"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.dune")));
        all.put(f_266098_, new TrimPattern(new ResourceLocation("coast"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.coast")));
        all.put(f_266060_, new TrimPattern(new ResourceLocation("wild"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.wild")));
        all.put(f_266091_, new TrimPattern(new ResourceLocation("ward"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.ward")));
        all.put(f_266039_, new TrimPattern(new ResourceLocation("eye"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.eye")));
        all.put(f_265939_, new TrimPattern(new ResourceLocation("vex"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.vex")));
        all.put(f_265882_, new TrimPattern(new ResourceLocation("tide"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.tide")));
        all.put(f_265915_, new TrimPattern(new ResourceLocation("snout"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.snout")));
        all.put(f_266049_, new TrimPattern(new ResourceLocation("rib"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.rib")));
        all.put(f_265866_, new TrimPattern(new ResourceLocation("spire"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.spire")));
        all.put(f_276573_, new TrimPattern(new ResourceLocation("wayfinder"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.wayfinder")));
        all.put(f_276604_, new TrimPattern(new ResourceLocation("shaper"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.shaper")));
        all.put(f_276548_, new TrimPattern(new ResourceLocation("silence"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.silence")));
        all.put(f_276534_, new TrimPattern(new ResourceLocation("raiser"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.raiser")));
        all.put(f_276579_, new TrimPattern(new ResourceLocation("host"), Items.f_41852_, Component.m_237115_("trim_pattern.minecraft.host")));
        return all;
    }
}
