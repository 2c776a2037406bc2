/*
 * Runs the client side of dragon-tongue casting, from mouse input to the sounds and effects shown.
 * While the throat item is held, the use key opens a writing session. Mouse deltas go through the
 * flick wheel to fill the object, command and manner words in that order, attack undoes the last
 * stage, and releasing use sends a Speak packet. Server packets update the static state here and
 * schedule effects and sounds. The end-of-tick handler plays those sounds from the VOICES and
 * PLACED queues once the level's tick reaches them. world() resets the state when the level
 * instance changes, and tick() resets it when the connection changes.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.dragontongue.DragonHearPackets;
import com.example.mymod.dragontongue.DragonInscription;
import com.example.mymod.dragontongue.DragonLexicon;
import com.example.mymod.dragontongue.DragonManner;
import com.example.mymod.dragontongue.DragonOrder;
import com.example.mymod.dragontongue.DragonPackets;
import com.example.mymod.dragontongue.DragonSentence;
import com.example.mymod.dragontongue.DragonSeries;
import com.example.mymod.dragontongue.DragonSounds;
import com.example.mymod.dragontongue.DragonVerse;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.FlickWheel;
import com.example.mymod.dragontongue.HeartScar;
import com.example.mymod.dragontongue.Hoarseness;
import com.example.mymod.dragontongue.SorachThroatItem;
import com.example.mymod.dragontongue.remains.DragonRemains;
import com.example.mymod.dragontongue.remains.RemainsRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of the casting session: the flick wheel that writes a word while the
 * use key is held, the voices and placed sounds queued per tick, and the effects of
 * spoken words, orders and wards sent by the server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonCastClient {
    private DragonCastClient() {}

    /**
     * One shared wheel turns mouse deltas into slot indices. It is reset on open and after every
     * attack undo, so partial motion does not carry over.
     */
    private static final FlickWheel WHEEL = new FlickWheel();
    /**
     * True between open() and close(). tick() watches the use key, the held item and any screen in
     * order to end it.
     */
    private static boolean writing;
    /** Attack acts once per click; a held button does not walk through the stages. */
    private static boolean attackDown;
    /**
     * The session's words in stage order. flick() picks the next stage by finding the first of
     * these that is still null.
     */
    @Nullable private static DragonWord object, command, manner;
    /**
     * Millisecond stamps from ms() that view() turns into ages for the UI. Only closedAt starts
     * far in the past, so before any session the closed age is huge rather than small.
     */
    private static double objectAt, commandAt, mannerAt, openedAt, closedAt = -1_000_000_000;
    private static double deniedAt = -1_000_000_000;
    /**
     * The last slot a flick landed on without producing a word. open() resets it to -1, meaning
     * none.
     */
    private static int deniedSlot = -1;
    /**
     * Copies of the session's words taken in close(), so the view keeps showing the finished
     * session. lastSaid records whether that close sent a Speak packet.
     */
    @Nullable private static DragonWord lastObject, lastCommand, lastManner;
    private static boolean lastSaid;
    /**
     * Values from the last Throat packet. hoarseness() passes them, together with the current
     * level tick, to Hoarseness.at.
     */
    private static float hoarse;
    private static long spoke;
    /**
     * Identity markers that tick() and world() compare by reference to notice a new connection or
     * level.
     */
    private static Object connection, world;
    /**
     * The local caster's latest hearing state. While it is fresh, hearing() blocks the use key
     * from opening a session.
     */
    private static DragonHearPackets.State hearing;

    /**
     * A sound played at an entity's position as read when its tick arrives. If the entity is no
     * longer in the level at that point, the voice is dropped.
     */
    private record Voice(int entityId, SoundEvent sound, long at, float volume, float pitch) {}
    /** A sound played at a fixed position once its tick arrives. */
    private record Placed(Vec3 at, SoundEvent sound, long when, float volume, float pitch, boolean whole) {}
    /**
     * Pending sounds that tick() scans every client tick. Each entry is removed when it plays, so
     * it plays at most once.
     */
    private static final List<Voice> VOICES = new ArrayList<>();
    private static final List<Placed> PLACED = new ArrayList<>();

    /**
     * Monotonic time in milliseconds from System.nanoTime, used for UI timing apart from the game
     * tick.
     */
    static double ms() { return System.nanoTime() / 1_000_000.0; }

    /**
     * Gates all input takeover: a local player must exist, must fail the m_5833_ check, and must
     * hold a stack whose item is a SorachThroatItem.
     */
    public static boolean holding() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && !p.m_5833_() && p.m_21205_().m_41720_() instanceof SorachThroatItem;
    }

    public static boolean writing() {
        return writing;
    }

    /** Tells the staff pose that the local player just flicked. */
    private static void flickedHere() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null) DragonStaffPose.flicked(me.m_19879_());
    }

    /**
     * Snapshot handed to the UI. Ages are milliseconds since the matching stamps. The words come
     * from the live session while writing and from the last closed session afterwards.
     */
    record View(boolean writing, @Nullable DragonWord object, @Nullable DragonWord command,
                @Nullable DragonWord manner,
                double objectAge, double commandAge, double mannerAge,
                double openAge, double closedAge, boolean said, double nibX, double nibY,
                int deniedSlot, double deniedAge,
                float hoarse) {
        /** Whether the words written so far form something that can be spoken. */
        boolean answered() {
            // With no object written yet there is nothing to refuse, so this answers true.
            // Otherwise answers() decides.
            return object == null || DragonCastClient.answers(object, command, manner);
        }
    }

    /** An order held by a bearer, as last reported by the server; free orders reserve nothing. */
    record Held(DragonOrder order, int energy, int bearerId, boolean free) {}

    /**
     * Orders the server last reported for this player. Each Orders packet replaces the whole list,
     * and a new connection empties it.
     */
    private static List<Held> orders = List.of();

    /**
     * Orders lent to the player. accept(Lent) always marks them free, and world() empties the
     * list.
     */
    private static List<Held> lent = List.of();

    static List<Held> lent() { return lent; }

    public static void accept(DragonPackets.Lent lent) {
        // Walks only as far as the shortest of the three parallel arrays and skips unknown order
        // ids.
        List<Held> kept = new ArrayList<>();
        for (int i = 0; i < lent.orders().length && i < lent.energy().length
                && i < lent.owners().length; i++) {
            DragonOrder order = DragonOrder.byId(lent.orders()[i]);
            if (order != null) {
                kept.add(new Held(order, lent.energy()[i], lent.owners()[i], true));
            }
        }
        DragonCastClient.lent = kept;
    }

    static List<Held> orders() { return orders; }

    /** Total reserve taken by the orders that are not free. */
    static int reserve() {
        // Recomputes held() for each non-free order, so the total follows the remains worn now
        // rather than those worn when the orders arrived.
        int reserve = 0;
        for (Held held : orders) if (!held.free) reserve += held(held.order);
        return reserve;
    }

    /** The reserve one order costs, given the remains the local player wears. */
    static int held(DragonOrder order) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // With no local player, 0 is passed as the worn remains.
        return RemainsRules.cost(p == null ? 0 : DragonRemains.worn(p), order.reserve);
    }

    /** Whether an object and command name a sentence or order, or answer the open verse. */
    static boolean nameable(DragonWord object, DragonWord command) {
        // Without an open verse, a non-closer command is nameable if it forms a sentence or an
        // order. With a verse open, or for a closer, it must answer with no manner.
        if (DragonVerseFx.own() == null && command.kind != DragonWord.Kind.CLOSER)
            return DragonSentence.of(object, command) != null || DragonOrder.of(object, command) != null;
        return answers(object, command, null);
    }

    /**
     * Set by an Engrave flick after all three stages are written, and sent with Speak. open()
     * clears it, and so does the first attack undo.
     */
    private static boolean engrave;
    /** The scar's cut words as sent by the server, each encoded as one number. */
    private static long[] scarCuts = new long[0];
    /**
     * Bit i set means scar slot i is still.
     */
    private static int scarStillBits;

    static boolean engraving() { return engrave; }

    /** Whether the local player wears the full set of remains. */
    public static boolean whole() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        return me != null && DragonRemains.full(me);
    }

    /**
     * Never less than 1, so scarStill() checks at least bit 0 even before any cuts arrive.
     */
    static int scars() { return Math.max(1, scarCuts.length); }

    @Nullable static DragonWord[] scar(int i) {
        // Out-of-range indices give null instead of throwing, which matters because scars()
        // reports 1 when no cuts exist.
        return i >= 0 && i < scarCuts.length ? HeartScar.decode(scarCuts[i]) : null;
    }

    static boolean scarStill(int i) {
        // Shifts, then masks the lowest bit. For bits 0b101, slots 0 and 2 are still and slot 1 is
        // not.
        return (scarStillBits >> i & 1) != 0;
    }

    /** Whether every scar slot is still. */
    static boolean scarStill() {
        // Stops at the first slot that is not still. With no cuts, only bit 0 decides.
        for (int i = 0; i < scars(); i++) if (!scarStill(i)) return false;
        return true;
    }

    /** The closer the given slot offers for the open verse, or null when it is not available. */
    @Nullable
    static DragonWord closerAt(int slot) {
        // Filters in order: a verse must be open and the slot must map to a closer for its object.
        // Special closers must also be known on this server, and RESTORE also needs the full
        // remains.
        DragonVerseFx.Own own = DragonVerseFx.own();
        DragonWord w = own == null ? null : DragonWord.closer(own.object(), slot);
        if (w == null) return null;
        if (w.special() && !DragonSeries.knowsHere(w)) return null;
        if (w == DragonWord.RESTORE && !whole()) return null;
        return w;
    }

    /** Forgets what this server taught when logging out. */
    @SubscribeEvent
    public static void left(ClientPlayerNetworkEvent.LoggingOut ev) {
        // Resets what this server taught, so the next server starts from nothing known. The
        // lexicon gets a fresh five-entry array.
        DragonSeries.wholeHere = false;
        DragonSeries.knownHere = 0;
        DragonLexicon.here = new long[5];
        DragonLexicon.toldHere = false;
        DragonStaffPose.clear();
    }

    public static void accept(DragonPackets.Scar s) {
        // Replaces both fields together, so the indices in the cuts and the still bits stay
        // aligned.
        scarCuts = s.cut();
        scarStillBits = s.still();
    }

    /** Asks the server to cast the scar when no screen is open and the player is whole.
     *  Answers whether it fired. */
    public static boolean legendKey() {
        Minecraft mc = Minecraft.m_91087_();
        // Refuses when there is no player, when any screen is open, while m_91104_ holds, or when
        // the player lacks the full remains.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91104_() || !whole()) return false;
        ModMessages.sendToServer(new DragonPackets.ScarCast());
        return true;
    }

    /** Whether the written words can be spoken as they stand. */
    static boolean answers(DragonWord object, @Nullable DragonWord command, @Nullable DragonWord manner) {
        // An object alone is always speakable, which lets the stages be filled one at a time.
        if (command == null) return true;
        // Engrave overrides every other rule. It needs no open verse and an engravable object and
        // command, and at least one scar slot must not be still.
        if (manner == DragonWord.ENGRAVE)
            return DragonVerseFx.own() == null
                    && HeartScar.engravable(object, command, null) && !scarStill();
        // While a verse is open only its own object may continue it.
        DragonVerseFx.Own own = DragonVerseFx.own();
        if (own != null) {
            if (object != own.object()) return false;
            // A closer is the only way to end an open verse. For example, own.clauses() of 3
            // against v.clauses of 2 passes, while 1 fails. A manner never goes with a closer.
            if (command.kind == DragonWord.Kind.CLOSER) {
                DragonVerse v = DragonVerse.of(object, command);
                return v != null && manner == null && own.clauses() >= v.clauses;
            }
            // Dismiss abandons the verse. Any other continuation is a bare clause, allowed while
            // fewer than five clauses are open.
            if (manner == DragonWord.DISMISS) return true;
            return manner == null && own.clauses() < 5;
        }
        // A closer means nothing without an open verse.
        if (command.kind == DragonWord.Kind.CLOSER) return false;
        // Also opens a verse: the object must be able to open one and the command must be a clause
        // word. The ALL object additionally needs HEAR or HARMONY known here.
        if (manner == DragonWord.ALSO) {
            return DragonVerse.opens(object, whole()) && DragonVerse.clause(command)
                    && (object != DragonWord.ALL || DragonSeries.knowsHere(DragonWord.HEAR)
                    || DragonSeries.knowsHere(DragonWord.HARMONY));
        }
        DragonSentence near = DragonSentence.of(object, command);
        DragonOrder order = DragonOrder.of(object, command);
        // Without a manner, only a sentence counts. An order alone needs a manner such as Lasting.
        if (manner == null) return near != null;
        // Dismiss only answers when the order is one the player currently holds.
        if (manner == DragonWord.DISMISS)
            return order != null && orders.stream().anyMatch(o -> o.order() == order);
        // Lasting on any order is accepted before the manner-on-sentence rule is tried.
        if (manner == DragonWord.LASTING && order != null) return true;
        return DragonManner.answers(near, manner);
    }

    /**
     * The wheel idles only while writing. When closed, the nib reports 0,0 and the last session's
     * words are shown.
     */
    static View view() {
        double now = ms();
        if (writing) WHEEL.idle(now);
        return new View(writing,
                writing ? object : lastObject, writing ? command : lastCommand,
                writing ? manner : lastManner,
                now - objectAt, now - commandAt, now - mannerAt,
                now - openedAt, now - closedAt, lastSaid, writing ? WHEEL.nibX() : 0, writing ? WHEEL.nibY() : 0,
                deniedSlot, now - deniedAt, hoarseness());
    }

    /** Current strain: the server's hoarseness decayed to now, floored by the reserve of held orders. */
    static float hoarseness() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return 0;
        // Returns the larger of the held reserve and the decayed strain, with recovery and rest
        // rates from the inscriptions known here. For example, reserve 3 and decayed strain 1.5
        // give 3.
        return Math.max(reserve(), Hoarseness.at(
                hoarse, spoke, level.m_46467_(),
                DragonInscription.recovery(DragonSeries.knownHere),
                DragonInscription.rest(DragonSeries.knownHere)));
    }

    // ---- Input ----------------------------------------------------------------

    /** Raw mouse deltas while the tongue is out; true when consumed. */
    public static boolean turn(double dx, double dy) {
        // Outside a session the deltas are not consumed, so the camera turns normally.
        if (!writing) return false;
        // A negative result means no flick completed. While writing, every delta is consumed
        // either way.
        int flick = WHEEL.feed(dx, dy, ms());
        if (flick >= 0) flick(flick);
        return true;
    }

    private static void flick(int combined) {
        double now = ms();
        // The stage is the first unwritten word. After a closer command there is no manner stage,
        // so the session is full at that point.
        DragonWord.Kind stage = object == null ? DragonWord.Kind.OBJECT
                : command == null ? DragonWord.Kind.COMMAND
                // A closer ends the verse: no manner is left to write.
                : manner == null && command.kind != DragonWord.Kind.CLOSER ? DragonWord.Kind.MANNER : null;
        // All stages written: only the Engrave slot still does something.
        if (stage == null) {
            // Engrave can be added once: after a non-Engrave manner, on the Engrave slot, with the
            // full remains, a non-closer command and no open verse. Any other flick here does
            // nothing.
            if (manner != null && manner != DragonWord.ENGRAVE && !engrave
                    && combined == DragonWord.ENGRAVE.slot && whole()
                    && command.kind != DragonWord.Kind.CLOSER
                    && DragonVerseFx.own() == null) {
                engrave = true;
                ui(DragonSounds.word(DragonWord.ENGRAVE), 0.9f, 1.0f);
                ui(DragonSounds.WRITE.get(), 0.5f, 0.9f + 0.2f * (float) Math.random());
            }
            return;
        }
        // A slot with no word for this stage, an Engrave that fails its conditions, or a word not
        // known on this server leaves word null.
        DragonWord word = DragonWord.at(stage, combined);
        // Engrave needs the full remains and no open verse.
        if (word == DragonWord.ENGRAVE && (!whole() || DragonVerseFx.own() != null)) word = null;
        if (word != null && !DragonSeries.knowsHere(word)) word = null;
        // With a verse open, the command slot offers the verse's closers.
        DragonVerseFx.Own own = DragonVerseFx.own();
        // Only for the verse's own object, a closer offered by the slot replaces the plain command
        // word. Otherwise the earlier choice stands.
        if (stage == DragonWord.Kind.COMMAND && own != null && own.object() == object) {
            DragonWord closer = closerAt(combined);
            if (closer != null) word = closer;
        }
        // A denial records the slot and time for the view and leaves every stage unchanged.
        if (word == null) { deniedSlot = combined; deniedAt = now; return; }
        switch (stage) {
            // Each accepted word stamps its time for the view's animation and tells the staff
            // pose.
            case OBJECT -> { object = word; objectAt = now; flickedHere(); }
            case COMMAND -> { command = word; commandAt = now; flickedHere(); }
            case MANNER -> { manner = word; mannerAt = now; flickedHere(); }
        }
        // Each accepted word plays its own sound, then a writing scratch pitched randomly between
        // 0.9 and 1.1.
        ui(DragonSounds.word(word), 0.9f, 1.0f);
        ui(DragonSounds.WRITE.get(), 0.5f, 0.9f + 0.2f * (float) Math.random());
    }

    private static void ui(SoundEvent sound, float volume, float pitch) {
        // Plays at the local player's position in the players category, and does nothing when
        // there is no player.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                sound, SoundSource.PLAYERS, volume, pitch, RandomSource.m_216327_(),
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20188_(), mc.f_91074_.m_20189_()));
    }

    private static void open() {
        // Starts a session by clearing the stages and engrave, resetting the wheel and stamping
        // openedAt.
        writing = true;
        manner = null; command = null; object = null;
        engrave = false;
        WHEEL.reset();
        openedAt = ms();
        // With a verse open, its object is already written.
        DragonVerseFx.Own held = DragonVerseFx.own();
        if (held != null) {
            object = held.object();
            // Back-dating by 600 ms makes view() report the pre-filled object's age as 600 ms at
            // open rather than 0.
            objectAt = openedAt - 600.0;
        }
        deniedSlot = -1;
        ui(DragonSounds.OPEN.get(), 0.6f, 1.0f);
        // Opening in mid-air holds the player aloft for a while.
        var me = Minecraft.m_91087_().f_91074_;
        // aloft is set only when every one of these player checks passes. standInAir() then acts
        // on it each tick.
        aloft = me != null && !me.m_20096_() && !me.m_20159_()
                && !me.m_21255_() && !me.m_150110_().f_35935_ && !me.m_20069_();
        aloftTicks = 0;
        // Writing(true) is sent unless the preview opened the session while no player exists.
        if (!previewHeld || me != null)
            ModMessages.sendToServer(new DragonPackets.Writing(true));
        if (me != null) DragonStaffPose.wrote(me.m_19879_(), true);
    }

    /** Whether writing started in mid-air, and for how many ticks the player has been held there. */
    private static boolean aloft;
    private static int aloftTicks;

    private static void standInAir(LocalPlayer me) {
        // Called every client tick from tick(). It does nothing unless open() set aloft.
        if (!aloft) return;
        aloftTicks++;
        // Ends on the ground, in water, when riding, or after a few ticks unless gravity is off.
        if (me.m_20096_() || me.m_20069_() || me.m_20159_()
                || (aloftTicks > 6 && !me.m_20068_())) { aloft = false; return; }
        // Remains worn on the feet keep more of the horizontal motion.
        Vec3 m = me.m_20184_();
        // Each tick scales horizontal motion by 0.93 or 0.70 and moves vertical speed halfway
        // toward -0.05. For example, -0.45 becomes -0.25, then -0.15.
        double keep = DragonRemains.wears(me, EquipmentSlot.FEET) ? 0.93 : 0.70;
        me.m_20334_(m.f_82479_ * keep, m.f_82480_ + (-0.05 - m.f_82480_) * 0.5,
                m.f_82481_ * keep);
        me.m_183634_();
    }

    private static void close(boolean cast) {
        // Acts once per session; a repeat call does nothing.
        if (!writing) return;
        writing = false;
        // The words are copied before they are cleared, so view() can still show the closed
        // session.
        lastObject = object; lastCommand = command; lastManner = manner;
        // Speaking needs at least an object and a command. A cast with only an object closes
        // without speaking.
        lastSaid = cast && object != null && command != null;
        closedAt = ms();
        // Writing(false) is sent on every close, spoken or not.
        ModMessages.sendToServer(new DragonPackets.Writing(false));
        LocalPlayer p0 = Minecraft.m_91087_().f_91074_;
        if (p0 != null) DragonStaffPose.wrote(p0.m_19879_(), false);
        // Speak carries the word ordinals, -1 for a missing manner, and the engrave flag.
        if (lastSaid) ModMessages.sendToServer(new DragonPackets.Speak(
                object.ordinal(), command.ordinal(), manner == null ? -1 : manner.ordinal(), engrave));
        manner = null; command = null; object = null;
    }

    // ---- Hearing --------------------------------------------------------------

    public static void hearing(DragonHearPackets.State s) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignores states for other casters or for another dimension.
        if (mc.f_91074_ == null || mc.f_91073_ == null || s.casterId() != mc.f_91074_.m_19879_()
                || !s.dimension().equals(mc.f_91073_.m_46472_().m_135782_())) return;
        // world() runs first, so a level change clears an older hearing before this one is stored.
        world();
        if (s.kind() == 3) {                                       // ends only the matching hearing
            // Matching on the start tick keeps an end packet for an older hearing from cancelling
            // a newer one.
            if (hearing != null && hearing.startedAt() == s.startedAt()) hearing = null;
            return;
        }
        hearing = s;
        // A new hearing forces any open session closed without speaking.
        if (writing && holding()) close(false);
    }

    private static boolean hearing() {
        Minecraft mc = Minecraft.m_91087_();
        // Blocks opening for 160 ticks after the hearing started. After that it counts as over
        // even without an end packet.
        return hearing != null && mc.f_91073_ != null
                && mc.f_91073_.m_46467_() < hearing.startedAt() + 160;
    }

    /**
     * Highest priority, so the throat claims the keys before lower-priority handlers see them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered ev) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the held throat takes over the use and attack keys.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !holding()) return;
        if (ev.isUseItem()) {
            // Use is always cancelled while the throat is held. It can only open a session, and
            // not while a hearing is fresh.
            ev.setCanceled(true);
            ev.setSwingHand(false);
            if (!writing && !hearing()) open();
        } else if (ev.isAttack() && writing) {
            // Attack is taken only while writing. Outside a session it passes through.
            ev.setCanceled(true);
            ev.setSwingHand(false);
            // tick() clears attackDown once the attack key is released, so holding attack undoes
            // only one stage.
            if (attackDown) return;
            attackDown = true;
            // Undo in reverse order: engrave, manner, command, then object.
            if (engrave) { engrave = false; }
            else if (manner != null) { manner = null; }
            else if (command != null) { command = null; }
            // An open verse keeps its object.
            else if (object != null && DragonVerseFx.own() == null) object = null;
            // The wheel is reset on every undo press, even when nothing was left to undo.
            WHEEL.reset();
        }
    }

    // ---- The world: tick and sounds --------------------------------------------

    /** Drops queued sounds and effects when the level changes. */
    static void world() {
        Minecraft mc = Minecraft.m_91087_();
        // Compares by reference, so only a different level instance triggers the clear.
        if (world == mc.f_91073_) return;
        world = mc.f_91073_;
        hearing = null;
        VOICES.clear();
        PLACED.clear();
        DragonCircleFx.clear();
        DragonVerseFx.clear();
        DragonRemainsFx.clear();
        DragonScaleFx.clear();
        DragonGuardClient.clear();
        // Lent orders are tied to the level. The player's own orders last until the connection
        // changes.
        lent = List.of();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        // Runs once per client tick at the END phase: it checks for level and connection changes,
        // ends the session when needed, then plays the due queued sounds.
        if (ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        world();
        // A new connection wipes the session, the strain and the queues, because values the old
        // server sent no longer apply.
        if (connection != mc.m_91403_()) {
            connection = mc.m_91403_();
            writing = false;
            aloft = false;
            lastObject = null; lastCommand = null; lastManner = null;
            object = null; command = null; manner = null;
            hoarse = 0; spoke = 0;
            VOICES.clear();
            // Orders from the previous connection are no longer ours.
            orders = List.of();
            PLACED.clear();
            DragonCircleFx.clear();
            DragonVerseFx.clear();
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // attackDown is released only here, by polling the attack key.
        if (attackDown && !mc.f_91066_.f_92096_.m_90857_()) attackDown = false;
        standInAir(mc.f_91074_);
        // While previewHeld is set, releasing the use key does not speak. Only losing the item or
        // opening a screen ends the session.
        if (writing) {
            // Losing the throat or opening a screen closes without speaking.
            if (!holding() || mc.f_91080_ != null) {
                close(false);
            } else {
                // Releasing the use key speaks what was written.
                if (!mc.f_91066_.f_92095_.m_90857_() && !previewHeld) close(true);
            }
        }

        // An entry whose tick has not come stays for a later pass. A due entry is removed before
        // it plays.
        long now = mc.f_91073_.m_46467_();
        Iterator<Placed> placed = PLACED.iterator();
        while (placed.hasNext()) {
            Placed p = placed.next();
            if (now < p.when) continue;
            placed.remove();
            // Whole sounds go straight to the sound manager with volume capped at 1. Others play
            // through the level at their stored volume.
            if (p.whole) {
                // Unattenuated, so it is heard regardless of distance.
                mc.m_91106_().m_120367_(new SimpleSoundInstance(
                        p.sound.m_11660_(), SoundSource.PLAYERS, Math.min(1f, p.volume), p.pitch,
                        RandomSource.m_216327_(), false, 0,
                        SoundInstance.Attenuation.NONE,
                        p.at.f_82479_, p.at.f_82480_, p.at.f_82481_, false));
            } else {
                mc.f_91073_.m_7785_(p.at.f_82479_, p.at.f_82480_, p.at.f_82481_,
                        p.sound, SoundSource.PLAYERS, p.volume, p.pitch, false);
            }
        }

        Iterator<Voice> it = VOICES.iterator();
        while (it.hasNext()) {
            Voice v = it.next();
            if (now < v.at) continue;
            it.remove();
            // The position is read when the tick arrives, so the voice follows a moving caster.
            Entity caster = mc.f_91073_.m_6815_(v.entityId);
            if (caster != null) {
                mc.f_91073_.m_7785_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_(),
                        v.sound, SoundSource.PLAYERS, v.volume, v.pitch, false);
            }
        }
    }

    /** Queues a positioned sound to play at the given tick. */
    static void heardAt(Vec3 at, SoundEvent sound, long when, float volume, float pitch) {
        PLACED.add(new Placed(at, sound, when, volume, pitch, false));
    }

    /** Queues an unattenuated sound at full volume, heard at any range. */
    static void fromSky(Vec3 at, SoundEvent sound, long when, float pitch) {
        PLACED.add(new Placed(at, sound, when, 1f, pitch, true));
    }

    public static void accept(DragonPackets.Throat t) {
        // Stores both values as sent. hoarseness() applies the decay when read.
        hoarse = t.hoarse();
        spoke = t.spoke();
    }

    public static void accept(DragonPackets.Spoken s) {
        // Turns one server report of an utterance into voices, circles and command effects.
        // Returns early with no level, or when the caster, object or command cannot be resolved.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        world();
        Entity caster = mc.f_91073_.m_6815_(s.entityId());
        DragonWord object = DragonWord.byId(s.object());
        DragonWord command = DragonWord.byId(s.command());
        DragonWord manner = DragonWord.byId(s.manner());
        if (caster == null || object == null || command == null) return;

        boolean mine = caster == mc.f_91074_;
        final long now = mc.f_91073_.m_46467_();
        int outcome = s.outcome();
        DragonStaffPose.spoke(caster.m_19879_());
        // Outcome groups as used here: 1 and 2 cough, 4 utters, 5 and 6 withhold. Any other
        // outcome with a manner counts as buried and is not voiced word by word.
        boolean coughed = outcome == 1 || outcome == 2;
        boolean uttered = outcome == 4;
        boolean withheld = outcome == 5 || outcome == 6;
        boolean buried = manner != null && !uttered && !coughed && !withheld;
        long clock = now;
        // Other casters are heard saying each word in turn.
        if (!mine && !buried) {
            // The local player's own words and buried speech are not queued. Other casters are.
            VOICES.add(new Voice(s.entityId(), DragonSounds.word(object), now, 2.0f, 1.0f));
            // Words are spaced by syllables. The command starts 3 + 3×syllables ticks after the
            // object, and each later word 1 + 3×syllables after the previous one. For example, a
            // two-syllable object at tick 100 puts the command at 109.
            clock = now + 3L + 3L * object.syllables();
            // Outcome 2 voices only the object.
            if (outcome != 2) {
                VOICES.add(new Voice(s.entityId(), DragonSounds.word(command), clock, 2.0f, 1.0f));
                clock += 1L + 3L * command.syllables();
                if (manner != null) {
                    // The manner is clamped to at most now + 7, so after a long object it can
                    // sound before the command. clock still advances from the unclamped value.
                    VOICES.add(new Voice(s.entityId(), DragonSounds.word(manner),
                            Math.min(clock, now + 10L - 3L), 2.2f, 0.95f));
                    clock += 1L + 3L * manner.syllables();
                }
            }
        }

        DragonSentence sentence = DragonSentence.of(object, command);
        Vec3 at = new Vec3(s.x(), s.y(), s.z());
        // An utterance only draws the circle; no voice or effect follows.
        if (uttered) {
            DragonCircleFx.uttering(caster, object, command, manner, now);
            return;
        }
        if (withheld) {
            // Withheld speech plays the speak sound after the words and draws the circle. For
            // outcome 5 with a known order, it lays the order on the first target, or on the
            // caster, one tick later.
            VOICES.add(new Voice(s.entityId(), DragonSounds.SPEAK.get(), clock, 2.4f, 0.9f));
            DragonCircleFx.uttering(caster, object, command, manner, now);
            DragonOrder order = DragonOrder.of(object, command);
            if (outcome == 5 && order != null) {
                Entity limb = s.targets().length > 0 ? mc.f_91073_.m_6815_(s.targets()[0]) : caster;
                laid(caster, order, limb == null ? caster : limb, at, clock + 1L);
            }
            return;
        }
        float power = DragonManner.power(manner);
        boolean mannered = manner != null;
        // A manner makes the final speak sound louder (3.2 against 2.2) and lower (0.8). A cough
        // is quieter at 1.2.
        VOICES.add(new Voice(s.entityId(),
                coughed ? DragonSounds.COUGH.get() : DragonSounds.SPEAK.get(), clock,
                coughed ? 1.2f : mannered ? 3.2f : 2.2f, outcome == 2 ? 0.8f : mannered ? 0.8f : 1.0f));
        DragonCircleFx.spoken(caster, object, command, manner, sentence, outcome, at, s.radius(), s.ticks(), now);
        if (outcome == 0) DragonRemainsFx.spoke(caster, object, command, manner, now);
        // Every outcome that reaches here draws the spoken circle, but only outcome 0 with a known
        // sentence goes on to command effects.
        if (outcome != 0 || sentence == null) return;

        // Effects start one tick after the last queued word. For the local speaker, whose words
        // are not queued, that is now + 1.
        long t = clock + 1L;
        float vol = mannered ? 1.5f : 1.0f;
        float pitch = mannered ? 0.85f : 1.0f;
        Entity subject = s.targets().length > 0 ? mc.f_91073_.m_6815_(s.targets()[0]) : null;
        // Return only plays a sound, and only for SKY_RETURN, at the caster's position offset by
        // (0, 6, 0).
        if (command == DragonWord.RETURN) {
            if (sentence == DragonSentence.SKY_RETURN)
                heardAt(caster.m_20182_().m_82520_(0.0, 6.0, 0.0), SoundEvents.f_11939_, t, 3.0f, 0.5f);
            return;
        }
        if (command == DragonWord.WARD) {
            heardAt(at.m_82520_(0.0, 1.0, 0.0), DragonSounds.command(command), t, 2.2f * vol, pitch);
            return;
        }
        // A self halt, or a halt on a target that was just kept, only sounds at the body.
        if (sentence == DragonSentence.SELF_HALT || (sentence == DragonSentence.THOU_HALT && subject != null
                && DragonGuardClient.justKept(subject, now))) {
            heardAt((subject == null ? caster : subject).m_20182_().m_82520_(0.0, 1.0, 0.0),
                    DragonSounds.command(command), t, 1.8f * vol, 1.2f * pitch);
            return;
        }
        // The sky fields and their sounds are timed from now, like the fields themselves, rather
        // than from t.
        switch (sentence) {
            case EARTH_BURN -> {
                DragonCommandFx.field(sentence, at, s.radius(), t, s.ticks(), power);
                heardAt(at, DragonSounds.command(command), t, 2.4f * vol, 0.85f * pitch);
            }
            case EARTH_REND -> {
                SiegebreakerFx.rift(caster.m_20182_(), at);
                if (mannered) SiegebreakerFx.crater(at, 2.2, 1.0);
                heardAt(caster.m_20182_().m_82549_(at).m_82490_(0.5), DragonSounds.command(command), t,
                        2.8f * vol, 0.7f * pitch);
            }
            case SKY_BURN -> {
                DragonCommandFx.field(sentence, at, s.radius(), now, s.ticks(), power);
                heardAt(at, DragonSounds.command(DragonWord.FALL), now + 23, 3.0f * vol, 0.8f * pitch);
                heardAt(at, DragonSounds.command(command), now + 24, 3.0f * vol, 0.75f * pitch);
            }
            case SKY_REND -> {
                DragonCommandFx.field(sentence, at, s.radius(), now, s.ticks(), power);
                heardAt(at, DragonSounds.command(command), now + 8, 4.0f * vol, 0.6f * pitch);
                heardAt(at, DragonSounds.command(DragonWord.FALL), now + 9, 3.0f * vol, 1.1f * pitch);
            }
            case SKY_HALT -> {
                DragonHaltFx.sky(caster.m_20182_(), t, true);
                heardAt(caster.m_20182_().m_82520_(0.0, 6.0, 0.0), DragonSounds.command(command), t + 3,
                        4.0f, 0.55f);
            }
            default -> {}
        }
        // With no targets, only the ALL_BURN and ALL_HUSH waves play. With targets, those waves
        // play after the per-target effects.
        if (s.targets().length == 0) {
            if (sentence == DragonSentence.ALL_BURN) DragonFireFx.wave(caster.m_20182_(), s.radius(), t);
            if (sentence == DragonSentence.ALL_HUSH) DragonHushFx.still(caster.m_20182_(), s.radius(), t);
            return;
        }
        // Targets missing on this client are skipped. If none remain, no waves or command sound
        // play.
        List<Entity> receivers = new ArrayList<>();
        for (int id : s.targets()) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e != null) receivers.add(e);
        }
        if (receivers.isEmpty()) return;
        DragonCommandFx.given(command, receivers, s.ticks(), t, power);
        if (sentence == DragonSentence.ALL_BURN) DragonFireFx.wave(caster.m_20182_(), s.radius(), t);
        if (sentence == DragonSentence.ALL_HUSH) DragonHushFx.still(caster.m_20182_(), s.radius(), t);
        // The command is heard at the first receiver, a little later for halts and falls.
        Entity first = receivers.get(0);
        // With several receivers the command sounds louder (2.6 against 2.0) and slightly lower
        // (0.9).
        VOICES.add(new Voice(first.m_19879_(), DragonSounds.command(command),
                t + (command == DragonWord.HALT || command == DragonWord.FALL ? 2 : 0),
                (receivers.size() > 1 ? 2.6f : 2.0f) * vol,
                (receivers.size() > 1 ? 0.9f : 1.0f) * pitch));
    }

    public static void accept(DragonPackets.Orders pkt) {
        // Builds the new list first, compares it against the still-current orders to find spends,
        // and only then replaces orders.
        List<Held> next = new ArrayList<>();
        for (int i = 0; i < pkt.orders().length && i < pkt.energy().length
                && i < pkt.bearers().length; i++) {
            // The low byte is the order id; bit 0x100 marks a free order.
            DragonOrder order = DragonOrder.byId(pkt.orders()[i] & 0xff);
            if (order == null) continue;
            boolean free = (pkt.orders()[i] & 0x100) != 0;
            next.add(new Held(order, pkt.energy()[i], pkt.bearers()[i], free));
        }
        // An order whose energy dropped since the last update was just spent.
        for (Held h : next)
            for (Held was : orders)
                if (was.order == h.order && was.bearerId == h.bearerId
                        && h.energy < was.energy)
                    SPENT_AT.put(spentKey(h), System.currentTimeMillis());
        // Any energy drop for the same order and bearer has been stamped in SPENT_AT with
        // wall-clock time by this point.
        orders = next;
    }

    /** When each order (by order and bearer) last spent energy, in wall-clock milliseconds. */
    private static final Map<Long, Long> SPENT_AT = new HashMap<>();
    /** Whether the preview is holding the writing open. */
    private static boolean previewHeld;

    private static long spentKey(Held h) {
        // Puts the ordinal in the high 32 bits and the bearer id, masked to unsigned, in the low
        // 32, so a negative id cannot spill into the order bits. For example, ordinal 2 with
        // bearer -1 gives 0x2FFFFFFFF.
        return (long) h.order.ordinal() << 32 | h.bearerId & 0xffffffffL;
    }

    /** How freshly the order was spent: 1 at the moment it spent, decaying toward 0. */
    static float spentHeat(Held h, float partialTick) {
        Long at = SPENT_AT.get(spentKey(h));
        if (at == null) return 0f;
        // Age counts in units of 420 ms, so heat is about 0.37 after 420 ms. It falls below the
        // 0.02 cutoff after about 1.64 s and is then reported as 0.
        double age = (System.currentTimeMillis() - at) / 420.0;
        float heat = (float) Math.exp(-age);
        return heat < 0.02f ? 0f : heat;
    }

    private static void laid(Entity bearer, DragonOrder order, Entity limb, Vec3 at, long tick) {
        // Draws the circle for a newly laid order, then the lasting effect its kind needs for
        // 12000 ticks, then its sound. RETURN orders use a SoundEvents entry in place of the
        // command's sound.
        DragonCircleFx.ordered(bearer, order, limb, at, tick);
        if (order == DragonOrder.EARTH_BURN) DragonFireFx.bed(at, 3.0, tick, 12000, 1f);
        if (order == DragonOrder.EARTH_HALT) DragonHaltFx.trap(at, 3.0, tick, 12000);
        if (order == DragonOrder.EARTH_REND) SiegebreakerFx.rift(bearer.m_20182_(), at);
        if (order == DragonOrder.SKY_HALT) DragonHaltFx.sky(bearer.m_20182_(), tick, bearer.m_9236_().m_46471_());
        if (order == DragonOrder.EARTH_WARD) DragonScaleFx.rune(at, 2.5, tick, 12000, true);
        if (order == DragonOrder.SKY_WARD) DragonScaleFx.watch(at.m_82520_(0.0, 6.0, 0.0), tick, 12000);
        if (order == DragonOrder.EARTH_RETURN) DragonReturnFx.stake(at, tick, 12000);
        if (order.command == DragonWord.RETURN) heardAt(at, SoundEvents.f_12087_, tick, 2.2f, 0.6f);
        else heardAt(at, DragonSounds.command(order.command), tick, 2.2f, 0.8f);
    }

    public static void accept(DragonPackets.Warding pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        world();
        // The kind selects the ward effect. Kinds 1, 3 and 6 also queue sounds with pitch jittered
        // from the level's random, and unknown kinds do nothing.
        long tick = mc.f_91073_.m_46467_();
        Vec3 at = new Vec3(pkt.x(), pkt.y(), pkt.z());
        Vec3 to = new Vec3(pkt.x2(), pkt.y2(), pkt.z2());
        switch (pkt.kind()) {
            case 0 -> DragonScaleFx.rune(at, 2.5, tick, pkt.ticks(), false);
            case 1 -> {
                DragonScaleFx.burst(at, tick);
                heardAt(at, DragonSounds.WARD_BURST.get(), tick, 2.6f, 0.9f + 0.2f * mc.f_91073_.f_46441_.m_188501_());
            }
            case 2 ->
                    DragonScaleFx.watch(at, tick, pkt.ticks());
            case 3 -> {
                    DragonScaleFx.shot(at, to, tick);
                    heardAt(to, DragonSounds.WARD_SHOT.get(), tick, 2.0f, 0.9f + 0.2f * mc.f_91073_.f_46441_.m_188501_());
            }
            case 4 ->
                    DragonScaleFx.endAt(to, tick);
            case 5 ->
                    DragonScaleFx.spark(at, tick);
            case 6 -> {
                DragonReturnFx.trip(pkt.ticks(), at, to, tick);
                heardAt(at, SoundEvents.f_11939_, tick, 2.0f, 0.62f + 0.1f * mc.f_91073_.f_46441_.m_188501_());
                heardAt(to, SoundEvents.f_12087_, tick + 8, 2.2f, 0.7f + 0.1f * mc.f_91073_.f_46441_.m_188501_());
            }
            case 7 -> DragonReturnFx.gather(at, to, tick);
            default -> {}
        }
    }

    public static void accept(DragonPackets.Borne p) {
        // Runs world() first, so a level change clears old circles before these are recorded.
        world();
        DragonCircleFx.borne(p.entityId(), p.orders());
    }

    public static void accept(DragonPackets.OrderEvent p) {
        Minecraft mc = Minecraft.m_91087_();
        DragonOrder order = DragonOrder.byId(p.order());
        if (mc.f_91073_ == null || order == null) return;
        world();
        long tick = mc.f_91073_.m_46467_();
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        // Kind 2 places a lasting order and kind 1 ends one. Any other kind means the order acted.
        if (p.kind() == 2) { // placed
            // If the circle refuses the placement, no lasting effect is added.
            if (!DragonCircleFx.place(order, new Vec3(p.x2(), p.y2(), p.z2()), at, tick)) return;
            if (order == DragonOrder.EARTH_BURN) DragonFireFx.bed(at, 3.0, tick, 12000, 1f);
            if (order == DragonOrder.EARTH_HALT) DragonHaltFx.trap(at, 3.0, tick, 12000);
            if (order == DragonOrder.EARTH_WARD) DragonScaleFx.rune(at, 2.5, tick, 12000, true);
            if (order == DragonOrder.SKY_WARD) DragonScaleFx.watch(at.m_82520_(0.0, 6.0, 0.0), tick, 12000);
            if (order == DragonOrder.EARTH_RETURN) DragonReturnFx.stake(at, tick, 12000);
        } else if (p.kind() == 1) { // ended
            DragonCircleFx.endAt(at, tick);
            if (order == DragonOrder.EARTH_BURN)
                DragonFireFx.endBed(at, tick);
            if (order == DragonOrder.EARTH_HALT) DragonHaltFx.endTrap(at, tick);
            if (order == DragonOrder.EARTH_WARD || order == DragonOrder.SKY_WARD) DragonScaleFx.endAt(at, tick);
            if (order == DragonOrder.EARTH_RETURN) DragonReturnFx.endStake(at, tick);
        } else {
            // The order acted on its bearer or at its position.
            Entity limb = p.entityId() < 0 ? null : mc.f_91073_.m_6815_(p.entityId());
            switch (order) {
                case SELF_BURN, ALL_BURN, COMERS_BURN -> {
                    if (limb != null) DragonFireFx.ignite(limb, tick, 1.0f, 30);
                }
                case SELF_FALL ->
                        SiegebreakerFx.crater(at, 2.2, 0.9);
                case SKY_BURN -> DragonFireFx.rain(at, 1.6, tick, 10, 1f);
                case SKY_REND -> DragonCommandFx.field(DragonSentence.SKY_REND, at, 2.5, tick, 20, 1f);
                case SKY_HALT, EARTH_BURN -> {}
                // Return orders make no sound here. The three ward orders play their own sounds
                // and return before the shared command sound.
                case ALL_RETURN, EARTH_RETURN -> {
                    return;
                }
                case EARTH_WARD -> {
                    DragonScaleFx.burst(at, tick);
                    heardAt(at, DragonSounds.WARD_BURST.get(), tick, 2.6f, 0.9f + 0.2f * mc.f_91073_.f_46441_.m_188501_());
                    return;
                }
                case SKY_WARD -> {
                    DragonScaleFx.shot(null, at, tick);
                    heardAt(at, DragonSounds.WARD_SHOT.get(), tick, 2.0f, 0.9f + 0.2f * mc.f_91073_.f_46441_.m_188501_());
                    return;
                }
                case COMERS_WARD -> {
                    DragonScaleFx.spark(at, tick);
                    heardAt(at, DragonSounds.WARD_SHOT.get(), tick, 1.6f, 1.25f + 0.2f * mc.f_91073_.f_46441_.m_188501_());
                    return;
                }
                default -> {
                    if (limb != null) {
                        DragonWord command = order.command;
                        List<Entity> one = List.of(limb);
                        // Effect length in ticks for the remaining orders: 30 for ALL_HALT, 60 for
                        // EARTH_HALT, 40 for ALL_HUSH, otherwise 14.
                        int ticks = switch (order) {
                            case ALL_HALT -> 30;
                            case EARTH_HALT -> 60;
                            case ALL_HUSH -> 40;
                            default -> 14;
                        };
                        DragonCommandFx.given(command, one, ticks, tick, 1f);
                    }
                }
            }
            // Sky fields are heard later and louder.
            boolean field = order == DragonOrder.SKY_BURN || order == DragonOrder.SKY_REND;
            // Every case that does not return plays the command sound here, including SKY_HALT and
            // EARTH_BURN, which have no visual.
            heardAt(at, DragonSounds.command(order.command),
                    field ? tick + 9 : tick, field ? 3.0f : 1.4f, field ? 0.8f : 1.15f);
        }
    }

    static void previewHold(boolean down) {
        // Lets a preview keep a session open without the use key. Setting it opens a session if
        // none is open, and while it stays set, tick() does not speak on key release.
        previewHeld = down;
        if (down && !writing) open();
    }

    static void previewFlick(int combined) {
        // Ignored unless a session is open, so preview flicks never start one.
        if (writing) flick(combined);
    }
}
