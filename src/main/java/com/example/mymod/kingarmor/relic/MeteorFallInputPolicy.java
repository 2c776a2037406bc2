/*
 * Permits only the use-animation names EAT, DRINK and BLOCK; any other string, null included, is
 * refused.
 */
package com.example.mymod.kingarmor.relic;

public final class MeteorFallInputPolicy {
    private MeteorFallInputPolicy() {}

    public static boolean allowsUseAnimation(String useAnimation) {
        return "EAT".equals(useAnimation)
                || "DRINK".equals(useAnimation)
                || "BLOCK".equals(useAnimation);
    }
}
