/*
 * Runs the server side of the loot-token draw and the per-player reward warehouse. A draw spends 1
 * or 10 tokens, rolls each reward from a weighted table with a pity counter and a rate bonus, and
 * opens the results as the warehouse's active batch. Warehouse actions then claim, store,
 * dissolve, reroll or withdraw those results. Every state change forces a player save and ends by
 * sending the client a result, a feedback packet or a full pool sync. The loot table, its total
 * weight and the random source are static and shared by all players.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MyMod;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.mixin.common.LootTokenPlayerListInvoker;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.LootWarehouseFeedbackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SendLootResultPacket;
import com.example.mymod.networking.SyncLootPoolsPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class LootTokenHandler {
	/**
	 * Persistent-data key of the pulls made since the last legendary, read and written as an int
	 * and clamped to 0..PITY_THRESHOLD when read.
	 */
	private static final String PITY_COUNTER_KEY = "mymod:loot_token_pity_counter";
	public static final int PITY_THRESHOLD = 180;
	private static final float LEGENDARY_RATE_BONUS = 0.01F;
	private static final RandomSource RANDOM = RandomSource.m_216327_();
	/**
	 * Filled only by addLoot in the static block; rollWeightedEntry walks it in insertion order.
	 */
	private static final List<LootEntry> LOOT_POOL = new ArrayList<>();
	private static final List<LootTokenPools.FeaturedReward> LEGENDARY_REWARDS = LootTokenPools.allLegendaryRewards();
	/**
	 * Summed once here, so it always equals the weight the legendary rewards add to the table in
	 * the static block.
	 */
	private static final int LEGENDARY_WEIGHT = LEGENDARY_REWARDS.stream().mapToInt(LootTokenPools.FeaturedReward::normalWeight).sum();
	/**
	 * Running sum of every addLoot weight; rollWeightedEntry rolls below it, so it must match
	 * LOOT_POOL.
	 */
	private static int totalWeight;
	private static final List<Item> MUSIC_DISCS;

	private LootTokenHandler() {
	}

	/**
	 * Public entry for a draw; it never bypasses a pending batch, so an unresolved batch blocks
	 * new pulls.
	 */
	public static void generateLootForPlayer(ServerPlayer player, int count, ResourceLocation poolId) {
		draw(player, count, poolId, false);
	}

	/**
	 * Builds the client's full view in one packet: pool infos, clamped pity, token count, archived
	 * entries, active stacks and the active pool id, falling back to the normal pool when the
	 * player has no warehouse.
	 */
	public static void sendPoolSync(ServerPlayer player) {
		LootWarehouseData warehouse = warehouse(player);
		List<LootWarehouseViewEntry> archived = warehouse == null
				? List.of()
				: warehouse.archivedEntries().stream()
				.map(entry -> new LootWarehouseViewEntry(entry.id(), entry.template(), entry.count()))
				.toList();
		List<ItemStack> active = warehouse == null
				? List.of()
				: warehouse.activeEntries().stream().map(entry -> entry.createStack(entry.count())).toList();
		ModMessages.sendToPlayer(
				new SyncLootPoolsPacket(
						LootTokenPools.createPoolInfos(player),
						getPity(player),
						countTokens(player),
						archived,
						active,
						warehouse == null ? LootTokenPools.NORMAL_POOL_ID : warehouse.activePoolId()
				),
				player
		);
	}

	public static void handleWarehouseAction(ServerPlayer player, LootWarehouseActionPacket.Action action, long entryId) {
		LootWarehouseData warehouse = warehouse(player);
		// Players without a warehouse get no reply at all, not even a sync.
		if (warehouse == null) {
			return;
		}
		switch (action) {
			case DISSOLVE_CURRENT -> dissolveCurrent(player, warehouse);
			case CLAIM_CURRENT -> claimCurrent(player, warehouse);
			case STORE_CURRENT -> storeCurrent(player, warehouse);
			case REROLL_TEN -> rerollTen(player, warehouse);
			case WITHDRAW_ENTRY -> withdrawEntry(player, warehouse, entryId);
			case CLAIM_WAREHOUSE -> claimWarehouse(player, warehouse);
		}
	}

	/**
	 * Only single and ten-pulls are accepted; bypassPending lets a reroll replace the active batch
	 * instead of being refused.
	 */
	private static void draw(ServerPlayer player, int count, ResourceLocation poolId, boolean bypassPending) {
		if (count != 1 && count != 10) {
			return;
		}
		LootWarehouseData warehouse = warehouse(player);
		if (warehouse == null) {
			return;
		}
		if (warehouse.hasActiveBatch() && !bypassPending) {
			feedback(player, "gui.fantasyweapons.loot_token.feedback.pending", false);
			sendPoolSync(player);
			return;
		}

		LootTokenPools.PoolDefinition pool = LootTokenPools.findUnlocked(player, poolId).orElse(null);
		if (pool == null || countTokens(player) < count) {
			feedback(player, pool == null
					? "gui.fantasyweapons.loot_token.feedback.locked_pool"
					: "gui.fantasyweapons.loot_token.feedback.not_enough_tokens", false);
			sendPoolSync(player);
			return;
		}

		// Archiving comes after every check, so a refused reroll leaves the old results in place.
		if (bypassPending) {
			warehouse.archiveActiveBatch();
		}
		// Tokens are taken before any roll; the later countTokens in the result packet reflects
		// this spend.
		player.m_150109_().m_36022_(stack -> stack.m_150930_(MyMod.LOOT_TOKEN.get()), count, player.f_36095_.m_39730_());

		int pity = getPity(player);
		List<ItemStack> rewards = new ArrayList<>(count);
		// Pity rises before each pull, so the guarantee fires on the PITY_THRESHOLD-th pull: at
		// pity 178, a ten-pull's first pull makes 179 and the second makes 180, forcing a
		// legendary and resetting to 0 for the remaining eight.
		for (int index = 0; index < count; index++) {
			pity++;
			ItemStack reward;
			if (pity >= PITY_THRESHOLD) {
				reward = rollLegendary(pool);
			} else if (rollLegendaryRateBonus()) {
				reward = rollLegendary(pool);
			} else {
				reward = rollWeightedEntry();
				// A table legendary in a non-normal pool is swapped for a featured reward on a
				// coin flip.
				if (!pool.isNormalPool() && LootTokenPools.isLegendary(reward) && RANDOM.m_188499_()) {
					reward = rollFeatured(pool);
				}
			}
			rewards.add(reward);
			// Any legendary resets pity, whether forced, from the bonus or from the table.
			if (LootTokenPools.isLegendary(reward)) {
				pity = 0;
			}
		}
		// Written once after the loop, so the stored value is the pity left after the last pull.
		player.getPersistentData().m_128405_(PITY_COUNTER_KEY, pity);

		warehouse.beginBatch(pool.id(), rewards);
		for (ItemStack reward : rewards) {
			CodexDiscoveryService.discover(player, reward, CodexDiscoverySource.LOOT_TOKEN);
		}
		// Saving happens before the result is sent, so the spent tokens, pity and batch are
		// persisted together.
		forceSave(player);
		ModMessages.sendToPlayer(new SendLootResultPacket(rewards, pool.id(), pity, countTokens(player)), player);
	}

	private static void dissolveCurrent(ServerPlayer player, LootWarehouseData warehouse) {
		int refined = warehouse.dissolveActiveRefinedRewards();
		if (refined <= 0) {
			feedback(player, "gui.fantasyweapons.loot_token.feedback.nothing_to_dissolve", false);
			sendPoolSync(player);
			return;
		}
		// Each refined reward is worth 3 tokens; e.g. 4 refined give 12, and if the inventory
		// takes only 7, the 5 left over are archived so none are lost.
		int tokens = refined * 3;
		int inserted = addToInventory(player, new ItemStack(MyMod.LOOT_TOKEN.get(), tokens));
		int overflow = tokens - inserted;
		if (overflow > 0) {
			warehouse.addArchived(new ItemStack(MyMod.LOOT_TOKEN.get(), overflow));
		}
		forceSave(player);
		ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
				Component.m_237110_("gui.fantasyweapons.loot_token.feedback.dissolved", refined, tokens),
				true), player);
		sendPoolSync(player);
	}

	private static void claimCurrent(ServerPlayer player, LootWarehouseData warehouse) {
		int transferred = transferEntries(player, warehouse, warehouse.activeEntries(), true);
		// Counted after the transfer, so it is what the inventory could not take; archiving then
		// keeps that remainder in the warehouse.
		int remaining = warehouse.activeEntries().stream().mapToInt(LootWarehouseData.EntryView::count).sum();
		warehouse.archiveActiveBatch();
		forceSave(player);
		ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
				Component.m_237110_(remaining > 0
						? "gui.fantasyweapons.loot_token.feedback.claim_partial"
						: "gui.fantasyweapons.loot_token.feedback.claimed", transferred, remaining),
				transferred > 0 || remaining > 0), player);
		sendPoolSync(player);
	}

	private static void rerollTen(ServerPlayer player, LootWarehouseData warehouse) {
		if (countTokens(player) < 10) {
			feedback(player, "gui.fantasyweapons.loot_token.feedback.not_enough_tokens", false);
			sendPoolSync(player);
			return;
		}
		// The check above only gives the warehouse-specific feedback; draw repeats its own checks
		// and rerolls from the batch's pool.
		draw(player, 10, warehouse.activePoolId(), true);
	}

	private static void storeCurrent(ServerPlayer player, LootWarehouseData warehouse) {
		if (!warehouse.hasActiveBatch()) {
			feedback(player, "gui.fantasyweapons.loot_token.feedback.no_active_results", false);
			sendPoolSync(player);
			return;
		}
		// Summed before archiving, since the active entries are what archiving moves out.
		int stored = warehouse.activeEntries().stream().mapToInt(LootWarehouseData.EntryView::count).sum();
		warehouse.archiveActiveBatch();
		forceSave(player);
		ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
				Component.m_237110_("gui.fantasyweapons.loot_token.feedback.stored", stored), true), player);
		sendPoolSync(player);
	}

	private static void withdrawEntry(ServerPlayer player, LootWarehouseData warehouse, long entryId) {
		LootWarehouseData.EntryView entry = warehouse.find(entryId);
		// Only entries whose batchId is 0 can be withdrawn; anything else just resyncs the client.
		if (entry == null || entry.batchId() != 0L) {
			sendPoolSync(player);
			return;
		}
		// transferEntry moves at most one maximum stack per call.
		int moved = transferEntry(player, warehouse, entry);
		forceSave(player);
		feedback(player, moved > 0
				? "gui.fantasyweapons.loot_token.feedback.withdrawn"
				: "gui.fantasyweapons.loot_token.feedback.inventory_full", moved > 0);
		sendPoolSync(player);
	}

	private static void claimWarehouse(ServerPlayer player, LootWarehouseData warehouse) {
		int moved = transferEntries(player, warehouse, warehouse.archivedEntries(), true);
		forceSave(player);
		feedback(player, moved > 0
				? "gui.fantasyweapons.loot_token.feedback.warehouse_claimed"
				: "gui.fantasyweapons.loot_token.feedback.inventory_full", moved > 0);
		sendPoolSync(player);
	}

	private static int transferEntries(ServerPlayer player, LootWarehouseData warehouse, List<LootWarehouseData.EntryView> entries, boolean fullSnapshot) {
		int moved = 0;
		for (LootWarehouseData.EntryView snapshot : entries) {
			LootWarehouseData.EntryView current;
			// Each id is looked up again every round so the counts reflect what the previous round
			// removed; the loop ends when the entry is gone or the inventory takes nothing. With
			// fullSnapshot false, at most one stack per entry is moved.
			while ((current = warehouse.find(snapshot.id())) != null) {
				int accepted = transferEntry(player, warehouse, current);
				if (accepted <= 0) {
					break;
				}
				moved += accepted;
				if (!fullSnapshot) {
					break;
				}
			}
		}
		return moved;
	}

	private static int transferEntry(ServerPlayer player, LootWarehouseData warehouse, LootWarehouseData.EntryView entry) {
		if (entry == null || entry.count() <= 0) {
			return 0;
		}
		// Capped at the template's maximum stack size: an entry of 100 with a stack size of 64
		// offers 64, and if the inventory takes 40, only 40 are removed from the entry.
		ItemStack giveStack = entry.createStack(Math.min(entry.count(), entry.template().m_41741_()));
		int inserted = addToInventory(player, giveStack);
		if (inserted > 0) {
			warehouse.removeAmount(entry.id(), inserted);
		}
		return inserted;
	}

	private static LootWarehouseData warehouse(ServerPlayer player) {
		return PlayerDataAccess.get(player).resolve().map(PlayerData::getLootWarehouse).orElse(null);
	}

	private static void feedback(ServerPlayer player, String key, boolean success) {
		ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(Component.m_237115_(key), success), player);
	}

	/**
	 * Saves the player through a mixin invoker on the server's player list; it is skipped when the
	 * server or list is null.
	 */
	private static void forceSave(ServerPlayer player) {
		if (player.f_8924_ != null && player.f_8924_.m_6846_() != null) {
			((LootTokenPlayerListInvoker) player.f_8924_.m_6846_()).fantasyweapons$savePlayer(player);
		}
	}

	/**
	 * Measures insertion as the rise in the inventory's count of that item, capped at the
	 * requested size and never negative: holding 5 and ending with 9 after offering 16 returns 4.
	 */
	private static int addToInventory(ServerPlayer player, ItemStack stack) {
		Item item = stack.m_41720_();
		int before = player.m_150109_().m_18947_(item);
		int requested = stack.m_41613_();
		player.m_150109_().m_36054_(stack);
		int after = player.m_150109_().m_18947_(item);
		return Math.min(requested, Math.max(0, after - before));
	}

	public static void copyPityOnClone(Player original, Player clone) {
		// 3 is the NBT int tag type
		if (original.getPersistentData().m_128425_(PITY_COUNTER_KEY, 3)) {
			// Clamped on copy, so an out-of-range stored value reaches the clone as
			// 0..PITY_THRESHOLD.
			clone.getPersistentData().m_128405_(PITY_COUNTER_KEY, Math.min(PITY_THRESHOLD, Math.max(0, original.getPersistentData().m_128451_(PITY_COUNTER_KEY))));
		}
	}

	private static ItemStack rollWeightedEntry() {
		// Cumulative-weight pick: with weights 30, 1, 4, a roll of 30 passes the first cursor of
		// 30 and lands on the second entry, whose cursor is 31.
		int roll = RANDOM.m_188503_(totalWeight);
		int cursor = 0;
		for (LootEntry entry : LOOT_POOL) {
			cursor += entry.weight();
			if (roll < cursor) {
				return entry.itemSupplier().get();
			}
		}
		// Reached only if the entry weights ever sum to less than totalWeight.
		return new ItemStack(Items.f_42594_, 16);
	}

	private static boolean rollLegendaryRateBonus() {
		// The bonus branch is scaled by LootTokenOdds so that bonus plus table legendaries add up
		// to the table chance plus LEGENDARY_RATE_BONUS.
		return RANDOM.m_188501_() < LootTokenOdds.bonusBranch(tableLegendaryChance(), LEGENDARY_RATE_BONUS);
	}

	private static double tableLegendaryChance() {
		return (double) LEGENDARY_WEIGHT / totalWeight;
	}

	public static double legendaryChancePerPull() {
		return LootTokenOdds.perPull(tableLegendaryChance(), LEGENDARY_RATE_BONUS);
	}

	private static ItemStack rollLegendary(LootTokenPools.PoolDefinition pool) {
		if (!pool.isNormalPool() && RANDOM.m_188499_()) {
			return rollFeatured(pool);
		}
		// The plain legendary pick is uniform across rewards and ignores their table weights.
		return LEGENDARY_REWARDS.get(RANDOM.m_188503_(LEGENDARY_REWARDS.size())).createStack();
	}

	private static ItemStack rollFeatured(LootTokenPools.PoolDefinition pool) {
		List<LootTokenPools.FeaturedReward> rewards = pool.featuredRewards();
		// A pool with no featured rewards falls back to the normal pool's legendary roll.
		if (rewards.isEmpty()) {
			return rollLegendary(LootTokenPools.normalPool());
		}
		return rewards.get(RANDOM.m_188503_(rewards.size())).createStack();
	}

	private static int getPity(ServerPlayer player) {
		return Math.min(PITY_THRESHOLD, Math.max(0, player.getPersistentData().m_128451_(PITY_COUNTER_KEY)));
	}

	private static int countTokens(ServerPlayer player) {
		return player.m_150109_().m_18947_(MyMod.LOOT_TOKEN.get());
	}

	private static void addLoot(Supplier<ItemStack> supplier, int weight, Rarity rarity) {
		LOOT_POOL.add(new LootEntry(supplier, weight, rarity));
		totalWeight += weight;
	}

	/**
	 * Picks uniformly among enchantments that pass both flag filters, at a uniform level from 1 to
	 * the maximum; if none qualify, it returns a plain one-item stack instead.
	 */
	private static ItemStack createRandomEnchantedBook() {
		List<Enchantment> enchantments = ForgeRegistries.ENCHANTMENTS.getValues().stream()
				.filter(enchantment -> enchantment.m_6592_() && !enchantment.m_6589_())
				.toList();
		if (enchantments.isEmpty()) {
			return new ItemStack(Items.f_42517_);
		}
		Enchantment enchantment = enchantments.get(RANDOM.m_188503_(enchantments.size()));
		int maxLevel = enchantment.m_6586_();
		int level = maxLevel <= 1 ? 1 : 1 + RANDOM.m_188503_(maxLevel);
		ItemStack book = new ItemStack(Items.f_42690_);
		EnchantedBookItem.m_41153_(book, new EnchantmentInstance(enchantment, level));
		return book;
	}

	private static ItemStack getRandomMusicDisc() {
		return new ItemStack(MUSIC_DISCS.get(RANDOM.m_188503_(MUSIC_DISCS.size())));
	}

	/**
	 * weight counts toward totalWeight; rarity is stored with the entry but never read here.
	 */
	private record LootEntry(Supplier<ItemStack> itemSupplier, int weight, Rarity rarity) {
	}

	static {
		// Legendary rewards enter the table first with their normalWeight, which is what
		// LEGENDARY_WEIGHT measures.
		for (LootTokenPools.FeaturedReward reward : LEGENDARY_REWARDS) {
			addLoot(reward::createStack, reward.normalWeight(), Rarity.EPIC);
		}
		addLoot(() -> new ItemStack(Items.f_42437_), 30, Rarity.EPIC);
		addLoot(() -> new ItemStack(Items.f_42104_), 1, Rarity.EPIC);
		addLoot(() -> new ItemStack(Items.f_42686_), 4, Rarity.EPIC);
		addLoot(() -> new ItemStack(Items.f_42679_), 10, Rarity.EPIC);
		addLoot(() -> new ItemStack(Items.f_265918_), 10, Rarity.RARE);
		addLoot(() -> new ItemStack(Items.f_42792_), 30, Rarity.RARE);
		addLoot(() -> new ItemStack(Items.f_254737_), 30, Rarity.RARE);
		addLoot(() -> new ItemStack(Items.f_42606_), 30, Rarity.RARE);
		addLoot(() -> new ItemStack(Items.f_42436_), 50, Rarity.RARE);
		for (Supplier<? extends ItemLike> supplier : LootTokenPools.refinedRewards()) {
			// Each refined reward gets its own entry of weight 5; the supplier is resolved on
			// every roll, not at load time.
			addLoot(() -> new ItemStack(supplier.get()), 5, Rarity.RARE);
		}
		addLoot(LootTokenHandler::createRandomEnchantedBook, 150, Rarity.RARE);
		addLoot(LootTokenHandler::getRandomMusicDisc, 40, Rarity.RARE);
		addLoot(() -> new ItemStack(Items.f_42415_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42584_, 1 + RANDOM.m_188503_(6)), 30, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42616_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42417_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42612_, 1 + RANDOM.m_188503_(5)), 70, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42534_, 1 + RANDOM.m_188503_(8)), 50, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42412_, 1 + RANDOM.m_188503_(18)), 60, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42737_, 1 + RANDOM.m_188503_(10)), 60, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_151049_, 1 + RANDOM.m_188503_(2)), 50, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42517_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_41999_, 1 + RANDOM.m_188503_(2)), 70, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(Items.f_42416_, 1 + RANDOM.m_188503_(10)), 120, Rarity.COMMON);
		addLoot(() -> new ItemStack(Items.f_42580_, 16), 50, Rarity.COMMON);
		addLoot(() -> new ItemStack(Items.f_42486_, 16), 50, Rarity.COMMON);
		addLoot(() -> new ItemStack(Items.f_42582_, 16), 50, Rarity.COMMON);
		addLoot(() -> new ItemStack(Items.f_42659_, 16), 50, Rarity.COMMON);
		addLoot(() -> new ItemStack(Items.f_42530_, 16), 50, Rarity.COMMON);
		addLoot(() -> new ItemStack(Items.f_42698_, 16), 50, Rarity.COMMON);
		addLoot(() -> new ItemStack(Items.f_42677_, 8), 50, Rarity.UNCOMMON);
		addLoot(() -> new ItemStack(MyMod.LOOT_TOKEN.get(), 1 + RANDOM.m_188503_(10)), 50, Rarity.RARE);
		addLoot(() -> new ItemStack(Items.f_42594_, 16), 300, Rarity.COMMON);
		// Assigned last, which is fine because the disc supplier above only reads it when a roll
		// runs.
		MUSIC_DISCS = List.of(
				Items.f_42752_, Items.f_42701_, Items.f_42702_, Items.f_42703_, Items.f_42704_,
				Items.f_42705_, Items.f_42706_, Items.f_42707_, Items.f_42708_, Items.f_42709_,
				Items.f_42710_, Items.f_42711_, Items.f_186363_, Items.f_220217_, Items.f_42712_,
				Items.f_283830_
		);
	}
}
