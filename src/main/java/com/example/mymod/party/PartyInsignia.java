/*
 * Wire form of one insignia: a source string of up to 64 characters, three varint counters and a
 * solo flag.
 */
package com.example.mymod.party;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One insignia source shown on a party plate.
 */
public record PartyInsignia(String source, int rank, int clears, int bestDifficulty, boolean solo) {

    public static PartyInsignia read(FriendlyByteBuf buffer) {
        return new PartyInsignia(buffer.m_130136_(64), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.readBoolean());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130072_(source, 64);
        // Negative counters go out as 0; for example, a rank of -3 is written as 0.
        buffer.m_130130_(Math.max(0, rank));
        buffer.m_130130_(Math.max(0, clears));
        buffer.m_130130_(Math.max(0, bestDifficulty));
        buffer.writeBoolean(solo);
    }
}
