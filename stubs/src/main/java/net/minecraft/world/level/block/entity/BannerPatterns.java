// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BannerPatterns (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The banner patterns the mod names, with their hash names. */
public class BannerPatterns {
    private static final ResourceKey<Registry<BannerPattern>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("banner_pattern"));
    /**
     * Minecraft registers its patterns in the banner pattern registry. This stub keeps them only
     * in this map, which holder and byHash read.
     */
    private static final Map<ResourceKey<BannerPattern>, Holder<BannerPattern>> HOLDERS = new LinkedHashMap<>();

    /**
     * Only these four patterns exist in this stub, while Minecraft declares many more.
     */
    public static final ResourceKey<BannerPattern> f_222726_ = register("base", "b");
    public static final ResourceKey<BannerPattern> f_222715_ = register("stripe_center", "cs");
    public static final ResourceKey<BannerPattern> f_222723_ = register("cross", "cr");
    public static final ResourceKey<BannerPattern> f_222744_ = register("circle", "mc");

    private BannerPatterns() {
    }

    private static ResourceKey<BannerPattern> register(String name, String hashname) {
        ResourceKey<BannerPattern> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
        HOLDERS.put(key, new Holder.Reference<>(key, new BannerPattern(hashname)));
        return key;
    }

    static Holder<BannerPattern> holder(ResourceKey<BannerPattern> key) {
        Holder<BannerPattern> holder = HOLDERS.get(key);
        if (holder == null) {
            throw new IllegalArgumentException("Unknown banner pattern " + key);
        }
        return holder;
    }

    /** The pattern of this hash name, if known. */
    @Nullable
    static Holder<BannerPattern> byHash(String hashname) {
        for (Holder<BannerPattern> holder : HOLDERS.values()) {
            if (holder.m_203334_().m_58579_().equals(hashname)) {
                return holder;
            }
        }
        return null;
    }
}
