/*
 * Runs one colossus on the server. She is either summoned by a caster through the timed-authority
 * lifecycle or wanders wild under a ColossusWander.Walk. Each tick turns rider or wander input
 * into new x, z, yaw and gaitTime, appends them to a route and walk clock that ColossusLegs reads
 * to solve a pose, then moves the body entity and the rider seats onto that pose and runs the
 * charge-and-strike attack, rites, reverence and crop growth. Phases go RISING, WALKING, SINKING;
 * beginSinking is the only way into SINKING, and end or closeWild then mark her closed. A static
 * map keyed by id() lets static entry points find live instances, and observers are kept in step
 * with ColossusPacket messages stamped with her start tick.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.colossus.ColossusAttackState;
import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusLegs;
import com.example.mymod.Divine.colossus.ColossusMotionHistory;
import com.example.mymod.Divine.colossus.ColossusPacket;
import com.example.mymod.Divine.colossus.ColossusPosture;
import com.example.mymod.Divine.colossus.ColossusReturn;
import com.example.mymod.Divine.colossus.ColossusRoute;
import com.example.mymod.Divine.colossus.ColossusRules;
import com.example.mymod.Divine.colossus.ColossusSeatEntity;
import com.example.mymod.Divine.colossus.ColossusServerTerrain;
import com.example.mymod.Divine.colossus.ColossusTimeline;
import com.example.mymod.Divine.colossus.ColossusWalkClock;
import com.example.mymod.Divine.colossus.ColossusWander;
import com.example.mymod.ModDamageSources;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.flight.OneShotFallProtection;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class MotherColossus extends TimedAuthority {
    /**
     * Phases only move forward: RISING until RISE_TICKS of timeline time have passed since start,
     * WALKING while she has seats, then SINKING, after which tick never moves her again.
     */
    public enum Phase { RISING, WALKING, SINKING }

    /**
     * Maps game ticks to her own time; freeze and thaw mark pauses in it and thaw reports the
     * paused length, and local(), rememberMotion and the rise check in tick all read this clock
     * rather than raw game time.
     */
    private final ColossusTimeline timeline = new ColossusTimeline();
    /**
     * Pose solved for the game tick held in poseAt; pose() reuses it within that tick, and a
     * poseAt of Long.MIN_VALUE forces the next call to solve again.
     */
    private ColossusGait.Pose cachedPose;
    private ServerLevel level;
    private ServerPlayer caster;
    private ColossusServerTerrain terrain;
    private ColossusRoute route;
    private ColossusGait gait;
    private ColossusLegs legs;
    /**
     * Pairs local time with gaitTime so the legs can turn a moment into a walked distance;
     * gaitTime only grows while walking, so the whole rise reads as distance zero.
     */
    private final ColossusWalkClock walkClock = new ColossusWalkClock();

    private long poseAt = Long.MIN_VALUE;
    private ColossusEntity entity;
    private final List<ColossusSeatEntity> seats = new ArrayList<>();
    /**
     * Players tracking her body; send reaches them plus the caster, and tracking uses the result
     * of adding to this set to catch each new observer up only once.
     */
    private final Set<ServerPlayer> observers = new HashSet<>();
    private final ColossusAttackState attack = new ColossusAttackState();
    /**
     * Strikes fired but not yet landed, in firing order; tick moves each one to landed once its
     * land tick has passed.
     */
    private final List<Strike> strikes = new ArrayList<>();
    /**
     * Landed strikes are kept for 200 local ticks after landing so observers who start tracking
     * late can still be sent them.
     */
    private final List<Strike> landed = new ArrayList<>();
    /**
     * Form and aim point of the running charge, set on START and resent every four ticks while
     * charging; tracking replays them to late observers.
     */
    private int chargeForm = 0;
    private Vec3 chargeAim = Vec3.f_82478_;
    private Phase phase = Phase.RISING;
    /**
     * Game tick of the summon, or for a wild colossus a tick set before it; every packet carries
     * it and local() subtracts it.
     */
    private long start;
    /**
     * Stays -1 until beginSinking stores the tick; duration and the sinking check in tick measure
     * from it.
     */
    private long sinkingAt = -1L;
    /** Game tick of the last thaw; that tick is skipped so motion resumes on the next one. */
    private long thawedAt = Long.MIN_VALUE;
    /**
     * Horizontal position and facing in degrees; yaw 0 walks toward +z.
     */
    private double x;
    private double z;
    private double yaw;
    /**
     * Point where she appeared; groundBeside falls back to it when no dry or watery spot is found.
     */
    private Vec3 origin;
    /**
     * Sum of pace over walking ticks, so one unit is 0.3 blocks walked; route and walk clock key
     * leg motion to it, and it stops growing when pace is 0.
     */
    private double gaitTime;
    /**
     * Speed factor eased by ColossusRules.pace toward a target each tick and capped by terrain and
     * turning limits.
     */
    private double pace;

    /**
     * Keyframes of time, gait and position, snapshotted into spawn packets so a new observer can
     * rebuild her motion.
     */
    private final ColossusMotionHistory motionKeys = new ColossusMotionHistory();
    /**
     * Set by end or closeWild; afterwards seats, strikes, rites and most entry points do nothing.
     */
    private boolean closed;

    /**
     * Kneel and rite state keyed on local time; the legs hold this same object so the pose follows
     * it.
     */
    private final ColossusPosture posture = new ColossusPosture();
    /**
     * Pending rite request, consumed by tickPosture once she stands still; riteKind is 1 for dusk,
     * 2 for dawn and 3 for the final bow.
     */
    private boolean riteWanted;
    private int riteKind = 0;

    /**
     * Chunk ticket keyed by chunk position and ordered by its long key; holdGround and
     * releaseGround add and remove it in matching pairs.
     */
    private static final TicketType<ChunkPos> HER_GROUND =
            TicketType.m_9462_("fantasyweapons_mother_colossus", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * The same level is passed on every add and every remove, so each removal matches its add.
     */
    private static final int HER_GROUND_REACH = 5;
    /**
     * Chunk currently holding her ticket, or null when none is held.
     */
    private ChunkPos heldGround;

    public MotherColossus() {
        super(4);
    }

    @Override
    public int duration() {
        // Before sinking the base duration applies; afterwards the lifetime ends SINK_TICKS after
        // sinkingAt. With start 1000, sinkingAt 1500 and SINK_TICKS of 40 it returns 540.
        return sinkingAt < 0L ? super.duration() : (int) (sinkingAt - start + AuthorityTuning.SINK_TICKS);
    }

    @Override
    public boolean canStart(ServerPlayer player) {
        BlockPos feet = BlockPos.m_274561_(player.m_20185_(), player.m_20191_().f_82292_, player.m_20189_());
        ColossusServerTerrain ground = new ColossusServerTerrain(player.m_284548_());
        // Starting needs the player to fail m_20159_, pass the level check on the block at feet,
        // stand over a loaded column, and have feet within START_GROUND_TOLERANCE of terrain
        // ground; a player on a ledge far above the ground is refused.
        return !player.m_20159_() && player.m_9236_().m_45527_(feet)
                && ground.loaded(player.m_20185_(), player.m_20189_())
                && Math.abs(player.m_20186_() - ground.ground(player.m_20185_(), player.m_20189_())) <= AuthorityTuning.START_GROUND_TOLERANCE;
    }

    @Override
    public void start(ServerPlayer caster) {
        // Registered under the caster's entity id, the same key id() returns and end later
        // removes.
        WALKING.put(caster.m_19879_(), this);
        this.caster = caster;
        this.level = caster.m_284548_();
        this.start = level.m_46467_();
        x = caster.m_20185_();
        z = caster.m_20189_();
        yaw = caster.m_146908_();
        origin = caster.m_20182_();
        terrain = new ColossusServerTerrain(level);
        route = new ColossusRoute();
        route.add(0.0D, x, z, yaw);
        gait = new ColossusGait(route, terrain);
        // Seeding route and walk clock at zero gives the legs a key to read before the first tick
        // adds more.
        walkClock.add(0.0D, 0.0D);
        // The walk clock only runs once she has finished rising.
        legs = new ColossusLegs(gait, d -> walkClock.at(Math.max(d, AuthorityTuning.RISE_TICKS)));

        legs.posture = posture;
        // The first motion key is stamped at the tick her rise ends, marking where walking begins.
        rememberMotion(start + AuthorityTuning.RISE_TICKS);
        // The chunk ticket is taken before the body is created so the ground under her stays
        // loaded.
        holdGround();
        entity = ModEntityTypes.MOTHER_COLOSSUS.get().m_20615_(level);
        // If the body cannot be made or added she sinks at once; the ticket stays held until end
        // releases it.
        if (entity == null) {
            beginSinking();
            return;
        }
        entity.bind(this, caster);
        // The body is placed on the first pose before it joins the level, so it appears where the
        // legs are.
        entity.follow(pose());

        if (!level.m_7967_(entity)) {
            beginSinking();
            return;
        }
        // Grants the first-summon advancement through its "impossible" criterion, only when the
        // server has that advancement.
        var elsurun = caster.m_20194_().m_129889_().m_136041_(
                new ResourceLocation("fantasyweapons", "legendary/elsurun_first_summon"));
        if (elsurun != null) caster.m_8960_().m_135988_(elsurun, "impossible");
        // Observers are still empty here, so this spawn packet reaches only the caster; later
        // watchers get theirs through tracking.
        send(spawnPacket());
    }

    /** Id used by the wild colossus in place of a caster's entity id. */
    public static final int WILD = 2147483640;

    /**
     * Non-null marks her as wild: id() then returns WILD and tick takes heading and pace from it
     * instead of a rider. All wild ones share the key WILD, so registering another replaces the
     * map entry.
     */
    private ColossusWander.Walk wander;

    public boolean wild() {
        return wander != null;
    }

    /**
     * Key in the shared map and the id carried by every packet she sends.
     */
    public int id() {
        return wander != null ? WILD : caster.m_19879_();
    }

    /**
     * Builds a colossus already WALKING with seats, skipping the rise; on failure it releases the
     * chunk ticket and returns null, and she is registered only after the body joins the level.
     * caster stays null, so canAttack always fails for her and her seats have no owner.
     */
    public static MotherColossus wild(ServerLevel level, double x, double z, double yaw,
                                      ColossusWander.Walk wander) {
        MotherColossus titan = new MotherColossus();
        titan.wander = wander;
        titan.level = level;
        // A wild colossus appears already risen, so her start lies before the rise.
        titan.start = level.m_46467_() - AuthorityTuning.RISE_TICKS - 60L;
        titan.x = x;
        titan.z = z;
        titan.yaw = yaw;
        titan.terrain = new ColossusServerTerrain(level);
        // origin sits at terrain ground height rather than at a player position.
        titan.origin = new Vec3(x, titan.terrain.ground(x, z), z);
        titan.route = new ColossusRoute();
        titan.route.add(0.0D, x, z, yaw);
        titan.gait = new ColossusGait(titan.route, titan.terrain);
        titan.walkClock.add(0.0D, 0.0D);
        titan.legs = new ColossusLegs(titan.gait, d -> titan.walkClock.at(Math.max(d, AuthorityTuning.RISE_TICKS)));
        titan.legs.posture = titan.posture;
        // Unlike start, this key is stamped now, since she is already past the rise.
        titan.rememberMotion(level.m_46467_());

        titan.holdGround();
        titan.entity = ModEntityTypes.MOTHER_COLOSSUS.get().m_20615_(level);
        if (titan.entity == null) {
            titan.releaseGround();
            return null;
        }
        titan.entity.bindWild(titan, WILD);
        titan.entity.follow(titan.pose());

        if (!level.m_7967_(titan.entity)) {
            titan.releaseGround();
            return null;
        }
        WALKING.put(WILD, titan);
        titan.phase = Phase.WALKING;
        // If no seat can be made, the first tick finds seats empty and she sinks.
        titan.createSeats();
        return titan;
    }

    /** Advances the wild colossus by one tick; false once she is gone. */
    public boolean stepWild() {
        // Her age is game ticks since start, capped at Integer.MAX_VALUE; rider is null, so only
        // wander drives her.
        return tick(null, (int) Math.min(level.m_46467_() - start, (long) Integer.MAX_VALUE));
    }

    /** Asks for the final rite; it only begins while nobody is aboard. */
    public void lastRite() {
        // lastRiteAsked is set even when someone is aboard, which ends dusk and dawn rites for
        // good; the bow itself is queued only when nobody rides at this call.
        if (lastRiteBegun || closed || phase != Phase.WALKING) return;
        lastRiteAsked = true;
        if (!aboard()) {
            riteWanted = true;
            riteKind = 3;
        }
    }

    public void dismiss() {
        beginSinking();
    }

    /**
     * Once true, wantRite asks for no more dusk or dawn rites.
     */
    private boolean lastRiteAsked;

    public void closeWild() {
        // The entry is removed only while it still maps to this instance; closing skips
        // beginSinking, so no END packet goes out and the body is discarded directly.
        WALKING.remove(WILD, this);
        if (closed) return;
        closed = true;
        attack.cancel();
        strikes.clear();
        landed.clear();
        releaseRiders();
        if (entity != null && !entity.m_213877_()) entity.m_146870_();
        observers.clear();
        releaseGround();
    }

    public double x() {
        return x;
    }

    public double z() {
        return z;
    }

    public double yaw() {
        return yaw;
    }

    public boolean aboard() {
        return aboardNow();
    }

    public boolean kneeling() {
        return posture.active(local());
    }

    @Override
    public boolean tick(ServerPlayer rider, int ageTicks) {
        // Returns false only once sinking has run SINK_TICKS or the body is gone; sink checks come
        // first, frozen ticks skip all motion, the route is extended before the pose is solved,
        // and strikes land last.
        long serverTime = level.m_46467_();
        holdGround();

        // A walking colossus with no seats left sinks.
        if (phase == Phase.WALKING && seats.isEmpty()) beginSinking();
        // Only summoned ones age out this way; wild ones have no such limit here.
        if (wander == null && ageTicks >= 35890 && phase != Phase.SINKING) beginSinking();
        // While sinking nothing else runs; true is returned until SINK_TICKS have passed since
        // sinkingAt.
        if (phase == Phase.SINKING) return serverTime - sinkingAt < AuthorityTuning.SINK_TICKS;
        // A missing or removed body ends the authority through entityRemoved, which starts sinking
        // and tells GodformAuthority.
        if (entity == null || entity.m_213877_()) {
            entityRemoved();
            return false;
        }
        // Frozen ticks, and the tick of a thaw, skip motion, seats and attacks but keep her alive.
        if (AuthorityFreeze.frozen(entity) || serverTime == thawedAt) return true;

        // Seats are only created here, once the timeline shows the rise complete; if none can be
        // created she sinks at once.
        if (phase == Phase.RISING && timeline.at(serverTime) - start >= AuthorityTuning.RISE_TICKS) {
            phase = Phase.WALKING;
            createSeats();
            if (seats.isEmpty()) {
                beginSinking();
                return true;
            }
        } else if (phase == Phase.WALKING) {
            // Only a rider sitting in seat 0 steers; for a wild colossus rider is null, so this is
            // false.
            boolean adriftRiding = rider != null && rider.m_20202_() == seats.get(0);
            // Kneeling, or waiting to kneel: nobody steers her then.
            boolean steady = posture.active(local()) || riteWanted;
            boolean walksByHerself = wander != null && wander.walking() && !steady;
            // limit starts as the terrain cap for her spot and heading and is lowered by how
            // sharply she must turn toward the rider's or wander's heading.
            double limit = ColossusRules.paceOn(x, z, yaw, terrain);
            if (adriftRiding && !steady) limit = Math.min(limit,
                    ColossusRules.paceTurning(yaw, rider.m_146908_()));
            else if (walksByHerself) limit = Math.min(limit,
                    ColossusRules.paceTurning(yaw, wander.heading()));
            if (wander != null) {
                // A wild one aims for full pace while walking by herself and zero otherwise, never
                // above 0.42.
                pace = ColossusRules.pace(pace, walksByHerself ? 1.0D : 0.0D, Math.min(limit, 0.42D));
            } else {
                // The target is the rider's f_20902_ input, or 1 under previewDrive, and zero when
                // nobody steers, she is steady or a charge is running.
                pace = ColossusRules.pace(pace, adriftRiding && !steady && !attack.charging() ? (previewDrive ? 1.0F : rider.f_20902_) : 0.0D, limit);
            }
            long steerStart = System.nanoTime();
            // Turning strength is scaled from the current pace.
            if (adriftRiding && !steady) yaw = ColossusRules.steer(x, z, yaw, rider.m_146908_(), terrain, ColossusRules.turnScale(pace));
            else if (walksByHerself) yaw = ColossusRules.steer(x, z, yaw, wander.heading(), terrain, ColossusRules.turnScale(pace));
            SERVER_PROFILE[0] += System.nanoTime() - steerStart;
            double movedYaw = Math.toRadians(yaw);
            // With pace 1 and yaw 0 she moves 0.3 blocks toward +z; with yaw 90 she moves 0.3
            // blocks toward -x.
            double dx = x - Math.sin(movedYaw) * (0.3D * pace);
            double dz = z + Math.cos(movedYaw) * (0.3D * pace);
            // A step into an unloaded column or past the world border is refused.
            if (!terrain.loaded(dx, dz) || !level.m_6857_().m_61937_(BlockPos.m_274561_(dx, 0.0D, dz))) {
                if (wander == null) {
                    // A summoned colossus sinks at the edge instead of stopping.
                    beginSinking();
                    return true;
                }
                // A wild colossus stops at the edge and turns back toward the border centre.
                var border = level.m_6857_();
                wander.aim(ColossusWander.yawTo(x, z, border.m_6347_(), border.m_6345_()));
                pace = 0.0D;
                dx = x;
                dz = z;
            }
            x = dx;
            z = dz;
            // gaitTime grows only by pace, so standing still halts the leg cycle.
            gaitTime += pace;
        }

        // The route gets a point every tick, even while rising, so the legs always see the latest
        // position and yaw.
        route.add(gaitTime, x, z, yaw);
        // Keys during the rise collapse onto RISE_TICKS, matching how the legs clamp their
        // lookups.
        walkClock.add(Math.max(AuthorityTuning.RISE_TICKS, local()), gaitTime);
        // Forces pose() to solve again with the point just added.
        poseAt = Long.MIN_VALUE;
        long clock = System.nanoTime();
        ColossusGait.Pose current = pose();
        long compiled = System.nanoTime();
        entity.follow(current);
        long encoded = System.nanoTime();
        SERVER_PROFILE[1] += compiled - clock;
        SERVER_PROFILE[2] += encoded - compiled;
        // Sums are nanoseconds over 100 ticks, so dividing by 1e8 gives milliseconds per tick:
        // 250,000,000 ns prints as 2.500.
        if (PROFILING && ++profileTicks >= 100) {
            var log = LoggerFactory.getLogger("MotherColossus");
            log.info("COLOSSUS SERVER per tick (ms): steer {} legs {} hitboxes {}",
                    String.format("%.3f", SERVER_PROFILE[0] / 1.0e8D),
                    String.format("%.3f", SERVER_PROFILE[1] / 1.0e8D),
                    String.format("%.3f", SERVER_PROFILE[2] / 1.0e8D));
            Arrays.fill(SERVER_PROFILE, 0L);
            profileTicks = 0;
        }
        // After the rise, every KEY_INTERVAL ticks of age she stores a motion key and sends it so
        // clients can correct drift.
        if (ageTicks >= AuthorityTuning.RISE_TICKS && ageTicks % AuthorityTuning.KEY_INTERVAL == 0) {
            rememberMotion(serverTime);
            send(new ColossusPacket(id(), ColossusPacket.KEY, start, new int[0],
                    new double[]{serverTime, gaitTime, x, z, yaw}));
        }
        // Seats and riders follow the new pose every tick.
        for (int slot = 0; slot < seats.size(); slot++) updateSeat(seats.get(slot), slot);

        // Runs in every phase reaching here; canAttack cancels any charge whenever she is not
        // walking with the caster aboard.
        tickAttack(rider, serverTime);
        if (phase == Phase.WALKING) {
            // Helpers run on game-time multiples: reverence every 5 ticks, ripening every 4, the
            // halo every 20 and sightings every 40, while rites and posture are checked each tick.
            if (serverTime % 5L == 0L) reverence(serverTime);
            if (serverTime % 4L == 0L) ripen();
            wantRite(serverTime);
            tickPosture();
            if (serverTime % 20L == 0L) secondMoon();
            if (serverTime % 40L == 0L) seen();
            // After the final bow she waits a moment and then sinks away.
            if (lastRiteBegun && local() >= posture.start() + 110.0D + 60.0D)
                beginSinking();
        }
        // Riders slowly heal while aboard.
        if (phase == Phase.WALKING && serverTime % AuthorityTuning.RIDER_HEAL_INTERVAL == 0L) for (ColossusSeatEntity root : seats)
            for (Entity guest : root.m_20197_()) if (guest instanceof ServerPlayer restored
                    && restored.m_6084_() && restored.m_21223_() < restored.m_21233_()
                    && !BaoshiLifeBridge.active(restored)) restored.m_5634_(AuthorityTuning.RIDER_HEAL);

        // Iterates a copy of due strikes so removing them is allowed; if she closes, stops walking
        // or freezes mid-loop, the rest stay pending.
        for (Strike strike : strikes.stream().filter(s -> serverTime >= s.land).toList()) {
            if (closed || phase != Phase.WALKING || AuthorityFreeze.frozen(entity)) break;
            strikes.remove(strike);
            landed.add(strike);
            // While Daystar is active for the rider a due strike still moves to landed but deals
            // nothing.
            if (!Daystar.isActive(rider)) land(rider, strike);
        }

        // Prunes landed strikes 200 local ticks after their local landing time.
        landed.removeIf(strike -> local() - strike.localLand > 200.0D);
        return true;
    }

    private boolean lastRiteBegun;

    /**
     * 192 blocks, measured horizontally.
     */
    private static final double SEEN_RANGE = 64.0D * 3.0D;

    /** Awards the sighting advancement to everyone standing near her. */
    private void seen() {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) continue;
            // Only horizontal distance counts, so height above or below her does not matter.
            if (Math.hypot(player.m_20185_() - x, player.m_20189_() - z) > SEEN_RANGE)
                continue;
            award(player, "legendary/elsurun_seen");
        }
    }

    private static void award(ServerPlayer who, String lorePath) {
        // Missing advancements are skipped silently.
        var advancement = who.m_20194_().m_129889_().m_136041_(
                new ResourceLocation("fantasyweapons", lorePath));
        if (advancement != null) who.m_8960_().m_135988_(advancement, "impossible");
    }

    private void secondMoon() {
        // lift comes from posture.moon at her local time and the time of day folded into 0..23999
        // by floorMod.
        double lift = posture.moon(local(), Math.floorMod(level.m_46468_(), 24000L));
        // Tiny lifts send nothing.
        if (lift <= 0.003D) return;

        Vec3 ring = ColossusFrame.haloCentre(pose());
        ColossusPacket sing = null;
        for (ServerPlayer player : level.m_6907_()) {
            // The check uses each player's own height, so only horizontal distance to the halo
            // counts.
            if (player.m_20275_(ring.f_82479_, player.m_20186_(), ring.f_82481_)
                    > 5.76E06D) continue;
            // The packet is built on the first player in range and reused for the rest.
            if (sing == null) sing = new ColossusPacket(id(), ColossusPacket.FAR_MOON, start,
                    new int[0], new double[]{ring.f_82479_, ring.f_82480_, ring.f_82481_, lift});
            ModMessages.sendToPlayer(sing, player);
        }
    }

    /** Game tick of the last hit she took; far in the past so the rite cooldown starts satisfied. */
    private long lastHurtAt = Long.MIN_VALUE / 2L;
    /** Game tick of her last strike; far in the past so the rite cooldown starts satisfied. */
    private long lastShotAt = Long.MIN_VALUE / 2L;

    /** Keeps the chunks under her loaded, moving the ticket as she walks. */
    private void holdGround() {
        ChunkPos ground = new ChunkPos(BlockPos.m_274561_(x, 0.0D, z));
        // Nothing changes until she crosses into a new chunk; the new ticket is added before the
        // old is removed, so chunks in both areas never drop between the calls. Walking from chunk
        // (3, 5) to (4, 5) adds at (4, 5), then removes (3, 5).
        if (ground.equals(heldGround)) return;
        var source = level.m_7726_();
        source.m_8387_(HER_GROUND, ground, HER_GROUND_REACH, ground);
        if (heldGround != null) {
            source.m_8438_(HER_GROUND, heldGround, HER_GROUND_REACH, heldGround);
        }
        heldGround = ground;
    }

    private void releaseGround() {
        // A second call finds heldGround null and does nothing.
        if (heldGround == null) return;
        level.m_7726_().m_8438_(HER_GROUND, heldGround, HER_GROUND_REACH, heldGround);
        heldGround = null;
    }

    private boolean aboardNow() {
        for (ColossusSeatEntity seat : seats) if (!seat.m_20197_().isEmpty()) return true;
        return false;
    }

    /** Half-day index of the last dusk or dawn window that asked for a rite; -1 outside one. */
    private long riteMark = -1L;

    /** Asks for one rite per dusk (kind 1) or dawn (kind 2) window, while she is quiet and unridden. */
    private void wantRite(long serverTime) {
        if (lastRiteAsked) return;
        // Dusk spans times 12700..13099 and dawn 22700..23099.
        long dayTime = level.m_46468_();
        long time = dayTime % 24000L;
        boolean dusk = time >= 12700L && time < 13100L;
        boolean dawn = time >= 22700L && time < 23100L;
        // Each window gets its own mark: day n gives 2n + 1 at dusk and 2n at dawn, so dayTime
        // 36800 gives 3 and dayTime 46800 gives 2.
        long sunset = dusk ? dayTime / 24000L * 2L + 1L
                : dawn ? dayTime / 24000L * 2L : -1L;
        // Outside a window the mark resets; inside, a rite is asked at most once, on the first
        // tick when she is at least 340 local ticks old, not kneeling, unridden, 200 ticks past
        // being hurt or striking, not charging and with no pending strikes.
        if (sunset < 0L) riteMark = -1L;
        else if (sunset != riteMark && local() >= 340.0D
                && !posture.active(local()) && !aboardNow()
                && serverTime - lastHurtAt >= 10L * 20L
                && serverTime - lastShotAt >= 10L * 20L
                && !attack.charging() && strikes.isEmpty()) {
            riteMark = sunset;
            riteWanted = true;
            riteKind = dusk ? 1 : 2;
        }
    }

    /** Runs a wanted rite once she stands still with all legs planted, and clears it afterwards. */
    private void tickPosture() {
        double elapsed = local();
        // Riders cancel any wanted rite, and a running rite not yet at its rise is made to rise
        // now, with clients told.
        if (aboardNow()) {
            riteWanted = false; // she does not kneel while carrying riders
            if (posture.active(elapsed) && elapsed < posture.rise()) {
                posture.riseAt(elapsed);
                sendPosture();
            }
        }
        if (posture.active(elapsed)) return;
        // A finished rite is cleared once and the change is sent.
        if (posture.begun()) {
            posture.clear();
            sendPosture();
        }
        if (!riteWanted) return;
        // She only kneels when pace is not above zero, no charge runs and all four legs report
        // planted.
        boolean ready = pace <= 0.0D && !attack.charging();
        for (int leg = 0; ready && leg < 4; leg++) ready = legs.planted(leg);
        if (!ready) return;

        riteWanted = false;
        if (riteKind == 3) {
            // The final bow never ends by itself; she sinks after it instead.
            posture.set(3, elapsed, elapsed + 10_000_000.0D);
            // lastRiteBegun blocks boarding and makes tick sink her 170 local ticks after the bow
            // starts.
            lastRiteBegun = true;
        } else {
            // Dusk and dawn rites get their length from posture.begin.
            posture.begin(riteKind, elapsed);
        }
        sendPosture();
    }

    private ColossusPacket posturePacket() {
        // Carries the posture kind plus its start and rise in local ticks.
        return new ColossusPacket(id(), ColossusPacket.POSTURE, start, new int[]{posture.kind()},
                new double[]{posture.start(), posture.rise()});
    }

    private void sendPosture() {
        send(posturePacket());
    }

    /** Hostiles near her drop their targets and move away; animals and villagers stop and face her. */
    private void reverence(long serverTime) {
        // Searches a square of the larger range over the full height band, then tests each range
        // by horizontal distance.
        double radius = Math.max(AuthorityTuning.HEED_RANGE, AuthorityTuning.FLEE_RANGE);
        AABB ring = new AABB(x - radius, -2048.0D, z - radius,
                x + radius, 2048.0D, z + radius);
        for (Mob beast : level.m_6443_(Mob.class, ring,
                b -> b.m_6084_() && !b.m_21525_())) {
            // Bosses and entities whose type id is in the "fantasyweapons" namespace are left
            // alone.
            if (BossTargetRules.isBoss(beast)
                    || "fantasyweapons".equals(EntityType
                    .m_20613_(beast.m_6095_()).m_135827_())) continue;
            double range = Math.hypot(beast.m_20185_() - x, beast.m_20189_() - z);
            if (beast instanceof Enemy) {
                // Reverence runs every 5 ticks but hostiles are handled only on ticks divisible by
                // 10, and only PathfinderMob ones within FLEE_RANGE.
                if (range <= AuthorityTuning.FLEE_RANGE && serverTime % 10L == 0L && beast instanceof PathfinderMob walker) {
                    if (beast.m_5448_() != null) beast.m_6710_(null);
                    // When m_26572_ holds for its navigation the mob is left on its current
                    // course.
                    if (walker.m_21573_().m_26572_()) continue;
                    // Otherwise it paths at speed 1.25 to a point DefaultRandomPos picks using 16,
                    // 7 and her centre at the mob's height.
                    Vec3 home = DefaultRandomPos
                            .m_148407_(walker, 16, 7, new Vec3(x, beast.m_20186_(), z));
                    if (home != null) walker.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, 1.25D);
                }
                // Hostiles never reach the animal branch below.
                continue;
            }
            // Only Animal and AbstractVillager mobs within HEED_RANGE are handled; other mobs are
            // left as they are.
            if (range <= AuthorityTuning.HEED_RANGE
                    && (beast instanceof Animal
                        || beast instanceof AbstractVillager)) {
                beast.m_21573_().m_26573_();
                float toward = (float) Math.toDegrees(Math.atan2(
                        -(x - beast.m_20185_()), z - beast.m_20189_()));
                float turned = Mth.m_14148_(beast.m_146908_(), toward, 14.0F);
                beast.m_146922_(turned);
                beast.m_5618_(turned);
                beast.m_5616_(turned);
                // Sideways motion is zeroed while vertical motion is kept.
                beast.m_20334_(0.0D, beast.m_20184_().f_82480_, 0.0D);
            }
        }
    }

    /** Whether a hostile mob stands close enough to a walking colossus to be cowed. */
    public static boolean cows(Mob creature) {
        // Applies the same exclusions as reverence, and counts only colossi in WALKING within the
        // creature's own level.
        if (!(creature instanceof Enemy) || BossTargetRules.isBoss(creature)
                || "fantasyweapons".equals(EntityType
                .m_20613_(creature.m_6095_()).m_135827_())) return false;
        for (MotherColossus found : WALKING.values()) {
            if (found.phase != Phase.WALKING || found.level != creature.m_9236_()) continue;
            if (Math.hypot(creature.m_20185_() - found.x, creature.m_20189_() - found.z)
                    <= AuthorityTuning.FLEE_RANGE) return true;
        }
        return false;
    }

    /** Grows a few random crops around her by one stage. */
    private void ripen() {
        RandomSource random = level.f_46441_;
        // Six tries per call; the square root spreads picks evenly over the RIPEN_RANGE disc
        // rather than bunching at her centre.
        for (int helps = 0; helps < 6; helps++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double ring = Math.sqrt(random.m_188500_()) * AuthorityTuning.RIPEN_RANGE;
            int fx = (int) Math.floor(x + Math.cos(angle) * ring);
            int fz = (int) Math.floor(z + Math.sin(angle) * ring);
            if (!terrain.loaded(fx, fz)) continue;
            // Tests the block at MOTION_BLOCKING height, where a crop stands.
            BlockPos soil = BlockPos.m_274561_(fx,
                    level.m_6924_(Heightmap.Types.MOTION_BLOCKING, fx, fz), fz);
            BlockState state = level.m_8055_(soil);
            // Skips anything that is not a CropBlock, and crops for which m_52307_ holds.
            if (!(state.m_60734_() instanceof CropBlock crop) || crop.m_52307_(state)) continue;
            // Raises the crop one age step with flag 2, then fires level event 1505 there.
            level.m_7731_(soil, crop.m_52289_(crop.m_52305_(state) + 1), 2);
            level.m_46796_(1505, soil, 0);
        }
    }

    private void createSeats() {
        // List index equals slot, so seat 0 is the caster's; the loop stops at the first seat that
        // cannot be made or added, leaving fewer seats.
        for (int slot = 0; slot < AuthorityTuning.MAX_RIDERS; slot++) {
            ColossusSeatEntity seat = ModEntityTypes.COLOSSUS_SEAT.get().m_20615_(level);
            if (seat == null) break;
            // Seats of a wild colossus carry no owner UUID.
            seat.bind(this, caster == null ? null : caster.m_20148_(), slot);
            // Positioning before adding lets the seat appear on her body.
            updateSeat(seat, slot);
            if (!level.m_7967_(seat)) {
                seat.m_146870_();
                break;
            }
            seats.add(seat);
        }
    }

    /** Moves a seat and its riders to their place on her body; false once the seat is no longer hers to hold. */
    public boolean updateSeat(ColossusSeatEntity seat, int slot) {
        // Reports false once she is closed, not walking, or the seat is in another level.
        if (closed || phase != Phase.WALKING || seat.m_9236_() != level) return false;
        Vec3 spot = ColossusFrame.seat(pose(), slot);
        seat.m_146884_(spot);
        seat.m_20256_(Vec3.f_82478_);
        for (Entity passenger : seat.m_20197_()) {
            // Each passenger sits at the seat plus its own m_6049_ offset, and f_19789_ is reset
            // every tick.
            passenger.m_6034_(spot.f_82479_, spot.f_82480_ + passenger.m_6049_(), spot.f_82481_);
            passenger.f_19789_ = 0.0F;
        }
        return true;
    }

    /**
     * Live colossi keyed by caster entity id or WILD across all levels; start and wild add
     * entries, and end and closeWild remove them only when they still map to that instance.
     */
    private static final Map<Integer, MotherColossus> WALKING = new HashMap<>();

    /** Drives her forward at full pace without a movement input. */
    public static volatile boolean previewDrive;

    /** Debug summary of the colossus with the given id. */
    public static String describe(int id) {
        // Unknown ids give "none"; state is read at the current local time.
        MotherColossus east = WALKING.get(id);
        if (east == null) return "none";
        double local = east.local();
        return String.format("rite=%s kneel=%.2f lower=%.2f pace=%.2f pos=(%.1f,%.1f) wanted=%s",
                east.posture.active(local), east.posture.kneel(local), east.posture.lower(local),
                east.pace, east.x, east.z, east.riteWanted);
    }

    public static void boardAt(int id, ServerPlayer rider) {
        // Unknown ids are ignored.
        MotherColossus east = WALKING.get(id);
        if (east != null) east.board(rider);
    }

    /** Seats a nearby player: the caster takes the first seat, anyone else the first free other seat. */
    public boolean board(ServerPlayer rider) {
        // Refused while closed, not walking, after the final bow begins, with her body gone or
        // frozen, or when the player is dead, in another level, or m_5833_ or m_20159_ holds.
        if (closed || phase != Phase.WALKING || lastRiteBegun || entity == null || entity.m_213877_() || AuthorityFreeze.frozen(entity) || !rider.m_6084_() || rider.m_5833_() || rider.m_9236_() != level || rider.m_20159_()) return false;
        // The player must stand over loaded ground within BOARD_RANGE horizontally and within 6
        // blocks of the terrain ground at their column.
        if (!terrain.loaded(rider.m_20185_(), rider.m_20189_()) || Math.hypot(rider.m_20185_() - x, rider.m_20189_() - z) > AuthorityTuning.BOARD_RANGE || Math.abs(rider.m_20186_() - terrain.ground(rider.m_20185_(), rider.m_20189_())) > 6.0D) return false;
        // The caster may only take seat 0; a wild colossus has no caster, so her seat 0 is never
        // boarded here.
        if (rider == caster) {
            ColossusSeatEntity seat = seats.isEmpty() ? null : seats.get(0);
            return seat != null && !seat.m_213877_() && seat.m_20197_().isEmpty() && rider.m_7998_(seat, true);
        }
        // Others take the first empty seat from slot 1; boarding a wild one grants the
        // first-summon advancement.
        for (int slot = 1; slot < seats.size(); slot++) {
            ColossusSeatEntity seat = seats.get(slot);
            if (!seat.m_213877_() && seat.m_20197_().isEmpty()) {
                boolean mounted = rider.m_7998_(seat, true);
                if (mounted && wander != null) award(rider, "legendary/elsurun_first_summon");
                return mounted;
            }
        }
        return false;
    }

    private boolean canAttack(ServerPlayer rider) {
        // Only the caster seated in seat 0 may attack, while she walks and does not kneel, neither
        // she nor the rider is frozen, and Daystar is inactive for the rider.
        return caster != null && !closed && phase == Phase.WALKING && entity != null && !entity.m_213877_()
                && !posture.active(local())
                && !AuthorityFreeze.frozen(entity) && !AuthorityFreeze.frozen(rider) && !Daystar.isActive(rider)
                && rider == caster && rider.m_6084_() && !rider.m_5833_() && rider.m_9236_() == level
                && !seats.isEmpty() && !seats.get(0).m_213877_() && rider.m_20202_() == seats.get(0);
    }

    public void attack(ServerPlayer rider, boolean held) {
        // Barred calls leave the charge state untouched.
        if (canAttack(rider)) attack.intent(held);
    }

    private void cancelCharge() {
        // CHARGE_END goes out only when a charge was running, so calling this every tick while
        // attacks are barred sends nothing extra.
        boolean wasCharging = attack.charging();
        attack.cancel();
        if (wasCharging) send(chargeEnd(false));
    }

    private ColossusPacket chargeEnd(boolean release) {
        // Flag 1 means released into a strike, 0 cancelled; the double is the game tick.
        return new ColossusPacket(id(), ColossusPacket.CHARGE_END, start, new int[]{release ? 1 : 0},
                new double[]{level.m_46467_()});
    }

    private void tickAttack(ServerPlayer rider, long serverTime) {
        // The attack state yields NONE, START or a fire each tick; a barred rider cancels any
        // charge first.
        if (!canAttack(rider)) {
            cancelCharge();
            return;
        }
        ColossusAttackState.Action action = attack.tick(serverTime);
        if (action == ColossusAttackState.Action.NONE) {
            // While charging, the aim point is resent every few ticks.
            if (attack.charging() && serverTime % 4L == 0L) {
                chargeAim = aim(rider).at;
                send(new ColossusPacket(id(), ColossusPacket.CHARGE_AIM, start, new int[0],
                        new double[]{chargeAim.f_82479_, chargeAim.f_82480_, chargeAim.f_82481_}));
            }
            return;
        }
        if (action == ColossusAttackState.Action.START) {
            // The form is fixed at START from the moon lift, so later changes in the sky do not
            // alter this strike.
            chargeForm = ColossusAttackState.form(posture.moon(local(), Math.floorMod(
                    level.m_46468_(), 24000L)));
            chargeAim = aim(rider).at;
            send(new ColossusPacket(id(), ColossusPacket.CHARGE_START, start, new int[]{chargeForm},
                    new double[]{serverTime, chargeAim.f_82479_, chargeAim.f_82480_, chargeAim.f_82481_}));
            return;
        }
        // GREAT fires a charged strike whose radius and damage come from the charge; any other
        // fire is a plain strike storing no charge.
        boolean great = action == ColossusAttackState.Action.GREAT;
        Aim where = aim(rider);
        // The value from ColossusAttackState.land serves as an absolute landing tick: tick
        // compares it with game time, and localLand shifts localNow by its distance from now. With
        // serverTime 5000, a result of 5012 and localNow 800, localLand is 812.
        long latency = ColossusAttackState.land(serverTime, great);
        double localNow = local();
        Strike strike = new Strike(chargeForm, great, where.at, great ? attack.charge() : 0.0,
                where.hitId, latency, localNow, localNow + latency - serverTime);
        attack.fired(serverTime, great);
        // The shot delays dusk and dawn rites by 200 ticks.
        lastShotAt = serverTime;
        strikes.add(strike);
        // Clients see the charge end as a release before the strike itself.
        send(chargeEnd(true));
        send(strikePacket(strike));
    }

    private void land(ServerPlayer rider, Strike strike) {
        // The aimed entity is hit where it now stands if it has not moved far from the aim point.
        LivingEntity target = strike.hitId < 0 ? null
                : level.m_6815_(strike.hitId) instanceof LivingEntity living
                        && living.m_6084_() && living.m_20182_().m_82557_(strike.to) < 144.0D ? living : null;
        // With no live target near the aim, the blow centres on the stored aim point, otherwise on
        // the target's current position.
        Vec3 center = target == null ? strike.to : target.m_20182_();
        double areaRadius = strike.great ? ColossusAttackState.radius(strike.charge) : AuthorityTuning.STRIKE_RADIUS;
        double possibleDamage = strike.great ? ColossusAttackState.damage(strike.charge) : AuthorityTuning.STRIKE_DAMAGE;
        List<LivingEntity> caught = new ArrayList<>(AuthorityTargets.nearby(level, center, areaRadius));
        // A tracked target outside the area is still hit.
        if (target != null && !caught.contains(target)) caught.add(target);
        for (LivingEntity reached : caught) {
            // Stops at once if she closes, stops walking or freezes while damage is dealt.
            if (closed || phase != Phase.WALKING || AuthorityFreeze.frozen(entity)) break;
            // Only entities AuthorityTargets treats as hostile to the rider are hurt.
            if (!AuthorityTargets.hostile(rider, reached)) continue;
            boolean drawBossBar = BossTargetRules.isBoss(reached);
            boolean wasBurning = reached.m_20067_();
            // Targets about to die are silenced for the blow.
            boolean burnsBeforeDeath = !drawBossBar && reached.m_21223_() <= possibleDamage;
            if (burnsBeforeDeath) reached.m_20225_(true);
            boolean hit = AuthorityTargets.damage(rider, reached, ModDamageSources.AUTHORITY_ROOT,
                    possibleDamage, false);
            // A kill by this blow starts ColossusReturn with the strike's form.
            if (!reached.m_6084_()) {
                if (hit) ColossusReturn.begin(level, reached, strike.form);
                continue;
            }
            if (burnsBeforeDeath) reached.m_20225_(wasBurning);
            if (!hit) continue;
            // Bosses get BOSS_SLOW_AMPLIFIER and others ROOT_SLOW_AMPLIFIER, for GREAT_ROOT_TICKS.
            if (strike.great) reached.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    AuthorityTuning.GREAT_ROOT_TICKS, drawBossBar ? AuthorityTuning.BOSS_SLOW_AMPLIFIER : AuthorityTuning.ROOT_SLOW_AMPLIFIER, false, false, true), rider);
            // The first form tosses survivors upward, scaled down by knockback resistance.
            if (strike.form == 0 && !drawBossBar) {
                // With resistance 0.25 on a great strike the lift is 0.50 × 0.75 = 0.375, used
                // only if above the current vertical speed; resistance of 1 or more means no toss.
                double resistance = reached.m_21133_(Attributes.f_22278_);
                if (resistance < 1.0D) {
                    Vec3 spent = reached.m_20184_();
                    reached.m_20334_(spent.f_82479_, Math.max(spent.f_82480_,
                            (strike.great ? 0.50D : 0.60D) * (1.0D - resistance)), spent.f_82481_);
                    reached.f_19864_ = true;
                }
            }
        }
    }

    private Aim aim(ServerPlayer rider) {
        // sightToWater limits the ray to COLOSSUS_ATTACK_RANGE; hostile candidates come from the
        // ray's box grown by 1 block.
        Vec3 eye = rider.m_146892_();
        BlockHitResult sight = AuthorityTargets.sightToWater(rider, AuthorityTuning.COLOSSUS_ATTACK_RANGE);
        Vec3 end = sight.m_82450_();
        // A hostile crossed by the slightly widened ray takes precedence over the block hit.
        Vec3 at = end;
        int hitId = -1;
        double nearest = eye.m_82557_(end);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1.0D),
                c -> c.m_6084_() && c.m_6087_() && AuthorityTargets.hostile(rider, c))) {
            // Each candidate's box is grown by its m_6143_ value and clipped against the ray; the
            // nearest clip no further than the block hit wins, and a tie with the block goes to
            // the entity.
            var inflated = candidate.m_20191_().m_82400_(candidate.m_6143_()).m_82371_(eye, end);
            if (inflated.isPresent() && eye.m_82557_(inflated.get()) <= nearest) {
                nearest = eye.m_82557_(inflated.get());
                at = inflated.get();
                hitId = candidate.m_19879_();
            }
        }
        // Only a pure miss falls back; a block hit with no entity returns the block point.
        if (hitId < 0 && sight.m_6662_() == HitResult.Type.MISS) {
            // Walk back along the ray to the furthest loaded column inside the border.
            for (double t = 1.0D; t > 0.0D; t -= 0.1D) {
                // Samples t from 1.0 down in steps of 0.1, about ten points from the ray end
                // toward the eye; shifting block coordinates right by four gives chunk
                // coordinates.
                double px = eye.f_82479_ + (end.f_82479_ - eye.f_82479_) * t;
                double pz = eye.f_82481_ + (end.f_82481_ - eye.f_82481_) * t;
                BlockPos column = BlockPos.m_274561_(px, 0.0D, pz);
                if (!level.m_7726_().m_5563_(column.m_123341_() >> 4, column.m_123343_() >> 4)
                        || !level.m_6857_().m_61937_(column)) continue;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_(), column.m_123343_());
                // The first sample whose surface lies above the level's minimum height is used.
                if (y > level.m_141937_()) return new Aim(new Vec3(px, y, pz), -1);
            }
            // Nothing found: strike at her own feet.
            return new Aim(new Vec3(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z)), z), -1);
        }
        return new Aim(at, hitId);
    }

    private void beginSinking() {
        // A second call, or one after closing, does nothing.
        if (phase == Phase.SINKING || closed) return;
        // A freeze is lifted first because freeze returns early once phase is SINKING; the strikes
        // it shifts are cleared just after.
        if (timeline.frozen()) freeze(false);
        cancelCharge();
        phase = Phase.SINKING;
        sinkingAt = level.m_46467_();
        strikes.clear();
        // A final route point and key record her last place, sent as KEY then END so clients sink
        // her from there.
        route.add(gaitTime, x, z, yaw);
        rememberMotion(sinkingAt);
        send(new ColossusPacket(id(), ColossusPacket.KEY, start, new int[0], new double[]{sinkingAt, gaitTime, x, z, yaw}));
        send(new ColossusPacket(id(), ColossusPacket.END, start, new int[0], new double[]{sinkingAt, gaitTime}));
        // Riders are set down before the body and seats go.
        releaseRiders();
        if (entity != null && !entity.m_213877_()) entity.m_146870_();
        // Skipped when caster.m_9232_() holds.
        if (caster != null && !caster.m_9232_()) GodformAuthority.sync(caster);
    }

    private void releaseRiders() {
        // Counts only players set down, giving each the next slot so they land on alternating
        // sides at growing distance.
        int dismount = 0;
        for (ColossusSeatEntity seat : seats) {
            // The passenger list is copied because dismounting changes it.
            for (Entity rider : List.copyOf(seat.m_20197_())) {
                rider.m_8127_();
                // Players are set down on safe ground beside her and spared the fall.
                if (rider instanceof ServerPlayer driver && driver.m_6084_() && driver.m_9236_() == level) {
                    Vec3 floor = groundBeside(driver, dismount++);
                    driver.m_8999_(level, floor.f_82479_, floor.f_82480_, floor.f_82481_,
                            driver.m_146908_(), driver.m_146909_());
                    OneShotFallProtection.grant(driver, Double.MAX_VALUE);
                }
            }
            // Each seat is discarded after its riders leave, and the list is emptied.
            seat.m_146870_();
        }
        seats.clear();
    }

    /** A rider getting off is set down on safe ground beside her instead of dropping. */
    public static void leaving(ServerPlayer rider) {
        // Returns without dismounting unless the rider's seat is bound to a colossus that is not
        // closed and shares the rider's level.
        if (!(rider.m_20202_() instanceof ColossusSeatEntity seat) || seat.cast() == null) return;
        MotherColossus east = seat.cast();
        if (east.closed || rider.m_9236_() != east.level) return;
        rider.m_8127_();
        // Uses spot 1 + seat slot, so seat 0 gets spot 1.
        Vec3 floor = east.groundBeside(rider, 1 + seat.slot());
        rider.m_8999_(east.level, floor.f_82479_, floor.f_82480_, floor.f_82481_,
                rider.m_146908_(), rider.m_146909_());
        // f_19789_ is cleared and fall protection granted with Double.MAX_VALUE.
        rider.f_19789_ = 0.0F;
        OneShotFallProtection.grant(rider, Double.MAX_VALUE);
    }

    public Vec3 groundFor(ServerPlayer player, int slot) {
        // Returns null for a player in another level.
        return player.m_9236_() == level ? groundBeside(player, 1 + slot) : null;
    }

    /** A standing spot beside her for the given slot, searched in widening rings; falls back to water or her origin. */
    private Vec3 groundBeside(ServerPlayer driver, int slot) {
        double ahead = Math.toRadians(yaw);
        // The anchor lies to her side: (cos yaw, sin yaw) is perpendicular to her walking
        // direction (-sin yaw, cos yaw). Even slots go one way, odd the other, each a block
        // further; with RELEASE_SIDE of 6, slot 1 lands 7 blocks on the negative side and slot 2 8
        // blocks on the positive.
        double side = (slot % 2 == 0 ? 1.0D : -1.0D) * (AuthorityTuning.RELEASE_SIDE + slot);
        double anchorX = x + Math.cos(ahead) * side;
        double anchorZ = z + Math.sin(ahead) * side;
        // An unloaded anchor falls back to her centre.
        if (!terrain.loaded(anchorX, anchorZ)) {
            anchorX = x;
            anchorZ = z;
        }
        // Rings are squares by Chebyshev distance and only each ring's border cells are tried, so
        // ring 0 is the anchor and ring 1 its eight neighbours; the first dry cell for which
        // safe() returns true wins.
        for (int ring = 0; ring <= AuthorityTuning.RELEASE_SEARCH_RADIUS; ring++) for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != ring || !terrain.loaded(anchorX + dx, anchorZ + dz)) continue;
            Vec3 ground = new Vec3(Math.floor(anchorX + dx) + 0.5D,
                terrain.ground(anchorX + dx, anchorZ + dz), Math.floor(anchorZ + dz) + 0.5D);
            if (terrain.waterDepth(ground.f_82479_, ground.f_82481_) == 0.0D && safe(driver, ground)) return ground;
        }
        // Failing that, an anchor column with water depth and a water fluid just below the surface
        // height puts the player on the water surface.
        double water = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(anchorX), (int) Math.floor(anchorZ));
        BlockPos under = BlockPos.m_274561_(anchorX, water - 1.0D, anchorZ);
        if (terrain.waterDepth(anchorX, anchorZ) > 0 && level.m_6425_(under).m_205070_(FluidTags.f_13131_)) {
            return new Vec3(anchorX, water, anchorZ);
        }
        // Next comes her origin at current ground height if safe() accepts it, else the raw
        // origin; with no origin the anchor's ground is used.
        if (origin != null) {
            Vec3 home = new Vec3(origin.f_82479_, terrain.ground(origin.f_82479_, origin.f_82481_), origin.f_82481_);
            if (safe(driver, home)) return home;
            return origin;
        }
        return new Vec3(anchorX, terrain.ground(anchorX, anchorZ), anchorZ);
    }

    /** True if the player fits at the point, on a sturdy top face, clear of lava and hazardous blocks, inside the border. */
    private boolean safe(ServerPlayer driver, Vec3 point) {
        BlockPos cell = BlockPos.m_274446_(point);
        // Points within one block of the level's minimum height are refused.
        if (point.f_82480_ <= level.m_141937_() + 1) return false;
        if (!level.m_8055_(cell.m_7495_()).m_60783_(level, cell.m_7495_(), Direction.UP))
            return false;
        // The blocks below, at and above the point are all tested.
        for (BlockPos probe : new BlockPos[]{cell.m_7495_(), cell, cell.m_7494_()}) {
            BlockState hazard = level.m_8055_(probe);
            if (hazard.m_60819_().m_205070_(FluidTags.f_13132_)
                    || hazard.m_204336_(BlockTags.f_13076_) || hazard.m_60713_(Blocks.f_50450_)
                    || hazard.m_204336_(BlockTags.f_13087_)
                    || hazard.m_60713_(Blocks.f_50685_) || hazard.m_60713_(Blocks.f_152499_))
                return false;
        }
        // The player's current box, moved to the point, must be free of collisions, and the cell
        // inside the world border.
        return level.m_45756_(driver, driver.m_20191_().m_82383_(point.m_82546_(driver.m_20182_())))
                && level.m_6857_().m_61937_(cell);
    }

    private ColossusPacket spawnPacket() {
        double[] clock = timeline.snapshot();
        // Health fraction is 1.0 without a body; 300 of 400 health gives 0.75.
        double[] keys = motionKeys.snapshot(entity == null ? 1.0D : (double) entity.m_21223_() / entity.m_21233_(), clock);
        // The int part carries the body id, or -1, and the clock snapshot length.
        return new ColossusPacket(id(), ColossusPacket.SPAWN, start, new int[]{entity == null ? -1 : entity.m_19879_(), clock.length}, keys);
    }

    private void rememberMotion(long serverTime) {
        // Stores game tick, timeline time, gait and position together.
        motionKeys.add(serverTime, timeline.at(serverTime), gaitTime, x, z, yaw);
    }

    private ColossusPacket strikePacket(Strike strike) {
        return new ColossusPacket(id(), ColossusPacket.STRIKE, start,
                new int[]{strike.form, strike.great ? 1 : 0, strike.hitId},
                new double[]{strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_,
                        strike.charge, strike.localRelease, strike.localLand});
    }

    @Override
    public void tracking(ServerPlayer player, ServerPlayer newObserver) {
        // Closed colossi send nothing, and a player already in the set is not caught up twice.
        if (closed || !observers.add(newObserver)) return;
        ModMessages.sendToPlayer(spawnPacket(), newObserver);
        // Late observers are caught up on a running charge, strikes, posture and sinking.
        if (attack.charging())
            ModMessages.sendToPlayer(new ColossusPacket(id(), ColossusPacket.CHARGE_START, start, new int[]{chargeForm},
               new double[]{attack.chargeStart(), chargeAim.f_82479_, chargeAim.f_82480_, chargeAim.f_82481_}), newObserver);
        // Landed strikes go first, then pending ones, then posture, then END if she is sinking.
        for (Strike strike : landed) ModMessages.sendToPlayer(strikePacket(strike), newObserver);
        for (Strike strike : strikes) ModMessages.sendToPlayer(strikePacket(strike), newObserver);
        if (posture.begun()) ModMessages.sendToPlayer(posturePacket(), newObserver);
        if (phase == Phase.SINKING) ModMessages.sendToPlayer(new ColossusPacket(id(), ColossusPacket.END,
                start, new int[0], new double[]{sinkingAt, gaitTime}), newObserver);
    }

    public void untracking(ServerPlayer player) {
        // Removal lets the same player be caught up again when tracking resumes.
        observers.remove(player);
    }

    private void send(ColossusPacket packet) {
        // Merging observers and caster in a fresh set means the caster is never sent a packet
        // twice; players for whom m_9232_() holds, or in another level, are skipped.
        Set<ServerPlayer> audience = new HashSet<>(observers);
        if (caster != null) audience.add(caster);
        for (ServerPlayer player : audience) if (!player.m_9232_() && player.m_9236_() == level)
            ModMessages.sendToPlayer(packet, player);
    }

    private double local() {
        // For a wild colossus this starts at RISE_TICKS + 60, since her start is set that far
        // back.
        return timeline.at(level.m_46467_()) - start;
    }

    private ColossusGait.Pose pose() {
        // The legs are solved at most once per game tick.
        if (poseAt != level.m_46467_()) {
            cachedPose = legs.pose(local());
            poseAt = level.m_46467_();
        }
        return cachedPose;
    }

    public ColossusEntity entity() {
        return entity;
    }

    public ServerPlayer caster() {
        return caster;
    }

    public void defeated() {
        beginSinking();
    }

    public void entityRemoved() {
        // Ignored once closed or sinking, so a removal that follows beginSinking does nothing more
        // here; otherwise GodformAuthority is told after she starts sinking.
        if (closed || phase == Phase.SINKING) return;
        beginSinking();
        if (caster != null) GodformAuthority.endMother(caster, this);
    }

    public void hurt(float amount, Vec3 at, Entity source, float temporaryTenths) {
        // The hurt tick feeds the 200-tick rite cooldown; the second int flags wounds whose
        // temporaryTenths reach NOTICED_WOUND.
        lastHurtAt = level.m_46467_();
        send(new ColossusPacket(id(), ColossusPacket.HURT, start, new int[]{source == null ? -1 : source.m_19879_(), temporaryTenths >= AuthorityTuning.NOTICED_WOUND ? 1 : 0},
                new double[]{amount, at.f_82479_, at.f_82480_, at.f_82481_, level.m_46467_()}));
    }

    public void freeze(boolean shadow) {
        // Does nothing when closed, sinking, or already in the requested state.
        if (closed || phase == Phase.SINKING || shadow == timeline.frozen()) return;
        long serverTime = level.m_46467_();
        if (shadow) {
            // Freezing cancels any charge before stopping the timeline.
            cancelCharge();
            timeline.freeze(serverTime);
        } else {
            // Thawing returns how long she was frozen and marks this tick so tick skips it.
            long paused = timeline.thaw(serverTime);
            thawedAt = serverTime;
            // Pending strikes land later by the time spent frozen.
            for (int i = 0; i < strikes.size(); i++) {
                Strike strike = strikes.get(i);
                strikes.set(i, new Strike(strike.form, strike.great, strike.to, strike.charge,
        			strike.hitId, strike.land + paused, strike.localRelease, strike.localLand));
            }
        }
        // A motion key is stored and sent after the change so clients resume from the same point.
        rememberMotion(serverTime);
        send(new ColossusPacket(id(),
                shadow ? ColossusPacket.FREEZE : ColossusPacket.THAW, start,
                new int[0], new double[]{serverTime}));
        send(new ColossusPacket(id(), ColossusPacket.KEY, start, new int[0],
                new double[]{serverTime, gaitTime, x, z, yaw}));
    }

    public static void settleDamage() {
        // Iterates a copy of the registry, skipping closed colossi and those without a body.
        for (MotherColossus east : List.copyOf(WALKING.values()))
            if (!east.closed && east.entity != null) east.entity.settleDamage();
    }

    /** Bodies of summoned (not wild) colossi in the level that reach within the radius of the point. */
    static List<ColossusEntity> nearby(ServerLevel level, Vec3 point, double radius) {
        // Wild colossi are excluded; each body must be alive, present and pass its own within
        // check.
        return WALKING.values().stream().filter(found -> found.level == level && !found.closed
                && found.entity != null && found.wander == null)
                .map(found -> found.entity).filter(colossus -> colossus.m_6084_()
                        && !colossus.m_213877_() && colossus.within(point, radius)).toList();
    }

    @Override
    public void end(ServerPlayer player, EndReason reason) {
        // Removal uses the ending player's id and happens only if that key still maps here.
        WALKING.remove(player.m_19879_(), this);
        if (closed) return;
        // If she is not yet sinking she sinks first, so END is sent and the body discarded before
        // closing.
        if (sinkingAt < 0L) beginSinking();
        closed = true;
        attack.cancel();
        strikes.clear();
        landed.clear();
        releaseRiders();
        observers.clear();
        // The chunk ticket is released only here, in closeWild and when a wild spawn fails.
        releaseGround();
    }

    @Override
    public void input(ServerPlayer player, AuthorityInput input) {
        // The authority key dismisses her only while walking.
        if (input == AuthorityInput.KEY && phase == Phase.WALKING && !closed) {
            beginSinking();
        }
    }

    // Optional timing of steering, pose solving and hitbox updates, enabled through FW_COLOSSUS_PROFILE.
    private static final long[] SERVER_PROFILE = new long[3];
    /**
     * Ticks since the last profile log; the log fires and the count resets at 100.
     */
    private static int profileTicks;
    /**
     * Read once when the class loads; the variable only needs to exist.
     */
    private static final boolean PROFILING = System.getenv("FW_COLOSSUS_PROFILE") != null;

    /**
     * hitId of -1 means no entity was aimed at.
     */
    private record Aim(Vec3 at, int hitId) {}

    /**
     * land is an absolute game tick compared in tick, while localRelease and localLand are local
     * times sent to clients; freeze builds a new record to shift land.
     */
    private record Strike(int form, boolean great, Vec3 to, double charge, int hitId, long land, double localRelease,
            double localLand) {}
}
