/*
 * Grants a follow-up only when the step index is 3 and the target is dead at zero health or below.
 */
package com.example.mymod.kingarmor.relic;

public final class MoonRiteFollowUpRules {
    private MoonRiteFollowUpRules() {}

    public static boolean earnsFollowUp(int stepIndex, boolean targetAlive, float targetHealth) {
        return stepIndex == 3 && !targetAlive && targetHealth <= 0.0F;
    }
}
