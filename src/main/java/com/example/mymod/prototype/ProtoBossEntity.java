/*
 * Drives a boss that plays authored moves ("arts") from a cast stored in synced entity data, so
 * both sides sample one timeline from a shared start tick. begin and beginChain build a cast, and
 * start writes it with the current game time as "start". Each server tick converts elapsed time
 * into a local tick, places the body from the choreography frame, may clip it against blocks, may
 * link a follow-up at the art's cut tick, and applies blade, landing and area hits plus sounds.
 * finish clears the tag and the per-cast hit bookkeeping, and subclasses adjust behaviour through
 * the protected hooks.
 */
package com.example.mymod.prototype;

import com.example.mymod.combat.UnifiedDamageService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Boss execution shell. The server chooses the authored cast and the
 * client samples the same synced data.
 */
public class ProtoBossEntity extends PathfinderMob implements MotionActor {

    /**
     * The motion timeline is the current cast, so motion sampling reuses the parse cached by
     * cast().
     */
    @Override public MotionTimeline motion() { return cast(); }

    @Override public LivingEntity motionEntity() { return this; }

    /**
     * Holds the serialized cast plus its "start" game tick; finish replaces it with an empty tag.
     */
    private static final EntityDataAccessor<CompoundTag> CAST =
        SynchedEntityData.m_135353_(ProtoBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Identity key for cachedCast: cast() re-parses only when the synced tag object is a different
     * instance, so every change in this class writes a new or copied tag.
     */
    private CompoundTag cachedData;
    private ProtoChoreo.Cast cachedCast;
    /**
     * A non-empty rehearsal list makes follow take the next listed art instead of asking
     * chooseFollow; rehearsalMark names the rehearsal target by UUID.
     */
    private List<ProtoArt> rehearsal = List.of();
    private int rehearsalIndex;
    private UUID rehearsalMark;
    /**
     * Ticks held back since the last server tick; the tick handler moves "start" forward by this
     * amount so held ticks do not count as elapsed art time.
     */
    private long heldTicks;

    public static final float BLADE_DAMAGE = 7f;
    public static final float LANDING_DAMAGE = 5f;
    public static final double LANDING_RADIUS = 2.4;

    private final ProtoBrain brain = new ProtoBrain();
    /**
     * Per-cast hit sets: slots 0 to 2 belong to the three blade contact points and slot 3 to the
     * landing; area hits fire on a single tick and do not use them.
     */
    private final Set<UUID>[] struck = new Set[] {
        new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>() };
    /**
     * Last pass number seen for each blade point, -1 meaning none; when a point's pass changes,
     * its hit set is cleared so a new pass can hit the same targets again.
     */
    private final int[] contactPass = { -1, -1, -1 };

    public ProtoBossEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_21530_();
        f_19811_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 600.0D)
            .m_22268_(Attributes.f_22284_, 8.0D)
            .m_22268_(Attributes.f_22278_, 1.0D)
            .m_22268_(Attributes.f_22279_, 0.0D)
            .m_22268_(Attributes.f_22277_, 48.0D);
    }

    /**
     * Registers CAST with an empty tag so cast() has data to read before any cast starts.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(CAST, new CompoundTag());
    }

    public ProtoArt art() { return cast().art(); }

    /**
     * Game time plus partial tick minus the stored start; for example start 1000, game time 1012
     * and pt 0.5 give 12.5.
     */
    @Override public double artTime(float pt) {
        return (double) m_9236_().m_46467_() + pt - f_19804_.m_135370_(CAST).m_128454_("start");
    }

    /**
     * Walks back through each linked predecessor, adding the cut() of every link that has one, to
     * give time measured from the first cast in the chain.
     */
    public double chainTime(float pt) {
        double time = artTime(pt);
        ProtoChoreo.Cast cast = cast();
        while (cast.from() != null) { time += cast.cut(); cast = cast.from(); }
        return time;
    }

    public ProtoChoreo.Cast cast() {
        CompoundTag data = f_19804_.m_135370_(CAST);
        if (data != cachedData) {
            cachedData = data;
            cachedCast = ProtoChain.read(data);
        }
        return cachedCast;
    }

    /**
     * Any rehearsal is dropped so a directly started art is not continued as a chain; yaw faces
     * the anchor with atan2(-dx, dz), so an anchor straight along +z gives 0 degrees.
     */
    public void begin(ProtoArt art, Vec3 anchor) {
        if (m_9236_().f_46443_ || art == ProtoArt.NONE) return;
        rehearsal = List.of(); rehearsalMark = null;
        Vec3 flat = anchor.m_82546_(m_20182_());
        float yaw = (float) Math.toDegrees(Math.atan2(-flat.f_82479_, flat.f_82481_));
        start(new ProtoChoreo.Cast(art, m_20182_(), yaw, anchor));
    }

    /** Starts a server-side rehearsal of the given arts against the target; returns false on the client. */
    public boolean beginChain(List<ProtoArt> arts, LivingEntity target) {
        // A player passes even when foe rejects them, so creative or spectator players can still
        // be rehearsal targets, though blade and area damage still skips them.
        if (m_9236_().f_46443_ || !ProtoChain.valid(arts) || target == null
                || !target.m_6084_() || target.m_9236_() != m_9236_()
                || !(foe(target) || target instanceof Player)) return false;
        setAiEnabled(false);
        // begin clears the rehearsal fields, so they are set only after it returns.
        begin(arts.get(0), target.m_20182_());
        rehearsal = List.copyOf(arts); rehearsalIndex = 0; rehearsalMark = target.m_20148_();
        return true;
    }

    /**
     * Velocity is zeroed, the brain and castStarted hook are told first, then the tag is written
     * and the body faces the frame-0 yaw; the hit bookkeeping is reset so nothing carries over
     * from the previous cast.
     */
    private void start(ProtoChoreo.Cast cast) {
        m_20256_(Vec3.f_82478_);
        brain.used(this, cast.art());
        castStarted(cast.art());
        f_19804_.m_135381_(CAST, ProtoChain.write(cast, m_9236_().m_46467_()));
        float start = ProtoChoreo.frame(cast, 0, m_9236_().m_46467_()).yaw();
        m_146922_(start); f_20883_ = start; f_20885_ = start;
        for (Set<UUID> hits : struck) hits.clear();
        Arrays.fill(contactPass, -1);
        m_9236_().m_5594_(null, m_20183_(),
            cast.art() == ProtoArt.ORBIT_REAP ? SoundEvents.f_12054_ : SoundEvents.f_11867_,
            SoundSource.HOSTILE, 1.6F, 0.7F);
    }

    /**
     * Clears the synced cast first, so art() already reads the empty tag when the brain and
     * castFinished hook run.
     */
    private void finish() {
        f_19804_.m_135381_(CAST, new CompoundTag()); rehearsal = List.of(); rehearsalMark = null;
        brain.afterCast(this);
        castFinished();
        for (Set<UUID> hits : struck) hits.clear();
        Arrays.fill(contactPass, -1);
    }

    /**
     * Links a follow-up cast at the cut tick; chains stop once depth reaches 3, and any failed
     * check returns false so the current cast simply plays on.
     */
    private boolean follow(ProtoChoreo.Cast cast, double time) {
        if (ProtoChain.depth(cast) >= 3) return false;
        // With a rehearsal the marked UUID is looked up in the server level; otherwise the mob's
        // own current target is used.
        LivingEntity target = rehearsalMark == null ? m_5448_()
            : ((ServerLevel) m_9236_()).m_8791_(rehearsalMark) instanceof LivingEntity living ? living : null;
        // Spectators are always refused; creative players are refused only when no rehearsal mark
        // is set.
        if (target == null || !target.m_6084_() || target.m_9236_() != m_9236_()
                || target instanceof Player player && (player.m_5833_()
                    || rehearsalMark == null && player.m_7500_())
                || !m_21574_().m_148306_(target)) return false;
        ProtoArt next;
        if (!rehearsal.isEmpty()) {
            // On the last rehearsed art no follow-up exists, so the cast runs to its own end.
            if (rehearsalIndex + 1 >= rehearsal.size()) return false;
            next = rehearsal.get(rehearsalIndex + 1);
        } else next = chooseFollow(cast, target);
        if (!ProtoChain.canFollow(cast, next, target.m_20182_(), time)) return false;
        start(ProtoChain.follow(cast, next, target.m_20182_(), time));
        rehearsalIndex++;
        return true;
    }

    /**
     * Server-only tick: applies held time, then either idles, ends the cast once its length is
     * reached, or poses the body and fires this tick's contacts.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !m_6084_()) return;
        if (heldTicks > 0) {
            if (art() != ProtoArt.NONE) {
                // Moves start forward by the held count on a copy, so the identity change
                // refreshes the cache; e.g. start 1000 with 3 held ticks becomes 1003, and game
                // time 1010 then reads as tick 7, not 10.
                CompoundTag data = f_19804_.m_135370_(CAST).m_6426_();
                data.m_128356_("start", data.m_128454_("start") + heldTicks);
                f_19804_.m_135381_(CAST, data);
            }
            heldTicks = 0;
        }
        if (!canPerform()) { cancelPerformance(); m_20256_(Vec3.f_82478_); return; }
        ProtoArt art = art();
        if (art == ProtoArt.NONE) { idle(); return; }
        int at = (int) artTime(0);
        if (at >= art.length) { finish(); return; }
        double time = m_9236_().m_46467_();
        // The hook runs before cast() is read, so a snapshot it writes through updateCastSnapshot
        // is picked up this tick.
        updateCast(at, time);
        ProtoChoreo.Cast cast = cast();
        // The choreography owns the body; checked casts stop at the first obstruction.
        ProtoChoreo.Frame frame = ProtoChoreo.frame(cast, at, time);
        if (collisionChecked(art, cast)) {
            Vec3 safe = clippedMove(frame.body());
            // A shortfall above 1.0E-8 squared distance means the sweep stopped before the
            // authored position.
            if (safe.m_82557_(frame.body()) > 1.0E-8) {
                // A solid intercepts this authored line; terminate the whole cast.
                m_6034_(safe.f_82479_, safe.f_82480_, safe.f_82481_); m_20256_(Vec3.f_82478_);
                finish(); return;
            }
        }
        m_6034_(frame.body().f_82479_, frame.body().f_82480_, frame.body().f_82481_);
        m_20256_(Vec3.f_82478_); m_146922_(frame.yaw());
        f_20883_ = frame.yaw(); f_20885_ = frame.yaw();

        // A follow-up that starts replaces the cast, so the old art's contacts and sounds for this
        // tick are skipped.
        if (at == ProtoChain.cut(art) && follow(cast, time)) return;

        if (art.window(at) >= 0) strike(new ProtoContactSweep(cast, at, time, bladeTolerance()));
        if (art == ProtoArt.RISING_CROSS && at == 24) landing(cast.anchor());
        if (art == ProtoArt.CHARGE && at == 58) area(cast, -1);
        if (art == ProtoArt.STARS) for (int p = 0; p < 3; p++)
            if (at == ProtoArts.starContact(p)) area(cast, p);
        sounds(art, at, frame);
    }

    public void setAiEnabled(boolean value) { if (!m_9236_().f_46443_) brain.enabled(this, value); }
    protected void idle() { if (!brain.tick(this)) hover(); }

    protected boolean canPerform() { return true; }
    public double attackAreaScale() { return 1; }
    protected double bladeTolerance() { return 0.35; }
    /**
     * By default a point's pass number is the art's window at that tick, and -1 while that point
     * is not cutting.
     */
    protected int contactPass(int localTime, int point) {
        return ProtoArts.cutting(art(), localTime, point) ? art().window(localTime) : -1;
    }
    protected boolean collisionChecked(ProtoArt art, ProtoChoreo.Cast cast) {
        return art == ProtoArt.BLINK || cast.from() != null;
    }
    protected void castStarted(ProtoArt art) {}
    protected void castFinished() {}
    protected void updateCast(int localTime, double gameTime) {}
    /**
     * Rewrites the cast but keeps the original start tick, so local timing is not reset.
     */
    protected void updateCastSnapshot(ProtoChoreo.Cast cast) {
        f_19804_.m_135381_(CAST, ProtoChain.write(cast, f_19804_.m_135370_(CAST).m_128454_("start")));
    }
    /** Hook called whenever a motion tick is held back. */
    protected void motionHeld() {}
    protected ProtoArt chooseFollow(ProtoChoreo.Cast current, LivingEntity target) {
        return brain.follow(this, current, target.m_20182_());
    }
    public void cancelPerformance() { if (art() != ProtoArt.NONE) finish(); }
    /**
     * Each held tick later delays the cast's start by one.
     */
    public void holdMotionTick() { heldTicks++; motionHeld(); }

    protected enum Contact { BLADE, FAN, PIN, LANDING }

    /**
     * LANDING deals LANDING_DAMAGE and every other contact BLADE_DAMAGE; sourceIndex and
     * sourceOrigin are not used here.
     */
    protected boolean damageTarget(LivingEntity target, Contact source,
                                   int sourceIndex, Vec3 sourceOrigin) {
        if (source == Contact.LANDING)
            return UnifiedDamageService.deal(this, target,
                m_269291_().m_269333_(this), LANDING_DAMAGE, "prototype", true);
        return UnifiedDamageService.deal(this, target,
            m_269291_().m_269333_(this), BLADE_DAMAGE, "prototype", true);
    }

    private void strike(ProtoContactSweep sweep) {
        // CHARGE and STARS hit only through area, so their windows never sweep the blade.
        if (art() == ProtoArt.CHARGE || art() == ProtoArt.STARS) return;
        if (sweep.bounds() == null) return;
        List<LivingEntity> found = m_9236_().m_6443_(LivingEntity.class, sweep.bounds(), this::foe);
        for (int i = 0; i < 3; i++) {
            // Points with a negative pass are skipped; a changed pass number clears that point's
            // hit set before testing targets.
            int pass = contactPass((int) artTime(0), i);
            if (pass < 0) continue;
            if (contactPass[i] != pass) {
                struck[i].clear();
                contactPass[i] = pass;
            }
            for (LivingEntity target : found) {
                if (struck[i].contains(target.m_20148_())
                        || !sweep.touches(i, target.m_20191_())) continue;
                struck[i].add(target.m_20148_());
                // Foe is checked again because an earlier hit in this loop can change a target's
                // state.
                if (foe(target)) damageTarget(target, Contact.BLADE, i, sweep.origin(i));
                // Damage can kill the boss or end its cast mid-loop, and the sweep then stops at
                // once.
                if (!m_6084_() || art() == ProtoArt.NONE) return;
            }
        }
    }

    /** Fan (point below zero) or star-point area hit, followed by its sound. */
    private void area(ProtoChoreo.Cast cast, int point) {
        Vec3 origin = point < 0 ? ProtoArts.fanOrigin(cast) : ProtoArts.starPoint(cast, point);
        // The fan uses radius 7 and each star point 1.6, both scaled; with scale 1 the fan box
        // spans 14 blocks across and 6 in height before the exact shape test.
        double radius = (point < 0 ? 7.0 : 1.6) * attackAreaScale();
        AABB box = new AABB(origin, origin).m_82377_(radius, 3.0, radius);
        List<LivingEntity> found = m_9236_().m_6443_(LivingEntity.class, box, this::foe);
        for (LivingEntity target : found) {
            boolean hit = point < 0
                ? ProtoArts.fanHits(cast, target.m_20191_(), radius)
                : ProtoArts.starHits(origin, target.m_20191_(), radius);
            if (!hit) continue;
            if (foe(target)) damageTarget(target, point < 0 ? Contact.FAN : Contact.PIN, point, origin);
            if (!m_6084_() || art() == ProtoArt.NONE) return;
        }
        // The sound plays only if the loop did not return early.
        m_9236_().m_5594_(null, BlockPos.m_274446_(origin),
            point < 0 ? SoundEvents.f_12317_ : SoundEvents.f_11668_,
            SoundSource.HOSTILE, 1.6F, point < 0 ? 0.5F : 0.8F);
    }

    /** Boss-specific kinematic sweep: never lets the rig penetrate walls. */
    private Vec3 clippedMove(Vec3 target) {
        Vec3 delta = target.m_82546_(m_20182_());
        double distance = delta.m_82553_();
        if (distance < 1.0E-8) return target;
        double fraction = 1.0;
        double radius = m_20205_() * 0.5;
        for (double y : new double[] { 0.05, m_20206_() * 0.5, m_20206_() - 0.05 })
            for (double x : new double[] { -radius, 0, radius })
                for (double z : new double[] { -radius, 0, radius }) {
                    Vec3 start = m_20182_().m_82520_(x, y, z);
                    var hit = m_9236_().m_45547_(new ClipContext(start, start.m_82549_(delta),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                    if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS)
                        fraction = Math.min(fraction,
                            Math.max(0.0, (hit.m_82450_().m_82554_(start) - 0.06) / distance));
                }
        // Steps along that fraction about every 0.15 blocks, 7 steps in the example, testing the
        // moved bounding box with the level and keeping the last passing step; if the first step
        // fails the body does not move.
        int samples = Math.max(1, (int) Math.ceil(distance * fraction / 0.15));
        double safe = 0.0;
        for (int i = 1; i <= samples; i++) {
            double value = fraction * i / samples;
            if (m_9236_().m_45756_(this,
                    m_20191_().m_82383_(delta.m_82490_(value)))) safe = value;
            else break;
        }
        return m_20182_().m_82549_(delta.m_82490_(safe));
    }

    private void landing(Vec3 anchor) {
        ServerLevel level = (ServerLevel) m_9236_();
        double radius = LANDING_RADIUS * attackAreaScale();
        AABB box = new AABB(anchor, anchor).m_82377_(radius, 2.0, radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, this::foe)) {
            // A target is recorded even when damage fails, so each target is tested at most once
            // per landing.
            if (struck[3].contains(target.m_20148_())) continue;
            // Targets more than radius + 0.5 from the anchor are skipped, trimming the box
            // corners; with scale 1 that limit is 2.9.
            if (target.m_20182_().m_82554_(anchor) > radius + 0.5) continue;
            struck[3].add(target.m_20148_());
            boolean hit = foe(target) && damageTarget(target, Contact.LANDING, -1, anchor);
            // A same-tick death cannot still command the animation or cooldown.
            if (!m_6084_() || art() == ProtoArt.NONE) return;
            // Knockback is horizontal-only in direction, 0.6 per unit of horizontal push plus 0.35
            // upward, applied only when damage landed and the target is not directly on the
            // anchor.
            Vec3 push = target.m_20182_().m_82546_(anchor).m_82542_(1, 0, 1);
            if (hit && push.m_82556_() > 0.0001)
                target.m_5997_(push.m_82541_().f_82479_ * 0.6, 0.35, push.m_82541_().f_82481_ * 0.6);
        }
        level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11913_,
            SoundSource.HOSTILE, 1.4F, 0.75F);
    }

    /**
     * Plays each art's sounds on fixed local ticks; t is the same integer tick used for contacts.
     */
    private void sounds(ProtoArt art, int t, ProtoChoreo.Frame frame) {
        BlockPos p = m_20183_();
        if (art == ProtoArt.ORBIT_REAP) {
            if (t == 16) m_9236_().m_5594_(null, p, SoundEvents.f_12519_,
                SoundSource.HOSTILE, 1.5F, 0.7F);
            // Fires on ticks 17, 21, 25 and 29, at the first weapon's grip rather than the body.
            if (t >= 17 && t <= 29 && t % 4 == 1)
                m_9236_().m_5594_(null, BlockPos.m_274446_(frame.weapons()[0].grip()),
                    SoundEvents.f_12317_, SoundSource.HOSTILE, 1.3F, 0.55F);
        } else if (art == ProtoArt.RISING_CROSS) {
            if (t == 1) m_9236_().m_5594_(null, p, SoundEvents.f_12230_,
                SoundSource.HOSTILE, 1.6F, 0.6F);
            if (t == 18) m_9236_().m_5594_(null, p, SoundEvents.f_12518_,
                SoundSource.HOSTILE, 1.5F, 0.8F);
            if (t == 24) m_9236_().m_5594_(null, p, SoundEvents.f_12313_,
                SoundSource.HOSTILE, 1.6F, 0.6F);
            if (t == 29) m_9236_().m_5594_(null, p, SoundEvents.f_12520_,
                SoundSource.HOSTILE, 1.5F, 0.6F);
            if (t == 31) m_9236_().m_5594_(null, p, SoundEvents.f_12317_,
                SoundSource.HOSTILE, 1.6F, 0.5F);
        } else if (art == ProtoArt.THROW) {
            if (t == 12 || t == 17 || t == 22) m_9236_().m_5594_(null, p,
                SoundEvents.f_12520_, SoundSource.HOSTILE, 1.4F, 0.7F);
            // Plays one sound on each tick listed in the art's beats.
            for (int z : art.beats)
                if (t == z) m_9236_().m_5594_(null, p, SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.3F, 0.7F);
        } else if (art == ProtoArt.CHARGE) {
            // Pitch rises with t: 0.74, 0.90 and 1.06 on the three ticks.
            if (t == 14 || t == 30 || t == 46) m_9236_().m_5594_(null, p,
                SoundEvents.f_11739_, SoundSource.HOSTILE, 1.2F, 0.6F + t * 0.01F);
            if (t == 56) m_9236_().m_5594_(null, p, SoundEvents.f_12519_,
                SoundSource.HOSTILE, 1.6F, 0.6F);
        } else if (art == ProtoArt.STARS) {
            if (t == 8 || t == 18 || t == 28) m_9236_().m_5594_(null, p,
                SoundEvents.f_11862_, SoundSource.HOSTILE, 1.2F, 1.1F);
            if (t == 61 || t == 71 || t == 81) m_9236_().m_5594_(null, p,
                SoundEvents.f_12516_, SoundSource.HOSTILE, 1.3F, 0.8F);
        } else if (art == ProtoArt.BLINK) {
            if (t == 18 || t == 24 || t == 30)
                m_9236_().m_5594_(null, p, SoundEvents.f_12517_, SoundSource.HOSTILE, 1.2F, 1.3F);
            if (t == 42) m_9236_().m_5594_(null, p, SoundEvents.f_12317_,
                SoundSource.HOSTILE, 1.6F, 0.5F);
        }
    }

    /**
     * Excludes itself, dead entities, every ProtoBossEntity, and creative or spectator players.
     */
    protected boolean foe(LivingEntity target) {
        return target != this && target.m_6084_()
            && !(target instanceof ProtoBossEntity)
            && !(target instanceof Player player
                  && (player.m_7500_() || player.m_5833_()));
    }

    private void hover() {
        // Float about one block above the ground below and turn slowly toward
        // the nearest player.
        HitResult grounded = m_9236_().m_45547_(new ClipContext(
            m_20182_().m_82520_(0, 0.5, 0), m_20182_().m_82520_(0, -12, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A missed ray sets ground one block below the current height, so the target equals the
        // current height and no vertical drift happens.
        double ground = grounded.m_6662_() == HitResult.Type.MISS
            ? m_20186_() - 1 : grounded.m_82450_().f_82480_;
        // Vertical speed is 15% of the gap to one block above ground; e.g. ground 64 at y 67 gives
        // -0.3.
        m_20334_(0, (ground + 1 - m_20186_()) * 0.15, 0);
        Player target = m_9236_().m_45930_(this, 24);
        if (target != null) {
            Vec3 toward = target.m_20182_().m_82546_(m_20182_());
            float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
            // Turns toward the player with 2.5F as the per-tick step limit.
            yaw = Mth.m_14148_(m_146908_(), yaw, 2.5F);
            m_146922_(yaw); f_20883_ = yaw; f_20885_ = yaw;
        }
    }

    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    @Override public boolean m_6785_(double distance) { return false; }
}
