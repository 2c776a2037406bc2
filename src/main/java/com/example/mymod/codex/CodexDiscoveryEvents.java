/*
 * Turns Forge game events into Codex discoveries and decides which discovery source each observed
 * stack is reported with. Crafting reports CRAFTING. A periodic player-tick scan passes every
 * stack in three inventory lists to CodexDiscoveryService.discover, using LOOT_CHEST for item
 * types whose total count grew since a loot container was opened and INVENTORY otherwise. The
 * static LOOT_CONTEXTS map is the shared state: opening a container stores a baseline, closing
 * starts a short expiry, and ticks, logout and server shutdown remove entries. Item entities
 * loaded from disk are handed back to the service so held meteors are released.
 */
package com.example.mymod.codex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CodexDiscoveryEvents {
    /**
     * Per-player snapshot. baseline holds item totals taken when a loot container opened. until is
     * the m_46467_() value after which the snapshot expires, and Long.MAX_VALUE means the
     * container is still open.
     */
    private record LootContext(long until, Map<Item, Integer> baseline) {}

    /**
     * Keyed by player UUID and private to this class, so only the handlers below read or change
     * it.
     */
    private static final Map<UUID, LootContext> LOOT_CONTEXTS = new HashMap<>();

    private CodexDiscoveryEvents() {
    }

    @SubscribeEvent
    public static void onMeteorReload(EntityJoinLevelEvent event) {
        // Acts only when m_5776_() is false for the level and the entity comes from saved data, so
        // a meteor saved mid-delivery has its delivery flag cleared and its held state undone when
        // it loads again.
        if (!event.getLevel().m_5776_()
                && event.loadedFromDisk()
                && event.getEntity() instanceof ItemEntity itemEntity) {
            CodexDiscoveryService.releaseMeteor(itemEntity);
        }
    }

    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CodexDiscoveryService.discover(player, event.getCrafting(), CodexDiscoverySource.CRAFTING);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, only for server players, and only when f_19797_ is a
        // multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        LootContext context = LOOT_CONTEXTS.get(player.m_20148_());
        // A closed container's context expires once now passes until; an open container's context
        // (until == Long.MAX_VALUE) never expires here. Example: closed at 1000, so until is 1040
        // and the scan at 1041 drops it.
        if (context != null && context.until() != Long.MAX_VALUE && context.until() < now) {
            LOOT_CONTEXTS.remove(player.m_20148_());
            context = null;
        }
        // Counts are needed only for comparison with a baseline; without a context, sourceFor
        // returns INVENTORY regardless.
        Map<Item, Integer> currentCounts = context == null ? Map.of() : inventoryCounts(player);
        // Each of the three lists is scanned in turn; discover itself skips empty or untagged
        // stacks.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            CodexDiscoveryService.discover(player, stack, sourceFor(stack, context, currentCounts));
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            CodexDiscoveryService.discover(player, stack, sourceFor(stack, context, currentCounts));
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            CodexDiscoveryService.discover(player, stack, sourceFor(stack, context, currentCounts));
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootContainer(event.getContainer())) {
            // Opening replaces any earlier context with a fresh baseline that stays valid until
            // the container closes.
            LOOT_CONTEXTS.put(player.m_20148_(), new LootContext(Long.MAX_VALUE, inventoryCounts(player)));
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LootContext context = LOOT_CONTEXTS.get(player.m_20148_());
            if (context != null) {
                // Keep the baseline for a short while so items taken from the container count as loot.
                LOOT_CONTEXTS.put(player.m_20148_(), new LootContext(player.m_284548_().m_46467_() + 40L, context.baseline()));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LOOT_CONTEXTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOOT_CONTEXTS.clear();
    }

    /**
     * Only these four menu types start a loot context; any other menu leaves the player's context
     * untouched.
     */
    private static boolean isLootContainer(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu
                || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu
                || menu instanceof DispenserMenu;
    }

    /**
     * The comparison is per item type, not per slot. With a baseline of 3 arrows and 5 now, every
     * arrow stack reports LOOT_CHEST, including the 3 held before; at 3 or fewer it reports
     * INVENTORY.
     */
    private static CodexDiscoverySource sourceFor(ItemStack stack, LootContext context, Map<Item, Integer> currentCounts) {
        if (context != null && !stack.m_41619_()) {
            int currentCount = currentCounts.getOrDefault(stack.m_41720_(), 0);
            int baseline = context.baseline().getOrDefault(stack.m_41720_(), 0);
            if (currentCount > baseline) {
                return CodexDiscoverySource.LOOT_CHEST;
            }
        }
        return CodexDiscoverySource.INVENTORY;
    }

    /**
     * Sums stack counts per item over the three inventory lists into an unmodifiable map, so a
     * stored baseline can't change after it is taken.
     */
    private static Map<Item, Integer> inventoryCounts(ServerPlayer player) {
        Map<Item, Integer> counts = new HashMap<>();
        player.m_150109_().f_35974_.forEach(stack -> addCount(counts, stack));
        player.m_150109_().f_35976_.forEach(stack -> addCount(counts, stack));
        player.m_150109_().f_35975_.forEach(stack -> addCount(counts, stack));
        return Map.copyOf(counts);
    }

    private static void addCount(Map<Item, Integer> counts, ItemStack stack) {
        // Stacks for which m_41619_() is true add nothing; merge adds the counts together when an
        // item appears in several slots.
        if (!stack.m_41619_()) {
            counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        }
    }
}
