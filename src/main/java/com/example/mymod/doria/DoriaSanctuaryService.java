/*
 * Runs the server side of sanctuary consecrations. It places a core when a sanctuary is deployed,
 * turns left-clicks on that core into integrity damage, and ends records by recall, collapse or
 * repair. It also opens and refreshes the sanctuary menus and keeps client state and tracking
 * packets current. DoriaConsecrationSavedData holds the records and is the reference.
 * DoriaSanctuaryIndex, the core block entities and the open menus are kept in step with it after
 * each change. finishRecord is the shared exit for all three endings. Three static maps hold
 * in-memory state: LAST_CORE_HITS, plus queued chunk repairs and reported core removals keyed per
 * server, which the end-of-tick handler drains.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionType;
import com.example.mymod.doria.block.DoriaSanctuaryCoreBlockEntity;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaSanctuaryMenuStatePacket;
import com.example.mymod.networking.DoriaSanctuaryTrackingPacket;
import com.example.mymod.networking.DoriaSanctuaryVisualPacket;
import com.example.mymod.networking.DoriaStatePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryService {
    /** Last core hit time, keyed by attacker and consecration record. */
    private static final Map<CoreHitKey, Long> LAST_CORE_HITS = new HashMap<>();
    /**
     * Chunks loaded in the Level.f_46428_ level, waiting to have their cores checked against saved
     * records. Each server has its own queue, and the queue is removed once it has been drained.
     */
    private static final Map<MinecraftServer, DoriaDeferredChunkQueue> PENDING_CHUNK_REPAIRS =
            new IdentityHashMap<>();
    /**
     * Core positions reported through coreGone during a server tick. The tick handler removes the
     * whole set at the end of that tick and settles each position.
     */
    private static final Map<MinecraftServer, Set<BlockPos>> GONE_CORES = new IdentityHashMap<>();
    /**
     * Upper limit passed to drain on each end-of-tick pass. For example, 150 queued chunks are
     * spread over several ticks instead of being checked at once.
     */
    private static final int CHUNK_REPAIRS_PER_TICK = 64;

    private DoriaSanctuaryService() {
    }

    /**
     * Sends the client its mode, the remaining cooldown and the integrity, then refreshes
     * tracking. Example: if cooldownUntil returns 5000 and the time is 4800, the remaining value
     * is 200; at a time of 5200 the max clamps it to 0.
     */
    public static void syncState(ServerPlayer player) {
        long remaining = Math.max(0L, cooldownUntil(player) - player.f_8924_.m_129783_().m_46467_());
        // When the player owns no record, the packet carries NONE and an integrity of 0.
        DoriaStatePacket.Mode mode = DoriaStatePacket.Mode.NONE;
        int integrity = 0;
        java.util.Optional<DoriaConsecrationRecord> sanctuary =
                DoriaConsecrationSavedData.get(player.f_8924_).findByOwner(player.m_20148_());
        if (sanctuary.isPresent()) {
            DoriaConsecrationRecord record = sanctuary.get();
            mode = record.mode() == DoriaConsecrationMode.SANCTUARY
                    ? DoriaStatePacket.Mode.SANCTUARY
                    : DoriaStatePacket.Mode.RELIC;
            // Integrity is only reported for SANCTUARY records; a relic-mode record still sends 0.
            if (record.mode() == DoriaConsecrationMode.SANCTUARY) {
                integrity = record.integrity();
            }
        }
        ModMessages.sendToPlayer(new DoriaStatePacket(
                mode, (int) Math.min(Integer.MAX_VALUE, remaining), integrity), player);
        syncTracking(player);
    }

    /**
     * The recall and collapse cooldowns are stored separately, and the later of the two decides
     * when the player may act again. If player data cannot be resolved, the result is 0, which
     * means no cooldown.
     */
    public static long cooldownUntil(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve()
                .map(d -> Math.max(d.getDoriaRecallCooldownUntil(), d.getDoriaCollapseCooldownUntil()))
                .orElse(0L);
    }

    /**
     * The max keeps the later of the two end times, so a new mark never shortens an old one.
     * Example: an existing end of 5000 with a time of 2500 gives 3700, and 5000 is kept. An
     * existing end of 3000 is replaced by 3700.
     */
    public static void markRedNamed(ServerPlayer player) {
        long until = player.f_8924_.m_129783_().m_46467_() + 1_200L;
        PlayerDataAccess.update(player, data -> data.setDoriaRedNameUntil(
                Math.max(data.getDoriaRedNameUntil(), until)), true);
    }

    /**
     * Applies damage from outside this class without the click-specific checks of onCoreHit. It
     * returns false when the amount is zero or negative, the record is unknown, or the record is
     * not a sanctuary.
     */
    public static boolean damageIntegrity(MinecraftServer server, UUID recordId, int amount) {
        if (amount <= 0) {
            return false;
        }
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(server);
        DoriaConsecrationRecord record = data.find(recordId).orElse(null);
        if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY) {
            return false;
        }
        ServerLevel level = server.m_129783_();
        // Damaging the record also stamps the current time on it. That stamp is what
        // remainingAttackLock later reads as the last time the record was damaged.
        record.damageIntegrity(amount, level.m_46467_());
        data.markRecordChanged();
        // The block entity is only updated when the core's position is loaded. If it is not, the
        // saved record stays ahead until repair code mirrors it again.
        if (level.m_46749_(record.corePos())
                && level.m_7702_(record.corePos()) instanceof DoriaSanctuaryCoreBlockEntity core) {
            core.mirror(record.recordId(), record.ownerId(),
                    record.ownerName(), record.integrity());
        }
        DoriaSanctuaryVisualSync.broadcastUpsert(level, record,
                DoriaSanctuaryVisualPacket.Effect.CORE_HIT);
        syncOpenMenus(level, record);
        // Reaching zero or less collapses the sanctuary. The method still returns true because the
        // damage was applied.
        if (record.integrity() <= 0) {
            finishRecord(level, record, FinishReason.COLLAPSE);
        }
        return true;
    }

    /**
     * Checks are ordered cheapest first, and each failure sends a message and stops before
     * anything changes. The order is: the dimension, the placement expiry, whether the player
     * already owns a record, the cooldown, the held item, then range, target, and overlap.
     */
    public static boolean deploy(ServerPlayer player, DoriaRitualManager.PendingPlacement placement) {
        long time = player.f_8924_.m_129783_().m_46467_();
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(player.f_8924_);
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)
                || time > placement.expiresAt()
                || data.findByOwner(player.m_20148_()).isPresent()
                || cooldownUntil(player) > time) {
            feedback(player, "message.fantasyweapons.doria.deployment_failed");
            return false;
        }
        ItemStack stack = player.m_21205_();
        // The held stack must be exactly one consecration item whose source id equals the
        // placement's. Without this, a different item could be swapped in after the ritual
        // started.
        if (!stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())
                || DoriaItemIdentity.readSourceId(stack).filter(placement.sourceId()::equals).isEmpty()
                || stack.m_41613_() != 1) {
            feedback(player, "message.fantasyweapons.doria.invalid_source");
            return false;
        }
        BlockPos corePos = placement.corePos();
        // The measure to the block centre must not exceed 36.0. This is the same limit used by
        // canReachCore and canInspectFromMenu.
        if (player.m_20275_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 0.5D, corePos.m_123343_() + 0.5D) > 36.0D
                || !DoriaRitualManager.validateTarget(player, placement.surfacePos(), corePos).valid()) {
            feedback(player, "message.fantasyweapons.doria.invalid_target");
            return false;
        }
        // The footprint is centred on the core's x and z at the selected size, so two sanctuaries
        // with nearby cores can still collide once their sizes are applied.
        var bounds = DoriaBounds.centeredAt(corePos.m_123341_(), corePos.m_123343_(), placement.selectedSize());
        DoriaSanctuaryIndex index = DoriaSanctuaryIndex.get(player.f_8924_);
        if (index.overlaps(Level.f_46428_.m_135782_(), bounds)) {
            feedback(player, "message.fantasyweapons.doria.overlap");
            return false;
        }
        // The stored copy carries the next revision number and a count of 1. The record keeps this
        // copy, and finishRecord later queues it for return to the owner.
        long revision = DoriaItemIdentity.nextRevision(stack);
        ItemStack stored = stack.m_41777_();
        stored.m_41764_(1);
        DoriaItemIdentity.setRevisionCounter(stored, revision);
        // The final argument 20 is the starting integrity. It is the same figure that onCoreHit
        // shows next to the current integrity.
        DoriaConsecrationRecord record = DoriaConsecrationRecord.sanctuary(UUID.randomUUID(),
                player.m_20148_(), player.m_36316_().getName(), placement.sourceId(), revision,
                time, stored, Level.f_46428_.m_135782_(), corePos, placement.selectedSize(), 20);
        DoriaItemIdentity.SanctuaryPreset preset = DoriaItemIdentity.readSanctuaryPreset(stored);
        record.updateSanctuaryProfile(preset.name(), preset.inscription(), time);
        record.setBoundaryPreview(preset.boundaryPreview(), time);
        // The record is saved before the block is placed, so a refusal from activate leaves the
        // world untouched.
        if (!data.activate(record)) {
            feedback(player, "message.fantasyweapons.doria.deployment_failed");
            return false;
        }
        // The index is updated right after activation. This keeps a second deployment from
        // overlapping the new footprint, even if block placement then fails and is rolled back.
        index.add(record);
        ServerLevel level = player.f_8924_.m_129783_();
        // Success needs both the block placement to succeed and a core block entity to be present.
        // Only then is the item taken from the main hand and the player data pointed at the new
        // record.
        if (level.m_7731_(corePos, DoriaContent.SANCTUARY_CORE.get().m_49966_(), 3)
                && level.m_7702_(corePos) instanceof DoriaSanctuaryCoreBlockEntity core) {
            core.mirror(record.recordId(), record.ownerId(),
                    record.ownerName(), record.integrity());
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.f_36095_.m_38946_();
            PlayerDataAccess.update(player, data1 -> data1.setDoriaActiveRecordId(record.recordId()), true);
            level.m_5594_(null, corePos, DoriaContent.SANCTUARY_ESTABLISH.get(),
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            DoriaSanctuaryVisualSync.broadcastUpsert(level, record,
                    DoriaSanctuaryVisualPacket.Effect.ESTABLISH);
            ModMessages.sendToPlayer(new DoriaStatePacket(
                    DoriaStatePacket.Mode.SANCTUARY, 0, record.integrity()), player);
            feedback(player, "message.fantasyweapons.doria.established");
            return true;
        }
        // Roll back the placement when the core could not be set up.
        if (level.m_8055_(corePos).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
            level.m_7471_(corePos, false);
        }
        data.remove(record.recordId());
        index.remove(record.recordId());
        feedback(player, "message.fantasyweapons.doria.deployment_failed");
        return false;
    }

    /**
     * Runs at HIGH priority on every left-click against a core block. Any hit that passes all the
     * checks costs one integrity point for that record.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onCoreHit(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !event.getLevel().m_8055_(event.getPos()).m_60713_(
                DoriaContent.SANCTUARY_CORE.get())) {
            return;
        }
        // The click is cancelled and block and item use are denied before any permission check. A
        // refused hit therefore never falls through to the normal block-breaking path.
        event.setCanceled(true);
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        // Hits are ignored when the m_5833_ check is true, when ActionLockManager forbids
        // BREAK_BLOCK, or when canReachCore fails. None of these cases change any state.
        if (player.m_5833_()
                || !ActionLockManager.canPerform(player, ActionType.BREAK_BLOCK)
                || !canReachCore(player, event.getPos())) {
            return;
        }
        ServerLevel level = (ServerLevel) player.m_9236_();
        DoriaConsecrationRecord record = canonicalCoreRecord(level, event.getPos());
        // A core block with no canonical record is removed immediately instead of being damaged.
        if (record == null) {
            cleanupOrphanCore(level, event.getPos());
            return;
        }
        long time = player.f_8924_.m_129783_().m_46467_();
        CoreHitKey key = new CoreHitKey(player.m_20148_(), record.recordId());
        if (!DoriaRitualPolicy.coreHitReady(
                LAST_CORE_HITS.getOrDefault(key, Long.MIN_VALUE / 2), time)) {
            return;
        }
        // The hit time is recorded before the integrity change, so a second click in the same tick
        // fails the coreHitReady check.
        LAST_CORE_HITS.put(key, time);
        // Only players other than the owner are marked, so an owner can wear down their own core
        // without being flagged.
        if (!record.ownerId().equals(player.m_20148_())) {
            markRedNamed(player);
        }
        record.damageIntegrity(1, time);
        DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
        if (level.m_7702_(event.getPos()) instanceof DoriaSanctuaryCoreBlockEntity core) {
            core.mirror(record.recordId(), record.ownerId(),
                    record.ownerName(), record.integrity());
        }
        level.m_5594_(null, event.getPos(), DoriaContent.CORE_HIT.get(),
                SoundSource.BLOCKS, 0.9F, 1.0F);
        DoriaSanctuaryVisualSync.broadcastUpsert(level, record,
                DoriaSanctuaryVisualPacket.Effect.CORE_HIT);
        syncOpenMenus(level, record);
        // The integrity message shows the new value against the fixed 20. For example, a third hit
        // on a fresh core shows 17 and 20.
        player.m_5661_(Component.m_237110_(
                "message.fantasyweapons.doria.integrity", record.integrity(),
                20), true);
        // The collapse runs after the sound, visuals and menu refresh. Clients therefore see the
        // final hit before the removal broadcast and before the menus close.
        if (record.integrity() <= 0) {
            finishRecord(level, record, FinishReason.COLLAPSE);
        }
    }

    /**
     * Two conditions must both hold. The block centre must be within the 36.0 limit, and a 6.0
     * pick from the player must return a block hit at exactly this position. Clicking through
     * another block, or aiming at a neighbour, therefore fails.
     */
    private static boolean canReachCore(ServerPlayer player, BlockPos pos) {
        if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) > 36.0D) {
            return false;
        }
        return player.m_19907_(6.0D, 0.0F, false) instanceof BlockHitResult hit
                && hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(pos);
    }

    /** Spawns red dust around red-named players every fifth tick. */
    @SubscribeEvent
    public static void onRedNameVisualTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 5 != 0
                || !DoriaSanctuaryRules.isRedNamed(player)) {
            return;
        }
        // The angle advances 0.31 per value of f_19797_. Since only every fifth value passes, the
        // points step 1.55 apart around a 0.42 radius. Example: at 10 the angle is 3.1, giving an
        // x offset of about -0.42 and a z offset of about 0.02.
        double orbit = player.f_19797_ * 0.31D;
        player.m_284548_().m_8767_(DustParticleOptions.REDSTONE,
                player.m_20185_() + Math.cos(orbit) * 0.42D,
                player.m_20186_() + 0.25D + player.m_217043_().m_188500_() * 1.45D,
                player.m_20189_() + Math.sin(orbit) * 0.42D, 2, 0.08D, 0.18D, 0.08D, 0.0D);
    }

    /**
     * The single place where a record ends. It returns false and does nothing when the record was
     * already removed, so overlapping endings for the same record, such as a collapse and a
     * repair, only act once.
     */
    private static boolean finishRecord(ServerLevel level, DoriaConsecrationRecord record, FinishReason reason) {
        var data = DoriaConsecrationSavedData.get(level.m_7654_());
        if (data.remove(record.recordId()).isEmpty()) {
            return false;
        }
        DoriaSanctuaryIndex.get(level.m_7654_()).remove(record.recordId());
        // The switch picks the client effect: RECALL and COLLAPSE get their own effect, while a
        // REPAIR ending is removed with NONE.
        DoriaSanctuaryVisualSync.broadcastRemove(
                level, record, switch (reason) {
            case RECALL -> DoriaSanctuaryVisualPacket.Effect.RECALL;
            case COLLAPSE -> DoriaSanctuaryVisualPacket.Effect.COLLAPSE;
            case REPAIR -> DoriaSanctuaryVisualPacket.Effect.NONE;
        });
        // Menus are closed before the item is queued for return. Because of this, no open menu can
        // act on a record that is already gone.
        closeOpenMenus(level, record.recordId());
        // The stored source stack is queued for return on every ending, including collapse. It
        // only reaches the owner once flushPending runs below.
        data.queuePendingReturn(record.ownerId(), record.storedSourceStack());
        boolean loaded = level.m_46749_(record.corePos());
        // The core block is removed only when its position is loaded and still holds a core. An
        // unloaded core is left for chunk-load repair, which will find no record for it.
        if (loaded && level.m_8055_(record.corePos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
            level.m_7471_(record.corePos(), false);
        }
        // Hit-cooldown entries for this record are dropped, because its id will never be hit
        // again.
        LAST_CORE_HITS.keySet().removeIf(key -> key.recordId().equals(record.recordId()));
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(record.ownerId());
        // A collapse sets a cooldown 6000 past the current time. An online owner gets it directly,
        // with their active and tracked ids cleared and a state packet showing 6000. For an
        // offline owner, the cooldown is queued in the saved data.
        if (reason == FinishReason.COLLAPSE) {
            long until = level.m_7654_().m_129783_().m_46467_()
                    + 6000L;
            if (owner != null) {
                PlayerDataAccess.update(owner, data1 -> {
                    data1.setDoriaActiveRecordId(null);
                    data1.setDoriaTrackedRecordId(null);
                    data1.setDoriaCollapseCooldownUntil(until);
                }, true);
                ModMessages.sendToPlayer(new DoriaStatePacket(
                        DoriaStatePacket.Mode.NONE,
                        6000, 0), owner);
                feedback(owner, "message.fantasyweapons.doria.collapsed");
            } else {
                data.queueCollapseCooldown(record.ownerId(), until);
            }
            if (loaded) {
                level.m_5594_(null, record.corePos(), DoriaContent.SANCTUARY_COLLAPSE.get(),
                        SoundSource.BLOCKS, 1.0F, 0.85F);
            }
        } else {
            // For REPAIR, an online owner only has their active and tracked ids cleared. RECALL
            // leaves these fields to completeRecall, which also sets the recall cooldown.
            if (owner != null && reason == FinishReason.REPAIR) {
                PlayerDataAccess.update(owner, data1 -> {
                    data1.setDoriaActiveRecordId(null);
                    data1.setDoriaTrackedRecordId(null);
                }, true);
            }
            if (reason == FinishReason.RECALL && loaded) {
                level.m_5594_(null, record.corePos(), DoriaContent.SANCTUARY_RECALL.get(),
                        SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
        // An online owner receives any pending returns straight away, and their tracking display
        // is refreshed.
        if (owner != null) {
            DoriaReturnService.flushPending(owner);
            syncTracking(owner);
        }
        return true;
    }

    /**
     * UNVERIFIED means the core position is not loaded, so the block cannot be checked. MISSING
     * means the position is loaded but has no canonical core there. startRemoteRecallFromMenu
     * treats MISSING as a reason to repair.
     */
    private static DoriaRangeMenu.CoreStatus coreStatus(
            ServerLevel level, DoriaConsecrationRecord record) {
        if (!level.m_46749_(record.corePos())) {
            return DoriaRangeMenu.CoreStatus.UNVERIFIED;
        }
        return canonicalCoreRecord(level, record.corePos()) != null
                ? DoriaRangeMenu.CoreStatus.PRESENT
                : DoriaRangeMenu.CoreStatus.MISSING;
    }

    /**
     * Chooses which effect, sound and player-data changes finishRecord applies.
     */
    private enum FinishReason { RECALL, COLLAPSE, REPAIR }

    /**
     * Opens the sanctuary menu for any player who interacts with a canonical core. The owner flag
     * decides what that player may do. A core without a canonical record is removed, and the
     * interaction fails.
     */
    public static InteractionResult openRecall(ServerPlayer player, BlockPos pos) {
        DoriaConsecrationRecord record =
                canonicalCoreRecord(player.f_8924_.m_129783_(), pos);
        if (record == null) {
            cleanupOrphanCore(player.f_8924_.m_129783_(), pos);
            return InteractionResult.FAIL;
        }
        boolean owner = record.ownerId().equals(player.m_20148_());
        // A fresh session id is created on each opening, and the same id goes both to the server
        // menu and into the client buffer.
        java.util.UUID session = java.util.UUID.randomUUID();
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, menuPlayer) -> new DoriaRangeMenu(id, inventory,
                DoriaRangeMenu.Context.SANCTUARY, pos, record.integrity(), record.recordId(), session, owner,
                record.ownerName(), record.sanctuaryName(), record.inscription(), record.size(),
                record.createdAt(), record.boundaryPreview(), DoriaRangeMenu.CoreStatus.PRESENT, 0, false),
                Component.m_237115_("gui.fantasyweapons.doria.sanctuary.title")), buffer -> {
            // These buffer writes carry the same values, in the same order, as the server-side
            // constructor arguments above. Any field added to one side must also be added to the
            // other.
            buffer.m_130068_(DoriaRangeMenu.Context.SANCTUARY);
            buffer.m_130064_(pos);
            buffer.m_130130_(record.integrity());
            buffer.m_130077_(session);
            buffer.m_130077_(record.recordId());
            buffer.writeBoolean(owner);
            buffer.m_130072_(record.ownerName(), 64);
            buffer.m_130072_(record.sanctuaryName(), 64);
            buffer.m_130072_(record.inscription(), 96);
            buffer.m_130068_(record.size());
            buffer.writeLong(record.createdAt());
            buffer.writeBoolean(record.boundaryPreview());
            // The SANCTUARY context always writes PRESENT, a lock of 0 and tracking false. The
            // core was just confirmed canonical, and those fields only matter in the resonance
            // menu.
            buffer.m_130068_(DoriaRangeMenu.CoreStatus.PRESENT);
            buffer.m_130130_(0);
            buffer.writeBoolean(false);
        });
        return InteractionResult.CONSUME;
    }

    /**
     * Opens the remote resonance menu for the owner's own sanctuary, with no need to stand at the
     * core. The status, the attack lock and the tracking flag are worked out once here, at
     * opening.
     */
    public static void openResonance(ServerPlayer player) {
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
                .findByOwner(player.m_20148_()).orElse(null);
        if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY) {
            feedback(player, "message.fantasyweapons.doria.no_sanctuary");
            return;
        }
        ServerLevel level = player.f_8924_.m_129783_();
        DoriaRangeMenu.CoreStatus status = coreStatus(level, record);
        // The attack lock is computed from the current time and the record's last damage stamp. A
        // value above zero is then shown in the menu, and startRemoteRecallFromMenu refuses to
        // proceed while it lasts.
        int locked = DoriaRemoteRecallPolicy.remainingAttackLock(
                level.m_46467_(), record.lastIntegrityDamageAt());
        boolean tracking = PlayerDataAccess.get(player).resolve()
                .map(data -> record.recordId().equals(data.getDoriaTrackedRecordId())).orElse(false);
        java.util.UUID session = java.util.UUID.randomUUID();
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, menuPlayer) -> new DoriaRangeMenu(id,
                inventory, DoriaRangeMenu.Context.RESONANCE, record.corePos(), record.integrity(),
                record.recordId(), session, true, record.ownerName(), record.sanctuaryName(),
                record.inscription(), record.size(), record.createdAt(), record.boundaryPreview(),
                status, locked, tracking), Component.m_237115_("gui.fantasyweapons.doria.resonance.title")), buffer -> {
            buffer.m_130068_(DoriaRangeMenu.Context.RESONANCE);
            buffer.m_130064_(record.corePos());
            buffer.m_130130_(record.integrity());
            buffer.m_130077_(session);
            buffer.m_130077_(record.recordId());
            // The owner flag is always true here, because the record was found by the owner's id.
            buffer.writeBoolean(true);
            buffer.m_130072_(record.ownerName(), 64);
            buffer.m_130072_(record.sanctuaryName(), 64);
            buffer.m_130072_(record.inscription(), 96);
            buffer.m_130068_(record.size());
            buffer.writeLong(record.createdAt());
            buffer.writeBoolean(record.boundaryPreview());
            buffer.m_130068_(status);
            buffer.m_130130_(locked);
            buffer.writeBoolean(tracking);
        });
    }

    /**
     * Checks that the core at the given position is canonical and owned by
     * the player.
     */
    public static boolean canRecallFromMenu(ServerPlayer player, BlockPos pos) {
        DoriaConsecrationRecord record =
                canonicalCoreRecord(player.f_8924_.m_129783_(), pos);
        return record != null && record.ownerId().equals(player.m_20148_());
    }

    /**
     * Inspection needs the menu's record id to match the canonical core at that position. The
     * player must also stay within the 36.0 limit of the block centre.
     */
    public static boolean canInspectFromMenu(
            ServerPlayer player, BlockPos pos, UUID recordId) {
        DoriaConsecrationRecord record =
                canonicalCoreRecord(player.f_8924_.m_129783_(), pos);
        if (record == null || !record.recordId().equals(recordId)) return false;
        return player.m_20275_(
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 36.0D;
    }

    /**
     * Checks that the record is a sanctuary owned by the player.
     */
    public static boolean canInspectResonance(
            ServerPlayer player, UUID recordId) {
        DoriaConsecrationRecord record = DoriaConsecrationSavedData
                .get(player.f_8924_).find(recordId).orElse(null);
        return record != null
                && record.mode() == DoriaConsecrationMode.SANCTUARY
                && record.ownerId().equals(player.m_20148_());
    }

    /**
     * Only menus in the RECALL or SANCTUARY context may recall, and the canonical core at the
     * menu's position must still belong to the player.
     */
    public static void recallFromMenu(ServerPlayer player, DoriaRangeMenu menu) {
        if (menu.context() != DoriaRangeMenu.Context.RECALL
                && menu.context() != DoriaRangeMenu.Context.SANCTUARY) {
            return;
        }
        DoriaConsecrationRecord record =
                canonicalCoreRecord(player.f_8924_.m_129783_(), menu.corePos());
        if (record == null || !record.ownerId().equals(player.m_20148_())) {
            return;
        }
        // The menu is marked committed before the recall. When completeRecall closes the menu, it
        // is then treated as finished rather than abandoned.
        menu.markCommitted();
        completeRecall(player, record, "message.fantasyweapons.doria.recalled");
    }

    public static void toggleTrackingFromMenu(ServerPlayer player, DoriaRangeMenu menu) {
        if (menu.context() != DoriaRangeMenu.Context.RESONANCE
                || !canInspectResonance(player, menu.recordId())) {
            return;
        }
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
                .find(menu.recordId()).orElse(null);
        if (record == null) {
            return;
        }
        // The new state is the inverse of whether this record is currently tracked. If player data
        // cannot be resolved, that counts as not tracked, so the toggle turns tracking on.
        boolean enabled = !PlayerDataAccess.get(player).resolve()
                .map(data -> record.recordId().equals(data.getDoriaTrackedRecordId()))
                .orElse(false);
        PlayerDataAccess.update(player, data -> data.setDoriaTrackedRecordId(
                enabled ? record.recordId() : null), true);
        menu.setTrackingActive(enabled);
        syncTracking(player);
        feedback(player, enabled
                ? "message.fantasyweapons.doria.tracking_enabled"
                : "message.fantasyweapons.doria.tracking_disabled");
    }

    /**
     * Remote recall works in two phases. This method starts a ritual through DoriaRitualManager,
     * and completeRemoteRecall finishes it later after checking the conditions again.
     */
    public static void startRemoteRecallFromMenu(
            ServerPlayer player, DoriaRangeMenu menu) {
        if (menu.context() != DoriaRangeMenu.Context.RESONANCE
                || !canInspectResonance(player, menu.recordId())) {
            return;
        }
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
                .find(menu.recordId()).orElse(null);
        if (record == null) {
            return;
        }
        ServerLevel level = player.f_8924_.m_129783_();
        // If the core is confirmed missing, the record is ended as a REPAIR instead. The stored
        // item is still queued for return, but no recall cooldown is set.
        if (coreStatus(level, record) == DoriaRangeMenu.CoreStatus.MISSING) {
            menu.markCommitted();
            if (finishRecord(level, record, FinishReason.REPAIR)) {
                PlayerDataAccess.update(player, data -> {
                    data.setDoriaActiveRecordId(null);
                    data.setDoriaTrackedRecordId(null);
                }, true);
                player.m_6915_();
                syncState(player);
                feedback(player, "message.fantasyweapons.doria.missing_core_recovered");
            }
            return;
        }
        // A record that was damaged recently cannot start a remote recall until the lock runs out.
        if (DoriaRemoteRecallPolicy.remainingAttackLock(
                level.m_46467_(), record.lastIntegrityDamageAt()) > 0) {
            feedback(player, "message.fantasyweapons.doria.remote_recall_attacked");
            return;
        }
        if (DoriaRitualManager.startRemoteRecall(player, record)) {
            menu.markCommitted();
            player.m_6915_();
        }
    }

    /**
     * Called when the remote recall ritual ends. It checks the record's mode and owner again,
     * along with canBegin, because the record may have been damaged or removed while the ritual
     * was running.
     */
    public static boolean completeRemoteRecall(ServerPlayer player, UUID recordId) {
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
                .find(recordId).orElse(null);
        if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY
                || !record.ownerId().equals(player.m_20148_())
                || !DoriaRemoteRecallPolicy.canBegin(
                player.f_8924_.m_129783_().m_46467_(), record.lastIntegrityDamageAt())) {
            return false;
        }
        return completeRecall(player, record, "message.fantasyweapons.doria.remote_recalled");
    }

    /**
     * Ends the record as a RECALL. Only if that succeeds does it clear the player's active and
     * tracked ids, set a cooldown 200 past the current time, close the menu and resync state.
     */
    private static boolean completeRecall(
            ServerPlayer player, DoriaConsecrationRecord record, String messageKey) {
        if (!finishRecord(player.f_8924_.m_129783_(), record, FinishReason.RECALL)) {
            return false;
        }
        long cooldownUntil = player.f_8924_.m_129783_().m_46467_() + 200L;
        PlayerDataAccess.update(player, data -> {
            data.setDoriaActiveRecordId(null);
            data.setDoriaTrackedRecordId(null);
            data.setDoriaRecallCooldownUntil(cooldownUntil);
        }, true);
        player.m_6915_();
        syncState(player);
        feedback(player, messageKey);
        return true;
    }

    /**
     * Sends an active tracking packet only when the tracked id resolves to a sanctuary the player
     * owns. Otherwise it clears any stale id from player data and sends the inactive packet.
     */
    public static void syncTracking(ServerPlayer player) {
        UUID tracked = PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getDoriaTrackedRecordId).orElse(null);
        DoriaConsecrationRecord record = tracked == null ? null
                : DoriaConsecrationSavedData.get(player.f_8924_).find(tracked).orElse(null);
        if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY
                || !record.ownerId().equals(player.m_20148_())) {
            if (tracked != null) {
                PlayerDataAccess.update(player, data -> data.setDoriaTrackedRecordId(null), true);
            }
            ModMessages.sendToPlayer(DoriaSanctuaryTrackingPacket.inactive(), player);
            return;
        }
        ModMessages.sendToPlayer(DoriaSanctuaryTrackingPacket.active(record), player);
    }

    /**
     * Splits the text at the first newline. The first line becomes the name, and the rest becomes
     * the inscription. Example: "Home\nWelcome\nfriends" gives "Home" and "Welcome\nfriends",
     * while a null or empty value gives two empty strings.
     */
    public static void updateSanctuaryProfile(
            ServerPlayer player, DoriaRangeMenu menu, String value) {
        DoriaConsecrationRecord record = ownedMenuRecord(player, menu);
        if (record == null) return;
        String normalized = value == null ? "" : value;
        String[] lines = normalized.split("\\n", 2);
        record.updateSanctuaryProfile(
                lines.length > 0 ? lines[0] : "",
                lines.length > 1 ? lines[1] : "",
                player.f_8924_.m_129783_().m_46467_());
        DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
        DoriaSanctuaryVisualSync.broadcastUpsert(
                player.f_8924_.m_129783_(), record,
                DoriaSanctuaryVisualPacket.Effect.NONE);
        syncOpenMenus(player.f_8924_.m_129783_(), record);
        feedback(player, "message.fantasyweapons.doria.settings_saved");
    }

    /**
     * The ordinal is an index into DoriaSanctuarySize.values(). Out-of-range values and the
     * current size are both ignored without any feedback.
     */
    public static void resizeFromMenu(
            ServerPlayer player, DoriaRangeMenu menu, int ordinal) {
        DoriaConsecrationRecord record = ownedMenuRecord(player, menu);
        DoriaSanctuarySize[] sizes = DoriaSanctuarySize.values();
        if (record == null || ordinal < 0 || ordinal >= sizes.length) return;
        DoriaSanctuarySize selected = sizes[ordinal];
        if (record.size() == selected) return;
        var bounds = DoriaBounds.centeredAt(record.corePos().m_123341_(),
                record.corePos().m_123343_(), selected);
        DoriaSanctuaryIndex index = DoriaSanctuaryIndex.get(player.f_8924_);
        // The overlap test leaves out this record's own footprint, so growing a sanctuary is not
        // blocked by its own old area.
        if (index.overlapsExcept(record.dimension(), bounds, record.recordId())) {
            feedback(player, "message.fantasyweapons.doria.overlap");
            // After a refused resize, the open menus are resynced so their size selection returns
            // to the record's current size.
            syncOpenMenus(player.f_8924_.m_129783_(), record);
            return;
        }
        // Remove the old footprint before resizing.
        index.remove(record.recordId());
        record.resize(selected, player.f_8924_.m_129783_().m_46467_());
        index.add(record);
        DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
        DoriaSanctuaryVisualSync.broadcastUpsert(
                player.f_8924_.m_129783_(), record,
                DoriaSanctuaryVisualPacket.Effect.NONE);
        syncOpenMenus(player.f_8924_.m_129783_(), record);
        feedback(player, "message.fantasyweapons.doria.range_changed");
    }

    /**
     * Any owner of the sanctuary menu may switch the boundary preview. The new setting is
     * broadcast to clients and pushed to the open menus.
     */
    public static void toggleBoundaryFromMenu(
            ServerPlayer player, DoriaRangeMenu menu, boolean enabled) {
        DoriaConsecrationRecord record = ownedMenuRecord(player, menu);
        if (record == null) return;
        record.setBoundaryPreview(enabled, player.f_8924_.m_129783_().m_46467_());
        DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
        DoriaSanctuaryVisualSync.broadcastUpsert(
                player.f_8924_.m_129783_(), record,
                DoriaSanctuaryVisualPacket.Effect.NONE);
        syncOpenMenus(player.f_8924_.m_129783_(), record);
    }

    /**
     * Returns the record only when the menu is in the SANCTUARY context, the core at its position
     * is canonical, and both the record id and the owner match. A menu left open on a core whose
     * record has since been replaced returns null.
     */
    private static DoriaConsecrationRecord ownedMenuRecord(
            ServerPlayer player, DoriaRangeMenu menu) {
        if (menu.context() != DoriaRangeMenu.Context.SANCTUARY) return null;
        DoriaConsecrationRecord record = canonicalCoreRecord(
                player.f_8924_.m_129783_(), menu.corePos());
        return record != null && record.recordId().equals(menu.recordId())
                && record.ownerId().equals(player.m_20148_())
                ? record : null;
    }

    /**
     * Rejects a block entity whose record id is missing or unknown, or whose record is not a
     * sanctuary, is in another dimension or has a different core position. A stray core carrying
     * another record's id therefore never counts as that record's core.
     */
    private static DoriaConsecrationRecord canonicalCoreRecord(
            ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof DoriaSanctuaryCoreBlockEntity core)
                || core.recordId() == null) {
            return null;
        }
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(level.m_7654_())
                .find(core.recordId()).orElse(null);
        return record == null || record.mode() != DoriaConsecrationMode.SANCTUARY
                || !record.dimension().equals(level.m_46472_().m_135782_())
                || !record.corePos().equals(pos) ? null : record;
    }

    /**
     * Pushes fresh state to every player whose open menu is a SANCTUARY or RESONANCE view of this
     * record, using the menu's f_38840_ value.
     */
    private static void syncOpenMenus(
            ServerLevel level, DoriaConsecrationRecord record) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.f_36096_ instanceof DoriaRangeMenu menu
                    && (menu.context() == DoriaRangeMenu.Context.SANCTUARY
                    || menu.context() == DoriaRangeMenu.Context.RESONANCE)
                    && menu.recordId().equals(record.recordId())) {
                ModMessages.sendToPlayer(DoriaSanctuaryMenuStatePacket.from(
                        menu.f_38840_, record), player);
            }
        }
    }

    /**
     * Marks each matching menu committed before closing it. The menu is then closed as finished
     * work and not as a cancelled session.
     */
    private static void closeOpenMenus(ServerLevel level, UUID recordId) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.f_36096_ instanceof DoriaRangeMenu menu
                    && (menu.context() == DoriaRangeMenu.Context.SANCTUARY
                    || menu.context() == DoriaRangeMenu.Context.RESONANCE)
                    && menu.recordId().equals(recordId)) {
                menu.markCommitted();
                player.m_6915_();
            }
        }
    }

    /**
     * Rebuilds the index before the repair pass, because finishRecord removes records from that
     * index.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        DoriaSanctuaryIndex.rebuild(event.getServer());
        repairLoadedRecordsAfterServerStart(event.getServer().m_129783_());
    }

    /**
     * Queues loaded overworld chunks for deferred core repair.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)) {
            return;
        }
        // Chunk loads only enqueue the chunk position. The check itself runs later in
        // onServerTick, in batches of CHUNK_REPAIRS_PER_TICK.
        PENDING_CHUNK_REPAIRS.computeIfAbsent(
                        level.m_7654_(), ignored -> new DoriaDeferredChunkQueue())
                .enqueue(event.getChunk().m_7697_());
    }

    /**
     * Reports from other dimensions are ignored. The position goes into a set, so repeated reports
     * for the same block within one tick count once.
     */
    public static void coreGone(ServerLevel level, BlockPos pos) {
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        GONE_CORES.computeIfAbsent(level.m_7654_(), ignored -> new HashSet<>())
                .add(pos.m_7949_());
    }

    /** Revalidates a suspected removal at the end of the server tick. */
    static void settleGoneCore(ServerLevel level, BlockPos pos) {
        // If the position is loaded and holds a core again, the removal is treated as settled and
        // the record is kept.
        if (level.m_46749_(pos)
                && level.m_8055_(pos).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
            return;
        }
        // The records are copied first, because finishRecord removes from the saved data during
        // the loop.
        for (DoriaConsecrationRecord record : List.copyOf(DoriaConsecrationSavedData
                .get(level.m_7654_()).records())) {
            if (record.mode() == DoriaConsecrationMode.SANCTUARY
                    && record.dimension().equals(level.m_46472_().m_135782_())
                    && record.corePos().equals(pos)) {
                finishRecord(level, record, FinishReason.REPAIR);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // The set is removed, not just read, before settling. Any report made while settling then
        // starts a fresh set for the next tick.
        Set<BlockPos> gone = GONE_CORES.remove(server);
        if (gone != null) {
            for (BlockPos pos : gone) {
                settleGoneCore(server.m_129783_(), pos);
            }
        }
        DoriaDeferredChunkQueue queue = PENDING_CHUNK_REPAIRS.get(server);
        if (queue == null) return;
        ServerLevel level = server.m_129783_();
        for (ChunkPos pos : queue.drain(CHUNK_REPAIRS_PER_TICK)) {
            // A chunk that has been unloaded since it was queued is skipped when m_7131_ returns
            // null.
            LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk != null) {
                repairLoadedChunk(level, chunk);
            }
        }
        // The queue is dropped from the map once empty, and a later chunk load creates a new one.
        if (queue.isEmpty()) {
            PENDING_CHUNK_REPAIRS.remove(server);
        }
    }

    /**
     * First matches each sanctuary record in this chunk against the block and the block entity at
     * its core position. Then it removes every core block entity in the chunk that has no
     * canonical record.
     */
    private static void repairLoadedChunk(ServerLevel level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(level.m_7654_());
        for (DoriaConsecrationRecord record : data.records()) {
            if (record.mode() != DoriaConsecrationMode.SANCTUARY
                    || !record.dimension().equals(level.m_46472_().m_135782_())
                    || !new ChunkPos(record.corePos()).equals(chunkPos)) {
                continue;
            }
            // A record whose position holds no core block, or whose core block has no core block
            // entity, is ended as a REPAIR. A matching entity just gets the record's current
            // values mirrored onto it.
            if (!chunk.m_8055_(record.corePos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
                finishRecord(level, record, FinishReason.REPAIR);
            } else if (chunk.m_7702_(record.corePos())
                    instanceof DoriaSanctuaryCoreBlockEntity core) {
                core.mirror(record.recordId(), record.ownerId(),
                        record.ownerName(), record.integrity());
            } else {
                finishRecord(level, record, FinishReason.REPAIR);
            }
        }
        // Remove core blocks in this chunk that have no canonical record.
        for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
            if (blockEntity instanceof DoriaSanctuaryCoreBlockEntity core
                    && !isCanonicalCore(level, data, core)) {
                cleanupOrphanCore(level, core.getBlockPos());
            }
        }
    }

    /**
     * Uses the same rules as canonicalCoreRecord, but takes the saved data and the block entity
     * directly, with no lookup by position.
     */
    private static boolean isCanonicalCore(
            ServerLevel level, DoriaConsecrationSavedData data,
            DoriaSanctuaryCoreBlockEntity core) {
        if (core.recordId() == null) return false;
        DoriaConsecrationRecord record = data.find(core.recordId()).orElse(null);
        return record != null && record.mode() == DoriaConsecrationMode.SANCTUARY
                && record.dimension().equals(level.m_46472_().m_135782_())
                && record.corePos().equals(core.getBlockPos());
    }

    /**
     * Only records whose core position is loaded are checked here. Cores in chunks that load later
     * are handled through onChunkLoad.
     */
    private static void repairLoadedRecordsAfterServerStart(ServerLevel level) {
        for (DoriaConsecrationRecord record : DoriaConsecrationSavedData
                .get(level.m_7654_()).records()) {
            if (record.mode() != DoriaConsecrationMode.SANCTUARY
                    || !record.dimension().equals(level.m_46472_().m_135782_())
                    || !level.m_46749_(record.corePos())) {
                continue;
            }
            if (!level.m_8055_(record.corePos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
                finishRecord(level, record, FinishReason.REPAIR);
            } else if (level.m_7702_(record.corePos())
                    instanceof DoriaSanctuaryCoreBlockEntity core) {
                core.mirror(record.recordId(), record.ownerId(),
                        record.ownerName(), record.integrity());
            } else {
                finishRecord(level, record, FinishReason.REPAIR);
            }
        }
    }

    /**
     * The block is removed only when it is still a core, so calling this on a position that has
     * already changed does nothing.
     */
    private static void cleanupOrphanCore(ServerLevel level, BlockPos pos) {
        if (level.m_8055_(pos).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
            level.m_7471_(pos, false);
        }
    }

    /**
     * Clears all in-memory state for the stopped server. LAST_CORE_HITS is not keyed by server and
     * is emptied entirely.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GONE_CORES.remove(event.getServer());
        LAST_CORE_HITS.clear();
        PENDING_CHUNK_REPAIRS.remove(event.getServer());
        DoriaSanctuaryIndex.clear(event.getServer());
    }

    /**
     * Sends a translatable message built from the key, with true passed as m_5661_'s second
     * argument.
     */
    private static void feedback(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * The key pairs the attacker and the record, so each attacker has a separate hit cooldown for
     * each sanctuary.
     */
    private record CoreHitKey(UUID attackerId, UUID recordId) {
    }
}
