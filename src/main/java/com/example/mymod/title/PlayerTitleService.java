/*
 * Keeps each player's title state in sync. refresh unlocks any visible title whose condition the
 * player now meets and drops a selection that is no longer unlocked or visible. It then resolves
 * the effective title and re-broadcasts the name only when that id differs from the one cached in
 * EFFECTIVE_TITLES. effectiveTitle fills that cache lazily by calling refresh. broadcastName,
 * sendNamesTo and sendSnapshot build packets from the cache or from PlayerData. handleAction
 * applies screen choices before refreshing and sending a catalog snapshot. clearRuntimeState is
 * the only removal from the cache.
 */
package com.example.mymod.title;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerTitleService {
    // Last resolved title id per player, used to detect when names need re-broadcasting.
    private static final Map<UUID, String> EFFECTIVE_TITLES = new HashMap<>();

    private PlayerTitleService() {
    }

    public static void refresh(ServerPlayer player, boolean announce) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            boolean changedUnlocks = false;
            for (PlayerTitleDefinition definition : PlayerTitleRegistry.visibleTo(player)) {
                // A true result from unlockTitle is taken as a new unlock, so an already-owned
                // title neither sets changedUnlocks nor repeats the announcement.
                if (definition.matches(player) && data.unlockTitle(definition.id())) {
                    changedUnlocks = true;
                    if (announce) {
                        sendUnlockMessage(player, definition);
                    }
                }
            }

            // A blank selection means none. A selection that is no longer unlocked or no longer
            // visible is cleared and auto mode is turned back on, so the player is not left
            // holding a dead choice.
            if (!data.getSelectedTitle().isBlank()) {
                if (!data.hasUnlockedTitle(data.getSelectedTitle())
                    || PlayerTitleRegistry.get(data.getSelectedTitle()).filter(item -> item.visibleTo(player)).isEmpty()) {
                    data.setSelectedTitle("");
                    data.setTitleAutoMode(true);
                }
            }

            String effective = resolveEffectiveTitle(player, data);
            // put returns the old id, or null on the first refresh after startup or
            // clearRuntimeState. Since effective is never null, that first call always counts as a
            // change and broadcasts.
            String previous = EFFECTIVE_TITLES.put(player.m_20148_(), effective);
            if (!effective.equals(previous)) {
                player.refreshDisplayName();
                player.refreshTabListName();
                broadcastName(player);
            }

            // The catalog is resent only when unlocks changed; a name change alone goes out
            // through broadcastName.
            if (changedUnlocks) {
                sendSnapshot(player, false);
            }
        });
    }

    public static void broadcastName(ServerPlayer player) {
        // A null title tells clients the player shows no title; TitleNamePacket encodes that as a
        // false flag.
        ModMessages.sendToAll(new TitleNamePacket(player.m_20148_(), decoratedTitle(player).orElse(null)));
    }

    public static void sendNamesTo(ServerPlayer receiver) {
        // Sends every other player's current title to receiver. The receiver is skipped because
        // its own title reaches it through broadcastName's send to all.
        for (ServerPlayer target : receiver.f_8924_.m_6846_().m_11314_()) {
            if (target == receiver) {
                continue;
            }
            ModMessages.sendToPlayer(new TitleNamePacket(target.m_20148_(), decoratedTitle(target).orElse(null)), receiver);
        }
    }

    public static Optional<PlayerTitleDefinition> effectiveTitle(ServerPlayer player) {
        String effectiveId = EFFECTIVE_TITLES.get(player.m_20148_());
        // A missing cache entry triggers a silent refresh to fill it. If the player has no
        // PlayerData, refresh does nothing and the lookup falls back to the empty id.
        if (effectiveId == null) {
            refresh(player, false);
            effectiveId = EFFECTIVE_TITLES.getOrDefault(player.m_20148_(), "");
        }
        // The cached id is filtered by visibility again on every read rather than trusted as
        // stored.
        return PlayerTitleRegistry.get(effectiveId).filter(item -> item.visibleTo(player));
    }

    public static Optional<Component> decoratedTitle(ServerPlayer player) {
        return effectiveTitle(player).map(PlayerTitleDefinition::decoratedName);
    }

    public static boolean unlockPermanent(ServerPlayer player, String titleId, boolean announce) {
        PlayerTitleDefinition definition = PlayerTitleRegistry.get(titleId).filter(item -> item.visibleTo(player)).orElse(null);
        if (definition == null) {
            return false;
        }

        // A one-element array lets the lambda passed to update report whether the unlock was new.
        final boolean[] unlockedNow = { false };
        PlayerDataAccess.update(player, data -> unlockedNow[0] = data.unlockTitle(titleId), true);
        // An already-owned title makes unlockTitle return false, so nothing is announced or
        // resent.
        if (!unlockedNow[0]) {
            return false;
        }

        if (announce) {
            sendUnlockMessage(player, definition);
        }
        // refresh may switch the effective title in auto mode. The snapshot is sent explicitly
        // because refresh sends one only when it unlocks something itself.
        refresh(player, false);
        sendSnapshot(player, false);
        return true;
    }

    public static void handleAction(ServerPlayer player, TitleScreenAction action, String titleId) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            switch (action) {
                // OPEN refreshes with announcements on, so titles earned since the last check are
                // announced when the screen opens. Every other action refreshes silently below.
                case OPEN -> refresh(player, true);
                case ENABLE_AUTO -> data.setTitleAutoMode(true);
                case HIDE -> {
                    data.setTitleAutoMode(false);
                    data.setSelectedTitle("");
                }
                // EQUIP does nothing unless the id exists, is visible and is unlocked; a
                // successful equip leaves auto mode.
                case EQUIP -> PlayerTitleRegistry.get(titleId)
                    .filter(item -> item.visibleTo(player))
                    .filter(item -> data.hasUnlockedTitle(item.id()))
                    .ifPresent(item -> {
                        data.setSelectedTitle(item.id());
                        data.setTitleAutoMode(false);
                    });
                default -> {
                }
            }

            if (action != TitleScreenAction.OPEN) {
                refresh(player, false);
            }
            // Every action, including ones that fall to default, ends with a snapshot that reopens
            // the screen.
            sendSnapshot(player, true);
        });
    }

    public static void sendSnapshot(ServerPlayer player, boolean reopenScreen) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            // Each entry reports both the stored unlock and whether the condition matches now.
            // These can differ, because a title stays unlocked after its condition stops matching.
            String effective = resolveEffectiveTitle(player, data);
            List<TitleCatalogPacket.Entry> entries = PlayerTitleRegistry.visibleTo(player).stream()
                .map(definition -> new TitleCatalogPacket.Entry(
                    definition.id(),
                    definition.displayName(),
                    Component.m_237115_(definition.descriptionKey()),
                    Component.m_237115_(definition.unlockHintKey()),
                    definition.rgbColor(),
                    definition.bold(),
                    definition.countsTowardCollection(),
                    data.hasUnlockedTitle(definition.id()),
                    definition.matches(player)
                ))
                .toList();

            ModMessages.sendToPlayer(new TitleCatalogPacket(reopenScreen,
                data.isTitleAutoMode(),
                data.getSelectedTitle(),
                effective,
                entries), player);
        });
    }

    public static void clearRuntimeState(UUID playerId) {
        EFFECTIVE_TITLES.remove(playerId);
    }

    private static void sendUnlockMessage(ServerPlayer player, PlayerTitleDefinition definition) {
        // The "author" id gets its own fixed message instead of the generic one carrying the
        // decorated name.
        if (definition.id().equals("author")) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.title.author_recognized"));
            return;
        }
        player.m_213846_(Component.m_237110_("message.fantasyweapons.title.unlocked", definition.decoratedName()));
    }

    private static String resolveEffectiveTitle(ServerPlayer player, PlayerData data) {
        // Manual mode uses only the selected title. It yields the empty id when the selection is
        // blank, hidden or not unlocked.
        if (!data.isTitleAutoMode()) {
            return PlayerTitleRegistry.get(data.getSelectedTitle())
                .filter(definition -> definition.visibleTo(player))
                .filter(definition -> data.hasUnlockedTitle(definition.id()))
                .map(PlayerTitleDefinition::id)
                .orElse("");
        }

        // Auto mode takes the first title in registry order that is visible, unlocked and
        // currently matching, so registry order sets priority. For example, if two owned titles
        // both match, the earlier one is shown.
        return PlayerTitleRegistry.all().stream()
            .filter(definition -> definition.visibleTo(player))
            .filter(definition -> data.hasUnlockedTitle(definition.id()))
            .filter(definition -> definition.matches(player))
            .findFirst()
            .map(PlayerTitleDefinition::id)
            .orElse("");
    }
}
