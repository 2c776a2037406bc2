/*
 * Forwards server events to ArmyStandardService: a poll of every player every 20 ticks, login
 * resets, logout and server-stop endings, dimension changes and the final clear. Legion skeletons
 * joining a level are checked twice. First their stored session must match
 * ArmyStandardSession.id(). Then, one tick later, their owner must be online with that legion
 * still active. Member deaths are reported to the owner only after DeathConfirmation runs its
 * callback.
 */
package com.example.mymod.kingarmor.standard;

import com.example.mymod.combat.DeathConfirmation;
import com.example.mymod.kingarmor.legion.ArmyStandardSession;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Schedules ownership polling and removes orphaned existing/reloaded Legion members. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmyStandardLifecycleHandler {
    private static final int UPDATE_INTERVAL_TICKS = 20;
    private static final String LEGACY_MARKER_KEY = "fantasyweapons:army_standard_marker";

    private ArmyStandardLifecycleHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs on the END phase only when m_129921_ is a multiple of 20, so owners are polled once
        // every 20 ticks.
        if (event.phase != TickEvent.Phase.END
            || event.getServer().m_129921_() % UPDATE_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            ArmyStandardService.tickOwner(player);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Armor stands carrying the legacy marker are discarded as soon as they join.
        if (event.getEntity() instanceof ArmorStand stand
            && stand.getPersistentData().m_128471_(LEGACY_MARKER_KEY)) {
            stand.m_146870_();
        } else if (event.getEntity() instanceof Skeleton skeleton
            && skeleton.getPersistentData().m_128471_("fantasyweapons:army_standard_legion")) {
            // A missing session id, or one different from the current ArmyStandardSession.id(),
            // marks a skeleton saved under an earlier session, so it is discarded at once.
            if (!hasCurrentSession(skeleton.getPersistentData())) {
                skeleton.m_146870_();
                return;
            }
            UUID entityId = skeleton.m_20148_();
            // The second check waits one tick and looks the skeleton up again by UUID, so a
            // skeleton removed in the meantime is skipped.
            DelayedTaskScheduler.scheduleDetached(1L, () -> {
                if (level.m_8791_(entityId) instanceof Skeleton joined) {
                    validateArmyEntity(joined.getPersistentData(),
                        joined::m_146870_, level.m_7654_());
                }
            });
        }
    }

    @SubscribeEvent
    public static void onMemberDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Skeleton skeleton)) {
            return;
        }
        CompoundTag tag = skeleton.getPersistentData();
        // All three tags must be present; otherwise the death is ignored.
        if (!tag.m_128471_("fantasyweapons:army_standard_legion")
            || !tag.m_128403_("fantasyweapons:legion_id")
            || !tag.m_128403_("OwnerUUID")) {
            return;
        }
        UUID legionId = tag.m_128342_("fantasyweapons:legion_id");
        UUID ownerId = tag.m_128342_("OwnerUUID");
        UUID memberId = skeleton.m_20148_();
        MinecraftServer server = Objects.requireNonNull(skeleton.m_20194_());
        // The owner is looked up again when the callback runs; an offline owner means the death is
        // not reported.
        DeathConfirmation.after(event, () -> {
            ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
            if (owner != null) ArmyStandardService.confirmMemberDeath(owner, legionId, memberId);
        });
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ArmyStandardService.resetAfterSession(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ArmyStandardService.endLegion(player,
                ArmyStandardService.EndReason.SESSION_ENDED, false);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ArmyStandardService.finishDimensionChange(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates a snapshot of the player list, so the loop is unaffected if endLegion changes
        // the live list.
        for (ServerPlayer player : List.copyOf(event.getServer().m_6846_().m_11314_())) {
            ArmyStandardService.endLegion(player,
                ArmyStandardService.EndReason.SESSION_ENDED, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ArmyStandardService.clearRuntimeState();
    }

    /**
     * Discards when there is no server, the session is stale, a tag is missing, the owner is
     * offline or the legion is no longer active; it returns quietly only when all checks pass.
     */
    private static void validateArmyEntity(
        CompoundTag tag,
        Runnable discard,
        MinecraftServer server
    ) {
        if (server == null
            || !hasCurrentSession(tag)
            || !tag.m_128403_("OwnerUUID")
            || !tag.m_128403_("fantasyweapons:legion_id")) {
            discard.run();
            return;
        }
        ServerPlayer owner = server.m_6846_().m_11259_(tag.m_128342_("OwnerUUID"));
        if (owner == null || !ArmyStandardService.isActiveLegion(
            owner, tag.m_128342_("fantasyweapons:legion_id"))) {
            discard.run();
        }
    }

    /**
     * Returns false when the session tag is absent, as well as when it differs from the current
     * id.
     */
    private static boolean hasCurrentSession(CompoundTag tag) {
        return tag.m_128403_("fantasyweapons:server_session")
            && ArmyStandardSession.id().equals(tag.m_128342_("fantasyweapons:server_session"));
    }
}
