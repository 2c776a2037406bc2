/*
 * Pure functions and constants for path checks, durations, start rejection, cooldown countdown and
 * double-tap timing; nothing here reads or changes game state.
 */
package com.example.mymod.Divine.authority;

/** 神之权柄共享的纯决策与指标。 */
public final class AuthorityRules {
    public enum Rejection { NONE, NOT_GODIFIED, INVALID_PATH, ALREADY_ACTIVE, COOLDOWN, POWER_UNAVAILABLE, DIMENSION_DISALLOWED, NOT_ALIVE }

    public enum Phase { IDLE, ACTIVE, COOLDOWN }

    public static final int WATCHER = 1, FATHER = 2, PERFECT = 3, MOTHER = 4;
    public static final int COOLDOWN_TICKS = 4_800;
    public static final int WATCHER_TICKS = 200;
    public static final int FATHER_TICKS = 600;
    public static final int FATHER_COMMAND_TICKS = 100;
    public static final int PERFECT_TICKS = 40;
    public static final int MOTHER_TICKS = 1_800 * 20; // 30 分钟的原版 tick
    public static final int SPRINT_DOUBLE_TAP_TICKS = 7;

    private AuthorityRules() {
    }

    public static boolean validPath(int path) {
        return path >= WATCHER && path <= MOTHER;
    }

    /**
     * FATHER lasts its main ticks plus the command window, 600 + 100 = 700. Any invalid path gives
     * 0.
     */
    public static int duration(int path) {
        return switch (path) {
            case WATCHER -> WATCHER_TICKS;
            case FATHER -> FATHER_TICKS + FATHER_COMMAND_TICKS;
            case PERFECT -> PERFECT_TICKS;
            case MOTHER -> MOTHER_TICKS;
            default -> 0;
        };
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, an active power with
     * cooldown left reports ALREADY_ACTIVE, not COOLDOWN. A dead caster reports NOT_GODIFIED,
     * never NOT_ALIVE.
     */
    public static Rejection canStart(boolean divine, boolean alive, int path, boolean active, int cooldownTicks, boolean applicationReady) {
        if (!divine || !alive) return Rejection.NOT_GODIFIED;
        if (!validPath(path)) return Rejection.INVALID_PATH;
        if (active) return Rejection.ALREADY_ACTIVE;
        if (cooldownTicks > 0) return Rejection.COOLDOWN;
        return applicationReady ? Rejection.NONE : Rejection.POWER_UNAVAILABLE;
    }

    /**
     * Age is zero-based: for PERFECT (40 ticks), ages 0 to 39 continue and 40 ends. An invalid
     * path never continues.
     */
    public static boolean continues(int path, int age) {
        return validPath(path) && age >= 0 && age < duration(path);
    }

    /**
     * Counts down by one only when active is true, and never below zero. For example, (1, true)
     * gives 0 and (5, false) stays 5. A negative input clamps to 0.
     */
    public static int tickCooldown(int cooldownTicks, boolean active) {
        return Math.max(0, cooldownTicks - (active && cooldownTicks > 0 ? 1 : 0));
    }

    /**
     * True when the second time is at or after the first and at most 7 later; a negative first
     * time never matches. For example, 100 and 107 match, but 100 and 108 do not.
     */
    public static boolean doubleTap(long firstGameTime, long secondGameTime) {
        return firstGameTime >= 0 && secondGameTime >= firstGameTime
                && secondGameTime - firstGameTime <= SPRINT_DOUBLE_TAP_TICKS;
    }
}
