/*
 * Keeps per-player expiry ticks in a tag keyed by UUID string. apply first drops expired entries,
 * then marks the player until now+300. For example, a mark applied at tick 1000 is active through
 * 1299 and inactive from 1300.
 */
package com.example.mymod.guanlan;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class GuanlanMarks {
    public static final String KEY="fantasyweapons:guanlan_marks";
    private GuanlanMarks(){}
    public static boolean active(CompoundTag t,UUID player,long now){return t.m_128441_(player.toString())&&t.m_128454_(player.toString())>now;}
    public static void apply(CompoundTag t,UUID player,long now){for(String k:new HashSet<>(t.m_128431_()))if(t.m_128454_(k)<=now)t.m_128473_(k);t.m_128356_(player.toString(),now+300L);}
}
