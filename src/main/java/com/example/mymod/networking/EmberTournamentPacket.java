/*
 * Carries a whole Ember tournament series from server to client in one message: the current stage
 * and its tick count, the series format and per-round rules, the score and lineups of both sides,
 * sponsor choices, finished round records and the final results. The buffer constructor reads
 * every field in the order encode writes it, and uses the bounded list helper at the end of the
 * file for the four lists. none() supplies an inactive placeholder, and handle forwards the packet
 * to ArenaSeries only on a client.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.arena.ArenaSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-computed Ember series. The client only presents it. */
public record EmberTournamentPacket(boolean active, EmberArenaKinds.Stage stage,
                                   int stageTicks, String format, int winsNeeded,
                                   List<RoundRule> rules, int round, int winsLeft,
                                   int winsRight, List<Integer> left,
                                   List<Integer> right, int sponsorLeft,
                                   int sponsorRight, int sponsorRoundLeft,
                                   int sponsorRoundRight, int limitTicks,
                                   boolean overtime, List<RoundView> records,
                                   int champion, int seriesMvp,
                                   int sponsorUsed, int venue,
                                   int ascendant, long crowdSeed) {
    /**
     * The rule for one round, as three integers written and read in the same order.
     */
    public record RoundRule(int size, int damage, int seconds) {
        static RoundRule read(FriendlyByteBuf buffer) {
            return new RoundRule(buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130242_());
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(size);
            buffer.m_130130_(damage);
            buffer.m_130130_(seconds);
        }
    }

    /**
     * The outcome of one finished round: the winner, how it finished, per-side damage and kills,
     * and the MVP identified by side, unit and index together with that unit's damage and kills.
     */
    public record RoundView(int round, int size, int damage, int winner,
                            EmberArenaKinds.Finish finish, int ticks,
                            float dealtLeft, float dealtRight,
                            int killsLeft, int killsRight,
                            int mvpSide, int mvpUnit, int mvpIndex,
                            float mvpDealt, int mvpKills) {
        /**
         * Reads the fifteen fields in the order write emits them. The finish enum travels by
         * constant position.
         */
        static RoundView read(FriendlyByteBuf buffer) {
            return new RoundView(buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130066_(EmberArenaKinds.Finish.class),
                    buffer.m_130242_(), buffer.readFloat(), buffer.readFloat(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat(),
                    buffer.m_130242_());
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(round);
            buffer.m_130130_(size);
            buffer.m_130130_(damage);
            buffer.m_130130_(winner);
            buffer.m_130068_(finish);
            buffer.m_130130_(ticks);
            buffer.writeFloat(dealtLeft);
            buffer.writeFloat(dealtRight);
            buffer.m_130130_(killsLeft);
            buffer.m_130130_(killsRight);
            buffer.m_130130_(mvpSide);
            buffer.m_130130_(mvpUnit);
            buffer.m_130130_(mvpIndex);
            buffer.writeFloat(mvpDealt);
            buffer.m_130130_(mvpKills);
        }
    }

    /**
     * Arguments are evaluated left to right, so this list is the wire order and must match encode
     * line for line. The list caps are 16 rules, 64 keys per side and 64 round records; a count
     * beyond its cap throws and the packet fails to decode.
     */
    public EmberTournamentPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.m_130066_(EmberArenaKinds.Stage.class),
                buffer.m_130242_(), buffer.m_130136_(64), buffer.m_130242_(),
                read(buffer, 16, RoundRule::read), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(),
                read(buffer, 64, FriendlyByteBuf::m_130242_),
                read(buffer, 64, FriendlyByteBuf::m_130242_),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                read(buffer, 64, RoundView::read), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.readLong());
    }

    /**
     * Tests one bit of the sponsorUsed mask. Side 0 is bit value 1 and side 1 is bit value 2,
     * because the shift binds tighter than the AND. Example: with sponsorUsed 2, used(1) is true
     * and used(0) is false.
     */
    public boolean used(int side) { return (sponsorUsed & 1 << side) != 0; }

    /**
     * Inactive placeholder with stage OPENING, an empty format, empty lists, zero counters and
     * seed, and -1 in the four sponsor fields, champion and series MVP.
     */
    public static EmberTournamentPacket none() {
        return new EmberTournamentPacket(false, EmberArenaKinds.Stage.OPENING,
                0, "", 0, List.of(), 0, 0, 0, List.of(), List.of(),
                -1, -1, -1, -1, 0, false, List.of(), -1, -1, 0, 0, 0, 0L);
    }

    /**
     * Writes in the exact order the buffer constructor reads. No list is capped here, so the
     * server must keep rules within 16 entries and left, right and records within 64, or the
     * client rejects the packet.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.m_130068_(stage);
        buffer.m_130130_(stageTicks);
        buffer.m_130072_(format, 64);
        buffer.m_130130_(winsNeeded);
        buffer.m_236828_(rules, (out, rule) -> rule.write(out));
        buffer.m_130130_(round);
        buffer.m_130130_(winsLeft);
        buffer.m_130130_(winsRight);
        // Lineup keys go out as a count and then one variable-length integer each, which the
        // bounded reader reads back the same way.
        buffer.m_236828_(left, (out, key) -> out.m_130130_(key));
        buffer.m_236828_(right, (out, key) -> out.m_130130_(key));
        buffer.m_130130_(sponsorLeft);
        buffer.m_130130_(sponsorRight);
        buffer.m_130130_(sponsorRoundLeft);
        buffer.m_130130_(sponsorRoundRight);
        buffer.m_130130_(limitTicks);
        buffer.writeBoolean(overtime);
        buffer.m_236828_(records, (out, item) -> item.write(out));
        buffer.m_130130_(champion);
        buffer.m_130130_(seriesMvp);
        // A bitmask tested by used(side).
        buffer.m_130130_(sponsorUsed);
        buffer.m_130130_(venue);
        buffer.m_130130_(ascendant);
        buffer.writeLong(crowdSeed);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the inner supplier only on a physical client, and the nested lambda
        // keeps the client-only ArenaSeries class from loading on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArenaSeries.receive(this)));
        context.setPacketHandled(true);
    }

    /**
     * Reads a count-prefixed list in the layout the buffer's list writer produces. It rejects a
     * negative count or one over maximum before allocating, and returns an unmodifiable copy.
     */
    private static <T> List<T> read(FriendlyByteBuf buffer, int maximum,
                                    Function<FriendlyByteBuf, T> reader) {
        int count = buffer.m_130242_();
        if (count < 0 || count > maximum)
            throw new IllegalArgumentException("Oversized ember tournament");
        List<T> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++)
            result.add(reader.apply(buffer));
        return List.copyOf(result);
    }
}
