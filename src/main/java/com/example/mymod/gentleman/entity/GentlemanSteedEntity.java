package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanCourier;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <p>
 * The Gentleman's steed. It has no pathfinding of its own: the server places and turns it
 * directly each tick, and the pose it shows is a synced action overlay the client animates.
 * </p>
 *
 * <p>
 * Besides carrying the knight it charges through the siege's enemies, walks to a throne, rears
 * when blessed, and serves as a courier mare that walks up to a player and waits to be taken.
 * </p>
 */
public class GentlemanSteedEntity extends PathfinderMob {

    public enum Look {WANDERER, BLESSED}

    private static final EntityDataAccessor<Byte> LOOK =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Server-driven pose overlay, synced to clients.
     */
    public static final int IDLE = 0, WALK = 1, GALLOP = 2, REAR = 3, LEAP = 4;
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135027_);
    // Game time the action was last set, synced so every client animates the same beat.
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_244073_);

    /**
     * The point the head is aimed at, synced so every client follows the same target.
     * {@link #aiming} goes false once the aim is cleared.
     */
    private static final EntityDataAccessor<Float> AIM_X =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_Z =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135029_);
    /** The server tick of the last aim (0 = not aiming). */
    private static final EntityDataAccessor<Long> AIM_TICK =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_244073_);

    /** Whether this steed is a courier mare; only a courier can be picked. */
    private static final EntityDataAccessor<Boolean> COURIER =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Saddle height above the steed's origin, scaled by the rider's body scale.
     */
    public static final double RIDER_HEIGHT = 0.94;

    public GentlemanSteedEntity(EntityType<? extends GentlemanSteedEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_21553_(false);
        m_20242_(true);
        f_19794_ = true;
        f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.3D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LOOK, (byte) Look.WANDERER.ordinal());
        f_19804_.m_135372_(ACTION, (byte) IDLE);
        f_19804_.m_135372_(ACTION_START, 0L);
        f_19804_.m_135372_(AIM_X, 0.0F);
        f_19804_.m_135372_(AIM_Z, 0.0F);
        f_19804_.m_135372_(AIM_TICK, 0L);
        f_19804_.m_135372_(COURIER, false);
    }

    /** Whether a head aim is currently set. */
    public boolean aiming() { return f_19804_.m_135370_(AIM_TICK) != 0L; }

    /** The point the head was last aimed at. */
    public Vec3 aimPoint() {
        return new Vec3(f_19804_.m_135370_(AIM_X), m_20186_(), f_19804_.m_135370_(AIM_Z));
    }

    /**
     * Ticks since the aim was set, plus the frame's partial tick when a client asks.
     */
    public float aimTicks(float partial) {
        // No clamp here. The value grows without bound and is only meaningful while aiming() is
        // true.
        return m_9236_().m_46467_() - f_19804_.m_135370_(AIM_TICK) + partial;
    }

    public void clearAim() {
        f_19804_.m_135381_(AIM_TICK, 0L);
    }

    /** Ticks a courier waits beside its player before leaving on its own. */
    public static final int COURIER_PATIENCE = 1200;

    // Ground speed of a charge, in blocks per tick.
    private static final double CHARGE_SPEED = 0.80;
    // How many ticks a rear lasts.
    public static final int REAR_TICKS = 40;
    // The tick of a charge's rear on which the hooves come down.
    public static final int STOMP_TICK = 29;

    /**
     * NONE means standing still and turning toward the settle yaw.
     */
    private enum Task {NONE, CHARGE_IN, CHARGE_REAR, CHARGE_OUT, WALK_TO, REARING, RIDDEN,
        /**
         * A courier mare walking to the player who called her.
         */
        COURIER_WALK,
        /**
         * A courier standing by the player until taken or out of patience.
         */
        COURIER_WAIT,
        /**
         * A courier walking off before vanishing.
         */
        COURIER_LEAVE}

    private Task task = Task.NONE; private Vec3 goal, exit, knightAt;
    private double speed; private float settleYaw;
    /** Mobs already trampled on the current charge leg, so each is hit once. */
    private final Set<UUID> trampled = new HashSet<>();

    // ---- Riding ----

    public void ridden() { task = Task.RIDDEN; }

    /**
     * Aim the head at an absolute point; the client follows it from the synced values.
     */
    public void aim(Vec3 point) {
        f_19804_.m_135381_(AIM_X, (float) point.f_82479_);
        f_19804_.m_135381_(AIM_Z, (float) point.f_82481_);
        f_19804_.m_135381_(AIM_TICK, m_9236_().m_46467_());
    }

    /** Place the steed here and, if a horizontal direction is given, face it. */
    public void flyTo(Vec3 pos, Vec3 look) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Below this horizontal length the facing is left unchanged.
        if (look.m_165925_() > 1.0e-6) setYaw(yawOf(look));
    }

    /**
     * Example: a rider at body scale 1.5 sits 0.94 × 1.5 = 1.41 above the steed's origin.
     */
    public double m_6048_() { return RIDER_HEIGHT * riderScale(0f); }

    /**
     * The knight rider's body scale, or 1 without one.
     */
    public float riderScale(float partial) {
        return m_146895_() instanceof GentlemanKnightEntity knight
                ? knight.bodyScale(partial) : 1f;
    }

    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        // Sums the steed's height, the saddle height and the passenger's own offset.
        moveFunction.m_20372_(passenger, m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
        // A living rider faces wherever the steed faces.
        if (passenger instanceof LivingEntity livingRider) {
            livingRider.m_146922_(m_146908_());
            livingRider.m_5618_(m_146908_());
            livingRider.m_5616_(m_146908_());
        }
    }

    // ---- Look and action ----

    public Look look() { return Look.values()[Math.floorMod((int) f_19804_.m_135370_(LOOK), Look.values().length)]; }
    public void setLook(Look look) { f_19804_.m_135381_(LOOK, (byte) look.ordinal()); }

    public int action() { return f_19804_.m_135370_(ACTION); }
    /**
     * Every call restarts ACTION_START, even when the action is unchanged, so the client animation
     * starts its beat again.
     */
    public void setAction(int action) { f_19804_.m_135381_(ACTION, (byte) action); f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_()); }
    /** Ticks since the action was set. */
    public long actionTicks() { return m_9236_().m_46467_() - f_19804_.m_135370_(ACTION_START); }
    /** Seconds since the action was set, including the frame's partial tick. */
    public float actionSeconds(float partialTick) {
        // Clamped so a start tick ahead of this side's clock gives 0 rather than a negative time.
        return Math.max(0f, (m_9236_().m_46467_() - f_19804_.m_135370_(ACTION_START) + partialTick) / 20f);
    }
    /** Move the action's start back by the given ticks, as if it had begun earlier. */
    public void rewindAction(long ticks) { f_19804_.m_135381_(ACTION_START, f_19804_.m_135370_(ACTION_START) - ticks); }

    public boolean busy() { return task != Task.NONE; }
    public boolean charging() { return task == Task.CHARGE_IN || task == Task.CHARGE_REAR || task == Task.CHARGE_OUT; }

    /**
     * Charge from a start point past the knight, offset to his side, rear there, then gallop
     * on to the exit point and vanish.
     */
    public void charge(Vec3 from, Vec3 at, Vec3 bow) {
        // Example: from (0,0,0) toward a knight at (10,0,0) gives drive (1,0,0) and off (0,0,2.6).
        // The goal is then (9.4,0,2.6), 0.6 short of the knight and 2.6 to his side. The exit is
        // shifted by the same off.
        Vec3 drive = flat(at.m_82546_(from)).m_82541_();
        Vec3 off = new Vec3(-drive.f_82481_, 0, drive.f_82479_).m_82490_(GentlemanRules.STEED_REAR_OFFSET);
        m_6021_(from.f_82479_, from.f_82480_, from.f_82481_);
        face(drive);
        knightAt = at;
        goal = at.m_82546_(drive.m_82490_(0.6)).m_82549_(off);
        exit = bow.m_82549_(off);
        speed = CHARGE_SPEED; trampled.clear(); task = Task.CHARGE_IN; setAction(GALLOP);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_ + 0.6, from.f_82481_, 24, 0.7, 0.5, 0.7, 0.02);
            sl.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_11972_, SoundSource.NEUTRAL, 2.5f, 0.8f);
        }
    }

    /** Walk to a point and settle at the given yaw there. */
    public void walkTo(Vec3 to, float yaw, double walkSpeed) {
        goal = to; speed = walkSpeed; settleYaw = yaw; task = Task.WALK_TO; setAction(WALK);
    }

    /**
     * Same route as {@link #walkTo}, shown at a gallop.
     */
    public void gallopTo(Vec3 to, float yaw, double pace) {
        // walkTo sets WALK first. Both calls run in the same tick, so the start tick is the same.
        walkTo(to, yaw, pace); setAction(GALLOP);
    }

    /** True once no task is running. */
    public boolean arrived() { return task == Task.NONE; }

    /** Turn BLESSED and rear. */
    public void bloom() {
        setLook(Look.BLESSED);
        task = Task.REARING; setAction(REAR);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.6, m_20189_(), 40, 0.8, 0.8, 1.2, 0.08);
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11972_, SoundSource.NEUTRAL, 2.5f, 1.0f);
        }
    }

    public void standAt(Vec3 pos, float yaw) {
        m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_); setYaw(yaw); task = Task.NONE; setAction(IDLE);
    }

    // ---- Behavior ----

    @Override
    public void m_8119_() {
        f_19794_ = true;
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel sl) serverTick(sl);
    }

    private void serverTick(ServerLevel level) {
        // Zeroing the motion first keeps the base tick from adding drift to the directly placed
        // position.
        m_20256_(Vec3.f_82478_); // the steed is placed directly; no leftover motion
        switch (task) {
            case CHARGE_IN -> {
                trample(level); hooves(level);
                if (step(level, goal)) {
                    task = Task.CHARGE_REAR; setAction(REAR);
                    level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11972_, SoundSource.NEUTRAL, 2.5f, 1.1f);
                }
            }
            case CHARGE_REAR -> {
                // Exact equality fires the stomp once, on tick 29 of the 40-tick rear. This relies
                // on serverTick running every tick and on nothing calling setAction during the
                // rear.
                if (actionTicks() == STOMP_TICK) stomp(level);
                if (actionTicks() >= REAR_TICKS) {
                    // Clearing here lets a mob trampled on the way in be hit again on the way out.
                    task = Task.CHARGE_OUT; trampled.clear(); setAction(GALLOP);
                }
            }
            case CHARGE_OUT -> {
                trample(level); hooves(level);
                if (step(level, exit)) {
                    level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.6, m_20189_(), 24, 0.7, 0.5, 0.7, 0.02);
                    m_146870_();
                }
            }
            case RIDDEN -> {
                if (action() == GALLOP) hooves(level);
            }
            case WALK_TO -> {
                if (action() == GALLOP) hooves(level);
                if (step(level, goal)) { task = Task.NONE; setAction(IDLE); }
            }
            case REARING -> { if (actionTicks() >= REAR_TICKS) { task = Task.NONE; setAction(IDLE); } }
            case COURIER_WALK -> {
                ServerPlayer owner = courierPlayer(level);
                if (owner == null) { leave(level); break; }
                Vec3 bring = courierStand(owner);
                // A blocked walk places the mare at the stand point instead. If her player is gone
                // by then, the task stays COURIER_WALK and the next tick sends her away.
                if (!walkOverGround(level, bring)) { appear(level, bring); break; }
                if (flat(bring.m_82546_(m_20182_())).m_82553_() <= speed) arrive(level, owner);
            }
            case COURIER_WAIT -> {
                ServerPlayer owner = courierPlayer(level);
                if (owner == null) { leave(level); break; }
                // Keeps facing the player while waiting, at most 10 degrees per tick.
                turnToward(yawOf(flat(owner.m_20182_().m_82546_(m_20182_()))), 10f);
                // The player walked off: follow again.
                if (owner.m_20280_(this) > 400.0) { task = Task.COURIER_WALK; setAction(WALK); break; }
                // 1200 ticks at the 20 per second used by actionSeconds is one minute of waiting.
                if (level.m_46467_() - courierSince > COURIER_PATIENCE) deliver(level, owner, false);
            }
            case COURIER_LEAVE -> {
                // Stays while the step succeeded, the goal is still further than one step away,
                // and at most 200 ticks have passed since leave() reset courierSince. At 0.176 per
                // tick the 14-block walk takes about 80 ticks, so the 200 limit only ends a
                // stalled walk.
                if (walkOverGround(level, goal)
                        && !(flat(goal.m_82546_(m_20182_())).m_82553_() <= speed)
                        && level.m_46467_() - courierSince <= 200L) break;
                level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.8, m_20189_(), 20, 0.6, 0.6, 0.8, 0.02);
                m_146870_(); // reached, blocked or out of time: vanish
            }
            // An idle steed turns 8 degrees per tick at most toward its settle yaw.
            case NONE -> turnToward(settleYaw, 8f);
            default -> {}
        }
    }

    // ---- Courier ----

    private UUID courierFor; private long courierSince;
    /** Whether this steed was sent as a courier. */
    private boolean courier;

    /** Send this steed as a courier to the player, starting at the given point. */
    public void courier(ServerPlayer owner, Vec3 bring) {
        // The plain field answers server-side checks such as interaction. The synced flag lets
        // clients pick the mare.
        courier = true; f_19804_.m_135381_(COURIER, true); courierFor = owner.m_20148_();
        courierSince = m_9236_().m_46467_();
        setLook(Look.WANDERER);
        // The courier's walk speed in blocks per tick, also used as the arrival distance.
        m_6021_(bring.f_82479_, bring.f_82480_, bring.f_82481_); speed = 0.17600000000000002;
        task = Task.COURIER_WALK; setAction(WALK);
    }

    public boolean isCourier() { return courier; }

    private ServerPlayer courierPlayer(ServerLevel level) {
        // Any failed check returns null, and every caller then sends the courier away.
        return courierFor != null && level.m_46003_(courierFor) instanceof ServerPlayer player
                && player.m_6084_() && !player.m_5833_() && player.m_9236_() == level ? player : null;
    }

    private Vec3 courierStand(ServerPlayer owner) {
        Vec3 away = flat(m_20182_().m_82546_(owner.m_20182_()));
        // If she stands on the player's spot, she waits on the +X side. Otherwise she waits 2.6
        // blocks out on her own side.
        away = away.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
        return owner.m_20182_().m_82549_(away.m_82490_(2.6));
    }

    /** Walk one step across the ground; false if the next step has no ground within reach. */
    private boolean walkOverGround(ServerLevel level, Vec3 to) {
        Vec3 toward = flat(to.m_82546_(m_20182_())); double dist = toward.m_82553_();
        if (dist < 1.0e-4) return true;
        Vec3 dir = toward.m_82490_(1 / dist);
        double advance = Math.min(speed, dist);
        double nx = m_20185_() + dir.f_82479_ * advance, nz = m_20189_() + dir.f_82481_ * advance;
        double ground = groundAt(level, nx, nz, m_20186_());
        // The 1.2 limit allows one block up or down from a whole-number height. A result from the
        // two-down probe always fails it, since it lies at least 2 below nearY. step and runToward
        // have no such limit and accept it.
        if (Double.isNaN(ground) || Math.abs(ground - m_20186_()) > 1.2) return false;
        m_6034_(nx, ground, nz); turnToward(yawOf(dir), 14f); return true;
    }

    /**
     * The standing height at a column, searched near the given height: solid below, two free
     * blocks above. NaN if none is found.
     */
    private static double groundAt(ServerLevel level, double x, double z, double nearY) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int base = (int) Math.floor(nearY);
        // Probes the level first, then one down, one up, and two down, returning the first fit.
        // For nearY 64.3 the first probe wants a solid block at 63 with 64 and 65 free, and
        // returns 64. The result is always a whole number.
        for (int dy : new int[]{0, -1, 1, -2}) {
            cursor.m_122169_(Math.floor(x), base + dy - 1, Math.floor(z));
            BlockState ground = level.m_8055_(cursor);
            BlockState feet = level.m_8055_(cursor.m_7494_());
            BlockState head = level.m_8055_(cursor.m_6630_(2));
            if (!ground.m_60812_(level, cursor).m_83281_()
                    && feet.m_60812_(level, cursor.m_7494_()).m_83281_()
                    && head.m_60812_(level, cursor.m_6630_(2)).m_83281_()) return base + dy;
        }
        return Double.NaN;
    }

    /** The way is blocked: appear at the spot in a puff instead. */
    private void appear(ServerLevel level, Vec3 last) {
        double feet = groundAt(level, last.f_82479_, last.f_82481_, last.f_82480_);
        Vec3 spot = Double.isNaN(feet) ? last : new Vec3(last.f_82479_, feet, last.f_82481_);
        level.m_8767_(ParticleTypes.f_123796_, spot.f_82479_, spot.f_82480_ + 0.8, spot.f_82481_, 24, 0.6, 0.6, 0.8, 0.02);
        m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        ServerPlayer owner = courierPlayer(level);
        if (owner != null) arrive(level, owner);
    }

    private void arrive(ServerLevel level, ServerPlayer owner) {
        task = Task.COURIER_WAIT; setAction(IDLE);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11971_, SoundSource.NEUTRAL, 1.2f, 0.8f);
        owner.m_213846_(Component.m_237115_("message.fantasyweapons.gentleman.courier_arrives")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    private void deliver(ServerLevel level, ServerPlayer owner, boolean ridden) {
        GentlemanCourier.delivered(owner);
        owner.m_213846_(Component.m_237115_(ridden
                        ? "message.fantasyweapons.gentleman.courier_taken"
                        : "message.fantasyweapons.gentleman.courier_left")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.2f, 0.9f);
        leave(level);
    }

    private void leave(ServerLevel level) {
        // This lookup skips the checks in courierPlayer, so a player in another state still sets
        // the direction. Without a player the offset is (1,0,0) from herself, which sends her
        // toward -X.
        Player owner = courierFor != null && level.m_46003_(courierFor) != null
                ? level.m_46003_(courierFor) : null;
        Vec3 away = flat(m_20182_().m_82546_(owner != null ? owner.m_20182_()
                : m_20182_().m_82520_(1, 0, 0)));
        away = away.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
        // Leaving points 14 blocks away from the player, and the courier clock restarts for the
        // 200-tick limit.
        goal = m_20182_().m_82549_(away.m_82490_(14.0));
        courierSince = level.m_46467_();
        task = Task.COURIER_LEAVE; setAction(WALK);
    }

    /** The courier's player taking her, waiting or close by, completes the delivery. */
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A walking courier can also be taken before she arrives, when the player is under 36 by
        // this distance call.
        boolean held = task == Task.COURIER_WAIT
                || (task == Task.COURIER_WALK && player.m_20280_(this) < 36.0);
        // Only the player she was sent to can take her. A courier never falls through to the base
        // interaction, even for other players.
        if (courier && held && player instanceof ServerPlayer sp
                && sp.m_20148_().equals(courierFor) && m_9236_() instanceof ServerLevel level) {
            deliver(level, sp, true);
            return InteractionResult.SUCCESS;
        }
        return courier ? InteractionResult.m_19078_(m_9236_().f_46443_)
                : super.m_6071_(player, hand);
    }

    // ---- Locomotion ----

    /** One step straight toward a point, snapped to the ground, turning toward the heading. True on arrival. */
    private boolean step(ServerLevel level, Vec3 to) {
        Vec3 dir = flat(to.m_82546_(m_20182_()));
        double dist = dir.m_82553_();
        // Within one step the steed snaps exactly onto the target's x and z. Without ground there
        // it takes the target's own height.
        boolean done = dist <= speed;
        Vec3 move = dist < 1e-6 ? Vec3.f_82478_ : dir.m_82490_(1 / dist);
        double nx = done ? to.f_82479_ : m_20185_() + move.f_82479_ * speed;
        double nz = done ? to.f_82481_ : m_20189_() + move.f_82481_ * speed;
        double y = groundAt(level, nx, nz, m_20186_());
        m_6034_(nx, Double.isNaN(y) ? to.f_82480_ : y, nz);
        // No turn on the arriving step, so the heading from the approach is kept.
        if (!done) turnToward(yawOf(move), 18f);
        return done;
    }

    /**
     * Turn toward a target point at a capped rate and move forward by the given pace, snapped
     * to the ground; no move where there is no ground.
     */
    public void runToward(Vec3 target, double pace, float trackRate) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        Vec3 flat = flat(target.m_82546_(m_20182_()));
        // Turning happens before moving, so the steed advances along its new facing and curves
        // toward the target. A target within 0.01 leaves the facing alone.
        if (flat.m_82556_() > 1.0e-4) turnToward(yawOf(flat), trackRate);
        Vec3 fwd = forward();
        double nx = m_20185_() + fwd.f_82479_ * pace, nz = m_20189_() + fwd.f_82481_ * pace;
        double y = groundAt(level, nx, nz, m_20186_());
        // With no ground ahead, the steed turns but stays where it is.
        if (Double.isNaN(y)) return;
        m_6034_(nx, y, nz);
    }

    /** Turn toward a direction at a capped rate without moving. */
    public void steer(Vec3 dir, float trackRate) {
        if (dir.m_165925_() > 1.0e-6) turnToward(yawOf(flat(dir)), trackRate);
    }

    /** The horizontal facing direction. */
    public Vec3 heading() { return forward(); }

    /** Hit and throw aside each siege enemy close by, once per charge leg. */
    private void trample(ServerLevel level) {
        Vec3 fwd = forward();
        for (Mob mob : siegeNear(level, m_20182_(), GentlemanRules.STEED_TRAMPLE_WIDTH)) {
            // add returns false for a mob already hit on this leg, so each mob takes 4 damage once
            // per leg.
            if (!trampled.add(mob.m_20148_())) continue;
            Vec3 to = flat(mob.m_20182_().m_82546_(m_20182_()));
            Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
            // Throws the mob to whichever side of the steed's path it stands on, plus 0.6 forward.
            // A mob dead ahead, where the sign is 0, goes to the +side.
            Vec3 push = side.m_82490_(Math.signum(to.m_82526_(side)) == 0 ? 1 : Math.signum(to.m_82526_(side))).m_82549_(fwd.m_82490_(0.6));
            mob.m_6469_(m_269291_().m_269333_(this), GentlemanRules.STEED_TRAMPLE_DAMAGE);
            throwAlong(mob, push, GentlemanRules.STEED_TRAMPLE_KNOCKBACK);
        }
    }

    /**
     * The rear's landing: hits every siege enemy around the knight and throws it outward,
     * with dust and sound at the hooves.
     */
    private void stomp(ServerLevel level) {
        // Centered on the knight's point from charge(), so the stomp clears around him rather than
        // around the steed, which stands 2.6 to his side.
        Vec3 c = knightAt != null ? knightAt : m_20182_();
        for (Mob mob : siegeNear(level, c, GentlemanRules.STEED_STOMP_RADIUS)) {
            Vec3 out = flat(mob.m_20182_().m_82546_(c));
            // A mob exactly at the center is thrown along the steed's facing, since there is no
            // outward direction.
            if (out.m_82556_() < 1.0e-4) out = forward();
            // Clear the hurt cooldown so the stomp always lands.
            mob.f_19802_ = 0;
            mob.m_6469_(m_269291_().m_269333_(this), GentlemanRules.STEED_STOMP_DAMAGE);
            throwAlong(mob, out, GentlemanRules.STEED_STOMP_KNOCKBACK);
        }
        Vec3 shod = m_20182_().m_82549_(forward().m_82490_(1.4));
        BlockState sod = level.m_8055_(BlockPos.m_274561_(shod.f_82479_, m_20186_() - 0.5, shod.f_82481_));
        for (int i = 0; i < 40; i++) {
            // Dust lands 1.5 to 4 blocks from a point 1.4 ahead of the steed, at 40 evenly spaced
            // angles.
            double a = Math.PI * 2 * i / 40, dist = 1.5D + f_19796_.m_188500_() * 2.5D;
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, sod),
                    shod.f_82479_ + Math.cos(a) * dist, m_20186_() + 0.1, shod.f_82481_ + Math.sin(a) * dist, 2, 0.1, 0.2, 0.1, 0.15);
        }
        // A ring of puffs around the knight, moving outward.
        for (int i = 0; i < 32; i++) {
            double a = Math.PI * 2 * i / 32;
            level.m_8767_(ParticleTypes.f_123796_, c.f_82479_ + Math.cos(a) * 3, m_20186_() + 0.2, c.f_82481_ + Math.sin(a) * 3,
                    1, Math.cos(a) * 0.4, 0.02, Math.sin(a) * 0.4, 0.35);
        }
        level.m_6263_(null, shod.f_82479_, shod.f_82480_, shod.f_82481_, SoundEvents.f_11980_, SoundSource.NEUTRAL, 3.0f, 0.6f);
        level.m_6263_(null, shod.f_82479_, shod.f_82480_, shod.f_82481_, SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.8f, 1.5f);
    }

    /**
     * Knock a mob back along a horizontal direction.
     */
    private static void throwAlong(Mob mob, Vec3 away, double strength) {
        Vec3 dir = flat(away); if (dir.m_82556_() < 1.0e-6) return;
        mob.m_147240_(strength, -dir.f_82479_, -dir.f_82481_);
        mob.f_19864_ = true;
    }

    /** Hoof dust every other tick and a gallop sound every sixth. */
    private void hooves(ServerLevel level) {
        if (f_19797_ % 2 != 0) return;
        BlockState ground = level.m_8055_(BlockPos.m_274561_(m_20185_(), m_20186_() - 0.5, m_20189_()));
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                m_20185_(), m_20186_() + 0.1, m_20189_(), 4, 0.5, 0.05, 0.8, 0.1);
        // Every sixth tick is also even, so the sound plays on every third dust puff.
        if (f_19797_ % 6 == 0) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11977_, SoundSource.NEUTRAL, 1.6f, 0.9f);
    }

    /** Living enemies of this steed's siege attempt within a horizontal radius. */
    private List<Mob> siegeNear(ServerLevel level, Vec3 center, double half) {
        var tag = getPersistentData();
        UUID attempt = tag.m_128403_("fantasyweapons:gentleman_attempt")
                ? tag.m_128342_("fantasyweapons:gentleman_attempt") : null;
        // Without the attempt tag nothing counts as an enemy, so trample and stomp hit no one.
        if (attempt == null) return List.of();
        // The box reaches 4 up and down. The filter then cuts the horizontal square down to a
        // circle of radius half.
        AABB box = new AABB(center, center).m_82377_(half, 4.0, half);
        return level.m_6443_(Mob.class, box, mob -> mob.m_6084_()
                && flat(mob.m_20182_().m_82546_(center)).m_82556_() <= half * half
                && GentlemanManager.faction(mob).filter(f -> "enemies".equals(f.side())
                && f.attemptId().equals(attempt)).isPresent());
    }

    // ---- Helpers ----

    private Vec3 forward() {
        // Degrees to radians.
        float rad = m_146908_() * 0.017453292F;
        return new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
    }

    private static Vec3 flat(Vec3 v) { return new Vec3(v.f_82479_, 0, v.f_82481_); }
    /**
     * The yaw whose forward() equals dir. For (0,0,1) it gives 0, and forward at 0 is (0,0,1). For
     * (1,0,0) it gives -90, and forward at -90 is (1,0,0).
     */
    private static float yawOf(Vec3 dir) { return (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90); }

    private void face(Vec3 dir) { setYaw(yawOf(dir)); }
    /**
     * This also stores the settle yaw, so a later NONE task holds this facing instead of turning
     * back.
     */
    private void setYaw(float yaw) { m_146922_(yaw); f_19859_ = yaw; m_5618_(yaw); m_5616_(yaw); settleYaw = yaw; }

    /** Turn the body toward a yaw at a capped rate, the head kept in line. */
    private void turnToward(float toward, float cap) {
        float yaw = Mth.m_14148_(m_146908_(), toward, cap);
        m_146922_(yaw); m_5618_(yaw); m_5616_(yaw);
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Only kill commands and the void can hurt the steed.
        return source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_)
                ? super.m_6469_(source, amount) : false;
    }

    /**
     * The same two damage types as in the hurt check. Everything else is refused at both points.
     */
    @Override public boolean m_6673_(DamageSource source) {
        return !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_);
    }
    @Override public boolean m_6087_() { return f_19804_.m_135370_(COURIER); }
    public boolean m_6094_() { return false; }
    protected void m_7324_(Entity entity) {}
    public void m_7334_(Entity entity) {}
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public void m_147240_(double strength, double x, double z) {}
    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    public boolean m_6573_(Player player) { return false; }
    public boolean m_6785_(double distance) { return false; }
    protected boolean m_6125_() { return false; }
    public boolean m_6149_() { return false; }
    protected void m_7355_(BlockPos pos, BlockState state) {}

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the look and the courier flag are saved. The task is not, so a loaded steed starts
        // with no task.
        tag.m_128344_("SteedLook", f_19804_.m_135370_(LOOK));
        // Written only when true, so a missing tag reads as a non-courier.
        if (courier) tag.m_128379_("Courier", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(LOOK, tag.m_128445_("SteedLook"));
        // The pose is reset because the running task is not restored.
        f_19804_.m_135381_(ACTION, (byte) IDLE);
        // A courier does not survive a reload.
        if (tag.m_128471_("Courier")) m_146870_();
    }
}
