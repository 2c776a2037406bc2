/*
 * Returns a 0.5 multiplier bonus only when attunementV holds and target max health is above 150;
 * exactly 150 gets 0.
 */
package com.example.mymod.victory;

public final class VictoryTargetBonus {
    private VictoryTargetBonus() {
    }

    public static float multiplierBonus(boolean attunementV, float targetMaxHealth) {
        return attunementV && targetMaxHealth > 150.0F ? 0.5F : 0.0F;
    }
}
