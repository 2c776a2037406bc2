package com.example.mymod.piano.client;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.piano.PianoBank;
import com.example.mymod.piano.PianoPackets;
import com.example.mymod.piano.PianoScore;
import com.example.mymod.piano.PianoSounds;
import com.example.mymod.prototype.FilmClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The piano on the client, tracked per performer: keys played by hand, scores played
 * automatically, seats, and the state the visuals read back.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoClient {

    /** Overall gain of every piano voice. */
    private static final float LEVEL = 0.90F;
    private static final Map<Integer, Performer> PERFORMERS = new HashMap<>();

    private PianoClient() {}

    private static final class Performer {
        final int id;
        final boolean self;
        /** Every sounding voice of each key. */
        final Map<Integer, List<PianoVoice>> ringing = new HashMap<>();
        /** Keys pressed and not yet released. */
        final Set<Integer> down = new HashSet<>();
        /** When each key was last struck. */
        final Map<Integer, Long> struck = new HashMap<>();
        boolean pedal;
        Auto auto;
        /** Where this performer sits, while seated or leaving. */
        Seat seat;
        /** Which key each hand last struck, and when. */
        final int[] handMidi = {48, 72};
        final long[] handAt = new long[2];
        final PianoScroll scroll = new PianoScroll();
        /** What the sit greeting still has to play: {start at ms, midi, velocity}. */
        final java.util.ArrayDeque<int[]> flourish = new java.util.ArrayDeque<>();
        /** Clock time the greeting's offsets count from. */
        long flourishFrom;

        Performer(int id, boolean self) {
            this.id = id;
            this.self = self;
        }

        /** Keys of the rising run played when a performer sits down. */
        private static final int[] GREETING = {35, 42, 47, 51, 54, 59, 63, 66, 71, 75, 78, 83, 87};

        void sit(double x, double y, double z, float bodyYaw) {
            long now = clock();
            // An until of Long.MAX_VALUE marks a seat that is not leaving.
            seat = new Seat(x, y, z, bodyYaw, now, Long.MAX_VALUE);
            flourish.clear();
            flourishFrom = now;
            for (int i = 0; i < GREETING.length; i++) {
                // Each greeting note starts 52 ms after the previous one, from 560 ms after
                // sitting, and is 3 louder: the last, index 12, starts at 1184 ms with velocity
                // 66.
                flourish.add(new int[]{560 + i * 52, GREETING[i], 30 + i * 3});
            }
            water(x, y, z, true);
        }

        void rise() {
            // Keeps the sit time so the appear ramp still caps the fade. The seat must be non-null
            // and not already leaving; every caller checks this.
            seat = new Seat(seat.x(), seat.y(), seat.z(), seat.yaw(), seat.since(), clock());
            flourish.clear();
            water(seat.x(), seat.y(), seat.z(), false);
        }

        /** Sounds played at the seat when sitting down or getting up. */
        private static void water(double x, double y, double z, boolean sit) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) {
                return;
            }
            level.m_7785_(x, y, z, sit ? SoundEvents.f_11778_ : SoundEvents.f_11781_,
                    SoundSource.PLAYERS, sit ? 0.42F : 0.32F, sit ? 0.72F : 0.80F, false);
            if (sit) {
                level.m_7785_(x, y, z, SoundEvents.f_12590_,
                        SoundSource.PLAYERS, 0.28F, 1.10F, false);
            }
        }

        /**
         * kind is 0 press, 1 release, 2 pedal down, 3 pedal up, 4 reset; any other value is
         * ignored.
         */
        void apply(int kind, int midi, float level, boolean audible) {
            switch (kind) {
                case 0 -> {
                    strike(midi, level, audible, -1);
                    down.add(midi);
                }
                case 1 -> {
                    down.remove(midi);
                    if (!pedal) {
                        // Only voices flagged manual are damped; with the pedal down the key rings
                        // on until the pedal lifts.
                        dampManual(midi);
                    }
                }
                case 2 -> pedal = true;
                case 3 -> {
                    pedal = false;
                    // Lifting the pedal damps every ringing key that is not still held down.
                    for (Integer held : new ArrayList<>(ringing.keySet())) {
                        if (!down.contains(held)) {
                            dampManual(held);
                        }
                    }
                }
                case 4 -> {
                    // Reset clears held keys and pedal and silences everything, including a
                    // running score.
                    down.clear();
                    pedal = false;
                    auto = null;
                    silence();
                }
                default -> {
                }
            }
        }

        List<PianoVoice> strike(int midi, float level, boolean audible, int hand) {
            return strike(midi, level, audible, hand, false);
        }

        List<PianoVoice> strike(int midi, float level, boolean audible, int hand, boolean echo) {
            Minecraft mc = Minecraft.m_91087_();
            // Unplayable keys and a missing level give no voices and leave strike times, held
            // keys, scroll and hands untouched.
            if (!PianoBank.playable(midi) || mc.f_91073_ == null) {
                return List.of();
            }
            Entity anchor = self ? null : mc.f_91073_.m_6815_(id);
            if (!self && anchor == null) {
                return List.of(); // the performer's entity is not loaded here
            }

            // The same key again: its ringing voices are restruck
            List<PianoVoice> previous = ringing.remove(midi);
            if (previous != null) {
                for (PianoVoice old : previous) {
                    old.restrike();
                }
            }

            PianoBank.Blend blend = PianoBank.blend(level);
            int noteId = PianoBank.sample(midi);
            float pitch = PianoBank.pitch(midi);
            List<PianoVoice> fresh = new ArrayList<>(2);
            // Another player's radio plays quieter than live keys
            float gain = LEVEL * (echo && !self ? OTHERS_RADIO : 1F);
            float lower = blend.firstVolume(level) * gain;
            float upper = blend.secondVolume(level) * gain;
            // Layers quieter than 0.004 are not started, so a strike can yield two, one or no
            // voices; an empty list is still stored and later removed by sweep.
            if (lower > 0.004F) {
                fresh.add(new PianoVoice(PianoSounds.note(blend.first(), noteId), midi, pitch, lower, anchor, audible));
            }
            if (upper > 0.004F) {
                fresh.add(new PianoVoice(PianoSounds.note(blend.second(), noteId), midi, pitch, upper, anchor, audible));
            }
            for (PianoVoice voice : fresh) {
                // ...and only carries so far
                if (echo && !self) {
                    voice.reach(20F);
                }
                // Radio voices can be ducked for their performer
                if (echo) {
                    voice.duckWith(id);
                }
                mc.m_91106_().m_120367_(voice);
            }
            ringing.put(midi, fresh);

            long now = clock();
            struck.put(midi, now);
            // Only a seated performer writes to the scroll
            if (seat != null && !seat.leaving()) {
                scroll.write(midi, level, now);
            }
            // No hand given: split the keyboard at middle C
            int slot = hand >= 0 ? (hand == 1 ? 0 : 1) : (midi < 60 ? 0 : 1);
            handMidi[slot] = midi;
            handAt[slot] = now;
            return fresh;
        }

        /** Damps the voices of a key that were struck by hand. */
        void dampManual(int midi) {
            List<PianoVoice> voices = ringing.get(midi);
            if (voices == null) {
                return;
            }
            for (PianoVoice v : voices) {
                if (v.manual) {
                    v.damp();
                }
            }
        }

        void auto(String scoreId, int startTick, boolean radio) {
            if (auto != null) {
                // A radio score fades out over 1.2 s when replaced or stopped; any other score is
                // cut at once.
                auto.stop(auto.radio);
            }
            auto = null;
            PianoScore score = scoreId.isEmpty() ? null : PianoScore.get(scoreId);
            if (score != null) {
                auto = new Auto(score, startTick, radio);
            }
        }

        /** Advance the track one frame — due notes in, ended notes out. */
        void frame() {
            if (auto != null && !auto.frame()) {
                auto = null;
            }
            // Play the sit-down greeting notes as they come due
            if (!flourish.isEmpty()) {
                // Offsets are ms of clock time since sitting; rise clears what is left, so getting
                // up cuts the run short.
                int notInTime = (int) ((clock() - flourishFrom) / 1_000_000L);
                while (!flourish.isEmpty() && flourish.peek()[0] <= notInTime) {
                    int[] c = flourish.poll();
                    for (PianoVoice voice : strike(c[1], c[2] / 127F, false, -1)) {
                        voice.ringFor(2.4F);
                    }
                }
            }
            // The seat is dropped once fully faded, VANISH (0.7 s) after leaving for a seat that
            // had fully appeared.
            if (seat != null && seat.leaving() && seat.shown(clock()) <= 0F) {
                seat = null;
            }
        }

        /** Drops voices that have finished. */
        void sweep() {
            SoundManager sounds = Minecraft.m_91087_().m_91106_();
            Iterator<Map.Entry<Integer, List<PianoVoice>>> it = ringing.entrySet().iterator();
            while (it.hasNext()) {
                List<PianoVoice> voices = it.next().getValue();
                voices.removeIf(v -> v.m_7801_() || !sounds.m_120403_(v));
                if (voices.isEmpty()) {
                    it.remove();
                }
            }
            scroll.forget(clock());
        }

        void silence() {
            if (auto != null) {
                // Silence always cuts, never fades.
                auto.stop(false);
            }
            auto = null;
            for (List<PianoVoice> voices : ringing.values()) {
                for (PianoVoice v : voices) {
                    v.damp();
                }
            }
            ringing.clear();
        }

        /** Plays a score's notes, and their endings, as the clock passes them. */
        final class Auto {
            final PianoScore score;
            final boolean radio;
            /** Clock time of the score's start. */
            long begun;
            /** Clock time a hold began, or -1 when not held. */
            long heldFrom = -1;
            long heldUntil;
            int next;
            final PriorityQueue<Release> releases = new PriorityQueue<>();

            Auto(PianoScore score, int startTick, boolean radio) {
                this.score = score;
                this.radio = radio;
                // Backdating the start by startTick ms makes at() report startTick at once;
                // startTick 1500 reads 1500. Negative ticks count as 0.
                begun = clock() - (long) Math.max(0, startTick) * 1_000_000L;
                // Joining mid-track: everything before us has already happened
                int from = Math.max(0, startTick);
                // Notes starting before startTick are passed over; those from startTick on play,
                // within the 250 ms lateness limit.
                while (next < score.size() && score.start[next] < from) {
                    next++;
                }
            }

            /** Current position in ms; frozen during a hold, which afterwards shifts the start. */
            int at() {
                long now = clock();
                if (heldFrom >= 0) {
                    if (now < heldUntil) {
                        now = heldFrom;
                    } else {
                        // Once the hold has passed, the start moves later by the whole held span,
                        // so the position resumes where it froze instead of jumping ahead. The
                        // shift is applied on the first call after the hold ends.
                        begun += heldUntil - heldFrom;
                        heldFrom = -1;
                    }
                }
                return (int) ((now - begun) / 1_000_000L);
            }

            /** Holds the position for at least the given milliseconds from now. */
            void hold(int durationMs) {
                long moment = clock();
                if (heldFrom < 0) {
                    heldFrom = moment;
                    heldUntil = moment;
                }
                // Overlapping holds extend to the latest end and never shorten: a 300 ms hold
                // followed 50 ms later by a 100 ms one still ends 300 ms after the first.
                heldUntil = Math.max(heldUntil, moment + durationMs * 1_000_000L);
            }

            /** @return whether anything is still due or ringing */
            boolean frame() {
                int now = at();
                while (next < score.size() && score.start[next] <= now) {
                    int i = next++;
                    // A note more than 250 ms late is skipped but still consumed, so a stalled
                    // frame or a mid-track join does not release a burst of stale notes.
                    if (now - score.start[i] > 250) {
                        continue; // too late to play
                    }
                    List<PianoVoice> voices = strike(score.midi[i], score.velocity[i] / 127F, false, score.hand[i], radio);
                    // The release is queued even when strike made no voices; it then does nothing
                    // when due.
                    releases.add(new Release(score.end[i], voices));
                }
                while (!releases.isEmpty() && releases.peek().end <= now) {
                    for (PianoVoice v : releases.poll().voices) {
                        v.damp();
                    }
                }
                // The score ends only after its last note has started and every queued release has
                // fired.
                return next < score.size() || !releases.isEmpty();
            }

            void stop(boolean leisurely) {
                while (!releases.isEmpty()) {
                    for (PianoVoice v : releases.poll().voices) {
                        if (leisurely) {
                            v.fadeOut(RADIO_FADE);
                        } else {
                            v.damp();
                        }
                    }
                }
            }
        }
    }

    /** Applies a key event from this player and sends it to the server. */
    public static void local(int kind, int midi, float level) {
        Performer me = self();
        if (me == null) {
            return;
        }
        me.apply(kind, midi, level, true);
        // Level goes out as a 0–127 step: 0.5 sends 64.
        ModMessages.sendToServer(new PianoPackets.Key(kind, midi, Math.round(level * 127F)));
    }

    /** Starts a known score from the top, or stops with an empty id, and tells the server. */
    public static void localAuto(String sheetId) {
        // An unknown sheet id does nothing and sends nothing; an empty id stops.
        if (sheetId.isEmpty() || PianoSheetsClient.known(sheetId)) {
            Performer me = self();
            if (me == null) {
                return;
            }
            me.auto(sheetId, 0, false);
            ModMessages.sendToServer(new PianoPackets.Auto(sheetId, 0, false));
        }
    }

    /** Stops this player's score locally without telling the server. */
    static void stopLocalAuto() {
        Performer me = self();
        if (me != null) {
            me.auto("", 0, false);
        }
    }

    /** The score this player is playing, or null. */
    public static PianoScore playing() {
        Performer me = self();
        return me == null || me.auto == null ? null : me.auto.score;
    }

    public static float sinceStruck(int midi) {
        Performer me = self();
        Long at = me == null ? null : me.struck.get(midi);
        // 1e6 seconds stands for never struck.
        return at == null ? 1e6F : (clock() - at) / 1e9F;
    }

    public static boolean held(int midi) {
        Performer me = self();
        return me != null && me.down.contains(midi);
    }

    /** When set, reported instead of this player's live note ages. */
    static java.util.Map<Integer, Float> previewAges;
    /** Pedal state reported while {@link #previewAges} is set. */
    static boolean previewPedal;

    /** Every key struck within the last 1.2 seconds with its age; held keys report 0. */
    public static void forEachRecent(BiConsumer<Integer, Float> consumer) {
        // Preview data replaces the live data entirely; held keys are not zeroed then.
        if (previewAges != null) {
            previewAges.forEach(consumer);
            return;
        }
        Performer me = self();
        if (me == null) {
            return;
        }
        long now = clock();
        for (Map.Entry<Integer, Long> e : me.struck.entrySet()) {
            float age = me.down.contains(e.getKey()) ? 0F : (now - e.getValue()) / 1e9F;
            if (age < 1.2F) {
                consumer.accept(e.getKey(), age);
            }
        }
    }

    public static boolean pedal() {
        if (previewAges != null) {
            return previewPedal;
        }
        Performer me = self();
        return me != null && me.pedal;
    }

    /** Counts piano voices still playing. */
    public static int sounding() {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        int count = 0;
        for (Performer p : PERFORMERS.values()) {
            for (List<PianoVoice> voices : p.ringing.values()) {
                for (PianoVoice v : voices) {
                    if (!v.m_7801_() && sounds.m_120403_(v)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private static Performer self() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        // Created on first use, so any query while a player exists registers this player as a
        // performer.
        return PERFORMERS.computeIfAbsent(mc.f_91074_.m_19879_(), id -> new Performer(id, true));
    }

    // ---- inbound ----

    public static void heard(PianoPackets.Heard heard) {
        Performer them = other(heard.performer());
        if (them != null) {
            them.apply(heard.kind(), heard.midi(), heard.velocity() / 127F, true);
        }
    }

    /** Strikes a note for a performer and lets it ring for the given seconds. */
    public static void chorus(int performer, int midi, float level, float seconds) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // This player's own id goes to self(), since other() rejects it.
        Performer them = performer == mc.f_91074_.m_19879_() ? self() : other(performer);
        if (them == null) {
            return;
        }
        for (PianoVoice v : them.strike(midi, level, false, -1)) {
            v.ringFor(seconds);
        }
    }

    /** Holds a performer's radio score in place for the given milliseconds. */
    static void holdRadio(int performer, int tick) {
        Performer them = PERFORMERS.get(performer);
        if (them != null && them.auto != null && them.auto.radio) {
            them.auto.hold(tick);
        }
    }

    private static final java.util.Map<Integer, Float> DUCK = new java.util.HashMap<>();
    /** How much of a duck comes back per tick. */
    private static final float DUCK_BACK = 0.06F;

    /** Ducks a performer's radio voices; the deepest request wins. */
    static void duck(int player, float depth) {
        // A shallower request while a deeper duck recovers does not raise the level.
        DUCK.merge(player, depth, Math::max);
    }

    static float duckLevel(int player) {
        Float depth = DUCK.get(player);
        return depth == null ? 1F : 1F - depth;
    }

    /** Another player's score starting or stopping. */
    public static void autoHeard(PianoPackets.AutoHeard heard) {
        Performer them = other(heard.performer());
        if (them == null) {
            return;
        }
        // Other players' radios stay silent when this player opted out of hearing them
        if (heard.radio() && !heard.piece().isEmpty() && !ClientPrefs.hearOthersHymn()) {
            them.auto("", 0, true);
            return;
        }
        them.auto(heard.piece(), heard.offsetMs(), heard.radio());
    }

    // ---- the shared clock ----
    //
    // One clock for notes and holds alike: real time, slowed down while the film clock
    // stretches above 1.

    private static long clockAt = System.nanoTime();
    private static long clockReal = clockAt;

    public static long clock() {
        long real = System.nanoTime();
        float stretch = FilmClock.stretch();
        // Clock time runs at real speed while the film clock's stretch is 1 or less, and at real
        // time divided by the stretch above that: with stretch 2, 10 ms of real time adds 5 ms.
        // Every call advances it, so readings never go backwards.
        clockAt += stretch <= 1F ? real - clockReal : (long) ((real - clockReal) / stretch);
        clockReal = real;
        return clockAt;
    }

    // ---- the radio on this piano ----
    //
    // A score this player plays that the server relays to others, so starting and stopping
    // it also tells the server.

    /** Gain of another player's radio. */
    static final float OTHERS_RADIO = 0.55F;
    static final float RADIO_REACH = 20F;
    /** Fade-out seconds when a radio stops. */
    static final float RADIO_FADE = 1.2F;
    /** Seconds a seat takes to appear. */
    public static final float APPEAR = 1.6F;
    /** Seconds a left seat takes to vanish. */
    public static final float VANISH = 0.7F;

    static void radioStart(String score, int tick) {
        Performer me = self();
        if (me == null) {
            return;
        }
        me.auto(score, tick, true);
        ModMessages.sendToServer(new PianoPackets.Auto(score, tick, true));
    }

    /** Stops this player's radio and tells the server. */
    static void radioStop() {
        Performer me = self();
        if (me == null || me.auto == null || !me.auto.radio) {
            return;
        }
        me.auto("", 0, true);
        ModMessages.sendToServer(new PianoPackets.Auto("", 0, true));
    }

    /** Position in ms of this player's radio, or -1 when none is playing. */
    static int radioAt() {
        Performer me = self();
        return me == null || me.auto == null || !me.auto.radio ? -1 : me.auto.at();
    }

    /** Id of this player's radio score, or null. */
    static String radioPiece() {
        Performer me = self();
        return me == null || me.auto == null || !me.auto.radio ? null : me.auto.score.id;
    }

    /** Another performer's radio score, or null. */
    static PianoScore radioScore(int player) {
        Performer them = PERFORMERS.get(player);
        return them == null || them.auto == null || !them.auto.radio ? null : them.auto.score;
    }

    /** Position in ms of another performer's radio, or -1. */
    static int radioAt(int player) {
        Performer them = PERFORMERS.get(player);
        return them == null || them.auto == null || !them.auto.radio ? -1 : them.auto.at();
    }

    // ---- the seat ----
    //
    // Sitting is announced to the server once; others learn of it through Seated packets.

    /** Opens the piano screen when the server says so. */
    public static void open(PianoPackets.Open open) {
        if (open.open()) {
            sit();
        }
    }

    /** Opens the piano screen unless it is already open. */
    public static void sit() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && !(mc.f_91080_ instanceof PianoScreen)) {
            mc.m_91152_(new PianoScreen());
        }
    }

    /**
     * A seat that appears on sitting and fades once left.
     */
    public record Seat(double x, double y, double z, float yaw, long since, long until) {

        /** 0→1 while appearing, 1→0 while vanishing. */
        public float shown(long now) {
            float up = Math.min(1F, (now - since) / 1e9F / APPEAR);
            if (until == Long.MAX_VALUE) {
                return up;
            }
            // The fade is capped by the appear ramp, so a seat left halfway in fades from its
            // partial level instead of jumping to full.
            return Math.min(up, Math.max(0F, 1F - (now - until) / 1e9F / VANISH));
        }

        public boolean leaving() {
            return until != Long.MAX_VALUE;
        }
    }

    static void sitDown() {
        Minecraft mc = Minecraft.m_91087_();
        Performer me = self();
        // Sitting is sent only from no seat or a leaving one, so a repeat call while seated sends
        // nothing.
        if (me != null && mc.f_91074_ != null && (me.seat == null || me.seat.leaving())) {
            me.sit(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_146908_());
            ModMessages.sendToServer(new PianoPackets.Seat(true));
        }
    }

    static void getUp() {
        Performer me = self();
        if (me != null && me.seat != null && !me.seat.leaving()) {
            me.rise();
            ModMessages.sendToServer(new PianoPackets.Seat(false));
        }
    }

    /**
     * A performer sat down or rose. For this player only rising is handled, which also
     * closes the piano screen.
     */
    public static void seated(PianoPackets.Seated seated) {
        Minecraft mc = Minecraft.m_91087_();
        // For this player a sit announcement is ignored; only rising is acted on.
        if (mc.f_91074_ != null && seated.performer() == mc.f_91074_.m_19879_()) {
            if (!seated.on()) {
                Performer me = self();
                if (me != null && me.seat != null && !me.seat.leaving()) {
                    me.rise();
                }
                if (mc.f_91080_ instanceof PianoScreen) {
                    mc.m_91152_(null);
                }
            }
            return;
        }
        Performer them = other(seated.performer());
        if (them == null) {
            return;
        }
        if (seated.on()) {
            them.sit(seated.x(), seated.y(), seated.z(), seated.yaw());
        } else if (them.seat != null && !them.seat.leaving()) {
            them.rise();
        }
    }

    public static Seat seatOf(int performer) {
        Performer them = PERFORMERS.get(performer);
        return them == null ? null : them.seat;
    }

    public static boolean selfSeated() {
        Minecraft mc = Minecraft.m_91087_();
        Seat seat = mc.f_91074_ == null ? null : seatOf(mc.f_91074_.m_19879_());
        return seat != null && !seat.leaving();
    }

    /**
     * How far a key is pressed down, 0 to 1.
     */
    public static float keyDepth(int performer, int midi) {
        Performer them = PERFORMERS.get(performer);
        if (them == null) {
            return 0F;
        }
        if (them.down.contains(midi)) {
            return 1F;
        }
        Long at = them.struck.get(midi);
        if (at == null) {
            return 0F;
        }
        // At 130 ms after a strike the key reads 0.5.
        float age = (clock() - at) / 1e9F;
        // fully down for 70 ms after the strike, then back up over 120 ms
        return age < 0.07F ? 1F : Math.max(0F, 1F - (age - 0.07F) / 0.12F);
    }

    public static boolean pedalDown(int performer) {
        Performer them = PERFORMERS.get(performer);
        return them != null && them.pedal;
    }

    /** Whether the performer has a score playing. */
    public static boolean sheetUp(int performer) {
        Performer them = PERFORMERS.get(performer);
        return them != null && them.auto != null;
    }

    /**
     * How much of a key is still sounding, 0 to 1: the level of its voices, decaying with
     * time since the strike, more slowly for lower keys.
     */
    public static float ring(int performer, int midi) {
        Performer them = PERFORMERS.get(performer);
        if (them == null) {
            return 0F;
        }
        List<PianoVoice> voices = them.ringing.get(midi);
        Long struckAt = them.struck.get(midi);
        if (voices == null || voices.isEmpty() || struckAt == null) {
            return 0F;
        }
        float level = 0F;
        for (PianoVoice v : voices) {
            level += v.level();
        }
        float age = (clock() - struckAt) / 1e9F;
        // Keys are clamped to 21..108; decay is 3.0 s at key 21, 0.6 s at key 108, and about 1.92
        // s at key 60.
        float decay = 0.6F + 2.4F * (108 - Math.max(21, Math.min(108, midi))) / 87.0F;
        // The summed voice level is divided by LEVEL and capped at 1, so one full-gain voice reads
        // 1.
        return Math.min(1F, level / LEVEL) * (float) Math.exp(-age / decay);
    }

    /**
     * Seconds since a key was last struck by the performer; a huge number when never struck.
     */
    public static float struckAgo(int performer, int midi) {
        Performer them = PERFORMERS.get(performer);
        Long at = them == null ? null : them.struck.get(midi);
        return at == null ? 1_000_000F : (clock() - at) / 1e9F;
    }

    public static float[] hand(int performer, int hand) {
        Performer them = PERFORMERS.get(performer);
        // hand must be 0 or 1; handAt stays 0 until that slot is first struck.
        if (them == null || them.handAt[hand] == 0) {
            return null;
        }
        return new float[]{them.handMidi[hand], (clock() - them.handAt[hand]) / 1e9F};
    }

    static PianoScroll scrollOf(int performer) {
        Performer them = PERFORMERS.get(performer);
        return them == null ? null : them.scroll;
    }

    /** Whether any performer has a seat. */
    static boolean anySeat() {
        for (Performer p : PERFORMERS.values()) {
            if (p.seat != null) {
                return true;
            }
        }
        return false;
    }

    /** Visits every performer's seat. */
    static void forEachSeat(BiConsumer<Integer, Seat> out) {
        for (Performer p : PERFORMERS.values()) {
            if (p.seat != null) {
                out.accept(p.id, p.seat);
            }
        }
    }

    private static Performer other(int id) {
        Minecraft mc = Minecraft.m_91087_();
        // Never returns this player's performer, so packets naming this player are ignored in
        // heard and autoHeard.
        if (mc.f_91073_ == null || mc.f_91074_ == null || id == mc.f_91074_.m_19879_()) {
            return null;
        }
        return PERFORMERS.computeIfAbsent(id, i -> new Performer(i, false));
    }

    // ---- upkeep ----

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Runs once per rendered frame, at its start.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // Fire delayed chorus notes that are due
        if (!LATER.isEmpty()) {
            long now = clock();
            Iterator<long[]> it = LATER.iterator();
            while (it.hasNext()) {
                long[] c = it.next();
                if (c[0] <= now) {
                    it.remove();
                    chorus((int) c[1], (int) c[2], c[3] / 1000F, c[4] / 1000F);
                }
            }
        }
        if (PERFORMERS.isEmpty()) {
            return;
        }
        for (Performer p : PERFORMERS.values()) {
            p.frame();
        }
    }

    /** {fire at clock, performer, midi, level * 1000, seconds * 1000}. */
    private static final List<long[]> LATER = new ArrayList<>();

    static void chorusLater(int performer, int midi, float level, float seconds, int gapMillis) {
        // Level and seconds are stored as thousandths in a long array: level 0.8 and 2.5 s become
        // 800 and 2500. The gap counts clock time, so a stretched film clock delays it further.
        LATER.add(new long[]{clock() + (long) gapMillis * 1_000_000L, performer, midi, Math.round(level * 1000F), Math.round(seconds * 1000F)});
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Ducks and sweeping run once per client tick, apart from the per-frame note timing.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Ducks recover a little each tick
        DUCK.replaceAll((player, depth) -> depth - DUCK_BACK);
        DUCK.values().removeIf(depth -> depth <= 0F);
        if (PERFORMERS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Iterator<Performer> it = PERFORMERS.values().iterator();
        while (it.hasNext()) {
            Performer p = it.next();
            // Other performers are silenced and dropped once their entity is gone; this player's
            // performer stays while a level exists, and without a level everyone is dropped.
            if (mc.f_91073_ == null || (!p.self && mc.f_91073_.m_6815_(p.id) == null)) {
                p.silence();
                it.remove();
                continue;
            }
            p.sweep();
        }
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out stops every voice and forgets all performers.
        for (Performer p : PERFORMERS.values()) {
            p.silence();
        }
        PERFORMERS.clear();
    }

    /**
     * Ordered by end in ms, so the queue yields the earliest-ending release first.
     */
    private record Release(int end, List<PianoVoice> voices) implements Comparable<Release> {
        @Override
        public int compareTo(Release other) {
            return Integer.compare(end, other.end);
        }
    }
}
