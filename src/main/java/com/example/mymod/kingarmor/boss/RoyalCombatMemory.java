/*
 * Keeps the last 40 samples of distance, lateral motion and outward motion in a ring buffer and
 * reads movement patterns from them: time spent close, short and long retreats, and strafing to
 * one side.
 */
package com.example.mymod.kingarmor.boss;

final class RoyalCombatMemory {
    private final double[] distances=new double[40],lateral=new double[40],outward=new double[40];
    private int cursor,count;

    /**
     * Outward is the change in distance since the previous sample, 0 for the first.
     */
    void observe(double distance,double lateral){observe(distance,lateral,distance-(count==0?distance:distances[(cursor+distances.length-1)%distances.length]));}
    void observe(double distance,double lateral,double outward){distances[cursor]=distance;this.lateral[cursor]=lateral;this.outward[cursor]=outward;cursor=(cursor+1)%distances.length;count=Math.min(count+1,distances.length);}
    /**
     * Filled slots are always 0..count-1 because the cursor starts at 0, so scanning by k covers
     * exactly the stored samples.
     */
    double closeFraction(){if(count==0)return 0;int close=0;for(int k=0;k<count;k++)if(distances[k]<4.5)close++;return (double)close/count;}
    /**
     * The newest six outward steps must sum past 3.
     */
    boolean retreating(){if(count<6)return false;double net=0;for(int k=1;k<=6;k++)net+=outward[(cursor+distances.length-k)%distances.length];return net>3;}
    /**
     * Needs 16 recent samples all at distance 24 or more, at least 12 moving outward by over 0.15,
     * and a net gain above 6.
     */
    boolean sustainedRetreat(){if(count<16)return false;int outwardSteps=0;double net=0;for(int k=1;k<=16;k++){int index=(cursor+distances.length-k)%distances.length;if(distances[index]<24.0)return false;double step=outward[index];net+=step;if(step>0.15)outwardSteps++;}return outwardSteps>=12&&net>6.0;}
    /**
     * At least 7 of the last 8 lateral samples lie past ±0.1 on the same side.
     */
    boolean repeatedStrafe(){if(count<8)return false;int right=0,left=0;for(int k=1;k<=8;k++){double side=lateral[(cursor+distances.length-k)%distances.length];if(side>.1)right++;else if(side<-.1)left++;}return Math.max(right,left)>=7;}
}
