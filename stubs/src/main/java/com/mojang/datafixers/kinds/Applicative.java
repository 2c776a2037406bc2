// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.Applicative (small working replacement; DataFixerUpper can't be had here).
package com.mojang.datafixers.kinds;

import java.util.function.Function;

public interface Applicative<F extends K1, Mu> {
    <A, R> App<F, R> map(Function<? super A, ? extends R> function, App<F, A> value);
}
