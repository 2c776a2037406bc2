package com.example.mymod.dragontongue;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.dragontongue.remains.DragonRemains;
import com.example.mymod.dragontongue.remains.RemainsRules;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.glaive.GlaiveCombat;
import com.example.mymod.glaive.GlaiveSuspension;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The engine of the dragon's sentences.
 *
 * <p>Each player holds a single hoarseness value that grows with every word
 * and recovers over time; a sentence the throat cannot afford is refused.
 * Spoken sentences also leave short-lived conditions on their targets, which
 * change what later words do to them.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonCasting {

    /** Minimum gap between words, in ticks (~0.3 seconds). */
    private static final int MIN_GAP = 6;

    /** Per-player hoarseness and last-speaking time. */
    private static final Map<UUID, Throat> THROATS = new HashMap<>();

    /** Impending earth/sky areas. Resolved on later ticks. */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Who is hushed and until what game time? The AI refuses to select a target while this is active. */
    private static final Map<UUID, Long> HUSHED = new HashMap<>();

    /**
     * Per-entity condition timestamps. The first half holds the game time at
     * which each state ends, the second half when it was last set.
     */
    private static final Map<UUID, long[]> STATES = new HashMap<>();

    private static final int KINDS = DragonContext.State.values().length;

    private static void mark(LivingEntity living, DragonContext.State state, long until) {
        // Layout per entity: end times at [0, KINDS), set times at [KINDS, 2*KINDS). For a state
        // with ordinal 2, its end time is at [2] and its set time at [KINDS + 2].
        long[] arr = STATES.computeIfAbsent(living.m_20148_(), k -> new long[KINDS * 2]);
        arr[state.ordinal()] = until;
        arr[KINDS + state.ordinal()] = living.m_9236_().m_46467_();
    }

    /**
     * Only the end time is cleared. The set time stays, and states ignores it once the end time
     * has passed.
     */
    private static void forget(LivingEntity living, DragonContext.State state) {
        long[] arr = STATES.get(living.m_20148_());
        if (arr != null) arr[state.ordinal()] = 0;
    }

    /**
     * 0 when never marked, which is never after the current time.
     */
    private static long until(LivingEntity living, DragonContext.State state) {
        long[] arr = STATES.get(living.m_20148_());
        return arr == null ? 0 : arr[state.ordinal()];
    }

    /** Conditions that are still valid, the freshest first. */
    private static List<DragonContext.State> states(LivingEntity living, long now) {
        long[] arr = STATES.get(living.m_20148_());
        if (arr == null) return List.of();
        List<DragonContext.State> out = new ArrayList<>();
        for (DragonContext.State s : DragonContext.State.values()) {
            // A stored BURNING end time is not enough on its own: the entity must also pass the
            // live check, so a target doused early stops counting as burning.
            if (arr[s.ordinal()] > now
                    && (s != DragonContext.State.BURNING || living.m_6060_())) {
                out.add(s);
            }
        }
        // Newest set time first, so when several conditions hold at once, DragonContext.of
        // receives the most recent one at the head of the list.
        out.sort((a, b) -> Long.compare(arr[KINDS + b.ordinal()], arr[KINDS + a.ordinal()]));
        return out;
    }

    // ===================================================================
    // The contextual reactions.
    // ===================================================================
    //
    // The same word changes what it does depending on the condition of the
    // target it strikes. Each reaction is taught to the speaker's lexicon and
    // shown to those watching.

    private static void context(ServerPlayer sender, DragonContext kind, int entity, int seconds, Vec3 from, Vec3 to) {
        DragonLexicon.learn(sender, 3, kind.ordinal());
        ModMessages.sendToTrackingAndSelf(new DragonPackets.Context(
                kind.ordinal(), entity, seconds,
                from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_), sender);
    }

    private static void give(ServerPlayer sender, LivingEntity target, DragonSentence sentence, float w, float dur) {
        ServerLevel level = sender.m_284548_();
        long now = level.m_46467_();
        boolean thou = sentence.object == DragonWord.THOU;
        DragonContext ctx = DragonContext.of(sentence.command, states(target, now));
        // How long the reaction is shown, in ticks.
        int felt = 0;

        switch (sentence.command) {
            case BURN -> {
                // THOU hits harder. For example, w = 1.5 gives 12 damage and (int)(5 * 1.5) = 7
                // seconds of fire.
                float dmg = (thou ? 8f : 6f) * w;
                int fire = (int) ((thou ? 5 : 3) * dur);
                if (ctx == DragonContext.INWARD) {
                    // The fire turns inward: the blow ignores armour entirely
                    // and the target is no longer counted as rent.
                    UnifiedDamageService.dealWithArmorPenetration(
                            sender, target, magic(sender), dmg, name(sentence), false, 1.0);
                    target.m_20254_(fire);
                    // burn and this branch take the fire length in seconds, so it is marked as
                    // seconds * 20 ticks. For example, 5 gives 100.
                    mark(target, DragonContext.State.BURNING, now + fire * 20L);
                    forget(target, DragonContext.State.RENT);
                } else {
                    burn(sender, target, dmg, fire, sentence);
                }
                // Red Nails: the target keeps taking fire damage for as long
                // as it stays halted.
                if (ctx == DragonContext.RED_NAILS) {
                    // Burning lasts as long as the halt does, not as long as the fire. The end
                    // time is captured now, so a later halt does not extend it.
                    long halt = until(target, DragonContext.State.HALTED);
                    // Keeps at most one entry per target, compared by object identity.
                    HOT.removeIf(h -> h.on == target);
                    HOT.add(new Hot(target, sender.m_20148_(), halt));
                    felt = (int) (halt - now);
                }
            }
            case HALT -> {
                int ticks = (int) ((thou ? 80 : 50) * dur);
                if (ctx == DragonContext.HELD_DOWN) {
                    // The second order finds the target already pressed: half again as long.
                    ticks = ticks * 3 / 2;
                    forget(target, DragonContext.State.PRESSED);
                }
                if (ctx == DragonContext.SEALED_FIRE) {
                    // The fire is put out and stored, to burst when the halt ends.
                    float damage = target.m_20094_() / 20f * 1.25f;
                    target.m_20095_();
                    SEALED.removeIf(s -> s.on == target);
                    SEALED.add(new Sealed(target, sender.m_20148_(), now + ticks, damage));
                }
                halt(target, ticks);
                felt = ticks;
            }
            case FALL -> {
                float dmg = (thou ? 6f : 4f) * w;
                Rift rift = riftUnder(target, now);
                // riftUnder only finds rifts in the target's dimension that have not yet ended.
                if (rift != null) {
                    // The target stands on an open rift: the whole rift caves in,
                    // felling everyone standing on it.
                    ctx = DragonContext.CAVE_IN;
                    // Removed before anyone is felled, so a FALL on the same rift later in this
                    // loop, or on a later tick, cannot cave it in again.
                    RIFTS.remove(rift);
                    DragonOrders.caved(rift.owner, rift.from);
                    // The box is centred on the rift's midpoint with radius half its length plus
                    // 1. For a length of 11 that is 5.5 along with radius 6.5. onRift then keeps
                    // only those actually on the band.
                    for (LivingEntity e : around(sender,
                            rift.from.m_82549_(rift.dir.m_82490_(rift.length * 0.5)),
                            rift.length * 0.5 + 1, 4)) {
                        if (onRift(rift, e)) {
                            fall(sender, e, dmg, sentence);
                            halt(e, 40);
                        }
                    }
                    // The entity id is -1 because the cave-in has no single target. Returning here
                    // also skips the closing context call, so the reaction is shown only once.
                    context(sender, ctx, -1, 40, rift.from,
                            rift.from.m_82549_(rift.dir.m_82490_(rift.length)));
                    return;
                }
                fall(sender, target, dmg, sentence);
                if (ctx == DragonContext.AGAIN) {
                    // Again: the same fall repeats on those standing close — the order
                    // does not have to be given twice.
                    for (LivingEntity e : around(sender, target.m_20182_(), 2.5, 3)) {
                        // The struck target is skipped so it falls only once. The caster is
                        // already excluded by around.
                        if (e != target) fall(sender, e, dmg, sentence);
                    }
                }
            }
            case REND -> {
                float dmg = 12f * w;
                double pierce = 0.5;
                if (ctx == DragonContext.SHATTER) {
                    // Shatter: a halted target takes a harder, fully piercing blow
                    // and is freed from the halt.
                    dmg *= 1.5f;
                    pierce = 1.0;
                    // Removes the same effect halt applies at line 920.
                    target.m_21195_(MobEffects.f_19597_);
                    forget(target, DragonContext.State.HALTED);
                    HOT.removeIf(h -> h.on == target);
                }
                UnifiedDamageService.dealWithArmorPenetration(
                        sender, target, magic(sender), dmg, name(sentence), false, pierce);
                // RENT is set after the blow and lasts 60 ticks. An INWARD burn clears it again.
                mark(target, DragonContext.State.RENT, now + 60);
                if (ctx == DragonContext.SOUNDLESS) {
                    // Soundless: the target forgets who last hurt it.
                    target.m_6703_(null);
                }
                if (ctx == DragonContext.BURST) {
                    // Burst: the target's fire is torn out of it and thrown onto those nearby.
                    target.m_20095_();
                    forget(target, DragonContext.State.BURNING);
                    for (LivingEntity e : around(sender, target.m_20182_(), 3, 3)) {
                        if (e != target) {
                            burn(sender, e, 4f, 3, sentence);
                            context(sender, ctx, e.m_19879_(), -1, Vec3.f_82478_, Vec3.f_82478_);
                        }
                    }
                }
            }
            case HUSH -> {
                int ticks = (int) ((thou ? 100 : 80) * dur);
                if (ctx == DragonContext.SMOULDER) {
                    // Smoulder: the target's remaining fire lasts half again as long.
                    int fire = target.m_20094_() * 3 / 2;
                    target.m_7311_(fire);
                    mark(target, DragonContext.State.BURNING, now + fire);
                }
                hush(level, target, ticks);
            }
            default -> {}
        }
        // ctx is null when no condition matched, and then nothing is taught or shown.
        if (ctx != null) {
            context(sender, ctx, target.m_19879_(), felt, Vec3.f_82478_, Vec3.f_82478_);
        }
    }

    /**
     * Opens a rift along the ground from one point towards another, lasting
     * until the given game time.
     */
    static void openRift(ServerPlayer sender, Vec3 from, Vec3 to, double width, long until) {
        // Height is dropped, so the rift runs flat whatever the slope between the points.
        Vec3 flat = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
        double length = flat.m_82553_();
        // Returns without a rift for spots under 0.1 blocks away, keeping the division below away
        // from a near-zero length.
        if (length < 0.1) return;
        RIFTS.add(new Rift(sender.m_20148_(), sender.m_9236_().m_46472_(), from,
                flat.m_82490_(1 / length), length, width, until));
    }

    /** Removes the owner's rift that starts at the given point. */
    static void closeRift(UUID owner, Vec3 at) {
        // Start points count as equal within 0.1 blocks, which is a squared distance under 0.01.
        RIFTS.removeIf(rift -> rift.owner.equals(owner) && rift.from.m_82557_(at) < 0.01);
    }

    private static boolean onRift(Rift rift, LivingEntity e) {
        Vec3 rel = e.m_20182_().m_82546_(rift.from);
        // Dot product on the ground plane gives distance along the rift. The 2D cross product
        // gives distance across it, which is valid because dir has unit length. For example, dir
        // (1,0,0) and rel (4,y,1) give along 4 and across 1.
        double along = rel.f_82479_ * rift.dir.f_82479_ + rel.f_82481_ * rift.dir.f_82481_;
        double across = Math.abs(rel.f_82479_ * rift.dir.f_82481_ - rel.f_82481_ * rift.dir.f_82479_);
        // The width is padded by half the entity's width, and height may differ by less than 3
        // blocks.
        return along >= 0 && along <= rift.length
                && across <= rift.width + e.m_20205_() * 0.5
                && Math.abs(rel.f_82480_) < 3;
    }

    @Nullable
    private static Rift riftUnder(LivingEntity e, long now) {
        // The first matching rift in insertion order wins.
        for (Rift rift : RIFTS) {
            if (rift.until > now && rift.dimension == e.m_9236_().m_46472_() && onRift(rift, e)) {
                return rift;
            }
        }
        return null;
    }

    /**
     * An open rift in the ground; FALL spoken on anyone standing on it caves
     * the whole rift in.
     */
    private record Rift(UUID owner, net.minecraft.resources.ResourceKey<Level> dimension,
                        Vec3 from, Vec3 dir, double length, double width, long until) {}

    private static final List<Rift> RIFTS = new ArrayList<>();

    /** Gravity-hold key of the writing hover. */
    public static final String HOVER = "dragon_tongue.writing";
    /** Default hover budget in ticks (six seconds). */
    public static final int HOVER_BUDGET = 120;
    private static final Map<UUID, Hover> HOVERS = new HashMap<>();

    private static final class Hover {
        /** Hover ticks left; the entry is dropped on landing. */
        int left = HOVER_BUDGET;
        /** Whether the player is writing right now. */
        boolean writing;
        /** Game time until which the hover lingers after writing stops. */
        long until;
    }

    /** Sentences spoken with a manner, waiting to land. */
    private static final List<Uttered> UTTERED = new ArrayList<>();

    private static final List<Held> HELD = new ArrayList<>();

    /** Players currently writing. */
    private static final Set<UUID> WRITERS = new HashSet<>();

    /** Game time until which each player is muted. */
    private static final Map<UUID, Long> MUTE = new HashMap<>();

    /** Halted targets whose put-out fire bursts when the halt ends. */
    private static final List<Sealed> SEALED = new ArrayList<>();

    /** Halted targets that keep burning while the halt lasts. */
    private static final List<Hot> HOT = new ArrayList<>();

    private record Sealed(LivingEntity on, UUID owner, long until, float damage) {}
    private record Hot(LivingEntity on, UUID owner, long until) {}

    // ===================================================================
    // Casting
    // ===================================================================

    private DragonCasting() {}

    /** Is this player holding the dragon's tongue? */
    public static boolean holding(ServerPlayer sp) {
        return sp.m_21205_().m_41720_() instanceof SorachThroatItem;
    }

    /** Current hoarseness: the recovering throat value, or the amount held back by orders and verses if higher. */
    public static float hoarseness(ServerPlayer sp) {
        Throat throat = THROATS.get(sp.m_20148_());
        // Without a stored throat, only the reserved amount counts.
        return Math.max(DragonOrders.reserved(sp) + DragonVerses.reserved(sp),
                throat == null ? 0f
                        : Hoarseness.at(throat.hoarse, throat.spoke, sp.m_9236_().m_46467_(),
                                DragonInscription.recovery(DragonSeriesWatch.known(sp)),
                                DragonInscription.rest(DragonSeriesWatch.known(sp))));
    }

    /** Sets the hoarseness directly and lifts any mute. */
    public static void previewHoarse(ServerPlayer sp, float hoarse) {
        MUTE.remove(sp.m_20148_());
        settle(sp, hoarse);
    }

    /** Stores the new hoarseness, stamped with the current time, and sends it to the player. */
    static void settle(ServerPlayer sp, float hoarse) {
        // The stamp also restarts recovery and the MIN_GAP check in speak.
        Throat throat = new Throat(Hoarseness.clamp(hoarse), sp.m_9236_().m_46467_());
        THROATS.put(sp.m_20148_(), throat);
        ModMessages.sendToPlayer(new DragonPackets.Throat(throat.hoarse, throat.spoke), sp);
    }

    /** Is the player writing right now? */
    public static boolean isWriting(ServerPlayer sp) {
        return WRITERS.contains(sp.m_20148_());
    }

    /** Is the player channeling, waiting on a spoken sentence, or inside a verse? */
    public static boolean isUttering(ServerPlayer sp) {
        return DragonHearing.channeling(sp)
                || UTTERED.stream().anyMatch(u -> u.speaker.equals(sp.m_20148_()))
                || DragonVerses.engaged(sp.m_20148_());
    }

    /** Whether the writing hover should keep holding the player up. */
    private static boolean hovering(ServerPlayer sp) {
        Hover h = HOVERS.get(sp.m_20148_());
        // Holding needs budget left or a hanging blade, and also active writing, the linger
        // window, or an active verse.
        return h != null && holding(sp) && !DragonHearing.channeling(sp)
                && (h.left > 0 || GlaiveCombat.hasHangingBlade(sp))
                && (h.writing || sp.m_9236_().m_46467_() < h.until || DragonVerses.engaged(sp.m_20148_()));
    }

    /**
     * Starts or stops writing. Starting while in the air also begins the
     * writing hover; stopping lets the hover linger briefly.
     */
    public static void writing(ServerPlayer sp, boolean on) {
        // Only starting is refused here. Stopping always goes through.
        if (on && (DragonHearing.channeling(sp) || DragonHearing.forcingDescent(sp))) return;
        boolean was = WRITERS.contains(sp.m_20148_());
        if (on && holding(sp) && sp.m_6084_() && !sp.m_5833_()) {
            WRITERS.add(sp.m_20148_());
        } else {
            WRITERS.remove(sp.m_20148_());
        }
        boolean now = WRITERS.contains(sp.m_20148_());
        // Trackers are told only when the writing flag actually changes.
        if (was != now) {
            ModMessages.sendToTrackingEntity(
                    new DragonPackets.Wrote(sp.m_19879_(), now), sp);
        }
        if (!on) {
            Hover h = HOVERS.get(sp.m_20148_());
            if (h != null && h.writing) {
                h.writing = false;
                // Lingers 14 ticks after writing stops.
                h.until = sp.m_9236_().m_46467_() + 10 + 4;
            }
            return;
        }
        if (!holding(sp) || sp.m_5833_() || !sp.m_6084_()
                || sp.m_20096_() || sp.m_20159_() || sp.m_21255_()
                || sp.m_150110_().f_35935_ || sp.m_20069_()) {
            return; // no hover unless freely airborne
        }
        // Created once per airborne stretch and dropped on landing, so the budget refills only
        // after touching down. That is 120 or 200 ticks, plus the inscription bonus.
        Hover h = HOVERS.computeIfAbsent(sp.m_20148_(), k -> {
            Hover hover = new Hover();
            // dragon remains on the feet give a larger budget
            if (DragonRemains.wears(sp, EquipmentSlot.FEET)) {
                hover.left = 200;
            }
            hover.left += DragonInscription.hoverTicks(DragonSeriesWatch.known(sp));
            return hover;
        });
        // A hanging blade lets the hover start even with the budget spent.
        if (h.left <= 0 && !GlaiveCombat.hasHangingBlade(sp)) return; // budget spent
        h.writing = true;
        // no fall damage builds up while hovering
        sp.m_183634_();
        // hovering is the condition handed to the hold.
        GravityHoldManager.hold(sp, HOVER, DragonCasting::hovering);
    }

    /** Drains hover budgets and releases holds that should end. */
    private static void tickHovers(net.minecraft.server.MinecraftServer server) {
        java.util.Iterator<Map.Entry<UUID, Hover>> it = HOVERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hover> e = it.next();
            ServerPlayer sp = server.m_6846_().m_11259_(e.getKey());
            if (sp == null) {
                it.remove();
                continue;
            }
            boolean held = GravityHoldManager.isHeld(sp, HOVER);
            // Landing or death releases the hold and forgets the budget.
            if (sp.m_20096_() || !sp.m_6084_()) {
                if (held) GravityHoldManager.release(sp, HOVER);
                it.remove();
                continue;
            }
            // Entries whose hold has ended are kept undrained until landing.
            if (!held) continue;
            Hover h = e.getValue();
            // no drain while inside a verse or with a hanging blade
            if (h.left > 0 && !DragonVerses.engaged(sp.m_20148_()) && !GlaiveCombat.hasHangingBlade(sp)) {
                // One tick of budget per server tick, so 120 lasts six seconds.
                h.left--;
            }
            sp.m_183634_();
            if (!hovering(sp)) GravityHoldManager.release(sp, HOVER);
        }
    }

    // ===================================================================
    // Utterance
    // ===================================================================

    /** Plain words are always known; special ones must have been observed or discovered. */
    static boolean knows(ServerPlayer sp, DragonWord word) {
        if (!word.special()) return true;
        // Without player data, special words count as unknown.
        return PlayerDataAccess.get(sp).map(d ->
                DragonInscription.knows(k -> d.hasObservedCodexItem(k) || d.hasCodexDiscovery(k), word)).orElse(false);
    }

    /**
     * Casts a sentence without spending hoarseness or checking the speaker's
     * throat. Returns whether it was carried out.
     */
    static boolean castFree(ServerPlayer sp, DragonWord obj, DragonWord cmd, @Nullable DragonWord man) {
        if (DragonHearing.channeling(sp)) return false;
        DragonOrder order = man == DragonWord.LASTING ? DragonOrder.of(obj, cmd) : null;
        LivingEntity friend = order != null && obj == DragonWord.THOU ? DragonOrders.friend(sp) : null;
        // An order needs LASTING. A THOU order also needs a bound friend, otherwise it falls
        // through to a plain sentence.
        if (order != null && (obj != DragonWord.THOU || friend != null)) {
            LivingEntity bearer = friend != null ? friend : sp;
            Vec3[] laidAt = new Vec3[1];
            if (DragonOrders.lay(sp, order, bearer, laidAt, true) != DragonOrders.Laid.LAID) return false;
            tell(sp, obj, cmd, man, 5, laidAt[0], 0f, 0, List.of(bearer));
            return true;
        }
        DragonSentence sentence = DragonSentence.of(obj, cmd);
        if (sentence == null || (man != null && !DragonManner.answers(sentence, man))) return false;
        List<Entity> affected = new ArrayList<>();
        Vec3 at = carryOut(sp, sentence, man, affected);
        if (at == null) return false;
        tell(sp, obj, cmd, man, 0, at, sentence.radius * DragonManner.reach(man),
                ticksShown(sentence, man), affected);
        return true;
    }

    /**
     * A spoken sentence: object, command and optional manner. Refused words
     * still cost hoarseness; sentences with a manner land a moment later.
     */
    public static void speak(ServerPlayer sp, @Nullable DragonWord obj, @Nullable DragonWord cmd,
                             @Nullable DragonWord man, boolean engrave) {
        if (obj == null || cmd == null || obj.kind != DragonWord.Kind.OBJECT
                || (cmd.kind != DragonWord.Kind.COMMAND && cmd.kind != DragonWord.Kind.CLOSER)
                || (man != null && man.kind != DragonWord.Kind.MANNER)) return;
        if (!holding(sp) || sp.m_5833_() || !sp.m_6084_() || DragonHearing.channeling(sp)) return;
        if (!knows(sp, obj) || !knows(sp, cmd) || (man != null && !knows(sp, man))) return;
        long now = sp.m_9236_().m_46467_();
        Throat throat = THROATS.get(sp.m_20148_());
        // MIN_GAP is 6 ticks. If the stored stamp lies ahead of the current time, the gap check is
        // skipped rather than blocking speech until time catches up.
        if (throat != null && now - throat.spoke < MIN_GAP && now >= throat.spoke) return;
        // A speaker may have only one delayed sentence waiting.
        if (UTTERED.stream().anyMatch(u -> u.speaker.equals(sp.m_20148_()))) return;
        // Read before the mute check, so a muted speaker is shown code 2 and charged nothing.
        float hoarse = hoarseness(sp);
        if (muted(sp)) {
            tell(sp, obj, cmd, man, 2, sp.m_20182_(), 0f, 0, List.of());
            return;
        }
        // Engraving takes precedence over verses and sentences. An ENGRAVE manner is passed on as
        // null.
        if (engrave || man == DragonWord.ENGRAVE) {
            DragonScars.engrave(sp, obj, cmd, man == DragonWord.ENGRAVE ? null : man, hoarse);
            return;
        }
        // When a verse takes the words, nothing below runs.
        if (DragonVerses.speak(sp, obj, cmd, man, hoarse)) return;
        DragonSentence sentence = DragonSentence.of(obj, cmd);
        Vec3 at = sp.m_20182_();
        DragonOrder order = man == DragonWord.LASTING || man == DragonWord.DISMISS ? DragonOrder.of(obj, cmd) : null;
        LivingEntity friend = order != null && obj == DragonWord.THOU ? DragonOrders.friend(sp) : null;
        if (man == DragonWord.DISMISS) {
            boolean dismissed = order != null && (obj != DragonWord.THOU || friend != null)
                    && DragonOrders.dismiss(sp, order, friend);
            // A successful dismissal is free. A failed one adds 4.
            settle(sp, dismissed ? hoarse : hoarse + 4f);
            tell(sp, obj, cmd, man, dismissed ? 6 : 1, at, 0f, 0, List.of());
            return;
        }
        if (order != null && (obj != DragonWord.THOU || friend != null)) {
            LivingEntity bearer = friend != null ? friend : sp;
            if (!Hoarseness.canSay(hoarse, pay(sp, order.cost)) || !DragonOrders.room(sp, order, bearer)) {
                settle(sp, hoarse + 5f);
                tell(sp, obj, cmd, man, 2, at, 0f, 0, List.of());
                return;
            }
            Vec3[] laidAt = new Vec3[1];
            if (DragonOrders.lay(sp, order, bearer, laidAt) != DragonOrders.Laid.LAID) {
                // A failed lay still costs half the order's price. A refusal before laying (line
                // 543) costs a flat 5 instead.
                settle(sp, hoarse + pay(sp, order.cost) * 0.5f);
                tell(sp, obj, cmd, man, 3, at, 0f, 0, List.of());
                return;
            }
            settle(sp, hoarse + pay(sp, order.cost));
            tell(sp, obj, cmd, man, 5, laidAt[0], 0f, 0, List.of(bearer));
            return;
        }
        // Words that form no sentence, or a manner the sentence does not answer, cost 4.
        if (sentence == null || (man != null && !DragonManner.answers(sentence, man))) {
            settle(sp, hoarse + 4f);
            tell(sp, obj, cmd, man, 1, at, 0f, 0, List.of());
            return;
        }
        float cost = pay(sp, DragonManner.cost(sentence, man));
        // Over budget costs 5 and is reported like a mute.
        if (!Hoarseness.canSay(hoarse, cost)) {
            settle(sp, hoarse + 5f);
            tell(sp, obj, cmd, man, 2, at, 0f, 0, List.of());
            return;
        }
        // The full cost is charged now and the sentence lands 10 ticks later. If it then finds
        // nothing, tick reports code 3 without refunding.
        if (man != null) {
            settle(sp, hoarse + cost);
            UTTERED.add(new Uttered(sp.m_20148_(), sentence, man, now + 10));
            tell(sp, obj, cmd, man, 4, at, 0f, 10, List.of());
            return;
        }
        List<Entity> affected = new ArrayList<>();
        Vec3 landed = carryOut(sp, sentence, null, affected);
        // Nothing to act on costs half. For example, a cost of 10 adds 5.
        if (landed == null) {
            settle(sp, hoarse + cost * 0.5f);
            tell(sp, obj, cmd, null, 3, at, 0f, 0, List.of());
            return;
        }
        settle(sp, hoarse + cost);
        tell(sp, obj, cmd, null, 0, landed, sentence.radius, ticksShown(sentence, null), affected);
    }

    private static int ticksShown(DragonSentence sentence, @Nullable DragonWord manner) {
        return switch (sentence) {
            case ALL_BURN, THOU_BURN -> manner == DragonWord.LASTING ? 60 : 24;
            // These bases mirror the durations in give and carryOut (EARTH_BURN 100, HALT 50/80,
            // COMERS_HALT 30, HUSH 80/100). Change them together, or the shown time drifts from
            // the effect. For example, lasting 1.5 on EARTH_BURN gives 150.
            case EARTH_BURN -> (int) (100 * DragonManner.lasting(manner));
            case ALL_HALT -> (int) (50 * DragonManner.lasting(manner));
            case THOU_HALT -> (int) (80 * DragonManner.lasting(manner));
            case COMERS_HALT -> (int) (30 * DragonManner.lasting(manner));
            case ALL_HUSH -> (int) (80 * DragonManner.lasting(manner));
            case THOU_HUSH -> (int) (100 * DragonManner.lasting(manner));
            case SKY_BURN -> 34;
            case SKY_REND -> 20;
            default -> 24;
        };
    }

    /**
     * Shows an utterance to the speaker and everyone tracking them. At most
     * the first 48 affected entities are sent.
     */
    static void tell(ServerPlayer sp, DragonWord obj, DragonWord cmd, @Nullable DragonWord man,
                     int how, Vec3 at, float radius, int ticks, List<Entity> affected) {
        // Carried-out, delayed and ordered sentences are recorded in the lexicon.
        if (how == 0 || how == 4 || how == 5) {
            DragonLexicon.said(sp, obj, cmd, man, how == 5);
        }
        // Only the first 48 affected entities are sent. The rest are still affected, just not
        // shown.
        int[] ids = affected.stream().limit(48).mapToInt(Entity::m_19879_).toArray();
        // How codes as used here: 0 carried out, 1 not a sentence, 2 muted or unaffordable or no
        // room, 3 found nothing or lay failed, 4 delayed, 5 order laid, 6 dismissed.
        ModMessages.sendToTrackingAndSelf(new DragonPackets.Spoken(
                sp.m_19879_(), obj.ordinal(), cmd.ordinal(), how,
                at.f_82479_, at.f_82480_, at.f_82481_, radius, ticks, ids,
                man == null ? -1 : man.ordinal()), sp);
    }

    /** THOU: the first harmable living thing the look falls on, within 32 blocks. */
    @Nullable
    static LivingEntity thou(ServerPlayer sp) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(32));
        // The voice does not look through walls.
        BlockHitResult block = sp.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // The look is cut at the first solid block, so entities behind it are not considered.
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        AABB box = sp.m_20191_().m_82369_(look.m_82490_(32)).m_82400_(1.5);
        EntityHitResult hit = ProjectileUtil.m_150175_(
                sp.m_9236_(), sp, eye, end, box,
                e -> e instanceof LivingEntity le && le.m_6084_() && !e.m_5833_()
                        && CombatTargetingService.canHarmIncludingNeutral(sp, le),
                0.45f);
        return hit != null && hit.m_82443_() instanceof LivingEntity le ? le : null;
    }

    /** The block looked at, else the floor below the end of the look, else null. */
    @Nullable
    static Vec3 ground(ServerPlayer sp) {
        Vec3 eye = sp.m_146892_();
        Vec3 end = eye.m_82549_(sp.m_20154_().m_82490_(32));
        HitResult hit = sp.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            // With nothing in the look, the spot is searched up to 24 blocks below its end.
            hit = sp.m_9236_().m_45547_(new ClipContext(end, end.m_82520_(0, -24, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
            return hit.m_6662_() == HitResult.Type.MISS ? null : hit.m_82450_();
        }
        return hit.m_82450_();
    }

    /** ALL: every living thing inside the radius that the caster may harm (the caster excluded). */
    static List<LivingEntity> around(ServerPlayer sp, Vec3 at, double r, double h) {
        // The box reaches 1.5 below and h above. The horizontal check then trims it to a cylinder
        // widened by half each entity's width.
        AABB box = new AABB(at.f_82479_ - r, at.f_82480_ - 1.5, at.f_82481_ - r,
                at.f_82479_ + r, at.f_82480_ + h, at.f_82481_ + r);
        return sp.m_284548_().m_6443_(LivingEntity.class, box,
                e -> e != sp && e.m_6084_()
                        && horizontal(e.m_20182_(), at) <= r + e.m_20205_() * 0.5
                        && CombatTargetingService.canHarm(sp, e));
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** COMERS: moving projectiles near the caster that head towards them and are not their own. */
    static List<Projectile> comers(ServerPlayer sp, double r) {
        Vec3 chest = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.5, 0);
        return sp.m_284548_().m_6443_(Projectile.class, sp.m_20191_().m_82400_(r),
                proj -> {
                    if (!proj.m_6084_() || proj.m_19749_() == sp) return false;
                    Vec3 mo = proj.m_20184_();
                    // Ignores projectiles slower than 0.1 blocks per tick, since the squared speed
                    // is below 0.01.
                    if (mo.m_82556_() < 0.01) return false;
                    // A positive dot product means the projectile moves towards the caster's
                    // chest.
                    return mo.m_82526_(chest.m_82546_(proj.m_20182_())) > 0;
                });
    }

    /**
     * Carries out a sentence and collects what it affected. Returns where it
     * landed, or null if it found nothing to act on.
     */
    @Nullable
    private static Vec3 carryOut(ServerPlayer sp, DragonSentence sentence, @Nullable DragonWord manner,
                                 List<Entity> affected) {
        ServerLevel level = sp.m_284548_();
        long now = level.m_46467_();
        float power = DragonManner.power(manner);
        float reach = DragonManner.reach(manner);
        float lasting = DragonManner.lasting(manner);
        float r = sentence.radius * reach;
        // WARD and RETURN take over for any object before the object switch.
        if (sentence.command == DragonWord.WARD) {
            return DragonWards.say(sp, sentence, power, reach, lasting, affected);
        }
        if (sentence.command == DragonWord.RETURN) {
            return DragonReturns.say(sp, sentence, power, reach, affected);
        }
        switch (sentence.object) {
            case SELF -> {
                affected.add(sp);
                DragonGuards.say(sp, manner);
                return sp.m_20182_();
            }
            case THOU -> {
                LivingEntity target = thou(sp);
                // A plain THOU HALT with nothing in sight guards the bound friend instead.
                if (target == null && sentence == DragonSentence.THOU_HALT && manner != DragonWord.LASTING) {
                    LivingEntity friend = DragonOrders.friend(sp);
                    if (friend != null) {
                        affected.add(friend);
                        DragonGuards.say(friend, manner);
                        return friend.m_20182_();
                    }
                }
                if (target == null) return null;
                affected.add(target);
                give(sp, target, sentence, power, lasting);
                return target.m_20182_();
            }
            case ALL -> {
                Vec3 at = sp.m_20182_();
                List<LivingEntity> targets = around(sp, at, r, 4);
                affected.addAll(targets);
                for (LivingEntity target : targets) {
                    // An earlier target's reaction in this same loop (AGAIN, BURST, a cave-in) may
                    // already have killed a later one.
                    if (target.m_6084_()) give(sp, target, sentence, power, lasting);
                }
                return at;
            }
            case EARTH -> {
                Vec3 hit = ground(sp);
                if (hit == null) return null;
                if (sentence == DragonSentence.EARTH_BURN) {
                    // Pulses start on this tick and repeat every 10 ticks until ends has passed.
                    // With lasting 1 that is pulses at 0, 10 … 100, which is 11 pulses of 2 *
                    // power.
                    PENDING.add(new Pending(sp, sentence, hit, now, now + (long) (100f * lasting), power, r));
                    return hit;
                }
                // Other earth sentences open a rift from the caster towards the spot,
                // throwing up everyone standing on it.
                Vec3 from = sp.m_20182_();
                Vec3 flat = new Vec3(hit.f_82479_ - from.f_82479_, 0, hit.f_82481_ - from.f_82481_);
                // With the spot straight under the caster, the direction falls back to one from
                // the caster's own rotation, so the next line never works on a zero-length vector.
                if (flat.m_82556_() < 0.01) flat = Vec3.m_82498_(0f, sp.m_146908_());
                Vec3 dir = flat.m_82541_();
                // The rift length is fixed at 11 * reach whatever the distance to the spot, so it
                // may stop short of the spot or run past it.
                double length = 11.0 * reach;
                Vec3 end = from.m_82549_(dir.m_82490_(length));
                RIFTS.add(new Rift(sp.m_20148_(), level.m_46472_(), from, dir, length, r, now + 60));
                for (LivingEntity e : around(sp, from.m_82549_(dir.m_82490_(length * 0.5)), length * 0.5 + 1, 4)) {
                    Vec3 rel = e.m_20182_().m_82546_(from);
                    double along = rel.f_82479_ * dir.f_82479_ + rel.f_82481_ * dir.f_82481_;
                    double across = Math.abs(rel.f_82479_ * dir.f_82481_ - rel.f_82481_ * dir.f_82479_);
                    // Same band test as onRift, except it starts half a block out from the caster
                    // and has no vertical limit beyond the search box.
                    if (along >= 0.5 && along <= length && across <= r + e.m_20205_() * 0.5) {
                        UnifiedDamageService.deal(sp, e, magic(sp), 9f * power, name(sentence), false);
                        // Horizontal motion is kept at 30%, and the vertical speed is set to 0.75
                        // upwards.
                        e.m_20334_(e.m_20184_().f_82479_ * 0.3, 0.75, e.m_20184_().f_82481_ * 0.3);
                        e.f_19864_ = true;
                    }
                }
                return end;
            }
            case SKY -> {
                if (sentence == DragonSentence.SKY_HALT) {
                    // Clears rain or thunder, outside dungeons.
                    if (!DungeonDimensions.isDungeon(level) && level.m_6042_().f_223549_()
                            && (level.m_46471_() || level.m_46470_())) {
                        level.m_8606_(6000, 0, false, false);
                        return sp.m_20182_();
                    }
                    return null;
                }
                Vec3 hit = ground(sp);
                if (hit == null) return null;
                PENDING.add(new Pending(sp, sentence, hit,
                        now + (sentence == DragonSentence.SKY_BURN ? 24 : 9), now + 40, power, r));
                return hit;
            }
            case COMERS -> {
                List<Projectile> incoming = comers(sp, r);
                affected.addAll(incoming);
                for (Projectile proj : incoming) {
                    switch (sentence) {
                        // HALT freezes for 30 * lasting ticks, matching ticksShown. BURN freezes
                        // for 4 ticks and then discards the projectile.
                        case COMERS_HALT -> hold(proj, now + (long) (30f * lasting), false);
                        case COMERS_BURN -> hold(proj, now + 4, true);
                        case COMERS_FALL -> {
                            proj.m_20334_(0, -1.6, 0);
                            proj.f_19864_ = true;
                        }
                        default -> {}
                    }
                }
                return sp.m_20182_();
            }
            default -> {
                return null;
            }
        }
    }

    // --- Primitive operations ---

    /** Freezes an entity in the air until the given time; burnt ones are discarded then. */
    static void hold(Entity entity, long until, boolean fire) {
        // The last value is consulted on release (line 1002), so an entity that was already
        // floating before the hold stays floating.
        HELD.add(new Held(entity, until, fire, !entity.m_20068_()));
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        entity.f_19864_ = true;
    }

    static void strike(ServerPlayer sp, DragonSentence sentence, Vec3 at, int in, float r) {
        long now = sp.m_9236_().m_46467_();
        // The power is fixed at 1. The entry may wait up to 20 ticks past its strike time.
        PENDING.add(new Pending(sp, sentence, at, now + in, now + in + 20, 1f, r));
    }

    /** A prepared flame bed: it burns again at every pulse for the remaining duration. */
    static void bed(ServerPlayer sp, Vec3 at, float r, int ticks, float w) {
        long now = sp.m_9236_().m_46467_();
        PENDING.add(new Pending(sp, DragonSentence.EARTH_BURN, at, now, now + ticks, w, r));
    }

    /** Whether the damage came from a dragon sentence: indirect magic dealt directly by its cause. */
    public static boolean isDragonTongue(DamageSource source) {
        // Matches only sources built like magic(), with the same entity as direct and causing
        // entity.
        return source.m_276093_(DamageTypes.f_268530_) && source.m_7639_() != null
                && source.m_7640_() == source.m_7639_();
    }

    /** Mutes the player until the given time and fills their throat. */
    static void mute(ServerPlayer sp, long until) {
        MUTE.put(sp.m_20148_(), until);
        // settle clamps the value, so 100 fills the throat as far as Hoarseness allows.
        settle(sp, 100f);
    }

    public static boolean muted(ServerPlayer sp) {
        Long until = MUTE.get(sp.m_20148_());
        if (until == null) return false;
        long now = sp.m_9236_().m_46467_();
        // A mute reaching further ahead than this is treated as stale.
        if (now < until && until - now <= 390) return true;
        MUTE.remove(sp.m_20148_());
        return false;
    }

    static int cost(ServerPlayer sp, int base) {
        return RemainsRules.cost(DragonRemains.worn(sp), base);
    }

    static float pay(ServerPlayer sp, int base) {
        // The remains rule rounds to an int first, then the inscription multiplier scales it as a
        // float.
        return cost(sp, base) * DragonInscription.cost(DragonSeriesWatch.known(sp));
    }

    static void ignite(LivingEntity target, int ticks) {
        target.m_20254_(ticks);
        // reported as "burning" only if it actually remains lit (water/immunity).
        if (target.m_20094_() > 0) {
            // Marks the fire actually left after ignition, which can be shorter or zero, unlike
            // burn which marks the requested length.
            mark(target, DragonContext.State.BURNING, target.m_9236_().m_46467_() + target.m_20094_());
        }
    }

    /** FALL: slams the target down; an airborne target takes more damage. */
    static void fall(ServerPlayer sp, LivingEntity target, float damage, DragonSentence sentence) {
        // Read before the downward push below changes the motion. For example, 4 damage becomes 6
        // when aloft.
        boolean aloft = !target.m_20096_();
        target.m_20334_(target.m_20184_().f_82479_ * 0.2,
                -3.0, target.m_20184_().f_82481_ * 0.2);
        target.f_19864_ = true;
        UnifiedDamageService.deal(sp, target, magic(sp),
                aloft ? damage * 1.5f : damage, name(sentence), false);
        // Breaks any glaive suspension holding the target up.
        GlaiveSuspension.releaseTarget(target);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3, false, false, true));
        mark(target, DragonContext.State.PRESSED, target.m_9236_().m_46467_() + 60);
    }

    static void hush(ServerLevel level, LivingEntity target, int ticks) {
        HUSHED.put(target.m_20148_(), level.m_46467_() + ticks);
        mark(target, DragonContext.State.HUSHED, level.m_46467_() + ticks);
        // Only a Mob has its target cleared. Other entities are just recorded as hushed.
        if (target instanceof Mob mob) mob.m_6710_(null);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 3, false, false, true));
    }

    /** Pulls the target down out of the air. */
    static void pressDown(LivingEntity target) {
        // Breaks any glaive suspension holding the target up.
        GlaiveSuspension.releaseTarget(target);
        // Dismounts the target.
        if (target.m_20159_()) target.m_8127_();
        if (target instanceof ServerPlayer victim) {
            GlaiveCombat.interruptMotion(victim);
            // Stopping writing only starts the 14-tick linger, so the hold is released explicitly
            // on the next line.
            writing(victim, false);
            // writing keeps the victim aloft: that hold is released too
            if (GravityHoldManager.isHeld(victim, HOVER)) GravityHoldManager.release(victim, HOVER);
            victim.m_36321_();
            if (victim.m_150110_().f_35935_) {
                victim.m_150110_().f_35935_ = false;
                victim.m_6885_();
            }
        }
        Vec3 m = target.m_20184_();
        // Keeps the current vertical speed when it is already faster downward than -3.
        target.m_20334_(m.f_82479_ * 0.2, Math.min(-3.0, m.f_82480_), m.f_82481_ * 0.2);
        target.f_19864_ = true;
        mark(target, DragonContext.State.PRESSED, target.m_9236_().m_46467_() + 60);
    }

    // --- Isolated utilities ---

    static DamageSource magic(ServerPlayer sp) {
        // The speaker is both direct and causing entity, which isDragonTongue depends on.
        return sp.m_269291_().m_269104_(sp, sp);
    }

    private static String name(DragonSentence sentence) {
        return "dragon_tongue." + sentence.name().toLowerCase(Locale.ROOT);
    }

    private static Vec3 mid(LivingEntity target) {
        return target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
    }

    private static void burn(ServerPlayer sp, LivingEntity target, float damage, int ticks, DragonSentence sentence) {
        UnifiedDamageService.deal(sp, target, magic(sp), damage, name(sentence), false);
        target.m_20254_(ticks);
        // ticks here are seconds of fire, so the state is marked for ticks * 20. For example, 3
        // gives 60 ticks.
        mark(target, DragonContext.State.BURNING, target.m_9236_().m_46467_() + ticks * 20L);
    }

    /** HALT: slows the target heavily, stops its motion and records it as halted. */
    static void halt(LivingEntity target, int ticks) {
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 6, false, false, true));
        mark(target, DragonContext.State.HALTED, target.m_9236_().m_46467_() + ticks);
        // Horizontal motion is zeroed and upward motion removed, but a fall already under way
        // continues.
        target.m_20334_(0, Math.min(0, target.m_20184_().f_82480_), 0);
        target.f_19864_ = true;
    }

    /** Sends a particle burst from the server. */
    private static void puff(ServerLevel level, ParticleOptions particle, Vec3 at, int count, double spread, double speed) {
        level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread, spread, speed);
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent event, float volume, float pitch) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, event, SoundSource.PLAYERS, volume, pitch);
    }

    // ===================================================================
    // Per-tick records and status handlers
    // ===================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (!HOVERS.isEmpty()) tickHovers(server);
        if (!UTTERED.isEmpty()) {
            Iterator<Uttered> it = UTTERED.iterator();
            while (it.hasNext()) {
                Uttered u = it.next();
                ServerPlayer sp = server.m_6846_().m_11259_(u.speaker);
                // A speaker who left, died or put the tongue away loses the sentence silently, and
                // the cost stays paid.
                if (sp == null || !sp.m_6084_() || !holding(sp)) {
                    it.remove();
                    continue;
                }
                if (sp.m_9236_().m_46467_() < u.lands) continue;
                it.remove();
                List<Entity> affected = new ArrayList<>();
                Vec3 at = carryOut(sp, u.sentence, u.manner, affected);
                if (at == null) {
                    tell(sp, u.sentence.object, u.sentence.command, u.manner, 3,
                            sp.m_20182_(), 0f, 0, List.of());
                    continue;
                }
                tell(sp, u.sentence.object, u.sentence.command, u.manner, 0, at,
                        u.sentence.radius * DragonManner.reach(u.manner),
                        ticksShown(u.sentence, u.manner), affected);
            }
        }
        if (!PENDING.isEmpty()) {
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                ServerPlayer sp = server.m_6846_().m_11259_(p.owner);
                // Areas end when their owner leaves the dimension they were cast in.
                if (sp == null || sp.m_9236_().m_46472_() != p.dimension || !sp.m_6084_()) {
                    it.remove();
                    continue;
                }
                ServerLevel level = sp.m_284548_();
                long now = level.m_46467_();
                // A finished pulse removes the area at once. Otherwise it is removed once now
                // passes ends.
                if (now >= p.next && (p.verse ? versePulse(sp, level, p, now) : pulse(sp, level, p, now))) {
                    it.remove();
                    continue;
                }
                if (now > p.ends) it.remove();
            }
        }
        if (!HELD.isEmpty()) {
            Iterator<Held> it = HELD.iterator();
            while (it.hasNext()) {
                Held held = it.next();
                // A removed entity is dropped without its gravity being restored.
                if (held.entity.m_213877_()) {
                    it.remove();
                    continue;
                }
                if (held.entity.m_9236_().m_46467_() < held.until) {
                    // Motion is zeroed every tick so nothing builds up during the hold.
                    held.entity.m_20256_(Vec3.f_82478_);
                    continue;
                }
                it.remove();
                if (held.burnt) {
                    held.entity.m_146870_();
                    continue;
                }
                if (held.hadGravity) held.entity.m_20242_(false);
            }
        }
        // Swept every 100 ticks, keeping ended hushes 200 ticks longer. target also drops them as
        // it meets them.
        if (!HUSHED.isEmpty() && server.m_129921_() % 100 == 0) {
            long now = server.m_129783_().m_46467_();
            HUSHED.values().removeIf(until -> until + 200L < now);
        }
        if (!STATES.isEmpty() && server.m_129921_() % 200 == 0) {
            long now = server.m_129783_().m_46467_();
            // Drop entities whose every state ended more than 200 ticks ago.
            STATES.values().removeIf(arr -> {
                for (int i = 0; i < KINDS; i++) {
                    // Only end times are checked. Set times alone never keep an entry.
                    if (arr[i] + 200L > now) return false;
                }
                return true;
            });
        }
        if (!RIFTS.isEmpty() && server.m_129921_() % 20 == 0) {
            long now = server.m_129783_().m_46467_();
            // Rifts stay listed 200 ticks past their end, but riftUnder ignores them once ended.
            RIFTS.removeIf(rift -> rift.until + 200L < now);
        }
        if (!SEALED.isEmpty()) {
            Iterator<Sealed> it = SEALED.iterator();
            while (it.hasNext()) {
                Sealed s = it.next();
                ServerPlayer sp = server.m_6846_().m_11259_(s.owner);
                // The caster must still be in the target's level.
                if (sp == null || !s.on.m_6084_() || sp.m_9236_() != s.on.m_9236_()) {
                    it.remove();
                    continue;
                }
                long now = s.on.m_9236_().m_46467_();
                // Bursts when the halt's own end time arrives, or earlier once HALTED is cleared.
                // SHATTER clears HALTED but leaves the entry, so the seal then bursts on the next
                // tick.
                if (now < s.until && until(s.on, DragonContext.State.HALTED) > now) continue;
                it.remove();
                UnifiedDamageService.deal(sp, s.on, magic(sp), s.damage, "dragon_tongue.sealed_fire", false);
                s.on.m_20254_(1);
                context(sp, DragonContext.SEALED_FIRE, s.on.m_19879_(), -1, Vec3.f_82478_, Vec3.f_82478_);
            }
        }
        if (!HOT.isEmpty()) {
            Iterator<Hot> it = HOT.iterator();
            while (it.hasNext()) {
                Hot h = it.next();
                ServerPlayer sp = server.m_6846_().m_11259_(h.owner);
                long now = h.on.m_9236_().m_46467_();
                if (sp == null || !h.on.m_6084_() || sp.m_9236_() != h.on.m_9236_() || now >= h.until) {
                    it.remove();
                    continue;
                }
                // Hits every 10 ticks, counted back from the end. A halt with 80 ticks left lands
                // hits at 80, 70, … 10 remaining, which is up to 8 hits of 2 damage. The entry is
                // dropped when the end is reached.
                if ((h.until - now) % 10L == 0L) {
                    UnifiedDamageService.deal(sp, h.on, magic(sp), 2f, "dragon_tongue.red_nails", false);
                }
            }
        }
    }

    private static boolean versePulse(ServerPlayer sp, ServerLevel level, Pending p, long now) {
        boolean[] done = new boolean[1];
        // The one-element array carries the lambda's result out.
        DragonVerses.asVerse(() -> done[0] = pulse(sp, level, p, now));
        return done[0];
    }

    /** Resolves one pulse of a pending area; returns whether it is finished. */
    private static boolean pulse(ServerPlayer sp, ServerLevel level, Pending p, long now) {
        DragonSentence sentence = p.sentence;
        switch (sentence) {
            case EARTH_BURN -> {
                for (LivingEntity e : around(sp, p.at, p.radius, 3)) {
                    UnifiedDamageService.deal(sp, e, magic(sp), 2f * p.power, name(sentence), false);
                    e.m_20254_(2);
                }
                p.next = now + 10;
                return false;
            }
            case SKY_BURN -> {
                for (LivingEntity e : around(sp, p.at, p.radius, 5)) {
                    UnifiedDamageService.deal(sp, e, magic(sp), 10f * p.power, name(sentence), false);
                    e.m_20254_(4);
                }
                return true;
            }
            case SKY_REND -> {
                for (LivingEntity e : around(sp, p.at, p.radius, 5)) {
                    UnifiedDamageService.deal(sp, e, magic(sp), 12f * p.power, name(sentence), false);
                }
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    private record Throat(float hoarse, long spoke) {}

    /**
     * An earth or sky area resolved on later ticks. If {@link #verse} is set,
     * it was created inside a verse and resolves as part of one.
     */
    private static final class Pending {
        final UUID owner;
        final ResourceKey<Level> dimension;
        final DragonSentence sentence;
        final Vec3 at;
        long next;
        final long ends;
        /** Power and radius fixed at the moment of casting. */
        final float power;
        final float radius;
        /**
         * Captured when the area is created, not when it resolves.
         */
        final boolean verse = com.example.mymod.dragontongue.DragonVerses.inVerse();

        Pending(ServerPlayer owner, DragonSentence sentence, Vec3 at, long next, long ends, float power, float radius) {
            this.power = power;
            this.radius = radius;
            this.owner = owner.m_20148_();
            this.dimension = owner.m_9236_().m_46472_();
            this.sentence = sentence;
            this.at = at;
            this.next = next;
            this.ends = ends;
        }
    }

    private record Uttered(UUID speaker, DragonSentence sentence, DragonWord manner, long lands) {}

    private record Held(Entity entity, long until, boolean burnt, boolean hadGravity) {}

    // ===================================================================
    // Events
    // ===================================================================

    /** Hushed entities cannot pick a new target until the hush ends. */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // A null new target is let through, so a hushed mob can still drop its target.
        if (HUSHED.isEmpty() || event.getNewTarget() == null) return;
        Long until = HUSHED.get(event.getEntity().m_20148_());
        if (until == null) return;
        if (event.getEntity().m_9236_().m_46467_() < until) {
            event.setCanceled(true);
        } else {
            // An ended hush is removed lazily on the next targeting attempt.
            HUSHED.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // Entries keyed to other entities (HELD, HUSHED, STATES) are left to their own expiry.
        THROATS.remove(id);
        HOVERS.remove(id);
        WRITERS.remove(id);
        MUTE.remove(id);
        PENDING.removeIf(p -> p.owner.equals(id));
        SEALED.removeIf(s -> s.owner.equals(id));
        HOT.removeIf(h -> h.owner.equals(id));
        RIFTS.removeIf(rift -> rift.owner.equals(id));
        UTTERED.removeIf(u -> u.speaker.equals(id));
    }

    /** Resets the client's throat display when the player logs in. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Zero values mirror the missing throat entry removed at logout.
            ModMessages.sendToPlayer(new DragonPackets.Throat(0f, 0L), sp);
        }
    }
}
