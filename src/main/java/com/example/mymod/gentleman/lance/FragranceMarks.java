package com.example.mymod.gentleman.lance;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fragrance stacks each attacker leaves on a victim, kept in the victim's
 * persistent data. A mark lapses 600 ticks after its last hit.
 */
final class FragranceMarks {
    static final String KEY = "fantasyweapons:fragrance";

    private FragranceMarks() {}

    static int stacks(LivingEntity victim, UUID by, long now) {
        CompoundTag data = victim.getPersistentData().m_128469_(KEY);
        // No marks at all for this victim: nothing to look up.
        if (data.m_128456_()) return 0;
        CompoundTag m = data.m_128469_(by.toString());
        // A mark counts only while its expiry is after now. Example: a hit at tick 100 expires at
        // 700, so it counts at 699 but not at 700.
        return m.m_128454_("u") > now ? m.m_128451_("s") : 0;
    }

    static int add(LivingEntity victim, UUID by, long now) {
        CompoundTag root = victim.getPersistentData();
        CompoundTag data = root.m_128469_(KEY);
        // Read before the new mark is written, so a lapsed mark starts again from 0 stacks.
        int s = LanceRules.fragranceAfterHit(stacks(victim, by, now));
        CompoundTag m = new CompoundTag();
        m.m_128405_("s", s);
        m.m_128356_("u", now + LanceRules.FRAGRANCE_TICKS);
        data.m_128365_(by.toString(), m);
        // Prune lapsed marks so the data never grows without bound.
        for (String k : List.copyOf(data.m_128431_())) {
            if (data.m_128469_(k).m_128454_("u") <= now) data.m_128473_(k);
        }
        // Written back because the compound read above may not be attached to the root when the
        // key was absent.
        root.m_128365_(KEY, data);
        return s;
    }
}
