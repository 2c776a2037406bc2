/*
 * Tracks Dao body layers as an int in a held stack's tag under DAO_BODY_KEY, and turns player
 * state into the numbers other code applies. addDaoBodyLayers and consumeDaoBodyLayers both funnel
 * through setDaoBodyLayers, clamped to the capacity from getDaoCapacity or to zero. Capacity and
 * recovery rate rise only for a ServerPlayer holding the "ascension_to_immortality" advancement.
 * The three Yuhua multipliers scale with the gap between m_21223_ and m_21233_, unless
 * YingJieAscension reports the player as sealed.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class YingJieHelper {
    public static final String DAO_BODY_KEY = "mymod:dao_body_layers";
    public static final String DAO_TIMER_KEY = "mymod:dao_recovery_timer";

    public static final int BASE_DAO_CAPACITY = 5;
    public static final int ASCENDED_DAO_CAPACITY = 10;
    public static final int BASE_RECOVERY_TICKS = 144; // 7.2秒 * 20 = 144 ticks
    public static final float ASCENDED_RECOVERY_MULTIPLIER = 1.5f; // 50% 加速

    /**
     * A null player yields false; otherwise the three stack lists reached through m_150109_ are
     * scanned in order, returning at the first stack that matches MyMod.YING_JIE.
     */
    public static boolean hasYingJieInInventory(Player player) {
        if (player == null) return false;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        return false;
    }

    /**
     * A stack without a tag reports 0 layers, and no tag is created by the read.
     */
    public static int getDaoBodyLayers(ItemStack stack) {
        if (!stack.m_41782_()) return 0;
        return stack.m_41783_().m_128451_(DAO_BODY_KEY);
    }

    /**
     * The write is skipped when the stored value already matches, so setting 0 on a tagless stack
     * leaves it untouched.
     */
    public static void setDaoBodyLayers(ItemStack stack, int layers) {
        if (getDaoBodyLayers(stack) != layers) {
            stack.m_41784_().m_128405_(DAO_BODY_KEY, layers);
        }
    }

    /**
     * The sum is capped at the player's capacity, e.g. current 4 plus 3 with capacity 5 stores 5;
     * a stored 8 plus 1 with base capacity 5 also drops to 5.
     */
    public static void addDaoBodyLayers(ItemStack stack, int amount, Player player) {
        int current = getDaoBodyLayers(stack);
        int max = getDaoCapacity(player);
        setDaoBodyLayers(stack, Math.min(current + amount, max));
    }

    /**
     * The result is floored at zero, e.g. 2 minus 5 stores 0.
     */
    public static void consumeDaoBodyLayers(ItemStack stack, int amount) {
        int current = getDaoBodyLayers(stack);
        setDaoBodyLayers(stack, Math.max(0, current - amount));
    }

    /**
     * The && short-circuit means the ServerPlayer cast and advancement lookup run only when
     * m_5776_ is false; any other case gets capacity 5.
     */
    public static int getDaoCapacity(Player player) {
        if (!player.m_9236_().m_5776_() && AdvancementHelper.hasAdvancement((ServerPlayer) player, "ascension_to_immortality")) {
            return ASCENDED_DAO_CAPACITY;
        }
        return BASE_DAO_CAPACITY;
    }
    
    /**
     * Returns 1.0, or 1.5 under the same server-side advancement gate used for capacity.
     */
    public static float getRecoveryRate(Player player) {
        float multiplier = 1.0f;
        if (!player.m_9236_().m_5776_() && AdvancementHelper.hasAdvancement((ServerPlayer) player, "ascension_to_immortality")) {
            multiplier = ASCENDED_RECOVERY_MULTIPLIER;
        }
        return multiplier;
    }

    /**
     * Result is 1 + (1 − m_21223_/m_21233_) × 10 × rate, with rate 0.04 at attunement 4 and 0.02
     * otherwise. At half the ratio: 1 + 0.5 × 10 × 0.02 = 1.1, or 1.2 with attunement. Non-server
     * players always use 0.02 and are never treated as sealed.
     */
    public static float getYuhuaDamageMultiplier(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp && com.example.mymod.YingJie.ascension.YingJieAscension.isSealed(sp)) return 1.0f;
        return 1.0f + (1.0f - player.m_21223_()/player.m_21233_()) * 10f * (player instanceof net.minecraft.server.level.ServerPlayer sp && com.example.mymod.YingJie.ascension.YingJieAscension.hasAttunement(sp,4)?0.04f:0.02f);
    }

    public static float getYuhuaRecoveryMultiplier(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp && com.example.mymod.YingJie.ascension.YingJieAscension.isSealed(sp)) return 1.0f;
        return 1.0f + (1.0f - player.m_21223_()/player.m_21233_()) * 10f * (player instanceof net.minecraft.server.level.ServerPlayer sp && com.example.mymod.YingJie.ascension.YingJieAscension.hasAttunement(sp,4)?0.04f:0.02f);
    }

    /**
     * Mirrors the damage formula with subtraction, so at half the ratio it gives 0.9, or 0.8 with
     * attunement 4.
     */
    public static float getYuhuaDamageReductionMultiplier(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp && com.example.mymod.YingJie.ascension.YingJieAscension.isSealed(sp)) return 1.0f;
        return 1.0f - (1.0f - player.m_21223_()/player.m_21233_()) * 10f * (player instanceof net.minecraft.server.level.ServerPlayer sp && com.example.mymod.YingJie.ascension.YingJieAscension.hasAttunement(sp,4)?0.04f:0.02f);
    }
}
