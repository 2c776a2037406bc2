/*
 * Runs, on the server, a timed consecration ritual for the player holding the DORIAS_CONSECRATION
 * item, a separate timed remote recall, and the range menu that follows a finished ritual. start()
 * checks the request and opens a RitualSession, and onPlayerTick re-checks it every tick. When
 * DoriaRitualPolicy reports it complete, the session becomes a PendingPlacement and the placement
 * menu opens. Menu packets arrive through handleMenuAction, which selects a size or confirms it,
 * and DoriaSanctuaryService.deploy then uses the pending entry. All state lives in static maps
 * keyed by player UUID, and RITUAL_LOCK is registered with ActionLockManager while a ritual or
 * recall runs. Damage, death, logout, respawn and dimension changes cancel every entry through
 * cancelAll.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.doria.menu.DoriaRelicMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.DoriaRitualVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaRitualManager {

    /**
     * Rituals in progress, one per player at most, because start() refuses while any of the three
     * session maps holds the player.
     */
    private static final Map<UUID, RitualSession> SESSIONS = new HashMap<>();
    /**
     * Remote recalls in progress, checked each tick and finished 200 ticks after startedAt.
     */
    private static final Map<UUID, RemoteRecallSession> REMOTE_RECALLS = new HashMap<>();
    /**
     * Finished rituals waiting for the player to confirm a size in the placement menu, until their
     * absolute expiresAt tick.
     */
    private static final Map<UUID, PendingPlacement> PENDING = new HashMap<>();
    /**
     * Tick of the last start packet per player, used to drop duplicates; removed on logout.
     */
    private static final Map<UUID, Long> LAST_START_PACKET = new HashMap<>();
    /**
     * Tick of the last menu action per player and action type, so different actions are throttled
     * separately.
     */
    private static final Map<MenuActionKey, Long> LAST_MENU_ACTION = new HashMap<>();
    /**
     * Lock source shared by the ritual and the remote recall, registered under
     * ActionLockIds.DORIA_RITUAL with priority 80.
     */
    private static final ActionLockSource RITUAL_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.DORIA_RITUAL; }
        @Override public int priority() { return 80; }
        @Override
        public int lockedHotbarSlot(ServerPlayer player) {
            RitualSession session = SESSIONS.get(player.m_20148_());
            return session == null ? -1 : session.hotbarSlot();
        }
        @Override
        public boolean isStillValid(ServerPlayer player) {
            return SESSIONS.containsKey(player.m_20148_()) || REMOTE_RECALLS.containsKey(player.m_20148_());
        }
    };

    private DoriaRitualManager() {
    }

    /**
     * Starts a ritual on the surface at pos; every refusal sends an action-bar message except a
     * duplicate packet or an existing session, pending entry or recall, which return silently.
     */
    public static void start(ServerPlayer player, BlockPos pos) {
        long currentTick = player.f_8924_.m_129783_().m_46467_();
        // Ignore repeated start packets arriving within two ticks
        Long previousStart = LAST_START_PACKET.put(player.m_20148_(), currentTick);
        if (previousStart != null && currentTick - previousStart < 2L) return;
        // A second start while a ritual, recall or pending menu exists is ignored, so none of
        // those entries is ever overwritten.
        if (SESSIONS.containsKey(player.m_20148_()) || PENDING.containsKey(player.m_20148_()) || REMOTE_RECALLS.containsKey(player.m_20148_())) return;
        if (!ActionLockManager.canStart(player, ActionLockIds.DORIA_RITUAL)) {
            feedback(player, "message.fantasyweapons.doria.busy");
            return;
        }

        // Runs the cheap lock check first and then the full world checks, and nothing is stored
        // unless both pass.
        Validation validation = validateStart(player, pos);
        if (!validation.valid()) {
            feedback(player, validation.messageKey());
            return;
        }

        // The held stack gets a source id here, and validateContinuation later demands the same
        // id, so swapping in another copy of the item cancels the ritual.
        UUID sourceId = DoriaItemIdentity.ensureSourceId(player.m_21205_());
        player.f_36095_.m_38946_();
        RitualSession session = new RitualSession(
                sourceId,
                pos.m_7949_(),
                pos.m_7494_().m_7949_(),
                player.m_20182_(),
                player.m_9236_().m_46472_().m_135782_(),
                player.m_150109_().f_35977_,
                currentTick);
        // The session is stored before the lock is registered, so RITUAL_LOCK.lockedHotbarSlot
        // already sees it.
        SESSIONS.put(player.m_20148_(), session);
        ActionLockManager.register(player, RITUAL_LOCK);
        // The 200 passed to the client visual matches the 200 used by every stopped packet for
        // this ritual.
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.started(200), player);
        player.m_240418_(Component.m_237115_("message.fantasyweapons.doria.ritual_started"), true);
    }

    public static void cancelInput(ServerPlayer player) {
        cancelRitual(player, false, null);
    }

    /**
     * Returns true only if a remote recall began; it is refused for a null record, a mode other
     * than SANCTUARY, another owner, or any existing session, recall or pending entry for this
     * player.
     */
    public static boolean startRemoteRecall(ServerPlayer player, DoriaConsecrationRecord record) {
        if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY || !record.ownerId().equals(player.m_20148_())
                || SESSIONS.containsKey(player.m_20148_()) || PENDING.containsKey(player.m_20148_())
                || REMOTE_RECALLS.containsKey(player.m_20148_())) return false;
        if (!ActionLockManager.canStart(player, ActionLockIds.DORIA_RITUAL)) {
            feedback(player, "message.fantasyweapons.doria.busy");
            return false;
        }
        long currentTick = player.f_8924_.m_129783_().m_46467_();
        // The same canBegin test runs again each tick in tickRemoteRecall, so integrity damage
        // recorded during the recall cancels it.
        if (!DoriaRemoteRecallPolicy.canBegin(currentTick, record.lastIntegrityDamageAt())) {
            feedback(player, "message.fantasyweapons.doria.remote_recall_attacked");
            return false;
        }
        // Stores the start position and dimension so that tickRemoteRecall can cancel if the
        // player moves too far or changes dimension.
        REMOTE_RECALLS.put(player.m_20148_(), new RemoteRecallSession(record.recordId(), player.m_20182_(), player.m_9236_().m_46472_().m_135782_(), currentTick));
        ActionLockManager.register(player, RITUAL_LOCK);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.started(DoriaRitualVisualPacket.Kind.REMOTE_RECALL,
                200), player);
        feedback(player, "message.fantasyweapons.doria.remote_recall_started");
        return true;
    }

    /**
     * Decides whether a DoriaRangeMenu may stay open; client-side worlds always answer true, and a
     * server-side Player that is not a ServerPlayer answers false.
     */
    public static boolean isMenuValid(Player player, DoriaRangeMenu menu) {
        // Only the client takes this branch, leaving the decision to the server.
        if (player.m_9236_().f_46443_) return true;
        if (player instanceof ServerPlayer serverPlayer) {
            if (menu.context() == DoriaRangeMenu.Context.RECALL) {
                return DoriaSanctuaryService.canRecallFromMenu(serverPlayer, menu.corePos());
            }
            if (menu.context() == DoriaRangeMenu.Context.SANCTUARY) {
                return DoriaSanctuaryService.canInspectFromMenu(serverPlayer, menu.corePos(), menu.recordId());
            }
            if (menu.context() == DoriaRangeMenu.Context.RESONANCE) {
                return DoriaSanctuaryService.canInspectResonance(serverPlayer, menu.recordId());
            }
            // Any context not matched above, such as PLACEMENT, needs a pending entry for the same
            // core position whose expiry tick has not passed; with expiresAt 1600 the menu is
            // still valid at tick 1600 and invalid at 1601.
            PendingPlacement placement = PENDING.get(player.m_20148_());
            return placement != null
                    && placement.corePos().equals(menu.corePos())
                    && serverPlayer.f_8924_.m_129783_().m_46467_() <= placement.expiresAt();
        }
        return false;
    }

    /**
     * Closing a placement menu drops its pending entry, so the ritual has to be performed again;
     * menus of other contexts leave PENDING untouched.
     */
    public static void onMenuClosed(Player player, DoriaRangeMenu menu) {
        if (menu.context() != DoriaRangeMenu.Context.PLACEMENT) return;
        PendingPlacement placement = PENDING.get(player.m_20148_());
        if (placement != null && placement.corePos().equals(menu.corePos())) {
            PENDING.remove(player.m_20148_());
        }
    }

    /**
     * Handles a client menu packet; it is ignored unless its container id and state id match the
     * menu the player has open, which rejects packets for a menu that has since changed or closed.
     */
    public static void handleMenuAction(ServerPlayer player, DoriaMenuActionPacket packet) {
        if (player.f_36096_.f_38840_ != packet.containerId()
                || player.f_36096_.m_182424_() != packet.containerStateId()) return;
        // A relic menu with another session id, or one that no longer passes m_6875_, is closed
        // rather than acted on.
        if (player.f_36096_ instanceof DoriaRelicMenu relicMenu) {
            if (!relicMenu.menuSessionId().equals(packet.menuSessionId()) || !relicMenu.m_6875_(player)) {
                player.m_6915_();
                return;
            }
            DoriaRelicService.handleMenuAction(player, relicMenu, packet);
            return;
        }
        // Each opening of a range menu gets a random session id in openPlacementMenu, so a packet
        // carrying an older id closes the menu instead of running.
        if (!(player.f_36096_ instanceof DoriaRangeMenu menu)) return;
        if (!menu.menuSessionId().equals(packet.menuSessionId())
                || !menu.m_6875_(player)) {
            player.m_6915_();
            return;
        }
        long currentTick = player.f_8924_.m_129783_().m_46467_();
        MenuActionKey actionKey = new MenuActionKey(player.m_20148_(), packet.action());
        // The tick is recorded before the comparison, so a stream of the same action each one tick
        // apart keeps being dropped; an action at tick 100 and again at 101 runs once, at 102
        // twice.
        Long previousAction = LAST_MENU_ACTION.put(actionKey, currentTick);
        if (previousAction != null && currentTick - previousAction < 2L) return;
        // Placement actions are handled here and every other action goes to DoriaSanctuaryService;
        // actions not listed do nothing.
        switch (packet.action()) {
            case SELECT_SMALL -> select(menu, player, DoriaSanctuarySize.SMALL);
            case SELECT_MEDIUM -> select(menu, player, DoriaSanctuarySize.MEDIUM);
            case SELECT_LARGE -> select(menu, player, DoriaSanctuarySize.LARGE);
            case CONFIRM_RANGE -> confirmPlacement(player, menu, packet.value());
            case CANCEL_RANGE -> player.m_6915_();
            case RECALL_CORE -> DoriaSanctuaryService.recallFromMenu(player, menu);
            case SAVE_SANCTUARY_PROFILE -> DoriaSanctuaryService.updateSanctuaryProfile(player, menu, packet.text());
            case RESIZE_SANCTUARY -> DoriaSanctuaryService.resizeFromMenu(player, menu, packet.value());
            case TOGGLE_BOUNDARY -> DoriaSanctuaryService.toggleBoundaryFromMenu(player, menu, packet.value() != 0);
            case TOGGLE_SANCTUARY_TRACKING -> DoriaSanctuaryService.toggleTrackingFromMenu(player, menu);
            case START_REMOTE_RECALL -> DoriaSanctuaryService.startRemoteRecallFromMenu(player, menu);
            default -> {
            }
        }
    }

    /**
     * Changes the size only for a placement menu whose core matches the pending entry, keeping
     * menu and PendingPlacement in agreement.
     */
    private static void select(DoriaRangeMenu menu, ServerPlayer player, DoriaSanctuarySize size) {
        if (menu.context() != DoriaRangeMenu.Context.PLACEMENT) return;
        PendingPlacement placement = PENDING.get(player.m_20148_());
        if (placement == null || !placement.corePos().equals(menu.corePos())) return;
        menu.setSelectedSize(size);
        placement.setSelectedSize(size);
    }

    /**
     * Confirms a placement; an index outside the enum range keeps the earlier selection, so -1
     * deploys whatever size was last chosen.
     */
    private static void confirmPlacement(ServerPlayer player, DoriaRangeMenu menu, int sizeIndex) {
        if (menu.context() != DoriaRangeMenu.Context.PLACEMENT) return;
        PendingPlacement placement = PENDING.get(player.m_20148_());
        if (placement == null || !placement.corePos().equals(menu.corePos())) return;
        DoriaSanctuarySize[] sizes = DoriaSanctuarySize.values();
        if (sizeIndex >= 0 && sizeIndex < sizes.length) {
            placement.setSelectedSize(sizes[sizeIndex]);
        }
        // Pending is removed only after a successful deploy, and markCommitted runs before the
        // menu closes; if deploy fails, the entry and menu stay so the player can retry until
        // expiry.
        if (DoriaSanctuaryService.deploy(player, placement)) {
            PENDING.remove(player.m_20148_());
            menu.markCommitted();
            player.m_6915_();
        }
    }

    /**
     * Runs once per player tick at END and only for server players, advancing the ritual, then the
     * recall, then the pending timeout.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        tickRitual(player);
        tickRemoteRecall(player);
        tickPending(player);
    }

    /**
     * Cancels the recall with a message as soon as any condition fails, and completes it once 200
     * ticks have passed since startedAt.
     */
    private static void tickRemoteRecall(ServerPlayer player) {
        RemoteRecallSession session = REMOTE_RECALLS.get(player.m_20148_());
        if (session == null) return;
        long currentTick = player.f_8924_.m_129783_().m_46467_();
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_).find(session.recordId()).orElse(null);
        // The record is looked up anew each tick, so a record that was deleted, changed mode or
        // passed to another owner cancels the recall.
        boolean valid = player.m_6084_() && !player.m_5833_() && player.m_9236_().m_46472_().m_135782_().equals(session.dimension())
                && !DoriaRitualPolicy.movedTooFar(session.startPosition().f_82479_, session.startPosition().f_82480_,
                        session.startPosition().f_82481_, player.m_20185_(), player.m_20186_(), player.m_20189_())
                && record != null
                && record.mode() == DoriaConsecrationMode.SANCTUARY
                && record.ownerId().equals(player.m_20148_())
                && DoriaRemoteRecallPolicy.canBegin(currentTick, record.lastIntegrityDamageAt());
        if (!valid) {
            cancelRemoteRecall(player, true, "message.fantasyweapons.doria.remote_recall_cancelled");
            return;
        }
        // With startedAt 1000, ticks 1000 to 1199 keep waiting and tick 1200 completes.
        if (currentTick - session.startedAt() < 200L) return;
        REMOTE_RECALLS.remove(player.m_20148_());
        // The session, lock and visual are cleared before completeRemoteRecall runs, so the player
        // is unlocked even when completion fails.
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(DoriaRitualVisualPacket.Kind.REMOTE_RECALL,
                200), player);
        if (!DoriaSanctuaryService.completeRemoteRecall(player, session.recordId())) {
            feedback(player, "message.fantasyweapons.doria.remote_recall_cancelled");
        }
    }

    /**
     * Re-checks the ritual each tick and, once it is complete, exchanges it for a PendingPlacement
     * and opens the size menu.
     */
    private static void tickRitual(ServerPlayer player) {
        RitualSession session = SESSIONS.get(player.m_20148_());
        if (session == null) return;
        Validation validation = validateContinuation(player, session);
        if (!validation.valid()) {
            cancelRitual(player, true, validation.messageKey());
            return;
        }
        // The completion timing is decided entirely by DoriaRitualPolicy.isComplete from the start
        // tick.
        if (!DoriaRitualPolicy.isComplete(session.startedAt(), player.f_8924_.m_129783_().m_46467_())) return;

        // The session is removed before the pending entry is added, so the player is never in both
        // maps at once.
        SESSIONS.remove(player.m_20148_());
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(200), player);
        // The held item's sanctuary preset supplies the size that is preselected in the menu.
        DoriaSanctuarySize size = DoriaItemIdentity.readSanctuaryPreset(player.m_21205_()).size();
        // The pending entry expires 600 ticks after completion; finishing at tick 5000 gives
        // expiresAt 5600.
        PendingPlacement placement = new PendingPlacement(
                session.sourceId(),
                session.surfacePos(),
                session.corePos(),
                player.f_8924_.m_129783_().m_46467_() + 600L,
                size);
        PENDING.put(player.m_20148_(), placement);
        openPlacementMenu(player, placement);
    }

    /**
     * Drops an expired pending entry, closes the placement menu if it is open, and tells the
     * player.
     */
    private static void tickPending(ServerPlayer player) {
        PendingPlacement placement = PENDING.get(player.m_20148_());
        if (placement == null) return;
        if (!DoriaRitualPolicy.menuExpired(placement.expiresAt(), player.f_8924_.m_129783_().m_46467_())) return;
        PENDING.remove(player.m_20148_());
        // Only a placement-context range menu is closed, so recall or sanctuary menus opened in
        // the meantime stay open.
        if (player.f_36096_ instanceof DoriaRangeMenu menu
                && menu.context() == DoriaRangeMenu.Context.PLACEMENT) {
            player.m_6915_();
        }
        feedback(player, "message.fantasyweapons.doria.range_timeout");
    }

    /**
     * Opens the placement menu on the client with the pending core position and selected size.
     */
    private static void openPlacementMenu(ServerPlayer player, PendingPlacement placement) {
        // A new id for each opening, checked against every action packet in handleMenuAction.
        UUID menuSessionId = UUID.randomUUID();
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> {
                    DoriaRangeMenu menu = new DoriaRangeMenu(
                            containerId, inventory, DoriaRangeMenu.Context.PLACEMENT,
                            placement.corePos(), 0, menuSessionId);
                    menu.setSelectedSize(placement.selectedSize());
                    return menu;
                },
                Component.m_237115_("gui.fantasyweapons.doria.range.title")), buf -> {
            // The extra data is written as context, core position, the int 0, session id and size,
            // and the client must read it in that order; the 0 matches the int given to the
            // server-side menu.
            buf.m_130068_(DoriaRangeMenu.Context.PLACEMENT);
            buf.m_130064_(placement.corePos());
            buf.m_130130_(0);
            buf.m_130077_(menuSessionId);
            buf.m_130068_(placement.selectedSize());
        });
    }

    /**
     * Checks in order the dimension, the held item, any existing consecration owned by the player
     * and the cooldown, then the target, returning the first failure's message.
     */
    private static Validation validateStart(ServerPlayer player, BlockPos pos) {
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return Validation.fail("message.fantasyweapons.doria.overworld_only");
        }
        if (!player.m_21205_().m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            return Validation.fail("message.fantasyweapons.doria.invalid_source");
        }
        // One consecration per owner: any existing record for this player blocks a new ritual.
        if (DoriaConsecrationSavedData.get(player.f_8924_).findByOwner(player.m_20148_()).isPresent()) {
            return Validation.fail("message.fantasyweapons.doria.already_active");
        }
        // Still cooling down while the stored tick is later than now; when they are equal the
        // ritual may start.
        if (DoriaSanctuaryService.cooldownUntil(player) > player.f_8924_.m_129783_().m_46467_()) {
            return Validation.fail("message.fantasyweapons.doria.cooldown");
        }
        return validateTarget(player, pos, pos.m_7494_());
    }

    /**
     * Per-tick ritual check; looking away from the surface fails it too, because validateTarget is
     * called again at the end.
     */
    private static Validation validateContinuation(ServerPlayer player, RitualSession session) {
        if (!player.m_6084_() || player.m_5833_()) {
            return Validation.fail("message.fantasyweapons.doria.ritual_cancelled");
        }
        if (!player.m_9236_().m_46472_().m_135782_().equals(session.dimension())) {
            return Validation.fail("message.fantasyweapons.doria.ritual_cancelled");
        }
        if (DoriaRitualPolicy.movedTooFar(session.startPosition().f_82479_, session.startPosition().f_82480_,
                session.startPosition().f_82481_, player.m_20185_(), player.m_20186_(), player.m_20189_())) {
            return Validation.fail("message.fantasyweapons.doria.ritual_cancelled");
        }
        // Both the item type and the source id written at start() must match, so swapping hands or
        // slots to a different stack cancels.
        ItemStack stack = player.m_21205_();
        if (!stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())
                || DoriaItemIdentity.readSourceId(stack).filter(session.sourceId()::equals).isEmpty()) {
            return Validation.fail("message.fantasyweapons.doria.invalid_source");
        }
        // Stops the ritual if a consecration for this player appears while it runs.
        if (DoriaConsecrationSavedData.get(player.f_8924_).findByOwner(player.m_20148_()).isPresent()) {
            return Validation.fail("message.fantasyweapons.doria.already_active");
        }
        return validateTarget(player, session.surfacePos(), session.corePos());
    }

    /**
     * Used both at start and every tick; surfacePos must be the exact block the player is looking
     * at, hit on its top face.
     */
    static Validation validateTarget(ServerPlayer player, BlockPos surfacePos, BlockPos corePos) {
        // m_19907_ is called with 5.0, and any hit result that is not a block hit on the UP face
        // of surfacePos fails.
        if (!(player.m_19907_(5.0D, 0.0F, false) instanceof BlockHitResult hit)
                || hit.m_6662_() != HitResult.Type.BLOCK
                || hit.m_82434_() != Direction.UP
                || !hit.m_82425_().equals(surfacePos)) {
            return Validation.fail("message.fantasyweapons.doria.invalid_target");
        }
        // The core position and surface block must then pass the world checks shown, failing on
        // the first one that fails.
        if (!player.m_9236_().m_6857_().m_61937_(corePos)
                || player.m_9236_().m_151570_(corePos)
                || !player.m_9236_().m_8055_(corePos).m_247087_()
                || !player.m_9236_().m_8055_(surfacePos).m_60783_(player.m_9236_(), surfacePos, Direction.UP)) {
            return Validation.fail("message.fantasyweapons.doria.invalid_target");
        }
        return Validation.ok();
    }

    /**
     * Clears a ritual session, its lock and its visual; it does nothing if there is no ritual, and
     * a message is sent only when notify is set and a key is given.
     */
    private static void cancelRitual(ServerPlayer player, boolean notify, String messageKey) {
        if (SESSIONS.remove(player.m_20148_()) == null) return;
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(200), player);
        if (notify && messageKey != null) feedback(player, messageKey);
    }

    /**
     * Same as cancelRitual but for the remote recall map and its visual kind.
     */
    private static void cancelRemoteRecall(ServerPlayer player, boolean notify, String messageKey) {
        if (REMOTE_RECALLS.remove(player.m_20148_()) == null) return;
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(DoriaRitualVisualPacket.Kind.REMOTE_RECALL,
                200), player);
        if (notify && messageKey != null) feedback(player, messageKey);
    }

    /**
     * Any hurt event that reaches this handler cancels everything, running at LOWEST priority so
     * earlier handlers have seen it; cancelled hurt events are not received.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, "message.fantasyweapons.doria.ritual_cancelled");
    }

    /**
     * Swapping hands cancels only a ritual, and does so even when the swap event was cancelled; a
     * recall or pending menu is unaffected.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelRitual(player, true, "message.fantasyweapons.doria.ritual_cancelled");
        }
    }

    /**
     * Death clears all three entries without a message.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
    }

    /**
     * Also forgets the player's throttle timestamps so that the maps do not grow with players who
     * have left.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
        LAST_START_PACKET.remove(event.getEntity().m_20148_());
        // Every action key belonging to this player is removed, not only one of them.
        LAST_MENU_ACTION.keySet().removeIf(key -> key.playerId().equals(event.getEntity().m_20148_()));
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
    }

    /**
     * The maps are static, so they are emptied when the server stops so that nothing carries over
     * to the next server in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        REMOTE_RECALLS.clear();
        PENDING.clear();
        LAST_START_PACKET.clear();
        LAST_MENU_ACTION.clear();
    }

    /**
     * Removes the ritual, recall and pending entry at once; the lock is removed even if none
     * existed, and the visuals stop only for what was running.
     */
    private static void cancelAll(ServerPlayer player, String messageKey) {
        boolean sessionCancelled = SESSIONS.remove(player.m_20148_()) != null;
        boolean remoteCancelled = REMOTE_RECALLS.remove(player.m_20148_()) != null;
        boolean pendingCancelled = PENDING.remove(player.m_20148_()) != null;
        // Calling remove without a matching session is relied on here as harmless, since no check
        // precedes it.
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        if (sessionCancelled) {
            ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(200), player);
        }
        if (remoteCancelled) {
            ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(DoriaRitualVisualPacket.Kind.REMOTE_RECALL,
                    200), player);
        }
        if ((sessionCancelled || remoteCancelled || pendingCancelled) && messageKey != null) {
            // If a recall was among the cancelled entries, the recall message replaces the given
            // key; nothing is sent when messageKey is null.
            feedback(player, remoteCancelled ? "message.fantasyweapons.doria.remote_recall_cancelled" : messageKey);
        }
        // Any open range menu is closed when a pending entry was dropped, whatever its context.
        if (pendingCancelled && player.f_36096_ instanceof DoriaRangeMenu) player.m_6915_();
    }

    private static void feedback(ServerPlayer player, String messageKey) {
        player.m_240418_(Component.m_237115_(messageKey), true);
    }

    /**
     * Gives other code the player's pending placement, or null when there is none.
     */
    public static PendingPlacement pendingFor(ServerPlayer player) {
        return PENDING.get(player.m_20148_());
    }

    /**
     * State of one ritual: the item's source id, the targeted surface and core positions, where
     * and in which dimension it began, the locked hotbar slot and the start tick.
     */
    public record RitualSession(
            UUID sourceId, BlockPos surfacePos, BlockPos corePos, Vec3 startPosition,
            ResourceLocation dimension, int hotbarSlot, long startedAt) {
    }

    /**
     * State of one remote recall: the record it returns, the start position and dimension for
     * movement checks, and the start tick.
     */
    private record RemoteRecallSession(UUID recordId, Vec3 startPosition, ResourceLocation dimension, long startedAt) {
    }

    /**
     * Throttling key in LAST_MENU_ACTION, a pair of player and action type.
     */
    private record MenuActionKey(UUID playerId, DoriaMenuActionPacket.Action action) {
    }

    /**
     * A finished ritual awaiting confirmation; only selectedSize can change after construction,
     * and only through this class's code.
     */
    public static final class PendingPlacement {
        private final UUID sourceId;
        private final BlockPos surfacePos;
        private final BlockPos corePos;
        private final long expiresAt;
        private DoriaSanctuarySize selectedSize;

        private PendingPlacement(UUID sourceId, BlockPos surfacePos, BlockPos corePos,
                                 long expiresAt, DoriaSanctuarySize selectedSize) {
            this.sourceId = sourceId;
            this.surfacePos = surfacePos;
            this.corePos = corePos;
            this.expiresAt = expiresAt;
            this.selectedSize = selectedSize;
        }

        public UUID sourceId() { return sourceId; }
        public BlockPos surfacePos() { return surfacePos; }
        public BlockPos corePos() { return corePos; }
        public long expiresAt() { return expiresAt; }
        public DoriaSanctuarySize selectedSize() { return selectedSize; }
        private void setSelectedSize(DoriaSanctuarySize selectedSize) { this.selectedSize = selectedSize; }
    }

    /**
     * Result of a check: valid plus the message key that callers send back to the player on
     * failure.
     */
    record Validation(boolean valid, String messageKey) {
        static Validation ok() { return new Validation(true, ""); }
        static Validation fail(String messageKey) { return new Validation(false, messageKey); }
    }
}
