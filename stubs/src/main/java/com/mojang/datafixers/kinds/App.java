// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.App (small working replacement; DataFixerUpper can't be had here).
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
