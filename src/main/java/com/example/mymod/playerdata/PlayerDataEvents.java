/*
 * Registers the player-data capability and attaches a fresh provider to each player entity. When a
 * player is cloned, the old data is migrated and copied to the new entity. On death, combat and
 * runtime state are reset. Login, respawn and dimension change resend the data to the player and
 * its watchers, and newly tracking players are sent a target's data.
 */
package com.example.mymod.playerdata;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.Ochokochi.OchokochiCooldown;
import com.example.mymod.kingarmor.relic.BlazingSunCooldown;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens on the mod bus, where capability registration is fired; the nested class listens on the
 * Forge bus for game events.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlayerDataEvents {
    private PlayerDataEvents() {}

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(PlayerData.class);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        private ForgeEvents() {}

        @SubscribeEvent
        public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) {
                PlayerDataProvider provider = new PlayerDataProvider();
                event.addCapability(PlayerDataProvider.ID, provider);
                // Ties the provider's invalidation to the entity's capability invalidation, so the
                // data holder is released with the entity.
                event.addListener(provider::invalidate);
            }
        }

        @SubscribeEvent
        public static void clonePlayer(PlayerEvent.Clone event) {
            LootTokenHandler.copyPityOnClone(
                    event.getOriginal(), event.getEntity());
            // The original's capabilities are already invalidated at this point; without reviving
            // them the lookups below would find nothing and the data would be lost.
            event.getOriginal().reviveCaps();
            try {
                event.getOriginal().getCapability(PlayerDataProvider.CAPABILITY).ifPresent(oldData ->
                        event.getEntity().getCapability(PlayerDataProvider.CAPABILITY).ifPresent(newData -> {
                            if (event.getOriginal() instanceof ServerPlayer oldPlayer) {
                                // Migrates before serializing, so legacy NBT deadlines travel
                                // inside the copied capability data.
                                PersistedCooldowns.migrate(oldPlayer, oldData);
                            }
                            newData.deserializeNBT(oldData.serializeNBT());
                        }));
            } finally {
                // Invalidates again in finally, so the revived capabilities do not outlive the
                // event, even when the copy throws.
                event.getOriginal().invalidateCaps();
            }
            // Non-death clones keep the paladin combat state and runtime maps; only a death clears
            // them.
            if (event.isWasDeath()) {
                event.getEntity().getCapability(PlayerDataProvider.CAPABILITY)
                        .ifPresent(PlayerData::clearPaladinCombatState);
                PlayerRuntimeState.clear(event.getEntity().m_20148_());
            }
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Clears leftovers keyed by this UUID before migrating and syncing, so the client
            // receives the migrated timers.
            PlayerRuntimeState.clear(player.m_20148_());
            PlayerDataAccess.get(player).ifPresent(data -> PersistedCooldowns.migrate(player, data));
            PlayerDataAccess.sync(player);
            OchokochiCooldown.onLogin(player);
            BlazingSunCooldown.restoreMirror(player);
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            PlayerRuntimeState.clear(event.getEntity().m_20148_());
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            PlayerDataAccess.sync(player);
            OchokochiCooldown.restoreMirror(player);
            BlazingSunCooldown.restoreMirror(player);
        }

        @SubscribeEvent
        public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            PlayerDataAccess.sync(player);
            OchokochiCooldown.restoreMirror(player);
            BlazingSunCooldown.restoreMirror(player);
        }

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            if (event.getEntity() instanceof ServerPlayer receiver
                    && event.getTarget() instanceof ServerPlayer target) {
                // Only the receiver gets the target's data, unlike sync, which also reaches the
                // target and its other watchers.
                PlayerDataAccess.syncTo(target, receiver);
            }
        }
    }
}
