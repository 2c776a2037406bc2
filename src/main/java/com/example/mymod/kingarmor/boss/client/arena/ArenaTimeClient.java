/*
 * Tracks one arena time-scale cast on the client, keyed to the level and game time at which start
 * was called. factor checks each call that the cast is still valid and ends it when the level
 * changes, when its age reaches the kind's length, or when the clock has gone more than 40 ticks
 * backwards. stretch and depth derive from factor, and freeze overrides stretch by a millisecond
 * deadline that stop clears but endSlow keeps.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaTime;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Client-side state of the arena time-scale cast; drives the local stretch. */
public final class ArenaTimeClient
{
    private static int kind;
    private static long start = Long.MIN_VALUE;
    private static ClientLevel level;
    
    private static long frozenUntil;

    private ArenaTimeClient()
    {
    }

    /**
     * Does nothing without a loaded level, leaving any earlier cast running.
     */
    static void start(final int castKind)
    {
        final Minecraft minecraft = Minecraft.m_91087_();
        if(minecraft.f_91073_ == null)
        {
            return;
        }

        kind = castKind;
        level = minecraft.f_91073_;
        start = minecraft.f_91073_.m_46467_();
    }

    static void stop()
    {
        start = Long.MIN_VALUE;
        level = null;
        frozenUntil = 0L;
    }

    private static void endSlow()
    {
        start = Long.MIN_VALUE;
        level = null;
    }

    static void freeze(final long millis)
    {
        frozenUntil = Util.m_137550_() + millis;
    }

    public static double factor()
    {
        if(start == Long.MIN_VALUE)
        {
            return 1.0D;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        if(minecraft.f_91073_ == null || minecraft.f_91073_ != level)
        {
            endSlow();
            return 1.0D;
        }

        final long age = minecraft.f_91073_.m_46467_() - start;
        if(age >= EmberArenaTime.length(kind) || age < -40L)
        {
            endSlow();
            return 1.0D;
        }
        return EmberArenaTime.factor(kind, age);
    }

    public static float stretch()
    {
        if(frozenUntil != 0L)
        {
            if(Util.m_137550_() < frozenUntil)
            {
                // Gives a huge stretch while the freeze deadline has not passed, then clears the
                // deadline on the first later call.
                return 1_000_000.0F;
            }
            frozenUntil = 0L;
        }

        final double factor = factor();
        // Inverts factor with a floor of 0.05, so factor 0.5 gives 2 and anything below 0.05 gives
        // 20.
        return factor >= 0.999D ? 1.0F : (float)(1.0D / Math.max(0.05D, factor));
    }

    public static float depth()
    {
        final double factor = factor();
        if(factor >= 0.999D)
        {
            return 0.0F;
        }
        // Maps factor linearly so 0.5 gives about 0.67 and 0.25 or less gives 1.
        return (float)Math.min(1.0D, (1.0D - factor) / 0.75D);
    }
}
