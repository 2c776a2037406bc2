/*
 * A fire bolt for the Ying Jie ability that may steer once toward a target ahead of it. It bursts
 * when it hits an entity or a block, or once it has lived past 60 ticks. On the server the burst
 * damages and fatigues each living entity within 3 blocks that passes the filters. The guided flag
 * and the appearance profile are synced entity data, set in the constructor and restored from NBT.
 * The volley id and index link each recorded hit back to its volley. All three triggers end in
 * handleImpact, which guards itself so the burst runs at most once before the entity is discarded.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WorldEffectPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.phys.Vec3;

public class YingJieProjectile extends AbstractArrow {

    /**
     * Synced to clients so isGuided() reads the same on both sides; the constructor also mirrors
     * it into persistent data under IS_GUIDED_KEY.
     */
    private static final EntityDataAccessor<Boolean> GUIDED = SynchedEntityData.m_135353_(YingJieProjectile.class, EntityDataSerializers.f_135035_);
    /**
     * Stored raw but always passed through sanitizeProfile on write and on read, so out-of-range
     * values never reach the impact packet.
     */
    private static final EntityDataAccessor<Integer> APPEARANCE_PROFILE =
            SynchedEntityData.m_135353_(YingJieProjectile.class, EntityDataSerializers.f_135028_);
    private static final String IS_GUIDED_KEY = "mymod:is_guided";
    private static final String COURSE_CORRECTED_KEY = "mymod:course_corrected";
    private static final String APPEARANCE_PROFILE_KEY = "mymod:appearance_profile";

    /**
     * Set the first time steering is attempted, even when no target is found, so a bolt gets at
     * most one turn.
     */
    private boolean hasCorrectedCourse = false;
    /**
     * Re-entry guard: an entity hit, a block hit and the 60-tick timeout can each call
     * handleImpact, and only the first call may deal damage.
     */
    private boolean impacted;
    private UUID volleyId;
    /**
     * -1 with a null volleyId marks a shot fired outside a volley, as passed by the three-argument
     * constructor.
     */
    private int projectileIndex = -1;

    public YingJieProjectile(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public YingJieProjectile(Level level, LivingEntity shooter, boolean isGuided) {
        this(level, shooter, isGuided, null, -1);
    }

    public YingJieProjectile(Level level, LivingEntity shooter, boolean isGuided,
                             UUID volleyId, int projectileIndex) {
        // 585 matches the default registered for APPEARANCE_PROFILE.
        this(level, shooter, isGuided, volleyId, projectileIndex, 585);
    }

    public YingJieProjectile(Level level, LivingEntity shooter, boolean isGuided,
                             UUID volleyId, int projectileIndex, int appearanceProfile) {
        super(ModEntityTypes.YING_JIE_PROJECTILE.get(), shooter, level);
        // Marks the entity as coming from Ying Jie; readAdditionalSaveData sets it again after a
        // load.
        this.getPersistentData().m_128379_("mymod:from_ying_jie", true);

        this.f_19804_.m_135381_(GUIDED, isGuided);
        this.getPersistentData().m_128379_(IS_GUIDED_KEY, isGuided);
        this.volleyId = volleyId;
        this.projectileIndex = projectileIndex;
        this.f_19804_.m_135381_(APPEARANCE_PROFILE,
                YingJieAppearanceResolver.sanitizeProfile(appearanceProfile));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers defaults before any constructor body runs; the shooter constructor then
        // overwrites both values.
        this.f_19804_.m_135372_(GUIDED, false);
        this.f_19804_.m_135372_(APPEARANCE_PROFILE, 585);
    }

    public boolean isGuided() {
        return this.f_19804_.m_135370_(GUIDED);
    }

    public int getAppearanceProfile() {
        return YingJieAppearanceResolver.sanitizeProfile(this.f_19804_.m_135370_(APPEARANCE_PROFILE));
    }

    @Override
    protected ItemStack m_7941_() {
        // An empty stack means there is nothing for a player to pick up from this arrow.
        return ItemStack.f_41583_;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Records the direct hit for volley tracking on the server only, skipping the shooter's
        // own legion members. The base arrow hit logic is not called, so any damage comes from the
        // burst in handleImpact.
        if (!this.m_9236_().m_5776_()
                && this.m_19749_() instanceof ServerPlayer shooter
                && result.m_82443_() instanceof LivingEntity target
                && !LegionRelations.isOwnedLegionMember(shooter, target)) {
            YingJieAscensionManager.recordLuoHit(shooter, volleyId, projectileIndex, target);
        }
        this.handleImpact();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        this.handleImpact();
    }

    @Override
    public void m_8119_() {
        // Before the normal tick, a bolt whose player owner has been removed or can no longer use
        // abilities is discarded without a burst.
        if (!this.m_9236_().m_5776_()
                && this.m_19749_() instanceof ServerPlayer owner
                && (owner.m_213877_() || !YingJieAscension.canUseAbilities(owner))) {
            this.m_146870_();
            return;
        }
        super.m_8119_();

        // Steering happens exactly on tick 10, on the server only, and only for guided bolts.
        if (!this.m_9236_().m_5776_() && this.isGuided() && !this.hasCorrectedCourse && this.f_19797_ == 10) {
            this.hasCorrectedCourse = true;

            // 安全检查：如果火矢没有射手，直接返回
            if (this.m_19749_() == null) return;

            LivingEntity target = this.findBestTargetInFront();

            if (target != null) {
                Vec3 currentVelocity = this.m_20184_();
                double currentSpeed = currentVelocity.m_82553_();

                // Aims at the target's eye position, while findBestTargetInFront scored it by its
                // feet position.
                Vec3 projectileToTarget = target.m_146892_().m_82546_(this.m_20182_());
                Vec3 dirToTarget = projectileToTarget.m_82541_();

                // Blends 30% of the current heading with 70% of the heading to the target, then
                // restores the original speed. Example: heading (1,0,0) and target direction
                // (0,1,0) blend to (0.3,0.7,0), which normalises to about (0.394,0.919,0).
                double turnSpeed = 0.7;
                Vec3 newDirection = currentVelocity.m_82541_()
                        .m_82490_(1.0 - turnSpeed)
                        .m_82549_(dirToTarget.m_82490_(turnSpeed))
                        .m_82541_();

                this.m_20256_(newDirection.m_82490_(currentSpeed));

                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11687_, SoundSource.NEUTRAL, 0.5F, 2.0F);
            }
        }

        // Timeout: the bolt bursts wherever it is once it passes 60 ticks.
        if (this.f_19797_ > 60) {
            this.handleImpact();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(IS_GUIDED_KEY, this.isGuided());
        tag.m_128379_(COURSE_CORRECTED_KEY, this.hasCorrectedCourse);
        // The volley id is written only when present; on load its absence restores null.
        if (this.volleyId != null) {
            tag.m_128362_("mymod:ying_jie_volley", this.volleyId);
        }
        tag.m_128405_("mymod:ying_jie_projectile_index", this.projectileIndex);
        tag.m_128405_(APPEARANCE_PROFILE_KEY, this.getAppearanceProfile());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(GUIDED, tag.m_128471_(IS_GUIDED_KEY));
        this.hasCorrectedCourse = tag.m_128471_(COURSE_CORRECTED_KEY);
        this.volleyId = tag.m_128403_("mymod:ying_jie_volley") ? tag.m_128342_("mymod:ying_jie_volley") : null;
        // The index is always written, so a bolt saved outside a volley reloads as -1.
        this.projectileIndex = tag.m_128451_("mymod:ying_jie_projectile_index");
        this.f_19804_.m_135381_(APPEARANCE_PROFILE,
                YingJieAppearanceResolver.sanitizeProfile(tag.m_128451_(APPEARANCE_PROFILE_KEY)));
        this.getPersistentData().m_128379_("mymod:from_ying_jie", true);
    }

    private LivingEntity findBestTargetInFront() {
        Entity shooter = this.m_19749_();
        if (shooter == null) return null;

        Vec3 projectilePos = this.m_20182_();
        Vec3 projectileVel = this.m_20184_().m_82541_();
        // Candidates are collected from the bolt's box grown by 32 blocks on every side.
        AABB searchBox = this.m_20191_().m_82400_(32.0D);

        // Keeps living, attackable entities that are neither the shooter nor allied with it, and
        // drops the player-shooter's own legion members.
        List<LivingEntity> potentialTargets = this.m_9236_().m_6443_(
                LivingEntity.class,
                searchBox,
                e -> e.m_6084_() && e.m_6097_() && !e.m_7306_(shooter) && !e.m_7307_(shooter)
                        && (!(shooter instanceof Player player)
                                || !LegionRelations.isOwnedLegionMember(player, e))
        );

        LivingEntity bestTarget = null;
        double highestScore = 0.0D;

        // Prefer targets close to the flight direction and near the projectile
        for (LivingEntity entity : potentialTargets) {
            Vec3 toTarget = entity.m_20182_().m_82546_(projectilePos);
            double distance = toTarget.m_82553_();
            if (distance == 0.0D) continue;

            Vec3 toTargetDir = toTarget.m_82541_();
            double dot = projectileVel.m_82526_(toTargetDir);

            // Only targets within 60 degrees of the flight direction count, since the dot product
            // of two unit vectors is above 0.5 there.
            if (dot > 0.5) {
                // Squaring the alignment before dividing by distance favours close targets.
                // Example: an entity dead ahead at 20 blocks scores 1/20 = 0.05, while one at dot
                // 0.6 and 5 blocks scores 0.36/5 = 0.072 and wins.
                double score = (dot * dot) / distance;

                if (score > highestScore) {
                    highestScore = score;
                    bestTarget = entity;
                }
            }
        }
        return bestTarget;
    }

    private void handleImpact() {
        // Returns early if this bolt already burst or was already removed.
        if (this.impacted || this.m_213877_()) return;
        this.impacted = true;

        if (!this.m_9236_().m_5776_()) {
            Level level = this.m_9236_();
            Entity shooter = this.m_19749_();
            DamageSource ds;
            // Picks the damage source: Ying Jie physical damage for a server player, arrow damage
            // for other players, mob-attack damage for a non-player living shooter, and arrow
            // damage with this bolt as the cause when there is no living shooter.
            if (shooter instanceof Player playerShooter) {
                ds = playerShooter instanceof ServerPlayer sp
                        ? YingJieDamage.physical(sp, this)
                        : playerShooter.m_269291_().m_269390_(this, playerShooter);
            } else if (shooter instanceof LivingEntity le) {
                ds = le.m_269291_().m_269333_(le);
            } else {
                ds = this.m_269291_().m_269390_(this, shooter);
            }

            // The burst covers the bolt's box grown by 3 blocks, so a direct hit target is
            // normally inside it.
            AABB aoeBox = this.m_20191_().m_82400_(3.0D);

            for (LivingEntity target : level.m_6443_(LivingEntity.class, aoeBox,
                    e -> e != shooter && e.m_6084_()
                            && (!(shooter instanceof Player playerShooter)
                                    || !LegionRelations.isOwnedLegionMember(playerShooter, e)))) {
                // Sanctuary rules can veto each target on its own; a vetoed target is skipped with
                // no hit recorded and no fatigue.
                if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(this), this, target).allowed()) {
                    continue;
                }
                if (shooter instanceof ServerPlayer sp) {
                    YingJieAscensionManager.recordLuoHit(sp, volleyId, projectileIndex, target);
                }
                // 解除无敌帧
                target.f_19802_ = 0;

                // 施加方块疲劳效果
                YingJieDebuffHandler.applyFatigue(target);

                // Base damage is 5, scaled for player shooters by the Yuhua multiplier; a
                // multiplier of 1.5 gives 7.5.
                float damageToApply = 5.0F;
                if (shooter instanceof Player playerShooter) {
                    damageToApply *= YingJieHelper.getYuhuaDamageMultiplier(playerShooter);
                }

                if (shooter instanceof ServerPlayer sp) {
                    // try-with-resources pops the training context after the hurt call, even when
                    // the call throws.
                    try (var ignored = TrainingDamageContext.push(sp, "ying_jie.falling_star")) {
                        target.m_6469_(ds, damageToApply);
                    }
                } else {
                    target.m_6469_(ds, damageToApply);
                }
            }

            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12514_, this.m_5720_(), 1.0F, 1.2F);

            // Broadcast the falling-star impact visual around the hit point.
            ModMessages.sendToAllAround(
                    new WorldEffectPacket(
                            WorldEffectPacket.EffectType.LUO_ZHAO_XING_IMPACT,
                            this.m_20182_(),
                            this.m_20184_(),
                            this.getAppearanceProfile()),
                    this.m_9236_().m_46472_(),
                    this.m_20185_(),
                    this.m_20186_(),
                    this.m_20189_(),
                    64.0D);
        }

        // Runs on both sides, so the client copy is discarded as well even though it deals no
        // damage.
        this.m_146870_();
    }
}
