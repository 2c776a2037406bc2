/*
 * Runs the mall's purchases and daily card payout on the server, keeping all state in each
 * player's ConscienceLedger. Every purchase first sets its own ledger flag or adds card days, then
 * calls charge, which adds the price plus optional insurance to lifetime spend, awards the spend
 * advancement, refreshes titles and announces a VIP rise. The card is paid by payCardDay, reached
 * both from buyMonthlyCard and from a player tick that checks every 40 ticks whether the game day
 * has moved past the last settled one. All actions return quietly when the player has no ledger.
 */
package com.example.mymod.mall;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.PlayerTitleService;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 良心商城：扣费记账、VIP 等级、月卡每日发放、墨镜与退款单。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ConscienceMall {
    /** 秘传遗珍价格。 */
    public static final int LEGACY_PACK = 3290;
    /** 保险附加费。 */
    public static final int INSURANCE = 99;
    /** 大月卡价格；每张加 {@link #MONTHLY_DAYS} 天，每天发一个徽记。 */
    public static final int MONTHLY = 150;
    public static final int MONTHLY_DAYS = 30;
    /** 月卡剩余天数上限，叠买超过即拒绝。 */
    public static final int MONTHLY_CAP = 180;
    /** 黑客墨镜价格。 */
    public static final int SHADES = 1490;
    public static final int SHADES_LIST = 2980;
    /** 累计消费 → VIP 等级门槛。 */
    private static final int[] VIP = { 1, 500, 3000, 6000, 10000, 20000, 50000 };
    /** 消费成就路径。 */
    public static final String ACHIEVEMENT = "legendary/pay_to_win";

    private ConscienceMall() {
    }

    /** 累计消费过了几道门槛。 */
    public static int vipLevel(int spent) {
        // Example: spent 3000 passes 1, 500 and 3000, giving level 3; spent 0 gives 0, and 50000
        // or more gives 7.
        int level = 0;
        for (int gate : VIP) {
            if (spent >= gate) {
                level++;
            }
        }
        return level;
    }

    /** 再花多少到下一级；已满返回 0。 */
    public static int toNextVip(int spent) {
        // Example: spent 700 first falls below 3000, returning 2300.
        for (int gate : VIP) {
            if (spent < gate) {
                return gate - spent;
            }
        }
        return 0;
    }

    /** 游戏日（主世界 dayTime / 24000）。 */
    public static long gameDay(ServerPlayer player) {
        // Integer division, so day 0 covers dayTime 0 to 23999.
        return player.f_8924_.m_129783_().m_46468_() / 24000L;
    }

    private static Optional<ConscienceLedger> ledger(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::conscienceLedger);
    }

    /** 扣费记账、发成就、刷新称号；VIP 升级时提示。 */
    private static void charge(ServerPlayer player, int price, boolean insured) {
        // Read before the update so a crossed gate can be detected; a missing ledger counts as
        // level 0.
        int vipBefore = ledger(player).map(ConscienceLedger::vip).orElse(0);
        PlayerDataAccess.update(player, data -> {
            // Insurance adds INSURANCE on top: a monthly card bought insured adds 150 + 99 = 249.
            // Example: spent 400 becomes 649, VIP goes from 1 to 2, and the gold message shows 2.
            data.conscienceLedger().spend(price + (insured ? INSURANCE : 0));
            if (insured) {
                // Once set, insured stays true; no mutator clears it.
                data.conscienceLedger().markInsured();
            }
        }, true);
        AdvancementHelper.awardAdvancementPath(player, ACHIEVEMENT);
        PlayerTitleService.refresh(player, true);
        int vipAfter = ledger(player).map(ConscienceLedger::vip).orElse(0);
        if (vipAfter > vipBefore) {
            player.m_213846_(Component.m_237110_("chat.fantasyweapons.mall.vip_up", vipAfter)
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /** 秘传遗珍：记下买过，按 {@link #LEGACY_PACK} 扣费。 */
    public static void premiumLegacy(ServerPlayer player, boolean insured) {
        // Nothing checks for an earlier purchase, so each call charges LEGACY_PACK again.
        PlayerDataAccess.update(player, data -> data.conscienceLedger().markPremiumLegacy(), false);
        charge(player, LEGACY_PACK, insured);
    }

    /** 大月卡。每日发放另见 {@link #onPlayerTick}。 */
    public static boolean buyMonthlyCard(ServerPlayer player, boolean insured) {
        ConscienceLedger ledger = ledger(player).orElse(null);
        if (ledger == null) {
            return false;
        }
        // 叠买后的剩余天数不能超过上限。
        if (ledger.cardDays() + MONTHLY_DAYS > MONTHLY_CAP) {
            // Example: 150 days left plus 30 reaches exactly 180 and is allowed; 151 would give
            // 181 and is refused with this red message, charging nothing.
            player.m_5661_(Component.m_237110_("chat.fantasyweapons.mall.card_cap", MONTHLY_CAP)
                    .m_130940_(ChatFormatting.RED), false);
            return false;
        }
        PlayerDataAccess.update(player, data -> data.conscienceLedger().addCardDays(MONTHLY_DAYS), false);
        charge(player, MONTHLY, insured);
        player.m_213846_(Component.m_237110_("chat.fantasyweapons.mall.card_bought",
                MONTHLY_DAYS, ledger.cardDays()).m_130940_(ChatFormatting.GOLD));
        // 买入当天就结算今天的一份。
        payCardDay(player);
        return true;
    }

    /** 墨镜：只能买一次。 */
    public static boolean buyShades(ServerPlayer player, boolean insured) {
        ConscienceLedger ledger = ledger(player).orElse(null);
        // A second purchase is refused by the shades flag, so a repeat request is never charged.
        if (ledger == null || ledger.shades()) {
            return false;
        }
        PlayerDataAccess.update(player, data -> data.conscienceLedger().buyShades(), false);
        charge(player, SHADES, insured);
        return true;
    }

    /** 切换墨镜开关；没买过则不动。 */
    public static void toggleShades(ServerPlayer player) {
        ConscienceLedger ledger = ledger(player).orElse(null);
        if (ledger == null || !ledger.shades()) {
            return;
        }
        // Flips shadesOn only; spend is untouched.
        PlayerDataAccess.update(player, data -> data.conscienceLedger().toggleShades(), true);
    }

    /**
     * 游戏日结算：没有剩余天数时只记下今天；否则每个游戏日扣一天、发一个徽记，
     * 并在剩 3 天、1 天和到期时提示。
     */
    private static void payCardDay(ServerPlayer player) {
        ConscienceLedger ledger = ledger(player).orElse(null);
        if (ledger == null) {
            return;
        }
        long day = gameDay(player);
        // With no days left, only the day marker moves and nothing is paid.
        if (ledger.cardDays() <= 0) {
            if (ledger.cardDay() != day) {
                PlayerDataAccess.update(player, data -> data.conscienceLedger().touchCardDay(day), false);
            }
            return;
        }
        // A day already settled pays nothing, which stops a purchase and the tick from both paying
        // on the same day.
        if (ledger.cardDay() == day) {
            return;
        }
        // Only one day is paid per call and the marker jumps to today, so missed days are skipped,
        // not paid later. Example: marker 10 with today 13 gives one token, uses one day and sets
        // the marker to 13.
        PlayerDataAccess.update(player, data -> data.conscienceLedger().claimCardDay(day), true);
        ItemStack token = new ItemStack(MyMod.LOOT_TOKEN.get());
        // If the inventory call reports false, the token goes through the second call instead.
        if (!player.m_150109_().m_36054_(token)) {
            player.m_36176_(token, false);
        }
        // Example: 4 days before this settlement leaves 3, which also sends the expiring warning;
        // 1 leaves 0 and sends the expired message.
        int left = ledger.cardDays();
        player.m_213846_(Component.m_237110_("chat.fantasyweapons.mall.card_daily", left)
                .m_130940_(ChatFormatting.GOLD));
        if (left == 3 || left == 1) {
            player.m_213846_(Component.m_237110_("chat.fantasyweapons.mall.card_expiring", left)
                    .m_130940_(ChatFormatting.YELLOW));
        } else if (left == 0) {
            player.m_213846_(Component.m_237115_("chat.fantasyweapons.mall.card_expired")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the end phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Checks only when the tick counter is a multiple of 40, which limits ledger lookups.
        if (player.f_19797_ % 40 != 0) {
            return;
        }
        ConscienceLedger ledger = ledger(player).orElse(null);
        if (ledger == null || ledger.cardDays() <= 0) {
            return;
        }
        long day = gameDay(player);
        if (ledger.cardDay() < 0) {
            // 有月卡却从未记过日期：先记下今天，不追溯。
            PlayerDataAccess.update(player, data -> data.conscienceLedger().touchCardDay(day), false);
        } else if (day > ledger.cardDay()) {
            // Pays only when the day has moved forward; a day earlier than the marker waits until
            // it passes it.
            payCardDay(player);
        }
    }

    /**
     * 退款：花过钱才受理。首次提交生成一个五位单号并记下当天，之后每次只记一次催单。
     */
    public static void refund(ServerPlayer player) {
        ConscienceLedger ledger = ledger(player).orElse(null);
        // A player who never spent cannot file.
        if (ledger == null || ledger.spent() <= 0) {
            return;
        }
        if (ledger.refundCase() <= 0) {
            // A positive case id marks the case as filed, so later calls take the nudge branch.
            int id = 10000 + player.m_217043_().m_188503_(90000);
            long day = gameDay(player);
            PlayerDataAccess.update(player, data -> data.conscienceLedger().fileRefund(id, day), true);
        } else {
            // No spend is reversed here; only the case record changes.
            PlayerDataAccess.update(player, data -> data.conscienceLedger().nudgeRefund(), true);
        }
    }
}
