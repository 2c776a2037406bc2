/*
 * Runs the siege's lane battle between the kingdom (side 1) and the rebels (side 2) over a
 * LaneGraph of indexed lanes, keeping positions as Points relative to origin. The owner calls
 * start once, then tick every game tick and close at the end. Each tick refreshes the party's
 * summons, the two mark lists and the rebel group centres on their own periods, then lets every
 * Soldier in the roster think, move and fight from those shared lists and the blowsAimedAt counts.
 * Once a second, second() drops the dead, counts men on the front, the lane behind it and the side
 * roads, and hands the counts to the LaneDirector and SideFronts. Their reports become captures,
 * fall-backs, counter-attacks and new waves, while chunk tickets keep the fighting loaded and an
 * optional trace file records every soldier.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.legion.Point;
import com.example.mymod.legion.lane.LaneDirector;
import com.example.mymod.legion.lane.LaneGraph;
import com.example.mymod.legion.lane.LaneNode;
import com.example.mymod.legion.lane.SideFronts;
import com.example.mymod.unsetting.MeteorSpearItem;
import com.example.mymod.unsetting.UnsettingCity;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The lane battle of the siege: the kingdom's garrisons and waves, the rebels'
 * waves, counter-attacks, the side fronts, and how every soldier fights.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class UnsettingWar implements AutoCloseable {

    private static final Logger LOGGER = LogUtils.getLogger();
    // Chunk tickets of this type are added and released by keepChunks and close under ticketOwner,
    // a random id made for each war, so a release drops only the tickets this war added.
    private static final TicketType<UUID> TICKET =
            TicketType.m_9465_("fw_lane_war", UUID::compareTo, 100);

    // LANES
    static final int REBEL_CAP = 60;
    // The unit caps handed to the director. second() swaps in REBEL_CAP_PALACE once the front
    // index is 10 or more, and KINGDOM_CAP_PALACE only while the front index is exactly 10.
    static final int KINGDOM_CAP = 100;
    static final int CORPSE_TICKS = 260;
    static final int REBEL_CAP_PALACE = 66;
    // Multipliers for the director's wave sizes at front 10 while a champion exists. second()
    // rounds the product and clamps it to the room left under the palace cap: a defender wave of 8
    // with 110 kingdom men out gives min(16, 125 - 110) = 15.
    static final float PALACE_REBEL_WAVES = 1.0F;
    static final float PALACE_KING_WAVES = 2.0F;
    static final int KINGDOM_CAP_PALACE = 125;
    // How many ticks a lane ahead of the front stays roused after roused[home] was last stamped;
    // roused() and priestStep both compare now minus that stamp against it.
    static final int ROUSED_TICKS = 200;
    // The distance a priest tries to keep from his foe. Beyond it, or without sight, he advances
    // to a spot PRIEST_REACH - 4 = 11 blocks from the foe.
    static final double PRIEST_REACH = 15.0;
    // Key of the true flag loose() writes into the persistent data of every arrow it fires.
    static final String ARROW = "fantasyweapons:lane_arrow";

    // THE RANKS
    private static final float REBEL_HEALTH = 30, REBEL_ARCHER_HEALTH = 20, REBEL_BLOW = 5;
    private static final float LEVY_HEALTH = 20, LEVY_BLOW = 4;
    private static final float REBEL_OFFICER_HEALTH = 60, REBEL_OFFICER_BLOW = 6;
    private static final double LEVY_ARMOR = 10, LEVY_TOUGHNESS = 3;
    private static final double REBEL_ARCHER_ARMOR = 10, REBEL_ARCHER_TOUGHNESS = 3;
    private static final double REBEL_OFFICER_ARMOR = 18, REBEL_OFFICER_TOUGHNESS = 6;
    private static final float GUARD_HEALTH = 32, GUARD_ARCHER_HEALTH = 20, GUARD_BLOW = 5;
    private static final double GUARD_ARMOR = 15, GUARD_ARCHER_ARMOR = 10;
    private static final float HEAVY_HEALTH = 38, HEAVY_BLOW = 6;
    private static final float RIDER_HEALTH = 32, RIDER_BLOW = 6, TRAMPLE = 4;
    private static final float OFFICER_HEALTH = 110, OFFICER_BLOW = 9;
    private static final float PRIEST_HEALTH = 70, PRIEST_BLOW = 3;
    private static final double PRIEST_ARMOR = 8, PRIEST_RITE_DAMAGE = 6;
    // The number of priests activate() stands in the square when it is first manned; they rotate
    // over the lane's archer-hold points by index modulo the point count.
    private static final int SQUARE_PRIESTS = 3;
    // Cooldown between one priest's blessings: 30 seconds at 20 ticks a second, that is 600 ticks.
    private static final int BLESSING_EVERY = 30 * 20;
    // Target share of bowmen among the rebels of one front. wave() makes a man an archer while the
    // archers already out are fewer than 0.18 times the rebels out plus the men placed so far in
    // this wave.
    private static final double REBEL_ARCHER_SHARE = 0.18;
    // Chance that a non-archer rebel is a levy; wave() halves it to 0.3 on the side roads.
    private static final double REBEL_LEVY_SHARE = 0.6;
    // Chance that a melee guard made by guardAt is heavy, drawn from the guard's own random
    // source.
    private static final double HEAVY_SHARE = 0.2;
    private static final double HORSE_SPEED = 0.38;
    // The value loose() gives each arrow by the shooter's side: REBEL_ARROW when the roster lists
    // him on side 2, GUARD_ARROW otherwise, including shooters not on the roster.
    private static final float REBEL_ARROW = 1.3F;
    private static final float GUARD_ARROW = 2.4F;
    // Ceiling on rebel captains alive on one front at once; wave() counts the captains of the same
    // flank before it adds another.
    private static final int MAX_REBEL_OFFICERS = 2;
    // Age in ticks after which sweepArrows removes an arrow loose() fired, whether or not it has
    // landed.
    private static final int ARROW_LIFE = 70;

    // HOW THEY FIGHT
    private static final double SENSE = 11;
    // BOW_RANGE bounds the foe search for archers and priests and the curse and volley checks.
    // BOW_KEEP is the farthest a rebel or counter bowman shoots from before moving closer; the
    // kingdom's own bowmen get 9 more.
    private static final double BOW_RANGE = 24, BOW_KEEP = 15;
    // REACH and CLOSE are the edge-to-edge gaps at which strike() stops closing in, REACH being
    // used once the path has ended. ALERT is the enemy radius that sets a soldier's alert flag in
    // think().
    private static final double REACH = 1.5, CLOSE = 1.15, ALERT = 16;
    // A melee man who is not heavy, on his foe's level and between 2.2 and 9 blocks out, closes at
    // speed 1.32 instead of 1.12 and counts as charging.
    private static final double RUSH_NEAR = 2.2, RUSH_FAR = 9, RUSH_SPEED = 1.32;
    // Length in ticks of the beat the kingdom's bowmen draw on. A bowman may start drawing only in
    // the four ticks of each beat whose phase, shifted by 17 ticks per home lane, is 0 to 3.
    private static final int VOLLEY_BEAT = 66;
    // How many melee men may aim at a mark before pick() scores it far worse, or skips it on a
    // capped pick: 2 for soldiers and summons, 3 for players, 7 for the champion and 12 for the
    // king.
    private static final int NORMAL_CAP = 2;
    private static final int PLAYER_CAP = 3;
    private static final int CHAMPION_CAP = 7;
    private static final int KING_CAP = 12;
    // Margin in blocks by which a foe may stand outside a leash zone and still be picked, as
    // containsAlong tests it.
    private static final double LEASH = 6;
    // 600 ticks; a retreating man still short of his new home after this long dies once an enemy
    // is within 6 blocks.
    private static final int CUT_OFF_TICKS = 30 * 20;
    // A volley spends VOLLEY_WIND ticks winding up, then looses VOLLEY_ARROWS arrows, one every
    // other tick, over a disc of VOLLEY_RADIUS around the spot marked when it began, so the whole
    // volley lasts 24 + 16 * 2 = 56 ticks.
    private static final int VOLLEY_WIND = 24;
    private static final int VOLLEY_ARROWS = 16;
    private static final double VOLLEY_RADIUS = 4.5;
    // ITHEL_BLOW is the blow of story men and, less one, of the knight. ITHEL_REACH is how far a
    // story man looks for a foe, ITHEL_LEASH how far from his place he still fights.
    private static final float ITHEL_BLOW = 8;
    private static final double ITHEL_REACH = 7;
    private static final double ITHEL_LEASH = 14;
    // finalWave with eliteOnly adds nobody while this many kingdom elites are alive.
    static final int ELITES_AT_ONCE = 2;
    // Spear drops in the palace: a 12% chance per fallen jinjun, a forced drop once 500 ticks pass
    // without one, and none while six or more spears lie nearby.
    private static final float SPEAR_CHANCE = 0.12F;
    private static final int SPEAR_PITY = 500;
    private static final int SPEARS_LYING = 6;

    // A snapshot of one body that may be hit, taken by marks() every five ticks. cap is how many
    // melee men may aim at it before pick() penalises it, player flags players for the elite and
    // rousing checks, and at is the local position at snapshot time.
    private record Mark(LivingEntity body, int cap, boolean player, Point at) {
    }

    // One arrow fired by loose(): its entity id and the tick it flew. Entries are appended as they
    // are fired, so the list stays sorted by tick.
    private record Flight(UUID arrow, int at) {
    }

    private final UnsettingSiege siege;
    private final ServerLevel level;
    private final BlockPos origin;
    // The lanes from index 0 to graph.last(); every per-lane array below is indexed by node index
    // of this graph.
    private final LaneGraph graph = UnsettingLanePlan.create();
    private final LaneDirector director = new LaneDirector(graph);
    private final SideFronts sides = new SideFronts();
    // Every soldier of both sides by mob id. The linked map keeps enlistment order, so ticking,
    // counting and the trace visit soldiers in the order they joined.
    private final Map<UUID, Soldier> roster = new LinkedHashMap<>();
    private final UUID ticketOwner = UUID.randomUUID();
    // Chunks holding a ticket of this war right now, so keepChunks can release the ones no longer
    // wanted and close can release all.
    private final Set<ChunkPos> tickets = new HashSet<>();

    // Per lane: manned yet, guards still owed, and slots handed out.
    private final boolean[] garrisoned;
    // pendingMelee and pendingArchers count the guards a manned lane still owes and are worked
    // down by fillGarrisons. slots is the next slot number to hand out in each lane; it only
    // grows, except when guardAt gives back a slot whose spawn failed.
    private final int[] pendingMelee;
    private final int[] pendingArchers;
    private final int[] slots;

    // How many melee men aim at each foe id. marks() rebuilds it every five ticks from the current
    // foes, and pick() and roused() add to it as they choose, so men choosing later in a round see
    // the ones who chose before.
    private final Map<UUID, Integer> blowsAimedAt = new HashMap<>();
    // Per rebel group: element 0 is the sum of the men's z offsets from origin, element 1 their
    // count. groups() rebuilds it each second and pace() reads it.
    private final Map<Integer, double[]> groupCentre = new HashMap<>();
    // Both mark lists are replaced whole on each marks() call and not changed afterward. kingMarks
    // holds the kingdom's bodies, rebelMarks the rebels', the players and their summons.
    private List<Mark> kingMarks = List.of();
    private List<Mark> rebelMarks = List.of();
    private List<LivingEntity> summons = List.of();
    private final Set<UUID> summonIds = new HashSet<>();
    // Tick at which each lane ahead of the front was last roused by the party, stamped in
    // roused().
    private final int[] roused;
    private List<ServerPlayer> players = List.of();
    // Lane arrows in flight, oldest first, for sweepArrows.
    private final List<Flight> arrows = new ArrayList<>();
    // World centres of ruined lanes; smoke() puffs over each of them every second.
    private final List<Vec3> ruins = new ArrayList<>();
    // The context the officers' meteor falls run in, scoped by meteorScope; tick() advances it and
    // close() cancels it.
    private final MeteorFallContext meteors = new Meteors();
    private final UUID meteorScope = UUID.randomUUID();
    // How many kingdom waves each side road has had, indexed by sideIndex; its parity decides when
    // a rider comes.
    private final int[] sideKingWaves = new int[2];

    // The tick passed to the last tick() call; every soldier timer is compared against it.
    private int now;
    // Counter behind rebel group numbers. Lane waves take ++nextGroup, so groups start at 1 and 0
    // means no group; finalWave also advances it to alternate its spawn side.
    private int nextGroup;
    // Rotates the column used for each director-sent rebel wave over the field lane's attacker
    // spawns.
    private int waveLane;
    // Kingdom waves sent so far; its parity decides the flank split and whether an officer or
    // priest comes along.
    private int kingWaves;
    // Alternates officer kinds: even turns make a swordsman, odd turns a bowman, so the first
    // officer is a swordsman.
    private int officerTurn;
    // Alternates the side road each rebel legionnaire is sent to when the side fronts open; it is
    // not reset between openings.
    private int moonSide;
    // Set by close(); tick() then does nothing at all.
    private boolean closed;
    // False until start(); until then second() sends no rebel wave even when the director asks for
    // one.
    private boolean started;

    // At most this many meteor falls may run among all soldiers at once before a meteor officer
    // turns to another art.
    private static final int MAX_METEORS = 2;

    // MEASUREMENT
    private final List<Map<String, Object>> timeline = new ArrayList<>();
    // Tallies for progress(): damage per side, damage per side and weapon, and casualties per
    // side. Tree maps keep the keys sorted in the report.
    private final Map<Integer, Double> damageTotal = new TreeMap<>();
    private final Map<String, Double> damageKinds = new TreeMap<>();
    private final Map<Integer, Integer> casualties = new TreeMap<>();
    // Times watchForStuck had to move a man along his way.
    private int stuckMoves;
    // maxIdle and maxUnits keep the largest idle count and roster size seen in any second.
    private int maxIdle;
    private int maxUnits;
    // Counter-attacks sent, each counted once however many men went.
    private int counters;
    private int recaptures;
    // The file the per-second trace is appended to; null when FW_TRIAL_CHECK is unset or the trace
    // could not be set up or written.
    private Path trace;

    /** The counts taken in the last second. */
    record Census(int front, int last, int attackers, int defenders,
                  int rebels, int kingdom,
                  boolean sidesOpen, int sideRebels, int sideKingdom) {
    }
    // Null until the first second() call.
    private Census census;

    // Sizes every per-lane array to the graph's node count and, when the FW_TRIAL_CHECK
    // environment variable names a directory, prepares lane-war.jsonl in it for writeTrace.
    UnsettingWar(UnsettingSiege siege, ServerLevel level, BlockPos origin) {
        this.siege = siege;
        this.level = level;
        this.origin = origin;
        int nodes = graph.nodes().size();
        this.garrisoned = new boolean[nodes];
        this.pendingMelee = new int[nodes];
        this.pendingArchers = new int[nodes];
        this.slots = new int[nodes];
        this.roused = new int[nodes];
        // With every stamp at -100000, now minus the stamp starts far beyond ROUSED_TICKS, so no
        // lane counts as roused before the party does something.
        Arrays.fill(roused, -100000);
        String check = System.getenv("FW_TRIAL_CHECK");
        if (check != null) {
            try {
                Path dir = Path.of(check).toAbsolutePath();
                Files.createDirectories(dir);
                trace = dir.resolve("lane-war.jsonl");
                // Each war starts the trace empty, since writeTrace only appends.
                Files.deleteIfExists(trace);
            } catch (Exception exception) {
                // Any failure leaves trace null, which turns tracing off without stopping the war.
                LOGGER.warn("LANE trace off: {}", exception.toString());
            }
        }
    }

    // Converts a local point to world coordinates, centred on the block at origin. Example: with
    // origin (100, 64, 200), the point (2, 0, 5) becomes (102.5, 64, 205.5).
    private Vec3 world(Point point) {
        return new Vec3(origin.m_123341_() + 0.5 + point.x(), origin.m_123342_() + point.y(),
                origin.m_123343_() + 0.5 + point.z());
    }

    // The inverse of world: for the same origin, the world position (102.5, 64, 205.5) gives back
    // (2, 0, 5).
    private Point local(Entity entity) {
        return new Point(entity.m_20185_() - origin.m_123341_() - 0.5, entity.m_20186_() - origin.m_123342_(),
                entity.m_20189_() - origin.m_123343_() - 0.5);
    }

    int front() {
        return director.front();
    }

    // Id of the front lane, used in logs, the trace and the progress report.
    String frontName() {
        return graph.node(director.front()).id();
    }

    /** The fight opens: four rebel columns at the gate, and the first lanes manned. */
    void start() {
        // Set before the opening waves; second() sends director waves only once this is true.
        started = true;
        // Six rebels at each of the wall's first four attacker spawns, each wave a new group with
        // its own column 0 to 3.
        for (int column = 0; column < 4; column++) {
            wave(graph.node(UnsettingLanePlan.WALL).attackerSpawns().get(column), 6, column);
        }
        // The first garrison stands before the first second() call.
        activate();
    }

    /**
     * Mans the front lane and the next one if not manned yet: priests in the
     * square, officers and riders elsewhere, and the guards each lane owes.
     */
    private void activate() {
        // Walks the front lane and the one after it, stopping at graph.last() when the front is
        // the last lane.
        int frontIndex = director.front();
        int mustHold = frontIndex;
        for (int index = mustHold; index <= Math.min(frontIndex + 1, graph.last()); index++) {
            // A lane is manned once. Captures call activate again and the lanes already manned are
            // passed over, so their guards are not doubled.
            if (garrisoned[index]) {
                continue;
            }
            garrisoned[index] = true;
            // The lane's owed guards are set here and spawned by fillGarrisons at the end, which
            // also retries later for spawns that fail.
            pendingMelee[index] = graph.node(index).melee();
            pendingArchers[index] = graph.node(index).archers();
            // Priests stand on the square's archer-hold points, the index wrapping modulo the
            // point count.
            if (index == UnsettingLanePlan.SQUARE) {
                for (int i = 0; i < SQUARE_PRIESTS; i++) {
                    priest(index, graph.node(index).archerHold().get(i % graph.node(index).archerHold().size()));
                }
            }
            // Outside the square and the terrace: one officer per lane, two from INNER on,
            // standing on hold points.
            if (index != UnsettingLanePlan.SQUARE && index != UnsettingLanePlan.TERRACE) {
                for (int k = 0; k < (index >= UnsettingLanePlan.INNER ? 2 : 1); k++) {
                    kingOfficer(index, graph.node(index).hold().get(k % graph.node(index).hold().size()));
                }
                // Lanes with room for horses get two riders on archer-hold points 0 and 1,
                // wrapping when the lane has a single point.
                if (hasRoomForHorse(index)) {
                    for (int k = 0; k < 2; k++) {
                        rider(index, graph.node(index).archerHold().get(k % graph.node(index).archerHold().size()));
                    }
                }
            }
        }
        fillGarrisons();
    }

    private OldKingdomLegionKind kindOf(int index, boolean archer) {
        // The square is manned by priests.
        if (index == UnsettingLanePlan.SQUARE) return OldKingdomLegionKind.YUESHEN;
        // Elsewhere bowmen are huguan and melee guards jinjun; which jinjun are heavy is decided
        // later in guardAt.
        return archer ? OldKingdomLegionKind.HUGUAN : OldKingdomLegionKind.JINJUN;
    }

    /** Spawns the guards each manned lane still owes. */
    private void fillGarrisons() {
        // Goes over every manned lane, not only the front, so lanes manned earlier still get the
        // guards their first attempt failed to spawn.
        for (int index = 0; index < garrisoned.length; index++) {
            if (!garrisoned[index]) {
                continue;
            }
            // Each loop stops at the first failed spawn and leaves the rest owed for the next
            // call, which second() makes every 100 ticks. A lane without free ground counts each
            // guard as done, so its count still reaches zero.
            while (pendingMelee[index] > 0 && spawnGuard(index, false)) {
                pendingMelee[index]--;
            }
            while (pendingArchers[index] > 0 && spawnGuard(index, true)) {
                pendingArchers[index]--;
            }
        }
    }

    /**
     * Stands one guard in the lane's next slot. Returns false only when the
     * spawn itself failed; a lane without free ground counts the guard as done.
     */
    private boolean spawnGuard(int lane, boolean archer) {
        // The slot is taken before the spawn; guardAt gives it back when the spawn fails, so the
        // next try reuses it.
        int slot = slots[lane]++;
        LaneNode node = graph.node(lane);
        List<Point> group = archer ? node.archerHold() : node.hold();
        // First choice is the lane's standing point for this slot among the hold or archer-hold
        // points, moved to free ground nearby; it must lie inside the lane zone with a margin of
        // 1.
        Point at = freeSpawn(node.stand(group, slot, 1));
        if (at == null || !node.zone().contains(at, 1.0)) {
            // Failing that, the hold point at slot modulo the hold count is tried. Example: with 4
            // hold points, slot 9 falls back to point 1.
            at = freeSpawn(node.hold().get(slot % node.hold().size()));
        }
        if (at == null || !node.zone().contains(at, 1.0)) {
            return true;
        }
        return guardAt(lane, slot, archer, at) != null;
    }

    // Spawns the guard, arms him, gives him heavy or plain guard stats and enlists him on side 1
    // under the given slot; returns null and gives the slot back when the siege spawns nobody.
    private Soldier guardAt(int lane, int slot, boolean archer, Point at) {
        OldKingdomLegionKind kind = kindOf(lane, archer);
        OldKingdomLegionEntity guard = siege.spawnGuard(kind, false, at.x(), at.y(), at.z());
        if (guard == null) {
            slots[lane]--;
            return null;
        }
        guard.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(archer ? Items.f_42411_ : Items.f_42383_));
        // Some of the melee guards outside the square are heavies.
        boolean heavy = !archer && lane != 4 && guard.m_217043_().m_188500_() < HEAVY_SHARE;
        if (heavy) {
            heavy(guard);
        } else {
            health(guard, archer ? GUARD_ARCHER_HEALTH : GUARD_HEALTH);
            // Plain guards get their totals fitted around whatever their spawn put on them, with
            // no toughness.
            fit(guard, archer ? GUARD_ARCHER_ARMOR : GUARD_ARMOR, 0);
        }
        Soldier soldier = enlist(guard, 1, archer ? Role.ARCHER : Role.MELEE, lane, slot, 0, 0);
        // The blow is the damage land() scales by 0.8 to 1.2.
        soldier.blow = heavy ? HEAVY_BLOW : GUARD_BLOW;
        soldier.heavy = heavy;
        return soldier;
    }

    /** A guard mounted on a black horse. */
    private Soldier rider(int lane, Point at) {
        // Needs free ground, a spawned guard, a horse and a level that takes the horse; at the
        // first of these that fails it returns null and enlists no one.
        Point free = freeSpawn(at);
        if (free == null) {
            return null;
        }
        OldKingdomLegionEntity guard = siege.spawnGuard(OldKingdomLegionKind.JINJUN, false,
                free.x(), free.y(), free.z());
        if (guard == null) {
            return null;
        }
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            return null;
        }
        AttributeInstance follow = horse.m_21051_(Attributes.f_22277_);
        if (follow != null) {
            follow.m_22100_(128);
        }
        horse.m_21573_().m_26529_(8F);
        Vec3 spot = world(free);
        // The horse is placed on the free spot, facing yaw 180.
        horse.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 180F, 0F);
        horse.m_30651_(true);
        horse.m_21530_();
        horse.m_28464_(Variant.BLACK);
        horse.m_141942_(401).m_142104_(new ItemStack(Items.f_42651_));
        AttributeInstance pace = horse.m_21051_(Attributes.f_22279_);
        if (pace != null) {
            pace.m_22100_(HORSE_SPEED);
        }
        // The horse gets 30 as both its attribute base and its own value, so it starts full.
        AttributeInstance health = horse.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22100_(30);
        }
        horse.m_21153_(30);
        horse.m_274367_(1.05F);
        // The siege takes the horse as its own prop before it enters the level.
        siege.ownProp(horse);
        if (!level.m_7967_(horse)) {
            return null;
        }
        // Only once the horse is in the level is the guard put on it and armed.
        guard.m_7998_(horse, true);
        guard.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        health(guard, RIDER_HEALTH);
        fit(guard, GUARD_ARMOR, 0);
        // The horse is entered in the damage tally on side 1, so hits on it count for the kingdom;
        // second() and closeSides take it out again when it goes.
        UnsettingWarDamage.enlist(horse.m_20148_(), this, 1);
        // Riders take the lane's next slot; moving() later makes their position and pathing those
        // of the horse.
        Soldier soldier = enlist(guard, 1, Role.MELEE, lane, slots[lane]++, 0, 0);
        soldier.blow = RIDER_BLOW;
        return soldier;
    }

    // Rebel levies: the given weapon, the chest, leg and foot slots overwritten with the same
    // stack, LEVY_HEALTH, and base armour fitted so the totals come to LEVY_ARMOR and
    // LEVY_TOUGHNESS.
    private static void levy(Mob mob, Item weapon) {
        mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));
        mob.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        mob.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        mob.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        health(mob, LEVY_HEALTH);
        fit(mob, LEVY_ARMOR, LEVY_TOUGHNESS);
    }

    /** Sets base armour and toughness so that, with the worn pieces, the totals match. */
    private static void fit(Mob mob, double armor, double toughness) {
        // Sums the armour and toughness of the ArmorItems worn in the armour slots, then sets each
        // base to the target minus that sum. Example: a mob wearing pieces worth 6 armour and 2
        // toughness, fitted to 15 and 3, gets bases 9 and 1.
        double wornArmor = 0;
        double wornToughness = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR
                    && mob.m_6844_(slot).m_41720_() instanceof ArmorItem worn) {
                wornArmor += worn.m_40404_();
                wornToughness += worn.m_40405_();
            }
        }
        AttributeInstance armorAttribute = mob.m_21051_(Attributes.f_22284_);
        if (armorAttribute != null) {
            armorAttribute.m_22100_(armor - wornArmor);
        }
        AttributeInstance toughnessAttribute = mob.m_21051_(Attributes.f_22285_);
        if (toughnessAttribute != null) {
            toughnessAttribute.m_22100_(toughness - wornToughness);
        }
    }

    /** Iron from helm to boot and a shield: slower, steadier against knockback. */
    private static void heavy(Mob mob) {
        // Overwrites all four armour slots and the off hand, so anything worn before is replaced.
        mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
        mob.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_));
        mob.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42482_));
        mob.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42483_));
        mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        mob.m_21409_(EquipmentSlot.OFFHAND, 0F);
        AttributeInstance pace = mob.m_21051_(Attributes.f_22279_);
        if (pace != null) {
            // The base is scaled from its current value, not set, so a base of 0.25 becomes 0.215.
            pace.m_22100_(pace.m_22115_() * 0.86);
        }
        AttributeInstance knockback = mob.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22100_(0.7);
        }
        // Health comes last. guardAt calls no fit for heavies, so they keep their base armour plus
        // the worn iron.
        health(mob, HEAVY_HEALTH);
    }

    /** The lanes where riders are posted. */
    private static boolean hasRoomForHorse(int lane) {
        // Lanes 1 to 9 except lane 4; activate, kingWave and sideKingWave check it before adding
        // riders.
        return lane >= 1 && lane <= 9 && lane != 4;
    }

    /** The kingdom's wave at the field lane; every other one comes partly from the flanks. */
    private void kingWave(int size) {
        // Every kingdom wave spawns at the field lane, which is the palace rather than the terrace
        // during the king fight.
        int field = field();
        LaneNode node = graph.node(field);
        List<Point> spawns = node.defenderSpawns();
        kingWaves++;
        List<Point> flanks = node.flankSpawns();
        // On odd waves with flank spawns, only the first half come from the front spawns and the
        // rest from the flanks. Example: size 7 on wave 3 gives fromFront 3, so men 3 to 6 are
        // flankers.
        int fromFront = !flanks.isEmpty() && kingWaves % 2 != 0 ? size / 2 : size;
        for (int i = 0; i < size; i++) {
            boolean flanker = i >= fromFront;
            // Flankers cycle through the flank points from an offset of the wave count, so
            // successive waves start at different points.
            Point at = flanker ? flanks.get((kingWaves + i) % flanks.size()) : spawns.get(i % spawns.size());
            // After each pass over the front spawns the men shift sideways by -1.6, 0 or +1.6.
            // Example: with 2 spawn points, men 0 and 1 shift -1.6, men 2 and 3 stay, men 4 and 5
            // shift +1.6 and man 6 shifts -1.6 again.
            Point spot = freeSpawn(at.add(new Point((i / spawns.size() % 3 - 1) * 1.6, 0, 0)));
            if (spot == null) {
                continue;
            }
            // Every fifth man is a bowman except at lanes 4 and 10. A man with no free ground is
            // skipped, but a failed spawn ends the wave.
            Soldier guard = guardAt(field, slots[field]++, i % 5 == 4 && field != 4 && field != 10, spot);
            if (guard == null) {
                break;
            }
            guard.flanker = flanker;
        }
        // Even waves bring a priest at lane 4, or an officer elsewhere, on the first front spawn.
        if (kingWaves % 2 == 0) {
            if (field == 4) {
                priest(field, spawns.get(0));
            } else {
                kingOfficer(field, spawns.get(0));
            }
        }
        // Each wave in a horse lane adds one rider on a spawn point chosen by the wave count.
        if (hasRoomForHorse(field)) {
            rider(field, spawns.get(kingWaves % spawns.size()));
        }
        Vec3 spot = world(spawns.get(0));
        level.m_5594_(null, BlockPos.m_274446_(spot), SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE,
                5.0F, 0.62F);
        log("king wave x" + size, field);
    }

    /** A priest of the square: blesses hurt allies, smites and curses foes. */
    private void priest(int lane, Point at) {
        // The priest is dropped with nothing left behind when no free ground or no guard can be
        // had.
        Point free = freeSpawn(at);
        if (free == null) {
            return;
        }
        OldKingdomLegionEntity priest = siege.spawnGuard(OldKingdomLegionKind.YUESHEN, false,
                free.x(), free.y(), free.z());
        if (priest == null) {
            return;
        }
        priest.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42001_));
        priest.m_8061_(EquipmentSlot.HEAD,
                NewKingUnitFactory.createBanner(OldKingdomLegionKind.YUESHEN));
        // officer() sets officer health first; the health call after it replaces that with
        // PRIEST_HEALTH, so the order matters.
        officer(priest, "priest");
        health(priest, PRIEST_HEALTH);
        fit(priest, PRIEST_ARMOR, 0);
        // The attribute held in attack is set to PRIEST_RITE_DAMAGE, while blow stays PRIEST_BLOW
        // for the priest's own strikes.
        AttributeInstance attack = priest.m_21051_(Attributes.f_22281_);
        if (attack != null) {
            attack.m_22100_(PRIEST_RITE_DAMAGE);
        }

        Soldier soldier = enlist(priest, 1, Role.MELEE, lane, slots[lane]++, 0, 0);
        soldier.art = Art.PRIEST;
        soldier.blow = PRIEST_BLOW;
        soldier.officer = true;
        // The first art comes three seconds after spawning plus a random part bounded by six
        // seconds, so the priests of one lane do not all pray at once.
        soldier.nextArt = now + 3 * 20 + priest.m_217043_().m_188503_(6 * 20);
    }

    /**
     * An officer with a banner, taking turns: a swordsman who calls meteors,
     * then a bowman who calls volleys.
     */
    private void kingOfficer(int lane, Point at) {
        Point free = freeSpawn(at);
        if (free == null) {
            return;
        }
        // Turns alternate across all lanes and waves, not per lane, since officerTurn is shared by
        // the whole war.
        boolean bowman = officerTurn++ % 2 == 1;
        OldKingdomLegionKind kind = bowman ? OldKingdomLegionKind.HUGUAN : OldKingdomLegionKind.JINJUN;
        OldKingdomLegionEntity officer = siege.spawnGuard(kind, false, free.x(), free.y(), free.z());
        if (officer == null) {
            return;
        }
        officer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(bowman ? Items.f_42411_ : Items.f_42383_));
        officer.m_8061_(EquipmentSlot.HEAD, NewKingUnitFactory.createBanner(kind));
        officer(officer, bowman ? "huguan" : "jinjun");
        Soldier soldier = enlist(officer, 1, bowman ? Role.ARCHER : Role.MELEE, lane, slots[lane]++, 0, 0);
        // Swordsmen get the meteor leap, bowmen the volley.
        soldier.art = bowman ? Art.VOLLEY : Art.METEOR_LEAP;
        soldier.blow = OFFICER_BLOW;
        soldier.officer = true;
        // The first art comes five seconds after spawning plus a random part bounded by ten
        // seconds.
        soldier.nextArt = now + 5 * 20 + officer.m_217043_().m_188503_(10 * 20);
    }

    // Gives officer health and a translated name under unsetting.fantasyweapons.war.officer plus
    // the kind; callers wanting other health set it afterward.
    private void officer(Mob mob, String kind) {
        health(mob, OFFICER_HEALTH);
        mob.m_6593_(Component.m_237115_("unsetting.fantasyweapons.war.officer." + kind));
        mob.m_20340_(true);
    }

    // Sets the attribute base and then the mob's own value to the same amount, in that order, so
    // the mob starts full.
    private static void health(Mob mob, float amount) {
        AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22100_(amount);
        }
        mob.m_21153_(amount);
    }

    /** A rebel wave coming up a lane, in rows of three. */
    private void wave(Point at, int size, int column) {
        wave(at, size, column, 0);
    }

    /**
     * A rebel wave. On a side road ({@code flank} != 0) it has no group and
     * fewer levies; otherwise it is a new group, and every third group brings
     * a captain.
     */
    private void wave(Point at, int size, int column, int flank) {
        // Side-road waves get group 0, so pace() leaves them at speed 1; lane waves take the next
        // group number.
        int group = flank != 0 ? 0 : ++nextGroup;
        // While moons fight, the first two places of every wave go to allied moons instead of
        // rebels.
        boolean moons = siege.moonsFight();
        int rebelsOut = 0;
        int archersOut = 0;
        int captainsOut = 0;
        // Counts the rebels already out on the same front, the lanes or one side road, for the
        // archer share and the captain limit; story men are left out.
        for (Soldier rebel : roster.values()) {
            if (rebel.side == 2 && rebel.role != Role.STORY && rebel.flank == flank) {
                rebelsOut++;
                if (rebel.role == Role.ARCHER) archersOut++;
                if (rebel.officer) captainsOut++;
            }
        }
        for (int i = 0; i < size; i++) {
            Point spot = freeSpawn(at.add(new Point((i % 3 - 1) * 2.2, 0, -(i / 3) * 2.2)));
            if (spot == null) {
                continue;
            }
            // Bowmen are kept to a share of the rebels already out plus this wave so far.
            boolean archer = archersOut < (rebelsOut + i) * REBEL_ARCHER_SHARE;
            Mob rebel = moons && i < 2
                    ? siege.spawnAlliedMoon(spot.x(), spot.y(), spot.z())
                    : siege.spawnRebel(spot.x(), spot.y(), spot.z(), archer);
            if (rebel == null) {
                continue;
            }
            // Only archers that actually spawned are counted, while i still advances on skipped
            // spots.
            if (archer) archersOut++;
            // A captain needs the first man of the wave, a melee man, a group number divisible by
            // three, a lane wave and fewer than two captains out, so groups 3, 6, 9 and so on may
            // bring one.
            boolean noCaptain = (!archer && i > 0) || captainsOut >= MAX_REBEL_OFFICERS
                    || group % 3 != 0 || flank != 0;
            rebel.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(archer ? Items.f_42411_ : Items.f_42383_));
            // Levies are drawn from the rebel's own random source: below 0.6 on the lanes, below
            // 0.3 on the side roads.
            boolean levied = !archer && rebel.m_217043_().m_188500_()
                    < (flank != 0 ? REBEL_LEVY_SHARE * 0.5 : REBEL_LEVY_SHARE);
            if (levied) {
                levy(rebel, Items.f_42428_);
            } else {
                // Non-levy melee rebels get REBEL_HEALTH but keep whatever armour they spawned
                // with; archers are fitted to their own totals.
                health(rebel, archer ? REBEL_ARCHER_HEALTH : REBEL_HEALTH);
                if (archer) {
                    fit(rebel, REBEL_ARCHER_ARMOR, REBEL_ARCHER_TOUGHNESS);
                }
            }

            // Every rebel is homed on the field lane and takes a slot there; his column is the
            // wave's column.
            Soldier soldier = enlist(rebel, 2, archer ? Role.ARCHER : Role.MELEE, field(), slots[field()]++, group, column);
            soldier.blow = levied ? LEVY_BLOW : REBEL_BLOW;
            soldier.flank = flank;
            // Only an ExpeditionLegionEntity can be a captain, so a moon or other mob in first
            // place brings none.
            if (!noCaptain && !archer && i == 0 && rebel instanceof ExpeditionLegionEntity expedition) {
                expedition.setCaptain(true);
                expedition.m_8061_(EquipmentSlot.HEAD, LegionBannerFactory.createExpeditionBanner());
                expedition.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
                officer(expedition, "rebel");
                soldier.art = Art.LEAP;
                soldier.blow = REBEL_OFFICER_BLOW;
                soldier.officer = true;
                soldier.nextArt = now + 5 * 20 + rebel.m_217043_().m_188503_(10 * 20);
                // Captain health and armour are set after officer(), replacing its officer health.
                health(rebel, REBEL_OFFICER_HEALTH);
                fit(rebel, REBEL_OFFICER_ARMOR, REBEL_OFFICER_TOUGHNESS);
                captainsOut++;
            }
        }
        Vec3 spot = world(at);
        level.m_5594_(null, BlockPos.m_274446_(spot), SoundEvents.f_12577_, SoundSource.NEUTRAL, 2.5F, 0.7F);
    }

    /** A free standing spot near the point, searched over a few rows and offsets. */
    private Point freeSpawn(Point at) {
        // Tries up to 15 candidates: rows 0, 2.2 and 4.4 further in z, and in each row the x
        // offsets 0, -1.8, 1.8, -3.6 and 3.6 in that order; the first free one wins.
        for (int row = 0; row < 3; row++) {
            for (double offset : new double[] {0, -1.8, 1.8, -3.6, 3.6}) {
                Vec3 spot = world(at.add(new Point(offset, 0, row * 2.2)));
                // Casts from 2 above to 4 below the candidate and takes the first block hit as
                // ground; a candidate with no block in that span is skipped.
                BlockHitResult ground = level.m_45547_(new ClipContext(spot.m_82520_(0, 2, 0),
                        spot.m_82520_(0, -4, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, null));
                if (ground.m_6662_() != HitResult.Type.BLOCK) {
                    continue;
                }
                double y = ground.m_82450_().f_82480_;
                // A body-sized box 0.76 wide and 1.9 high above the ground; the spot is rejected
                // if the first query finds anything in it or a living entity stands within 0.3 of
                // it.
                AABB box = new AABB(spot.f_82479_ - 0.38, y + 0.05, spot.f_82481_ - 0.38,
                        spot.f_82479_ + 0.38, y + 1.95, spot.f_82481_ + 0.38);
                if (level.m_186434_(null, box).iterator().hasNext()
                        || !level.m_6443_(LivingEntity.class, box.m_82400_(0.3), LivingEntity::m_6084_).isEmpty()) {
                    continue;
                }
                // The spot goes back as a local point at ground height.
                return new Point(spot.f_82479_ - origin.m_123341_() - 0.5, y - origin.m_123342_(),
                        spot.f_82481_ - origin.m_123343_() - 0.5);
            }
        }
        // Null once all 15 candidates fail; every caller then skips the man.
        return null;
    }

    // Registers the mob in the roster and in the damage tally under the same side; enlisting the
    // same id again replaces the roster entry.
    private Soldier enlist(Mob mob, int side, Role role, int home, int slot, int group, int column) {
        Soldier soldier = new Soldier(mob, side, role, home, slot, group, column);
        roster.put(mob.m_20148_(), soldier);
        mob.m_274367_(1.05F);
        UnsettingWarDamage.enlist(mob.m_20148_(), this, side);
        return soldier;
    }

    // Takes an id out of the roster and the damage tally but leaves the entity in the world.
    void remove(UUID id) {
        roster.remove(id);
        UnsettingWarDamage.remove(id);
    }

    /** A story man fights for the rebels near his place. */
    void addStory(Mob mob) {
        // Story men take home 0 and slot 0 and use no lane slot, since they never stand at lane
        // posts.
        enlist(mob, 2, Role.STORY, 0, 0, 0, 0).blow = ITHEL_BLOW;
    }

    /** The knight joins the rebels at the lane being fought. */
    void addKnight(GentlemanKnightEntity knight) {
        int home = field();
        // The knight takes a slot at the field lane and column 3, striking one less than a story
        // man.
        enlist(knight, 2, Role.MELEE, home, slots[home]++, 0, 3).blow = ITHEL_BLOW - 1;
    }

    /** Pins a story man to a post. */
    void storyPost(UUID id, Point spot) {
        // Unknown ids are ignored.
        Soldier soldier = roster.get(id);
        if (soldier != null) {
            soldier.post = spot;
        }
    }

    // THE DEFENCE
    int field() {
        // The lane being fought: the front, except that a terrace front becomes the palace while
        // the king fight runs.
        int front = director.front();
        return front == UnsettingLanePlan.TERRACE && siege.kingFight() ? UnsettingLanePlan.PALACE : front;
    }

    /** Extra guards for the field lane. */
    void palaceGuard(int count) {
        // Spawns up to count extra guards at the field lane outside the owed counts; failed spawns
        // are not retried.
        int lane = field();
        for (int i = 0; i < count; i++) {
            spawnGuard(lane, false);
        }
    }

    // Living kingdom elites only; soldiers whose entity cannot be found do not count.
    private int elitesAlive() {
        int alive = 0;
        for (Soldier soldier : roster.values()) {
            if (soldier.side == 1 && soldier.elite && soldier.mob() != null && soldier.mob().m_6084_()) {
                alive++;
            }
        }
        return alive;
    }

    /** The last guards: four for the field, or one elite while fewer than ELITES_AT_ONCE live. */
    void finalWave(boolean eliteOnly) {
        if (eliteOnly && elitesAlive() >= ELITES_AT_ONCE) {
            return;
        }
        // Elites are homed on the terrace, plain final guards on the field lane.
        int lane = eliteOnly ? UnsettingLanePlan.TERRACE : field();
        // The spawn alternates between x = -4 and x = +4 with the parity of nextGroup, which this
        // call advances, so the next rebel group number moves on as well.
        Point at = new Point((nextGroup++ % 2 * 2 - 1) * 4, 25, 582);
        for (int i = 0; i < (eliteOnly ? 1 : 4); i++) {
            // Men stand 1.5 to either side in turn and one block further back in z each.
            Point spot = freeSpawn(at.add(new Point((i % 2 * 2 - 1) * 1.5, 0, -i)));
            if (spot == null) {
                continue;
            }
            OldKingdomLegionEntity guard = siege.spawnGuard(OldKingdomLegionKind.JINJUN, false,
                    spot.x(), spot.y(), spot.z());
            if (guard == null) {
                continue;
            }
            guard.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            health(guard, GUARD_HEALTH);
            Soldier soldier = enlist(guard, 1, Role.MELEE, lane, slots[lane]++, 0, 0);
            if (eliteOnly) {
                siege.markElite(guard.m_20148_());
                soldier.elite = true;
                // An elite strikes two harder than a story man and, in think(), hunts the nearest
                // player first.
                soldier.blow = ITHEL_BLOW + 2;
            }
        }
    }

    /** Allied moons around the given mob, or around the square when there is none. */
    void moonEscort(int count, Mob leader) {
        // Rows of four around the centre: x offsets -3.6, -1.2, 1.2 and 3.6, the first row 2.5
        // ahead in z and the next rows 2.2 apart.
        Point centre = leader == null ? graph.node(UnsettingLanePlan.SQUARE).zone().center() : local(leader);
        for (int i = 0; i < count; i++) {
            Point spot = freeSpawn(centre.add(new Point((i % 4 - 1.5) * 2.4, 0, 2.5 + i / 4 * 2.2)));
            if (spot == null) {
                continue;
            }
            Mob escort = siege.spawnAlliedMoon(spot.x(), spot.y(), spot.z());
            if (escort == null) {
                continue;
            }
            escort.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            health(escort, GUARD_HEALTH);
            // Escorts fight for the rebels, homed on the field lane.
            enlist(escort, 2, Role.MELEE, field(), slots[field()]++, 0, 0);
        }
    }

    Vec3 place(int node) {
        return world(graph.node(node).zone().center());
    }

    /** A random living soldier of the side near the field lane. */
    LivingEntity stoneMark(int side, Random random) {
        // Candidates must stand in the field lane's zone with a 22-block margin; story men never
        // qualify, and null comes back when no one does.
        LaneNode.Zone zone = graph.node(field()).zone();
        List<Mob> candidates = new ArrayList<>();
        for (Soldier soldier : roster.values()) {
            if (soldier.side != side || soldier.role == Role.STORY) {
                continue;
            }
            Mob mob = soldier.mob();
            if (mob != null && mob.m_6084_() && zone.contains(local(mob), 22)) {
                candidates.add(mob);
            }
        }
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }

    // SIDE FRONTS

    private static int sideIndex(int flank) {
        // Maps flank -1 to 0 and every other value to 1.
        return flank < 0 ? 0 : 1;
    }

    /** The side fronts open. */
    void openSides() {
        sides.start();
        LOGGER.info("LANE the side fronts open at {}", now);
        // The rebels' legionnaires, champions aside, split between the two side roads.
        for (Soldier rebel : roster.values()) {
            if (rebel.side != 2 || rebel.role == Role.STORY) {
                continue;
            }
            OldKingdomLegionEntity legion = rebel.mob() instanceof OldKingdomLegionEntity e ? e : null;
            if (legion == null || legion.isChampion()) {
                continue;
            }
            // moonSide keeps counting across openings, so the first man of a later opening may go
            // to either road.
            rebel.flank = moonSide++ % 2 == 0 ? -1 : 1;
        }
    }

    /** The side fronts close: everyone on them, and their mounts, is removed. */
    void closeSides() {
        // The roster is copied because remove() changes it during the loop. A mount is taken out
        // of the damage tally and removed along with its rider, and the siege forgets each removed
        // id.
        sides.stop();
        for (Soldier soldier : List.copyOf(roster.values())) {
            if (soldier.flank == 0) {
                continue;
            }
            Mob mob = soldier.mob();
            if (mob != null) {
                if (mob.m_20202_() != null) {
                    UnsettingWarDamage.remove(mob.m_20202_().m_20148_());
                    mob.m_20202_().m_146870_();
                }
                mob.m_146870_();
            }
            remove(soldier.id);
            siege.forgetDead(soldier.id);
        }
    }

    /** For each side road, how far out along it the nearest of the kingdom's men stands, 0 to 1. */
    private double[] roadLine() {
        // Kingdom men on a side road reach a fraction of the road from |x| = 40 (0) to 120 (1),
        // and each road keeps its smallest. Example: a guard at x = -70 gives (70 - 40) / 80 =
        // 0.375 for road 0; a road with no kingdom men stays at 1.0.
        double[] reached = {1.0, 1.0};
        double from = 40;
        double to = 120;
        for (Soldier soldier : roster.values()) {
            if (soldier.side != 1 || soldier.flank == 0) {
                continue;
            }
            Mob mob = soldier.mob();
            if (mob == null) {
                continue;
            }
            int side = sideIndex(soldier.flank);
            reached[side] = Math.min(reached[side],
                    Math.max(0, (Math.abs(local(mob).x()) - from) / (to - from)));
        }
        return reached;
    }

    /** The kingdom's wave on a side road; every second one brings a rider. */
    private void sideKingWave(int flank, int size) {
        // Side-road kingdom men are homed on AVENUE_0 and take its slots and guard kind, while
        // their flank keeps them on the road.
        int node = UnsettingLanePlan.AVENUE_0;
        int side = sideIndex(flank);
        sideKingWaves[side]++;
        for (int i = 0; i < size; i++) {
            // Spawn points come from the plan by man index; a man without free ground is skipped,
            // and a failed spawn ends the wave.
            Point spot = freeSpawn(UnsettingLanePlan.sideKingSpawn(flank, i));
            if (spot == null) {
                continue;
            }
            // Every fifth man is a bowman.
            Soldier guard = guardAt(node, slots[node]++, i % 5 == 4, spot);
            if (guard == null) {
                break;
            }
            guard.flank = flank;
        }
        // On even waves of a road, a rider spawns at the point after the last man.
        if (sideKingWaves[side] % 2 == 0) {
            Point spot = freeSpawn(UnsettingLanePlan.sideKingSpawn(flank, size));
            if (spot != null) {
                Soldier rider = rider(node, spot);
                if (rider != null) {
                    rider.flank = flank;
                }
            }
        }
        Vec3 spot = world(UnsettingLanePlan.sideKingSpawn(flank, 0));
        level.m_5594_(null, BlockPos.m_274446_(spot), SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE,
                4.0F, 0.55F);
    }

    /** Marks a lane as ruined and, for the walled lanes, breaks open its near edge. */
    void ruin(int node) {
        LaneNode lane = graph.node(node);
        // Every ruined lane smokes, but only lanes from BAR_1 to AVENUE_3 other than the square
        // have their edge broken.
        ruins.add(world(lane.zone().center()));
        if (node < UnsettingLanePlan.BAR_1 || node > UnsettingLanePlan.AVENUE_3 || node == UnsettingLanePlan.SQUARE) {
            return;
        }
        // Works on the near edge row z0 and the row before it, from two blocks in on each side, at
        // local heights 0 and 1.
        int z = (int) lane.zone().z0();
        for (int x = (int) lane.zone().x0() + 2; x <= (int) lane.zone().x1() - 2; x++) {
            for (int dz = -1; dz <= 0; dz++) {
                for (int y = 0; y <= 1; y++) {
                    BlockPos at = BlockPos.m_274446_(world(new Point(x, y, z + dz)));
                    BlockState block = level.m_8055_(at);
                    // On the edge row at height 0 any block failing the first state test is
                    // broken; elsewhere only the two listed block types go, the second only on the
                    // edge row.
                    boolean piece = dz == 0 && y == 0
                            ? !block.m_60795_()
                            : block.m_60713_(Blocks.f_50335_) || dz == 0 && block.m_60713_(Blocks.f_50479_);
                    if (piece) {
                        level.m_46961_(at, false);
                    }
                }
            }
        }
        Vec3 spot = world(new Point(0, 1, z));
        level.m_8767_(ParticleTypes.f_123813_, spot.f_82479_, spot.f_82480_, spot.f_82481_, 3, 4, 0.5, 0.5, 0);
    }

    /** Smoke over the ruined lanes. */
    private void smoke() {
        // Runs every second from second(): two puffs per ruin, 9 blocks to either side of its
        // centre and 5 above it.
        for (Vec3 ruin : ruins) {
            level.m_8767_(ParticleTypes.f_123778_, ruin.f_82479_ + 9, ruin.f_82480_ + 5, ruin.f_82481_ + 3,
                    2, 3, 1, 3, 0.01);
            level.m_8767_(ParticleTypes.f_123778_, ruin.f_82479_ - 9, ruin.f_82480_ + 5, ruin.f_82481_ - 3,
                    2, 3, 1, 3, 0.01);
        }
    }

    /** The given legionnaires rise and fight for the rebels. */
    void defect(List<OldKingdomLegionEntity> turned) {
        for (OldKingdomLegionEntity guard : turned) {
            // Each defector is removed first so his tally side changes, then turned, then enlisted
            // as a rebel at the field lane; holding the same bow item the archers are given makes
            // him an archer.
            remove(guard.m_20148_());
            guard.riseForSiege();
            Role role = guard.m_21205_().m_150930_(Items.f_42411_) ? Role.ARCHER : Role.MELEE;
            enlist(guard, 2, role, field(), slots[field()]++, 0, 0);
        }
    }

    // PROGRESSION

    /** A capture forced by the story, if the node is the front. */
    void storyCapture(int node) {
        if (director.front() != node) {
            return;
        }
        // The same steps as a CAPTURED event in second(), except that siege.lineTaken is not
        // called.
        director.storyCapture(node);
        log("captured", node);
        fallBack();
        activate();
    }

    /** Skips the front to the palace and removes the kingdom's men. */
    void hurry() {
        // Moves the front to node 10, removes each kingdom soldier's entity where it can be found
        // and his roster entry, then marks node 10 manned so activate never garrisons it.
        director.skipTo(10);
        for (Soldier soldier : List.copyOf(roster.values())) {
            if (soldier.side != 1) {
                continue;
            }
            Entity entity = level.m_8791_(soldier.id);
            if (entity != null) {
                entity.m_146870_();
            }
            remove(soldier.id);
        }
        garrisoned[10] = true;
    }

    private void fallBack() {
        // The kingdom's men posted behind the new front retreat to it.
        int front = director.front();
        for (Soldier soldier : roster.values()) {
            if (soldier.side == 1 && !soldier.elite && soldier.flank == 0 && soldier.home < front) {
                soldier.home = front;
                soldier.slot = slots[front]++;
                soldier.retreating = true;
                soldier.retreatSince = now;
                soldier.counter = false;
                soldier.settled = false;
            }
        }
    }

    private void log(String event, int node) {
        // Adds a timeline entry for the progress report and logs the event with the current front
        // and roster size.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("event", event);
        entry.put("node", graph.node(node).id());
        entry.put("tick", now);
        timeline.add(entry);
        LOGGER.info("LANE {} {} at {}: front {}, {} men", event, graph.node(node).id(), now,
                frontName(), roster.size());
    }

    // THE TICK

    void tick(int time, List<ServerPlayer> everyone, boolean hardPause) {
        // A closed war ignores any further ticks.
        if (closed) {
            return;
        }
        now = time;
        players = everyone;
        // Chunks are refreshed every 40 ticks, on ticks one past the once-a-second work, and even
        // during a hard pause.
        if (time % 40 == 1) {
            keepChunks();
        }
        // A hard pause clears each soldier's fight state and skips all other work this tick.
        if (hardPause) {
            for (Soldier soldier : roster.values()) {
                soldier.pause();
            }
            return;
        }
        // Order matters: summons are refreshed before marks on ticks where both run, so the marks
        // include new summons; the soldiers then act on the marks, and second() counts the outcome
        // last.
        if (time % 20 == 0) {
            summons();
        }
        if (time % 5 == 0) {
            marks();
        }
        if (time % 20 == 0) {
            groups();
        }
        // Advances the meteor falls running in this war's context.
        DungeonMeteorFallAbility.tickContext(meteorScope);
        // The roster is copied because a soldier's own tick can remove him.
        for (Soldier soldier : List.copyOf(roster.values())) {
            soldier.tick();
        }
        if (time % 20 == 0) {
            second();
        }
    }

    /** The z sums and counts of each rebel group's men not in a fight. */
    private void groups() {
        // Men in a fight and men of no group are left out, so a group's centre follows its
        // marching men only.
        Map<Integer, double[]> sums = new HashMap<>();
        for (Soldier soldier : roster.values()) {
            if (soldier.side != 2 || soldier.group <= 0) {
                continue;
            }
            Mob mob = soldier.mob();
            if (mob == null || soldier.foe != null) {
                continue;
            }
            double[] sum = sums.computeIfAbsent(soldier.group, group -> new double[2]);
            sum[0] += mob.m_20189_() - origin.m_123343_();
            sum[1]++;
        }
        // A group with no marching men drops out of the map, and pace() then gives its men speed
        // 1.
        groupCentre.clear();
        groupCentre.putAll(sums);
    }

    /** The mobs owned by the players near them, up to eighty. */
    private void summons() {
        // Owners include every listed player, dead or elsewhere, but only live players in this
        // level are searched around.
        Set<UUID> owners = new HashSet<>();
        for (ServerPlayer player : players) {
            owners.add(player.m_20148_());
        }
        Map<UUID, Mob> found = new LinkedHashMap<>();
        for (ServerPlayer player : players) {
            if (!player.m_6084_() || player.m_9236_() != level) {
                continue;
            }
            List<Mob> near = new ArrayList<>();
            // Mobs around the player (64 by 32 by 64) that are alive, not already soldiers or
            // found, not boss faction and owned by a listed player; each search is limited to the
            // room left under 80.
            level.m_260826_(EntityTypeTest.m_156916_(Mob.class),
                    player.m_20191_().m_82377_(64, 32, 64), mob -> mob.m_6084_()
                            && !roster.containsKey(mob.m_20148_()) && !found.containsKey(mob.m_20148_())
                            && !(mob instanceof BossFactionEntity)
                            && NewKingCombatRules.ownerId(mob).map(owners::contains).orElse(false),
                    near, 80 - found.size());
            for (Mob mob : near) {
                found.put(mob.m_20148_(), mob);
            }
            if (found.size() >= 80) {
                break;
            }
        }
        // The summon list and the id set are replaced together, so ofParty and marks() agree.
        summons = List.copyOf(found.values());
        summonIds.clear();
        summonIds.addAll(found.keySet());
    }

    private boolean ofParty(LivingEntity entity) {
        // Players count only while listed and not observers; any other entity counts when it was a
        // summon at the last refresh.
        return entity instanceof ServerPlayer player
                ? players.contains(player) && !UnsettingSiege.observer(player)
                : summonIds.contains(entity.m_20148_());
    }

    /** Who may be hit, and how many melee men already aim at whom. */
    private void marks() {
        // Every live soldier other than story men and fallen knights becomes a mark of his side
        // with the normal cap, and melee men with a foe add one to that foe's count.
        List<Mark> kingSide = new ArrayList<>();
        List<Mark> rebelSide = new ArrayList<>();
        blowsAimedAt.clear();
        for (Soldier soldier : roster.values()) {
            if (soldier.role == Role.STORY) {
                continue;
            }
            Mob mob = soldier.mob();
            if (mob == null || !mob.m_6084_() || fallen(mob)) {
                continue;
            }
            (soldier.side == 1 ? kingSide : rebelSide).add(new Mark(mob, NORMAL_CAP, false, local(mob)));
            if (soldier.foe != null && soldier.role == Role.MELEE) {
                blowsAimedAt.merge(soldier.foe, 1, Integer::sum);
            }
        }
        // Live players who pass the two state checks and are not observers become rebel marks with
        // the player cap.
        for (ServerPlayer player : players) {
            if (player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                    && !UnsettingSiege.observer(player)) {
                rebelSide.add(new Mark(player, PLAYER_CAP, true, local(player)));
            }
        }
        // The party's summons fight on the rebels' side.
        for (LivingEntity summon : summons) {
            if (summon.m_6084_() && summon.m_9236_() == level) {
                rebelSide.add(new Mark(summon, NORMAL_CAP, false, local(summon)));
            }
        }
        // The champion and the king stand with the kingdom under larger caps, so more men may
        // press them before pick() penalises them.
        OldKingdomLegionEntity champion = siege.champion();
        if (champion != null) {
            kingSide.add(new Mark(champion, CHAMPION_CAP, false, local(champion)));
        }
        LivingEntity king = siege.kingAsFoe();
        if (king != null) {
            kingSide.add(new Mark(king, KING_CAP, false, local(king)));
        }
        kingMarks = kingSide;
        rebelMarks = rebelSide;
    }

    /** A fallen knight is out of the fight. */
    private static boolean fallen(Mob mob) {
        return mob instanceof GentlemanKnightEntity knight && knight.siegeFallen();
    }

    /** The counts of the last second. */
    Census census() {
        return census;
    }

    /**
     * Once a second: drop the dead, count the lanes and the side roads, let
     * the director decide, and send what it asks for.
     */
    private void second() {
        int count = graph.nodes().size();
        int front = director.front();
        int[] rebelSide = new int[count];
        int[] kingSide = new int[count];
        LaneNode front_ = graph.node(front);
        // With the front at lane 0 there is no lane behind it and the behind-counts stay 0.
        LaneNode back = front > 0 ? graph.node(front - 1) : null;
        int rebelAll = 0;
        int kingAll = 0;
        int guardsHome = 0;
        int rebelsBehind = 0;
        int counters = 0;
        int idle = 0;
        int[] kingSides = new int[2];
        int[] rebelSides = new int[2];
        // The roster is copied because dead men are removed during the loop.
        for (Soldier soldier : List.copyOf(roster.values())) {
            Mob mob = soldier.mob();
            if (mob != null && !mob.m_6084_()) {
                // A dead rider's horse goes with him.
                if (mob.m_20202_() instanceof Horse horse) {
                    UnsettingWarDamage.remove(horse.m_20148_());
                    horse.m_146870_();
                }
                // Dead men leave before counting, so they appear in no count.
                remove(soldier.id);
                continue;
            }
            // A soldier whose entity cannot be found stays on the roster but is counted nowhere
            // this second.
            if (mob == null) {
                continue;
            }
            // A rider is counted where his mount stands.
            Point place = local(soldier.moving());
            // Side-road men count only in the per-road arrays: kingSides holds side-1 men and
            // rebelSides side-2 men, indexed by sideIndex.
            if (soldier.flank != 0) {
                (soldier.side == 1 ? kingSides : rebelSides)[sideIndex(soldier.flank)]++;
                continue;
            }
            // rebelAll, rebelSide and rebelsBehind count side 2, the rebels; kingAll and kingSide
            // count side 1, the kingdom. The Census and the director's Observation take them in
            // exactly this order, so renaming one set without the other swaps the teams.
            if (soldier.side == 2) {
                if (soldier.role != Role.STORY) {
                    rebelAll++;
                    if (front_.zone().contains(place)) {
                        rebelSide[front]++;
                    }
                    if (back != null && back.zone().contains(place)) {
                        rebelSide[front - 1]++;
                    }
                    // rebelsBehind uses a 4-block margin around the lane behind the front, so it
                    // also counts men just outside that zone.
                    if (back != null && back.zone().contains(place, 4)) {
                        rebelsBehind++;
                    }
                }
            } else {
                // Retreating men count toward the kingdom cap but not toward any lane, guardsHome
                // or counters.
                if (soldier.retreating) {
                    kingAll++;
                } else {
                    kingAll++;
                    if (front_.zone().contains(place)) {
                        kingSide[front]++;
                    }
                    if (back != null && back.zone().contains(place)) {
                        kingSide[front - 1]++;
                    }
                    // guardsHome counts the guards posted to the front lane who are not on a
                    // counter-attack.
                    if (soldier.home == front && !soldier.counter) {
                        guardsHome++;
                    }
                    if (soldier.counter) {
                        counters++;
                    }
                }
            }
            // Lane men of both sides, story men included, count toward idle; side-road men were
            // passed over above.
            if (soldier.standingIdle()) {
                idle++;
            }
        }
        maxIdle = Math.max(maxIdle, idle);
        maxUnits = Math.max(maxUnits, roster.size());
        // Players count with side 2 on the front and the lane behind it, but not in rebelAll. They
        // add to lane pressure without using the rebel cap.
        for (ServerPlayer player : players) {
            if (player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                    && !UnsettingSiege.observer(player)) {
                Point place = local(player);
                if (front_.zone().contains(place)) {
                    rebelSide[front]++;
                }
                if (back != null && back.zone().contains(place)) {
                    rebelSide[front - 1]++;
                }
            }
        }
        // front and last are lane indices, and attackers and defenders are the counts on the front
        // lane, players included among the attackers.
        census = new Census(front, graph.last(),
                rebelSide[front], kingSide[front],
                rebelAll, kingAll,
                sides.open(), rebelSides[0] + rebelSides[1], kingSides[0] + kingSides[1]);
        OldKingdomLegionEntity champion = siege.champion();
        // The champion's health fraction goes to the director only while his fight is active; -1
        // stands for none.
        float championHealth = champion != null && siege.championCombatActive()
                ? champion.m_21223_() / Math.max(1F, champion.m_21233_()) : -1F;
        LaneDirector.Report report = director.second(new LaneDirector.Observation(
                rebelSide, kingSide, champion == null, rebelAll,
                front >= 10 ? REBEL_CAP_PALACE : REBEL_CAP, guardsHome, rebelsBehind, counters,
                kingAll, front == 10 ? KINGDOM_CAP_PALACE : KINGDOM_CAP, championHealth));
        // When the director ends a counter-attack every counter flag is cleared, and the men who
        // were on it are unsettled so they walk back to their posts.
        if (report.counterOver()) {
            for (Soldier soldier : roster.values()) {
                if (soldier.counter) {
                    soldier.settled = false;
                }
                soldier.counter = false;
            }
        }
        for (LaneDirector.Event event : report.events()) {
            switch (event.kind()) {
                // fallBack runs before activate, so the retreating men take the new front's lower
                // slot numbers before the new garrison spawns.
                case CAPTURED -> {
                    log("captured", event.node());
                    fallBack();
                    activate();
                    siege.lineTaken(event.node());
                }
                // A cleared lane is logged and reported to the siege.
                case READY -> {
                    log("cleared", event.node());
                    siege.lineCleared(event.node());
                }
                case RECAPTURED -> {
                    recaptures++;
                    log("recaptured", event.node());
                    // The counter-attackers stay on the node they retook.
                    for (Soldier soldier : roster.values()) {
                        if (soldier.side == 1 && soldier.counter) {
                            soldier.home = event.node();
                            soldier.slot = slots[event.node()]++;
                            soldier.counter = false;
                        }
                    }
                }
                default -> {
                }
            }
        }
        // The director sets the size of a counter party; sendCounter picks the men.
        if (report.counterParty() > 0) {
            sendCounter(report.counterParty());
        }
        int waveSize = report.wave();
        int ourWave = report.defenderWave();
        // Palace scaling applies only at node 10 and only while a champion exists; each wave is
        // kept within the room left under its cap, never below 0.
        if (front == 10 && champion != null) {
            // At the palace the waves are scaled and kept under the palace caps.
            if (waveSize > 0) {
                waveSize = Math.min(Math.round(waveSize * PALACE_REBEL_WAVES), Math.max(0, REBEL_CAP_PALACE - rebelAll));
            }
            if (ourWave > 0) {
                ourWave = Math.min(Math.round(ourWave * PALACE_KING_WAVES), Math.max(0, KINGDOM_CAP_PALACE - kingAll));
            }
        }
        // A director rebel wave rotates over the field lane's attacker spawns; floorMod keeps the
        // index inside the list when the field changes and its spawn count with it.
        if (waveSize > 0 && started) {
            List<Point> columns = graph.node(field()).attackerSpawns();
            int column = waveLane++;
            wave(columns.get(Math.floorMod(column, columns.size())), waveSize, column);
        }
        if (ourWave > 0) {
            kingWave(ourWave);
        }
        // THE SIDE FRONTS
        SideFronts.Report road = sides.second(kingSides, rebelSides, roadLine());
        for (int flank : new int[] {-1, 1}) {
            int side = sideIndex(flank);
            if (road.rebelWave()[side] > 0) {
                wave(UnsettingLanePlan.sideRebelSpawn(flank), road.rebelWave()[side], 0, flank);
            }
            if (road.kingWave()[side] > 0) {
                sideKingWave(flank, road.kingWave()[side]);
            }
            // breach() is compared with the road index, 0 for flank -1 and 1 for flank 1.
            if (road.breach() == side) {
                siege.breachSide(flank);
            }
        }
        // second() runs on multiples of 20, so this retries owed guards every fifth second.
        if (now % 100 == 0) {
            fillGarrisons();
        }
        sweepArrows();
        smoke();
        // A status line every ten seconds.
        if (now % 200 == 0) {
            LOGGER.info("LANE front {} rebels {} king {} in-point {}/{} idle {} deaths {}",
                    frontName(), rebelAll, roster.size() - rebelAll,
                    rebelSide[director.front()], kingSide[director.front()], idle,
                    casualties + " sides " + Arrays.toString(rebelSides) + "/"
                            + Arrays.toString(kingSides)
                            + " tick " + String.format(Locale.ROOT, "%.1fms", level.m_7654_().m_129903_()));
        }
        if (trace != null) {
            writeTrace();
        }
    }

    /** A counter-attack: the front's melee guards nearest the target node go. */
    private void sendCounter(int count) {
        // Candidates are melee guards homed on the front with an entity present, nearest the
        // counter target first, and up to count of them go. The counter statistic rises even when
        // no one qualifies.
        int back = director.counterTarget();
        Point toward = graph.node(back).zone().center();
        List<Soldier> candidates = new ArrayList<>();
        for (Soldier soldier : roster.values()) {
            if (soldier.side == 1 && soldier.home == director.front()
                    && soldier.role == Role.MELEE && soldier.mob() != null) {
                candidates.add(soldier);
            }
        }
        candidates.sort(Comparator.comparingDouble(soldier -> local(soldier.mob()).distance(toward)));
        int sent = 0;
        for (Soldier soldier : candidates) {
            if (sent == count) {
                break;
            }
            soldier.counter = true;
            soldier.settled = false;
            sent++;
        }
        counters++;
        log("counter x" + sent, director.counterTarget());
    }

    /** Keeps the soldiers' chunks, the lanes around the front and the open side roads loaded. */
    private void keepChunks() {
        // Wanted chunks: each soldier's, those of the hold and attacker-spawn points of the lanes
        // from one behind the front to one ahead, and, with the side fronts open, each road's
        // rally, rebel spawn and kingdom spawn.
        Set<ChunkPos> wanted = new HashSet<>();
        for (Soldier soldier : roster.values()) {
            Mob mob = soldier.mob();
            if (mob != null) {
                wanted.add(new ChunkPos(mob.m_20183_()));
            }
        }
        int front = director.front();
        for (int index = Math.max(0, front - 1); index <= Math.min(graph.last(), front + 1); index++) {
            LaneNode node = graph.node(index);
            for (Point point : node.hold()) {
                wanted.add(new ChunkPos(BlockPos.m_274446_(world(point))));
            }
            for (Point point : node.attackerSpawns()) {
                wanted.add(new ChunkPos(BlockPos.m_274446_(world(point))));
            }
        }
        if (sides.open()) {
            for (int flank : new int[] {-1, 1}) {
                wanted.add(new ChunkPos(BlockPos.m_274446_(world(UnsettingLanePlan.sideRally(flank, 0)))));
                wanted.add(new ChunkPos(BlockPos.m_274446_(world(UnsettingLanePlan.sideRebelSpawn(flank)))));
                wanted.add(new ChunkPos(BlockPos.m_274446_(world(UnsettingLanePlan.sideKingSpawn(flank, 0)))));
            }
        }
        // Tickets no longer wanted are released before the wanted ones are added; every wanted
        // chunk is added again, including those already holding a ticket.
        for (ChunkPos pos : tickets) {
            if (!wanted.contains(pos)) {
                level.m_7726_().m_8438_(TICKET, pos, 2, ticketOwner);
            }
        }
        for (ChunkPos pos : wanted) {
            level.m_7726_().m_8387_(TICKET, pos, 2, ticketOwner);
        }
        tickets.clear();
        tickets.addAll(wanted);
    }

    // DAMAGE TALLY

    void damage(int side, double amount, String weapon) {
        // Adds the amount to the side's total and to a second total under the key side, colon,
        // weapon.
        damageTotal.merge(side, amount, Double::sum);
        damageKinds.merge(side + ":" + weapon, amount, Double::sum);
    }

    void casualty(UUID id, int side, boolean fatal, LivingEntity body) {
        // The roster entry is looked up so a fallen officer's art can decide a spear drop; it may
        // be null, and the siege hears of every casualty whatever it is.
        Soldier soldier = roster.get(id);
        casualties.merge(side, 1, Integer::sum);
        siege.forgetDead(id);
        siege.fallen(side, fatal);
        if (side == 1 && body != null) {
            spearFrom(body, soldier);
        }
    }

    // Tick of the last palace spear drop, or -1 before any jinjun has fallen in the palace stage.
    private int lastSpear = -1;

    /**
     * A fallen jinjun may leave meteor spears: always a champion or a meteor
     * officer, in the palace by chance or after a long while without one, and
     * never while too many lie around.
     */
    private void spearFrom(LivingEntity body, Soldier fallen) {
        if (!(body instanceof OldKingdomLegionEntity legion)
                || legion.getLegionKind() != OldKingdomLegionKind.JINJUN) {
            return;
        }
        boolean palace = siege.stage() == UnsettingSiege.Stage.PALACE;
        // The pity clock starts at the first palace jinjun casualty, so a forced drop comes at the
        // earliest 500 ticks after it.
        if (palace && lastSpear < 0) lastSpear = now;
        boolean champion = legion.isChampion();
        boolean meteorOfficer = fallen != null && fallen.officer && fallen.art == Art.METEOR_LEAP;
        boolean palaceDrop = palace && (body.m_217043_().m_188501_() < SPEAR_CHANCE
                || now - lastSpear >= SPEAR_PITY);
        if (!champion && !meteorOfficer && !palaceDrop) {
            return;
        }
        // Spears lying in a 96 by 40 by 96 box around the body are counted; a champion leaves two,
        // 0.8 apart, but never more than brings the count to six. Example: with five lying, a
        // champion leaves one.
        int resting = level.m_6443_(ItemEntity.class,
                        body.m_20191_().m_82377_(96, 40, 96),
                        item -> item.m_32055_().m_150930_(MyMod.METEOR_SPEAR.get())).size();
        if (resting >= SPEARS_LYING) {
            return;
        }
        for (int i = 0; i < (champion ? 2 : 1); i++) {
            if (resting + i >= SPEARS_LYING) {
                break;
            }
            MeteorSpearItem.leave(
                    level, body.m_20182_().m_82520_(i * 0.8, 0, 0), siege.attempt());
        }
        // Any drop in the palace, a champion's or an officer's included, restarts the pity clock.
        if (palace) lastSpear = now;
    }

    /** The lane just behind the front. */
    int lastHeld() {
        // Returns -1 while the front is lane 0.
        return director.front() - 1;
    }

    /**
     * Takes the elites, the terrace's garrison and every guard standing on the
     * terrace off the roster, and returns their ids.
     */
    List<UUID> clearTerrace() {
        // Only roster entries go; the entities stay in the world and the caller gets their ids. A
        // man counts as on the terrace when his local z is above 589.
        List<UUID> removed = new ArrayList<>();
        for (Soldier soldier : List.copyOf(roster.values())) {
            if (soldier.side != 1) {
                continue;
            }
            Mob mob = soldier.mob();
            boolean onTheTerrace = mob != null && local(mob).z() > 589;
            if (soldier.elite || soldier.home == UnsettingLanePlan.TERRACE || onTheTerrace) {
                remove(soldier.id);
                removed.add(soldier.id);
            }
        }
        return removed;
    }

    /** The battle's statistics so far. */
    Map<String, Object> progress() {
        // The collections are copied so the report does not change as the battle goes on.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("front", frontName());
        report.put("frontIndex", director.front());
        report.put("timeline", List.copyOf(timeline));
        report.put("damage", Map.copyOf(damageTotal));
        report.put("damageKinds", Map.copyOf(damageKinds));
        report.put("casualties", Map.copyOf(casualties));
        report.put("stuckMoves", stuckMoves);
        report.put("maxIdle", maxIdle);
        report.put("maxUnits", maxUnits);
        report.put("counters", counters);
        report.put("recaptures", recaptures);
        report.put("units", roster.size());
        report.put("sidesOpen", sides.open());
        return report;
    }

    /** Whether at least three rebels stand on the terrace. */
    boolean armyOnTerrace() {
        LaneNode.Zone terrace = graph.node(UnsettingLanePlan.TERRACE).zone();
        int standing = 0;
        for (Soldier soldier : roster.values()) {
            Mob mob = soldier.mob();
            if (soldier.side == 2 && soldier.role != Role.STORY && mob != null
                    && terrace.contains(local(mob))) {
                standing++;
            }
        }
        return standing >= 3;
    }

    /** How many soldiers have a meteor fall running. */
    private int meteorsUp() {
        // Counts over the whole roster each time, so castArt's meteor check sees falls started
        // earlier in the same tick.
        int up = 0;
        for (Soldier soldier : roster.values()) {
            Mob mob = soldier.mob();
            if (mob != null && DungeonMeteorFallAbility.isActive(mob)) {
                up++;
            }
        }
        return up;
    }

    /** Where the fighting on a front is: the engaged men's mean position, else the front's rally point. */
    Vec3 frontLook(int flank) {
        // Averages the world positions of the engaged men of that front, story men aside; flank 0
        // means the lanes. With no one engaged it falls back to the road's rally point or the
        // field lane's centre.
        double x = 0;
        double y = 0;
        double z = 0;
        int seen = 0;
        for (Soldier soldier : roster.values()) {
            Mob mob = soldier.mob();
            if (mob != null && soldier.foe != null && soldier.role != Role.STORY
                    && soldier.flank == flank) {
                x += mob.m_20185_();
                y += mob.m_20186_();
                z += mob.m_20189_();
                seen++;
            }
        }
        if (seen > 0) {
            return new Vec3(x / seen, y / seen, z / seen);
        }
        return flank != 0 ? world(UnsettingLanePlan.sideRally(flank, 0))
                : world(graph.node(field()).zone().center());
    }

    /** Appends one line with every soldier's position and state to the trace file. */
    private void writeTrace() {
        // Writes one JSON object per line: t is the tick, front the lane id, and u holds per
        // soldier [side, local x, y, z, state, role ordinal]; soldiers without an entity are left
        // out.
        StringBuilder line = new StringBuilder()
                .append("{\"t\":").append(now).append(",\"front\":\"").append(frontName()).append("\",\"u\":[");
        boolean first = true;
        for (Soldier soldier : roster.values()) {
            Mob mob = soldier.mob();
            if (mob == null) {
                continue;
            }
            Point at = local(mob);
            line.append(first ? "" : ",").append(String.format(Locale.ROOT,
                    "[%d,%.1f,%.1f,%.1f,\"%s\",%d]", soldier.side, at.x(), at.y(), at.z(),
                    soldier.state, soldier.role.ordinal()));
            first = false;
        }
        line.append("]}\n");
        try {
            Files.writeString(trace, line, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception exception) {
            // One failed write turns the trace off for the rest of the war.
            trace = null;
        }
    }

    @Override
    public void close() {
        // Stops further ticks, cancels meteor falls, drops this war from the damage tally and
        // releases every chunk ticket; the roster is emptied but no entity is removed here.
        closed = true;
        DungeonMeteorFallAbility.cancelContext(meteorScope);
        UnsettingWarDamage.close(this);
        roster.clear();
        for (ChunkPos pos : tickets) {
            level.m_7726_().m_8438_(TICKET, pos, 2, ticketOwner);
        }
        tickets.clear();
    }

    // ARROWS

    private void loose(Mob mob, Vec3 at, double aim, float speed, float spread) {
        // Fires one arrow from the mob toward the point, tags it, and tracks it for sweepArrows if
        // the level takes it.
        AbstractArrow arrow = ProjectileUtil.m_37300_(mob, new ItemStack(Items.f_42412_), 1F);
        Vec3 from = arrow.m_20182_();
        double dx = at.f_82479_ - from.f_82479_;
        double dy = at.f_82480_ - from.f_82480_;
        double dz = at.f_82481_ - from.f_82481_;
        // The aim adds height in proportion to the flat distance. Example: a target 20 blocks off
        // with aim 0.14 is aimed 2.8 blocks higher, and a volley's aim of 1.0 lifts a 10-block
        // shot by 10.
        arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * aim, dz, speed, spread);
        // Lane arrows can never be picked up.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        Soldier soldier = roster.get(mob.m_20148_());
        arrow.m_36781_(soldier != null && soldier.side == 2 ? REBEL_ARROW : GUARD_ARROW);
        arrow.getPersistentData().m_128379_(ARROW, true);
        // Only arrows the level accepts are tracked.
        if (level.m_7967_(arrow)) {
            arrows.add(new Flight(arrow.m_20148_(), now));
        }
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11687_, SoundSource.HOSTILE,
                0.7F, 0.9F + mob.m_217043_().m_188501_() * 0.3F);
    }

    /** Removes the lane's arrows once they are old. */
    private void sweepArrows() {
        // Walks from the oldest entry and stops at the first that is still young; each old entry
        // is dropped even when its arrow is already gone.
        Iterator<Flight> iterator = arrows.iterator();
        while (iterator.hasNext()) {
            Flight flight = iterator.next();
            if (now - flight.at() < ARROW_LIFE) {
                break; // ordered; the rest are younger
            }
            Entity arrow = level.m_8791_(flight.arrow());
            if (arrow != null) {
                arrow.m_146870_();
            }
            iterator.remove();
        }
    }

    // THE METEOR LEAP — the context the officers' meteor falls run in.

    private final class Meteors implements MeteorFallContext {

        @Override
        public UUID id() {
            return meteorScope;
        }

        @Override
        public ServerLevel level() {
            return level;
        }

        @Override
        public Vec3 anchorCenter() {
            // Meteor falls are anchored on the field lane's centre, with a limit of 90.
            return world(graph.node(field()).zone().center());
        }

        @Override
        public double anchorLimit() {
            return 90.0;
        }

        @Override
        public boolean canHarm(LivingEntity owner, LivingEntity target) {
            // Meteor falls harm only whom foes() allows.
            return UnsettingWar.this.foes(owner, target);
        }

        @Override
        public List<LivingEntity> validTargets(Vec3 center, double radius) {
            return List.of();
        }

        @Override
        public void destroyPlayerPlacedBlocks(Vec3 center, double radius, double depth) {
        }

        @Override
        public DamageSource magicSource(LivingEntity owner) {
            return owner.m_269291_().m_269104_(owner, owner);
        }

        @Override
        public void tagMount(Horse horse) {
            // Horses made by a meteor fall become siege props like the riders' horses.
            siege.ownProp(horse);
        }
    }

    // WHO MAY HIT WHOM — from the same marks the soldiers pick their foes from.

    private boolean foes(LivingEntity striker, LivingEntity target) {
        // Strikers not on the roster are treated as kingdom men and may hit rebel marks. The marks
        // are those of the last marks() call, so at most four ticks old; dead targets, the striker
        // himself, observers and targets failing the last test are refused.
        if (!target.m_6084_() || target == striker || UnsettingSiege.observer(target)
                || target.m_20147_()) {
            return false;
        }
        Soldier soldier = roster.get(striker.m_20148_());
        for (Mark mark : (soldier != null ? soldier.side : 1) == 1 ? rebelMarks : kingMarks) {
            if (mark.body() == target) {
                return true;
            }
        }
        return false;
    }

    // STORY men are left out of marks, counts and wave sizing, and fight only through storyFights.
    private enum Role { MELEE, ARCHER, STORY }

    /** What a soldier can do besides striking. */
    private enum Art { NONE, METEOR_LEAP, LEAP, VOLLEY, PRIEST }

    // Per-soldier state. A soldier keeps his mob's id rather than the mob and finds the entity
    // again on each use, so a mob that is gone just yields null.
    private final class Soldier {

        final UUID id;
        final int side;
        final Role role;
        final int group;
        final int lane;
        /**
         * A value from 0 to 65535 taken from the id that staggers timers and spreads standing
         * spots. Example: hash 12345 delays the first think by 12345 % 10 = 5 ticks and the first
         * strike by 12345 % 16 = 9.
         */
        final int hash;
        /**
         * home and slot change when a man falls back or keeps a node he retook on a
         * counter-attack.
         */
        int home;
        int slot;
        /**
         * Left at REBEL_BLOW for defectors, moon escorts and plain final guards; the other
         * enlisting paths set their own.
         */
        float blow = REBEL_BLOW;
        boolean elite;
        boolean officer;
        /**
         * retreating: walking to a new home after fallBack; counter: sent on a counter-attack;
         * settled: standing at his post.
         */
        boolean retreating;
        boolean counter;
        boolean settled;
        boolean walking;
        boolean heavy;
        boolean alert;
        /**
         * Tick a rush began, or -1; strike() uses it to hasten the first blow of a charge that
         * arrives in time.
         */
        int chargeSince = -1;
        /** The side road this man fights on (-1 or 1), or 0 for the lanes. */
        int flank;
        /** Came from a flank spawn and has not reached his lane yet. */
        boolean flanker;
        Art art = Art.NONE;
        int nextArt;
        int nextBlessing;
        /** A volley in the air: until when, how many loosed, and where. */
        int volleyUntil = -1;
        int volleyFired;
        Vec3 volleyAt;
        /** Where a story man is pinned, if anywhere. */
        Point post;
        String state = "new";

        /**
         * Field lane the current route leads to, -1 before any route; a change of field makes
         * walk() build a new route.
         */
        int routeTarget = -1;
        int routeIndex;
        int nextTrample;
        int retreatSince;
        List<LaneNode.Way> route = List.of();
        UUID foe;
        /**
         * Foes this man will not pick, mapped to the tick until which they stay skipped.
         */
        final Map<UUID, Integer> unreachable = new HashMap<>();
        int nextThink;
        int nextPath;
        int nextStrike;
        /**
         * Tick a swing lands, or -1; strike() sets it four ticks after the swing.
         */
        int hitAt = -1;
        int strafeUntil;
        /**
         * Tick a bow draw began, or -1.
         */
        int drawnAt = -1;
        /**
         * Tick a rebel or counter archer first had a foe inside 3.2 blocks, or -1.
         */
        int closeSince = -1;
        float strafeForward;
        float strafeSide;
        /**
         * True while an archer fights with a sword.
         */
        boolean sword;
        /**
         * Goal of the last path request, so repathing can be skipped while the goal stays put.
         */
        Vec3 pathGoal;
        double lastX;
        double lastZ;
        /**
         * The next stuck check tick, and the ticks counted stuck so far.
         */
        int stuckCheck;
        int stuck;
        /**
         * Tick the man settled with an enemy near, or -1.
         */
        int idleSince = -1;

        Soldier(Mob mob, int side, Role role, int home, int slot, int group, int lane) {
            this.id = mob.m_20148_();
            this.side = side;
            this.role = role;
            this.home = home;
            this.slot = slot;
            this.group = group;
            this.lane = lane;
            this.hash = Math.floorMod(id.hashCode(), 65536);
            nextThink = now + hash % 10;
            nextStrike = now + hash % 16;
        }

        /**
         * Null when the id no longer resolves to a Mob in this level.
         */
        Mob mob() {
            return level.m_8791_(id) instanceof Mob mob ? mob : null;
        }

        /** The horse while mounted: motion and position belong to the mount. */
        Mob moving() {
            Mob mob = mob();
            return mob != null && mob.m_20202_() instanceof Mob horse ? horse : mob;
        }

        /** Standing with an enemy near and nothing to do, for at least five seconds. */
        boolean standingIdle() {
            return idleSince >= 0 && now - idleSince >= 5 * 20;
        }

        /**
         * Drops the foe and any swing or draw in progress and unsettles the man, so he returns to
         * his post after the pause.
         */
        void pause() {
            foe = null;
            hitAt = -1;
            drawnAt = -1;
            walking = false;
            settled = false;
            state = "pause";
        }

        void tick() {
            Mob mob = mob();
            // A soldier with no entity, dead, fallen, held still, pinned or in the one other
            // tested state does nothing this tick.
            if (mob == null || !mob.m_6084_() || mob.m_21525_() || fallen(mob)
                    || UnsettingStill.held(mob) || DuelReads.pinned(mob)) {
                return;
            }
            // Pathing and position use the horse when mounted, while looking, swinging and damage
            // stay with the rider.
            Mob body = mob.m_20202_() instanceof Mob horse ? horse : mob;
            if (role == Role.STORY) {
                if (!storyFights(mob, body)) {
                    walkStory(body);
                }
                return;
            }
            // A swing due this tick lands before the man thinks again.
            if (hitAt >= 0 && now >= hitAt) {
                land(mob);
            }
            if (body != mob && now >= nextTrample) {
                trample(mob, body);
            }
            // Thinking runs every 8 to 12 ticks depending on the hash, so foe choice is spread
            // over several ticks.
            if (now >= nextThink) {
                think(mob, body);
                nextThink = now + 8 + hash % 5;
            }
            // The foe is resolved afresh each tick; one no longer found or no longer alive is
            // dropped and the mob's own target cleared.
            LivingEntity target = foe == null ? null
                    : level.m_8791_(foe) instanceof LivingEntity living && living.m_6084_() ? living : null;
            if (foe != null && target == null) {
                foe = null;
                mob.m_6710_(null);
                mob.m_21561_(false);
            }
            // A volley in progress is not interrupted.
            if (volleyUntil >= 0) {
                volley(mob);
                return;
            }
            // An art is tried only with a foe and when due; when none fits, castArt sets a short
            // retry delay and the man fights normally this tick.
            if (target != null && art != Art.NONE && now >= nextArt && castArt(mob, body, target)) {
                return;
            }
            // A priest keeps his distance rather than closing in.
            if (target != null && art == Art.PRIEST && mob.m_20270_(target) > 3.5) {
                priestStep(mob, body, target);
                return;
            }
            if (target != null) {
                walking = false;
                settled = false;
                if (mob.m_5448_() != target) {
                    mob.m_6710_(target);
                }
                mob.m_21561_(true);
                idleSince = -1;
                // Archers shoot unless they have drawn a sword; priests within 3.5 blocks strike
                // like melee men.
                if (role == Role.ARCHER && !sword) {
                    shoot(mob, body, target);
                } else {
                    strike(mob, body, target);
                }
            } else {
                // With no foe, any draw in progress is dropped.
                if (mob.m_6117_()) {
                    mob.m_5810_();
                }
                drawnAt = -1;
                if (mob.m_5448_() != null) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
                // With no foe, an archer puts his sword away again.
                if (sword && role == Role.ARCHER) {
                    arm(mob, false);
                }
                chargeSince = -1;
                // The alert flag from think() is mirrored onto the mob while he walks.
                if (mob.m_5912_() != alert) {
                    mob.m_21561_(alert);
                }
                walk(mob, body);
            }
            // Movement is watched on the body that moves, the horse when mounted.
            watchForStuck(body, target != null);
        }

        /**
         * Swaps the main hand between the sword and the bow items and ends any draw.
         */
        private void arm(Mob mob, boolean melee) {
            sword = melee;
            mob.m_5810_();
            drawnAt = -1;
            mob.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(melee ? Items.f_42383_ : Items.f_42411_));
        }

        private void think(Mob mob, Mob body) {
            // Expired unreachable entries are forgotten first.
            unreachable.values().removeIf(until -> until < now);
            Point at = local(body);
            // Retreating men are never alert.
            alert = !retreating && enemyWithin(body, ALERT);

            // Elites go for the nearest player.
            if (elite) {
                // Elites take the nearest player mark at any range without going through pick(),
                // so they are not counted in blowsAimedAt.
                Mark near = null;
                double nearest = Double.MAX_VALUE;
                for (Mark mark : rebelMarks) {
                    if (mark.player()) {
                        double distance = mark.body().m_20280_(body);
                        if (distance < nearest) {
                            near = mark;
                            nearest = distance;
                        }
                    }
                }
                if (near != null) {
                    foe = near.body().m_20148_();
                    return;
                }
            }

            // A retreating man fights only what is right beside him; one cut
            // off for too long with enemies close dies.
            if (retreating) {
                // A retreat ends within 4 blocks of the new home zone.
                if (UnsettingWar.this.graph.node(home).zone().contains(at, 4)) {
                    retreating = false;
                } else if (now - retreatSince > CUT_OFF_TICKS && enemyWithin(body, 6.0)) {
                    mob.m_6074_();
                    return;
                }
                // On the way he picks only foes within 3 blocks.
                foe = pick(body, at, 3.0, null, false, false);
                return;
            }
            // A flanker stops being one within 2 blocks of his home zone; until then he is not
            // leashed to it.
            if (flanker
                    && UnsettingWar.this.graph.node(home).zone().contains(at, 2)) {
                flanker = false;
            }
            // On a side road: inside the street zone with a margin of 4 he picks across 70 blocks
            // within it; otherwise he looks around himself at bow or melee range.
            if (flank != 0) {
                boolean archer = role == Role.ARCHER && !sword;
                LaneNode.Zone street = UnsettingLanePlan.sideStreet(flank);
                UUID fought = street.contains(at, 4)
                        ? pick(body, at, 70, street, !archer, false) : null;
                foe = fought != null ? fought
                        : pick(body, at, archer ? BOW_RANGE : SENSE, null, !archer, false);
                return;
            }
            // The zone a man fights for: a kingdom man's home lane or counter target, a rebel's
            // field lane.
            LaneNode.Zone zone = side == 1
                    ? UnsettingWar.this.graph.node(counter ? UnsettingWar.this.director.counterTarget() : home).zone()
                    : UnsettingWar.this.graph.node(field()).zone();
            boolean archer = (role == Role.ARCHER && !sword) || art == Art.PRIEST;

            // Guards of a lane ahead of the front only fight once roused.
            if (side == 1 && !counter && home > UnsettingWar.this.director.front() && !archer) {
                foe = roused(mob, body, at);
                if (foe == null) {
                    foe = pick(body, at, 4.0, null, false, false);
                }
                return;
            }

            UUID pick = null;
            // Inside his zone, with a margin of 6 for the kingdom and 7 for rebels, he searches 70
            // blocks but only for foes the zone holds.
            if (zone.contains(at, side == 1 ? 6 : 7)) {
                pick = pick(body, at, 70, zone, !archer, false);
            }
            // Otherwise by his own range: melee guards at home who are not flankers stay leashed
            // to their zone, and rebel melee men skip foes already at their cap.
            if (pick == null) {
                pick = pick(body, at, archer ? BOW_RANGE : SENSE,
                        side == 1 && !counter && !archer && !flanker ? zone : null, !archer, side == 2 && !archer);
            }
            foe = pick;
        }

        /** Rouses the lane when the party hurts a guard or stands in it, and picks a foe there. */
        private UUID roused(Mob mob, Mob body, Point at) {
            // The guard hears an attacker from the party who hurt him within the last 100 ticks.
            LivingEntity lastHurter = mob.m_21188_();
            boolean heard = lastHurter != null && lastHurter.m_6084_()
                    && mob.f_19797_ - mob.m_21213_() < 100 && ofParty(lastHurter);
            LaneNode.Zone zone = UnsettingWar.this.graph.node(home).zone();
            if (!heard) {
                for (Mark mark : rebelMarks) {
                    // Otherwise a player or summon in the home zone with a margin of 2 rouses the
                    // lane; other soldiers never do.
                    boolean callable = mark.player() || summonIds.contains(mark.body().m_20148_());
                    if (callable && zone.contains(mark.at(), 2)) {
                        UnsettingWar.this.roused[home] = now;
                        break;
                    }
                }
            } else {
                UnsettingWar.this.roused[home] = now;
            }
            // A heard attacker who is a foe is answered directly and counted in blowsAimedAt.
            if (heard && foes(mob, lastHurter)) {
                UnsettingWar.this.blowsAimedAt.merge(lastHurter.m_20148_(), 1, Integer::sum);
                return lastHurter.m_20148_();
            }
            // The lane stays roused for ROUSED_TICKS after the last stamp, for every guard homed
            // there.
            if (now - UnsettingWar.this.roused[home] > ROUSED_TICKS) {
                return null;
            }
            // A roused guard searches 20 blocks for a foe the zone holds.
            return pick(body, at, 20, zone, true, false);
        }

        /**
         * The best foe of the other side in reach: near, level, not already
         * crowded. {@code closeOnly} is for melee men; {@code capped} skips foes
         * who already draw as many blows as their cap.
         */
        private UUID pick(Mob mob, Point at, double reach, LaneNode.Zone leash, boolean closeOnly,
                          boolean capped) {
            // Kingdom men choose among rebel marks and rebels among kingdom marks, taking the
            // lowest score of those alive, reachable, inside the leash and in range.
            List<Mark> candidates = side == 1 ? rebelMarks : kingMarks;
            Mark best = null;
            double bestScore = Double.MAX_VALUE;
            for (Mark candidate : candidates) {
                LivingEntity body = candidate.body();
                if (!body.m_6084_() || unreachable.containsKey(body.m_20148_())
                        || leash != null && !leash.containsAlong(candidate.at(), LEASH)) {
                    continue;
                }
                // flat is the straight distance, the root of the squared-distance call.
                double flat = Math.sqrt(mob.m_20280_(body));
                if (flat > reach) {
                    continue;
                }
                // A melee man ignores foes well above or below him unless close.
                double dy = Math.abs(candidate.at().y() - at.y());
                if (closeOnly && dy > 4 && flat > 6) {
                    continue;
                }
                // His own current foe does not count against its cap, so a man is not pushed off
                // the foe he already fights.
                int taken = blowsAimedAt.getOrDefault(body.m_20148_(), 0);
                boolean mine = body.m_20148_().equals(foe);
                if (mine) {
                    taken--;
                }
                if (capped && taken >= candidate.cap()) {
                    continue;
                }
                // Example: a foe 5 away, 1 block higher and at a cap of 2 scores 5 + 1 + 7 = 13,
                // while one 8 away on the level with nobody on him scores 8 and wins. The current
                // foe gets 3 off, a player 1 off, and archers add 0 to 6 by hash and entity id so
                // bowmen spread out.
                double score = flat + dy
                        + (taken >= candidate.cap()
                                ? 7 + (taken - candidate.cap()) * 2
                                : taken * 0.8)
                        - (mine ? 3 : 0)
                        - (candidate.player() ? 1 : 0)
                        + (role == Role.ARCHER ? Math.floorMod(hash ^ body.m_19879_(), 7) : 0);
                if (score < bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            if (best == null) {
                return null;
            }
            UUID id = best.body().m_20148_();
            // A new foe out of reach is taken only if a path leads to him.
            if (!id.equals(foe) && closeOnly && mob.m_20270_(best.body()) > REACH + 2) {
                net.minecraft.world.level.pathfinder.Path path = mob.m_21573_().m_6570_(best.body(), 1);
                boolean follows = path != null
                        && (path.m_77403_() || (path.m_77395_() != null
                                && best.body().m_20275_(path.m_77395_().f_77271_ + 0.5,
                                        path.m_77395_().f_77272_,
                                        path.m_77395_().f_77273_ + 0.5) < 9));
                if (!follows) {
                    unreachable.put(id, now + 60 + hash % 40);
                    return null;
                }
            }
            // The choice is counted at once, so men picking later in the same round see it.
            UnsettingWar.this.blowsAimedAt.merge(id, 1, Integer::sum);
            return id;
        }

        /** The flat distance between the two bodies' edges. */
        private double gap(Mob mob, LivingEntity target) {
            // Example: centres 2.0 apart with both bodies 0.6 wide give a gap of 1.4.
            double flatX = target.m_20185_() - mob.m_20185_();
            double flatZ = target.m_20189_() - mob.m_20189_();
            return Math.sqrt(flatX * flatX + flatZ * flatZ)
                    - (mob.m_20205_() + target.m_20205_()) / 2;
        }

        private void strike(Mob mob, Mob body, LivingEntity target) {
            double distance = gap(body, target);
            // Level means within 2.4 blocks in height; a man above or below keeps closing.
            boolean level = Math.abs(target.m_20186_() - body.m_20186_()) <= 2.4;
            // A short sidestep between blows.
            if (now < strafeUntil && mob == body) {
                state = "step";
                body.m_21573_().m_26573_();
                mob.m_21391_(target, 25, 25);
                body.m_21566_().m_24988_(strafeForward, strafeSide);
                return;
            }
            // The threshold widens from CLOSE to REACH once the path has ended, so a man who
            // stopped just short still fights.
            if (distance > CLOSE + (body.m_21573_().m_26571_() ? REACH - CLOSE : 0) || !level) {
                state = "close";
                // At middle distance the unarmoured rush.
                boolean rush = !heavy && level && distance > RUSH_NEAR
                        && distance < RUSH_FAR;
                if (rush && chargeSince < 0) {
                    chargeSince = now;
                }
                body.m_21573_().m_26517_(rush ? RUSH_SPEED : 1.12);
                Vec3 reach = target.m_20182_();
                // The path is renewed when due and either the path has ended or the foe moved more
                // than about 1.4 blocks since the last goal.
                boolean left = pathGoal == null || pathGoal.m_82557_(reach) > 2;
                if (now >= nextPath && (body.m_21573_().m_26571_() || left)) {
                    // A failed path with the foe more than 3 blocks out skips that foe for 60 to
                    // 99 ticks and drops him.
                    if (!body.m_21573_().m_5624_(target, 1.12) && distance > 3.0) {
                        unreachable.put(target.m_20148_(), now + 60 + hash % 40);
                        foe = null;
                    }
                    pathGoal = reach;
                    nextPath = now + 8 + hash % 5;
                }
                if (distance < 6.0) {
                    mob.m_21563_().m_24960_(target, 30, 30);
                }
                return;
            }
            state = "fight";
            if (!body.m_21573_().m_26571_()) {
                body.m_21573_().m_26573_();
            }
            // A charge that arrives in time strikes at once.
            if (chargeSince >= 0) {
                if (now - chargeSince >= 8 && now - chargeSince < 80) {
                    nextStrike = Math.min(nextStrike, now + hash % 3);
                }
                chargeSince = -1;
            }
            mob.m_21391_(target, 22, 22);
            // A man just hurt waits a moment before striking.
            if (mob.f_20916_ > 0) {
                nextStrike = Math.max(nextStrike, now + 3);
            }
            // A strike needs the timer due, no swing pending and sight of the foe.
            if (now >= nextStrike && hitAt < 0
                    && mob.m_21574_().m_148306_(target)) {
                if (!UnsettingWar.this.siege.maySoldierStrike(mob, target)) {
                    return;
                }
                mob.m_6674_(InteractionHand.MAIN_HAND);
                // The swing lands four ticks later in land(); the next comes 16 to 35 ticks on.
                hitAt = now + 4;
                nextStrike = now + 16 + mob.m_217043_().m_188503_(20);
                // Unmounted men sidestep after 55% of swings for 8 to 15 ticks, backward at -0.5
                // on 40% of them, sideways at 0.3 to 0.6 either way.
                if (mob == body && mob.m_217043_().m_188501_() < 0.55F) {
                    strafeUntil = now + 8 + mob.m_217043_().m_188503_(8);
                    strafeForward = mob.m_217043_().m_188501_() < 0.4F ? -0.5F : 0F;
                    strafeSide = (mob.m_217043_().m_188499_() ? 1 : -1)
                            * (0.3F + mob.m_217043_().m_188501_() * 0.3F);
                }
            }
        }

        /** The swing lands if the foe is still in reach. */
        private void land(Mob mob) {
            // The pending swing is cleared first, so it lands at most once.
            hitAt = -1;
            LivingEntity target = foe == null ? null
                    : level.m_8791_(foe) instanceof LivingEntity l && l.m_6084_() ? l : null;
            if (target == null) {
                return;
            }
            Mob body = mob.m_20202_() instanceof Mob horse ? horse : mob;
            // The swing misses if the gap has grown past 2.2 or the siege now forbids it.
            if (gap(body, target) > 2.2 || !UnsettingWar.this.siege.maySoldierStrike(mob, target)) {
                return;
            }
            // Damage is 0.8 to 1.2 times the blow: a blow of 5 deals 4 to 6.
            float damage = blow * (0.8F + mob.m_217043_().m_188501_() * 0.4F);
            // The champion gets no invulnerability window against soldiers.
            if (target == UnsettingWar.this.siege.champion()) {
                target.f_19802_ = 0;
            }
            // The hit sound plays only when the damage call returns true.
            if (target.m_6469_(mob.m_269291_().m_269333_(mob), damage)) {
                UnsettingWar.this.level.m_5594_(null, target.m_20183_(), SoundEvents.f_12316_,
                        SoundSource.HOSTILE, 0.55F, 0.8F + mob.m_217043_().m_188501_() * 0.4F);
            }
        }

        /** A moving horse tramples and throws the foes it runs into. */
        private void trample(Mob rider, Mob horse) {
            // Runs every 4 ticks, and the next run waits 8 after a hit.
            nextTrample = now + 4;
            Vec3 heading = horse.m_20184_().m_82542_(1, 0, 1);
            // A horse whose horizontal motion is under the 0.012 threshold tramples no one.
            if (heading.m_82556_() < 0.012) {
                return;
            }
            for (Mark mark : side == 1 ? rebelMarks : kingMarks) {
                LivingEntity body = mark.body();
                // Foes within about 1.79 blocks, the root of 3.2, are hit for TRAMPLE and thrown
                // 0.7 along the heading and 0.28 up; each is handled on its own, so several can go
                // down in one run.
                if (body.m_20280_(horse) > 3.2
                        || !UnsettingWar.this.siege.maySoldierStrike(rider, body)) {
                    continue;
                }
                // The victim's invulnerability window is cleared so the trample can land.
                body.f_19802_ = 0;
                if (body.m_6469_(rider.m_269291_().m_269333_(rider), TRAMPLE)) {
                    Vec3 push = heading.m_82541_().m_82490_(0.7);
                    body.m_5997_(push.f_82479_, 0.28, push.f_82481_);
                    body.f_19864_ = true;
                    UnsettingWar.this.level.m_5594_(null, body.m_20183_(), SoundEvents.f_11977_,
                            SoundSource.HOSTILE, 0.9F, 0.7F);
                    nextTrample = now + 8;
                }
            }
        }

        /** The hurt champion first, else the most battered ally close by, if any below half. */
        private LivingEntity hurtAlly(Mob priest) {
            // The champion first: under 60% health, within 26 blocks and without the tested
            // effect. Otherwise the kingdom mark with the lowest health fraction under 0.5 within
            // 18 blocks and without it; allies at 0.4 and 0.3 in range give the one at 0.3.
            LivingEntity worst = null;
            double worstHealth = 0.5;
            LivingEntity champion = UnsettingWar.this.siege.champion();
            if (champion != null && champion.m_21223_() < champion.m_21233_() * 0.6F
                    && champion.m_20280_(priest) < 676.0
                    && !champion.m_21023_(MobEffects.f_19617_)) {
                return champion;
            }
            for (Mark mark : UnsettingWar.this.kingMarks) {
                LivingEntity body = mark.body();
                double fraction = body.m_21223_() / body.m_21233_();
                if (fraction < worstHealth && body.m_20280_(priest) < 324.0
                        && !body.m_21023_(MobEffects.f_19617_)) {
                    worst = body;
                    worstHealth = fraction;
                }
            }
            return worst;
        }

        /** A priest keeps to praying range: closer if too far or blind, back if too close. */
        private void priestStep(Mob mob, Mob priest, LivingEntity target) {
            idleSince = -1;
            mob.m_21563_().m_24960_(target, 30, 30);
            // A priest of an unroused lane ahead of the front does not move.
            boolean active = side == 2 || counter
                    || home <= UnsettingWar.this.director.front()
                    || now - UnsettingWar.this.roused[home] <= ROUSED_TICKS;
            // Too far or without sight, the priest walks to a spot 11 blocks from the foe on his
            // own side, shifted sideways by -5.2 to 5.2 by hash; standing right on the foe, he
            // takes -z as his side.
            if (active
                    && (mob.m_20270_(target) > PRIEST_REACH || !mob.m_21574_().m_148306_(target))) {
                state = "advance";
                Vec3 flee = priest.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
                Vec3 back = flee.m_82556_() < 0.0001 ? new Vec3(0, 0, -1) : flee.m_82541_();
                Vec3 spot = target.m_20182_().m_82549_(back.m_82490_(PRIEST_REACH - 4))
                        .m_82549_(new Vec3(-back.f_82481_, 0, back.f_82479_).m_82490_((hash % 9 - 4) * 1.3));
                go(priest, spot, 1);
                return;
            }
            // Closer than 6 blocks he steps 5 straight away; priestStep runs only beyond 3.5
            // blocks, so this covers 3.5 to 6.
            if (active && mob.m_20270_(target) < 6.0) {
                state = "step";
                Vec3 flee = priest.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
                Vec3 back = flee.m_82556_() < 0.0001 ? new Vec3(0, 0, -1) : flee.m_82541_();
                go(priest, priest.m_20182_().m_82549_(back.m_82490_(5)), 1.05);
                return;
            }

            // In range he stops, and castArt does the praying when due.
            state = "pray";
            if (!priest.m_21573_().m_26571_()) {
                priest.m_21573_().m_26573_();
            }
        }

        /** Bless first, then the rite, then the curse. Returns whether an art was spent. */
        private boolean pray(Mob mob, LivingEntity target) {
            // Only an OldKingdomLegionEntity can pray; for others the art is never spent.
            if (!(mob instanceof OldKingdomLegionEntity priest)) {
                return false;
            }
            double distance = mob.m_20270_(target);

            // Blessing is checked only once its own 600-tick cooldown is over; success puts the
            // next art 60 ticks away.
            LivingEntity ally = now >= nextBlessing ? hurtAlly(mob) : null;
            if (ally != null && UnsettingWar.this.siege.priestBlessing(priest, ally)) {
                nextBlessing = now + BLESSING_EVERY;
                nextArt = now + 3 * 20;
                return true;
            }
            // The rite needs the foe within 8 blocks and in sight, then waits 160 to 239 ticks;
            // the curse needs up to 24 blocks and sight, then waits 180 to 299.
            if (distance <= 8.0
                    && mob.m_21574_().m_148306_(target)
                    && UnsettingWar.this.siege.priestRite(priest, target)) {
                nextArt = now + 8 * 20 + mob.m_217043_().m_188503_(4 * 20);
                return true;
            }
            if (distance <= BOW_RANGE
                    && mob.m_21574_().m_148306_(target)
                    && UnsettingWar.this.siege.priestCurse(priest, target)) {
                nextArt = now + 9 * 20 + mob.m_217043_().m_188503_(6 * 20);
                return true;
            }
            // With nothing cast he tries again in 20 ticks.
            nextArt = now + 20;
            return false;
        }

        private boolean castArt(Mob mob, Mob body, LivingEntity target) {
            if (art == Art.PRIEST) {
                boolean prayed = pray(mob, target);
                if (prayed) state = "art";
                return prayed;
            }
            // The volley needs the foe between 7 and 30 blocks and in sight; a volley officer
            // outside those bounds tries nothing else.
            double distance = mob.m_20270_(target);
            if (art == Art.VOLLEY) {
                if (distance < 7 || distance > BOW_RANGE + 6
                        || !mob.m_21574_().m_148306_(target)) {
                    return false;
                }
                // The volley lasts 56 ticks from now, and the officer's next art comes 240 to 399
                // ticks later.
                volleyUntil = now + VOLLEY_WIND + VOLLEY_ARROWS * 2;
                volleyFired = 0;
                volleyAt = target.m_20182_();
                nextArt = now + 12 * 20 + mob.m_217043_().m_188503_(8 * 20);
                state = "art";
                body.m_21573_().m_26573_();
                mob.m_21391_(target, 60, 60);
                UnsettingWar.this.level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                        SoundSource.HOSTILE, 1.5F, 1.4F);
                return true;
            }
            // The meteor needs 9 to 34 blocks, a coin flip, fewer than two falls running and the
            // fall to start; a meteor officer who misses any of these may still leap.
            if (art == Art.METEOR_LEAP && distance >= 9 && distance <= 34 && mob.m_217043_().m_188499_()
                    && meteorsUp() < MAX_METEORS
                    && DungeonMeteorFallAbility.startInContext(meteors, mob, target)) {
                nextArt = now + 30 * 20 + mob.m_217043_().m_188503_(15 * 20);
                state = "art";
                return true;
            }
            // Every officer but a bowman gets here: between 6 and 22 blocks a captain uses his own
            // leap, others the blazing sun leap with foes() as the harm test.
            if (distance >= 6 && distance <= 22
                    && (mob instanceof ExpeditionLegionEntity captain
                            ? captain.tryStartLeap(target)
                            : BlazingSunLeapHandler.tryStartDungeon(mob, target, UnsettingWar.this.siege.attempt(),
                                    UnsettingWar.this::foes, spot -> spot, false))) {
                nextArt = now + 10 * 20 + mob.m_217043_().m_188503_(6 * 20);
                state = "art";
                return true;
            }
            // When no art fits, the next try is in 40 ticks.
            nextArt = now + 40;
            return false;
        }

        /** After the wind-up, one arrow every other tick into a circle around the mark. */
        private void volley(Mob archer) {
            // Example: a volley begun at tick 100 runs until 156, its first arrow flies at 124 and
            // its sixteenth at 154.
            state = "art";
            // The ring is redrawn on a random share of ticks.
            if (archer.m_217043_().m_188503_(3) == 0) {
                ring(volleyAt, VOLLEY_RADIUS);
            }
            archer.m_21563_().m_24946_(volleyAt.f_82479_, volleyAt.f_82480_ + 8, volleyAt.f_82481_);
            // Arrows fly only on even ticks counted from the first shot and stop after sixteen.
            int firstShot = volleyUntil - VOLLEY_ARROWS * 2;
            if (now < firstShot || (now - firstShot) % 2 != 0 || volleyFired >= VOLLEY_ARROWS) {
                if (now >= volleyUntil) {
                    volleyUntil = -1;
                }
                return;
            }
            volleyFired++;
            double angle = archer.m_217043_().m_188500_() * Math.PI * 2;
            // The square root spreads the landing spots evenly over the disc instead of bunching
            // them at its centre.
            double drift = Math.sqrt(archer.m_217043_().m_188500_()) * VOLLEY_RADIUS;
            Vec3 spot = volleyAt.m_82520_(Math.cos(angle) * drift, 0, Math.sin(angle) * drift);
            // Farther shots fly faster.
            double reach = spot.m_82546_(archer.m_20182_()).m_165924_();
            // Speed grows with the root of the flat distance, at least 0.9: a spot 20 blocks off
            // flies at 1.12.
            loose(archer, spot, 1.0, (float) Math.max(0.9, Math.sqrt(reach * 0.05) * 1.12), 2.5F);
            if (now >= volleyUntil) {
                volleyUntil = -1;
            }
        }

        /** A red dust ring marking where the volley falls. */
        private void ring(Vec3 at, double radius) {
            // Fourteen points of red dust, 0.15 above the mark's height.
            DustParticleOptions dust =
                    new DustParticleOptions(new Vector3f(0.85F, 0.2F, 0.1F), 1.3F);
            for (int i = 0; i < 14; i++) {
                double theta = Math.PI * 2 * i / 14;
                level.m_8767_(dust, at.f_82479_ + Math.cos(theta) * radius, at.f_82480_ + 0.15,
                        at.f_82481_ + Math.sin(theta) * radius, 1, 0, 0, 0, 0);
            }
        }

        private void shoot(Mob mob, Mob body, LivingEntity target) {
            double distance = mob.m_20270_(target);
            // armed marks the kingdom's own bowmen off counter-attacks: they hold their ground,
            // draw a sword at once when a foe comes inside 2.6, and shoot to 24 blocks.
            boolean armed = side == 1 && !counter;
            boolean sees = mob.m_21574_().m_148306_(target);
            // Other bowmen back off from a foe inside 3.2 blocks and draw the sword after 30 ticks
            // of it.
            if (distance < 3.2 && !armed) {
                // Too close: back off, and draw the sword if it lasts.
                state = "back";
                if (closeSince < 0) closeSince = now;
                if (now - closeSince > 30) { arm(mob, true); return; }
                body.m_21573_().m_26573_();
                mob.m_21391_(target, 30, 30);
                body.m_21566_().m_24988_(-0.7F, hash % 2 == 0 ? 0.2F : -0.2F);
                if (mob.m_6117_()) mob.m_5810_();
                drawnAt = -1;
                return;
            }
            closeSince = -1;
            if (distance < 2.6 && armed) {
                arm(mob, true);
                return;
            }
            if (!sees || distance > BOW_KEEP + (armed ? 9 : 0)) {
                // A kingdom bowman out of range drops the foe and waits; so does any bowman who
                // cannot see a foe within 5 blocks.
                if (armed || !sees && distance < 5) {
                    state = "wait";
                    foe = null;
                    return;
                }
                // Move to a shooting spot about ten blocks from the foe.
                state = "close";
                if (mob.m_6117_()) mob.m_5810_();
                drawnAt = -1;
                Vec3 back = body.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
                Vec3 away = back.m_82556_() < 0.001 ? new Vec3(0, 0, -1) : back.m_82541_();
                // The shooting spot is 10 to 13 blocks from the foe on the bowman's side, shifted
                // sideways by -5.4 to 5.4 by hash.
                Vec3 spot = target.m_20182_().m_82549_(away.m_82490_(10 + hash % 4))
                        .m_82549_(new Vec3(-away.f_82481_, 0, away.f_82479_).m_82490_((hash % 13 - 6) * 0.9));
                if (now >= nextPath && (body.m_21573_().m_26571_()
                        || pathGoal == null || pathGoal.m_82557_(spot) > 9)) {
                    // If neither the spot nor the foe can be pathed to, the foe is skipped for 80
                    // ticks.
                    if (!body.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0)
                            && !body.m_21573_().m_5624_(target, 1.0)) {
                        unreachable.put(target.m_20148_(), now + 80);
                    }
                    pathGoal = spot;
                    nextPath = now + 12 + hash % 6;
                }
                return;
            }
            state = "shoot";
            if (!body.m_21573_().m_26571_()) {
                body.m_21573_().m_26573_();
            }
            mob.m_21391_(target, 30, 30);
            mob.m_21563_().m_24960_(target, 30, 30);
            if (now < nextStrike) {
                if (mob.m_6117_()) mob.m_5810_();
                drawnAt = -1;
                return;
            }
            if (!UnsettingWar.this.siege.maySoldierStrike(mob, target)) {
                return;
            }
            // The kingdom's bowmen start drawing only in a short window of each
            // beat, staggered by lane.
            if (armed && drawnAt < 0 && Math.floorMod(now + home * 17, VOLLEY_BEAT) > 3) {
                return;
            }
            if (drawnAt < 0) {
                mob.m_6672_(InteractionHand.MAIN_HAND);
                drawnAt = now;
            }
            // After 22 ticks of drawing the arrow flies at a point raised by 0.55 times the foe's
            // height value, aimed 0.14 high per block of distance.
            if (now - drawnAt >= 22) {
                Vec3 point = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
                loose(mob, point, 0.14, 1.9F, 3.0F);
                mob.m_5810_();
                drawnAt = -1;
                // Kingdom bowmen shoot again 20 ticks later, others 20 to 49 ticks later.
                nextStrike = now + 20 + (armed ? 0 : mob.m_217043_().m_188503_(30));
            }
        }

        /** With no foe: hold the post, or march the route to the field. */
        private void walk(Mob mob, Mob body) {
            Point at = local(body);

            if (flank != 0) {
                // Rebels gather at the rally point; the kingdom's men hold the
                // mouth once it is breached, and outside it before.
                Point ground = side == 2
                        ? UnsettingLanePlan.sideRally(flank, slot)
                        : UnsettingWar.this.sides.breached(sideIndex(flank))
                                ? UnsettingLanePlan.sideMouth(flank, slot)
                                : UnsettingLanePlan.sideOutside(flank, slot);
                // Side-road men look along x: rebels toward their flank, the kingdom's men the
                // other way.
                station(mob, body, at, ground, side == 2 ? flank : -flank, 0);
                return;
            }
            if (side == 1) {
                int posted = counter ? UnsettingWar.this.director.counterTarget() : home;
                LaneNode lane = UnsettingWar.this.graph.node(posted);
                // A counter man stands at the target lane's attack hold facing direction -1,
                // others at their home hold or archer hold; heavies take their slot modulo three
                // times the hold count. All look toward -z.
                station(mob, body, at, counter
                        ? lane.stand(lane.attackHold(), slot, -1)
                        : lane.stand(role != Role.ARCHER && art != Art.PRIEST ? lane.hold() : lane.archerHold(),
                                heavy ? slot % (lane.hold().size() * 3) : slot, 1),
                        -1);
                return;
            }
            int field = UnsettingWar.this.field();
            // A new field gives a new route.
            if (routeTarget != field) {
                newRoute(at, field);
            }
            // Waypoints already reached or passed are skipped.
            while (routeIndex < route.size() && passed(at, route.get(routeIndex))) {
                routeIndex++;
            }
            if (routeIndex < route.size()) {
                LaneNode.Way way = route.get(routeIndex);
                // Spread the men across the waypoint's width.
                double settle = (hash % 9 - 4) / 4.0 * way.spread();
                Point walkTo = way.at().add(new Point(settle, 0, 0));
                settled = false;
                state = "march";
                idleSince = -1;
                go(body, UnsettingWar.this.world(walkTo), pace(body));
            } else {
                LaneNode lane = UnsettingWar.this.graph.node(field);
                // At the route's end he stands at the field's attack hold and looks toward +z.
                station(mob, body, at, lane.stand(lane.attackHold(), slot, -1), 1);
            }
        }

        /**
         * Keeps a column together: a man more than seven blocks past his
         * group's centre slows down, one more than seven short of it hurries.
         */
        private double pace(Mob mob) {
            // Example: a group with z offsets summing to 300 over 3 men has its centre at 100; a
            // man at 110 errs by 10 and walks at 0.72.
            if (group == 0) {
                return 1.0;
            }
            double[] centre = UnsettingWar.this.groupCentre.get(group);
            if (centre == null || centre[1] < 2) {
                return 1.0;
            }
            double error = mob.m_20189_() - UnsettingWar.this.origin.m_123343_() - centre[0] / centre[1];
            return error > 7 ? 0.72
                    : error < -7 ? 1.14 : 1;
        }

        private void newRoute(Point at, int to) {
            List<LaneNode.Way> fresh = new ArrayList<>();
            // Off the wall first when starting up on it.
            if (at.y() >= 10 && at.z() < 70 && to > 0) {
                fresh.addAll(UnsettingLanePlan.offWall(at.x()));
            }
            // Continue past the last target instead of walking back to its start.
            int from = routeTarget >= 0 && routeTarget <= to ? routeTarget + 1 : to;
            // Example: after a route to 3, a new field 5 gives route(4, 5); the first route, or a
            // field behind the last target, starts at the field itself.
            fresh.addAll(UnsettingWar.this.graph.route(from, to, lane));
            route = fresh;
            routeTarget = to;
            routeIndex = 0;
            settled = false;
        }

        /** Whether a waypoint counts as reached: close to it, or already beyond it. */
        private boolean passed(Point at, LaneNode.Way way) {
            // Either within 3.5 in height and spread + 2.5 on the flat, or beyond it: within 2.5
            // in height, more than 1.5 further in z and within spread + 12 in x.
            Point centre = way.at();
            double vertical = Math.abs(at.y() - centre.y());
            double dx = at.x() - centre.x();
            double dz = at.z() - centre.z();
            if (vertical < 3.5 && Math.sqrt(dx * dx + dz * dz) < way.spread() + 2.5) {
                return true;
            }
            return vertical < 2.5 && dz > 1.5 && Math.abs(dx) < way.spread() + 12;
        }

        private void station(Mob mob, Mob body, Point at, Point here, int watch) {
            station(mob, body, at, here, 0, watch);
        }

        /**
         * Hold a point. Once there, the man looks along the offset
         * ({@code lean}, {@code whileWaiting}) on the x and z axes.
         */
        private void station(Mob mob, Mob body, Point at, Point ground, int lean, int whileWaiting) {
            // Settling has hysteresis: a man settles within 1.1 blocks and unsettles only beyond
            // 6, so small pushes do not set him walking.
            double distance = at.distance(ground);
            if (settled && distance > 6.0) {
                settled = false;
            }
            if (!settled && distance < 1.1) {
                settled = true;
                body.m_21573_().m_26573_();
                pathGoal = null;
            }
            if (settled) {
                state = "stand";
                Vec3 look = body.m_20182_().m_82520_(lean * 6, 1.5, whileWaiting * 6);
                // Each man turns his head once every 16 ticks, at a phase set by his hash.
                if (now % 16 == hash % 16) {
                    mob.m_21563_().m_24946_(look.f_82479_, look.f_82480_, look.f_82481_);
                }
                // The idle clock starts when a settled man first has an enemy near and resets when
                // none is.
                idleSince = enemyNear(body) ? idleSince < 0 ? now : idleSince : -1;
                return;
            }
            state = "walk";
            go(body, UnsettingWar.this.world(ground), 1);
        }

        /**
         * Squared distances are compared with the radius squared.
         */
        private boolean enemyWithin(Mob mob, double radius) {
            List<Mark> enemies = side == 1 ? rebelMarks : kingMarks;
            for (Mark enemy : enemies) {
                if (enemy.body().m_20280_(mob) < radius * radius) {
                    return true;
                }
            }
            return false;
        }

        /** An enemy within eight blocks and on about the same level. */
        private boolean enemyNear(Mob mob) {
            for (Mark enemy : side == 1 ? rebelMarks : kingMarks) {
                if (enemy.body().m_20280_(mob) < 64
                        && Math.abs(enemy.body().m_20186_() - mob.m_20186_()) < 3) {
                    return true;
                }
            }
            return false;
        }

        private void go(Mob mob, Vec3 here, double speed) {
            // With a path due and either the path ended or the goal moved over 1.5 blocks, a new
            // path is requested; otherwise only the speed changes.
            PathNavigation navigation = mob.m_21573_();
            Vec3 goal = upTheStair(mob, here);
            // Repath only when due and the goal moved or the path ended.
            boolean left = pathGoal == null || pathGoal.m_82557_(goal) > 2.25;
            if (now >= nextPath && (navigation.m_26571_() || left)) {
                boolean found = navigation.m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, speed);
                pathGoal = goal;
                nextPath = now + 10 + hash % 6;
                walking = found;
            } else {
                navigation.m_26517_(speed);
            }
        }

        /** Goals up on the plateau are reached by way of the stair. */
        private Vec3 upTheStair(Mob mob, Vec3 goal) {
            // Only goals at least 23 above origin, for a mob at most 21 above it, are redirected.
            double up = goal.f_82480_ - UnsettingWar.this.origin.m_123342_();
            if (up < 23 || mob.m_20186_() - UnsettingWar.this.origin.m_123342_() > 21) {
                return goal;
            }
            Point at = local(mob);
            // Already on the stair: climb to its top.
            if (Math.abs(at.x()) <= 9 && at.z() >= 497 && at.z() <= 551) {
                return UnsettingWar.this.world(new Point(0, 25, 553));
            }
            // Otherwise head for the stair's foot.
            Point file = new Point(0, 0, 496);
            // Farther than 28 from the stair's foot he aims at at.towards(file, 24) rather than at
            // the foot itself.
            return UnsettingWar.this.world(at.distance(file) > 28 ? at.towards(file, 24) : file);
        }

        /** Where a story man stands: his post, the gate, or nine blocks short of the front. */
        private Point storyPlace() {
            if (post != null) {
                return post;
            }
            // With the front at the wall the place is a fixed point; otherwise nine blocks short
            // of the front's centre in z, at the ground height UnsettingCity gives for that z.
            if (UnsettingWar.this.director.front() == UnsettingLanePlan.WALL) {
                return new Point(0, 0, 38);
            }
            Point front = UnsettingWar.this.graph.node(UnsettingWar.this.director.front()).zone().center();
            double at = front.z() - 9;
            return new Point(front.x(), UnsettingCity.ground((int) Math.round(at)), at);
        }

        /** A story man without a post fights only near his place. */
        private boolean storyFights(Mob mob, Mob body) {
            // A posted or held story man never fights; walkStory takes him to his place instead.
            if (post != null || UnsettingStill.held(mob)) {
                return false;
            }
            if (hitAt >= 0 && now >= hitAt) {
                land(mob);
            }
            Point at = local(body);
            // Beyond 14 blocks from his place he lets go of his foe; otherwise he picks one within
            // 7 blocks every 10 to 14 ticks.
            if (at.distance(storyPlace()) > ITHEL_LEASH) {
                foe = null;
            } else if (now >= nextThink) {
                foe = pick(body, at, ITHEL_REACH, null, true, false);
                nextThink = now + 10 + hash % 5;
            }
            LivingEntity target = foe == null ? null
                    : level.m_8791_(foe) instanceof LivingEntity l && l.m_6084_() ? l : null;
            if (target == null) {
                foe = null;
                if (mob.m_5448_() != null) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
                return false;
            }
            walking = false;
            settled = false;
            if (mob.m_5448_() != target) {
                mob.m_6710_(target);
            }
            mob.m_21561_(true);
            strike(mob, body, target);
            return true;
        }

        /** Walk toward the story place and stand once close. */
        private void walkStory(Mob mob) {
            Point post = storyPlace();
            Point at = local(mob);
            double distance = at.distance(post);
            state = "story";
            // Within 3 blocks he stops; farther off he walks by way of at.towards(post, 30).
            if (distance < REACH * 2) {
                if (!mob.m_21573_().m_26571_()) {
                    mob.m_21573_().m_26573_();
                }
                return;
            }
            Point spot = at.towards(post, 30.0);
            go(mob, UnsettingWar.this.world(spot), 1);
        }

        // Checked every two seconds: a man who does not move gets a new path,
        // then gives up his foe, and at last is moved along his way.
        private void watchForStuck(Mob mob, boolean fighting) {
            if (now < stuckCheck) {
                return;
            }
            // stuck grows by 40 for each check in which a man trying to move covered less than a
            // block; any other check resets it, so only consecutive checks add up.
            stuckCheck = now + 40;
            double moved = Math.hypot(mob.m_20185_() - lastX, mob.m_20189_() - lastZ);
            lastX = mob.m_20185_();
            lastZ = mob.m_20189_();
            stuck = (fighting ? "close".equals(state)
                            : "march".equals(state) || "walk".equals(state))
                    && moved < 1 ? stuck + 40 : 0;
            // A man stuck walking to his post stands where he is.
            if (stuck >= 120 && !fighting && "walk".equals(state)) {
                settled = true;
                stuck = 0;
                mob.m_21573_().m_26573_();
                return;
            }
            // At 120 ticks, three checks, the path is dropped so go() asks for a new one.
            if (stuck >= 120) {
                pathGoal = null;
                mob.m_21573_().m_26573_();
            }
            // At 240 a fighting man skips his foe for 100 ticks and gives him up.
            if (stuck >= 240 && fighting && foe != null) {
                unreachable.put(foe, now + 100);
                foe = null;
                stuck = 0;
            } else if (stuck >= 400) {
                stuck = 0;
                stuckMoves++;
                Point at = local(mob);
                Point target;
                if (side == 2 && routeIndex < route.size()) {
                    target = route.get(routeIndex++).at();
                } else {
                    if (side == 1 && retreating) {
                        LOGGER.info("LANE a straggler of the kingdom at {} gives up the road to {}",
                                at, UnsettingWar.this.graph.node(home).id());
                        mob.m_146870_();
                        remove(id);
                        return;
                    }
                    LaneNode node = UnsettingWar.this.graph.node(side == 1 ? home : field());
                    target = side == 1 ? node.stand(node.hold(), slot, 1)
                            : node.stand(node.attackHold(), slot, -1);
                }
                LOGGER.info("LANE {} stuck at {} on the way to {}, moved on",
                        side == 1 ? "guard" : "rebel", at, target);
                Vec3 there = UnsettingWar.this.world(target);
                mob.m_6021_(there.f_82479_, there.f_82480_, there.f_82481_);
            }
        }
    }
}
