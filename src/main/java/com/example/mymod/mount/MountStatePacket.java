/*
 * Carries a full snapshot of one player's mount roster from server to client: the selected id,
 * with an empty string for none, and one entry per owned kind. of builds it from MountRoster,
 * encode writes it, the buffer constructor reads it back in the same field order, and handle
 * passes it to MountClient on the client.
 */
package com.example.mymod.mount;

import com.example.mymod.mount.client.MountClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 服务端 → 客户端：整份坐骑名录（选中项，以及每匹的生命、休息秒数、骑行距离）。
 */
public record MountStatePacket(String selected, List<Entry> mounts) {

    /** @param restSeconds 0 = 就绪 */
    public record Entry(String id, float health, int restSeconds, float ridden) {}

    public MountStatePacket(FriendlyByteBuf buf) {
        // Reads the selected id, capped at 32 characters, then the list, in exactly the order
        // encode writes them.
        this(buf.m_130136_(32), readList(buf));
    }

    private static List<Entry> readList(FriendlyByteBuf buf) {
        // The declared count is capped at 64, so a large count cannot make the client read more
        // than 64 entries.
        int n = Math.min(buf.m_130242_(), 64);
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new Entry(buf.m_130136_(32), buf.readFloat(), buf.m_130242_(), buf.readFloat()));
        }
        return list;
    }

    public static MountStatePacket of(ServerPlayer player) {
        MountRoster roster = MountRoster.of(player);
        long now = player.m_284548_().m_46467_();

        List<Entry> list = new ArrayList<>();
        for (MountKind kind : roster.ownedKinds()) {
            // Rest rounds down with a minimum of 1 while resting: 45 ticks left gives 45 / 20 = 2
            // seconds, and 0 means ready.
            int rest = roster.resting(kind, now) ? (int) Math.max(1, (roster.restUntil(kind) - now) / 20) : 0;
            list.add(new Entry(kind.id, roster.health(kind), rest, (float) roster.ridden(kind)));
        }
        MountKind sel = roster.selected();
        return new MountStatePacket(sel == null ? "" : sel.id, list);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(selected, 32);
        buf.m_130130_(mounts.size());
        for (Entry e : mounts) {
            buf.m_130072_(e.id, 32);
            buf.writeFloat(e.health);
            buf.m_130130_(e.restSeconds);
            buf.writeFloat(e.ridden);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is queued on the main thread, and DistExecutor runs it only on the client dist,
        // so MountClient is never called on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> MountClient.receive(this)));
        context.setPacketHandled(true);
    }
}
