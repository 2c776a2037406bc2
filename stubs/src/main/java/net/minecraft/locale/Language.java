// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language (plain replacement; the real game can't be had here).
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class Language {
    private static volatile Language instance;

    /** getInstance: by default the en_us language files found on the class path */
    public static Language m_128107_() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                current = instance;
            }
        }
        return current;
    }

    /** getOrDefault: the key itself when there is no translation */
    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    /** getOrDefault(key, fallback) */
    public abstract String m_118919_(String key, String fallback);

    /** has */
    public abstract boolean m_6722_(String key);

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        try {
            for (String namespace : List.of("minecraft", "forge", "fantasyweapons")) {
                Enumeration<URL> files = Language.class.getClassLoader()
                        .getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    URL file = files.nextElement();
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            // Values are stored as written; the game's loader rewrites %d and %f
                            // placeholders to %s.
                            table.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Language() {
            @Override
            public String m_118919_(String key, String fallback) {
                return table.getOrDefault(key, fallback);
            }

            @Override
            public boolean m_6722_(String key) {
                return table.containsKey(key);
            }
        };
    }
}
