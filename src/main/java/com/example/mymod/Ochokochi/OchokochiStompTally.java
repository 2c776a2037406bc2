/*
 * Counts war-stomp stacks for one tally. Each distinct entity a pulse hits adds one stack, up to
 * 40. When only one victim has ever been hit and that victim is struck again, it earns an extra
 * stack at most once every 10 ticks. Each stack adds 1.25% damage, so 40 stacks give ×1.5, and
 * only a full tally adds 0.1 armour penetration.
 */
package com.example.mymod.Ochokochi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class OchokochiStompTally {
    public static final int MAX_STACKS = 40;
    public static final float DAMAGE_PER_STACK = 0.0125f;
    public static final double FULL_STACK_ARMOR_PENETRATION = 0.1d;
    public static final int SOLO_INTERVAL_TICKS = 10;

    private final Set<UUID> victims = new HashSet<>();
    private int stacks;
    private long lastSoloStack;

    public int stacks() {
        return stacks;
    }

    public boolean full() {
        return stacks >= MAX_STACKS;
    }

    public float damageMultiplier() {
        return 1.0f + DAMAGE_PER_STACK * stacks;
    }

    public double armorPenetration() {
        return full() ? FULL_STACK_ARMOR_PENETRATION : 0.0d;
    }

    public void recordPulse(Collection<UUID> pulseVictims, long time) {
        if (pulseVictims.isEmpty()) {
            return;
        }

        // The solo bonus applies only while exactly one victim has ever been hit, and the set
        // never shrinks, so a second victim ends it for good. Example: hitting A at tick 0 gives 1
        // stack, at tick 5 nothing more, at tick 10 stack 2.
        UUID previousSoloVictim = victims.size() == 1 ? victims.iterator().next() : null;
        boolean firstPulse = victims.isEmpty();
        for (UUID victim : pulseVictims) {
            if (victims.add(victim)) {
                addStack();
            }
        }

        if (firstPulse && victims.size() == 1) {
            lastSoloStack = time;
        } else if (previousSoloVictim != null
                && victims.size() == 1
                && pulseVictims.contains(previousSoloVictim)
                && (time - lastSoloStack) >= SOLO_INTERVAL_TICKS) {
            addStack();
            lastSoloStack = time;
        }
    }

    private void addStack() {
        if (stacks < MAX_STACKS) {
            stacks++;
        }
    }
}
