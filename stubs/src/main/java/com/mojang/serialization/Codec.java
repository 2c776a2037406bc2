// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (small working replacement; DataFixerUpper can't be had here).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Decodes a value from a serialised form (see DynamicOps). */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(this, name);
    }

    /**
     * The reverse function is ignored here; DataFixerUpper's xmap uses it to encode.
     */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> one = self.parse(ops, element);
                        // Fails at the first bad element, with no partial result such as
                        // DataFixerUpper keeps.
                        if (one.errorMessage().isPresent()) {
                            return DataResult.error(one.errorMessage().get());
                        }
                        out.add(one.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
        };
    }
}
