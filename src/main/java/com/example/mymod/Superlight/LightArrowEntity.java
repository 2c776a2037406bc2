/*
 * A homing projectile steered on the server each tick toward one living target. It scatters
 * briefly before curving in, or flies straight at the target once a delayed chain is configured.
 * It has no gravity, ignores blocks, yields nothing on touch, and is discarded after 100 ticks or
 * when its target is missing or dead. A hit passes legion, sanctuary and guardian checks, deals
 * damage, counts rapid hits in the target's persistent data, may schedule a delayed chain through
 * SuperlightBowHandler, and broadcasts a visual packet. The target id and appearance profile are
 * synced so clients can resolve them.
 */
package com.example.mymod.Superlight;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightVisualPacket;
import com.example.mymod.tianshu.TianshuGuardianService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LightArrowEntity extends AbstractArrow {
    /**
     * Synced target id, -1 until setTarget; tick reads it whenever the target field is null.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID =
            SynchedEntityData.m_135353_(LightArrowEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> APPEARANCE_PROFILE =
            SynchedEntityData.m_135353_(LightArrowEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Not written to the save tag; when null, tick tries the synced id before treating the arrow
     * as targetless.
     */
    private LivingEntity target;
    /**
     * Unit direction of the opening spread, chosen in setTarget; zero until then.
     */
    private Vec3 scatterDir = Vec3.f_82478_;
    private float speedMultiplier = 1.0F;
    private boolean triggerDelayedChain;
    private float delayedChainDamage;
    private int delayedChainPunch;
    private boolean delayedChainNoFalloff;
    private boolean directFlight;
    private float damage = 5.0F;

    public LightArrowEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        // Gravity and physics are off from construction, and tick sets both again every tick.
        m_20242_(true);
        m_36790_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(TARGET_ID, -1);
        f_19804_.m_135372_(APPEARANCE_PROFILE, 0);
    }

    public void setAppearanceProfile(int profile) {
        // An invalid profile is stored as 0 rather than as given.
        f_19804_.m_135381_(APPEARANCE_PROFILE, SuperlightAppearanceResolver.validProfile(profile)
                ? profile : 0);
    }

    public int getAppearanceProfile() {
        return f_19804_.m_135370_(APPEARANCE_PROFILE);
    }

    public void setTarget(LivingEntity t) {
        this.target = t;
        f_19804_.m_135381_(TARGET_ID, t.m_19879_());
        // The y term uses 0.1 instead of 0.5, so before normalizing it ranges from -0.2 to 1.8 and
        // the spread leans upward.
        this.scatterDir = new Vec3(
                (f_19796_.m_188500_() - 0.5) * 2.0,
                (f_19796_.m_188500_() - 0.1) * 2.0,
                (f_19796_.m_188500_() - 0.5) * 2.0).m_82541_();
    }

    public void setDamage(float d) {
        this.damage = d;
    }

    public void setSpeedMultiplier(float multiplier) {
        // Floored at 0.1 so the arrow never stalls or reverses; 0.05 becomes 0.1.
        this.speedMultiplier = Math.max(0.1F, multiplier);
    }

    /**
     * Switches to straight flight and turns toward a live target at once rather than waiting for
     * the next tick.
     */
    public void configureDelayedChain(float damage, int punch, boolean ignoreTier) {
        this.triggerDelayedChain = true;
        this.delayedChainDamage = damage;
        this.delayedChainPunch = punch;
        this.delayedChainNoFalloff = ignoreTier;
        this.directFlight = true;
        if (target != null && target.m_6084_()) aimDirectlyAtTarget(target);
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Members of the owner's legion are excluded from collision entirely.
        if (m_19749_() instanceof Player owner && entity instanceof LivingEntity living
                && LegionRelations.isOwnedLegionMember(owner, living)) return false;
        return super.m_5603_(entity);
    }

    @Override
    public void m_6123_(Player player) {
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Block hits do nothing here, so the arrow keeps flying through blocks.
        if (result instanceof EntityHitResult entityHit) {
            m_5790_(entityHit);
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
    }

    @Override
    public void m_8119_() {
        // Position before this tick's movement, used for the swept check so a fast arrow cannot
        // pass through the target's box between ticks.
        Vec3 position = m_20182_();
        m_36790_(true);
        // The ground flag is cleared both before and after the parent tick, so the arrow never
        // settles as stuck.
        f_36703_ = false;
        super.m_8119_();
        f_36703_ = false;

        if (target == null) {
            var targetEntity = m_9236_().m_6815_(f_19804_.m_135370_(TARGET_ID));
            if (targetEntity instanceof LivingEntity living) {
                target = living;
            }
        }

        // Clients stop after the target lookup; steering, timeout and hits are decided only on the
        // server.
        if (m_9236_().f_46443_) {
            return;
        }

        if (f_19797_ > 100 || target == null || !target.m_6084_()) {
            m_146870_();
            return;
        }

        // The target box is grown by 0.35 on every side, and a hit counts if the arrow is inside
        // it or its path this tick crossed it.
        AABB targetBox = target.m_20191_().m_82400_(0.35);
        if (targetBox.m_82390_(m_20182_()) || targetBox.m_82371_(position, m_20182_()).isPresent()) {
            m_5790_(new EntityHitResult(target));
            return;
        }

        // Chain arrows skip both the scatter phase and the smoothing.
        if (directFlight) {
            aimDirectlyAtTarget(target);
            m_20242_(true);
            return;
        }

        // For the first 10 ticks the velocity is nudged by 0.2 of the scatter direction and
        // renormalized to 1.2 times the multiplier, so a volley fans out.
        if (f_19797_ < 10) {
            Vec3 newDir = m_20184_().m_82549_(scatterDir.m_82490_(0.2));
            // Guards against normalizing a zero vector.
            if (newDir.m_82556_() > 1e-6) {
                m_20256_(newDir.m_82541_().m_82490_(1.2 * speedMultiplier));
            }
        } else {
            Vec3 targetVec = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                    .m_82546_(m_20182_()).m_82541_();

            Vec3 currentVel = m_20184_();
            if (currentVel.m_82556_() < 1e-6) currentVel = targetVec;
            else currentVel = currentVel.m_82541_();

            // Turns 30% of the way from the current heading toward the target's mid-height each
            // tick, then flies at 1.5 times the multiplier; a multiplier of 2 gives speed 3.
            Vec3 smoothedDir = currentVel.m_165921_(targetVec, 0.3).m_82541_();
            m_20256_(smoothedDir.m_82490_(1.5 * speedMultiplier));
        }

        m_20242_(true);
    }

    private void aimDirectlyAtTarget(LivingEntity target) {
        Vec3 toward = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                .m_82546_(m_20182_());
        if (toward.m_82556_() > 1e-6) {
            // Direct flight uses 2.0 times the multiplier, faster than both homing phases.
            m_20256_(toward.m_82541_().m_82490_(2.0 * speedMultiplier));
            f_36703_ = false;
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (!(hit.m_82443_() instanceof LivingEntity target)) return;
        if (m_9236_().f_46443_) return;

        if (m_19749_() instanceof Player owner
                && LegionRelations.isOwnedLegionMember(owner, target)) {
            return;
        }

        // A sanctuary denial removes the arrow without damage, while a guardian interception
        // returns before damage without discarding the arrow here.
        var decision = DoriaSanctuaryRules.checkEntities(
                DoriaSanctuaryRules.responsibleEntity(this), this, target);
        if (!decision.allowed()) {
            m_146870_();
            return;
        }
        if (target instanceof ServerPlayer protectedPlayer
                && TianshuGuardianService.tryInterceptTargetedProjectile(protectedPlayer, this)) {
            return;
        }
        // Clears the target's invulnerability timer so each arrow in a rapid volley can deal
        // damage.
        target.f_19802_ = 0;
        boolean hurt;
        // For player shooters the damage call runs inside a training scope, which
        // try-with-resources closes even if the call throws.
        if (m_19749_() instanceof ServerPlayer shooter) {
            try (TrainingDamageContext.Scope scope =
                         TrainingDamageContext.push(shooter, "superlight.light_arrow")) {
                hurt = target.m_6469_(m_269291_().m_269425_(), damage);
            }
        } else {
            hurt = target.m_6469_(m_269291_().m_269425_(), damage);
        }
        // A delayed chain follows only damage that landed, and only for a player owner.
        if (hurt && triggerDelayedChain && m_19749_() instanceof ServerPlayer shooter) {
            SuperlightBowHandler.scheduleDelayedChain(shooter, target, delayedChainDamage,
                    delayedChainPunch, delayedChainNoFalloff, getAppearanceProfile());
        }

        if (m_9236_() instanceof ServerLevel sl) {
            long now = sl.m_46467_();
            long lastHit = target.getPersistentData().m_128454_("superlight_last_hit_tick");
            // A hit within 10 ticks of the previous one extends the streak, otherwise it restarts
            // at 1; hits at ticks 100, 105 and 112 count 1, 2 and 3, while a gap of 11 resets.
            int hits = (now - lastHit <= 10L)
                    ? target.getPersistentData().m_128451_("superlight_hits") + 1
                    : 1;
            target.getPersistentData().m_128405_("superlight_hits", hits);
            target.getPersistentData().m_128356_("superlight_last_hit_tick", now);
            // The eighth hit of a streak plays a sound and clears both keys, so the next hit
            // starts again at 1.
            boolean chained = hits >= 8;

            if (chained) {
                target.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_215771_,
                        SoundSource.PLAYERS, 1.0f, 1.5f);
                target.getPersistentData().m_128473_("superlight_hits");
                target.getPersistentData().m_128473_("superlight_last_hit_tick");
            }

            Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            UUID owner = (m_19749_() == null) ? new UUID(0, 0) : m_19749_().m_20148_();
            // Sent to players within 96 of the target's mid-height point; the long argument is the
            // entity id times 31 plus its age, and the last field is 1 only for a completed
            // streak.
            ModMessages.sendToAllAround(new SuperlightVisualPacket(
                            4,
                            owner, target.m_19879_(), m_20182_(), to, getAppearanceProfile(),
                            (long) m_19879_() * 31L + f_19797_, chained ? 1 : 0),
                    sl.m_46472_(), to.f_82479_, to.f_82480_, to.f_82481_, 96);
        }
        // Reached after any hit that passed the checks, whether or not damage landed.
        m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Target and chain settings are not saved; only profile, damage and speed are.
        super.m_7380_(tag);
        tag.m_128405_("AppearanceProfile", getAppearanceProfile());
        tag.m_128350_("VisualDamage", damage);
        tag.m_128350_("VisualSpeed", speedMultiplier);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setAppearanceProfile(tag.m_128451_("AppearanceProfile"));
        // Missing keys keep the defaults of 5 damage and speed multiplier 1.
        if (tag.m_128441_("VisualDamage")) damage = tag.m_128457_("VisualDamage");
        if (tag.m_128441_("VisualSpeed")) speedMultiplier = tag.m_128457_("VisualSpeed");
    }

    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
