// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder (small working replacement; DataFixerUpper can't be had here).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

/** Builds a codec of a record-like type O from its fields; this one reads field F of a map value. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private interface Reader<F> {
        <T> DataResult<F> read(DynamicOps<T> ops, T map);
    }

    private final Reader<F> reader;

    private RecordCodecBuilder(Reader<F> reader) {
        this.reader = reader;
    }

    /** A field read through its map codec; the getter is for encoding, which this stand-in does not do. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) {
        return new RecordCodecBuilder<>(field::decode);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> built = unbox(builder.apply(new Instance<>()));
        return new Codec<>() {
            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                return built.reader.read(ops, input);
            }
        };
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> {
        }

        /**
         * Only single-field groups exist here; DataFixerUpper's Instance has group overloads up to
         * sixteen fields.
         */
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        @Override
        public <A, R> App<RecordCodecBuilder.Mu<O>, R> map(Function<? super A, ? extends R> function, App<RecordCodecBuilder.Mu<O>, A> value) {
            RecordCodecBuilder<O, A> field = unbox(value);
            return new RecordCodecBuilder<O, R>(new Reader<>() {
                @Override
                public <T> DataResult<R> read(DynamicOps<T> ops, T map) {
                    return field.reader.read(ops, map).map(function);
                }
            });
        }
    }
}
