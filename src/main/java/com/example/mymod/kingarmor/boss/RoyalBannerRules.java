/*
 * Fixed numbers and small pure rules for royal banner reinforcements: spawn interval and wave
 * size, soldier caps, officer cadence, rally timing and the outer reinforcement roll, with royal
 * jinjun legions getting faster, larger waves.
 */
package com.example.mymod.kingarmor.boss;

public final class RoyalBannerRules {
    public static final int NORMAL_INTERVAL=200;
    public static final int ROYAL_INTERVAL=100;
    public static final int NORMAL_WAVE_SIZE=6;
    public static final int ROYAL_WAVE_SIZE=8;

    public static final int NORMAL_SOLDIER_CAP=50;
    public static final int ROYAL_SOLDIER_CAP=150;
    public static final int OFFICER_WAVE_PERIOD=2;
    public static final int OFFICER_CAP_PER_LEGION=6;

    public static final float OUTER_REINFORCEMENT_CHANCE=.4f;
    /**
     * Royal legions below an effective limit of 30 switch to 50-tick intervals and waves of 12.
     */
    public static final int LOW_STRENGTH_THRESHOLD=30,LOW_STRENGTH_INTERVAL=50,LOW_STRENGTH_WAVE_SIZE=12;
    public static final float OFFICER_HEALTH=40;
    public static final double RALLY_RADIUS=6;

    /**
     * A rally lasts 200 ticks with a 400-tick cooldown.
     */
    public static final int RALLY_DURATION=10*20,RALLY_COOLDOWN=20*20,OFFICER_VOICE_COOLDOWN=80;
    /**
     * The roll is clamped to 0..440 and offset by 60, so the delay runs from 60 to 500; a roll of
     * -5 gives 60 and 1000 gives 500.
     */
    public static int initialRallyDelay(int roll){return 3*20+Math.max(0,Math.min(22*20,roll));}
    /**
     * Every second wave from wave 2 on, while fewer than 6 officers exist; wave 0 never qualifies.
     */
    public static boolean officerDue(int wave,int officers){return wave>0&&wave%OFFICER_WAVE_PERIOD==0&&officers<OFFICER_CAP_PER_LEGION;}
    /**
     * True only for a royal legion whose roll is below 0.4, the OUTER_REINFORCEMENT_CHANCE.
     */
    public static boolean outerReinforcement(boolean royal,float roll){return royal&&roll<OUTER_REINFORCEMENT_CHANCE;}
    private RoyalBannerRules() {}
    public static int interval(boolean royalJinjun){return royalJinjun?ROYAL_INTERVAL:NORMAL_INTERVAL;}
    public static int waveSize(boolean royalJinjun){return royalJinjun?ROYAL_WAVE_SIZE:NORMAL_WAVE_SIZE;}
    /**
     * Royal with limit 20 gives 50, royal with limit 40 gives 100, and non-royal gives 200
     * whatever the limit.
     */
    public static int interval(boolean royalJinjun,int effectiveLimit){return royalJinjun&&effectiveLimit<LOW_STRENGTH_THRESHOLD?LOW_STRENGTH_INTERVAL:interval(royalJinjun);}
    public static int waveSize(boolean royalJinjun,int effectiveLimit){return royalJinjun&&effectiveLimit<LOW_STRENGTH_THRESHOLD?LOW_STRENGTH_WAVE_SIZE:waveSize(royalJinjun);}
    public static int soldierCap(boolean royalJinjun){return royalJinjun?ROYAL_SOLDIER_CAP:NORMAL_SOLDIER_CAP;}
}
