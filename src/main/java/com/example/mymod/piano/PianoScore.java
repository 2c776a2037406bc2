/*
 * Loads piano pieces from JSON resources on the classpath. ids() reads an index file once and
 * caches the result, and get(id) parses a piece only when its id appears in that index, keeping
 * each parsed piece in a concurrent map. A piece stores its notes as parallel arrays indexed by
 * note number, plus beat positions, per-beat velocities and bar starts, all filled in the
 * constructor.
 */
package com.example.mymod.piano;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * One piece: title and notes loaded from /data/fantasyweapons/piano/<id>.json.
 */
public final class PianoScore {

    /**
     * Every resource is found as ROOT + name + ".json", and the id list itself comes from "index".
     */
    private static final String ROOT = "/data/fantasyweapons/piano/";
    private static final Gson GSON = new Gson();
    /**
     * Holds only pieces that parsed successfully.
     */
    private static final Map<String, PianoScore> CACHE = new ConcurrentHashMap<>();
    /**
     * volatile makes a finished list visible to other threads; two threads may both build it, but
     * the later write holds the same contents.
     */
    private static volatile List<String> ids;

    public final String id;
    public final String title;

    // per-note data, all arrays indexed alike
    public final int[] start;
    public final int[] end;
    public final byte[] midi;
    public final byte[] velocity;
    /** Hand per note. */
    public final byte[] hand;

    /** Beat positions and velocity per beat. */
    public final int[] beats;
    public final byte[] beatVelocity;
    /** Beats per bar, 4 when not given. */
    public final int beatsPerBar;
    /** Index of the first beat of each bar. */
    public final int[] bars;

    /** Tonic pitch class, C at zero. */
    public final int tonic;

    private PianoScore(String id, JsonObject json) {
        this.id = id;
        this.title = json.has("title") ? json.get("title").getAsString() : id;

        // Each note is a five-element array ordered start, midi, velocity, end, hand, which
        // differs from the field order here; a missing "notes" array throws, and get catches that.
        JsonArray notes = json.getAsJsonArray("notes");
        int len = notes.size();
        start = new int[len];
        end = new int[len];
        midi = new byte[len];
        velocity = new byte[len];
        hand = new byte[len];
        for (int i = 0; i < len; i++) {
            JsonArray n = notes.get(i).getAsJsonArray();
            start[i] = n.get(0).getAsInt();
            // The byte casts wrap values outside -128..127, so 200 becomes -56.
            midi[i] = (byte) n.get(1).getAsInt();
            velocity[i] = (byte) n.get(2).getAsInt();
            end[i] = n.get(3).getAsInt();
            hand[i] = (byte) n.get(4).getAsInt();
        }

        // The beats and velocity arrays are read separately and their lengths are not checked
        // against each other.
        JsonArray b = json.getAsJsonArray("beats");
        beats = new int[b.size()];
        for (int i = 0; i < beats.length; i++) beats[i] = b.get(i).getAsInt();
        JsonArray v = json.getAsJsonArray("velocity");
        beatVelocity = new byte[v.size()];
        for (int i = 0; i < beatVelocity.length; i++) beatVelocity[i] = (byte) v.get(i).getAsInt();

        beatsPerBar = json.has("beats_per_bar") ? json.get("beats_per_bar").getAsInt() : 4;
        if (json.has("bars")) {
            JsonArray bp = json.getAsJsonArray("bars");
            bars = new int[bp.size()];
            for (int i = 0; i < bars.length; i++) bars[i] = bp.get(i).getAsInt();
        } else {
            // without explicit bars, every beatsPerBar-th beat starts a bar
            int perBar = Math.max(1, beatsPerBar);
            // The count is ceil((beats - 1) / perBar): 9 beats at 4 per bar gives (8 + 3) / 4 = 2,
            // so bars {0, 4}; 10 beats gives 3, so {0, 4, 8}. With 0 beats and perBar 1 the
            // expression is -1 and the max clamps it to 0.
            bars = new int[Math.max(0, (beats.length - 1 + perBar - 1) / perBar)];
            for (int i = 0; i < bars.length; i++) bars[i] = i * perBar;
        }

        // floorMod keeps the value in 0..11, so -1 becomes 11 and 14 becomes 2.
        this.tonic = json.has("tonic") ? Math.floorMod(json.get("tonic").getAsInt(), 12) : 0;
    }

    public Component name() {
        // The key is built from the id, and the JSON title (or the id, when there is no title) is
        // passed with it.
        return Component.m_264568_(
                "piano.fantasyweapons.piece." + id, title);
    }

    /**
     * Composer label, or null when there is no translation for it.
     */
    public Component composer() {
        String key = "piano.fantasyweapons.piece." + id + ".composer";
        return Language.m_128107_().m_6722_(key)
                ? Component.m_237115_(key) : null;
    }

    public int size() { return start.length; }

    public int length() {
        // Takes the largest end over all notes rather than the last note's end; a piece with no
        // notes has length 0.
        int tail = 0;
        for (int e : end) tail = Math.max(tail, e);
        return tail;
    }

    /**
     * Consults only the index, not whether the file is present.
     */
    public static boolean exists(String id) { return ids().contains(id); }

    /** Whether a score file exists for the id. */
    static boolean hasScoreFile(String id) {
        // Checks the resource directly, so an id can have a file here while exists still returns
        // false.
        return PianoScore.class.getResource(ROOT + id + ".json") != null;
    }

    public static List<String> ids() {
        List<String> s = ids;
        if (s == null) {
            List<String> all = new ArrayList<>();
            // open returns null when the index is missing; try-with-resources skips closing a null
            // resource, and the list stays empty.
            try (Reader r = open("index")) {
                if (r != null) for (JsonElement e : GSON.fromJson(r, JsonArray.class)) {
                    all.add(e.getAsString());
                }
            } catch (Exception ignored) {}
            ids = s = Collections.unmodifiableList(all);
        }
        return s;
    }

    public static PianoScore get(String id) {
        if (!exists(id)) return null;
        // When the loader returns null, no mapping is stored, so a missing or unreadable piece is
        // attempted again on the next call.
        return CACHE.computeIfAbsent(id, name -> {
            try (Reader r = open(name)) {
                return r == null ? null : new PianoScore(name, GSON.fromJson(r, JsonObject.class));
            } catch (Exception e) {
                return null; // unreadable piece
            }
        });
    }

    /**
     * The caller owns the returned reader and must close it; null means no such resource.
     */
    private static Reader open(String name) {
        InputStream in = PianoScore.class.getResourceAsStream(ROOT + name + ".json");
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
