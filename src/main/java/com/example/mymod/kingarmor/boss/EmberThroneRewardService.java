/*
 * Handles seal spending, granting offers and victory payouts. Opening the shop stores the active
 * shopkeeper and sends a snapshot. A purchase passes its gates in a fixed order, spends seals,
 * grants the offer, notifies the epilogue manager, syncs and re-sends the snapshot. Every item
 * reward goes through giveSafely. It tries the inventory first, then the loot warehouse, then the
 * ender chest. Anything left over is stored in persistent NBT and delivered by onLogin.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.LootToken.LootWarehouseData;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.GentlemanCourier;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.PlayerTitleService;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ember Throne victory rewards, the seal shop, and rewards held back until the next login. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EmberThroneRewardService {
    /**
     * Compared against a random double, so rollBonus fires on roughly 5 of every 100 victories.
     */
    private static final double BONUS_CHANCE = 0.05D;
    /**
     * Same comparison: about 1 in 100 victories also drops the Victory item directly.
     */
    private static final double VICTORY_DIRECT_DROP_CHANCE = 0.01D;
    private static final int FIRST_CLEAR_EXPERIENCE = 10_000;
    private static final int REPEAT_CLEAR_EXPERIENCE = 1_000;
    private static final int CLEAR_COIN_REWARD = 5;
    private static final String PENDING_REWARDS_KEY = "fantasyweapons:pending_ember_rewards";
    /**
     * Name of the nested compound in the player's persistent data that holds the pending-reward
     * list.
     */
    private static final String PERSISTED_TAG = "PlayerPersisted";

    private EmberThroneRewardService() {}

    public static void openShop(ServerPlayer player) {
        // This overload clears the shopkeeper to an empty string. The snapshot is sent with open
        // set to true, while purchase refreshes send false.
        EmberThroneEpilogueManager.setActiveShopkeeper(player.m_20148_(), "");
        sendSnapshot(player, true);
    }

    public static void openShop(ServerPlayer player, String shopkeeper) {
        EmberThroneEpilogueManager.setActiveShopkeeper(player.m_20148_(), shopkeeper);
        sendSnapshot(player, true);
    }

    /**
     * Unknown offer ids, missing player data and a refusal from the epilogue manager all return
     * silently. The locked, already-claimed and too-few-seals cases each show a message and resend
     * the snapshot, so the client view stays current.
     */
    public static void purchase(ServerPlayer player, String rawOffer) {
        EmberRewardOffer offer = EmberRewardOffer.byId(rawOffer).orElse(null);
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (offer == null || data == null) return;
        if (!EmberThroneEpilogueManager.mayPurchase(player.m_20148_(), offer)) return;
        if (locked(player, offer)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.ember_reward.locked." + offer.id()), true);
            sendSnapshot(player, false); return;
        }
        if (isUnavailable(data, offer)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.ember_reward.already_claimed"), true);
            sendSnapshot(player, false); return;
        }
        // Seals are counted up front so the shortfall message can quote the cost.
        int seals = countSeals(player);
        if (seals < offer.cost()) {
            player.m_5661_(Component.m_237110_("message.fantasyweapons.ember_reward.insufficient",
                    offer.cost()), true);
            sendSnapshot(player, false); return;
        }
        // spendSeals counts again itself and refuses without removing anything if seals are short.
        // That case returns silently.
        if (!spendSeals(player, offer.cost())) return;
        grantOffer(player, data, offer);
        EmberThroneEpilogueManager.onPurchase(player, offer);
        PlayerDataAccess.sync(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.7F, 1.18F);
        player.m_5661_(Component.m_237110_("message.fantasyweapons.ember_reward.purchased",
                Component.m_237115_(offer.titleKey())).m_130940_(ChatFormatting.GOLD), false);
        sendSnapshot(player, false);
    }

    public static void grantVictoryRewards(ServerPlayer player, boolean firstClear, List<String> partyNames) {
        // The courier promise comes before any item is handed out.
        GentlemanCourier.promise(player, firstClear);
        giveSafely(player, new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), 2));
        if (firstClear) {
            ItemStack crown = new ItemStack(MyMod.BROKEN_KINGS_CROWN.get());
            CompoundTag tag = crown.m_41784_();
            // LocalDate.toString gives the ISO year-month-day form, taken from the server's local
            // date.
            tag.m_128359_("EmberClearDate", LocalDate.now().toString());
            tag.m_128405_("EmberPartySize", partyNames.size());
            // Names are joined with an ideographic comma. With an empty list the tag holds an
            // empty string and the size is 0.
            tag.m_128359_("EmberPartyNames", String.join("、", partyNames));
            giveSafely(player, crown);
        }
        giveSafely(player, new ItemStack(MyMod.OLD_KINGDOM_COIN.get(), CLEAR_COIN_REWARD));
        // The first clear passes FIRST_CLEAR_EXPERIENCE (10,000) and repeat clears pass
        // REPEAT_CLEAR_EXPERIENCE (1,000).
        player.m_6756_(firstClear ? FIRST_CLEAR_EXPERIENCE : REPEAT_CLEAR_EXPERIENCE);
        if (player.m_217043_().m_188500_() < VICTORY_DIRECT_DROP_CHANCE) {
            giveSafely(player, new ItemStack(MyMod.VICTORY.get()));
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_reward.victory_bonus")
                    .m_130940_(ChatFormatting.DARK_RED));
        }
        rollBonus(player);
    }

    /**
     * Works on a copy, so the caller's stack is never shrunk. An empty input does nothing.
     */
    public static void giveSafely(ServerPlayer player, ItemStack rewardStack) {
        if (rewardStack.m_41619_()) return;
        ItemStack stack = rewardStack.m_41777_();
        if (player.m_150109_().m_36054_(stack)) return;
        // A failed insert may still have placed part of the copy. If the copy is now empty,
        // everything fit.
        if (stack.m_41619_()) return;
        LootWarehouseData warehouse = PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getLootWarehouse).orElse(null);
        // When player data exists, the rest always goes to the warehouse, so the ender chest is
        // reached only without player data.
        if (warehouse != null) {
            warehouse.addArchived(stack);
            PlayerDataAccess.sync(player);
            return;
        }
        ItemStack remainder = player.m_36327_().m_19173_(stack);
        if (!remainder.m_41619_()) {
            // Inventory and ender chest are full; keep the rest and hand it out on the next login.
            storePending(player, remainder);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Non-server players are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag persistent = player.getPersistentData();
        CompoundTag persisted = persistent.m_128469_(PERSISTED_TAG);
        // Type 10 asks for a list of compound tags. If the key is absent, the list is empty and
        // the method returns early.
        ListTag pending = persisted.m_128437_(PENDING_REWARDS_KEY, 10);
        if (pending.isEmpty()) return;
        // The key is removed before delivery starts. A stack that overflows again is then appended
        // by storePending to a fresh list instead of being duplicated in the old one.
        persisted.m_128473_(PENDING_REWARDS_KEY);
        persistent.m_128365_(PERSISTED_TAG, persisted);
        for (int i = 0; i < pending.size(); i++) giveSafely(player, ItemStack.m_41712_(pending.m_128728_(i)));
    }

    private static void storePending(ServerPlayer player, ItemStack stack) {
        CompoundTag persistent = player.getPersistentData();
        CompoundTag persisted = persistent.m_128469_(PERSISTED_TAG);
        ListTag pending = persisted.m_128437_(PENDING_REWARDS_KEY, 10);
        // The stack is saved as a compound and appended to any entries already pending.
        pending.add(stack.m_41739_(new CompoundTag()));
        // Both tags are written back because the get calls return new detached tags when the key
        // or compound is missing. Without the writes, the first pending reward would be lost.
        persisted.m_128365_(PENDING_REWARDS_KEY, pending);
        persistent.m_128365_(PERSISTED_TAG, persisted);
    }

    /**
     * Sums seal counts over every slot the inventory reports. Example: stacks of 64 and 10 give
     * 74.
     */
    public static int countSeals(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.EMBER_THRONE_SEAL.get())) count += stack.m_41613_();
        }
        return count;
    }

    private static boolean spendSeals(ServerPlayer player, int amount) {
        if (countSeals(player) < amount) {
            return false;
        }
        // Takes from slots in index order. Example: a cost of 5 against stacks of 3 and 4 empties
        // the first stack and leaves 2 in the second.
        int remaining = amount;
        for (int slot = 0; slot < player.m_150109_().m_6643_() && remaining > 0; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_150930_(MyMod.EMBER_THRONE_SEAL.get())) continue;
            int removed = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(removed);
            remaining -= removed;
        }
        // Marks the inventory changed once, after all stacks have been shrunk.
        player.m_150109_().m_6596_();
        return remaining == 0;
    }

    /**
     * The two claim flags are set before the item is given, and isUnavailable reads them, so those
     * offers cannot be bought again. KING_SLAYER_TITLE gives no item; it unlocks the title and
     * refreshes titles.
     */
    private static void grantOffer(ServerPlayer player, PlayerData data, EmberRewardOffer offer) {
        switch (offer) {
            case JINJUN_BANNER -> grantBanner(player, data, OldKingdomLegionKind.JINJUN);
            case YUESHEN_BANNER -> grantBanner(player, data, OldKingdomLegionKind.YUESHEN);
            case HUGUAN_BANNER -> grantBanner(player, data, OldKingdomLegionKind.HUGUAN);
            case BLAZING_SUN -> giveSafely(player, new ItemStack(MyMod.BLAZING_SUN.get()));
            case MOON_RITE -> giveSafely(player, new ItemStack(MyMod.MOON_RITE.get()));
            case SPIRIT_FOX -> giveSafely(player, new ItemStack(MyMod.SPIRIT_FOX.get()));
            case BANNER_APPEARANCE -> {
                data.setEmberBannerAppearanceClaimed(true);
                giveSafely(player, new ItemStack(MyMod.EMBER_BANNER_APPEARANCE.get()));
            }
            case TEMPERED_STEEL -> giveSafely(player, new ItemStack(MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get(), 2));
            case MYRIAD_STONES -> giveSafely(player, new ItemStack(MyMod.MYRIAD_STONE.get(), 10));
            case ARMY_STANDARD -> giveSafely(player, new ItemStack(MyMod.ARMY_STANDARD.get()));
            case LONE_KING_PROOF -> {
                data.setLoneKingProofClaimed(true);
                giveSafely(player, new ItemStack(MyMod.LONE_KING_PROOF.get()));
            }
            case KING_SLAYER_TITLE -> { data.unlockKingSlayerTitle(); PlayerTitleService.refresh(player, true); }
            case VICTORY -> giveSafely(player, new ItemStack(MyMod.VICTORY.get()));
            case SIEGEBREAKER -> giveSafely(player, new ItemStack(MyMod.SIEGEBREAKER.get()));
            case SETTING_SUN -> giveSafely(player, new ItemStack(MyMod.SETTING_SUN.get()));
        }
    }

    /**
     * Records the banner unlock for the legion kind in player data. Then it gives the matching
     * banner item after passing it through markSpecial.
     */
    private static void grantBanner(ServerPlayer player, PlayerData data, OldKingdomLegionKind kind) {
        data.unlockLegionVictoryBanner(kind.m_7912_());
        Item banner = switch (kind) {
            case JINJUN -> MyMod.JINJUN_VICTORY_BANNER.get();
            case YUESHEN -> MyMod.YUESHEN_VICTORY_BANNER.get();
            case HUGUAN -> MyMod.HUGUAN_VICTORY_BANNER.get();
        };
        giveSafely(player, LegionVictoryBannerItem.markSpecial(new ItemStack(banner)));
    }

    private static void rollBonus(ServerPlayer player) {
        // Returns unless the random roll falls under BONUS_CHANCE.
        if (player.m_217043_().m_188500_() >= BONUS_CHANCE) return;
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) return;
        // The pool always holds the three banners and the army standard. The appearance and the
        // proof join only while still available, giving 4 to 6 entries drawn evenly. Example: with
        // both claimed, each of the four entries has a 1-in-4 chance. The title is never in the
        // pool.
        var candidates = new java.util.ArrayList<EmberRewardOffer>(List.of(
                EmberRewardOffer.JINJUN_BANNER, EmberRewardOffer.YUESHEN_BANNER,
                EmberRewardOffer.HUGUAN_BANNER, EmberRewardOffer.ARMY_STANDARD));
        if (!isUnavailable(data, EmberRewardOffer.BANNER_APPEARANCE)) candidates.add(EmberRewardOffer.BANNER_APPEARANCE);
        if (!isUnavailable(data, EmberRewardOffer.LONE_KING_PROOF)) candidates.add(EmberRewardOffer.LONE_KING_PROOF);
        EmberRewardOffer offer = candidates.get(player.m_217043_().m_188503_(candidates.size()));
        grantOffer(player, data, offer);
        PlayerDataAccess.sync(player);
        player.m_213846_(Component.m_237110_("message.fantasyweapons.ember_reward.bonus",
                Component.m_237115_(offer.titleKey())).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Only these three offers can become unavailable; every other offer can be bought repeatedly.
     */
    private static boolean isUnavailable(PlayerData data, EmberRewardOffer offer) {
        return switch (offer) {
            case BANNER_APPEARANCE -> data.hasClaimedEmberBannerAppearance()
                    || data.isEmberBannerAppearanceUnlocked();
            case LONE_KING_PROOF -> data.hasClaimedLoneKingProof() || data.isLoneKingAuraUnlocked();
            case KING_SLAYER_TITLE -> data.isKingSlayerTitleUnlocked();
            default -> false;
        };
    }

    private static boolean locked(ServerPlayer player, EmberRewardOffer offer) {
        // SIEGEBREAKER is the only offer that can be locked, and it stays locked until the player
        // has the unsetting first-clear advancement.
        return offer == EmberRewardOffer.SIEGEBREAKER
                && !AdvancementHelper.hasAdvancementPath(player, "boss_battles/unsetting_first_clear");
    }

    private static void sendSnapshot(ServerPlayer player, boolean open) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        // A locked offer contributes both its bare id and a "locked:" entry, so the client can
        // mark it unavailable and also tell a lock from a claim. Without player data the set is
        // empty, even for locked offers.
        Set<String> unavailable = data == null ? Set.of() : Arrays.stream(EmberRewardOffer.values())
                .flatMap(offer -> locked(player, offer) ? Stream.of(offer.id(), "locked:" + offer.id())
                : isUnavailable(data, offer) ? Stream.of(offer.id()) : Stream.empty())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        ModMessages.sendToPlayer(new EmberRewardShopSnapshotPacket(open, countSeals(player),
                unavailable, EmberThroneEpilogueManager.activeShopkeeper(player.m_20148_())), player);
    }
}
