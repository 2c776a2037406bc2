/*
 * Tracks one player's blade phase. slash moves IDLE to SLASH, still enters STILL from IDLE or
 * SLASH and resets the combo, and parry turns STILL into COUNTER only before the still window
 * ends. All times are absolute ticks compared against the caller's now.
 */
package com.example.mymod.guanlan;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class GuanlanState {
    public enum Phase{IDLE,SLASH,STILL,COUNTER}
    public Phase phase=Phase.IDLE;
    public int combo,lockedSlot,counterWaves,counterConsumed,counterMask;
    public boolean counterKilled,counterOwnedAttack,counterHit,counterLinear;
    public Vec3 counterDirection=new Vec3(0,0,1);
    public long immuneUntil;
    public double panel;
    public UUID encounterId;
    public long phaseEnd,hitAt,comboExpires,lastSequence=-1;
    public boolean hitDone,queued;

    /**
     * lastSequence starts at -1, so the first accepted sequence may be 0; repeats and older
     * sequences are refused.
     */
    public boolean accept(long sequence){if(sequence<0||sequence<=lastSequence)return false;lastSequence=sequence;return true;}
    /**
     * Called at tick 100, this sets hitAt 102, phaseEnd 108 and comboExpires 128. A later slash by
     * tick 128 advances combo 1→2→3→1; any later slash restarts it at 1.
     */
    public boolean slash(long now){if(phase!=Phase.IDLE)return false;queued=false;combo=now>comboExpires?1:combo%3+1;phase=Phase.SLASH;hitAt=now+2;phaseEnd=now+8;hitDone=false;comboExpires=phaseEnd+20;return true;}
    public boolean queueSlash(long now){if(phase==Phase.SLASH&&now>=hitAt&&!queued){queued=true;return true;}return false;}
    public boolean still(long now,long comboLength){if(now<comboLength||phase==Phase.STILL||phase==Phase.COUNTER)return false;queued=false;phase=Phase.STILL;counterMask=0;counterKilled=false;counterOwnedAttack=false;counterHit=false;phaseEnd=now+GuanlanRules.STILL_WATER_TICKS;hitDone=true;combo=0;comboExpires=0;return true;}
    public boolean parry(long now,int maxWaves){if(phase!=Phase.STILL||now>=phaseEnd)return false;counterWaves=GuanlanRules.waves(maxWaves);phase=Phase.COUNTER;phaseEnd=now+GuanlanRules.COUNTER_DELAY_TICKS;return true;}
    public boolean waiting(long now){return phase==Phase.STILL&&now<phaseEnd;}
    public boolean locked(){return phase==Phase.STILL||phase==Phase.COUNTER;}
}
