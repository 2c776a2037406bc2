/*
 * Sorts melee strikes into thrusts and slams by move and strike index. From that it derives each
 * strike's reach, its hit shape in the king's local frame, its damage multiplier and its forward
 * stride.
 */
package com.example.mymod.kingarmor.boss;

/** Hit geometry and damage multipliers for Royal melee strikes. */
public final class RoyalMeleeProfile {
    private RoyalMeleeProfile() {}
    public static boolean variant(RoyalDuelMove move) { return move == RoyalDuelMove.SWORD_LUNGE || move == RoyalDuelMove.AXE_BREAKER || move == RoyalDuelMove.SPEAR_DRIVE; }
    public static boolean melee(RoyalDuelMove move) { return move == RoyalDuelMove.BEACON_SLASH || variant(move) || move == RoyalDuelMove.SKYFALL || move == RoyalDuelMove.THRONE_SHADOW || move == RoyalDuelMove.AXE || move == RoyalDuelMove.AXE_PURSUIT || move == RoyalDuelMove.SWORD; }
    public static boolean thrust(RoyalDuelMove move, int index) { return index == 0 && (move == RoyalDuelMove.SWORD_LUNGE || move == RoyalDuelMove.SPEAR_DRIVE); }
    public static boolean slam(RoyalDuelMove move, int index) { return move == RoyalDuelMove.SKYFALL || move == RoyalDuelMove.LEAP || (move == RoyalDuelMove.AXE && index == 2) || (move == RoyalDuelMove.AXE_BREAKER && index == 1); }
    /** Strike reach in blocks. */
    public static double reach(RoyalDuelMove move, int index) { if (move == RoyalDuelMove.BEACON_SLASH) return 3.2; if (move == RoyalDuelMove.THRONE_SHADOW && index == 1) return ThroneShadowMotion.scanRadius(ThroneShadowMotion.scale(false)); if (thrust(move, index)) return move == RoyalDuelMove.SPEAR_DRIVE ? 8.0 : 7.2; if (slam(move, index)) return 4.8; return move == RoyalDuelMove.SPEAR_DRIVE ? 6.5 : 5.6; }
    /**
     * Thrusts test a rectangle running from 0 to reach ahead and this half-width to each side; a
     * SWORD_LUNGE opener covers 7.2 by ±1.2. Other strikes test a circle of radius reach, and
     * unless the strike is a slam they need forward to be at least 5% of the distance. Any strike
     * misses beyond 3.5 blocks vertically.
     */
    public static double halfWidth(RoyalDuelMove move) { return move == RoyalDuelMove.SPEAR_DRIVE ? 1.05 : 1.20; }
    /** Forward vector components must be measured in the king's rotated local frame. */
    public static boolean inside(RoyalDuelMove move, int index, double forward, double lateral, double vertical) { if (Math.abs(vertical) > 3.5) return false; double reach = reach(move, index); if (thrust(move, index)) return forward >= 0.0 && forward <= reach && Math.abs(lateral) <= halfWidth(move); double distance = Math.hypot(forward, lateral); return distance <= reach && (slam(move, index) || forward >= distance * 0.05); }
    /**
     * Move-specific cases come first. Otherwise a slam gets 1.25, index 2 gets 1.15 and any other
     * strike 0.8, so AXE index 2 counts as a slam at 1.25.
     */
    public static float multiplier(RoyalDuelMove move, int index) { return switch (move) { case SKYFALL -> 1.25F; case BEACON_SLASH -> BeaconSlashMotion.BASE_DAMAGE * (index == 4 ? BeaconSlashMotion.FINAL_DAMAGE : BeaconSlashMotion.CUT_DAMAGE);
        case THRONE_SHADOW -> index == 1 ? ThroneShadowMotion.SHADOW_DAMAGE : ThroneShadowMotion.DAMAGE;
        case SWORD_LUNGE -> index == 0 ? 1.05F : 1.0F;
        case AXE_BREAKER -> index == 0 ? 0.90F : 1.40F;
        case SPEAR_DRIVE -> index == 0 ? 1.0F : 1.10F;
        default -> slam(move, index) ? 1.25F : index == 2 ? 1.15F : 0.8F; }; }
    public static double stride(RoyalDuelMove move, int first) { return thrust(move, first) ? 2.6 : 1.8; }
}
