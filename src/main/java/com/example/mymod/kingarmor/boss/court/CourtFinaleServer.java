/*
 * Starts the King's ending by packing three memory tests into a bit mask, setting the
 * "finale.seen" flag and awarding "court/finale", then sending the table position and mask to the
 * player.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.CourtFinalePacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Starts the King's ending for a player. */
public final class CourtFinaleServer {

    /**
     * A squared radius of 88 blocks, for comparing against squared distances.
     */
    public static final int COURT_RADIUS_SQR = 88 * 88;

    /** Bits of the finale mask sent to the client. */
    public static final int DORIA = 1 << 0;
    public static final int LILITH = 1 << 1;
    public static final int ELSURUN = 1 << 2;

    private CourtFinaleServer() {
    }

    public static void start(ServerPlayer player, BlockPos table, CourtContext context) {
        // Example: the doria flag and the elsurun advancement without the lilith flag give 1 | 4 =
        // 5.
        int flags = (context.test("flag:yueshen.doria") ? DORIA : 0)
                | (context.test("flag:king.lilith") ? LILITH : 0)
                | (context.test("adv:legendary/elsurun_seen") ? ELSURUN : 0);
        context.memory.setFlag("finale.seen");
        AdvancementHelper.awardAdvancementPath(player, "court/finale");
        ModMessages.sendToPlayer(new CourtFinalePacket(table, flags), player);
    }
}
