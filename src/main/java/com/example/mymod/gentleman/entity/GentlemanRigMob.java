/*
 * Provides the shared base for scripted hostile mobs: a synced action id plus the level time it
 * began. From these, actionTicks and actionSeconds derive elapsed time for both server logic and
 * client animation. Subclasses switch on action() and call setAction to move between states, which
 * restarts the clock. The bound knight and the current attempt are kept as UUIDs in persistent
 * data, and hostility checks go through DungeonAffiliations.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Base for scripted hostiles driven by a synced action state and its start time. */
public abstract class GentlemanRigMob extends Monster {
    public static final int NONE = 0;

    /**
     * Action ids are cast to byte, so subclasses must keep them within byte range.
     */
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.m_135353_(GentlemanRigMob.class, EntityDataSerializers.f_135027_);
    /**
     * Level time at which the current action began; it is synced so clients can time animations
     * from it.
     */
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.m_135353_(GentlemanRigMob.class, EntityDataSerializers.f_244073_);

    protected GentlemanRigMob(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 0; // no experience drop
        this.m_21530_();
        this.m_21553_(false);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, (byte) NONE);
        this.f_19804_.m_135372_(ACTION_START, 0L);
    }

    @Override
    protected void m_8099_() {
        // Only floating; all other movement comes from the action logic.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    public int action() {
        return this.f_19804_.m_135370_(ACTION);
    }

    /**
     * Always stamps the start time, so setting the same action again restarts its timer.
     */
    public void setAction(int action) {
        this.f_19804_.m_135381_(ACTION, (byte) action);
        this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
    }

    // Moves the action start back, so the current action counts as having run longer.
    public void rewindAction(long ticks) {
        // Example: with a start of 100, rewinding by 30 gives a start of 70, so at time 110
        // actionTicks returns 40 instead of 10.
        this.f_19804_.m_135381_(ACTION_START, this.f_19804_.m_135370_(ACTION_START) - ticks);
    }

    public long actionTicks() {
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START);
    }

    public float actionSeconds(float partialTick) {
        // Adds partialTick for smooth rendering and clamps at zero: 30 ticks in with a partialTick
        // of 0.5 gives 1.525 s.
        return Math.max(0f, (this.m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START) + partialTick) / 20f);
    }

    public abstract String animation(int action);

    /** Seconds into the looping idle. */
    public float loopSeconds(float partialTick) {
        // Counts from f_19797_ rather than from the action start, so the idle keeps running across
        // action changes.
        return (this.f_19797_ + partialTick) / 20f;
    }

    /** Glow intensity in 0..1. */
    public float glow(float partialTick) {
        return 0f;
    }

    public void interrupt() {
        setAction(NONE);
        this.m_21573_().m_26573_();
    }

    protected LivingEntity knight() {
        // Returns null on the client, when no knight UUID is stored, or when the UUID does not
        // resolve to a living entity with m_6084_ true.
        if (!(this.m_9236_() instanceof ServerLevel level)
                || !this.getPersistentData().m_128403_("fantasyweapons:gentleman_knight")) return null;
        var e = level.m_8791_(this.getPersistentData().m_128342_("fantasyweapons:gentleman_knight"));
        return e instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    public void bindKnight(UUID knightId) {
        this.getPersistentData().m_128362_("fantasyweapons:gentleman_knight", knightId);
    }

    protected UUID attempt() {
        // Null when no attempt UUID is stored.
        return this.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? this.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }

    protected boolean hostile(Entity entity) {
        return DungeonAffiliations.relation(this, entity) == DungeonFaction.Relation.HOSTILE;
    }

    protected boolean canHarm(LivingEntity entity) {
        // A target qualifies only if m_6084_ holds, m_5833_ does not, it is not a player with
        // m_7500_ true, and DungeonAffiliations calls it HOSTILE.
        return entity.m_6084_() && !entity.m_5833_()
                && !(entity instanceof Player player && player.m_7500_())
                && hostile(entity);
    }

    protected boolean fromGuardian(DamageSource source) {
        // True only when m_7639_ gives an entity and that entity is hostile to this mob; sources
        // without one never qualify.
        return source.m_7639_() != null && hostile(source.m_7639_());
    }

    /** Turns instantly to face the target. */
    protected void face(Vec3 target) {
        double dx = target.f_82479_ - this.m_20185_();
        double dz = target.f_82481_ - this.m_20189_();
        // Yaw is atan2 minus 90 degrees: a target straight along +z gives dx 0, dz 1, atan2 90
        // degrees, so yaw 0, which forward() maps back to (0, 0, 1).
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.m_146922_(yaw);
        this.m_5618_(yaw);
        this.m_5616_(yaw);
    }

    protected Vec3 forward() {
        // Converts yaw from degrees to radians; a yaw of 90 gives (-1, 0, 0).
        float yaw = this.m_146908_() * 0.017453292F;
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Any saved mid-action state is dropped, so a loaded mob always resumes in NONE.
        this.f_19804_.m_135381_(ACTION, (byte) NONE);
    }
}
