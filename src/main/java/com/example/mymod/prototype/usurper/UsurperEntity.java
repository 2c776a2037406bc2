/*
 * Runs a scripted boss whose health never falls; his defeat is measured by a History value
 * instead. Each server tick, tickBody runs the fight state machine in fight(), keeps him inside
 * his ring, pushes History, pace and the held flag to synced data, then plays the running art
 * frame by frame, moving him along its path and striking foes through sweep, wheel, dial and area
 * tests. Accepted hits are healed straight back and paid into a bank through UsurperHistory. As
 * History rises, the phase, divinity, lines and parts change, leading through the turn and the
 * judgment to ENOUGH and the sky finale. The running art lives in the synced CAST tag with its
 * start tick, so both sides derive the same art time from the game clock. Every art must start
 * through begin, which clears the per-window struck set; finish ends it, and ended decides whether
 * a follow-up chains.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.MyMod;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.UnsettingWarSight;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.UsurperScenePacket;
import com.example.mymod.prototype.MotionActor;
import com.example.mymod.prototype.MotionTimeline;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.unsetting.IthelLampItem;
import com.example.mymod.unsetting.UnsettingSpeech;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * PROTOTYPE — The Usurper: a multipart boss driven by scripted arts, worn down through History
 * rather than health, and ending in a sky finale.
 */
public final class UsurperEntity extends PathfinderMob implements MotionActor {

    /**
     * Holds the running cast as written by UsurperChoreo.write, including a "start" game time.
     * finish and the synced-data defaults write an empty tag when no art runs. Every write
     * replaces the tag object, and cast() relies on that to notice changes.
     */
    private static final EntityDataAccessor<CompoundTag> CAST =
            SynchedEntityData.m_135353_(UsurperEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Divinity from 0 to 1, clamped on write. It sets the kinematic scale, the hurt sound, tint,
     * lit state and footstep sounds, and fight() eases it toward the phase's value.
     */
    private static final EntityDataAccessor<Float> DIVINITY =
            SynchedEntityData.m_135353_(UsurperEntity.class, EntityDataSerializers.f_135029_);
    /** 0 not fighting, 1 part one, 2 the turn, 3 part three, 4 the finale. */
    private static final EntityDataAccessor<Integer> FIGHT_PART =
            SynchedEntityData.m_135353_(UsurperEntity.class, EntityDataSerializers.f_135028_);
    /** 0 blank, 1 full History. */
    private static final EntityDataAccessor<Float> HISTORY =
            SynchedEntityData.m_135353_(UsurperEntity.class, EntityDataSerializers.f_135029_);
    /** History is held at its edge while no party is near. */
    private static final EntityDataAccessor<Boolean> HELD =
            SynchedEntityData.m_135353_(UsurperEntity.class, EntityDataSerializers.f_135035_);
    /** History plus the pending bank, capped at 1. */
    private static final EntityDataAccessor<Float> PACE =
            SynchedEntityData.m_135353_(UsurperEntity.class, EntityDataSerializers.f_135029_);
    /** The game tick on which the veil was raised; &lt; 0 when none. */
    private static final EntityDataAccessor<Long> VEIL =
            SynchedEntityData.m_135353_(UsurperEntity.class, EntityDataSerializers.f_244073_);

    /**
     * The tag cast() decoded last, compared by reference. It starts null, so the first call always
     * decodes. A new tag written through the synced data forces a fresh decode, while the same tag
     * object returns the cached cast.
     */
    private CompoundTag cachedData;
    private UsurperChoreo.Cast cachedCast;

    /**
     * Entities already struck in the current strike window — each target is struck once per
     * window, not once per tick. Cleared when the window changes.
     */
    private final Set<UUID> struck = new HashSet<>();
    /** The current strike window index; a change clears {@link #struck}. */
    private int window = -1;

    /** The body as a multipart set — four hitbox parts, placed from the current frame. */
    private final UsurperPart[] parts = {
            new UsurperPart(this), new UsurperPart(this), new UsurperPart(this), new UsurperPart(this)
    };

    /**
     * Supplies the fight's players. While null, participants() falls back to nearby players,
     * scene() broadcasts by range, and foe() judges players by their own flags rather than by
     * membership.
     */
    private Supplier<? extends List<? extends Player>> participants;
    /**
     * Count of hits that actually took health in the fight stage; exposed for checks together with
     * the per-source tally in acceptedSources.
     */
    private int acceptedHits;
    /**
     * Guards startFight: once it is above zero, further calls return at once.
     */
    private int fightStarts;
    private final Map<String, Integer> acceptedSources = new HashMap<>();
    /**
     * How many times each line key was spoken through speak(); read out as a copy by
     * spokenLines().
     */
    private final Map<String, Integer> spokenLines = new HashMap<>();
    /**
     * The Receipt of the hurt call in progress on the server's fight path, or null outside it.
     * m_6475_ only records and heals when it is set.
     */
    private Receipt receipt;
    static final double STEP = 0.6;

    /**
     * Paired with getParts, this tells the platform he is built from separate part entities, so
     * the four UsurperPart boxes act as their own hit targets.
     */
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public UsurperPart[] getParts() {
        return parts;
    }

    /**
     * Gives the parts the ids right after his own: with id 200 the parts get 201 to 204. The parts
     * check covers any call made while the field initializers have not yet run.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The parts take the ids right after the parent's.
        if (parts != null) {
            for (int idx = 0; idx < parts.length; idx++) {
                parts[idx].m_20234_(id + idx + 1);
            }
        }
    }

    /**
     * A fixed standing box, 0.66 wide and 2 high, at his feet. It ignores pose and divinity, so
     * movement and unstick tests treat him as one man-sized body.
     */
    private AABB movementBox() {
        return EntityDimensions.m_20398_(0.66F, 2.0F).m_20393_(m_20182_());
    }

    /**
     * The standing box with its floor raised by 0.6. At y 64 it spans 64.6 to 66, so small rises
     * under the feet do not count as collisions in pathClear, step and clearMove.
     */
    private AABB probeBox() {
        AABB box = movementBox();
        return new AABB(box.f_82288_, box.f_82289_ + 0.6, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
    }

    /** Movement collides with the small standing box, not the whole posed hull. */
    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        // The posed hull set by updateHitboxes can be far larger than his body. Swapping in the
        // standing box before the superclass moves him keeps collision small, and updateHitboxes
        // widens the box again afterwards.
        m_20011_(movementBox());
        super.m_6478_(type, movement);
        if (parts != null) {
            updateHitboxes();
        }
    }

    /** Refreshing the dimensions must not move him; the parts follow in the same frame. */
    @Override
    public void m_6210_() {
        Vec3 pos = m_20182_();
        // The position is saved first and written back after the superclass refreshes, so any
        // shift from the recomputed size is undone.
        super.m_6210_();
        m_146884_(pos);
        if (parts != null) {
            updateHitboxes();
        }
    }

    /**
     * Place the parts at the body's current pose, and widen the parent's box to contain them all.
     */
    public void updateHitboxes() {
        // When idle there is no cast to pose from, so a NONE cast anchored at his own position and
        // yaw is built, with phase 0, giving the standing pose. During an art the live cast and
        // its current art time are used, the same inputs the client renders from.
        UsurperChoreo.Cast settle = this.art() == UsurperArt.NONE
                ? new UsurperChoreo.Cast(UsurperArt.NONE, m_20182_(), m_146908_(), m_20182_(), divinity())
                : cast();
        double phase = this.art() == UsurperArt.NONE ? 0.0 : artTime(0.0F);
        UsurperFrame frame = UsurperChoreo.frame(settle, phase, m_9236_().m_46467_());
        // Assumes the kinematics return at least one box per part. Box i goes to part i, and the
        // hull starts at box 0 and grows to enclose all four.
        AABB[] boxes = UsurperKinematics.hitboxes(frame);
        AABB hull = boxes[0];
        for (int i = 0; i < parts.length; i++) {
            parts[i].place(boxes[i]);
            hull = hull.m_82367_(boxes[i]);
        }
        // The union becomes his own box, so broad checks against his box see the whole posed body.
        // This is why movement swaps in the small box first.
        m_20011_(hull);
    }

    /**
     * Sets the same m_20242_ flag that setHover toggles, so he spawns in the hovering mode. The id
     * is reserved in one block: if the shared counter reads 200, getAndAdd moves it to 205, he
     * takes 201, and setting his id gives the parts 202 to 205. No other entity can be handed
     * those ids.
     */
    public UsurperEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.m_21530_();
        this.f_19811_ = true;
        // Reserve ids for the parts right after his own.
        this.m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 600.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 48.0);
    }

    /**
     * Default synced values: an empty cast, the man's divinity 0, no fight part, blank History,
     * not held, pace 1, and VEIL -1 meaning no veil.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CAST, new CompoundTag());
        this.f_19804_.m_135372_(DIVINITY, 0.0F);
        this.f_19804_.m_135372_(FIGHT_PART, 0);
        this.f_19804_.m_135372_(HISTORY, 0.0F);
        this.f_19804_.m_135372_(HELD, false);
        this.f_19804_.m_135372_(PACE, 1.0F);
        this.f_19804_.m_135372_(VEIL, -1L);
    }

    /**
     * The art time at which the veil was raised during the current cast, or {@code -1} if it was
     * not raised during it.
     */
    public double veilAt() {
        // With the cast started at game time 1000 and the veil raised at 1050, at speed 1 this
        // returns 50. A veil stamped before this cast began, or the default -1, falls below start
        // and gives -1, so each cast needs its own raise.
        long at = this.f_19804_.m_135370_(VEIL);
        long start = this.castStart();
        return this.art() != UsurperArt.NONE && at >= start ? (at - start) * this.art().speed() : -1.0;
    }

    public float historyPace() {
        return this.f_19804_.m_135370_(PACE);
    }

    public float history() {
        return this.f_19804_.m_135370_(HISTORY);
    }

    public boolean historyHeld() {
        return this.f_19804_.m_135370_(HELD);
    }

    /**
     * Server-side mirror of History for clients, run each tick while fighting. Writes only happen
     * when a value moves by more than 0.0005, so steady values are not resent every tick.
     */
    private void syncHistory() {
        // The finale shows full History. The turn and the judgment show the 0.5 where part one
        // stopped, and the fight stages show the clamped progress.
        float value = this.stage == 2 ? 1.0F : (this.stage == 3 || this.stage == 4) ? 0.5F : collapse();
        if (Math.abs(value - history()) > 0.0005F) {
            this.f_19804_.m_135381_(HISTORY, value);
        }
        // History counts as held only in the fight stage, with no participant within 48 blocks,
        // and within 0.002 of the current edge. That is the state in which wear has no party to
        // work against.
        boolean strike = this.stage == 1 && !partyNear()
                && value >= edge(true) - 0.002F;
        if (strike != historyHeld()) {
            this.f_19804_.m_135381_(HELD, strike);
        }
        // In the fight stage, pace shows where History is heading with the unpaid bank added,
        // capped at 1: progress 0.3 with bank 0.15 gives 0.45. In other stages it equals History.
        float chase = this.stage == 1 ? Math.min(1.0F, value + this.bank) : value;
        if (Math.abs(chase - historyPace()) > 0.0005F) {
            this.f_19804_.m_135381_(PACE, chase);
        }
    }

    /** The stride's phase; advances as ground is covered. */
    private double gaitPhase, gaitPhaseO;
    /** How briskly he is walking, 0 at a stand through 1 at full pace — eased. */
    private double gaitWalk, gaitWalkO;
    /** The body's turn toward the direction of travel, radians. */
    private double gaitAngle, gaitAngleO;

    /**
     * Client-side walk animation, called from tickBody on the client only. The current values are
     * first copied into the O fields, so the partial-tick getters below can blend last tick with
     * this one.
     */
    private void gait() {
        this.gaitPhaseO = this.gaitPhase;
        this.gaitWalkO = this.gaitWalk;
        // Only walking drives the cycle; during an art the timeline animates the legs.
        double speed = this.art() == UsurperArt.NONE ? Math.hypot(this.m_20185_() - this.f_19854_, this.m_20189_() - this.f_19856_) : 0;
        // The phase advances 2.4 per block walked, divided by his scale: 0.15 blocks at scale 1
        // adds 0.36, so a larger, more divine body strides more slowly for the same ground.
        this.gaitPhase += speed * 2.4 / UsurperKinematics.scale(this.divinity());
        // The walk amount moves a quarter of the way each tick toward speed over 0.15, clamped to
        // 0..1. At 0.075 blocks a tick the target is 0.5, and it eases up over several ticks.
        this.gaitWalk += (Mth.m_14008_(speed / 0.15, 0.0, 1.0) - this.gaitWalk) * 0.25;
        // Turn the body toward the motion, eased.
        this.gaitAngleO = this.gaitAngle;
        if (speed > 0.001) {
            double rad = Math.toRadians(m_146908_());
            // Forward and right vectors are built from his yaw, and the target is the motion's
            // angle relative to his facing: straight ahead gives 0, sideways gives a quarter turn.
            // The difference is wrapped in degrees, and 30% of it is closed each tick.
            double fx = -Math.sin(rad), fz = Math.cos(rad), rx = -fz, rz = fx;
            double mx = m_20185_() - this.f_19854_, mz = m_20189_() - this.f_19856_;
            double target = Math.atan2(mx * rx + mz * rz, mx * fx + mz * fz);
            this.gaitAngle += Mth.m_14175_(Math.toDegrees(target - this.gaitAngle)) * Math.PI / 180.0 * 0.3;
        }
    }

    /** The smoothed body lean toward his travel, radians. */
    public double gaitAngle(float partialTick) { return this.gaitAngleO + (this.gaitAngle - this.gaitAngleO) * partialTick; }

    /** The eased walk amount. */
    public double gaitWalk(float partialTick) { return this.gaitWalkO + (this.gaitWalk - this.gaitWalkO) * partialTick; }

    /** The interpolated gait phase for a partial tick. */
    public double gaitPhase(float partialTick) { return this.gaitPhaseO + (this.gaitPhase - this.gaitPhaseO) * partialTick; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // The hurt sound switches once divinity passes 0.5, at the same side of the scale where he
        // becomes more god than man.
        return divinity() > 0.5F ? SoundEvents.f_144245_ : SoundEvents.f_12008_;
    }

    @Override
    public float m_6100_() {
        return 0.6F + this.m_217043_().m_188501_() * 0.1F;
    }

    @Override
    protected float m_6121_() {
        return 1.4F;
    }

    /** Don the king's armour and the Victory blade in the main hand. */
    public void equip() {
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack((ItemLike) MyMod.KINGS_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack((ItemLike) MyMod.KINGS_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack((ItemLike) MyMod.KINGS_BOOTS.get()));
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack((ItemLike) MyMod.VICTORY.get()));
        // Nothing is dropped on death.
        for (EquipmentSlot slot : EquipmentSlot.values())
            this.m_21409_(slot, 0.0F);
    }

    // ---- the casting state -------------------------------------------------

    /** The current cast — cached on the tag reference so it is re-read only when it changes. */
    public UsurperChoreo.Cast cast() {
        // Returns the cached decode while the synced tag is the same object. Both sides call this
        // many times per tick through art(), artTime and updateHitboxes, so decoding only on
        // change keeps those calls cheap.
        CompoundTag tag = this.f_19804_.m_135370_(CAST);
        if (tag != cachedData) {
            cachedData = tag;
            cachedCast = UsurperChoreo.read(tag);
        }
        return cachedCast;
    }

    public UsurperArt art() {
        return cast().art();
    }

    @Override
    public MotionTimeline motion() {
        return cast();
    }

    @Override
    public LivingEntity motionEntity() {
        return this;
    }

    /**
     * The art time of this instant, counted on the game clock from the synced cast start — both
     * sides derive it from entity data.
     */
    @Override
    public double artTime(float partialTick) {
        // Game time 1010 with partial tick 0.5, a start of 1000 and speed 1.5 gives 15.75. Before
        // the start the value is negative, and tickBody skips stepping until it reaches zero.
        return (m_9236_().m_46467_() + partialTick
                - f_19804_.m_135370_(CAST).m_128454_("start")) * art().speed();
    }

    /** The tick an art began. */
    @Override
    public long castStart() {
        return f_19804_.m_135370_(CAST).m_128454_("start");
    }

    /** Divinity 0 (the man) … 1 (the god). */
    public float divinity() {
        return this.f_19804_.m_135370_(DIVINITY);
    }

    /** Where he hangs while no art is flying — {@code NaN} means he keeps to the ground. */
    private double hover = Double.NaN;
    /** How fast the hover anchor pulls him there. */
    private double hoverPull = 0.12;

    /** The arena's centre and radius he is kept within; {@code null} for none. */
    private Vec3 ring;
    private double ringRadius;
    /**
     * Tick until which fight() walks him toward the ring centre before trying another art. It is
     * set after a failed round near the ring edge.
     */
    private int inwardUntil;

    /**
     * A finite height turns on hover mode at the gentle pull; NaN returns him to walking on the
     * floor, and stand() then settles him onto it.
     */
    public void setHover(double y) {
        this.hover = y;
        this.hoverPull = 0.12;
        m_20242_(Double.isFinite(y));
    }

    /** A hard pull: the anchor is reached at once, without colliding on the way. */
    public void dropTo(double y) {
        // Unlike setHover, this also sets f_19794_. The finale's fall calls it every tick with the
        // next frame's height, so he follows the curve exactly.
        this.hover = y;
        this.hoverPull = 1.0;
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    /**
     * Only the server writes, so clients follow the synced value. NaN and infinities are dropped
     * before clamping, and values outside 0..1 are clamped, so 1.4 becomes 1.
     */
    public void setDivinity(float divinity) {
        // Non-finite values are ignored; the rest is clamped.
        if (!this.m_9236_().f_46443_ && Float.isFinite(divinity))
            this.f_19804_.m_135381_(DIVINITY, Mth.m_14036_(divinity, 0, 1));
    }

    /**
     * Writes the clamped value on whichever side calls it, without the server and finiteness
     * checks that setDivinity applies.
     */
    public void portraitDivinity(float divinity) {
        this.f_19804_.m_135381_(DIVINITY,
                Mth.m_14036_(divinity, 0, 1));
    }

    // ---- the casting ------------------------------------------------------

    /**
     * Begin an art aimed at a world point. Refuses while a cast is already running.
     *
     * @return {@code true} if the art began
     */
    public boolean begin(UsurperArt art, Vec3 target) {
        // Refused on the client, when he is dead, for NONE, or while any art runs. Unlike fight(),
        // this entry point does not test the art's path before starting it.
        if (m_9236_().f_46443_ || !m_6084_() || art == UsurperArt.NONE
                || this.art() != UsurperArt.NONE) return false;
        return begin(plan(art, target));
    }

    /** Aim a cast, and stand its anchor on the floor below it. */
    private UsurperChoreo.Cast plan(UsurperArt art, Vec3 target) {
        // UsurperChoreo.lock fixes origin, yaw and anchor. The anchor is then dropped onto the
        // floor found below it, keeping its own height when the ray misses: an anchor at y 70.3
        // over a floor at 68 is placed at 68.
        UsurperChoreo.Cast toss = UsurperChoreo.lock(art, m_20182_(), m_146908_(), target,
                this.divinity());
        Vec3 base = toss.anchor();
        double lowest = floor(base, base.f_82480_);
        Vec3 placed = new Vec3(base.f_82479_, lowest, base.f_82481_);
        return new UsurperChoreo.Cast(art, toss.origin(), toss.yaw(), placed, toss.divinity());
    }

    /** Walk the full art path before accepting it: no collisions and no leaving the ring. */
    private boolean pathClear(UsurperChoreo.Cast cast) {
        // Samples the art's root every two ticks from 0 through its length: a 30-tick art gives 16
        // samples. Each sampled root is tested as its own placement of the probe box, offset from
        // where he stands now, and the root's flat distance from the ring centre must not exceed
        // the radius.
        Vec3 previous = m_20182_();
        for (int tick = 0; tick <= cast.length(); tick += 2) {
            Vec3 target = UsurperChoreo.frame(cast, tick, 0.0).root();
            if (!m_9236_().m_45756_(this, probeBox().m_82383_(target.m_82546_(previous)).m_82406_(0.01))
                    || (ring != null && Math.hypot(
                            target.f_82479_ - ring.f_82479_,
                            target.f_82481_ - ring.f_82481_) > ringRadius)) {
                return false;
            }
        }
        return true;
    }

    public void keepTo(Vec3 ring, double ringRadius) {
        this.ring = ring;
        this.ringRadius = ringRadius;
    }

    /**
     * If he has left the ring or fallen below its floor, interrupt any art and put him back inside,
     * on the ring's floor.
     */
    private void keepOnFloor() {
        if (this.ring == null || this.stage == 2 || Double.isFinite(this.hover)) return;
        double dx = this.m_20185_() - this.ring.f_82479_;
        double dz = this.m_20189_() - this.ring.f_82481_;
        double radial = Math.hypot(dx, dz);
        // Falling more than 3 blocks below the ring's floor always triggers recovery. Straying
        // sideways only counts when no art runs and he is more than 1.5 blocks past the radius,
        // since arts may carry him briefly outside.
        boolean fellTowardVoid = this.m_20186_() < this.ring.f_82480_ - 3.0;
        if (!fellTowardVoid && (this.art() != UsurperArt.NONE || radial <= this.ringRadius + 1.5)) return;
        // A running art is finished and passed to ended, so the chain and gap state stay
        // consistent with a normal ending.
        if (this.art() != UsurperArt.NONE) {
            UsurperArt interrupted = this.art();
            this.finish();
            this.ended(interrupted);
        }
        // He is put back on the same bearing, at most 5 blocks inside the edge: 40 blocks out in a
        // 30-block ring gives 25 over 40, landing 25 from the centre at the ring's y. At the exact
        // centre, retention 0 puts him on the centre.
        double retention = radial < 0.001 ? 0.0 : Math.min(radial, this.ringRadius - 5.0) / radial;
        Vec3 recovery = new Vec3(
                this.ring.f_82479_ + dx * retention, this.ring.f_82480_, this.ring.f_82481_ + dz * retention);
        if (TRACE)
            LOGGER.info("USURPER off his floor at {} (out {}, fallen {}): back to {}",
                    m_20182_(), radial, fellTowardVoid, recovery);
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123796_,
                    this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(), 24, 1.0, 0.3, 1.0, 0.1);
            level.m_8767_(ParticleTypes.f_123796_,
                    recovery.f_82479_, recovery.f_82480_ + 0.3, recovery.f_82481_, 24, 1.2, 0.2, 1.2, 0.15);
        }
        this.m_6021_(recovery.f_82479_, recovery.f_82480_, recovery.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.sound(SoundEvents.f_11913_, 1.6F, 0.7F);
        // After recovery he waits at least 10 ticks before the next art is chosen.
        this.gap = Math.max(this.gap, 10);
    }

    /**
     * Trace logging is switched on when either environment variable is present; it is read once,
     * when the class loads.
     */
    private static final boolean TRACE = System.getenv("FW_TRIAL_CHECK") != null
            || "1".equals(System.getenv("FW_USURPER_TRACE"));

    private static final Logger LOGGER = LogUtils.getLogger();

    private boolean begin(UsurperChoreo.Cast toss) {
        // Stamps the cast with the current game time as its start, the value that artTime and
        // veilAt count from. The struck set and window reset so the new art's first window hits
        // everyone afresh. Stopping the walk and clearing pending keeps a cast that was planned
        // during an approach from being replayed.
        this.f_19804_.m_135381_(CAST, UsurperChoreo.write(toss, m_9236_().m_46467_()));
        this.struck.clear();
        this.window = -1;
        m_20256_(Vec3.f_82478_);
        this.walkSpeed = 0;
        this.walked = 0;
        this.pending = UsurperArt.NONE;
        // The art opens on the locked yaw.
        face(toss.yaw());
        m_9236_().m_5594_(null, m_20183_(),
                SoundEvents.f_11867_,
                SoundSource.HOSTILE, 1.4F, 0.7F);
        return true;
    }

    private void finish() {
        // ROYAL_METEOR's tracking is released before the cast is cleared, since afterwards art()
        // no longer reports the meteor.
        if (!m_9236_().f_46443_ && this.art() == UsurperArt.ROYAL_METEOR) {
            ArtRoyalMeteor.track(this, false);
        }
        // Writing a fresh empty tag both ends the art and changes the reference that cast()
        // compares. finish never calls ended, so callers that want chaining call it themselves.
        this.f_19804_.m_135381_(CAST, new CompoundTag());
        this.struck.clear();
        this.window = -1;
        m_20256_(Vec3.f_82478_);
    }

    private void face(float yaw) {
        m_146922_(yaw);
        // Body and head turn as one.
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    // ---- the finale -------------------------------------------------------

    private static final int FINALE_TICKS = 1017,
            /** Minimum gap after an art begins. */
            ART_GAP = 14;

    /** The finale tick of his farewell line. */
    public static final int FINALE_JUDGE = 88,
            /** The finale tick his fall begins. */
            FINALE_FALL = 375,
            /** The finale tick he lands. */
            FINALE_LAND = 401,
            /** The finale tick the first name line is shown. */
            FINALE_NAME = 478;

    public static final float FIRST_JUDGMENT_AT = 0.5F;

    /**
     * Height above the finale's start: an eased rise over {@link #FINALE_RISE} ticks, a fall from
     * {@link #FINALE_FALL} to {@link #FINALE_LAND}, and below the floor after it.
     */
    public static double finaleHeight(double tick) {
        if (tick >= FINALE_LAND) {
            return -16.0;
        }
        if (tick >= FINALE_FALL) {
            double t = (tick - FINALE_FALL) / 26.0;
            return FINALE_LIFT * (1.0 - t * t);
        }
        double rise = Math.min(1.0, Math.max(0.0, tick) / FINALE_RISE);
        return FINALE_LIFT * (1.0 - (1.0 - rise) * (1.0 - rise) * (1.0 - rise));
    }

    /** The History marks at which the phases turn. */
    static final float[] PHASE_AT = {1.0F / 4, 2.0F / 4, 4.0F / 4};
    /**
     * Created when the judgment starts, fed the elapsed ticks each judgment tick, told to fall at
     * its end, and cleared by startFight.
     */
    private ColossusLife colossusLife;
    /**
     * Game time at which the judgment began, or -1 before it.
     */
    private long judgmentFrom = -1;
    /**
     * Set when ENOUGH is begun at full History. The next idle tick then starts the finale instead
     * of casting ENOUGH again.
     */
    private boolean enough;
    /**
     * Raw History, which may exceed 0..1. Readers go through collapse(), which clamps it.
     */
    private float progress;
    /**
     * History earned by hits but not yet paid in. UsurperHistory.strike adds to it, and
     * UsurperHistory.tick moves it into progress through wear.
     */
    private float bank;

    public int fightPart() { return this.f_19804_.m_135370_(FIGHT_PART); }

    public ColossusLife colossusLife() { return this.colossusLife; }

    public long judgmentFrom() { return this.judgmentFrom; }

    /** Whether damage aimed at him should go to the Colossus instead. */
    public boolean redirectToColossus(float amount) {
        return !m_9236_().f_46443_ && (this.stage == 3 || this.stage == 4
                || this.stage == 2 || this.art() == UsurperArt.ENOUGH)
                && Float.isFinite(amount) && amount > 0.0F;
    }

    /** Scratch pair (progress, bank) handed to {@link UsurperHistory#tick}. */
    private final float[] wearing = new float[2];

    /** Ticks between phase lines. */
    private static final int LINE_GAP = 300;

    /** The three phases' line prefixes. */
    private static final String[] STAGES = {"man", "chosen", "ruin"};

    public static final double FINALE_LIFT = 64.0;
    public static final int FINALE_RISE = 50;
    /** -1 idle, 1 fighting, 2 finale, 3 judgment, 4 the turn. */
    private int stage = -1;
    /**
     * The f_19797_ tick at which the timed stage ends: 104 ticks for the turn, 314 for the
     * judgment, FINALE_TICKS for the finale.
     */
    private int stageUntil;
    /**
     * Ticks fight() waits before choosing the next art. It is decremented only while a target
     * exists or none is found, and set by art starts, chain rolls, failures and recovery.
     */
    private int gap;
    /** Ticks fought with the party near. */
    private int fought;
    /**
     * lastPhase is the phase whose lines are playing, -1 before the first. lineNo counts the lines
     * spoken in it, and lineAt is the tick of the next one.
     */
    private int lastPhase = -1, lineAt, lineNo;
    /**
     * The f_19797_ tick the finale began, and his height then; the finale's heights are measured
     * from that height.
     */
    private int finaleFrom;
    private double finaleY;
    static final float HIT_CAP = 12.0F;
    /**
     * One accepted hit adds at most 6 poise, so reaching POISE_BREAK at 30 takes at least five
     * capped hits before the drain.
     */
    static final float POISE_CAP = 6.0F;

    /** Second phase starts at 25% History; part three is the third phase. */
    public int phase() {
        // Part three and later is always phase 2. In part one, phase 1 begins a hair below 0.25
        // History: 0.24995 already counts as phase 1.
        if (fightPart() >= 3) return 2;
        return collapse() < PHASE_AT[0] - 1e-4F ? 0 : 1;
    }

    private static float divinityOf(int phase) {
        return phase == 0 ? 0.0F : (phase == 1 ? 0.35F : 1.0F);
    }

    public float collapse() {
        return Mth.m_14036_(this.progress, 0.0F, 1.0F);
    }

    /** The far edge of History in the current part. */
    private float edge(boolean includeDraw) {
        // The next stop for History: 0.25 before the first phase turn, 0.5 for the rest of part
        // one, and 1 in part three. includeDraw false lowers the edge by 0.001.
        float edge = fightPart() >= 3 ? 1.0F : (this.progress
                    < PHASE_AT[0] - 1e-4F ? PHASE_AT[0] : 0.5F);
        return includeDraw ? edge : edge - 0.001F;
    }

    /**
     * The scratch array lets UsurperHistory.tick update progress and bank in place without an
     * allocation each tick. Both values are copied in first and read back afterwards.
     */
    private void wear(boolean near) {
        this.wearing[0] = this.progress;
        this.wearing[1] = this.bank;
        UsurperHistory.tick(this.wearing, near, edge(true));
        this.progress = this.wearing[0];
        this.bank = this.wearing[1];
    }

    /**
     * Scale from UsurperHistory.partyScale for the last party size, passed to every strike so hits
     * pay History in proportion to the party.
     */
    private float partyScale = 1f;
    /**
     * Approach stride cap per tick. With a gain of 0.02 per tick he reaches it after eight ticks,
     * and a loss of 0.035 stops him from full pace in five.
     */
    static final double WALK = 0.15;
    static final double WALK_GAIN = 0.02;
    static final double WALK_LOSS = 0.035;
    /**
     * He must have slowed to this stride before he may plant and begin an art.
     */
    static final double SETTLED = 0.03;
    /**
     * Approach budget: at most 60 ticks of walking toward an art's reach before trying it from
     * where he stands.
     */
    static final int WALK_MOST = 60;
    static final float TURN_RATE = 10.0F;
    /**
     * Degrees his facing may differ from the target's bearing when an art is begun.
     */
    static final float FACING = 12.0F;
    private double walkSpeed;
    private int walked;

    public void partySize(int players) {
        this.partyScale = UsurperHistory.partyScale(players);
    }

    public float bank() { return this.bank; }

    public void line(String key) { speak(key); }

    private void speak(String key) {
        // Every call is tallied, even when the participant list is empty. The key is prefixed to
        // form the line's translation key.
        spokenLines.merge(key, 1, Integer::sum);
        if (TRACE) LOGGER.info("USURPER uuid={} line={}", m_20148_(), key);
        UnsettingSpeech.say(participants(), "unsetting.fantasyweapons.speaker.usurper",
                "usurper.fantasyweapons.line." + key, 16308088);
    }

    public boolean fighting() {
        return this.stage >= 0;
    }

    public int finaleAge() {
        // Ticks since the finale began, or -1 outside it.
        return this.stage == 2 ? this.f_19797_ - this.finaleFrom : -1;
    }

    /** Start the fight; only the first call does anything. */
    public void startFight() {
        // Runs once per entity: a second call does nothing, even after the finale. Any art is
        // finished and the whole fight state is reset before the stage switches to 1 and part one
        // is synced.
        if (m_9236_().f_46443_ || this.fightStarts > 0) return;
        this.fightStarts++;
        if (TRACE) LOGGER.info("USURPER uuid={} fightStarted={}", m_20148_(), this.fightStarts);
        finish();
        setDivinity(0.0F);
        setHover(Double.NaN);
        this.progress = 0.0F;
        this.bank = 0.0F;
        this.fought = 0;
        this.lastPhase = -1;
        this.stage = 1;
        this.gap = 20;
        this.enough = false;
        this.colossusLife = null;
        this.judgmentFrom = -1;
        this.f_19804_.m_135381_(FIGHT_PART, 1);
    }

    /** Rehearsal: push History forward to the start of the given part or phase. */
    public boolean skipTo(int part) {
        // Only works in the fight stage. Phase 0 of part one jumps to 0.25, part one jumps to 0.5
        // (fight() then starts the turn), and part three jumps to 1 (ENOUGH follows). Progress
        // only moves forward, and the bank is cleared.
        if (m_9236_().f_46443_ || this.stage != 1) return false;
        float to;
        if (fightPart() == 1 && part == 1 && phase() == 0) {
            to = PHASE_AT[0];
        } else if (fightPart() == 1 && part >= 2) {
            to = 0.5F;
        } else if (fightPart() == 3 && part >= 3) {
            to = 1.0F;
        } else {
            return false;
        }
        this.progress = Math.max(this.progress, to);
        this.bank = 0.0F;
        LOGGER.info("USURPER rehearsal: history pushed to {} (part {}, phase {})", to, fightPart(), phase());
        return true;
    }

    /** The centre of the participants, or a point in front of him if there are none. */
    private Vec3 players() {
        // Players at x 0 and x 10 give a centre at x 5. With no one present it returns a point 8
        // blocks along +z from him.
        List<? extends Player> present = participants();
        if (present.isEmpty()) {
            return m_20182_().m_82520_(0.0, 0.0, 8.0);
        }
        Vec3 sum = Vec3.f_82478_;
        for (Player player : present) {
            sum = sum.m_82549_(player.m_20182_());
        }
        return sum.m_82490_(1.0 / present.size());
    }

    private void scene(int kind) {
        UsurperScenePacket scene = new UsurperScenePacket(kind, m_20182_(), this.players());
        // With no participant supplier the scene goes to everyone within 128 blocks; otherwise
        // only to participants that are server players.
        if (this.participants == null) {
            ModMessages.sendToAllAround(scene, this.m_9236_().m_46472_(),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), 128.0);
        } else {
            for (Player candidate : this.participants()) {
                if (candidate instanceof ServerPlayer valid)
                    ModMessages.sendToPlayer(scene, valid);
            }
        }
    }

    /** The fight's server tick. */
    private void fight() {
        // The turn lasts until stageUntil, 104 ticks after it began. Then the judgment starts:
        // full divinity, hovering at his current height, a 314-tick stage, a fresh ColossusLife,
        // and JUDGMENT cast at the party's centre.
        if (this.stage == 4) {
            if (this.f_19797_ >= this.stageUntil) {
                finish();
                setDivinity(1.0F);
                setHover(m_20186_());
                this.stage = 3;
                this.stageUntil = this.f_19797_ + 314;
                this.judgmentFrom = m_9236_().m_46467_();
                this.colossusLife = new ColossusLife();
                begin(UsurperArt.JUDGMENT, players());
            }
            return;
        }
        if (this.stage == 3) {
            // stageUntil minus f_19797_ is the time left, so 314 minus it is the time elapsed: 100
            // ticks into the judgment passes 100. At the end he is grounded, part three is synced,
            // and GOD_SWEEP is queued as the opening art.
            this.colossusLife.bear(314 - (this.stageUntil - this.f_19797_));
            if (this.f_19797_ < this.stageUntil) return;
            this.colossusLife.fall();
            finish();
            this.stage = 1;
            this.gap = 20;
            setHover(Double.NaN);
            this.f_19804_.m_135381_(FIGHT_PART, 3);
            this.opening = UsurperArt.GOD_SWEEP;
            return;
        }
        if (this.stage == 2) {
            // After FINALE_TICKS the stage returns to -1 and m_146870_ is called; until then the
            // finale only moves him and speaks.
            if (this.f_19797_ >= this.stageUntil) {
                this.stage = -1;
                setHover(Double.NaN);
                m_146870_();
                return;
            }
            int into = this.f_19797_ - this.finaleFrom;
            // The rise uses the gentle hover at this tick's height. From FINALE_FALL on, dropTo
            // takes the next tick's height at full pull: at 375 he is sent to the height for 376.
            if (into >= FINALE_FALL) dropTo(this.finaleY + finaleHeight(into + 1)); // the fall
            else setHover(this.finaleY + finaleHeight(into)); // the rise
            // The farewell comes at finale tick 88, and the two name lines at 478 and 512.
            if (this.f_19797_ - this.finaleFrom == FINALE_JUDGE) speak("end");
            if (this.f_19797_ - this.finaleFrom == FINALE_NAME
                    || this.f_19797_ - this.finaleFrom == FINALE_NAME + 34) {
                UnsettingSpeech.say(participants(), "", "usurper.fantasyweapons.finale.name."
                        + (this.f_19797_ - this.finaleFrom == FINALE_NAME ? 0 : 1),
                        15985363, 44, true);
            }
            // Players carrying the thunder trident get their own answer.
            int spear = this.f_19797_ - this.finaleFrom - FINALE_JUDGE;
            // The answers come 46 and 98 ticks after the farewell, at finale ticks 134 and 186,
            // only to participants holding the trident in either hand.
            if (spear == 46 || spear == 98) for (Player swords : participants()) {
                if (!swords.m_21205_().m_150930_(MyMod.THUNDER_TRIDENT.get())
                        && !swords.m_21206_().m_150930_(MyMod.THUNDER_TRIDENT.get())) continue;
                UnsettingSpeech.say(List.of(swords), "unsetting.fantasyweapons.speaker.usurper",
                        "usurper.fantasyweapons.line.end.spear." + (spear == 46 ? 0 : 1),
                        16308088);
            }
            return;
        }
        // With no participant within 48 blocks and no soldier near, the tick ends here: no wear,
        // no art choice, History frozen.
        boolean near = partyNear();
        if (!near && armyNear() == null) return;

        // Part one holds at 50%; History moves only below it there.
        if (near && (this.fightPart() != 1 || collapse() < 0.5F)) this.fought++;
        // fought counts only with the party near, but wear runs whenever a soldier alone keeps the
        // fight going, passing near as false.
        if (this.fightPart() != 1 || collapse() < 0.5F) wear(near);
        float collapse = collapse();
        // Part one stops at exactly 0.5 with the bank emptied. The turn waits for any running art
        // to finish, returning each tick until it does, then opens part two with the TURN art.
        if (this.fightPart() == 1 && collapse >= 0.5F) {
            this.progress = 0.5F;
            this.bank = 0.0F;
            collapse = 0.5F;
            if (art() == UsurperArt.NONE) {
                finish();
                setHover(Double.NaN);
                this.stage = 4;
                this.stageUntil = this.f_19797_ + 104;
                this.f_19804_.m_135381_(FIGHT_PART, 2);
                begin(UsurperArt.TURN, players());
            }
            return;
        }
        // Divinity eases toward the phase's band.
        float toward = divinityOf(phase());
        // Divinity moves at most 0.012 per tick toward the phase's value: from 0 to 0.35 takes
        // about 30 ticks, and from 0.35 to 1 about 55. Differences within 0.005 are left alone.
        if (Math.abs(toward - divinity()) > 0.005F) setDivinity(divinity()
                + Math.signum(toward - divinity()) * Math.min(Math.abs(toward - divinity()), 0.012F));

        int now = phase();
        // lastPhase starts at -1, so the first pass resets the lines without the sound. Entering
        // phase 1 from 0 queues AWAKEN as the next art and drops any pending choice and chain.
        if (now != this.lastPhase) {
            if (this.lastPhase >= 0) m_9236_().m_5594_(null, m_20183_(),
                    SoundEvents.f_11739_,
                    SoundSource.HOSTILE, 2.0F, 0.5F + 0.25F * now);
            if (this.lastPhase == 0 && now == 1) {
                this.opening = UsurperArt.AWAKEN;
                this.pending = UsurperArt.NONE;
                this.combo = 0;
            }
            this.lastPhase = now;
            this.lineNo = 0;
            this.lineAt = this.f_19797_;
            if (TRACE) LOGGER.info("USURPER phase {} begins at history {}", now, collapse);
        }
        // Three lines per phase, LINE_GAP apart.
        if (this.lineNo < 3 && this.f_19797_ >= this.lineAt && collapse < 1.0F) {
            // lineAt is set to now on a phase change, so the first line plays at once and the next
            // two follow 300 and 600 ticks later. Lines stop at full History.
            speak(STAGES[this.lastPhase] + "." + this.lineNo);
            this.lineNo++;
            this.lineAt = this.f_19797_ + LINE_GAP;
        }
        // Full History: once ENOUGH has played, the finale begins.
        if (collapse >= 1.0F) {
            // At full History, ENOUGH plays first. The finale starts on the first idle tick after
            // it ends, once enough is already set.
            if (art() != UsurperArt.NONE) return;
            if (!this.enough) {
                this.enough = true;
                this.pending = UsurperArt.NONE;
                begin(UsurperArt.ENOUGH, players());
                return;
            }
            this.stage = 2;
            this.stageUntil = this.f_19797_ + FINALE_TICKS;
            this.finaleFrom = this.f_19797_;
            this.f_19804_.m_135381_(FIGHT_PART, 4);
            // The finale's height curve is measured from where he stands now, and hover keeps him
            // there until the rise takes over next tick.
            this.finaleY = m_20186_();
            setHover(this.finaleY);
            scene(1);
            sound(SoundEvents.f_11913_, 2.5F, 0.6F);
            sound(SoundEvents.f_11893_, 3.0F, 0.5F);
            if (m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123812_,
                        m_20185_(), m_20186_() + 0.3, m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                for (int k = 0; k < 32; k++) {
                    double a = Math.PI * 2 * k / 32;
                    level.m_8767_(ParticleTypes.f_123796_,
                            m_20185_() + Math.cos(a) * 2.5, m_20186_() + 0.2,
                            m_20189_() + Math.sin(a) * 2.5, 1, Math.cos(a) * 0.4, 0.05,
                            Math.sin(a) * 0.4, 0.3);
                }
            }
            return;
        }

        // While an art runs, the choice logic is skipped and stillSince is cleared, so idle time
        // is only measured while he stands ready.
        if (art() != UsurperArt.NONE) {
            this.stillSince = -1;
            return;
        }

        // The target is the nearest participant within 48 blocks who is not a bystander to
        // UnsettingWarSight.
        LivingEntity best = this.participants().stream()
                .filter(player -> player.m_20280_(this) <= 48 * 48
                        && !UnsettingWarSight.bystander(player))
                .min(Comparator.comparingDouble(player -> player.m_20280_(this)))
                .orElse(null);
        // A much nearer soldier takes precedence over the nearest player.
        LivingEntity observed = armyNear();
        // The comparison uses squared distances, so a soldier wins when it is less than half as
        // far: a soldier at 5 blocks against a player at 11 gives 100 against 121.
        if (observed != null && (best == null
                || observed.m_20280_(this) * 4.0 < best.m_20280_(this))) best = observed;
        // With no target he slows to a stop, and the gap still counts down.
        if (best == null) {
            this.stillSince = -1;
            settle();
            if (this.gap > 0) this.gap--;
            return;
        }
        double dist = best.m_20182_().m_82546_(m_20182_()).m_165924_();
        double dx = best.m_20185_() - m_20185_();
        double dz = best.m_20189_() - m_20189_();
        // A target due +z gives yaw 0, and one due +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

        // He turns at most 10 degrees a tick toward the target before anything else this tick, so
        // later steps see the turned facing.
        turnToward(yaw);
        // Walking back toward the ring's centre after failing near its edge.
        if (this.f_19797_ < this.inwardUntil && this.ring != null) {
            Vec3 answer = new Vec3(
                    this.ring.f_82479_, m_20186_(), this.ring.f_82481_);
            // While the inward walk still moves him, he keeps walking. A failed or finished stride
            // ends it at once.
            if (strideTo(answer)) {
                this.stillSince = -1;
                return;
            }
            this.inwardUntil = 0;
        }
        // During the gap, while still mostly man and with more than 4 ticks left, he circles a
        // target between 2.5 and 9 blocks away. Otherwise he decelerates in place.
        if (this.gap > 0) {
            this.gap--;
            if (divinity() < 0.2F && this.gap > 4 && dist > 2.5 && dist < 9)
                circle(best.m_20182_());
            else settle();
            return;
        }

        // Choose the next art once, then walk into its reach within the approach budget.
        if (this.pending == UsurperArt.NONE) {
            this.pending = this.opening != UsurperArt.NONE ? this.opening
                    : choose(dist, EnumSet.noneOf(UsurperArt.class));
            this.opening = UsurperArt.NONE;
            this.walked = 0;
        }
        // He walks while the target is outside the art's reach and the 60-tick budget lasts. A
        // stride that fails uses up the budget, so the art is tried from here.
        if (this.pending != UsurperArt.NONE && dist > closeEnough(this.pending) && this.walked < WALK_MOST) {
            this.walked++;
            if (strideTo(best.m_20182_())) {
                this.stillSince = -1;
                return;
            }
            this.walked = WALK_MOST;
        }
        if (this.walkSpeed > SETTLED) { // still decelerating: settle before planting.
            settle();
            this.stillSince = -1;
            return;
        }

        // He must face within 12 degrees of the target before planting; the turn above closes the
        // gap over the coming ticks.
        if (Math.abs(Mth.m_14177_(yaw - m_146908_())) > FACING) return;
        // stillSince marks when he first stood ready, and longestIdle keeps the longest such wait
        // seen.
        if (this.stillSince < 0) this.stillSince = this.f_19797_;
        this.longestIdle = Math.max(this.longestIdle, this.f_19797_ - this.stillSince);
        Set<UsurperArt> prepared = EnumSet.noneOf(UsurperArt.class);
        // Up to four arts are tried: the pending one first, then fresh rolls that exclude every
        // art already tried. A repeat or NONE ends the search. AWAKEN skips the path test. A start
        // sets a 14-tick gap and records the art and target, which ended uses for chaining.
        for (int attempt = 0; attempt < 4; attempt++) {
            UsurperArt candidate = attempt == 0 && this.pending != UsurperArt.NONE
                    ? this.pending : choose(dist, prepared);
            if (candidate == UsurperArt.NONE || !prepared.add(candidate)) break;
            UsurperChoreo.Cast cast = plan(candidate, best.m_20182_());
            if (candidate != UsurperArt.AWAKEN && !pathClear(cast)) {
                if (TRACE) LOGGER.info("USURPER {} at {} blocks: its path is not clear", candidate,
                        String.format("%.1f", dist));
                continue;
            }
            begin(cast);
            this.gap = ART_GAP;
            this.last = candidate;
            this.artTarget = best.m_20148_();
            this.blockedRounds = 0;
            this.stillSince = -1;
            if (TRACE) LOGGER.info("USURPER begins {} at {} blocks (history {}, phase {}, chain {})",
                    candidate, String.format("%.1f", dist), collapse(), phase(), this.combo);
            return;
        }
        // Every try was blocked. Within 9 blocks of the ring edge he walks inward for 26 ticks
        // with no gap. Elsewhere the blocked rounds are counted, and every third one tries unstick
        // and logs the outcome.
        this.pending = UsurperArt.NONE;
        this.gap = 10;
        // Near the ring's edge, walk inward before trying again.
        if (this.ring != null && Math.hypot(m_20185_() - this.ring.f_82479_,
                m_20189_() - this.ring.f_82481_) > this.ringRadius - 9) {
            this.inwardUntil = this.f_19797_ + 26;
            this.gap = 0;
            return;
        }
        // Every third blocked round, try to step free.
        this.blockedRounds++;
        if (this.blockedRounds % 3 == 0) {
            Vec3 at = m_20182_();
            boolean stepped = unstick(best.m_20182_());
            LOGGER.warn("USURPER could begin no art for {} rounds at {} (target {} blocks off): {}",
                    this.blockedRounds,
                    String.format("(%.2f, %.2f, %.2f)", at.f_82479_, at.f_82480_, at.f_82481_),
                    String.format("%.1f", dist),
                    stepped ? String.format("stepped to (%.2f, %.2f, %.2f)",
                            m_20185_(), m_20186_(), m_20189_()) : "nowhere free to step");
        }
    }

    /** The direction he last walked. */
    private Vec3 walkDir = Vec3.f_82478_;

    /** The art he is walking up to perform but has not yet begun. */
    private UsurperArt pending = UsurperArt.NONE;

    /** Distance walked since the last footstep sound. */
    private double strode;

    /** The distance within which an art may begin without walking closer. */
    static double closeEnough(UsurperArt art) {
        // Arts not listed return Double.MAX_VALUE, so no distance exceeds their reach and they
        // never trigger an approach walk.
        return switch (art) {
            case KINGS_BLADE -> 4.5;
            case KINGS_THRUST -> 6.0;
            case KINGS_SUNDER -> 9.0;
            case ROUT, ROYAL_GUARD -> 6.5;
            case VICTORY -> 8.0;
            case KINGS_MARCH, SUNDIAL, DESTINY -> 9.0;
            case SUN_PIERCE, JUDGMENT_FLURRY -> 12.0;
            case FALLING_SUN, SUNFALL3, UNFALLEN -> 13.0;
            case HEAVEN_PIERCE -> 14.0;
            case DESCENT -> 15.0;
            case GOD_SWEEP -> 16.0;
            case WING_RAIN -> 17.0;
            case CORONA -> 18.0;
            case NOON_VERDICT -> 20.0;
            case ENDLESS_DAY -> 22.0;
            case ROYAL_METEOR -> 24.0;
            default -> Double.MAX_VALUE;
        };
    }

    /** Turn toward {@code yaw} by at most {@link #TURN_RATE} degrees. */
    private boolean turnToward(float yaw) {
        // A wrapped difference under 0.5 degrees counts as facing and returns false. A 25-degree
        // difference turns 10 degrees this tick.
        float delta = Mth.m_14177_(yaw - m_146908_());
        if (Math.abs(delta) < 0.5F) return false;
        face(m_146908_() + Mth.m_14036_(delta, -10.0F, 10.0F));
        return true;
    }

    /** One stride toward {@code goal}, slowed when he is not facing it. */
    private boolean strideTo(Vec3 goal) {
        Vec3 want = goal.m_82546_(m_20182_()).m_82542_(1, 0, 1);
        // Within 0.01 blocks of the goal there is nothing to walk, and false ends the walk as
        // arrived.
        if (want.m_82556_() < 1.0E-4) return false;
        this.walkDir = want.m_82541_();
        // need is how far, in degrees, his facing is from the walk direction. The stride is scaled
        // by its cosine, capped at 90: 60 degrees off walks at half pace, and 90 or more gives
        // zero, which step treats as done.
        float need = Math.abs(Mth.m_14177_((float) Math.toDegrees(Math.atan2(
                -this.walkDir.f_82479_, this.walkDir.f_82481_)) - m_146908_()));
        this.walkSpeed = Math.min(WALK, this.walkSpeed + WALK_GAIN);
        // More than 45 degrees off still counts as walking even if the step failed, so a sharp
        // turn does not end an approach.
        return step(this.walkDir, this.walkSpeed
                * Math.max(0, Math.cos(Math.toRadians(Math.min(need, 90F))))) || need > 45.0F;
    }

    /** 1 or -1; the circling direction, flipped at random or when a wall is hit. */
    private int circling = 1;
    /**
     * Stride cap while circling, half the approach pace.
     */
    static final double CIRCLE = 0.075;

    /** Follow-ups taken in the current chain. */
    private int combo;

    private void circle(Vec3 around) {
        // Within 0.01 blocks of the centre there is no tangent, so he only decelerates.
        Vec3 toward = around.m_82546_(m_20182_()).m_82542_(1, 0, 1);
        if (toward.m_82556_() < 1.0E-4) {
            settle();
            return;
        }
        Vec3 toFoe = toward.m_82541_();
        // Tangent, drifting in when far and out when close.
        double drift = toward.m_82553_() > 6.0 ? 0.35
                : toward.m_82553_() < 3.5 ? -0.35 : 0;
        Vec3 strafe = new Vec3(-toFoe.f_82481_, 0, toFoe.f_82479_)
                .m_82490_(this.circling).m_82549_(toFoe.m_82490_(drift)).m_82541_();
        // Each tick has a 1 in 90 chance to reverse direction, and a blocked step reverses it as
        // well.
        if (this.m_217043_().m_188503_(90) == 0) this.circling = -this.circling;
        this.walkDir = strafe;
        this.walkSpeed = Math.min(CIRCLE, this.walkSpeed + WALK_GAIN);
        if (!step(strafe, this.walkSpeed)) this.circling = -this.circling; // the wall decides
    }

    private void settle() {
        // He decelerates along the last walk direction. A blocked step here sets speed to zero and
        // he stops.
        this.walkSpeed = Math.max(0, this.walkSpeed - WALK_LOSS);
        if (this.walkSpeed > 0) step(this.walkDir, this.walkSpeed);
    }

    /**
     * Move horizontally, then stand on the floor found below the new spot. Refuses steps up more
     * than about a block, drops of more than 1.2 blocks, and collisions.
     */
    private boolean step(Vec3 direction, double stride) {
        // Strides under 0.001 count as success without moving, which is how zero-speed strides
        // from strideTo pass.
        if (stride < 1.0E-3) return true;
        Vec3 direct = m_20182_().m_82549_(direction.m_82490_(stride));
        // The floor is searched from 1.1 above to 12.9 below the new spot. A rise over 1.05 or a
        // drop over 1.2 is refused: at y 64, a floor at 65 is allowed and one at 62.7 is not.
        double base = floor(direct.m_82520_(0, -0.9, 0), Double.NaN);
        if (!Double.isFinite(base) || base - m_20186_() > 1.05
                || m_20186_() - base > 1.2) {
            this.walkSpeed = 0;
            return false;
        }
        Vec3 next = new Vec3(direct.f_82479_, base, direct.f_82481_);
        // The probe box is tested at the new spot before he moves; a refusal also zeroes his
        // speed.
        if (!m_9236_().m_45756_(this, probeBox().m_82383_(next.m_82546_(m_20182_())).m_82406_(0.01))) {
            this.walkSpeed = 0;
            return false;
        }
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        // Footsteps every scaled pace, only while he is still a man.
        this.strode += stride;
        // Footstep spacing grows with his scale, and the remainder carries over, so steps stay
        // even across ticks.
        double pace = 0.75 * UsurperKinematics.scale(this.divinity());
        if (this.strode >= pace) {
            this.strode -= pace;
            if (this.divinity() < 0.2F) m_9236_().m_5594_(null, m_20183_(), UsurperSounds.STEP.get(),
                    SoundSource.HOSTILE, 0.8F, 0.85F + 0.1F * this.m_217043_().m_188501_());
        }
        return true;
    }

    // ---- choreography ------------------------------------------------------

    /** Chance per phase that a landed art chains into a follow-up. */
    private static final double[] CHAIN = {0.55, 0.6, 0.65};
    private static final int AFTER_RUN = 8;
    /**
     * Poise built by accepted hits, clashes and blocks, drained by 0.12 each fight tick. At 30 it
     * may stagger him.
     */
    private float poise;
    /**
     * The f_19797_ tick before which no new stagger may start: 280 ticks after the last.
     */
    private int staggerReadyAt;
    static final float POISE_BREAK = 30.0F;
    static final float POISE_DRAIN = 0.12F;
    static final int STAGGER_REST = 280;
    /**
     * The larger per-hit cap used while STAGGER's open band runs.
     */
    static final float HIT_CAP_OPEN = 18.0F;

    /** The follow-up table: after an art ends, which arts may follow it. */
    private static UsurperArt[] follows(UsurperArt from) {
        // Follow-ups listed here are still filtered by phase and reach in ended, so an entry from
        // another phase never chains.
        return switch (from) {
            case KINGS_BLADE -> new UsurperArt[] {UsurperArt.KINGS_THRUST};
            case KINGS_THRUST -> new UsurperArt[] {UsurperArt.KINGS_BLADE};
            case ROUT -> new UsurperArt[] {UsurperArt.KINGS_MARCH, UsurperArt.VICTORY};
            case VICTORY -> new UsurperArt[] {UsurperArt.ROUT, UsurperArt.SUN_PIERCE, UsurperArt.DESTINY};
            case KINGS_MARCH -> new UsurperArt[] {UsurperArt.VICTORY, UsurperArt.ROUT};
            case DESTINY -> new UsurperArt[] {UsurperArt.VICTORY};
            case SUN_PIERCE, FALLING_SUN, ROYAL_METEOR -> new UsurperArt[] {UsurperArt.VICTORY, UsurperArt.ROUT};
            case JUDGMENT_FLURRY -> new UsurperArt[] {UsurperArt.DESCENT, UsurperArt.GOD_SWEEP};
            case UNFALLEN -> new UsurperArt[] {UsurperArt.DESTINY, UsurperArt.VICTORY};
            case HEAVEN_PIERCE, DESCENT -> new UsurperArt[] {UsurperArt.JUDGMENT_FLURRY};
            case GOD_SWEEP -> new UsurperArt[] {UsurperArt.HEAVEN_PIERCE};
            case CORONA -> new UsurperArt[] {UsurperArt.UNFALLEN};
            case NOON_VERDICT -> new UsurperArt[] {UsurperArt.KINGS_MARCH};
            default -> new UsurperArt[] {};
        };
    }

    /** Whether an art belongs to a phase; a few arts are shared by the first two. */
    private static boolean ofPhase(UsurperArt art, int phase) {
        // The spear row belongs to both phase 0 and phase 1. Phase 2's set shares nothing with the
        // first two.
        boolean spearRow = art == UsurperArt.VICTORY || art == UsurperArt.FALLING_SUN
                || art == UsurperArt.ROYAL_METEOR || art == UsurperArt.ROYAL_GUARD;
        return switch (phase) {
            case 0 -> spearRow || art == UsurperArt.KINGS_MARCH || art == UsurperArt.ROUT
                    || art == UsurperArt.SUN_PIERCE || art == UsurperArt.NOON_VERDICT
                    || art == UsurperArt.KINGS_BLADE || art == UsurperArt.KINGS_THRUST
                    || art == UsurperArt.KINGS_SUNDER;
            case 1 -> spearRow || art == UsurperArt.CORONA || art == UsurperArt.UNFALLEN
                    || art == UsurperArt.SUNDIAL || art == UsurperArt.SUNFALL3
                    || art == UsurperArt.DESTINY;
            default -> art == UsurperArt.HEAVEN_PIERCE || art == UsurperArt.DESCENT
                    || art == UsurperArt.JUDGMENT_FLURRY || art == UsurperArt.WING_RAIN
                    || art == UsurperArt.GOD_SWEEP;
        };
    }

    /**
     * An art ended. Roll whether to chain a follow-up already in reach; otherwise the regular gap
     * starts and the chain resets.
     */
    private void ended(UsurperArt finished) {
        // Outside the fight stage, and after a stagger, the awakening, the turn or ENOUGH, no
        // chain follows and the chain count resets.
        if (this.stage != 1 || finished == UsurperArt.STAGGER || finished == UsurperArt.AWAKEN
                || finished == UsurperArt.TURN || finished == UsurperArt.ENOUGH) {
            this.combo = 0;
            return;
        }
        int phase = phase();
        // The follow-up aims at the same entity as the art that ended, looked up by UUID, and only
        // while it is alive.
        LivingEntity foe = this.artTarget != null && m_9236_() instanceof ServerLevel level
                && level.m_8791_(this.artTarget) instanceof LivingEntity living
                && living.m_6084_() ? living : null;
        // At most two follow-ups per chain, none while an opening is queued, and the roll must
        // fall under the phase's chance: 0.6 in phase 1.
        if (foe != null && this.combo < 2 && this.opening == UsurperArt.NONE
                && this.m_217043_().m_188500_() < CHAIN[phase]) {
            double dist = foe.m_20182_().m_82546_(m_20182_()).m_165924_();
            List<UsurperArt> candidates = new ArrayList<>();
            for (UsurperArt art : follows(finished))
                if (ofPhase(art, phase) && dist <= closeEnough(art)) candidates.add(art);
            if (!candidates.isEmpty()) {
                // Already in reach: no approach walk.
                this.pending = candidates.get(this.m_217043_().m_188503_(candidates.size()));
                this.walked = WALK_MOST;
                this.gap = 3;
                this.combo++;
                return;
            }
        }
        // The normal gap is 14 ticks, or 22 after a chain, before the chain count resets.
        this.gap = ART_GAP + (this.combo > 0 ? 8 : 0);
        this.combo = 0;
    }

    /** Whether a poise break may stagger him now: idle, or past the strike of a striking art. */
    private boolean staggerable() {
        // Only in the fight stage. The guard and riposte, and arts with no strike windows, are
        // never broken; other arts can be broken once art time passes hitTo by 6: with hitTo 30,
        // from 36 on.
        if (this.stage != 1) return false;
        UsurperArt doing = art();
        if (doing == UsurperArt.NONE) return true;
        if (doing == UsurperArt.ROYAL_GUARD || doing == UsurperArt.GUARD_RIPOSTE
                || doing.windows.length == 0) return false;
        return this.artTime(0) > doing.hitTo + 6;
    }

    private void stagger(LivingEntity entity) {
        // The art is finished without calling ended, so no chain follows a stagger. Poise resets
        // and the 280-tick rest begins.
        finish();
        this.poise = 0.0F;
        this.staggerReadyAt = this.f_19797_ + STAGGER_REST;
        this.combo = 0;
        begin(UsurperArt.STAGGER, entity.m_20182_());
        this.gap = ART_GAP;
        if (TRACE) LOGGER.info("USURPER staggers (history {}, by {})", collapse(), entity.m_7755_().getString());
    }

    void sparks(Vec3 at, int count) {
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, count, 0.3, 0.3, 0.3, 0.12);
            level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, count, 0.4, 0.4, 0.4, 0.3);
        }
    }

    /**
     * f_19797_ tick at which he first stood ready to plant an art, or -1.
     */
    private int stillSince = -1;
    private int longestIdle;
    /**
     * Rounds in a row in which no art could begin; reset when one does.
     */
    private int blockedRounds;

    public int longestIdle() {
        return this.longestIdle;
    }

    /**
     * Step to the nearest free standing spot within three blocks, preferring spots toward
     * {@code toward} and on level ground.
     */
    private boolean unstick(Vec3 toward) {
        // Rings from 0.5 to 3 blocks in half-block steps, each with 12 bearings. For each bearing,
        // lifts from 0 to 1.5 are tried until one has a floor within 1.6 below and a clear
        // standing box; only that lift is kept.
        Vec3 from = m_20182_();
        Vec3 flat = toward.m_82546_(from).m_82542_(1.0, 0.0, 1.0);
        Vec3 heading = flat.m_82556_() < 0.0001 ? Vec3.f_82478_ : flat.m_82541_();
        Vec3 bestSpot = null;
        double bestCost = Double.MAX_VALUE;
        for (double radius = 0.5; radius <= 3.01; radius += 0.5) {
            for (int k = 0; k < 12; k++) {
                double angle = Math.PI * 2 * k / 12.0;
                Vec3 offset = new Vec3(Math.sin(angle) * radius, 0.0, Math.cos(angle) * radius);
                for (double lift = 0.0; lift <= 1.51; lift += 0.25) {
                    Vec3 probe = from.m_82549_(offset).m_82520_(0.0, lift, 0.0);
                    double ground = floor(probe.m_82520_(0.0, -1.5, 0.0), Double.NaN);
                    if (Double.isFinite(ground) && !(probe.f_82480_ - ground > 1.6)) {
                        Vec3 spot = new Vec3(probe.f_82479_, ground, probe.f_82481_);
                        if (m_9236_().m_45756_(this, movementBox().m_82383_(spot.m_82546_(from)).m_82406_(0.01))) {
                            // The offset is not normalised, so the pull toward the target grows
                            // with the ring: 1 block toward it costs 0.6, while 0.5 blocks
                            // straight away costs 0.7. Height changes add 0.2 per block.
                            double cost = radius - 0.4 * offset.m_82526_(heading)
                                    + 0.2 * Math.abs(ground - from.f_82480_);
                            if (cost < bestCost) {
                                bestCost = cost;
                                bestSpot = spot;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // A best spot closer than 0.001 blocks is no move, so it reports false.
        if (bestSpot != null && !(bestSpot.m_82557_(from) < 1e-06)) {
            m_6034_(bestSpot.f_82479_, bestSpot.f_82480_, bestSpot.f_82481_);
            m_20256_(Vec3.f_82478_);
            return true;
        }
        return false;
    }

    /**
     * The art last begun from fight(); choose never offers it again right away.
     */
    private UsurperArt last = UsurperArt.NONE;
    /**
     * An art forced as the next choice, taking precedence over the roll; set for AWAKEN and
     * GOD_SWEEP.
     */
    private UsurperArt opening = UsurperArt.NONE;
    /**
     * UUID of the target when the last art began; ended looks it up to chain.
     */
    private UUID artTarget;

    UUID artTarget() {
        return this.artTarget;
    }

    private static final float[] TINT = {1.0F, 0.66F, 0.28F};
    private static final float[] STEEL = {0.78F, 0.84F, 0.95F};

    @Override
    public float[] tint() {
        // STEEL while mostly man, below 0.2 divinity, and TINT from there on, the same threshold
        // that lit() uses.
        return this.divinity() < 0.2F ? STEEL : TINT;
    }

    @Override
    public boolean lit() { return this.divinity() >= 0.2F; }

    @Override
    public boolean ownStrokes() { return true; }

    /**
     * Pick the next art by weighted roll over the phase's arts, weighted by distance. The previous
     * art and the excluded ones are never offered; fallbacks apply if nothing is left.
     */
    private UsurperArt choose(double dist, Set<UsurperArt> excluded) {
        List<UsurperArt> pick = new ArrayList<>();
        List<Double> weight = new ArrayList<>();
        BiConsumer<UsurperArt, Double> offer = (art, w) -> {
            // Never the same art twice running.
            if (art != this.last && w > 0 && !excluded.contains(art)) {
                pick.add(art);
                weight.add(w);
            }
        };
        int phase = phase();
        // At 5 blocks in phase 0 with nothing excluded the weights sum to 12.35: FALLING_SUN's
        // zero is dropped, and KINGS_BLADE's 2.2 gives it about an 18% chance.
        if (phase == 0) {
            offer.accept(UsurperArt.KINGS_BLADE, dist < 9.0 ? 2.2 : 0.6);
            offer.accept(UsurperArt.KINGS_THRUST,
                    dist > 3 && dist < 9.0 ? 2.0 : 0.5);
            offer.accept(UsurperArt.KINGS_SUNDER,
                    dist > 4 && dist < 12.0 ? 1.3 : 0.2);
            offer.accept(UsurperArt.KINGS_MARCH, dist < 12.0 ? 1.5 : 0.3);
            offer.accept(UsurperArt.ROUT, dist < 8.0 ? 1.4 : 0.2);
            offer.accept(UsurperArt.SUN_PIERCE, dist > 5 && dist < 15.0 ? 1.3 : 0.3);
            offer.accept(UsurperArt.NOON_VERDICT, dist > 4 ? 1.0 : 0.4);
        }
        if (phase < 2) offer.accept(UsurperArt.VICTORY, dist < 9.0 ? 1.6 : 0.5);
        if (phase < 2) {
            offer.accept(UsurperArt.FALLING_SUN, dist > 5 ? 0.9 : 0);
            offer.accept(UsurperArt.ROYAL_METEOR, dist > 6 ? 0.8 : 0.25);
            offer.accept(UsurperArt.ROYAL_GUARD, dist < 10 ? 0.8 : 0.2);
        }
        if (phase == 2) {
            offer.accept(UsurperArt.HEAVEN_PIERCE, dist > 4 ? 1.6 : 0.5);
            offer.accept(UsurperArt.DESCENT, 1.3);
            offer.accept(UsurperArt.JUDGMENT_FLURRY, dist < 13 ? 1.6 : 0.4);
            offer.accept(UsurperArt.WING_RAIN, 1.1);
            offer.accept(UsurperArt.GOD_SWEEP, dist < 18 ? 1.0 : 0.3);
        }
        if (phase == 1) {
            offer.accept(UsurperArt.CORONA, dist > 6 && dist < 22.0 ? 1.4 : 0);
            offer.accept(UsurperArt.UNFALLEN, dist > 4 ? 1.3 : 0.4);
            offer.accept(UsurperArt.SUNDIAL, dist < 11 ? 1.0 : 0);
            offer.accept(UsurperArt.SUNFALL3, dist > 4 ? 1.0 : 0.4);
            offer.accept(UsurperArt.DESTINY, dist < 12 ? 1.2 : 0.3);
        }
        if (phase >= 1) {
            offer.accept(UsurperArt.ENDLESS_DAY, phase == 2 ? 0.8 : 0.7);
        }
        // The fallbacks ignore last and weight, and take the first art not excluded. NONE comes
        // back only when all of them have been tried.
        if (pick.isEmpty()) {
            // Fallbacks if every weighted pick was knocked out.
            for (UsurperArt art : phase == 2
                    ? new UsurperArt[] {dist > 6.5 ? UsurperArt.DESCENT : UsurperArt.JUDGMENT_FLURRY,
                            UsurperArt.JUDGMENT_FLURRY, UsurperArt.DESCENT}
                    : new UsurperArt[] {dist > 6.5 ? UsurperArt.FALLING_SUN : UsurperArt.VICTORY,
                            UsurperArt.VICTORY, UsurperArt.FALLING_SUN}) {
                if (!excluded.contains(art)) return art;
            }
            return UsurperArt.NONE;
        }

        double total = 0;
        for (double w : weight) total += w;
        // The roll falls in [0, total); subtracting weights in order finds its slot. The final
        // return guards against rounding leaving the roll just above zero.
        double roll = this.m_217043_().m_188500_() * total;
        for (int i = 0; i < pick.size(); i++) {
            roll -= weight.get(i);
            if (roll <= 0) return pick.get(i);
        }
        return pick.get(pick.size() - 1);
    }

    // ---- combat ------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Untouchable through the turn, the judgment and the finale.
        if (!m_9236_().f_46443_ && (this.stage == 3 || this.stage == 2 || this.stage == 4)) return false;
        // A blow on his raised guard is answered with a riposte.
        if (!m_9236_().f_46443_ && this.art() == UsurperArt.ROYAL_GUARD
                && ArtRoyalGuard.Guard.guarding(this.artTime(0))
                && source.m_7639_() instanceof LivingEntity ambusher
                && ambusher != this && ambusher.m_6084_()) {
            // The guard is dropped at once and the riposte aims at where the attacker stands; the
            // blow itself is refused.
            finish();
            begin(UsurperArt.GUARD_RIPOSTE, ambusher.m_20182_());
            if (TRACE) LOGGER.info("USURPER guard struck by {}: riposte", ambusher.m_7755_().getString());
            return false;
        }
        // A direct player blow on one of his beats clashes instead of landing.
        if (!m_9236_().f_46443_ && source.m_7640_() instanceof Player attacker && clashes(attacker)) {
            // A clash refuses the blow and knocks his art back through rebound.
            clash(attacker);
            return false;
        }
        // On the client, and on the server outside the fight stage, damage takes the normal path
        // with no History.
        if (m_9236_().f_46443_ || this.stage != 1) return super.m_6469_(source, amount);
        // NaN, infinite, zero and negative amounts are refused before anything is recorded.
        if (!Float.isFinite(amount) || amount <= 0.0F) return false;

        // Each invocation gets its own receipt, so nested hurts cannot overwrite it.
        Receipt outer = this.receipt;
        Receipt receipt = new Receipt();
        this.receipt = receipt;
        boolean done;
        try {
            done = super.m_6469_(source, amount);
        } finally {
            this.receipt = outer;
        }

        // A hit counts only when the superclass accepted it and health actually dropped. A blow
        // the superclass took without lowering health earns no History or poise.
        boolean accepted = done && receipt.accepted;
        if (accepted) {
            boolean staggerBand = art() == UsurperArt.STAGGER && ArtStagger.open(artTime(0));
            // Inside STAGGER's open band a single hit may carry up to 18 rather than 12, so
            // staggering him is the way to bank History faster.
            this.bank = UsurperHistory.strike(this.progress, this.bank, amount,
                    staggerBand ? HIT_CAP_OPEN : HIT_CAP,
                    edge(true), this.partyScale);
            this.poise += Math.min(amount, POISE_CAP);
            // A stagger needs 30 poise, the rest period over, a staggerable moment, and a living
            // attacker other than himself.
            if (this.poise >= POISE_BREAK && this.f_19797_ >= this.staggerReadyAt && staggerable() && source.m_7639_() instanceof LivingEntity attacker
                    && attacker != this) this.stagger(attacker);
            this.acceptedHits++;
            // Accepted hits are tallied by the source's m_19385_ key.
            this.acceptedSources.merge(source.m_19385_(), 1, Integer::sum);
            if (TRACE) LOGGER.info("USURPER uuid={} acceptedHit={} source={} history={}",
                    m_20148_(), this.acceptedHits, source.m_19385_(), collapse());
        }
        return accepted;
    }

    /** Records whether a hit actually took health, then heals him back to full. */
    @Override
    protected void m_6475_(DamageSource source, float amount) {
        Receipt receipt = this.receipt;
        // Health is measured with m_6103_ added on both sides of the call, so a loss from either
        // counts. With a receipt set, health is then restored to m_21233_; outside the fight path
        // health really drops.
        float before = m_21223_() + m_6103_();
        super.m_6475_(source, amount);
        if (receipt != null) {
            receipt.accepted |= m_21223_() + m_6103_() < before;
            m_21153_(m_21233_());
        }
    }

    /** Whether the hit in progress actually took health. */
    private static final class Receipt {
        /**
         * Set by m_6475_ when a hit lowered health; read once the outer hurt call returns.
         */
        boolean accepted;
    }

    public int acceptedHits() { return this.acceptedHits; }
    public int fightStarts() { return this.fightStarts; }
    public int acceptedSource(String source) { return this.acceptedSources.getOrDefault(source, 0); }
    /**
     * An immutable snapshot, so callers neither see later lines nor change the tally.
     */
    public Map<String, Integer> spokenLines() { return Map.copyOf(this.spokenLines); }
    /** Ticks fought with the party near. */
    public int historyTicks() { return this.fought; }

    public void participants(Supplier<? extends List<? extends Player>> participants) {
        this.participants = participants;
    }

    /** The living, non-spectating participants in his level; players within 64 blocks if unset. */
    public List<? extends Player> participants() {
        // Without a supplier, players inside his box grown by 64 are taken. Either way the list
        // keeps only those in his level, alive and not spectating.
        List<? extends Player> entered = this.participants == null
                ? this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82400_(64), p -> true)
                : this.participants.get();
        return entered.stream()
                .filter(p -> p.m_9236_() == this.m_9236_()
                        && p.m_6084_() && !p.m_5833_()).toList();
    }

    /**
     * The finally keeps the parts in step with the body even when tickBody returns early or
     * throws; once he is dead they are left where they are.
     */
    @Override
    public void m_8119_() {
        try {
            tickBody();
        } finally {
            if (m_6084_()) {
                updateHitboxes();
            }
        }
    }

    private void tickBody() {
        // The order matters: fight() may finish or begin an art before the stepping below, so a
        // new cast plays from this tick, and syncHistory runs after fight so clients see this
        // tick's History.
        super.m_8119_();
        if (m_9236_().f_46443_) {
            // Clients only animate the gait; stages, arts and damage run on the server.
            gait();
            return;
        }
        if (!m_6084_()) {
            return;
        }
        if (this.stage >= 0) {
            fight();
        }
        if (this.stage != 1) {
            this.stillSince = -1;
        }
        if (this.stage == 1 || this.stage == 3 || this.stage == 4) {
            keepOnFloor();
        }
        if (this.stage == 1) {
            this.poise = Math.max(0.0F, this.poise - POISE_DRAIN);
        }
        if (this.stage >= 0) {
            syncHistory();
        }
        if (art() == UsurperArt.NONE) {
            stand();
            return;
        }
        // Art time is truncated to whole ticks. A negative value means the cast's start is still
        // ahead, so nothing is stepped yet.
        int tick = (int) artTime(0.0F);
        if (tick < 0) {
            return;
        }
        long start = castStart();
        UsurperArt art = art();
        // A new start tick or art resets the stepped counter, so each cast is stepped from its own
        // tick 0.
        if (start != this.steppedStart || art != this.steppedArt) {
            this.steppedStart = start;
            this.steppedArt = art;
            this.stepped = -1;
        }
        // Catch up on missed art ticks, at most the last few.
        for (int at = Math.max(this.stepped + 1, tick - 3); at <= tick; at++) {
            this.stepped = at;
            artStep(cast(), at);
            if (art() != art || castStart() != start) {
                break;
            }
        }
    }

    /**
     * The last art tick stepped; steppedStart and steppedArt say which cast it belongs to.
     */
    private int stepped = -1;
    private long steppedStart = Long.MIN_VALUE;
    private UsurperArt steppedArt = UsurperArt.NONE;
    public static final String LAMP_TAG = "fw_ithel_lamp";
    /**
     * Whether the lamp line has been spoken; it is spoken at most once for this entity.
     */
    private boolean veilSaid;
    static final float NOON_DAMAGE = 30.0F;
    static final float GUARD_BREAK = 10.0F;
    /**
     * Poise added by a clash and by a shield rebound: two clashes give 28, and one more block
     * reaches 35, past the break.
     */
    static final float CLASH_POISE = 14.0F;
    static final float BLOCK_POISE = 7.0F;

    /** One tick of the running art: move to the frame, strike, and play its cues. */
    private void artStep(UsurperChoreo.Cast cast, int tick) {
        // Ticks past the end are clamped to the final frame.
        UsurperFrame frame = UsurperChoreo.frame(cast, Math.min(tick, cast.length()), m_9236_().m_46467_());
        UsurperScript script = art().script();
        // A blocked move ends most arts on the spot, with no chain and a gap of at most 6. TURN,
        // STAGGER and AWAKEN stay where they are and play on.
        if (clearMove(frame.root())) {
            m_6034_(frame.root().f_82479_, frame.root().f_82480_, frame.root().f_82481_);
        } else if (art() != UsurperArt.TURN && art() != UsurperArt.STAGGER && art() != UsurperArt.AWAKEN) {
            if (TRACE) LOGGER.info("USURPER {} stopped by a wall at tick {}", art(), tick);
            finish();
            this.gap = Math.min(this.gap, 6);
            return;
        }
        m_20256_(Vec3.f_82478_);
        face(frame.yaw());
        // The script gets the final tick here, because the early return below skips its regular
        // call.
        if (script != null && tick >= cast.length()) {
            script.tick(this, cast, tick, frame);
        }
        // finish runs before ended, so the follow-up chooser sees no running art.
        if (tick >= cast.length()) {
            UsurperArt done = art();
            finish();
            ended(done);
            return;
        }
        // A change of window, including leaving one for -1, clears the struck set, so each target
        // is hit at most once per window.
        int current = art().window(tick);
        if (current != this.window) {
            this.struck.clear();
            this.window = current;
        }
        if (this.window >= 0) {
            // CORONA's first window is a blade stroke; later windows test the wheel. SUNDIAL
            // always tests the dial hand.
            if (art() == UsurperArt.CORONA && this.window > 0) {
                wheel(cast, tick);
            } else if (art() == UsurperArt.SUNDIAL) {
                dial(cast, tick);
            } else {
                strike(cast, tick, frame);
            }
        }
        if (script != null) {
            script.tick(this, cast, tick, frame);
        }
        if (art() == UsurperArt.UNFALLEN) {
            for (int at : UsurperChoreo.BLINK_AT) {
                if (tick == at) {
                    sound(SoundEvents.f_11852_, 1.2F, 0.55F);
                }
            }
            // At tick 62 of UNFALLEN, foes near a point 2.2 blocks ahead take 6 if their box,
            // grown by 0.4, meets a 1.6 by 1.5 box around that point.
            if (tick == 62) {
                sound(SoundEvents.f_11668_, 1.4F, 0.5F);
                Vec3 ahead = m_20182_().m_82549_(Vec3.m_82498_(0.0F, m_146908_()).m_82490_(2.2));
                for (LivingEntity entity : m_9236_()
                        .m_6443_(LivingEntity.class, new AABB(ahead, ahead).m_82377_(2.2, 2.0, 2.2), this::foe)) {
                    if (entity.m_20191_().m_82400_(0.4).m_82381_(new AABB(ahead, ahead).m_82377_(1.6, 1.5, 1.6))) {
                        damage(entity, 6.0F);
                    }
                }
            }
        }
        if (art() == UsurperArt.SUNDIAL) {
            if (tick == 16) {
                sound(SoundEvents.f_11668_, 1.6F, 0.45F);
            }
            if (tick == 22) {
                sound(SoundEvents.f_11699_, 2.0F, 0.6F);
            }
            // Ticks chime every 5 from 27 through 77.
            if (tick > 22 && tick < 82 && (tick - 22) % 5 == 0) {
                sound(SoundEvents.f_12215_.m_203334_(), 1.0F, 0.7F);
            }
            if (tick == 82) {
                sound(SoundEvents.f_11739_, 2.0F, 0.6F);
            }
            if (tick == 96) {
                sound(SoundEvents.f_11699_, 3.0F, 0.5F);
                sound(SoundEvents.f_11913_, 1.6F, 0.8F);
            }
        }
        if (art() == UsurperArt.CORONA && tick == 28) {
            sound(SoundEvents.f_12520_, 2.0F, 0.5F);
        }
        if (art() == UsurperArt.FALLING_SUN && tick == 44) {
            landing(cast.anchor());
        }
        if (art() == UsurperArt.DESTINY) {
            if (tick == 8) {
                sound(SoundEvents.f_11736_, 2.0F, 0.6F);
            }
            if (tick == 82) {
                cleave(cast);
            }
        }
        if (art() == UsurperArt.ENDLESS_DAY) {
            if (tick == 24) {
                sound(SoundEvents.f_11739_, 3.0F, 0.5F);
            }
            // Chimes fall every 20 ticks before tick 70 (30 and 50) and every 10 after (70, 80,
            // 90), rising in pitch: at 90 the pitch is 1.04.
            if (tick >= 30 && tick < 100 && (tick - 30) % (tick < 70 ? 20 : 10) == 0) {
                sound(SoundEvents.f_11700_, 3.0F, 0.5F + 0.006F * tick);
            }
            if (tick == 70) {
                sound(SoundEvents.f_11737_, 3.0F, 0.5F);
            }
            if (tick == 100) {
                noonfall(cast);
            }
        }
        if (art() == UsurperArt.SUNFALL3) {
            for (int dive = 0; dive < 3; dive++) {
                if (tick == UsurperChoreo.TRIPLE_LAND[dive]) {
                    landing(UsurperChoreo.tripleDive(cast, dive).anchor());
                }
            }
        }
        // Scripted bodies sound footfalls from their foot channels; other arts sound on their
        // listed beats, lower on beat 52.
        if (script != null && script.body() != null) {
            footfalls(script.body(), tick);
        } else {
            for (int beat : art().beats) {
                if (tick == beat) {
                    sound(SoundEvents.f_12317_, 1.5F, tick == 52 ? 0.5F : 0.7F);
                }
            }
        }
    }

    /** A footstep whenever a foot channel of the scripted body comes down through 0.4. */
    private void footfalls(double[][] body, int tick) {
        double[] before = UsurperBody.sample(body, tick - 1);
        double[] now = UsurperBody.sample(body, tick);
        // A footstep sounds when channel 24 or 28 crosses from above 0.4 to 0.4 or below between
        // the last tick and this one.
        for (int foot : new int[]{24, 28}) {
            if (before[foot] > 0.4 && now[foot] <= 0.4) {
                m_9236_().m_5594_(null, m_20183_(), UsurperSounds.STEP.get(), SoundSource.HOSTILE, 1.1F,
                        0.85F + 0.1F * m_217043_().m_188501_());
            }
        }
    }

    /** The blade's sweep between the previous frame and this one. */
    private void strike(UsurperChoreo.Cast cast, int tick, UsurperFrame frame) {
        // Weapon 2 is taken from the previous tick's frame and this one, so the test covers the
        // whole arc between them.
        ProtoChoreo.Weapon from = UsurperChoreo.frame(cast, tick - 1, m_9236_().m_46467_() - 1L).view().weapons()[2];
        ProtoChoreo.Weapon to = frame.view().weapons()[2];
        // The broad box covers both grips and the edge points at five steps from the old pose to
        // the new, grown by 0.5 for the entity query.
        AABB reach = new AABB(from.grip(), to.grip());
        for (int k = 0; k <= 4; k++) {
            for (Vec3 point : ProtoChoreo.edge(2, from.lerp(to, k / 4.0))) {
                reach = reach.m_82367_(new AABB(point, point));
            }
        }
        for (LivingEntity entity : m_9236_().m_6443_(LivingEntity.class, reach.m_82400_(0.5), this::foe)) {
            // ProtoChoreo.sweeps makes the exact test; the struck set stops a second hit in the
            // same window.
            if (!this.struck.contains(entity.m_20148_()) && ProtoChoreo.sweeps(2, from, to, entity.m_20191_())) {
                this.struck.add(entity.m_20148_());
                UsurperScript script = art().script();
                // The script's cut for this window sets the damage; arts without a script deal 7.
                damage(entity, script != null ? script.cut(this.window) : 7.0F);
            }
        }
    }

    /** DESTINY's cleave: a line 15 blocks long ahead of him. */
    private void cleave(UsurperChoreo.Cast cast) {
        Vec3[] line = UsurperChoreo.cleaveLine(cast);
        Vec3 from = line[0];
        Vec3 dir = line[1];
        Vec3 to = from.m_82549_(dir.m_82490_(15.0));
        m_9236_().m_5594_(null, BlockPos.m_274446_(from), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.8F, 0.7F);
        for (LivingEntity entity : m_9236_()
                .m_6443_(LivingEntity.class, new AABB(from, to).m_82377_(2.0, 3.0, 2.0), this::foe)) {
            if (this.struck.contains(entity.m_20148_())) {
                continue;
            }
            Vec3 rel = entity.m_20182_().m_82546_(from);
            double along = rel.f_82479_ * dir.f_82479_ + rel.f_82481_ * dir.f_82481_;
            // along is the distance ahead of the line's start, and side the distance across it. An
            // entity 0.6 wide is hit out to 1.6 to the side, from half a block behind to 15 ahead,
            // and no more than 3 above the start.
            double side = Math.abs(rel.f_82479_ * dir.f_82481_ - rel.f_82481_ * dir.f_82479_);
            if (!(along < -0.5) && !(along > 15.0) && !(side > 1.3 + entity.m_20205_() / 2.0F)
                    && !(entity.m_20186_() > from.f_82480_ + 3.0)) {
                damage(entity, 8.0F);
            }
        }
    }

    public static boolean lamp(Player player) {
        return IthelLampItem.carries(player);
    }

    /** A participant carrying the lamp may raise the veil once during ENDLESS_DAY, before noon. */
    public boolean raiseVeil(Player player) {
        // Only during ENDLESS_DAY, on the server, and once per cast, since veilAt turns
        // non-negative after a raise.
        if (m_9236_().f_46443_ || art() != UsurperArt.ENDLESS_DAY || veilAt() >= 0.0) {
            return false;
        }
        double time = artTime(0.0F);
        // Art time from 8 up to, but not including, 100, the tick of noon; the player must be a
        // participant and carry the lamp.
        if (time < 8.0 || time >= 100.0 || !participants().contains(player) || !lamp(player)) {
            return false;
        }
        // Stores game time rather than art time; veilAt converts it back against this cast's
        // start.
        this.f_19804_.m_135381_(VEIL, m_9236_().m_46467_());
        m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12326_, SoundSource.PLAYERS, 2.5F, 0.6F);
        m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 3.0F, 0.5F);
        if (!this.veilSaid) {
            this.veilSaid = true;
            UnsettingSpeech.say(participants(), "unsetting.fantasyweapons.speaker.ithel",
                    "unsetting.fantasyweapons.siege.lamp", 16759178, 70, true);
        }
        LOGGER.info("USURPER the night opened by {} at art tick {}", player.m_36316_().getName(), time);
        return true;
    }

    /** ENDLESS_DAY's noon: every foe within 64 blocks is struck, unless the veil was raised. */
    private void noonfall(UsurperChoreo.Cast cast) {
        sound(SoundEvents.f_11699_, 3.0F, 0.4F);
        sound(SoundEvents.f_11913_, 3.0F, 0.5F);
        sound(SoundEvents.f_12090_, 3.0F, 0.5F);
        // Once the veil is up, noon only plays its sounds and strikes no one.
        if (veilAt() >= 0.0) {
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12377_.m_203334_(), SoundSource.PLAYERS,
                    3.0F, 0.5F);
            return;
        }
        Vec3 origin = cast.origin();
        for (LivingEntity entity : m_9236_()
                .m_6443_(LivingEntity.class, new AABB(origin, origin).m_82377_(64.0, 24.0, 64.0), this::foe)) {
            // The box is 128 wide but only 48 tall; the distance check then trims its corners to a
            // 64-block circle.
            if (entity.m_20182_().m_82546_(origin).m_165924_() > 64.0) {
                continue;
            }
            damage(entity, NOON_DAMAGE);
        }
    }

    /** SUNDIAL: the hand sweeps; window 4 is the noon stroke. */
    private void dial(UsurperChoreo.Cast cast, int tick) {
        Vec3 centre = UsurperChoreo.dialCentre(cast);
        // Window 4 uses the noon test and deals 8; earlier windows test the hand and deal 5. Each
        // foe is struck once per window.
        boolean noon = this.window == 4;
        for (LivingEntity entity : m_9236_()
                .m_6443_(LivingEntity.class, new AABB(centre, centre).m_82377_(15.0, 4.0, 15.0), this::foe)) {
            if (this.struck.contains(entity.m_20148_()) || (noon ? !UsurperChoreo.noonHits(cast, tick, entity.m_20191_())
                    : !UsurperChoreo.handHits(cast, tick, entity.m_20191_()))) {
                continue;
            }
            this.struck.add(entity.m_20148_());
            damage(entity, noon ? 8.0F : 5.0F);
        }
    }

    /** CORONA's wheel of blades. */
    private void wheel(UsurperChoreo.Cast cast, int tick) {
        UsurperChoreo.Wheel wheel = UsurperChoreo.wheel(cast, tick);
        // A null wheel means no wheel this tick, so nothing is tested.
        if (wheel == null) {
            return;
        }
        for (LivingEntity entity : m_9236_()
                .m_6443_(LivingEntity.class, new AABB(wheel.hub(), wheel.hub()).m_82400_(5.4), this::foe)) {
            if (!this.struck.contains(entity.m_20148_()) && UsurperChoreo.wheelHits(cast, tick, entity.m_20191_())) {
                this.struck.add(entity.m_20148_());
                damage(entity, 6.0F);
                m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, 1.3F);
            }
        }
    }

    /** Re-mark the running cast, keeping its start tick. */
    void remark(Vec3 mark) {
        // Replaces only the mark; the old start is written back, so art time keeps counting from
        // the same tick. Nothing happens while idle.
        CompoundTag tag = this.f_19804_.m_135370_(CAST);
        if (art() == UsurperArt.NONE) {
            return;
        }
        this.f_19804_.m_135381_(CAST, UsurperChoreo.write(cast().withMark(mark), tag.m_128454_("start")));
    }

    void sound(SoundEvent event, float volume, float pitch) {
        m_9236_().m_5594_(null, m_20183_(), event, SoundSource.HOSTILE, volume, pitch);
    }

    private boolean partyNear() {
        // Compared squared, against 48 × 48, the same range used to pick a target.
        return this.participants().stream().anyMatch(
                player -> player.m_20280_(this) <= 48 * 48);
    }

    /** The nearest soldier among the foes around him. */
    private LivingEntity armyNear() {
        // Only foes within 32 blocks across and 8 up or down are looked at.
        return UnsettingWarSight.nearestSoldier(this, foesIn(
                m_20191_().m_82377_(32, 8, 32)));
    }

    List<LivingEntity> foesIn(AABB box) {
        return m_9236_().m_6443_(LivingEntity.class, box, this::foe);
    }

    void hurtFoe(LivingEntity entity, float amount) { this.damage(entity, amount); }

    /** Damage a foe once per strike window. */
    boolean strikeOnce(LivingEntity entity, float amount) {
        // Shares the art's struck set, so a hit here also blocks strikes on the same target for
        // the rest of the window.
        if (!this.struck.add(entity.m_20148_())) {
            return false;
        }
        damage(entity, amount);
        return true;
    }

    double groundAt(Vec3 at, double fallback) { return this.floor(at, fallback); }

    private void landing(Vec3 at) {
        for (LivingEntity entity : m_9236_()
                .m_6443_(LivingEntity.class, new AABB(at, at).m_82377_(4.0, 4.0, 4.0), this::foe)) {
            // The 4-block box only gathers candidates; UsurperChoreo.landingHits decides the
            // 5-damage hits.
            if (UsurperChoreo.landingHits(at, entity.m_20191_())) {
                damage(entity, 5.0F);
            }
        }
        m_9236_().m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.4F, 0.75F);
    }

    /** A rift along the ground from the blade tip forward, {@code length} long. */
    void rift(UsurperFrame frame, double length, double halfWidth, float amount) {
        // The rift starts below the blade tip at his root's height and runs straight ahead along
        // his yaw.
        Vec3 tip = frame.blade().tip();
        Vec3 forward = UsurperChoreo.forward(frame.yaw());
        Vec3 from = new Vec3(tip.f_82479_, frame.root().f_82480_, tip.f_82481_);
        Vec3 to = from.m_82549_(forward.m_82490_(length));
        for (LivingEntity entity : m_9236_()
                .m_6443_(LivingEntity.class, new AABB(from, to).m_82377_(halfWidth + 1.0, 3.0, halfWidth + 1.0), this::foe)) {
            Vec3 rel = entity.m_20182_().m_82546_(from);
            double along = rel.f_82479_ * forward.f_82479_ + rel.f_82481_ * forward.f_82481_;
            double side = Math.abs(rel.f_82479_ * forward.f_82481_ - rel.f_82481_ * forward.f_82479_);
            // With halfWidth 1, an entity 0.6 wide is hit up to 1.3 to the side, between half a
            // block behind and length ahead, and from 1.5 below to 2.5 above.
            if (!(along < -0.5) && !(along > length) && !(side > halfWidth + entity.m_20205_() / 2.0F)
                    && !(rel.f_82480_ > 2.5) && !(rel.f_82480_ < -1.5)) {
                damage(entity, amount);
            }
        }
    }

    private void damage(LivingEntity entity, float amount) {
        // The foe check is repeated, so scripts calling hurtFoe cannot damage allies, parts or
        // excluded players.
        if (!foe(entity)) {
            return;
        }
        DamageSource source = m_269291_().m_269333_(this);
        // Whether the player was blocking is read before the damage is dealt. Only arts with a
        // scripted body react to a block.
        boolean shielded = entity instanceof Player player && player.m_21254_() && player.m_21275_(source);
        UnifiedDamageService.deal(this, entity, source, amount, "usurper.prototype", true);
        if (shielded && art().script() != null && art().script().body() != null) {
            blocked((Player) entity, amount);
        }
    }

    /** A player's blow clashes when it lands on one of his beats, close and in front of him. */
    private boolean clashes(Player player) {
        UsurperArt art = art();
        // Only arts with a scripted body and listed beats can clash.
        if (art.script() == null || art.script().body() == null || art.beats.length == 0) {
            return false;
        }
        double time = artTime(0.0F);
        boolean onBeat = false;
        for (int beat : art.beats) {
            // A beat's window opens 3 ticks before it and closes 1 after: beat 40 clashes from 37
            // through 41.
            onBeat |= time >= beat - 3 && time <= beat + 1;
        }
        if (!onBeat) {
            return false;
        }
        Vec3 rel = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (rel.m_82553_() > 6.0) {
            return false;
        }
        Vec3 forward = UsurperChoreo.forward(m_146908_());
        // The blow must come from within 6 blocks and in front: a dot above 0.34 allows about 70
        // degrees to either side. A player standing at his centre always counts.
        return rel.m_82556_() < 0.0001 || rel.m_82541_().m_82526_(forward) > 0.34;
    }

    private void clash(Player player) {
        // The clash point sits 45% of the way from the player's eyes toward his chest height,
        // which rises with his scale.
        Vec3 at = player.m_146892_()
                .m_165921_(m_20182_().m_82520_(0.0, 1.6 * UsurperKinematics.scale(divinity()), 0.0), 0.45);
        m_9236_().m_5594_(null, BlockPos.m_274446_(at), UsurperSounds.CLASH.get(), SoundSource.HOSTILE,
                2.0F, 0.95F + 0.1F * m_217043_().m_188501_());
        steelSparks(at, 1.0F);
        Vec3 push = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (push.m_82556_() > 0.0001) {
            // The player is knocked 0.55 away from him; exactly overlapping positions get no push.
            player.m_147240_(0.55, -push.f_82479_, -push.f_82481_);
        }
        ParryLedger.record(player);
        rebound(player, CLASH_POISE);
        if (TRACE) LOGGER.info("USURPER clashes with {}", player.m_7755_().getString());
    }

    /** A shield took his blow: heavy blows break the guard, light ones rebound him. */
    private void blocked(Player player, float amount) {
        ParryLedger.record(player);
        // Blows of 10 or more break the guard, pushing harder at 0.8 without moving his poise;
        // lighter blocked blows throw his art back instead.
        if (amount >= GUARD_BREAK) {
            player.m_36384_(true);
            Vec3 push = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (push.m_82556_() > 0.0001) {
                player.m_147240_(0.8, -push.f_82479_, -push.f_82481_);
            }
            m_9236_().m_5594_(null, player.m_20183_(), UsurperSounds.BLOCK.get(), SoundSource.HOSTILE, 1.8F, 0.75F);
            if (TRACE) LOGGER.info("USURPER breaks {}'s guard", player.m_7755_().getString());
            return;
        }
        m_9236_().m_5594_(null, player.m_20183_(), UsurperSounds.BLOCK.get(), SoundSource.HOSTILE, 1.6F, 1.0F);
        steelSparks(player.m_146892_().m_165921_(m_20182_().m_82520_(0.0, 2.0, 0.0), 0.3), 0.5F);
        rebound(player, BLOCK_POISE);
        if (TRACE) LOGGER.info("USURPER rebounds off {}'s shield", player.m_7755_().getString());
    }

    private void steelSparks(Vec3 at, float strength) {
        if (m_9236_() instanceof ServerLevel level) {
            if (strength >= 1.0F) {
                level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // Strength 1 adds a single flash and 22 plus 6 particles; 0.5 gives 11 and 3.
            level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, (int) (22.0F * strength),
                    0.15, 0.15, 0.15, 0.75);
            level.m_8767_(ParticleTypes.f_123756_, at.f_82479_, at.f_82480_, at.f_82481_, (int) (6.0F * strength),
                    0.1, 0.1, 0.1, 0.0);
        }
    }

    /** His art is thrown back; enough poise lost staggers him instead. */
    private void rebound(LivingEntity entity, float poiseLoss) {
        // His art is cut off with no chain. If the added poise reaches 30 and no rest is pending,
        // he staggers instead of playing the rebound.
        finish();
        this.combo = 0;
        this.poise += poiseLoss;
        if (this.poise >= POISE_BREAK && this.f_19797_ >= this.staggerReadyAt) {
            stagger(entity);
            return;
        }
        begin(UsurperArt.REBOUND, entity.m_20182_());
        this.gap = ART_GAP;
    }

    private boolean foe(LivingEntity entity) {
        // Excluded are himself, the dead, other bosses and parts, spear entities, armour stands,
        // allies either way, blocked dungeon affiliations, and, while fighting, legion soldiers on
        // siege side 1.
        if (entity != this && entity.m_6084_() && entity.m_6097_() && !(entity instanceof UsurperEntity)
                && !(entity instanceof ProtoBossEntity) && !(entity instanceof UsurperSpearEntity)
                && !(entity instanceof ArmorStand) && !m_7307_(entity) && !entity.m_7307_(this)
                && (!fighting() || !(entity instanceof OldKingdomLegionEntity legion) || legion.siegeSide() != 1)
                && !DungeonAffiliations.blocksAttack(this, entity)) {
            // With a supplier, only current participants count as player foes. Without one, any
            // player for whom m_7500_ and m_5833_ are false counts.
            return !(entity instanceof Player player)
                    || (this.participants != null ? participants().contains(player)
                            : !player.m_7500_() && !player.m_5833_());
        }
        return false;
    }

    /** The floor height below {@code at}, searched from 2 above to 12 below; {@code fallback} on a miss. */
    private double floor(Vec3 at, double fallback) {
        // Casts from 2 above to 12 below against block colliders only, ignoring fluids. A miss
        // returns the fallback, NaN for the callers that must reject a missing floor.
        HitResult result = m_9236_()
                .m_45547_(new ClipContext(at.m_82520_(0.0, 2.0, 0.0), at.m_82520_(0.0, -12.0, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return result.m_6662_() == HitResult.Type.MISS ? fallback : result.m_82450_().f_82480_;
    }

    /** Idle: hold the hover height, or settle onto the floor. */
    private void stand() {
        if (Double.isFinite(this.hover)) {
            // Vertical speed is the gap times the pull: 4 blocks below at 0.12 rises 0.48 this
            // tick, slowing as he closes.
            m_20334_(0.0, (this.hover - m_20186_()) * this.hoverPull, 0.0);
            return;
        }
        // Searched from 1.5 below his feet, with his own height as the fallback, so a miss leaves
        // him where he is.
        double ground = floor(m_20182_().m_82520_(0.0, -1.5, 0.0), m_20186_());
        // Within 0.08 he snaps onto the floor and stops; farther, he drifts 15% of the gap each
        // tick.
        if (Math.abs(ground - m_20186_()) < 0.08) {
            m_6034_(m_20185_(), ground, m_20189_());
            m_20256_(Vec3.f_82478_);
            return;
        }
        m_20334_(0.0, (ground - m_20186_()) * 0.15, 0.0);
    }

    /** Whether the probe box can travel to {@code actedFrom} in small steps without colliding. */
    private boolean clearMove(Vec3 actedFrom) {
        Vec3 toward = actedFrom.m_82546_(m_20182_());
        // The move is split into steps of at most 0.15: a 0.5-block move is tested at four points.
        // Any blocked point refuses the whole move.
        int steps = Math.max(1, (int) Math.ceil(toward.m_82553_() / 0.15));
        for (int step = 1; step <= steps; step++) if (!m_9236_().m_45756_(this,
                probeBox().m_82383_(toward.m_82490_(step / (double) steps)).m_82406_(0.01))) return false;
        return true;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // On the server the art ends before the superclass runs, which also releases a meteor
        // being tracked.
        if (!m_9236_().f_46443_) {
            finish();
        }
        super.m_6667_(source);
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean m_6785_(double distance) {
        return false;
    }
}
