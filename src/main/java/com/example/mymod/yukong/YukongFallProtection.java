package com.example.mymod.yukong;

/** Fall-damage policy for wearers of the Yukong boots. */
public final class YukongFallProtection {
    private YukongFallProtection() {}

    /** Distance that remains chargeable after checking whether the boots are worn. */
    static float permittedDistance(float measuredDistance, boolean wearingYukong) {
        // Wearers are charged nothing; otherwise a negative measurement is floored at zero.
        return wearingYukong ? 0.0F : Math.max(0.0F, measuredDistance);
    }
}
