// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps (small working replacement; DataFixerUpper can't be had here).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Unlike the library's JsonOps, this stub has no compressed flag and no COMPRESSED instance, so
 * INSTANCE is the only one there is.
 */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input != null && input.isJsonArray()) {
            return DataResult.success(StreamSupport.stream(input.getAsJsonArray().spliterator(), false));
        }
        return DataResult.error("Not a json array: " + input);
    }

    @Override
    public DataResult<JsonElement> get(JsonElement input, String key) {
        if (input instanceof JsonObject o && o.has(key)) {
            return DataResult.success(o.get(key));
        }
        return DataResult.error("No key " + key + " in " + input);
    }
}
