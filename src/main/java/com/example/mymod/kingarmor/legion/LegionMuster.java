/*
 * Broadcasts a LegionMusterPacket carrying a mode (0 for rise, 1 for fade), the legion type
 * ordinal and each soldier's entity ID and three coordinates to clients within 96 blocks of the
 * group's average position. Sounds are then played at the first soldier: two for a rise and one
 * for a fade. An empty list sends nothing and plays nothing.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.networking.LegionMusterPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.monster.Skeleton;

/** Sends rise and fade effects of legion soldiers to nearby clients and plays their sounds. */
public final class LegionMuster {

    private LegionMuster() {}

    public static void rise(ServerLevel level, LegionType type, List<Skeleton> soldiers) {
        send(level, 0, type, soldiers);
        if (soldiers.isEmpty()) return;
        Skeleton first = soldiers.get(0);
        level.m_5594_(null, first.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 0.7F, 0.75F);
        level.m_5594_(null, first.m_20183_(), SoundEvents.f_12423_, SoundSource.PLAYERS, 0.5F, 0.7F);
    }

    public static void fade(ServerLevel level, LegionType type, List<Skeleton> soldiers) {
        send(level, 1, type, soldiers);
        if (soldiers.isEmpty()) return;
        level.m_5594_(null, soldiers.get(0).m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.45F, 0.8F);
    }

    public static LegionType typeOf(Skeleton soldier) {
        // The type is resolved from the LegionType string stored at spawn by
        // LegionManager.initializeMember.
        return LegionType.fromId(soldier.getPersistentData().m_128461_("LegionType"));
    }

    private static void send(ServerLevel level, int mode, LegionType type, List<Skeleton> soldiers) {
        if (soldiers.isEmpty()) return;
        // At most 64 soldiers are sent, and the centre averages only those sent, so limit is at
        // least 1 and the division is never by zero. Three soldiers whose first coordinate is 0, 3
        // and 6 give a centre of 3 on that axis.
        int limit = Math.min(64, soldiers.size());
        int[] ids = new int[limit];
        // Three coordinate values per soldier, so soldier i occupies indices 3i to 3i + 2.
        float[] coords = new float[limit * 3];
        double cx = 0.0D;
        double cy = 0.0D;
        double cz = 0.0D;
        for (int i = 0; i < limit; i++) {
            Skeleton soldier = soldiers.get(i);
            ids[i] = soldier.m_19879_();
            coords[i * 3] = (float) soldier.m_20185_();
            coords[i * 3 + 1] = (float) soldier.m_20186_();
            coords[i * 3 + 2] = (float) soldier.m_20189_();
            cx += soldier.m_20185_();
            cy += soldier.m_20186_();
            cz += soldier.m_20189_();
        }
        // The packet carries the enum ordinal, so reordering LegionType changes which type
        // receivers see.
        ModMessages.sendToAllAround(new LegionMusterPacket(mode, type.ordinal(), ids, coords),
                level.m_46472_(), cx / limit, cy / limit, cz / limit, 96.0D);
    }
}
