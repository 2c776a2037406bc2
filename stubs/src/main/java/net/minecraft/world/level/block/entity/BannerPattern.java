// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BannerPattern (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;

/** A banner pattern, known by its short hash name in the banner's saved patterns. */
public class BannerPattern {
    private final String hashname;

    public BannerPattern(String hashname) {
        this.hashname = hashname;
    }

    /** getHashname */
    public String m_58579_() {
        return hashname;
    }

    /** Patterns with their colours, written as the "Patterns" list banners keep. */
    public static class Builder {
        private final List<Pair<Holder<BannerPattern>, DyeColor>> patterns = new ArrayList<>();

        /** addPattern(key, colour) */
        public Builder m_222705_(ResourceKey<BannerPattern> pattern, DyeColor color) {
            // The key is looked up in this stub's BannerPatterns map, so a pattern not registered
            // there throws IllegalArgumentException. Minecraft resolves it from its banner pattern
            // registry.
            return m_155048_(BannerPatterns.holder(pattern), color);
        }

        /** addPattern(holder, colour) */
        public Builder m_155048_(Holder<BannerPattern> pattern, DyeColor color) {
            patterns.add(Pair.of(pattern, color));
            return this;
        }

        /** toListTag */
        public ListTag m_58587_() {
            ListTag list = new ListTag();
            for (Pair<Holder<BannerPattern>, DyeColor> entry : patterns) {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("Pattern", entry.getFirst().m_203334_().hashname);
                tag.m_128405_("Color", entry.getSecond().m_41060_());
                list.add(tag);
            }
            return list;
        }
    }
}
