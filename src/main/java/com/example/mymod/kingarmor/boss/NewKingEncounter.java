/*
 * Runs one Ember Throne boss encounter in a server level. Each call to tick() advances the
 * counters, drops dead units, handles revives, queued lines, reinforcement waves and the
 * expedition force, and then acts on the current phase. It returns false once the run should be
 * torn down. The normal run moves from the intro through the three-army fight and a transition to
 * the lone king, and then to victory or reset. Trial and rehearsal runs turn the lone king phase
 * into a yield scene, a city siege and a closing stretch in the ruins, while sandbox and practice
 * runs take shorter paths of their own. Several overlapping UUID sets track each player's state,
 * and per-tick caches keyed by game time are forced to refresh, by setting their tick to
 * Long.MIN_VALUE, whenever membership changes.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.networking.EmberThroneTimerPacket;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.UsurperScenePacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.unsetting.IthelLampItem;
import com.example.mymod.unsetting.UnsettingCityBuilder;
import com.example.mymod.unsetting.UnsettingSpeech;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Holds all state for one run, keyed by its own id and arena slot. The slot is -1 for practice
 * runs.
 */
final class NewKingEncounter {
    /**
     * Length of the normal intro in ticks. 140 ticks is seven seconds at twenty ticks a second.
     */
    private static final int INTRO_END_TICK = 140;
    /**
     * Longer intro, used when the chosen opening address is the telescope line. It leaves room for
     * the two telescope titles at ticks 110 and 142.
     */
    private static final int TELESCOPE_INTRO_END_TICK = 210;
    /**
     * Length of the lone-king transition when no soldiers were left to absorb.
     */
    private static final int LONE_KING_TRANSITION_TICKS = 110;
    /**
     * Length of the transition when soldiers remain. The extra 80 ticks cover the absorption at
     * tick 104 and the two lines that follow.
     */
    private static final int LONE_KING_TRIBUTE_TRANSITION_TICKS = 190;
    /**
     * Once phaseTick reaches this value in VICTORY, tick() returns false and the run ends.
     */
    private static final int VICTORY_TICKS = 120;
    /**
     * Revives are shared by the whole party, not given per player. A city checkpoint refills them
     * to this value.
     */
    static final int MAX_SHARED_REVIVES = 7;
    private static final int REVIVE_DELAY_TICKS = 100; // 5-second countdown before the revive.
    /** The first expedition squad arrives 30 seconds into combat. */
    private static final int EXPEDITION_FIRST_WAVE_TICKS = 600;
    /** The horn sounds six seconds before the first squad arrives. */
    private static final int EXPEDITION_PRELUDE_TICKS = 120;
    /** The flags appear three seconds before the first squad arrives. */
    private static final int EXPEDITION_MARCH_TICKS = 60;
    /**
     * After the first squad arrives, one more squad is due every 600 ticks, which is thirty
     * seconds.
     */
    private static final int EXPEDITION_INTERVAL_TICKS = 600;
    /**
     * Each faction kill counted after the first squad arrives adds one point, capped here.
     * Reaching 20 earns an extra squad on top of the timed ones.
     */
    private static final int EXPEDITION_KILL_THRESHOLD = 20;
    /**
     * A squad is refused while 40 or more expedition units live. The check runs before a squad of
     * ten spawns, so up to 49 can be alive at once (39 plus 10).
     */
    private static final int EXPEDITION_SOFT_CAP = 40;
    /**
     * A squad spawns whole or not at all. spawnExpeditionSquad discards a partial squad.
     */
    private static final int EXPEDITION_SQUAD_SIZE = 10;

    /**
     * Written as the encounter id on every spawned unit, and used as the key for scheduled tasks
     * and ability runtimes.
     */
    private final UUID id;
    /**
     * A fresh random UUID per instance. It lets persistent dungeon effects started by this run be
     * cancelled without touching other runs.
     */
    private final UUID effectAttempt = UUID.randomUUID();
    private final int slot;
    private final BlockPos center;
    private final ServerLevel level;
    /**
     * Only grows: addParticipant adds to it and nothing here removes from it. The sets below layer
     * states on top of it.
     */
    private final Set<UUID> participants = new HashSet<>();
    /**
     * Players out for good. canRejoin and queueRevive both refuse anyone in this set.
     */
    private final Set<UUID> defeatedParticipants = new HashSet<>();
    /**
     * Cleared again by markReconnected. Unlike defeat, this does not block rejoining.
     */
    private final Set<UUID> disconnectedParticipants = new HashSet<>();
    private final Set<UUID> abandonedParticipants = new HashSet<>();
    /**
     * Anyone who used a revive, waited for a checkpoint or was defeated. It removes solo regalia
     * eligibility and is passed into the clear memory.
     */
    private final Set<UUID> deathsThisRun = new HashSet<>();
    /**
     * Participants credited by recordContribution, either directly or through an owned entity.
     */
    private final Set<UUID> contributors = new HashSet<>();
    /**
     * A snapshot taken at boss death of the participants who were neither abandoned nor
     * disconnected. issueRewards pays exactly this set.
     */
    private final Set<UUID> victoryRecipients = new HashSet<>();
    /**
     * Champion kinds each participant killed. All three kinds for the boss killer unlocks the
     * slay_generals advancement.
     */
    private final Map<UUID, Set<OldKingdomLegionKind>> championKills = new HashMap<>();
    private final Set<UUID> soloRegaliaEligible = new HashSet<>();
    private final Set<UUID> throneAboveThroneEligible = new HashSet<>();
    /**
     * UUID of the current champion for each kind. A kind missing from the map means its champion
     * is dead or gone.
     */
    private final EnumMap<OldKingdomLegionKind, UUID> champions = new EnumMap<>(OldKingdomLegionKind.class);
    /**
     * Tracked soldier UUIDs for each kind. The constructor fills every kind with an empty set, so
     * get(kind) never returns null.
     */
    private final EnumMap<OldKingdomLegionKind, Set<UUID>> soldiers = new EnumMap<>(OldKingdomLegionKind.class);
    /**
     * Every gate starts open. A gate closes for good when its champion dies or disappears.
     */
    private final EnumMap<OldKingdomLegionKind, Boolean> gates = new EnumMap<>(OldKingdomLegionKind.class);
    /**
     * Reinforcement waves waiting for their spawn tick. Cleared on the transition, on victory, and
     * for one kind when its champion dies.
     */
    private final List<PendingWave> pendingWaves = new ArrayList<>();
    /**
     * Holds both royal title lines and expedition dialogue lines. The record's expedition flag
     * picks the broadcast path.
     */
    private final List<PendingRoyalLine> pendingRoyalLines = new ArrayList<>();
    /**
     * Blocks placed by players during the run. Abilities may break them, and dispose removes any
     * that remain.
     */
    private final Set<BlockPos> playerPlacedBlocks = new HashSet<>();
    /** Arena blocks placed by prepareArena that abilities may also break. */
    private final Set<BlockPos> fieldBlocks = new HashSet<>();
    /**
     * UUIDs of expedition units spawned by this run. Entries for dead or missing units are dropped
     * every tick.
     */
    private final Set<UUID> expeditionUnits = new HashSet<>();
    /**
     * Where each participant entered. entryPoint falls back to 28 blocks south of the center when
     * no entry is known.
     */
    private final Map<UUID, Vec3> entryPoints = new HashMap<>();
    private final Map<UUID, PendingRevive> pendingRevives = new HashMap<>();
    private final List<OldKingdomLegionKind> championDeathOrder = new ArrayList<>();
    /**
     * Resolved through the level on every boss() call, so a despawned boss simply yields null.
     */
    private UUID bossId;
    private NewKingEncounterPhase phase = NewKingEncounterPhase.INTRO;
    /**
     * Reset to zero by setPhase. Most scripted timings in the phase handlers are counted against
     * it.
     */
    private int phaseTick;
    /**
     * Counts every tick of the run and is never reset. It is used for the checkpoint beat and the
     * clear memory.
     */
    private int encounterTick;
    /**
     * Counts consecutive ticks with no active player. Once it reaches
     * NewKingArena.RESET_EMPTY_TICKS the run ends.
     */
    private int emptyTicks;
    /**
     * Party size fixed at creation, between one and six. It drives the health scaling and the solo
     * checks.
     */
    private final int lockedParticipantCount;
    /**
     * Reset at the start of the transition. It counts soldiers absorbed and sets how much the king
     * heals.
     */
    private int absorbedSoldiers;
    /**
     * Spent by queueRevive. Reset to MAX_SHARED_REVIVES at a checkpoint, or zeroed by
     * spendRevivesForCheck.
     */
    private int remainingRevives = MAX_SHARED_REVIVES;
    /** Created lazily once the trial or the siege is running. */
    private UnsettingTally unsettingTally;
    /** Players who fell in the city with no revive left, waiting as spectators for the checkpoint. */
    private final Map<UUID, GameType> awaitingCheckpoint = new HashMap<>();
    /**
     * The encounterTick when the whole party went down in the city, or -1 when no checkpoint beat
     * is running.
     */
    private int checkpointAt = -1;
    /**
     * The siege stage when the first player in the current group fell. A later stage change brings
     * the waiting players back.
     */
    private UnsettingSiege.Stage heldStage;
    /** Ticks between a full wipe and the return to the checkpoint. */
    private static final int CHECKPOINT_BEAT = 70;
    /**
     * Cooldown for manual reinforcement requests, set 40 ticks ahead each time a wave is queued.
     */
    private long nextReinforcementAt;
    /**
     * Deadline for the next automatic wave. It is shifted whenever the interval changes so the
     * elapsed time is kept.
     */
    private long nextAutomaticReinforcementAt;
    /**
     * The last interval from RoyalBannerRules. tickAutomaticReinforcement compares against it to
     * detect a change.
     */
    private int automaticReinforcementInterval = 200;
    /**
     * Game tick of the next expedition squad. A value of zero or less means not yet scheduled, and
     * cancelExpeditionPrelude sets it to -1.
     */
    private long nextExpeditionReinforcementAt;
    /**
     * Faction kills toward the next bonus squad, counted only after the first squad has arrived.
     */
    private int expeditionKillProgress;
    /**
     * False until the first squad spawns. Until then the prelude drives the timing instead of the
     * regular interval.
     */
    private boolean expeditionFirstWaveArrived;
    private boolean expeditionPreludeCanceled;
    private boolean expeditionPreludeAnnounced;
    private boolean expeditionMarchAnnounced;
    private boolean expeditionUsesFullNarrative;
    /**
     * NaN until combat starts, when a random angle is drawn. The prelude effects and the first
     * squad all use this one direction.
     */
    private double expeditionApproachAngle = Double.NaN;
    /**
     * Rotates through the level's horn sounds for later squads. floorMod keeps the index valid
     * after overflow.
     */
    private int expeditionHornIndex;
    /**
     * Entity that holds the single major-ability slot, or null when the slot is free.
     */
    private UUID majorCaster;
    /**
     * Game tick until which the major slot stays locked, even after the caster releases it.
     */
    private long majorLockedUntil;
    /**
     * Set once when the boss dies. It guards against a second death callback and stops the
     * eligibility updates.
     */
    private boolean bossDeathConfirmed;
    /**
     * Game tick when combat began, or -1 before the intro ends. Practice runs never set it.
     */
    private long combatStartedAt = -1L;
    /**
     * Hardcore flag, difficulty, banner mode and malice, captured when the timer starts. Records
     * compare runs under these conditions.
     */
    private EmberThroneRunRecords.Conditions timerConditions;
    /**
     * Makes sure issueRewards pays out only once, even though the VICTORY phase keeps calling it.
     */
    private boolean rewardIssued;
    private boolean soloRegaliaTrackingInitialized;
    private boolean allChampionsAliveAtBossDeath;
    /**
     * The participant credited with the killing blow, or null if the killer was not a participant.
     */
    private UUID bossKillerId;
    /**
     * Chosen on the first intro tick. A blank key means no address title is broadcast.
     */
    private String openingAddressKey = "";
    /**
     * True when the chosen address is the telescope line. It selects the longer intro and the
     * scripted champion glances.
     */
    private boolean telescopeOpening;
    /**
     * Decided when the transition starts: true when any soldiers were still alive to be absorbed.
     */
    private boolean loneKingHasTribute;
    /**
     * Game tick of the cached target list. Long.MIN_VALUE forces a rebuild on the next
     * validTargets call.
     */
    private long targetCacheTick = Long.MIN_VALUE;
    /**
     * Game tick of the faction cache. Long.MIN_VALUE forces refreshFactionCache to query the level
     * again.
     */
    private long factionCacheTick = Long.MIN_VALUE;
    private List<LivingEntity> targetCache = List.of();
    private List<OldKingdomLegionEntity> factionCache = List.of();
    /**
     * Living ordinary soldiers by kind, rebuilt along with the faction cache. Champions and banner
     * officers are left out.
     */
    private final EnumMap<OldKingdomLegionKind, Integer> factionSoldierCounts = new EnumMap<>(OldKingdomLegionKind.class);
    private int factionSoldierTotal;
    /**
     * Game tick of the expedition cache. The cache is rebuilt at most once per tick unless this
     * value is cleared.
     */
    private long expeditionCacheTick = Long.MIN_VALUE;
    private List<ExpeditionLegionEntity> expeditionCache = List.of();
    /**
     * Size of the last expedition query. tickExpeditionForces compares it with the tracked UUID
     * set to spot a stale cache.
     */
    private int expeditionLivingTotal;
    /**
     * Earliest tick for the next expedition replan. shouldRefreshExpeditionPlan moves it five
     * ticks ahead each time it allows one.
     */
    private long expeditionPlanTick = Long.MIN_VALUE;
    /**
     * Practice runs skip the intro, never start the combat timer, and target only the single
     * practice opponent.
     */
    private boolean practice;
    /**
     * Fixed at creation. It changes wave sizes, caps and intervals through RoyalBannerRules, and
     * enables banner officers and their voices.
     */
    private final boolean royalBannerMode;
    /** Royal banner mode: waves spawned per kind, used to decide when an officer joins. */
    private final Map<OldKingdomLegionKind, Integer> officerWaves = new EnumMap<>(OldKingdomLegionKind.class);
    /**
     * Living banner officers by kind, rebuilt with the faction cache and read when deciding
     * whether another officer should join.
     */
    private final Map<OldKingdomLegionKind, Integer> livingOfficers = new EnumMap<>(OldKingdomLegionKind.class);
    /**
     * Game tick before which no officer voice line may play again.
     */
    private long nextOfficerVoiceAt;
    /**
     * The only valid target during practice; see validTargets.
     */
    private UUID practiceOpponentId;
    /**
     * Where the practice player came from. The practice throne sits 4 blocks east and 1.5 south of
     * this point.
     */
    private Vec3 practiceReturnPosition;
    // A tournament sandbox side reusing the Ember Throne engine.
    private boolean sandbox;
    // This squad's tournament side and the side it fights.
    private UUID sideId;
    /**
     * The side this squad fights. isSandboxFoe and validTargets treat only units of this side's
     * squads as enemies.
     */
    private UUID rivalSide;
    /**
     * Sandbox units stay frozen and invulnerable until setSandboxLive(true).
     */
    private boolean sandboxLive;
    // Pauses combat between live sides.
    private boolean sandboxCeasefire;
    /**
     * Stored for the tournament and not read by the combat logic here.
     */
    private boolean sandboxHardcore;
    private boolean chosenHardcore;
    // The sandbox arena knight.
    private UUID knightId;
    // The sandbox arena godforger.
    private UUID godforgerId;
    // 日不入 — the Unsetting trial.
    private boolean trial;
    /**
     * phaseTick value when the king yielded, or -1 before that. The yield scene computes its age
     * from it and pushes it forward to pause the scene clock.
     */
    private int yieldedAt = -1;
    /**
     * UUIDs of the frozen champion witnesses placed at the start of the trial.
     */
    private final List<UUID> witnesses = new ArrayList<>();
    /**
     * Bit mask of the health lines already spoken: bit 0 for 75%, bit 1 for 50%, bit 2 for 25%.
     */
    private int trialLines;
    /**
     * Length of the trial intro. The king's shown health rises from 1 to full over these ticks.
     */
    static final int TRIAL_INTRO_TICKS = 230;
    /** Boss health multiplier in the trial. */
    static final double TRIAL_HEALTH = 1.3;
    /**
     * Yield-scene age at which the rewind-hold scene packet is sent.
     */
    static final int TRIAL_PRELUDE = 168;
    /**
     * If the scene reaches this age without the siege having started, tickTrialYield returns
     * false.
     */
    static final int TRIAL_SCENE_TICKS = 790;
    /**
     * Throne rebuild window in yield-scene ages: from 168 + 290 = 458 to 168 + 450 = 618.
     */
    static final int TRIAL_REBUILD_FROM = TRIAL_PRELUDE + 290;
    static final int TRIAL_REBUILD_TO = TRIAL_PRELUDE + 450;
    /**
     * At age 638 the scene waits for the city build. At age 720 the party is moved in and the
     * siege begins.
     */
    static final int TRIAL_CITY_BUILD = TRIAL_PRELUDE + 470;
    static final int TRIAL_CITY_ARRIVE = TRIAL_PRELUDE + 552;

    /**
     * True from the moment the party enters the city until returnToRuins. While it is set, the
     * boundary check is skipped.
     */
    private boolean siege;
    /**
     * The running siege, or null outside it. Several queries, such as entryPoint and validTargets,
     * defer to it while it is set.
     */
    private UnsettingSiege siegeState;
    /**
     * Created on the first trial tick and fed CITY_BLOCKS_A_TICK blocks each tick until done.
     */
    private UnsettingCityBuilder.Plan cityPlan;
    /**
     * Ticks the scene spent waiting for the city build to finish, logged when the party arrives.
     */
    private int cityWaitTicks;
    // City blocks placed per tick while the city is prepared.
    private static final int CITY_BLOCKS_A_TICK = 9_000;
    // Siege finale age that sends the party back to the ruins, then the ruins ticks that record the clear and end it.
    static final int UNSETTING_HOME = 951;
    /**
     * Ages counted from homeAt: the clear is recorded at 314 and the run ends at 454.
     */
    static final int RUINS_RECORD = 314;
    static final int RUINS_END = 454;
    /**
     * phaseTick value at the return to the ruins, or -1 before it. From then on the yield and
     * rehearsal paths hand over to tickRuins.
     */
    private int homeAt = -1;

    NewKingEncounter(UUID id, int slot, ServerLevel level, int members) {
        // Shorthand for a run without royal banner mode.
        this(id, slot, level, members, false);
    }

    NewKingEncounter(UUID id, int slot, ServerLevel level, int members, boolean royalBannerMode) {
        this.royalBannerMode = royalBannerMode;
        this.id = id;
        this.slot = slot;
        this.level = level;
        // A party of zero is counted as one and a party of nine as six. Every health multiplier
        // uses this clamped count.
        this.lockedParticipantCount = Mth.m_14045_(members, 1, 6);
        this.center = NewKingArena.centerForSlot(slot);
        // Gives every kind an empty soldier set and an open gate, so later lookups never see null.
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            soldiers.put(kind, new HashSet<>());
            gates.put(kind, true);
        }
    }

    static NewKingEncounter createPractice(UUID id, ServerLevel level, UUID player, UUID boss, OldKingdomLegionKind kind,
                                           UUID champion, Vec3 returnPosition) {
        // A practice run has slot -1 and a party of one. The caller supplies the boss and one
        // champion, and the run starts straight in THREE_ARMIES.
        NewKingEncounter encounter = new NewKingEncounter(id, -1, level, 1);
        encounter.practice = true;
        encounter.practiceOpponentId = player;
        encounter.practiceReturnPosition = returnPosition;
        encounter.participants.add(player);
        encounter.bossId = boss;
        encounter.champions.put(kind, champion);
        encounter.phase = NewKingEncounterPhase.THREE_ARMIES;
        return encounter;
    }

    boolean isPractice() {
        return practice;
    }

    static NewKingEncounter createSandbox(UUID id, ServerLevel level, int slot, NewKingEncounterPhase phase) {
        // Sandbox squads start in the phase the caller chooses. Their units are spawned later
        // through the spawnSandbox methods.
        NewKingEncounter encounter = new NewKingEncounter(id, slot, level, 1);
        encounter.sandbox = true;
        encounter.phase = phase;
        return encounter;
    }

    boolean isSandbox() {
        return sandbox;
    }

    double fieldRadius() {
        // Sandbox fields use a fixed 54-block radius instead of the arena boundary.
        return sandbox ? 54.0 : NewKingArena.BOUNDARY_RADIUS;
    }

    UUID sandboxSide() {
        return sideId;
    }

    void setSandboxSides(UUID side, UUID rival) {
        this.sideId = side;
        this.rivalSide = rival;
        // Clears the target cache so the next validTargets call sees the new rival.
        this.targetCacheTick = Long.MIN_VALUE;
    }

    /** True for a unit of the rival side while both sides are live and not in ceasefire. */
    boolean isSandboxFoe(Entity entity) {
        // Anything other than a unit of a live, non-ceasefire rival sandbox side returns false
        // straight away.
        if (!sandbox || !sandboxLive || sandboxCeasefire || rivalSide == null || !(entity instanceof BossFactionEntity unit)) {
            return false;
        }
        // The unit's own encounter is looked up by its encounter id. It is a foe only when that
        // encounter is a sandbox on the rival side.
        NewKingEncounter encounter = NewKingEncounterManager.encounter(unit.getEncounterId()).orElse(null);
        return encounter != null && encounter.sandbox && rivalSide.equals(encounter.sideId);
    }

    /** Every living unit this side fields. */
    List<LivingEntity> sideUnits() {
        // In a sandbox, units are gathered from every squad registered under this side's id.
        // Otherwise only this run's own units are returned.
        ArrayList<LivingEntity> result = new ArrayList<>();
        if (sandbox && sideId != null) {
            for (NewKingEncounter side : EmberArena.squads(sideId)) {
                side.addOwnUnits(result, null, false);
            }
        } else {
            addOwnUnits(result, null, false);
        }
        return result;
    }

    /**
     * A null limit means no area filter. When countStrongholds is set, the knight's props are
     * added and the knight is left out while ArenaKnightBrain reports him untouchable.
     */
    private void addOwnUnits(List<LivingEntity> result, AABB limit, boolean countStrongholds) {
        NewKingBossEntity boss = boss();
        if (boss != null && boss.m_6084_() && (limit == null || limit.m_82390_(boss.m_20182_()))) {
            result.add(boss);
        }
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            if (legion.m_6084_() && (limit == null || limit.m_82390_(legion.m_20182_()))) {
                result.add(legion);
            }
        }
        ArenaKnightEntity knight = knight();
        if (knight != null && knight.m_6084_() && (limit == null || limit.m_82390_(knight.m_20182_()))
                && (!countStrongholds || !ArenaKnightBrain.untouchable(knight))) {
            result.add(knight);
        }
        ArenaGodforgerEntity godforger = godforger();
        // The godforger counts when his bounding box touches the area, not only his position.
        if (godforger != null && godforger.m_6084_() && (limit == null || limit.m_82381_(godforger.m_20191_()))) {
            result.add(godforger);
        }
        if (countStrongholds && knightId != null) {
            for (LivingEntity prop : ArenaKnightBrain.props(level, knightId)) {
                if (limit == null || limit.m_82390_(prop.m_20182_())) {
                    result.add(prop);
                }
            }
        }
    }

    ArenaKnightEntity knight() {
        // Returns null when the id is unset, the entity is gone, or it is not a knight.
        return knightId != null && level.m_8791_(knightId) instanceof ArenaKnightEntity knight ? knight : null;
    }

    ArenaGodforgerEntity godforger() {
        return godforgerId != null && level.m_8791_(godforgerId) instanceof ArenaGodforgerEntity god ? god : null;
    }

    /** Spawns the sandbox godforger; does nothing if one already exists. */
    ArenaGodforgerEntity spawnSandboxGodforger(Vec3 at, float yaw) {
        // Only one godforger per sandbox: a second call returns null while the first still exists.
        if (!sandbox || godforger() != null) {
            return null;
        }
        ArenaGodforgerEntity god = ModEntityTypes.ARENA_GODFORGER.get().m_20615_(level);
        if (god == null) {
            return null;
        }
        god.setEncounterId(id);
        // The godforger is placed one block above the given point.
        god.m_7678_(at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, yaw, 0.0F);
        // Sets both the body and head yaw so the godforger faces the given direction on its first
        // frame.
        god.f_20883_ = yaw;
        god.f_20885_ = yaw;
        god.m_20331_(true); // invulnerable until the side goes live
        // If the level refuses the entity, it is discarded and no id is recorded, so a later call
        // may try again.
        if (!level.m_7967_(god)) {
            god.m_146870_();
            return null;
        }
        godforgerId = god.m_20148_();
        return god;
    }

    /** Spawns the sandbox knight; does nothing if one already exists. */
    ArenaKnightEntity spawnSandboxKnight(Vec3 at, float yaw) {
        // A knight that already exists blocks a second spawn. An unresolved id does not.
        if (!sandbox || knight() != null) {
            return null;
        }
        ArenaKnightEntity knight = ModEntityTypes.ARENA_KNIGHT.get().m_20615_(level);
        if (knight == null) {
            return null;
        }
        knight.setEncounterId(id);
        knight.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        knight.m_5616_(yaw);
        knight.m_5618_(yaw);
        // The brain is prepared before the entity enters the level. If adding fails, the brain
        // state for that UUID is disposed too, so nothing is left behind.
        ArenaKnightBrain.prepare(knight, this);
        knight.m_20331_(true); // invulnerable until the side goes live
        if (!level.m_7967_(knight)) {
            knight.m_146870_();
            ArenaKnightBrain.dispose(level, knight.m_20148_());
            return null;
        }
        knightId = knight.m_20148_();
        return knight;
    }

    boolean chosenHardcore() {
        return chosenHardcore;
    }

    void setChosenHardcore(boolean chosenHardcore) {
        this.chosenHardcore = chosenHardcore;
    }

    boolean sandboxHardcore() {
        return sandboxHardcore;
    }

    void setSandboxHardcore(boolean sandboxHardcore) {
        this.sandboxHardcore = sandboxHardcore;
    }

    boolean sandboxLive() {
        return sandboxLive;
    }

    void setSandboxPhase(NewKingEncounterPhase phase) {
        // Redundant calls with the same phase do nothing, so phaseTick is not reset by repeated
        // syncing.
        if (sandbox && this.phase != phase) {
            setPhase(phase);
        }
    }

    void setSandboxCeasefire(boolean ceasefire) {
        this.sandboxCeasefire = ceasefire;
    }

    /** Going live wakes every unit of this side; going idle freezes them and clears their targets. */
    void setSandboxLive(boolean live) {
        // Going idle first clears this run's wither effects from the godforger.
        if (!live) {
            ArenaGodforgerWither.clearEncounter(level, id);
        }
        sandboxLive = live;
        if (live) {
            // Going live always ends any ceasefire.
            sandboxCeasefire = false;
        }
        NewKingBossEntity boss = boss();
        if (boss != null && boss.m_6084_()) {
            // The king's AI and invulnerability both follow the live flag, and going live restores
            // him to full health.
            boss.m_21557_(!live);
            boss.m_20331_(!live);
            boss.setEncounterPhase(phase);
            if (live) {
                boss.m_21153_(boss.m_21233_());
            }
            // A king going live in LONE_KING gets the war stomp's lone king state set up, as he
            // does after a normal transition.
            if (live && phase == NewKingEncounterPhase.LONE_KING) {
                NewKingWarStompAbility.enterLoneKing(boss, level.m_46467_());
            }
            // An idle king drops his target and stops navigating, so he stands still while frozen.
            if (!live) {
                boss.m_6710_(null);
                boss.m_21573_().m_26573_();
            }
        }
        // Every faction unit follows the same freeze. Idle units also lose their targets.
        for (OldKingdomLegionEntity unit : factionLegionEntities()) {
            unit.m_21557_(!live);
            unit.m_20331_(!live);
            if (!live) {
                unit.m_6710_(null);
                unit.m_21573_().m_26573_();
            }
        }
        ArenaKnightEntity knight = knight();
        if (knight != null && knight.m_6084_()) {
            knight.m_20331_(!live);
            ArenaKnightBrain.live(knight, live, level.m_46467_());
        }
        ArenaGodforgerEntity god = godforger();
        // Unlike the king, the godforger is updated without an alive check. Going idle cancels any
        // performance and stops his movement.
        if (god != null) {
            god.m_20331_(!live);
            if (!live) {
                god.cancelPerformance();
                god.m_6710_(null);
                god.m_20256_(Vec3.f_82478_);
            } else {
                god.m_21153_(god.m_21233_());
            }
        }
    }

    NewKingBossEntity spawnSandboxKing(Vec3 at, float yaw) {
        // Refuses only while a living king exists, so a dead sandbox king may be replaced.
        if (!sandbox || boss() != null && boss().m_6084_()) {
            return null;
        }
        // A multiplier of 1.0 means sandbox kings get no party scaling.
        NewKingBossEntity boss = NewKingUnitFactory.createBoss(level, id, 1.0);
        if (boss == null) {
            return null;
        }
        boss.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        boss.m_5616_(yaw);
        boss.m_5618_(yaw);
        boss.setEncounterPhase(phase);
        if (!level.m_7967_(boss)) {
            boss.m_146870_();
            return null;
        }
        bossId = boss.m_20148_();
        boss.m_21153_(boss.m_21233_());
        return boss;
    }

    /** Spawns a sandbox legion unit at full strength, frozen until the side goes live. */
    OldKingdomLegionEntity spawnSandboxLegion(OldKingdomLegionKind kind, boolean champion, Vec3 at, float yaw) {
        // Only one champion per kind, but any number of soldiers.
        if (!sandbox || champion && champion(kind) != null) {
            return null;
        }
        OldKingdomLegionEntity unit = NewKingUnitFactory.createLegionMember(level, id, kind, champion, 1.0);
        if (unit == null) {
            return null;
        }
        // A sandbox JINJUN champion gets its base health lowered by 10 before being healed to the
        // new maximum.
        if (champion && kind == OldKingdomLegionKind.JINJUN) {
            unit.m_21051_(Attributes.f_22276_).m_22100_(NewKingUnitFactory.championBaseHealth(kind) - 10.0);
            unit.m_21153_(unit.m_21233_());
        }
        unit.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        unit.m_5616_(yaw);
        unit.m_5618_(yaw);
        // Spawned frozen and invulnerable. setSandboxLive(true) wakes the unit.
        unit.m_21557_(true);
        unit.m_20331_(true);
        if (!level.m_7967_(unit)) {
            unit.m_146870_();
            return null;
        }
        // Champions replace the per-kind id. Soldiers join the kind's tracked set.
        if (champion) {
            champions.put(kind, unit.m_20148_());
        } else {
            soldiers.get(kind).add(unit.m_20148_());
        }
        // Forces the next faction query to include the new unit.
        factionCacheTick = Long.MIN_VALUE;
        return unit;
    }

    private boolean tickSandbox() {
        // The sandbox path skips all of the normal bookkeeping and always returns true. A sandbox
        // run is never ended by its own tick.
        encounterTick++;
        phaseTick++;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            // A recorded champion that no longer resolves to a living unit is dropped, so
            // spawnSandboxLegion can place a new one.
            if (champions.containsKey(kind) && champion(kind) == null) {
                champions.remove(kind);
            }
            pruneSoldiers(kind);
        }
        ArenaKnightEntity knight = knight();
        if (knight != null) {
            ArenaKnightBrain.tick(this, knight);
        } else if (knightId != null && level.m_8791_(knightId) == null) {
            ArenaKnightBrain.dispose(level, knightId);
            knightId = null;
        }
        if (sandboxLive) {
            // Battle logic runs only while live, and not while ArenaTimeStop holds this side's
            // index.
            if (!ArenaTimeStop.sideHeld(level, EmberArena.sideIndex(id()))) {
                NewKingBattleDirector.tick(this);
            }
        } else {
            // While idle the king is kept at full health.
            NewKingBossEntity boss = boss();
            if (boss != null && boss.m_6084_() && boss.m_21223_() < boss.m_21233_()) {
                boss.m_21153_(boss.m_21233_());
            }
        }
        syncBossState();
        return true;
    }

    public boolean isRoyalBannerMode() {
        return royalBannerMode;
    }

    void tryOfficerVoice(OldKingdomLegionEntity officer) {
        // The cooldown starts only when a voice line actually played, so a failed attempt can be
        // retried on the next call.
        long now = level.m_46467_();
        if (royalBannerMode && officer.isBannerOfficer() && now >= nextOfficerVoiceAt
                && GuardVoiceHandler.tryPlayRandomAttackVoice(officer)) {
            nextOfficerVoiceAt = now + RoyalBannerRules.OFFICER_VOICE_COOLDOWN;
        }
    }

    void prepareArena() {
        // Clears arena mounts and any faction or expedition entity in the arena bounds. Unlike
        // dispose, this does not filter by encounter id.
        NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
        for (Entity entity : level.m_6249_(null, arenaBounds(),
                candidate -> candidate instanceof BossFactionEntity || candidate instanceof ExpeditionLegionEntity)) {
            entity.m_146870_();
        }
        // Field blocks are replaced with exactly the set the builder reports placing, so abilities
        // may later break only those.
        fieldBlocks.clear();
        fieldBlocks.addAll(NewKingArenaBuilder.prepare(level, center));
        // A trial starts from a cleared throne collapse with every arena fire put out. They are
        // lit again during the yield scene.
        if (trial) {
            ThroneCollapse.clear(level, center);
            for (int[] ring : EmberThroneField.fires()) {
                NewKingArenaBuilder.light(level, center.m_7918_(ring[0], ring[1], ring[2]), false);
            }
        }
    }

    void setTrial(boolean trial) {
        this.trial = trial;
    }

    /** Rehearsal start phase, or -1 outside a rehearsal. */
    private int rehearsal = -1;
    /**
     * The quench ring starts 30 ticks into VICTORY and grows 1.6 blocks per tick.
     */
    private static final int QUENCH_FROM = 30;
    private static final double QUENCH_SPEED = 1.6;
    /**
     * Static, so it applies to every sandbox encounter at once. It lets a sandbox king always take
     * the major slot.
     */
    static boolean kingOverride;

    void setRehearsal(int phase) {
        // A rehearsal is always a trial. The start phase is clamped to 0..3, so -2 becomes 0 and 7
        // becomes 3.
        this.trial = true;
        this.rehearsal = Mth.m_14045_(phase, 0, 3);
    }

    boolean isRehearsal() {
        return rehearsal >= 0;
    }

    private void beginRehearsal() {
        // With no boss the run cannot rehearse, so it is sent to RESETTING.
        NewKingBossEntity boss = boss();
        if (boss == null) {
            phase = NewKingEncounterPhase.RESETTING;
            return;
        }
        boss.m_21557_(true);
        boss.m_20331_(true);
        // Jumps past the intro and the fight to a yielded lone king. yieldedAt = 0 routes the next
        // tick into tickRehearsal.
        setPhase(NewKingEncounterPhase.LONE_KING);
        yieldedAt = 0;
        LoggerFactory.getLogger(NewKingEncounter.class)
                .info("日不入 rehearsal {} begins (from phase {})", id, rehearsal);
    }

    private boolean tickRehearsal() {
        // The king is pinned at one health, frozen, invulnerable and motionless for the whole
        // rehearsal.
        NewKingBossEntity boss = boss();
        if (boss != null) {
            boss.m_21557_(true);
            boss.m_20331_(true);
            boss.m_21153_(1.0F);
            boss.m_20256_(Vec3.f_82478_);
        }
        // After the return to the ruins, only the closing stretch runs.
        if (homeAt >= 0) {
            return tickRuins();
        }
        if (!siege) {
            for (ServerPlayer p : activePlayers()) {
                // A ten-tick effect at amplifier 4, given again every tick, so it lasts only while
                // this stretch runs.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 4, true, false, false));
            }
            // Until the city plan is done, each tick only counts the wait and, once a second,
            // shows build progress on the action bar.
            if (cityPlan == null || !cityPlan.done()) {
                cityWaitTicks++;
                if (phaseTick % 20 == 0) {
                    for (ServerPlayer p : presentParticipants()) {
                        // The progress fraction is shown as a rounded percentage, so 0.427 becomes
                        // 43, with the elapsed whole seconds beside it.
                        p.m_5661_(Component.m_237110_(
                                "unsetting.fantasyweapons.rehearsal.building",
                                Math.round((cityPlan == null ? 0F : cityPlan.progress()) * 100),
                                phaseTick / 20), true);
                    }
                }
                return true;
            }
            BlockPos origin = UnsettingCityBuilder.origin(slot);
            List<ServerPlayer> all = presentParticipants();
            for (int i = 0; i < all.size(); i++) {
                ServerPlayer p = all.get(i);
                // Players are spread two blocks apart around the origin's x. For three players the
                // offsets are -2, 0 and 2. All start 25 blocks up and 584.5 blocks along z.
                double ex = origin.m_123341_() + 0.5 + (i - (all.size() - 1) / 2.0) * 2.0;
                double ey = origin.m_123342_() + 25;
                double ez = origin.m_123343_() + 588 - 4 + 0.5;
                // place each player on the first free spot above solid ground
                Vec3 seat = standing(new Vec3(ex, ey, ez));
                p.m_8999_(level, seat.f_82479_, seat.f_82480_, seat.f_82481_, 0, 0);
                p.m_20256_(Vec3.f_82478_);
                p.f_19789_ = 0;
            }
            LoggerFactory.getLogger(NewKingEncounter.class)
                    .info("日不入 rehearsal: the city is ready after {} ticks", cityWaitTicks);
            siege = true;
            siegeState = new UnsettingSiege(this, level, origin);
            // The tally is created here if it does not exist yet, so the siege start is stamped
            // with the current game time.
            if (unsettingTally() != null) {
                unsettingTally.siege(level.m_46467_());
            }
            // The siege skips ahead to the stage chosen by the rehearsal phase.
            siegeState.rehearse(rehearsal);
        }
        siegeState.tick();
        // When the siege finale has run UNSETTING_HOME ticks, the party is sent back to the ruins.
        if (siegeState.finaleAge() >= UNSETTING_HOME) {
            returnToRuins(boss);
        }
        return true;
    }

    /** The first spot up to four blocks above the given point where a player fits with ground below. */
    private Vec3 standing(Vec3 want) {
        // Tries nine heights, 0 to 4 blocks in half-block steps. It takes the first height where a
        // 0.6 by 1.79 body box is free and the same box lowered by 0.6 is not, meaning there is
        // ground just below.
        for (double dy = 0; dy <= 4; dy += 0.5) {
            Vec3 at = want.m_82520_(0, dy, 0);
            AABB body = new AABB(at.f_82479_ - 0.3, at.f_82480_ + 0.01, at.f_82481_ - 0.3,
                    at.f_82479_ + 0.3, at.f_82480_ + 1.8, at.f_82481_ + 0.3);
            if (level.m_45772_(body) && !level.m_45772_(body.m_82386_(0, -0.6, 0))) {
                return at;
            }
        }
        // If no height fits, the requested point is returned unchanged.
        return want;
    }

    boolean isTrial() {
        return trial;
    }

    boolean spawnBoss() {
        // The trial is set after spawning, so refreshHealthScaling below can apply the trial
        // health factor.
        NewKingBossEntity boss = NewKingUnitFactory.createBoss(level, id, 1.0);
        if (boss == null) {
            return false;
        }
        Vec3 seat = thronePosition();
        // The boss is seated at the throne, facing yaw 0.
        boss.m_7678_(seat.f_82479_, seat.f_82480_, seat.f_82481_, 0, 0);
        boss.m_5618_(0);
        boss.m_5616_(0);
        boss.setEncounterPhase(phase);
        if (!level.m_7967_(boss)) {
            boss.m_146870_();
            return false;
        }
        bossId = boss.m_20148_();
        boss.setTrial(trial);
        // Sets the scaled maximum health and then drops current health to 1. The intro fills it
        // back up over its length.
        refreshHealthScaling();
        level.m_5594_(null, center, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.8F, 0.72F);
        return true;
    }

    UUID id() {
        return id;
    }

    UUID effectAttempt() {
        return effectAttempt;
    }

    int slot() {
        return slot;
    }

    BlockPos center() {
        return center;
    }

    NewKingEncounterPhase phase() {
        return phase;
    }

    Set<UUID> participantIds() {
        // Returns a copy, so callers cannot change the participant set.
        return Set.copyOf(participants);
    }

    boolean containsParticipant(UUID playerId) {
        return participants.contains(playerId);
    }

    void registerPlayerPlacedBlock(BlockPos position) {
        // Stores an immutable copy so a mutable position passed in cannot change the key later.
        playerPlacedBlocks.add(position.m_7949_());
    }

    boolean removePlayerPlacedBlock(BlockPos position) {
        // Returns whether the position was tracked. Field blocks are not affected.
        return playerPlacedBlocks.remove(position);
    }

    int destroyPlayerPlacedBlocks(Vec3 epicenter, double horizontalRadius, double verticalRadius) {
        // Breaks tracked player blocks and arena field blocks inside the cylinder.
        return destroyNear(epicenter, horizontalRadius, verticalRadius, true);
    }

    int destroyOnlyPlayerPlacedBlocks(Vec3 epicenter, double horizontalRadius, double verticalRadius) {
        // Spares field blocks. Gate reinforcements use this to clear space without damaging the
        // arena.
        return destroyNear(epicenter, horizontalRadius, verticalRadius, false);
    }

    private int destroyNear(Vec3 epicenter, double horizontalRadius, double verticalRadius, boolean includeFieldBlocks) {
        // The horizontal test compares squared distance with the squared radius; the vertical test
        // is a plain distance from the block's center height. With radius 5.5, a block centered 4
        // east and 4 south (32 ≤ 30.25 fails) is spared.
        double horizontal = horizontalRadius * horizontalRadius;
        return destroyPlayerPlacedBlocks(includeFieldBlocks, position -> {
            double dx = position.m_123341_() + 0.5 - epicenter.f_82479_;
            double dz = position.m_123343_() + 0.5 - epicenter.f_82481_;
            return dx * dx + dz * dz <= horizontal
                    && Math.abs(position.m_123342_() + 0.5 - epicenter.f_82480_) <= verticalRadius;
        });
    }

    /** Clears tracked blocks within the capsule drawn by an actual piercing path. */
    int destroyPlayerPlacedBlocksAlong(Vec3 start, Vec3 end, double horizontalRadius, double verticalRadius) {
        // For each block in the bounding box, the block center is projected onto the segment, and
        // the horizontal and vertical distance to that nearest point is tested.
        Vec3 segment = end.m_82546_(start);
        double lengthSquared = segment.m_82556_();
        double radiusSquared = horizontalRadius * horizontalRadius;
        int minX = Mth.m_14107_(Math.min(start.f_82479_, end.f_82479_) - horizontalRadius);
        int maxX = Mth.m_14107_(Math.max(start.f_82479_, end.f_82479_) + horizontalRadius);
        int minY = Mth.m_14107_(Math.min(start.f_82480_, end.f_82480_) - verticalRadius);
        int maxY = Mth.m_14107_(Math.max(start.f_82480_, end.f_82480_) + verticalRadius);
        int minZ = Mth.m_14107_(Math.min(start.f_82481_, end.f_82481_) - horizontalRadius);
        int maxZ = Mth.m_14107_(Math.max(start.f_82481_, end.f_82481_) + horizontalRadius);
        List<BlockPos> matches = new ArrayList<>();
        for (BlockPos position : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            Vec3 blockCenter = Vec3.m_82512_(position);
            // The projection is clamped to 0..1 so the ends of the capsule are rounded. A segment
            // shorter than 0.001 blocks is treated as the start point.
            double amount = lengthSquared < 1.0E-6
                    ? 0.0
                    : Mth.m_14008_(blockCenter.m_82546_(start).m_82526_(segment) / lengthSquared, 0.0, 1.0);
            Vec3 closest = start.m_82549_(segment.m_82490_(amount));
            double dx = blockCenter.f_82479_ - closest.f_82479_;
            double dz = blockCenter.f_82481_ - closest.f_82481_;
            if (dx * dx + dz * dz <= radiusSquared
                    && Math.abs(blockCenter.f_82480_ - closest.f_82480_) <= verticalRadius
                    && (playerPlacedBlocks.contains(position) || fieldBlocks.contains(position))) {
                matches.add(position.m_7949_());
            }
        }
        // Matches are removed from both tracking sets before the blocks are broken.
        return destroyTrackedBlocks(matches);
    }

    private int destroyPlayerPlacedBlocks(boolean includeFieldBlocks, Predicate<BlockPos> selector) {
        List<BlockPos> matches = new ArrayList<>();
        // Field blocks are included only when asked. Matching positions are removed through the
        // iterator while scanning.
        List<Set<BlockPos>> sources = includeFieldBlocks ? List.of(playerPlacedBlocks, fieldBlocks) : List.of(playerPlacedBlocks);
        for (Set<BlockPos> positions : sources) {
            for (Iterator<BlockPos> iterator = positions.iterator(); iterator.hasNext();) {
                BlockPos position = iterator.next();
                if (!selector.test(position)) {
                    continue;
                }
                iterator.remove();
                matches.add(position);
            }
        }
        return destroyBlocks(matches);
    }

    private int destroyTrackedBlocks(Iterable<BlockPos> requestedPositions) {
        List<BlockPos> removedPositions = new ArrayList<>();
        for (BlockPos position : requestedPositions) {
            // The non-short-circuit | removes the position from both sets even when the first
            // removal succeeds.
            if (playerPlacedBlocks.remove(position) | fieldBlocks.remove(position)) {
                removedPositions.add(position.m_7949_());
            }
        }
        return destroyBlocks(removedPositions);
    }

    /** Breaks the blocks without drops; only the first 28 breaks show break particles. */
    private int destroyBlocks(Iterable<BlockPos> requestedPositions) {
        // Returns the number of non-air blocks actually removed. Air positions are skipped and not
        // counted.
        int destroyed = 0;
        int spectacle = 0;
        // Marks these breaks for NewKingArenaEvents while they happen.
        NewKingArenaEvents.quietBreak = level;
        try {
            for (BlockPos position : requestedPositions) {
                BlockState state = level.m_8055_(position);
                if (state.m_60795_()) {
                    continue;
                }
                // Removes the block without drops. Break particles are sent only for the first 28
                // positions to limit the effect packets.
                level.m_7471_(position, false);
                if (spectacle++ < 28) {
                    level.m_46796_(2001, position, Block.m_49956_(state));
                }
                destroyed++;
            }
        } finally {
            NewKingArenaEvents.quietBreak = null;
        }
        return destroyed;
    }

    void addParticipant(ServerPlayer player, Vec3 entrySanctuary) {
        // Re-adding a player clears every exclusion except a pending revive or checkpoint wait,
        // and restores their entry point.
        participants.add(player.m_20148_());
        defeatedParticipants.remove(player.m_20148_());
        disconnectedParticipants.remove(player.m_20148_());
        abandonedParticipants.remove(player.m_20148_());
        entryPoints.put(player.m_20148_(), entrySanctuary);
        targetCacheTick = Long.MIN_VALUE;
        emptyTicks = 0;
        // Throne-above-throne needs a solo party, a hardcore server, malice level 3 or more, and
        // no completed godform piece worn at entry.
        if (lockedParticipantCount == 1 && level.m_7654_().m_7035_()
                && WorldMaliceHandler.getCurrentMaliceLevel() >= 3 && !wearsCompletedGodformArmor(player)) {
            throneAboveThroneEligible.add(player.m_20148_());
        }
    }

    void markDefeated(UUID playerId) {
        // Only participants are marked. A pending revive is cancelled for anyone.
        if (participants.contains(playerId)) {
            defeatedParticipants.add(playerId);
            deathsThisRun.add(playerId);
        }
        pendingRevives.remove(playerId);
        // Target caches are cleared on every state change so monsters stop choosing the player on
        // the next query.
        targetCacheTick = Long.MIN_VALUE;
    }

    void markDisconnected(UUID playerId) {
        if (participants.contains(playerId)) {
            disconnectedParticipants.add(playerId);
        }
        targetCacheTick = Long.MIN_VALUE;
    }

    void markReconnected(UUID playerId) {
        disconnectedParticipants.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    void markAbandoned(UUID playerId) {
        // An abandoned player also loses any pending revive.
        if (participants.contains(playerId)) {
            abandonedParticipants.add(playerId);
        }
        pendingRevives.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    boolean isDefeated(UUID playerId) {
        return defeatedParticipants.contains(playerId);
    }

    boolean canRejoin(UUID playerId) {
        // Disconnected players may rejoin. Defeated or abandoned players may not.
        return participants.contains(playerId) && !defeatedParticipants.contains(playerId) && !abandonedParticipants.contains(playerId);
    }

    boolean isAwaitingRevive(UUID playerId) {
        return pendingRevives.containsKey(playerId);
    }

    boolean inUnsettingCity() {
        // True during the siege, including the moment the siege flag is set but its state is not
        // yet built.
        return siege || siegeState != null;
    }

    boolean walledOff(Vec3 watcher, Vec3 target) {
        return siegeState != null && siegeState.walledOff(watcher, target);
    }

    Vec3 entryPoint(UUID playerId) {
        // inside the city, players come back at the siege's respawn spot
        if (siegeState != null) {
            return siegeState.respawnSpot();
        }
        return entryPoints.getOrDefault(playerId, Vec3.m_82539_(center.m_7918_(0, 0, 28)));
    }

    boolean queueRevive(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // Refused for non-participants, the defeated or abandoned, anyone already waiting, an
        // empty revive pool, and the VICTORY or RESETTING phases.
        if (!participants.contains(playerId)
                || defeatedParticipants.contains(playerId)
                || abandonedParticipants.contains(playerId)
                || pendingRevives.containsKey(playerId)
                || remainingRevives <= 0
                || phase == NewKingEncounterPhase.VICTORY
                || phase == NewKingEncounterPhase.RESETTING) {
            return false;
        }
        // The player's game mode is remembered so the revive can restore it. A spectator is
        // restored as survival instead.
        GameType returnMode = player.f_8941_.m_9290_();
        if (returnMode == GameType.SPECTATOR) {
            returnMode = GameType.SURVIVAL;
        }
        NewKingEncounterManager.rememberReviveMode(player, returnMode);
        deathsThisRun.add(playerId);
        // Using a revive ends solo regalia eligibility, even though the player is not defeated.
        soloRegaliaEligible.remove(playerId);
        if (unsettingTally() != null) {
            unsettingTally.deaths++;
        }
        remainingRevives--;
        // The revive is ready REVIVE_DELAY_TICKS after the current game tick.
        pendingRevives.put(playerId, new PendingRevive(level.m_46467_() + REVIVE_DELAY_TICKS, returnMode));
        targetCacheTick = Long.MIN_VALUE;
        emptyTicks = 0;
        // The player is dismounted, healed, cleared of effects and fire, stopped, and made a
        // spectator while waiting.
        player.m_8127_();
        player.m_21153_(player.m_21233_());
        player.m_21219_();
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.m_143403_(GameType.SPECTATOR);
        // Boss and faction units drop this player as a target at once, rather than waiting for
        // their own checks.
        clearTargetsAgainst(player);
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 90, 5));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("message.fantasyweapons.ember_throne.revive.title")));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237110_("message.fantasyweapons.ember_throne.revive.subtitle", REVIVE_DELAY_TICKS / 20)));
        broadcastReviveStatus(player, "used");
        level.m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 36, 0.65, 0.9, 0.65, 0.035);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12377_.m_203334_(), SoundSource.PLAYERS, 0.9F, 0.72F);
        return true;
    }

    void spendRevivesForCheck() {
        // Empties the shared pool without touching pending revives.
        remainingRevives = 0;
    }

    int lockedParticipantCount() {
        return lockedParticipantCount;
    }

    UnsettingTally unsettingTally() {
        // Created lazily once the run is a trial or has a siege. The start time is the game tick
        // when the encounter began: game time 10000 with encounterTick 600 gives 9400.
        if (unsettingTally == null && (trial || siegeState != null)) {
            unsettingTally = new UnsettingTally(level.m_46467_() - encounterTick);
        }
        return unsettingTally;
    }

    /** Returns the translation key of a refused signal, or null when the signal was used. */
    String unsettingSignal(ServerPlayer player, Vec3 lookDirection) {
        // Without a siege the signal is refused. Only a successful signal is counted in the tally.
        if (siegeState == null) {
            return "item.fantasyweapons.siege_signal.gone";
        }
        String verdict = siegeState.signal(player, lookDirection);
        if (verdict == null && unsettingTally() != null) {
            unsettingTally.signalsUsed++;
        }
        return verdict;
    }

    void unsettingSpear(boolean used) {
        // Spears are tallied only when a tally exists.
        if (unsettingTally() == null) {
            return;
        }
        if (used) {
            unsettingTally.spearsUsed++;
        } else {
            unsettingTally.spearsLeft++;
        }
    }

    boolean isAwaitingCheckpoint(UUID playerId) {
        return awaitingCheckpoint.containsKey(playerId);
    }

    /** In the city, a fall with no revive left waits as a spectator for the next checkpoint. */
    boolean holdForCheckpoint(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // Only during the siege and before the ruins. It refuses the same players queueRevive
        // refuses, plus anyone already waiting.
        if (siegeState == null || homeAt >= 0 || !participants.contains(playerId)
                || defeatedParticipants.contains(playerId)
                || abandonedParticipants.contains(playerId)
                || awaitingCheckpoint.containsKey(playerId)
                || phase == NewKingEncounterPhase.VICTORY || phase == NewKingEncounterPhase.RESETTING) {
            return false;
        }
        // Like queueRevive, the mode to restore is remembered and spectator becomes survival. No
        // shared revive is spent here.
        GameType returnMode = player.f_8941_.m_9290_();
        if (returnMode == GameType.SPECTATOR) {
            returnMode = GameType.SURVIVAL;
        }
        NewKingEncounterManager.rememberReviveMode(player, returnMode);
        deathsThisRun.add(playerId);
        soloRegaliaEligible.remove(playerId);
        // remember the stage of the first fall, so a later stage change brings the fallen back
        if (awaitingCheckpoint.isEmpty()) {
            heldStage = siegeState.stage();
        }
        awaitingCheckpoint.put(playerId, returnMode);
        if (unsettingTally() != null) {
            unsettingTally.deaths++;
        }
        targetCacheTick = Long.MIN_VALUE;
        player.m_8127_();
        player.m_21153_(player.m_21233_());
        player.m_21219_();
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.m_143403_(GameType.SPECTATOR);
        clearTargetsAgainst(player);
        UnsettingSpeech.say(player, "unsetting.fantasyweapons.speaker.book",
                "unsetting.fantasyweapons.checkpoint.waiting", 13484031);
        for (ServerPlayer other : presentParticipants()) {
            if (other != player) {
                UnsettingSpeech.say(List.of(other), "", "unsetting.fantasyweapons.checkpoint.fell",
                        16751752, 0, false, player.m_36316_().getName());
            }
        }
        level.m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                24, 0.6, 0.9, 0.6, 0.03);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                SoundSource.PLAYERS, 0.9F, 0.6F);
        LoggerFactory.getLogger(NewKingEncounter.class)
                .info("日不入 {} falls with no revive left: waits for the checkpoint",
                        player.m_36316_().getName());
        return true;
    }

    /**
     * Handles players waiting for the checkpoint. Returns true while the party is held: either revives are
     * still pending or the whole party is down and the checkpoint beat is running.
     */
    private boolean tickCheckpoint(List<ServerPlayer> awake) {
        // Nothing to hold outside the siege, in the ruins, or with nobody waiting. Any running
        // beat is dropped.
        if (siegeState == null || awaitingCheckpoint.isEmpty() || homeAt >= 0) {
            checkpointAt = -1;
            return false;
        }
        boolean anyoneWaiting = false;
        // Waiting players who are offline or in another level do not count. If none are here, the
        // party is not held.
        for (UUID dead : awaitingCheckpoint.keySet()) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(dead);
            if (p != null && p.m_9236_() == level) {
                anyoneWaiting = true; break;
            }
        }
        if (!anyoneWaiting) {
            checkpointAt = -1;
            return false;
        }
        // While someone is still up, the beat is cancelled. The fallen return as soon as the siege
        // stage has moved past heldStage.
        if (!awake.isEmpty()) {
            checkpointAt = -1;
            if (siegeState.stage() != heldStage) {
                returnFallen(siegeState.respawnSpot());
                UnsettingSpeech.say(presentParticipants(), "",
                        "unsetting.fantasyweapons.checkpoint.rejoin", 16767370);
            }
            return false;
        }
        // With everyone down, a pending revive holds the party without starting the wipe beat.
        if (!pendingRevives.isEmpty()) {
            return true;
        }
        // The first fully wiped tick starts the beat and announces the wipe once.
        if (checkpointAt < 0) {
            checkpointAt = encounterTick;
            UnsettingSpeech.say(presentParticipants(), "unsetting.fantasyweapons.speaker.book",
                    "unsetting.fantasyweapons.checkpoint.wiped", 13484031);
            for (ServerPlayer p : presentParticipants()) {
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.6F, 0.5F);
            }
        }
        // The party is held for CHECKPOINT_BEAT = 70 ticks, 3.5 seconds, before the return.
        if (encounterTick - checkpointAt < CHECKPOINT_BEAT) {
            return true;
        }
        checkpointAt = -1;
        // The stage is read before the return, so a wipe at the throne stage also gets a lamp for
        // the party.
        boolean atDoors = siegeState.stage() == UnsettingSiege.Stage.THRONE;
        Vec3 spot = siegeState.checkpoint();
        // A checkpoint refills the shared revive pool to seven.
        remainingRevives = MAX_SHARED_REVIVES;
        if (unsettingTally() != null) {
            unsettingTally.checkpoints++;
        }
        returnFallen(spot);
        if (atDoors) {
            siegeState.lampForParty();
        }
        UnsettingSpeech.say(presentParticipants(), "unsetting.fantasyweapons.speaker.book",
                atDoors ? "unsetting.fantasyweapons.checkpoint.doors"
                        : "unsetting.fantasyweapons.checkpoint.line", 13484031);
        for (ServerPlayer p : presentParticipants()) {
            level.m_5594_(null, p.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.6F, 0.8F);
        }
        LoggerFactory.getLogger(NewKingEncounter.class)
                .info("日不入 checkpoint: back at {} (doors={}), revives whole", spot, atDoors);
        return false;
    }

    /** Revives the waiting players in rows of three around the given spot. */
    private void returnFallen(Vec3 spot) {
        // The entries are copied first because returned players are removed from the map inside
        // the loop.
        int i = 0;
        for (Map.Entry<UUID, GameType> back : new ArrayList<>(awaitingCheckpoint.entrySet())) {
            ServerPlayer fallen = level.m_7654_().m_6846_().m_11259_(back.getKey());
            // Players who are offline or in another level keep waiting and do not use up a row
            // slot.
            if (fallen == null || fallen.m_9236_() != level) {
                continue;
            }
            awaitingCheckpoint.remove(back.getKey());
            // Three per row, 1.6 blocks apart, with rows stepping 1.6 blocks toward -z. Index 0 is
            // at x-1.6, index 2 at x+1.6, and index 3 starts the next row at x-1.6, z-1.6.
            Vec3 at = siegeState.clearSpot(spot.m_82520_((i % 3 - 1) * 1.6, 0, -(i / 3) * 1.6));
            i++;
            NewKingEncounterManager.reviveParticipant(this, fallen, back.getValue(), at);
        }
        // the next fall anchors at the stage reached now
        heldStage = siegeState.stage();
        targetCacheTick = Long.MIN_VALUE;
    }

    private void clearTargetsAgainst(ServerPlayer player) {
        // Only the king and faction units are cleared. Expedition units keep their targets.
        NewKingBossEntity boss = boss();
        if (boss != null && boss.m_5448_() == player) {
            boss.m_6710_(null);
        }
        for (OldKingdomLegionEntity unit : factionLegionEntities()) {
            if (unit.m_5448_() == player) {
                unit.m_6710_(null);
            }
        }
    }

    private void tickPendingRevives() {
        if (pendingRevives.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        for (Iterator<Map.Entry<UUID, PendingRevive>> iterator = pendingRevives.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<UUID, PendingRevive> entry = iterator.next();
            PendingRevive pending = entry.getValue();
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            // An offline player keeps the pending entry and is revived when seen again after the
            // deadline.
            if (player == null) {
                continue;
            }
            long remaining = pending.readyAt - now;
            if (remaining > 0L) {
                // The countdown shows on whole-second boundaries. (remaining + 19) / 20 rounds up,
                // so 100 ticks shows 5 and 20 shows 1.
                if (remaining % 20L == 0L) {
                    player.m_5661_(Component.m_237110_(
                            "message.fantasyweapons.ember_throne.revive.countdown",
                            (remaining + 19L) / 20L, remainingRevives, MAX_SHARED_REVIVES), true);
                }
                continue;
            }
            // The entry is removed through the iterator before reviving, so the manager call
            // cannot see it as still pending.
            iterator.remove();
            NewKingEncounterManager.reviveParticipant(this, player, pending.returnMode);
            broadcastReviveStatus(player, "returned");
        }
    }

    private void broadcastReviveStatus(ServerPlayer player, String key) {
        // The message carries the player's name and the shared pool, and goes to every online
        // participant, whatever level they are in.
        MutableComponent message = Component.m_237110_(
                "message.fantasyweapons.ember_throne.revive." + key,
                player.m_5446_(), remainingRevives, MAX_SHARED_REVIVES);
        for (UUID participantId : participants) {
            ServerPlayer participant = level.m_7654_().m_6846_().m_11259_(participantId);
            if (participant != null) {
                participant.m_5661_(message, true);
            }
        }
    }

    int remainingRevives() {
        return remainingRevives;
    }

    Set<UUID> activeParticipantIds() {
        // Active means not defeated, disconnected, abandoned, waiting for a revive, or waiting for
        // a checkpoint.
        Set<UUID> active = new HashSet<>(participants);
        active.removeAll(defeatedParticipants);
        active.removeAll(disconnectedParticipants);
        active.removeAll(abandonedParticipants);
        active.removeAll(pendingRevives.keySet());
        active.removeAll(awaitingCheckpoint.keySet());
        return active;
    }

    void recordContribution(UUID playerId) {
        if (participants.contains(playerId)) {
            contributors.add(playerId);
        }
    }

    void recordContributionFrom(LivingEntity source) {
        // A player is credited directly. Any other source is credited to its owner, if
        // NewKingCombatRules finds one.
        if (source instanceof ServerPlayer player) {
            recordContribution(player.m_20148_());
        } else {
            NewKingCombatRules.ownerId(source).ifPresent(this::recordContribution);
        }
    }

    Optional<UUID> creditedParticipantId(LivingEntity source) {
        // Returns a participant's id only. Owners who are not participants get an empty result.
        UUID playerId = source instanceof ServerPlayer player ? player.m_20148_() : NewKingCombatRules.ownerId(source).orElse(null);
        return playerId == null || !participants.contains(playerId) ? Optional.empty() : Optional.of(playerId);
    }

    NewKingBossEntity boss() {
        return (bossId == null ? null : level.m_8791_(bossId)) instanceof NewKingBossEntity boss ? boss : null;
    }

    OldKingdomLegionEntity champion(OldKingdomLegionKind kind) {
        // Returns only a living champion of the recorded id, so a dead body still in the level
        // counts as none.
        UUID championId = champions.get(kind);
        return (championId == null ? null : level.m_8791_(championId)) instanceof OldKingdomLegionEntity champion
                && champion.m_6084_() ? champion : null;
    }

    boolean isGateOpen(OldKingdomLegionKind kind) {
        // A gate is usable only while its flag is open and its champion lives.
        return gates.getOrDefault(kind, false) && champion(kind) != null;
    }

    int livingSoldierCount(OldKingdomLegionKind kind) {
        // Reads the per-tick cache, so these counts leave out champions, banner officers and
        // witnesses.
        refreshFactionCache();
        return factionSoldierCounts.getOrDefault(kind, 0);
    }

    int totalLivingSoldiers() {
        refreshFactionCache();
        return factionSoldierTotal;
    }

    int livingChampionCount() {
        // Rechecks each kind through champion(), so the count matches living entities rather than
        // the map size.
        int count = 0;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (champion(kind) != null) {
                count++;
            }
        }
        return count;
    }

    List<ServerPlayer> activePlayers() {
        // Narrows the active ids to players online, in this level, alive and not spectating.
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID participantId : activeParticipantIds()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participantId);
            if (player != null && player.m_9236_() == level && player.m_6084_() && !player.m_5833_()) {
                result.add(player);
            }
        }
        return result;
    }

    boolean tick() {
        // Sandbox squads use their own short tick and never reach the checks below.
        if (sandbox) {
            return tickSandbox();
        }
        encounterTick++;
        phaseTick++;
        // A trial builds the city from the first tick, long before the yield, and ends the run if
        // the build throws.
        if (trial && !tickCityPreparation()) {
            return false;
        }
        // Eligibility and entity checks run before the wave, revive and line queues, so those see
        // pruned state.
        updateSoloRegaliaEligibility();
        updateThroneAboveThroneEligibility();
        validateEntities();
        tickPendingWaves();
        tickPendingRevives();
        tickPendingRoyalLines();
        tickExpeditionForces();
        List<ServerPlayer> active = activePlayers();
        // The checkpoint may have revived players this tick, so the active list is rebuilt when it
        // reports holding.
        boolean holding = tickCheckpoint(active);
        if (holding) {
            active = activePlayers();
        }
        if (active.isEmpty() && phase != NewKingEncounterPhase.VICTORY) {
            // An empty arena ends the run after RESET_EMPTY_TICKS ticks, but not while revives are
            // pending or the checkpoint is holding.
            if (pendingRevives.isEmpty() && !holding && ++emptyTicks >= NewKingArena.RESET_EMPTY_TICKS) {
                return false;
            }
        } else {
            emptyTicks = 0;
        }

        switch (phase) {
            case INTRO -> {
                // The intro branch starts a rehearsal, plays the trial opening, or plays the
                // normal three-army intro.
                if (rehearsal >= 0) {
                    beginRehearsal();
                } else if (trial) {
                    tickTrialIntro();
                } else {
                    tickIntro();
                }
            }
            case THREE_ARMIES, THRONE_UNSTEADY -> {
                // Both army phases keep reinforcing the legions and the expedition while the
                // director runs combat.
                tickAutomaticReinforcement();
                tickExpeditionReinforcements();
                NewKingBattleDirector.tick(this);
            }
            case LONE_KING -> {
                // After a trial yield the king no longer fights. A false result from the scene
                // ends the run.
                if (trial && yieldedAt >= 0) {
                    boolean alive = rehearsal >= 0 ? tickRehearsal() : tickTrialYield();
                    if (!alive) return false;
                } else {
                    NewKingBattleDirector.tick(this);
                    // A trial king that has not yet yielded speaks a line at each health
                    // threshold.
                    if (trial) {
                        tickTrialLines();
                    }
                }
            }
            case LONE_KING_TRANSITION -> tickLoneKingTransition();
            case VICTORY -> {
                // Rewards are paid once. The flag inside issueRewards keeps later VICTORY ticks
                // from paying again.
                if (!rewardIssued) {
                    issueRewards();
                }
                if (!sandbox && !practice) {
                    quenchFires(phaseTick);
                }
                if (phaseTick >= VICTORY_TICKS) {
                    return false;
                }
            }
            case RESETTING -> {
                return false;
            }
        }

        syncBossState();
        // The boundary is not enforced while the party is in the city.
        if (!siege) {
            enforceBoundary();
        }
        return true;
    }

    /** After the victory, puts the arena fires out in a ring that grows outward from the center. */
    private void quenchFires(int age) {
        // Before tick 30 of VICTORY nothing is quenched.
        if (age < QUENCH_FROM) {
            return;
        }
        // At age 80 the radius is 1.6 × 50 = 80, so every fire within 80 blocks horizontally of
        // the center is put out.
        double radius = QUENCH_SPEED * (age - QUENCH_FROM);
        for (int[] fire : EmberThroneField.fires()) {
            if (Math.hypot(fire[0], fire[2]) > radius) {
                break;   // fires are ordered nearest-first, so none further on is inside the ring
            }
            BlockPos at = center.m_7918_(fire[0], fire[1], fire[2]);
            // Sound and smoke play only when the light call returns true for that fire.
            if (NewKingArenaBuilder.light(level, at, false)) {
                level.m_5594_(null, at, SoundEvents.f_11914_, SoundSource.BLOCKS, 1.4F, 0.6F);
                level.m_8767_(ParticleTypes.f_123755_, at.m_123341_() + 0.5, at.m_123342_() + 0.6,
                        at.m_123343_() + 0.5, 8, 0.25, 0.2, 0.25, 0.02);
            }
        }
    }

    /** The trial opening: the witnesses appear, the king wakes and speaks, then the lone king fight begins. */
    private void tickTrialIntro() {
        NewKingBossEntity boss = boss();
        // Without a boss the trial cannot continue, so the run resets.
        if (boss == null) {
            phase = NewKingEncounterPhase.RESETTING;
            return;
        }
        boss.m_21557_(true);
        boss.m_20331_(true);
        // Witnesses appear on the first intro tick only.
        if (phaseTick == 1) {
            spawnWitnesses();
        }
        float t = Mth.m_14036_(phaseTick / (float) TRIAL_INTRO_TICKS, 0.0F, 1.0F);
        // Shown health follows a smoothstep from 1 to full. At tick 115, t = 0.5 gives half the
        // way, and at t = 0.25 the factor is 0.15625.
        boss.m_21153_(Math.min(boss.m_21233_(), 1.0F + (boss.m_21233_() - 1.0F) * (t * t * (3.0F - 2.0F * t))));
        renderBossAwakening(boss, t, TRIAL_INTRO_TICKS);
        for (ServerPlayer p : activePlayers()) {
            p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 4, true, false, false));
        }
        // The four opening lines are fixed to ticks 20, 78, 124 and 184.
        if (phaseTick == 20) trialLine("unsetting.fantasyweapons.trial.open.0");
        if (phaseTick == 78) trialLine("unsetting.fantasyweapons.trial.open.1");
        if (phaseTick == 124) trialLine("unsetting.fantasyweapons.trial.open.2");
        if (phaseTick == 184) trialLine("unsetting.fantasyweapons.trial.open.3");
        // At the end the king is restored, freed and made vulnerable, and LONE_KING starts at
        // once. The three-army fight is skipped.
        if (phaseTick >= TRIAL_INTRO_TICKS) {
            boss.m_21153_(boss.m_21233_());
            boss.m_21557_(false);
            boss.m_20331_(false);
            setPhase(NewKingEncounterPhase.LONE_KING);
            NewKingWarStompAbility.enterLoneKing(boss, level.m_46467_());
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12377_.m_203334_(), SoundSource.HOSTILE, 2.0F, 0.55F);
        }
    }

    /** Places one frozen, silent champion of each kind partway between the center and its gate. */
    private void spawnWitnesses() {
        // Each witness stands 0.42 of the way from the center to its gate. The JINJUN gate lies 32
        // blocks north, so its witness stands about 13.4 blocks north.
        Vec3 seat = Vec3.m_82539_(center);
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity witness = NewKingUnitFactory.createLegionMember(level, id, kind, true, 1.0);
            if (witness == null) {
                continue;
            }
            Vec3 post = seat.m_82549_(gatePosition(kind).m_82546_(seat).m_82490_(0.42));
            // The facing is the yaw from the post back to the center. atan2 in degrees minus 90
            // matches the game's yaw, so facing +z gives 90 − 90 = 0.
            float yaw = (float) (Mth.m_14136_(seat.f_82481_ - post.f_82481_, seat.f_82479_ - post.f_82479_) * 57.2957763671875) - 90.0F;
            witness.m_7678_(post.f_82479_, post.f_82480_, post.f_82481_, yaw, 0.0F);
            witness.m_5618_(yaw);
            witness.m_5616_(yaw);
            // Witnesses are frozen, invulnerable and silent. The faction cache leaves them out, so
            // they never count as soldiers.
            witness.makeWitness();
            witness.m_21557_(true);
            witness.m_20331_(true);
            witness.m_20225_(true);
            if (level.m_7967_(witness)) {
                witnesses.add(witness.m_20148_());
            } else {
                witness.m_146870_();
            }
        }
        // Forces the next faction query to see the new units.
        factionCacheTick = Long.MIN_VALUE;
    }

    private void trialLine(String key) {
        UnsettingSpeech.say(presentParticipants(), "unsetting.fantasyweapons.speaker.lone_king",
                key, 14926458);
    }

    /** The king's lines at 75%, 50% and 25% health, each once. */
    private void tickTrialLines() {
        NewKingBossEntity boss = boss();
        // A missing boss or zero maximum health would make the fraction meaningless, so no line is
        // checked.
        if (boss == null || boss.m_21233_() <= 0.0F) {
            return;
        }
        float fraction = boss.m_21223_() / boss.m_21233_();
        float[] thresholds = { 0.75F, 0.50F, 0.25F };
        for (int i = 0; i < thresholds.length; i++) {
            // Thresholds are checked in order. A line already spoken is skipped, and so is a
            // threshold the health is still above.
            if ((trialLines & (1 << i)) != 0 || fraction > thresholds[i]) {
                continue;
            }
            trialLines |= 1 << i;
            trialLine("unsetting.fantasyweapons.trial.line." + i);
            // If one hit drops the king from 80% to 20%, the three lines play on three ticks in a
            // row instead of together.
            break;  // one line per tick
        }
    }

    /** The king yields in the trial: he is frozen at one health, his abilities stop, and the yield scene starts. */
    void onTrialYield(NewKingBossEntity boss) {
        // The yield happens once, only in a trial's lone king phase.
        if (!trial || yieldedAt >= 0 || phase != NewKingEncounterPhase.LONE_KING) {
            return;
        }
        // The scene clock starts at the current phaseTick. tickTrialYield measures every scene
        // timing from here.
        yieldedAt = phaseTick;
        boss.m_21153_(1.0F);
        boss.m_21557_(true);
        boss.m_20331_(true);
        boss.m_6710_(null);
        boss.m_21573_().m_26573_();
        boss.m_20256_(Vec3.f_82478_);
        // Ongoing and queued ability casts and pending royal lines are dropped so nothing fires
        // during the scene.
        NewKingAbilityRuntime.cancelEncounter(id);
        LoneKingAbilityDirector.cancel(id);
        pendingRoyalLines.clear();
        // the scene looks toward the party's average position
        Vec3 at = Vec3.f_82478_;
        List<ServerPlayer> all = presentParticipants();
        for (ServerPlayer p : all) {
            at = at.m_82549_(p.m_20182_());
        }
        // The scene camera aims at the party's average position, or 6 blocks south of the king
        // when nobody is present.
        at = all.isEmpty()
                ? boss.m_20182_().m_82520_(0, 0, 6)
                : at.m_82490_(1.0 / all.size());
        UsurperScenePacket preludeEnd = new UsurperScenePacket(UsurperScenePacket.PRELUDE_END, boss.m_20182_(), at);
        for (ServerPlayer p : all) {
            ModMessages.sendToPlayer(preludeEnd, p);
        }
    }

    /** Builds the city a bounded number of blocks per tick. Returns false when the build failed. */
    private boolean tickCityPreparation() {
        // The plan is created lazily on the first trial tick, and the attempt is registered for
        // this slot and id.
        if (cityPlan == null) {
            UnsettingAttempt.begin(level, slot, id);
            cityPlan = UnsettingCityBuilder.plan(level, UnsettingCityBuilder.origin(slot));
            LoggerFactory.getLogger(NewKingEncounter.class)
                    .info("CITY PREPARE slot={} phase={} encounterTick={}", slot, phase, encounterTick);
        }
        if (!cityPlan.done()) {
            // Each tick places up to 9000 blocks. A failure is logged and ends the run through
            // RESETTING.
            try {
                cityPlan.place(CITY_BLOCKS_A_TICK);
            } catch (RuntimeException exception) {
                LoggerFactory.getLogger(NewKingEncounter.class)
                        .error("City reconciliation failed for slot " + slot, exception);
                phase = NewKingEncounterPhase.RESETTING;
                return false;
            }
        }
        return true;
    }

    /** The yield scene: the throne is rebuilt, the party is moved into the city once it is built, and the siege runs. */
    private boolean tickTrialYield() {
        NewKingBossEntity boss = boss();
        // age counts ticks since the yield. Pausing the scene pushes yieldedAt forward, which
        // keeps age fixed.
        int age = phaseTick - yieldedAt;
        if (boss != null) {
            boss.m_21557_(true);
            boss.m_20331_(true);
            boss.m_21153_(1.0F);
            boss.m_20256_(Vec3.f_82478_);
        }
        if (homeAt >= 0) {
            return tickRuins();
        }
        if (!siege) {
            for (ServerPlayer p : activePlayers()) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 4, true, false, false));
            }
        }
        // rebuild the throne and light the fires from the rim inward
        if (age >= TRIAL_REBUILD_FROM && age <= TRIAL_REBUILD_TO) {
            // k runs from 0 at age 458 to 1 at age 618. The lighting line shrinks from 120 to 0,
            // so at k = 0.5 every fire 60 blocks or more from the center is lit.
            float k = (age - TRIAL_REBUILD_FROM) / (float) (TRIAL_REBUILD_TO - TRIAL_REBUILD_FROM);
            ThroneCollapse.rebuild(level, center, k);
            double line = (1F - k) * 120;
            for (int[] ring : EmberThroneField.fires()) {
                if (Math.hypot(ring[0], ring[2]) >= line) {
                    NewKingArenaBuilder.light(level, center.m_7918_(ring[0], ring[1], ring[2]), true);
                }
            }
        }
        // At age 168 every present player gets the rewind-hold scene.
        if (age == TRIAL_PRELUDE) {
            for (ServerPlayer p : presentParticipants()) {
                ModMessages.sendToPlayer(new UsurperScenePacket(UsurperScenePacket.REWIND_HOLD, Vec3.f_82478_, Vec3.f_82478_), p);
            }
        }
        // From age 638 the scene is held while the city is unfinished. phaseTick and yieldedAt
        // both advance, so age stays at 638.
        if (age >= TRIAL_CITY_BUILD && !siege
                && (cityPlan == null || !cityPlan.done())) {
            cityWaitTicks++;
            yieldedAt++;   // hold the scene clock until the city is built
            return true;
        }
        // Sent only on the tick age is 638 and the city is done, whether that tick came on time or
        // after a wait.
        if (age == TRIAL_CITY_BUILD) {
            for (ServerPlayer p : presentParticipants()) {
                ModMessages.sendToPlayer(new UsurperScenePacket(UsurperScenePacket.REWIND_READY, Vec3.f_82478_, Vec3.f_82478_), p);
            }
        }
        // At age 720 the city log records the wait and build time, and the party is placed 5.5
        // blocks north of the origin, two blocks apart in x.
        if (age == TRIAL_CITY_ARRIVE) {
            LoggerFactory.getLogger(NewKingEncounter.class).info(
                    "CITY READY slot={} extraWhiteWaitTicks={} preparationTicks={}",
                    slot, cityWaitTicks, cityPlan.elapsedTicks());
            BlockPos origin = UnsettingCityBuilder.origin(slot);
            List<ServerPlayer> all = presentParticipants();
            for (int i = 0; i < all.size(); i++) {
                ServerPlayer p = all.get(i);
                double dx = origin.m_123341_() + 0.5 + (i - (all.size() - 1) / 2.0) * 2.0;
                p.m_8999_(level, dx, origin.m_123342_(), origin.m_123343_() - 14 + 8.5,
                        0, -4);
                p.m_20256_(Vec3.f_82478_);
            }
            siege = true;
            siegeState = new UnsettingSiege(this, level, origin);
            if (unsettingTally() != null) {
                unsettingTally.siege(level.m_46467_());
            }
        }
        // The siege begins ticking 30 ticks after arrival, at age 750.
        if (siegeState != null && age >= TRIAL_CITY_ARRIVE + 30) {
            siegeState.tick();
        }
        if (siegeState != null && siegeState.finaleAge() >= UNSETTING_HOME) {
            returnToRuins(boss);
        }
        if (siege || homeAt >= 0) {
            return true;
        }
        // Before the siege this stays true until the scene length is reached. After that, only the
        // siege or the ruins keep the run alive.
        return age < TRIAL_SCENE_TICKS;
    }

    /** Ends the siege and brings the party back to the ruins in front of the king. */
    private void returnToRuins(NewKingBossEntity boss) {
        // From here on the yield and rehearsal paths call tickRuins instead.
        homeAt = phaseTick;
        if (unsettingTally() != null) {
            // The tally closes with how many legion units stood at the end and the current game
            // time.
            unsettingTally.legionAlive = siegeState.legionStanding();
            unsettingTally.end(level.m_46467_());
        }
        // players still waiting for a checkpoint get their game mode back first
        for (Map.Entry<UUID, GameType> held : new ArrayList<>(awaitingCheckpoint.entrySet())) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(held.getKey());
            if (p != null && p.m_9236_() == level) {
                p.m_143403_(held.getValue());
                NewKingEncounterManager.clearReviveMode(p);
            }
        }
        awaitingCheckpoint.clear();
        // The siege is disposed before the ruins are reset, and the arena fires are put out again.
        siegeState.dispose();
        siegeState = null;
        siege = false;
        ThroneCollapse.clear(level, center);
        for (int[] ring : EmberThroneField.fires()) {
            NewKingArenaBuilder.light(level, center.m_7918_(ring[0], ring[1], ring[2]), false);
        }
        Vec3 stand = boss != null ? boss.m_20182_() : thronePosition();
        Vec3 sceneEnd = stand.m_82520_(0, 0, 7);
        List<ServerPlayer> party = presentParticipants();
        for (int i = 0; i < party.size(); i++) {
            ServerPlayer player = party.get(i);
            // Players stand in lanes two blocks apart, centered on the king. Three players get
            // lanes -1, 0 and 1, so x offsets -2, 0 and 2, at 7.6, 7 and 7.6 blocks south.
            double lane = i - (party.size() - 1) / 2.0;
            double homeX = stand.f_82479_ + lane * 2.0;
            // outer lanes stand a little further back
            double homeZ = sceneEnd.f_82481_ + Math.abs(lane) * 0.6;
            // The height comes from the surface heightmap, so players land on top of the ruins.
            // Yaw 180 faces north toward the king.
            int homeY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.m_14107_(homeX), Mth.m_14107_(homeZ));
            player.m_8999_(level, homeX, homeY, homeZ, 180.0F, 8.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            // outside a rehearsal, a player whose lamp could not be settled gets a dark lamp
            if (!IthelLampItem.settle(player) && rehearsal < 0) {
                EmberThroneRewardService.giveSafely(player, IthelLampItem.dark());
            }
        }
        UsurperScenePacket ended = new UsurperScenePacket(UsurperScenePacket.HOME, stand, sceneEnd);
        for (ServerPlayer player : party) {
            ModMessages.sendToPlayer(ended, player);
        }
        LoggerFactory.getLogger(NewKingEncounter.class)
                .info("日不入: the party is back in the ruins ({} of them)", party.size());
    }

    /** The closing stretch in the ruins: records the clear, shows the tally page, then ends. */
    private boolean tickRuins() {
        // The closing stretch runs on the same slowing effect and ends at age 454.
        int age = phaseTick - homeAt;
        for (ServerPlayer player : activePlayers()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 4, true, false, false));
        }
        // At age 314 the clear is recorded, or reported for a rehearsal, and each present player
        // gets a tally page sized to the party.
        if (age == RUINS_RECORD) {
            // a rehearsal only reports that it is done; a real run records the clear
            if (rehearsal >= 0) {
                for (ServerPlayer player : presentParticipants()) {
                    player.m_213846_(Component.m_237115_("unsetting.fantasyweapons.rehearsal.done"));
                }
            } else {
                recordUnsetting();
            }
            if (unsettingTally() != null) {
                List<ServerPlayer> seers = presentParticipants();
                for (ServerPlayer seer : seers) {
                    ModMessages.sendToPlayer(unsettingTally.page(seer, seers.size(), rehearsal >= 0), seer);
                }
            }
        }
        return age < RUINS_END;
    }

    /** Awards the first-clear advancement, titles and rewards to every present participant. */
    private void recordUnsetting() {
        // Only players present at this moment receive the advancement, the title refresh, ten
        // coins and ten seals.
        List<ServerPlayer> party = presentParticipants();
        for (ServerPlayer member : party) {
            AdvancementHelper.awardAdvancementPath(member, "boss_battles/unsetting_first_clear");
            PlayerTitleService.refresh(member, true);
            EmberThroneRewardService.giveSafely(member, new ItemStack(MyMod.OLD_KINGDOM_COIN.get(), 10));
            EmberThroneRewardService.giveSafely(member, new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), 10));
            member.m_213846_(Component.m_237115_("unsetting.fantasyweapons.home.closed")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            member.m_213846_(Component.m_237115_("unsetting.fantasyweapons.home.cleared")
                    .m_130940_(ChatFormatting.GOLD));
        }
        level.m_5594_(null, center, SoundEvents.f_11713_, SoundSource.PLAYERS, 2.0F, 0.6F);
        LoggerFactory.getLogger(NewKingEncounter.class)
                .info("日不入 cleared by {}", party.stream().map(p -> p.m_36316_().getName()).toList());
    }

    void hurrySiege() {
        // Does nothing outside the siege.
        if (siegeState != null) {
            siegeState.hurry();
        }
    }

    boolean redirectToColossus(ServerPlayer striker, float yaw) {
        return siegeState != null && siegeState.redirectToColossus(striker, yaw);
    }

    NewKingEncounterManager.FinalFightProgress finalFightProgress() {
        return siegeState == null ? null : siegeState.finalFightProgress();
    }

    int cityWhiteWaitTicks() {
        return cityWaitTicks;
    }

    void failSiege() {
        // Takes effect on the next tick, which returns false from the RESETTING branch.
        phase = NewKingEncounterPhase.RESETTING;
    }

    /**
     * Whether a unit may exist here. During the siege the siege decides; outside it, siege-controlled units
     * and units owned by the Unsetting are refused.
     */
    boolean acceptSiegeUnit(Entity entity) {
        // With a running siege the siege decides. With the siege flag set but no state yet,
        // anything is accepted.
        if (siegeState != null) {
            return siegeState.acceptUnit(entity);
        }
        if (siege) {
            return true;
        }
        // Outside the city, siege-side legion units, siege-controlled expedition units, siege
        // knights and anything tagged with the Unsetting owner key are refused.
        return !(entity instanceof OldKingdomLegionEntity legion && legion.siegeSide() != 0)
                && !(entity instanceof ExpeditionLegionEntity expedition && expedition.isSiegeControlled())
                && !(entity instanceof GentlemanKnightEntity knight && knight.siegeKnight())
                && !entity.getPersistentData().m_128403_("fantasyweapons:unsetting_owner");
    }

    private void tickIntro() {
        // Without a boss the intro cannot run, so the run resets.
        NewKingBossEntity boss = boss();
        if (boss == null) {
            phase = NewKingEncounterPhase.RESETTING;
            return;
        }
        // The address is chosen once, on the first tick, and decides the intro length for the rest
        // of the intro.
        if (phaseTick == 1) {
            openingAddressKey = selectOpeningAddress();
            telescopeOpening = openingAddressKey.equals(
                    "message.fantasyweapons.new_king.address.telescope.first"
            );
        }
        int introEndTick = telescopeOpening ? TELESCOPE_INTRO_END_TICK : INTRO_END_TICK;

        // The king and every faction unit are kept frozen, invulnerable and without targets for
        // the whole intro.
        boss.m_21557_(true);
        boss.m_20331_(true);
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            legion.m_21557_(true);
            legion.m_20331_(true);
            legion.m_6710_(null);
            legion.m_21573_().m_26573_();
        }

        // The same smoothstep as the trial. Health climbs from 1 to full by introEndTick, 140 or
        // 210 ticks.
        float progress = Mth.m_14036_((float) phaseTick / introEndTick, 0.0F, 1.0F);
        float eased = progress * progress * (3.0F - 2.0F * progress);
        float displayedHealth = 1.0F + (boss.m_21233_() - 1.0F) * eased;
        boss.m_21153_(Math.min(boss.m_21233_(), displayedHealth));
        renderBossAwakening(boss, progress, introEndTick);

        for (ServerPlayer player : activePlayers()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 4, true, false, false));
        }
        // The telescope opening skips this title and plays its own two lines later.
        if (!telescopeOpening && phaseTick == 16) {
            broadcastOpeningAddress();
        }
        // The three armies arrive 40 ticks apart, at ticks 20, 60 and 100.
        if (phaseTick == 20) {
            spawnOpeningArmy(OldKingdomLegionKind.JINJUN);
        }
        if (phaseTick == 60) {
            spawnOpeningArmy(OldKingdomLegionKind.YUESHEN);
        }
        if (phaseTick == 100) {
            spawnOpeningArmy(OldKingdomLegionKind.HUGUAN);
        }
        if (telescopeOpening) {
            tickTelescopeOpening(boss);
        }

        if (phaseTick >= introEndTick) {
            boss.m_21153_(boss.m_21233_());
            setPhase(NewKingEncounterPhase.THREE_ARMIES);
            // The first automatic wave is timed from the soldier count at the end of the intro.
            automaticReinforcementInterval = RoyalBannerRules.interval(royalBannerMode, totalLivingSoldiers());
            nextAutomaticReinforcementAt = level.m_46467_() + automaticReinforcementInterval;
            // The first expedition squad is due 600 ticks after combat starts, with its prelude
            // counting down toward it.
            nextExpeditionReinforcementAt = level.m_46467_() + EXPEDITION_FIRST_WAVE_TICKS;
            expeditionKillProgress = 0;
            expeditionFirstWaveArrived = false;
            expeditionPreludeCanceled = false;
            expeditionPreludeAnnounced = false;
            expeditionMarchAnnounced = false;
            // One random direction in [0, 2π) is fixed for the first squad's prelude and arrival.
            expeditionApproachAngle = level.m_213780_().m_188500_() * ((float) Math.PI * 2.0F);
            // The full narrative plays if anyone present has not cleared the Ember Throne yet.
            expeditionUsesFullNarrative = presentParticipants().stream()
                    .anyMatch(player -> !AdvancementHelper.hasAdvancementPath(player, "boss_battles/ember_throne_first_clear"));
            boss.m_21557_(false);
            boss.m_20331_(false);
            // The timer starts only now, so the intro does not count toward run times.
            startCombatTimer();
            for (OldKingdomLegionEntity legion : factionLegionEntities()) {
                legion.m_21557_(false);
                legion.m_20331_(false);
            }
            level.m_5594_(null, center, SoundEvents.f_11894_, SoundSource.HOSTILE, 1.4F, 0.72F);
        }
    }

    private static boolean hasLilithTelescope(ServerPlayer player) {
        // Only the main inventory list is searched. Armor and offhand slots are not checked.
        return player.m_150109_().f_35974_.stream()
                .anyMatch(stack -> stack.m_150930_(MyMod.LILITH_TELESCOPE.get()));
    }

    private String selectOpeningAddress() {
        // Royal banner mode always uses its own address.
        if (royalBannerMode) {
            return "message.fantasyweapons.new_king.address.royal_banner";
        }
        List<String> candidates = new ArrayList<>();
        // Each active player adds one candidate by priority: king set, godform, ascension,
        // starlight set, else challenger. A telescope carrier adds a second, telescope candidate.
        for (ServerPlayer player : activePlayers()) {
            if (KingsFullSetBonusHandler.isWearingFullKingsSet(player)) {
                candidates.add("message.fantasyweapons.new_king.address.king");
            } else if (GodformHandler.isGodified(player)) {
                candidates.add("message.fantasyweapons.new_king.address.god");
            } else if (YingJieAscension.isAscended(player)) {
                candidates.add("message.fantasyweapons.new_king.address.immortal");
            } else if (isWearingFullStarlightSet(player)) {
                candidates.add("message.fantasyweapons.new_king.address.starlight");
            } else {
                candidates.add("message.fantasyweapons.new_king.address.challenger");
            }
            if (hasLilithTelescope(player)) {
                candidates.add("message.fantasyweapons.new_king.address.telescope.first");
            }
        }
        if (candidates.isEmpty()) {
            return "message.fantasyweapons.new_king.address.challenger";
        }
        // The pick is uniform over all candidates. Two players, one with a telescope, give three
        // candidates and a one-in-three telescope opening.
        return candidates.get(level.m_213780_().m_188503_(candidates.size()));
    }

    private static boolean isWearingFullStarlightSet(ServerPlayer player) {
        NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
        // Armor slots run from feet at index 0 to head at index 3, so all four Starlight pieces
        // must be in their own slots.
        return armor.get(3).m_150930_(MyMod.STARLIGHT_CROWN.get())
                && armor.get(2).m_150930_(MyMod.STARLIGHT_CHESTPLATE.get())
                && armor.get(1).m_150930_(MyMod.STARLIGHT_LEGGINGS.get())
                && armor.get(0).m_150930_(MyMod.STARLIGHT_BOOTS.get());
    }

    private void broadcastOpeningAddress() {
        // A blank key means nothing is broadcast.
        if (openingAddressKey.isBlank()) {
            return;
        }

        MutableComponent message = Component.m_237115_(openingAddressKey)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC);
        for (ServerPlayer player : activePlayers()) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 76, 18));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(message));
            // Royal banner runs also explain the banner rule in chat to each active player.
            if (royalBannerMode) {
                player.m_213846_(Component.m_237115_("message.fantasyweapons.new_king.royal_banner.rule")
                        .m_130940_(ChatFormatting.WHITE));
            }
        }
        level.m_5594_(null, center, SoundEvents.f_11880_, SoundSource.HOSTILE, 0.65F, 0.62F);
    }

    private void broadcastRoyalLine(String key, int fadeIn, int stay, int fadeOut) {
        // Royal lines go to all present participants, including spectators and players waiting for
        // a revive.
        MutableComponent message = Component.m_237115_(key)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer player : presentParticipants()) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(message));
        }
    }

    private void broadcastExpeditionLine(String key, ExpeditionDialoguePacket.Channel channel,
                                         ExpeditionDialoguePacket.Speaker speaker,
                                         int fadeIn, int stay, int fadeOut) {
        // One packet is built and sent to every present participant, who shows it on their own
        // dialogue channel.
        ExpeditionDialoguePacket packet = new ExpeditionDialoguePacket(
                channel, speaker, Component.m_237115_(key), fadeIn, stay, fadeOut
        );
        for (ServerPlayer player : presentParticipants()) {
            ModMessages.sendToPlayer(packet, player);
        }
    }

    List<ServerPlayer> presentParticipants() {
        // Present means a participant who is neither abandoned nor disconnected and is online in
        // this level. Defeated and spectating players count.
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID participantId : participants) {
            if (abandonedParticipants.contains(participantId) || disconnectedParticipants.contains(participantId)) {
                continue;
            }
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participantId);
            if (player != null && player.m_9236_() == level) {
                result.add(player);
            }
        }
        return result;
    }

    private void queueRoyalLine(String translationKey, int delayTicks, int fadeIn, int stay, int fadeOut) {
        // Negative delays are clamped to zero, so the line shows on the next pending-line tick.
        pendingRoyalLines.add(new PendingRoyalLine(translationKey,
                level.m_46467_() + Math.max(0, delayTicks), fadeIn, stay, fadeOut, false,
                ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.NONE));
    }

    private void queueExpeditionLine(String translationKey, int delayTicks,
                                     ExpeditionDialoguePacket.Channel channel,
                                     ExpeditionDialoguePacket.Speaker speaker,
                                     int fadeIn, int stay, int fadeOut) {
        pendingRoyalLines.add(new PendingRoyalLine(translationKey,
                level.m_46467_() + Math.max(0, delayTicks), fadeIn, stay, fadeOut,
                true, channel, speaker));
    }

    private void tickPendingRoyalLines() {
        long now = level.m_46467_();
        // Every due line shows in list order on the same tick, and each is removed after it is
        // sent.
        for (Iterator<PendingRoyalLine> iterator = pendingRoyalLines.iterator(); iterator.hasNext();) {
            PendingRoyalLine line = iterator.next();
            if (now < line.showAt()) {
                continue;
            }
            if (line.expedition()) {
                broadcastExpeditionLine(line.translationKey(), line.channel(), line.speaker(),
                        line.fadeIn(), line.stay(), line.fadeOut());
            } else {
                broadcastRoyalLine(line.translationKey(),
                        line.fadeIn(), line.stay(), line.fadeOut());
            }
            iterator.remove();
        }
    }

    private void tickTelescopeOpening(NewKingBossEntity boss) {
        // The telescope opening shows two titles, at ticks 110 and 142, the second with a deeper
        // sound from the king.
        if (phaseTick == 110) {
            broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.first", 8, 30, 10);
        } else if (phaseTick == 142) {
            broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.second", 8, 58, 12);
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11880_,
                    SoundSource.HOSTILE, 0.72F, 0.52F);
        }

        // Windows overlap, so JINJUN and YUESHEN turn toward the king while HUGUAN first looks at
        // the king and, from tick 155, at the nearest active player.
        if (phaseTick >= 106 && phaseTick <= 158) {
            faceOpeningChampion(OldKingdomLegionKind.JINJUN, boss.m_146892_(), 0.24F);
        }
        if (phaseTick >= 124 && phaseTick <= 190) {
            faceOpeningChampion(OldKingdomLegionKind.YUESHEN, boss.m_146892_(), 0.12F);
        }
        if (phaseTick >= 140 && phaseTick <= 154) {
            faceOpeningChampion(OldKingdomLegionKind.HUGUAN, boss.m_146892_(), 0.16F);
        } else if (phaseTick >= 155 && phaseTick <= 194) {
            OldKingdomLegionEntity huguan = champion(OldKingdomLegionKind.HUGUAN);
            ServerPlayer watched = huguan == null ? null
                    : activePlayers().stream()
                    .min(Comparator.<ServerPlayer>comparingDouble(huguan::m_20280_))
                    .orElse(null);
            if (watched != null) {
                faceOpeningChampion(OldKingdomLegionKind.HUGUAN, watched.m_146892_(), 0.30F);
            }
        }
    }

    private void faceOpeningChampion(OldKingdomLegionKind kind, Vec3 target, float strength) {
        // A dead or missing champion is skipped. A live one is frozen with navigation stopped so
        // the turn is not overridden.
        OldKingdomLegionEntity champion = champion(kind);
        if (champion == null) {
            return;
        }
        champion.m_21557_(true);
        champion.m_21573_().m_26573_();
        Vec3 direction = target.m_82546_(champion.m_146892_());
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float desiredYaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0F;
        float desiredPitch = (float) -(Mth.m_14136_(direction.f_82480_, horizontal) * 57.2957763671875);
        // Each call moves a fraction of the way to the target yaw. At strength 0.24 a 100-degree
        // gap closes by 24 degrees on this tick.
        float yaw = Mth.m_14189_(strength, champion.f_20883_, desiredYaw);
        champion.m_5618_(yaw);
        champion.m_146922_(yaw);
        // The head turns 1.35 times faster than the body, capped at a full snap, and the pitch is
        // negated because looking up is a negative pitch.
        champion.m_5616_(Mth.m_14189_(Math.min(1.0F, strength * 1.35F), champion.m_6080_(), desiredYaw));
        champion.m_146926_(Mth.m_14189_(strength, champion.m_146909_(), desiredPitch));
    }

    private void renderBossAwakening(NewKingBossEntity boss, float progress, int introEndTick) {
        Vec3 position = boss.m_20182_();
        int tick = phaseTick;
        // The dust colour moves from a dim red toward a bright orange as progress goes from 0 to
        // 1.
        Vector3f ember = new Vector3f(0.58F + progress * 0.42F, 0.08F + progress * 0.58F,
                0.02F + progress * 0.12F);
        // On even ticks four dust arms spin around the boss. Their radius grows from 0.65 to 1.9
        // blocks and each arm rises on its own 28-tick cycle.
        if ((tick & 1) == 0) {
            double radius = 0.65 + progress * 1.25;
            double spin = tick * (0.11 + progress * 0.05);
            for (int arm = 0; arm < 4; arm++) {
                double angle = spin + arm * 1.5707964F;
                double y = position.f_82480_ + 0.15 + ((tick + arm * 7) % 28) / 28.0 * (1.4 + progress * 1.2);
                level.m_8767_(new DustParticleOptions(ember, 0.85F + progress * 0.7F),
                        position.f_82479_ + Math.cos(angle) * radius, y,
                        position.f_82481_ + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
            }
        }
        if (tick % 4 == 0) {
            level.m_8767_(ParticleTypes.f_175834_, position.f_82479_, position.f_82480_ + 0.25,
                    position.f_82481_, 3 + Mth.m_14143_(progress * 5.0F),
                    0.7 + progress * 0.5, 0.12, 0.7 + progress * 0.5, 0.015 + progress * 0.02);
            level.m_8767_(ParticleTypes.f_123783_, position.f_82479_, position.f_82480_ + 0.1,
                    position.f_82481_, 2, 0.85, 0.08, 0.85, 0.005);
        }
        // Every 35 ticks a ring of 28 dust points pulses, and a sound rises in volume and pitch
        // with progress.
        if (tick % 35 == 0) {
            double ringRadius = 1.0 + progress * 2.15;
            double ringY = position.f_82480_ + 1.55 + progress * 0.45;
            int points = 28;
            for (int point = 0; point < points; point++) {
                double angle = 6.2831855F * point / points;
                level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.58F + progress * 0.30F, 0.08F),
                        1.25F + progress), position.f_82479_ + Math.cos(angle) * ringRadius,
                        ringY, position.f_82481_ + Math.sin(angle) * ringRadius, 1, 0, 0, 0, 0);
            }
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE,
                    0.65F + progress * 0.55F, 0.55F + progress * 0.75F);
        }
        // A sound marks the start, and a burst of particles marks the exact end tick.
        if (tick == 1) {
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 0.85F, 0.52F);
        } else if (tick == introEndTick) {
            level.m_8767_(ParticleTypes.f_123747_, position.f_82479_, position.f_82480_ + 1.7,
                    position.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123744_, position.f_82479_, position.f_82480_ + 1.0,
                    position.f_82481_, 56, 1.8, 1.5, 1.8, 0.10);
        }
    }

    private void spawnOpeningArmy(OldKingdomLegionKind kind) {
        Vec3 gate = gatePosition(kind);
        renderGate(kind, gate, true);
        // The champion takes 32 entrance ticks and its four soldiers 20, all placed in the kind's
        // gate formation.
        OldKingdomLegionEntity champion = spawnLegion(kind, true, gate, 32);
        if (champion != null) {
            champions.put(kind, champion.m_20148_());
        }
        for (int index = 0; index < 4; index++) {
            OldKingdomLegionEntity soldier = spawnLegion(kind, false, gate.m_82549_(formationOffset(kind, index, 4)), 20);
            if (soldier != null) {
                soldiers.get(kind).add(soldier.m_20148_());
            }
        }
    }

    OldKingdomLegionEntity spawnLegion(OldKingdomLegionKind kind, boolean champion, Vec3 position, int entranceTicks) {
        // Legion health scales by 0.3 per extra player: a party of four gets a multiplier of 1.9.
        double multiplier = 1.0 + 0.30 * Math.max(0, lockedParticipantCount - 1);
        OldKingdomLegionEntity legion = NewKingUnitFactory.createLegionMember(level, id, kind, champion, multiplier);
        if (legion == null) {
            return null;
        }
        // Every unit faces the arena center on spawn. The yaw is the atan2 angle in degrees minus
        // 90.
        legion.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
                (float) (Mth.m_14136_(
                        center.m_123343_() + 0.5 - position.f_82481_,
                        center.m_123341_() + 0.5 - position.f_82479_
                ) * 57.2957763671875) - 90.0F, 0.0F);
        legion.m_5618_(legion.m_146908_());
        legion.m_5616_(legion.m_146908_());
        legion.setEntranceTicks(entranceTicks);
        // If adding fails, the entity is discarded and null returned. Callers skip that slot and
        // keep spawning.
        if (!level.m_7967_(legion)) {
            legion.m_146870_();
            return null;
        }
        factionCacheTick = Long.MIN_VALUE;
        return legion;
    }

    void onBossKilled(NewKingBossEntity boss, UUID killerId) {
        // Sandbox kings have no victory. Deaths of other bosses, and repeated calls, are ignored.
        if (sandbox) {
            return;
        }
        if (bossId == null || !bossId.equals(boss.m_20148_())) {
            return;
        }
        if (bossDeathConfirmed) {
            return;
        }
        // Eligibility is updated once more before the flag is set, because the update stops as
        // soon as the death is confirmed.
        updateSoloRegaliaEligibility();
        bossDeathConfirmed = true;
        finishCombatTimer();
        bossKillerId = killerId != null && participants.contains(killerId) ? killerId : null;
        // Capture-the-king needs all three champions still alive at this moment.
        allChampionsAliveAtBossDeath = livingChampionCount() == OldKingdomLegionKind.values().length;
        victoryRecipients.clear();
        // Defeated participants still share the victory. Only abandoned and disconnected ones are
        // left out.
        participants.stream()
                .filter(participantId -> !abandonedParticipants.contains(participantId))
                .filter(participantId -> !disconnectedParticipants.contains(participantId))
                .forEach(victoryRecipients::add);
        // A death during VICTORY or RESETTING records the result above but changes nothing else.
        if (phase == NewKingEncounterPhase.VICTORY || phase == NewKingEncounterPhase.RESETTING) {
            return;
        }

        pendingRoyalLines.clear();
        broadcastRoyalLine("message.fantasyweapons.new_king.death", 10, 62, 22);
        setPhase(NewKingEncounterPhase.VICTORY);
        // Scheduled tasks, persistent effects and ability runtimes for this run are all cancelled,
        // and expedition units begin to retreat.
        DelayedTaskScheduler.closeScope(id);
        DungeonPersistentEffects.cancelAttempt(level.m_7654_(), effectAttempt);
        NewKingAbilityRuntime.cancelEncounter(id);
        pendingWaves.clear();
        beginExpeditionRetreat();
        // Remaining faction units are frozen, crouched and set dissolving instead of being
        // discarded at once.
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            legion.m_21557_(true);
            legion.m_20331_(true);
            legion.m_6710_(null);
            legion.m_21573_().m_26573_();
            legion.m_20124_(Pose.CROUCHING);
            legion.startDissolving();
        }
        level.m_5594_(null, center, SoundEvents.f_12556_, SoundSource.HOSTILE, 1.5F, 0.7F);
    }

    void onChampionDeath(OldKingdomLegionEntity champion, UUID killerId) {
        if (sandbox) {
            // Sandbox champions are tracked by tickSandbox instead.
            return;
        }
        OldKingdomLegionKind kind = champion.getLegionKind();
        UUID currentChampion = champions.get(kind);
        // Only the champion currently recorded for its kind counts, so stale or duplicate death
        // calls are ignored.
        if (currentChampion == null || !currentChampion.equals(champion.m_20148_())) {
            return;
        }

        // The first kill is the one made while all three champions are still recorded.
        boolean firstKill = champions.size() == OldKingdomLegionKind.values().length;
        if (killerId != null && participants.contains(killerId)) {
            championKills.computeIfAbsent(killerId, ignored -> new HashSet<>()).add(kind);
        }
        champions.remove(kind);
        championDeathOrder.add(kind);
        // Closing the gate and dropping that kind's queued waves stops further reinforcements from
        // it.
        gates.put(kind, false);
        pendingWaves.removeIf(wave -> wave.kind == kind);
        renderGate(kind, gatePosition(kind), false);
        if (!sandbox) {
            NewKingArenaBuilder.lightGate(level, center, kind, false);
        }

        // Counts the champions left after this one is removed: 2 after the first kill, 0 after the
        // last.
        int alive = champions.size();
        if (killerId != null && participants.contains(killerId)) {
            ServerPlayer killer = level.m_7654_().m_6846_().m_11259_(killerId);
            if (killer != null) {
                EmberThroneEpilogueManager.recordChampionKill(killer, kind, firstKill, alive == 0);
            }
        }
        if (alive == 0) {
            startLoneKingTransition();
        } else {
            // With two left, a line specific to the fallen kind plays. With one left, two lines
            // play 48 ticks apart.
            if (alive == 2) {
                broadcastRoyalLine("message.fantasyweapons.new_king.champion_first." + kind.m_7912_(), 7, 42, 12);
            } else if (alive == 1) {
                broadcastRoyalLine("message.fantasyweapons.new_king.champion_second.first", 7, 40, 10);
                queueRoyalLine("message.fantasyweapons.new_king.champion_second.second", 48, 7, 46, 12);
            }
            // The first champion death moves THREE_ARMIES to THRONE_UNSTEADY. Later deaths leave
            // the phase as it is.
            if (phase == NewKingEncounterPhase.THREE_ARMIES) {
                setPhase(NewKingEncounterPhase.THRONE_UNSTEADY);
            }
        }
    }

    void onSoldierDeath(OldKingdomLegionEntity soldier) {
        // Both branches drop the soldier from its kind's set and clear the faction cache.
        if (sandbox) {
            soldiers.get(soldier.getLegionKind()).remove(soldier.m_20148_());
            factionCacheTick = Long.MIN_VALUE;
            return;
        }
        soldiers.get(soldier.getLegionKind()).remove(soldier.m_20148_());
        factionCacheTick = Long.MIN_VALUE;
    }

    void recordPlayerFactionKill() {
        // Kills count only in the army phases and only after the first expedition squad arrived,
        // capped at the threshold of 20.
        if ((phase == NewKingEncounterPhase.THREE_ARMIES || phase == NewKingEncounterPhase.THRONE_UNSTEADY)
                && expeditionFirstWaveArrived) {
            expeditionKillProgress = Math.min(EXPEDITION_KILL_THRESHOLD, expeditionKillProgress + 1);
        }
    }

    private void startLoneKingTransition() {
        // The prelude is cancelled, so an expedition still on its way never arrives once the king
        // stands alone.
        pendingRoyalLines.clear();
        cancelExpeditionPrelude();
        // Tribute is decided from living ordinary soldiers at this moment. It selects the longer
        // transition.
        loneKingHasTribute = totalLivingSoldiers() > 0;
        setPhase(NewKingEncounterPhase.LONE_KING_TRANSITION);
        NewKingAbilityRuntime.cancelEncounter(id);
        // The major slot is freed outright so the lone king can take it as soon as he wakes.
        majorCaster = null;
        majorLockedUntil = 0L;
        pendingWaves.clear();
        absorbedSoldiers = 0;
        beginExpeditionRetreat();
        NewKingBossEntity boss = boss();
        // The king is dismounted, frozen, cleared of targets and teleported back to the throne.
        if (boss != null) {
            boss.m_8127_();
            boss.m_21557_(true);
            boss.m_20331_(true);
            boss.m_6710_(null);
            boss.m_21573_().m_26573_();
            Vec3 throne = thronePosition();
            boss.m_6021_(throne.f_82479_, throne.f_82480_, throne.f_82481_);
        }
        arrangeKneelingSoldiers();
    }

    private void tickLoneKingTransition() {
        NewKingBossEntity boss = boss();
        // Without a boss the transition cannot finish, so the run resets.
        if (boss == null) {
            phase = NewKingEncounterPhase.RESETTING;
            return;
        }
        boss.m_21557_(true);
        boss.m_20331_(true);
        boss.m_20256_(Vec3.f_82478_);
        // Only full runs play the throne collapse. Sandbox and practice runs skip it.
        if (!isSandbox() && !practice) {
            ThroneCollapse.tick(level, center, phaseTick);
        }
        if (phaseTick % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 2.2, boss.m_20189_(),
                    16, 1.1, 1.0, 1.1, 0.025);
            level.m_8767_(ParticleTypes.f_123745_, boss.m_20185_(), boss.m_20186_() + 1.2, boss.m_20189_(),
                    8, 1.8, 0.5, 1.8, 0.015);
        }

        // With tribute, lines play at 6, 50, 112 and 152 and soldiers are absorbed at 104. Without
        // it, two lines play at 10 and 54.
        if (loneKingHasTribute) {
            if (phaseTick == 6) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.return", 8, 38, 10);
            } else if (phaseTick == 50) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.loyalty", 8, 44, 12);
            } else if (phaseTick == 104) {
                absorbRemainingSoldiers();
            } else if (phaseTick == 112) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed", 8, 38, 10);
            } else if (phaseTick == 152) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge", 8, 50, 12);
            }
        } else if (phaseTick == 10) {
            broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed", 8, 38, 10);
        } else if (phaseTick == 54) {
            broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge", 8, 46, 12);
        }

        int transitionTicks = loneKingHasTribute ? LONE_KING_TRIBUTE_TRANSITION_TICKS : LONE_KING_TRANSITION_TICKS;
        // When the transition ends the collapse is cleared, the king is freed, and LONE_KING
        // begins with its war stomp state.
        if (phaseTick >= transitionTicks) {
            if (!isSandbox() && !practice) {
                ThroneCollapse.clear(level, center);
            }
            boss.m_21557_(false);
            boss.m_20331_(false);
            setPhase(NewKingEncounterPhase.LONE_KING);
            NewKingWarStompAbility.enterLoneKing(boss, level.m_46467_());
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                    SoundSource.HOSTILE, 2.0F, 0.55F);
        }
    }

    private void arrangeKneelingSoldiers() {
        // Only living non-champion units kneel; banner officers are included.
        List<OldKingdomLegionEntity> soldiers = factionLegionEntities().stream()
                .filter(legion -> !legion.isChampion() && legion.m_6084_())
                .toList();
        for (int index = 0; index < soldiers.size(); index++) {
            OldKingdomLegionEntity soldier = soldiers.get(index);
            // Kneelers are evenly spaced around the center on rings of 6, 7.4 and 8.8 blocks,
            // cycling by index.
            double angle = Math.PI * 2.0 * index / Math.max(1, soldiers.size());
            double radius = 6.0 + (index % 3) * 1.4;
            soldier.m_6021_(center.m_123341_() + 0.5 + Math.cos(angle) * radius,
                    center.m_123342_(), center.m_123343_() + 0.5 + Math.sin(angle) * radius);
            soldier.m_21557_(true);
            soldier.m_20331_(true);
            soldier.m_6710_(null);
            soldier.m_20124_(Pose.CROUCHING);
            // Each kneeler looks at a point 1.8 blocks above the center block.
            soldier.m_21563_().m_24946_(center.m_123341_() + 0.5, center.m_123342_() + 1.8,
                    center.m_123343_() + 0.5);
        }
    }

    private void absorbRemainingSoldiers() {
        // Without a boss nothing is absorbed and the soldiers stay kneeling.
        NewKingBossEntity boss = boss();
        if (boss == null) {
            return;
        }
        for (OldKingdomLegionEntity soldier : factionLegionEntities()) {
            if (soldier.isChampion() || !soldier.m_6084_()) {
                continue;
            }
            absorbedSoldiers++;
            Vec3 from = soldier.m_146892_();
            Vec3 to = boss.m_146892_();
            // Thirteen particle points draw a line from each soldier's eyes to the king's.
            for (int step = 0; step <= 12; step++) {
                Vec3 point = from.m_165921_(to, step / 12.0);
                level.m_8767_(ParticleTypes.f_123745_, point.f_82479_, point.f_82480_, point.f_82481_,
                        2, 0.08, 0.08, 0.08, 0.01);
            }
            soldier.m_146870_();
        }
        // The king heals two points per absorbed unit: 15 units heal 30.
        boss.m_5634_(absorbedSoldiers * 2.0F);
        // Every soldier set is emptied, since all tracked soldiers were just discarded.
        for (Set<UUID> gate : soldiers.values()) {
            gate.clear();
        }
    }

    void scheduleReinforcement() {
        // Sandbox squads never request reinforcements.
        if (sandbox) {
            return;
        }
        scheduleReinforcement(false);
    }

    private void scheduleReinforcement(boolean automatic) {
        // Only the two army phases reinforce. Manual requests also wait for the 40-tick cooldown.
        if (!phase.isCombatActive() || phase == NewKingEncounterPhase.LONE_KING) {
            return;
        }
        if (!automatic && level.m_46467_() < nextReinforcementAt) {
            return;
        }
        // Living soldiers plus queued waves, each counted at the current wave size, must stay
        // below the cap, so queued waves are not forgotten.
        if (totalLivingSoldiers() + pendingWaves.size() * RoyalBannerRules.waveSize(royalBannerMode, totalLivingSoldiers())
                >= RoyalBannerRules.soldierCap(royalBannerMode)) {
            return;
        }
        List<OldKingdomLegionKind> openGates = new ArrayList<>();
        int lowest = Integer.MAX_VALUE;
        // Among open gates, the ones with the fewest living soldiers are kept. A tie is broken at
        // random.
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (!isGateOpen(kind)) {
                continue;
            }
            int count = livingSoldierCount(kind);
            if (count < lowest) {
                lowest = count;
                openGates.clear();
            }
            if (count == lowest) {
                openGates.add(kind);
            }
        }
        if (openGates.isEmpty()) {
            return;
        }
        OldKingdomLegionKind kind = openGates.get(level.m_213780_().m_188503_(openGates.size()));
        // Some waves land at a random point on the outer ring instead of a gate. RoyalBannerRules
        // decides from a random float.
        boolean outer = RoyalBannerRules.outerReinforcement(royalBannerMode, level.m_213780_().m_188501_());
        Vec3 origin = outer ? expeditionOrigin(false) : null;
        // The wave spawns 20 ticks later, giving the gate or landing effect time to show first.
        pendingWaves.add(new PendingWave(kind, level.m_46467_() + 20L, outer, origin));
        nextReinforcementAt = level.m_46467_() + 40L;
        NewKingBossEntity boss = boss();
        if (boss != null) {
            // The boss is told which kind is coming, for display until the queue empties.
            boss.setReinforcementKind(kind.index());
        }
        if (outer) {
            renderOuterReinforcement(kind, origin);
        } else {
            renderGate(kind, gatePosition(kind), true);
        }
    }

    private void tickAutomaticReinforcement() {
        long now = level.m_46467_();
        // When the interval changes, the deadline shifts by the difference. A change from 200 to
        // 160 brings the next wave 40 ticks earlier without restarting the count.
        int interval = RoyalBannerRules.interval(royalBannerMode, totalLivingSoldiers());
        nextAutomaticReinforcementAt += interval - automaticReinforcementInterval;
        automaticReinforcementInterval = interval;
        if (now < nextAutomaticReinforcementAt) {
            return;
        }
        nextAutomaticReinforcementAt = now + interval;
        scheduleReinforcement(true);
    }

    private void tickExpeditionReinforcements() {
        long now = level.m_46467_();
        // An unscheduled squad is set 600 ticks ahead, whether it is the first or a later one.
        if (nextExpeditionReinforcementAt <= 0L) {
            nextExpeditionReinforcementAt = now + (expeditionFirstWaveArrived
                    ? EXPEDITION_INTERVAL_TICKS
                    : EXPEDITION_FIRST_WAVE_TICKS);
        }
        // Until the first squad arrives, the prelude owns the timing.
        if (!expeditionFirstWaveArrived) {
            tickExpeditionPrelude(now);
            return;
        }
        // Timed squads come every 600 ticks. A squad refused by the cap or phase still uses up its
        // slot.
        if (now >= nextExpeditionReinforcementAt) {
            nextExpeditionReinforcementAt = now + EXPEDITION_INTERVAL_TICKS;
            spawnExpeditionSquad(false);
        }
        // Twenty kills buy one extra squad. The points are spent only if that squad actually
        // spawned.
        if (expeditionKillProgress >= EXPEDITION_KILL_THRESHOLD && spawnExpeditionSquad(false)) {
            expeditionKillProgress -= EXPEDITION_KILL_THRESHOLD;
        }
    }

    private void tickExpeditionPrelude(long now) {
        // A cancelled prelude stays silent for the rest of the run.
        if (expeditionPreludeCanceled) {
            return;
        }
        long remaining = nextExpeditionReinforcementAt - now;
        Vec3 approach = expeditionOrigin(true);
        // With 600 ticks to go, the horn sounds at 120 remaining and the flags appear at 60, each
        // once.
        if (!expeditionPreludeAnnounced && remaining <= EXPEDITION_PRELUDE_TICKS) {
            expeditionPreludeAnnounced = true;
            broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.horn",
                    ExpeditionDialoguePacket.Channel.NARRATION, ExpeditionDialoguePacket.Speaker.NONE,
                    5, 40, 10);
            level.m_5594_(null, BlockPos.m_274446_(approach),
                    SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 5.4F, 0.72F);
        }
        if (!expeditionMarchAnnounced && remaining <= EXPEDITION_MARCH_TICKS) {
            expeditionMarchAnnounced = true;
            broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.flags",
                    ExpeditionDialoguePacket.Channel.NARRATION, ExpeditionDialoguePacket.Speaker.NONE,
                    5, 42, 10);
            level.m_5594_(null, BlockPos.m_274446_(approach),
                    SoundEvents.f_11977_, SoundSource.PLAYERS, 4.8F, 0.86F);
            level.m_5594_(null, BlockPos.m_274446_(approach),
                    SoundEvents.f_11677_, SoundSource.PLAYERS, 4.4F, 0.74F);
        }
        if (expeditionPreludeAnnounced && now % 10L == 0L) {
            // Every 10 ticks the approach effect grows with progress. At 60 ticks remaining,
            // progress is 1 − 60 / 120 = 0.5.
            renderExpeditionApproach(approach,
                    Mth.m_14008_(1.0 - remaining / (double) EXPEDITION_PRELUDE_TICKS, 0.0, 1.0));
        }
        // The first squad is tried on every tick once due, until one spawns whole. Its arrival
        // starts the regular 600-tick schedule and the dialogue.
        if (remaining <= 0L && spawnExpeditionSquad(true)) {
            expeditionFirstWaveArrived = true;
            expeditionKillProgress = 0;
            nextExpeditionReinforcementAt = now + EXPEDITION_INTERVAL_TICKS;
            queueFirstExpeditionDialogue();
        }
    }

    private void cancelExpeditionPrelude() {
        // Once the first squad has arrived, or the prelude is already cancelled, nothing changes.
        if (expeditionFirstWaveArrived || expeditionPreludeCanceled) {
            return;
        }
        expeditionPreludeCanceled = true;
        nextExpeditionReinforcementAt = -1L;
        expeditionKillProgress = 0;
        // Players hear a cancel line only if the horn was already announced.
        if (expeditionPreludeAnnounced) {
            broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.canceled",
                    ExpeditionDialoguePacket.Channel.NARRATION, ExpeditionDialoguePacket.Speaker.NONE,
                    5, 44, 10);
        }
    }

    private void queueFirstExpeditionDialogue() {
        // Players who have all cleared the throne before get two short lines instead of the full
        // exchange.
        if (!expeditionUsesFullNarrative) {
            queueExpeditionLine("message.fantasyweapons.expedition.short.first", 8,
                    ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.NONE,
                    4, 34, 8);
            queueExpeditionLine("message.fantasyweapons.expedition.short.second", 58,
                    ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN,
                    4, 38, 8);
            return;
        }
        ExpeditionLine[] lines = {
                new ExpeditionLine("message.fantasyweapons.expedition.arrival",
                        ExpeditionDialoguePacket.Channel.NARRATION, ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.soldier.city",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.CROWNLESS_EXPEDITION),
                new ExpeditionLine("message.fantasyweapons.expedition.archer.land",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.soldier.living",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.arrived",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.conquest",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.returned",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.king",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.NEW_KING),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.answer",
                        ExpeditionDialoguePacket.Channel.DIALOGUE, ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN)
        };
        // The nine full lines are spaced 44 ticks apart from tick 8, so the last is shown 360
        // ticks after arrival.
        for (int index = 0; index < lines.length; index++) {
            ExpeditionLine line = lines[index];
            queueExpeditionLine(line.translationKey(), 8 + index * 44, line.channel(), line.speaker(), 4, 30, 8);
        }
    }

    private Vec3 expeditionOrigin(boolean approach) {
        // The approach point uses the fixed angle at exactly 76 blocks. Other origins take a
        // random angle and a distance of 76 to 83 blocks.
        double angle = approach && !Double.isNaN(expeditionApproachAngle)
                ? expeditionApproachAngle
                : level.m_213780_().m_188500_() * ((float) Math.PI * 2.0F);
        double distance = approach
                ? 76.0
                : 76.0 + level.m_213780_().m_188500_() * 7.0;
        // Lowered 0.5 from the center block's middle, so the origin sits at the center block's
        // floor height.
        return Vec3.m_82512_(center).m_82520_(Math.cos(angle) * distance, -0.5, Math.sin(angle) * distance);
    }

    private void renderExpeditionApproach(Vec3 origin, double progress) {
        // toward is the flat unit direction from the origin to the center, and side is at right
        // angles to it.
        Vec3 toward = Vec3.m_82512_(center).m_82546_(origin).m_82542_(1.0, 0.0, 1.0).m_82541_();
        Vec3 side = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_);
        DustParticleOptions parchment = new DustParticleOptions(new Vector3f(0.94F, 0.93F, 0.86F),
                0.75F + (float) progress * 0.75F);
        // The pole rises from 0.8 to 2.2 blocks and the flag widens from 3 to 6 columns as
        // progress goes from 0 to 1.
        double tier = 0.8 + progress * 1.4;
        for (int index = 0; index <= 10; index++) {
            sendExpeditionParticle(parchment,
                    origin.m_82520_(0.0, 0.25 + index * tier / 10.0, 0.0),
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        int width = 3 + Mth.m_14107_(progress * 4.0);
        for (int row = 0; row < 4; row++) {
            for (int column = 1; column <= width; column++) {
                sendExpeditionParticle(parchment,
                        origin.m_82520_(0.0, 0.25 + tier - row * 0.2, 0.0)
                                .m_82549_(side.m_82490_(column * 0.22)),
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        // Two posts stand 3.2 blocks to either side, with a spread of dust rising higher as
        // progress grows.
        for (int direction = -1; direction <= 1; direction += 2) {
            sendExpeditionParticle(parchment,
                    origin.m_82549_(side.m_82490_(direction * 3.2)).m_82520_(0.0, 0.9 + progress, 0.0),
                    5, 0.08, 0.65, 0.08, 0.0);
        }
        sendExpeditionParticle(ParticleTypes.f_123796_, origin.m_82520_(0.0, 0.15, 0.0),
                5 + Mth.m_14107_(progress * 8.0), 2.4, 0.12, 2.4, 0.02);
    }

    private void sendExpeditionParticle(ParticleOptions type, Vec3 position, int count,
                                        double dx, double dy, double dz, double speed) {
        // Sent to each present participant with the long-distance flag set, so the far-off
        // approach stays visible.
        for (ServerPlayer player : presentParticipants()) {
            level.m_8624_(player, type, true, position.f_82479_, position.f_82480_, position.f_82481_,
                    count, dx, dy, dz, speed);
        }
    }

    private boolean spawnExpeditionSquad(boolean firstWave) {
        // No squads at or above the soft cap, or once the king stands alone.
        if (livingExpeditionCount() >= EXPEDITION_SOFT_CAP
                || phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                || phase == NewKingEncounterPhase.LONE_KING) {
            return false;
        }
        Vec3 origin = expeditionOrigin(firstWave);
        Vec3 toward = Vec3.m_82512_(center).m_82546_(origin).m_82542_(1.0, 0.0, 1.0).m_82541_();
        Vec3 side = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_);
        List<ExpeditionLegionEntity> squad = new ArrayList<>();
        for (int index = 0; index < EXPEDITION_SQUAD_SIZE; index++) {
            boolean vanguard = index == 0;
            boolean rearGuard = index == EXPEDITION_SQUAD_SIZE - 1;
            // Index 0 is the vanguard, alone in row 0. The other nine fill rows 1 to 3 in three
            // columns 1.75 blocks apart. The last, index 9, is the rear guard at row 3 on the
            // right.
            int arrivalRow = Math.max(0, index - 1);
            int row = vanguard ? 0 : 1 + arrivalRow / 3;
            double column = vanguard ? 0.0 : ((arrivalRow % 3) - 1) * 1.75;
            // Rows step 1.65 blocks toward the center, so later rows start nearer the arena than
            // the vanguard.
            Vec3 position = origin.m_82549_(toward.m_82490_(row * 1.65)).m_82549_(side.m_82490_(column));
            ExpeditionLegionEntity unit = NewKingUnitFactory.createExpeditionMember(
                    level, id, vanguard, rearGuard
            );
            if (unit == null) {
                continue;
            }
            float yaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * 57.2957763671875) - 90.0F;
            unit.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
            // On the first wave the vanguard appears at once and the rest take 30 entrance ticks.
            // Later squads all take 20.
            unit.setEntranceTicks(firstWave ? vanguard ? 0 : 30 : 20);
            if (!level.m_7967_(unit)) {
                unit.m_146870_();
                continue;
            }
            expeditionUnits.add(unit.m_20148_());
            expeditionCacheTick = Long.MIN_VALUE;
            squad.add(unit);
            // The first vanguard leaps to a point 10 blocks further toward the center.
            if (firstWave && vanguard) {
                unit.startArrivalLeap(position.m_82549_(toward.m_82490_(10.0)));
            }
        }
        // a squad arrives whole or not at all
        if (squad.size() != EXPEDITION_SQUAD_SIZE) {
            for (ExpeditionLegionEntity unit : squad) {
                expeditionUnits.remove(unit.m_20148_());
                unit.m_146870_();
            }
            expeditionCacheTick = Long.MIN_VALUE;
            return false;
        }
        sendExpeditionParticle(new DustParticleOptions(new Vector3f(0.94F, 0.91F, 0.74F), 1.75F),
                origin.m_82520_(0.0, 0.4, 0.0), 100, 3.2, 1.6, 3.2, 0.03);
        sendExpeditionParticle(ParticleTypes.f_123759_, origin.m_82520_(0.0, 0.6, 0.0),
                56, 2.5, 1.0, 2.5, 0.045);
        // The first squad has its own arrival sounds. Later squads cycle through the level's horn
        // sounds.
        if (firstWave) {
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11980_, SoundSource.PLAYERS, 4.8F, 0.74F);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11677_, SoundSource.PLAYERS, 4.4F, 0.92F);
        } else {
            ImmutableList<Holder.Reference<SoundEvent>> horns = SoundEvents.f_215702_;
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    horns.get(Math.floorMod(expeditionHornIndex++, horns.size())).m_203334_(),
                    SoundSource.PLAYERS, 5.0F, 1.0F);
        }
        return true;
    }

    private void tickExpeditionForces() {
        List<ExpeditionLegionEntity> units = expeditionLegionEntities();
        // Dead or vanished units are untracked first. A changed count means the cached list is
        // stale.
        expeditionUnits.removeIf(id -> !(level.m_8791_(id) instanceof ExpeditionLegionEntity unit) || !unit.m_6084_());
        if (expeditionLivingTotal != expeditionUnits.size()) {
            expeditionCacheTick = Long.MIN_VALUE;
        }
        // The tactics receive the list taken before pruning, which the per-tick cache already
        // limits to living units.
        ExpeditionArmyTactics.tick(this, units);
    }

    private void beginExpeditionRetreat() {
        for (ExpeditionLegionEntity unit : expeditionLegionEntities()) {
            unit.beginRetreat();
        }
    }

    int livingExpeditionCount() {
        // Refreshes the cache if needed, then reports its size.
        expeditionLegionEntities();
        return expeditionLivingTotal;
    }

    int expeditionKillProgress() {
        return expeditionKillProgress;
    }

    int expeditionReinforcementTicks() {
        // Returns -1 outside the army phases, else the ticks left, never below zero.
        if (phase != NewKingEncounterPhase.THREE_ARMIES && phase != NewKingEncounterPhase.THRONE_UNSTEADY) {
            return -1;
        }
        return (int) Math.max(0L, nextExpeditionReinforcementAt - level.m_46467_());
    }

    private void tickPendingWaves() {
        if (pendingWaves.isEmpty()) {
            return;
        }
        for (Iterator<PendingWave> iterator = pendingWaves.iterator(); iterator.hasNext();) {
            PendingWave pending = iterator.next();
            if (level.m_46467_() < pending.spawnAt) {
                continue;
            }
            iterator.remove();
            // A wave that comes due is removed even if it cannot spawn: for a closed gate, or
            // after the transition began.
            if (!isGateOpen(pending.kind)
                    || phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                    || phase == NewKingEncounterPhase.LONE_KING) {
                continue;
            }
            // Wave size is cut to the remaining room under the cap. With a cap of 30 and 28
            // living, at most 2 spawn.
            int allowed = Math.max(0, RoyalBannerRules.soldierCap(royalBannerMode) - totalLivingSoldiers());
            int size = Math.min(RoyalBannerRules.waveSize(royalBannerMode, totalLivingSoldiers()), allowed);
            Vec3 reinforcementOrigin = pending.outer ? pending.origin : gatePosition(pending.kind);
            // Gate waves clear player-placed blocks within 5.5 blocks, 8 vertically, before
            // spawning. Field blocks are spared.
            if (!pending.outer) {
                destroyOnlyPlayerPlacedBlocks(reinforcementOrigin, 5.5, 8.0);
            }
            int canonicalSpawned = 0;
            for (int index = 0; index < size; index++) {
                Vec3 position = reinforcementOrigin.m_82549_(pending.outer
                        ? outerFormationOffset(reinforcementOrigin, index, size)
                        : formationOffset(pending.kind, index, size));
                OldKingdomLegionEntity soldier = spawnLegion(pending.kind, false, position, 12);
                if (soldier != null) {
                    soldiers.get(pending.kind).add(soldier.m_20148_());
                    canonicalSpawned++;
                }
            }
            // In royal banner mode each wave that spawned anyone counts toward officers. Outer
            // waves add one while fewer than six officers live, and gate waves follow
            // RoyalBannerRules.officerDue.
            if (royalBannerMode && canonicalSpawned > 0) {
                int waves = officerWaves.merge(pending.kind, 1, Integer::sum);
                refreshFactionCache();
                int officers = livingOfficers.getOrDefault(pending.kind, 0);
                if (pending.outer ? officers < 6
                        : RoyalBannerRules.officerDue(waves, officers)) {
                    // The officer takes the next formation slot after the wave, index size out of
                    // size + 1.
                    OldKingdomLegionEntity officer = spawnLegion(pending.kind, false,
                            reinforcementOrigin.m_82549_(pending.outer
                                    ? outerFormationOffset(reinforcementOrigin, size, size + 1)
                                    : formationOffset(pending.kind, size, size + 1)), 12);
                    if (officer != null) {
                        officer.initializeBannerOfficer();
                        if (pending.outer) {
                            officer.triggerRallyNow();
                        }
                        factionCacheTick = Long.MIN_VALUE;
                    }
                }
            }
        }
        // An empty queue clears the boss's reinforcement display.
        if (pendingWaves.isEmpty()) {
            NewKingBossEntity boss = boss();
            if (boss != null) {
                boss.setReinforcementKind(-1);
            }
        }
    }

    boolean tryReserveMajor(Entity caster, int castTicks) {
        long now = level.m_46467_();
        // With the override on in a sandbox, the king may always take the major slot.
        if (kingOverride && sandbox && caster.m_20148_().equals(bossId)) {
            majorCaster = caster.m_20148_();
            majorLockedUntil = Math.max(majorLockedUntil, now + castTicks + 30L);
            return true;
        }
        // A lock that has run out is freed before checking availability.
        if (majorCaster != null && now >= majorLockedUntil) {
            majorCaster = null;
        }
        if (majorCaster != null && now < majorLockedUntil) {
            return false;
        }
        majorCaster = caster.m_20148_();
        // The slot stays locked 30 ticks past the cast. A 40-tick cast at tick 1000 holds it until
        // 1070.
        majorLockedUntil = now + castTicks + 30L;
        return true;
    }

    void releaseMajor(Entity caster) {
        releaseMajor(caster.m_20148_());
    }

    void releaseMajor(UUID caster) {
        // Only the holder can release. After release the lone king waits just 8 ticks, while
        // anyone else leaves at least 30.
        if (majorCaster != null && majorCaster.equals(caster)) {
            majorCaster = null;
            majorLockedUntil = phase == NewKingEncounterPhase.LONE_KING && caster.equals(bossId)
                    ? level.m_46467_() + 8L
                    : Math.max(majorLockedUntil, level.m_46467_() + 30L);
        }
    }

    long majorReadyTick() {
        // The tick when the slot stops being locked, even if nobody holds it.
        return majorLockedUntil;
    }

    boolean majorHeldBy(UUID caster) {
        // True only while this caster holds the slot and the lock has not run out.
        return majorCaster != null && majorCaster.equals(caster) && level.m_46467_() < majorLockedUntil;
    }

    boolean majorAvailable() {
        // The override makes the slot always look free in a sandbox.
        if (kingOverride && sandbox) {
            return true;
        }
        if (majorCaster != null && level.m_46467_() >= majorLockedUntil) {
            majorCaster = null;
        }
        return majorCaster == null && level.m_46467_() >= majorLockedUntil;
    }

    private void validateEntities() {
        NewKingBossEntity boss = boss();
        // A missing or dead boss outside VICTORY and RESETTING sends the run to reset.
        if ((boss == null || !boss.m_6084_())
                && phase != NewKingEncounterPhase.VICTORY
                && phase != NewKingEncounterPhase.RESETTING) {
            phase = NewKingEncounterPhase.RESETTING;
        }

        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            UUID championId = champions.get(kind);
            Entity entity = championId == null ? null : level.m_8791_(championId);
            // A champion that vanished without a death callback is dropped and its gate closed.
            // When the last one goes in an army phase, the transition starts here.
            if (championId != null && (!(entity instanceof OldKingdomLegionEntity champion) || !champion.m_6084_())) {
                champions.remove(kind);
                gates.put(kind, false);
                if (champions.isEmpty() && phase.isCombatActive() && phase != NewKingEncounterPhase.LONE_KING) {
                    startLoneKingTransition();
                }
            }
            pruneSoldiers(kind);
        }
    }

    private void pruneSoldiers(OldKingdomLegionKind kind) {
        // Drops soldier ids that no longer resolve to living legion units.
        soldiers.get(kind).removeIf(id -> !(level.m_8791_(id) instanceof OldKingdomLegionEntity legion) || !legion.m_6084_());
    }

    private void refreshHealthScaling() {
        NewKingBossEntity boss = boss();
        if (boss != null) {
            // Boss target health is 500 plus 40% per extra player, times 1.3 in a trial. Three
            // players in a trial give 500 × 1.8 × 1.3 = 1170.
            double targetBase = 500.0 * (1.0 + 0.40 * Math.max(0, lockedParticipantCount - 1));
            if (trial) {
                targetBase *= TRIAL_HEALTH;
            }
            boss.m_21051_(Attributes.f_22276_).m_22100_(NewKingBossEntity.baseHealthForTarget(targetBase));
            // Current health drops to 1 because the intro fills it up from there.
            boss.m_21153_(1.0F);
        }
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity champion = champion(kind);
            if (champion == null) {
                continue;
            }
            // Champions keep their health fraction across the rescale. One at half health stays at
            // half of the new maximum, and never below 1.
            double fraction;
            double maxHealth = champion.m_21233_();
            if (maxHealth <= 0.0) {
                fraction = 1.0;
            } else {
                fraction = champion.m_21223_() / maxHealth;
            }
            double scaled = NewKingUnitFactory.championBaseHealth(kind)
                    * (1.0 + 0.30 * Math.max(0, lockedParticipantCount - 1));
            champion.m_21051_(Attributes.f_22276_).m_22100_(scaled);
            champion.m_21153_((float) Math.max(1.0, scaled * fraction));
        }
    }

    private void syncBossState() {
        NewKingBossEntity boss = boss();
        if (boss == null) {
            return;
        }
        int championMask = 0;
        int armyMask = 0;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity champion = champion(kind);
            if (champion != null) {
                championMask |= kind.bit();
                // Champion health is sent as parts per thousand: 37.5 of 50 becomes 750.
                int health = Math.round(champion.m_21223_() / champion.m_21233_() * 1000.0F);
                boss.setChampionHealth(kind, Mth.m_14045_(health, 0, 1000));
            } else {
                boss.setChampionHealth(kind, 0);
            }
            if (livingSoldierCount(kind) > 0) {
                armyMask |= kind.bit();
            }
        }
        boss.setChampionMask(championMask);
        boss.setArmyMask(armyMask);
        // Counts, revives, expedition state and phase are all pushed each tick so the boss entity
        // can show them.
        boss.setSoldierCount(totalLivingSoldiers());
        boss.setRemainingRevives(remainingRevives);
        boss.setExpeditionCount(livingExpeditionCount());
        boss.setExpeditionKillProgress(expeditionKillProgress);
        boss.setExpeditionReinforcementTicks(expeditionReinforcementTicks());
        boss.setExpeditionArrived(expeditionFirstWaveArrived);
        boss.setEncounterPhase(phase);
    }

    private void enforceBoundary() {
        Vec3 seat = Vec3.m_82512_(center);
        // Players more than 94 blocks out, below the center's height, or above 32 blocks over it
        // are pulled back.
        double maxRadius = 94.0;
        double maxDistanceSquared = maxRadius * maxRadius;
        for (ServerPlayer player : activePlayers()) {
            Vec3 delta = new Vec3(player.m_20185_() - seat.f_82479_, 0.0, player.m_20189_() - seat.f_82481_);
            boolean outsideHorizontally = delta.m_82556_() > maxDistanceSquared;
            double allowedY = Mth.m_14008_(player.m_20186_(), center.m_123342_(), center.m_123342_() + 32.0);
            boolean outsideVertically = Math.abs(allowedY - player.m_20186_()) > 0.01;
            if (!outsideHorizontally && !outsideVertically) {
                continue;
            }
            // Horizontal escapes are put 91 blocks out along the same bearing. The height is
            // clamped into range.
            Vec3 correctedDelta = outsideHorizontally
                    ? delta.m_82541_().m_82490_(maxRadius - 3.0)
                    : delta;
            player.m_6021_(seat.f_82479_ + correctedDelta.f_82479_, allowedY,
                    seat.f_82481_ + correctedDelta.f_82481_);
            player.m_20256_(Vec3.f_82478_);
            level.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 24, 0.7, 1.0, 0.7, 0.04);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.PLAYERS, 0.7F, 0.55F);
        }
        enforceExpeditionBoundary();
    }

    Vec3 clampExpeditionPosition(Vec3 position, double reservedRadius) {
        Vec3 seat = Vec3.m_82512_(center);
        // The allowed radius is the arena boundary minus the reserve, but never under 8 blocks.
        double allowed = Math.max(8.0, NewKingArena.BOUNDARY_RADIUS - reservedRadius);
        Vec3 delta = new Vec3(position.f_82479_ - seat.f_82479_, 0.0, position.f_82481_ - seat.f_82481_);
        if (delta.m_82556_() <= allowed * allowed) {
            return position;
        }
        Vec3 corrected = delta.m_82541_().m_82490_(allowed);
        return new Vec3(seat.f_82479_ + corrected.f_82479_, position.f_82480_,
                seat.f_82481_ + corrected.f_82481_);
    }

    private void enforceExpeditionBoundary() {
        // Expedition units past 88 blocks are pulled back to the boundary less 8 and their
        // navigation is stopped.
        double maxRadius = 88.0;
        Vec3 seat = Vec3.m_82512_(center);
        double maxDistanceSquared = maxRadius * maxRadius;
        for (UUID id : expeditionUnits) {
            if (!(level.m_8791_(id) instanceof ExpeditionLegionEntity unit) || !unit.m_6084_()) {
                continue;
            }
            Vec3 delta = new Vec3(unit.m_20185_() - seat.f_82479_, 0.0,
                    unit.m_20189_() - seat.f_82481_);
            if (delta.m_82556_() <= maxDistanceSquared) {
                continue;
            }
            Vec3 allowed = clampExpeditionPosition(unit.m_20182_(), 8.0);
            unit.m_6021_(allowed.f_82479_, allowed.f_82480_, allowed.f_82481_);
            unit.m_20256_(Vec3.f_82478_);
            unit.m_21573_().m_26573_();
        }
    }

    private void issueRewards() {
        if (!bossDeathConfirmed || rewardIssued) {
            return;
        }
        rewardIssued = true;
        // Names come from the room manager. If it has none, the online recipients' names are used,
        // sorted.
        List<String> partyNames = EmberThroneRoomManager.participantNames(id);
        if (partyNames.isEmpty()) {
            partyNames = victoryRecipients.stream()
                    .map(playerId -> level.m_7654_().m_6846_().m_11259_(playerId))
                    .filter(Objects::nonNull)
                    .map(player -> player.m_36316_().getName())
                    .sorted()
                    .toList();
        }
        for (UUID recipientId : victoryRecipients) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(recipientId);
            // Recipients offline at this moment are skipped.
            if (player == null) {
                continue;
            }
            boolean firstClear = !AdvancementHelper.hasAdvancementPath(
                    player, "boss_battles/ember_throne_first_clear");
            EmberThroneRewardService.grantVictoryRewards(player, firstClear, partyNames);
            // Malice comes from the snapshot at combat start, or from the current level clamped to
            // 0..3 if the timer never started.
            EmberThroneRunRecords.recordClear(
                    player,
                    timerConditions != null
                            ? timerConditions.malice()
                            : Math.min(3, Math.max(0, WorldMaliceHandler.getCurrentMaliceLevel())),
                    lockedParticipantCount == 1);
            EmberThroneEpilogueManager.recordClearMemory(
                    player, lockedParticipantCount, level.m_46791_(),
                    encounterTick, championDeathOrder, partyNames,
                    recipientId.equals(bossKillerId), deathsThisRun.contains(recipientId),
                    player.m_21205_());
            if (lockedParticipantCount == 1) {
                EmberThroneEpilogueManager.recordSoloClear(player);
            }
            // Eligibility survives only if no godform piece was worn and the hardcore and malice
            // conditions held throughout.
            if (throneAboveThroneEligible.contains(recipientId)) {
                PlayerTitleService.unlockPermanent(player, "throne_above_throne", true);
            }
            player.m_213846_(Component.m_237115_("message.fantasyweapons.new_king.victory"));
            awardBossAdvancements(player);
        }
    }

    private void updateSoloRegaliaEligibility() {
        // Tracking starts on the first intro tick with phaseTick of 1 or more. Runs that start
        // past the intro never fill the set.
        if (!soloRegaliaTrackingInitialized) {
            if (phase != NewKingEncounterPhase.INTRO || phaseTick < 1) {
                return;
            }
            soloRegaliaTrackingInitialized = true;
            // Only a solo player wearing the full King's set at that moment becomes eligible.
            if (lockedParticipantCount == 1) {
                for (UUID participantId : participants) {
                    ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participantId);
                    if (player != null && KingsFullSetBonusHandler.isWearingFullKingsSet(player)) {
                        soloRegaliaEligible.add(participantId);
                    }
                }
            }
        }
        if (soloRegaliaEligible.isEmpty() || bossDeathConfirmed) {
            return;
        }
        // Eligibility is lost for good on leaving the level, any death or revive, defeat,
        // disconnect, abandon, or taking off any King's piece.
        soloRegaliaEligible.removeIf(playerId -> {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            return player == null
                    || player.m_9236_() != level
                    || deathsThisRun.contains(playerId)
                    || defeatedParticipants.contains(playerId)
                    || disconnectedParticipants.contains(playerId)
                    || abandonedParticipants.contains(playerId)
                    || !KingsFullSetBonusHandler.isWearingFullKingsSet(player);
        });
    }

    private void updateThroneAboveThroneEligibility() {
        if (throneAboveThroneEligible.isEmpty() || bossDeathConfirmed) {
            return;
        }
        // If hardcore or the malice condition stops holding, every player loses eligibility at
        // once.
        if (!level.m_7654_().m_7035_() || WorldMaliceHandler.getCurrentMaliceLevel() < 3) {
            throneAboveThroneEligible.clear();
            return;
        }
        throneAboveThroneEligible.removeIf(playerId -> {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            return player == null
                    || player.m_9236_() != level
                    || abandonedParticipants.contains(playerId)
                    || disconnectedParticipants.contains(playerId)
                    || wearsCompletedGodformArmor(player);
        });
    }

    private static boolean wearsCompletedGodformArmor(ServerPlayer player) {
        // Any armor slot counts. Each divine piece matters only together with its own apotheosis
        // advancement.
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_41720_() instanceof WatcherHelmet
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_watcher")) {
                return true;
            }
            if (stack.m_41720_() instanceof AzureCommandChestplate
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_azure")) {
                return true;
            }
            if (stack.m_41720_() instanceof WhiteAsh
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_rejects")) {
                return true;
            }
            if (stack.m_41720_() instanceof DivineBoots
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_divine")) {
                return true;
            }
        }
        return false;
    }

    private void awardBossAdvancements(ServerPlayer player) {
        AdvancementHelper.awardAdvancementPath(player, "boss_battles/ember_throne_first_clear");
        // King meets king needs a solo run with regalia eligibility kept to the end.
        if (lockedParticipantCount == 1 && soloRegaliaEligible.contains(player.m_20148_())) {
            AdvancementHelper.awardAdvancementPath(player, "boss_battles/king_meets_king");
            AdvancementHelper.awardAdvancement(player, "unworthy_throne");
        }
        // The remaining two advancements go only to the boss killer.
        if (!player.m_20148_().equals(bossKillerId)) {
            return;
        }
        if (allChampionsAliveAtBossDeath) {
            AdvancementHelper.awardAdvancementPath(player, "boss_battles/capture_the_king");
        }
        if (championKills.getOrDefault(player.m_20148_(), Set.of()).size() == OldKingdomLegionKind.values().length) {
            AdvancementHelper.awardAdvancementPath(player, "boss_battles/slay_generals");
        }
    }

    void dispose() {
        // Cancels effects, the city build and the siege, then removes sandbox figures, scheduled
        // tasks, abilities and tactics for this id.
        DungeonPersistentEffects.cancelAttempt(level.m_7654_(), effectAttempt);
        if (cityPlan != null) {
            cityPlan.close();
        }
        UnsettingAttempt.close(id);
        if (siegeState != null) {
            siegeState.dispose();
        }
        ArenaGodforgerWither.clearEncounter(level, id);
        ArenaGodforgerEntity god = godforger();
        if (god != null) {
            god.cancelPerformance();
            god.m_146870_();
        }
        godforgerId = null;
        ArenaKnightBrain.dispose(level, knightId);
        knightId = null;
        DelayedTaskScheduler.closeScope(id);
        NewKingAbilityRuntime.cancelEncounter(id);
        NewKingArmyTactics.clear(id);
        NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
        // Only this encounter's faction and expedition entities in the arena bounds are discarded.
        // Other runs sharing the area are untouched.
        for (var entity : level.m_6249_(null, arenaBounds(),
                candidate -> candidate instanceof BossFactionEntity faction && faction.getEncounterId().equals(id)
                        || candidate instanceof ExpeditionLegionEntity expedition && expedition.getEncounterId().equals(id))) {
            entity.m_146870_();
        }
        bossId = null;
        pendingWaves.clear();
        pendingRevives.clear();
        entryPoints.clear();
        champions.clear();
        throneAboveThroneEligible.clear();
        soldiers.values().forEach(Set::clear);
        officerWaves.clear();
        livingOfficers.clear();
        nextOfficerVoiceAt = 0L;
        targetCache = List.of();
        factionCache = List.of();
        factionSoldierCounts.clear();
        factionSoldierTotal = 0;
        expeditionCache = List.of();
        expeditionLivingTotal = 0;
        expeditionPlanTick = Long.MIN_VALUE;
        expeditionUnits.clear();
        // Player-placed blocks are removed last. Field blocks stay, for the next prepareArena to
        // rebuild.
        clearPlayerPlacedBlocks();
    }

    private void clearPlayerPlacedBlocks() {
        // Removes the blocks without drops and empties the set. Field blocks are left in place.
        for (BlockPos position : playerPlacedBlocks) {
            level.m_7471_(position, false);
        }
        playerPlacedBlocks.clear();
    }

    AABB arenaBounds() {
        // A box 225 blocks wide and 129 tall around the center block, used for every arena query.
        return new AABB(center).m_82377_(112.0, 64.0, 112.0);
    }

    Vec3 thronePosition() {
        // Practice seats the king 4 blocks east and 1.5 blocks south of the player's return point.
        // Otherwise the throne is 3 blocks south of the center block's middle.
        if (practice && practiceReturnPosition != null) {
            return practiceReturnPosition.m_82520_(4.0, 0.0, 1.5);
        }
        return new Vec3(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 3.5);
    }

    List<OldKingdomLegionEntity> factionLegionEntities() {
        refreshFactionCache();
        return factionCache;
    }

    List<ExpeditionLegionEntity> expeditionLegionEntities() {
        long now = level.m_46467_();
        // Rebuilt at most once per game tick. The query keeps living units of this encounter only.
        if (expeditionCacheTick == now) {
            return expeditionCache;
        }
        expeditionCacheTick = now;
        expeditionCache = level.m_6443_(ExpeditionLegionEntity.class, arenaBounds(),
                unit -> unit.m_6084_() && unit.getEncounterId().equals(id));
        expeditionLivingTotal = expeditionCache.size();
        return expeditionCache;
    }

    private void refreshFactionCache() {
        long now = level.m_46467_();
        // One query per tick fills the unit list and the per-kind soldier and officer counts.
        // Witnesses are left out.
        if (factionCacheTick == now) {
            return;
        }
        factionCacheTick = now;
        factionCache = level.m_6443_(OldKingdomLegionEntity.class, arenaBounds(),
                unit -> unit.m_6084_() && unit.getEncounterId().equals(id) && !unit.isWitness());
        factionSoldierCounts.clear();
        livingOfficers.clear();
        factionSoldierTotal = 0;
        for (OldKingdomLegionEntity unit : factionCache) {
            // Champions count in neither tally. Banner officers count as officers, not soldiers.
            if (unit.isChampion()) {
                continue;
            }
            if (unit.isBannerOfficer()) {
                livingOfficers.merge(unit.getLegionKind(), 1, Integer::sum);
            } else {
                factionSoldierCounts.merge(unit.getLegionKind(), 1, Integer::sum);
                factionSoldierTotal++;
            }
        }
    }

    /** Allows an expedition replan at most once every five ticks. */
    boolean shouldRefreshExpeditionPlan() {
        long now = level.m_46467_();
        // Returns true at most once every five ticks and books the next allowed tick.
        if (now < expeditionPlanTick) {
            return false;
        }
        expeditionPlanTick = now + 5L;
        return true;
    }

    UnsettingSiege siegeCombat() {
        return siegeState;
    }

    List<LivingEntity> validTargets(Vec3 origin, double maxDistance) {
        // Targeting is decided in order: siege, then sandbox, then practice, then the normal
        // arena.
        if (siegeState != null) {
            return siegeState.championFoes(origin, maxDistance);
        }
        if (sandbox) {
            // In a sandbox, only the rival side's units are targets, and only while live and not in ceasefire.
            if (rivalSide == null || !sandboxLive || sandboxCeasefire) {
                return List.of();
            }
            // Sandbox foes come from every squad of the rival side, props included, within the
            // radius horizontally and 32 blocks vertically.
            AABB area = new AABB(origin, origin).m_82377_(maxDistance, 32.0, maxDistance);
            var foes = new ArrayList<LivingEntity>();
            for (NewKingEncounter rival : EmberArena.squads(rivalSide)) {
                rival.addOwnUnits(foes, area, true);
            }
            return foes;
        }
        if (practice) {
            // Practice returns the one opponent if alive and inside the search box.
            if ((practiceOpponentId == null ? null : level.m_8791_(practiceOpponentId))
                    instanceof LivingEntity opponent
                    && opponent.m_6084_()) {
                return new AABB(origin, origin)
                        .m_82377_(maxDistance, 32.0, maxDistance)
                        .m_82390_(opponent.m_20182_())
                        ? List.of(opponent)
                        : List.of();
            }
            return List.of();
        }
        long now = level.m_46467_();
        // The arena-wide list is rebuilt once per tick, and validation calls clear it early.
        if (targetCacheTick != now) {
            targetCacheTick = now;
            Set<UUID> activeParticipants = activeParticipantIds();
            Set<UUID> attackableParticipants = new HashSet<>(participants);
            attackableParticipants.removeAll(defeatedParticipants);
            attackableParticipants.removeAll(abandonedParticipants);
            // Expedition units of this run count unless retreating. Players must be active, while
            // summons count unless their owner is defeated or abandoned.
            targetCache = level.m_6443_(LivingEntity.class, arenaBounds(),
                    entity -> entity.m_6084_() && (entity instanceof ExpeditionLegionEntity expedition
                            && (expedition.getEncounterId().equals(id) && !expedition.isRetreating())
                            || NewKingCombatRules.isParticipantOrSummon(
                            entity, entity instanceof Player ? activeParticipants : attackableParticipants)));
        }
        // Each query filters the cached list by its own box, 32 blocks vertically, and drops
        // anything that died since the rebuild.
        AABB area = new AABB(origin, origin).m_82377_(maxDistance, 32.0, maxDistance);
        return targetCache.stream()
                .filter(LivingEntity::m_6084_)
                .filter(entity -> area.m_82390_(entity.m_20182_()))
                .toList();
    }

    ServerLevel level() {
        return level;
    }

    boolean wasVictorious() {
        return bossDeathConfirmed;
    }

    Vec3 gatePosition(OldKingdomLegionKind kind) {
        // JINJUN's gate is 32 blocks north. YUESHEN and HUGUAN are 28 west and east, each 18
        // south.
        return switch (kind) {
            case JINJUN -> Vec3.m_82539_(center.m_7918_(0, 0, -32));
            case YUESHEN -> Vec3.m_82539_(center.m_7918_(-28, 0, 18));
            case HUGUAN -> Vec3.m_82539_(center.m_7918_(28, 0, 18));
        };
    }

    private Vec3 formationOffset(OldKingdomLegionKind kind, int index, int size) {
        Vec3 gate = gatePosition(kind);
        Vec3 centerDirection = Vec3.m_82512_(center).m_82546_(gate).m_82542_(1.0, 0.0, 1.0);
        // A gate on the center would give no direction, so +z is used instead.
        if (centerDirection.m_82556_() < 0.01) {
            centerDirection = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 forward = centerDirection.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        // The row is index / 3.0 as a fraction. Index 4 of 5 sits 2 + 1.333 × 1.8 = 4.4 blocks
        // ahead, in the middle column.
        double row = index / 3.0;
        // Columns are -1.8, 0 and 1.8 when size is at least 2. A wave of one uses 0 for index 0.
        double column = (index % 3 - Math.min(1, size - 1)) * 1.8;
        return forward.m_82490_(2.0 + row * 1.8).m_82549_(side.m_82490_(column));
    }

    /** The same rank geometry as formationOffset, based at an outer landing point. */
    private Vec3 outerFormationOffset(Vec3 origin, int index, int size) {
        // Same geometry as formationOffset, with the forward direction taken from the landing
        // point instead of a gate.
        Vec3 centerDirection = Vec3.m_82512_(center).m_82546_(origin).m_82542_(1.0, 0.0, 1.0);
        if (centerDirection.m_82556_() < 0.01) {
            centerDirection = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 forward = centerDirection.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        double row = index / 3.0;
        double column = (index % 3 - Math.min(1, size - 1)) * 1.8;
        return forward.m_82490_(2.0 + row * 1.8).m_82549_(side.m_82490_(column));
    }

    void renderGate(OldKingdomLegionKind kind, Vec3 gate, boolean summoned) {
        // Each kind has its own colour and sound pitch. A summon shows more and larger particles
        // than a closing gate.
        Vector3f ember = switch (kind) {
            case JINJUN -> new Vector3f(1.0F, 0.46F, 0.08F);
            case YUESHEN -> new Vector3f(0.36F, 0.68F, 1.0F);
            case HUGUAN -> new Vector3f(0.94F, 0.26F, 0.38F);
        };
        level.m_8767_(new DustParticleOptions(ember, summoned ? 1.8F : 1.1F), gate.f_82479_,
                gate.f_82480_ + 0.2, gate.f_82481_, summoned ? 90 : 45, 2.4, 1.8, 2.4, 0.02);
        level.m_8767_(summoned ? ParticleTypes.f_123760_ : ParticleTypes.f_123762_,
                gate.f_82479_, gate.f_82480_ + 1.0, gate.f_82481_,
                summoned ? 80 : 35, 2.2, 1.5, 2.2, 0.08);
        level.m_5594_(null, BlockPos.m_274446_(gate),
                summoned ? SoundEvents.f_11860_ : SoundEvents.f_11738_,
                SoundSource.HOSTILE, summoned ? 1.2F : 0.9F, switch (kind) {
                    case JINJUN -> 0.72F;
                    case YUESHEN -> 1.15F;
                    case HUGUAN -> 1.42F;
                });
    }

    /** Particles and sound where an outer reinforcement wave will land. */
    private void renderOuterReinforcement(OldKingdomLegionKind kind, Vec3 origin) {
        // Uses the gate colours. The sound is loud enough to carry from the outer ring.
        Vector3f ember = switch (kind) {
            case JINJUN -> new Vector3f(1.0F, 0.46F, 0.08F);
            case YUESHEN -> new Vector3f(0.36F, 0.68F, 1.0F);
            case HUGUAN -> new Vector3f(0.94F, 0.26F, 0.38F);
        };
        level.m_8767_(new DustParticleOptions(ember, 1.7F), origin.f_82479_, origin.f_82480_ + 0.4,
                origin.f_82481_, 80, 2.5, 1.2, 2.5, 0.025);
        level.m_8767_(ParticleTypes.f_123796_, origin.f_82479_, origin.f_82480_ + 0.2,
                origin.f_82481_, 36, 2.1, 0.2, 2.1, 0.035);
        level.m_5594_(null, BlockPos.m_274446_(origin), SoundEvents.f_11977_,
                SoundSource.HOSTILE, 4.2F, 0.82F);
    }

    /** The combat timer starts when the intro ends, not when the encounter opens. */
    private void startCombatTimer() {
        // Starts once only and never in practice. The conditions are snapshotted so later changes
        // do not affect the record.
        if (practice || combatStartedAt >= 0L) {
            return;
        }
        combatStartedAt = level.m_46467_();
        timerConditions = new EmberThroneRunRecords.Conditions(
                level.m_7654_().m_7035_(),
                level.m_46791_().m_19028_(),
                royalBannerMode,
                Math.min(3, Math.max(0, WorldMaliceHandler.getCurrentMaliceLevel()))
        );
        for (ServerPlayer player : presentParticipants()) {
            syncCombatTimer(player);
        }
    }

    /** Sends the running timer's start to a player, e.g. after a join or login. */
    void syncCombatTimer(ServerPlayer player) {
        // Nothing is sent before the start, after a victory, in practice, or to players in another
        // level.
        if (practice || combatStartedAt < 0L || bossDeathConfirmed
                || timerConditions == null || player.m_9236_() != level) {
            return;
        }
        ModMessages.sendToPlayer(new EmberThroneTimerPacket(
                id, EmberThroneTimerPacket.Action.START, combatStartedAt, 0L, 0L, false,
                timerConditions), player);
    }

    private void finishCombatTimer() {
        if (practice || combatStartedAt < 0L || timerConditions == null) {
            return;
        }
        // Elapsed time is never negative. Each present player gets their own result and best time.
        long elapsed = Math.max(0L, level.m_46467_() - combatStartedAt);
        for (ServerPlayer player : presentParticipants()) {
            EmberThroneRunRecords.Result result = EmberThroneRunRecords.finish(
                    player, timerConditions, elapsed);
            ModMessages.sendToPlayer(new EmberThroneTimerPacket(
                    id, EmberThroneTimerPacket.Action.FINISH, combatStartedAt,
                    result.elapsedTicks(), result.bestTicks(), result.newRecord(),
                    timerConditions), player);
        }
    }

    /** Cancels an unfinished timer; after a victory the timer is already finished. */
    void cancelCombatTimer() {
        // After a victory the timer is already finished, so no cancel is sent.
        if (practice || combatStartedAt < 0L || bossDeathConfirmed || timerConditions == null) {
            return;
        }
        for (ServerPlayer player : presentParticipants()) {
            ModMessages.sendToPlayer(new EmberThroneTimerPacket(
                    id, EmberThroneTimerPacket.Action.CANCEL, combatStartedAt, 0L, 0L,
                    false, timerConditions), player);
        }
    }

    private void setPhase(NewKingEncounterPhase phase) {
        // Leaving the army phases cancels any lone king field for this run. phaseTick is reset on
        // every change.
        if (LoneKingAbilityDirector.field(this) && phase != NewKingEncounterPhase.THREE_ARMIES
                && phase != NewKingEncounterPhase.THRONE_UNSTEADY) {
            LoneKingAbilityDirector.cancel(id());
        }
        this.phase = phase;
        phaseTick = 0;
        NewKingBossEntity boss = boss();
        if (boss != null) {
            boss.setEncounterPhase(phase);
        }
    }

    /**
     * A queued wave: its kind, due tick, whether it lands on the outer ring, and the landing point
     * when it does.
     */
    private record PendingWave(OldKingdomLegionKind kind, long spawnAt, boolean outer, Vec3 origin) {
    }

    /**
     * A queued revive: the tick it becomes ready and the game mode to restore.
     */
    private record PendingRevive(long readyAt, GameType returnMode) {
    }

    /**
     * One queued line for either broadcast path. channel and speaker are read only when expedition
     * is true.
     */
    private record PendingRoyalLine(String translationKey, long showAt, int fadeIn, int stay, int fadeOut,
                                    boolean expedition, ExpeditionDialoguePacket.Channel channel,
                                    ExpeditionDialoguePacket.Speaker speaker) {
    }

    /**
     * A dialogue line template used to build the first squad's full exchange.
     */
    private record ExpeditionLine(String translationKey, ExpeditionDialoguePacket.Channel channel,
                                  ExpeditionDialoguePacket.Speaker speaker) {
    }
}
