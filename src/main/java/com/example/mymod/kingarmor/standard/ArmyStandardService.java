/*
 * Runs the army standard item on the server: it opens the control screen, summons a legion of
 * skeletons or a single champion, switches their escort or hold command, pulls stray members back
 * to the owner each tick, and ends the army on dismissal, defeat, dimension change or session
 * reset. Per-player state lives in PlayerData: legion id, type, anchor dimension and packed
 * position, and the absolute game tick at which the cooldown ends. Two static maps keyed by legion
 * id hold runtime-only boss bars and casualty rosters, and clearRuntimeState empties both. Members
 * are looked up through KingGuardTracker by legion id, and the leader's persistent tags carry the
 * current command and the champion flag. Each stored cooldown is also mirrored onto the item's
 * vanilla cooldown so the client can show it.
 */
package com.example.mymod.kingarmor.standard;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionMuster;
import com.example.mymod.kingarmor.legion.LegionSpawnPlacement;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenArmyStandardScreenPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * Static-only holder whose private constructor prevents instances; both maps are unsynchronized
 * HashMaps shared by every player.
 */
public final class ArmyStandardService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cooldown after dismissal, dimension change or session reset: 200 ticks is 10 seconds at 20
     * ticks per second.
     */
    public static final int DISMISS_COOLDOWN_TICKS = 200;
    /**
     * Cooldown after the whole army is confirmed dead: 1200 ticks is 60 seconds.
     */
    public static final int DEFEAT_COOLDOWN_TICKS = 1200;
    /**
     * A legion summon must spawn exactly this many members, while a champion summon must spawn
     * exactly one.
     */
    private static final int LEGION_MEMBER_COUNT = 10;
    /**
     * Compared against squared distance so no square root is needed: 128 blocks gives 16384.
     */
    private static final double RECALL_DISTANCE_SQR = 128.0D * 128.0D;
    private static final Map<UUID, ServerBossEvent> CHAMPION_BOSS_BARS = new HashMap<>();
    /**
     * Rosters of member UUIDs taken at summon time, used to decide when the army counts as
     * defeated.
     */
    private static final Map<UUID, ArmyCasualties> CASUALTIES = new HashMap<>();

    private ArmyStandardService() {
    }

    /**
     * Returns false with a red action-bar message when PlayerData is missing or a cooldown runs
     * with no legion; otherwise sends the screen packet and returns true.
     */
    public static boolean openControlScreen(ServerPlayer owner) {
        PlayerData data = playerData(owner);
        if (data == null) {
            LOGGER.error("Army Standard could not access PlayerData for {} ({})",
                    owner.m_36316_().getName(), owner.m_20148_());
            owner.m_5661_(Component.m_237115_(
                    "message.fantasyweapons.army_standard.data_unavailable").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        int cooldown = remainingCooldown(owner, data);
        // A cooldown only blocks the screen when no legion is active, so an owner with a running
        // army can still command or dismiss it.
        if (cooldown > 0 && data.getArmyStandardLegionId() == null) {
            applyVanillaCooldown(owner, cooldown);
            // Ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, and 20
            // ticks gives 1.
            owner.m_5661_(Component.m_237110_("message.fantasyweapons.army_standard.cooldown",
                    (cooldown + 19) / 20).m_130940_(ChatFormatting.RED), true);
            return false;
        }
        UUID legionId = data.getArmyStandardLegionId();
        // Defaults reported when there is no legion or its leader cannot be found.
        String command = LegionCommand.ESCORT.id();
        ArmyStandardSummonMode mode = ArmyStandardSummonMode.LEGION;
        if (legionId != null) {
            // Passing true lets activeMembers load the anchor chunk, so a leader in an unloaded
            // chunk can still report its command and mode.
            Skeleton leader = activeMembers(owner, true).stream().filter(skeleton -> skeleton.getPersistentData()
                    .m_128471_("IsGuardLeader")).findFirst().orElse(null);
            if (leader != null) {
                command = LegionCommand.read(leader.getPersistentData()).id();
                if (leader.getPersistentData().m_128471_("fantasyweapons:army_standard_champion")) {
                    mode = ArmyStandardSummonMode.CHAMPION;
                }
            }
        }
        ModMessages.sendToPlayer(new OpenArmyStandardScreenPacket(legionId != null, data.getArmyStandardType(),
                mode, command, cooldown), owner);
        return true;
    }

    public static void handleAction(ServerPlayer owner, ArmyStandardAction action, LegionType type,
                                     ArmyStandardSummonMode mode) {
        if (!isHoldingStandard(owner)) return;
        PlayerData data = playerData(owner);
        if (data == null) return;
        switch (action) {
            case SUMMON_ESCORT -> summon(owner, data, type, mode, LegionCommand.ESCORT);
            case SUMMON_HOLD -> summon(owner, data, type, mode, LegionCommand.HOLD);
            case ESCORT -> changeCommand(owner, data, LegionCommand.ESCORT);
            case HOLD -> changeCommand(owner, data, LegionCommand.HOLD);
            case DISMISS -> endLegion(owner, EndReason.DISMISSED, true);
        }
    }

    /**
     * Per-tick upkeep: it clears a finished vanilla cooldown, refreshes the boss bar and stored
     * anchor from the leader, and recalls far members while escorting.
     */
    public static void tickOwner(ServerPlayer owner) {
        PlayerData data = playerData(owner);
        if (data == null) return;
        clearExpiredVanillaCooldown(owner, data);
        if (data.getArmyStandardLegionId() == null) return;
        List<Skeleton> active = activeMembers(owner, false);
        // With no loaded members the legion id is kept and only the boss bar goes; no chunk is
        // loaded here because restoreChunkIfNeeded is false.
        if (active.isEmpty()) {
            removeChampionBossBar(data.getArmyStandardLegionId());
            return;
        }
        // Falls back to the first member when no member carries the leader tag.
        Skeleton leader = active.stream().filter(m -> m.getPersistentData().m_128471_("IsGuardLeader"))
                .findFirst().orElse(active.get(0));
        syncChampionBossBar(owner, leader);
        // The anchor stores the leader's dimension id and packed block position, which
        // activeMembers later uses to load the legion's chunk.
        PlayerDataAccess.update(owner, armyStandard -> armyStandard.updateArmyStandardAnchor(
                leader.m_9236_().m_46472_().m_135782_().toString(), leader.m_20183_().m_121878_()), false);
        ServerLevel ownerLevel = owner.m_284548_();
        // A leader in another dimension ends the army and applies the dimension cooldown.
        if (leader.m_9236_() != ownerLevel) {
            handleUnexpectedDimensionMismatch(owner);
            return;
        }
        // No recall in legion battle mode or under a hold command, so members stay where they are.
        if (NewKingArena.isLegionBattleMode(owner)) return;
        if (LegionCommand.read(leader.getPersistentData()) == LegionCommand.HOLD) return;
        for (Skeleton member : active) {
            // Members outside the owner's level cannot be measured against the owner and are
            // skipped.
            if (member.m_9236_() != ownerLevel) continue;
            if (member.m_20280_(owner) >= RECALL_DISTANCE_SQR) recallNearOwner(ownerLevel, owner, member);
        }
    }

    /**
     * Does nothing when no legion is stored; otherwise it removes the roster, discards living
     * members, drops the boss bar, stores the cooldown and clears the legion from PlayerData.
     */
    public static void endLegion(ServerPlayer owner, EndReason reason, boolean dismissActiveMembers) {
        PlayerData data = playerData(owner);
        if (data == null || data.getArmyStandardLegionId() == null) return;
        UUID legionId = data.getArmyStandardLegionId();
        CASUALTIES.remove(legionId);
        // Dismissal may load the anchor chunk to reach members, while a defeat works only on
        // members the tracker already knows.
        List<Skeleton> members = dismissActiveMembers
                ? activeMembers(owner, true)
                : KingGuardTracker.legionMembers(legionId);
        // The fade effect plays only on dismissal; the level comes from the first member and the
        // legion type from the first living one.
        if (reason == EndReason.DISMISSED && !members.isEmpty()
                && members.get(0).m_9236_() instanceof ServerLevel level) {
            List<Skeleton> living = members.stream().filter(LivingEntity::m_6084_).toList();
            if (!living.isEmpty()) {
                LegionMuster.fade(level, LegionMuster.typeOf(living.get(0)), living);
            }
        }
        for (Skeleton member : List.copyOf(members)) {
            if (member.m_6084_()) member.m_146870_();
        }
        removeChampionBossBar(legionId);
        // Only defeat uses the long cooldown; DIMENSION_CHANGED and SESSION_ENDED get the dismiss
        // cooldown.
        int cooldown = reason == EndReason.DEFEATED ? DEFEAT_COOLDOWN_TICKS : DISMISS_COOLDOWN_TICKS;
        long until = gameTime(owner) + cooldown;
        PlayerDataAccess.update(owner, armyStandard -> {
            armyStandard.clearArmyStandardLegion();
            // Math.max keeps a longer cooldown already stored: with an existing end of 5000 and a
            // new end of 4300, 5000 stays.
            armyStandard.setArmyStandardCooldownUntil(
                    Math.max(armyStandard.getArmyStandardCooldownUntil(), until));
        }, false);
        applyVanillaCooldown(owner, cooldown);
        // Dimension change and session end show no message here; the dimension path prints its own
        // in applyDimensionCooldown.
        if (reason == EndReason.DISMISSED) {
            owner.m_5661_(Component.m_237115_(
                    "message.fantasyweapons.army_standard.dismissed")
                    .m_130940_(ChatFormatting.GOLD), true);
        } else if (reason == EndReason.DEFEATED) {
            owner.m_5661_(Component.m_237115_(
                    "message.fantasyweapons.army_standard.defeated")
                    .m_130940_(ChatFormatting.DARK_RED), true);
        }
    }

    /**
     * Writes straight to the resolved PlayerData rather than through PlayerDataAccess.update, and
     * discards no members; it only forgets the legion and sets a dismiss-length cooldown.
     */
    public static void resetAfterSession(ServerPlayer owner) {
        PlayerData data = playerData(owner);
        if (data == null) return;
        if (data.getArmyStandardLegionId() != null) {
            removeChampionBossBar(data.getArmyStandardLegionId());
            CASUALTIES.remove(data.getArmyStandardLegionId());
            long skirmishUntil = gameTime(owner) + DISMISS_COOLDOWN_TICKS;
            data.clearArmyStandardLegion();
            data.setArmyStandardCooldownUntil(
                    Math.max(data.getArmyStandardCooldownUntil(), skirmishUntil));
        }
        // Re-syncs the vanilla cooldown from the stored end tick, removing it when nothing
        // remains.
        applyVanillaCooldown(owner, remainingCooldown(owner, data));
    }

    public static boolean isActiveLegion(ServerPlayer owner, UUID legionId) {
        PlayerData data = playerData(owner);
        // legionId must be non-null because equals is called on it; a missing PlayerData yields
        // false.
        return data != null && legionId.equals(data.getArmyStandardLegionId());
    }

    static void confirmMemberDeath(ServerPlayer owner, UUID legionId, UUID memberId) {
        // Deaths from a legion that is no longer the owner's current one are ignored.
        if (!isActiveLegion(owner, legionId)) return;
        ArmyCasualties casualties = CASUALTIES.get(legionId);
        // Once the roster's confirm returns true the army counts as defeated, and members are
        // taken from the tracker without loading chunks.
        if (casualties != null && casualties.confirm(memberId)) {
            endLegion(owner, EndReason.DEFEATED, false);
        }
    }

    /** Ends the army and applies the cooldown after a dimension change. */
    public static void finishDimensionChange(ServerPlayer owner) {
        clearArmyForDimensionChange(owner);
        applyDimensionCooldown(owner);
    }

    /**
     * Same steps as finishDimensionChange, reached from tickOwner when the leader is found in
     * another dimension.
     */
    private static void handleUnexpectedDimensionMismatch(ServerPlayer owner) {
        clearArmyForDimensionChange(owner);
        applyDimensionCooldown(owner);
    }

    private static void clearArmyForDimensionChange(ServerPlayer owner) {
        PlayerData data = playerData(owner);
        if (data == null) return;
        // Detaches the owner from every boss bar first, including bars whose legion id is no
        // longer stored.
        removeChampionBossBars(owner);
        if (data.getArmyStandardLegionId() != null) {
            endLegion(owner, EndReason.DIMENSION_CHANGED, true);
        }
        // Also discards army-standard guards owned by this player that are no longer linked
        // through the stored legion id.
        discardOwnedArmyStandardGuards(owner);
    }

    /**
     * Runs even when no legion existed, so the owner always gets the cooldown and message; the max
     * keeps any longer cooldown endLegion already wrote.
     */
    private static void applyDimensionCooldown(ServerPlayer owner) {
        if (playerData(owner) == null) return;
        long until = gameTime(owner) + DISMISS_COOLDOWN_TICKS;
        PlayerDataAccess.update(owner, data -> data.setArmyStandardCooldownUntil(
                Math.max(data.getArmyStandardCooldownUntil(), until)), false);
        applyVanillaCooldown(owner, DISMISS_COOLDOWN_TICKS);
        showDimensionCooldown(owner);
    }

    private static void showDimensionCooldown(ServerPlayer owner) {
        // Always shows the full 200 / 20 = 10 seconds, not the time actually remaining.
        owner.m_5661_(Component.m_237110_(
                "message.fantasyweapons.army_standard.cooldown", DISMISS_COOLDOWN_TICKS / 20)
                .m_130940_(ChatFormatting.RED), true);
    }

    private static void summon(ServerPlayer owner, PlayerData data, LegionType type,
                               ArmyStandardSummonMode mode, LegionCommand command) {
        // Silently refuses while a legion is active or a cooldown is running.
        if (data.getArmyStandardLegionId() != null || remainingCooldown(owner, data) > 0) return;
        LegionSpawnRequest request = mode == ArmyStandardSummonMode.CHAMPION
                ? LegionSpawnRequest.armyStandardCommander(owner, type)
                : LegionSpawnRequest.armyStandard(owner, type);
        int expectedMembers = mode == ArmyStandardSummonMode.CHAMPION ? 1 : LEGION_MEMBER_COUNT;
        LegionSpawner.SpawnResult result = LegionSpawner.spawn(request);
        // The spawn counts as failed unless the spawner reports success and exactly the expected
        // member count.
        if (!result.succeeded() || result.memberCount() != expectedMembers) {
            owner.m_5661_(Component.m_237115_(
                    "message.fantasyweapons.army_standard.spawn_failed")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Casualties are tracked against the members present at summon time.
        CASUALTIES.put(result.legionId(), new ArmyCasualties(KingGuardTracker.legionMembers(result.legionId())
                .stream().map(Skeleton::m_20148_).toList()));
        // The owner's own dimension and position become the first anchor; tickOwner later moves it
        // to the leader.
        PlayerDataAccess.update(owner, armyStandard -> armyStandard.activateArmyStandard(
                result.legionId(), type.id(), owner.m_9236_().m_46472_().m_135782_().toString(),
                owner.m_20183_().m_121878_()), false);
        // The chosen command is set only on the tracked leader; without one the spawned default
        // stays and no boss bar is created.
        KingGuardTracker.legionLeader(result.legionId()).ifPresent(champion -> {
            LegionManager.setCommand(champion, command);
            syncChampionBossBar(owner, champion);
        });
        owner.m_5661_(Component.m_237110_("message.fantasyweapons.army_standard.summoned",
                        Component.m_237115_("entity.fantasyweapons.legion_commander." + type.id()),
                        command.displayName())
                .m_130940_(ChatFormatting.GOLD), true);
    }

    private static void changeCommand(ServerPlayer owner, PlayerData data, LegionCommand command) {
        if (data.getArmyStandardLegionId() == null) return;
        // A command change needs the leader, loading its chunk if required; with no leader nothing
        // changes and no message is sent.
        Skeleton leader = activeMembers(owner, true).stream()
                .filter(member -> member.getPersistentData().m_128471_("IsGuardLeader"))
                .findFirst().orElse(null);
        if (leader == null) return;
        LegionManager.setCommand(leader, command);
        owner.m_5661_(Component.m_237110_("message.fantasyweapons.army_standard.command",
                command.displayName()).m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * Hides every boss bar from all viewers before dropping both maps; PlayerData is left
     * untouched.
     */
    static void clearRuntimeState() {
        CHAMPION_BOSS_BARS.values().forEach(ServerBossEvent::m_7706_);
        CHAMPION_BOSS_BARS.clear();
        CASUALTIES.clear();
    }

    private static void syncChampionBossBar(ServerPlayer owner, Skeleton champion) {
        // Champions without a legion id tag are ignored, and a leader without the champion flag
        // loses any bar for its legion.
        if (!champion.getPersistentData().m_128403_("fantasyweapons:legion_id")) return;
        UUID legionId = champion.getPersistentData().m_128342_("fantasyweapons:legion_id");
        if (!champion.getPersistentData().m_128471_("fantasyweapons:army_standard_champion")) {
            removeChampionBossBar(legionId);
            return;
        }
        LegionType type = LegionType.fromId(champion.getPersistentData().m_128461_("LegionType"));
        // The bar is created on first use and reused afterwards, titled and colored by legion
        // type.
        ServerBossEvent bossBar = CHAMPION_BOSS_BARS.computeIfAbsent(legionId, id -> new ServerBossEvent(
                Component.m_237115_("entity.fantasyweapons.legion_commander." + type.id()),
                bossBarColor(type), BossEvent.BossBarOverlay.PROGRESS));
        bossBar.m_6543_(owner);
        // Progress is health over max health, clamped to 0..1: 30 of 40 gives 0.75.
        bossBar.m_142711_(Mth.m_14036_(champion.m_21223_() / champion.m_21233_(), 0.0F, 1.0F));
        // The bar stays visible only while the champion is alive.
        bossBar.m_8321_(champion.m_6084_());
    }

    private static BossEvent.BossBarColor bossBarColor(LegionType type) {
        // Covers all three legion types, so every type gets a color.
        return switch (type) {
            case JINJUN -> BossEvent.BossBarColor.YELLOW;
            case YUESHEN -> BossEvent.BossBarColor.BLUE;
            case HUGUAN -> BossEvent.BossBarColor.WHITE;
        };
    }

    private static void removeChampionBossBar(UUID legionId) {
        ServerBossEvent bossBar = CHAMPION_BOSS_BARS.remove(legionId);
        if (bossBar != null) bossBar.m_7706_();
    }

    /**
     * Removes the owner from each bar they can see, and drops a bar from the map only once it has
     * no viewers left.
     */
    private static void removeChampionBossBars(ServerPlayer owner) {
        CHAMPION_BOSS_BARS.entrySet().removeIf(entry -> {
            ServerBossEvent bossBar = entry.getValue();
            if (!bossBar.m_8324_().contains(owner)) return false;
            bossBar.m_6539_(owner);
            return bossBar.m_8324_().isEmpty();
        });
    }

    private static void discardOwnedArmyStandardGuards(ServerPlayer owner) {
        for (Skeleton guard : KingGuardTracker.guards()) {
            // A guard is discarded only if it carries the army-standard tag and an OwnerUUID equal
            // to this player's UUID.
            if (!guard.getPersistentData().m_128471_("fantasyweapons:army_standard_legion")
                    || !guard.getPersistentData().m_128403_("OwnerUUID")
                    || !owner.m_20148_().equals(guard.getPersistentData().m_128342_("OwnerUUID"))) continue;
            guard.m_146870_();
        }
    }

    /**
     * Returns an empty list without data or a legion; when the tracker finds nothing and restoring
     * is allowed, it loads the chunk at the stored anchor and asks again.
     */
    private static List<Skeleton> activeMembers(ServerPlayer owner, boolean restoreChunkIfNeeded) {
        PlayerData data = playerData(owner);
        if (data == null || data.getArmyStandardLegionId() == null) return List.of();
        UUID legionId = data.getArmyStandardLegionId();
        List<Skeleton> members = KingGuardTracker.legionMembers(legionId);
        if (members.isEmpty() && restoreChunkIfNeeded) {
            ServerLevel level = levelFromId(owner.m_20194_(), data.getArmyStandardDimension());
            // An unknown or malformed dimension id gives a null level, and the second lookup then
            // runs without loading anything.
            if (level != null) level.m_46745_(BlockPos.m_122022_(data.getArmyStandardAnchor()));
            members = KingGuardTracker.legionMembers(legionId);
        }
        return members;
    }

    private static void recallNearOwner(ServerLevel level, ServerPlayer owner, Skeleton member) {
        // The target spot is found near the owner's position using the level's random source.
        BlockPos target = LegionSpawnPlacement.find(level, owner.m_20183_(), level.m_213780_());
        // Fade out, teleport next to the owner, then rise again.
        LegionType type = LegionMuster.typeOf(member);
        LegionMuster.fade(level, type, List.of(member));
        // Adding 0.5 to x and z centers the member on the target block.
        member.m_6021_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D);
        LegionMuster.rise(level, type, List.of(member));
    }

    private static boolean isHoldingStandard(ServerPlayer owner) {
        ItemStack mainHand = owner.m_21205_();
        ItemStack offHand = owner.m_21206_();
        // Either hand counts as holding the standard.
        return mainHand.m_150930_(MyMod.ARMY_STANDARD.get())
                || offHand.m_150930_(MyMod.ARMY_STANDARD.get());
    }

    /**
     * Remaining ticks from the stored end tick, clamped to 0..Integer.MAX_VALUE: an end of 1000 at
     * tick 900 gives 100, and an end in the past gives 0.
     */
    private static int remainingCooldown(ServerPlayer owner, PlayerData data) {
        long remaining = data.getArmyStandardCooldownUntil() - gameTime(owner);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, remaining));
    }

    /**
     * Removes a vanilla cooldown that outlived the stored one, so the item does not look blocked
     * after the stored cooldown ended.
     */
    private static void clearExpiredVanillaCooldown(ServerPlayer owner, PlayerData data) {
        if (remainingCooldown(owner, data) <= 0
                && owner.m_36335_().m_41519_(MyMod.ARMY_STANDARD.get())) {
            owner.m_36335_().m_41527_(MyMod.ARMY_STANDARD.get());
        }
    }

    private static void applyVanillaCooldown(ServerPlayer owner, int ticks) {
        // A zero or negative length clears the item cooldown instead of setting one.
        if (ticks <= 0) {
            owner.m_36335_().m_41527_(MyMod.ARMY_STANDARD.get());
            return;
        }
        owner.m_36335_().m_41524_(MyMod.ARMY_STANDARD.get(), ticks);
    }

    private static long gameTime(ServerPlayer owner) {
        // Always reads the overworld's game time, so stored end ticks compare the same way from
        // any dimension.
        return owner.m_20194_().m_129783_().m_46467_();
    }

    private static PlayerData playerData(ServerPlayer owner) {
        // Null when the player has no PlayerData attached; every caller checks for this.
        return PlayerDataAccess.get(owner).resolve().orElse(null);
    }

    private static ServerLevel levelFromId(MinecraftServer server, String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        // Returns null for a malformed id or a dimension the server does not have.
        if (location == null) return null;
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, location);
        return server.m_129880_(key);
    }

    public enum EndReason { DISMISSED, DEFEATED, DIMENSION_CHANGED, SESSION_ENDED }
}
