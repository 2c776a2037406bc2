package com.example.mymod.piano.client;

import com.example.mymod.dragontongue.DragonChorale;
import com.example.mymod.dragontongue.DragonPackets;
import com.example.mymod.dragontongue.DragonSounds;
import com.example.mymod.dragontongue.DragonVerse;
import com.example.mymod.dragontongue.DragonWord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side show for a chorus cast: plays the chords on the piano synth and draws a circling
 * staff per voice, the struck notes on it, the fan in front of the caster and a glow over allies.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoChorusFx {

    // Seconds into the show at which the bloom flash starts.
    private static final float VERSE_SECONDS = 9.0f;
    /** How long an ended show lingers before it is removed, in nanos. */
    private static final long ECHO_NANOS = 1_500_000_000L;
    /** How long a struck note stays visible, in seconds. */
    private static final float NOTE_LIFE = 4.5f;

    private static final class Show {
        final int caster;
        final long start;
        final Vec3 at;
        final float yaw;
        final boolean overcast;
        final int voices;
        final float radius;

        int sung;                   // chords already handed to the synth
        long ended = -1;            // nanos when the end packet arrived; -1 while running
        final List<long[]> notes = new ArrayList<>(); // {voice, chord, sungAtNanos} — the trail left behind

        /**
         * Since sung is one below the chord now due, the next tick sings that chord at once, and
         * chords that passed before the packet arrived are never sung.
         */
        Show(DragonPackets.Chorus chorus, long now) {
            caster = chorus.casterId();
            start = chorus.start();
            at = new Vec3(chorus.x(), chorus.y(), chorus.z());
            yaw = chorus.yaw();
            overcast = chorus.overcast();
            voices = Math.min(chorus.voices().length, DragonChorale.voices());
            // Slightly inside the verse's radius; overcast wider still.
            radius = DragonVerse.ALL_HARMONY.radius * (overcast ? 1.5f : 1.0f) * 0.9f;
            // Resume the pace from where the verse stands; a show already underway does not restart.
            sung = DragonChorale.chordAt(now - start) - 1;
        }
    }

    private static final Map<Integer, Show> SHOWS = new HashMap<>();

    private PianoChorusFx() {}

    public static void accept(DragonPackets.Chorus chorus) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        if (chorus.kind() == 1) {
            Show show = SHOWS.get(chorus.casterId());
            // The start must match, so an end packet for an earlier cast by the same caster cannot
            // end the show that replaced it.
            if (show != null && show.start == chorus.start() && show.ended < 0) {
                show.ended = System.nanoTime();
            }
            return;
        }
        // Replaces any show already running for the same caster.
        Show show = new Show(chorus, now);
        SHOWS.put(chorus.casterId(), show);
        // Only a show that has just started plays its opening words.
        if (now - chorus.start() < 5) {
            Entity caster = mc.f_91073_.m_6815_(chorus.casterId());
            if (caster != null) {
                mc.f_91073_.m_7785_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_(),
                        DragonSounds.word(DragonWord.ALL), SoundSource.PLAYERS, 1.0f, 0.95f, false);
                mc.f_91073_.m_7785_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_(),
                        DragonSounds.word(DragonWord.HARMONY), SoundSource.PLAYERS, 1.1f, 1.0f, false);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SHOWS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Without a world no show can be timed, so all are dropped.
            SHOWS.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        Iterator<Show> it = SHOWS.values().iterator();
        while (it.hasNext()) {
            Show show = it.next();
            long age = now - show.start;
            // Dropped after 270 ticks, or once an ended show has lingered long enough.
            boolean dismiss = age > 270
                    || (show.ended > 0 && System.nanoTime() - show.ended > ECHO_NANOS);
            if (dismiss) {
                // Removing through the iterator keeps the walk over the map valid.
                it.remove();
                continue;
            }
            // An ended show stays in the map only so draw can fade it out.
            if (show.ended > 0) {
                continue; // ended show: let the visual fade, cast nothing more
            }
            int due = DragonChorale.chordAt(age);
            // Catches up on every chord missed since the last tick; a negative due sings nothing.
            while (due >= 0 && show.sung < due) {
                sing(show, ++show.sung);
            }
        }
    }

    private static void sing(Show show, int chord) {
        boolean triumphant = DragonChorale.last(chord);
        float velocity = DragonChorale.loudness(chord);
        // The closing chord rings on; the rest are held only briefly.
        float hold = triumphant ? 3.2f : 1.2f;
        long now = System.nanoTime();
        for (int v = 0; v < show.voices; v++) {
            if (!DragonChorale.sings(v, chord, show.voices)) {
                continue;
            }
            int note = DragonChorale.note(v, chord);
            // The main voice carries the line and is struck a fraction firmer than the harmony.
            PianoClient.chorus(show.caster, note, Math.min(1.0f, velocity + (v == 0 ? 0.12f : 0.0f)), hold);
            // An overcast cast doubles the main voice an octave above.
            if (show.overcast && v == 0) {
                PianoClient.chorus(show.caster, note + 12, velocity * 0.7f, hold);
            }
            // Only voices that sang leave a note here; draw and allies both read this trail.
            show.notes.add(new long[]{v, chord, now});
        }
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops every show so none carries over to the next session.
        SHOWS.clear();
    }

    // ---- drawing ------------------------------------------------------------------------------------

    static void draw(PianoLight.Pen pen, Vec3 cam, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (SHOWS.isEmpty() || mc.f_91073_ == null) {
            return;
        }
        long nanos = System.nanoTime();
        float now = mc.f_91073_.m_46467_() + pt;
        for (Show show : SHOWS.values()) {
            float t = (now - show.start) / 20.0f;
            // Fades out around 11.5 seconds in, or after the end packet arrives.
            float fold = 9 + 2.5f;
            // gone reaches 1 after 1.2 s, so hold is zero and nothing is drawn in the last 0.3 s
            // before tick removes the show at 1.5 s.
            float gone = show.ended > 0 ? Mth.m_14036_((nanos - show.ended) / 1_200_000_000f, 0.0f, 1.0f) : 0;
            // With fold at 11.5 the fade window runs from 10.3 s to 12.3 s, before tick drops the
            // show at 13.5 s (270 ticks).
            float hold = (1 - PianoInstrument.stage(t, fold - 1.2f, fold + 0.8f)) * (1 - gone);
            if (hold <= 0) {
                continue;
            }

            // A flash that starts at nine seconds and decays quickly.
            float bloom = t >= VERSE_SECONDS ? (float) Math.exp(-(t - VERSE_SECONDS) / 0.5f) : 0;
            float glint = PianoInstrument.stage(t, VERSE_SECONDS + 0.3f, fold + 0.6f);

            PianoLight.Frame frame = new PianoLight.Frame(show.at.f_82479_, show.at.f_82480_, show.at.f_82481_,
                    0.0f, 1.0f, cam);
            for (int v = 0; v < show.voices; v++) {
                // Entry is counted in chords 12 ticks apart: an entry of 2 starts this staff 1.2 s
                // into the show.
                float on = t - DragonChorale.entry(v) * 12 / 20.0f;
                if (on < 0) {
                    continue;
                }
                float grow = PianoInstrument.stage(on, 0f, 0.6f);
                // Falls in as it gathers.
                float radius = show.radius * (1 - 0.75f * glint);
                // HEIGHT has five entries, so show.voices must stay at five or fewer.
                float y = HEIGHT[v] * (1 - 0.4f * glint);
                // Turns slowly, alternate staves in opposite directions, starting from the caster's yaw.
                float spin = (v % 2 == 0 ? 1 : -1) * 0.12f * t + v * 1.3f + show.yaw * 0.017453292f;

                // The bloom lifts the staff from 0.3 to 0.9 of hold at nine seconds; it falls to
                // about 0.37 of that extra by 9.5 s.
                stave(pen, frame, radius, y, spin, grow, (0.3f + 0.6f * bloom) * hold);

                // The notes this voice has struck, left where the stave stood when they were sung.
                for (long[] note : show.notes) {
                    if (note[0] != v) {
                        continue;
                    }
                    float age = (nanos - note[2]) / 1e9f;
                    if (age > NOTE_LIFE) {
                        continue;
                    }
                    float noteT = note[1] * 12 / 20.0f;
                    float noteSpin = spin - (v % 2 == 0 ? 1 : -1) * 0.12f * noteT + show.yaw * 0f;
                    // Raised or lowered by the note's scale step against the voice's note in chord 8.
                    float lift = Mth.m_14036_(((float) PianoScroll.step(DragonChorale.note(v, (int) note[1]))
                            - PianoScroll.step(DragonChorale.note(v, 8))) * 0.03f, -0.12f, 0.12f);
                    float strike = (float) Math.exp(-age / 0.3f);
                    float fade = hold * (1 - PianoInstrument.stage(age, NOTE_LIFE * 0.5f, NOTE_LIFE));
                    // lift is clamped at four scale steps either way: three steps above chord 8
                    // raises the note 0.09, six steps only 0.12.
                    Vector3f a = at(frame, noteSpin, y + lift, radius);
                    // b sits 0.01 radians further along the circle than a, so each note is drawn
                    // as a short oval rather than a line.
                    Vector3f b = at(frame, noteSpin + 0.01f, y + lift, radius);
                    PianoLight.oval(pen, a, b, 3.0f + 1.2f * strike + 2.0f * bloom, 0.8f + 0.4f * strike, fade);
                }
            }

            // The fan, placed in front of the caster's facing.
            float spawn = PianoInstrument.stage(t, 0.2f, 1.4f);
            if (spawn > 0) {
                float span = show.overcast ? 3.2f : 2.4f;
                // The frame origin sits gap blocks behind the caster: 0.62 for span 2.4, 1.66 for
                // the overcast span of 3.2. The harp is drawn 1.3 * span ahead of that origin, so
                // the fan stays 2.5 blocks in front of the caster.
                float gap = 1.3f * span - 2.5f;
                double rad = Math.toRadians(show.yaw);
                PianoLight.Frame gaze = new PianoLight.Frame(show.at.f_82479_ + Math.sin(rad) * gap,
                        show.at.f_82480_, show.at.f_82481_ - Math.cos(rad) * gap, show.yaw, span, cam);
                PianoLight.fanAt(pen, gaze, show.caster, spawn, spawn, (0.9f + 0.8f * bloom) * hold, t);
            }

            // Marks nearby allies while the latest note is still fresh.
            allies(pen, cam, show, nanos, pt, hold);
        }
    }

    /** A glow above the caster and allied players inside the show's radius, just after a note is struck. */
    private static void allies(PianoLight.Pen pen, Vec3 cam, Show show, long nanos, float pt, float fade) {
        Minecraft mc = Minecraft.m_91087_();
        long last = -1;
        for (long[] note : show.notes) {
            last = Math.max(last, note[2]);
        }
        if (last < 0) {
            return;
        }
        // The glow follows the newest note only: it rises 0.6 blocks and fades out over one
        // second.
        float age = (nanos - last) / 1e9f;
        if (age > 1) {
            return;
        }
        // Dividing by 0.9 cancels the 0.9 from the constructor, so allies count within the full
        // verse radius (1.5 times wider when overcast), measured horizontally only.
        float near = show.radius / 0.9f;
        // mc.f_91073_ is not checked here; draw has already returned when it is null.
        for (Player ally : mc.f_91073_.m_6907_()) {
            Vec3 pos = ally.m_20318_(pt);
            double dx = pos.f_82479_ - show.at.f_82479_;
            double dz = pos.f_82481_ - show.at.f_82481_;
            if (dx * dx + dz * dz > near * near || ally.m_5833_()) {
                continue;
            }
            // Players other than the caster are kept only when m_5647_ is null or m_7307_ holds
            // against the local player.
            if (ally.m_19879_() != show.caster && ally.m_5647_() != null
                    && mc.f_91074_ != null && !ally.m_7307_(mc.f_91074_)) {
                continue;
            }
            Vector3f p = new Vector3f((float) (pos.f_82479_ - cam.f_82479_),
                    (float) (pos.f_82480_ + ally.m_20206_() + 0.2f + 0.6f * age - cam.f_82480_),
                    (float) (pos.f_82481_ - cam.f_82481_));
            PianoLight.oval(pen, p, new Vector3f(p).add(0.01f, 0, 0), 2.2f, 1.0f, fade * (1 - age));
        }
    }

    /** A five-line staff along a circle of {@code radius} at {@code y}, drawn up to the fraction {@code grow}. */
    private static void stave(PianoLight.Pen pen, PianoLight.Frame f, float radius, float y,
                              float spin, float grow, float fade) {
        int seg = 120;
        // At least one segment is drawn even when grow is 0; at grow 1 the 120 segments close the
        // circle.
        int upto = Math.max(1, Math.round(seg * grow));
        // Five close parallel lines, like a music staff.
        for (int dy = -2; dy <= 2; dy++) {
            // Lines are 0.06 apart, 0.24 from the bottom line to the top.
            float h = y + dy * 0.06f;
            Vector3f last = at(f, spin, h, radius);
            for (int i = 1; i <= upto; i++) {
                Vector3f next = at(f, spin + 6.2831855f * i / seg, h, radius);
                pen.line(last, next, 0.012f, 1.0f, 0.88f, 0.66f, fade, true);
                last = next;
            }
        }
    }

    private static Vector3f at(PianoLight.Frame f, float spin, float y, float radius) {
        return f.at(Mth.m_14031_(spin) * radius, y, Mth.m_14089_(spin) * radius);
    }

    /** Height of each voice's staff above the show's centre. */
    private static final float[] HEIGHT = {2.3f, 0.7f, 1.8f, 1.25f, 2.8f};
}
