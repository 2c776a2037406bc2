package com.example.mymod.legion.lane;

import java.util.ArrayList;
import java.util.List;

/**
 * Paces one lane, one second at a time.
 *
 * <p>It keeps the front node, decides when the front is captured or made
 * ready, starts and ends counter-marches that may retake the node behind the
 * front, and sizes the attacker and defender waves. It only reports; the
 * caller applies the report.</p>
 */
public final class LaneDirector {

    /** Seconds a node must be held before it changes hands. */
    public static final int CAPTURE_SECONDS = 3;
    /** Seconds between attacker waves; WAVE_FAST while attackers are few. */
    public static final int WAVE_EVERY = 8;
    public static final int WAVE_FAST = 4;
    public static final int WAVE_SIZE = 8;
    /** Below this many living attackers, waves come every WAVE_FAST seconds. */
    public static final int LOW_STRENGTH = 16;
    /** A stall counts while at least STALL_ATTACKERS attackers face one to
     *  STALL_DEFENDERS defenders that do not fall, the champion down; after
     *  STALL_SECONDS the node counts as held. */
    public static final int STALL_SECONDS = 25;
    public static final int STALL_ATTACKERS = 3;
    public static final int STALL_DEFENDERS = 2;
    /** Counter-marches: cooldown between them, their longest run, the
     *  attackers needed at home to start one, and the party's size cap. */
    public static final int COUNTER_COOLDOWN = 30;
    public static final int COUNTER_SECONDS = 35;
    public static final int COUNTER_MIN_HOME = 6;
    public static final int COUNTER_MAX = 6;
    /** Defender waves: without a living champion every DEFENDER_WAVE_EVERY
     *  seconds; with one, the gap shrinks from CHAMPION_WAVE_EVERY to
     *  CHAMPION_WAVE_EVERY_LOW and the size grows from CHAMPION_WAVE_SIZE to
     *  CHAMPION_WAVE_SIZE_LOW as the champion loses health. */
    public static final int DEFENDER_WAVE_EVERY = 9;
    public static final int DEFENDER_WAVE_SIZE = 9;
    public static final int CHAMPION_WAVE_EVERY = 12;
    public static final int CHAMPION_WAVE_EVERY_LOW = 6;
    public static final int CHAMPION_WAVE_SIZE = 6;
    public static final int CHAMPION_WAVE_SIZE_LOW = 12;

    public enum Kind { CAPTURED, READY, RECAPTURED }

    /** Something that happened to a node this second. */
    public record Event(Kind kind, int node) {}

    /** What the director reads each second: attackers and defenders inside
     *  each node, whether the champion is down, attacker and defender counts
     *  and caps, attackers at home and near the front, the living counter
     *  party, and the champion's health (negative when unknown). */
    public record Observation(
            int[] attackersIn,
            int[] defendersIn,
            boolean championDown,
            int attackersAlive,
            int attackerCap,
            int homeAtFront,
            int attackersNearFront,
            int counterAlive,
            int defendersAlive,
            int defenderCap,
            float championHealth
    ) {
        /** Without a champion health (-1). */
        public Observation(
                int[] attackersIn,
                int[] defendersIn,
                boolean championDown,
                int attackersAlive,
                int attackerCap,
                int homeAtFront,
                int attackersNearFront,
                int counterAlive,
                int defendersAlive,
                int defenderCap
        ) {
            this(attackersIn, defendersIn, championDown, attackersAlive, attackerCap,
                    homeAtFront, attackersNearFront, counterAlive, defendersAlive,
                    defenderCap, -1.0F);
        }
    }

    /** What happened this second: the events, the attacker wave size, the
     *  size of a counter party to send (0 for none), whether a counter-march
     *  ended, and the defender wave size. */
    public record Report(
            List<Event> events,
            int wave,
            int counterParty,
            boolean counterOver,
            int defenderWave
    ) {}

    private final LaneGraph graph;
    private final int[] recaptures;
    /** Per node: defender waves left while no champion is fighting there. */
    private final int[] wavesLeft;
    /** Per node: whether the champion has been seen alive there. */
    private final boolean[] championSeen;
    private final boolean[] ready;
    private int front;
    private int second;
    private int held;
    /**
     * -1 matches no defender count, so a stall can never begin in the first second after a reset.
     */
    private int lastDefenders = -1;
    private int stalled;
    private int retaking;
    private int lastWave;
    /**
     * Starts a full cooldown in the past so the first counter-march need not wait: at second 1 the
     * gap is 31.
     */
    private int lastCounter = -COUNTER_COOLDOWN;
    /** When the current march started; -1 between marches. */
    private int counterFrom = -1;
    /** Second of the last defender wave, kept apart from {@link #lastWave}. */
    private int lastDefenderWave;

    /**
     * Every per-node array is sized to the lane, and each node's defender waves come from its own
     * setting.
     */
    public LaneDirector(LaneGraph graph) {
        this.graph = graph;
        this.recaptures = new int[graph.nodes().size()];
        this.ready = new boolean[graph.nodes().size()];
        this.wavesLeft = new int[graph.nodes().size()];
        this.championSeen = new boolean[graph.nodes().size()];
        for (int i = 0; i < this.wavesLeft.length; i++) {
            this.wavesLeft[i] = graph.node(i).waves();
        }
    }

    public int front() {
        return front;
    }

    /** True while a counter-march is under way. */
    public boolean counterActive() {
        return counterFrom >= 0;
    }

    /** The node a counter-march tries to retake. */
    public int counterTarget() {
        // Gives -1 at the first node; it only has meaning while a march runs, and a march only
        // starts with the front past node 0.
        return front - 1;
    }

    /** Captures the given node by story, if it is the front. */
    public void storyCapture(int node) {
        // Any node but the front is ignored, and the front never moves past the last node.
        if (node == front && front < graph.last()) advance();
    }

    /** Advances the front up to the given node. */
    public void skipTo(int node) {
        while (front < node && front < graph.last()) advance();
    }

    private void advance() {
        front++;
        held = 0;
        stalled = 0;
        lastDefenders = -1;
        retaking = 0;
        counterFrom = -1;
        // The new front waits a full gap before its first defender wave.
        lastDefenderWave = second;
    }

    /**
     * Call once per second. Both per-node arrays must cover the front and the node behind it.
     */
    public Report second(Observation o) {
        second++;
        List<Event> events = new ArrayList<>();
        boolean counterOver = false;
        int counterParty = 0;
        // The front is kept here because a capture moves it; events report the node that was
        // captured.
        int at = front;
        int insideFront = o.attackersIn()[at];
        int defendersFront = o.defendersIn()[at];

        // Any change in the defender count resets the stall, so only a fight where nobody falls
        // for STALL_SECONDS counts.
        stalled = (insideFront >= STALL_ATTACKERS
                && defendersFront > 0 && defendersFront <= STALL_DEFENDERS
                && o.championDown()) && defendersFront == lastDefenders
                ? stalled + 1 : 0;
        lastDefenders = defendersFront;

        // The front counts as held while attackers are inside, the champion
        // is down, and no defender is left or the fight has stalled.
        held = (insideFront > 0 && o.championDown()
                && (defendersFront == 0 || stalled >= STALL_SECONDS)) ? held + 1 : 0;
        // The last node is never captured or made ready here, so the front stays within the lane.
        if (held >= CAPTURE_SECONDS && front < graph.last()) {
            if (graph.node(at).capture() == LaneNode.Capture.CONTEST) {
                // Capturing ends any running counter-march.
                boolean retook = counterFrom >= 0;
                advance();
                counterOver = retook;
                lastCounter = retook ? second : lastCounter;
                events.add(new Event(Kind.CAPTURED, at));
            } else if (!ready[at]) {
                ready[at] = true;
                events.add(new Event(Kind.READY, at));
            }
        }

        // A counter-march retakes the node behind the front once defenders
        // alone have held it long enough.
        if (counterFrom >= 0 && front > 0) {
            int prev = front - 1;
            // Any attacker inside the node behind the front resets the retake count.
            if (o.defendersIn()[prev] > 0 && o.attackersIn()[prev] == 0) {
                retaking++;
            } else {
                retaking = 0;
            }
            if (retaking >= CAPTURE_SECONDS) {
                // A retaken node is never counter-marched again, because starting a march requires
                // zero recaptures.
                recaptures[prev]++;
                front = prev;
                held = 0;
                stalled = 0;
                lastDefenders = -1;
                retaking = 0;
                counterFrom = -1;
                lastCounter = second;
                counterOver = true;
                events.add(new Event(Kind.RECAPTURED, prev));
            } else if (second - counterFrom >= COUNTER_SECONDS
                    || o.counterAlive() == 0) {
                // Timed out, or the counter party is gone.
                counterFrom = -1;
                lastCounter = second;
                retaking = 0;
                counterOver = true;
            }
        } else if (counterFrom < 0 && front > 0 && events.isEmpty()
                && graph.node(front - 1).counterable()
                && recaptures[front - 1] == 0
                && second - lastCounter >= COUNTER_COOLDOWN
                && o.homeAtFront() >= COUNTER_MIN_HOME
                && o.attackersNearFront() < o.homeAtFront() / 2) {
            // Start a counter-march: each node is retaken at most once, and
            // the party is half the home attackers, capped.
            counterFrom = second;
            retaking = 0;
            counterParty = Math.min(COUNTER_MAX, o.homeAtFront() / 2);
        }

        int newSiege = 0;
        int sinceWave = second - lastWave;
        if (sinceWave >= WAVE_EVERY
                || (sinceWave >= WAVE_FAST && o.attackersAlive() < LOW_STRENGTH)) {
            newSiege = Math.max(0, Math.min(WAVE_SIZE, o.attackerCap() - o.attackersAlive()));
            // The clock only resets when someone spawns, so a full lane retries every second. With
            // cap 40 and 35 alive, the wave is 5.
            if (newSiege > 0) lastWave = second;
        }

        // Defender waves: a living champion sets gap and size by its health;
        // otherwise the node's own waves are spent, and once the champion
        // was seen there and is down, they are gone.
        boolean alive = !o.championDown() && o.championHealth() >= 0;
        // After a capture this second, front is already the new node, so these flags apply to it.
        if (alive) championSeen[front] = true;
        else if (championSeen[front] && o.championDown()) wavesLeft[front] = 0;
        // Health is clamped to 0..1. At 0.25 health the gap is round(7.5) = 8 and the batch is
        // round(10.5) = 11.
        float wounded = alive ? 1.0F - Math.max(0F, Math.min(1F, o.championHealth())) : 0F;
        int gap = alive
                ? Math.round(CHAMPION_WAVE_EVERY
                        + (CHAMPION_WAVE_EVERY_LOW - CHAMPION_WAVE_EVERY) * wounded)
                : DEFENDER_WAVE_EVERY;
        int batch = alive
                ? Math.round(CHAMPION_WAVE_SIZE
                        + (CHAMPION_WAVE_SIZE_LOW - CHAMPION_WAVE_SIZE) * wounded)
                : DEFENDER_WAVE_SIZE;
        int newDefenders = 0;
        // Node waves are spent only when a wave actually spawns without a living champion.
        if ((alive || wavesLeft[front] > 0) && second - lastDefenderWave >= gap) {
            newDefenders = Math.max(0, Math.min(batch,
                    o.defenderCap() - o.defendersAlive()));
            if (newDefenders > 0) {
                if (!alive) wavesLeft[front]--;
                lastDefenderWave = second;
            }
        }
        return new Report(events, newSiege, counterParty, counterOver, newDefenders);
    }
}
