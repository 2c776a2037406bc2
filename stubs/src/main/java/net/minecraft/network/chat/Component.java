// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (plain replacement; the real game can't be had here).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;

import java.util.List;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    /** The text of this component and its siblings, translations resolved. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent m_6881_() {
        MutableComponent copy = MutableComponent.m_237204_(m_214077_());
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) {
            copy.m_7220_(sibling.m_6881_());
        }
        return copy;
    }

    /**
     * This steps one char at a time and passes codePointAt. A surrogate pair therefore yields its
     * full code point and then its lone low surrogate. All of the text also carries this
     * component's style, where the game keeps each sibling's own style.
     */
    default FormattedCharSequence m_7532_() {
        String text = getString();
        Style style = m_7383_();
        return sink -> {
            for (int i = 0; i < text.length(); i++) {
                if (!sink.m_6411_(i, style, text.codePointAt(i))) {
                    return false;
                }
            }
            return true;
        };
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.f_237124_);
    }

    /** A key binding's name; shown as the binding's id here. */
    static MutableComponent m_237117_(String keybind) {
        return MutableComponent.m_237204_(new LiteralContents(keybind));
    }

    /** JSON text form: {"text"} or {"translate", "with"}, the colour and bold/italic/underlined, and "extra" siblings. */
    class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        public static MutableComponent m_130701_(String json) {
            return json == null ? null : fromJson(JsonParser.parseString(json));
        }

        private static JsonElement toJson(Component component) {
            JsonObject out = new JsonObject();
            if (component.m_214077_() instanceof TranslatableContents translatable) {
                out.addProperty("translate", translatable.m_237508_());
                if (translatable.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.m_237523_()) {
                        with.add(arg instanceof Component c ? toJson(c) : new com.google.gson.JsonPrimitive(String.valueOf(arg)));
                    }
                    out.add("with", with);
                }
            } else {
                out.addProperty("text", component.m_214077_().text());
            }
            Style style = component.m_7383_();
            if (style.m_131135_() != null) {
                out.addProperty("color", style.m_131135_().toString());
            }
            if (style.m_131154_()) {
                out.addProperty("bold", true);
            }
            if (style.m_131161_()) {
                out.addProperty("italic", true);
            }
            if (style.m_131171_()) {
                out.addProperty("underlined", true);
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) {
                    extra.add(toJson(sibling));
                }
                out.add("extra", extra);
            }
            return out;
        }

        private static MutableComponent fromJson(JsonElement json) {
            if (json.isJsonPrimitive()) {
                return m_237113_(json.getAsString());
            }
            // A top-level JSON array throws here, because getAsJsonObject needs an object. The
            // game reads an array as a component whose siblings are the later elements.
            JsonObject object = json.getAsJsonObject();
            MutableComponent out;
            if (object.has("translate")) {
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = fromJson(with.get(i));
                    }
                }
                out = m_237110_(object.get("translate").getAsString(), args);
            } else {
                out = m_237113_(object.has("text") ? object.get("text").getAsString() : "");
            }
            Style style = Style.f_131099_;
            if (object.has("color")) {
                // Only the #RRGGBB form parses here. A colour name throws NumberFormatException,
                // where the game accepts names such as red.
                style = style.m_131148_(TextColor.m_131266_(Integer.parseInt(object.get("color").getAsString().substring(1), 16)));
            }
            if (object.has("bold")) {
                style = style.m_131136_(object.get("bold").getAsBoolean());
            }
            if (object.has("italic")) {
                style = style.m_131155_(object.get("italic").getAsBoolean());
            }
            if (object.has("underlined")) {
                style = style.m_131162_(object.get("underlined").getAsBoolean());
            }
            out.m_6270_(style);
            if (object.has("extra")) {
                for (JsonElement sibling : object.getAsJsonArray("extra")) {
                    out.m_7220_(fromJson(sibling));
                }
            }
            return out;
        }
    }
}
