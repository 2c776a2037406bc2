/*
 * Models one codex entry parsed from JSON: an id, an icon item id, a rarity and a list of page
 * spreads. Each spread has a layout, left and right title and body translation keys, and an
 * optional dragon word. Parsing fills defaults for absent fields and guarantees at least one
 * spread. The spreads accessor filters by current word knowledge on every call and falls back to a
 * default spread built from the entry id.
 */
package com.example.mymod.codex.client;

import com.example.mymod.dragontongue.DragonSeries;
import com.example.mymod.dragontongue.DragonWord;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * 秘典条目数据模型 —— codex/entries 下 json 文件的定义.
 * 一条目可有多个切面 SpreadDefinition(layout: artifact / text / set_constellation);
 * 没有切面时使用按条目 id 生成的默认切面.
 */
public record CodexEntryDefinition(String entryId, String iconItemId, String rarity, List<SpreadDefinition> spreads) {

    /**
     * Only id is required; a missing id makes object.get return null and the call throw. Icon
     * defaults to the entry id and rarity to legendary.
     */
    public static CodexEntryDefinition parse(JsonObject object) {
        String entryId = object.get("id").getAsString();
        String iconItemId = object.has("icon") ? object.get("icon").getAsString() : entryId;
        String rarity = object.has("rarity") ? object.get("rarity").getAsString() : "legendary";
        List<SpreadDefinition> spreads = new ArrayList<>();
        JsonArray spreadArray = object.getAsJsonArray("spreads");
        if (spreadArray != null) {
            for (JsonElement item : spreadArray) {
                spreads.add(SpreadDefinition.parse(item.getAsJsonObject()));
            }
        }
        // A file with no spreads key or an empty array gets the id-derived fallback, so every
        // parsed entry has at least one spread.
        if (spreads.isEmpty()) {
            spreads.add(SpreadDefinition.fallback(entryId));
        }
        return new CodexEntryDefinition(entryId, iconItemId, rarity, List.copyOf(spreads));
    }

    /** Spreads visible to the current player — spreads requiring a dragon word show only once it is known. */
    public List<SpreadDefinition> spreads() {
        if (spreads.stream().allMatch(SpreadDefinition::shown)) {
            return spreads;
        }
        List<SpreadDefinition> shown = new ArrayList<>();
        for (SpreadDefinition spread : spreads) {
            if (spread.shown()) {
                shown.add(spread);
            }
        }
        return shown.isEmpty() ? List.of(SpreadDefinition.fallback(entryId)) : shown;
    }

    public static CodexEntryDefinition fallback(String entryId, String iconItemId) {
        return new CodexEntryDefinition(entryId, iconItemId, "legendary", List.of(SpreadDefinition.fallback(entryId)));
    }

    /** 切面布局; 未知值按 ARTIFACT 处理. */
    public enum Layout {
        ARTIFACT,
        TEXT,
        SET_CONSTELLATION;

        static Layout parse(String raw) {
            try {
                // Locale.ROOT keeps the upper-casing independent of the default locale, so
                // set_constellation maps to SET_CONSTELLATION.
                return Layout.valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return ARTIFACT;
            }
        }
    }

    /**
     * 单个切面: left/right 标题与正文均为 i18n key.
     * requires_word 为龙语字识, 未掌握时切面不显示; 为空或无法识别时总是显示.
     */
    public record SpreadDefinition(Layout layout, String leftTitleKey, String rightTitleKey,
                                   List<String> leftBodyKeys, List<String> rightBodyKeys, String requiresWord) {

        public boolean shown() {
            if (requiresWord.isEmpty()) {
                return true;
            }
            // A word name that is not a DragonWord constant makes valueOf throw, and the spread is
            // shown rather than hidden.
            try {
                return DragonSeries.knowsHere(
                        DragonWord.valueOf(requiresWord.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                return true;
            }
        }

        static SpreadDefinition parse(JsonObject object) {
            Layout layout = Layout.parse(object.has("layout") ? object.get("layout").getAsString() : "artifact");
            return new SpreadDefinition(layout,
                    string(object, "left_title"),
                    string(object, "right_title"),
                    strings(object, "left_body"),
                    strings(object, "right_body"),
                    string(object, "requires_word"));
        }

        static SpreadDefinition fallback(String entryId) {
            // Example: fantasyweapons:foo gives base codex.fantasyweapons.foo, with right body
            // keys ending in .lore and .mechanics. Only the path is kept, so any namespace maps
            // under codex.fantasyweapons, and an unparseable id uses unknown.
            ResourceLocation parsed = ResourceLocation.m_135820_(entryId);
            String path = parsed == null ? "unknown" : parsed.m_135815_();
            String base = "codex.fantasyweapons." + path;
            return new SpreadDefinition(Layout.ARTIFACT, "", "", List.of(), List.of(base + ".lore", base + ".mechanics"), "");
        }

        private static String string(JsonObject object, String key) {
            return object.has(key) ? object.get(key).getAsString() : "";
        }

        /**
         * An absent key gives an empty list; each element is read with getAsString, and the result
         * is an immutable copy.
         */
        private static List<String> strings(JsonObject object, String key) {
            JsonArray array = object.getAsJsonArray(key);
            if (array == null) {
                return List.of();
            }
            List<String> result = new ArrayList<>();
            array.forEach(element -> result.add(element.getAsString()));
            return List.copyOf(result);
        }
    }
}
