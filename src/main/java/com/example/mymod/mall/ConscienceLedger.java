/*
 * Holds one player's mall state: lifetime spend, one-time purchase flags, the monthly card's
 * remaining days and last settled game day, the refund case, and the shades flags. Reads are
 * public, but every change goes through package-private mutators that ConscienceMall calls, so the
 * clamping here backs up the mall's own checks. save writes every field under a fixed key and load
 * reads the same keys back, clamping counts so an old or edited tag cannot leave negative or
 * over-cap values.
 */
package com.example.mymod.mall;

import net.minecraft.nbt.CompoundTag;

/**
 * 良心商城的账本，挂在 {@link com.example.mymod.playerdata.PlayerData} 下。
 *
 * <p>这里只存账本，所有判定/扣费在 {@link ConscienceMall}。
 */
public final class ConscienceLedger {
    /** 历史累计消费 = VIP 等级的唯一来源。 */
    private int spent;
    /** 秘传遗珍：只记买过。 */
    private boolean premiumLegacy;
    /** 是否买过保险。 */
    private boolean insured;
    /** 月卡剩余天数；读档时夹到 {@link ConscienceMall#MONTHLY_CAP}。 */
    private int cardDays;
    /** 上次结算到的"游戏日"；-1 = 从未结算。 */
    private long cardDay = -1L;
    /** 月卡累计已发天数。 */
    private int cardClaimed;
    /** 月卡买入次数。 */
    private int cardPurchases;
    /** 退款单号，0 = 从未提交。 */
    private int refundCase;
    /** 提交退款的那个游戏日；-1 = 从未提交。 */
    private long refundFiledDay = -1L;
    /** 提交退款后又催了几次。 */
    private int refundNudges;
    /** 是否买了黑客墨镜。 */
    private boolean shades;
    /** 墨镜开关。 */
    private boolean shadesOn;

    public int spent() {
        return spent;
    }

    /** 当前 VIP 等级。 */
    public int vip() {
        // VIP is never stored; it is recomputed from spent on every call, so changing the gates in
        // ConscienceMall regrades every saved player.
        return ConscienceMall.vipLevel(spent);
    }

    public boolean premiumLegacy() {
        return premiumLegacy;
    }

    public boolean insured() {
        return insured;
    }

    public int cardDays() {
        return cardDays;
    }

    public long cardDay() {
        return cardDay;
    }

    public int cardClaimed() {
        return cardClaimed;
    }

    public int cardPurchases() {
        return cardPurchases;
    }

    public int refundCase() {
        return refundCase;
    }

    public long refundFiledDay() {
        return refundFiledDay;
    }

    public int refundNudges() {
        return refundNudges;
    }

    public boolean shades() {
        return shades;
    }

    public boolean shadesOn() {
        // Reports on only when the shades were bought, so a stray shades_on flag loaded without
        // shades reads as off.
        return shades && shadesOn;
    }

    // ---- mutators（仅 ConscienceMall 调用）----

    void spend(int amount) {
        // Widens to long before adding so the sum cannot wrap, and a negative amount counts as 0.
        // Example: spent = Integer.MAX_VALUE - 10 plus 100 gives a long past the limit, which min
        // pins to Integer.MAX_VALUE.
        spent = (int) Math.min((long) Integer.MAX_VALUE, (long) spent + Math.max(0, amount));
    }

    void markPremiumLegacy() {
        premiumLegacy = true;
    }

    void markInsured() {
        insured = true;
    }

    void addCardDays(int days) {
        // The cap is not checked here; buyMonthlyCard enforces MONTHLY_CAP before calling. The
        // purchase count rises on every call, even when days is negative.
        cardDays = Math.max(0, cardDays + days);
        cardPurchases++;
    }

    /** 记下结算日；还有剩余天数就扣一天、记一笔已发。 */
    void claimCardDay(long day) {
        // The day is recorded even when no days remain, so the same day is not settled twice.
        cardDay = day;
        if (cardDays > 0) {
            cardDays--;
            cardClaimed++;
        }
    }

    void touchCardDay(long day) {
        cardDay = day;
    }

    void fileRefund(int caseId, long day) {
        refundCase = caseId;
        refundFiledDay = day;
        // A new filing restarts the nudge count.
        refundNudges = 0;
    }

    void buyShades() {
        shades = true;
        shadesOn = true;
    }

    void toggleShades() {
        if (shades) {
            shadesOn = !shadesOn;
        }
    }

    void nudgeRefund() {
        // Capped at 9999 so repeated nudges cannot overflow.
        refundNudges = Math.min(9999, refundNudges + 1);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("spent", spent);
        tag.m_128379_("premium_legacy", premiumLegacy);
        tag.m_128379_("insured", insured);
        tag.m_128405_("card_days", cardDays);
        tag.m_128356_("card_day", cardDay);
        tag.m_128405_("card_claimed", cardClaimed);
        tag.m_128405_("card_purchases", cardPurchases);
        tag.m_128405_("refund_case", refundCase);
        tag.m_128356_("refund_filed_day", refundFiledDay);
        tag.m_128405_("refund_nudges", refundNudges);
        tag.m_128379_("shades", shades);
        tag.m_128379_("shades_on", shadesOn);
        return tag;
    }

    public void load(CompoundTag tag) {
        spent = Math.max(0, tag.m_128451_("spent"));
        premiumLegacy = tag.m_128471_("premium_legacy");
        insured = tag.m_128471_("insured");
        // Example: a stored 200 loads as 180, and -5 loads as 0.
        cardDays = Math.max(0, Math.min(ConscienceMall.MONTHLY_CAP, tag.m_128451_("card_days")));
        // When the check on the key fails, the day reads as -1, the never-settled value that
        // onPlayerTick looks for.
        cardDay = tag.m_128441_("card_day") ? tag.m_128454_("card_day") : -1L;
        cardClaimed = Math.max(0, tag.m_128451_("card_claimed"));
        cardPurchases = Math.max(0, tag.m_128451_("card_purchases"));
        refundCase = Math.max(0, tag.m_128451_("refund_case"));
        refundFiledDay = tag.m_128441_("refund_filed_day") ? tag.m_128454_("refund_filed_day") : -1L;
        refundNudges = Math.max(0, tag.m_128451_("refund_nudges"));
        shades = tag.m_128471_("shades");
        shadesOn = tag.m_128471_("shades_on");
    }
}
