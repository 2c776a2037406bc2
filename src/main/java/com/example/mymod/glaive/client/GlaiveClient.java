/*
 * Predicts the local player's Glaive moves on the client, then reconciles those predictions with
 * server packets, and keeps client-side records of other wielders' looks and suspensions. A key
 * press caught by interaction becomes an Input through predict, which queues it in INPUTS and
 * tries predictNext at once. clientTick then ends expired moves and drains the queue each tick,
 * while playerTick overrides the local player's velocity for whatever move or state is active. The
 * accept overloads apply server packets that confirm, correct or reject the prediction and update
 * impale, suspension, camera and blade state. All of this is static state shared by the handlers,
 * and checkWorld resets it whenever the world or local player object changes; most entry points
 * call checkWorld first.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.glaive.GlaiveItem;
import com.example.mymod.glaive.GlaiveMotion;
import com.example.mymod.glaive.GlaivePackets;
import com.example.mymod.glaive.GlaiveRules;
import com.example.mymod.glaive.GlaiveSequence;
import com.example.mymod.glaive.GlaiveSuspension;
import com.example.mymod.glaive.appearance.GlaiveLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side prediction and presentation for the Glaive. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveClient {
    private GlaiveClient() {}

    /**
     * Edge-trigger latch: set when an attack press is handled and cleared in clientTick once the
     * key is no longer down, so holding the key sends a single input.
     */
    private static boolean attackDown;
    /**
     * Same latch for the use key, sending command 1 once per physical press.
     */
    private static boolean useDown;
    /**
     * Incremented before each input is built, so the first press carries sequence 1 and -1 can
     * mean "no prediction".
     */
    private static long sequence;
    /**
     * Identity snapshots compared in checkWorld to detect a world change or a new local player
     * object.
     */
    private static ClientLevel world;
    private static LocalPlayer localPlayer;

    /**
     * Move currently predicted or confirmed for the local player; null when idle. moveStart is its
     * start tick and moveYaw its facing.
     */
    private static GlaiveRules.Move move;
    private static long moveStart;
    private static float moveYaw;
    /**
     * Extra dive ticks, non-zero only for FALL, where they lengthen the move through length().
     */
    private static int moveDive;
    /**
     * Set once the server's FALL Impact arrives, which stops playerTick from steering the dive
     * further.
     */
    private static boolean fallResolved;
    private static int fallResult;
    /**
     * Together with lastEnd, feeds GlaiveSequence.decide so a press can chain off a move that has
     * just ended.
     */
    private static GlaiveRules.Move lastMove;
    // Halved so that "now - lastEnd" cannot overflow.
    private static long lastEnd = Long.MIN_VALUE / 2;
    /**
     * Queue of pressed commands waiting until the sequence rules allow them to start.
     */
    private static final GlaiveSequence.Inputs INPUTS = new GlaiveSequence.Inputs();
    /**
     * Sequence of the press whose move is on screen; server replies with an older sequence are
     * ignored while a newer one is out.
     */
    private static long predictedSequence = -1;
    /**
     * Latest own Visual accepted from the server; replies at or below its sequence are dropped,
     * and rejected() falls back to it.
     */
    private static GlaivePackets.Visual confirmed;
    /**
     * Maps local ticks onto server timing after a confirmation; null means local ticks are used
     * unchanged.
     */
    private static GlaivePresentation.ClockCorrection movementClock;
    private static GlaivePresentation.ClockCorrection riseClock;
    /**
     * True when the lift's clipped rise is under one block, which keeps the player from becoming
     * aloft.
     */
    private static boolean liftMissed;
    private static boolean aloft;
    /**
     * Tick of the lift's first contact; Long.MIN_VALUE means no lift is pending.
     */
    private static long riseContact = Long.MIN_VALUE;
    private static double riseBase;
    private static double riseHeight;
    private static net.minecraft.world.phys.Vec3 landing;
    private static double fallOriginY;
    /**
     * Set by a Blade packet with op 0 to its start plus 30 ticks, during which playerTick caps the
     * fall speed.
     */
    private static long slowFallUntil = Long.MIN_VALUE;
    /**
     * Entity id of the wielder impaling the local player, or -1; impaledSelfUntil bounds how long
     * that lasts.
     */
    private static int impaledBy = -1;
    private static long impaledSelfUntil = Long.MIN_VALUE;
    /** True while the local player is impaled by another wielder. */
    static boolean impaledSelf() { return impaledBy >= 0 && tick() < impaledSelfUntil; }

    /**
     * Zeroes both float components and all six boolean flags of the movement input while impaled,
     * so the player cannot steer.
     */
    @SubscribeEvent public static void impaledInput(MovementInputUpdateEvent event) {
        if (!impaledSelf()) return;
        var input = event.getInput();
        input.f_108566_ = 0.0f;
        input.f_108567_ = 0.0f;
        input.f_108570_ = input.f_108571_ = input.f_108572_ = input.f_108573_ = input.f_108568_ = input.f_108569_ = false;
    }

    /** Impaled players cannot attack or use items. */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void impaledKeys(InputEvent.InteractionKeyMappingTriggered event) {
        if (!impaledSelf()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }
    /**
     * Ids of entities the current skewering thrust has passed through; cleared in beginTravel so
     * each thrust counts afresh.
     */
    private static final java.util.Set<Integer> THRUST_CONTACTS = new java.util.HashSet<>();
    /**
     * Own phase 0 Motion whose sequence matched the prediction; impaledAt and impaledUntil give
     * its window in local ticks.
     */
    private static GlaivePackets.Motion impale;
    /**
     * Phase 1 Motion held back while a predicted lift is pending, replayed through accept if that
     * lift is rejected.
     */
    private static GlaivePackets.Motion pendingShake;
    private static long impaledAt;
    private static long impaledUntil;
    /**
     * Tick until which a thrust may not end after a phase 1 Motion, ten ticks after it arrives.
     */
    private static long shakeRecovers;
    /**
     * Soar hover window: soarTop is when it began locally and soarEnds when it stops, 0 meaning
     * none.
     */
    private static long soarTop;
    private static long soarEnds;
    /**
     * Thrust presentation captured when a lift is predicted, so a rejected lift can restore the
     * impaling thrust.
     */
    private static GlaivePresentation.Performance savedImpale;
    /**
     * Suspensions keyed by wielder id; entries leave when their until tick passes or when a Held
     * packet arrives with no targets.
     */
    private static final java.util.Map<Integer, GlaivePackets.Held> HELD = new java.util.HashMap<>();
    /**
     * Live read-only view over HELD's values; it reflects later puts and removals.
     */
    private static final java.util.Collection<GlaivePackets.Held> HELD_VIEW =
            java.util.Collections.unmodifiableCollection(HELD.values());
    /** Weak cache so wielder entities remain collectable. */
    private static final java.util.Map<LivingEntity, Integer> LAST_WIELDED_LOOK = new java.util.WeakHashMap<>();

    /**
     * True only when a local player exists, m_5833_() is false for it and the main-hand item is a
     * GlaiveItem.
     */
    static boolean holding() {
        var player = Minecraft.m_91087_().f_91074_;
        return player != null && !player.m_5833_() && player.m_21205_().m_41720_() instanceof GlaiveItem;
    }

    /** Look of a wielder's Glaive, kept after it leaves the hand; 0 if unknown or in another world. */
    public static int wielderLook(LivingEntity who) {
        checkWorld();
        // Entities from a different level than the tracked one report 0 instead of a stale cached
        // look.
        if (who.m_9236_() != world) return 0;
        var main = who.m_21205_();
        // When the Glaive is no longer in hand, the last packed look seen for this entity is
        // returned, defaulting to 0.
        if (!(main.m_41720_() instanceof GlaiveItem)) return LAST_WIELDED_LOOK.getOrDefault(who, 0);
        int packed = GlaiveLook.pack(main);
        LAST_WIELDED_LOOK.put(who, packed);
        return packed;
    }

    /** Keeps the look cache current for every client-side wielder. */
    @SubscribeEvent public static void observeGlaive(LivingEvent.LivingTickEvent event) {
        var wielder = event.getEntity();
        // Runs only when the entity's level has f_46443_ set and it holds a Glaive, refreshing
        // LAST_WIELDED_LOOK every living tick.
        if (wielder.m_9236_().f_46443_ && wielder.m_21205_().m_41720_() instanceof GlaiveItem) wielderLook(wielder);
    }

    /**
     * Returns null rather than an empty array when the wielder has no suspension.
     */
    static int[] heldTargets(int wielder) { var held = HELD.get(wielder); return held == null ? null : held.targets(); }

    /** Read-only view of all held suspensions. */
    static java.util.Collection<GlaivePackets.Held> allHeld() { checkWorld(); return HELD_VIEW; }

    public static int suspensionLook(int wielder) { checkWorld(); var held = HELD.get(wielder); return held == null ? 0 : held.look(); }

    /**
     * Reads the clock of the current client world; returns 0 when no world is loaded.
     */
    private static long tick() { var world = Minecraft.m_91087_().f_91073_; return world == null ? 0 : world.m_46467_(); }

    private static void send(GlaivePackets.Input input) { com.example.mymod.networking.ModMessages.sendToServer(input); }

    /**
     * Builds the Input with the next sequence and the player's wrapped yaw and pitch, queues it,
     * then tries predictNext at once so the move can start this tick rather than at the next
     * clientTick; callers make sure the player is non-null.
     */
    private static GlaivePackets.Input predict(int command) {
        checkWorld(); var player = Minecraft.m_91087_().f_91074_;
        var input = new GlaivePackets.Input(command, ++sequence, Mth.m_14177_(player.m_146908_()), player.m_146909_());
        INPUTS.offer(command, input.sequence(), tick(), input.yaw(), input.pitch());
        predictNext(player, tick()); // try to start the move right away
        return input;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        var minecraft = Minecraft.m_91087_();
        // Only acts when the player exists, f_91080_ is null and a Glaive is in hand; otherwise
        // vanilla handling runs.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || !holding()) return;
        if (!event.isAttack() && !event.isUseItem()) return;
        // Attack and use are cancelled without a hand swing so only the Glaive's own move is
        // shown; command 0 is attack and 1 is use.
        event.setCanceled(true); event.setSwingHand(false);
        if (event.isAttack()) { if (attackDown) return; attackDown = true; send(predict(0)); }
        else { if (useDown) return; useDown = true; send(predict(1)); }
    }

    /**
     * Builds a one-line snapshot of the prediction state for on-screen debugging.
     */
    static String debug() {
        var player = Minecraft.m_91087_().f_91074_;
        return "move=" + move + "@" + moveStart + " now=" + tick() + " dive=" + moveDive + " fallResult=" + fallResult
                + " aloft=" + aloft + " rise=" + riseContact + " slow=" + slowFallUntil + " impale=" + hasImpale(tick())
                + " soarReady=" + (tick() < soarEnds) + " held=" + (player != null && HELD.containsKey(player.m_19879_()))
                + " camera=" + GlaiveCamera.active();
    }

    /**
     * Preview helpers: previewPredict queues and predicts without sending, so the caller can pass
     * the input to previewSend later.
     */
    static void previewPress(int command) { if (holding()) send(predict(command)); }
    static GlaivePackets.Input previewPredict(int command) { return holding() ? predict(command) : null; }
    static void previewSend(GlaivePackets.Input input) { send(input); }

    private static void advance(long time) {
        // Ends the current move once its length has passed, unless a thrust is still held by an impale or its shake.
        boolean shakeActive = impale != null && time < impaledUntil + 10;
        // A thrust is held past its length while an impale is within ten ticks of ending or before
        // shakeRecovers. FALL length is 4 + dive + 10, so a dive of 6 ends 20 ticks after
        // moveStart.
        if (move == null || (move == GlaiveRules.Move.THRUST && (shakeActive || time < shakeRecovers)) || time - moveStart < length(move, moveDive)) return;
        lastMove = move;
        // lastEnd is derived from the start and length, not the current tick, so a late call does
        // not shift the chaining window.
        lastEnd = moveStart + length(move, moveDive);
        if (move == GlaiveRules.Move.FALL) aloft = false;
        move = null;
    }

    private static void predictNext(LocalPlayer player, long now) {
        // Starts the next queued press when the sequence rules allow it.
        if (player == null || !holding() || !player.m_6084_() || player.m_20159_() || player.m_5803_() || player.m_21255_() || player.m_150110_().f_35935_ || player.m_20072_()) return;
        advance(now);
        GlaiveSequence.Press press = INPUTS.peek(now, unresolved -> {});
        if (press == null) return;
        // Lift energy window spans riseContact through riseContact + 10; with riseContact 100 it
        // holds on ticks 100 to 110.
        boolean energy = riseContact != Long.MIN_VALUE && now >= riseContact && now < riseContact + 1 + 10;
        boolean mobility = move == GlaiveRules.Move.SOAR && !travelStopped;
        // Passes -1 as impale age when no impale is active, and the negated cooldown check as the
        // last flag.
        GlaiveSequence.Decision decision = GlaiveSequence.decide(press, move, move == null ? 0 : now - moveStart, lastMove, now - lastEnd,
                aloft, player.m_20096_(), energy || mobility, hasImpale(now) ? now - impaledAt : -1,
                now < soarEnds, !player.m_36335_().m_41519_(player.m_21205_().m_41720_()));
        // WAIT leaves the press queued, so it is retried on the next call.
        if (decision.outcome() == GlaiveSequence.Outcome.WAIT) return;
        // Any outcome other than WAIT consumes the press, but only CAST starts a move.
        INPUTS.take(now);
        if (decision.outcome() == GlaiveSequence.Outcome.CAST) start(player, decision.move(), now, press);
    }

    private static boolean hasImpale(long now) {
        return impale != null && now < impaledUntil;
    }

    private static void start(LocalPlayer player, GlaiveRules.Move next, long time, GlaiveSequence.Press press) {
        // Resets the per-move state so travel, clock and shake values from the previous move
        // cannot carry over.
        move = next; moveStart = time; moveYaw = press.yaw(); predictedSequence = press.sequence(); movementClock = null; moveDive = 0; travelAge = 0; travelStopped = false; shakeRecovers = 0;
        if (next == GlaiveRules.Move.THRUST || next == GlaiveRules.Move.SOAR) {
            beginTravel(player, next);
            // Travel extent comes from GlaiveRules using this enchantment level: thrust distance
            // for THRUST, soar height for SOAR.
            int level = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(net.minecraft.world.item.enchantment.Enchantments.f_44957_,
                    player.m_21205_());
            travelExtent = next == GlaiveRules.Move.THRUST
                    ? GlaiveRules.thrustDistance(level) : GlaiveRules.soarHeight(level);
        }
        if (next == GlaiveRules.Move.FALL) {
            soarEnds = 0; fallResolved = false; fallResult = 0;
            landing = findLanding(player);
            fallOriginY = player.m_20186_();
            // Dive ticks come from the vertical drop between the player and the landing point
            // found below.
            moveDive = GlaiveRules.diveTicks(player.m_20186_() - landing.f_82480_);
            GlaiveFx.landing(player.m_19879_(), landing);
        }
        if (next == GlaiveRules.Move.LIFT) {
            // riseContact is moveStart plus the lift's first contact offset; the height falls back
            // to 2.5 unless the impale is liftable.
            riseContact = moveStart + next.contacts[0]; riseClock = null; liftMissed = false; riseBase = player.m_20186_();
            double fallback = impale.liftable() ? GlaiveRules.liftHeight(net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(net.minecraft.world.item.enchantment.Enchantments.f_44980_, player.m_21205_())) : 2.5;
            savedImpale = GlaivePresentation.performance(player.m_19879_()); pendingShake = null;
            // The rise is clipped against collision upward, so a low ceiling shortens it; under
            // one block counts as a miss.
            var clip = GlaiveMotion.clip(player, player.m_20182_(), new net.minecraft.world.phys.Vec3(0, fallback, 0));
            riseHeight = clip.f_82480_; liftMissed = riseHeight < 1;
        }
        // Starts the local presentation immediately, before any server confirmation.
        GlaivePresentation.play(player.m_19879_(), next, moveDive, moveStart, moveYaw, press.sequence(), GlaiveLook.of(player));
    }

    /** First collider below the player, or the end of the search ray if none is hit. */
    private static Vec3 findLanding(LocalPlayer player) {
        Vec3 from = player.m_20182_();
        // Searches 19.2 blocks straight down against block colliders, ignoring fluids.
        Vec3 to = from.m_82520_(0, -19.2, 0);
        BlockHitResult clip = player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return clip.m_6662_() == HitResult.Type.MISS ? to : clip.m_82450_();
    }

    /**
     * FALL is 4 lead-in ticks, the dive, then 10 more; every other move uses its fixed length.
     */
    private static int length(GlaiveRules.Move value, int dive) { return value == GlaiveRules.Move.FALL ? 4 + dive + 10 : value.length; }

    @SubscribeEvent public static void clientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick in the END phase, after that tick's input handling.
        if (event.phase != TickEvent.Phase.END) return;
        var minecraft = Minecraft.m_91087_();
        checkWorld();
        if (minecraft.f_91074_ == null) return;
        // Clears the latches once the keys are released, allowing the next press to send again.
        if (attackDown && !minecraft.f_91066_.f_92096_.m_90857_()) attackDown = false;
        if (useDown && !minecraft.f_91066_.f_92095_.m_90857_()) useDown = false;
        long now = tick();
        GlaivePresentation.expire(now);
        // Suspensions whose until tick is at or before now are dropped.
        HELD.values().removeIf(value -> value.until() <= now); // drop suspensions that have run out
        advance(now);
        // Putting the Glaive away discards any queued presses so they cannot fire later.
        if (holding()) predictNext(minecraft.f_91074_, now); else { INPUTS.clear(); }
        // Aloft ends on the ground only outside an air move and more than 12 ticks after the lift
        // contact; with riseContact at Long.MIN_VALUE the sum stays negative.
        if (minecraft.f_91074_.m_20096_() && aloft && (move == null || !move.air) && now > riseContact + 10 + 2) aloft = false;
        // The soar window ends at soarEnds, or on landing later than one tick after soarTop.
        if (soarEnds != 0 && (now >= soarEnds || (minecraft.f_91074_.m_20096_() && now > soarTop + 1))) soarEnds = 0;
    }

    static void checkWorld() {
        var minecraft = Minecraft.m_91087_();
        // Compares by identity, so a new player object in the same world still counts as a change.
        if (minecraft.f_91073_ == world && minecraft.f_91074_ == localPlayer) return;
        var priorWorld = world; var priorPlayer = localPlayer;
        world = minecraft.f_91073_; localPlayer = minecraft.f_91074_;
        reset(); GlaiveCamera.clear(); GlaiveFeel.clear();
        // Same world with a new player object: only the old player's own entries are removed,
        // keeping other wielders' state.
        if (world == priorWorld) {
            if (priorPlayer != null) {
                int id = priorPlayer.m_19879_();
                HELD.remove(id); GlaivePresentation.cancel(id); GlaiveFx.letGo(id); GlaiveBlade.remove(id);
            }
            return;
        }
        // A different world clears every shared record, including the impaler and cached looks.
        HELD.clear(); impaledBy = -1; LAST_WIELDED_LOOK.clear(); GlaivePresentation.clear(); GlaiveFx.clear(); GlaiveBlade.clear();
        GlaiveSlashFx.clear(); GlaiveTideFx.clear(); GlaiveGroveFx.clear(); GlaiveSkyFx.clear();
    }

    private static void reset() {
        // Resets only the local player's prediction state; HELD, impaledBy and the look cache are
        // handled by checkWorld.
        useDown = false; attackDown = false; lastMove = null; move = null; INPUTS.clear(); predictedSequence = -1;
        confirmed = null; riseClock = null; movementClock = null; fallResolved = liftMissed = false; fallResult = 0; aloft = false; slowFallUntil = Long.MIN_VALUE;
        riseContact = Long.MIN_VALUE; travelAge = 0; travelStopped = false; THRUST_CONTACTS.clear(); pendingShake = null; impale = null; savedImpale = null; soarEnds = 0; shakeRecovers = 0; landing = null;
    }

    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs on the client in the START phase for the local player only, so the velocity set
        // here is used this tick.
        if (event.phase != TickEvent.Phase.START || event.side.isServer()) return;
        var minecraft = Minecraft.m_91087_();
        if (event.player != minecraft.f_91074_ || minecraft.f_91074_ == null) return;
        checkWorld();
        var player = minecraft.f_91074_;
        long now = tick();
        var velocity = player.m_20184_();
        // The branches are tried in order and each returns after setting velocity, so travel beats
        // soar hover, lift, fall, glide and slow fall.
        if (holding() && (move == GlaiveRules.Move.THRUST || move == GlaiveRules.Move.SOAR) && !travelStopped) {
            // The travel age never moves backward: it takes the larger of the applied age and the
            // clock-corrected age for the next tick.
            double mobilityStart = Math.max(travelAge, corrected(now + 1, movementClock) - moveStart);
            var clip = GlaiveMotion.clip(player, player.m_20182_(), GlaiveMotion.mobilityStep(move, moveYaw, travelExtent, travelAge, mobilityStart));
            travelAge = mobilityStart;
            var look = net.minecraft.world.phys.Vec3.m_82498_(0, moveYaw);
            // Contacts are checked only when the step moves along the facing by more than 1.0E-4.
            if (move == GlaiveRules.Move.THRUST && clip.m_82526_(look) > 1.0E-4) {
                for (var contact : GlaiveMotion.thrustContacts(player, player.m_20182_(), clip, look, target -> canPredictContact(player, target))) {
                    // Without skewer the first contact stops the thrust. With skewer only a newly
                    // added target stops it, once three targets are collected or the target is
                    // grounded, so two light targets are passed through and the third stops it.
                    if (!skewer || (THRUST_CONTACTS.add(contact.target().m_19879_()) && (THRUST_CONTACTS.size() >= 3 || GlaiveSuspension.groundedByResistance(contact.target())))) {
                        clip = GlaiveMotion.stopAtThrustContact(clip, look, contact); if (skewer) travelStopped = true; break;
                    }
                }
            }
            player.m_20256_(clip); player.m_183634_(); return;
        }
        // While the soar window is open, horizontal velocity decays to 35 percent and vertical
        // velocity is zero.
        if (holding() && now < soarEnds) { player.m_20334_(velocity.f_82479_ * 0.35, 0, velocity.f_82481_ * 0.35); player.m_183634_(); return; }
        // Elapsed ticks since the lift contact on the corrected clock, or -1 when no lift is
        // pending.
        double elapsed = riseContact == Long.MIN_VALUE ? -1 : corrected(now, riseClock) - riseContact;
        // The rise is driven for elapsed 0 to 11 inclusive, easing from riseBase by riseFraction
        // of riseHeight.
        if (riseHeight > 0 && elapsed >= 0 && elapsed <= 10 + 1) {
            double rise = riseBase + riseHeight * GlaiveRules.riseFraction(elapsed + 1 - 1);
            player.m_20256_(GlaiveMotion.clip(player, player.m_20182_(), new net.minecraft.world.phys.Vec3(velocity.f_82479_ * 0.5, rise - player.m_20186_(), velocity.f_82481_ * 0.5)));
            player.m_183634_();
            // Aloft begins from elapsed 10 onward unless the lift missed.
            if (!liftMissed && elapsed >= 10) aloft = true;
            return;
        }
        if (move == GlaiveRules.Move.FALL && landing != null && !fallResolved) {
            double age = corrected(now, movementClock) - moveStart; int dive = 4 + moveDive;
            // The dive curve is clamped so the target height never drops below the landing point.
            double y = Math.max(landing.f_82480_, fallOriginY + GlaiveRules.fallOffset(age + 1, fallOriginY - landing.f_82480_, moveDive));
            // For the first four ticks only the height follows the curve while horizontal velocity
            // is damped to 30 percent.
            if (age < 4) player.m_20256_(GlaiveMotion.clip(player, player.m_20182_(), new net.minecraft.world.phys.Vec3(velocity.f_82479_ * 0.3, y - player.m_20186_(), velocity.f_82481_ * 0.3)));
            else { double horizontal = (landing.f_82479_ - player.m_20185_()) / Math.max(1, dive - age); double vertical = (landing.f_82481_ - player.m_20189_()) / Math.max(1, dive - age);
                // Vertical movement is limited to downward steps, so the dive never lifts the
                // player.
                player.m_20256_(GlaiveMotion.clip(player, player.m_20182_(), new net.minecraft.world.phys.Vec3(horizontal, Math.min(0, y - player.m_20186_()), vertical))); }
            player.m_183634_(); return;
        }
        // Gliding applies only while aloft, m_20068_ is true and the player is off the ground.
        if (aloft && player.m_20068_() && !player.m_20096_()) {
            var glide = net.minecraft.world.phys.Vec3.f_82478_;
            // Air moves other than FALL add the motion step between the current and next corrected
            // tick.
            if (move != null && move.air && move != GlaiveRules.Move.FALL) {
                double start = corrected(now, movementClock) - moveStart, end = corrected(now + 1, movementClock) - moveStart;
                glide = GlaiveMotion.clip(player, player.m_20182_(), GlaiveMotion.step(move, moveYaw, start, end));
            }
            // Only upward vertical velocity is kept, halved, so gliding never speeds the fall.
            player.m_20334_(velocity.f_82479_ * 0.35 + glide.f_82479_, Math.max(0, velocity.f_82480_) * 0.5 + glide.f_82480_, velocity.f_82481_ * 0.35 + glide.f_82481_);
            player.m_183634_(); return;
        }
        // During slow fall the vertical speed is fixed at -0.08 while horizontal velocity is kept.
        if (now < slowFallUntil && !player.m_20096_()) { player.m_20334_(velocity.f_82479_, -0.08, velocity.f_82481_); player.m_183634_(); }
    }

    private static boolean canPredictContact(LocalPlayer player, LivingEntity target) {
        // Excludes the player, dead or non-matching targets, armor stands, allies in either
        // direction, and players in spectator, creative or otherwise non-attackable state as these
        // checks report.
        return target != player && target.m_6084_() && target.m_6097_() && !(target instanceof net.minecraft.world.entity.decoration.ArmorStand)
                && !player.m_7307_(target) && !target.m_7307_(player)
                && !(target instanceof Player other && (other.m_5833_() || other.m_7500_() || !player.m_7099_(other)));
    }

    private static void beginTravel(LocalPlayer player, GlaiveRules.Move active) {
        THRUST_CONTACTS.clear();
        // Skewering applies only to a thrust and only when that concept is active at level 2.
        skewer = active == GlaiveRules.Move.THRUST && ConceptDeconstructionService.active(player, "fantasyweapons:unfalling_glaive", 2);
    }

    /**
     * Gives a small upward bump of 0.08 while aloft; called when an own chain blow hits targets.
     */
    static void airHit() {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null || !aloft) return;
        var velocity = player.m_20184_();
        player.m_20334_(velocity.f_82479_, 0.08, velocity.f_82481_);
    }

    /**
     * travelExtent is in blocks, from GlaiveRules locally or arg / 100 from the server; travelAge
     * is how many ticks of travel were already applied.
     */
    private static double travelExtent;
    private static double travelAge;
    private static boolean travelStopped;
    private static boolean skewer;

    /**
     * Maps a local tick through the clock correction when one exists.
     */
    private static double corrected(double local, GlaivePresentation.ClockCorrection clock) { return clock == null ? local : clock.at(local); }

    private static void confirm(LocalPlayer player, GlaivePackets.Visual value) {
        var next = GlaiveRules.Move.values()[value.move()];
        int dive = next == GlaiveRules.Move.FALL ? value.arg() : 0;
        // A confirmation matches when its sequence is the prediction and the move is active or has
        // just ended as that same move.
        boolean match = value.sequence() >= 0 && value.sequence() == predictedSequence && (move == next || (move == null && lastMove == next));
        // A start in the future is clamped to now.
        long now = tick(); long start = Math.min(now, value.start());
        // On a match the clock is rebuilt between the locally predicted age and the server's age;
        // otherwise the presentation is corrected and the clock dropped.
        if (match) { movementClock = GlaivePresentation.ClockCorrection.between(now, corrected(now, movementClock) - moveStart, now - start);
            GlaivePresentation.confirm(value.entityId(), next, dive, start, value.yaw(), value.sequence(), value.look());
        } else { movementClock = null; GlaivePresentation.correct(value.entityId(), next, dive, start, value.yaw(), value.sequence(), value.look()); }
        move = next; moveStart = start; moveYaw = value.yaw(); moveDive = dive; predictedSequence = value.sequence();
        if (next == GlaiveRules.Move.THRUST || next == GlaiveRules.Move.SOAR) { travelExtent = value.arg() / 100.0;
            // On a mismatch travel restarts, except a thrust the server already impaled with this
            // sequence stays stopped.
            if (!match) { beginTravel(player, next); travelAge = 0; travelStopped = next == GlaiveRules.Move.THRUST && hasImpale(now)
                    && impale.sequence() == value.sequence(); }
        }
        // A confirmed lift consumes the impale, so its saved state is discarded.
        if (next == GlaiveRules.Move.LIFT) { pendingShake = null; impale = null; savedImpale = null; }
        if (next.air) aloft = true;
        if (next == GlaiveRules.Move.FALL) {
            soarEnds = 0;
            // On a match the locally tracked fall progress and origin are kept.
            if (!match) { fallResolved = false; fallResult = 0; fallOriginY = player.m_20186_(); }
            landing = new net.minecraft.world.phys.Vec3(value.x(), value.y(), value.z()); GlaiveFx.landing(value.entityId(), landing);
        }
        if (next == GlaiveRules.Move.LIFT) {
            long riseStart = start + next.contacts[0];
            // The rise clock is rebuilt only when a lift was already predicted; otherwise server
            // timing is used unchanged.
            riseClock = match && riseContact != Long.MIN_VALUE
                    ? GlaivePresentation.ClockCorrection.between(now, corrected(now, riseClock) - riseContact, now - riseStart) : null;
            riseContact = riseStart; riseBase = value.y(); riseHeight = value.arg() / 100.0; liftMissed = riseHeight < 1;
        }
        // Ends the move at once if the server's start means it has already run out.
        advance(tick());
    }

    private static void rejected(LocalPlayer player, long rejectedSequence) {
        // The press leaves the queue in any case, but state is rolled back only when it was the
        // current prediction.
        INPUTS.remove(rejectedSequence);
        if (predictedSequence != rejectedSequence) return;
        GlaivePresentation.reject(player.m_19879_(), rejectedSequence);
        lastMove = null; move = null; predictedSequence = -1; riseContact = Long.MIN_VALUE; riseClock = null; movementClock = null;
        if (confirmed != null) {
            var correct = GlaiveRules.Move.values()[confirmed.move()];
            int correctDive = correct == GlaiveRules.Move.FALL ? confirmed.arg() : 0;
            // A rejected lift restores the impaling thrust while the impale lasts or a held-back
            // shake exists, then replays that shake.
            if (correct == GlaiveRules.Move.THRUST && savedImpale != null && (hasImpale(tick()) || pendingShake != null)) {
                move = GlaiveRules.Move.THRUST; moveStart = (long)savedImpale.start; moveYaw = savedImpale.yaw; moveDive = 0; predictedSequence = confirmed.sequence(); travelStopped = true;
                GlaivePresentation.restore(player.m_19879_(), savedImpale);
                if (pendingShake != null) accept(pendingShake);
            } else if (tick() - confirmed.start() < length(correct, correctDive)) { confirm(player, confirmed); }
            else { lastMove = correct; lastEnd = confirmed.start() + length(correct, correctDive); }
        } else aloft = false;
        savedImpale = null; pendingShake = null;
    }

    public static void accept(GlaivePackets.Visual value) {
        checkWorld(); var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        boolean own = minecraft.f_91074_ != null && value.entityId() == minecraft.f_91074_.m_19879_();
        // Any own reply removes its press from the queue even if the reply is later ignored.
        if (own && value.sequence() >= 0) INPUTS.remove(value.sequence());
        switch (value.move()) {
            // This code cancels the wielder's presentation and effects and fully resets own
            // prediction state.
            case 100 -> { GlaivePresentation.cancel(value.entityId()); GlaiveFx.letGo(value.entityId()); if (own) reset(); }
            case 102, 104 -> {
                // Stale replies are dropped while a newer press is already predicted.
                if (own && value.sequence() >= 0 && predictedSequence > value.sequence()) return;
                // Updates the rise height and base; code 102 marks the lift missed and ends aloft.
                if (own) { liftMissed = value.move() == 102; if (liftMissed) aloft = false; riseHeight = value.arg() / 100.0; riseBase = value.y(); }
                if (value.move() == 102) GlaivePresentation.endAir(value.entityId());
            }
            case 103 -> { if (own) rejected(minecraft.f_91074_, value.sequence()); }
            default -> {
                // Move indices outside the enum are ignored.
                if (value.move() < 0 || value.move() >= GlaiveRules.Move.values().length) return;
                var next = GlaiveRules.Move.values()[value.move()];
                int dive = next == GlaiveRules.Move.FALL ? value.arg() : 0;
                if (next == GlaiveRules.Move.LIFT && value.entityId() == impaledBy)
                    // A lift by our impaler ends the local impaled state at its first contact.
                    impaledSelfUntil = Math.min(impaledSelfUntil, value.start() + GlaiveRules.Move.LIFT.contacts[0]);
                if (own) {
                    // Replies at or below the last confirmed sequence are duplicates and dropped;
                    // newer ones are stored even when a later press is pending.
                    if (value.sequence() >= 0 && confirmed != null && value.sequence() <= confirmed.sequence()) return;
                    confirmed = value;
                    if (value.sequence() >= 0 && predictedSequence > value.sequence()) return;
                    confirm(minecraft.f_91074_, value);
                } else {
                    // Other wielders' moves are only played, with no prediction state changed.
                    GlaivePresentation.play(value.entityId(), next, dive, value.start(), value.yaw(), value.sequence(), value.look());
                    if (next == GlaiveRules.Move.FALL) GlaiveFx.landing(value.entityId(), new net.minecraft.world.phys.Vec3(value.x(), value.y(), value.z()));
                }
                // For a server-driven chain blow whose arg is its own ordinal plus one, the
                // presentation resumes advanced by the ticks since its start.
                if (value.sequence() == -1 && next.chainBlow() && value.arg() == next.ordinal() + 1)
                    GlaivePresentation.resume(value.entityId(), tick() - value.start());
            }
        }
    }

    public static void accept(GlaivePackets.Motion value) {
        checkWorld(); var player = Minecraft.m_91087_().f_91074_; boolean own = player != null && player.m_19879_() == value.wielder();
        // The impaled state lasts the packet's remaining ticks plus one; with ends 20 ticks after
        // tick it runs to now + 21.
        if (player != null && value.phase() == 0 && value.target() == player.m_19879_() && value.liftable()) {
            impaledBy = value.wielder(); impaledSelfUntil = tick() + Math.max(0, value.ends() - value.tick()) + 1;
        } else if (player != null && value.wielder() == impaledBy && (value.target() == player.m_19879_() || value.target() < 0)
                && (value.phase() == 5 || value.phase() == 2 || value.phase() == 1)) {
            impaledBy = -1;
        }
        if (own && value.phase() == 0 && predictedSequence == value.sequence()) {
            // impaledAt is clamped to now while impaledUntil keeps the server's duration.
            impale = value; impaledAt = Math.min(tick(), value.tick()); impaledUntil = impaledAt + value.ends() - value.tick();
        }
        if (own && value.phase() == 5 && impale != null && impale.sequence() == value.sequence()) {
            impale = value; if (savedImpale != null && savedImpale.sequence == value.sequence()) GlaivePresentation.unpin(savedImpale, value.target());
        }
        if (own && impale != null && impale.sequence() == value.sequence()
                && (value.phase() == 1 || value.phase() == 2)) {
            // A shake is held back only while a saved thrust of that sequence exists for a pending
            // lift.
            if (value.phase() == 1 && savedImpale != null && savedImpale.sequence == value.sequence())
                pendingShake = value;
            impale = null;
        }
        // Any Motion for the current prediction stops travel and zeroes velocity during a thrust
        // or soar.
        if (own && predictedSequence == value.sequence()) {
            travelStopped = true;
            if (value.phase() == 1)
                shakeRecovers = tick() + 10;
            if (move == GlaiveRules.Move.THRUST || move == GlaiveRules.Move.SOAR)
                player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            if (value.phase() == 4 && value.ends() > value.tick()) {
                // A phase 4 Motion with time remaining opens the soar hover window of that length
                // from now.
                soarTop = tick(); soarEnds = soarTop + value.ends() - value.tick();
            }
        }
        // Presentation steps apply only when a thrust presentation exists for that wielder and
        // sequence.
        var performance = GlaivePresentation.thrust(value.wielder(), value.sequence()); if (performance == null) return;
        double local = value.tick();
        // For an own confirmed thrust, the server tick is shifted by the confirmed start into
        // local presentation time.
        if (own && confirmed != null && confirmed.sequence() == value.sequence())
            local = performance.start + value.tick() - confirmed.start();
        switch (value.phase()) {
            case 0 -> GlaivePresentation.impaled(value.wielder(), value.target(), local);
            case 1 -> GlaivePresentation.shaken(value.wielder(), local);
            case 2 -> GlaivePresentation.cancel(value.wielder());
            case 5 -> GlaivePresentation.unpin(value.wielder(), value.target());
            default -> { }
        }
    }

    public static void accept(GlaivePackets.Impact value) {
        checkWorld(); GlaiveFx.impact(value); var player = Minecraft.m_91087_().f_91074_;
        // Records the FALL result; an active FALL stops being steered and aloft ends.
        if (player != null && player.m_19879_() == value.wielderId() && value.move() == GlaiveRules.Move.FALL.ordinal()) {
            fallResult = value.result(); if (move == GlaiveRules.Move.FALL) { fallResolved = true; aloft = false; }
        }
        if (player != null && value.wielderId() == player.m_19879_() && value.targets().length > 0
                && value.move() >= 0 && value.move() < GlaiveRules.Move.values().length
                && GlaiveRules.Move.values()[value.move()].chainBlow()) airHit();
    }

    public static void accept(GlaivePackets.SelfStrike value) {
        checkWorld();
        // Forwards the self-strike to the blade renderer as received.
        GlaiveBlade.selfStrike(value.wielder(), value.target(), value.tick());
    }

    public static void accept(GlaivePackets.Command value) {
        checkWorld(); var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !(minecraft.f_91073_.m_6815_(value.wielder()) instanceof LivingEntity target)) return;
        // The command's tick is clamped to between one tick before and the current presentation
        // time.
        double current = GlaivePresentation.now(minecraft.m_91296_()); GlaiveFx.command(target, value.landing(), value.pulled(), Mth.m_14008_(value.tick(), current - 1, current), value.look());
    }

    public static void accept(GlaivePackets.Held value) {
        checkWorld();
        // A Held packet with no targets removes the wielder's suspension; otherwise it replaces it
        // and registers the divers.
        if (value.targets().length == 0) HELD.remove(value.wielderId());
        else { HELD.put(value.wielderId(), value); GlaiveFx.addDivers(value.wielderId(), value.targets()); }
    }

    public static void accept(GlaivePackets.Air value) {
        checkWorld(); var world = Minecraft.m_91087_().f_91073_;
        // Ignored unless the packet belongs to the local player and names the current dimension.
        if (world == null || Minecraft.m_91087_().f_91074_ == null || Minecraft.m_91087_().f_91074_.m_19879_() != value.owner() || !world.m_46472_().m_135782_().equals(value.dimension())) return;
        // Phase 0 begins a camera session; any other phase ends it, passing whether the phase was
        // 2.
        if (value.phase() == 0) GlaiveCamera.begin(value.session()); else GlaiveCamera.end(value.session(), value.phase() == 2);
    }

    public static void accept(GlaivePackets.Blade value) {
        checkWorld(); GlaiveBlade.accept(value);
        var player = Minecraft.m_91087_().f_91074_;
        if (player != null && value.wielderId() == player.m_19879_()) {
            // Any own Blade packet ends slow fall; op 0 starts a 30-tick one from its start and
            // clears aloft and the move.
            slowFallUntil = Long.MIN_VALUE;
            if (value.op() == 0) { slowFallUntil = value.start() + 30; aloft = false; move = null; }
        }
    }
}
