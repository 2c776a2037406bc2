/*
 * Drives the arena challenger built on the shared prototype boss. Each tick, idle either starts a
 * random in-range art that is off cooldown, or walks toward or away from the nearest foe while
 * staying inside the encounter field. Casts then run through the base class, which calls back here
 * to lock targets, pick chained follow-ups and deal damage. The ready map and restUntil are the
 * state shared by these callbacks: castStarted and castFinished set them, and motionHeld pushes
 * both forward. Every action is gated on canPerform, which requires a live sandbox encounter that
 * is not frozen, pinned or held.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.prototype.ProtoArt;
import com.example.mymod.prototype.ProtoArts;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.ProtoChain;
import com.example.mymod.prototype.ProtoChoreo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Arena challenger for spectator matches; its art profiles come from the shared prototype boss body.
 *
 * 中文：观礼竞技场的挑战者；招式由 ``ProtoBossEntity`` 提供。
 */
public final class ArenaGodforgerEntity extends ProtoBossEntity implements BossFactionEntity {
    /**
     * Synced encounter id; empty until setEncounterId runs, and every encounter lookup goes
     * through it.
     */
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER = SynchedEntityData.m_135353_(ArenaGodforgerEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Earliest game time at which each art may start again; a missing entry reads as 0, meaning
     * available. Starting THROW at tick 1000 stores 1260.
     */
    private final EnumMap<ProtoArt,Long> ready = new EnumMap<>(ProtoArt.class);
    /**
     * Game time before which idle will not begin a new art; castFinished sets it 36 ticks ahead.
     */
    private long restUntil;

    public ArenaGodforgerEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type,level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, ArenaGodforgerBalance.HEALTH)
                .m_22268_(Attributes.f_22284_, ArenaGodforgerBalance.ARMOR)
                .m_22268_(Attributes.f_22285_, ArenaGodforgerBalance.TOUGHNESS)
                .m_22268_(Attributes.f_22278_, ArenaGodforgerBalance.LIFE_STEAL)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(ENCOUNTER, Optional.empty()); }
    @Override public UUID getEncounterId() { return f_19804_.m_135370_(ENCOUNTER).orElse(new UUID(0L,0L)); }
    @Override public void setEncounterId(UUID id) { f_19804_.m_135381_(ENCOUNTER, Optional.of(id)); }
    private NewKingEncounter encounter() { return NewKingEncounterManager.encounter(getEncounterId()).orElse(null); }

    @Override
    protected boolean canPerform() {
        NewKingEncounter e = encounter();
        return e != null && e.isSandbox() && e.sandboxLive() && !ArenaTimeStop.frozen(this)
                && !DuelReads.pinned(this) && !ArenaSponsors.held(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The 40-tick grace keeps a freshly created challenger from being acted on before its
        // encounter id has been set.
        if (!m_9236_().f_46443_ && f_19797_ > 40 && encounter() == null) m_146870_();
    }

    @Override
    protected boolean foe(LivingEntity entity) {
        return entity != this && entity.m_6084_() && entity.m_9236_() == m_9236_() && NewKingCombatRules.canBossHarm(this, entity);
    }

    /**
     * Stamps the cooldown from the moment the art starts, not when it ends, and reports the art to
     * the arena feed under this side's index.
     */
    @Override protected void castStarted(ProtoArt art) { ready.put(art, m_9236_().m_46467_() + ArenaGodforgerBalance.cooldown(art)); EmberArenaFeed.art(this, EmberArena.sideIndex(getEncounterId()), "godforger_" + art.name().toLowerCase(Locale.ROOT)); }
    @Override protected void castFinished() { restUntil = m_9236_().m_46467_() + 36L; }
    /**
     * Each held tick shifts the rest and every cooldown by one tick, so time spent held does not
     * count down; a 20-tick hold moves THROW's ready time from 1260 to 1280.
     */
    @Override protected void motionHeld() { restUntil += 1L; ready.replaceAll((a,r) -> r + 1L); }
    @Override protected boolean collisionChecked(ProtoArt art, ProtoChoreo.Cast cast) { return true; }
    @Override public double attackAreaScale() { return ArenaGodforgerBalance.AREA_SCALE; }
    @Override protected double bladeTolerance() { return ArenaGodforgerBalance.BLADE_TOLERANCE; }
    /**
     * THROW uses the balance helper's two-passes-per-window split; every other art keeps the base
     * class pass numbering.
     */
    @Override protected int contactPass(int tick, int index) { return art() == ProtoArt.THROW ? ArenaGodforgerBalance.throwPass(tick, index) : super.contactPass(tick, index); }

    @Override
    protected void updateCast(int tick, double distance) {
        boolean stars = art() == ProtoArt.STARS, blink = art() == ProtoArt.BLINK;
        // Only STARS and BLINK retarget mid-cast; STARS locks three times, 6 ticks before each
        // star contact, and BLINK four times, at ticks 14, 20, 26 and 39.
        if (!stars && !blink) return;
        for (int i = 0, max = stars ? 3 : 4; i < max; i++) {
            int lockTick = stars ? ProtoArts.starContact(i) - 6 : new int[]{14, 20, 26, 39}[i];
            if (tick != lockTick) continue;
            LivingEntity t = m_5448_(); NewKingEncounter e = encounter();
            // If the current target is no longer a foe, the nearest foe within 32 blocks is taken
            // instead, skipping arena props.
            if ((t == null || !foe(t)) && e != null) t = e.validTargets(m_20182_(), 32.0D).stream().filter(this::foe).filter(x -> !(x instanceof ArenaPropEntity)).min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            // The lock is only updated when the target is within 32 blocks (1024 squared) and
            // passes the m_142582_ check; otherwise the earlier lock stays.
            if (t != null && foe(t) && m_20280_(t) <= 1024.0D && m_142582_(t)) { m_6710_(t); updateCastSnapshot(cast().lockTarget(i, t.m_20182_(), tick)); }
        }
    }

    @Override
    protected ProtoArt chooseFollow(ProtoChoreo.Cast cast, LivingEntity target) {
        // Chains stop at depth 2; follow-ups come from ProtoChain.next, must be off cooldown and
        // allowed by canFollow, and one is picked uniformly at random.
        if (ProtoChain.depth(cast) >= 2 || !foe(target)) return ProtoArt.NONE;
        List<ProtoArt> valid = new ArrayList<>();
        for (ProtoArt next : ProtoChain.next(cast.art())) if (m_9236_().m_46467_() >= ready.getOrDefault(next, 0L) && ProtoChain.canFollow(cast, next, target.m_20182_(), m_9236_().m_46467_())) valid.add(next);
        return valid.isEmpty() ? ProtoArt.NONE : valid.get(m_217043_().m_188503_(valid.size()));
    }

    @Override
    protected void idle() {
        NewKingEncounter e = encounter(); if (e == null) return;
        LivingEntity target = m_5448_();
        // Retargets when the current target is missing, no longer a foe or farther than 64 blocks
        // (4096 squared), choosing the nearest non-prop foe within 64.
        if (target == null || !foe(target) || m_20280_(target) > 64.0D * 64.0D) target = e.validTargets(m_20182_(), 64.0D).stream().filter(this::foe).filter(x -> !(x instanceof ArenaPropEntity)).min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        m_6710_(target); Vec3 step = Vec3.f_82478_;
        if (target != null) {
            Vec3 to = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D,0.0D,1.0D); double d = to.m_82553_();
            // Yaw is eased toward the horizontal bearing atan2(-dx, dz) with a step of 5 degrees,
            // and the body and head yaw are set to the same value.
            float yaw = Mth.m_14148_(m_146908_(), (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)), 5.0F); m_146922_(yaw); f_20883_ = yaw; f_20885_ = yaw;
            List<ProtoArt> fits = new ArrayList<>();
            for (ProtoArt art : ProtoArt.values()) if (ArenaGodforgerBalance.inRange(art, d) && m_9236_().m_46467_() >= ready.getOrDefault(art, 0L)) fits.add(art);
            // Starting an art returns early, so no movement is applied on that tick.
            if (m_9236_().m_46467_() >= restUntil && !fits.isEmpty() && m_142582_(target)) { begin(fits.get(m_217043_().m_188503_(fits.size())), target.m_20182_()); return; }
            // Otherwise the step backs off 0.16 inside 4 blocks, closes 0.20 beyond 7, holds
            // between, and always adds a 0.07 sideways drift; at d = 10 the step is 0.20 forward
            // plus 0.07 to the side.
            if (d > 1.0e-6D) { Vec3 n = to.m_82490_(1.0D/d); step = n.m_82490_(d < 4 ? -0.16D : d > 7 ? 0.20D : 0.0D).m_82520_(-n.f_82481_ * 0.07D, 0.0D, n.f_82479_ * 0.07D); }
        }
        HitResult floor = m_9236_().m_45547_(new ClipContext(m_20182_().m_82520_(0,0.5D,0), m_20182_().m_82520_(0,-12,0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Eases toward one block above the floor found up to 12 blocks below: floor at y 64 with
        // the entity at 66 gives (65 - 66) * 0.15 = -0.15; the next line caps this at ±0.20 per
        // tick.
        double lift = floor.m_6662_() == HitResult.Type.MISS ? 0.0D : (floor.m_82450_().f_82480_ + 1.0D - m_20186_()) * 0.15D;
        Vec3 next = m_20182_().m_82549_(step).m_82520_(0, Math.max(-0.20D,Math.min(0.20D,lift)), 0);
        Vec3 center = Vec3.m_82539_(e.center()), offset = next.m_82546_(center).m_82542_(1,0,1); double limit = e.fieldRadius() - 4.0D;
        // Projects the position back onto a circle of fieldRadius - 4 around the centre, so a
        // field radius of 30 keeps the challenger within 26 blocks horizontally.
        if (offset.m_82553_() > limit) next = new Vec3(center.f_82479_ + offset.m_82541_().f_82479_ * limit, next.f_82480_, center.f_82481_ + offset.m_82541_().f_82481_ * limit);
        // The move is applied only when m_45756_ accepts the shifted bounding box; otherwise the
        // velocity is set to zero.
        Vec3 move = next.m_82546_(m_20182_()); m_20256_(m_9236_().m_45756_(this, m_20191_().m_82369_(move)) ? move : Vec3.f_82478_);
    }

    @Override
    protected boolean damageTarget(LivingEntity target, Contact contact, int index, Vec3 source) {
        // The hit needs an unblocked ray from the contact source to the centre of the target's
        // box, besides canPerform and foe.
        if (!canPerform() || !foe(target) || !visible(source, target.m_20191_().m_82399_())) return false;
        ArenaGodforgerBalance.Damage damage = switch (contact) { case BLADE -> ArenaGodforgerBalance.blade(art(), index); case FAN -> ArenaGodforgerBalance.fan(); case PIN -> ArenaGodforgerBalance.pin(); case LANDING -> ArenaGodforgerBalance.landing(); };
        DamageSource physicalCause = new DamageSource(m_269291_().m_269333_(this).m_269150_(), this, this, source);
        // The first consume result is not used; the consume after the physical hit decides whether
        // the magic part and the wither follow.
        ParryLedger.consume(target);
        float beforePhysical = target.m_21223_();
        boolean physicalHit = damage.physical() > 0.0f
                && UnifiedDamageService.deal(this, target, physicalCause, damage.physical(), "godforger", true);
        // Life steal counts only health actually lost: a drop from 20 to 12 returns 4.
        float life = physicalHit ? ArenaGodforgerBalance.drain(beforePhysical, target.m_21223_()) : 0.0f;
        boolean consumedParry = ParryLedger.consume(target);
        // canPerform, art and foe are checked again because the physical hit can change them, for
        // example by killing the target.
        if (!consumedParry && canPerform() && art() != ProtoArt.NONE && foe(target) && damage.magic() > 0.0f) {
            DamageSource magicCause = new DamageSource(m_269291_().m_269104_(this, this).m_269150_(), this, this, source);
            float beforeMagic = target.m_21223_();
            boolean magicHit = UnifiedDamageService.deal(this, target, magicCause, damage.magic(), "godforger", true);
            if (magicHit) life += ArenaGodforgerBalance.drain(beforeMagic, target.m_21223_());
            // The hit counts as landed if either channel dealt damage.
            physicalHit = magicHit || physicalHit;
        }
        // Props never heal the challenger or receive the wither.
        if (!(target instanceof ArenaPropEntity)) {
            restore(life);
            if (physicalHit && !consumedParry && foe(target)) ArenaGodforgerWither.apply(this, target);
        }
        return physicalHit;
    }

    /**
     * Healing is skipped for zero or negative amounts and otherwise goes through
     * ArenaModifiers.healBy.
     */
    void restore(float amount) { if (amount > 0.0f && m_6084_() && !m_213877_()) ArenaModifiers.healBy(this, () -> m_5634_(amount)); }
    /**
     * The ray starts 0.05 above the source, and only block colliders count as blocking; fluids are
     * ignored.
     */
    private boolean visible(Vec3 from, Vec3 to) { return m_9236_().m_45547_(new ClipContext(from.m_82520_(0,0.05D,0), to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS; }
}
