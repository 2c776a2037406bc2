// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec (small working replacement; DataFixerUpper can't be had here).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** One named field of a map value, read through its codec. */
public class MapCodec<A> {
    private final Codec<A> codec;
    private final String name;

    public MapCodec(Codec<A> codec, String name) {
        this.codec = codec;
        this.name = name;
    }

    public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
        return ops.get(map, name).flatMap(value -> codec.parse(ops, value));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
