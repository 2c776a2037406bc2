package com.example.mymod.piano.client;

import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.piano.DawnHymnItem;
import com.example.mymod.piano.PianoBank;
import com.example.mymod.piano.PianoCombo;
import com.example.mymod.piano.PianoConduct;
import com.example.mymod.piano.PianoPackets;
import com.example.mymod.piano.PianoScore;
import com.example.mymod.piano.PianoSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Left-click combo: each press while wielding the weapon starts the next move of the
 * combo, and presses made before the current move is ready are queued. The swing is
 * computed from the move and its age, so every client animates it the same way.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoComboClient {

    /** Ticks over which a new move blends in from the swing it interrupted. */
    private static final float BLEND = 2.5f;
    /** Ticks over which a swing eases back to rest once its move is over. */
    private static final float SETTLE = 5f;

    /**
     * One per performer, keyed by entity id. contacts is the index of the next contact to fire.
     */
    private static final class Active {
        final PianoCombo.Move move;
        final long start;
        int contacts;
        boolean lunged;
        /** Third-person pose of the swing this move interrupted, at handover. */
        final float[] fromThird;
        /** First-person pose, captured separately, it is another parameterisation. */
        final float[] fromFirst;

        Active(PianoCombo.Move move, long start, float[] fromThird, float[] fromFirst) {
            this.move = move;
            this.start = start;
            this.fromThird = fromThird;
            this.fromFirst = fromFirst;
        }
    }

    private static final Map<Integer, Active> ACTIVE = new HashMap<>();
    private static boolean attackHeld;
    /** A press arrived before the current move was ready; it fires once it is. */
    private static boolean kept;

    private PianoComboClient() {}

    // Game time plus the partial tick.

    private static float now(float partial) {
        // Without a level the time is 0, so ages computed from it are meaningless until one loads.
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() + partial;
    }

    // === Input ===

    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (!event.isAttack() || player == null || mc.f_91080_ != null || !wields(player)) return;
        if (player.m_6144_() && mc.f_91077_ != null
                && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) return; // sneaking at a block keeps the vanilla attack
        // Cancelled so the vanilla attack does not run while the combo owns the click.
        event.setCanceled(true);
        event.setSwingHand(false); // the combo animates the arm
        // attackHeld stays set until tick sees the key released, so holding the key fires one
        // press. During a charge the press is consumed with no effect.
        if (attackHeld || PianoChargeClient.charging(player.m_19879_())) return;
        attackHeld = true;
        press(player);
    }

    private static boolean wields(Player player) {
        return player.m_21205_().m_41720_() instanceof DawnHymnItem
                && PianoClient.seatOf(player.m_19879_()) == null && !player.m_6117_()
                && !player.m_5833_();
    }

    private static void press(LocalPlayer player) {
        long now = player.m_9236_().m_46467_();
        Active active = ACTIVE.get(player.m_19879_());
        // With no move running the age is taken as very large, so PianoCombo treats the previous
        // move as long finished and the press always starts a move.
        long since = active == null ? 4611686018427387903L : now - active.start;
        if (active != null && !PianoCombo.ready(active.move, since)) {
            // A press in the first two ticks of a move is dropped, not queued, so a single click
            // cannot fire two moves. Only one press is ever held.
            if (since >= 2) kept = true; // queue the press until the move is ready
            return;
        }
        begin(player, PianoCombo.next(active == null ? null : active.move, since), now);
    }

    private static void begin(Player player, PianoCombo.Move move, long now) {
        Active existing = ACTIVE.get(player.m_19879_());
        // Interrupting mid-swing: the new swing blends in from the current pose.
        float[] third = null;
        float[] first = null;
        // The outgoing pose is captured only while the old swing still shows. Otherwise both stay
        // null and the new move eases in from rest.
        if (existing != null && weight(existing, now) > 0f) {
            third = third(existing, now);
            first = first(existing, now);
        }
        // Replacing the entry also resets the contact index and the lunge for the new move.
        ACTIVE.put(player.m_19879_(), new Active(move, now, third, first));
        // Only the local player's own moves go to the server. Other performers are started from
        // packets.
        if (player == Minecraft.m_91087_().f_91074_) {
            ModMessages.sendToServer(new PianoPackets.Combo(move.ordinal()));
        }
    }

    /** Starts the heard move for its performer; an unknown move ends the swing. */
    public static void heard(PianoPackets.ComboHeard p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PianoCombo.Move move = PianoCombo.move(p.move());
        Entity entity = mc.f_91073_.m_6815_(p.performer());
        // An unknown move ends the swing even when the performer is not loaded on this client.
        if (move == null) {
            ACTIVE.remove(p.performer());
            return;
        }
        if (entity instanceof Player player) begin(player, move, mc.f_91073_.m_46467_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            ACTIVE.clear();
            return;
        }
        // A held preview counts as holding the attack.
        boolean held = mc.f_91066_.f_92096_.m_90857_() || PianoChargeClient.previewHeld;
        if (!held) attackHeld = false;
        long now = mc.f_91073_.m_46467_();
        Active own = ACTIVE.get(mc.f_91074_.m_19879_());
        // Stowing the weapon also drops a queued press, so it cannot fire when the weapon is drawn
        // again.
        if (own != null && !wields(mc.f_91074_)) { // put the weapon away mid-swing
            ACTIVE.remove(mc.f_91074_.m_19879_());
            own = null;
            kept = false;
        }
        // A running charge ends on release or when the weapon is no longer wielded;
        // holding the attack past the move's ready point starts one.
        if (PianoChargeClient.charging(mc.f_91074_.m_19879_())) {
            boolean keepsIt = wields(mc.f_91074_);
            // The charge ends on release or unwielding. The last argument tells release whether
            // the weapon was lost.
            if (!held || !keepsIt) PianoChargeClient.release(mc.f_91074_, now, !keepsIt);
        } else if (attackHeld && held && own != null && !kept && wields(mc.f_91074_)
                && now - own.start >= Math.max(own.move.ready, 7)) {
            PianoChargeClient.begin(mc.f_91074_, now);
        }
        // A queued press waits for any running charge to end.
        if (kept && own != null && PianoCombo.ready(own.move, now - own.start)
                && !PianoChargeClient.charging(mc.f_91074_.m_19879_())) {
            kept = false;
            begin(mc.f_91074_, PianoCombo.next(own.move, now - own.start), now);
        }
        Iterator<Map.Entry<Integer, Active>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Active> e = it.next();
            Active a = e.getValue();
            long age = now - a.start;
            Entity entity = mc.f_91073_.m_6815_(e.getKey());
            // Weight reaches zero at length + SETTLE, so two spare ticks keep the entry slightly
            // longer. Entries whose entity has left the level, or is not a player, are dropped at
            // once.
            if (!(entity instanceof Player player) || age > a.move.length + SETTLE + 2) {
                it.remove();
                continue;
            }
            // The contacts, and the lunge for the local player.
            PianoCombo.Contact[] contacts = a.move.contacts;
            // The lunge starts shortly before the first contact.
            if (player == mc.f_91074_ && !a.lunged && a.move.lunge > 0
                    && age >= Math.max(0, contacts[0].tick() - 2)) {
                a.lunged = true;
                // An airborne player never gets the lunge, because lunged was already set above.
                if (player.m_20096_()) {
                    Vec3 look = Vec3.m_82498_(0, player.m_146908_()).m_82490_(a.move.lunge);
                    // additive, so it keeps the player's current motion
                    player.m_20256_(player.m_20184_().m_82520_(look.f_82479_, 0, look.f_82481_));
                }
            }
            // A loop rather than an if, so contacts whose ticks were all passed in one late tick
            // still fire, each exactly once, and in order.
            while (a.contacts < contacts.length && age >= contacts[a.contacts].tick()) {
                contact(player, a.move, a.contacts++, now);
            }
        }
    }

    private static void contact(Player player, PianoCombo.Move move, int index, long now) {
        PianoCombo.Contact c = move.contacts[index];
        List<Vec3> struck = within(player, c);
        // The notes come from the chord the hymn is playing at this instant.
        int[] notes = chord(player.m_19879_());
        float h = loudness(player.m_19879_());
        // A miss plays softer than the hymn, a hit louder.
        float scale = struck.isEmpty() ? Math.max(0.2f, h * 0.75f) : Math.min(0.9f, h + 0.22f);
        int[] tone;

        // The cadence plays the top of the chord with a bass note under it.
        if (move == PianoCombo.Move.CADENCE) {
            List<Integer> voicing = new ArrayList<>();
            // Takes up to four notes from the top of the chord downward. With HOME, 66 rises to 78
            // and 63 to 75, if those keys are playable.
            for (int k = 0; k < 4 && k < notes.length; k++) {
                voicing.add(up(notes[notes.length - 1 - k], 0));
            }
            voicing.add(bass(notes[0]));
            tone = voicing.stream().mapToInt(Integer::intValue).toArray();
            float level = Math.min(0.95f, h + 0.3f);
            sfx(player, PianoSounds.PLANT.get(), "plant", 0.9f, 1);
            PianoClient.duck(player.m_19879_(), 0.45f);
            note(player, tone, level, 3.2f);
        } else {
            // Each contact steps through the chord, continuing across the move's contacts.
            int step = PianoCombo.firstNote(move) + index;
            tone = new int[]{ arpeggio(notes, step) };
            boolean thrust = c.shape() == PianoCombo.Shape.LINE;
            sfx(player, (thrust ? PianoSounds.THRUST : PianoSounds.CUT).get(),
                    thrust ? "thrust" : "cut", 0.55f, 0.94f + 0.05f * (step * 3 % 4));
            if (!struck.isEmpty()) {
                sfx(player, SoundEvents.f_12316_, "strong", 0.5f, 1.18f + 0.04f * (step % 3));
                sfx(player, PianoSounds.TING.get(), "ting", 0.3f, 0.96f + 0.03f * (step % 4));
                PianoClient.duck(player.m_19879_(), 0.35f);
            }
            note(player, tone, scale, 1.6f);
        }
        PianoComboFx.contact(player, move, index, now, struck, tone);
    }

    static void sfx(Player player, SoundEvent event, String forFilm, float volume, float pitch) {
        Minecraft.m_91087_().f_91073_.m_7785_(player.m_20185_(), player.m_20188_(), player.m_20189_(),
                event, SoundSource.PLAYERS, volume, pitch, false);
        // The tap receives the name, volume and pitch joined by commas.
        if (sfxTap != null) sfxTap.accept(forFilm + "," + volume + "," + pitch);
    }

    /** Plays the notes through the piano's voices, held for the hymn's beat grid. */
    static void note(Player player, int[] notes, float scale, float note) {
        int id = player.m_19879_();
        // While the hymn plays, a note that lands off the grid waits for the next grid point.
        PianoScore score = PianoClient.radioScore(id);
        int at = PianoClient.radioAt(id);
        int landsAt = score != null && at >= 0 ? PianoConduct.onGrid(score.beats, at) : at;
        if (score != null && at >= 0 && landsAt > at) {
            // The deadline is the wait to the grid point plus 60, scaled by a million into clock
            // units. A wait of 40 sets it 100,000,000 clock units ahead.
            DUE.add(new Due(id, landsAt, PianoClient.clock() + (landsAt - at + 60) * 1_000_000L,
                    notes, scale, note));
        } else {
            sound(id, notes, scale, note);
        }
    }

    private static void sound(int id, int[] notes, float scale, float note) {
        for (int n : notes) PianoClient.chorus(id, n, scale, note);
        if (filmTap != null) filmTap.accept(notes, scale);
    }

    // A strike held for the grid: the swing already ran, the note waits its beat.

    private record Due(int entity, int at, long until, int[] notes, float scale, float note) {}

    private static final List<Due> DUE = new ArrayList<>();

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // This runs on every render frame, not every game tick, so delayed notes land close to
        // their beat.
        if (event.phase != TickEvent.Phase.START || DUE.isEmpty()) return;
        long clock = PianoClient.clock();
        Iterator<Due> it = DUE.iterator();
        while (it.hasNext()) {
            Due d = it.next();
            int at = PianoClient.radioAt(d.entity);
            // A delayed note always sounds once, whichever of the three ends it.
            if (at < 0 || at >= d.at || clock >= d.until) { // beat reached, hymn stopped, or waited too long
                it.remove();
                sound(d.entity, d.notes, d.scale, d.note);
            }
        }
    }

    /** Centres of the living entities the contact reaches. */
    static List<Vec3> within(Player player, PianoCombo.Contact c) {
        List<Vec3> out = new ArrayList<>();
        Vec3 eye = player.m_146892_();
        // A coarse box around the eye. PianoCombo.reaches then does the exact test against each
        // entity's centre.
        AABB box = new AABB(eye, eye).m_82400_(c.reach() + 2.0);
        for (LivingEntity other : player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !e.m_5833_())) {
            // Aims at the middle of the entity's height, not its feet.
            Vec3 centre = other.m_20182_().m_82520_(0, other.m_20206_() / 2.0f, 0);
            Vec3 rel = centre.m_82546_(eye);
            if (PianoCombo.reaches(c, rel.f_82479_, rel.f_82480_, rel.f_82481_, other.m_20205_() / 2f,
                    other.m_20206_() / 2f, player.m_146908_(), player.m_146909_())) {
                out.add(centre);
            }
        }
        return out;
    }

    /** The hymn's loudness at this instant, 0..1, or a default when nothing plays. */
    static float loudness(int id) {
        PianoScore score = PianoClient.radioScore(id);
        int at = PianoClient.radioAt(id);
        if (score == null || at < 0) return 0.55f;
        // Beat velocity is on the 0..127 MIDI scale.
        return PianoConduct.loudness(score.beats, score.beatVelocity, at) / 127f;
    }

    private static final int[] HOME = {47, 59, 63, 66}; // B major, until the hymn says otherwise

    /** The chord the hymn is in, read at the instant the blade lands. */
    static int[] chord(int id) {
        PianoScore score = PianoClient.radioScore(id);
        int at = PianoClient.radioAt(id);
        if (score == null || at < 0 || score.size() == 0) return HOME;
        TreeSet<Integer> held = new TreeSet<>();
        int idx = -1;
        int lo = 0;
        int hi = score.size() - 1;
        // Last note that started at or before now.
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (score.start[mid] <= at) {
                idx = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        // Binary search and this scan both need score.start sorted ascending. Notes that started
        // 6000 or more units before now are not examined.
        for (int i = idx; i >= 0 && at - score.start[i] < 6000; i--) {
            if (score.end[i] > at) held.add((int) score.midi[i]);
        }
        // During a rest, fill up from the most recent notes.
        for (int i = idx; i >= 0 && held.size() < 3 && idx - i < 4; i--) {
            held.add((int) score.midi[i]);
        }
        return held.isEmpty() ? HOME : held.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The index-th pitch class of the chord, placed in the upper playable register. */
    static int arpeggio(int[] chord, int index) {
        int[] voiced = chord.clone();
        List<Integer> classes = new ArrayList<>();
        for (int n : voiced) if (!classes.contains(Math.floorMod(n, 12))) classes.add(Math.floorMod(n, 12));
        int pc = classes.get(index % classes.size());
        // The pitch class goes into 72..83, one octave higher once the index has run past every
        // class. With HOME the classes are [11, 3, 6], so index 1 gives 75 and index 4 gives 87,
        // before the playable check.
        return up(72 + Math.floorMod(pc - 72, 12) + 12 * Math.min(1, index / classes.size()), 0);
    }

    private static int up(int note, int top) {
        while (note < 72) note += 12;
        while (note > 96 || !PianoBank.playable(note)) note -= 12;
        return note;
    }

    private static int bass(int note) {
        while (note > 52) note -= 12;
        while (!PianoBank.playable(note)) note += 12;
        return note;
    }

    // === Animation ===

    /** How strongly the move holds the pose, from its start until it has settled. */
    private static float weight(Active a, float now) {
        float age = now - a.start;
        if (age < 0) return 0;
        // Eases in only when no swing was interrupted, and eases out after the move.
        float in = a.fromThird != null ? 1 : smooth(age / 2.0f);
        // Fades out over SETTLE ticks after the move ends and is zero from length + SETTLE onward.
        float out = age <= a.move.length ? 1 : 1 - smooth((age - a.move.length) / SETTLE);
        return in * out;
    }

    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0, 1);
        // Smoothstep, 3t² − 2t³, clamped so that t = 0.5 gives 0.5 and it stays flat at both ends.
        return t * t * (3 - 2 * t);
    }

    static float engaged(int entity, float partial) {
        float charge = PianoChargeClient.engaged(entity, partial);
        Active a = ACTIVE.get(entity);
        if (a == null) return charge;
        // The arm counts as engaged by whichever is stronger, the charge or the move.
        return Math.max(charge, weight(a, now(partial)));
    }

    // === Pose ===

    // Choreography angles are in degrees.

    /** Third-person pose, blended in from the interrupted swing's pose. */
    private static float[] third(Active a, float now) {
        float t = Math.max(0, now - a.start);
        float[] raw = PianoComboChoreo.third(a.move, t);
        if (a.fromThird != null && t < BLEND) {
            float weight = smooth(t / BLEND);
            for (int i = 0; i < raw.length; i++) {
                raw[i] = Mth.m_14179_(weight, a.fromThird[i], raw[i]);
            }
        }
        return raw;
    }

    // First person has its own parameterisation and its own blend.
    private static float[] first(Active a, float now) {
        float t = Math.max(0, now - a.start);
        float[] raw = PianoComboChoreo.first(a.move, t);
        // Java's % keeps the sign, so this yaw stays within -360..360.
        raw[5] %= 360;
        if (a.fromFirst != null && t < BLEND) {
            float weight = smooth(t / BLEND);
            for (int i = 0; i < raw.length; i++) {
                raw[i] = i >= 3 ? Mth.m_14189_(weight, a.fromFirst[i], raw[i]) // rotations wrap
                        : Mth.m_14179_(weight, a.fromFirst[i], raw[i]);
            }
        }
        return raw;
    }

    static void pose(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        Active a = ACTIVE.get(entity.m_19879_());
        if (a == null) return;
        float now = now(Minecraft.m_91087_().m_91296_());
        float weight = weight(a, now);
        if (weight <= 0) return;
        apply(model, player, third(a, now), weight, -2.45f, 0f, -0.55f);
    }

    /** Poses the arms, legs and body from a third-person frame, blended by weight. */
    static void apply(HumanoidModel<?> model, Player player, float[] r, float weight,
                      float offPitch, float offYaw, float offRoll) {
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        float side = right ? 1 : -1;
        ModelPart main = right ? model.f_102811_ : model.f_102812_;
        ModelPart off = right ? model.f_102812_ : model.f_102811_;
        ModelPart lead = right ? model.f_102813_ : model.f_102814_;
        ModelPart trail = right ? model.f_102814_ : model.f_102813_;
        // Degrees to radians. A 30° twist at full weight turns the body by about 0.524.
        float twist = side * r[3] * 0.017453292f * weight;
        // Added rather than assigned, so it builds on the body yaw already set for this frame.
        model.f_102810_.f_104204_ += twist;
        // Keep the shoulders attached to the twisted body.
        model.f_102811_.f_104202_ = Mth.m_14031_(model.f_102810_.f_104204_) * 5.0f;
        model.f_102811_.f_104200_ = -Mth.m_14089_(model.f_102810_.f_104204_) * 5.0f;
        model.f_102812_.f_104202_ = -Mth.m_14031_(model.f_102810_.f_104204_) * 5.0f;
        model.f_102812_.f_104200_ = Mth.m_14089_(model.f_102810_.f_104204_) * 5.0f;
        main.f_104203_ = Mth.m_14179_(weight, main.f_104203_, -r[0] * 0.017453292f);
        // The sword arm's yaw carries the body twist so it turns with the torso.
        main.f_104204_ = Mth.m_14179_(weight, main.f_104204_, side * r[1] * 0.017453292f + model.f_102810_.f_104204_);
        main.f_104205_ = Mth.m_14179_(weight, main.f_104205_, side * 0.05f);
        off.f_104203_ = Mth.m_14179_(weight, off.f_104203_, offPitch);
        off.f_104204_ = Mth.m_14179_(weight, off.f_104204_, model.f_102810_.f_104204_ + side * offYaw);
        off.f_104205_ = Mth.m_14179_(weight, off.f_104205_, side * offRoll);
        // r[4] only scales how far the legs move toward the fixed lunge stance.
        float stance = r[4] * weight;
        lead.f_104203_ = Mth.m_14179_(stance, lead.f_104203_, -0.55f);
        trail.f_104203_ = Mth.m_14179_(stance, trail.f_104203_, 0.4f);
        model.f_102810_.f_104203_ += r[5] * 0.017453292f * weight;
    }

    /** Tilt of the sword arm while a move holds it. */
    public static float tilt(LivingEntity entity, HumanoidArm dominant, float base) {
        if (!(entity instanceof Player player) || dominant != player.m_5737_()) return base;
        Active a = ACTIVE.get(entity.m_19879_());
        if (a == null) return base;
        float now = now(Minecraft.m_91087_().m_91296_());
        float weight = weight(a, now);
        if (weight <= 0) return base;
        float[] third = third(a, now);
        float neutral = 25;
        // Pitch plus a 25° neutral minus r[2], turned into radians.
        return Mth.m_14179_(weight, base, (third[0] + neutral - third[2]) * 0.017453292f);
    }

    static void firstPerson(PoseStack pose, Player player, float arm, float partial) {
        Active a = ACTIVE.get(player.m_19879_());
        if (a == null) return;
        float now = now(partial);
        float weight = weight(a, now);
        if (weight <= 0) return;
        float[] r = first(a, now);
        // arm mirrors the sideways offset, yaw and roll for either hand.
        pose.m_252880_(arm * r[0] * weight, r[1] * weight, r[2] * weight);
        pose.m_252781_(Axis.f_252529_.m_252977_(r[3] * weight));
        pose.m_252781_(Axis.f_252436_.m_252977_(arm * r[4] * weight));
        pose.m_252781_(Axis.f_252403_.m_252977_(arm * r[5] * weight));
    }

    /** Spins the whole player model during the triple. */
    @SubscribeEvent
    public static void spin(RenderPlayerEvent.Pre event) {
        Active a = ACTIVE.get(event.getEntity().m_19879_());
        if (a == null || a.move != PianoCombo.Move.TRIPLE) return;
        float spin = PianoComboChoreo.spin(a.move, now(event.getPartialTick()) - a.start);
        if (spin == 0) return;
        PoseStack pose = event.getPoseStack();
        // The spin is applied only when EntityRenderScope.savePose accepts the stack.
        if (!EntityRenderScope.savePose(pose)) return;
        boolean right = event.getEntity().m_5737_() == HumanoidArm.RIGHT;
        // Mirrored for a left-handed player, so the spin leads with the sword arm.
        pose.m_252781_(Axis.f_252436_.m_252977_(right ? -spin : spin));
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears all per-world state, so no swing, delayed note or queued press outlives the
        // connection.
        ACTIVE.clear();
        DUE.clear();
        kept = false;
    }

    /** Simulates an attack press for the local player. */
    static void previewPress() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The same one-press-per-hold guard as a real attack.
        if (player == null || attackHeld) return;
        attackHeld = true;
        press(player);
    }

    // Optional observers of the notes and sound effects played.
    static BiConsumer<int[], Float> filmTap;
    static Consumer<String> sfxTap;
}
