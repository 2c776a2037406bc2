/*
 * Keeps blessed item stacks and their dropped entities consistent through Forge event handlers for
 * pickups, equipment changes, expiry, level join and leave, and server shutdown. The handlers
 * share two static maps. onItemJoin claims a blessing for one drop and tracks that drop in its
 * level's set. onLevelTick re-checks each tracked drop at the start of every tick, and onItemLeave
 * and releaseDropClaim undo claims. onServerStopped empties both maps.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaBlessedItemLifecycle {
    /**
     * Tracked drop entity UUIDs per dimension key. A level's entry is removed once its set empties
     * after a tick scan, so a missing key and an empty set both mean there is nothing to check.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED_DROPS = new HashMap<>();
    /**
     * Maps a blessedItemId to the UUID of the single drop entity that holds that blessing in the
     * world; each key maps to one drop.
     */
    private static final Map<UUID, UUID> CLAIMED_DROP_BY_BLESSING = new HashMap<>();

    private DoriaBlessedItemLifecycle() {
    }

    /**
     * Runs at the lowest priority, after handlers at higher priorities. It passes the picked stack
     * to DoriaPersistenceService first, then to DoriaRelicService, and only for server players.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack picked = event.getItem().m_32055_();
        DoriaPersistenceService.reconcileTransferredSource(player, picked);
        DoriaRelicService.revokeTransferredBlessing(player, picked);
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Any equipment change by a server player triggers a reconcile of the whole inventory;
        // other living entities are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            DoriaPersistenceService.reconcileInventory(player);
        }
    }

    @SubscribeEvent
    public static void onExpire(ItemExpireEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack stack = event.getEntity().m_32055_();
        // Cancelling the expire event with extra life 6000 gives the entity 6000 more ticks (five
        // minutes at 20 ticks per second), and the event fires again when they run out.
        if (stack.m_150930_(MyMod.DORIAS_CONSECRATION.get())
                || DoriaRelicEffectService.isCanonical(level.m_7654_(), stack)) {
            event.setExtraLife(6_000);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity drop)) {
            return;
        }
        ItemStack stack = drop.m_32055_();
        DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack).orElse(null);
        // Unblessed drops are never tracked.
        if (identity == null) {
            return;
        }
        // A blessed but non-canonical stack entering the world loses its blessing and stays
        // untracked.
        if (!DoriaRelicEffectService.isCanonical(level.m_7654_(), stack)) {
            DoriaItemIdentity.stripBlessing(stack);
            return;
        }
        // putIfAbsent returns the previous claimant, or null when this drop is first. A drop that
        // joins again finds its own id here and keeps its claim.
        UUID existing = CLAIMED_DROP_BY_BLESSING.putIfAbsent(identity.blessedItemId(), drop.m_20148_());
        if (existing != null && !existing.equals(drop.m_20148_())) {
            // If another drop holds the claim and is still a live item entity, this newcomer is
            // stripped. Otherwise the stale claim passes to this drop: if D1 left without
            // releasing, a new drop D2 takes over.
            Entity claimant = level.m_8791_(existing);
            if (claimant instanceof ItemEntity && claimant.m_6084_()) {
                DoriaItemIdentity.stripBlessing(stack);
                return;
            }
            CLAIMED_DROP_BY_BLESSING.put(identity.blessedItemId(), drop.m_20148_());
        }
        // Only drops that pass the checks are tracked, and each gets its protection flag set now
        // rather than on the next tick.
        TRACKED_DROPS.computeIfAbsent(level.m_46472_(), ignored -> new HashSet<>())
                .add(drop.m_20148_());
        updateFireProtection(level, drop);
    }

    @SubscribeEvent
    public static void onItemLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity drop)) {
            return;
        }
        // Either this handler or the tick scan clears the tracked entry, and releaseDropClaim
        // removes any claim pointing at this drop.
        Set<UUID> set = TRACKED_DROPS.get(level.m_46472_());
        if (set != null) {
            set.remove(drop.m_20148_());
        }
        releaseDropClaim(drop.m_20148_());
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per level tick, in the start phase, and only on levels that have tracked
        // drops.
        if (event.phase != TickEvent.Phase.START
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<UUID> set = TRACKED_DROPS.get(level.m_46472_());
        if (set == null || set.isEmpty()) {
            return;
        }
        // Returning true untracks the drop. Each untracking branch also clears the drop's claim,
        // and where the entity still exists it resets m_20331_ to false.
        set.removeIf(id -> {
            Entity entity = level.m_8791_(id);
            // If the entity is unloaded, is not an item entity, or fails m_6084_, its claim is
            // released by drop id.
            if (!(entity instanceof ItemEntity drop) || !drop.m_6084_()) {
                releaseDropClaim(id);
                return true;
            }
            ItemStack stack = drop.m_32055_();
            if (!DoriaRelicEffectService.isCanonical(level.m_7654_(), stack)) {
                // The two-argument remove deletes the claim only while it still points at this
                // drop, so a claim already moved to another drop survives.
                DoriaItemIdentity.readBlessing(stack).ifPresent(identity -> CLAIMED_DROP_BY_BLESSING
                        .remove(identity.blessedItemId(), drop.m_20148_()));
                if (DoriaItemIdentity.hasBlessingMarker(stack)) {
                    DoriaItemIdentity.stripBlessing(stack);
                }
                drop.m_20331_(false);
                return true;
            }
            DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack).orElse(null);
            // If the owner is online and carries an identical identity, the dropped copy is
            // stripped and untracked, leaving the inventory copy as the blessed one.
            if (identity != null && ownerHasInventoryCopy(level.m_7654_(), identity)) {
                CLAIMED_DROP_BY_BLESSING.remove(identity.blessedItemId(), drop.m_20148_());
                DoriaItemIdentity.stripBlessing(stack);
                drop.m_20331_(false);
                return true;
            }
            // The drop is still canonical and unique, so its flag is refreshed for its current
            // position and it stays tracked.
            updateFireProtection(level, drop);
            return false;
        });
        // Emptied sets are removed so the early return above applies on later ticks.
        if (set.isEmpty()) {
            TRACKED_DROPS.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // Only markers owned by the viewer get relic lines, and only when the type's eligible() is
        // true. The bonus key ends with the type's name() in lower case.
        if (!DoriaRelicEffectService.isOwnedMarkerFor(event.getEntity(), event.getItemStack())) {
            return;
        }
        DoriaRelicType type = DoriaRelicClassifier.classify(event.getItemStack());
        if (!type.eligible()) {
            return;
        }
        event.getToolTip().add(Component.m_237115_("tooltip.fantasyweapons.doria.relic")
                .m_130940_(ChatFormatting.AQUA));
        event.getToolTip().add(Component.m_237115_("tooltip.fantasyweapons.doria.relic_bonus."
                + type.name().toLowerCase()).m_130940_(ChatFormatting.GRAY));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a single server inside the same JVM, so they are emptied here along
        // with DoriaRelicService's runtime state.
        TRACKED_DROPS.clear();
        CLAIMED_DROP_BY_BLESSING.clear();
        DoriaRelicService.clearRuntimeState();
    }

    /**
     * protect is recomputed on every call, so the flag clears once all four checks fail. The
     * checks are m_20077_, m_20094_ above zero, FluidTags.f_13132_ on the fluid at the drop's
     * block position, or BlockTags.f_13076_ on the block there. m_20095_ runs only when protect is
     * true.
     */
    private static void updateFireProtection(ServerLevel level, ItemEntity drop) {
        BlockPos pos = drop.m_20183_();
        boolean protect = drop.m_20077_()
                || drop.m_20094_() > 0
                || level.m_6425_(pos).m_205070_(FluidTags.f_13132_)
                || level.m_8055_(pos).m_204336_(BlockTags.f_13076_);
        drop.m_20331_(protect);
        if (protect) {
            drop.m_20095_();
        }
    }

    /**
     * Returns false for an offline owner. Otherwise it scans every slot of the owner's m_150109_
     * container and matches with accepts, which needs an identical identity, revision included.
     */
    private static boolean ownerHasInventoryCopy(MinecraftServer server,
            DoriaBlessingIdentity source) {
        ServerPlayer owner = server.m_6846_().m_11259_(source.ownerId());
        if (owner == null) {
            return false;
        }
        for (int slot = 0; slot < owner.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = owner.m_150109_().m_8020_(slot);
            if (DoriaItemIdentity.readBlessing(candidate)
                    .filter(source::accepts).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The map is keyed by blessing id, so this scans every claim and removes each entry whose
     * value is this drop.
     */
    private static void releaseDropClaim(UUID dropId) {
        CLAIMED_DROP_BY_BLESSING.entrySet()
                .removeIf(entry -> entry.getValue().equals(dropId));
    }
}
