package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanRules;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Timed movement-speed buff a bell priest grants to nearby minions. The buff ends when its time runs out or when the
 * priest that rang it is gone.
 */
public final class BellHaste {
    /**
     * Fixed modifier id. The presence check in apply and the removal in clear both key on it, so a
     * minion carries at most one bell modifier no matter how many priests ring.
     */
    private static final UUID ID = UUID.fromString("a3c1e7d2-4b5f-4e8a-9c0d-6f2b8e1d3a57");
    private static final String SOURCE = "fantasyweapons:bell_source";
    private static final String UNTIL = "fantasyweapons:bell_until";

    private BellHaste() {
    }

    /** Grants (or refreshes the duration of) the bell movement buff; the modifier itself is added only once. */
    public static void apply(Mob minion, GentlemanBellPriestEntity caster, long until) {
        AttributeInstance speed = minion.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // Adding only when absent keeps repeated rings from stacking. A later ring only overwrites
        // the source and end time, so the last priest to ring owns the buff.
        if (speed.m_22111_(ID) == null) {
            speed.m_22118_(new AttributeModifier(ID, "gentleman bell haste", GentlemanRules.BELL_HASTE,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        minion.getPersistentData().m_128362_(SOURCE, caster.m_20148_());
        minion.getPersistentData().m_128356_(UNTIL, until);
    }

    public static boolean active(Mob minion) {
        AttributeInstance speed = minion.m_21051_(Attributes.f_22279_);
        return speed != null && speed.m_22111_(ID) != null;
    }

    /**
     * Server tick: drop the buff when its duration elapses or its bell priest is gone. Returns whether it is currently
     * active.
     */
    public static boolean tick(ServerLevel level, Mob minion, long now) {
        if (!minion.getPersistentData().m_128441_(UNTIL)) {
            return false;
        }
        // The caster counts only if its stored id resolves in this level to a bell priest that
        // passes m_6084_; an id resolving to anything else ends the buff.
        boolean casterAlive = minion.getPersistentData().m_128403_(SOURCE)
                && level.m_8791_(minion.getPersistentData().m_128342_(SOURCE)) instanceof GentlemanBellPriestEntity caster
                && caster.m_6084_();
        // The end tick itself already counts as expired. Rung at 1000 with until 1120, the buff is
        // cleared on tick 1120.
        if (now >= minion.getPersistentData().m_128454_(UNTIL) || !casterAlive) {
            clear(minion);
            return false;
        }
        return true;
    }

    public static void clear(Mob minion) {
        AttributeInstance speed = minion.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(ID);
        }
        minion.getPersistentData().m_128473_(SOURCE);
        minion.getPersistentData().m_128473_(UNTIL);
    }
}
