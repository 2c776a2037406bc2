package com.example.mymod.piano.client;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.gentleman.client.GentlemanMusic;
import com.example.mymod.gentleman.lance.client.LanceMusic;
import com.example.mymod.kingarmor.boss.client.EmberThroneMusic;
import com.example.mymod.piano.DawnHymnItem;
import com.example.mymod.piano.PianoScore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The Dawn Hymn radio: while the hymn item is held, known pieces play one after
 *  another, drawn from a shuffled bag. A piece that was stopped can be resumed
 *  for a short while, stepping back a little; a locked piece (from the client
 *  preferences) replaces the shuffle, and a newly learned piece plays next. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoRadio {
    /** How long a stopped piece keeps its place, and how far back it resumes. */
    static final long RESUME_MS = 10_000;
    /**
     * A resumed piece starts this far before where it stopped: stopped at 12,000 ms it resumes at
     * 10,500, and stopped at 800 it resumes at 0.
     */
    static final int REWIND_MS = 1_500;
    /** Pause between pieces. */
    static final long BREATH_MS = 2_500;

    /**
     * Pieces still to be drawn in this round. bagPieces is the known set the bag was last built
     * from, so a change to the known set can be detected.
     */
    private static final List<String> BAG = new ArrayList<>();
    private static Set<String> bagPieces = Set.of();

    /**
     * Where the radio stopped, for resuming. lastPiece null means there is nothing to resume.
     * stoppedAt and breathUntil are wall-clock milliseconds.
     */
    private static String lastPiece;
    private static int lastAt;
    private static long stoppedAt;
    private static long breathUntil;
    /** The piece the radio started itself, so its ending can be noticed. */
    private static String playing;
    /** A newly learned piece to play next. */
    private static String fresh;

    private PianoRadio() {}

    private static String lastDrawn;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the radio acts once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        String session = PianoClient.radioPiece();

        // The radio's piece has ended: pause before the next one.
        if (playing != null && session == null) {
            playing = null;
            // A piece that ended on its own is not resumed.
            lastPiece = null;
            breathUntil = System.currentTimeMillis() + BREATH_MS;
        }

        if (!wanted(mc)) {
            if (session != null) {
                // Radio no longer wanted: remember where it stopped so it can
                // be resumed shortly.
                lastPiece = session;
                lastAt = PianoClient.radioAt();
                stoppedAt = System.currentTimeMillis();
                PianoClient.radioStop();
                // Clearing playing keeps this stop from being read as a natural ending next tick,
                // which would start a pause and clear lastPiece, losing the resume.
                playing = null;
            }
            return;
        }

        // A newly learned piece plays right away, unless a piece is locked.
        String locked = locked();
        // While a piece is locked, or the fresh piece is not yet known, fresh stays pending rather
        // than being dropped.
        if (fresh != null && locked == null && PianoSheetsClient.known(fresh)) {
            String now = fresh;
            fresh = null;
            if (session != null) {
                PianoClient.radioStop();
            }
            start(now, 0);
            return;
        }

        if (session != null && locked != null && !locked.equals(session)) {
            // The locked piece differs from the one playing: switch to it.
            PianoClient.radioStop();
            start(locked, 0);
            return;
        }
        if (session == null) {
            long now = System.currentTimeMillis();
            // A resume ignores the pause between pieces. It only applies within RESUME_MS, and
            // only if the lock, if any, is on the same piece.
            if (lastPiece != null
                    && PianoSheetsClient.known(lastPiece)
                    && now - stoppedAt < RESUME_MS
                    && (locked == null || locked.equals(lastPiece))) {
                PianoScore resumed = PianoScore.get(lastPiece);
                // Resumes only with more than 3 s left: for a 60,000 ms piece, lastAt must be
                // below 57,000.
                if (resumed != null && lastAt < resumed.length() - 3_000) {
                    start(lastPiece, Math.max(0, lastAt - REWIND_MS));
                    return;
                }
            }
            if (now < breathUntil) {
                return; // pause between pieces
            }
            String next = locked != null ? locked : draw();
            if (next != null) {
                start(next, 0);
            }
        }
        // While the radio plays, keep the vanilla music quiet.
        if (PianoClient.radioPiece() != null) {
            mc.m_91397_().m_120186_();
        }
    }

    /**
     * playing takes whatever PianoClient reports after the start. Clearing lastPiece prevents a
     * second resume of the same place.
     */
    private static void start(String piece, int from) {
        PianoClient.radioStart(piece, from);
        playing = PianoClient.radioPiece();
        lastPiece = null;
    }

    private static boolean wanted(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null
                || !player.m_6084_() || player.m_5833_()
                || !(player.m_21205_().m_41720_() instanceof DawnHymnItem)
                || !ClientPrefs.hymnMusic()) {
            return false;
        }
        // Not while seated at a piano, in the piano screen, or where other
        // music takes over.
        return !PianoClient.selfSeated()
                && !(mc.f_91080_ instanceof PianoScreen)
                && !DungeonDimensions.isDungeon(mc.f_91073_)
                && !EmberThroneMusic.active()
                && !GentlemanMusic.active()
                && !LanceMusic.playing();
    }

    /**
     * A later call replaces an earlier one, so only the latest learned piece is queued.
     */
    static void fresh(String id) {
        fresh = id;
    }

    /**
     * A preferred piece that is not known counts as no lock.
     */
    private static String locked() {
        String piece = ClientPrefs.hymnPiece();
        return PianoSheetsClient.known(piece) ? piece : null;
    }

    /**
     * Draws without replacement, so each known piece plays once per round before any repeats.
     * Returns null only when no piece is known.
     */
    private static String draw() {
        Set<String> known = PianoSheetsClient.knownIds();
        if (!known.equals(bagPieces)) {
            // The known set changed: drop forgotten pieces, add new ones and
            // reshuffle the bag.
            BAG.removeIf(id -> !known.contains(id));
            // Only pieces new to the known set are added, so pieces already drawn this round are
            // not put back.
            known.stream().filter(id -> !bagPieces.contains(id)).forEach(BAG::add);
            bagPieces = known;
            Collections.shuffle(BAG);
        }
        if (BAG.isEmpty()) {
            if (known.isEmpty()) {
                return null;
            }
            BAG.addAll(known);
            Collections.shuffle(BAG);
            // With a single piece the repeat cannot be avoided.
            if (BAG.size() > 1 && BAG.get(0).equals(lastDrawn)) {
                // Avoid repeating the last piece across a refill.
                Collections.swap(BAG, 0, BAG.size() - 1);
            }
        }
        lastDrawn = BAG.remove(0);
        return lastDrawn;
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        playing = null;
        lastPiece = null;
        fresh = null;
        breathUntil = 0;
        BAG.clear();
        bagPieces = Set.of();
        lastDrawn = null;
    }
}
