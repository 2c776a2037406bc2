/*
 * Keeps each player's Ember Throne run statistics in a nested compound inside the player's
 * persisted data. Each combination of run conditions has its own best time, stored as a long, and
 * there are also a clear count, the highest malice cleared and a solo flag. The public
 * ServerPlayer methods find that compound through records() and pass it to package-private
 * overloads that work on any CompoundTag. standing() combines the stored values with the
 * first-clear advancement and the epilogue manager's solo check.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.YingJie.AdvancementHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 按条件保存玩家的烬火王座最佳通关耗时，以及通关次数、最高恶意等级和单人通关标记。
 */
public final class EmberThroneRunRecords {
    private static final String ROOT = "fantasyweapons:ember_throne_times";
    private static final String CLEARS = "clears";
    private static final String BEST_MALICE = "best_malice";
    private static final String SOLO = "solo";

    private EmberThroneRunRecords() {}

    /**
     * Difficulty and malice must each be 0..3 or construction throws, so key() can only produce
     * 2*4*2*4 = 64 distinct keys.
     */
    public record Conditions(boolean hardcore, int difficulty, boolean banner, int malice) {
        public Conditions {
            if (difficulty < 0 || difficulty > 3 || malice < 0 || malice > 3) {
                throw new IllegalArgumentException("Invalid Ember Throne conditions");
            }
        }

        /**
         * Example: hardcore off, difficulty 2, banner on, malice 3 gives "v1_h0_d2_b1_m3"; best
         * times are looked up by this exact text, so changing the format changes which stored
         * values are found.
         */
        public String key() {
            return "v1_h" + (hardcore ? 1 : 0)
                    + "_d" + difficulty
                    + "_b" + (banner ? 1 : 0)
                    + "_m" + malice;
        }
    }

    public record Result(long elapsedTicks, long bestTicks, boolean newRecord) {}

    public record Standing(int clears, int bestMalice, boolean solo) {
        public static final Standing NONE = new Standing(0, 0, false);
    }

    public static Result finish(ServerPlayer player, Conditions conditions, long elapsedTicks) {
        return updateBest(records(player), conditions, elapsedTicks);
    }

    /**
     * A stored value of 0 or less counts as no record, and so does the 0 read for a missing key.
     * Example: stored 2400, run 2100 stores 2100 as a new record; run 2600 keeps 2400 with
     * newRecord false; a tie is not a record.
     */
    static Result updateBest(CompoundTag tag, Conditions conditions, long elapsedTicks) {
        if (elapsedTicks < 0L) throw new IllegalArgumentException("Negative run time");
        String key = conditions.key();
        long old = tag.m_128454_(key);
        boolean record = old <= 0L || elapsedTicks < old;
        long best = record ? elapsedTicks : old;
        if (record) tag.m_128356_(key, best);
        return new Result(elapsedTicks, best, record);
    }

    public static void recordClear(ServerPlayer player, int malice, boolean solo) {
        recordClear(records(player), malice, solo);
    }

    static void recordClear(CompoundTag tag, int malice, boolean solo) {
        // A negative stored count is raised to 0 before adding one.
        tag.m_128405_(CLEARS, Math.max(0, tag.m_128451_(CLEARS)) + 1);
        // Malice is clamped to 0..3 and can only raise the stored maximum.
        tag.m_128405_(BEST_MALICE, Math.max(tag.m_128451_(BEST_MALICE), Math.max(0, Math.min(3, malice))));
        // The solo flag is only ever set here, never cleared.
        if (solo) tag.m_128379_(SOLO, true);
    }

    public static Standing standing(ServerPlayer player) {
        return standing(records(player),
                AdvancementHelper.hasAdvancementPath(player, "boss_battles/ember_throne_first_clear"),
                EmberThroneEpilogueManager.hasSoloClear(player));
    }

    static Standing standing(CompoundTag tag, boolean first, boolean solo) {
        int clears = Math.max(0, tag.m_128451_(CLEARS));
        // A zero stored count with the first-clear advancement or a solo clear is shown as one
        // clear.
        if (clears == 0 && (first || solo)) clears = 1;
        return new Standing(clears, Math.max(0, Math.min(3, tag.m_128451_(BEST_MALICE))),
                tag.m_128471_(SOLO) || solo);
    }

    private static CompoundTag records(Player player) {
        // The compound is put back after reading so that a newly created empty tag is attached and
        // later writes reach the player data; the same is done for the nested records tag.
        CompoundTag data = player.getPersistentData().m_128469_("PlayerPersisted");
        player.getPersistentData().m_128365_("PlayerPersisted", data);
        CompoundTag records = data.m_128469_(ROOT);
        data.m_128365_(ROOT, records);
        return records;
    }
}
