/*
 * An immutable record of one discovery, with a copy that marks it revealed and a round trip
 * through an NBT compound. The keys written in serializeNBT must match the ones deserializeNBT
 * reads. The source is stored by enum name, so renaming a source constant changes what older saved
 * data reads back.
 */
package com.example.mymod.codex;

import net.minecraft.nbt.CompoundTag;

/**
 * One codex entry a player has found: which item, on which game day, in which dimension and biome,
 * how it was found, and whether its page has been revealed. On the wire (OpenCodexPacket) the
 * fields go in this order.
 */
public record CodexDiscovery(String itemId, long day, String dimensionId, String biomeId,
                             CodexDiscoverySource source, boolean revealed) {

    /** The same discovery with its page revealed. */
    public CodexDiscovery reveal() {
        // Returns a new record; the one it is called on keeps its own revealed flag.
        return new CodexDiscovery(itemId, day, dimensionId, biomeId, source, true);
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("item", itemId);
        tag.m_128356_("day", day);
        tag.m_128359_("dimension", dimensionId);
        tag.m_128359_("biome", biomeId);
        // Stored by name rather than ordinal, so reordering the source constants keeps saved
        // entries readable.
        tag.m_128359_("source", source.name());
        tag.m_128379_("revealed", revealed);
        return tag;
    }

    /** Missing keys read as "", 0 or false; an unknown source reads as INVENTORY. */
    public static CodexDiscovery deserializeNBT(CompoundTag tag) {
        return new CodexDiscovery(tag.m_128461_("item"), tag.m_128454_("day"),
                tag.m_128461_("dimension"), tag.m_128461_("biome"),
                CodexDiscoverySource.fromName(tag.m_128461_("source")), tag.m_128471_("revealed"));
    }
}
