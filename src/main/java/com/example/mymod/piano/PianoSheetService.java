/*
 * Decides on the server which piano sheets a player knows, grants new ones, and keeps the client's
 * sheet list current. Chest redemption, the give command, the gentleman clear, the court lamp and
 * login all grant through learn or publish. Those send a full known-list sync, then one
 * SheetLearned packet per new sheet, then run the completeness check for the advancement. Every
 * lookup is limited to the Catalog ids, so stored ids outside it are never reported. Login derives
 * the special sheets again from advancements and writes the court lamp record only once.
 */
package com.example.mymod.piano;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.kingarmor.boss.court.CourtMemory;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** 乐谱解锁、图鉴发送和首次通关乐谱的服务端入口。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PianoSheetService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads; when the variable is set, each published sheet is also
     * logged with its source.
     */
    private static final boolean TELL = System.getenv("FW_PIANO_FLOW_CHECK") != null;
    private static final String GENTLEMAN_CLEAR = "boss_battles/gentleman_first_clear";
    private static final String UNSETTING_CLEAR = "boss_battles/unsetting_first_clear";

    private PianoSheetService() {}

    static List<String> catalog() {
        return Catalog.IDS;
    }

    static boolean known(ServerPlayer player, String id) {
        // False when the id is outside the catalog or the player has no data, even if the data
        // stores that id.
        return catalog().contains(id)
                && PlayerDataAccess.get(player).map(data -> data.knowsPianoPiece(id)).orElse(false);
    }

    static Optional<String> chestPiece(ServerPlayer player, RandomSource random) {
        return PlayerDataAccess.get(player).map(data -> missingGeneral(data, random)).orElse(Optional.empty());
    }

    private static Optional<String> missingGeneral(PlayerData data, RandomSource random) {
        // The bound passed in is the missing-list size, so the random source must return an index
        // from zero to one below it.
        return PianoSheets.pickMissingGeneral(catalog(), data::knowsPianoPiece, random::m_188503_);
    }

    /**
     * Returns false only when the player has no data; otherwise true, even if nothing was learned.
     */
    static boolean redeem(ServerPlayer player, @Nullable String id, int chests) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) return false;
        // With no id, draws up to chests sheets; for example, chests 3 with one general sheet
        // missing learns one and stops.
        if (id == null) {
            List<String> learned = new ArrayList<>();
            for (int i = 0; i < chests; ++i) {
                Optional<String> missing = missingGeneral(data, player.m_217043_());
                if (missing.isEmpty()) break;
                // Each draw is learned before the next one, so it drops out of the missing list
                // and cannot be drawn twice.
                data.learnPianoPiece(missing.get());
                learned.add(missing.get());
            }
            publish(player, data, learned, PianoSheets.Source.CHEST);
            return true;
        }
        // A named id bypasses the draw, but learn still drops it if it is outside the catalog.
        learn(player, data, java.util.List.of(id), PianoSheets.Source.CHEST);
        return true;
    }

    /**
     * The id "all" grants the whole catalog; the result counts only sheets newly learned, and is 0
     * when there is no data.
     */
    public static int give(ServerPlayer player, String id) {
        return PlayerDataAccess.get(player)
                .map(data -> learn(player, data, id.equals("all") ? catalog() : java.util.List.of(id),
                        PianoSheets.Source.COMMAND))
                .orElse(0);
    }

    static int reset(ServerPlayer player) {
        return PlayerDataAccess.get(player)
                .map(data -> {
                    int reset = data.resetPianoSheets();
                    if (reset > 0) {
                        // Auto play stops only if some sheet was actually removed.
                        PianoService.stopAuto(player);
                    }
                    // Syncs even when nothing was reset, so the client list always matches the
                    // stored data.
                    sync(player, data);
                    return reset;
                })
                .orElse(0);
    }

    public static void gentlemanFirstClear(ServerPlayer player) {
        PlayerDataAccess.get(player).ifPresent(data -> learnSpecial(player, data, PianoSheets.MIRROR_NIGHT));
    }

    public static void courtLampLit(ServerPlayer player) {
        // Without the unsetting clear advancement, a lit lamp is neither recorded nor rewarded.
        if (!AdvancementHelper.hasAdvancementPath(player, UNSETTING_CLEAR)) return;
        PlayerDataAccess.get(player).ifPresent(data -> {
            data.recordPianoCourtLamp(true);
            learnSpecial(player, data, PianoSheets.MOON_LAMP);
        });
    }

    private static int learnSpecial(ServerPlayer player, PlayerData data, String id) {
        // The Source sent with the packet comes from the SPECIAL map.
        return learn(player, data, java.util.List.of(id), PianoSheets.SPECIAL.get(id));
    }

    private static int learn(ServerPlayer player, PlayerData data, Collection<String> ids, PianoSheets.Source source) {
        // The catalog filter runs first, so ids outside it are never stored; toList then forces
        // learnPianoPiece to run, keeping only ids it accepts.
        List<String> learned = ids.stream()
                .filter(id -> catalog().contains(id))
                .filter(data::learnPianoPiece)
                .toList();
        publish(player, data, learned, source);
        return learned.size();
    }

    private static void publish(ServerPlayer player, PlayerData data, List<String> learned,
            PianoSheets.Source source) {
        // When nothing is new there is no sync, no packet and no advancement check.
        if (learned.isEmpty()) return;
        sync(player, data);
        for (String id : learned) {
            ModMessages.sendToPlayer(new PianoPackets.SheetLearned(id, source), player);
            if (TELL) {
                LOGGER.info("PIANO CHECK sheet {} {}", id, source.name().toLowerCase(Locale.ROOT));
            }
        }
        checkComplete(player, data);
    }

    private static void sync(ServerPlayer player, PlayerData data) {
        // Sends ids in catalog order; this is the full known set, not a difference.
        List<String> known = catalog().stream().filter(data::knowsPianoPiece).toList();
        ModMessages.sendToPlayer(new PianoPackets.Sheets(known), player);
    }

    private static void checkComplete(ServerPlayer player, PlayerData data) {
        if (PianoSheets.complete(catalog(), data::knowsPianoPiece)) {
            AdvancementHelper.awardAdvancement(player, "dawn_hymn_sheets");
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerDataAccess.get(player).ifPresent(data -> {
            // Grants the special sheet again at each login; learn keeps only ids that
            // learnPianoPiece accepts, so only those produce packets.
            if (AdvancementHelper.hasAdvancementPath(player, GENTLEMAN_CLEAR)) {
                learnSpecial(player, data, PianoSheets.MIRROR_NIGHT);
            }
            boolean clear = AdvancementHelper.hasAdvancementPath(player, UNSETTING_CLEAR);
            // The lamp state is recorded once, on the first login with no record; later logins
            // reuse that record.
            if (!data.hasPianoCourtLampRecord()) {
                data.recordPianoCourtLamp(clear && CourtMemory.hasLitLamp(player.getPersistentData()));
            }
            if (clear && data.pianoCourtLampLit()) {
                learnSpecial(player, data, PianoSheets.MOON_LAMP);
            }
            // Sync and completeness run even when nothing was learned this login.
            sync(player, data);
            checkComplete(player, data);
        });
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A respawn sends the known list again.
            PlayerDataAccess.get(player).ifPresent(data -> sync(player, data));
        }
    }

    /**
     * Holder class, so the list is built when Catalog is first used; it keeps distinct ids that
     * have a score file.
     */
    private static final class Catalog {
        private static final List<String> IDS = PianoScore.ids().stream()
                .distinct()
                .filter(PianoScore::hasScoreFile)
                .toList();
    }
}
