/*
 * Runs one siege encounter through its stages, with UnsettingWar handling the armies and the
 * fronts. The constructor places Ithel, rings the city with barrier blocks, seals the first stage,
 * spawns its champion and starts the war. After that, tick() is called once per server tick: it
 * plays queued lines, drives the champion and the engines, and hands the army work to the war. The
 * war reports back through lineTaken and lineCleared, which move the stage forward; the surround,
 * the call and openDoors do the same. Entities are tracked by UUID in shared lists, and placed
 * blocks are kept in ledgers, so dispose can remove or restore them.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.court.CourtMemory;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.legion.Point;
import com.example.mymod.networking.ColossusLifePacket;
import com.example.mymod.networking.ElsurunPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.UnsettingFrontPacket;
import com.example.mymod.networking.UnsettingStonePacket;
import com.example.mymod.prototype.usurper.UsurperCommands;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperSpearEntity;
import com.example.mymod.unsetting.ElsurunShow;
import com.example.mymod.unsetting.IthelLampItem;
import com.example.mymod.unsetting.SiegeSignalItem;
import com.example.mymod.unsetting.UnsettingCity;
import com.example.mymod.unsetting.UnsettingPeople;
import com.example.mymod.unsetting.UnsettingSpeech;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Runs the siege of the Unsetting city for one encounter: the stages and their champions, the
 * engines, Ithel's part, and the usurper's final fight on the terrace.
 */
final class UnsettingSiege {

    /**
     * The stages in the order the siege moves through them. The ordinal is sent to clients in the
     * front packet, so reordering the constants changes what clients are told.
     */
    enum Stage {
        WALL,
        STREET,
        SQUARE,
        AVENUE,
        PALACE,
        THRONE
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Tick at which the siege proper begins. */
    private static final int CALL = 50;
    /** The knight rides in by this tick at the latest. */
    private static final int KNIGHT_LATEST = 900;
    /**
     * Ticks the horse takes to ride from its start to the mill. When the ride reaches exactly this
     * age, the right mill is toppled.
     */
    private static final int KNIGHT_RIDE = 70;
    /** The two engines fire in turn, half a period apart. */
    private static final int THROW_EVERY = 120;
    /** Flight time of a stone, launch to landing. */
    private static final int FLIGHT = 36;
    /**
     * Damage of an ordinary stone, applied in full anywhere within its radius; only heavy stones
     * fall off with distance.
     */
    private static final float STONE_DAMAGE = 7.0f;
    /**
     * Period of the war's own engines: side 2 throws whenever tick % 160 is 80, and side 1 every
     * 320 ticks once the wall is behind.
     */
    private static final int BOMBARD_EVERY = 160;
    /**
     * Radius of an ordinary stone's warning ring and of the sphere it damages.
     */
    private static final double STONE_RADIUS = 3.2;

    /**
     * A stone in flight. launch records a null entity, so the server only times the flight and
     * lands it; clients draw the arc from the packet. side picks who is hurt on impact, and heavy
     * switches radius, damage and knockback to the called values.
     */
    private record Stone(UUID entity, Vec3 from, Vec3 to, int start, int side,
                         boolean heavy) {
    }
    /**
     * The encounter that owns this siege; it supplies the id, the participants and the tally.
     */
    private final NewKingEncounter encounter;
    private final ServerLevel level;
    private final BlockPos origin;
    /**
     * Created in the constructor with this siege as its owner, so the two call each other
     * throughout.
     */
    private final UnsettingWar war;
    private final Random random = new Random();

    /**
     * Moves only forward, through breakGate, enterSquare, endCall, enterPalace and openDoors, or
     * straight to the end through hurry.
     */
    private Stage stage = Stage.WALL;
    /**
     * Counts calls to tick() since construction; rehearse jumps it to CALL.
     */
    private int tick;
    /**
     * The rebel side: expedition soldiers, the knight once he joins, turned and allied moon
     * soldiers. living() drops dead members and forgetDead removes named ones.
     */
    private final List<UUID> rebels = new ArrayList<>();
    /**
     * The king's soldiers, champions included, since spawnGuard adds every unit it creates here.
     * openDoors, hurry and retireGuard empty it.
     */
    private final List<UUID> guards = new ArrayList<>();
    /**
     * Counted alongside guards wherever the king's side is gathered, capped, held or retired.
     */
    private final List<UUID> archers = new ArrayList<>();
    /** Everything this encounter placed into the city; removed when the siege is disposed. */
    private final List<UUID> props = new ArrayList<>();
    /** Stones in flight. */
    private final List<Stone> stones = new ArrayList<>();
    /**
     * Per unit, the tick from which engage lets it attack again. Every hundred ticks, entries
     * whose entity the level no longer returns are pruned.
     */
    private final Map<UUID, Integer> ready = new HashMap<>();
    /** The legion kind of each army soldier, recorded at spawn. */
    private final Map<UUID, OldKingdomLegionKind> kingKinds = new HashMap<>();
    /** Units retired while unloaded; they are refused when they come back. */
    private final Set<UUID> withdrawn = new HashSet<>();
    /**
     * UUID of Ithel, or null when his creation failed; every use checks for null first.
     */
    private UUID ithel;
    private UUID knight;
    private UUID horse;
    private UUID usurper;
    /**
     * Whether each mill's engine still throws. catapults skips a side whose flag is false, and the
     * knight's ride clears the right one.
     */
    private boolean leftMill = true;
    private boolean rightMill = true;
    /**
     * Tick of the knight's arrival, or -1 before it. It is set before the spawn is attempted, so a
     * failed spawn is not retried.
     */
    private int knightAt = -1;
    private boolean ithelDown;
    /**
     * Tick of Ithel's fall, used to time his change from crouching to sleeping.
     */
    private int ithelFellAt = -1;
    /** Most living soldiers either side may field. */
    private static final int SIDE_CAP = 150;
    /**
     * UUID of the current stage champion. It is null between stages and after hurry, and
     * champion() returns null while it is.
     */
    private UUID stageBoss;
    /**
     * Tick the current stage began; progress reports the time since it.
     */
    private int stageAt;
    /**
     * Tick at which Ithel was sent to the lamp's post, or -1. palace() does nothing until it is
     * set.
     */
    private int lampAt = -1;
    /** When the army surrounded the party, or -1. */
    private int surroundAt = -1;
    /** When Ithel's wounded conversation began, or -1. */
    private int woundedTalkAt = -1;
    /** Whether the player Ithel talks to already carried a lamp. */
    private boolean ithelKnowsLamp;
    /**
     * Tick at which the doors notice is shown to the party, set fifty ticks after the doors open.
     */
    private int doorNoticeAt = -1;
    /**
     * The fallen moon champion who makes the call; surrounded waits for it to be loaded.
     */
    private UUID moonLeader;

    /**
     * Set when the war clears the palace line, or by hurry; the wounded talk and the automatic
     * door opening both need it.
     */
    private boolean palaceCleared;
    private boolean lampGiven;
    private boolean knightJoined;
    private boolean knightFallSaid;
    /**
     * Tick the palace was cleared. Ithel falls 40 ticks after it, and the doors open DOORS_WAIT
     * ticks after it if no talk has begun.
     */
    private int palaceClearedAt = -1;
    /**
     * The usurper's fight part as last seen by finalFight; a difference from the king's current
     * part triggers that part's one-time effects.
     */
    private int finalPart;
    /**
     * Tick at which fight part 3 began; the final waves and the trailing life bar are timed from
     * it.
     */
    private int partTwoAt;
    private int finalWaves;
    private int finalElites;
    /**
     * Last colossus life sent to clients. -1 forces the next value out to everyone.
     */
    private float lastLife = -1f;
    /**
     * Elite soldiers raised by markElite; resetKing retires them.
     */
    private final Set<UUID> elites = new HashSet<>();
    /** Players currently shown the colossus life bar. */
    private final Set<UUID> lifeViewers = new HashSet<>();
    /**
     * Number of soldiers asked of the war for the palace guard when the fight starts.
     */
    private static final int PALACE_GARRISON = 8;
    /**
     * Ticks between final waves during part 3, counted from partTwoAt.
     */
    private static final int FINAL_WAVE_EVERY = 200;
    /**
     * Ticks between elite waves during part 3; the first comes at age 600, not at zero.
     */
    private static final int ELITE_EVERY = 600;

    /** A spoken line waiting for its tick. */
    private record Line(int at, String speaker, String key, int colour) {
    }

    /**
     * Queued lines. tick() says and removes each one once its tick is reached; hurry clears them.
     */
    private final List<Line> lines = new ArrayList<>();
    /** Barrier blocks sealing the current stage, with the states they replaced. */
    private final Map<BlockPos, BlockState> barriers = new HashMap<>();
    /** Barrier blocks enclosing the city, with the states they replaced. */
    private final Map<BlockPos, BlockState> perimeter = new HashMap<>();

    /**
     * Sentinel for a call not yet made. calling() and moonsFight compare against it before doing
     * tick - calledAt, because subtracting Integer.MIN_VALUE would overflow.
     */
    private static final int UNCALLED = Integer.MIN_VALUE;
    private int calledAt = UNCALLED;
    /** The moment of the call on the game clock. */
    private long calledGameTime;
    /**
     * Where the tear rises from, sent in every Elsurun packet; saintCalls sets it.
     */
    private Vec3 tearFrom = Vec3.f_82478_;
    /**
     * Where the moon leader holds the kept tear, taken from his position at the call.
     */
    private Vec3 keptTear = Vec3.f_82478_;
    /**
     * Selects Elsurun state 2 in elsurun(). Set when part 3 begins and undone by resetKing.
     */
    private boolean elsurunFallen;
    /**
     * Moon soldiers kneeling through the call; endCall turns them to the rebel side and empties
     * the set.
     */
    private final Set<UUID> kneeling = new HashSet<>();
    /**
     * UUIDs currently held still for the judgment; hold and dispose release them through
     * UnsettingStill.
     */
    private final Set<UUID> timeHeld = new HashSet<>();
    /**
     * Persistent-data flag on a player; a player carrying it is never a champion foe or a
     * soldier's target.
     */
    static final String OBSERVER = "fw_trial_observer";
    /**
     * Set once the king's fight has been undone, so the next parley starts near its end.
     */
    private boolean retried;


    /**
     * The war must exist before setOut, because setOut registers Ithel with it; spawnBoss also
     * enlists the champion with the war. war.start comes last, once the wall is sealed and its
     * champion is standing.
     */
    UnsettingSiege(final NewKingEncounter encounter, final ServerLevel level, final BlockPos origin) {
        this.encounter = encounter;
        this.level = level;
        this.origin = origin;
        this.war = new UnsettingWar(this, level, origin);
        setOut();
        encloseCity();
        sealStage();
        // The wall champion stands at height 14 and local z 61.
        spawnBoss(OldKingdomLegionKind.HUGUAN, 0, 14, 61);
        war.start();
        LOGGER.info("SIEGE stage WALL at {}", this.tick);
    }

    Stage stage() {
        return stage;
    }

    /**
     * The attempt is identified by the encounter id.
     */
    UUID attempt() {
        return encounter.id();
    }

    /**
     * A snapshot for the manager. Ithel's position is null when he is not loaded, and the talk age
     * is -1 until the wounded talk begins.
     */
    NewKingEncounterManager.SiegeProgress progress() {
        final Entity ithelEntity = ithel == null ? null : level.m_8791_(ithel);
        return new NewKingEncounterManager.SiegeProgress(
                stage.name(),
                tick - stageAt,
                ithelEntity == null ? null : ithelEntity.m_20182_(),
                ithelDown,
                palaceCleared,
                lampGiven,
                woundedTalkAt < 0 ? -1 : tick - woundedTalkAt,
                spawnCount,
                fightStarted);
    }

    /**
     * Built fresh from the origin and the current stage on each call, so it follows stage changes
     * at once.
     */
    UnsettingChampionArena championArena() {
        return UnsettingChampionArena.of(origin, stage);
    }

    /**
     * Compares the given UUID with Ithel's; when Ithel was never created this is false rather than
     * an error.
     */
    boolean isIthel(final UUID uuid) {
        return uuid.equals(ithel);
    }

    boolean isGuardian(final Entity entity) {
        return entity.m_20148_().equals(stageBoss);
    }

    /**
     * The champion only while it is loaded, alive and has not stood down; otherwise null. Most
     * champion logic goes through this single check.
     */
    OldKingdomLegionEntity champion() {
        return stageBoss != null && level.m_8791_(stageBoss) instanceof
                OldKingdomLegionEntity guardian && guardian.m_6084_()
                        && !guardian.hasStoodDownInSiege() ? guardian : null;
    }

    /**
     * All five conditions must hold. At tick 49 this is false whatever else is true, because the
     * siege proper begins at CALL.
     */
    boolean championCombatActive() {
        return stage != Stage.THRONE && tick >= CALL && !calling() && surroundAt < 0 && champion() != null;
    }

    static boolean observer(final Entity entity) {
        return entity instanceof ServerPlayer player && player.getPersistentData().m_128471_(
                OBSERVER);
    }

    /**
     * A target counts only while champion combat is on, when it is not the champion itself or an
     * observer, stands inside the stage arena, and the combat rules let the champion harm it given
     * the participants.
     */
    boolean championFoe(final LivingEntity entity) {
        final OldKingdomLegionEntity guardian = champion();
        return championCombatActive() && entity != guardian && !observer(entity)
                && championArena().containsTarget(entity.m_20182_()) && NewKingCombatRules.canBossHarm(
                        guardian,
                        entity,
                        encounter.participantIds());
    }

    /**
     * Candidates are the living rebels, the present participants and Ithel unless he is down;
     * living(rebels) also drops dead rebels from the list. Each candidate must pass championFoe
     * and lie within the radius horizontally, so height is ignored.
     */
    List<LivingEntity> championFoes(final Vec3 center, final double radius) {
        if (!championCombatActive()) {
            return List.of();
        }
        final List<LivingEntity> foes = living(rebels);
        foes.addAll(encounter.presentParticipants());
        if (ithel != null && !ithelDown && level.m_8791_(ithel) instanceof
                LivingEntity ithelEntity) {
            foes.add(ithelEntity);
        }
        return foes.stream().filter(this::championFoe).filter(candidate -> ChampionArts
                .horizontalDistance(candidate.m_20182_(), center) <= radius).toList();
    }

    /**
     * Only side-1 legion soldiers inside the arena and within horizontal range count as allies.
     * Rebels and Ithel never do.
     */
    List<LivingEntity> championAllies(final Vec3 center, final double radius) {
        if (!championCombatActive()) {
            return List.of();
        }
        final List<LivingEntity> allies = living(guards);
        allies.addAll(living(archers));
        return allies.stream().filter(entity -> entity instanceof OldKingdomLegionEntity legion
                && legion.siegeSide() == 1).filter(entity -> championArena().containsTarget(entity
                        .m_20182_())).filter(entity -> ChampionArts.horizontalDistance(entity
                                .m_20182_(), center) <= radius).toList();
    }

    /**
     * In the throne stage the entity's current position is returned, so champion arts cannot move
     * anyone there. Otherwise the destination is clamped to the arena, and its height may rise at
     * most 12 above the clamped height and never fall below it. With a clamped height of 64, a
     * requested 80 becomes 76 and a requested 60 becomes 64.
     */
    Vec3 boundMotion(final LivingEntity entity, final Vec3 destination) {
        if (stage == Stage.THRONE) {
            return entity.m_20182_();
        }
        final Vec3 contained = championArena().clamp(destination);
        final Vec3 requested = new Vec3(
                contained.f_82479_,
                Math.max(contained.f_82480_, Math.min(contained.f_82480_ + 12, destination.f_82480_)),
                contained.f_82481_);
        final Vec3 current = entity.m_20182_();
        final Vec3 delta = requested.m_82546_(current);
        // One step per 0.2 blocks, at least one. A 3-block move takes 15 steps, each testing the
        // shifted bounding box for collisions.
        final int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() / 0.20));
        Vec3 accepted = current;
        // Walk towards the destination in small steps and stop before the first block collision.
        for (int i = 1; i <= steps; i++) {
            final Vec3 progress = current.m_82549_(delta.m_82490_(i / (double) steps));
            final AABB moved = entity.m_20191_().m_82383_(progress.m_82546_(current));
            if (level.m_186434_(entity, moved).iterator().hasNext()) {
                break;
            }
            accepted = progress;
        }
        return accepted;
    }

    /**
     * Tries the clamped point at its own height, then 0.5 and 1.0 higher, three tries in all. It
     * takes the first height where the body fits and something solid lies within 0.1 below. If
     * none qualifies, the entity stays where it is, though still limited by boundMotion.
     */
    Vec3 landing(final LivingEntity entity, final Vec3 requestedTop) {
        final Vec3 requested = championArena().clamp(requestedTop);
        for (double offset = requested.f_82480_; offset <= requested.f_82480_ + 1.01; offset += 0.5) {
            final Vec3 top = new Vec3(requested.f_82479_, offset, requested.f_82481_);
            final AABB body = entity.m_20191_().m_82383_(top.m_82546_(entity.m_20182_()));
            if (!level.m_186434_(entity, body).iterator().hasNext()
                    && level.m_186434_(entity, body.m_82386_(0, -0.1, 0)).iterator().hasNext()) {
                return boundMotion(entity, top);
            }
        }
        return boundMotion(entity, entity.m_20182_());
    }

    Vec3 groundMark(final LivingEntity entity, final Vec3 requested) {
        // Only on the wall stage, and only for points more than three blocks below the wall top at
        // height 14, is the point forced down to the ground in front of the wall. Everything else
        // uses landing.
        if (stage != Stage.WALL || requested.f_82480_ >= origin.m_123342_() + 14 - 3) {
            return landing(entity, requested);
        }
        // Keeps x within 118 blocks of the origin and z between 16 and 58 ahead of it, which is
        // inside the wall stage's reach.
        final Vec3 clamped = new Vec3(
                Mth.m_14008_(
                        requested.f_82479_,
                        origin.m_123341_() - 120 + 2,
                        origin.m_123341_() + 120 - 2),
                requested.f_82480_,
                Mth.m_14008_(
                        requested.f_82481_,
                        origin.m_123343_() + 16,
                        origin.m_123343_() + 60 - 2));
        // Casts from 3 above to 5 below the clamped point against colliding blocks and ignoring
        // fluids, and returns the hit; if nothing is hit, the clamped point is used as is.
        final BlockHitResult sky = level.m_45547_(new ClipContext(
                clamped.m_82520_(0, 3, 0),
                clamped.m_82520_(0, -5, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity));
        return sky.m_6662_() == HitResult.Type.BLOCK ? sky.m_82450_() : clamped;
    }

    /**
     * Exposes the siege's rules to the champion arts: they stop working when champion combat ends,
     * they hit only what championFoe accepts, and they move actors through landing. The self
     * argument of allies is ignored, and shatter never harms allies here.
     */
    ArtStage artStage() {
        return new ArtStage() {
            @Override
            public UUID id() {
                return encounter.id();
            }

            @Override
            public ServerLevel level() {
                return level;
            }

            @Override
            public boolean valid() {
                return championCombatActive();
            }

            @Override
            public List<LivingEntity> foes(final Vec3 center, final double radius) {
                return championFoes(center, radius);
            }

            @Override
            public List<LivingEntity> allies(
                    final LivingEntity self,
                    final Vec3 center,
                    final double radius) {
                return championAllies(center, radius);
            }

            @Override
            public boolean strike(
                    final LivingEntity caster,
                    final LivingEntity target,
                    final float amount,
                    final float knockback) {
                return championFoe(target) && ChampionArts.strike(
                        encounter,
                        caster,
                        target,
                        amount,
                        knockback);
            }

            @Override
            public float scale(final float base) {
                return ChampionArts.scaled(encounter, base);
            }

            @Override
            public Vec3 clamp(final Vec3 desired) {
                final OldKingdomLegionEntity guardian = champion();
                // With a live champion the point is fitted to where that champion can stand;
                // without one it is only clamped to the arena.
                return guardian == null ? championArena().clamp(desired) : landing(guardian, desired);
            }

            @Override
            public void release(final UUID actor) {
                encounter.releaseMajor(actor);
            }

            @Override
            public boolean shatterHurtsAllies() {
                return false;
            }
        };
    }

    /** City-local coordinates: x and z are centred on the origin block, y is relative to it. */
    private Vec3 at(final double x, final double y, final double z) {
        // For example, at(0, 0, 14.5) is half a block past the origin block's x, at its y, and 15
        // blocks past its z.
        return new Vec3(
                origin.m_123341_() + 0.5 + x,
                origin.m_123342_() + y,
                origin.m_123343_() + 0.5 + z);
    }

    /**
     * Inverse of at for z: an entity placed by at(…, …, 57) reports 57. Distances down the city's
     * axis throughout this class are measured this way.
     */
    private double localZ(final Entity entity) {
        return entity.m_20189_() - origin.m_123343_() - 0.5;
    }

    /**
     * Ithel is created as an expedition member of this encounter. If the factory returns null,
     * nothing is placed and ithel stays null, which the rest of the class tolerates.
     */
    private void setOut() {
        final ExpeditionLegionEntity knight = NewKingUnitFactory.createExpeditionMember(
                level,
                encounter.id(),
                true,
                false);
        if (knight == null) {
            return;
        }
        knight.setPerson(UnsettingPeople.ITHEL.pick(random));
        knight.m_6593_(Component.m_237115_("unsetting.fantasyweapons.siege.ithel"));
        knight.m_20340_(true);
        knight.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42778_));
        knight.m_20331_(true);
        // Sets the base value of one of Ithel's attributes to 0.38.
        knight.m_21051_(Attributes.f_22279_).m_22100_(0.38);
        knight.setSiegeControlled(true);
        // He starts on the wall's axis, 14.5 blocks in, facing 0.
        place(knight, at(0, 0, 14.5), 0);
        // The UUID is kept and Ithel given to the war as a story unit only if the level accepted
        // the entity.
        if (level.m_7967_(knight)) {
            ithel = knight.m_20148_();
            war.addStory(knight);
        }
    }

    /**
     * Puts the mob at the position and turns its body and head to the same facing, so it does not
     * snap round on its first tick.
     */
    private static void place(final Mob mob, final Vec3 position, final float facing) {
        mob.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, facing, 0);
        mob.m_5618_(facing);
        mob.m_5616_(facing);
        mob.m_21530_();
    }

    void tick() {
        // tick is incremented before anything else, so the first call sees 1 and the CALL test
        // fires on the fiftieth call.
        tick++;
        // Every hundred ticks, cooldown entries are dropped for units the level no longer returns.
        if (tick % 100 == 0) {
            ready.keySet().removeIf(uuid -> level.m_8791_(uuid) == null);
        }
        final List<ServerPlayer> survivors = encounter.presentParticipants();
        if (rehearsal) {
            rehearsalTick(survivors);
        }
        if (tick == doorNoticeAt) {
            for (final ServerPlayer player : survivors) {
                UnsettingSpeech.say(player, "", "unsetting.fantasyweapons.siege.doors", 0xFFD98A);
            }
        }

        // Every line whose tick has come is said and removed. A line scheduled for an earlier
        // tick, for example after a jump in tick, still plays on the next call.
        for (final Iterator<Line> it = lines.iterator(); it.hasNext(); ) {
            final Line line = it.next();
            if (tick >= line.at) {
                say(survivors, line.speaker, line.key, line.colour);
                it.remove();
            }
        }

        // On the call tick Ithel speaks, the wall champion's introduction is queued 75 ticks
        // later, and a sound plays at the gate.
        if (tick == CALL) {
            say(
                    survivors,
                    "unsetting.fantasyweapons.speaker.ithel",
                    "unsetting.fantasyweapons.siege.night",
                    0xFFB98A);
            lines.add(new Line(tick + 75, "", "unsetting.fantasyweapons.siege.wall_boss", 0xFFD98A));
            LOGGER.info("SIEGE the call: {} rebels, {} guards, {} archers",
                    rebels.size(),
                    guards.size(),
                    archers.size());
            level.m_5594_(
                    null,
                    BlockPos.m_274446_(at(0, 1, 16)),
                    SoundEvents.f_12355_.m_203334_(),
                    SoundSource.HOSTILE,
                    3.0f,
                    0.8f);
        }

        // The front summary goes to the party every tenth tick.
        if (tick % 10 == 0) {
            front(survivors);
        }
        call(survivors);
        surrounded(survivors);
        // Champion abilities pause during the call and stop entirely in the throne stage.
        if (stage != Stage.THRONE && !calling()) {
            NewKingChampionAbilityRuntime.tickSiege(encounter, this);
        }
        // Odd ticks run the champion's basic AI here, while fight() runs on even ticks and may do
        // the same, so the champion is driven on both parities while combat is open.
        if (tick % 2 == 1 && champion() != null && tick >= CALL && !calling() && surroundAt < 0) {
            NewKingCombatAi.tickSiegeBasic(encounter, champion());
        }
        if (tick % 2 == 0) {
            fight(survivors);
        }
        // The armies are also held while the usurper is in his turn or his finale.
        final boolean usurperArmed =
                !(stage == Stage.THRONE
                        && usurper != null
                        && level.m_8791_(usurper) instanceof
                        UsurperEntity alive
                        && (alive.fightPart() == 2
                        || alive.fightPart() == 4));
        war.tick(
                tick,
                survivors,
                tick < CALL || calling() || surroundAt >= 0 || !usurperArmed);
        // The throne stage returns early: the engines, the knight and the champion-fall check do
        // not run there, though stones still in flight keep flying.
        if (stage == Stage.THRONE) {
            parley(survivors);
            finalFight(survivors);
            flyStones();
            terrace();
            palace(survivors);
            return;
        }
        // The mill catapults only fire during the wall stage; bombard handles the war's engines in
        // the other stages.
        if (stage == Stage.WALL) {
            catapults(survivors);
        }
        bombard();
        calledStones();
        flyStones();
        knight(survivors);
        bossFallen(survivors);
        palace(survivors);
    }

    /** The stage champion's own fight against the nearest foe in reach. */
    private void fight(final List<ServerPlayer> survivors) {
        // Nothing fights before the call, during it or while the party is surrounded.
        if (tick < CALL || calling() || surroundAt >= 0) {
            return;
        }
        // While the usurper is in part 2 or 4, the armies are paused every even tick instead of
        // fighting.
        if (stage == Stage.THRONE
                && usurper != null
                && level.m_8791_(usurper) instanceof UsurperEntity alive
                && (alive.fightPart() == 2 || alive.fightPart() == 4)) {
            pauseArmies();
            return;
        }
        final OldKingdomLegionEntity guardian = champion();
        if (guardian != null) {
            // If the basic AI used this tick, the champion does not also take a plain attack.
            if (NewKingCombatAi.tickSiegeBasic(encounter, guardian)) {
                return;
            }
            // The champion looks for foes within 36 blocks, which is also the range given to
            // nearest.
            final LivingEntity mark = nearest(
                    guardian,
                    championFoes(guardian.m_20182_(), 36),
                    36);
            if (mark != null) {
                // Only the HUGUAN champion fights at range; every champion hits for 8 in melee.
                engage(guardian, mark, guardian.getLegionKind() == OldKingdomLegionKind.HUGUAN, 8.0f);
            }
        }
    }

    /**
     * Checked before any army soldier may attack. The call, the surround, a dead or flagged
     * soldier, a dead target, a stood-down legion soldier or one the combat rules forbid, an
     * alliance either way, and observers all refuse. The sanctuary rules decide last.
     */
    boolean maySoldierStrike(final Mob soldier, final LivingEntity target) {
        if (calling() || surroundAt >= 0) {
            return false;
        }
        if (!soldier.m_6084_() || !target.m_6084_() || soldier.m_21525_()) {
            return false;
        }
        if (soldier instanceof
                OldKingdomLegionEntity commanded && (commanded.hasStoodDownInSiege() || !NewKingCombatRules
                        .canBossHarm(commanded, target, encounter.participantIds()))) {
            return false;
        }
        if (!target.m_6097_() || soldier.m_7307_(target) || target.m_7307_(soldier) || observer(target)) {
            return false;
        }
        return DoriaSanctuaryRules.checkEntities(
                DoriaSanctuaryRules.responsibleEntity(soldier),
                soldier,
                target).allowed();
    }

    /** The priests' powers only work in the square while its champion fights. */
    private boolean priestsMayPray() {
        return stage == Stage.SQUARE && championCombatActive();
    }

    /**
     * Each priest power is tried only while priestsMayPray holds; otherwise the runtime is not
     * called and the power reports failure.
     */
    boolean priestCurse(final OldKingdomLegionEntity priest, final LivingEntity target) {
        return priestsMayPray() && NewKingChampionAbilityRuntime.priestCurse(encounter, priest, target);
    }
    boolean priestRite(final OldKingdomLegionEntity priest, final LivingEntity target) {
        return priestsMayPray() && NewKingChampionAbilityRuntime.priestRite(encounter, priest, target);
    }
    boolean priestBlessing(final OldKingdomLegionEntity priest, final LivingEntity target) {
        return priestsMayPray() && NewKingChampionAbilityRuntime.priestBlessing(encounter, priest, target);
    }

    /**
     * Returns null in every case, so callers get no king as a foe from here.
     */
    LivingEntity kingAsFoe() {
        return null;
    }

    /**
     * True only after the parley has handed over to the fight and while the usurper is loaded and
     * alive.
     */
    boolean kingFight() {
        return fightStarted && usurper != null && level.m_8791_(usurper) instanceof
                UsurperEntity king && king.m_6084_();
    }

    /**
     * True once the call has happened and its 520 ticks have run out.
     */
    boolean moonsFight() {
        return calledAt != UNCALLED && !calling();
    }

    /**
     * Makes a soldier pursue and attack one target. Pinned or armoured soldiers stop moving and do
     * nothing else. Side-1 champions also need a championFoe target, and a ranged champion first
     * offers the shot to FoxSniper. Anyone allied or protected by the sanctuary rules is left
     * alone. Ranged soldiers hold at 20 blocks and shoot inside 24; melee soldiers close to 2.4
     * blocks.
     */
    private void engage(final Mob soldier, final LivingEntity target, final boolean ranged,
                        final float meleeDamage) {
        if (soldier instanceof
                OldKingdomLegionEntity commanded && commanded.hasStoodDownInSiege()) {
            return;
        }
        if (DuelReads.pinned(soldier) || NewKingChampionAbilityRuntime.hasSuperArmor(soldier)) {
            soldier.m_21573_().m_26573_();
            return;
        }
        if (soldier instanceof
                OldKingdomLegionEntity champion && champion.isChampion() && champion
                        .siegeSide() == 1) {
            if (NewKingChampionAbilityRuntime.hasSuperArmor(champion) || BlazingSunLeapHandler
                    .isActive(champion)) {
                return;
            }
            if (!championFoe(target)) {
                return;
            }
            if (ranged && FoxSniper.tick(encounter, champion, target, level.m_46467_())) {
                return;
            }
        }
        if (!target.m_6084_() || soldier.m_7307_(target) || target.m_7307_(soldier)
                || !DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(soldier),
                soldier,
                target).allowed()) {
            return;
        }
        soldier.m_6710_(target);
        soldier.m_21561_(true);
        final double distance = soldier.m_20270_(target);
        // The current stage champion paths to where it could stand near the target, as fitted by
        // landing; every other soldier paths straight at the target's position.
        final Vec3 mark = soldier instanceof
                OldKingdomLegionEntity boss && isGuardian(boss) ? landing(
                boss,
                target.m_20182_()) : target.m_20182_();
        final boolean championDuel =
                soldier instanceof
                        OldKingdomLegionEntity champion
                        && champion.isChampion() && champion.siegeSide() == 1;
        if (ranged) {
            // Beyond 20 blocks a ranged soldier re-paths every tenth tick; within 20 it stops and
            // shoots from where it stands.
            if (distance > 20 && tick % 10 == 0) {
                soldier.m_21573_().m_26519_(mark.f_82479_, mark.f_82480_, mark.f_82481_, 1.1);
            } else if (distance <= 20) {
                soldier.m_21573_().m_26573_();
            }
            soldier.m_21391_(target, 30, 30);
            // A shot needs range under 24, an expired cooldown and line of sight. A shot at tick
            // 300 sets the next allowed tick to somewhere between 340 and 355.
            if (distance < 24 && ready.getOrDefault(soldier.m_20148_(), 0) <= tick && soldier
                    .m_142582_(target) && soldier instanceof RangedAttackMob shooter) {
                // A side-1 champion first tries to start a basic; only if none starts does it
                // loose an arrow. Either way the cooldown is set.
                if (!championDuel || !NewKingCombatAi.startSiegeBasic(
                        (OldKingdomLegionEntity) soldier,
                        target,
                        meleeDamage)) {
                    shooter.m_6504_(target, 1.0f);
                }
                ready.put(soldier.m_20148_(), tick + 40 + random.nextInt(16));
            }
            return;
        }
        final double melee = 2.4;
        if (distance > melee) {
            // Re-paths every tenth tick, or sooner when the navigator's own check passes, so
            // pursuit is not recomputed every call.
            if (tick % 10 == 0 || soldier.m_21573_().m_26571_()) {
                soldier.m_21573_().m_26519_(mark.f_82479_, mark.f_82480_, mark.f_82481_, 1.15);
            }
            return;
        }
        soldier.m_21573_().m_26573_();
        soldier.m_21391_(target, 30, 30);
        if (ready.getOrDefault(soldier.m_20148_(), 0) <= tick && soldier.m_142582_(target)) {
            // A champion's melee is only its basic. The cooldown is set only when a basic starts,
            // so a refused basic is tried again on the next call.
            if (championDuel) {
                if (NewKingCombatAi.startSiegeBasic(
                        (OldKingdomLegionEntity) soldier,
                        target,
                        meleeDamage)) {
                    ready.put(soldier.m_20148_(), tick + 18 + random.nextInt(8));
                }
                return;
            }
            // Ordinary soldiers swing and deal meleeDamage directly, then wait 18 to 25 ticks.
            soldier.m_6674_(InteractionHand.MAIN_HAND);
            target.m_6469_(soldier.m_269291_().m_269333_(soldier), meleeDamage);
            ready.put(soldier.m_20148_(), tick + 18 + random.nextInt(8));
        }
    }

    /** The loaded, living members of the list; dead ones are dropped from it, unloaded ones kept. */
    private List<LivingEntity> living(final List<UUID> uuids) {
        final List<LivingEntity> alive = new ArrayList<>();
        for (final Iterator<UUID> it = uuids.iterator(); it.hasNext(); ) {
            final UUID uuid = it.next();
            if (!(level.m_8791_(uuid) instanceof LivingEntity entity)) {
                continue;
            }
            if (entity.m_6084_()) {
                alive.add(entity);
            } else {
                // Dead members leave the list and the kind map together; unloaded ones stay so
                // they can rejoin when loaded.
                it.remove();
                kingKinds.remove(uuid);
            }
        }
        return alive;
    }

    /**
     * Counts the members that are loaded and alive plus those that are unloaded, after dropping
     * the dead. Ten UUIDs with two dead and three unloaded give 8.
     */
    private int reserved(final List<UUID> uuids) {
        living(uuids);
        return uuids.size();
    }

    /**
     * Distances are compared squared, so a range of 36 allows up to 1296. The strict comparison
     * keeps the first of equally near candidates, and the source entity never picks itself.
     */
    private static LivingEntity nearest(final Entity from, final List<? extends LivingEntity> candidates,
                                        final double range) {
        // A declared duel focus in range wins over the plain nearest candidate.
        if (from instanceof LivingEntity commander) {
            final LivingEntity declared = DuelReads.focusOf(commander);
            if (declared != null && declared.m_20280_(from) <= range * range && candidates.contains(
                    declared)) {
                return declared;
            }
        }
        LivingEntity best = null;
        double bestDistance = range * range;
        for (final LivingEntity candidate : candidates) {
            final double distance = candidate.m_20280_(from);
            if (distance < bestDistance && candidate != from) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The left mill throws when tick % 120 is 0 and the right one when it is 60, so the two
     * alternate every 60 ticks. Marks are players and rebels less than 57 blocks in; each player
     * is listed twice, doubling their chance of being chosen.
     */
    private void catapults(final List<ServerPlayer> survivors) {
        for (int side = -1; side <= 1; side += 2) {
            final boolean alive = side < 0 ? leftMill : rightMill;
            if (!alive || (tick + (side < 0 ? 0 : THROW_EVERY / 2)) % THROW_EVERY != 0 || tick < CALL) {
                continue;
            }
            // Players near the gate count twice as marks.
            final List<Entity> marks = new ArrayList<>();
            for (final ServerPlayer player : survivors) {
                if (localZ(player) < 57.0) {
                    marks.add(player);
                    marks.add(player);
                }
            }
            for (final LivingEntity soldier : living(rebels)) {
                if (localZ(soldier) < 57.0) {
                    marks.add(soldier);
                }
            }
            if (marks.isEmpty()) {
                continue;
            }
            final Entity target = marks.get(random.nextInt(marks.size()));
            // The landing point scatters with a two-block deviation each way and sits 1.5 blocks
            // further along z on average.
            final Vec3 mark = target.m_20182_().m_82520_(
                    random.nextGaussian() * 2.0,
                    0,
                    random.nextGaussian() * 2.0 + 1.5);
            // Each mill's muzzle is 30 blocks to its side, 23 up and 20 in.
            final Vec3 muzzle = at(side * 30, 23.0, 20.0);
            launch(muzzle, mark, 1);
            level.m_5594_(null,
                    BlockPos.m_274446_(muzzle),
                    SoundEvents.f_12312_,
                    SoundSource.HOSTILE,
                    2.0f,
                    0.5f);
        }
    }

    /** Advances the stones in flight, drawing their warning rings, and lands those whose flight is over. */
    private void flyStones() {
        for (final Iterator<Stone> it = stones.iterator(); it.hasNext(); ) {
            final Stone stone = it.next();
            final int age = tick - stone.start;
            final Entity stoneEntity = stone.entity == null ? null : level.m_8791_(stone.entity);
            if (age % 3 == 0) {
                ring(
                        stone.to,
                        stone.heavy ? CALLED_RADIUS : STONE_RADIUS,
                        age / (float) FLIGHT);
            }
            if (age >= FLIGHT) {
                land(stone.to, stone.side, stone.heavy);
                if (stoneEntity != null) {
                    stoneEntity.m_146870_();
                }
                if (stone.entity != null) {
                    props.remove(stone.entity);
                }
                it.remove();
                continue;
            }
            if (stoneEntity == null) {
                continue;
            }
            // A tracked entity follows a straight line with a sine arc added: at t = 0.5 it sits
            // 17.5 above the midpoint, and its own motion is zeroed each tick.
            final double t = age / (double) FLIGHT;
            final Vec3 at = stone.from.m_165921_(stone.to, t)
                    .m_82520_(0, Math.sin(Math.PI * t) * 18.0 - 0.5, 0);
            stoneEntity.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            stoneEntity.m_20256_(Vec3.f_82478_);
        }
    }

    /** The war's own engines, throwing at marks chosen by the war for each side. */
    private void bombard() {
        if (tick < CALL || stage == Stage.THRONE) {
            return;
        }
        // Side 2 throws at ticks 80, 240, 400 and so on, and side 1 at every multiple of 320 after
        // the wall is behind. Either skips when the war offers no mark.
        if ((tick + BOMBARD_EVERY / 2) % BOMBARD_EVERY == 0) {
            final LivingEntity mark = war.stoneMark(2, random);
            if (mark != null) {
                throwStone(2, mark);
            }
        }
        if (stage != Stage.WALL && tick % (BOMBARD_EVERY * 2) == 0) {
            final LivingEntity mark = war.stoneMark(1, random);
            if (mark != null) {
                throwStone(1, mark);
            }
        }
    }

    private void throwStone(final int side, final LivingEntity mark) {
        // The target point scatters by 1.8 blocks around the mark. The stone starts 26 up and 62
        // blocks along +z for side 1 or −z for side 2, with a further six-block sideways scatter.
        final Vec3 at = mark.m_20182_().m_82520_(random.nextGaussian() * 1.8, 0, random.nextGaussian() * 1.8);
        launch(at.m_82520_(random.nextGaussian() * 6.0, 26.0, side == 1 ? 62.0 : -62.0), at, side);
    }

    private void launch(final Vec3 from, final Vec3 to, final int side) {
        launch(from, to, side, false);
    }

    /**
     * The stone is timed on the server from the current tick, while clients animate the flight
     * from the game-time start and FLIGHT in the packet. The packet's last field is 3 for heavy
     * stones, else the side. Only players within 320 blocks of the flight's midpoint receive it,
     * compared squared.
     */
    private void launch(final Vec3 from, final Vec3 to, final int side, final boolean heavy) {
        stones.add(new Stone(null, from, to, tick, side, heavy));
        // One packet describes the whole flight; clients animate it themselves.
        final UnsettingStonePacket packet = new UnsettingStonePacket(
                from,
                to,
                level.m_46467_(),
                FLIGHT,
                heavy ? 3 : side);
        final Vec3 mid = from.m_165921_(to, 0.5);
        for (final ServerPlayer player : level.m_6907_()) {
            if (player.m_20182_().m_82557_(mid) < 320.0 * 320.0) {
                ModMessages.sendToPlayer(packet, player);
            }
        }
    }

    /** Marks an entity as belonging to this encounter so it is removed with the siege. */
    void ownProp(final Entity entity) {
        // Both tags carry the encounter id, and the UUID goes into props so dispose removes the
        // entity.
        entity.getPersistentData().m_128362_("fantasyweapons:unsetting_owner", encounter.id());
        entity.getPersistentData().m_128362_(
                "fantasyweapons:ember_throne_team_id",
                encounter.id());
        props.add(entity.m_20148_());
    }

    /**
     * Eighteen dust motes evenly round the circle, just above the centre. The green component
     * fades from 0.65 at age 0 to 0.25 at age 1.
     */
    private void ring(final Vec3 center, final double radius, final float age) {
        final DustParticleOptions dust = new DustParticleOptions(
                new Vector3f(0.9f, 0.25f + 0.4f * (1 - age), 0.1f),
                1.4f);
        for (int i = 0; i < 18; i++) {
            final double a = i / 18.0 * Math.PI * 2;
            level.m_8767_(
                    dust,
                    center.f_82479_ + Math.cos(a) * radius,
                    center.f_82480_ + 0.15,
                    center.f_82481_ + Math.sin(a) * radius,
                    1,
                    0,
                    0,
                    0,
                    0);
        }
    }

    /**
     * A stone's impact: dust, sound, and damage with knockback to those on the side it was thrown
     * at. Side 1 strikes everyone but the king's soldiers; otherwise only the king's non-champions.
     */
    private void land(final Vec3 center, final int side, final boolean heavy) {
        // Heavy stones hit 4.2 blocks out for up to 13, ordinary ones 3.2 blocks out for 7.
        final double radius = heavy ? CALLED_RADIUS : STONE_RADIUS;
        final float maxDamage = heavy
                ? CALLED_DAMAGE
                : STONE_DAMAGE;
        final double maxKnock = heavy ? 0.95 : 0.6;
        level.m_8767_(
                new BlockParticleOption(
                        ParticleTypes.f_123794_,
                        Blocks.f_50652_.m_49966_()),
                center.f_82479_,
                center.f_82480_ + 0.5,
                center.f_82481_,
                heavy ? 110 : 60,
                radius * 0.4,
                0.6,
                radius * 0.4,
                0.25);
        level.m_8767_(
                ParticleTypes.f_123813_,
                center.f_82479_,
                center.f_82480_ + 0.5,
                center.f_82481_,
                heavy ? 5 : 2,
                radius * 0.25,
                0.3,
                radius * 0.25,
                0);
        if (heavy) {
            level.m_8767_(
                    ParticleTypes.f_123756_,
                    center.f_82479_,
                    center.f_82480_ + 0.4,
                    center.f_82481_,
                    10,
                    1.2,
                    0.2,
                    1.2,
                    0);
            level.m_8767_(
                    ParticleTypes.f_123755_,
                    center.f_82479_,
                    center.f_82480_ + 0.8,
                    center.f_82481_,
                    14,
                    1.4,
                    0.6,
                    1.4,
                    0.03);
        }
        level.m_5594_(
                null,
                BlockPos.m_274446_(center),
                SoundEvents.f_11913_,
                SoundSource.HOSTILE,
                heavy ? 2.4f : 1.6f,
                heavy ? 0.6f + random.nextFloat() * 0.15f : 0.75f);
        // Side 1 hurts anything alive in the sphere except king's soldiers, that is, legion
        // soldiers not on side 2. Any other side hurts only side-1 legion soldiers that are not
        // champions. The search box reaches 3 blocks up and down, then the radius test trims it to
        // a sphere.
        final Predicate<LivingEntity> hittable = e -> e.m_6084_() && e.m_20238_(center) < radius * radius && (
                side == 1 ?
                        !(e instanceof
                                OldKingdomLegionEntity enemy) || enemy.siegeSide() == 2 :
                        e instanceof
                                OldKingdomLegionEntity guard && guard.siegeSide() == 1 && !guard.isChampion());
        for (final LivingEntity entity : level.m_6443_(
                LivingEntity.class,
                new AABB(center, center).m_82377_(radius, 3.0, radius),
                hittable)) {
            // A heavy stone deals 1 − 0.35·d/r of its damage: 13 at the centre and 8.45 at the
            // edge. An ordinary stone deals full damage throughout.
            final float falloff = heavy ?
                    (float) (1.0 - 0.35 * Math.sqrt(entity.m_20238_(center)) / radius) :
                    1.0f;
            entity.f_19802_ = 0;
            entity.m_6469_(level.m_269111_().m_269564_(null), maxDamage * falloff);
            // The push is horizontal only. Entities within 0.01 of the centre are not pushed,
            // which avoids normalising a zero vector.
            final Vec3 push = entity.m_20182_().m_82546_(center).m_82542_(1, 0, 1);
            if (push.m_82556_() > 1.0E-4) {
                entity.m_5997_(push.m_82541_().f_82479_ * maxKnock, heavy ? 0.5 : 0.35, push
                        .m_82541_()
                        .f_82481_ * maxKnock);
            }
            entity.f_19864_ = true;
        }
    }

    /**
     * The knight arrives once the call has passed and either a player is more than 24 blocks in
     * after tick 200, or tick 900 has passed. He rides to the right mill, topples it, joins the
     * rebels 20 ticks later and is retired when he falls.
     */
    private void knight(final List<ServerPlayer> survivors) {
        if (knightAt < 0) {
            final boolean onWall = survivors.stream().anyMatch(player -> localZ(player) > 24.0);
            if (tick < CALL || !((onWall && tick > CALL + 150) || tick > KNIGHT_LATEST)) {
                return;
            }
            knightAt = tick;
            final Horse horse = EntityType.f_20457_.m_20615_(level);
            final GentlemanKnightEntity rider = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
            // knightAt is already set, so a failed creation ends the knight's part; later calls
            // return because no horse is recorded.
            if (horse == null || rider == null) {
                return;
            }
            final Vec3 from = at(9.0, 0.0, 19.0);
            horse.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, 0, 0);
            horse.m_30651_(true);
            horse.m_21557_(true);
            horse.m_20331_(true);
            horse.m_21530_();
            horse.getPersistentData().m_128362_("fantasyweapons:unsetting_owner", encounter.id());
            horse.getPersistentData().m_128362_(
                    "fantasyweapons:ember_throne_team_id",
                    encounter.id());
            rider.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, 0, 0);
            rider.joinSiege(encounter.id());
            rider.m_6593_(Component.m_237115_("unsetting.fantasyweapons.siege.old_knight"));
            rider.m_20340_(true);
            rider.m_20331_(true);
            rider.setStance(GentlemanKnightEntity.Stance.STAND);
            rider.m_21530_();
            // The rider is mounted only if the level accepted both; only then are the UUIDs kept
            // as props and the arrival announced.
            if (level.m_7967_(horse) && level.m_7967_(rider)) {
                rider.m_7998_(horse, true);
                this.horse = horse.m_20148_();
                knight = rider.m_20148_();
                props.add(this.horse);
                props.add(knight);
                say(survivors,
                        "unsetting.fantasyweapons.speaker.knight",
                        "unsetting.fantasyweapons.siege.giant",
                        0xD9D2BE);
                level.m_5594_(
                        null,
                        BlockPos.m_274446_(from),
                        SoundEvents.f_11972_,
                        SoundSource.NEUTRAL,
                        2.0f,
                        0.8f);
            }
            return;
        }
        final int age = tick - knightAt;
        if (horse == null || !(level.m_8791_(horse) instanceof Horse mount)) {
            return;
        }
        final Vec3 from = at(9.0, 0.0, 19.0);
        final Vec3 to = at(27.0, 0.0, 33.0);
        if (age <= KNIGHT_RIDE) {
            final double f = age / (double) KNIGHT_RIDE;
            // The ride eases in and out with f²(3 − 2f): at f = 0.25 the horse has covered 0.156
            // of the way, at 0.5 exactly half.
            final Vec3 position = from.m_165921_(to, f * f * (3.0 - 2.0 * f));
            // The horse leaps over the last quarter of the ride.
            final double leap = Math.max(0.0, (f - 0.75) / 0.25) * 2.0;
            // Yaw comes from atan2(−dx, dz) on the fixed 18 by 14 offset between start and mill,
            // so it is the same every tick of the ride.
            final float yaw = (float) Math.toDegrees(Math.atan2(-(to.f_82479_ - from.f_82479_), to.f_82481_ - from.f_82481_));
            mount.m_7678_(position.f_82479_, position.f_82480_ + leap, position.f_82481_, yaw, 0);
            mount.m_5618_(yaw);
            mount.m_5616_(yaw);
            if (age % 6 == 0) {
                level.m_5594_(
                        null,
                        mount.m_20183_(),
                        SoundEvents.f_11977_,
                        SoundSource.NEUTRAL,
                        1.4f,
                        0.9f);
            }
        }
        // The right mill falls at the end of the ride and stops throwing.
        if (age == KNIGHT_RIDE) {
            topple(1);
            rightMill = false;
            LOGGER.info("SIEGE the knight brought the right mill down at {}", tick);
        }
        // Dust rises at the mill every fifth tick for the 30 ticks after the fall.
        if (age > KNIGHT_RIDE && age < KNIGHT_RIDE + 30 && age % 5 == 0) {
            final Vec3 dust = at(30.0, 8.0, 38.0);
            level.m_8767_(
                    ParticleTypes.f_123777_,
                    dust.f_82479_,
                    dust.f_82480_,
                    dust.f_82481_,
                    6,
                    2.0,
                    3.0,
                    2.0,
                    0.02);
        }
        // Twenty ticks after the topple the knight joins. The horse is released with a new value
        // for one attribute, the knight's maximum health is set to 140 and restored, and he joins
        // the rebels and the war.
        if (age > KNIGHT_RIDE + 20 && !knightJoined && knight != null && level.m_8791_(
                knight) instanceof
                GentlemanKnightEntity joining) {
            knightJoined = true;
            mount.m_21557_(false);
            mount.m_21051_(Attributes.f_22279_).m_22100_(0.30);
            joining.m_21051_(Attributes.f_22276_).m_22100_(140);
            joining.restoreHealth(140);
            joining.joinSiege(encounter.id());
            rebels.add(knight);
            war.addKnight(joining);
            LOGGER.info("SIEGE old knight joins the front, health={}", joining.m_21223_());
        }
        // The fall is handled once: it is tallied, the knight leaves the war and the rebels, the
        // horse is discarded, and players within 32 blocks (1024 squared) hear his last line.
        if (knight != null && level.m_8791_(knight) instanceof
                GentlemanKnightEntity anvil && anvil.siegeFallen() && !knightFallSaid) {
            knightFallSaid = true;
            tally(t -> t.knightFell = true);
            war.remove(knight);
            rebels.remove(knight);
            mount.m_146870_();
            for (final ServerPlayer player : survivors) {
                if (player.m_20280_(anvil) <= 1024) {
                    UnsettingSpeech.say(
                            player,
                            "unsetting.fantasyweapons.speaker.knight",
                            "unsetting.fantasyweapons.siege.knight.fall",
                            0xD9D2BE);
                }
            }
            LOGGER.info("SIEGE old knight falls at {} position={}", tick, anvil.m_20182_());
        }
    }

    /** Brings down the mill on the given side; part of its lower body falls as falling blocks. */
    private void topple(final int side) {
        // Clears x within 4 of the mill's centre, heights 11 to 24, and z from 19 behind to 4 past
        // local 38. Blocks in the front part below 20 become falling blocks one time in three and
        // are tracked as props; the rest are broken.
        final int cx = side * 30;
        level.m_5594_(null, BlockPos.m_274446_(at(cx, 10, 38)), SoundEvents.f_12601_, SoundSource.HOSTILE, 3.0f, 0.5f);
        level.m_5594_(null, BlockPos.m_274446_(at(cx, 10, 38)), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0f, 0.6f);
        for (int y = 11; y <= 24; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -19; z <= 4; z++) {
                    final BlockPos pos = BlockPos.m_274446_(at(cx + x, y, 38 + z));
                    final BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;

                    final boolean fall = z >= -4 && y < 20 && random.nextInt(3) == 0;
                    if (fall) {
                        final FallingBlockEntity block = FallingBlockEntity.m_201971_(level, pos, state);
                        // Falling pieces drift away from the mill's side and backwards along z,
                        // with small random spread.
                        block.m_20334_(
                            -side * 0.15 + random.nextGaussian() * 0.05,
                            0.1,
                            -0.2 + random.nextGaussian() * 0.05);
                        block.f_31943_ = false;
                        props.add(block.m_20148_());
                    } else {
                        level.m_46961_(pos, false);
                    }
                }
            }
        }
    }

    /**
     * Breaks the block at city-local coordinates unless it is air.
     */
    private void breakBlock(final int localX, final int blockY, final int localZ) {
        final BlockPos pos = BlockPos.m_274446_(at(localX, blockY, localZ));
        if (!level.m_8055_(pos).m_60795_()) {
            level.m_46961_(pos, false);
        }
    }

    /**
     * Breaks the 9-wide, 9-high gate at local z 62 and moves to STREET. STREET has no barrier of
     * its own, and the wall barrier, cleared when the wall champion fell, is not put back.
     */
    private void breakGate(final List<ServerPlayer> survivors) {
        for (int x = -4; x <= 4; x++) {
            for (int y = 0; y < 9; y++) {
                breakBlock(x, y, 62);
            }
        }
        level.m_5594_(
                null,
                BlockPos.m_274446_(at(0, 3, 62)),
                SoundEvents.f_11913_,
                SoundSource.HOSTILE,
                2.5f,
                0.7f);
        LOGGER.info("SIEGE the gate is down at {}", tick);
        say(
                survivors,
                "unsetting.fantasyweapons.speaker.ithel",
                "unsetting.fantasyweapons.siege.gate_open",
                0xFFB98A);
        stage = Stage.STREET;
        stageAt = tick;
        LOGGER.info("SIEGE stage STREET at {}", tick);
    }

    /** Runs the action on this encounter's tally, if it keeps one. */
    private void tally(final Consumer<UnsettingTally> act) {
        final UnsettingTally tally = encounter.unsettingTally();
        if (tally != null) {
            act.accept(tally);
        }
    }

    void fallen(final int stage, final boolean down) {
        tally(t -> t.fallen(stage, down));
    }

    /** Living non-player entities in the city owned by one of the participants. */
    int legionStanding() {
        final Set<UUID> side = encounter.participantIds();
        return level.m_6443_(LivingEntity.class, cityBounds(), entity -> entity.m_6084_()
                && !(entity instanceof ServerPlayer) && NewKingCombatRules.ownerId(entity).map(side::contains)
                .orElse(false)).size();
    }

    /**
     * Where the fallen rejoin: a little behind the deepest line the war still holds, unless that
     * lies behind the stage's rally point.
     */
    Vec3 respawnSpot() {
        if (stage == Stage.THRONE) {
            return rally();
        }
        final Vec3 rally = rally();
        // A held line below 1 means no line is held, so the rally is used.
        final int held = war.lastHeld();
        if (held < 1) {
            return rally;
        }
        final Vec3 heldPlace = war.place(held);
        final double sx = heldPlace.f_82479_ - origin.m_123341_() - 0.5;
        // The spot is five blocks short of the held line's place. If that is at or behind the
        // rally point, the rally wins. In the square, with the rally at 193 and a held line at
        // 240, the spot is at 235.
        final double sz = heldPlace.f_82481_ - origin.m_123343_() - 0.5 - 5.0;
        if (sz <= rally.f_82481_ - origin.m_123343_() - 0.5) {
            return rally;
        }
        // Height comes from the city's ground profile at the rounded local z.
        return clearSpot(
                at(sx, UnsettingCity.ground((int) Math.round(sz)) + 0.05, sz));
    }

    /** The nearest spot beside {@code wanted} with room for a player and ground underneath. */
    Vec3 clearSpot(final Vec3 wanted) {
        // Works with a player-sized box at the wanted point.
        final AABB shape = EntityType.f_20532_.m_20680_().m_20393_(wanted);
        for (int ring = 0; ring <= 12; ring++) {
            // Integer division gives sideways offsets 0, −2, 2, −4, 4 up to ±12, each tried at
            // raised heights 0, 1 and 2. A box qualifies when it is free and the same box 0.6
            // lower is not, meaning it stands on something. Failing all, the wanted point is
            // returned.
            final double dx = (ring + 1) / 2 * 2.0 * (ring % 2 == 0 ? 1 : -1);
            for (double dy = 0; dy <= 2.0; dy += 1.0) {
                final AABB at = shape.m_82386_(dx, dy, 0);
                if (level.m_45772_(at) && !level.m_45772_(at.m_82386_(0, -0.6, 0))) {
                    return wanted.m_82520_(dx, dy, 0);
                }
            }
        }
        return wanted;
    }


    Vec3 checkpoint() {
        if (stage == Stage.THRONE) {
            // A fight that has begun but not reached the finale is undone before the retry.
            if (finaleAge() < 0 && (fightStarted || parleyAt >= 0)) {
                resetKing();
            }
            // Throne retries always restart before the doorway at local z 584, on the terrace's
            // level.
            return clearSpot(at(0, 25 + 0.05, 584));
        }
        return respawnSpot();
    }

    /** Gives the first present participant a lamp if nobody in the party carries one. */
    void lampForParty() {
        // Nothing happens without a present participant or when anyone already carries a lamp.
        final List<ServerPlayer> party = encounter.presentParticipants();
        if (party.isEmpty() || party.stream().anyMatch(IthelLampItem::carries)) {
            return;
        }
        final ServerPlayer bearer = party.get(0);
        // If the bearer's inventory refuses the lamp, a fresh one is passed to the player's drop
        // call instead.
        if (!bearer.m_150109_().m_36054_(lamp())) {
            bearer.m_36176_(lamp(), false);
        }
    }

    /** Undoes the usurper's fight: the king, his spears, the terrace damage and the final armies. */
    private void resetKing() {
        if (usurper != null && level.m_8791_(usurper) instanceof UsurperEntity king) {
            king.m_146870_();
        }
        // The usurper leaves props whether or not he was loaded.
        props.remove(usurper);
        for (final UsurperSpearEntity spear : level.m_45976_(
                UsurperSpearEntity.class,
                cityBounds())) {
            spear.m_146870_();
        }
        clearLifeViewers();
        // Releases everything held for the judgment.
        hold(false);
        usurper = null;
        bossSpawned = false;
        fightStarted = false;
        // Resetting the attempts gives the respawned king three fresh tries, starting from this
        // tick.
        spawnAttempts = 0;
        nextSpawnAt = tick;
        parleyAt = -1;
        parleyAge = 0;
        parleyLine = 0;
        // Marks the retry, so the next parley starts near its end.
        retried = true;
        finalPart = 0;
        partTwoAt = 0;
        lastLife = -1f;
        for (final UUID uuid : new ArrayList<>(elites)) {
            retireGuard(uuid);
        }
        elites.clear();
        for (final UUID uuid : war.clearTerrace()) {
            retireGuard(uuid);
        }
        // Every terrace block changed by the decay goes back to its first recorded state, then the
        // decay counters restart from zero.
        for (final Map.Entry<BlockPos, BlockState> was : terraceWas.entrySet()) {
            level.m_7731_(was.getKey(), was.getValue(), 3);
        }
        terraceWas.clear();
        scorched = 0;
        columnsDown = 0;
        litTo = 7;
        // If Elsurun had fallen, clients get a state-0 packet first, then the current state, which
        // is 1 again now that the flag is cleared.
        if (elsurunFallen) {
            elsurunFallen = false;
            final ElsurunPacket back = new ElsurunPacket(
                    level.m_46472_().m_135782_(),
                    0,
                    calledGameTime,
                    origin,
                    tearFrom,
                    keptTear);
            for (final ServerPlayer player : encounter.presentParticipants()) {
                ModMessages.sendToPlayer(back, player);
                ModMessages.sendToPlayer(elsurun(), player);
            }
        }
        LOGGER.info("SIEGE checkpoint: the King's fight undone at {}, back to the doors", tick);
    }

    /** The stage's rally point on the city's main axis. */
    Vec3 rally() {
        // Local z of each stage's rally point on the axis; the height comes from the ground
        // profile there.
        final int z = switch (stage) {
            case WALL -> -6;
            case STREET -> 68;
            case SQUARE -> 193;
            case AVENUE -> 269;
            case PALACE -> 496;
            case THRONE -> 592;
        };
        return at(0, UnsettingCity.ground(z) + 0.05, z);
    }

    private void enterSquare() {
        stage = Stage.SQUARE;
        stageAt = tick;
        // The square gets its own barrier at local z 262, and its champion stands at x −12, local
        // z 208.
        sealStage();
        spawnBoss(OldKingdomLegionKind.YUESHEN, -12, 0, 208);
        lines.add(new Line(
                tick + 75,
                "",
                "unsetting.fantasyweapons.siege.square_boss",
                0xFFD98A));
        LOGGER.info("SIEGE stage SQUARE at {}", tick);
    }

    /** Lines for which the party has already been given signals. */
    private final Set<Integer> signalled = new HashSet<>();

    /** A called-down stone waiting for its launch tick. */
    private record Called(int at, Vec3 to) {
    }

    private final List<Called> called = new ArrayList<>();
    /**
     * Number of stones one signal calls down.
     */
    private static final int CALLED = 8;
    /**
     * Outer radius of the disc over which the called stones scatter.
     */
    private static final double CALLED_SPREAD = 6.5;
    private static final double CALLED_RADIUS = 4.2;
    private static final float CALLED_DAMAGE = 13.0f;

    /** {@code null} when the engines were called down, otherwise the message key for why not. */
    String signal(final ServerPlayer thrower, final Vec3 mark) {
        if (stage == Stage.THRONE) {
            return "item.fantasyweapons.siege_signal.doors";
        }
        final double z = mark.f_82481_ - origin.m_123343_() - 0.5;
        final double x = mark.f_82479_ - origin.m_123341_() - 0.5;
        if (z < -14 || z > 587 || Math.abs(x) > 120) {
            return "item.fantasyweapons.siege_signal.far";
        }
        for (int i = 0; i < CALLED; i++) {
            final double angle = random.nextDouble() * Math.PI * 2;
            // The square root spreads the stones evenly over the disc's area. Stone 0 lands within
            // 2.3 of the mark and stone 7 between 6.08 and 6.5 from it.
            final double at = CALLED_SPREAD * Math.sqrt((i + random.nextDouble()) / CALLED);
            // Stone i launches at tick + 4 + 4i plus 0 to 2, so the eight fall over roughly 30
            // ticks; each is snapped to the floor below its point.
            called.add(new Called(
                    tick + 4 + i * 4 + random.nextInt(3),
                    floorNear(mark.m_82520_(Math.cos(angle) * at, 0, Math.sin(angle) * at))));
        }
        ring(mark, 8.6, 0);
        ring(mark, 3.25, 0);
        LOGGER.info("SIEGE {} calls the engines down on {}", thrower.m_36316_().getName(), mark);
        return null;
    }

    /**
     * Casts from 4 above to 10 below against colliding blocks, ignoring fluids; without a hit the
     * given point is kept.
     */
    private Vec3 floorNear(final Vec3 above) {
        final BlockHitResult down = level.m_45547_(new ClipContext(
                above.m_82520_(0, 4, 0),
                above.m_82520_(0, -10, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                (Entity) null));
        return down.m_6662_() == HitResult.Type.BLOCK ? down.m_82450_() : above;
    }

    /**
     * A due shot is removed and launched from 26 above and 62 back along −z, with up to about five
     * blocks of sideways scatter. It is thrown as side 2 and heavy, so it hurts only the king's
     * non-champion soldiers.
     */
    private void calledStones() {
        for (final Iterator<Called> it = called.iterator(); it.hasNext(); ) {
            final Called shot = it.next();
            if (tick < shot.at) {
                continue;
            }
            it.remove();
            launch(shot.to.m_82520_(random.nextGaussian() * 5.0, 26.0, -62.0), shot.to, 2, true);
        }
    }

    /** Lines Ithel has already remarked on. */
    private final Set<Integer> ithelSaid = new HashSet<>();
    /**
     * Set by rehearse: the siege jumps to the open doors and hands out lamps instead of playing
     * the stages.
     */
    private boolean rehearsal;
    /**
     * King phase the rehearsal should reach; 0 means there is nothing left to skip.
     */
    private int rehearseTo;
    private boolean rehearsalOpened;

    /**
     * Ticks after his fall before Ithel goes from crouching to sleeping.
     */
    private static final int ITHEL_KNEE = 22;
    /**
     * Ticks after the palace is cleared before the doors open on their own, if the wounded talk
     * has not begun.
     */
    private static final int DOORS_WAIT = 600;

    /**
     * Called by the war when a line falls: a sound at its place, then its ruin. Outside a
     * rehearsal, the first fall of each line gives signals to living non-spectators, and Ithel
     * remarks on lines up to INNER except WALL and SQUARE. Three lines also move the stage.
     */
    void lineTaken(final int line) {
        final List<ServerPlayer> survivors = encounter.presentParticipants();
        level.m_5594_(
                null,
                BlockPos.m_274446_(war.place(line)),
                SoundEvents.f_12355_.m_203334_(),
                SoundSource.NEUTRAL,
                6.0f,
                1.05f);
        war.ruin(line);
        if (!rehearsal && signalled.add(line)) {
            for (final ServerPlayer player : survivors) {
                if (!player.m_6084_() || player.m_5833_()) {
                    continue;
                }
                SiegeSignalItem.give(player, encounter.id());
            }
        }
        if (!rehearsal && ithelSaid.add(line) && line != UnsettingLanePlan.WALL && line != UnsettingLanePlan.SQUARE && line <= UnsettingLanePlan.INNER) {
            say(
                    survivors,
                    "unsetting.fantasyweapons.speaker.ithel",
                    "unsetting.fantasyweapons.siege.ithel.take." + line,
                    0xFFB98A);
        }
        if (line == UnsettingLanePlan.WALL) {
            breakGate(survivors);
        } else if (line == UnsettingLanePlan.BAR_3) {
            enterSquare();
        } else if (line == UnsettingLanePlan.INNER) {
            enterPalace(survivors);
        }
    }

    /**
     * Only the palace line matters here. Clearing it starts the lamp if that has not happened and
     * records when the palace was cleared.
     */
    void lineCleared(final int line) {
        if (line != UnsettingLanePlan.PALACE) {
            return;
        }
        if (lampAt < 0) {
            startLamp();
        }
        palaceCleared = true;
        palaceClearedAt = tick;
    }

    Vec3 warLook(final int stage) {
        return war.frontLook(stage);
    }

    /**
     * The palace barrier starts at height 25 at local z 588, the JINJUN champion stands at 554,
     * and Ithel is sent to the lamp's post. The champion's introduction is queued 160 ticks later.
     */
    private void enterPalace(final List<ServerPlayer> survivors) {
        stage = Stage.PALACE;
        stageAt = tick;
        sealStage();
        spawnBoss(OldKingdomLegionKind.JINJUN, 0, 25, 554);
        startLamp();
        lines.add(new Line(
                tick + 160,
                "",
                "unsetting.fantasyweapons.siege.palace_boss",
                0xFFD98A));
        LOGGER.info("SIEGE stage PALACE at {}", tick);
    }

    /**
     * Ithel's fall in the palace and his wounded conversation with the nearest player, which
     * ends with the lamp handed over and the doors opened.
     */
    private void palace(final List<ServerPlayer> survivors) {
        // Runs in the palace stage, or in the throne stage only while Ithel is down, and stops
        // once the lamp has been given.
        if (stage != Stage.PALACE && !(stage == Stage.THRONE && ithelDown) || lampGiven) {
            return;
        }
        if (lampAt < 0) {
            return;
        }
        final Mob ithelMob = ithel != null && level.m_8791_(ithel) instanceof
                Mob mob ? mob : null;
        if (ithelMob == null) {
            return;
        }
        final int age = tick - lampAt;

        // Ithel falls when he reaches the post area, that is local z at least 552 and within a
        // block of the palace floor, after 70 ticks of the lamp or once the palace is cleared.
        if (!ithelDown && (age >= 70 || palaceCleared) && localZ(ithelMob)
                >= 552.0 && ithelMob.m_20186_()
                >= origin.m_123342_() + 25 - 1) {
            war.remove(ithel);
            fall(ithelMob, survivors);
        }
        // Once the palace has been clear for 40 ticks he falls wherever he is, so the talk cannot
        // wait on his path.
        if (!ithelDown && palaceCleared && tick - palaceClearedAt >= 40) {
            war.remove(ithel);
            fall(ithelMob, survivors);
        }
        if (ithelDown && tick - ithelFellAt >= ITHEL_KNEE) {
            ithelMob.m_20124_(Pose.SLEEPING);
        }
        if (!palaceCleared || !ithelDown || lampGiven) {
            return;
        }
        // If nobody has started the talk 600 ticks after the palace was cleared, the doors open
        // without it.
        if (!doorsOpened && woundedTalkAt < 0 && tick - palaceClearedAt >= DOORS_WAIT) {
            openDoors(survivors);
        }
        // A conversation starts within 4 blocks and carries on within 12.
        final double talkRange = woundedTalkAt < 0 ? 16 : 12 * 12;
        final ServerPlayer bearer = survivors.stream()
                .filter(player -> player.m_6084_() && !player.m_5833_() && player.m_20280_(ithelMob)
                        <= talkRange)
                .min(Comparator.comparingDouble(player -> player.m_20280_(ithelMob)))
                .orElse(null);
        if (bearer == null) {
            // With nobody in range the talk resets, and the next bearer starts again from the
            // first beat.
            woundedTalkAt = -1;
            return;
        }
        if (woundedTalkAt < 0) {
            woundedTalkAt = tick;
            ithelKnowsLamp = IthelLampItem.carries(bearer);
            LOGGER.info("SIEGE Ithel wounded conversation begins with {} (already carries a lamp: {})",
                    bearer.m_20148_(),
                    ithelKnowsLamp);
        }
        // Beats fall at ages 0, 50, 100 and 150. From beat 2 on, a bearer who already carried a
        // lamp hears the known variants.
        final int wounded = tick - woundedTalkAt;
        for (int beat = 0; beat < 4; beat++) {
            if (wounded == beat * 50) {
                final String key = "unsetting.fantasyweapons.siege.ithel.wounded." + (ithelKnowsLamp
                        && beat
                        >= 2 ? "known." : "") + beat;
                for (final ServerPlayer nearby : survivors) {
                    if (nearby.m_20280_(ithelMob) <= 12 * 12) {
                        UnsettingSpeech.say(nearby, "unsetting.fantasyweapons.speaker.ithel", key, 0xFFB98A);
                    }
                }
                LOGGER.info("SIEGE Ithel wounded line {} at {} distance={}",
                        beat,
                        tick,
                        bearer.m_20270_(ithelMob));
                if (beat == 3) {
                    // Only a bearer without a lamp receives a copy, and Ithel's offhand is
                    // emptied. A bearer who already carried one leaves Ithel holding his.
                    if (!ithelKnowsLamp) {
                        final ItemStack lamp = lamp();
                        if (!bearer.m_150109_().m_36054_(lamp.m_41777_())) {
                            bearer.m_36176_(lamp, false);
                        }
                        ithelMob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                    }
                    lampGiven = true;
                    LOGGER.info("SIEGE lamp {} {} at distance {}",
                            ithelKnowsLamp ? "kept by Ithel; already carried by" : "handed to",
                            bearer.m_20148_(),
                            bearer.m_20270_(ithelMob));
                    // The last beat marks the lamp given and opens the doors.
                    openDoors(survivors);
                }
            }
        }
    }

    /**
     * Lamps are stamped with this encounter's id.
     */
    private ItemStack lamp() {
        return IthelLampItem.echo(encounter.id());
    }




    /**
     * tick() increments before checking CALL, so the next call runs at CALL + 1 and the call's
     * one-tick effects never fire.
     */
    void rehearse(final int phase) {
        rehearsal = true;
        rehearseTo = phase;
        tick = CALL;
    }

    private void rehearsalTick(final List<ServerPlayer> survivors) {
        // The first rehearsal tick jumps to the open doors and gives a lamp to every present
        // participant without one.
        if (!rehearsalOpened) {
            rehearsalOpened = true;
            hurry();
            for (final ServerPlayer player : survivors) {
                if (!IthelLampItem.carries(player) && !player.m_150109_().m_36054_(lamp())) {
                    player.m_36176_(lamp(), false);
                }
            }
            lampGiven = true;
            LOGGER.info("SIEGE rehearsal: the doors and him, the lamp to {} of them", survivors.size());
        }
        if (rehearseTo <= 0) {
            return;
        }
        if (!fightStarted || usurper == null || !(level.m_8791_(usurper) instanceof
                UsurperEntity king)) {
            return;
        }
        // Any fight part from 4 on counts as phase 3. Once the target is reached the target is
        // cleared, otherwise the king is skipped to it.
        final int current = king.fightPart() >= 4 ? 3 : king.phase();
        if (current >= rehearseTo) {
            rehearseTo = 0;
            return;
        }
        king.skipTo(rehearseTo);
    }

    /**
     * Refuses outside a rehearsal, before the king's fight, at phase 3, or while an earlier skip
     * is still pending. Otherwise it asks for the next phase, which the following rehearsal tick
     * applies.
     */
    Component skipKing() {
        if (!rehearsal) {
            return Component.m_237115_("unsetting.fantasyweapons.rehearsal.not_rehearsal");
        }
        if (!fightStarted || usurper == null || !(level.m_8791_(usurper) instanceof
                UsurperEntity king)) {
            return Component.m_237115_("unsetting.fantasyweapons.rehearsal.not_yet");
        }
        final int current = king.fightPart() >= 4 ? 3 : king.phase();
        if (current >= 3 || rehearseTo > current) {
            return Component.m_237115_("unsetting.fantasyweapons.rehearsal.no_further");
        }
        rehearseTo = current + 1;
        return Component.m_237115_("unsetting.fantasyweapons.rehearsal.skipped." + rehearseTo);
    }

    /** Sends Ithel towards the lamp's post in the palace. */
    private void startLamp() {
        lampAt = tick;
        if (ithel != null && level.m_8791_(ithel) instanceof Mob ithelMob) {
            war.storyPost(
                    ithelMob.m_20148_(),
                    new Point(5.0, 25.0, 562.0));
        }
    }

    /** Ithel is struck down: he stops, drops his weapon and goes to his knees. */
    private void fall(final Mob ithelMob, final List<ServerPlayer> survivors) {
        // The flags come first, so the rest of the siege treats Ithel as down at once.
        ithelDown = true;
        ithelFellAt = tick;
        ithelMob.m_21557_(true);
        ithelMob.m_21573_().m_26573_();
        ithelMob.m_6710_(null);
        ithelMob.m_20256_(Vec3.f_82478_);
        // A guard within 6 blocks, if any, swings, and Ithel turns his eyes to it.
        final LivingEntity mate = nearest(ithelMob, living(guards), 6);
        if (mate != null) {
            mate.m_6674_(InteractionHand.MAIN_HAND);
            ithelMob.m_7618_(EntityAnchorArgument.Anchor.EYES, mate.m_146892_());
        }
        level.m_5594_(null,
                ithelMob.m_20183_(),
                SoundEvents.f_12316_,
                SoundSource.HOSTILE,
                1.4f,
                0.8f);
        level.m_5594_(null,
                ithelMob.m_20183_(),
                SoundEvents.f_12323_,
                SoundSource.NEUTRAL,
                1.0f,
                1.1f);
        // His held weapon is copied, his hand emptied, and the copy dropped beside him as a prop.
        final ItemStack weapon = ithelMob.m_21205_().m_41777_();
        ithelMob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        if (!weapon.m_41619_()) {
            final ItemEntity dropped = new ItemEntity(
                    level,
                    ithelMob.m_20185_() + 0.6,
                    ithelMob.m_20186_() + 0.3,
                    ithelMob.m_20189_() - 0.4,
                    weapon,
                    0.05,
                    0.12,
                    -0.04);
            dropped.m_32062_();
            dropped.m_149678_();
            if (level.m_7967_(dropped)) {
                props.add(dropped.m_20148_());
            }
        }
        // He crouches until ITHEL_KNEE ticks have passed, when palace() lays him down.
        ithelMob.m_20124_(Pose.CROUCHING);
        for (final ServerPlayer player : survivors) {
            UnsettingSpeech.say(
                    player,
                    "",
                    "unsetting.fantasyweapons.siege.ithel_falls",
                    0xF3EAD3);
        }
        LOGGER.info("SIEGE Ithel falls at {} duringGuardFight={}",
                tick,
                champion() != null);
    }

    /** Opens the throne room: the stage becomes THRONE, the barriers go and the usurper is spawned. */
    private void openDoors(final List<ServerPlayer> survivors) {
        // Safe to call again: later calls return at once.
        if (doorsOpened) {
            return;
        }
        doorsOpened = true;
        // Keep the terrace loaded for the rest of the siege.
        storyChunk = new ChunkPos(BlockPos.m_274446_(at(0, 25, 626)));
        // Takes a chunk ticket of radius 4 keyed by the encounter id; dispose releases it with the
        // same arguments.
        level.m_7726_().m_8387_(
                STORY_TICKET,
                storyChunk,
                4,
                encounter.id());
        stage = Stage.THRONE;
        war.closeSides();
        war.storyCapture(10);
        // Both the stage barrier and the whole perimeter go, so nothing walls the city after this.
        clearBarriers(barriers);
        clearBarriers(perimeter);
        // Breaks the 9-wide, 10-high doorway at local z 589 on the palace floor.
        for (int x = -4; x <= 4; x++) {
            for (int y = 0; y < 10; y++) {
                breakBlock(x, 25 + y, 589);
            }
        }
        level.m_5594_(
                null,
                BlockPos.m_274446_(at(0, 28, 588)),
                SoundEvents.f_12056_,
                SoundSource.HOSTILE,
                3.0f,
                0.5f);
        doorNoticeAt = tick + 50;
        // Every king's soldier still listed is retired, using a copy because retireGuard edits the
        // lists.
        for (final UUID uuid : new ArrayList<>(guards)) {
            retireGuard(uuid);
        }
        for (final UUID uuid : new ArrayList<>(archers)) {
            retireGuard(uuid);
        }
        ensureUsurper();
        LOGGER.info("SIEGE the doors are open at {}", tick);
    }

    /** Parley ages at which the usurper speaks his lines. */
    private static final int[] PARLEY_LINES = {30, 80, 130, 180, 232};
    /**
     * At this age the usurper stops facing Elsurun and turns to the party.
     */
    private static final int PARLEY_TURN = 212;
    /**
     * At this age the parley ends and the fight starts.
     */
    private static final int PARLEY_END = 262;
    /**
     * Tick the parley began, or -1 before a player or army reaches the terrace.
     */
    private int parleyAt = -1;
    private int parleyAge;
    private int parleyLine;
    /**
     * Spawn attempts made since the doors opened or the last reset; three is the limit.
     */
    private int spawnAttempts;
    private int nextSpawnAt;
    /**
     * Total usurpers spawned this siege, reported in progress and never reset.
     */
    private int spawnCount;
    private boolean doorsOpened;
    private boolean bossSpawned;
    private boolean fightStarted;

    /**
     * Tickets are compared by their UUID key.
     */
    private static final TicketType<UUID> STORY_TICKET = TicketType.m_9462_(
            "fw_unsetting_story",
            UUID::compareTo);
    private ChunkPos storyChunk;
    /** Terrace blocks scorched so far. */
    private int scorched;
    /**
     * Terrace columns already brought down, from 0 to 12.
     */
    private int columnsDown;

    /**
     * The living usurper, spawning him if needed; at most three attempts, forty ticks apart,
     * before the siege fails.
     */
    private UsurperEntity ensureUsurper() {
        // A loaded, living usurper is returned as is. Once the fight has started a missing king is
        // never replaced.
        if (usurper != null && level.m_8791_(usurper) instanceof
                UsurperEntity king && king.m_6084_()) {
            return king;
        }
        if (fightStarted) {
            return null;
        }
        bossSpawned = false;
        if (tick < nextSpawnAt) {
            return null;
        }
        // Attempts at T, T + 40 and T + 80; a fourth is not made, and at T + 120 the siege fails.
        if (spawnAttempts >= 3) {
            LOGGER.error("SIEGE boss generation exhausted retries; ending attempt {}", encounter.id());
            encounter.failSiege();
            return null;
        }
        spawnAttempts++;
        nextSpawnAt = tick + 40;
        // The king is spawned at local z 638 on the terrace, tagged as this encounter's, and given
        // the active players and the locked party size.
        final UsurperEntity usurper = UsurperCommands.spawn(
                level,
                at(0, 25, 638),
                king -> {
                    king.getPersistentData().m_128362_("fantasyweapons:unsetting_owner", encounter.id());
                    king.participants(encounter::activePlayers);
                    king.m_20331_(true);
                    king.partySize(encounter.lockedParticipantCount());
                });
        if (usurper == null) {
            return null;
        }
        props.add(usurper.m_20148_());
        this.usurper = usurper.m_20148_();
        bossSpawned = true;
        spawnCount++;
        // He is kept within 27 blocks of the terrace centre and turned towards Elsurun.
        usurper.keepTo(
                at(0, 25, 626),
                27.0);
        face(usurper, elsurunAt());
        LOGGER.info("SIEGE boss uuid={} spawned={} attempt={} doorsOpened={}",
                this.usurper,
                spawnCount,
                encounter.id(),
                doorsOpened);
        return usurper;
    }

    private boolean onTerrace(final ServerPlayer player) {
        // A player counts when alive, not a spectator, in this level, past local z 591, within 4
        // blocks of the terrace height and within 30 blocks of its centre horizontally.
        final Vec3 terrace = at(0, 25, 626);
        return player.m_9236_() == level
                && player.m_6084_()
                && !player.m_5833_()
                && localZ(player) > 591.0
                && Math.abs(player.m_20186_() - terrace.f_82480_) < 4
                && player.m_20182_().m_82546_(terrace).m_165924_() <= 30.0;
    }

    private void parley(final List<ServerPlayer> survivors) {
        // The parley runs only between the doors opening and the start of the fight.
        if (!doorsOpened || fightStarted) {
            return;
        }
        final UsurperEntity king = ensureUsurper();
        if (king == null) {
            return;
        }
        // The parley waits for a player or the war's army on the terrace. A retry starts at age
        // 190 with only the last line left, so about 72 ticks remain instead of 262.
        if (parleyAt < 0) {
            if (survivors.stream().noneMatch(this::onTerrace) && !war.armyOnTerrace()) {
                return;
            }
            parleyAt = tick;
            // A retry skips straight to the last line.
            if (retried) {
                parleyAge = 190;
                parleyLine = PARLEY_LINES.length - 1;
            }
        }
        // The parley age advances once per call, starting from 0.
        final int age = parleyAge++;
        // Every line whose age has come is said, so a jump forward does not skip any line.
        while (parleyLine < PARLEY_LINES.length && age >= PARLEY_LINES[parleyLine]) {
            king.line("parley." + parleyLine++);
        }
        if (age < PARLEY_TURN) {
            face(king, elsurunAt());
        } else if (age == PARLEY_TURN) {
            // At the turn the king faces the first present participant, or the doorway if nobody
            // is present.
            face(king, survivors.isEmpty() ? at(0, 25, 588) : survivors
                    .get(0)
                    .m_20182_());
        }
        // At 262 the fight starts. The king's flag is cleared, the palace guard is raised, and
        // part 0 is tallied with the game time.
        if (age >= PARLEY_END) {
            fightStarted = true;
            king.m_20331_(false);
            war.palaceGuard(PALACE_GARRISON);
            king.startFight();
            tally(t -> t.part(0, level.m_46467_()));
            LOGGER.info("SIEGE the usurper turns to them at {}", tick);
        }
    }

    /** Sends the present participants the state of the front. */
    private void front(final List<ServerPlayer> survivors) {
        // Nothing is sent to an empty party, and a missing census is sent as zeros.
        if (survivors.isEmpty()) {
            return;
        }
        final UnsettingWar.Census census = war.census();
        final OldKingdomLegionEntity boss = champion();
        final UnsettingFrontPacket packet = new UnsettingFrontPacket(
                stage.ordinal(),
                boss == null ? -1 : boss.m_19879_(),
                boss == null ? -1 : boss.getLegionKind().index(),
                census == null ? 0 : census.front(),
                census == null ? 0 : census.last(),
                census == null ? 0 : census.attackers(),
                census == null ? 0 : census.defenders(),
                census == null ? 0 : census.rebels(),
                census == null ? 0 : census.kingdom(),
                census != null && census.sidesOpen(),
                census == null ? 0 : census.sideRebels(),
                census == null ? 0 : census.sideKingdom(),
                kingFight());
        for (final ServerPlayer player : survivors) {
            ModMessages.sendToPlayer(packet, player);
        }
    }

    /**
     * Yaw comes from atan2(−dx, dz): a target straight along +z gives 0°, and one along +x gives
     * −90°. Body and head are set to match.
     */
    private static void face(final UsurperEntity king, final Vec3 toward) {
        final Vec3 delta = toward.m_82546_(king.m_20182_());
        final float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        king.m_146922_(yaw);
        king.f_20883_ = yaw;
        king.f_20885_ = yaw;
    }

    /** Where Elsurun stands: far to the west before the call, afterwards along his walk. */
    private Vec3 elsurunAt() {
        // Before the call Elsurun stands 200 blocks west of the terrace.
        if (calledAt == UNCALLED) {
            return at(-200.0, 25, 626);
        }
        // After the call his walk is timed from the call on the game clock, less 515 ticks and
        // never below zero; the walk supplies local x and z, and height 0.
        final double[] local = ElsurunShow.walking(ElsurunShow.gait(Math.max(
                0.0,
                level.m_46467_() - calledGameTime - 370L - 5L - 140L)));
        return at(local[0], 0, local[1]);
    }

    /** Removes an army soldier from the siege, along with whatever it rides. */
    private void retireGuard(final UUID uuid) {
        // The war drops the unit first. A loaded unit is removed along with its mount; an unloaded
        // one is remembered in withdrawn so acceptUnit turns it away when it loads.
        war.remove(uuid);
        final Entity anchor = level.m_8791_(uuid);
        if (anchor != null && anchor.m_20202_() != null) {
            anchor.m_20202_().m_146870_();
        }
        if (anchor != null) {
            anchor.m_146870_();
        } else {
            withdrawn.add(uuid);
        }
        guards.remove(uuid);
        archers.remove(uuid);
        kingKinds.remove(uuid);
        elites.remove(uuid);
        ready.remove(uuid);
    }

    /**
     * Living guards, archers and rebels together; each living() call also prunes the dead.
     */
    private List<LivingEntity> combinedArmies() {
        final List<LivingEntity> present = living(guards);
        present.addAll(living(archers));
        present.addAll(living(rebels));
        return present;
    }

    boolean redirectToColossus(final ServerPlayer player, final float requested) {
        // Only a present participant who is alive, not a spectator, in this level and fails the
        // fourth check may redirect damage; the king decides the rest.
        if (player.m_9236_() != level
                || !player.m_6084_()
                || player.m_5833_()
                || player.m_7500_()
                || !encounter.presentParticipants().contains(player)) {
            return false;
        }
        return usurper != null && level.m_8791_(usurper) instanceof
                UsurperEntity king && king.redirectToColossus(requested);
    }

    /** Follows the usurper's fight parts: the judgment hold, the colossus life bar and the final waves. */
    private void finalFight(final List<ServerPlayer> survivors) {
        if (usurper == null || !(level.m_8791_(usurper) instanceof UsurperEntity king)) {
            clearLifeViewers();
            return;
        }
        // Every tick the king is kept within 27 blocks of the terrace centre.
        king.keepTo(at(0, 25, 626), 27.0);
        final int part = king.fightPart();
        // A part change resets lastLife so the next bar goes to everyone, and runs that part's
        // one-time effects.
        if (part != finalPart) {
            finalPart = part;
            lastLife = -1f;
            if (part == 1) {
                LOGGER.info(
                        "SIEGE final part 1: {} palace soldiers, no reinforcements",
                        guards.size());
            }
            if (part == 2) {
                // Part 2 freezes the armies, Ithel and the horse for the judgment.
                hold(true);
                LOGGER.info(
                        "SIEGE the turn, then the colossus judgment: pool {} for {} ticks",
                        100000.0f,
                        314);
            }
            // Part 3 releases the hold, makes Elsurun fall for every present participant and
            // starts the final waves from this tick.
            if (part == 3) {
                partTwoAt = tick;
                hold(false);
                elsurunFallen = true;
                for (final ServerPlayer player : survivors) {
                    ModMessages.sendToPlayer(elsurun(), player);
                }
                say(
                        survivors,
                        "",
                        "unsetting.fantasyweapons.final.road",
                        0xFF9C88);
                LOGGER.info(
                        "SIEGE colossus falls: pool {}/{}; final part 2",
                        king.colossusLife().value(),
                        100000.0f);
            }
            if (part == 4) {
                LOGGER.info(
                        "SIEGE final part 3: original finale, history {}",
                        king.collapse());
                tally(t -> t.part(3, level.m_46467_()));
            }
            if (part == 3) {
                tally(t -> t.part(2, level.m_46467_()));
            }
        }
        // While part 1 is in phase 1 this tally call repeats every tick.
        if (part == 1 && king.phase() == 1) {
            tally(t -> t.part(1, level.m_46467_()));
        }
        // The bar shows through part 2 and for 40 ticks into part 3. In part 3 the packet carries
        // mode 2, so the colossus's fall stays on screen briefly.
        if (part == 2 && king.colossusLife() != null || part == 3
                && tick - partTwoAt < 40) {
            final float life = king.colossusLife().value();
            final ColossusLifePacket bar = new ColossusLifePacket(
                    king.m_20148_(),
                    level.m_46472_().m_135782_(),
                    part == 2 ? 1 : 2,
                    life,
                    100000.0f,
                    king.judgmentFrom(),
                    king.m_20182_(),
                    at(0, 25, 620));
            final Set<UUID> receiving = new HashSet<>();
            for (final ServerPlayer player : survivors) {
                if (player.m_5833_() || !player.m_6084_()) {
                    continue;
                }
                receiving.add(player.m_20148_());
                // An unchanged value is only resent once a second to players already showing it.
                if (life != lastLife || tick % 20 == 0 || !lifeViewers.contains(player.m_20148_())) {
                    ModMessages.sendToPlayer(bar, player);
                }
            }
            // Former viewers who are no longer dead-free and present get a clear packet.
            for (final UUID previous : new HashSet<>(lifeViewers)) {
                if (!receiving.contains(previous)) {
                    clearLifeViewer(previous);
                }
            }
            lifeViewers.addAll(receiving);
            lastLife = life;
        } else {
            clearLifeViewers();
        }

        if (part != 3) {
            return;
        }
        // Waves come at ages 0, 200, 400 and so on; elites at 600, 1200 and so on, never at age 0.
        final int age = tick - partTwoAt;
        if (age % FINAL_WAVE_EVERY == 0) {
            war.finalWave(false);
            finalWaves++;
            LOGGER.info(
                    "SIEGE final part 2 wave {}: king {}, rebels {} (4 per side, cap {})",
                    finalWaves,
                    reserved(guards) + reserved(archers),
                    reserved(rebels),
                    SIDE_CAP);
        }
        if (age > 0 && age % ELITE_EVERY == 0) {
            war.finalWave(true);
            say(survivors, "", "unsetting.fantasyweapons.final.elite", 0xFF9C88);
            LOGGER.info("SIEGE final part 2 elite {} enters from forecourt", finalElites);
        }
    }

    /** Clears the life bar for one viewer, if they are still online. */
    private void clearLifeViewer(final UUID uuid) {
        // Looks the viewer up among online players. A clear is sent only while a usurper is known,
        // but the viewer is forgotten either way.
        final ServerPlayer viewer = level.m_7654_().m_6846_().m_11259_(uuid);
        if (viewer != null && usurper != null) {
            ModMessages.sendToPlayer(ColossusLifePacket.clear(
                    usurper,
                    level.m_46472_().m_135782_()), viewer);
        }
        lifeViewers.remove(uuid);
    }

    private void clearLifeViewers() {
        for (final UUID id : new HashSet<>(lifeViewers)) {
            clearLifeViewer(id);
        }
        lastLife = -1f;
    }

    NewKingEncounterManager.FinalFightProgress finalFightProgress() {
        return new NewKingEncounterManager.FinalFightProgress(finalPart, finalWaves, finalElites);
    }

    /** Terrace blocks changed during the final fight, with their original states. */
    private final Map<BlockPos, BlockState> terraceWas = new HashMap<>();
    /**
     * Radius up to which the spokes are lit; starts at 7, so the first lighting begins there.
     */
    private double litTo = 7;
    /**
     * Full size of the moon escort after the call; fresh soldiers make up the shortfall.
     */
    private static final int MOON_ESCORT = 8;

    /** The terrace decays with the usurper's collapse: scorched ground, lit spokes, falling columns. */
    private void terrace() {
        if (usurper == null || !(level.m_8791_(usurper) instanceof UsurperEntity king)) {
            return;
        }
        final float collapse = king.collapse();
        final int terraceZ = 626;
        final int terraceY = 25;
        final int radius = 26;
        // The scorch target grows with the square of collapse past 0.12: about 103 blocks at 0.5
        // and 557 at 1.0. At most four rays are scorched per tick, so the ground catches up over
        // several ticks.
        final int wanted = (int) (Math.max(0.0f, collapse - 0.12f) * Math.max(0.0f, collapse - 0.12f) * 720.0f);
        for (int rounds = 0; rounds < 4 && scorched < wanted; rounds++) {
            final double angle = random.nextDouble() * Math.PI * 2;
            // Each ray starts 4 to 26 blocks out and scorches 2 to 4 blocks outward along it, one
            // level below the terrace surface.
            final double ring = 4.0 + random.nextDouble() * (radius - 4);
            final int column = 2 + random.nextInt(3);
            for (int up = 0; up < column; up++) {
                final BlockPos pos = BlockPos.m_274446_(at(
                        (int) Math.round(Math.sin(angle) * (ring + up)),
                        terraceY - 1,
                        terraceZ + (int) Math.round(Math.cos(angle) * (ring + up))));
                final BlockState was = level.m_8055_(pos);
                // Air and blocks already lit by the spokes are skipped, so scorching never undoes
                // the lighting.
                if (was.m_60795_() || was.m_60713_(Blocks.f_50701_)) {
                    continue;
                }
                terraceWas.putIfAbsent(pos.m_7949_(), was);
                level.m_7731_(
                        pos,
                        (random.nextInt(4) == 0 ? Blocks.f_50734_ : Blocks.f_50730_).m_49966_(),
                        3);
                scorched++;
            }
            final Vec3 face = at(Math.sin(angle) * ring, terraceY, terraceZ + Math.cos(angle) * ring);
            level.m_8767_(
                    ParticleTypes.f_123755_,
                    face.f_82479_,
                    face.f_82480_ + 0.2,
                    face.f_82481_,
                    3,
                    0.4,
                    0.1,
                    0.4,
                    0.01);
            if (random.nextInt(6) == 0) {
                level.m_5594_(
                        null,
                        BlockPos.m_274446_(face),
                        SoundEvents.f_11937_,
                        SoundSource.BLOCKS,
                        0.6f,
                        0.7f);
            }
        }
        // The lit radius is 7.5 until collapse reaches 0.45, then grows linearly to 26 at full
        // collapse. It is applied only once it has grown 0.4 past litTo.
        final double lit = 7.5 + Math.max(0.0, (collapse - 0.45) / 0.55) * (radius - 7.5);
        if (lit > litTo + 0.4) {
            // Twelve spokes are lit outwards as far as the collapse has reached.
            for (int spoke = 0; spoke < 12; spoke++) {
                final double angle = Math.PI * 2 * spoke / 12.0;
                for (double reach = litTo; reach <= lit; reach += 0.4) {
                    final BlockPos pos = BlockPos.m_274446_(at(
                            (int) Math.round(Math.sin(angle) * reach),
                            terraceY - 1,
                            terraceZ + (int) Math.round(Math.cos(angle) * reach)));
                    // Only blocks of the one type tested here are replaced, so scorched or broken
                    // blocks on a spoke stay as they are.
                    if (level.m_8055_(pos).m_60713_(Blocks.f_50074_)) {
                        terraceWas.putIfAbsent(pos.m_7949_(), level.m_8055_(pos));
                        level.m_7731_(pos, Blocks.f_50701_.m_49966_(), 3);
                        if (random.nextInt(3) == 0) {
                            level.m_8767_(
                                    ParticleTypes.f_123810_,
                                    pos.m_123341_() + 0.5,
                                    pos.m_123342_() + 1.1,
                                    pos.m_123343_() + 0.5,
                                    1,
                                    0.2,
                                    0.2,
                                    0.2,
                                    0.02);
                        }
                    }
                }
            }
            litTo = lit;
        }
        // Columns fall from collapse 0.72, one more per 1/12 of the remaining 0.28; at 0.86 six
        // are down.
        final int fallen = (int) (Math.max(0.0f, (collapse - 0.72f) / 0.28f) * 12.0f);
        while (columnsDown < Math.min(12, fallen)) {
            // Stepping by 5 modulo 12 takes the slots 0, 5, 10, 3, 8, 1 and so on, visiting each
            // of the twelve once. Each column sits half a slot off the spoke angles at radius
            // 27.5.
            final double angle = Math.PI * 2 * (Math.floorMod(columnsDown * 5, 12) + 0.5) / 12.0;
            final int x = (int) Math.round(Math.sin(angle) * 27.5);
            final int z = terraceZ + (int) Math.round(Math.cos(angle) * 27.5);
            for (int y = terraceY + 12; y >= terraceY + 4; y--) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // A plus-shaped cross is broken from 4 to 12 above the terrace, with the
                        // full 3 by 3 at the top level.
                        if (Math.abs(dx) + Math.abs(dz) <= (y == terraceY + 12 ? 2 : 1)) {
                            final BlockPos gone = BlockPos.m_274446_(at(x + dx, y, z + dz));
                            if (!level.m_8055_(gone).m_60795_()) {
                                terraceWas.putIfAbsent(gone.m_7949_(), level.m_8055_(gone));
                                level.m_46961_(gone, false);
                            }
                        }
                    }
                }
            }
            final Vec3 fall = at(x, terraceY + 8, z);
            level.m_5594_(
                    null,
                    BlockPos.m_274446_(fall),
                    SoundEvents.f_11913_,
                    SoundSource.BLOCKS,
                    1.4f,
                    0.6f);
            level.m_8767_(
                    ParticleTypes.f_123813_,
                    fall.f_82479_,
                    fall.f_82480_,
                    fall.f_82481_,
                    2,
                    0.6,
                    2.0,
                    0.6,
                    0);
            columnsDown++;
        }
    }

    /** The usurper's finale age, or -1 without a usurper. */
    int finaleAge() {
        return usurper != null && level.m_8791_(usurper) instanceof
                UsurperEntity king ? king.finaleAge() : -1;
    }

    /** Skips the siege ahead to the open throne room, as if everything before had been played. */
    void hurry() {
        // Does nothing once the doors are open.
        if (stage == Stage.THRONE) {
            return;
        }
        clearBarriers(barriers);
        for (final UUID uuid : new ArrayList<>(guards)) {
            retireGuard(uuid);
        }
        stageBoss = null;
        // The call is backdated 521 ticks: calling() is already false, and call() never sees age
        // 520, so endCall does not run and no one turns.
        calledAt = tick - 520 - 1;
        // The game-clock call is backdated 720 ticks, which puts Elsurun 205 ticks into his walk.
        calledGameTime = level.m_46467_() - 520L - 200L;
        for (final ServerPlayer player : encounter.presentParticipants()) {
            ModMessages.sendToPlayer(elsurun(), player);
        }
        // Marks everything before the doors as done, lays Ithel down and takes him from the war,
        // then opens the doors.
        ithelDown = true;
        lampGiven = true;
        palaceCleared = true;
        if (ithel != null && level.m_8791_(ithel) instanceof Mob ithelMob) {
            war.remove(ithel);
            ithelMob.m_21557_(true);
            ithelMob.m_20124_(Pose.SLEEPING);
        }
        war.hurry();
        stage = Stage.PALACE;
        openDoors(encounter.presentParticipants());
        lines.clear();
    }

    /**
     * A champion that cannot be created ends the siege with an exception rather than leaving a
     * stage without one.
     */
    private void spawnBoss(final OldKingdomLegionKind kind, final double sideward, final double y,
                           final double localZ) {
        final OldKingdomLegionEntity boss = spawnGuard(kind, true, sideward, y, localZ);
        if (boss == null) {
            throw new IllegalStateException("Cannot create siege champion " + kind);
        }
        stageBoss = boss.m_20148_();
        tally(t -> t.champion(kind, level.m_46467_(), false));
        // Every champion but YUESHEN gets a base of 3 in one attribute.
        if (kind != OldKingdomLegionKind.YUESHEN) {
            boss.m_21051_(Attributes.f_22284_).m_22100_(3);
        }
        // The champion is enlisted with the war's damage rules as side 1.
        UnsettingWarDamage.enlist(stageBoss, war, 1, true);
        LOGGER.info("SIEGE boss {} spawned at {}", kind, boss.m_20182_());
    }

    /**
     * Removes a dead unit from every list and map keyed by it.
     */
    void forgetDead(final UUID uuid) {
        guards.remove(uuid);
        archers.remove(uuid);
        rebels.remove(uuid);
        kingKinds.remove(uuid);
        ready.remove(uuid);
    }

    OldKingdomLegionEntity spawnGuard(final OldKingdomLegionKind kind, final boolean champion,
                                      final double sideward, final double y, final double localZ) {
        // The cap applies to ordinary soldiers, never to a champion.
        if (!champion && reserved(guards) + reserved(archers) >= SIDE_CAP) {
            return null;
        }
        // A champion's cost rises 0.3 for each locked participant beyond the first: four players
        // give 1.9.
        final double cost = champion ?
                1 + 0.3 * Math.max(0, encounter.lockedParticipantCount() - 1) :
                1.0;
        final OldKingdomLegionEntity soldier = NewKingUnitFactory.createLegionMember(
                level,
                encounter.id(),
                kind,
                champion,
                cost);
        if (soldier == null) {
            return null;
        }
        soldier.setSiegeSide(1);
        // The unit's person is drawn from a pool chosen by its legion kind, with the guard pool
        // for any other kind.
        final UnsettingPeople.Kind pool = kind == OldKingdomLegionKind.JINJUN ? UnsettingPeople.JINJUN :
                kind
                        == OldKingdomLegionKind.HUGUAN ?
                        UnsettingPeople.ARCHER :
                        kind == OldKingdomLegionKind.YUESHEN ? UnsettingPeople.MOON :
                                UnsettingPeople.GUARD;
        soldier.setPerson(pool.pick(random));
        if (champion) {
            soldier.m_6593_(Component.m_237115_("entity.fantasyweapons.legion_commander."
                    + kind.name().toLowerCase(Locale.ROOT)));
            soldier.m_20340_(true);
        }
        // The king's soldiers face 180, towards the rebels, who face 0.
        place(soldier, at(sideward, y, localZ), 180);
        if (!level.m_7967_(soldier)) {
            return null;
        }
        // The unit is listed only when the level accepted it, and its kind is recorded for the
        // kneeling checks.
        guards.add(soldier.m_20148_());
        kingKinds.put(soldier.m_20148_(), kind);
        return soldier;
    }

    /** Handles the stage champion's death or standing down; in the square it begins the surround. */
    private void bossFallen(final List<ServerPlayer> survivors) {
        // Runs outside the throne stage while a champion is recorded.
        if (stage == Stage.THRONE || stageBoss == null) {
            return;
        }
        final Entity boss = level.m_8791_(stageBoss);
        // With the environment variable set, a status line is logged every 200 ticks.
        if (System.getenv("FW_TRIAL_CHECK") != null && tick % 200 == 0) {
            LOGGER.info("SIEGE boss status {}: {}",
                    stage,
                    boss instanceof OldKingdomLegionEntity guardian ?
                            guardian
                                    .m_20182_() + " health=" + guardian.m_21223_() + " invulnerable="
                                    + guardian.m_20147_()
                                    + " side=" + guardian.siegeSide() + " witness=" + guardian.isWitness() :
                            "unloaded");
        }
        // An unloaded champion is not treated as fallen; the check waits until it loads.
        if (!(boss instanceof OldKingdomLegionEntity guardian)) {
            return;
        }
        if (guardian.m_6084_() && !guardian.hasStoodDownInSiege()) {
            return;
        }
        LOGGER.info("SIEGE boss {} falls at {} (standing down: {})",
                guardian.getLegionKind(),
                tick,
                guardian.hasStoodDownInSiege());
        // The fall is tallied, the champion's pending arts and leap are cancelled, and the guard
        // and sniper bookkeeping is forgotten.
        tally(t -> t.champion(guardian.getLegionKind(), level.m_46467_(), true));
        NewKingChampionAbilityRuntime.cancelEncounter(encounter.id());
        BlazingSunLeapHandler.cancelActor(guardian);
        ChampionGuardArts.forget(encounter.id());
        FoxSniper.forget(guardian);
        // In the square the barrier stays up; endCall clears it after the call.
        if (stage != Stage.SQUARE) {
            clearBarriers(barriers);
        }
        stageBoss = null;
        // The fallen moon champion becomes the leader of the call, and the surround begins with
        // the armies paused.
        if (stage == Stage.SQUARE) {
            moonLeader = guardian.m_20148_();
            surroundAt = tick;
            pauseArmies();
            // Yueshen's soldiers kneel with their fallen champion.
            for (final UUID uuid : new ArrayList<>(guards)) {
                // Only soldiers recorded as YUESHEN kneel; the others are left as they were.
                if (kingKinds.get(uuid) == OldKingdomLegionKind.YUESHEN && level.m_8791_(uuid)
                        instanceof
                        Mob guard) {
                    guard.m_21573_().m_26573_();
                    guard.m_6710_(null);
                    guard.m_20124_(Pose.CROUCHING);
                    kneeling.add(uuid);
                }
            }
            level.m_5594_(
                    null,
                    BlockPos.m_274446_(at(0, 10, 190)),
                    SoundEvents.f_12355_.m_203334_(),
                    SoundSource.HOSTILE,
                    8.0f,
                    0.65f);
            // Other handlers are told about the surround with the city origin and a fixed copy of
            // the party.
            MinecraftForge.EVENT_BUS.post(new UnsettingSiegeSignals.Surrounded(
                    level,
                    origin,
                    List.copyOf(survivors)));
            LOGGER.info("SIEGE surrounded pre-call begins at {}", tick);
        }
    }

    /** The army surrounds the party; after 110 ticks the moon leader makes the call. */
    private void surrounded(final List<ServerPlayer> survivors) {
        if (surroundAt < 0) {
            return;
        }
        // The armies are paused on every tick of the surround.
        final int age = tick - surroundAt;
        pauseArmies();
        if (age == 30) {
            say(survivors, "", "unsetting.fantasyweapons.siege.surrounded", 0xFF9C88);
        }
        if (age == 75) {
            level.m_5594_(
                    null,
                    BlockPos.m_274446_(at(-40, 1, 205)),
                    SoundEvents.f_12308_,
                    SoundSource.HOSTILE,
                    6.0f,
                    0.8f);
            level.m_5594_(
                    null,
                    BlockPos.m_274446_(at(40, 1, 205)),
                    SoundEvents.f_12308_,
                    SoundSource.HOSTILE,
                    6.0f,
                    0.9f);
        }
        // The call waits at 110 ticks or later until the moon leader is loaded; until then the
        // surround goes on.
        if (age >= 110 && moonLeader != null && level.m_8791_(moonLeader) instanceof
                OldKingdomLegionEntity leader) {
            surroundAt = -1;
            saintCalls(survivors, leader);
        }
    }

    /** Whether the saint's call is still playing out. */
    private boolean calling() {
        // The call lasts 520 ticks from calledAt.
        return calledAt != UNCALLED && tick - calledAt < 520;
    }

    private void saintCalls(final List<ServerPlayer> survivors, final OldKingdomLegionEntity leader) {
        calledAt = tick;
        calledGameTime = level.m_46467_();
        pauseArmies();
        // Arrows already loosed by either side are removed.
        for (final AbstractArrow shot : level.m_6443_(
                AbstractArrow.class,
                cityBounds(),
                arrow -> arrow.m_19749_() instanceof
                        OldKingdomLegionEntity archer && encounter.id().equals(archer
                        .getEncounterId())
                        || arrow.m_19749_() instanceof
                        ExpeditionLegionEntity raider && encounter.id().equals(raider
                        .getEncounterId()))) {
            shot.m_146870_();
        }
        // The pleader is the first survivor whose court memory has the tear flag, else the first
        // survivor, else nobody. With nobody, the tear rises from a fixed point in the square.
        final ServerPlayer pleader = survivors.stream()
                .filter(player -> CourtMemory.of(player.getPersistentData()).flag("tear"))
                .findFirst()
                .orElse(survivors.isEmpty() ? null : survivors.get(0));
        tearFrom = pleader != null ? pleader.m_20182_().m_82520_(0, 1.3, 0) : at(
                0,
                1.3,
                206);
        keptTear = leader.m_20182_().m_82520_(0, 1.2, 0);
        // The leader becomes a witness, and any moon soldier who was not kneeling already kneels
        // now.
        leader.makeWitness();
        for (final UUID uuid : guards) {
            if (kingKinds.get(uuid) == OldKingdomLegionKind.YUESHEN && level.m_8791_(uuid)
                    instanceof
                    Mob guard) {
                guard.m_21573_().m_26573_();
                guard.m_20124_(Pose.CROUCHING);
                kneeling.add(uuid);
            }
        }
        for (final ServerPlayer player : survivors) {
            ModMessages.sendToPlayer(elsurun(), player);
        }
        LOGGER.info(
                "SIEGE the saint calls at {}: tear from {} ({}), the kept tear from {}; {} kneeling",
                tick,
                tearFrom,
                pleader == null ? "nobody" : pleader.m_36316_().getName(),
                keptTear,
                kneeling.size());
    }

    /** The call is over: the kneeling moon soldiers and their leader change sides and the avenue opens. */
    private void endCall(final List<ServerPlayer> survivors) {
        // The kneeling soldiers stand again before they change sides.
        for (final UUID uuid : kneeling) {
            if (level.m_8791_(uuid) instanceof Mob guard) {
                guard.m_20124_(Pose.STANDING);
            }
        }
        clearBarriers(barriers);
        LOGGER.info(
                "SIEGE the saint's call is over at {} ({} ticks): Elsurun stands outside the wall",
                tick,
                tick - calledAt);
        final List<OldKingdomLegionEntity> turned = new ArrayList<>();
        // The turned soldiers are the loaded kneelers plus the moon leader, who is added only
        // once.
        for (final UUID uuid : new ArrayList<>(kneeling)) {
            if (level.m_8791_(uuid) instanceof OldKingdomLegionEntity guard) {
                turned.add(guard);
            }
        }
        if (moonLeader != null && level.m_8791_(moonLeader) instanceof
                OldKingdomLegionEntity moon && !turned.contains(moon)) {
            turned.add(moon);
        }
        // Each turned soldier moves from guards to rebels without duplicates, then the war makes
        // them defect.
        for (final OldKingdomLegionEntity body : turned) {
            guards.remove(body.m_20148_());
            if (!rebels.contains(body.m_20148_())) {
                rebels.add(body.m_20148_());
            }
        }
        war.defect(turned);
        // Fresh moon soldiers make the escort up to its full size.
        war.moonEscort(
                Math.max(0, MOON_ESCORT - turned.size()),
                turned.isEmpty() ? null : turned.get(0));
        kneeling.clear();
        say(survivors,
                "",
                "unsetting.fantasyweapons.siege.moon_turns",
                0xF3EAD3);
        LOGGER.info("SIEGE the moon court turns: {} soldiers including champion", turned.size());
        // The avenue opens with its side gates. sealStage puts no barrier up for AVENUE.
        stage = Stage.AVENUE;
        stageAt = tick;
        war.storyCapture(4);
        war.openSides();
        for (final ServerPlayer player : survivors) {
            UnsettingSpeech.say(
                    player,
                    "",
                    "unsetting.fantasyweapons.siege.side_gates",
                    0xFFD98A);
        }
        sealStage();
        LOGGER.info("SIEGE stage AVENUE at {}", tick);
    }

    /** Elsurun's current state for the clients. */
    private ElsurunPacket elsurun() {
        // State 2 after Elsurun falls, otherwise 1; resetKing also sends 0.
        return new ElsurunPacket(
                level.m_46472_().m_135782_(),
                elsurunFallen ? 2 : 1,
                calledGameTime,
                origin,
                tearFrom,
                keptTear);
    }

    private void call(final List<ServerPlayer> survivors) {
        if (calledAt == UNCALLED) {
            return;
        }
        // The kingdom's sound comes at age 40. For the first 520 ticks the armies are paused and
        // the kneelers held down; at exactly 520 the call ends; the Elsurun state is resent every
        // 100 ticks.
        final int age = tick - calledAt;
        if (age == 40) {
            level.m_5594_(
                    null,
                    BlockPos.m_274446_(at(-140, 20, 230)),
                    SoundEvents.f_12355_.m_203334_(),
                    SoundSource.HOSTILE,
                    8.0f,
                    0.7f);
            LOGGER.info("SIEGE the kingdom arrives");
        }
        if (age < 520) {
            pauseArmies();
            for (final UUID uuid : kneeling) {
                if (level.m_8791_(uuid) instanceof Mob guard) {
                    guard.m_21573_().m_26573_();
                    guard.m_20124_(Pose.CROUCHING);
                }
            }
        }
        if (age == 520) {
            endCall(survivors);
        }
        if (age > 0 && age % 100 == 0) {
            for (final ServerPlayer player : survivors) {
                ModMessages.sendToPlayer(elsurun(), player);
            }
        }
    }

    /**
     * Holds the armies, Ithel and the horse still for the colossus judgment and removes their
     * arrows; {@code false} releases everything held.
     */
    private void hold(final boolean hold) {
        // Everything already held is released first, so calling this twice does not leave stale
        // holds; false stops there.
        UnsettingStill.clear(level, timeHeld);
        timeHeld.clear();
        if (!hold) {
            return;
        }
        final List<LivingEntity> targets = combinedArmies();
        if (ithel != null && level.m_8791_(ithel) instanceof LivingEntity ithelMob) {
            targets.add(ithelMob);
        }
        if (horse != null && level.m_8791_(horse) instanceof
                LivingEntity mount) {
            targets.add(mount);
        }
        for (final LivingEntity target : targets) {
            UnsettingStill.add(level, target);
            timeHeld.add(target.m_20148_());
        }
        pauseArmies();
        // Arrows owned by listed soldiers or by participants are removed, so nothing lands while
        // time is held.
        for (final AbstractArrow arrow : level.m_6443_(
                AbstractArrow.class,
                cityBounds(),
                arrow -> arrow.m_19749_() != null && (guards.contains(arrow.m_19749_().m_20148_())
                        || archers.contains(arrow.m_19749_().m_20148_())
                        || rebels.contains(arrow.m_19749_().m_20148_())
                        || encounter.participantIds().contains(arrow.m_19749_().m_20148_())))) {
            arrow.m_146870_();
        }
        LOGGER.info("SIEGE time held for the judgment: {} still", targets.size());
    }

    private AABB cityBounds() {
        // From the origin block corner: x within 145, y from −10 to +125, z from −34 to +687.
        return new AABB(
                origin.m_123341_() - 120 - 25,
                origin.m_123342_() - 10,
                origin.m_123343_() - 14 - 20,
                origin.m_123341_() + 120 + 25,
                origin.m_123342_() + 25 + 100,
                origin.m_123343_() + 662 + 25);
    }

    /**
     * Stops navigation and clears the target and the aggressive flag that engage sets, for the
     * armies and Ithel; the player side is not affected.
     */
    private void pauseArmies() {
        final List<LivingEntity> soldiers = combinedArmies();
        if (ithel != null && level.m_8791_(ithel) instanceof
                LivingEntity ithelEntity) {
            soldiers.add(ithelEntity);
        }
        for (final LivingEntity soldier : soldiers) {
            if (soldier instanceof
                    Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
                mob.m_5810_();
                mob.m_21561_(false);
            }
        }
    }

    ExpeditionLegionEntity spawnRebel(final double sideward, final double y, final double localZ,
                                      final boolean ranged) {
        // Rebels have their own cap of 150, counting unloaded members.
        if (reserved(rebels) >= SIDE_CAP) {
            return null;
        }
        final ExpeditionLegionEntity soldier = NewKingUnitFactory.createExpeditionMember(
                level,
                encounter.id(),
                false,
                ranged);
        if (soldier == null) {
            return null;
        }
        soldier.setSiegeControlled(true);
        // The person pool follows whether the factory made an archer.
        soldier.setPerson((soldier.isArcher() ?
                UnsettingPeople.REBEL_ARCHER :
                UnsettingPeople.REBEL).pick(random));
        place(soldier, at(sideward, y, localZ), 0);
        if (!level.m_7967_(soldier)) {
            return null;
        }
        rebels.add(soldier.m_20148_());
        return soldier;
    }

    Map<String, Object> warProgress() {
        return war.progress();
    }

    /** A moon soldier fighting on the rebels' side. */
    OldKingdomLegionEntity spawnAlliedMoon(final double sideward, final double y, final double localZ) {
        if (reserved(rebels) >= SIDE_CAP) {
            return null;
        }
        final OldKingdomLegionEntity moon = NewKingUnitFactory.createLegionMember(
                level,
                encounter.id(),
                OldKingdomLegionKind.YUESHEN,
                false,
                1.0);
        if (moon == null) {
            return null;
        }
        moon.setPerson(UnsettingPeople.MOON.pick(random));
        moon.riseForSiege();
        place(moon, at(sideward, y, localZ), 0);
        if (!level.m_7967_(moon)) {
            return null;
        }
        rebels.add(moon.m_20148_());
        kingKinds.put(moon.m_20148_(), OldKingdomLegionKind.YUESHEN);
        return moon;
    }

    void markElite(final UUID uuid) {
        // Unloaded units cannot be made elite.
        if (!(level.m_8791_(uuid) instanceof
                OldKingdomLegionEntity champion)) {
            return;
        }
        // Two attributes are set to 120 and 10, health to 120, and the elite's name is shown.
        champion.m_21051_(Attributes.f_22276_).m_22100_(120.0);
        champion.m_21051_(Attributes.f_22281_).m_22100_(10.0);
        champion.m_21153_(120.0f);
        champion.m_6593_(Component.m_237115_("unsetting.fantasyweapons.final.elite_name"));
        champion.m_20340_(true);
        elites.add(uuid);
        finalElites++;
    }

    /** Breaks open the side gate on the given side ({@code -1} west, {@code 1} east). */
    void breachSide(final int side) {
        // Clears a 5-wide, 9-long, 9-high block on the given side at x 117 to 121, removing only
        // the three block types tested. Every position is dropped from the perimeter ledger, so
        // clearing the perimeter later will not put anything back there.
        for (int x = 117; x <= 121; x++) {
            for (int z = 201; z <= 209; z++) {
                for (int y = 0; y < 9; y++) {
                    final BlockPos pos = BlockPos.m_274446_(at(side * x, y, z));
                    final BlockState state = level.m_8055_(pos);
                    if (state.m_60713_(Blocks.f_50183_) || state.m_60713_(Blocks.f_50745_) || state.m_60713_(Blocks.f_50375_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                    perimeter.remove(pos);
                }
            }
        }
        final BlockPos at = BlockPos.m_274446_(at(side * 120, 2, 205));
        level.m_5594_(null, at, SoundEvents.f_12601_, SoundSource.HOSTILE, 4.0f, 0.7f);
        level.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0f, 0.7f);
        final Vec3 mark = at(side * 120, 3, 205);
        level.m_8767_(ParticleTypes.f_123813_,
                mark.f_82479_,
                mark.f_82480_,
                mark.f_82481_,
                4,
                1,
                2,
                3,
                0);
        for (final ServerPlayer player : encounter.presentParticipants()) {
            UnsettingSpeech.say(
                    player,
                    "",
                    "unsetting.fantasyweapons.siege.side_breach." + (side < 0 ? "west" : "east"),
                    0xFF9C88);
        }
        LOGGER.info("SIEGE the {} gate is down at {}",
                side < 0 ? "west" : "east",
                tick);
    }

    /** Whether the perimeter or the current stage's barrier lies between the two points. */
    boolean walledOff(final Vec3 from, final Vec3 to) {
        // Only the target's x and z and the start's z are compared.
        final double tx = to.f_82479_ - origin.m_123341_() - 0.5;
        final double tz = to.f_82481_ - origin.m_123343_() - 0.5;
        final double fz = from.f_82481_ - origin.m_123343_() - 0.5;
        // While the perimeter stands, a target more than 120 sideways or behind local z −16 is
        // walled off.
        if (!perimeter.isEmpty() && (Math.abs(tx) > 120.0 || tz < -16.0)) {
            return true;
        }
        // The stage barrier counts when the two points lie on opposite sides of its seam. On the
        // wall, from z 60 to z 70 is walled off, from 60 to 65 is not.
        if (!barriers.isEmpty() && stage != Stage.STREET && stage != Stage.AVENUE) {
            final double seam = stage == Stage.WALL ? 66.0 :
                    stage == Stage.SQUARE ? 262.0 : 588.0;
            return (fz < seam) != (tz < seam);
        }
        return false;
    }

    /** Puts up the barrier that closes off the rest of the city during the current stage. */
    private void sealStage() {
        // The street and the avenue have no barrier of their own.
        if (stage == Stage.STREET || stage == Stage.AVENUE) {
            return;
        }
        // Seam z is 66 on the wall, 262 in the square and 588 in the palace; the palace barrier
        // starts at the palace floor at 25.
        final int z = stage == Stage.WALL ? 66 : stage == Stage.SQUARE ? 262 : 588;
        final int fallY = stage == Stage.PALACE ? 25 : 0;
        for (int x = -120; x <= 120; x++) {
            for (int y = fallY; y <= 72; y++) {
                putBarrier(barriers, x, y, z);
            }
        }
        // On the wall the gate itself is sealed as well.
        if (stage == Stage.WALL) {
            for (int x = -4; x <= 4; x++) {
                for (int y = 0; y < 9; y++) {
                    putBarrier(barriers, x, y, 61);
                }
            }
        }
    }

    /** Encloses the city with barrier blocks on both sides, the north end and the top. */
    private void encloseCity() {
        // The sides stand at x ±121 from local z −16 to 588, from −3 to 73 high. The end wall is
        // at z −16 and the roof at 73.
        for (int z = -16; z <= 588; z++) {
            for (int y = -3; y <= 73; y++) {
                for (final int side : new int[] {-1, 1}) {
                    putBarrier(perimeter, side * 121, y, z);
                }
            }
        }
        for (int x = -121; x <= 121; x++) {
            for (int y = -3; y <= 73; y++) {
                putBarrier(perimeter, x, y, -16);
            }
        }
        for (int x = -121; x <= 121; x++) {
            for (int z = -16; z <= 588; z++) {
                putBarrier(perimeter, x, 73, z);
            }
        }
    }

    /** Places a barrier block in an air block, remembering what was there. */
    private void putBarrier(final Map<BlockPos, BlockState> ledger, final int localX, final int localY,
                            final int localZ) {
        // Only air is replaced, so the ledger records air; existing blocks are never overwritten.
        final BlockPos position = BlockPos.m_274446_(at(localX, localY, localZ));
        final BlockState was = level.m_8055_(position);
        if (!was.m_60795_()) {
            return;
        }
        // putIfAbsent keeps the first record when stage and perimeter placements overlap.
        ledger.putIfAbsent(position, was);
        level.m_7731_(position, Blocks.f_50375_.m_49966_(), 2);
    }

    /**
     * A position is restored only if it still holds the barrier block, so anything changed since
     * is left alone. The ledger is emptied either way.
     */
    private void clearBarriers(final Map<BlockPos, BlockState> ledger) {
        ledger.forEach(
                (position, was) -> {
                    if (level.m_8055_(position).m_60713_(Blocks.f_50375_)) {
                        level.m_7731_(position, was, 2);
                    }
                });
        ledger.clear();
    }

    /** Whether a returning unit still belongs to the siege; reapplies the state it should be in. */
    boolean acceptUnit(final Entity entity) {
        if (withdrawn.contains(entity.m_20148_())) {
            return false;
        }
        if (!timeHeld.isEmpty() && entity instanceof
                LivingEntity walker) {
            timeHeld.add(entity.m_20148_());
            UnsettingStill.add(level, walker);
        }
        if (entity instanceof
                OldKingdomLegionEntity owned && rebels.contains(entity.m_20148_())) {
            owned.setSiegeSide(2);
            if (owned.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
                // While the call is on, a returning moon soldier kneels and joins the kneelers, so
                // endCall turns them.
                owned.m_20124_(calling() ? Pose.CROUCHING : Pose.STANDING);
                if (calling()) {
                    kneeling.add(entity.m_20148_());
                }
            }
        }
        if (entity.m_20148_()
                .equals(ithel) && entity instanceof
                Mob ithelMob) {
            // Ithel's flag is reapplied on every load, and a fallen Ithel is laid down again.
            ithelMob.m_20331_(true);
            if (ithelDown) {
                ithelMob.m_21557_(true);
                ithelMob.m_20124_(Pose.SLEEPING);
            }
        }
        if (entity instanceof
                GentlemanKnightEntity knightEntity && knightEntity.siegeFallen()) {
            knightEntity.m_21557_(true);
            knightEntity.m_20331_(true);
            knightEntity.setStance(GentlemanKnightEntity.Stance.FALLEN);
            knightEntity.setAnchor(knightEntity.m_20182_());
        }
        return true;
    }

    private static void say(final List<ServerPlayer> survivors, final String speaker, final String key,
                            final int colour) {
        UnsettingSpeech.say(survivors, speaker, key, colour);
    }


    /**
     * Releases the chunk ticket, the war, the champion runtimes, the life bars and the hold.
     * Elsurun is cleared only if the call happened. Lines are dropped and every barrier restored.
     * Every tracked unit and prop that is loaded is removed; unloaded ones are not reached here.
     */
    void dispose() {
        if (storyChunk != null) {
            level.m_7726_().m_8438_(
                    STORY_TICKET,
                    storyChunk,
                    4,
                    encounter.id());
        }
        war.close();
        NewKingChampionAbilityRuntime.cancelEncounter(encounter.id());
        BlazingSunLeapHandler.cancelEncounter(encounter.id());
        ChampionGuardArts.forget(encounter.id());
        clearLifeViewers();
        UnsettingStill.clear(level, timeHeld);
        timeHeld.clear();
        if (calledAt != UNCALLED) {
            for (final ServerPlayer player : encounter.presentParticipants()) {
                ModMessages.sendToPlayer(ElsurunPacket.clear(level.m_46472_().m_135782_()), player);
            }
        }
        lines.clear();
        clearBarriers(barriers);
        clearBarriers(perimeter);
        final List<UUID> strays = new ArrayList<>(rebels);
        strays.addAll(guards);
        strays.addAll(archers);
        strays.addAll(props);
        if (ithel != null) {
            strays.add(ithel);
        }
        strays.forEach(uuid -> {
            final Entity entity = level.m_8791_(uuid);
            if (entity != null) {
                entity.m_146870_();
            }
        });
    }
}
