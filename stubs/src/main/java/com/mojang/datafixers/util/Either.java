// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Either (small working replacement; DataFixerUpper can't be had here).
package com.mojang.datafixers.util;

import java.util.Optional;

public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public static <L, R> Either<L, R> left(L value) {
        // Instances here have no equals or hashCode, unlike DataFixerUpper's Left and Right, which
        // compare by value.
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.of(value);
            }

            @Override
            public Optional<R> right() {
                return Optional.empty();
            }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.empty();
            }

            @Override
            public Optional<R> right() {
                return Optional.of(value);
            }
        };
    }
}
