/*
 * Keeps a sorted map of lock sources for each player UUID and enforces the one active source that
 * ranks highest. Callers register and remove sources by id. Every query first drops sources that
 * report themselves invalid, then ranks the remaining active ones by priority and id. Forge
 * handlers cancel the attacks, block breaking, interactions, item use, tosses, hand swaps and
 * container openings that the winner disallows. An end-of-tick pass then forces the winner's
 * hotbar slot, closes menus and stops item use. A player's state is discarded on login, respawn
 * and logout, and all state is cleared when the server stops.
 */
package com.example.mymod.action;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One authoritative gate for player actions. Every lock is separately keyed,
 * while this manager picks the highest-priority active lock to enforce.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ActionLockManager {
    /**
     * Entries are created only by register through state(), so queries on an unregistered player
     * return early instead of adding entries.
     */
    private static final Map<UUID, PlayerActionState> STATES = new HashMap<>();

    private ActionLockManager() {
    }

    public static void register(ServerPlayer player, ActionLockSource source) {
        if (player == null || source == null || source.id() == null || source.id().isBlank()) {
            throw new IllegalArgumentException("Action locks require a player and stable id");
        }
        // Registering an id that is already present replaces the previous source under that key.
        state(player).sources.put(source.id(), source);
    }

    /**
     * Does nothing if the player has no state. The player's entry stays in the map even when its
     * last source is removed.
     */
    public static void remove(ServerPlayer player, String id) {
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state != null) {
            state.sources.remove(id);
        }
    }

    public static boolean isLocked(ServerPlayer player) {
        return activeSource(player) != null;
    }

    /**
     * Pruning first means a source that has become invalid reports false here and is also removed
     * from the map.
     */
    public static boolean hasSource(ServerPlayer player, String id) {
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        ActionLockSource source = state == null ? null : state.sources.get(id);
        return source != null && source.isActive(player);
    }

    /**
     * The sources come out of the TreeMap in ascending id order, and the LinkedHashSet keeps that
     * order in the returned view.
     */
    public static Set<String> activeSources(ServerPlayer player) {
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state == null || state.sources.isEmpty()) {
            return Set.of();
        }
        Set<String> ids = new LinkedHashSet<>();
        for (ActionLockSource source : state.sources.values()) {
            if (source.isActive(player)) {
                ids.add(source.id());
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    /**
     * A lock can only start when every other active lock shares its id.
     */
    public static boolean canStart(ServerPlayer player, String ownerId) {
        // Only active sources with a different id block the start. For example, if "a" is active,
        // canStart with "a" is true and with "b" is false, while an inactive "b" blocks nothing.
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state == null) {
            return true;
        }
        for (ActionLockSource source : state.sources.values()) {
            if (source.isActive(player) && !source.id().equals(ownerId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no active lock, every action is allowed. Otherwise only the winning source decides, and
     * lower-ranked sources are ignored.
     */
    public static boolean canPerform(ServerPlayer player, ActionType action) {
        ActionLockSource source = activeSource(player);
        return source == null || source.allows(action);
    }

    public static boolean canPerform(ServerPlayer player, String owner, ActionType action) {
        ActionLockSource source = activeSource(player);
        // && binds tighter than ||, so when a lock is active it must belong to this owner and also
        // allow the action. If another owner's lock outranks this one, the result is false even if
        // that lock would allow the action.
        return source == null || source.id().equals(owner) && source.allows(action);
    }

    /**
     * Enforces the active lock's state rather than only observing requested
     * input: hotbar slot, open containers and item use.
     */
    public static void reconcile(ServerPlayer player) {
        prune(player);
        ActionLockSource source = activeSource(player);
        if (source == null) {
            return;
        }

        // Values outside 0 to 8, including the default -1, leave the slot unchanged.
        int lockedSlot = source.lockedHotbarSlot(player);
        if (lockedSlot >= 0 && lockedSlot < 9 && player.m_150109_().f_35977_ != lockedSlot) {
            player.m_150109_().f_35977_ = lockedSlot;
            // Both the server-side selection and a carried-item packet are updated, so the
            // client's held slot follows the lock rather than keeping its own choice.
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(lockedSlot));
            player.f_36095_.m_38946_();
        }

        if (source.closesContainers() && player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }

        // Item use already in progress is checked per stack, so a source can let one item keep
        // being used while stopping others.
        if (player.m_6117_() && !source.allowsItemUse(player.m_21211_())) {
            player.m_5810_();
        }
    }

    /**
     * Picks the highest priority among active sources, with ties going to the smaller id. For
     * example, "x" at priority 5 beats "a" at priority 1, and "alpha" at 5 beats "beta" at 5.
     */
    private static ActionLockSource activeSource(ServerPlayer player) {
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state == null) {
            return null;
        }
        ActionLockSource best = null;
        for (ActionLockSource source : state.sources.values()) {
            if (!source.isActive(player)) {
                continue;
            }
            if (best == null) {
                best = source;
                continue;
            }
            int priority = Integer.compare(source.priority(), best.priority());
            // The TreeMap iterates in ascending id order, so in a tie the first-seen source
            // already has the smaller id and keeps its place.
            if (priority > 0 || priority == 0 && source.id().compareTo(best.id()) < 0) {
                best = source;
            }
        }
        return best;
    }

    /**
     * Runs before each query, so invalid sources are removed for good, whether or not they were
     * active.
     */
    private static void prune(ServerPlayer player) {
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // removeIf on the values view removes the entries from the TreeMap itself.
        state.sources.values().removeIf(source -> !source.isStillValid(player));
    }

    private static PlayerActionState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerActionState());
    }

    private static boolean denies(ServerPlayer player, ActionType action) {
        return !canPerform(player, action);
    }

    /**
     * Uses the per-stack rule, which by default falls back to the USE_ITEM rule.
     */
    private static boolean deniesItemUse(ServerPlayer player, ItemStack stack) {
        ActionLockSource source = activeSource(player);
        return source != null && !source.allowsItemUse(stack);
    }

    /**
     * LOWEST priority in the END phase lets this pass run after other tick listeners at the same
     * phase, so the lock's slot and menu state hold at the end of the tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            reconcile(player);
        }
    }

    /**
     * HIGHEST priority cancels before other listeners, and listeners that do not receive canceled
     * events then never see the action.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.ATTACK)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && denies(player, ActionType.BREAK_BLOCK)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.BREAK_BLOCK)) {
            event.setCanceled(true);
            // Denying both block use and item use, on top of canceling, blocks both results of a
            // left click on a block.
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    /**
     * Both item-use paths check the stack itself rather than ActionType.USE_ITEM.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && deniesItemUse(player, event.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && deniesItemUse(player, event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.INTERACT_BLOCK)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.INTERACT_ENTITY)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.INTERACT_ENTITY)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * receiveCanceled makes the stack get restored even when another listener has already canceled
     * the toss.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onToss(ItemTossEvent event) {
        // The tossed entity is discarded, so its stack is put back into the
        // inventory right away.
        if (event.getPlayer() instanceof ServerPlayer player && denies(player, ActionType.DROP_ITEM)) {
            event.setCanceled(true);
            // The stack is read from the tossed entity before the entity call on the next line
            // acts on it.
            restoreCanceledToss(player, event.getEntity().m_32055_());
            event.getEntity().m_146870_();
        }
    }

    /**
     * An empty thrown stack is ignored. Otherwise the copy goes into the selected slot if that
     * slot is empty, or merges into the selected slot if the comparison passes, and whatever is
     * left goes through the general add call.
     */
    private static void restoreCanceledToss(ServerPlayer player, ItemStack thrown) {
        if (thrown.m_41619_()) {
            return;
        }
        ItemStack stack = thrown.m_41777_();
        int selected = player.m_150109_().f_35977_;
        ItemStack slot = player.m_150109_().m_8020_(selected);
        if (slot.m_41619_()) {
            player.m_150109_().m_6836_(selected, stack);
            // Setting stack to the empty constant makes the leftover check below skip the add
            // call.
            stack = ItemStack.f_41583_;
        } else if (ItemStack.m_150942_(slot, stack)) {
            // Moves at most the room left in the slot. For example, a slot holding 60 of 64 and a
            // thrown stack of 10 moves 4 items and leaves 6 for the add call below.
            int amount = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
            if (amount > 0) {
                slot.m_41769_(amount);
                stack.m_41774_(amount);
            }
        }
        if (!stack.m_41619_()) {
            player.m_150109_().m_150079_(stack);
        }
        // Marks the inventory changed and broadcasts the player's menu so that the client sees the
        // restored items.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.SWAP_HAND)) {
            event.setCanceled(true);
        }
    }

    /**
     * This handler closes the container just after it opens instead of canceling the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.OPEN_CONTAINER)) {
            player.m_6915_();
        }
    }

    /**
     * Locks do not carry across login, respawn or logout; each event drops every source for that
     * UUID.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing on server stop keeps locks from one server run from reaching the next run in
        // the same process.
        STATES.clear();
    }

    private static final class PlayerActionState {
        /**
         * A TreeMap keeps sources sorted by id, which fixes the order for activeSources and for
         * tie-breaking in activeSource.
         */
        private final Map<String, ActionLockSource> sources = new TreeMap<>();
    }
}
