/*
 * Social animation kinds sent by ordinal; fromNetworkId returns NONE for any index outside the
 * constants, such as -1 or 5.
 */
package com.example.mymod.kingarmor.legion.social;

public enum LegionSocialAnimation {
    NONE,
    FORMAL_BOW,
    QUICK_CROUCH,
    DOUBLE_CROUCH,
    KNEEL;

    public static LegionSocialAnimation fromNetworkId(int networkId) {
        LegionSocialAnimation[] values = values();
        return networkId >= 0 && networkId < values.length ? values[networkId] : NONE;
    }
}
