// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (small working replacement; DataFixerUpper can't be had here).
package com.mojang.serialization;

import java.util.stream.Stream;

/** Reads values of one serialised form (JsonOps for JSON): lists and map fields. */
public interface DynamicOps<T> {
    DataResult<Stream<T>> getStream(T input);

    /** The named field of a map value, an error when it is missing. */
    DataResult<T> get(T input, String key);
}
