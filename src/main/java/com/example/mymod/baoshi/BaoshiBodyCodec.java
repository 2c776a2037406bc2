/*
 * Converts a BaoshiBodyState to and from an NBT CompoundTag under fixed keys. Writing takes a
 * Snapshot and copies each field, nesting the original body in an "original" compound only when
 * one exists. Reading checks every key's tag type before reading any value, then passes a Snapshot
 * to BaoshiBodyState.restore. restore checks the version and whether the fields fit the phase, so
 * a bad tag throws IllegalArgumentException and no live state is touched.
 */
package com.example.mymod.baoshi;

import net.minecraft.nbt.CompoundTag;

/** Explicitly typed, versioned body persistence. Unknown schemas are rejected before mutation. */
public final class BaoshiBodyCodec {
    private BaoshiBodyCodec() {
    }

    public static CompoundTag encode(BaoshiBodyState state) {
        CompoundTag tag = new CompoundTag();
        write(state, tag);
        return tag;
    }

    /**
     * Writes into a tag the caller supplies, which may already hold entries. The else branch
     * removes a leftover "original" entry, because decode treats the presence of that key as "an
     * original body exists".
     */
    static void write(BaoshiBodyState state, CompoundTag tag) {
        BaoshiBodyState.Snapshot snapshot = state.snapshot();
        tag.m_128405_("version", snapshot.version());
        tag.m_128359_("phase", snapshot.phase().name());
        tag.m_128405_("bao", snapshot.bao());
        tag.m_128405_("passive_remainder", snapshot.passiveRemainder());
        tag.m_128350_("form_health", snapshot.formHealth());
        tag.m_128350_("lethal_damage", snapshot.lethalDamage());
        tag.m_128379_("retaliation_claimed", snapshot.retaliationClaimed());
        if (snapshot.original() != null) {
            var original = snapshot.original();
            CompoundTag tag2 = tag.m_128469_("original");
            tag2.m_128350_("health", original.health());
            tag2.m_128350_("maximum", original.maxHealth());
            tag2.m_128405_("food", original.food());
            tag2.m_128350_("saturation", original.saturation());
            tag2.m_128350_("exhaustion", original.exhaustion());
            tag.m_128365_("original", tag2);
        } else {
            tag.m_128473_("original");
        }
    }

    // Tag type ids: 1 byte, 3 int, 5 float, 8 string, 10 compound.
    public static BaoshiBodyState decode(CompoundTag tag) {
        // Each check throws IllegalArgumentException on a missing or wrongly typed field, so no
        // absent key is read as a default value.
        require(tag, "version", 3);
        require(tag, "phase", 8);
        require(tag, "bao", 3);
        require(tag, "passive_remainder", 3);
        require(tag, "form_health", 5);
        require(tag, "lethal_damage", 5);
        require(tag, "retaliation_claimed", 1);
        BaoshiBodyState.OriginalBody original = null;
        // The original compound is optional, which matches ORIGINAL-phase states. When it is
        // present, its five children are checked as strictly as the top-level fields.
        if (tag.m_128441_("original")) {
            require(tag, "original", 10);
            CompoundTag tag2 = tag.m_128469_("original");
            require(tag2, "health", 5);
            require(tag2, "maximum", 5);
            require(tag2, "food", 3);
            require(tag2, "saturation", 5);
            require(tag2, "exhaustion", 5);
            original = new BaoshiBodyState.OriginalBody(tag2.m_128457_("health"), tag2.m_128457_("maximum"), tag2.m_128451_("food"), tag2.m_128457_("saturation"), tag2.m_128457_("exhaustion"));
        }
        // Phase.valueOf throws IllegalArgumentException for an unknown phase name. restore then
        // rejects a wrong version, an out-of-range remainder or fields that don't fit the phase.
        return BaoshiBodyState.restore(new BaoshiBodyState.Snapshot(tag.m_128451_("version"), BaoshiBodyState.Phase.valueOf(tag.m_128461_("phase")), tag.m_128451_("bao"), tag.m_128451_("passive_remainder"), tag.m_128457_("form_health"), original, tag.m_128457_("lethal_damage"), tag.m_128471_("retaliation_claimed")));
    }

    private static void require(CompoundTag tag, String name, int type) {
        if (!tag.m_128425_(name, type)) throw new IllegalArgumentException("Invalid body field: " + name);
    }
}
