/*
 * Sends per-member combat statistics to the client as rows of counters and damage figures, each
 * with up to eight skill entries. readRows and encode write the same layout by hand: a row count,
 * then each row's nine scalar fields, then its skill list as a count followed by key and amount
 * pairs. handle forwards the decoded record to EmberArenaStatsView on the client.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.EmberArenaStatsView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EmberArenaStatsPacket(List<RowView> rows) {

    public record SkillView(String key, float amount) {}

    public record RowView(int side, int unit, int index, int members, int standing, float dealt,
            float taken, float healed, int kills, List<SkillView> skills) {}

    /**
     * Caps the number of rows, not the members value inside each row.
     */
    static final int MAX_MEMBERS = 256;

    public EmberArenaStatsPacket(FriendlyByteBuf buf) {
        this(readRows(buf));
    }

    private static List<RowView> readRows(FriendlyByteBuf buf) {
        int rows = buf.m_130242_();
        if (rows < 0 || rows > MAX_MEMBERS) throw new IllegalArgumentException("Oversized ember arena stats");
        List<RowView> out = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            int side = buf.m_130242_(), unit = buf.m_130242_(), index = buf.m_130242_(),
                    members = buf.m_130242_(), standing = buf.m_130242_();
            float dealt = buf.readFloat(), taken = buf.readFloat(), healed = buf.readFloat();
            int kills = buf.m_130242_(), skills = buf.m_130242_();
            // Each row may carry at most 8 skills; a row claiming 9 makes the whole packet fail to
            // decode, so senders must cap skill lists.
            if (skills < 0 || skills > 8)
                throw new IllegalArgumentException("Oversized ember arena stats");
            List<SkillView> skillRows = new ArrayList<>(skills);
            // For example, a row with two skills reads the count 2, then key, amount, key, amount.
            for (int j = 0; j < skills; j++) skillRows.add(new SkillView(buf.m_130136_(32), buf.readFloat()));
            out.add(new RowView(side, unit, index, members, standing, dealt, taken, healed, kills,
                    List.copyOf(skillRows)));
        }
        return List.copyOf(out);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(rows.size());
        for (RowView row : rows) {
            buf.m_130130_(row.side()); buf.m_130130_(row.unit()); buf.m_130130_(row.index());
            buf.m_130130_(row.members()); buf.m_130130_(row.standing());
            buf.writeFloat(row.dealt()); buf.writeFloat(row.taken()); buf.writeFloat(row.healed());
            buf.m_130130_(row.kills());
            // The skill count goes before the pairs because readRows needs it to check and size
            // its loop.
            buf.m_130130_(row.skills().size());
            for (SkillView skill : row.skills()) { buf.m_130072_(skill.key(), 32); buf.writeFloat(skill.amount()); }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EmberArenaStatsView.receive(this)));
        context.setPacketHandled(true);
    }
}
