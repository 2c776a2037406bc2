/*
 * Client-side entry points called with decoded packet data. Most forward straight to a renderer,
 * HUD or state holder, and the rest open or update screens, edit the local player or apply synced
 * player data. The snapshot handlers update a matching open screen in place, and otherwise open a
 * new one only when the packet's openScreen() is set. Player data for an entity that cannot be
 * resolved yet is queued in PENDING_PLAYER_DATA by UUID. flushPendingPlayerData retries it until
 * it applies or is older than ten seconds, and clearPendingPlayerData drops the whole queue.
 */
package com.example.mymod.client;

import com.example.mymod.Divine.GodformHaloRenderer;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmetRenderHandler;
import com.example.mymod.Divine.watcherhelmet.client.GazeDirector;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.HUD.MamasDryFoodBagHUD;
import com.example.mymod.LegacyChoice.LegacyChoiceScreen;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.charm.client.GuardianCharmCatalysisScreen;
import com.example.mymod.cloak.client.PhantomCloakFx;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.kingarmor.boss.client.EmberRewardShopScreen;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import com.example.mymod.kingarmor.boss.client.ExpeditionDialogueHud;
import com.example.mymod.kingarmor.boss.client.FoxHuntFx;
import com.example.mymod.kingarmor.boss.client.LegionArts;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyHud;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyMotion;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyScreen;
import com.example.mymod.kingarmor.boss.training.client.TrainingNumbers;
import com.example.mymod.kingarmor.legion.client.ClientLegionIdentityRegistry;
import com.example.mymod.kingarmor.legion.client.MeteorFallSoundManager;
import com.example.mymod.kingarmor.legion.social.client.ClientLegionSocialState;
import com.example.mymod.kingarmor.relic.client.ClientIronCavalryState;
import com.example.mymod.kingarmor.relic.client.IronCavalryVisualRenderer;
import com.example.mymod.kingarmor.relic.client.MeteorVfxRenderer;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.kingarmor.standard.client.ArmyStandardScreen;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.FoxHuntPacket;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;
import com.example.mymod.networking.IronCavalryStatePacket;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.LegionSocialVisualPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.example.mymod.networking.WatcherSpectatorSnapshotPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.example.mymod.playerdata.PlayerDataProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ClientPacketHandler {
    /**
     * Queued player data older than 10 000 ms is discarded by flushPendingPlayerData instead of
     * being retried.
     */
    private static final long PENDING_PLAYER_DATA_TTL_MS = 10_000L;
    /**
     * Keyed by player UUID, so a second sync for a player who is still waiting replaces the first.
     */
    private static final Map<UUID, PendingPlayerData> PENDING_PLAYER_DATA = new HashMap<>();

    private ClientPacketHandler() {}

    public static void syncGodformFlight(int entityId, UUID playerId, boolean flying) {
        GodformHaloRenderer.updateFlightState(entityId, playerId, flying);
    }

    public static void updateWatcherSpectators(WatcherSpectatorSnapshotPacket packet) {
        WatcherHelmetRenderHandler.updateSpectatorSnapshots(packet);
    }

    public static void syncLegionIdentity(int playerId, UUID legionPlayerId, boolean active) {
        ClientLegionIdentityRegistry.update(playerId, legionPlayerId, active);
    }

    public static void playLegionSocialVisual(LegionSocialVisualPacket packet) {
        ClientLegionSocialState.handle(packet);
    }

    public static void showExpeditionDialogue(ExpeditionDialoguePacket packet) {
        ExpeditionDialogueHud.show(packet);
    }

    public static void updateIronCavalry(IronCavalryStatePacket.State state) {
        ClientIronCavalryState.update(state);
    }

    public static void playMeteorVfx(MeteorVfxPacket packet) {
        MeteorVfxRenderer.handle(packet);
    }

    public static void playIronCavalryVisual(IronCavalryVisualPacket packet) {
        IronCavalryVisualRenderer.handle(packet);
    }

    public static void playFoxHunt(FoxHuntPacket packet) {
        FoxHuntFx.handle(packet);
    }

    public static void playLegionArt(LegionArtPacket packet) {
        LegionArts.handle(packet);
    }

    /**
     * The HUD is always updated first. View 2 with no screen open only finishes the HUD. View 0,
     * or view 2 with any screen open, replaces the current screen with a TrainingDummyScreen. View
     * 3 closes the screen only if it is a TrainingDummyScreen, and any other view changes only the
     * HUD.
     */
    public static void updateTrainingDummy(TrainingDummySnapshotPacket packet) {
        TrainingDummyHud.update(packet);
        Minecraft mc = Minecraft.m_91087_();
        if (packet.view() == 2
                && mc.f_91080_ == null) {
            TrainingDummyHud.finish(packet);
            return;
        }
        if (packet.view() == 0
                || packet.view() == 2) {
            mc.m_91152_(new TrainingDummyScreen(packet));
        } else if (packet.view() == 3
                && mc.f_91080_ instanceof TrainingDummyScreen) {
            mc.m_91152_(null);
        }
    }

    /**
     * The same hit list feeds the HUD, the numbers for dummyId and the dummy's motion, in that
     * order.
     */
    public static void showTrainingDummyHits(int dummyId, List<TrainingHit> hits) {
        TrainingDummyHud.hits(hits);
        TrainingNumbers.add(dummyId, hits);
        TrainingDummyMotion.struck(dummyId, hits);
    }

    public static void syncYingJieAscension(SyncYingJieAscensionPacket packet) {
        ClientYingJieAscensionState.update(packet);
    }

    public static void playYingJieAscensionVisual(YingJieAscensionVisualPacket packet) {
        ClientYingJieAscensionState.addVisual(packet);
    }

    public static void updateMeteorFallSound(UUID stormId, int playerId, boolean active, double x, double y, double z) {
        MeteorFallSoundManager.update(stormId, playerId, active, x, y, z);
    }

    /**
     * Opens unconditionally, replacing whatever screen is shown.
     */
    public static void openLegacyChoiceScreen(List<ResourceLocation> offers) {
        Minecraft.m_91087_().m_91152_(LegacyChoiceScreen.forOffer(offers));
    }

    public static void openGuardianCharmCatalysis(GuardianCharmCatalysisOpenPacket packet) {
        Minecraft.m_91087_().m_91152_(new GuardianCharmCatalysisScreen(packet));
    }

    public static void triggerMamasBagHud() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            MamasDryFoodBagHUD.trigger(player);
        }
    }

    public static void openCodexScreen(int points, List<CodexDiscovery> discoveries) {
        Minecraft.m_91087_().m_91152_(new CodexScreen(points, discoveries));
    }

    /**
     * An open CodexScreen takes the appearance in place. Otherwise a reopened CodexScreen is set
     * first and then given the packet, but only when openScreen() is true.
     */
    public static void updateWeaponAppearance(WeaponAppearanceSnapshotPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof CodexScreen codexScreen) {
            codexScreen.applyAppearance(packet);
        } else if (packet.openScreen()) {
            CodexScreen screen = CodexScreen.reopen();
            mc.m_91152_(screen);
            screen.applyAppearance(packet);
        }
    }

    public static void openArmyStandardScreen(boolean active, String joinToken, ArmyStandardSummonMode mode, String code, int count) {
        Minecraft.m_91087_().m_91152_(new ArmyStandardScreen(active, joinToken, mode, code, count));
    }

    /**
     * A fresh lobby screen is built from the packet itself, so no separate applySnapshot call is
     * needed after opening.
     */
    public static void openEmberThroneLobby(EmberThroneLobbySnapshotPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof EmberThroneLobbyScreen screen) {
            screen.applySnapshot(packet);
        } else if (packet.openScreen()) {
            mc.m_91152_(new EmberThroneLobbyScreen(packet));
        }
    }

    public static void openEmberRewardShop(EmberRewardShopSnapshotPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof EmberRewardShopScreen screen) {
            screen.applySnapshot(packet);
        } else if (packet.openScreen()) {
            mc.m_91152_(new EmberRewardShopScreen(packet));
        }
    }

    /**
     * Titles follow the same path as weapon appearances: they go to an open CodexScreen, or to a
     * reopened one when openScreen() asks for it.
     */
    public static void openTitleCatalog(TitleCatalogPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof CodexScreen screen) {
            screen.applyTitles(packet);
        } else if (packet.openScreen()) {
            CodexScreen screen = CodexScreen.reopen();
            mc.m_91152_(screen);
            screen.applyTitles(packet);
        }
    }

    public static void setStepHeight(float value) {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p != null) p.m_274367_(value);
    }

    /**
     * Scans inventory slots from index 0 and updates only the first stack whose tag holds a
     * matching "mymod:golden_rush_id" UUID. Later duplicates are left alone, and when nothing
     * matches, nothing changes.
     */
    public static void setRadiance(UUID goldenRushId, int radiance, int maxRadiance) {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;

        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack stack = p.m_150109_().m_8020_(i);
            if (stack.m_41782_() && stack.m_41783_().m_128403_("mymod:golden_rush_id") && goldenRushId.equals(stack.m_41783_().m_128342_("mymod:golden_rush_id"))) {
                RadianceHelper.setSyncedRadiance(stack, radiance, maxRadiance);
                break;
            }
        }
    }

    /**
     * The exclusive end tick is kept in the player's persistent data under
     * "mymod:can_glide_until". A false flag removes the key rather than storing a past tick.
     */
    public static void setGlideState(boolean canGlide, long untilTickExclusive) {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;

        if (canGlide) {
            p.getPersistentData().m_128356_("mymod:can_glide_until", untilTickExclusive);
        } else {
            p.getPersistentData().m_128473_("mymod:can_glide_until");
        }
    }

    /**
     * Removal needs no level lookup and passes variant 1 as a boolean. Adding a decoy requires
     * entityId to resolve to a Player in the current level, and the call is silently dropped
     * otherwise.
     */
    public static void syncDecoy(int playerId, int entityId, int variant, boolean remove) {
        if (remove) {
            PhantomCloakFx.decoyGone(playerId, variant == 1);
            return;
        }

        if (Minecraft.m_91087_().f_91073_ == null) return;
        if (Minecraft.m_91087_().f_91073_.m_6815_(entityId) instanceof Player player) {
            PhantomCloakFx.decoy(playerId, player, variant);
        }
    }

    public static void setErosionLevel(int n) {
        GazeDirector.setLevel(n);
    }

    public static void syncPlayerData(int playerId, UUID playerUuid, CompoundTag tag) {
        // A failed apply, such as when entity playerId is not found, queues tag.m_6426_() with the
        // receipt time for flushPendingPlayerData.
        if (!applyPlayerData(playerId, playerUuid, tag)) {
            PENDING_PLAYER_DATA.put(playerUuid, new PendingPlayerData(playerId, tag.m_6426_(), System.currentTimeMillis()));
        }
    }

    /**
     * Expired entries are removed before any retry: data received at 1 000 ms is still retried at
     * 11 000 ms but dropped at 11 001 ms. Removal goes through the iterator so the map can shrink
     * during the loop.
     */
    public static void flushPendingPlayerData() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PendingPlayerData>> it = PENDING_PLAYER_DATA.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingPlayerData> entry = it.next();
            PendingPlayerData pending = entry.getValue();
            if (now - pending.receivedAt() > PENDING_PLAYER_DATA_TTL_MS) {
                it.remove();
                continue;
            }
            if (applyPlayerData(pending.entityId(), entry.getKey(), pending.data())) {
                it.remove();
            }
        }
    }

    /**
     * Drops all queued data without applying any of it.
     */
    public static void clearPendingPlayerData() {
        PENDING_PLAYER_DATA.clear();
    }

    /**
     * Fails when there is no level, when playerId is not a Player, or when that entity's
     * m_20148_() differs from playerUuid, so data never lands on another player holding the same
     * id. Returns true even if the capability is absent, so such data is neither applied nor
     * queued.
     */
    private static boolean applyPlayerData(int playerId, UUID playerUuid, CompoundTag tag) {
        if (Minecraft.m_91087_().f_91073_ == null) return false;
        if (!(Minecraft.m_91087_().f_91073_.m_6815_(playerId) instanceof Player localPlayer)
                || !localPlayer.m_20148_().equals(playerUuid)) {
            return false;
        }

        localPlayer.getCapability(PlayerDataProvider.CAPABILITY).ifPresent(data -> data.deserializeSyncNBT(tag));
        return true;
    }

    /**
     * entityId is retried against the stored UUID key, and receivedAt is wall-clock milliseconds
     * used for the TTL check.
     */
    private record PendingPlayerData(int entityId, CompoundTag data, long receivedAt) {}
}
