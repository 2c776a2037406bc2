/*
 * Lists the roles a legionnaire can hold, each with a string id and a target priority running from
 * 0 for LEADER to 3 for SUPPORT.
 */
package com.example.mymod.kingarmor.legion;

public enum LegionRole {
    LEADER("leader", 0),
    VANGUARD("vanguard", 1),
    GUARD("guard", 2),
    SUPPORT("support", 3);

    private final String id;
    private final int targetPriority;

    LegionRole(String id, int targetPriority) {
        this.id = id;
        this.targetPriority = targetPriority;
    }

    public String id() {
        return id;
    }

    public int targetPriority() {
        return targetPriority;
    }

    /**
     * An unknown or null id falls back to GUARD instead of failing.
     */
    public static LegionRole fromId(String id) {
        for (LegionRole role : values()) {
            if (role.id.equals(id)) {
                return role;
            }
        }
        return GUARD;
    }
}
