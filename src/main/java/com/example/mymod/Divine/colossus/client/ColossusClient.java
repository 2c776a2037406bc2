package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusAttackState;
import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusPacket;
import com.example.mymod.Divine.colossus.ColossusRules;
import com.example.mymod.Divine.colossus.ColossusSeatEntity;
import com.example.mymod.Divine.colossus.ColossusTimeline;
import com.example.mymod.Divine.colossus.ColossusWalkClock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side mirror of each cast: its route, pause timeline and view
 *  state, kept in step with the server's packets and drawn through
 *  {@link ColossusRenderer}. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusClient {

    /**
     * Per-cast client state. Packets whose start tick differs from summoned are ignored, so a
     * stale packet cannot touch a newer cast under the same caster id.
     */
    private static final class Live {
        final long summoned;

        final ColossusViewRoute route = new ColossusViewRoute();
        final ColossusWalkClock clock = new ColossusWalkClock();
        final ColossusTimeline timeline = new ColossusTimeline();
        int entityId = -1;
        int unseenTicks;
        ColossusRenderer.ClientColossus view;
        double headTurn;
        double headTurnO;

        /**
         * NaN makes both range tests in the per-tick charge check false, so no charge shows until
         * a begin packet arrives.
         */
        double chargeBegin = Double.NaN;

        /**
         * Infinite until an end packet, so a begun charge stays open-ended.
         */
        double chargeEnd = Double.POSITIVE_INFINITY;
        double stagedHead = Double.NaN;
        /**
         * Negative infinity means no glance is active until one is scheduled.
         */
        double glanceUntil = Double.NEGATIVE_INFINITY;
        /**
         * NaN until the first tick with a glanceable player, when the first glance gets scheduled.
         */
        double glanceNext = Double.NaN;
        /**
         * -1 means no entity has been noticed.
         */
        int noticed = -1;

        double noticedUntil;

        Live(long summoned) { this.summoned = summoned; }

        /** Gait at the given tick, from this cast's walk clock. */
        double gaitAt(double t) { return clock.at(t); }
    }

    /** Known casts, by caster id. */
    private static final Map<Integer, Live> LIVE = new HashMap<>();

    /** Ticks the drawn body is held behind the cast's timeline. */
    private static final long DELAY = 5;
    /** How long the head stays turned toward whatever hit it. */
    private static final double NOTICE_TICKS = 200;

    /** Base gap and random spread between idle glances at the local player.
     *  Head only: the body keeps walking. */
    private static final double GLANCE_MIN = 800, GLANCE_SPREAD = 1600;

    /** Whether the apparition of that cast is known and near enough to be
     *  drawn. */
    static boolean drawn(int casterId) {
        final Live live = LIVE.get(casterId);
        return live != null && !live.view.away;
    }

    /** How many far-moon markers are currently known. */
    public static int farMoonsSeen() { return ColossusRenderer.FAR_MOONS.size(); }
    public static String known(int casterId) {
        final Live live = LIVE.get(casterId);
        return live == null ? "unknown"
                : (live.view.away ? "known, too far to draw" : "drawn");
    }
    public static String noticed(int casterId) {
        final Live live = LIVE.get(casterId);
        if (live == null) return "none";
        // Remaining time is in view ticks and goes negative once the notice has expired.
        return "entity " + live.noticed + " for "
                + Math.round(live.noticedUntil - live.view.time(0f)) + " ticks";
    }

    private static final ColossusClock DISPLAY_CLOCK = new ColossusClock();
    private static ClientLevel clockLevel;

    /** Smoothed client world time from {@link ColossusClock}, interpolated by
     *  the partial tick. Rebased whenever the client level changes. */
    public static double worldTime(float partialTick) {
        final var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0;
        // A new client level rebases the smoothed clock on that level's time, so no jump carries
        // over from the old world.
        if (clockLevel != mc.f_91073_) {
            clockLevel = mc.f_91073_;
            DISPLAY_CLOCK.reset(mc.f_91073_.m_46467_());
        }
        return DISPLAY_CLOCK.time(partialTick);
    }

    private ColossusClient() {}

    /** Dispatches a packet from the server. */
    public static void receive(ColossusPacket packet) {
        final double[] nums = packet.nums();
        // far moon marker
        if (packet.kind() == 12) {
            if (nums.length >= 4)
                ColossusRenderer.farMoon(packet.casterId(),
                        nums[0], nums[1], nums[2], (float) nums[3]);
            return;
        }
        // return effect
        if (packet.kind() == 13) {
            final int[] ints = packet.ints();
            if (ints.length >= 5)
                ColossusReturnFx.begin(packet.casterId(),
                        ints[0], ints[1], ints[2], ints[3], ints[4] != 0);
            return;
        }

        final long summoned = packet.startTick();
        // Everything but a spawn needs the matching live cast.
        if (packet.kind() != 0) {
            final Live live = LIVE.get(packet.casterId());
            if (live == null || live.summoned != summoned) return;
        }
        switch (packet.kind()) {
            case 0 -> {
                // Spawn layout is nums[0] health, then ints[1] pause values (an even, non-negative
                // count), then route keys. With ints[1]=2 and 8 nums, that is health, two pause
                // values and one five-value key.
                if (packet.ints().length >= 2
                        && nums.length >= 1
                        && packet.ints()[1] >= 0
                        && (packet.ints()[1] & 1) == 0
                        && packet.ints()[1] <= nums.length - 1) {
                    final int stepCount = packet.ints()[1];
                    // Route keys are passed first and pauses second, matching the private spawn
                    // signature.
                    final Live live = spawn(packet.casterId(), summoned,
                            Arrays.copyOfRange(nums, 1 + stepCount, nums.length),
                            Arrays.copyOfRange(nums, 1, 1 + stepCount));
                    live.entityId = packet.ints()[0];
                    live.view.health = Mth.m_14008_(nums[0], 0, 1);
                }
            }
            case 1 -> {
                if (nums.length >= 5)
                    key(packet.casterId(), (long) nums[0], nums[1], nums[2],
                            nums[3], nums[4]);
            }
            case 3 -> {
                if (nums.length >= 1) end(packet.casterId(), (long) nums[0]);
            }
            case 4, 5 -> {
                final Live live = LIVE.get(packet.casterId());
                if (live == null || live.summoned != summoned || nums.length < 1) return;
                if (packet.kind() == 4) {
                    live.timeline.freeze((long) nums[0]);
                } else {
                    live.timeline.thaw((long) nums[0]);
                }
            }
            case 6 -> {
                final Live live = LIVE.get(packet.casterId());
                if (live == null
                        || live.summoned != summoned
                        || nums.length < 5) return;
                live.view.health = Mth.m_14008_(nums[0], 0, 1);
                // The hit time is mapped through the pause timeline, then made relative to the
                // summon tick.
                live.view.hits.add(new ColossusRenderer.Hit(
                        new Vec3(nums[1], nums[2], nums[3]),
                        live.timeline.at(nums[4]) - live.summoned));
                while (live.view.hits.size() > 64) live.view.hits.remove(0);
                // A non-zero ints[1] turns the head toward entity ints[0] for NOTICE_TICKS of view
                // time.
                if (packet.ints().length >= 2
                        && packet.ints()[1] != 0
                        && packet.ints()[0] >= 0) {
                    live.noticed = packet.ints()[0];
                    live.noticedUntil = live.view.time(0f)
                            + NOTICE_TICKS;

                    // Play the notice cue when the local player is the one
                    // it turned toward.
                    final var mc = Minecraft.m_91087_();
                    if (mc.f_91074_ != null
                            && mc.f_91074_.m_19879_() == live.noticed) {
                        ColossusAudio.noticed(mc.f_91074_.m_20182_());
                    }
                }
            }
            case 7 -> {
                final Live live = LIVE.get(packet.casterId());
                if (nums.length >= 4 && packet.ints().length >= 1) {
                    live.chargeBegin = live.timeline.at(
                            nums[0]) - live.summoned;
                    // Clears any earlier end so an old end tick cannot cut off this new charge.
                    live.chargeEnd = Double.POSITIVE_INFINITY;
                    live.view.chargeEnd = Double.NaN;
                    live.view.chargeFired = false;
                    live.view.chargeForm = packet.ints()[0];
                    // Both aim and target are snapped here, so the per-tick easing does not sweep
                    // over from the previous aim.
                    live.view.aim = live.view.aimTo =
                            new Vec3(nums[1], nums[2], nums[3]);
                }
            }
            case 8 -> {
                final Live live = LIVE.get(packet.casterId());
                if (nums.length >= 1 && packet.ints().length >= 1) {
                    live.chargeEnd = live.timeline.at(
                            nums[0]) - live.summoned;
                    live.view.chargeEnd = live.chargeEnd;
                    live.view.chargeFired = packet.ints()[0] != 0;
                }
            }
            case 9 -> {
                final Live live = LIVE.get(packet.casterId());
                if (nums.length >= 6 && packet.ints().length >= 3) {
                    live.view.strikes.add(new ColossusRenderer.Strike(
                            packet.ints()[0], packet.ints()[1] != 0,
                            new Vec3(nums[0], nums[1], nums[2]),
                            Mth.m_14008_(nums[3], 0, 1), packet.ints()[2],
                            nums[4], nums[5]));
                }
            }
            case 10 -> {
                final Live live = LIVE.get(packet.casterId());
                if (nums.length >= 3) {
                    // Only the target moves; the drawn aim eases toward it at 30% per tick.
                    live.view.aimTo = new Vec3(nums[0], nums[1], nums[2]);
                }
            }
            case 11 -> {
                final Live live = LIVE.get(packet.casterId());
                if (live == null
                        || live.summoned != summoned
                        || nums.length < 2
                        || packet.ints().length < 1) return;
                // Posture id 0 means clear the posture.
                if (packet.ints()[0] == 0) {
                    live.view.posture.clear();
                } else {
                    live.view.posture.set(packet.ints()[0], nums[0], nums[1]);
                }
            }
            default -> {}
        }
    }

    /** Starts rendering the cast from its route keys, with no pauses. */
    public static void spawn(int casterId, long summoned, double[] nums) {
        spawn(casterId, summoned, nums, new double[0]);
    }

    private static Live spawn(int casterId, long summoned, double[] nums,
                              double[] pauses) {
        // The display clock must be rebased before any time is read for this cast.
        worldTime(0f); // pick up a world change before measuring this cast

        // Replace any earlier entry for this caster so views don't accumulate.
        final Live previous = LIVE.remove(casterId);
        // The old view is removed from the renderer too, or it would keep drawing with no entry to
        // update it.
        if (previous != null) ColossusRenderer.ACTIVE.remove(previous.view);

        final Live live = new Live(summoned);
        // Set first — the ticks below are timeline times.
        live.timeline.restore(pauses);
        // Keys come in groups of five: tick, then the four route values.
        for (int i = 0; i + 4 < nums.length; i += 5) {
            live.route.add(nums[i + 1], nums[i + 2], nums[i + 3], nums[i + 4]);
            live.clock.add(live.timeline.at(nums[i]), nums[i + 1]);
        }
        live.view = new ColossusRenderer.ClientColossus(
                live.route, summoned + DELAY);
        // Before display time 140 the cast offers no seat and cannot be boarded.
        live.view.walkFrom = 140.0;
        // Times handed to the view are relative to the summon tick.
        live.view.clock = t -> live.gaitAt(summoned + t);
        // The frozen flag is resolved along the way.
        live.view.displayTime = t -> {
            // The body is drawn DELAY ticks behind. At t=100, the timeline is read at tick 95.
            final double d = t - DELAY;
            live.view.frozen = live.timeline.frozenAt(d);
            return live.timeline.at(d) - summoned;
        };
        // Blends the previous tick's head turn into the current one by the partial tick.
        live.view.headTurn = t -> Mth.m_14139_(t, live.headTurnO, live.headTurn);
        live.view.seed = casterId;
        LIVE.put(casterId, live);
        ColossusRenderer.ACTIVE.add(live.view);
        return live;
    }

    /**
     * Draws a cast locally with no server cast behind it, standing on a single
     * route key. {@code clock}, when given, replaces the gait clock.
     */
    public static void stage(int casterId, long summoned, double level,
                             double yaw, double moveYaw, DoubleUnaryOperator clock) {
        final Live live = spawn(casterId, summoned,
                new double[]{summoned, 0, level, yaw, moveYaw}, new double[0]);
        // No cast behind a staged body, so it stands where it was put.
        live.view.dust = false;
        if (clock != null) live.view.clock = clock;
    }

    /** Whether a cast with this id is currently known here. */
    public static boolean staged(int casterId) {
        return LIVE.containsKey(casterId);
    }

    /** Adds one route key to a staged cast, optionally cutting the route
     *  from that walk time first. */
    public static void stageKey(int casterId, double walkTime, double level,
                                double yaw, double moveYaw, boolean turn) {
        final Live live = LIVE.get(casterId);
        if (live == null) return;
        // Cutting before adding makes the new key replace anything planned from this walk time on.
        if (turn) live.route.cutFrom(walkTime);
        live.route.add(walkTime, level, yaw, moveYaw);
    }

    /** Replaces the gait clock of a staged cast. */
    public static void stageClock(int casterId, DoubleUnaryOperator clock) {
        final Live live = LIVE.get(casterId);
        if (live != null) live.view.clock = clock;
    }

    /** Shows one fired charge on a staged cast, aimed at the given point,
     *  between the given ticks. */
    public static void stageCharge(int casterId, Vec3 aim, long beginTick,
                                   long endTick) {
        final Live live = LIVE.get(casterId);
        if (live == null) return;
        live.chargeBegin = live.timeline.at(beginTick) - live.summoned;
        live.chargeEnd = live.timeline.at(endTick) - live.summoned;
        live.view.chargeEnd = live.chargeEnd;
        live.view.chargeFired = true;
        live.view.chargeForm = stagedForm(live);
        live.view.aim = live.view.aimTo = aim;
    }

    /** Adds one strike on a staged cast, rising and landing at the given
     *  ticks. */
    public static void stageStrike(int casterId, Vec3 at, double strength,
                                   long rise, long tick) {
        final Live live = LIVE.get(casterId);
        if (live == null) return;
        live.view.strikes.add(new ColossusRenderer.Strike(
                stagedForm(live), true, at, strength, -1,
                rise - live.summoned, tick - live.summoned));
    }

    /** The attack form the current moon phase selects, as for real
     *  attacks. */
    private static int stagedForm(Live live) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Always-night pins the day time at 18000, and with no level 6000 is used. floorMod keeps
        // the day time in 0 to 23999 even when it is negative.
        final long moon = live.view.nightAlways ? 18000
                : (level == null ? 6000
                : Math.floorMod(level.m_46468_(), 24000L));
        return ColossusAttackState.form(
                live.view.posture.moon(live.view.time(0), moon));
    }

    /** Adds one hit marker on a staged cast. Health is left unchanged. */
    public static void stageHit(int casterId, Vec3 at, long tick) {
        final Live live = LIVE.get(casterId);
        if (live == null) return;
        live.view.hits.add(
                new ColossusRenderer.Hit(at, tick - live.summoned));
        while (live.view.hits.size() > 64) live.view.hits.remove(0);
    }

    /**
     * Where that cast's antlers stand right now — the attack origin, read from
     * the pose the model itself is built from.
     *
     * <p>{@code null} when no such cast is known.
     */
    public static Vec3 antlers(int casterId, float partialTick) {
        final Live live = LIVE.get(casterId);
        if (live == null) return null;
        final double at = live.view.time(partialTick);
        return ColossusFrame.attackOrigin(live.view.pose(at, partialTick));
    }

    /**
     * That cast's current pose, or {@code null} when no such cast is known.
     */
    public static ColossusGait.Pose pose(int casterId, float partialTick) {
        final Live live = LIVE.get(casterId);
        if (live == null) return null;
        return live.view.pose(live.view.time(partialTick), partialTick);
    }

    /** That cast's own display time, or NaN when no such cast is known. */
    public static double localTime(int casterId, float partialTick) {
        final Live live = LIVE.get(casterId);
        return live == null ? Double.NaN : live.view.time(partialTick);
    }

    /** That cast's walk time at the given local time, or NaN when no such
     *  cast is known. */
    public static double walkAt(int casterId, double impactTime) {
        final Live live = LIVE.get(casterId);
        return live == null ? Double.NaN : live.view.walkTime(impactTime);
    }

    /** Starts the kneel posture on a staged cast at the given tick. */
    public static void stageKneel(int casterId, long tick) {
        final Live live = LIVE.get(casterId);
        if (live == null) return;
        // Posture 2 is the kneel. Its start is mapped through the timeline like charges.
        live.view.posture.begin(
                2,
                live.timeline.at(tick) - live.summoned);
    }

    /** Local always-night preview for a staged cast. */
    public static void stageNight(int casterId, boolean always) {
        final Live live = LIVE.get(casterId);
        if (live != null) live.view.nightAlways = always;
    }

    /** Holds the head at a fixed turn; NaN hands it back to the gaze
     *  logic. */
    public static void stageHead(int casterId, double yaw) {
        final Live live = LIVE.get(casterId);
        if (live == null) return;
        live.stagedHead = yaw;
    }

    /** Adds one route key and the matching walk-clock entry. */
    public static void key(int casterId,
                           long tick, double walkTime, double level,
                           double yaw, double moveYaw) {
        final Live live = LIVE.get(casterId);
        if (live == null) return; // missed the spawn — can't stitch onto air
        live.route.add(walkTime, level, yaw, moveYaw);
        live.clock.add(live.timeline.at(tick), walkTime);
    }

    /** The casters currently known. */
    public static Set<Integer> casters() { return new HashSet<>(LIVE.keySet()); }

    /** Ends the cast: forgets it here and lets the view sink from the end
     *  tick on. */
    public static void end(int casterId, long tick) {
        // The entry is forgotten but the view stays in ACTIVE, so it keeps drawing while it sinks.
        final Live live = LIVE.remove(casterId);
        if (live == null) return;
        // Thawing lets display time run on through the sink even if the end came during a freeze.
        live.timeline.thaw(tick);
        live.view.frozen = false;
        // Ended casts no longer get the per-tick charge update, so this NaN stays.
        live.view.chargeStart = Double.NaN; // end any in-progress charge
        live.view.sinkAt = live.timeline.at(tick) - live.summoned; // sink from where it stands now
    }

    /**
     * The world point bound to {@code seatSlot} on the given cast, or {@code null} when that cast is not known here.
     */
    public static Vec3 seat(int casterId, int seatSlot) { return seat(casterId, seatSlot, 1.0f); }

    /** Same, at the given partial tick. */
    public static Vec3 seat(int casterId, int seatSlot, float partialTick) {
        // Without a client level no seat is reported, even for a known cast.
        final Live live = LIVE.get(casterId);
        if (live == null || Minecraft.m_91087_().f_91073_ == null) return null;
        final double t = live.view.time(partialTick);
        // No seat before the body has begun walking.
        if (t < live.view.walkFrom) return null;
        return ColossusFrame.seat(live.view.pose(t, partialTick), seatSlot);
    }

    /** The id of a boardable cast within reach of the player, or -1. */
    public static int boardable(Player who) {
        if (Minecraft.m_91087_().f_91073_ == null
                || !who.m_6084_() || who.m_5833_()
                || who.m_20159_()) return -1;

        // Within 24 blocks of the body's route point horizontally, and within
        // 6 blocks of the ground vertically.
        for (Map.Entry<Integer, Live> e : LIVE.entrySet()) {
            final Live b = e.getValue();
            final double t = b.view.time(0.0f);
            // Frozen casts and casts without an entity id are never boardable. When several
            // qualify, HashMap iteration order picks one.
            if (b.view.frozen
                    || b.entityId < 0
                    || t < b.view.walkFrom) continue;
            final double walkTime = b.view.walkTime(t);
            if (Math.hypot(b.route.x(walkTime) - who.m_20185_(),
                    b.route.z(walkTime) - who.m_20189_()) <= 24
                    && Math.abs(ColossusTerrain.INSTANCE.ground(
                    who.m_20185_(), who.m_20189_())
                    - who.m_20186_()) <= 6) {
                return e.getKey();
            }
        }
        return -1;
    }

    /** Moves each cast's entity to the drawn pose at the start of every
     *  frame. */
    @SubscribeEvent
    public static void picking(TickEvent.RenderTickEvent event) {
        // Only the START phase is used, so entities are placed before the frame is drawn.
        if (event.phase != TickEvent.Phase.START) return;
        final var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        LIVE.values().forEach(b -> {
            if (mc.f_91073_.m_6815_(b.entityId) instanceof ColossusEntity e) {
                e.follow(b.view.pose(
                        b.view.time(event.renderTickTime),
                        event.renderTickTime));
            }
        });
    }

    /** The cast whose seat the local player is riding, or -1. */
    public static int ridden() {
        final Player player = Minecraft.m_91087_().f_91074_;
        return player != null
                && player.m_20202_() instanceof ColossusSeatEntity seat
                ? seat.casterId() : -1;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        final var mc = Minecraft.m_91087_();
        // Leaving the world drops every cast, view and ride flag.
        if (mc.f_91073_ == null) {
            LIVE.clear();
            ColossusRenderer.ACTIVE.clear();
            clockLevel = null;
            ColossusEntity.clientRidden = -1;
            return;
        }
        if (mc.m_91104_()) return;

        // A level change rebases the clock instead of ticking it across worlds.
        if (clockLevel != mc.f_91073_) worldTime(0f);
        else DISPLAY_CLOCK.tick(mc.f_91073_.m_46467_());
        ColossusEntity.clientRidden = ridden();
        // Walked over a copy, since end() removes entries.
        for (int id : List.copyOf(LIVE.keySet())) {
            final Live live = LIVE.get(id);
            final double t = live.view.time(0f);
            // The charge shows only while begin <= t < end.
            live.view.chargeStart =
                    t >= live.chargeBegin && t < live.chargeEnd
                    ? live.chargeBegin : Double.NaN;
            // Drop strikes that landed long ago.
            live.view.strikes.removeIf(
                    s -> t - s.land > 240);

            // Ease the aim 30% of the way toward its target each tick.
            if (live.view.aim != null && live.view.aimTo != null) {
                // With a gap of 10 blocks, the gap is 7 after one tick and 4.9 after two.
                live.view.aim = live.view.aim.m_82549_(
                        live.view.aimTo.m_82546_(live.view.aim)
                                .m_82490_(0.3));
            }

            // End a cast whose entity has been missing for 100 ticks.
            if (live.entityId < 0
                    || mc.f_91073_.m_6815_(live.entityId)
                    instanceof ColossusEntity) {
                live.unseenTicks = 0;
                continue;
            }
            if (++live.unseenTicks >= 100) {
                // Ends at the current world time, so the sink starts from where the body stands.
                end(id, (long) worldTime(1f));
            }
        }

        for (var e : LIVE.entrySet()) {
            final Live v = e.getValue();
            final double t = v.view.time(1f);
            // Hit markers go 120 ticks after the hit.
            v.view.hits.removeIf(
                    h -> t - h.t() > 120);
            if (v.view.frozen) continue; // the head holds still through a freeze
            v.headTurnO = v.headTurn;
            // A staged head yaw overrides every other head target.
            double target = Double.isNaN(v.stagedHead) ? 0 : v.stagedHead;
            final Entity e1 = mc.f_91073_ == null
                    ? null : mc.f_91073_.m_6815_(e.getKey());
            // A pilot aboard this body turns the head with their own yaw,
            // relative to the route's heading.
            if (e1 instanceof Player rider
                    && e1.m_20202_() instanceof ColossusSeatEntity s
                    && s.slot() == 0
                    && s.isCaster(rider) && s.casterId() == e.getKey()) {
                final double t1 = v.view.time(0f);
                final double walkTime = v.view.walkTime(t1);
                final double yaw = v.route.yaw(walkTime);
                if (Double.isFinite(yaw)) {
                    target = Mth.m_14008_(Math.toRadians(ColossusRules.wrap(
                            e1.m_146908_() - yaw)), -.7, .7);
                }
            }

            // While the caster sits in the pilot seat, the gaze logic below is skipped.
            final boolean aboard = e1 instanceof Player pilot &&
                    e1.m_20202_() instanceof ColossusSeatEntity s
                            && s.slot()
                            == 0
                            && s.isCaster(pilot);

            final LocalPlayer player = mc.f_91074_;
            double gazeBow = 0;
            v.view.gaze = false;
            final double gazeTime = v.view.time(0f);
            // A noticed entity is pursued only inside its notice window.
            Entity pursuit = gazeTime < v.noticedUntil
                    && mc.f_91073_ != null ? mc.f_91073_.m_6815_(v.noticed) : null;
            // Anyone riding a colossus seat is never glanced at.
            final boolean mayGlance = player != null
                    && !(player.m_20202_() instanceof ColossusSeatEntity);
            // With nothing noticed, glance at the local player now and then.
            if (pursuit == null && mayGlance) {
                final RandomSource glanceRng = player.m_217043_();
                if (Double.isNaN(v.glanceNext)) {
                    // The first glance comes 400 to 2000 ticks after the first check; a random 0.5
                    // gives 1200.
                    v.glanceNext = gazeTime + 400
                            + glanceRng.m_188500_()
                            * GLANCE_SPREAD;
                }
                if (gazeTime >= v.glanceNext) {
                    // A glance lasts 80 to 180 ticks, and the next begins 800 to 2400 ticks after
                    // it ends.
                    v.glanceUntil = gazeTime + 80
                            + glanceRng.m_188500_() * 100;
                    v.glanceNext = v.glanceUntil
                            + GLANCE_MIN + glanceRng.m_188500_()
                            * GLANCE_SPREAD;
                }
                if (gazeTime < v.glanceUntil)
                    pursuit = player;
            }

            // Turn the head toward the pursued entity, measured from the
            // body's centre, fading out with distance.
            if (!aboard && !v.view.away
                    && Double.isNaN(v.stagedHead)
                    && pursuit != null && !v.view.posture.active(
                    gazeTime)) {
                final double gt = gazeTime, yaw =
                        v.route.yaw(
                                v.view.walkTime(gt));
                final var pose =
                        v.view.pose(
                                gt);
                final double dx =
                        pursuit.m_20185_()
                                - pose.centre.f_82479_, dz = pursuit.m_20189_() - pose.centre.f_82481_;
                final double dist = Math.hypot(dx, dz);

                if (Double.isFinite(yaw) && dist < 140) {
                    // Angle to the pursued entity in Minecraft yaw convention, atan2(-dx, dz).
                    final double arc = Math.toDegrees(Math.atan2(-dx, dz));

                    // Full turn within 100 blocks, none at 140; at 120 the turn is halved.
                    final double fade = Mth.m_14008_(
                            (140 - dist) / 40,
                            0, 1);
                    target = Mth.m_14008_(
                            Math.toRadians(ColossusRules.wrap(
                                    arc - yaw)),
                            -1, 1
                    ) * fade;
                    // Bow is 0.3 within 30 blocks and 0 from 90; at 60 it is 0.15.
                    gazeBow = Mth.m_14008_(
                            (90 - dist) / 60,
                            0, 1)
                            * 0.3;
                    v.view.gaze = true;
                }
            }

            // Ease the bow and the head toward their targets in bounded steps.
            v.view.gazeBow += Mth.m_14008_(
                    gazeBow - v.view.gazeBow,
                    -.006,
                    .006);
            v.headTurn += Mth.m_14008_(
                    target - v.headTurn,
                    -.016, .016);
        }
    }

    /** Clears all client cast state when the clock's client level
     *  unloads. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only the unload of the level the display clock tracks clears state; other levels are
        // ignored.
        if (!event.getLevel().m_5776_()
                || event.getLevel() != clockLevel) return;
        ColossusRenderer.FAR_MOONS.clear();
        LIVE.clear();
        ColossusRenderer.ACTIVE.clear();
        clockLevel = null;
        ColossusEntity.clientRidden = -1;
    }

    /** Drops all cast state on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ColossusRenderer.FAR_MOONS.clear();
        LIVE.clear();
        ColossusRenderer.ACTIVE.clear();
        clockLevel = null;
        ColossusEntity.clientRidden = -1;
    }
}
