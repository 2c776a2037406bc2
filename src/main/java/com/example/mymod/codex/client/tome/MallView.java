/*
 * An immutable snapshot of a ConscienceLedger for the mall page, built by of() from the ledger and
 * the current day, with EMPTY used when there is no ledger data yet. VIP level and the distance to
 * the next level are derived from spent through ConscienceMall.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.mall.ConscienceMall;

/**
 * 商城页用的账本快照。
 */
public record MallView(
        int spent,            // 累计消费
        int cardDays,
        int cardClaimed,
        int cardPurchases,
        boolean premiumLegacy,
        boolean insured,
        int refundCase,
        long refundWaitDays,  // 申诉已等待的天数；没有申诉时为 0
        int refundNudges,
        boolean claimedToday,
        boolean shades,
        boolean shadesOn
) {

    /** 还没有账本数据时的空快照。 */
    public static final MallView EMPTY = new MallView(0, 0, 0, 0, false, false,
            0, 0L, 0, false, false, false);

    /**
     * A negative filed day means no refund case and gives a wait of 0; otherwise the wait is today
     * minus the filed day, clamped at 0 (filed on day 10, today 13, gives 3). claimedToday holds
     * only when the ledger's card day equals today.
     */
    public static MallView of(ConscienceLedger ledger, long today) {
        long wait = ledger.refundFiledDay() < 0 ? 0
                : Math.max(0, today - ledger.refundFiledDay());
        return new MallView(ledger.spent(), ledger.cardDays(), ledger.cardClaimed(),
                ledger.cardPurchases(), ledger.premiumLegacy(), ledger.insured(),
                ledger.refundCase(), wait, ledger.refundNudges(),
                ledger.cardDay() == today, ledger.shades(), ledger.shadesOn());
    }

    /** 按累计消费算出的 VIP 等级。 */
    public int vip() {
        return ConscienceMall.vipLevel(spent);
    }

    /**
     * Delegates to ConscienceMall with the cumulative spend, just as vip() does.
     */
    public int toNextVip() {
        return ConscienceMall.toNextVip(spent);
    }
}
