/*
 * A homing, server-steered arrow that flies at a fixed speed toward one living target. Each tick
 * it sweeps its path for a hit, and otherwise turns toward the target within a limit that widens
 * with flight time. The two overridden hit handlers are empty, so damage comes only from
 * performManualHit. That method checks the owner's permissions and sanctuary rules, then deals
 * stored physical damage plus true damage equal to a share of the target's health before the hit.
 * It may then suppress godform and refund three charges to the source bow on a kill. The target's
 * network id is synced to clients, and its UUID is saved so the target can be found again after a
 * reload.
 */
package com.example.mymod.celestial;

import com.example.mymod.Divine.GodformSuppressionHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.tianshu.TianshuGuardianService;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CelestialArrowEntity extends AbstractArrow {
    private static final float BASE_FLIGHT_SPEED = 2.5F;
    private static final int GODFORM_SUPPRESSION_TICKS = 200;
    private static final EntityDataAccessor<Integer> TARGET =
        SynchedEntityData.m_135353_(CelestialArrowEntity.class, EntityDataSerializers.f_135028_);

    @Nullable private LivingEntity target;
    @Nullable private UUID targetId;
    @Nullable private UUID sourceBowId;
    private float storedDamage;
    private float storedTrueDamageRatio;
    private float flightSpeed = BASE_FLIGHT_SPEED;
    private boolean restoreAmmoOnKill;
    private boolean suppressGodform;

    public CelestialArrowEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_36790_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // -1 means no target until setup assigns one.
        this.f_19804_.m_135372_(TARGET, -1);
    }

    public int targetEntityId() {
        return this.f_19804_.m_135370_(TARGET);
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Living members of the owning player's legion are never valid targets.
        if (this.m_19749_() instanceof Player player && entity instanceof LivingEntity living
                && LegionRelations.isOwnedLegionMember(player, living)) {
            return false;
        }
        return super.m_5603_(entity);
    }

    @Override
    public void m_6123_(Player player) {
    }

    /**
     * Must run before launch, because launch scales by flightSpeed; fastArrow doubles it from 2.5
     * to 5. The ammo refund flag also enables godform suppression.
     */
    public void setup(LivingEntity target, float damage, float trueDamageRatio, boolean fastArrow,
                      boolean restoreAmmoOnKill, UUID sourceBowId) {
        this.target = target;
        this.targetId = target.m_20148_();
        this.f_19804_.m_135381_(TARGET, target.m_19879_());
        this.storedDamage = damage;
        this.storedTrueDamageRatio = trueDamageRatio;
        this.flightSpeed = fastArrow ? 5.0F : BASE_FLIGHT_SPEED;
        this.restoreAmmoOnKill = restoreAmmoOnKill;
        this.suppressGodform = restoreAmmoOnKill;
        this.sourceBowId = sourceBowId;
    }

    public void launch(Vec3 initialVelocity) {
        // Near-zero vectors are ignored to avoid normalising a zero vector, and the velocity is
        // left unchanged.
        if (initialVelocity.m_82556_() > 1.0E-6D) {
            m_20256_(initialVelocity.m_82541_().m_82490_(this.flightSpeed));
        }
    }

    // Maximum turn per tick grows with flight time until the arrow may turn freely
    static double turnAllowed(int flightTicks) {
        // For example, tick 0 allows 7 degrees, tick 10 allows 52 and tick 23 allows 110.5; from
        // tick 24 any turn is allowed.
        return flightTicks >= 24 ? Math.PI
            : Math.toRadians(Math.min(180.0D, 7.0D + flightTicks * 4.5D));
    }

    /**
     * Expects unit vectors. If target is within maxAngle it is returned as is. Otherwise current
     * is rotated by maxAngle in the plane of both vectors, using tangent =
     * (current×target)×current, which points toward target. For opposite directions the cross
     * product vanishes, so a perpendicular axis is built from the up or x axis.
     */
    static Vec3 turnToward(Vec3 current, Vec3 target, double maxAngle) {
        double angle = Math.acos(Mth.m_14008_(current.m_82526_(target), -1.0D, 1.0D));
        if (angle <= maxAngle) return target;
        Vec3 axis = current.m_82537_(target);
        if (axis.m_82556_() < 1.0E-8D) {
            axis = current.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (axis.m_82556_() < 1.0E-8D) {
                axis = current.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
        }
        Vec3 tangent = axis.m_82541_().m_82537_(current);
        return current.m_82490_(Math.cos(maxAngle))
            .m_82549_(tangent.m_82490_(Math.sin(maxAngle)))
            .m_82541_();
    }

    public float guardianThreatDamage(LivingEntity target) {
        // Physical damage plus current health times the true-damage ratio, with negatives floored
        // at zero. Stored 10, ratio 0.25 and health 40 give 20; a null target gives just the
        // stored damage.
        if (target == null) return Math.max(0.0F, this.storedDamage);
        return Math.max(0.0F, this.storedDamage) + Math.max(0.0F, target.m_21223_() * this.storedTrueDamageRatio);
    }

    @Override
    protected void m_6532_(HitResult result) {
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
    }

    @Override
    public void m_8119_() {
        // Position is captured before the inherited tick moves the arrow, so the segment travelled
        // can be tested for a hit.
        Vec3 previous = this.m_20182_();
        // These flags are set again before and after the inherited tick, so that tick cannot leave
        // them changed.
        m_36790_(true);
        this.f_36703_ = false;
        super.m_8119_();
        this.f_36703_ = false;

        // Clients only run the inherited movement; steering and hits happen on the server.
        if (this.m_9236_().f_46443_) return;
        if (!this.m_9236_().f_46443_) {
            // After loading, only the UUID is known, so the target is looked up in the server
            // level and its network id is synced again.
            if (this.target == null && this.targetId != null && this.m_9236_() instanceof ServerLevel serverLevel
                    && serverLevel.m_8791_(this.targetId) instanceof LivingEntity restored) {
                this.target = restored;
                this.f_19804_.m_135381_(TARGET, restored.m_19879_());
            }

            if (this.target != null && this.target.m_6084_()) {
                // A dragon is aimed at the position of its f_31080_ entity; other targets are
                // aimed at their mid-height.
                Vec3 targetPoint = this.target instanceof EnderDragon dragon
                    ? dragon.f_31080_.m_20182_()
                    : this.target.m_20182_().m_82520_(0.0D, this.target.m_20206_() / 2.0F, 0.0D);
                Vec3 toTarget = targetPoint.m_82546_(m_20182_());
                // For example, width 0.6 gives 0.6, which the floor raises to 0.65; dragons use a
                // fixed radius of 2.
                double hitRadius = this.target instanceof EnderDragon
                    ? 2.0D
                    : Math.max(0.65D, this.target.m_20205_() * 0.5D + 0.3D);
                // Checks the path travelled this tick so fast arrows cannot skip past the target
                boolean manualHit = distanceToSegmentSqr(targetPoint, previous, m_20182_()) <= hitRadius * hitRadius;
                // A box grown by 0.35 counts as a hit if the arrow is inside it or the segment
                // crosses it; dragons skip this test.
                boolean boundingHit = !(this.target instanceof EnderDragon)
                    && (this.target.m_20191_().m_82400_(0.35D).m_82390_(m_20182_())
                        || this.target.m_20191_().m_82400_(0.35D).m_82371_(previous, m_20182_()).isPresent());
                if (manualHit || boundingHit) {
                    performManualHit(this.target);
                } else {
                    Vec3 direction = toTarget.m_82541_();
                    Vec3 currentVelocity = m_20184_();
                    Vec3 currentDirection = currentVelocity.m_82556_() < 1.0E-6D
                        ? direction : currentVelocity.m_82541_();
                    // Within two ticks of travel (5 blocks at base speed) the arrow aims straight
                    // at the target; otherwise turning is limited by turnAllowed, using f_19797_
                    // as flight time.
                    Vec3 nextDirection = toTarget.m_82553_() < this.flightSpeed * 2.0D
                        ? direction : turnToward(currentDirection, direction, turnAllowed(this.f_19797_));
                    m_20256_(nextDirection.m_82490_(this.flightSpeed));
                    this.f_36703_ = false;
                }
            } else {
                // A missing or dead target discards the arrow.
                m_146870_();
            }
        }
    }

    /**
     * Projects the point onto the segment with the fraction clamped to 0..1. A near-zero segment
     * falls back to the distance from start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr < 1.0E-8D) return point.m_82557_(start);
        double fraction = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / lengthSqr, 0.0D, 1.0D);
        return point.m_82557_(start.m_82549_(segment.m_82490_(fraction)));
    }

    private void performManualHit(LivingEntity target) {
        // Without a server-player owner allowed to harm the target, or if sanctuary rules refuse,
        // the arrow is discarded with no damage.
        if (!(this.m_19749_() instanceof ServerPlayer player)
                || !CombatTargetingService.canHarmIncludingNeutral(player, target)) {
            m_146870_();
            return;
        }
        if (!DoriaSanctuaryRules.checkEntities(player, this, target).allowed()) {
            m_146870_();
            return;
        }
        // If the target's guardian intercepts, this returns without discarding, leaving the arrow
        // to that service.
        if (target instanceof ServerPlayer tp && TianshuGuardianService.tryInterceptTargetedProjectile(tp, this)) return;
        if (target instanceof EnderDragon dragon) {
            dragon.f_19802_ = 0;
            applyDamageToEntity(player, dragon.f_31080_ != null ? dragon.f_31080_ : dragon);
        } else {
            target.f_19802_ = 0;
            applyDamageToEntity(player, target);
        }
        m_146870_();
    }

    private void applyDamageToEntity(ServerPlayer player, Entity entity) {
        // A dragon part is resolved to the living entity held in its f_31010_ field, so health,
        // true damage and kill checks use that entity.
        LivingEntity damageTarget = entity instanceof LivingEntity le ? le
            : entity instanceof EnderDragonPart part ? part.f_31010_ : null;
        if (damageTarget != null) damageTarget.f_19802_ = 0;
        // Alive state and health are read before the physical hit. True damage therefore uses
        // pre-hit health: 40 health at ratio 0.25 gives 10, whatever the physical hit removed.
        boolean wasAlive = damageTarget != null && damageTarget.m_6084_();
        float healthBeforeHit = damageTarget == null ? 0.0F : damageTarget.m_21223_();
        boolean hit;
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "celestial_downfall.obliteration.physical")) {
            hit = entity.m_6469_(player.m_269291_().m_269418_(this, player), this.storedDamage);
        }
        // True damage needs its own harm check; its result is OR'd into hit.
        if (damageTarget != null && CombatTargetingService.canHarmIncludingNeutral(player, damageTarget)) {
            float trueDamage = healthBeforeHit * this.storedTrueDamageRatio;
            hit |= UnifiedDamageService.dealTrue(
                player,
                damageTarget,
                new DamageSource(
                    player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(ModDamageSources.CELESTIAL_JUDGMENT),
                    player,
                    player
                ),
                trueDamage,
                "celestial_downfall.obliteration.true",
                false);
        }
        // Suppression applies only if some damage landed and the target survived.
        if (hit && this.suppressGodform && damageTarget != null && damageTarget.m_6084_()) {
            GodformSuppressionHandler.suppressIfGodform(damageTarget, GODFORM_SUPPRESSION_TICKS);
        }
        // Refunds three charges only when the target was alive before and dead after, and the
        // source bow is found by id among the owner's items; addAmmo clamps the result to
        // capacity.
        if (this.restoreAmmoOnKill && wasAlive && damageTarget != null && !damageTarget.m_6084_() && this.sourceBowId != null) {
            ItemStack bow = CelestialDownfallBowItem.findOwnedStack(player, this.sourceBowId);
            if (!bow.m_41619_()) CelestialAmmoHandler.addAmmo(bow, player, 3);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the target's UUID is saved; the entity reference is found again on the next server
        // tick.
        if (this.targetId != null) tag.m_128362_("Target", this.targetId);
        if (this.sourceBowId != null) tag.m_128362_("SourceBow", this.sourceBowId);
        tag.m_128350_("StoredDamage", this.storedDamage);
        tag.m_128350_("StoredTrueDamageRatio", this.storedTrueDamageRatio);
        tag.m_128350_("FlightSpeed", this.flightSpeed);
        tag.m_128379_("RestoreAmmoOnKill", this.restoreAmmoOnKill);
        tag.m_128379_("SuppressGodform", this.suppressGodform);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.targetId = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        this.sourceBowId = tag.m_128403_("SourceBow") ? tag.m_128342_("SourceBow") : null;
        this.storedDamage = tag.m_128457_("StoredDamage");
        this.storedTrueDamageRatio = tag.m_128457_("StoredTrueDamageRatio");
        // A loaded speed is raised to at least 2.5; a missing key gives 2.5.
        this.flightSpeed = tag.m_128441_("FlightSpeed") ? Math.max(BASE_FLIGHT_SPEED, tag.m_128457_("FlightSpeed")) : BASE_FLIGHT_SPEED;
        this.restoreAmmoOnKill = tag.m_128471_("RestoreAmmoOnKill");
        this.suppressGodform = tag.m_128471_("SuppressGodform");
    }

    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
