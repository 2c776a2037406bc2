package com.example.mymod.piano.client;

import com.example.mymod.client.SceneRefraction;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.piano.PianoBank;
import com.example.mymod.piano.PianoCharge;
import com.example.mymod.piano.PianoCharge.Kind;
import com.example.mymod.piano.PianoCharge.Point;
import com.example.mymod.piano.PianoPackets;
import com.example.mymod.piano.PianoSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of the charged note: the gather sound and stage cues, the arm poses while charging,
 * the release, the note's flight, and the burst it leaves behind.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoChargeClient {

    /** How long the pose takes to rise over the keyboard. */
    private static final float BLEND_IN = 4.0f;
    /** The pose lets go over this, so hands dropping away don't pop. */
    static final float RELEASE = 10.0f;
    static final int AFTER = 7;

    /** A charge in progress, keyed by player id in {@link #CHARGES}. */
    static final class Charge {
        /** Game time the gather began. */
        final long start;
        /**
         * 0 before the first stage, otherwise the reached kind's ordinal plus one; it only rises.
         */
        int stage;
        /**
         * Game time the latest stage was reached.
         */
        long stageAt;
        /** -1 while still held; the tick it was released at otherwise. The pose lets go over {@link #RELEASE}. */
        long released = -1;
        /**
         * The stage released at; null when abandoned or released too early.
         */
        Kind kind;
        SimpleSoundInstance gather;

        Charge(long start) { this.start = start; }
    }

    private PianoChargeClient() {}

    /** A note in flight, kept until it bursts or times out. */
    static final class Flight {
        /** The charger who shot it; flights are matched by performer and {@link #shot} together. */
        final int performer;
        final int shot;
        final Kind kind;
        final Vec3 origin;
        final Vec3 dir;
        /** Game time when the note was shot. */
        final float born;
        /** Where it came to rest after bursting, and when; null while still flying. */
        Vec3 stopped;
        /**
         * Ticks between the shot and the burst.
         */
        float stoppedAge;

        Flight(int performer, int shot, Kind kind, Vec3 origin, Vec3 dir, float born) {
            this.performer = performer; this.shot = shot; this.kind = kind;
            this.origin = origin; this.dir = dir; this.born = born;
        }

        /**
         * The argument is game time, not age; times before the shot clamp to zero and give the
         * origin.
         */
        Vec3 at(float age) {
            if (stopped != null) return stopped;
            Point p = PianoCharge.position(kind,
                    new Point(origin.f_82479_, origin.f_82480_, origin.f_82481_),
                    new Point(dir.f_82479_, dir.f_82480_, dir.f_82481_),
                    Math.max(0f, age - born));
            return new Vec3(p.x(), p.y(), p.z());
        }
    }

    /** A burst still playing out, for its follow-up rings. */
    record Burst(Kind kind, Vec3 at, float born, int hold, int[] notes) {}

    static final Map<Integer, Charge> CHARGES = new HashMap<>();
    static final List<Flight> FLIGHTS = new ArrayList<>();
    static final List<Burst> BURSTS = new ArrayList<>();

    /** Entities under a whole note's hold, and the game time each hold runs out at. */
    static final Map<Integer, Float> HELD = new HashMap<>();

    static boolean previewHeld;

    /** Client game time plus the partial tick, so lines don't step. */
    static float now(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // 0 while no level is loaded.
        return mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() + partialTick;
    }

    /** Whether {@code id} is charging right now and hasn't released yet. */
    static boolean charging(int id) {
        Charge c = CHARGES.get(id);
        // Released charges stay in the map while their pose fades, so presence alone does not mean
        // charging.
        return c != null && c.released < 0;
    }

    /**
     * Ends the local player's charge, either abandoning it or releasing it at the stage reached,
     * and tells the server which.
     */
    static void release(LocalPlayer p, long now, boolean abandon) {
        Charge c = CHARGES.get(p.m_19879_());
        if (c == null || c.released >= 0) return;
        // A null stage, from abandoning or releasing too early, makes end drop the charge at once
        // with no fade.
        end(p, c, now, abandon ? null : PianoCharge.stage(now - c.start));
        // Phase codes sent: 0 begin, 1 release, 2 abandon.
        ModMessages.sendToServer(new PianoPackets.Charge(abandon ? 2 : 1));
    }

    /**
     * Replaces any charge already stored for this player id.
     */
    static void begin(Player p, long now) {
        Charge c = new Charge(now);
        CHARGES.put(p.m_19879_(), c);
        Minecraft m = Minecraft.m_91087_();
        // The local player's own gather plays louder than other players'.
        c.gather = new SimpleSoundInstance(PianoSounds.GATHER.get(), SoundSource.PLAYERS,
                p == m.f_91074_ ? 0.8f : 0.6f, 1.0f, RandomSource.m_216327_(),
                p.m_20185_(), p.m_20188_(), p.m_20189_());
        m.m_91106_().m_120367_(c.gather);
        // Only the local player's gather is reported to the tap.
        if (PianoComboClient.sfxTap != null && p == m.f_91074_)
            PianoComboClient.sfxTap.accept("gather,0.8,1.0");
        if (p == m.f_91074_) ModMessages.sendToServer(new PianoPackets.Charge(0));
    }

    /** A charge beginning or ending, as reported by the server. */
    public static void heard(PianoPackets.ChargeHeard msg) {
        Minecraft m = Minecraft.m_91087_();
        if (m.f_91073_ == null) return;
        Entity e = m.f_91073_.m_6815_(msg.performer());
        long now = m.f_91073_.m_46467_();
        if (msg.phase() == 0) {
            // The server's echo of the local player's own begin is ignored.
            if (e instanceof Player p && p != m.f_91074_) begin(p, now);
            return; // the local player began their own charge already
        }
        Charge c = CHARGES.get(msg.performer());
        if (c == null || c.released >= 0) return;
        // Other players' stage is worked out from the local clock, counted from when their begin
        // was heard.
        if (e instanceof Player p && p != m.f_91074_) end(p, c, now, PianoCharge.stage(now - c.start));
        // The local player's own charge was ended by the server.
        else if (e == m.f_91074_) {
            stopGather(c);
            CHARGES.remove(msg.performer());
        }
    }

    private static void end(Player p, Charge c, long now, Kind kind) {
        Minecraft m = Minecraft.m_91087_();
        c.released = now;
        c.kind = kind;
        stopGather(c);
        // Abandoned or released before any stage: nothing is loosed.
        if (kind == null) {
            CHARGES.remove(p.m_19879_());
            return;
        }
        // The local player hears their own loose at eye height.
        if (p == m.f_91074_)
            sfx(p.m_20182_().m_82520_(0.0, p.m_20192_(), 0.0), PianoSounds.LOOSE.get(), "loose",
                    1.0f, kind == Kind.WHOLE ? 0.86f : 1.0f + 0.06f * kind.ordinal());
    }

    private static void stopGather(Charge c) {
        if (c.gather != null) Minecraft.m_91087_().m_91106_().m_120399_(c.gather);
        // The tap hears a gather stop for every charge, not only the local player's.
        if (PianoComboClient.sfxTap != null) PianoComboClient.sfxTap.accept("gather_stop,0,0");
        c.gather = null;
    }

    /** A note shot, as reported by the server. */
    public static void shot(PianoPackets.NoteShot msg) {
        Minecraft m = Minecraft.m_91087_();
        Kind kind = PianoCharge.kind(msg.kind());
        if (m.f_91073_ == null || kind == null) return;
        Vec3 origin = new Vec3(msg.x(), msg.y(), msg.z());
        FLIGHTS.add(new Flight(msg.performer(), msg.shot(), kind, origin,
                new Vec3(msg.dx(), msg.dy(), msg.dz()).m_82541_(), now(0f)));
        // The shooter already heard their loose on release; everyone else hears it here.
        if (m.f_91074_ == null || msg.performer() != m.f_91074_.m_19879_())
            sfx(origin, PianoSounds.LOOSE.get(), "loose_other", 0.85f,
                    kind == Kind.WHOLE ? 0.86f : 1.0f + 0.06f * kind.ordinal());
    }

    /** A note's burst, as reported by the server. */
    public static void burst(PianoPackets.NoteBurst msg) {
        Minecraft m = Minecraft.m_91087_();
        if (m.f_91073_ == null) return;
        // A flight is identified by its performer and shot number together.
        Flight landed = null;
        // If several flights match, the last one in the list is the one taken.
        for (Flight f : FLIGHTS) if (f.shot == msg.shot() && f.performer == msg.performer()) landed = f;
        float now = now(0f);
        Vec3 at = new Vec3(msg.x(), msg.y(), msg.z());
        if (msg.cancelled()) {
            // With no matching flight this removes nothing.
            FLIGHTS.remove(landed);
            // Cancelled: drop any holds it set.
            for (PianoPackets.Fermata f : msg.targets()) HELD.remove(f.entity());
            return;
        } else if (landed != null) {
            landed.stopped = at;                 // no unseen extra flight time behind a note at rest
            // Measured from born, so the tick handler counts its linger from the burst, not from
            // the shot.
            landed.stoppedAge = now - landed.born;
        }

        Kind kind = PianoCharge.kind(msg.kind());
        if (kind == null) return;
        Entity wielder = m.f_91073_.m_6815_(msg.performer());
        int[] voicing = PianoComboClient.chord(msg.performer()); // the burst answers in the performer's chord
        float loudness = PianoComboClient.loudness(msg.performer());
        int[] notes;

        if (kind == Kind.WHOLE) {
            notes = wholeChord(voicing);
            // Ticks to milliseconds at 50 each, so a 40-tick hold is 2000 ms.
            int hold = msg.hold() * 50;
            // Hold the radio for the fermata's length, ticks turned into milliseconds.
            if (msg.hold() > 0) PianoClient.holdRadio(msg.performer(), hold);
            float value = Math.min(0.95f, loudness + 0.3f);
            // Sustain each chord note through the hold.
            for (int n : notes) PianoClient.chorus(msg.performer(), n, value, msg.hold() / 20f + 1.6f);
            if (PianoComboClient.filmTap != null) PianoComboClient.filmTap.accept(notes, value);
            sfx(at, PianoSounds.FERMATA.get(), "fermata", 1.0f, 1.0f);
            PianoClient.duck(msg.performer(), 0.5f);
            SceneRefraction.ring(at, 7.0, 12, 0.8f);
        } else {
            // Quarter notes take arpeggio step 4; every other non-whole kind takes step 5.
            notes = new int[]{PianoComboClient.arpeggio(voicing, kind == Kind.QUARTER ? 4 : 5)};
            if (wielder instanceof Player p)
                PianoComboClient.note(p, notes, Math.min(0.9f, loudness + 0.22f), 1.8f);
            sfx(at, PianoSounds.BURST.get(), "burst", 0.8f,
                    kind == Kind.QUARTER ? 1.08f : 0.98f);
            SceneRefraction.ring(at, 2.6, 8, 0.45f);
        }
        // A burst is kept even when no matching flight was found.
        BURSTS.add(new Burst(kind, at, now, msg.hold(), notes));
        // Record when each target's hold runs out, keeping the later one.
        for (PianoPackets.Fermata f : msg.targets())
            HELD.merge(f.entity(), now + f.ticks(), Math::max);
    }

    /**
     * The whole note's chord: the top four notes of the voicing raised into the high register,
     * plus the lowest note dropped into the bass.
     */
    private static int[] wholeChord(int[] voicing) {
        // Expects at least one note in the voicing. The bass drops by octaves to 52 or below, then
        // climbs until playable, so 64 becomes 52.
        int low = voicing[0];
        while (low > 52) low -= 12;
        while (!PianoBank.playable(low)) low += 12;
        List<Integer> notes = new ArrayList<>();
        // At most four notes, taken from the top of the voicing downward.
        for (int i = 0; i < 4 && i < voicing.length; i++)
            notes.add(up(voicing[voicing.length - 1 - i]));
        notes.add(low);
        return notes.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int up(int midi) {
        // For example 60 becomes 72, and 100 falls back to 88 if that is playable.
        int n = midi;
        while (n < 72) n += 12; // raise into the high register, then down to a playable note
        while (n > 96 || !PianoBank.playable(n)) n -= 12;
        return n;
    }

    private static void sfx(Vec3 at, SoundEvent e, String tapName, float volume, float pitch) {
        Minecraft m = Minecraft.m_91087_();
        // Expects a loaded level; callers check for one first.
        m.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, e, SoundSource.PLAYERS, volume, pitch, false);
        // Names ending in "_other" play but are never reported to the tap.
        if (PianoComboClient.sfxTap != null && !tapName.endsWith("_other"))
            PianoComboClient.sfxTap.accept(tapName + "," + volume + "," + pitch);
    }

    /** Drops stale charges, plays stage cues, and ages flights, bursts and holds. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft m = Minecraft.m_91087_();
        // With no level loaded, all state is dropped.
        if (m.f_91073_ == null) { clear(); return; }
        long now = m.f_91073_.m_46467_();

        // ---- gathering ----

        Iterator<Map.Entry<Integer, Charge>> it = CHARGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Charge> en = it.next();
            Charge c = en.getValue();
            // A charge is dropped when its player is no longer loaded, twelve ticks after release,
            // or after 1200 ticks (a minute) still held.
            if (!(m.f_91073_.m_6815_(en.getKey()) instanceof Player p)
                    || (c.released >= 0 && now - c.released > 12f)
                    || (c.released < 0 && now - c.start > 1200)) {
                stopGather(c);
                it.remove();
                continue;
            }
            // Released charges only linger for the pose; they reach no more stages.
            if (c.released >= 0) continue;
            Kind k = PianoCharge.stage(now - c.start);
            // 0 means no stage reached yet.
            int stage = k == null ? 0 : k.ordinal() + 1;
            // Stages only move up, so each cue plays once.
            if (stage > c.stage) {
                c.stage = stage;
                c.stageAt = now;
                // Each new stage plays a note from the player's chord.
                int[] chord = PianoComboClient.chord(p.m_19879_());
                // Loudness times 0.8 plus 0.1 per stage, capped at 0.85; loudness 0.5 at stage 2
                // gives 0.6.
                float v = Math.min(0.85f, PianoComboClient.loudness(p.m_19879_()) * 0.8f + 0.1f * stage);
                // Stages 1, 2, 3 take arpeggio steps 1, 3, 5.
                PianoComboClient.note(p, new int[]{PianoComboClient.arpeggio(chord, stage * 2 - 1)}, v, 1.4f);
            }
        }

        // ---- the note's flight ----

        // A stopped flight lingers briefly; one still flying times out after its range.
        float nowF = now;
        // A burst note lingers two ticks past its stop; one still flying goes after range / speed
        // ticks plus 40 spare.
        FLIGHTS.removeIf(f -> f.stopped != null
                ? nowF - f.born - f.stoppedAge > 2f
                : nowF - f.born > f.kind.range / f.kind.speed + 40.0);

        // ---- the burst ----

        BURSTS.removeIf(b -> now - b.born() > b.hold() + 40.0f);
        for (Burst b : BURSTS) {
            if (b.kind() != Kind.WHOLE) continue;
            float age = now - b.born();
            // Ages here are whole ticks because born was taken with no partial tick, so each exact
            // match fires its ring once.
            if (age == 5f) SceneRefraction.ring(b.at(), 5.5, 10, 0.5f);
            if (age == 10f) SceneRefraction.ring(b.at(), 4.5, 9, 0.35f);
            if (b.hold() > 0 && age == b.hold()) SceneRefraction.ring(b.at(), 7.5, 10, 0.6f);
        }
        // Holds are kept ten ticks past their end.
        HELD.values().removeIf(t -> t + 10 < now);
    }

    // Charging slows movement and stops sprinting.
    @SubscribeEvent
    public static void slow(MovementInputUpdateEvent e) {
        if (!charging(e.getEntity().m_19879_())) return;
        // Both input components are scaled to 35%.
        e.getInput().f_108567_ *= 0.35f;
        e.getInput().f_108566_ *= 0.35f;
        e.getEntity().m_6858_(false);   // no sprinting while charging
    }

    /** Drops all charge, flight, burst and hold state when leaving the world. */
    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut e) { clear(); }

    private static void clear() {
        // Sounds are stopped directly here; the tap is not told.
        for (Charge c : CHARGES.values()) if (c.gather != null) Minecraft.m_91087_().m_91106_().m_120399_(c.gather);
        CHARGES.clear();
        FLIGHTS.clear();
        BURSTS.clear();
        HELD.clear();
    }

    // ---------------------------------------------------------------------------------------------------
    // The poses, and the curves behind them.
    // ---------------------------------------------------------------------------------------------------

    /** 0..1 toward the whole-note threshold, frozen at release. */
    static float progress(Charge c, float now) {
        float at = (c.released >= 0 ? c.released : now);
        // Half the whole-note threshold gives 0.5; later time past release changes nothing.
        return Mth.m_14036_((at - c.start) / (float) Kind.WHOLE.threshold, 0f, 1f);
    }

    /** How much of the pose is showing. */
    static float engaged(int id, float partialTick) {
        Charge c = CHARGES.get(id);
        return c == null ? 0f : weight(c, now(partialTick));
    }

    /**
     * Blends in as the charge starts, and away again after release, so the hands don't pop.
     */
    private static float weight(Charge c, float now) {
        float in = smooth((now - c.start) / BLEND_IN);
        if (c.released < 0) return in;
        // The fade starts three ticks after release and is complete at RELEASE ticks; the tick
        // handler drops the charge at twelve ticks, after the pose is already gone.
        return in * (1f - smooth((now - c.released - 3f) / (RELEASE - 3f)));
    }

    /**
     * Third-person pose values: each channel ramps and jitters up to the release, then eases to the
     * release pose.
     */
    private static float[] third(Charge c, float now) {
        float p = progress(c, now);
        // Jitter grows with the square of progress, so it is zero when the charge starts.
        float jitter = p * p * Mth.m_14031_(now * 2.1f);
        float[] gather = {86f + 1.5f * jitter, 12f + 16f * p, 2f, 34f + 22f * p, 0.5f + 0.15f * p, -2f - 4f * p};
        if (c.released < 0) return gather;
        float[] release = {90f, -4f, 0f, -25f, 1f, 10f};
        // The release pose is reached two ticks after release.
        float s = smooth((now - c.released) / 2f);
        float[] out = new float[6];
        for (int i = 0; i < 6; i++) out[i] = Mth.m_14179_(s, gather[i], release[i]);
        return out;
    }

    /** First-person offsets and rotations, easing to a forward release pose after release. */
    private static float[] first(Charge c, float now) {
        float p = progress(c, now);
        float jitter = p * p * Mth.m_14031_(now * 2.1f);
        float[] gather = {0.14f, -0.06f, 0.04f + 0.04f * p, -84f + 1.2f * jitter, -4f - 3f * p, 0f};
        if (c.released < 0) return gather;
        float[] release = {-0.28f, 0.12f, -0.32f, -78f, 8f, 0f};
        float s = smooth((now - c.released) / 2f);
        float[] out = new float[6];
        for (int i = 0; i < 6; i++) out[i] = Mth.m_14179_(s, gather[i], release[i]);
        return out;
    }

    /** Third-person arm pose for a charging player. */
    static void pose(HumanoidModel<?> model, LivingEntity living) {
        if (living instanceof Player p) {
            Charge c = CHARGES.get(living.m_19879_());
            if (c == null) return;
            float now = now(Minecraft.m_91087_().m_91296_());
            float w = weight(c, now);
            if (w <= 0) return;
            PianoComboClient.apply(model, p, third(c, now), w, -1.3f, 0.3f, 0.0f);
            return;
        }
    }

    /** Blends the main arm's angle toward the charge pose while charging. */
    public static float tilt(LivingEntity living, HumanoidArm arm, float vanilla) {
        // Only the main arm is bent; the other arm keeps its vanilla angle.
        if (!(living instanceof Player p) || arm != p.m_5737_()) return vanilla;
        Charge c = CHARGES.get(living.m_19879_());
        if (c == null) return vanilla;
        float now = now(Minecraft.m_91087_().m_91296_());
        float w = weight(c, now);
        // The third curve's values are degrees; the vanilla angle is radians.
        float toHold = (third(c, now)[0] + 25f - third(c, now)[2]) * 0.017453292f;
        // A weight of 0 leaves the vanilla angle untouched.
        return Mth.m_14179_(w, vanilla, toHold);
    }

    /** The first-person hand moved toward the keys, weighted by how much of the pose is showing. */
    static void firstPerson(PoseStack pose, Player p, float side, float partialTick) {
        Charge c = CHARGES.get(p.m_19879_());
        if (c == null) return;
        float now = now(partialTick);
        float w = weight(c, now);
        if (w <= 0) return;
        float[] d = first(c, now);
        // side mirrors the sideways offset and the two side rotations for a left-handed player.
        pose.m_252880_(side * d[0] * w, d[1] * w, d[2] * w);
        pose.m_252781_(Axis.f_252529_.m_252977_(d[3] * w));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * d[4] * w));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * d[5] * w));
    }

    /**
     * Where the flight line draws from: in front of the eyes, toward the main hand's side and a little
     * below. Closer in for the camera player in first person.
     */
    static Vec3 tip(Player p, float partialTick) {
        Minecraft m = Minecraft.m_91087_();
        Vec3 eye = p.m_20299_(partialTick);
        Vec3 look = p.m_20252_(partialTick);
        float yaw = p.m_5675_(partialTick) * 0.017453292f;
        // Horizontal unit vector at right angles to the facing yaw.
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        float side = p.m_5737_() == HumanoidArm.RIGHT ? 1f : -1f;
        // Only the camera entity, in first-person view, uses the closer point.
        if (p == m.m_91288_() && m.f_91066_.m_92176_().m_90612_()) {
            return eye.m_82549_(look.m_82490_(0.9)).m_82549_(right.m_82490_(0.2 * side)).m_82520_(0, -0.2, 0);
        }
        return eye.m_82549_(look.m_82490_(1.05)).m_82549_(right.m_82490_(0.3 * side)).m_82520_(0, -0.2, 0);
    }

    /** 3t^2-2t^3, clamped, so blends start and finish still instead of at constant rate. */
    static float smooth(float t) {
        float x = Mth.m_14036_(t, 0f, 1f);
        // For example t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
        return x * x * (3f - 2f * x);
    }
}
