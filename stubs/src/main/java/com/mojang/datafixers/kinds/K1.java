// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.K1 (small working replacement; DataFixerUpper can't be had here).
package com.mojang.datafixers.kinds;

public interface K1 {
}
