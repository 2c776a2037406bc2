/*
 * Keeps the client-side state for the legion arts' visual effects. LegionArtPacket cues arrive
 * through handle, which creates or updates small per-art records in static lists and maps each
 * actor id to its current record in PERFORMING. The client tick ages records out by fixed or
 * derived lifetimes, then drops PERFORMING entries whose entity is gone or whose record has left
 * every list. During rendering, onRenderPre asks hidden, flip, slide and spin what the actor's
 * record means for its model, then cancels or transforms the pose. onRender hands the lists to the
 * FX painters, using a camera-facing basis stored in right and up. ensure wipes all of this state
 * whenever the client level changes, and onLogout wipes it too.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.boss.WaningMoonMotion;
import com.example.mymod.networking.LegionArtPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side FX state for the legion arts.  Every cue is built only from
 * packet data; each actor has a <i>performing</i> slot, and the render
 * handlers read motion queries ({@link #hidden}, {@link #flip},
 * {@link #spin}, {@link #slide}) from it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LegionArts {

    // ---------- Records ----------

    static final class Step {
        /**
         * Actor id of this mark step. Only MOON_STEP creates a Step, and no later cue updates one,
         * so from, to and start keep the values that cue gave them.
         */
        int actor;
        Vec3 from;
        Vec3 to;
        double start;
    }

    static final class Crescent {
        Vec3 at;
        double start;
        /**
         * Stays NaN until MOON_STEP_BURST stamps it. The burst cue only matches crescents that are
         * still NaN here, and onTick keeps a burst crescent 24 ticks past this stamp.
         */
        double burstAt = Double.NaN;
    }

    static final class Mirror {
        int actor;
        Vec3 facing;
        Vec3 contact;
        Vec3 target;
        double start;
        /**
         * turnedAt and endAt stay NaN until the MIRROR and END cues stamp them. Throughout these
         * records, NaN marks a phase that has not happened yet.
         */
        double turnedAt = Double.NaN;
        double endAt = Double.NaN;
        boolean beam;
    }

    static final class Brace {
        int actor;
        Vec3 facing;
        Vec3 contact;
        Vec3 bashFrom;
        Vec3 bashTo;
        Vec3 coverFrom;
        Vec3 coverTo;
        double start;
        double blockAt = Double.NaN;
        double bashAt = Double.NaN;
        double endAt = Double.NaN;
        double coverAt = Double.NaN;
        /**
         * cover marks an entry made by COVER. set is false only while such an entry waits for its
         * BRACE cue, and that is exactly the state a flagged BRACE searches for.
         */
        boolean cover;
        boolean set = true;
    }

    static final class Clash {
        Vec3 at;
        Vec3 along;
        double start;
        /**
         * Per-clash variation seed, built from the actor id and the arrival tick in the CLASH
         * case.
         */
        int seed;
    }

    static final class Break {
        int actor;
        /**
         * Stun length in ticks, taken from the packet value. onTick keeps the record until ticks +
         * 24 ticks after start.
         */
        int ticks;
        Vec3 at;
        Vec3 dir;
        double start;
        double endAt = Double.NaN;
        boolean interrupted;
    }

    static final class Vault {
        int actor;
        /**
         * Id of the guard, taken from the first packet id, or -1 when the packet carried no ids.
         */
        int guard;
        Vec3 from;
        Vec3 guardPos;
        Vec3 launch;
        Vec3 land;
        Vec3 looseFrom;
        /**
         * Impact points from VAULT_MARK or VAULT_LOOSE. The list starts empty, so readers can
         * iterate it before any mark arrives.
         */
        List<Vec3> points = List.of();
        double start;
        double launchAt = Double.NaN;
        double markAt = Double.NaN;
        double looseAt = Double.NaN;
        double impactAt = Double.NaN;
        double endAt = Double.NaN;
        /**
         * Recent chest-height positions of the vaulting actor. onTick appends one per tick during
         * the 24 ticks after launch, then removes one per tick, and never lets the list exceed 12
         * entries.
         */
        final List<Vec3> trail = new ArrayList<>();
    }

    static final class Heave {
        int actor;
        Vec3 at;
        Vec3 dir;
        double start;
        double endAt = Double.NaN;
    }

    static final class Wheel {
        int actor;
        Vec3 from;
        Vec3 to;
        Vec3 bend;
        double start;
    }

    static final class Rain {
        int actor;
        Vec3 from;
        Vec3 landing;
        double start;
        /**
         * When set, previewAge replaces the elapsed time in age, so the record shows a fixed
         * moment of its plan instead of following the clock.
         */
        double previewAge = Double.NaN;
        List<Vec3> points = List.of();
        /**
         * Ten slots, indexed by the slot number that strike and fizzle packets carry. A null entry
         * means that slot has had no strike or fizzle yet.
         */
        Vec3[] launches = new Vec3[10];
        Vec3[] fizzles = new Vec3[10];
        double[] fizzleAge = new double[10];

        /**
         * Elapsed ticks of the plan: now minus the plan start, unless previewAge is set. Example:
         * start 1000 and now 1012.5 give 12.5.
         */
        double age(double now) {
            return Double.isNaN(previewAge) ? now - start : previewAge;
        }
    }

    static final class Ram {
        int actor;
        Vec3 from;
        Vec3 direction;
        Vec3 stop;
        /**
         * Age at which the ram stopped, from a packet with flags of 2 or more. It stays NaN while
         * the ram is still running.
         */
        double stopAge = Double.NaN;
        boolean wall;
        double start;
        double previewAge = Double.NaN;

        double age(double now) {
            return Double.isNaN(previewAge) ? now - start : previewAge;
        }
    }

    static final class Waning {
        int actor;
        Vec3 from;
        Vec3 target;
        Vec3 direction;
        double start;
        boolean locked;
        double previewAge = Double.NaN;

        double age(double now) {
            return Double.isNaN(previewAge) ? now - start : previewAge;
        }

        /**
         * Defaults to HIT. onTick passes it to WaningMoonMotion.release to decide how long the
         * record lives, and a flag-2 packet may replace it.
         */
        MoveTimeline.Outcome result = MoveTimeline.Outcome.HIT;
    }

    static final class Swap {
        int actor;
        int ally;
        Vec3 mine;
        Vec3 theirs;
        double start;
    }

    static final class Sweep {
        int actor;
        Vec3 at;
        Vec3 facing;
        double start;
        double endAt = Double.NaN;
    }

    static final class Hook {
        int actor;
        /**
         * Stays -1 until a result packet names a victim in its ids.
         */
        int victim = -1;
        /**
         * The nonzero flags of the HOOK_THROW result packet. It stays zero while no result has
         * arrived.
         */
        int result;
        Vec3 from;
        Vec3 aim;
        Vec3 hand;
        Vec3 head;
        Vec3 pullTo;
        double start;
        double throwAt = Double.NaN;
        double resultAt = Double.NaN;
        double endAt = Double.NaN;
    }

    static final class Zig {
        int actor;
        Vec3 from;
        Vec3 to;
        double start;
        /**
         * Tick of the newest hop. Each ZIG_HOP refreshes it along with from and to, while hops
         * counts the hops.
         */
        double hopAt;
        double endAt = Double.NaN;
        int hops;
    }

    static final class Triumph {
        int actor;
        double start;
    }

    static final class Charge {
        int actor;
        Vec3 from;
        Vec3 to;
        Vec3 stop;
        double start;
        double runAt = Double.NaN;
        double impactAt = Double.NaN;
        double endAt = Double.NaN;
        boolean hit;
    }

    static final class Intercept {
        int actor;
        int foe = -1;
        Vec3 from;
        Vec3 to;
        double start;
    }

    static final class Taunt {
        int actor;
        Vec3 at;
        /**
         * Ids held by the roar. The array is empty until the roar packet replaces it.
         */
        int[] held = new int[0];
        double start;
        double roarAt = Double.NaN;
        double holdUntil = Double.NaN;
    }

    static final class Snipe {
        int actor;
        /**
         * Entity aimed at by the current hold, or -1 when SNIPE_AIM carried no id.
         */
        int aimTarget = -1;
        int draw;
        Vec3 looseFrom;
        Vec3 looseTo;
        /**
         * Snipe has no start field and uses stanceAt instead. onTick drops any stance 12000 ticks
         * after this stamp at the latest.
         */
        double stanceAt;
        double aimAt = Double.NaN;
        double looseAt = Double.NaN;
        double endAt = Double.NaN;
    }

    static final class Blessing {
        Vec3 at;
        double start;
        int[] ids;
    }

    static final class Curse {
        int actor;
        int target;
        double start;
        double landAt = Double.NaN;
        double endAt = Double.NaN;
        int kind;
        Vec3 landPos;
    }

    static final class Escape {
        int actor;
        Vec3 from;
        Vec3 to;
        double start;
    }

    static final class Volley {
        Vec3 from;
        int[] ids;
        Vec3[] last;
        double start;
        int flight;
    }

    static final class Rescue {
        int actor;
        int target;
        double start;
        /**
         * Channel length in ticks, taken from the packet flags. An END that arrives before start +
         * channel records a cut.
         */
        double channel;
        /**
         * Absolute tick at which the rescue is due to finish: arrival tick plus the packet value.
         */
        double endsAt;
        double cutAt = Double.NaN;
    }

    static final class Barrage {
        int actor;
        Vec3 banner;
        Vec3 source;
        double start;
        double endAt = Double.NaN;
        final List<Salvo> salvos = new ArrayList<>();
        final List<Fires> fires = new ArrayList<>();
        final List<Crows> crows = new ArrayList<>();
    }

    static final class Salvo {
        Vec3 centre;
        Vec3 flight;
        /**
         * Lateral offset, carried in the y component of the BARRAGE_LANES second vector.
         */
        double offset;
        double warnAt;
        double impactAt;
    }

    static final class Fires {
        List<Vec3> points;
        double warnAt;
        double impactAt;
    }

    static final class Crows {
        List<Vec3> points;
        Vec3 from;
        double launchAt;
        double impactAt;
    }

    static final class Moon {
        int actor;
        Vec3 base;
        double start;
        double lockAt = Double.NaN;
        double fallAt = Double.NaN;
        double impactAt = Double.NaN;
        double shatterAt = Double.NaN;
        double endAt = Double.NaN;
        double wardHitAt = Double.NaN;
        Vec3 anchor;
        Vec3 fallFrom;
        Vec3 shatterPos;
        /**
         * Ward strength as a fraction. MOON_WARD sets value / 1000, so 750 gives 0.75, and
         * MOON_SHATTER sets it to 0.
         */
        float ward = 1.0F;
    }

    static final class Veil {
        int actor;
        /**
         * Veil length in ticks. It is 246 unless the VEIL packet gives a positive value, so
         * close() returns 230 by default.
         */
        int end = 246;
        Vec3 centre;
        double start;

        // Tick at which the veil starts closing.
        int close() {
            return end - 16;
        }

        double breakAt = Double.NaN;
    }

    static final class Shadow {
        int actor;
        Vec3 from;
        Vec3 to;
        double start;
        double lockedAt = Double.NaN;
        double dashAt = Double.NaN;
        double endAt = Double.NaN;
    }

    static final class Guard {
        int actor;
        double start;
        double parryAt = Double.NaN;
        double counterAt = Double.NaN;
        double endAt = Double.NaN;
        Vec3 contact;
        Vec3 origin;
        Vec3 facing;
        /**
         * Side of the counter slide: +1 when COUNTER arrives with flags 1, -1 otherwise.
         */
        int side = 1;
    }

    // ---------- Store ----------

    static final class Basic {
        double start;
        /**
         * Wind-up length in ticks, from the packet value. onTick keeps the record wind + 8 ticks,
         * so a wind of 10 lasts until 18 ticks after start.
         */
        int wind;
        /**
         * Low bit of the packet flags. bow marks a DRAW cue as opposed to a STRIKE.
         */
        int variant;
        boolean bow;
    }

    // The world-stage FX are replayed in the shader pack's late pass as well.
    static {
        // Runs once when the class loads. onRender still checks ShaderCompat.skipStage itself
        // before drawing.
        ShaderCompat.replayInLatePass(LegionArts::onRender);
    }

    /**
     * One list per art. handle appends in arrival order, so the newest record sits at the end of
     * each list, which latest relies on.
     */
    static final List<Basic> BASICS = new ArrayList<>();
    static final List<Step> STEPS = new ArrayList<>();
    static final List<Crescent> CRESCENTS = new ArrayList<>();
    static final List<Mirror> MIRRORS = new ArrayList<>();
    static final List<Brace> BRACES = new ArrayList<>();
    static final List<Charge> CHARGES = new ArrayList<>();
    static final List<Clash> CLASHES = new ArrayList<>();
    static final List<Break> BREAKS = new ArrayList<>();
    static final List<Vault> VAULTS = new ArrayList<>();
    static final List<Heave> HEAVES = new ArrayList<>();
    static final List<Wheel> WHEELS = new ArrayList<>();
    static final List<Ram> RAMS = new ArrayList<>();
    static final List<Rain> RAINS = new ArrayList<>();
    static final List<Waning> WANINGS = new ArrayList<>();
    static final List<Swap> SWAPS = new ArrayList<>();
    static final List<Sweep> SWEEPS = new ArrayList<>();
    static final List<Hook> HOOKS = new ArrayList<>();
    static final List<Zig> ZIGS = new ArrayList<>();
    static final List<Triumph> TRIUMPHS = new ArrayList<>();
    static final List<Intercept> INTERCEPTS = new ArrayList<>();
    static final List<Taunt> TAUNTS = new ArrayList<>();
    static final List<Snipe> SNIPES = new ArrayList<>();
    static final List<Rescue> RESCUES = new ArrayList<>();
    static final List<Barrage> BARRAGES = new ArrayList<>();
    static final List<Blessing> BLESSINGS = new ArrayList<>();
    static final List<Curse> CURSES = new ArrayList<>();
    static final List<Escape> ESCAPES = new ArrayList<>();
    static final List<Volley> VOLLEYS = new ArrayList<>();
    static final List<Moon> MOONS = new ArrayList<>();
    static final List<Veil> VEILS = new ArrayList<>();
    static final List<Guard> GUARDS = new ArrayList<>();
    static final List<Shadow> SHADOWS = new ArrayList<>();
    /**
     * Maps an actor entity id to the record it is performing now. The values are the same objects
     * held in the lists above. onTick drops a mapping once its record is in none of those lists or
     * its entity id no longer resolves.
     */
    static final Map<Integer, Object> PERFORMING = new HashMap<>();
    /**
     * The level the stored state belongs to. ensure compares against it by identity.
     */
    private static ClientLevel level;
    // Camera-facing basis, refreshed each rendered frame.
    static Vec3 right = new Vec3(1.0, 0.0, 0.0);
    /**
     * Only onRender writes right and up. The drawing helpers read them, so a helper called outside
     * a frame uses the last frame's basis, or these axis defaults before the first frame.
     */
    static Vec3 up = new Vec3(0.0, 1.0, 0.0);

    private LegionArts() {}

    /**
     * Returns the client's current level, and wipes all stored FX when it differs from the tracked
     * one, so records and entity ids never carry over from one level to the next. It may return
     * null, and each caller here treats that as nothing to do.
     */
    static ClientLevel ensure() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            clear();
        }
        return current;
    }

    /**
     * Empties every record list and the PERFORMING map. Setting the tracked level is left to the
     * caller.
     */
    private static void clear() {
        BASICS.clear();
        STEPS.clear();
        CRESCENTS.clear();
        MIRRORS.clear();
        BRACES.clear();
        CHARGES.clear();
        CLASHES.clear();
        BREAKS.clear();
        VAULTS.clear();
        HEAVES.clear();
        WHEELS.clear();
        WANINGS.clear();
        RAMS.clear();
        RAINS.clear();
        SWAPS.clear();
        SWEEPS.clear();
        HOOKS.clear();
        ZIGS.clear();
        TRIUMPHS.clear();
        INTERCEPTS.clear();
        TAUNTS.clear();
        SNIPES.clear();
        RESCUES.clear();
        BARRAGES.clear();
        BLESSINGS.clear();
        CURSES.clear();
        ESCAPES.clear();
        VOLLEYS.clear();
        MOONS.clear();
        VEILS.clear();
        GUARDS.clear();
        SHADOWS.clear();
        PERFORMING.clear();
    }

    /**
     * Tick stamp of the tracked level with the partial tick added, or 0 when no level is tracked.
     * Example: stamp 5000 and partial tick 0.25 give 5000.25.
     */
    static double now(float partialTick) {
        return level == null ? 0.0 : (double) level.m_46467_() + partialTick;
    }

    /**
     * Walks from the end of the list to the front and returns the first match. Because lists only
     * grow at the end, that match is the newest one. Returns null on an empty list or when nothing
     * matches.
     */
    private static <T> T latest(List<T> entries, Predicate<T> match) {
        for (int index = entries.size() - 1; index >= 0; index--) {
            if (match.test(entries.get(index))) {
                return entries.get(index);
            }
        }
        return null;
    }

    // ---------- Packet intake ----------

    public static void handle(LegionArtPacket packet) {
        // Fetching the level first also clears stale state if the level changed. Cues that arrive
        // while there is no level are dropped.
        ClientLevel current = ensure();
        if (current == null) {
            return;
        }
        // Every stamp in handle uses the whole tick with no partial tick, so render code can
        // subtract it from now(partialTick).
        double now = current.m_46467_();
        int actor = packet.actorId();
        switch (packet.cue()) {
            case STRIKE, DRAW -> {
                Basic basic = new Basic();
                basic.start = now;
                basic.wind = packet.value();
                basic.variant = packet.flags() & 1;
                basic.bow = packet.cue() == LegionArtPacket.Cue.DRAW;
                // Removes whatever record the actor is currently performing from BASICS before
                // adding the new one, so a repeated strike replaces the previous wind-up instead
                // of stacking on it.
                BASICS.removeIf(entry -> PERFORMING.get(actor) == entry);
                BASICS.add(basic);
                PERFORMING.put(actor, basic);
            }
            case BASIC_CANCEL -> {
                // The queued basic was replaced: its wind-up FX must not outlive it.
                if (PERFORMING.get(actor) instanceof Basic basic) {
                    // The two-argument remove only drops the mapping if it still points at this
                    // basic.
                    PERFORMING.remove(actor, basic);
                    BASICS.remove(basic);
                }
            }
            // A mark step also places a crescent at its starting point. The crescent stores no
            // actor, so a later burst finds it by position.
            case MOON_STEP -> {
                Step step = new Step();
                step.actor = actor;
                step.from = packet.a();
                step.to = packet.b();
                step.start = now;
                STEPS.add(step);
                PERFORMING.put(actor, step);
                Crescent crescent = new Crescent();
                crescent.at = packet.a();
                crescent.start = now;
                CRESCENTS.add(crescent);
            }
            case MOON_STEP_BURST -> {
                Crescent crescent = latest(CRESCENTS,
                        entry -> Double.isNaN(entry.burstAt) && entry.at.m_82557_(packet.a()) < 1.0);
                // A match needs m_82557_ below 1.0 and a crescent that has not burst yet. When
                // none matches, one is made on the spot and back-dated 22 ticks, so its age reads
                // as if the step had happened then.
                if (crescent == null) {
                    crescent = new Crescent();
                    crescent.at = packet.a();
                    crescent.start = now - 22.0;
                    CRESCENTS.add(crescent);
                }
                crescent.burstAt = now;
            }
            case MIRROR_STANCE -> {
                Mirror mirror = new Mirror();
                mirror.actor = actor;
                mirror.facing = packet.b();
                mirror.start = now;
                MIRRORS.add(mirror);
                PERFORMING.put(actor, mirror);
            }
            case MIRROR -> {
                // Cues that refine an art attach to the newest record for the actor. They are
                // ignored when no record exists, for example after onTick has aged it out.
                Mirror mirror = latest(MIRRORS, entry -> entry.actor == actor);
                if (mirror == null) {
                    return;
                }
                mirror.turnedAt = now;
                mirror.contact = packet.a();
                mirror.target = packet.b();
                // Only flags equal to exactly 1 turn on the beam.
                mirror.beam = packet.flags() == 1;
            }
            case BRACE -> {
                // A flagged brace adopts the pending cover entry instead of
                // starting a second one.
                Brace brace = packet.flags() == 1
                        ? latest(BRACES, entry -> entry.actor == actor && entry.cover && !entry.set)
                        : null;
                if (brace == null) {
                    brace = new Brace();
                    brace.actor = actor;
                    BRACES.add(brace);
                }
                // Both paths reset start to now, so a cover entry's estimated start is replaced by
                // the real brace tick.
                brace.facing = packet.b();
                brace.start = now;
                brace.set = true;
                PERFORMING.put(actor, brace);
            }
            case COVER -> {
                Brace brace = new Brace();
                brace.actor = actor;
                brace.cover = true;
                brace.set = false;
                brace.coverAt = now;
                brace.coverFrom = packet.a();
                brace.coverTo = packet.b();
                // Start is the expected brace time until BRACE arrives and resets it.
                brace.start = now + packet.value();
                brace.facing = horizontal(packet.b().m_82546_(packet.a()));
                // Because start lies packet.value() ticks ahead, onTick keeps a cover entry value
                // + 85 ticks. For example, a value of 10 keeps it 95 ticks after COVER.
                BRACES.add(brace);
                PERFORMING.put(actor, brace);
            }
            case BRACE_BLOCK -> {
                Brace brace = latest(BRACES, entry -> entry.actor == actor);
                if (brace == null) {
                    return;
                }
                brace.blockAt = now;
                brace.contact = packet.a();
            }
            case SHIELD_BASH -> {
                Brace brace = latest(BRACES, entry -> entry.actor == actor);
                if (brace == null) {
                    return;
                }
                brace.bashAt = now;
                brace.bashFrom = packet.a();
                brace.bashTo = packet.b();
            }
            case CHARGE_READY -> {
                Charge charge = new Charge();
                charge.actor = actor;
                charge.from = packet.a();
                charge.to = packet.b();
                charge.start = now;
                CHARGES.add(charge);
                PERFORMING.put(actor, charge);
            }
            case CHARGE -> {
                Charge charge = latest(CHARGES, entry -> entry.actor == actor);
                if (charge == null) {
                    return;
                }
                // CHARGE overwrites from and to with the path the run actually takes.
                charge.runAt = now;
                charge.from = packet.a();
                charge.to = packet.b();
            }
            case CHARGE_IMPACT -> {
                Charge charge = latest(CHARGES, entry -> entry.actor == actor);
                if (charge == null) {
                    return;
                }
                charge.impactAt = now;
                charge.stop = packet.a();
                // hit is true only for flags equal to exactly 1.
                charge.hit = packet.flags() == 1;
            }
            case CLASH -> {
                Clash clash = new Clash();
                clash.at = packet.a();
                clash.along = packet.b();
                clash.start = now;
                // Example: actor 12 at tick 4000 gives seed 12 * 31 + 4000 = 4372. The int cast
                // loses nothing, because now is a whole tick here.
                clash.seed = actor * 31 + (int) now;
                CLASHES.add(clash);
            }
            case GUARD_BREAK -> {
                Break guardBreak = new Break();
                guardBreak.actor = actor;
                guardBreak.at = packet.a();
                guardBreak.dir = packet.b();
                guardBreak.ticks = packet.value();
                guardBreak.start = now;
                // interrupted is set only by flags equal to exactly 1.
                guardBreak.interrupted = packet.flags() == 1;
                BREAKS.add(guardBreak);
                PERFORMING.put(actor, guardBreak);
            }
            case VAULT_SET -> {
                // VAULT_SET starts a Heave record, not a Vault. The Vault itself begins with the
                // VAULT cue.
                Heave heave = new Heave();
                heave.actor = actor;
                heave.at = packet.a();
                heave.dir = packet.b();
                heave.start = now;
                HEAVES.add(heave);
                PERFORMING.put(actor, heave);
            }
            case VAULT -> {
                Vault vault = new Vault();
                vault.actor = actor;
                vault.guard = packet.ids().length > 0 ? packet.ids()[0] : -1;
                vault.from = packet.a();
                vault.guardPos = packet.b();
                vault.start = now;
                VAULTS.add(vault);
                PERFORMING.put(actor, vault);
            }
            case VAULT_LAUNCH -> {
                Vault vault = latest(VAULTS, entry -> entry.actor == actor);
                if (vault == null) {
                    return;
                }
                vault.launchAt = now;
                vault.launch = packet.a();
                vault.land = packet.b();
            }
            case VAULT_MARK -> {
                Vault vault = latest(VAULTS, entry -> entry.actor == actor);
                if (vault == null) {
                    return;
                }
                vault.markAt = now;
                vault.points = packet.points();
                // impactAt is absolute: now plus the tick count in the packet value, e.g. 1000 +
                // 15 = 1015.
                vault.impactAt = now + packet.value();
            }
            case FOXFIRE_RAIN -> {
                if (packet.points().isEmpty()) {
                    return;
                }
                // The start stamp is the identity of one plan.
                double planStart = packet.points().get(0).f_82479_;
                // Matching uses exact equality on the start stamp, so only packets from the same
                // plan update this record.
                Rain rain = latest(RAINS, entry -> entry.actor == actor && entry.start == planStart);
                if (rain == null) {
                    if (packet.flags() > 1) {
                        return; // A strike/fizzle with no matching telegraph is stale.
                    }
                    rain = new Rain();
                    rain.actor = actor;
                    rain.start = planStart;
                    rain.from = packet.a();
                    rain.landing = packet.b();
                    // A fresh telegraph replaces any earlier rain plan of this actor.
                    RAINS.removeIf(entry -> entry.actor == actor);
                    RAINS.add(rain);
                }
                // Flag 1 carries the telegraph marks, 2 a strike, above that a
                // fizzle; the latter two carry their slot in the second vector.
                if (packet.flags() == 1) {
                    // The first point carries the start stamp, so the marks are the points after
                    // it. A packet holding only the stamp leaves an empty list.
                    rain.points = List.copyOf(packet.points().subList(1, packet.points().size()));
                }
                if (packet.flags() >= 2 && packet.points().size() > 1) {
                    // The slot is the x of the second point, truncated to int. Values outside 0 to
                    // 9 are ignored. A strike stores its position, and a fizzle also stores the
                    // packet value as that slot's age.
                    int slot = (int) packet.points().get(1).f_82479_;
                    if (slot >= 0 && slot < rain.launches.length) {
                        if (packet.flags() == 2) {
                            rain.launches[slot] = packet.a();
                        } else {
                            rain.fizzles[slot] = packet.a();
                            rain.fizzleAge[slot] = packet.value();
                        }
                    }
                }
                PERFORMING.put(actor, rain);
            }
            case WANING_MOON -> {
                if (packet.points().size() < 2) {
                    return;
                }
                Waning waning = latest(WANINGS, entry -> entry.actor == actor);
                double planStart = packet.points().get(0).f_82479_;
                // Unlike rain, only the actor's newest waning is compared. A different start stamp
                // creates a new record and removes every other waning of this actor.
                if (waning == null || waning.start != planStart) {
                    waning = new Waning();
                    waning.actor = actor;
                    waning.start = planStart;
                    WANINGS.removeIf(entry -> entry.actor == actor);
                    WANINGS.add(waning);
                }
                waning.from = packet.a();
                waning.target = packet.b();
                waning.direction = packet.points().get(1);
                if (packet.flags() == 1) {
                    waning.locked = true;
                }
                if (packet.flags() == 2) {
                    waning.locked = true;
                    // The packet value is an ordinal into MoveTimeline.Outcome. An out-of-range
                    // value keeps the earlier result, which starts as HIT.
                    MoveTimeline.Outcome[] outcomes = MoveTimeline.Outcome.values();
                    if (packet.value() >= 0 && packet.value() < outcomes.length) {
                        waning.result = outcomes[packet.value()];
                    }
                }
                PERFORMING.put(actor, waning);
            }
            case RAM -> {
                if (packet.points().size() < 2) {
                    return;
                }
                double planStart = packet.points().get(0).f_82479_;
                Ram ram = latest(RAMS, entry -> entry.actor == actor && entry.start == planStart);
                if (ram == null) {
                    ram = new Ram();
                    ram.actor = actor;
                    ram.start = planStart;
                    RAMS.removeIf(entry -> entry.actor == actor);
                    RAMS.add(ram);
                }
                ram.from = packet.a();
                ram.direction = packet.points().get(1);
                // Flags 2 and 3 carry the stop point and the age at which it was reached. Flag 3
                // additionally marks the stop as a wall.
                if (packet.flags() >= 2) {
                    ram.stop = packet.b();
                    ram.stopAge = packet.value();
                    ram.wall = packet.flags() == 3;
                }
                PERFORMING.put(actor, ram);
            }
            case RESCUE -> {
                // A rescue without a target id is dropped.
                if (packet.ids().length == 0) {
                    return;
                }
                Rescue rescue = new Rescue();
                rescue.actor = actor;
                rescue.target = packet.ids()[0];
                rescue.start = now;
                rescue.channel = packet.flags();
                rescue.endsAt = now + packet.value();
                RESCUES.add(rescue);
                PERFORMING.put(actor, rescue);
            }
            case BARRAGE -> {
                Barrage barrage = new Barrage();
                barrage.actor = actor;
                barrage.banner = packet.a();
                barrage.source = packet.b();
                barrage.start = now;
                BARRAGES.add(barrage);
                PERFORMING.put(actor, barrage);
            }
            case BARRAGE_LANES -> {
                // Lane, fire and crow cues append to the newest barrage of the actor, so one
                // barrage collects many waves, each with its own warn and impact ticks.
                Barrage barrage = latest(BARRAGES, entry -> entry.actor == actor);
                if (barrage == null) {
                    return;
                }
                Salvo salvo = new Salvo();
                salvo.centre = packet.a();
                // The second vector packs two values: x and z give the flat flight direction, y
                // gives the lane offset. Example: (0.6, 2.0, 0.8) gives flight (0.6, 0, 0.8) and
                // offset 2.0.
                salvo.flight = new Vec3(packet.b().f_82479_, 0, packet.b().f_82481_);
                salvo.offset = packet.b().f_82480_;
                salvo.warnAt = now;
                salvo.impactAt = now + packet.value();
                barrage.salvos.add(salvo);
            }
            case BARRAGE_FIRE -> {
                Barrage barrage = latest(BARRAGES, entry -> entry.actor == actor);
                if (barrage == null) {
                    return;
                }
                Fires fires = new Fires();
                fires.points = List.copyOf(packet.points());
                fires.warnAt = now;
                fires.impactAt = now + packet.value();
                barrage.fires.add(fires);
            }
            case BARRAGE_CROWS -> {
                Barrage barrage = latest(BARRAGES, entry -> entry.actor == actor);
                if (barrage == null) {
                    return;
                }
                Crows crows = new Crows();
                crows.points = List.copyOf(packet.points());
                crows.from = packet.a();
                crows.launchAt = now;
                crows.impactAt = now + packet.value();
                barrage.crows.add(crows);
            }
            case BLESSING -> {
                // Blessings, clashes, crescents and volleys are not put into PERFORMING. They live
                // only in their lists.
                Blessing blessing = new Blessing();
                blessing.at = packet.a();
                blessing.start = now;
                blessing.ids = packet.ids();
                BLESSINGS.add(blessing);
            }
            case CURSE -> {
                if (packet.ids().length == 0) {
                    return;
                }
                Curse curse = new Curse();
                curse.actor = actor;
                curse.target = packet.ids()[0];
                curse.start = now;
                CURSES.add(curse);
                PERFORMING.put(actor, curse);
            }
            case CURSE_LAND -> {
                // Matches the newest curse that has not landed. A landing with no pending curse
                // makes one with the first id as target, back-dated 40 ticks, and is dropped when
                // the packet has no ids.
                Curse curse = latest(CURSES, entry -> entry.actor == actor && Double.isNaN(entry.landAt));
                if (curse == null) {
                    if (packet.ids().length == 0) {
                        return;
                    }
                    curse = new Curse();
                    curse.actor = actor;
                    curse.target = packet.ids()[0];
                    curse.start = now - 40;
                    CURSES.add(curse);
                }
                curse.landAt = now;
                curse.kind = packet.flags();
                curse.landPos = packet.a();
            }
            case ESCAPE -> {
                Escape escape = new Escape();
                escape.actor = actor;
                escape.from = packet.a();
                escape.to = packet.b();
                escape.start = now;
                ESCAPES.add(escape);
                PERFORMING.put(actor, escape);
            }
            case ESCAPE_VOLLEY -> {
                Volley volley = new Volley();
                volley.from = packet.a();
                volley.ids = packet.ids();
                // One slot per volley id, all null at first.
                volley.last = new Vec3[volley.ids.length];
                volley.start = now;
                // Flight time is at least 1 tick. onTick keeps the volley flight + 12 ticks after
                // start.
                volley.flight = Math.max(1, packet.value());
                VOLLEYS.add(volley);
            }
            case MOON_RISE -> {
                Moon moon = new Moon();
                moon.actor = actor;
                moon.base = packet.a();
                moon.start = now;
                MOONS.add(moon);
                PERFORMING.put(actor, moon);
            }
            case MOON_WARD -> {
                Moon moon = latest(MOONS, entry -> entry.actor == actor);
                if (moon == null) {
                    return;
                }
                moon.ward = packet.value() / 1000.0F;
                moon.wardHitAt = now;
            }
            case MOON_LOCK -> {
                Moon moon = latest(MOONS, entry -> entry.actor == actor);
                if (moon == null) {
                    return;
                }
                moon.lockAt = now;
                moon.anchor = packet.a();
            }
            case MOON_FALL -> {
                Moon moon = latest(MOONS, entry -> entry.actor == actor);
                if (moon == null) {
                    return;
                }
                moon.fallAt = now;
                moon.fallFrom = packet.a();
                moon.anchor = packet.b();
                // A fall with no prior lock backfills lockAt to 30 ticks earlier, so the lock
                // phase still has a stamp.
                if (Double.isNaN(moon.lockAt)) {
                    moon.lockAt = now - 30.0;
                }
            }
            case MOON_IMPACT -> {
                Moon moon = latest(MOONS, entry -> entry.actor == actor);
                if (moon == null) {
                    return;
                }
                moon.impactAt = now;
                moon.anchor = packet.a();
            }
            case MOON_SHATTER -> {
                Moon moon = latest(MOONS, entry -> entry.actor == actor);
                if (moon == null) {
                    return;
                }
                moon.shatterAt = now;
                moon.shatterPos = packet.a();
                // moonReveal treats the shatter tick as the moment the caster shows again.
                moon.ward = 0;
            }
            case VEIL -> {
                Veil veil = new Veil();
                veil.actor = actor;
                veil.centre = packet.a();
                veil.start = now;
                // A value of 0 or less falls back to 246 ticks.
                veil.end = packet.value() > 0 ? packet.value() : 246;
                VEILS.add(veil);
                PERFORMING.put(actor, veil);
            }
            case VEIL_BREAK -> {
                // Only the newest unbroken veil gets a break stamp, but the actor's performing
                // entry is removed whether or not a veil matched.
                Veil veil = latest(VEILS, entry -> entry.actor == actor && Double.isNaN(entry.breakAt));
                if (veil != null) {
                    veil.breakAt = now;
                }
                PERFORMING.remove(actor);
            }
            case PARRY_STANCE -> {
                Guard guard = new Guard();
                guard.actor = actor;
                guard.start = now;
                GUARDS.add(guard);
                PERFORMING.put(actor, guard);
            }
            case PARRY -> {
                Guard guard = latest(GUARDS, entry -> entry.actor == actor);
                if (guard == null) {
                    return;
                }
                guard.parryAt = now;
                guard.contact = packet.a();
            }
            case COUNTER -> {
                Guard guard = latest(GUARDS, entry -> entry.actor == actor);
                if (guard == null) {
                    return;
                }
                guard.counterAt = now;
                guard.origin = packet.a();
                guard.facing = packet.b();
                // Only flags equal to 1 give side +1. Every other value gives -1.
                guard.side = packet.flags() == 1 ? 1 : -1;
            }
            case SHADOW_READY -> {
                // Flag 1 retargets the newest shadow that has not dashed yet
                // instead of starting a new one.
                Shadow phase = latest(SHADOWS, entry -> entry.actor == actor && Double.isNaN(entry.dashAt));
                if (phase != null && packet.flags() == 1) {
                    phase.to = packet.b();
                    phase.lockedAt = now;
                } else {
                    Shadow shadow = new Shadow();
                    shadow.actor = actor;
                    shadow.from = packet.a();
                    shadow.to = packet.b();
                    shadow.start = now;
                    SHADOWS.add(shadow);
                    PERFORMING.put(actor, shadow);
                }
            }
            case SHADOW_DASH -> {
                // Dash cues go to the newest shadow whether or not it has already dashed, and
                // replace both of its endpoints.
                Shadow shadow = latest(SHADOWS, entry -> entry.actor == actor);
                if (shadow == null) {
                    return;
                }
                shadow.dashAt = now;
                shadow.from = packet.a();
                shadow.to = packet.b();
            }
            case SNIPE_STANCE -> {
                // flags: 1 begins a stance, anything else ends the newest live one.
                Snipe snipe = latest(SNIPES, entry -> entry.actor == actor
                        && Double.isNaN(entry.endAt));
                if (packet.flags() == 1) {
                    if (snipe != null) {
                        snipe.endAt = now;
                    }
                    // Any live stance was closed just above, so a new stance never leaves two live
                    // ones for the same actor.
                    snipe = new Snipe();
                    snipe.actor = actor;
                    snipe.stanceAt = now;
                    SNIPES.add(snipe);
                    PERFORMING.put(actor, snipe);
                } else if (snipe != null) {
                    snipe.endAt = now;
                    snipe.aimAt = Double.NaN;
                    // The mapping is dropped only while it still points at this stance.
                    if (PERFORMING.get(actor) == snipe) {
                        PERFORMING.remove(actor);
                    }
                }
            }
            case SNIPE_AIM -> {
                // Binds only the newest live stance (endAt NaN).
                Snipe snipe = latest(SNIPES, entry -> entry.actor == actor && Double.isNaN(entry.endAt));
                if (snipe == null) {
                    return;
                }
                snipe.aimAt = now;
                snipe.draw = Math.max(1, packet.value());
                // Draw time is at least 1 tick. A missing target id is stored as -1.
                snipe.aimTarget = packet.ids().length > 0 ? packet.ids()[0] : -1;
            }
            case SNIPE_LOOSE -> {
                // The loose binds the newest stance even after that stance has ended, so a loose
                // arriving after the end still has a record to draw on.
                Snipe snipe = latest(SNIPES, entry -> entry.actor == actor);
                if (snipe == null) {
                    return;
                }
                snipe.looseAt = now;
                snipe.looseFrom = packet.a();
                snipe.looseTo = packet.b();
                // Release consumes the hold.
                snipe.aimAt = Double.NaN;
            }
            case HOOK -> {
                Hook hook = new Hook();
                hook.actor = actor;
                hook.from = packet.a();
                hook.aim = packet.b();
                hook.start = now;
                HOOKS.add(hook);
                PERFORMING.put(actor, hook);
            }
            case HOOK_THROW -> {
                Hook hook = latest(HOOKS, entry -> entry.actor == actor);
                if (hook == null) {
                    return;
                }
                // Flags 0 marks the throw. Any other value is the result code, which is kept in
                // result along with the hand and head positions.
                if (packet.flags() == 0) {
                    hook.throwAt = now;
                    hook.hand = packet.a();
                    hook.head = packet.b();
                } else {
                    hook.resultAt = now;
                    hook.result = packet.flags();
                    hook.hand = packet.a();
                    hook.head = packet.b();
                    if (!packet.points().isEmpty()) {
                        hook.pullTo = packet.points().get(0);
                    }
                    if (packet.ids().length > 0) {
                        hook.victim = packet.ids()[0];
                    }
                }
            }
            case ZIG_HOP -> {
                // Consecutive hops extend one chain until it is ended.
                Zig zig = latest(ZIGS, entry -> entry.actor == actor && Double.isNaN(entry.endAt));
                if (zig == null) {
                    zig = new Zig();
                    zig.actor = actor;
                    zig.start = now;
                    ZIGS.add(zig);
                }
                zig.from = packet.a();
                zig.to = packet.b();
                zig.hopAt = now;
                // hops counts the hops in this chain. start stays at the first hop, so onTick's
                // 47-tick limit measures from the start of the chain.
                zig.hops++;
                PERFORMING.put(actor, zig);
            }
            case TRIUMPH -> {
                Triumph triumph = new Triumph();
                triumph.actor = actor;
                triumph.start = now;
                TRIUMPHS.add(triumph);
                PERFORMING.put(actor, triumph);
            }
            case VAULT_LOOSE -> {
                Vault vault = latest(VAULTS, entry -> entry.actor == actor);
                if (vault == null) {
                    return;
                }
                vault.looseAt = now;
                vault.looseFrom = packet.a();
                if (!packet.points().isEmpty()) {
                    vault.points = packet.points();
                }
                vault.impactAt = now + packet.value();
            }
            case MOON_WHEEL -> {
                Wheel wheel = new Wheel();
                wheel.actor = actor;
                wheel.from = packet.a();
                wheel.to = packet.b();
                // Without a supplied bend point, the bend is computed from a and b with the factor
                // 0.5.
                wheel.bend = packet.points().isEmpty()
                        ? packet.a().m_165921_(packet.b(), 0.5)
                        : packet.points().get(0);
                wheel.start = now;
                WHEELS.add(wheel);
                PERFORMING.put(actor, wheel);
            }
            case MOON_SWAP -> {
                // Both ends of the swap become performers.
                Swap swap = new Swap();
                swap.actor = actor;
                swap.ally = packet.ids().length > 0 ? packet.ids()[0] : -1;
                swap.mine = packet.a();
                swap.theirs = packet.b();
                swap.start = now;
                SWAPS.add(swap);
                PERFORMING.put(actor, swap);
                // With the same Swap mapped for both ids, hidden hides actor and ally over the
                // same window.
                if (swap.ally >= 0) {
                    PERFORMING.put(swap.ally, swap);
                }
            }
            case SWEEP -> {
                Sweep sweep = new Sweep();
                sweep.actor = actor;
                sweep.at = packet.a();
                sweep.facing = packet.b();
                sweep.start = now;
                SWEEPS.add(sweep);
                PERFORMING.put(actor, sweep);
            }
            case INTERCEPT -> {
                Intercept intercept = new Intercept();
                intercept.actor = actor;
                intercept.from = packet.a();
                intercept.to = packet.b();
                intercept.foe = packet.ids().length > 0 ? packet.ids()[0] : -1;
                intercept.start = now;
                INTERCEPTS.add(intercept);
                PERFORMING.put(actor, intercept);
            }
            case TAUNT -> {
                if (packet.flags() == 1) { // Roar: starts the hold on the held ids.
                    // The roar attaches only to the newest taunt that has not roared yet. Its hold
                    // lasts value ticks from the roar.
                    Taunt taunt = latest(TAUNTS, entry -> entry.actor == actor && Double.isNaN(entry.roarAt));
                    if (taunt == null) {
                        return;
                    }
                    taunt.roarAt = now;
                    taunt.held = packet.ids();
                    taunt.holdUntil = now + packet.value();
                } else {
                    Taunt taunt = new Taunt();
                    taunt.actor = actor;
                    taunt.at = packet.a();
                    taunt.start = now;
                    TAUNTS.add(taunt);
                    PERFORMING.put(actor, taunt);
                }
            }
            case END -> {
                // Removes the actor's mapping, then handles its record by type. An actor with no
                // record causes no change. Waning, ram and rain plans leave their lists at once.
                // The types stamped below stay in their lists until onTick ages them out.
                Object finished = PERFORMING.remove(actor);
                if (finished instanceof Waning waning) {
                    WANINGS.remove(waning);
                }
                if (finished instanceof Ram ram) {
                    RAMS.remove(ram);
                }
                if (finished instanceof Rain rain) {
                    RAINS.remove(rain);
                }
                // Arts with a rendered settle stamp their end here instead of
                // being dropped.
                if (finished instanceof Break guardBreak) {
                    guardBreak.endAt = now;
                }
                if (finished instanceof Vault vault) {
                    vault.endAt = now;
                }
                if (finished instanceof Heave heave) {
                    heave.endAt = now;
                }
                if (finished instanceof Sweep sweep) {
                    sweep.endAt = now;
                }
                if (finished instanceof Hook hook) {
                    hook.endAt = now;
                }
                if (finished instanceof Zig zig) {
                    zig.endAt = now;
                }
                if (finished instanceof Mirror mirror) {
                    mirror.endAt = now;
                }
                if (finished instanceof Brace brace) {
                    brace.endAt = now;
                }
                if (finished instanceof Charge charge) {
                    charge.endAt = now;
                }
                if (finished instanceof Barrage barrage) {
                    barrage.endAt = now;
                }
                // Ending inside the channel counts as a cut.
                if (finished instanceof Rescue rescue && now < rescue.start + rescue.channel) {
                    // Example: start 100 with channel 20 is cut by an END at 110, but not by one
                    // at 125.
                    rescue.cutAt = now;
                }
                // Guard, Shadow, Moon and Curse are distinct classes, so at most one branch of
                // this chain applies.
                if (finished instanceof Guard guard) {
                    guard.endAt = now;
                } else if (finished instanceof Shadow shadow) {
                    shadow.endAt = now;
                } else if (finished instanceof Moon moon) {
                    moon.endAt = now;
                } else if (finished instanceof Curse curse) {
                    curse.endAt = now;
                }
            }
            default -> {
            }
        }
    }

    // ---------- Motion catalog (render handler applies these) ----------

    /**
     * The actor's current performance object in the tracked level, else null.
     */
    static Object performing(Entity entity) {
        // Entity ids only mean something within one level, so a lookup for an entity from another
        // level returns null.
        return level == entity.m_9236_() ? PERFORMING.get(entity.m_19879_()) : null;
    }

    // ---------- Ticking ----------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in its END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel current = ensure();
        if (current == null) {
            return;
        }
        double now = current.m_46467_();
        // Lifetimes are counted in ticks from each record's start. Most are fixed; basics use
        // their wind-up plus 8, and breaks use their stun ticks plus 24.
        BASICS.removeIf(entry -> now - entry.start > entry.wind + 8);
        STEPS.removeIf(entry -> now - entry.start > 36.0);
        // A crescent goes 62 ticks after it appears, or 24 ticks after its burst if that comes
        // first. For example, start 0 with a burst at 30 removes it after tick 54.
        CRESCENTS.removeIf(entry -> now - entry.start > 62.0
                || !Double.isNaN(entry.burstAt) && now - entry.burstAt > 24);
        MIRRORS.removeIf(entry -> now - entry.start > 74.0);
        BRACES.removeIf(entry -> now - entry.start > 85.0);
        CHARGES.removeIf(entry -> now - entry.start > 65.0);
        CLASHES.removeIf(entry -> now - entry.start > 20);
        BREAKS.removeIf(entry -> now - entry.start > entry.ticks + 24);
        VAULTS.removeIf(entry -> now - entry.start > 74.0);
        HEAVES.removeIf(entry -> now - entry.start > 45.0);
        WHEELS.removeIf(entry -> now - entry.start > 50.0);
        // Waning lifetime comes from WaningMoonMotion for the stored outcome. The record also goes
        // when the actor id no longer resolves to a LivingEntity, or when m_6084_ returns false
        // for it.
        WANINGS.removeIf(entry -> now - entry.start > WaningMoonMotion.release(entry.result)
                || !(current.m_6815_(entry.actor) instanceof LivingEntity caster) || !caster.m_6084_());
        // Drop plans whose actor disappeared or died.
        RAMS.removeIf(entry -> entry.age(now) > 54.0
                || !(current.m_6815_(entry.actor) instanceof LivingEntity caster) || !caster.m_6084_());
        // Rain and ram ages go through age(now), so a record with previewAge set ages by that
        // value instead of the clock.
        RAINS.removeIf(entry -> entry.age(now) > 56.0
                || !(current.m_6815_(entry.actor) instanceof LivingEntity caster) || !caster.m_6084_());
        SWAPS.removeIf(entry -> now - entry.start > 32.0);
        SWEEPS.removeIf(entry -> now - entry.start > 48.0);
        HOOKS.removeIf(entry -> now - entry.start > 50.0);
        ZIGS.removeIf(entry -> now - entry.start > 47.0);
        TRIUMPHS.removeIf(entry -> now - entry.start > 46.0);
        INTERCEPTS.removeIf(entry -> now - entry.start > 36.0);
        TAUNTS.removeIf(entry -> now - entry.start > 98.0);
        // An ended stance stays 20 ticks past its end and past any loose, so the release can
        // finish drawing. A stance that never ends still goes 12000 ticks after it began.
        SNIPES.removeIf(entry -> (!Double.isNaN(entry.endAt) && now - entry.endAt > 20
                && (Double.isNaN(entry.looseAt) || now - entry.looseAt > 20))
                || now - entry.stanceAt > 12000.0);
        for (Vault vault : VAULTS) {
            if (Double.isNaN(vault.launchAt)) {
                continue;
            }
            // For 24 ticks after launch, each tick appends a point at 0.55 of m_20206_ above the
            // actor, as long as the actor resolves. After that, or while the actor is missing, one
            // old point is removed per tick, so the trail shrinks away.
            if (now <= vault.launchAt + 24.0
                    && current.m_6815_(vault.actor) instanceof LivingEntity holder) {
                vault.trail.add(holder.m_20182_().m_82520_(0, holder.m_20206_() * 0.55, 0));
            } else if (!vault.trail.isEmpty()) {
                vault.trail.remove(0);
            }
            // Caps the trail at its 12 newest points.
            while (vault.trail.size() > 12) {
                vault.trail.remove(0);
            }
        }
        // A rescue goes 25 ticks after its planned end, or 20 ticks after a cut. It also goes once
        // its target resolves but is not alive and 25 ticks have passed beyond the channel.
        RESCUES.removeIf(entry -> now > entry.endsAt + 25.0
                || !Double.isNaN(entry.cutAt) && now > entry.cutAt + 20
                || current.m_6815_(entry.target) instanceof LivingEntity ally
                && (!ally.m_6084_() && now > entry.start + entry.channel + 25.0));
        // A barrage lives at most BARRAGE_END plus 120 ticks from its start, and at most 120 ticks
        // after its END stamp.
        BARRAGES.removeIf(entry -> now - entry.start > ChampionArtTimeline.BARRAGE_END + 60 + 60
                || !Double.isNaN(entry.endAt) && now - entry.endAt > 120);
        BLESSINGS.removeIf(entry -> now - entry.start > 50.0);
        // Unlanded curses go 65 ticks after casting. Landed ones go 24 ticks after landing.
        CURSES.removeIf(entry -> (Double.isNaN(entry.landAt)
                ? now - entry.start > 65.0
                : now - entry.landAt > 24.0)
                // A cancel before the landing retires the curse shortly after.
                || !Double.isNaN(entry.endAt) && Double.isNaN(entry.landAt) && now - entry.endAt > 6);
        ESCAPES.removeIf(entry -> now - entry.start > 32.0);
        VOLLEYS.removeIf(entry -> now - entry.start > entry.flight + 12);
        MOONS.removeIf(entry -> now - entry.start > 206.0);
        // A veil goes 10 ticks after its end, or 30 ticks after a break.
        VEILS.removeIf(entry -> now - entry.start > entry.end + 10
                || !Double.isNaN(entry.breakAt) && now - entry.breakAt > 30);
        GUARDS.removeIf(entry -> now - entry.start > 79.0);
        SHADOWS.removeIf(entry -> now - entry.start > 60.0);
        // Runs last, so it sees the lists after this tick's removals. A mapping goes when its
        // entity id no longer resolves or when its record is in none of the lists. contains uses
        // equals, which these record classes leave as identity.
        PERFORMING.entrySet().removeIf(entry -> current.m_6815_(entry.getKey()) == null
                || !BASICS.contains(entry.getValue())
                && !BARRAGES.contains(entry.getValue()) && !RESCUES.contains(entry.getValue())
                && !BLESSINGS.contains(entry.getValue()) && !CURSES.contains(entry.getValue())
                && !ESCAPES.contains(entry.getValue()) && !MOONS.contains(entry.getValue())
                && !VEILS.contains(entry.getValue()) && !GUARDS.contains(entry.getValue())
                && !SHADOWS.contains(entry.getValue()) && !STEPS.contains(entry.getValue())
                && !MIRRORS.contains(entry.getValue()) && !BRACES.contains(entry.getValue())
                && !CHARGES.contains(entry.getValue()) && !BREAKS.contains(entry.getValue())
                && !VAULTS.contains(entry.getValue()) && !HEAVES.contains(entry.getValue())
                && !RAMS.contains(entry.getValue()) && !RAINS.contains(entry.getValue())
                && !WANINGS.contains(entry.getValue()) && !WHEELS.contains(entry.getValue())
                && !SWAPS.contains(entry.getValue()) && !SWEEPS.contains(entry.getValue())
                && !HOOKS.contains(entry.getValue()) && !ZIGS.contains(entry.getValue())
                && !TRIUMPHS.contains(entry.getValue())
                && !INTERCEPTS.contains(entry.getValue())
                && !TAUNTS.contains(entry.getValue()) && !SNIPES.contains(entry.getValue()));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nulling the level after clearing makes the next ensure adopt whatever level comes next.
        clear();
        level = null;
    }

    // ---------- Motion queries ----------

    static boolean hidden(Entity entity) {
        // Each performance type has its own window, measured with the partial tick so the model
        // vanishes and reappears between ticks.
        Object performance = performing(entity);
        double now = now(Minecraft.m_91087_().m_91296_());
        if (performance instanceof Moon moon) {
            return now < moonReveal(moon);
        }
        if (performance instanceof Swap swap) {
            // Example: a swap starting at 100 hides both ends from 105.5 up to, but not including,
            // 112.
            return now >= swap.start + 5.0 + 0.5 && now < swap.start + 12.0;
        }
        if (performance instanceof Step step) {
            // A mark step hides its actor from 3.5 to 8 ticks after the step.
            return now >= step.start + 3.0 + 0.5 && now < step.start + 8.0;
        }
        if (performance instanceof Shadow shadow && !Double.isNaN(shadow.dashAt)) {
            // A shadow hides for 6.6 ticks from its dash, and not at all before the dash is
            // stamped.
            return now >= shadow.dashAt && now < shadow.dashAt + 6.0 + 0.6;
        }
        return false;
    }

    // Time at which the moon's caster becomes visible again.
    static double moonReveal(Moon moon) {
        if (!Double.isNaN(moon.shatterAt)) {
            return moon.shatterAt;
        }
        // Without a shatter, reveal is the impact tick, else 20 ticks after the fall, else 120
        // ticks after rising. An END stamp earlier than that reveals the caster sooner.
        double reveal = !Double.isNaN(moon.impactAt) ? moon.impactAt
                : !Double.isNaN(moon.fallAt) ? moon.fallAt + 20.0 : moon.start + 120.0;
        return Double.isNaN(moon.endAt) ? reveal : Math.min(reveal, moon.endAt);
    }

    static float flip(Entity entity, float partialTick) {
        if (performing(entity) instanceof Vault vault && !Double.isNaN(vault.launchAt)) {
            // The flip runs from 14 to 22 ticks after launch. A launch at 200 reaches progress 0.5
            // at 218.
            double begin = vault.launchAt + 12.0 + 2.0;
            double finish = vault.launchAt + 24.0 - 2.0;
            double progress = (now(partialTick) - begin) / (finish - begin);
            // Outside the open interval from 0 to 1, no flip applies, so the model stays upright
            // before and after.
            if (!(progress <= 0.0) && !(progress >= 1.0)) {
                return 360.0F * (float) ChampionArtTimeline.smooth(progress);
            }
            return 0.0F;
        }
        if (performing(entity) instanceof Escape escape) {
            // Escape flips backwards over the first 9 ticks after its start.
            double progress = (now(partialTick) - escape.start) / 9.0;
            if (!(progress <= 0.0) && !(progress >= 1.0)) {
                return -360.0F * (float) ChampionArtTimeline.smooth(progress);
            }
            return 0.0F;
        }
        return 0.0F;
    }

    // Eases in over the first fifth, spins at constant speed, eases out over the last fifth.
    static double whirl(double progress) {
        // With ease 0.2, the constant speed is 1.25, which makes the three pieces meet. Progress
        // 0.1 gives 0.03125; 0.2 gives 0.125 from both the ease-in and the middle formula; 0.5
        // gives 0.5; and 0.9 gives 0.96875.
        double ease = 0.2;
        double speed = 1.0 / (1.0 - ease);
        if (progress <= 0.0) {
            return 0.0;
        }
        if (progress >= 1.0) {
            return 1.0;
        }
        if (progress < ease) {
            return speed * progress * progress / (2.0 * ease);
        }
        if (progress <= 1.0 - ease) {
            return speed * (progress - ease / 2.0);
        }
        double remaining = 1.0 - progress;
        return 1.0 - speed * remaining * remaining / (2.0 * ease);
    }

    static float spin(Entity entity, float partialTick) {
        Object performance = performing(entity);
        double now = now(partialTick);
        if (performance instanceof Wheel wheel) {
            // Wheel spins two full turns between 6 and 22 ticks after start.
            double progress = (now - wheel.start - 6.0) / 16.0;
            return !(progress <= 0.0) && !(progress >= 1.0)
                    ? 720.0F * (float) ChampionArtTimeline.smooth(progress) : 0.0F;
        }
        if (performance instanceof Sweep sweep) {
            // Sweep spins two turns the other way between 8 and 18 ticks after start, following
            // whirl's constant-speed middle.
            double progress = (now - sweep.start - 8.0) / 10.0;
            return !(progress <= 0.0) && !(progress >= 1.0) ? -720.0F * (float) whirl(progress) : 0.0F;
        }
        return 0.0F;
    }

    static float slide(Entity entity, float partialTick) {
        if (performing(entity) instanceof Guard guard && !Double.isNaN(guard.counterAt)) {
            // time counts from 12 ticks after the counter. The lean builds to 0.28 over those 12
            // ticks, rises to 1 over the next 1.2, holds until time reaches 11, then eases back
            // over 6 ticks.
            double time = now(partialTick) - guard.counterAt - 12.0;
            if (time < 0.0) {
                return 0.28F * (float) ChampionArtTimeline.smooth((time + 12.0) / 12.0);
            }
            if (time < 1.2) {
                return 0.28F + 0.72F * (float) ChampionArtTimeline.easeOut(time / 1.2);
            }
            if (time < 11.0) {
                return 1.0F;
            }
            // time - 3.0 - 8.0 is time - 11, so the fade starts exactly where the hold ends.
            return 1.0F - (float) ChampionArtTimeline.smooth((time - 3.0 - 8.0) / 6.0);
        }
        return 0.0F;
    }

    // ---------- Rendering ----------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // Only actors with a mapping are considered. The isEmpty test skips the key lookup on
        // frames with no performers.
        if (!PERFORMING.isEmpty() && PERFORMING.containsKey(entity.m_19879_())) {
            if (hidden(entity)) {
                // Cancelling skips rendering this entity for the frame. LOWEST priority lets
                // handlers at higher priorities run first.
                event.setCanceled(true);
                return;
            }
            float flip = flip(entity, event.getPartialTick());
            float slide = slide(entity, event.getPartialTick());
            float spin = spin(entity, event.getPartialTick());
            // With no transform to apply, the pose is left untouched.
            if (flip == 0.0F && slide == 0.0F && spin == 0.0F) {
                return;
            }
            PoseStack poseStack = event.getPoseStack();
            // Body yaw, interpolated across the partial tick and converted from degrees to
            // radians.
            float yaw = Mth.m_14189_(event.getPartialTick(), entity.f_20884_, entity.f_20883_) * 0.017453292F;
            float halfHeight = entity.m_20206_() * 0.5F;
            // When savePose reports false, no transform is applied.
            if (!EntityRenderScope.savePose(poseStack)) {
                return;
            }
            // Transforms are applied in order: spin, then slide, then flip. The later ones
            // therefore act in the frame already turned by spin.
            if (spin != 0.0F) {
                poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
            }
            if (slide != 0.0F) {
                // Slide lowers the model by 0.42 * slide, then tilts it by up to -36 degrees about
                // a horizontal axis through 0.6 of half height. The axis (-sin yaw, 0, cos yaw) is
                // perpendicular to the flip axis.
                poseStack.m_252880_(0.0F, -0.42F * slide, 0.0F);
                poseStack.m_252880_(0.0F, halfHeight * 0.6F, 0.0F);
                poseStack.m_252781_(Axis.m_253057_(new Vector3f(-Mth.m_14031_(yaw), 0.0F, Mth.m_14089_(yaw)))
                        .m_252977_(-36.0F * slide));
                poseStack.m_252880_(0.0F, -halfHeight * 0.6F, 0.0F);
            }
            if (flip != 0.0F) {
                // Flip pivots about the model's middle: move up by half height, rotate, then move
                // back down.
                poseStack.m_252880_(0.0F, halfHeight, 0.0F);
                poseStack.m_252781_(Axis.m_253057_(new Vector3f(Mth.m_14089_(yaw), 0.0F, Mth.m_14031_(yaw)))
                        .m_252977_(flip));
                poseStack.m_252880_(0.0F, -halfHeight, 0.0F);
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Lets ShaderCompat suppress a pass, so effects that are replayed in the late pass are not
        // drawn twice.
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Returns before touching the camera when every list checked here is empty.
        if (RESCUES.isEmpty() && BARRAGES.isEmpty() && BLESSINGS.isEmpty() && CURSES.isEmpty() && ESCAPES.isEmpty()
                && VOLLEYS.isEmpty() && MOONS.isEmpty() && VEILS.isEmpty() && GUARDS.isEmpty() && SHADOWS.isEmpty()
                && STEPS.isEmpty() && CRESCENTS.isEmpty() && MIRRORS.isEmpty() && BRACES.isEmpty() && CHARGES.isEmpty()
                && CLASHES.isEmpty() && BREAKS.isEmpty() && VAULTS.isEmpty() && HEAVES.isEmpty() && WHEELS.isEmpty()
                && SWAPS.isEmpty() && SWEEPS.isEmpty() && HOOKS.isEmpty() && ZIGS.isEmpty() && TRIUMPHS.isEmpty()
                && INTERCEPTS.isEmpty() && TAUNTS.isEmpty() && SNIPES.isEmpty()) {
            return;
        }
        ClientLevel current = ensure();
        if (current == null) {
            return;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vector3f left = camera.m_252775_();
        Vector3f cameraUp = camera.m_253028_();
        // The camera supplies a left vector, so right is its negation.
        right = new Vec3(-left.x(), -left.y(), -left.z());
        up = new Vec3(cameraUp.x(), cameraUp.y(), cameraUp.z());
        float partialTick = event.getPartialTick();
        double now = (double) current.m_46467_() + partialTick;
        // Painters run in this fixed order within one painter session.
        KingFxPainter painter = KingFxPainter.begin(event.getPoseStack(), camera.m_90583_());
        try {
            MoonCourtFx.draw(painter, current, now, partialTick);
            ImperialVolleyFx.draw(painter, current, now, partialTick);
            FoxArtsFx.draw(painter, current, now, partialTick);
            GuardArtsFx.draw(painter, current, now, partialTick);
            DuelFx.draw(painter, current, now, partialTick);
            ManeuverFx.draw(painter, current, now, partialTick);
        } finally {
            // finally ensures the painter is finished even if a draw call throws.
            painter.finish();
        }
    }

    // ---------- Drawing helpers ----------

    // Offsets a point along the camera-facing right/up axes.
    static Vec3 at(Vec3 centre, double x, double y) {
        // Example: x 1 and y 0 move one block along right, so shapes built with this helper always
        // face the viewer.
        return centre.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y));
    }

    static void billboard(KingFxPainter painter, VertexConsumer consumer, Vec3 centre, double radius, float[] color,
            float coreAlpha, float edgeAlpha, int segments) {
        // Each segment emits four vertices with the centre repeated, so a quad-based consumer
        // draws one pie slice per segment; 16 segments give 16 slices around the full circle.
        // Skipped when both alphas are at or below 0.003, or when the radius is not positive.
        if (coreAlpha <= 0.003F && edgeAlpha <= 0.003F || radius <= 0.0) {
            return;
        }
        for (int segment = 0; segment < segments; segment++) {
            double angle = segment * 6.2831855F / segments;
            double nextAngle = (segment + 1) * 6.2831855F / segments;
            painter.vertex(consumer, centre, color, coreAlpha);
            painter.vertex(consumer, at(centre, Math.cos(angle) * radius, Math.sin(angle) * radius), color, edgeAlpha);
            painter.vertex(consumer, at(centre, Math.cos(nextAngle) * radius, Math.sin(nextAngle) * radius), color,
                    edgeAlpha);
            painter.vertex(consumer, centre, color, coreAlpha);
        }
    }

    // A ring arc from one angle to another, bright at its radius and fading to both sides.
    static void halo(KingFxPainter painter, VertexConsumer consumer, Vec3 centre, double radius, double width,
            double fromAngle, double toAngle, float[] color, float alpha, int segments) {
        if (!(alpha <= 0.003F) && !(radius <= 0.0)) {
            // Each segment emits two quads: one from the inner edge at alpha 0 to the radius at
            // full alpha, and one from the radius out to the outer edge at alpha 0. Inner is
            // clamped at 0, so radius 0.5 with width 2 gives inner 0 and outer 1.5.
            double inner = Math.max(0.0, radius - width * 0.5);
            double outer = radius + width * 0.5;
            for (int segment = 0; segment < segments; segment++) {
                // Segment angles step evenly from fromAngle to toAngle. With 8 segments from 0 to
                // pi, each step is pi / 8.
                double angle = Mth.m_14139_((double) segment / segments, fromAngle, toAngle);
                double nextAngle = Mth.m_14139_((double) (segment + 1) / segments, fromAngle, toAngle);
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double nextCos = Math.cos(nextAngle);
                double nextSin = Math.sin(nextAngle);
                painter.vertex(consumer, at(centre, cos * inner, sin * inner), color, 0.0F);
                painter.vertex(consumer, at(centre, cos * radius, sin * radius), color, alpha);
                painter.vertex(consumer, at(centre, nextCos * radius, nextSin * radius), color, alpha);
                painter.vertex(consumer, at(centre, nextCos * inner, nextSin * inner), color, 0.0F);
                painter.vertex(consumer, at(centre, cos * radius, sin * radius), color, alpha);
                painter.vertex(consumer, at(centre, cos * outer, sin * outer), color, 0.0F);
                painter.vertex(consumer, at(centre, nextCos * outer, nextSin * outer), color, 0.0F);
                painter.vertex(consumer, at(centre, nextCos * radius, nextSin * radius), color, alpha);
            }
        }
    }

    static void line(KingFxPainter painter, VertexConsumer consumer, Vec3 centre, double fromX, double fromY,
            double toX, double toY, double width, float[] color, float fromAlpha, float toAlpha) {
        // Endpoints are offsets in the camera plane around centre, so the streak faces the viewer.
        painter.streak(consumer, at(centre, fromX, fromY), at(centre, toX, toY), width, color, fromAlpha, toAlpha);
    }

    // A four-pointed star facing the camera.
    static void spark(KingFxPainter painter, Vec3 centre, double size, float[] color, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        // Two quads on the glow consumer: a tall diamond 0.3 of size wide, then a wide diamond 0.3
        // of size tall. Together they form the four points.
        painter.vertex(painter.glow, at(centre, 0.0, size), color, alpha);
        painter.vertex(painter.glow, at(centre, size * 0.3, 0.0), color, alpha);
        painter.vertex(painter.glow, at(centre, 0.0, -size), color, alpha);
        painter.vertex(painter.glow, at(centre, -size * 0.3, 0.0), color, alpha);
        painter.vertex(painter.glow, at(centre, size, 0.0), color, alpha);
        painter.vertex(painter.glow, at(centre, 0.0, size * 0.3), color, alpha);
        painter.vertex(painter.glow, at(centre, -size, 0.0), color, alpha);
        painter.vertex(painter.glow, at(centre, 0.0, -size * 0.3), color, alpha);
    }

    // Integer hash mapped to [0, 1].
    static float hash(int seed) {
        // Mixes the seed with multiplies and shifted xors, then keeps the low 16 bits, so the
        // result lies between 0 and 1 inclusive.
        int mixed = seed * 668265261;
        int scrambled = (mixed ^ mixed >>> 15) * -2048144789;
        return ((scrambled ^ scrambled >>> 13) & 0xffff) / 65535.0F;
    }

    // Horizontal unit vector, or +Z when the input has no horizontal part.
    static Vec3 horizontal(Vec3 vec) {
        Vec3 flat = new Vec3(vec.f_82479_, 0.0, vec.f_82481_);
        // Example: (3, 5, 4) flattens to (3, 0, 4) and normalises to (0.6, 0, 0.8). Anything with
        // squared flat length below 1e-6 gives +Z.
        return flat.m_82556_() < 1e-06 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    static Vec3 feet(Entity entity, float partialTick) {
        return entity.m_20318_(partialTick);
    }

    static Vec3 chest(Entity entity, float partialTick) {
        // Point at 0.55 of m_20206_ above the feet position, the same factor the vault trail uses
        // in onTick.
        return entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * 0.55, 0.0);
    }

    static double since(double now, double stamp) {
        return now - stamp;
    }

    static float fade(double progress) {
        // Runs from 1 down to 0 as progress goes through the smooth curve, giving an alpha that
        // fades out.
        return (float) (1.0 - ChampionArtTimeline.smooth(progress));
    }
}
