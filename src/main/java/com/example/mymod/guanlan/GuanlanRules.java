/*
 * Holds the blade's tuning constants and pure formulas for the wave resource. Counter damage and
 * waves spent are delegated to GuanlanAttunements together with a rank mask.
 */
package com.example.mymod.guanlan;

public final class GuanlanRules {
    public static final int MAX_WAVES=10,STILL_WATER_TICKS=40,COUNTER_DELAY_TICKS=7,COOLDOWN_TICKS=50,OWNED_MISS_REDUCTION_TICKS=25,IMMUNITY_TICKS=10,RAGING_WAVE_TICKS=300;
    public static final double COUNTER_RADIUS=4.5,SLASH_RADIUS=4.5,HEAVEN_LENGTH=8.5,HEAVEN_WIDTH=5.0;
    private GuanlanRules(){}
    public static int waves(int current){return Math.max(0,Math.min(MAX_WAVES,current));}
    /**
     * A hit adds one wave, or two from rank 4, capped at MAX_WAVES: 9 plus 2 gives 10.
     */
    public static int wavesAfterHit(int current,int c4){return waves(waves(current)+(c4>=4?2:1));}
    public static double counterMultiplier(int waves,int c3){return GuanlanAttunements.multiplier(waves,allRanksThrough(c3));}
    public static double counterDamage(double target,int waves,int c3,boolean ring){return Math.max(0,target)*counterMultiplier(waves,c3);}
    public static int wavesAfterParry(int waves,int c5,boolean ring){return waves(waves)-GuanlanAttunements.consumed(waves,allRanksThrough(c5),ring);}
    /**
     * The rank is clamped to 0..6 and becomes a mask of all lower bits: rank 3 gives 7, rank 0
     * gives 0.
     */
    private static int allRanksThrough(int rank){return (1<<Math.max(0,Math.min(6,rank)))-1;}
    public static double damageReduction(int waves,int c2,boolean ring){return ring&&c2>=2?waves(waves)*0.01:0;}
    public static int cooldownAfterCounter(int c6,boolean ring){return c6>=6&&ring?0:40;}
}
