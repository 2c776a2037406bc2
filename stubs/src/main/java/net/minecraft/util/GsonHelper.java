// Stand-in for Minecraft 1.20.1's net.minecraft.util.GsonHelper (plain replacement; the real game can't be had here).
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    /** getAsInt: the member, which must be there */
    public static int m_13927_(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a Int");
        return convertToInt(json.get(member), member);
    }

    /** getAsInt with a fallback */
    public static int m_13824_(JsonObject json, String member, int fallback) {
        return json.has(member) ? convertToInt(json.get(member), member) : fallback;
    }

    /** getAsString with a fallback */
    public static String m_13851_(JsonObject json, String member, String fallback) {
        if (!json.has(member)) return fallback;
        JsonElement element = json.get(member);
        if (!element.isJsonPrimitive()) {
            throw new JsonSyntaxException("Expected " + member + " to be a string, was " + element);
        }
        return element.getAsString();
    }

    /** getAsJsonArray: the member, which must be an array */
    public static JsonArray m_13933_(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonArray");
        JsonElement element = json.get(member);
        if (!element.isJsonArray()) {
            throw new JsonSyntaxException("Expected " + member + " to be a JsonArray, was " + element);
        }
        return element.getAsJsonArray();
    }

    private static int convertToInt(JsonElement element, String member) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        throw new JsonSyntaxException("Expected " + member + " to be a Int, was " + element);
    }
}
