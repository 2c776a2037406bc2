package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The series behind the arena: a seeded run of rounds between two randomly
 * drawn slates, with sponsors, a draw window before every bout, a hold after
 * it and a closing ceremony once a side has won enough rounds.
 *
 * <p>All state lives on the server; the stage clock rides out on
 * {@link EmberTournamentPacket}.
 */
public final class EmberTournament {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Dev harness: fixed bo3 (or bo5) formats with 45-second limits.
     *  Set {@code FW_ARENA_TOURNAMENT_CHECK_SKIP_OPENING} to cut the opening. */
    static final boolean CHECK = System.getenv("FW_ARENA_TOURNAMENT_CHECK") != null;
    /** Dev pin: first-round sponsor names per side, comma-separated (left, right). */
    static final String CHECK_SPONSOR = CHECK
            ? System.getenv("FW_ARENA_TOURNAMENT_CHECK_SPONSOR") : null;
    static final boolean CHECK_SKIP_OPENING = CHECK
            && System.getenv("FW_ARENA_TOURNAMENT_CHECK_SKIP_OPENING") != null;

    /** The well-known format ids (files under {@code data/<ns>/arena_formats}). */
    static final String DEFAULT_FORMAT = "bo3";
    public static final List<String> FORMATS = List.of("bo3", "bo5");

    /** The format id for an index (the first one on anything out of range). */
    static String format(int index) {
        // Any index out of range maps to bo3.
        return FORMATS.get(index >= 0 && index < FORMATS.size() ? index : 0);
    }

    // -- pacing ----------------------------------------------------------

    /** Opening play, ~84 s. */
    static final int OPENING_TICKS = 1680;
    /** Hold after a round result, ~34 s. */
    static final int AFTER_TICKS = 675;
    /** Blackout between rounds. */
    static final int INTERMISSION_TICKS = 140;
    /** Closing play window: ~45 s. */
    static final int CLOSING_TICKS = 900;
    /** Overtime length (30 s). */
    static final int OVERTIME_TICKS = 600;
    /** Calm before the first step of every annihilation round (5 min). */
    static final int ANNIHILATION_CALM_TICKS = 300 * 20;
    /** Step length of the annihilation damage increase (2 min). */
    static final int ANNIHILATION_STEP_TICKS = 120 * 20;

    // -- draws -----------------------------------------------------------

    /** Probability a pick is accompanied by a sponsor draw immediately. */
    static final float SPONSOR_CHANCE = 0.20F;
    /** Relative sponsor weights, by sponsor ordinal. */
    private static final double[] SPONSOR_WEIGHTS = {3.0, 1.0, 1.0, 1.0};

    // -- reels -----------------------------------------------------------

    /** Drawable units. */
    private static final EmberArenaKinds.Unit[] POOL = {
            EmberArenaKinds.Unit.KING, EmberArenaKinds.Unit.YUESHEN, EmberArenaKinds.Unit.HUGUAN,
            EmberArenaKinds.Unit.JINJUN, EmberArenaKinds.Unit.KNIGHT, EmberArenaKinds.Unit.GODFORGER};
    /** Relative unit weights, parallel to {@link #POOL}: knight and godforger
     *  stay rare. */
    private static final double[] WEIGHTS = {0.85, 1.0, 1.0, 1.0, 0.3, 0.3};

    // -- state -----------------------------------------------------------

    /** One round's rules. */
    record Rule(int size, int damage, int limitTicks) {}

    /** A loaded series format: rules + length. */
    record Format(String id, String name, int wins, int limitTicks, List<Rule> rules) {}

    private static final class Series {
        final Format format;
        final Random random;
        final long seed;
        EmberArenaKinds.Stage stage = EmberArenaKinds.Stage.OPENING;
        int stageTick;
        int round;                    // current round, 0-based
        final int[] wins = new int[2];
        List<EmberArenaKinds.Unit> left = List.of();
        List<EmberArenaKinds.Unit> right = List.of();
        boolean knightDrawn;          // at most one knight per round
        boolean godforgerDrawn;       // at most one godforger per round
        final int[] sponsor = {-1, -1};      // 1/ side; ordinal or -1
        final int[] sponsorRound = {-1, -1}; // round the current sponsor was drawn
        final boolean[] sponsorUsed = new boolean[2]; // the one use of this sponsor
        int limit;                    // limit of the current round
        boolean overtime;
        boolean setOut;               // bout staged for the current round
        final List<EmberTournamentPacket.RoundView> records = new ArrayList<>();
        boolean decided;
        int champion = -1;
        final int venue;              // the arena the series is played at
        final int ascendant;          // 0 = none; else the 1-based round
        int gods;                     // bitmask of sponsors that were used
        final boolean[] behind = new boolean[2]; // a side trailed in the score at some point
        boolean knight;               // a knight was drawn this series

        Series(Format format, long seed) {
            this.format = format;
            this.seed = seed;
            random = new Random(seed);
            // The venue roll consumes the seeded random before the ascension roll and before every
            // draw. Reordering these calls changes which series a given seed produces.
            venue = pickVenue(random);
            // Half the series get an ascension on a random round; the dev
            // switch forces it.
            ascendant = ASCENDANT_ALWAYS || random.nextFloat() < 0.5f
                            ? 1 + random.nextInt(4) : 0;
        }

        Rule current() {
            // Rounds past the end of the rule list reuse the last rule. This happens when the
            // score is still tied after every listed round.
            return format.rules.get(Math.min(round, format.rules.size() - 1));
        }

        boolean annihilation(int roundIndex) {
            // Only formats with five or more rounds have an annihilation round, and only their
            // last listed index counts. Extra tie-break rounds past that index are normal rounds.
            return format.rules.size() >= 5 && roundIndex == format.rules.size() - 1;
        }
    }

    // -- arenas ----------------------------------------------------------

    /** The arenas the series rotates through. */
    public static final String[] VENUES = {"THRONE", "KINGDOM", "NETHER", "END", "OCEAN"};
    /** Dev switch to force the ascension on every series. */
    private static final boolean ASCENDANT_ALWAYS = System.getenv("FW_ARENA_ASCENDANT") != null;
    /**
     * This is shared across all series, so the repeat check compares against the previous series.
     * The environment pin updates it too.
     */
    private static int lastVenue = -1;

    /** Chooses the series arena, honouring an environment pin and otherwise avoiding an immediate repeat. */
    private static int pickVenue(Random random) {
        String theme = System.getenv("FW_ARENA_THEME");
        if (theme != null) {
            for (int index = 0; index < VENUES.length; index++) {
                if (VENUES[index].equalsIgnoreCase(theme.trim())) {
                    return lastVenue = index;
                }
            }
        }
        int v = random.nextInt(VENUES.length);
        if (v == lastVenue) {
            // Adding 1 plus a roll in 0..length-2 modulo the length can never land back on v. With
            // five venues and v = 2, the result is one of 3, 4, 0 or 1, each equally likely.
            v = (v + 1 + random.nextInt(VENUES.length - 1)) % VENUES.length;
        }
        return lastVenue = v;
    }

    /** Dev hook: the venue the last series chose (-1 before the first). */
    static int lastVenueChosen() {
        return lastVenue;
    }

    /** The venue of the running series, or -1 when none runs. */
    static int venue() {
        return series == null ? -1 : series.venue;
    }

    private static Series series;

    private EmberTournament() {}

    static boolean active() {
        return series != null;
    }

    // -- formats ---------------------------------------------------------

    private static Format builtIn() {
        List<Rule> rules = List.of(
                new Rule(1, 5, 90 * 20),
                new Rule(3, 2, 180 * 20),
                new Rule(6, 1, 300 * 20));
        return new Format("bo3", "gui.fantasyweapons.ember_arena.series.format.bo3", 2,
                rules.get(rules.size() - 1).limitTicks(), rules);
    }

    private static Format check() {
        boolean bo5 = "bo5".equals(System.getenv("FW_ARENA_TOURNAMENT_CHECK_FORMAT"));
        List<Rule> rules = bo5
                ? List.of(new Rule(1, 5, 45 * 20), new Rule(2, 3, 45 * 20),
                        new Rule(3, 3, 45 * 20), new Rule(5, 2, 45 * 20),
                        new Rule(6, 1, 45 * 20))
                : List.of(new Rule(1, 5, 45 * 20), new Rule(3, 2, 45 * 20),
                        new Rule(6, 1, 45 * 20));
        return new Format("check", bo5
                        ? "gui.fantasyweapons.ember_arena.series.format.bo5"
                        : "gui.fantasyweapons.ember_arena.series.format.bo3",
                bo5 ? 3 : 2, rules.get(rules.size() - 1).limitTicks(), rules);
    }

    static Format load(MinecraftServer server, String formatId) {
        if (CHECK) {
            return check();
        }
        ResourceLocation location = new ResourceLocation("fantasyweapons",
                "arena_formats/" + formatId + ".json");
        Optional<Resource> resource = server.m_177941_().m_213713_(location);
        // A missing file quietly falls back to the built-in best of three.
        if (resource.isEmpty()) {
            return builtIn();
        }
        try (Reader reader = resource.get().m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            // The value is clamped to 30..1800 seconds, then converted to ticks. The default of
            // 300 gives 6000 ticks, and 3000 is cut to 36000 ticks.
            int defaultLimit = Math.max(30, Math.min(30 * 60,
                    GsonHelper.m_13824_(root, "limit_seconds", 300))) * 20;
            for (JsonElement element : GsonHelper.m_13933_(root, "rounds")) {
                JsonObject rule = element.getAsJsonObject();
                rules.add(new Rule(
                        Math.max(1, Math.min(12,
                                GsonHelper.m_13927_(rule, "size"))),
                        Math.max(1, Math.min(10,
                                GsonHelper.m_13824_(rule, "damage", 1))),
                        Math.max(30, Math.min(30 * 60,
                                GsonHelper.m_13824_(rule, "limit_seconds", defaultLimit / 20))) * 20));
            }
            // An empty list or more than nine rounds falls back to the built-in format.
            if (rules.isEmpty() || rules.size() > 9) {
                return builtIn();
            }
            // Wins default to a majority of the rounds, such as 3 of 5, and are kept within
            // 1..rounds.
            int wins = Math.max(1, Math.min(rules.size(), GsonHelper.m_13824_(root, "wins",
                    rules.size() / 2 + 1)));
            return new Format(formatId,
                    GsonHelper.m_13851_(root, "name", "gui.fantasyweapons.ember_arena.series.format." + formatId),
                    wins, defaultLimit, List.copyOf(rules));
        } catch (Exception e) {
            LOGGER.warn("Ember arena format {} unreadable ({}), the built-in best of three instead",
                    formatId, e.toString());
            return builtIn();
        }
    }

    // -- lifecycle -------------------------------------------------------

    /** Opens a fresh series with the given format (no-op while one runs). */
    static void start(MinecraftServer server, String formatId) {
        // A running series is never replaced. It has to be stopped first.
        if (series != null) {
            return;
        }
        // Every draw, the venue roll and the ascension roll come from this seed, which is logged
        // below.
        long seed = new Random().nextLong();
        series = new Series(load(server, formatId), seed);
        LOGGER.info("ARENA SERIES start format={} rounds={} wins={} limit={}s seed={}",
                series.format.id, series.format.rules, series.format.wins,
                series.format.limitTicks / 20, seed);
        EmberArena.clearForSeries();
        if (System.getenv("FW_ARENA_TOURNAMENT_CHECK_HAZARDS") != null) {
            EmberArena.forceOption(EmberArenaKinds.Option.HAZARDS);
        }
        broadcast();
    }

    static void stop() {
        if (series == null) {
            return;
        }
        series = null;
        com.example.mymod.kingarmor.boss.ArenaSponsors.clear();
        // A stop mid-bout also ends the staged bout, unlike clear().
        EmberArena.endSeriesBout(); // a stop mid-bout cleans up too
        broadcast();
        LOGGER.info("ARENA SERIES stopped");
    }

    /** Drops the series without broadcasting. */
    static void clear() {
        series = null;
        com.example.mymod.kingarmor.boss.ArenaSponsors.clear();
    }

    static void tick() {
        Series s = series;
        if (s == null) {
            return;
        }
        // Incremented before the checks, so the first tick of a stage sees 1, not 0.
        s.stageTick++;
        switch (s.stage) {
            case OPENING -> {
                if (s.stageTick >= openingTicks()) {
                    draw(s);
                }
            }
            case DRAW -> {
                ArenaDrawTimeline timeline = plan(s);
                if (s.stageTick == timeline.spawn()) {
                    setOut(s);
                }
                // The plan is rebuilt every tick from the current slates and sponsors, so its
                // length always matches what is broadcast.
                if (s.stageTick >= timeline.length()) {
                    bout(s);
                }
            }
            case BOUT -> com.example.mymod.kingarmor.boss.ArenaSponsors.tick(EmberArena.gameTime());
            case AFTER -> {
                if (s.stageTick >= AFTER_TICKS) {
                    if (!s.decided) {
                        to(s, EmberArenaKinds.Stage.INTERMISSION);
                    } else {
                        // Highlights play only when replays are on and at least one round was
                        // recorded.
                        to(s, EmberArena.replaysOn() && !s.records.isEmpty()
                                ? EmberArenaKinds.Stage.HIGHLIGHTS : EmberArenaKinds.Stage.CLOSING);
                    }
                }
            }
            case HIGHLIGHTS -> {
                if (s.stageTick >= ArenaReelTimeline.ticks(s.records.size())) {
                    to(s, EmberArenaKinds.Stage.CLOSING);
                }
            }
            case INTERMISSION -> {
                if (s.stageTick >= INTERMISSION_TICKS) {
                    draw(s);
                }
            }
            case CLOSING -> {
                if (s.stageTick >= CLOSING_TICKS) {
                    LOGGER.info("ARENA SERIES over: champion {} {}:{}",
                            s.champion, s.wins[0], s.wins[1]);
                    // stop() clears the series, so this broadcast sends the empty packet.
                    stop();
                }
            }
            default -> { }
        }
    }

    private static void to(Series s, EmberArenaKinds.Stage stage) {
        s.stage = stage;
        s.stageTick = 0;
        broadcast();
    }

    /** Draws the round: both slates and any sponsors. */
    private static void draw(Series s) {
        Rule rule = s.current();
        s.knightDrawn = false;
        s.godforgerDrawn = false;
        // A sponsor lasts one round.
        s.sponsor[0] = -1;
        s.sponsor[1] = -1;
        s.sponsorRound[0] = -1;
        s.sponsorRound[1] = -1;
        // Each side may use its sponsor once per round.
        s.sponsorUsed[0] = false;
        s.sponsorUsed[1] = false;
        // Left is drawn first, so the right side's sponsor draw can exclude left's sponsor. The
        // knight and godforger flags were reset once above, so they limit the whole round, not
        // each side.
        s.left = picks(s, EmberArenaKinds.Side.LEFT, rule.size);
        s.right = picks(s, EmberArenaKinds.Side.RIGHT, rule.size);
        // Remember that a knight took part in this series.
        if (s.left.contains(EmberArenaKinds.Unit.KNIGHT)
                || s.right.contains(EmberArenaKinds.Unit.KNIGHT)) {
            s.knight = true;
        }
        EmberArena.arenaLevel();
        LOGGER.info("ARENA SERIES draw round {} {}v{} x{}: left={} right={} sponsors={}/{}",
                s.round + 1, rule.size, rule.size, rule.damage,
                s.left, s.right, s.sponsor[0], s.sponsor[1]);
        EmberArena.clearForSeries();
        to(s, EmberArenaKinds.Stage.DRAW);
    }

    private static com.example.mymod.kingarmor.boss.ArenaDrawTimeline plan(Series s) {
        return new com.example.mymod.kingarmor.boss.ArenaDrawTimeline(
                s.left.size(), s.right.size(),
                s.sponsor[0] >= 0 && s.sponsorRound[0] == s.round,
                s.sponsor[1] >= 0 && s.sponsorRound[1] == s.round);
    }

    /** Dev hook: end the opening at once, whatever its configured length. */
    static void skipOpening() {
        Series s = series;
        if (s != null && s.stage == EmberArenaKinds.Stage.OPENING) {
            LOGGER.info("ARENA SERIES opening skipped at {}s", s.stageTick / 20);
            draw(s);
        }
    }

    /** Opening length; shortened by the dev switch. */
    static int openingTicks() {
        return CHECK_SKIP_OPENING ? 40 : OPENING_TICKS;
    }

    private static List<EmberArenaKinds.Unit> picks(Series s, EmberArenaKinds.Side side, int n) {
        // The pin applies to round 0 only. Sponsor.valueOf throws on an unknown name. A pinned
        // side already has a sponsor, so the loop below draws no other for it.
        if (CHECK_SPONSOR != null && s.round == 0) {
            String[] names = CHECK_SPONSOR.split(",");
            if (side.ordinal() < names.length) {
                com.example.mymod.kingarmor.boss.EmberArenaKinds.Sponsor pinned =
                        com.example.mymod.kingarmor.boss.EmberArenaKinds.Sponsor.valueOf(names[side.ordinal()].trim());
                s.sponsor[side.ordinal()] = pinned.ordinal();
                s.sponsorRound[side.ordinal()] = 0;
            }
        }
        List<EmberArenaKinds.Unit> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(drawOne(s));
            // The sponsor chance is rolled after every pick until one lands. n picks give 1 -
            // 0.8^n, so 0.2 for one pick and about 0.74 for six.
            if (s.sponsor[side.ordinal()] < 0 && s.random.nextFloat() < SPONSOR_CHANCE) {
                // The other side's value is -1 when it has no sponsor yet, and then nothing is
                // excluded.
                s.sponsor[side.ordinal()] = drawSponsor(s, s.sponsor[1 - side.ordinal()]);
                s.sponsorRound[side.ordinal()] = s.round;
                LOGGER.info("ARENA SERIES sponsor {} for {}",
                        com.example.mymod.kingarmor.boss.EmberArenaKinds.Sponsor.values()[s.sponsor[side.ordinal()]], side);
            }
        }
        return List.copyOf(out);
    }

    /** Weighted sponsor draw that avoids the other side's sponsor. */
    private static int drawSponsor(Series s, int excluded) {
        // With weights {3, 1, 1, 1}, the total is 6 when nothing is excluded, giving ordinal 0 a
        // half share. Excluding ordinal 0 leaves a total of 3.
        double total = 0.0D;
        for (int index = 0; index < SPONSOR_WEIGHTS.length; index++) {
            if (index != excluded) {
                total += SPONSOR_WEIGHTS[index];
            }
        }
        double roll = s.random.nextDouble() * total;
        int fallback = excluded == 0 ? 1 : 0;
        for (int index = 0; index < SPONSOR_WEIGHTS.length; index++) {
            if (index == excluded) {
                continue;
            }
            fallback = index;
            roll -= SPONSOR_WEIGHTS[index];
            if (roll <= 0.0D) {
                return index;
            }
        }
        // Rounding may leave the roll above zero: take the last candidate.
        return fallback;
    }

    /** Weighted unit draw; knight and godforger at most once per round. */
    private static EmberArenaKinds.Unit drawOne(Series s) {
        // Dev rig: force a knight on the first draw of the series.
        if (CHECK && System.getenv("FW_ARENA_TOURNAMENT_CHECK_KNIGHT") != null
                && !s.knightDrawn && s.round == 0) {
            s.knightDrawn = true;
            return EmberArenaKinds.Unit.KNIGHT;
        }
        // With both rare units still available, the total is 4.45, so a knight comes up about 0.3
        // / 4.45, or roughly 7%, of the time.
        double total = 0;
        for (int i = 0; i < POOL.length; i++) {
            if (POOL[i] == EmberArenaKinds.Unit.KNIGHT && s.knightDrawn) continue;
            if (POOL[i] == EmberArenaKinds.Unit.GODFORGER && s.godforgerDrawn) continue;
            total += WEIGHTS[i];
        }
        double roll = s.random.nextDouble() * total;
        for (int i = 0; i < POOL.length; i++) {
            if (POOL[i] == EmberArenaKinds.Unit.KNIGHT && s.knightDrawn) continue;
            if (POOL[i] == EmberArenaKinds.Unit.GODFORGER && s.godforgerDrawn) continue;
            roll -= WEIGHTS[i];
            if (roll <= 0) {
                if (POOL[i] == EmberArenaKinds.Unit.KNIGHT) s.knightDrawn = true;
                if (POOL[i] == EmberArenaKinds.Unit.GODFORGER) s.godforgerDrawn = true;
                return POOL[i];
            }
        }
        // Reached only when rounding leaves the roll above zero.
        return EmberArenaKinds.Unit.JINJUN; // fallback for rounding at the float edge
    }

    private static void setOut(Series s) {
        Rule rule = s.current();
        // An annihilation round runs with limit 0, and the packet shows 0 for it too.
        s.limit = s.annihilation(s.round) ? 0 : rule.limitTicks;
        s.overtime = false;
        s.setOut = EmberArena.stageBout(s.left, formation(s.left, EmberArenaKinds.Side.LEFT),
                s.right, formation(s.right, EmberArenaKinds.Side.RIGHT),
                rule.damage, s.limit, false);
    }

    private static void bout(Series s) {
        // The staging step above only fires on the exact spawn tick, and stageTick starts at 1.
        // This call covers a round that reached its end without being staged.
        if (!s.setOut) {
            setOut(s);
        }
        if (s.setOut && EmberArena.beginStaged()) {
            // Cleared so that the next round's DRAW stage stages afresh.
            s.setOut = false;
            EmberArena.arenaLevel();
            to(s, EmberArenaKinds.Stage.BOUT);
        } else {
            LOGGER.warn("ARENA SERIES could not set out round {}", s.round + 1);
            stop();
        }
    }

    // -- queries the fight code reads ------------------------------------

    /** The sponsor available to one side: an ordinal, or -1 when there is none
     *  (outside a bout, or already used). */
    static int sponsorFor(EmberArenaKinds.Side side) {
        Series s = series;
        if (s == null || s.stage != EmberArenaKinds.Stage.BOUT) {
            return -1;
        }
        int i = side.ordinal();
        // A sponsor is offered only during a bout and only until its use is recorded.
        return s.sponsor[i] >= 0 && !s.sponsorUsed[i] ? s.sponsor[i] : -1;
    }

    /** Records a side's one allowed activation. */
    static void sponsorUsed(EmberArenaKinds.Side side) {
        Series s = series;
        if (s == null) return;
        // The use is marked even with no sponsor, but only a real sponsor sets a bit.
        s.sponsorUsed[side.ordinal()] = true;
        if (s.sponsor[side.ordinal()] >= 0) {
            // One bit per sponsor ordinal across the whole series. For example, ordinal 2 sets 4.
            s.gods |= 1 << s.sponsor[side.ordinal()];
        }
        broadcast();
    }

    /** Annihilation damage factor: after the calm, +50% per full step of the
     *  bout. 1.0 when the round is a normal one. */
    static float annihilationFactor(int boutTicks) {
        Series s = series;
        if (s == null || s.stage != EmberArenaKinds.Stage.BOUT || !s.annihilation(s.round)) {
            return 1.0F;
        }
        int t = boutTicks - ANNIHILATION_CALM_TICKS;
        // Integer division counts only full steps. For example, 5 min + 4 min + 5 s gives t = 4900
        // ticks, and 4900 / 2400 = 2, so the factor is 2.0.
        return t < 0 ? 1.0F : 1.0F + 0.5F * (t / ANNIHILATION_STEP_TICKS);
    }

    /** Switches the current round into overtime with the given limit. */
    static void overtime(int overtimeTicks) {
        Series s = series;
        if (s == null) return;
        s.limit = overtimeTicks;
        s.overtime = true;
        broadcast();
    }

    /** A round is over: record it, decide the series and, once decided, push
     *  the result to the fans. */
    static void boutEnded(int side, EmberArenaKinds.Finish finish, int boutTicks) {
        Series s = series;
        // Calls outside BOUT are ignored. The first end moves the series to AFTER, so repeated end
        // calls for the same bout are dropped.
        if (s == null || s.stage != EmberArenaKinds.Stage.BOUT) {
            return;
        }
        com.example.mymod.kingarmor.boss.ArenaSponsors.clear();
        Rule rule = s.current();
        s.records.add(record(s.round, rule, side, finish, boutTicks));
        net.minecraft.server.level.ServerLevel level = EmberArena.arenaLevel();
        // Any other side value means no winner. The round index stays put, so the same rule is
        // played again, but the round is still recorded.
        if ((side == 0 || side == 1)) {
            s.wins[side]++;
            // The losing side is marked once it trails.
            if (s.wins[1 - side] < s.wins[side]) s.behind[1 - side] = true;
            s.round++;
            if (s.wins[side] >= s.format.wins) {
                s.decided = true;
                s.champion = side;
            } else if (s.round >= s.format.rules.size() && s.wins[0] != s.wins[1]) {
                s.decided = true;
                s.champion = s.wins[0] > s.wins[1] ? 0 : 1;
            }
        }
        LOGGER.info("ARENA SERIES round over: winner={} finish={} {}s score {}:{}",
                side, finish, boutTicks / 20, s.wins[0], s.wins[1]);
        // Fans are recorded once per series, when it is decided, and only if the arena level
        // exists.
        if (s.decided && level != null) {
            int mvpUnit = -1;
            int mvpC = s.champion;
            float mvpD = 0;
            for (EmberTournamentPacket.RoundView v : s.records) {
                // Only the champion's rounds count. The comparison is strict and starts at 0, so
                // ties keep the earliest round, and a champion with no damage leaves mvpUnit at
                // -1.
                if (v.mvpSide() == s.champion && v.mvpDealt() > mvpD) {
                    mvpD = v.mvpDealt();
                    mvpUnit = v.mvpUnit();
                }
            }
            EmberArenaFans.record(level.m_7654_(), s.champion, s.wins[0], s.wins[1],
                    s.format.name, s.venue, mvpUnit, mvpC, mvpD, s.gods, s.behind[s.champion], s.knight);
        }
        to(s, EmberArenaKinds.Stage.AFTER);
    }

    private static EmberTournamentPacket.RoundView record(
            int round, Rule rule, int side, EmberArenaKinds.Finish finish, int boutTicks) {
        float left = 0;
        float right = 0;
        int leftKills = 0;
        int rightKills = 0;
        EmberArenaStatsPacket.RowView uniqueBest = null;
        EmberArenaStatsPacket.RowView anyBest = null;
        if (!EmberArenaStats.empty()) {
            for (EmberArenaStatsPacket.RowView row : EmberArenaStats.packet().rows()) {
                int army = Math.floorMod(row.side(), 2);
                if (army == 0) {
                    left += row.dealt();
                    leftKills += row.kills();
                } else {
                    right += row.dealt();
                    rightKills += row.kills();
                }
                // When a side won, MVP candidates come only from that side. Without a winner, both
                // sides' rows compete.
                if (side == 0 || side == 1) {
                    if (army != side) {
                        continue;
                    }
                }
                // floorMod keeps the unit index inside the enum, even for out-of-range ordinals.
                boolean unique = EmberArenaKinds.Unit.values()[
                        Math.floorMod(row.unit(), EmberArenaKinds.Unit.values().length)].unique;
                if (unique && (uniqueBest == null || row.dealt() > uniqueBest.dealt())) {
                    uniqueBest = row;
                }
                if (!unique && (anyBest == null || row.dealt() > anyBest.dealt())) {
                    anyBest = row;
                }
            }
        }
        // A unique unit is preferred for MVP. The best other unit is used only when no unique one
        // dealt damage on record.
        if (uniqueBest == null) {
            uniqueBest = anyBest;
        }
        return new EmberTournamentPacket.RoundView(round, rule.size, rule.damage,
                side, finish, boutTicks, left, right, leftKills, rightKills,
                uniqueBest == null ? -1 : uniqueBest.side(),
                uniqueBest == null ? -1 : uniqueBest.unit(),
                uniqueBest == null ? 0 : uniqueBest.index(),
                uniqueBest == null ? 0 : uniqueBest.dealt(),
                uniqueBest == null ? 0 : uniqueBest.kills());
    }

    // -- geometry --------------------------------------------------------

    /** Sort key for the formation: jinjun and knight first, then king and
     *  godforger, then huguan, then yueshen. */
    private static int rank(EmberArenaKinds.Unit unit) {
        // The switch has no default, so every new unit kind must get a case here or the file stops
        // compiling.
        return switch (unit) {
            case KING, GODFORGER -> 1;
            case YUESHEN, YUESHEN_SOLDIER -> 3;
            case HUGUAN, HUGUAN_SOLDIER -> 2;
            case JINJUN, JINJUN_SOLDIER, KNIGHT -> 0;
        };
    }

    /**
     * The staging slots for a slate, indexed like the slate: units sorted by
     * rank fill rows of up to three, 5 blocks apart; the first row stands 9
     * blocks out on the side's half, each further row 4 blocks beyond it.
     */
    public static List<Vec3> formation(List<EmberArenaKinds.Unit> units, EmberArenaKinds.Side side) {
        int n = units.size();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) order.add(i);
        // List.sort is stable, so units of equal rank keep their slate order.
        order.sort(Comparator.comparingInt(i -> rank(units.get(i))));
        Vec3[] slot = new Vec3[n];
        double outward = side == EmberArenaKinds.Side.LEFT ? -1.0 : 1.0;
        for (int k = 0; k < n; k++) {
            int depth = k / 3;
            int active = Math.min(3, n - depth * 3);
            // Each row is centred on the axis. With five units, the first row sits at -5, 0 and 5,
            // the second at -2.5 and 2.5, 9 and 13 blocks out.
            double lateral = (k % 3 - (active - 1) / 2.0) * 5.0;
            // Slots are written back at the unit's slate index, so the result lines up with the
            // slate. The lateral offset is mirrored with the side.
            slot[order.get(k)] = new Vec3(outward * (9.0 + depth * 4.0), 0,
                    lateral * outward);
        }
        return List.of(slot);
    }

    // -- wire ------------------------------------------------------------

    static EmberTournamentPacket packet() {
        Series s = series;
        if (s == null) {
            return EmberTournamentPacket.none();
        }
        int stageTicks = switch (s.stage) {
            // BOUT has no fixed length, so it reports 0.
            case OPENING -> openingTicks();
            case DRAW -> plan(s).length();
            case AFTER -> AFTER_TICKS;
            case HIGHLIGHTS -> ArenaReelTimeline.ticks(s.records.size());
            case INTERMISSION -> INTERMISSION_TICKS;
            case CLOSING -> CLOSING_TICKS;
            default -> 0;
        };
        List<EmberTournamentPacket.RoundRule> rules = new ArrayList<>();
        for (int i = 0; i < s.format.rules.size(); i++) {
            Rule r = s.format.rules.get(i);
            rules.add(new EmberTournamentPacket.RoundRule(r.size, r.damage,
                    s.annihilation(i) ? 0 : r.limitTicks / 20));
        }
        List<Integer> left = s.left.stream().map(Enum::ordinal).toList();
        List<Integer> right = s.right.stream().map(Enum::ordinal).toList();
        int mvpIndex = -1;
        if (s.champion >= 0) {
            float best = -1;
            for (int index = 0; index < s.records.size(); index++) {
                EmberTournamentPacket.RoundView v = s.records.get(index);
                // Starting at -1 lets a zero-damage round be chosen. The first best round on a tie
                // wins.
                if (v.mvpSide() == s.champion && v.mvpDealt() > best) {
                    best = v.mvpDealt();
                    mvpIndex = index;
                }
            }
        }
        // After a bout and at the close, report the round just played.
        int roundAnchor = (s.stage == EmberArenaKinds.Stage.AFTER
                || s.stage == EmberArenaKinds.Stage.CLOSING) && !s.records.isEmpty()
                ? s.records.get(s.records.size() - 1).round() : s.round;
        return new EmberTournamentPacket(true, s.stage, stageTicks, s.format.name, s.format.wins,
                rules, roundAnchor, s.wins[0], s.wins[1],
                left, right, s.sponsor[0], s.sponsor[1],
                s.sponsorRound[0], s.sponsorRound[1], s.limit, s.overtime,
                List.copyOf(s.records), s.champion, mvpIndex,
                (s.sponsorUsed[0] ? 1 : 0) | (s.sponsorUsed[1] ? 2 : 0),
                s.venue, s.ascendant, s.seed);
    }

    static void broadcast() {
        EmberArena.sendToWatchers(packet());
    }
}
