/*
 * Turns a JSON object into an ItemSheet. The helpers reject bad values by throwing
 * IllegalArgumentException. parse lets item and style failures escape, but catches them for each
 * state and each skill entry, reports them through the warnings consumer and drops that entry. The
 * result has each valid state once, in file order, and at least one skill with a unique id.
 */
package com.example.mymod.client.itemsheet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/** Strict JSON -> {@link ItemSheet} reading; invalid skill entries are skipped and reported. */
final class SheetParser {
    private SheetParser() {
    }

    /**
     * Errors in "item" or "style" are not caught here, so they fail the whole sheet; "state" is
     * optional and may be absent.
     */
    static ItemSheet parse(JsonObject root, Consumer<String> warnings) {
        ResourceLocation item = id(string(root, "item"));
        String style = name(string(root, "style"));
        LinkedHashSet<String> states = new LinkedHashSet<>();
        for (JsonElement state : array(root, "state", false)) {
            try {
                states.add(name(string(state, "state provider")));
            } catch (IllegalArgumentException e) {
                warnings.accept(e.getMessage());
            }
        }
        List<ItemSheet.Skill> skills = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        JsonArray entries = array(root, "skills", true);
        // An index loop is used so that each warning can name the entry, e.g. "skills[2]:
        // duplicate skill 'dash'".
        for (int i = 0; i < entries.size(); i++) {
            try {
                JsonElement entry = entries.get(i);
                if (!entry.isJsonObject()) {
                    throw new IllegalArgumentException("expected a skill object");
                }
                ItemSheet.Skill skill = skill(entry.getAsJsonObject(), warnings);
                // The first skill with a given id wins; later ones with the same id are reported
                // and skipped.
                if (!ids.add(skill.id())) {
                    throw new IllegalArgumentException("duplicate skill '" + skill.id() + "'");
                }
                skills.add(skill);
            } catch (IllegalArgumentException e) {
                warnings.accept("skills[" + i + "]: " + e.getMessage());
            }
        }
        // Reaching here with every entry rejected, or an empty array, fails the sheet.
        if (skills.isEmpty()) throw new IllegalArgumentException("no usable skills");
        return new ItemSheet(item, style, List.copyOf(states), skills, keepHoverText(root, warnings));
    }

    /**
     * The result is true whenever the key exists, even if its value is not "keep"; in that case a
     * warning is also sent.
     */
    private static boolean keepHoverText(JsonObject root, Consumer<String> warnings) {
        if (!root.has("hover_text")) {
            return false;
        }

        JsonElement value = root.get("hover_text");
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || !"keep".equals(value.getAsString())) {
            warnings.accept("hover_text must be \"keep\" when present; keeping the item tooltip");
        }
        return true;
    }

    private static ItemSheet.Skill skill(JsonObject object, Consumer<String> warnings) {
        String skillId = name(string(object, "id"));
        List<SheetInput> input = new ArrayList<>();
        // A single unparseable input token throws out of this method, so parse drops the whole
        // skill.
        for (JsonElement token : array(object, "input", true)) {
            input.add(SheetInput.parse(string(token, "input token")));
        }
        if (input.isEmpty()) throw new IllegalArgumentException("empty input for '" + skillId + "'");
        ResourceLocation icon = null;
        // A bad icon does not drop the skill; it warns and leaves icon null, which makes
        // SheetPaint.icon draw the item instead.
        if (object.has("icon")) {
            try {
                icon = id(string(object, "icon"));
            } catch (IllegalArgumentException e) {
                warnings.accept(skillId + ": " + e.getMessage());
            }
        }
        return new ItemSheet.Skill(skillId, icon, input);
    }

    /**
     * A missing optional array becomes an empty JsonArray, so callers can iterate without a null
     * check.
     */
    private static JsonArray array(JsonObject object, String key, boolean required) {
        JsonElement value = object.get(key);
        if (value == null) {
            if (required) throw new IllegalArgumentException("expected an array for " + key);
            return new JsonArray();
        }
        if (!value.isJsonArray()) throw new IllegalArgumentException("expected an array for " + key);
        return value.getAsJsonArray();
    }

    private static String string(JsonObject object, String key) {
        return string(object.get(key), key);
    }

    private static String string(JsonElement value, String key) {
        // Blank strings are rejected along with non-strings, so "  " fails the same way a number
        // would.
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && !value.getAsString().isBlank()) {
            return value.getAsString();
        }
        throw new IllegalArgumentException("expected a non-empty string for " + key);
    }

    private static String name(String value) {
        // Only lowercase ASCII letters, digits, '_' and '-' pass; "fire_arc" is accepted, "Fire
        // Arc" is not.
        if (!value.matches("[a-z0-9_-]+")) throw new IllegalArgumentException("invalid name '" + value + "'");
        return value;
    }

    private static ResourceLocation id(String value) {
        ResourceLocation parsed = ResourceLocation.m_135820_(value);
        // Both a null parse result and an empty path count as invalid.
        if (parsed == null || parsed.m_135815_().isEmpty()) {
            throw new IllegalArgumentException("invalid resource id '" + value + "'");
        }
        return parsed;
    }
}
