/*
 * Boss state for the New King lives in synced entity data. Each accessor gets a default in
 * m_8097_, and the getters and setters read and write it, so values set on the server reach
 * clients. Duel visuals run as a start, capture, end sequence. beginDuelPresentation records the
 * move, the start tick, the target and the strike yaw. The capture methods store rays, volleys,
 * slashes, impacts and a victory echo, each stamped with the level's game time, and hasDuelEffects
 * and hasVictoryEcho turn those stamps into short display windows. Encounter bookkeeping (phase,
 * revives, masks, expedition counters, champion health) is stored the same way, but the save
 * override writes only the encounter id, phase and epilogue flag, and arena encounters replace the
 * death sequence with a 70-tick timed removal.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.court.CourtFigure;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The New King's boss entity, wearing the New King's armor and wielding
 * Ochokochi.
 */
public final class NewKingBossEntity extends Monster implements BossFactionEntity, CourtFigure {
    /**
     * Multiplier the crown applies to max health; baseHealthForTarget divides by it so the
     * registered base value, once multiplied back, lands on the declared target.
     */
    private static final double CROWN_MAX_HEALTH_FACTOR = 1.4D;
    /**
     * Wrapper tag holding an "Entries" list of slash records; captureDuelSlash rebuilds it so it
     * keeps only entries younger than 14 ticks at capture time and never more than three.
     */
    private static final EntityDataAccessor<CompoundTag> DUEL_SLASHES = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Holds either one ray (Move, Tick, Duration, start and end coordinates) or one volley (Volley
     * flag, origin, Rays list); every capture replaces whatever was there.
     */
    private static final EntityDataAccessor<CompoundTag> DUEL_MOTION = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Single area-impact record: tick, move ordinal, centre, radius and the body yaw at capture.
     */
    private static final EntityDataAccessor<CompoundTag> DUEL_IMPACT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Ordinal of the current RoyalDuelMove, read back through RoyalDuelMove.decode; the default
     * and endDuelPresentation both store 0.
     */
    private static final EntityDataAccessor<Integer> DUEL_MOVE = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /** Server game time at which the current duel move started. */
    private static final EntityDataAccessor<Long> DUEL_START = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_244073_);
    /** Entity id of the duel target; -1 when there is none. */
    private static final EntityDataAccessor<Integer> DUEL_TARGET = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /** The body yaw held for the strike, shared by every duel move. */
    private static final EntityDataAccessor<Float> DUEL_STRIKE_YAW = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Tick, position and strike yaw stamped by captureVictoryEcho; hasVictoryEcho treats it as
     * live for 28 ticks.
     */
    private static final EntityDataAccessor<CompoundTag> VICTORY_ECHO = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Empty until setEncounterId runs, either from encounter code or on load when the save tag
     * carries an id.
     */
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Stored as a NewKingEncounterPhase ordinal starting at INTRO; both readers clamp it into the
     * enum's range.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Drives the colour from m_19876_, which stops brightening at 30 layers.
     */
    private static final EntityDataAccessor<Integer> CONQUEST_LAYERS = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CHAMPION_MASK = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ARMY_MASK = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SOLDIER_COUNT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * A fresh entity starts with 7.
     */
    private static final EntityDataAccessor<Integer> REMAINING_REVIVES = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_COUNT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_KILLS = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Defaults to -1, as does REINFORCEMENT_KIND below; both setters store any value unchanged.
     */
    private static final EntityDataAccessor<Integer> EXPEDITION_REINFORCEMENT_TICKS = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> EXPEDITION_ARRIVED = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> REINFORCEMENT_KIND = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /** Warning state; 0 means none. */
    private static final EntityDataAccessor<Integer> WARNING = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * One health slot per OldKingdomLegionKind constant, each starting at 1000; getChampionHealth
     * and setChampionHealth map the enum onto these three accessors.
     */
    private static final EntityDataAccessor<Integer> JINJUN_HEALTH = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> YUESHEN_HEALTH = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> HUGUAN_HEALTH = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Court tag exposed through the CourtFigure methods courtTag and setCourtTag, replaced
     * wholesale on each set.
     */
    private static final EntityDataAccessor<CompoundTag> COURT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * While set, m_8028_ returns false whatever the inherited answer is; this flag is also written
     * to the save tag.
     */
    private static final EntityDataAccessor<Boolean> EPILOGUE_NPC = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set only from this package through setTrial, and not part of the tag m_7380_ writes.
     */
    private static final EntityDataAccessor<Boolean> TRIAL = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135035_);

    public NewKingBossEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        this.f_21364_ = 0;
        m_21530_();
        m_21553_(false);
        // f_21342_ is replaced with a FacingFootwork bound to this entity only when
        // FacingFootwork.ENABLED is true; otherwise it keeps what the superclass constructor set.
        if (FacingFootwork.ENABLED) this.f_21342_ = new FacingFootwork(this);
    }

    /**
     * Wraps the inherited m_8119_ between FacingFootwork.check and FacingFootwork.afterTick, so
     * the footwork code sees the entity just before and just after that update; moving either call
     * across super changes what it observes.
     */
    @Override
    public void m_8119_() {
        FacingFootwork.check(this);
        super.m_8119_();
        FacingFootwork.afterTick(this);
    }

    /**
     * Builds on Monster's defaults; the health value baseHealthForTarget(500.0) is 500 / 1.4 ≈
     * 357.14, which the crown factor brings back to 500.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, baseHealthForTarget(500.0D))
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22284_, 1.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22278_, 0.55D);
    }

    /**
     * Converts a declared max-health target into the base value, dividing out
     * the crown's health factor.
     */
    static double baseHealthForTarget(double target) {
        // Example: a target of 700 gives 700 / 1.4 = 500 as the base value.
        return target / CROWN_MAX_HEALTH_FACTOR;
    }

    @Override
    protected void m_8099_() {
        // Only these three goals are registered here, lower numbers taking precedence: floating at
        // 0, looking at players within 32 blocks at 7, idle looking around at 8; nothing here
        // moves toward or attacks a target.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 32.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /**
     * Beacon trail tag; beginDuelPresentation and endDuelPresentation both reset it to an empty
     * tag, and syncBeaconPath replaces it as a whole.
     */
    private static final EntityDataAccessor<CompoundTag> BEACON_PATH = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);

    @Override
    protected void m_8097_() {
        // Every accessor needs its default here before it is read or written; the inherited call
        // runs first so the superclass's own entries exist too.
        super.m_8097_();
        this.f_19804_.m_135372_(DUEL_SLASHES, new CompoundTag());
        this.f_19804_.m_135372_(DUEL_MOTION, new CompoundTag());
        this.f_19804_.m_135372_(DUEL_IMPACT, new CompoundTag());
        this.f_19804_.m_135372_(BEACON_PATH, new CompoundTag());
        this.f_19804_.m_135372_(DUEL_MOVE, 0);
        this.f_19804_.m_135372_(DUEL_START, 0L);
        // -1 marks no target, matching the field's documented meaning; the other notable defaults
        // are 7 revives, -1 for both reinforcement fields and 1000 per champion.
        this.f_19804_.m_135372_(DUEL_TARGET, -1);
        this.f_19804_.m_135372_(DUEL_STRIKE_YAW, 0.0F);
        this.f_19804_.m_135372_(VICTORY_ECHO, new CompoundTag());
        this.f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        this.f_19804_.m_135372_(PHASE, NewKingEncounterPhase.INTRO.ordinal());
        this.f_19804_.m_135372_(CONQUEST_LAYERS, 0);
        this.f_19804_.m_135372_(CHAMPION_MASK, 0);
        this.f_19804_.m_135372_(ARMY_MASK, 0);
        this.f_19804_.m_135372_(SOLDIER_COUNT, 0);
        this.f_19804_.m_135372_(REMAINING_REVIVES, 7);
        this.f_19804_.m_135372_(EXPEDITION_COUNT, 0);
        this.f_19804_.m_135372_(EXPEDITION_KILLS, 0);
        this.f_19804_.m_135372_(EXPEDITION_REINFORCEMENT_TICKS, -1);
        this.f_19804_.m_135372_(EXPEDITION_ARRIVED, false);
        this.f_19804_.m_135372_(REINFORCEMENT_KIND, -1);
        this.f_19804_.m_135372_(WARNING, 0);
        this.f_19804_.m_135372_(JINJUN_HEALTH, 1000);
        this.f_19804_.m_135372_(YUESHEN_HEALTH, 1000);
        this.f_19804_.m_135372_(HUGUAN_HEALTH, 1000);
        this.f_19804_.m_135372_(EPILOGUE_NPC, false);
        this.f_19804_.m_135372_(COURT, new CompoundTag());
        this.f_19804_.m_135372_(TRIAL, false);
    }

    /** Full New King's armor + Ochokochi only. */
    public void configureEquipment() {
        m_146915_(true);
        // Each armour slot gets one piece of the King's set and the main hand gets Ochokochi, each
        // as a new single-item stack.
        m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.Ochokochi.get()));
        // None of the worn or held equipment drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND
                    || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                m_21409_(slot, 0.0F);
            }
        }
    }

    /** The synced beacon trail. */
    public CompoundTag beaconPath() {
        return this.f_19804_.m_135370_(BEACON_PATH);
    }

    public void syncBeaconPath(CompoundTag path) {
        // Replaces the whole trail with the given tag; nothing is merged with the previous one.
        this.f_19804_.m_135381_(BEACON_PATH, path);
    }

    /**
     * Clears any old beacon trail, records the move ordinal, the start tick and the target's
     * entity id, then freezes the current body yaw as the strike yaw, which captureVictoryEcho
     * later reads.
     */
    public void beginDuelPresentation(RoyalDuelMove move, long start, int target) {
        this.f_19804_.m_135381_(BEACON_PATH, new CompoundTag());
        this.f_19804_.m_135381_(DUEL_MOVE, move.ordinal());
        this.f_19804_.m_135381_(DUEL_START, start);
        this.f_19804_.m_135381_(DUEL_TARGET, target);
        setDuelStrikeYaw(m_146908_());
    }

    public void endDuelPresentation() {
        // Resets only the move (to 0) and the beacon trail; start tick, target and strike yaw keep
        // their last values, and captured effects remain until clearDuelEffects.
        this.f_19804_.m_135381_(DUEL_MOVE, 0);
        this.f_19804_.m_135381_(BEACON_PATH, new CompoundTag());
    }

    /** Records the boss's position and strike yaw at the moment of victory. */
    public void captureVictoryEcho() {
        CompoundTag echo = new CompoundTag();
        echo.m_128356_("Tick", this.m_9236_().m_46467_());
        echo.m_128347_("X", this.m_20185_());
        echo.m_128347_("Y", this.m_20186_());
        echo.m_128347_("Z", this.m_20189_());
        // Yaw comes from the frozen strike yaw, not the live body yaw.
        echo.m_128350_("Yaw", duelStrikeYaw());
        this.f_19804_.m_135381_(VICTORY_ECHO, echo);
    }

    public CompoundTag victoryEcho() {
        return this.f_19804_.m_135370_(VICTORY_ECHO);
    }

    public boolean hasVictoryEcho() {
        CompoundTag echo = victoryEcho();
        // The echo is live only for ages 0 through 27: one stamped at tick 1000 shows through tick
        // 1027. An empty tag gives false, and so does a stamp ahead of the current time, whose age
        // is negative.
        long age = this.m_9236_().m_46467_() - echo.m_128454_("Tick");
        return !echo.m_128456_() && age >= 0L
                && age < 28L;
    }

    public void captureDuelMotion(Vec3 start, Vec3 end, int priming) {
        // Overload that labels the ray as the FOX move.
        captureDuelMotion(RoyalDuelMove.FOX, start, end, priming);
    }

    /** Records one ray from start to end that lasts for the priming window. */
    public void captureDuelMotion(RoyalDuelMove move, Vec3 start, Vec3 end, int priming) {
        CompoundTag motion = new CompoundTag();
        motion.m_128405_("Move", move.ordinal());
        motion.m_128356_("Tick", this.m_9236_().m_46467_());
        // Duration stores the priming window, which hasDuelEffects adds to its 14-tick fade; this
        // tag replaces any earlier ray or volley.
        motion.m_128405_("Duration", priming);
        motion.m_128347_("X", start.f_82479_);
        motion.m_128347_("Y", start.f_82480_);
        motion.m_128347_("Z", start.f_82481_);
        motion.m_128347_("EndX", end.f_82479_);
        motion.m_128347_("EndY", end.f_82480_);
        motion.m_128347_("EndZ", end.f_82481_);
        this.f_19804_.m_135381_(DUEL_MOTION, motion);
    }

    /** Captures the server's final multi-ray endpoints as one volley object. */
    public void captureDuelVolley(Vec3 origin, List<Vec3> endpoints) {
        CompoundTag motion = new CompoundTag();
        motion.m_128356_("Tick", this.m_9236_().m_46467_());
        // A volley stores the flag, the shared origin and one X/Y/Z compound per endpoint in Rays,
        // in list order, with no Move or Duration key; an empty endpoint list still stores a
        // volley with an empty Rays list.
        motion.m_128379_("Volley", true);
        motion.m_128347_("X", origin.f_82479_);
        motion.m_128347_("Y", origin.f_82480_);
        motion.m_128347_("Z", origin.f_82481_);
        ListTag list = new ListTag();
        for (Vec3 end : endpoints) {
            CompoundTag item = new CompoundTag();
            item.m_128347_("X", end.f_82479_);
            item.m_128347_("Y", end.f_82480_);
            item.m_128347_("Z", end.f_82481_);
            list.add(item);
        }
        motion.m_128365_("Rays", list);
        this.f_19804_.m_135381_(DUEL_MOTION, motion);
    }

    public void captureDuelSlash(RoyalDuelMove move, int index) {
        long now = this.m_9236_().m_46467_();
        CompoundTag wrapper = this.f_19804_.m_135370_(DUEL_SLASHES);
        // Reads the list as compound entries (type 10); the default wrapper has no Entries key,
        // which the first capture meets.
        ListTag source = wrapper.m_128437_("Entries", 10);
        ListTag retained = new ListTag();
        for (int i = 0; i < source.size(); i++) {
            CompoundTag entry = source.m_128728_(i);
            // Keeps only entries younger than 14 ticks, collecting them into a new list rather
            // than changing the stored one.
            if (now - entry.m_128454_("Tick") < 14L) {
                retained.add(entry.m_6426_());
            }
        }
        // Trims from the front, the oldest end, until fewer than three remain, so the list holds
        // at most three after the append; for example, four fresh entries become the last two plus
        // the new slash.
        while (retained.size() >= 3) {
            retained.remove(0);
        }
        CompoundTag slash = new CompoundTag();
        slash.m_128356_("Tick", now);
        slash.m_128405_("Move", move.ordinal());
        slash.m_128405_("Index", index);
        slash.m_128347_("X", this.m_20185_());
        slash.m_128347_("Y", this.m_20186_());
        slash.m_128347_("Z", this.m_20189_());
        slash.m_128350_("Yaw", this.m_146908_());
        retained.add(slash);
        // A new wrapper is built and stored, so the synced value is a different object from the
        // one read above.
        wrapper = new CompoundTag();
        wrapper.m_128365_("Entries", retained);
        this.f_19804_.m_135381_(DUEL_SLASHES, wrapper);
    }

    public ListTag duelSlashes() {
        // Same type-10 read as captureDuelSlash; an empty wrapper yields an empty list.
        return this.f_19804_.m_135370_(DUEL_SLASHES).m_128437_("Entries", 10);
    }

    public void clearDuelEffects() {
        // Emptying these four tags makes hasVictoryEcho and hasDuelEffects false until the next
        // capture; the beacon trail and the duel move are left alone.
        this.f_19804_.m_135381_(VICTORY_ECHO, new CompoundTag());
        this.f_19804_.m_135381_(DUEL_SLASHES, new CompoundTag());
        this.f_19804_.m_135381_(DUEL_MOTION, new CompoundTag());
        this.f_19804_.m_135381_(DUEL_IMPACT, new CompoundTag());
    }

    public CompoundTag duelMotion() {
        return this.f_19804_.m_135370_(DUEL_MOTION);
    }

    public void captureDuelImpact(RoyalDuelMove move, Vec3 center, double radius) {
        CompoundTag impact = new CompoundTag();
        impact.m_128356_("Tick", this.m_9236_().m_46467_());
        impact.m_128405_("Move", move.ordinal());
        impact.m_128347_("X", center.f_82479_);
        impact.m_128347_("Y", center.f_82480_);
        impact.m_128347_("Z", center.f_82481_);
        impact.m_128347_("Radius", radius);
        // Uses the live body yaw at capture time, unlike the victory echo, which uses the strike
        // yaw.
        impact.m_128350_("Yaw", this.m_146908_());
        this.f_19804_.m_135381_(DUEL_IMPACT, impact);
    }

    public CompoundTag duelImpact() {
        return this.f_19804_.m_135370_(DUEL_IMPACT);
    }

    public boolean hasDuelEffects() {
        long now = this.m_9236_().m_46467_();
        // True while any of three windows is open: the impact is under 14 ticks old, the latest
        // ray or volley is under Duration + 14 ticks old, or the newest slash is under 14 ticks
        // old. A ray stamped at tick 100 with Duration 20 keeps this true through tick 133.
        return (!duelImpact().m_128456_()
                && now - duelImpact().m_128454_("Tick") < 14L)
                || (!duelMotion().m_128456_() && now - duelMotion().m_128454_("Tick")
                        < duelMotion().m_128451_("Duration") + 14)
                || (!duelSlashes().isEmpty() && now - duelSlashes().m_128728_(duelSlashes().size() - 1).m_128454_("Tick")
                        < 14L);
    }

    public long duelStartTick() {
        return this.f_19804_.m_135370_(DUEL_START);
    }

    public RoyalDuelMove duelMove() {
        // Out-of-range ordinals are handled by RoyalDuelMove.decode, not clamped here.
        return RoyalDuelMove.decode(this.f_19804_.m_135370_(DUEL_MOVE));
    }

    /** Ticks since the duel start, with the partial tick, minus a six-tick windup. */
    public float duelAge(float partialTick) {
        // Example: start 100, game time 110 and partial tick 0.5 give 110 - 100 + 0.5 - 6 = 4.5;
        // the value is negative for the first six ticks after the start.
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(DUEL_START)
                + partialTick - 6.0F;
    }

    public int duelTarget() {
        return this.f_19804_.m_135370_(DUEL_TARGET);
    }

    /** The body angle the cast had settled on. See {@link #DUEL_STRIKE_YAW}. */
    public void setDuelStrikeYaw(float yaw) {
        this.f_19804_.m_135381_(DUEL_STRIKE_YAW, yaw);
    }

    public float duelStrikeYaw() {
        return this.f_19804_.m_135370_(DUEL_STRIKE_YAW);
    }

    // ---- encounter identity and synced phase state --------------------

    @Override
    public UUID getEncounterId() {
        // Never returns null; with no id set it falls back to a UUID built from two zero halves.
        return this.f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    @Override
    public void setEncounterId(UUID id) {
        this.f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(id));
    }

    public NewKingEncounterPhase getEncounterPhase() {
        int ordinal = this.f_19804_.m_135370_(PHASE);
        NewKingEncounterPhase[] values = NewKingEncounterPhase.values();
        // Clamps the stored ordinal into the enum, so -1 reads as the first phase and any value
        // past the end reads as the last.
        return values[Math.max(0, Math.min(values.length - 1, ordinal))];
    }

    public void setEncounterPhase(NewKingEncounterPhase phase) {
        this.f_19804_.m_135381_(PHASE, phase.ordinal());
    }

    public int getConquestLayers() {
        return this.f_19804_.m_135370_(CONQUEST_LAYERS);
    }

    public void setConquestLayers(int layers) {
        this.f_19804_.m_135381_(CONQUEST_LAYERS, layers);
    }

    public int getChampionMask() {
        return this.f_19804_.m_135370_(CHAMPION_MASK);
    }

    public void setChampionMask(int mask) {
        this.f_19804_.m_135381_(CHAMPION_MASK, mask);
    }

    public int getArmyMask() {
        return this.f_19804_.m_135370_(ARMY_MASK);
    }

    public void setArmyMask(int mask) {
        this.f_19804_.m_135381_(ARMY_MASK, mask);
    }

    public int getSoldierCount() {
        return this.f_19804_.m_135370_(SOLDIER_COUNT);
    }

    public void setSoldierCount(int soldiers) {
        this.f_19804_.m_135381_(SOLDIER_COUNT, soldiers);
    }

    public int getRemainingRevives() {
        return this.f_19804_.m_135370_(REMAINING_REVIVES);
    }

    public void setRemainingRevives(int revives) {
        this.f_19804_.m_135381_(REMAINING_REVIVES, revives);
    }

    public int getExpeditionCount() {
        return this.f_19804_.m_135370_(EXPEDITION_COUNT);
    }

    public void setExpeditionCount(int count) {
        // Floored at 0: a negative count stores 0.
        this.f_19804_.m_135381_(EXPEDITION_COUNT, Math.max(0, count));
    }

    public int getExpeditionKillProgress() {
        return this.f_19804_.m_135370_(EXPEDITION_KILLS);
    }

    public void setExpeditionKillProgress(int kills) {
        // Same 0 floor as the expedition count.
        this.f_19804_.m_135381_(EXPEDITION_KILLS, Math.max(0, kills));
    }

    public int getExpeditionReinforcementTicks() {
        return this.f_19804_.m_135370_(EXPEDITION_REINFORCEMENT_TICKS);
    }

    public void setExpeditionReinforcementTicks(int ticks) {
        // Stored without clamping, so -1 can be set again.
        this.f_19804_.m_135381_(EXPEDITION_REINFORCEMENT_TICKS, ticks);
    }

    public boolean hasExpeditionArrived() {
        return this.f_19804_.m_135370_(EXPEDITION_ARRIVED);
    }

    public void setExpeditionArrived(boolean arrived) {
        this.f_19804_.m_135381_(EXPEDITION_ARRIVED, arrived);
    }

    public int getReinforcementKind() {
        return this.f_19804_.m_135370_(REINFORCEMENT_KIND);
    }

    public void setReinforcementKind(int index) {
        this.f_19804_.m_135381_(REINFORCEMENT_KIND, index);
    }

    public int getWarning() {
        return this.f_19804_.m_135370_(WARNING);
    }

    public void setWarning(int warning) {
        this.f_19804_.m_135381_(WARNING, warning);
    }

    public boolean isEpilogueNpc() {
        return this.f_19804_.m_135370_(EPILOGUE_NPC);
    }

    public boolean isTrial() {
        return this.f_19804_.m_135370_(TRIAL);
    }

    void setTrial(boolean trial) {
        this.f_19804_.m_135381_(TRIAL, trial);
    }

    public void setEpilogueNpc(boolean epilogueNpc) {
        this.f_19804_.m_135381_(EPILOGUE_NPC, epilogueNpc);
    }

    @Override
    protected boolean m_8028_() {
        // An epilogue NPC always answers false; otherwise the inherited answer stands.
        return !isEpilogueNpc() && super.m_8028_();
    }

    @Override
    public CompoundTag courtTag() {
        return this.f_19804_.m_135370_(COURT);
    }

    @Override
    public void setCourtTag(CompoundTag tag) {
        this.f_19804_.m_135381_(COURT, tag);
    }

    /**
     * A red-gold color that brightens with the conquest layers, with a fixed
     * color while warning 1 is active.
     */
    @Override
    public int m_19876_() {
        // Warning 1 overrides the gradient with a fixed colour; any other warning value falls
        // through to it.
        if (getWarning() == 1) return 16774048;
        // t rises with the layers and is capped at 1 from 30 on: 0 layers give (198,118,28), 15
        // give t = 0.5 and (227,169,62), 30 or more give (255,220,96). Channels are packed red in
        // bits 16–23, green in 8–15 and blue in 0–7.
        float t = Math.min(1f, getConquestLayers() / 30.0F);
        int red = 198 + Math.round(57 * t);
        int green = 118 + Math.round(102 * t);
        int blue = 28 + Math.round(68 * t);
        return red << 16 | green << 8 | blue;
    }

    public int getChampionHealth(OldKingdomLegionKind kind) {
        // Exhaustive switch over the three legion kinds, each reading its own synced slot.
        return switch (kind) {
            case JINJUN -> this.f_19804_.m_135370_(JINJUN_HEALTH);
            case YUESHEN -> this.f_19804_.m_135370_(YUESHEN_HEALTH);
            case HUGUAN -> this.f_19804_.m_135370_(HUGUAN_HEALTH);
        };
    }

    public void setChampionHealth(OldKingdomLegionKind kind, int health) {
        // Writes the value unclamped into the matching slot.
        switch (kind) {
            case JINJUN -> this.f_19804_.m_135381_(JINJUN_HEALTH, health);
            case YUESHEN -> this.f_19804_.m_135381_(YUESHEN_HEALTH, health);
            case HUGUAN -> this.f_19804_.m_135381_(HUGUAN_HEALTH, health);
        }
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Allied when NewKingCombatRules.sameEncounter reports a shared encounter; otherwise the
        // inherited check decides.
        return NewKingCombatRules.sameEncounter(this, entity) || super.m_7307_(entity);
    }

    /** No custom death loot. */
    @Override
    protected void m_7472_(DamageSource source,
            int damage, boolean blocked) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Writes the inherited data first, then the encounter id, phase ordinal and epilogue flag;
        // the other synced fields are not part of this tag.
        super.m_7380_(tag);
        tag.m_128362_("EncounterId", getEncounterId());
        tag.m_128405_("EncounterPhase", getEncounterPhase().ordinal());
        tag.m_128379_("EpilogueNpc", isEpilogueNpc());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The id is restored only when the tag carries one, leaving the synced default otherwise;
        // the phase ordinal is clamped as in getEncounterPhase before it is stored.
        if (tag.m_128403_("EncounterId")) setEncounterId(tag.m_128342_("EncounterId"));
        int ordinal = tag.m_128451_("EncounterPhase");
        NewKingEncounterPhase[] values = NewKingEncounterPhase.values();
        setEncounterPhase(values[Math.max(0, Math.min(values.length - 1, ordinal))]);
        setEpilogueNpc(tag.m_128471_("EpilogueNpc"));
    }

    @Override
    protected void m_6153_() {
        // Falls back to the inherited handling on the client, when there is no encounter id, or
        // when EmberArena does not recognise the id as an arena encounter.
        if (this.m_9236_().m_5776_() || this.getEncounterId() == null
                || !EmberArena.isArenaEncounter(this.getEncounterId())) {
            super.m_6153_();
            return;
        }
        /* In an arena encounter the server skips the vanilla death handling
         * and removes the body after 70 ticks. */
        this.f_20919_++;
        // The counter is incremented before the check, so removal is requested on the 70th call;
        // the m_213877_ condition keeps it from being requested again once that reports true.
        if (this.f_20919_ >= 70 && !this.m_213877_()) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

}
