package com.example.mymod.yukong;

import net.minecraft.util.Mth;

/**
 * Captures the Yukong rush direction from yaw, wrapped into the vanilla
 * degree range.
 */
public final class YukongDirectionPolicy {
    private YukongDirectionPolicy() {}

    /**
     * Stateless: the same yaw always captures to the same wrapped value.
     */
    public static float capture(float yaw) {
        return Mth.m_14177_(yaw);
    }
}
