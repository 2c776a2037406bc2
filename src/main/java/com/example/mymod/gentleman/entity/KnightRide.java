/*
 * Runs the mounted attack as a stage machine that is ticked once per server tick. It waits for the
 * steed and mounts, then loops AIM, LEAP and RUNOUT once per jump before it dismounts. Elapsed
 * ticks in a stage are counted from stageStart, and next() resets that clock and does each stage's
 * entry work. Both the airborne cleave and the landing blow count their successful hits in
 * setHits, which decides at the end of a series whether total grows. The steed is looked up by
 * UUID on every tick, and if it is lost the ride aborts.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The mounted attack. The knight calls his steed, mounts, and rides a series
 * of leaps, each aimed at an opponent: he slashes in the air and slams down on
 * landing. If he is chosen and any hit landed, the series grows by three jumps,
 * up to nine. Then he dismounts and the steed gallops off, leaving him afoot.
 */
final class KnightRide implements KnightSkill {
    /**
     * Stages advance in declaration order, except that AIM, LEAP and RUNOUT repeat once per jump;
     * DONE is terminal and abort() also sets it.
     */
    private enum Stage {CALL, AIM, LEAP, RUNOUT, DISMOUNT, DONE}

    /**
     * The knight mounts at this tick count even if the steed never reports arrival.
     */
    public static final int CALL_MAX = 50;     // 2.5s waiting for the horse
    public static final int JUMPS = 3;
    /**
     * Growth adds JUMPS only while total is below this cap, so the series goes from 3 to 6 to 9
     * and stops exactly at 9.
     */
    static final int MAX_JUMPS = 9;     // the cap reached by growing the jump count
    public static final int AIM = 8;           // the gallop toward the chosen landing
    public static final int RUNOUT = 10;       // the canter along each jump line
    public static final int LEAP_LENGTH = 28;
    /**
     * For LEAP ticks up to this value the steed only turns toward the landing; flight covers ticks
     * 5 to 21, so the arc spans 17 ticks.
     */
    public static final int LIFT_OFF = 4;
    /**
     * land() runs on this LEAP tick, and RUNOUT begins two ticks later.
     */
    public static final int TOUCHDOWN = 21;    // the landing blow
    /**
     * With TOUCHDOWN at 21, the cleave starts on LEAP tick 16, while the steed is still in flight.
     */
    public static final int CLEAVE_LEAD = 5;   // how long before touchdown he draws and slashes
    /**
     * lift = 4 * 5 * u * (1 - u), which reaches this peak of 5 when u = 0.5.
     */
    public static final double LEAP_HEIGHT = 5.0;      // peak of the arc
    /**
     * A target is in reach when its horizontal distance is at most this value plus half its width;
     * the query box is one block wider so that wide entities near the edge are still found.
     */
    public static final double LAND_RADIUS = 3.5;
    public static final float LAND_DAMAGE = 10.0f;
    public static final double AIM_PACE = 0.55;
    public static final double RUNOUT_PACE = 0.7;
    public static final int DISMOUNT = 12;

    private final GentlemanKnightEntity knight;
    private final UUID steedId;
    private Stage stage = Stage.CALL;
    /**
     * World time at which the current stage began; tick() derives t from it each tick.
     */
    private long stageStart;
    /**
     * Index of the current jump, raised at the end of each RUNOUT; the series ends when it equals
     * total.
     */
    private int jump;
    /**
     * Steed position captured when LEAP is entered, so the arc starts wherever the gallop left the
     * steed.
     */
    private Vec3 from;
    /**
     * chooseLanding always sets this at y = 4.0, so every arc ends at that height.
     */
    private Vec3 landing;
    /**
     * Holds -1 when no cleave is playing; RUNOUT cannot finish until it is back to -1.
     */
    private long cleaveAt = -1L;
    /**
     * Replaced by each new cleave and never reset to null, so beginTick keeps being called on the
     * last one after its swing ends.
     */
    private ContactSweep cleaveContacts;
    /**
     * UUIDs of every entity picked as a landing target during this ride; pick() uses it to prefer
     * fresh targets.
     */
    private final Set<UUID> chosen = new HashSet<>();
    /**
     * The current jump's quarry, which RUNOUT chases; it is null when no opponent was found.
     */
    private UUID target;
    private int total = JUMPS;      // jumps this ride: grows to MAX_JUMPS on hits
    private int setHits;            // hits landed since the ride last grew

    /**
     * Starts in CALL. If the steed exists, it is sent to a point 1.2 blocks from the knight on the
     * steed's side, so it arrives beside him.
     */
    KnightRide(GentlemanKnightEntity knight, UUID steedId, long now) {
        this.knight = knight;
        this.steedId = steedId;
        this.stageStart = now;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.NONE);
        GentlemanSteedEntity steed = steed();
        if (steed != null) {
            // When the steed stands on the knight's own column, this vector has no direction, and
            // the lead point becomes the knight's position.
            Vec3 toward = new Vec3(steed.m_20185_() - knight.m_20185_(), 0, steed.m_20189_() - knight.m_20189_());
            Vec3 lead = knight.m_20182_()
                    .m_82549_(toward.m_82556_() > 1e-4 ? toward.m_82541_().m_82490_(1.2) : Vec3.f_82478_);
            steed.gallopTo(lead, knight.m_146908_(), 1.3);
        }
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11972_, SoundSource.HOSTILE, 3.0F, 1.2F);
        // A horn sounds as the horse is summoned.
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_215702_.get(0).m_203334_(), SoundSource.HOSTILE, 1.4F, 1.1F);
    }

    @Override
    public boolean done() {
        return stage == Stage.DONE;
    }

    @Override
    public void abort() {
        // Can be called from any stage. It dismounts only when the knight is mounted, and it sets
        // DONE so that done() reports true at once.
        if (knight.m_20159_()) knight.m_8127_();
        knight.setMove(KnightMove.NONE);
        GentlemanSteedEntity steed = steed();
        if (steed != null) {
            steed.clearAim();
            steed.standAt(steed.m_20182_(), steed.m_146908_());   // never left mid-gallop
        }
        stage = Stage.DONE;
    }

    @Override
    public void tick(ServerLevel level) {
        // t is computed before the stage switch, so a stage entered by next() during this tick
        // sees t = 1 on the following tick.
        long now = level.m_46467_();
        // Starts the contact sweep's tick first, so that a cleave() later in this tick runs after
        // it.
        if (cleaveContacts != null) cleaveContacts.beginTick(knight);
        int t = (int) (now - stageStart);
        GentlemanSteedEntity steed = steed();
        // A missing or dead steed ends the ride through abort(), which also takes the knight off.
        if (steed == null) {
            abort();
            return;
        }
        // The mounted cleave strikes on its hit frame and clears when the move ends.
        if (cleaveAt >= 0 && now - cleaveAt == KnightMove.RIDE_CLEAVE.hitFrom) cleave(level);
        // Setting cleaveAt back to -1 is what lets a waiting RUNOUT move on.
        if (cleaveAt >= 0 && now - cleaveAt >= KnightMove.RIDE_CLEAVE.length) {
            cleaveAt = -1L;
            knight.setMove(KnightMove.NONE);
        }
        switch (stage) {
            case CALL -> {
                // Mounting enters AIM in the same tick, so the first landing is chosen at once.
                if (steed.arrived() || t >= CALL_MAX) mount(level, steed, now);
            }
            case AIM -> {
                // Gallop toward the chosen landing before the leap.
                steed.runToward(clampToField(landing), AIM_PACE, 16f);
                // The steed is re-aimed at the clamped landing every tick; after AIM ticks it
                // moves to LEAP, which records from.
                if (t >= AIM) next(Stage.LEAP, now, steed);
            }
            case LEAP -> leap(level, steed, t, now);
            case RUNOUT -> {
                // Pace falls linearly: 0.7 at t = 0, 0.49 at t = 5, and 0.28 at t = 10.
                double pace = RUNOUT_PACE * (1 - 0.6 * t / RUNOUT);
                Vec3 runoff = steed.m_20182_()
                        .m_82549_(steed.heading().m_82490_(4.0));
                // Keep after the current target while jumps remain; otherwise run straight on.
                LivingEntity quarry = target(level);
                // The steed chases only while a later jump remains and the target still resolves
                // as an opponent; otherwise it heads 4 blocks along its current heading.
                Vec3 ahead = jump + 1 < total && quarry != null ? quarry.m_20182_() : runoff;
                steed.runToward(clampToField(ahead), pace, 10f);
                // RUNOUT can last longer than RUNOUT ticks while a cleave is still playing.
                if (t >= RUNOUT && cleaveAt < 0) {
                    jump++;
                    // At the end of the series: if he is chosen and any hit
                    // landed, ride on for three more jumps, up to nine.
                    if (jump == total && knight.chosen() && total < MAX_JUMPS && setHits > 0) {
                        total += JUMPS;
                        setHits = 0;
                        GentlemanManager.knightSays(knight, total >= MAX_JUMPS ? "ride_nine" : "ride_more", 40);
                        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(),
                                SoundEvents.f_11972_, SoundSource.HOSTILE, 3.0F, 1.3F);
                    }
                    // total has already grown at this point, so the same jump count sends the ride
                    // back to AIM.
                    next(jump < total ? Stage.AIM : Stage.DISMOUNT, now, steed);
                }
            }
            case DISMOUNT -> {
                if (t >= DISMOUNT) stage = Stage.DONE;
            }
            default -> {
            }
        }
    }

    /**
     * Marks the steed as ridden and gives it action 2, the same one AIM and RUNOUT use, before
     * seating the knight and adding the particles and sound.
     */
    private void mount(ServerLevel level, GentlemanSteedEntity steed, long now) {
        steed.ridden();
        steed.setAction(2);
        knight.m_7998_(steed, true);
        level.m_8767_(ParticleTypes.f_123810_, steed.m_20185_(), steed.m_20186_() + 1.8, steed.m_20189_(),
                24, 0.6, 0.6, 0.8, 0.05);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(),
                SoundEvents.f_12034_, SoundSource.HOSTILE, 1.5F, 0.9F);
        next(Stage.AIM, now, steed);
    }

    /**
     * The stage and its clock are set before the entry work runs. The cast is valid because next()
     * is only reached from tick(), which runs on a ServerLevel.
     */
    private void next(Stage stage, long now, GentlemanSteedEntity steed) {
        this.stage = stage;
        this.stageStart = now;
        ServerLevel level = (ServerLevel) knight.m_9236_();
        switch (stage) {
            case AIM -> {
                // A new landing and target are chosen for every jump.
                chooseLanding(level, steed);
                steed.setAction(2);
            }
            case LEAP -> {
                from = steed.m_20182_();
                // Action 4 is the steed's action during the leap; AIM and RUNOUT both use 2.
                steed.setAction(4);
            }
            case RUNOUT -> steed.setAction(2);
            case DISMOUNT -> {
                knight.m_8127_();
                knight.setMove(KnightMove.NONE);
                // He slides off beside the horse, and the horse gallops away.
                double mountRad = Math.toRadians(steed.m_146908_() + 90.0f);
                Vec3 side = new Vec3(-Math.sin(mountRad), 0, Math.cos(mountRad)).m_82490_(1.6);
                Vec3 down = steed.m_20182_().m_82549_(side);
                knight.m_6021_(down.f_82479_, steed.m_20186_(), down.f_82481_);
                // The steed gallops to a point 40 blocks toward -z from the encounter centre, or
                // from its own position when there is no centre.
                steed.gallopTo(GentlemanManager.centerOf(attempt())
                        .orElse(steed.m_20182_()).m_82520_(0, 0, -40), 0f, 0.9);
                level.m_8767_(ParticleTypes.f_123796_, down.f_82479_, down.f_82480_ + 0.2, down.f_82481_,
                        12, 0.5, 0.1, 0.5, 0.02);
            }
            default -> {
            }
        }
    }

    // Keeps a point within 44 blocks (horizontally) of the encounter's centre.
    private Vec3 clampToField(Vec3 point) {
        if (point == null) return knight.m_20182_();
        Vec3 center = GentlemanManager.centerOf(attempt()).orElse(point);
        Vec3 offset = new Vec3(point.f_82479_ - center.f_82479_, 0, point.f_82481_ - center.f_82481_);
        double limit = 44.0;
        if (offset.m_82553_() > limit) offset = offset.m_82541_().m_82490_(limit);
        return new Vec3(center.f_82479_ + offset.f_82479_, point.f_82480_, center.f_82481_ + offset.f_82481_);
    }

    /**
     * The spot is clamped to the field and its y replaced with 4.0; the steed is aimed there and a
     * sound plays.
     */
    private void chooseLanding(ServerLevel level, GentlemanSteedEntity steed) {
        // Land on a picked opponent; with none, leap straight ahead.
        LivingEntity aim = pick(level);
        target = aim == null ? null : aim.m_20148_();
        Vec3 spot = clampToField(aim != null ? aim.m_20182_()
                : steed.m_20182_().m_82549_(steed.heading().m_82490_(10.0)));
        landing = new Vec3(spot.f_82479_, 4.0, spot.f_82481_);
        steed.aim(landing);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(),
                SoundEvents.f_11972_, SoundSource.HOSTILE, 2.0F, 1.0F);
    }

    /**
     * The cleave trigger sits outside the flight branch but fires at t = 16, during flight. At t =
     * 21, u = 1 and lift = 0, so the steed ends exactly on the landing point; at t = 13, u is
     * about 0.53 and lift about 4.98.
     */
    private void leap(ServerLevel level, GentlemanSteedEntity steed, int t, long now) {
        if (t <= LIFT_OFF) {
            steed.steer(landing.m_82546_(steed.m_20182_()), 25f);
        } else if (t <= TOUCHDOWN) {
            double u = (double) (t - LIFT_OFF) / (TOUCHDOWN - LIFT_OFF);
            double lift = 4.0 * LEAP_HEIGHT * u * (1 - u); // a parabola up and back down
            Vec3 point = new Vec3(from.f_82479_ + (landing.f_82479_ - from.f_82479_) * u,
                    from.f_82480_ + (landing.f_82480_ - from.f_82480_) * u + lift,
                    from.f_82481_ + (landing.f_82481_ - from.f_82481_) * u);
            steed.flyTo(point, Vec3.f_82478_);
            // The steed is steered along the whole line from start to landing, not toward its
            // current point on the arc.
            steed.steer(landing.m_82546_(from), 20f);
            // No fall damage from the leap.
            steed.f_19789_ = 0;
            knight.f_19789_ = 0;
            // Break through blocks along the flight path.
            GentlemanManager.breakIn(attempt(), new net.minecraft.world.phys.AABB(
                    point.f_82479_ - 1, point.f_82480_, point.f_82481_ - 1,
                    point.f_82479_ + 1, point.f_82480_ + 3.8, point.f_82481_ + 1));
            if (t == TOUCHDOWN) land(level, steed);
        }
        // He draws and slashes in the air, a few ticks before touchdown.
        if (t == TOUCHDOWN - CLEAVE_LEAD) {
            cleaveAt = now;
            cleaveContacts = new ContactSweep(KnightMove.RIDE_CLEAVE.timeline, null, 1.1);
            knight.setMove(KnightMove.RIDE_CLEAVE);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11676_, SoundSource.HOSTILE, 1.4F, 0.7F);
        }
        // RUNOUT starts at t = 23, two ticks after landing.
        if (t >= TOUCHDOWN + 2) next(Stage.RUNOUT, now, steed);
    }

    /**
     * Example: a target 0.6 wide is hit when its horizontal distance is within 3.5 + 0.3 = 3.8.
     * Only hurt calls that return true raise setHits, but every target in reach is knocked along
     * its normalised offset.
     */
    private void land(ServerLevel level, GentlemanSteedEntity steed) {
        steed.clearAim();
        Vec3 at = landing;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82377_(LAND_RADIUS + 1.0, 3.0, LAND_RADIUS + 1.0), this::opponent)) {
            Vec3 offset = new Vec3(entity.m_20185_() - at.f_82479_, 0, entity.m_20189_() - at.f_82481_);
            if (offset.m_82553_() > LAND_RADIUS + entity.m_20205_() / 2.0F) continue;
            entity.f_19802_ = 0;
            if (entity.m_6469_(knight.m_269291_().m_269333_(knight),
                    (float) (LAND_DAMAGE * knight.damageBonus()))) {
                setHits++;
            }
            // A target exactly on the landing point gets a +x direction, because a zero offset has
            // no direction to normalise.
            if (offset.m_82556_() < 1e-4) offset = new Vec3(1, 0, 0);   // never a zero knock vector
            Vec3 push = offset.m_82541_();
            entity.m_147240_(1.3, -push.f_82479_, -push.f_82481_);
            entity.f_19864_ = true;   // force the new velocity to sync
        }
        // Dust, smoke and sound at the landing spot.
        BlockState ground = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), at.f_82479_, at.f_82480_ + 0.1,
                at.f_82481_, 70, 2.0, 0.1, 2.0, 0.25);
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                3, 1.4, 0.1, 1.4, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                30, 1.8, 0.2, 1.8, 0.1);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11980_,
                SoundSource.HOSTILE, 3.0F, 0.6F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /** Multi-hit dedupe for the current mounted cleave. */
    private final java.util.Set<UUID> cleft = new java.util.HashSet<>();

    /**
     * Runs once per swing, on the hit frame. Candidates come from a box 7 blocks around the knight
     * and must lie within 3 blocks vertically and inside RIDE_CLEAVE's shape for his facing. They
     * must also pass cleaveContacts, and cleft stops a UUID from being hit twice within this call.
     */
    private void cleave(ServerLevel level) {
        // Every opponent inside the cleave's shape is hit, each at most once per swing.
        cleft.clear();
        // 0.017453292 converts degrees to radians; (fx, fz) is the facing unit vector, in the same
        // form as forward() in KnightSkillBase.
        float facing = knight.m_146908_() * 0.017453292F;
        double fx = -Math.sin(facing), fz = Math.cos(facing);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class,
                knight.m_20191_().m_82377_(7.0, 3.0, 7.0), this::opponent)) {
            double dx = entity.m_20185_() - knight.m_20185_();
            double dz = entity.m_20189_() - knight.m_20189_(), dy = entity.m_20186_() - knight.m_20186_();
            if (cleaveContacts != null
                    && cleaveContacts.test(knight, entity, KnightMove.RIDE_CLEAVE.hitFrom,
                    dy >= -3.0 && dy <= 3.0
                            && KnightMove.RIDE_CLEAVE.inShape(dx, dz, fx, fz, entity.m_20205_() / 2.0F))
                    && cleft.add(entity.m_20148_())) {
                entity.f_19802_ = 0;
                if (cleaveContacts.damage(entity, KnightMove.RIDE_CLEAVE.hitFrom, () -> entity.m_6469_(knight.m_269291_()
                        .m_269333_(knight), (float) (KnightMove.RIDE_CLEAVE.damage * knight.damageBonus())))) setHits++;
                Vec3 drive = new Vec3(dx, 0, dz).m_82541_();
                entity.m_147240_(0.8, -drive.f_82479_, -drive.f_82481_);
                entity.f_19864_ = true;
            }
        }
        level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_12317_, SoundSource.HOSTILE, 2.0F, 0.5F);
        // A fan of particles along the swing.
        for (int i = 0; i < 9; i++) {
            // The nine particles are spaced 0.4 rad apart, spanning ±1.6 rad around the facing, at
            // radius 3.8.
            double ang = Math.atan2(fz, fx) + (i - 4) * 0.4;
            level.m_8767_(ParticleTypes.f_123766_,
                    knight.m_20185_() + Math.cos(ang) * 3.8, knight.m_20186_() + 0.4,
                    knight.m_20189_() + Math.sin(ang) * 3.8, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Only players within 80 blocks are considered, unless none qualify; then any opponent in a
     * box grown by 48 is used. When both lists have entries, fresh is used 75% of the time. The
     * pick is recorded in chosen, and null means no candidate was found.
     */
    private LivingEntity pick(ServerLevel level) {
        // Players first (other opponents only when none is near); usually one
        // not yet picked this ride.
        List<LivingEntity> fresh = new ArrayList<>();
        List<LivingEntity> spent = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            // Compares squared distance against 80², which avoids a square root.
            if (opponent(player) && player.m_20280_(knight) < 80.0 * 80.0) {
                (chosen.contains(player.m_20148_()) ? spent : fresh).add(player);
            }
        }
        if (fresh.isEmpty() && spent.isEmpty()) {
            for (LivingEntity entity : level.m_6443_(LivingEntity.class,
                    knight.m_20191_().m_82400_(48.0), this::opponent)) {
                (chosen.contains(entity.m_20148_()) ? spent : fresh).add(entity);
            }
        }
        List<LivingEntity> pool = !fresh.isEmpty() && (spent.isEmpty()
                || knight.m_217043_().m_188501_() < 0.75f) ? fresh : spent;
        if (pool.isEmpty()) return null;
        LivingEntity chosenEntity = pool.get(knight.m_217043_().m_188503_(pool.size()));
        chosen.add(chosenEntity.m_20148_());
        return chosenEntity;
    }

    /**
     * Resolves the UUID on each call and gives null if the entity is gone, not living, or no
     * longer an opponent.
     */
    private LivingEntity target(ServerLevel level) {
        return target != null && level.m_8791_(target) instanceof LivingEntity e && opponent(e) ? e : null;
    }

    /**
     * Applies the same rules as KnightSkillBase.opponent, so the steed and the knight himself are
     * never targets.
     */
    private boolean opponent(LivingEntity entity) {
        return entity != knight && entity.m_6084_() && !entity.m_5833_()
                && !(entity instanceof Player p && p.m_7500_())
                && !(entity instanceof GentlemanSteedEntity)
                && DungeonAffiliations.relation(knight, entity) == DungeonFaction.Relation.HOSTILE;
    }

    /**
     * Returns null off a server level, when the UUID does not resolve to a GentlemanSteedEntity,
     * or when that entity fails the liveness check.
     */
    private GentlemanSteedEntity steed() {
        return knight.m_9236_() instanceof ServerLevel level
                && level.m_8791_(steedId) instanceof GentlemanSteedEntity s && s.m_6084_() ? s : null;
    }

    /**
     * The UUID stored under this key ties the knight to an encounter, for its centre and its block
     * breaking.
     */
    private UUID attempt() {
        return knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt");
    }
}
